/*
 * Common contract for tree searches: return the matching nodes under root, capped by limit.
 */
package org.belsarix.plugin.vis.search

import org.belsarix.plugin.vis.filter.Filter
import org.belsarix.plugin.vis.selector.UiObject

interface SearchAlgorithm {
	fun search(root: UiObject, filter: Filter, limit: Int): ArrayList<UiObject>
}
