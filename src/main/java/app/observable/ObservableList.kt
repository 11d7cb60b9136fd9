/*
 * An ArrayList that calls one optional ChangeListener's onChanged after each mutating method it
 * overrides. Each override runs the ArrayList operation first and notifies only after it returns.
 */
package app.observable

import java.util.function.Predicate

class ObservableList<E> : ArrayList<E>() {

    /**
     * Only one listener is held: setListener replaces any earlier one, and null stops
     * notifications.
     */
    private var listener: ChangeListener? = null

    override fun add(element: E): Boolean {
        // onChanged fires even when the call returns false, such as remove of an absent element.
        return super.add(element).also { listener?.onChanged() }
    }

    override fun addAll(elements: Collection<E>): Boolean {
        return super.addAll(elements).also { listener?.onChanged() }
    }

    override fun clear() {
        super.clear().also { listener?.onChanged() }
    }

    override fun remove(element:E):Boolean {
       return super.remove(element).also { listener?.onChanged() }
    }

    override fun removeAt(index: Int): E = super.removeAt(index).also { listener?.onChanged() }

    override fun removeAll(elements: Collection<E>): Boolean {
        return super.removeAll(elements).also { listener?.onChanged() }
    }

    override fun removeIf(filter: Predicate<in E>): Boolean {
        return super.removeIf(filter).also { listener?.onChanged() }
    }

    override fun removeRange(fromIndex: Int, toIndex: Int) {
        super.removeRange(fromIndex, toIndex).also { listener?.onChanged() }
    }

    override fun set(index: Int, element: E): E {
        return super.set(index, element).also { listener?.onChanged() }
    }

    fun setListener(listener: ChangeListener?) {
        this.listener = listener
    }

}
