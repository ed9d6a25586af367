package org.belsarix.plugin.vis

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.service.voice.VoiceInteractionService
import android.service.voice.VoiceInteractionSession
import android.util.Log
import android.widget.Toast

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.autojs.plugin.sdk.PluginService
import org.belsarix.plugin.utils.ReflectionUtils
import org.belsarix.plugin.vis.keepalive.KeepAliveController
import org.belsarix.plugin.vis.selector.UiWindow
import org.belsarix.plugin.vis.utils.AssistStructureCache
import org.belsarix.plugin.vis.utils.DisplayUtils

class VoiceCommandService : VoiceInteractionService() {

    /**
     * SupervisorJob keeps one failed launch from cancelling the others; the scope is cancelled on
     * shutdown and destroy.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private val captureMutex = Mutex()
    private var captureTraceId: Long = 0L
    private var cache: AssistStructureCache? = null
    @Volatile private var pendingCapture: CompletableDeferred<AssistStructureCache>? = null
    private lateinit var handler: Handler
    @Volatile private var consecutiveTimeouts: Int = 0

    companion object {
        private const val TAG = "VoiceCommandService"
        private const val SHOW_FLAGS_TRIGGER =
            VoiceInteractionSession.SHOW_WITH_ASSIST or VoiceInteractionSession.SHOW_SOURCE_APPLICATION
        private const val SHOW_FLAGS_CAPTURE =
            VoiceInteractionSession.SHOW_WITH_ASSIST or VoiceInteractionSession.SHOW_SOURCE_ASSIST_GESTURE
        private const val CAPTURE_TIMEOUT_MS = 2000L

        var instance: VoiceCommandService? = null
            private set
    }

    val assistStructureCache: AssistStructureCache?
        get() = cache

    override fun onCreate() {
        super.onCreate()
        ReflectionUtils.init(this, this)
        DisplayUtils.setContext(this)
        Log.d(TAG, "Service onCreate")
    }

    override fun onReady() {
        super.onReady()
        instance = this
        handler = Handler(mainLooper)
        val keepAliveStarted = KeepAliveController.start(this)
        Log.d(TAG, "onReady: start keep alive result=$keepAliveStarted")
        showToast("语音助手已就绪")
    }

    override fun onShutdown() {
        super.onShutdown()
        resetCapture(reason = "shutdown", clearCache = true)
        serviceScope.cancel()
        // instance is cleared only if it still points to this service, so a newer instance is not
        // unset.
        if (instance === this) {
            instance = null
        }
    }

    override fun onDestroy() {
        resetCapture(reason = "destroy", clearCache = true)
        serviceScope.cancel()
        if (instance === this) {
            instance = null
        }
        super.onDestroy()
    }

    private fun showToast(message: String) {
        Log.d(TAG, "showToast: $message")
        // handler is assigned in onReady, so calling showToast before then throws.
        handler.post {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int
    ): Int {
        // ReflectionUtils and DisplayUtils are already initialized in onCreate()
        return super.onStartCommand(intent, flags, startId)
    }

    fun onHandleAssist(state: VoiceInteractionSession.AssistState) {
        val assistStructure = state.assistStructure
        val previousCache = cache

        val newCache = when {
            assistStructure != null -> {
                Log.d(TAG, "onHandleAssist: windowNodeCount=${assistStructure.windowNodeCount}")
                AssistStructureCache(assistStructure)
            }
            else -> {
                Log.w(TAG, "onHandleAssist: assistStructure is null")
                AssistStructureCache()
            }
        }

        // Only keep a cache when a structure was delivered
        cache = if (assistStructure != null) newCache else null

        // The old cache is cleared only when it is actually replaced, so the live cache is never
        // cleared.
        if (previousCache !== cache) {
            previousCache?.clear()
        }

        pendingCapture?.let { deferred ->
            if (!deferred.isCompleted) {
                deferred.complete(newCache)
            }
        }
    }

    /**
     * Get all windows in the current assist structure.
     * Safe to call from any thread (handles main thread by returning cached or empty).
     */
    fun getWindows(): List<UiWindow> {
        return getAssistStructure().windows
    }

