/*
 * Robolectric tests of the capture model without the plug-in: each test builds SampleActivity,
 * captures its AssistStructure directly into an AssistStructureCache, and checks windows, tree
 * links, each selector key, search order and limits, finds from windows, objects and collections,
 * and Parcel round trips. The last test also starts the host for nodes that crossed the
 * connection.
 */
package org.belsarix.plugin.vis.selector

import android.app.Dialog
import android.app.assist.AssistStructure
import android.os.Looper
import android.os.Parcel
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.belsarix.plugin.VisPlugin
import org.belsarix.plugin.host.Host
import org.belsarix.plugin.host.SampleActivity
import org.belsarix.plugin.vis.search.BFS
import org.belsarix.plugin.vis.search.DFS
import org.belsarix.plugin.vis.utils.AssistStructureCache
import org.belsarix.plugin.vis.utils.DisplayUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UiTreeTest {
    private lateinit var activity: SampleActivity
    private lateinit var cache: AssistStructureCache
    /**
     * A getter, so it reads the cache rebuilt in each setUp.
     */
    private val root get() = cache.windows[0].rootNode

    @Before
    fun setUp() {
        // Set first, as VoiceCommandService does in onCreate; DisplayUtils throws when read unset.
        DisplayUtils.setContext(RuntimeEnvironment.getApplication())
        activity = Robolectric.buildActivity(SampleActivity::class.java).setup().get()
        cache = AssistStructureCache(AssistStructure(activity, false, 0))
    }

    /**
     * No pairs means no criteria, which matches every node.
     */
    private fun select(vararg criteria: Pair<String, String>) = UiSelector(mapOf(*criteria)).findOf(root).toList().map { it!! }

    private fun texts(nodes: List<UiObject?>) = nodes.map { it!!.text() }

    @Test
    fun buildsTheWindowAndItsTree() {
        val window = cache.windows.single()
        assertEquals("org.belsarix.plugin", window.packageName)
        assertEquals(SampleActivity::class.java.name, window.getActivityName())
        assertTrue(window.isActivity && window.fullScreen && !window.covered)
        assertEquals(window.nodeId, root.nodeId)

        val ok = select("text" to "OK").single()
        val parent = ok.parent()!!
        assertEquals(parent.depth() + 1, ok.depth())
        assertEquals(ok, parent.child(ok.indexInParent()))
        // Children walked from the live node equal those the cache gives by nodeId, as equality is
        // by nodeId.
        assertEquals(parent.children(), cache.getChildren(parent.nodeId))
        assertEquals(parent, cache.getParentUiObject(ok.nodeId))
        assertEquals(ok, cache.getChild(parent.nodeId, ok.indexInParent()))
        assertNull(parent.child(parent.childCount()))
        assertEquals(window, cache.getWindow(window.id))
    }

    @Test
    fun windowsBelowAFullScreenWindowAreCovered() {
        // Stretching the dialog to match parent makes it a second full-screen window; idling the
        // main looper lets it show before the capture.
        Dialog(activity).apply {
            setContentView(TextView(activity).apply { text = "Dialog" })
            show()
            window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        shadowOf(Looper.getMainLooper()).idle()
        val windows = AssistStructureCache(AssistStructure(activity, false, 0)).windows
        assertEquals(2, windows.size)
        assertTrue(windows[0].isActivity && windows[0].covered)
        assertTrue(windows[1].isPopupWindow && windows[1].fullScreen && !windows[1].covered)
        assertEquals("Dialog", windows[1].findOne(mapOf("text" to "Dialog"))!!.text())
        // A window's find stays in its own tree, so the dialog's text is not found from the
        // activity window.
        assertNull(windows[0].findOne(mapOf("text" to "Dialog")))
    }

    @Test
    fun selectsByEachKey() {
        // The id key takes the package:id/entry form, android:id/text1 for the Status view.
        assertEquals(listOf("Status"), texts(select("id" to "android:id/text1")))
        assertEquals(listOf("Hello"), texts(select("text" to "Hello")))
        assertEquals(listOf("OK"), texts(select("desc" to "confirm")))
        assertEquals(listOf("OK"), texts(select("className" to "android.widget.Button")))
        // Every node carries the app's package, so filtering by it keeps them all.
        assertEquals(select().size, select("packageName" to "org.belsarix.plugin").size)
        assertTrue(select("packageName" to "other").isEmpty())
        // Keys combine with and, so keys met by different nodes find nothing.
        assertTrue(select("text" to "Hello", "desc" to "confirm").isEmpty())
    }

    @Test
    fun algorithmsKeepTheirOrder() {
        // Depth-first reaches Inner second and breadth-first last, as Inner sits one level deeper
        // than the other text views.
        val dfs = texts(select("className" to "android.widget.TextView"))
        val bfs = texts(select("className" to "android.widget.TextView", "algorithm" to "BFS"))
        assertEquals(listOf("Hello", "Inner", "Status"), dfs.take(3))
        assertEquals(dfs.toSet(), bfs.toSet())
        assertEquals("Inner", bfs.last())
        val all = UiSelector(mapOf("algorithm" to "BFS")).findOf(root).toList()
        assertEquals(all.map { it!!.depth() }.sorted(), all.map { it!!.depth() })
    }

    @Test
    fun limitsNoCriteriaAndUnknownKeys() {
        val any = UiSelector.fromJNI(null)
        assertEquals(select().size, any.findOf(root).size())
        // With no criteria the first match is the start node, the very same object.
        assertSame(root, any.findOneOf(root))
        assertEquals(listOf("OK"), texts(UiSelector.fromJNI("OK").findOf(root).toList()))
        for (algorithm in listOf(DFS, BFS)) {
            assertEquals(2, algorithm.search(root, { true }, 2).size)
            // Limit 0 still yields one match for both algorithms.
            assertEquals(1, algorithm.search(root, { true }, 0).size)
        }
        val error = runCatching { UiSelector.fromJNI(mapOf("colour" to "red")) }.exceptionOrNull()
        // An unknown key fails when the selector is made, and the message names it.
        assertTrue(error is IllegalArgumentException && "colour" in error.message!!)
    }

    @Test
    fun findsFromWindowsObjectsAndCollections() {
        val window = cache.windows[0]
        val textViews = mapOf("className" to "android.widget.TextView")
        assertEquals(window.find(textViews), root.find(textViews))
        assertEquals("Hello", window.findOne(textViews)!!.text())
        val nested = select("text" to "Inner").single().parent()!!
        // A find from the nested layout sees only its own subtree.
        assertEquals(listOf("Inner"), texts(nested.find(textViews).toList()))

        val collection = UiObjectCollection.of(nested, root)
        // A collection's find joins each member's matches in member order with duplicates kept, so
        // Inner appears twice.
        assertEquals(listOf("Inner") + texts(root.find(textViews).toList()), texts(collection.find(UiSelector(textViews)).toList()))
        assertEquals("Inner", collection.findOne(UiSelector(textViews))!!.text())
        // findOne tries members in order; the nested layout has no confirm node, so the root
        // supplies OK.
        assertEquals("OK", collection.findOne(UiSelector(mapOf("desc" to "confirm")))!!.text())
    }

    @Test
    fun objectsAndWindowsCrossAParcel() {
        val parcel = Parcel.obtain()
        cache.windows[0].writeToParcel(parcel, 0)
        // Reset to position 0 so the reads start where the writes began.
        parcel.setDataPosition(0)
        val window = UiWindow.CREATOR.createFromParcel(parcel)
        assertEquals(cache.windows[0].toString(), window.toString())
        assertEquals(cache.windows[0].id, window.id)
        val copy = window.rootNode
        assertEquals(root.toString(), copy.toString())
        // The read-back root keeps nodeId, childCount and the blocked flag without a ViewNode.
        assertEquals(listOf(root.nodeId, root.childCount(), root.isAssistBlocked()), listOf(copy.nodeId, copy.childCount(), copy.isAssistBlocked()))
        assertEquals(root.packageName(), copy.packageName())

        // Found through the plug-in, a node has crossed the connection's Parcel: it asks Vis.
        val vis = (Host.start(File("target")) as VisPlugin).vis
        val ok = Host.runOnWorker { vis.findOne(mapOf("text" to "OK"), 1000) }!!
        val parent = ok.parent()!!
        assertEquals(ok, parent.child(ok.indexInParent()))
        assertEquals(ok, parent.children()[ok.indexInParent()])
        // Child 0 of the parent is Hello, a leaf; child 1 is the nested layout holding Inner.
        assertNull(parent.children()[0].child(0))
        assertEquals("Inner", parent.children()[1].child(0)!!.text())
        // UiObjectLite made from a found node can still reach its parent's children.
        assertFalse(UiObjectLite(ok).parent()!!.children().isEmpty())
        // The copy's ids are from an earlier capture, so its children are not found: both skip them.
        for (algorithm in listOf(DFS, BFS)) assertEquals(listOf(copy), algorithm.search(copy, { true }, 10))
    }
}
