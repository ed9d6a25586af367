/*
 * Handles remote calls for an Auto.js plugin service, routing each call by method name to a helper
 * that reads windows and UI nodes from the running VoiceCommandService. Arguments arrive under
 * positional keys "p0" and "p1". The find-style calls deliver their data through the callback's
 * "success" call and return a null result. The others return their data directly. Tree navigation
 * (parent, children, child, window) goes through the service's assistStructureCache by integer
 * node id.
 */
package org.belsarix.plugin.service

import android.os.SystemClock
import android.util.Log
import org.autojs.plugin.sdk.PluginService
import org.belsarix.plugin.vis.VoiceCommandService
import org.belsarix.plugin.vis.keepalive.KeepAliveController
import org.belsarix.plugin.vis.selector.UiObject
import org.belsarix.plugin.vis.selector.UiSelector
import org.belsarix.plugin.vis.selector.UiWindow

class VoiceCommandProxyService : PluginService() {

    /**
     * Holds the live service, set in onCreate and cleared in onDestroy, so getInstance returns
     * null before creation and after destruction.
     */
    companion object {
        private var instance: VoiceCommandProxyService? = null
        fun getInstance(): VoiceCommandProxyService? {
            return instance
        }

        fun setInstance(voiceCommandProxyService: VoiceCommandProxyService?) {
            this.instance = voiceCommandProxyService
        }
    }

    override fun onCreate() {
        super.onCreate()
        setInstance(this)
        KeepAliveController.start(applicationContext)
    }

    override fun onDestroy() {
        super.onDestroy()
        setInstance(null)
    }

    /**
     * Unknown method names fall through to Result.notImplemented rather than throwing.
     */
    override fun onRemoteCall(method: String, arg: MutableMap<String, Any?>, callback: RemoteCallback?): Result {
        return when (method) {
            "getWindows" -> getWindows(arg)
            "findOne" -> findOne(arg, callback)
            "findOnce" -> findOnce(arg, callback)
            "getChildren" -> getChildren(arg)
            "find" -> find(arg, callback)
            "currentPackageName" -> currentPackageName()
            "currentActivity" -> currentActivity()
            "getParent" -> getParent(arg)
            "getWindow" -> getWindow(arg)
            "isRunning" -> isRunning()
            "getChild" -> getChild(arg)
            else -> Result.notImplemented(method)
        }
    }

    /**
     * When p0 does not yield a selector, the callback still fires "success", with null data.
     */
    private fun find(arg: MutableMap<String, Any?>, callback: RemoteCallback?): Result {
        val selector = UiSelector.fromJNI(arg["p0"])
        Log.d("find", "find: selector: $selector")
        // p1 must be an Int or absent. If it is absent or null, no limit is set (Int.MAX_VALUE).
        val max = arg["p1"] as Int? ?: Int.MAX_VALUE
        val uiObjects = selector?.find(max)
        callback?.call("success", mapOf("data" to uiObjects?.nodes))
        return Result(mapOf("result" to null))
    }

    private fun findOnce(arg: MutableMap<String, Any?>, callback: RemoteCallback?): Result {
        val selector = UiSelector.fromJNI(arg["p0"])
        // If p1 is absent, the first match (index 0) is requested.
        val index = arg["p1"] as Int? ?: 0
        val uiObject = selector?.findOnce(index)
        callback?.call("success", mapOf("data" to uiObject))
        return Result(mapOf("result" to null))

    }

    private fun findOne(arg: MutableMap<String, Any?>, callback: RemoteCallback?): Result {
        val selector = UiSelector.fromJNI(arg["p0"])
        // If p1 is absent, findOne is passed Long.MAX_VALUE as its timeout.
        val timeout = arg["p1"] as Long? ?: Long.MAX_VALUE
        val uiObject = selector?.findOne(timeout)
        callback?.call("success", mapOf("data" to uiObject))
        return Result(mapOf("result" to null))
    }

    private fun getWindows(arg: MutableMap<String, Any?>): Result {
        // A missing p0 gives 0, which means a single snapshot with no waiting.
        val timeout = arg["p0"] as Long? ?: 0
        val windows = getWindows(timeout)
        return Result(mapOf("result" to windows))

    }

    /**
     * Returns null when the voice service is not running. For example, with a timeout of 500 and
     * no windows appearing, the loop re-reads after each UiSelector.intermission pause until 500
     * ms have passed, then returns the empty list.
     */
    private fun getWindows(timeout: Long): List<UiWindow>? {
        val voiceCommandService = voiceService ?: return null
        if (timeout <= 0) {
            return voiceCommandService.getWindows()
        }
        // Poll until some window shows up or the timeout elapses
        val start = SystemClock.uptimeMillis()
        while (true) {
            val windows = voiceCommandService.getWindows()
            if (windows.isNotEmpty() || isTimedOut(start, timeout)) {
                return windows
            }
            UiSelector.intermission()
        }
    }


    private fun isTimedOut(start: Long, timeout: Long): Boolean {
        // uptimeMillis is monotonic, so changes to the wall clock do not shorten or extend the
        // wait.
        return SystemClock.uptimeMillis() - start >= timeout
    }

    /**
     * The first window marked isActivity, in the order getWindows returns them, decides the
     * answer. The result is null if there is none or the service is down.
     */
    private fun currentPackageName(): Result {
        val windows = getWindows(0)
        windows?.forEach {
            if (it.isActivity) return Result(mapOf("result" to it.packageName))
        }
        return Result(mapOf("result" to null))

    }

    private fun currentActivity(): Result {
        val windows = getWindows(0)
        windows?.forEach {
            if (it.isActivity) {
                return Result(mapOf("result" to it.getActivityName()))
            }
        }
        return Result(mapOf("result" to null))

    }

    /**
     * Re-read on every access, so each call sees the service's current state. Any exception thrown
     * while reading the instance is swallowed and yields null.
     */
    private val voiceService: VoiceCommandService?
        get() {
            var voiceCommandService: VoiceCommandService? = null
            try {
                voiceCommandService = VoiceCommandService.instance
            } catch (_: Exception) {
            }
            return voiceCommandService
        }

    private fun isRunning(): Result {
        // This answer uses the key "running" instead of "result".
        return Result(mapOf("running" to (voiceService != null)))
    }

    private fun getParent(arg: MutableMap<String, Any?>): Result {
        // A missing id defaults to 0. The result is null whenever the service or its cache is
        // absent.
        val id = arg["p0"] as Int? ?: 0
        val parent = voiceService?.assistStructureCache?.getParentUiObject(id)
        return Result(mapOf("result" to parent))

    }

    private fun getChildren(arg: MutableMap<String, Any?>): Result {
        val id = arg["p0"] as Int? ?: 0
        val children = voiceService?.assistStructureCache?.getChildren(id)
        return Result(mapOf("result" to children))
    }

    private fun getChild(arg: MutableMap<String, Any?>): Result {
        val id = arg["p0"] as Int? ?: 0
        val index = arg["p1"] as Int? ?: 0
        val child = voiceService?.assistStructureCache?.getChild(id, index)
        return Result(mapOf("result" to child))

    }

    private fun getWindow(arg: MutableMap<String, Any?>): Result {
        val id = arg["p0"] as Int? ?: 0
        val window = voiceService?.assistStructureCache?.getWindow(id)
        return Result(mapOf("result" to window))

    }

}