    fun getAssistStructure(): AssistStructureCache {
        // runBlocking on the main thread would block the looper that showSession is dispatched to,
        // so the main thread gets the last cache or an empty one and no new capture.
        return if (Looper.myLooper() == mainLooper) {
            Log.w(TAG, "getAssistStructure called on main thread; returning cached result")
            cache ?: AssistStructureCache()
        } else runBlocking {
            captureAssistStructure()
        }
    }

    private suspend fun captureAssistStructure(timeoutMillis: Long = CAPTURE_TIMEOUT_MS): AssistStructureCache {
        return captureMutex.withLock {

            // The trace id only ties together the log lines of one capture.
            val traceId = ++captureTraceId
            val deferred = CompletableDeferred<AssistStructureCache>()

            // A capture still pending here is finished with an empty cache so its awaiter resumes
            // normally instead of receiving a CancellationException.
            pendingCapture?.let { existing ->
                if (!existing.isCompleted) {
                    // Complete with empty result instead of cancelling (no exception)
                    existing.complete(AssistStructureCache())
                }
            }
            pendingCapture = deferred

            val args = Bundle().also { bundle ->
                bundle.putString("initial_prompt", "?")
            }
            var result: AssistStructureCache
            try {
                Log.d(TAG, "captureAssistStructure[$traceId]: showSession")
                // Captures run on a worker thread inside runBlocking, so showSession is moved to
                // the main dispatcher.
                withContext(Dispatchers.Main.immediate) {
                    showSession(args, SHOW_FLAGS_CAPTURE)
                }
                // On timeout the result is an empty cache, not an error; consecutiveTimeouts
                // counts these and is reset by a success or by resetCapture.
                val resolved = withTimeoutOrNull(timeoutMillis) {
                    deferred.await()
                }
                if (resolved == null) {
                    consecutiveTimeouts++
                    Log.w(
                        TAG,
                        "captureAssistStructure[$traceId]: timeout, consecutiveTimeouts=$consecutiveTimeouts"
                    )
                    result = AssistStructureCache()
                } else {
                    result = resolved
                    consecutiveTimeouts = 0
                    Log.d(
                        TAG,
                        "captureAssistStructure[$traceId]: result windows=${result.windowCount()}"
                    )
                }
            } catch (error: Exception) {
                Log.e(TAG, "captureAssistStructure[$traceId]: failed to show session", error)
                result = AssistStructureCache()
            } finally {
                // resetCapture may already have cleared or replaced pendingCapture, so it is
                // cleared only if it still refers to this capture.
                if (pendingCapture === deferred) {
                    pendingCapture = null
                }
                // This guarantees the deferred is never left pending, whether the capture timed
                // out or threw.
                if (!deferred.isCompleted) {
                    // Complete with empty result instead of cancelling (no exception)
                    deferred.complete(AssistStructureCache())
                }
            }
            return@withLock result

        }
    }

    fun triggerNewSession(prompt: String, callback: PluginService.RemoteCallback?) {
        val args = Bundle().also { bundle ->
            bundle.putString("initial_prompt", prompt)
        }
        serviceScope.launch {
            try {
                showSession(args, SHOW_FLAGS_TRIGGER)
            } catch (error: Exception) {
                Log.e(TAG, "Failed to show session", error)
            }
        }
    }

    /**
     * resetCapture does not take captureMutex, so a capture in flight resumes with an empty
     * result.
     */
    @Synchronized
    fun resetCapture(reason: String = "manual", clearCache: Boolean = false) {
        Log.d(TAG, "resetCapture: $reason")
        pendingCapture?.let { deferred ->
            if (!deferred.isCompleted) {
                // Complete with empty result instead of cancelling (no exception)
                deferred.complete(AssistStructureCache())
            }
        }
        pendingCapture = null
        consecutiveTimeouts = 0
        if (clearCache) {
            cache?.clear()
            cache = null
        }
    }

}
