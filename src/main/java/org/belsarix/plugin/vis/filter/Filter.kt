/*
 * A single-method interface, so filters can be written as lambdas.
 */
package org.belsarix.plugin.vis.filter

import org.belsarix.plugin.vis.selector.UiObject

/**
 * 节点过滤条件：返回 true 的节点被搜索算法收入结果
 */
fun interface Filter {
	fun filter(node: UiObject): Boolean
}
