/*
 * Robolectric tests of the plug-in through the Host harness: each test starts a fresh host, takes
 * Vis from the plug-in and runs blocking calls on a worker via runOnWorker while the main looper
 * and services run. They cover capture, readiness, finding with limits and timeouts, tree moves,
 * unknown methods, unanswered sessions, the main-thread cache and keep-alive.
 */
package org.belsarix.plugin

import android.app.NotificationManager
import android.content.Context
import java.io.File
import org.autojs.plugin.sdk.PluginService
import org.belsarix.plugin.host.Host
import org.belsarix.plugin.host.SampleActivity
import org.belsarix.plugin.vis.Vis
import org.belsarix.plugin.vis.keepalive.KeepAliveController
import org.belsarix.plugin.vis.keepalive.VisKeepAliveService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VisPluginTest {
    private val textViews = mapOf("className" to "android.widget.TextView")

    /**
     * Folder target serves as the host's module folder; ready false leaves the assistant waiting
     * until a test calls onReady.
     */
    private fun start(ready: Boolean = true): Vis = (Host.start(File("target"), ready) as VisPlugin).vis

    @Test
    fun windowsPackageAndActivityOfTheScreen() {
        val vis = start()
        // On a worker, since a main-thread call gets only the cached capture, as
        // mainThreadGetsTheCachedCapture shows.
        val windows = Host.runOnWorker { vis.getWindows() }
        assertEquals(SampleActivity::class.java.name, windows.single().getActivityName())
        assertEquals(windows.single().toString(), vis.getWindow(windows.single().id).toString())
        assertEquals("org.belsarix.plugin", Host.runOnWorker { vis.currentPackageName() })
        assertEquals(SampleActivity::class.java.name, Host.runOnWorker { vis.currentActivity() })
    }

    @Test
    fun isRunningOnlyOnceTheAssistantIsReady() {
        val vis = start(ready = false)
        assertFalse(vis.isRunning())
        Host.voiceService.onReady()
        assertTrue(vis.isRunning())
    }

    @Test
    fun findFindOnceAndFindOne() {
        val vis = start()
        val all = Host.runOnWorker { vis.find(textViews) }.toList().map { it!!.text() }
        // Depth-first: Hello, then Inner from inside the nested layout, then Status.
        assertEquals(listOf("Hello", "Inner", "Status"), all.take(3))
        assertEquals(all.take(2), Host.runOnWorker { vis.find(textViews, 2) }.toList().map { it!!.text() })
        assertEquals(all[1], Host.runOnWorker { vis.findOnce(textViews, 1) }!!.text())
        // An index equal to the match count is one past the end.
        assertNull(Host.runOnWorker { vis.findOnce(textViews, all.size) })
        assertEquals("confirm", Host.runOnWorker { vis.findOne(mapOf("text" to "OK"), 1000) }!!.desc())
        val start = System.currentTimeMillis()
        assertNull(Host.runOnWorker { vis.findOne(mapOf("text" to "missing"), 300) })
        // The missing node makes findOne poll until its 300 ms timeout runs out.
        assertTrue(System.currentTimeMillis() - start >= 300)
    }

    @Test
    fun treeOfAFoundNode() {
        val vis = start()
        val ok = Host.runOnWorker { vis.findOne(mapOf("desc" to "confirm"), 1000) }!!
        // The node came through the plug-in's connection, so these moves go to Vis by nodeId.
        val parent = vis.getParent(ok.nodeId)!!
        assertEquals(ok, vis.getChildren(parent.nodeId)!![ok.indexInParent()])
        assertEquals(ok, vis.getChild(parent.nodeId, ok.indexInParent()))
        assertEquals(parent.childCount(), vis.getChildren(parent.nodeId)!!.size)
    }

    @Test
    fun unknownMethodsAndUnansweredCaptures() {
        val vis = start()
        // A method name the proxy service does not handle answers with the SDK's notImplemented
        // result map.
        assertEquals(PluginService.Result.notImplemented("nope").map, Host.plugin.connection!!.call("nope", null, null))
        Host.answerSessions = false
        val start = System.currentTimeMillis()
        assertTrue(Host.runOnWorker { vis.getWindows() }.isEmpty())
        // Unanswered sessions make getWindows wait at least 2 seconds and then give no windows.
        assertTrue(System.currentTimeMillis() - start >= 2000)
    }

    @Test
    fun mainThreadGetsTheCachedCapture() {
        val vis = start()
        // With nothing captured yet, the main thread gets an empty list.
        assertTrue(vis.getWindows().isEmpty())
        val captured = Host.runOnWorker { vis.getWindows() }
        val sessions = shadowOf(Host.voiceService).lastSessionBundle
        assertEquals(captured.toString(), vis.getWindows().toString())
        // The same bundle object shows that the main-thread call opened no new session.
        assertTrue(sessions === shadowOf(Host.voiceService).lastSessionBundle)
    }

    @Test
    fun keepAliveFollowsTheAssistant() {
        start(ready = false)
        val app = RuntimeEnvironment.getApplication()
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        fun status(): String? {
            // The empty job lets the main looper and started services run, so the notification is
            // current.
            Host.runOnWorker { }
            return notifications.allNotifications.single().extras.getString("android.text")
        }
        assertEquals("等待语音助手服务就绪", status())
        assertTrue(VisKeepAliveService.isRunning())
        Host.voiceService.onReady()
        assertEquals("语音助手服务已就绪", status())

        KeepAliveController.stop(app)
        Host.runOnWorker { }
        assertFalse(KeepAliveController.isRunning())
        // Run on a worker, since startAndWait waits for the service, which runOnWorker starts.
        assertTrue(Host.runOnWorker { KeepAliveController.startAndWait(app) })
        assertTrue(KeepAliveController.isRunning())
    }
}
