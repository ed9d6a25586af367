/*
 * Walks the tree depth-first in pre-order using an explicit stack. It returns up to limit nodes
 * that the filter accepts, in visit order.
 */
package org.belsarix.plugin.vis.search

import android.util.Log
import java.util.LinkedList
import org.belsarix.plugin.vis.filter.Filter
import org.belsarix.plugin.vis.selector.UiObject

/**
 * 深度优先
 */
object DFS : SearchAlgorithm {
	override fun search(root: UiObject, filter: Filter, limit: Int): ArrayList<UiObject> {
		val list = arrayListOf<UiObject>()
		val stack = LinkedList<UiObject>()
		stack.push(root)
		while (stack.isNotEmpty()) {
			val node = stack.pop()

			// Children are pushed last to first, so the first child is popped next and siblings
			// are visited left to right.
			for (i in node.childCount() - 1 downTo 0) {
				val child = node.child(i)
				if (child == null) {
					Log.d("DFS", "search: 找不到子元素 $node 的第 $i 个元素")
				} else {
					stack.push(child)
				}
			}
			if (filter.filter(node)) {
				list.add(node)
				// As in BFS, a limit of 0 or less still yields the first match.
				if (list.size >= limit) {
					break
				}
			}
		}
		return list
	}
}
