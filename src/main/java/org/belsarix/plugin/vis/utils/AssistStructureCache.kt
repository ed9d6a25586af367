/*
 * Turns an AssistStructure into a list of UiWindow snapshots, plus lookup tables from a node id to
 * its parent and to its ordered children. All the work happens once in init. It walks the windows
 * from the top down to mark which ones are covered, then flattens each window's tree with an
 * explicit stack, then drops the structure reference. Later calls only read the list and maps,
 * until clear empties them.
 */
package org.belsarix.plugin.vis.utils

import android.app.assist.AssistStructure
import org.belsarix.plugin.vis.selector.UiObject
import org.belsarix.plugin.vis.selector.UiWindow

class AssistStructureCache(var structure: AssistStructure?) {

    constructor() : this(null)


    val windows = mutableListOf<UiWindow>()

    private val parentMap: MutableMap<Int, UiObject?> = mutableMapOf()

    private val childrenMap: MutableMap<Int, MutableList<UiObject>> = mutableMapOf()

    data class StackItem(
        val node: UiObject,

        val parent: UiObject?,

        val depth: Int,

        val indexInParent: Int
    )

    init {

        this.structure?.let { structure ->

            var nextIsCovered = false

            // Start from the topmost window and walk backwards
            for (i in structure.windowNodeCount - 1 downTo 0) {
                val windowNode = structure.getWindowNodeAt(i)

                // Windows are visited from the highest index down, so nextIsCovered reflects only
                // the windows above this one; with three windows where index 2 is full screen,
                // indexes 1 and 0 are covered.
                val window = UiWindow(windowNode, i, nextIsCovered)

                // Windows below a full-screen window are covered
                if (i != 0 && !nextIsCovered) {
                    nextIsCovered = window.fullScreen
                }

                traverseNonRecursive(window)


                // Inserting at the front restores the structure's bottom-to-top order, so
                // windows[0] is the window at index 0.
                windows.add(0, window)
            }
        }

        // The structure is released once the windows are built, so nothing can be rebuilt from it
        // after clear.
        this.structure = null
    }


    public fun isEmpty(): Boolean = windows.isEmpty()

    public fun windowCount(): Int = windows.size

    /**
     * Returns null both for a window root and for an unknown id.
     */
    public fun getParentUiObject(id: Int): UiObject? = parentMap[id]

    public fun getChildren(id: Int): List<UiObject>? = childrenMap[id]

    /**
     * An index outside the child list throws an exception rather than returning null.
     */
    public fun getChild(id: Int, index: Int): UiObject? = childrenMap[id]?.get(index)

    public fun getWindow(id: Int): UiWindow? = windows.find { it.id == id }


    fun clear() {
        parentMap.clear()
        childrenMap.clear()
        windows.clear()
    }


    private fun traverseNonRecursive(window: UiWindow) {
        val rootNode = window.root ?: return

        // Pairs of (node, parent)
        val stack = ArrayDeque<Pair<UiObject, UiObject?>>()

        stack.addFirst(rootNode to null)

        while (!stack.isEmpty()) {
            val (node, parent) = stack.removeFirst()

            // The maps are keyed by nodeId across all windows, so a repeated id overwrites the
            // earlier parent entry.
            parentMap[node.nodeId] = parent

            // Every visited node gets a list, so a leaf returns an empty list from getChildren
            // while an unknown id returns null.
            childrenMap.getOrPut(node.nodeId) { mutableListOf() }

            parent?.let {
               // The parent was popped earlier, so its list already exists.
               childrenMap[it.nodeId]?.add(node)
            }

            // Push children in reverse so they are visited in order
            val childCount = node.childCount()
            // Because addFirst and removeFirst make the deque a stack, the walk is depth-first
            // pre-order. Each parent's list ends up in child index order, with null children left
            // out.
            for (i in childCount - 1 downTo 0) {
                node.child(i)?.let { child ->
                    stack.addFirst(child to node)
                }
            }
        }
    }

}
