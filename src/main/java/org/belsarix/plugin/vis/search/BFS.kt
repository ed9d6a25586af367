/*
 * Visits the tree level by level from root and collects nodes the filter accepts until limit is
 * reached.
 */
package org.belsarix.plugin.vis.search

import org.belsarix.plugin.vis.filter.Filter
import org.belsarix.plugin.vis.selector.UiObject

/**
 * 广度优先
 */
object BFS : SearchAlgorithm {
	override fun search(root: UiObject, filter: Filter, limit: Int): ArrayList<UiObject> {
		val list = arrayListOf<UiObject>()
		val queue = ArrayDeque<UiObject>()
		queue.add(root)
		while (queue.isNotEmpty()) {
			val node = queue.removeFirst()
			if (filter.filter(node)) {
				list.add(node)
				// The limit is checked only after a match is added, so a limit of 0 or less still
				// returns the first match.
				if (list.size >= limit) {
					break
				}
			}
			(0 until node.childCount()).forEach {
				// A child that is not found is skipped, as in DFS.
				node.child(it)?.let(queue::add)
			}
		}
		return list
	}
}
