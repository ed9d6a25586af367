/*
 * Turns script criteria into a node filter plus a tree search, then runs it from one node or over
 * every window the running VoiceCommandService reports. Keys are checked when the selector is made
 * and values are kept as text; findOne polls findOnce, which takes from find.
 */
package org.belsarix.plugin.vis.selector

import java.io.Serializable
import org.belsarix.plugin.vis.VoiceCommandService
import org.belsarix.plugin.vis.filter.Filter
import org.belsarix.plugin.vis.search.BFS
import org.belsarix.plugin.vis.search.DFS
import org.belsarix.plugin.vis.search.SearchAlgorithm

/**
 * Criteria by key: a node matches when each of its methods named by a key equals the value.
 * "algorithm" picks BFS or DFS (the default).
 */
class UiSelector(criteria: Map<*, *> = emptyMap<String, String>()) : Serializable {

    private val criteria = HashMap<String, String>()

    init {
        for ((key, value) in criteria) {
            val name = key.toString()
            require(name in KEYS) { "Unknown selector key: $name" }
            // Values are kept as their toString text and compared by exact string equality.
            this.criteria[name] = value.toString()
        }
    }

    /**
     * Anything but exactly BFS, including bfs, gives DFS.
     */
    private val algorithm: SearchAlgorithm
        get() = if (criteria["algorithm"] == "BFS") BFS else DFS

    /**
     * Built anew on each read; the algorithm key falls to the else branch, and with no criteria
     * every node matches, since all over an empty map is true.
     */
    private val filter: Filter
        get() = Filter { node ->
            criteria.all { (key, value) ->
                when (key) {
                    "id" -> node.id() == value
                    "text" -> node.text() == value
                    "desc" -> node.desc() == value
                    "className" -> node.className() == value
                    "packageName" -> node.packageName() == value
                    else -> true
                }
            }
        }

    /**
     * Every match in the node's subtree, the node included, in the algorithm's order.
     */
    fun findOf(node: UiObject): UiObjectCollection =
        UiObjectCollection.of(algorithm.search(node, filter, Int.MAX_VALUE))

    fun findOneOf(node: UiObject): UiObject? = algorithm.search(node, filter, 1).firstOrNull()

    /**
     * At most max matches over every window, in window order and then tree order.
     */
    fun find(max: Int): UiObjectCollection {
        // Each window gets only the room left, e.g. max 3 with 2 found asks the next window for 1;
        // windows without a root are skipped, and with no service instance the result is empty.
        val list = ArrayList<UiObject?>()
        for (window in VoiceCommandService.instance?.getWindows().orEmpty()) {
            if (list.size >= max) break
            val root = window.root ?: continue
            list.addAll(algorithm.search(root, filter, max - list.size))
        }
        return UiObjectCollection.of(list)
    }

    /**
     * Asks for index + 1 matches: index 1 asks for 2 and returns the second, or null if fewer
     * exist.
     */
    fun findOnce(index: Int): UiObject? = find(index + 1).nodes.getOrNull(index)

    /**
     * Tries until found; null once timeout ms have passed, and a negative timeout waits without end.
     */
    fun findOne(timeout: Long): UiObject? {
        val start = System.currentTimeMillis()
        while (true) {
            findOnce(0)?.let { return it }
            // Checked after each attempt, so a timeout of 0 still tries once.
            if (timeout >= 0 && System.currentTimeMillis() - start >= timeout) return null
            intermission()
        }
    }

    override fun toString(): String = "UiSelector$criteria"

    companion object {
        private val KEYS = setOf("id", "text", "desc", "className", "packageName", "algorithm")

        /**
         * A UiSelector as it is, a Map (a script object) by its entries, null for no criteria,
         * and anything else as text.
         */
        @JvmStatic
        fun fromJNI(obj: Any?): UiSelector = when (obj) {
            is UiSelector -> obj
            is Map<*, *> -> UiSelector(obj)
            null -> UiSelector()
            else -> UiSelector(mapOf("text" to obj.toString()))
        }

        @JvmStatic
        fun intermission() {
            // Pause between attempts, so findOne can return up to one pause and one search after
            // its timeout.
            Thread.sleep(100)
        }
    }
}
