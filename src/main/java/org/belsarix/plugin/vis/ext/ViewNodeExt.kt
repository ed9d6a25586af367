package org.belsarix.plugin.vis.ext

import android.app.assist.AssistStructure.ViewNode

/**
 * 为ViewNode类添加扩展函数，用于获取唯一实例ID
 */
fun ViewNode.uniqueInstanceId(): Int {
    // Identity-based, so two ViewNode objects for the same view get different ids.
    return System.identityHashCode(this)
}

/**
 * 为ViewNode类添加扩展函数，生成稳定的哈希码
 * 该哈希基于节点的关键属性和结构定位，确保同一个节点多次调用生成相同的哈希
 *
 * @param depth 节点在树中的深度
 * @param indexInParent 节点在父节点中的位置索引
 * @param windowId 节点所属窗口的ID
 * @return Int 稳定的哈希码
 */
fun ViewNode.generateStableHashCode(depth: Int, indexInParent: Int, windowId: Int): Int {
    // Moving, resizing or reordering a node changes this value; unrelated nodes may collide, and
    // overflow simply wraps.
    var result = 17
    
    // 添加窗口ID
    result = 31 * result + windowId
    
    // 添加节点的结构位置信息
    result = 31 * result + depth
    result = 31 * result + indexInParent
    
    // 添加节点的类名
    result = 31 * result + (className?.hashCode() ?: 0)
    
    // 添加节点的坐标和尺寸
    result = 31 * result + left
    result = 31 * result + top
    result = 31 * result + width
    result = 31 * result + height
    
    return result
}
