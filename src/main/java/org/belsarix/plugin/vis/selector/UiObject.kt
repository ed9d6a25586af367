/*
 * Snapshot of one view's id, class, text, description and place in the tree, copied when the
 * object is made so that reads never touch the ViewNode again. Finds start a UiSelector search
 * here, and equality and hash use nodeId alone, so an object read back from a Parcel equals the
 * one that was written.
 */
package org.belsarix.plugin.vis.selector

import android.app.assist.AssistStructure.ViewNode
import android.os.Parcel
import android.os.Parcelable
import org.belsarix.plugin.vis.Vis
import org.belsarix.plugin.vis.ext.uniqueInstanceId

/**
 * One view of a window. While it holds its ViewNode, the tree is walked directly; one read back
 * from a Parcel holds none and asks Vis for its parent and children.
 */
class UiObject private constructor(
    private val node: ViewNode?,
    private val parent: UiObject?,
    val nodeId: Int,
    private val id: String,
    private val className: String,
    private val packageName: String,
    private val text: String,
    private val desc: String,
    private val childCount: Int,
    private val depth: Int,
    private val indexInParent: Int,
    private val assistBlocked: Boolean
) : Parcelable {

    /**
     * The root of a window: depth 0, index 0.
     */
    constructor(window: UiWindow, node: ViewNode) : this(window.packageName ?: "", node, null, 0, 0)

    /**
     * id is idPackage:id/entry, e.g. entry text1 in package android gives android:id/text1; a
     * missing entry, class name, text or description becomes an empty string.
     */
    private constructor(packageName: String, node: ViewNode, parent: UiObject?, depth: Int, indexInParent: Int) : this(
        node,
        parent,
        node.uniqueInstanceId(),
        node.idEntry?.let { "${node.idPackage}:id/$it" } ?: "",
        node.className ?: "",
        packageName,
        node.text?.toString() ?: "",
        node.contentDescription?.toString() ?: "",
        node.childCount,
        depth,
        indexInParent,
        node.isAssistBlocked
    )

    fun id(): String = id

    fun className(): String = className

    fun packageName(): String = packageName

    fun text(): String = text

    fun desc(): String = desc

    fun childCount(): Int = childCount

    fun depth(): Int = depth

    fun indexInParent(): Int = indexInParent

    fun isAssistBlocked(): Boolean = assistBlocked

    /**
     * Null when the index is out of range.
     */
    fun child(i: Int): UiObject? {
        if (i !in 0 until childCount) return null
        // Without its ViewNode the object cannot reach its children, so it asks Vis by nodeId;
        // with no Vis instance the result is null.
        val node = node ?: return Vis.instance?.getChild(nodeId, i)
        // The new child's parent is this object, so parent() on it needs no lookup.
        return UiObject(packageName, node.getChildAt(i), this, depth + 1, i)
    }

    /**
     * A window root holds its node with a null parent, so it gives null without asking Vis.
     */
    fun parent(): UiObject? = if (node != null) parent else Vis.instance?.getParent(nodeId)

    /**
     * Every index below childCount is in range, so child never gives null here; each call builds
     * new objects, which still equal earlier ones by nodeId.
     */
    fun children(): List<UiObject> =
        if (node != null) List(childCount) { child(it)!! } else Vis.instance?.getChildren(nodeId).orEmpty()

    fun find(selector: Any): UiObjectCollection = UiSelector.fromJNI(selector).findOf(this)

    fun findOne(selector: Any): UiObject? = UiSelector.fromJNI(selector).findOneOf(this)

    override fun equals(other: Any?): Boolean = other is UiObject && other.nodeId == nodeId

    override fun hashCode(): Int = nodeId

    override fun toString(): String =
        "UiObject(id=$id, className=$className, text=$text, desc=$desc, depth=$depth, indexInParent=$indexInParent)"

    /**
     * Node and parent are not written; the write order must match the reads in createFromParcel.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.apply {
            writeInt(nodeId)
            writeString(id)
            writeString(className)
            writeString(packageName)
            writeString(text)
            writeString(desc)
            writeInt(childCount)
            writeInt(depth)
            writeInt(indexInParent)
            // One byte for the flag: 1 for true, 0 for false, and any non-zero byte reads back as
            // true.
            writeByte(if (assistBlocked) 1 else 0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UiObject> = object : Parcelable.Creator<UiObject> {
            override fun createFromParcel(parcel: Parcel): UiObject = parcel.run {
                UiObject(
                    null, null, readInt(), readString()!!, readString()!!, readString()!!, readString()!!,
                    readString()!!, readInt(), readInt(), readInt(), readByte() != 0.toByte()
                )
            }

            override fun newArray(size: Int): Array<UiObject?> {
                return arrayOfNulls(size)
            }
        }
    }
}
