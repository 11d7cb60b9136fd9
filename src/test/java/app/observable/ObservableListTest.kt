/*
 * Checks ObservableList's single listener: it runs after each change and is replaced or removed
 * through setListener.
 */
package app.observable

import org.junit.Assert.assertEquals
import org.junit.Test

class ObservableListTest {

    @Test
    fun theListenerSeesEachNotifyingChangeAfterItIsMade() {
        val list = ObservableList<String>()
        val sizes = mutableListOf<Int>()
        list.setListener { sizes.add(list.size) }
        list.add("a")
        list.addAll(listOf("b", "c"))
        list[0] = "z"
        list.remove("missing")
        list.removeIf { it == "b" }
        list.removeAll(listOf("c"))
        list.removeAt(0)
        list.clear()
        // Eight calls give eight entries, so removing a missing element and clearing an empty list
        // also notify.
        assertEquals(listOf(1, 3, 3, 3, 2, 1, 0, 0), sizes)
    }

    @Test
    fun onlyTheLatestListenerIsTold() {
        val list = ObservableList<Int>()
        val told = mutableListOf<String>()
        list.setListener { told.add("first") }
        list.setListener { told.add("second") }
        list.add(1)
        // Null removes the listener, and the list keeps working without it.
        list.setListener(null)
        list.add(2)
        assertEquals(listOf("second"), told)
        assertEquals(listOf(1, 2), list)
    }
}
