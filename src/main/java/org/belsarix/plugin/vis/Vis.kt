/*
 * Answers UI-query and window lookups for the plugin by sending named actions over the plugin
 * connection. `call` waits on a future that the reply callback completes. `callSync` reads the
 * reply's "result" entry directly. Both return null when no connection is attached. Parent, child
 * and window lookups try the `VoiceCommandService` structure cache first and fall back to
 * `callSync`.
 */
package org.belsarix.plugin.vis

import android.util.Log
import java.io.Serializable
import java.util.concurrent.CompletableFuture
import org.autojs.plugin.sdk.Plugin
import org.belsarix.plugin.vis.selector.UiObject
import org.belsarix.plugin.vis.selector.UiObjectCollection
import org.belsarix.plugin.vis.selector.UiSelector
import org.belsarix.plugin.vis.selector.UiWindow

class Vis(private val plugin: Plugin) {

    companion object {
        /**
         * Points at the most recently constructed instance.
         */
        var instance: Vis? = null
    }

    init {
        instance = this
    }

    @JvmOverloads
    fun findOnce(selector: Any, index: Int = 0): UiObject? =
        call("findOnce", selector, index)

    @JvmOverloads
    fun findOne(selector: Any, timeout: Long = -1L): UiObject? =
        call("findOne", selector, timeout)

    @JvmOverloads
    fun find(selector: Any, max: Int = Int.MAX_VALUE): UiObjectCollection {
        // A null reply becomes the shared empty collection instead of null.
        return call<List<UiObject>>("find", selector, max)
            ?.let { UiObjectCollection(it) } ?: UiObjectCollection.EMPTY
    }

    @JvmOverloads
    fun getWindows(timeout: Long = 0L): List<UiWindow> =
        when {
            // A non-positive timeout sends no arguments, so the remote side's default applies.
            timeout > 0 -> callSync<List<UiWindow>>("getWindows", timeout)
            else -> callSync<List<UiWindow>>("getWindows")
        }.orEmpty()

    /**
     * 获取当前应用的包名
     */
    fun currentPackageName(): String? {
        return plugin.connection?.let {
            // A non-String result yields null through the safe cast.
            it.call("currentPackageName", null, null).get("result") as? String
        }
    }

    /**
     * 获取当前应用的类名
     */
    fun currentActivity(): String? {
        return plugin.connection?.let {
            it.call("currentActivity", null, null).get("result") as? String
        }
    }

    fun toSelector(obj: Any?): UiSelector = UiSelector.fromJNI(obj)

    private var lastFuture: CompletableFuture<*>? = null

    @Synchronized
    fun <T> call(action: String, vararg args: Any?): T? {
        return plugin.connection?.run {
            lastFuture?.complete(null) // cancel by last completed
            // Arguments become keys p0, p1, …; for example `find(sel, 5)` sends {p0: sel, p1: 5}.
            // Null counts as Serializable and passes through; other non-Serializable values are
            // sent as their `toString()` text.
            val params = args.mapIndexed { index, any ->
                "p$index" to if (any is Serializable?) any else any.toString()
            }.toMap()
            val future = CompletableFuture<Any?>()
            // Clears the slot once the request finishes, so destroy() only touches a pending
            // request; a later request's future stays in it.
            future.whenComplete { _, _ -> if (lastFuture === future) lastFuture = null }
            lastFuture = future
            // A failed state and a missing "data" both complete the future with null, and the
            // callback replies with an empty map.
            call(action, params) { state, result ->
                if (state == "success") {
                    future.complete(result?.get("data"))
                } else {
                    future.complete(null)
                }
                emptyMap()
            }
            // Blocks the calling thread, and through `@Synchronized` every other caller, until the
            // callback or `destroy()` completes the future.
            @Suppress("UNCHECKED_CAST")
            future.get() as T
        }
    }

    @Synchronized
    fun <T> callSync(action: String, vararg args: Any?): T? {
        return plugin.connection?.run {
            val params = args.mapIndexed { index, any ->
                "p$index" to if (any is Serializable?) any else any.toString()
            }.toMap()
            call(action, params, null)?.get("result")
        } as? T
    }

    fun destroy() {
        // Completing with null unblocks a thread waiting in `call`, which then returns null.
        lastFuture?.complete(null)
        lastFuture?.cancel(false)
        lastFuture = null
    }

    fun isRunning(): Boolean {
        return waitForConnection()?.let {
            it.call("isRunning", null, null).get("running") as Boolean
        } ?: false
    }

    private fun waitForConnection(): Plugin.Connection? {
        val startTime = System.currentTimeMillis()
        // Polls every 10 ms for at most about 100 ms.
        while (plugin.connection == null && System.currentTimeMillis() - startTime < 100) {
            Thread.sleep(10)
        }
        if (plugin.connection == null) {
            Log.w("Vis", "waitForConnection: 超时 100ms，仍未获取连接")
        }
        return plugin.connection
    }

    /**
     * The remote call is used when the service, its cache or the cached entry is null.
     */
    fun getParent(id: Int): UiObject? = VoiceCommandService.instance
        ?.assistStructureCache?.getParentUiObject(id)
        ?: callSync("getParent", id)

    fun getWindow(id: Int): UiWindow? = VoiceCommandService.instance
        ?.assistStructureCache?.getWindow(id)
        ?: callSync("getWindow", id)

    fun getChildren(id: Int): List<UiObject>? = VoiceCommandService.instance
        ?.assistStructureCache?.getChildren(id)
        ?: callSync("getChildren", id)

    fun getChild(id: Int, index: Int): UiObject? = VoiceCommandService.instance
        ?.assistStructureCache?.getChild(id, index)
        ?: callSync("getChild", id, index)

}
