/*
 * Copies a UiObject's id, class, package, text, description and position once, when it is
 * constructed. The navigation methods instead query the wrapped node on every call and wrap each
 * result in a new snapshot.
 */
package org.belsarix.plugin.vis.selector

import java.io.Serializable

class UiObjectLite(val node: UiObject) : Serializable {
	private val nodeId: String
	init {
		nodeId = node.id()
	}
	private val id: String
	private var className: String
	private var packageName: String
	private var text: String
	private var desc: String

	private var childCount: Int = 0
	private var depth: Int = 0
	private var indexInParent: Int = 0

	/**
	 * These values are read once here; later changes to the node are not reflected in them.
	 */
	init {
		id = node.id()
		className = node.className()
		packageName = node.packageName()
		text = node.text()
		desc = node.desc()
		childCount = node.childCount()
		depth = node.depth()
		indexInParent = node.indexInParent()
	}

	fun id(): String? {
		return id
	}

	fun child(index: Int): UiObjectLite? {
		// Each call builds a new snapshot, so repeated calls return distinct objects.
		return node.child(index)?.let { UiObjectLite(it) }
	}

	fun parent(): UiObjectLite? {
		return node.parent()?.let { UiObjectLite(it) }
	}

	fun children(): List<UiObjectLite> {
		return node.children().map { UiObjectLite(it) }
	}

}
