package org.belsarix.plugin.vis.selector

import org.belsarix.plugin.vis.utils.Consumer

/**
 * Entries may be null, and nodes can be reassigned, so its contents depend on when it is read.
 */
class UiObjectCollection(nodes: List<UiObject?>) {
	var nodes = nodes

	/**
	 * 获取集合中指定下标的元素
	 *
	 * @param i 下标
	 * @return 元素
	 */
	operator fun get(i: Int): UiObject? {
		return nodes[i]
	}

	fun contains(o: UiObject?): Boolean {
		return nodes.contains(o)
	}

	operator fun iterator(): Iterator<UiObject?> {
		return nodes.iterator()
	}

	fun isEmpty(): Boolean {
		return nodes.isEmpty()
	}

	fun isNotEmpty(): Boolean {
		return nodes.isNotEmpty()
	}

	@Deprecated("Use isEmpty instead.", replaceWith = ReplaceWith("this.isEmpty()"))
	fun empty(): Boolean {
		return isEmpty()
	}

	/**
	 * 是否非空
	 *
	 * @return 是否非空
	 */
	@Deprecated("Use isNotEmpty instead.", replaceWith = ReplaceWith("this.isNotEmpty()"))
	fun nonEmpty(): Boolean {
		return isNotEmpty()
	}

	/**
	 * toArray
	 *
	 * @return Array of UiObject
	 */
	fun toArray(): Array<UiObject?> {
		return nodes.toTypedArray()
	}

	fun toList(): List<UiObject?> {
		// Returns the current backing list itself, with no copy.
		return nodes
	}

	/**
	 * 集合实际大小
	 *
	 * @return 实际大小
	 */
	fun size(): Int {
		return nodes.size
	}

	/**
	 * 集合使用consumer
	 *
	 * @param consumer Consumer
	 * @return UiObjectCollection
	 */
	fun each(consumer: Consumer<UiObject>): UiObjectCollection {
		for (node in this.nodes) {
			consumer.accept(node)
		}
		return this
	}

	/**
	 * 在集合中根据选择器查找元素
	 *
	 * @param selector 选择器
	 * @return 包含所有搜索结果的集合
	 */
	fun find(selector: UiSelector): UiObjectCollection {
		val list = ArrayList<UiObject?>()
		// Null entries are skipped; the results from each node are joined in order, and duplicates
		// are kept.
		for (node in nodes.filterNotNull()) {
			list.addAll(selector.findOf(node).nodes)
		}
		return of(list)
	}

	/**
	 * 在集合中根据选择器查找第一个元素
	 *
	 * @param selector 选择器
	 * @return 第一个找到的UiObject
	 */
	fun findOne(selector: UiSelector): UiObject? {
		// Each node is searched fully before the next, so the first hit follows collection order.
		for (node in nodes) {
			if (node != null) {
				val found = selector.findOneOf(node)
				if (found != null) return found
			}
		}
		return null
	}

	override fun toString(): String {
		return UiObjectCollection::class.java.simpleName + " " + nodes
	}

	override fun hashCode(): Int {
		return this.nodes.map { it?.hashCode() ?: 0 }.hashCode()
	}

	override fun equals(o: Any?): Boolean {
		if (this === o) return true
		if (o !is UiObjectCollection) return false
		return this.nodes == o.nodes
	}

	companion object {
		/**
		 * 获取一个空集合
		 *
		 * @return 空UiObjectCollection
		 */
		val EMPTY: UiObjectCollection = of(emptyList())

		/**
		 * 创建集合
		 *
		 * @param list 输入数据
		 * @return UiObjectCollection
		 */
		@JvmStatic
		fun of(list: List<UiObject?>): UiObjectCollection {
			return UiObjectCollection(list)
		}

		/**
		 * 创建集合
		 *
		 * @param list 输入数据
		 * @return UiObjectCollection
		 */
		@JvmStatic
		fun of(vararg list: UiObject): UiObjectCollection {
			// This form only accepts non-null objects.
			return of(list.toList())
		}

		/**
		 * 转换集合
		 *
		 * @param collection 输入集合
		 * @param mapper     转换
		 * @return 集合
		 */
		internal fun transform(
			collection: UiObjectCollection,
			mapper: (UiObject?) -> UiObject?
		): UiObjectCollection {
			// Entries mapped to null are dropped, so the result can be shorter than the input and
			// indexes shift.
			return UiObjectCollection(mapNotNull(collection, mapper))
		}

		/**
		 * 对集合中的元素做转换，丢弃转换结果为 null 的元素
		 */
		internal fun <T> mapNotNull(
			collection: UiObjectCollection,
			mapper: (UiObject?) -> T?
		): List<T> {
			return collection.nodes.mapNotNull(mapper)
		}
	}

	fun addAll(collection: UiObjectCollection) {
		addAll(collection.nodes)
	}

	fun addAll(nodes: List<UiObject?>) {
		// On a read-only List this builds a new list and reassigns nodes, so lists returned
		// earlier by toList stay unchanged.
		this.nodes += nodes
	}
}
