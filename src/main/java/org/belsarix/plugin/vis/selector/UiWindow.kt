/*
 * Holds a snapshot of one window taken from an AssistStructure: its bounds, the package and
 * activity names taken from its title, its type, and a UiObject root tree. It can also be written
 * to a Parcel and rebuilt from one. The AssistStructure constructor fills every field and builds
 * the root. The Parcel constructor must read fields in the same order that writeToParcel writes
 * them. Selector lookups and the assist-blocked check go to the root, with fallbacks when it is
 * null.
 */
package org.belsarix.plugin.vis.selector

import android.app.assist.AssistStructure
import android.graphics.Rect
import android.os.Parcel
import android.os.Parcelable
import org.belsarix.plugin.vis.ext.uniqueInstanceId
import org.belsarix.plugin.vis.utils.DisplayUtils

open class UiWindow() : Parcelable {

    var id: Int = -1

    var typeString: String = ""

    var isWebWindow: Boolean = false

    var isWebScaled: Boolean = false

    var webWidth: Int = 0

    var webHeight: Int = 0

    var webScaleX: Double = 0.0

    var webScaleY: Double = 0.0

    var type: Int = TYPE_ACTIVITY

    /**
     * The no-argument constructor leaves this unset, so it must be assigned before toString or
     * writeToParcel reads it.
     */
    lateinit var title: String

    var left: Int = -1
    var top: Int = -1
    var width: Int = -1
        private set
    var height: Int = -1
        private set

    var displayId: Int = -1

    var nodeId: Int = -1

    var covered: Boolean = false

    var packageName: String? = null
        private set

    private var activity: String? = null

    var fullScreen: Boolean = false

    var root: UiObject? = null

    private var dialogName: String? = null

    /**
     * index is the window's position in the structure; only position 0 becomes an activity, and
     * every other position becomes a popup window.
     */
    constructor(window: AssistStructure.WindowNode, index: Int, covered: Boolean) : this() {
        displayId = window.displayId
        title = window.title.toString()
        top = window.top
        left = window.left
        width = window.width
        height = window.height
        this.covered = covered

        // Title has the form "package/activity"
        val split = title.split("/")
        // For "com.app/.Main" this gives package "com.app" and activity ".Main"; a title without a
        // slash gives the whole title for both.
        packageName = split.first()
        activity = split.last()

        // True only when the window starts at the origin and matches the device screen size
        // exactly, for example 0,0 with size 1080x2400 on a 1080x2400 screen.
        fullScreen = top == 0 && left == 0 && width == DisplayUtils.getDeviceScreenWidth() && height == DisplayUtils.getDeviceScreenHeight()

        type = if (index == 0) TYPE_ACTIVITY else TYPE_POPUP_WINDOW

        typeString = if (type == TYPE_ACTIVITY) {
            "Activity"
        } else {
            "PopupWindow"
        }

        this.nodeId = window.rootViewNode.uniqueInstanceId()
        // This is the identity hash of this WindowNode instance, which
        // AssistStructureCache.getWindow matches against.
        this.id = System.identityHashCode(window)

        root = UiObject(this, window.rootViewNode)
    }

    /**
     * The web fields and dialogName are never written to the parcel, so a window read back here
     * keeps their default values.
     */
    constructor(parcel: Parcel) : this() {
        parcel.apply {
            displayId = readInt()
            title = readString().toString()
            top = readInt()
            left = readInt()
            width = readInt()
            height = readInt()
            type = readInt()
            id = readInt()
            nodeId = readInt()
            typeString = readString().toString()
            fullScreen = readByte() != 0.toByte()
            covered = readByte() != 0.toByte()
            packageName = readString()
            activity = readString()
            root = readParcelable(UiObject::class.java.classLoader)
        }
    }

    /**
     * Throws NullPointerException when no root has been set.
     */
    val rootNode: UiObject
        get() = root!!

    fun bounds(): Rect {
        // Turns size into edges: left 0, top 100, width 1080 and height 500 give Rect(0, 100,
        // 1080, 600).
        return Rect(left, top, left + width, top + height)
    }

    fun find(selector: Any): UiObjectCollection {
        // With no root, this returns the shared empty collection instead of null.
        return root?.find(selector) ?: UiObjectCollection.EMPTY
    }

    fun findOne(selector: Any): UiObject? {
        return root?.findOne(selector)
    }

    override fun toString(): String {
        return "UiWindow(title=$title, displayId=$displayId, type=$typeString, fullScreen=$fullScreen, covered=$covered, assistBlocked=${isAssistBlocked()}, bounds=${bounds()})"
    }

    fun getActivityName(): String? {
        return activity
    }

    fun isFullScreen(): Boolean {
        return fullScreen
    }

    fun isCovered(): Boolean {
        return covered
    }

    val isActivity: Boolean
        get() = type == TYPE_ACTIVITY

    val isPopupWindow: Boolean
        get() = type == TYPE_POPUP_WINDOW

    fun isAssistBlocked(): Boolean {
        // A window without a root counts as blocked.
        return root?.isAssistBlocked() ?: true
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.apply {
            writeInt(displayId)
            writeString(title)

            writeInt(top)
            writeInt(left)
            writeInt(width)
            writeInt(height)

            writeInt(type)
            writeInt(id)
            writeInt(nodeId)
            writeString(typeString)

            // Each boolean is written as one byte, 1 or 0, and is read back as true for any
            // nonzero value.
            writeByte(if (fullScreen) 1 else 0)
            writeByte(if (covered) 1 else 0)
            writeString(packageName)
            writeString(activity)

            // root may be null; the Parcel constructor reads it back using UiObject's class
            // loader.
            writeParcelable(root, 0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        const val TYPE_ACTIVITY = 1

        const val TYPE_POPUP_WINDOW = 2

        @JvmField
        val CREATOR: Parcelable.Creator<UiWindow> = object : Parcelable.Creator<UiWindow> {
            override fun createFromParcel(parcel: Parcel): UiWindow {
                return UiWindow(parcel)
            }

            override fun newArray(size: Int): Array<UiWindow?> {
                return arrayOfNulls(size)
            }
        }
    }
}
