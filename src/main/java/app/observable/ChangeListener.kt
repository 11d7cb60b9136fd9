/*
 * A no-argument callback whose single method lets a Kotlin lambda stand in for it.
 */
package app.observable

/**
 * Told by ObservableList after a change.
 */
fun interface ChangeListener {
    fun onChanged()
}
