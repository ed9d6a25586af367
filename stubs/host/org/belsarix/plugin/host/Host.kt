// Host example, part one: stands in for the host scripting app and for the Android system (test
// sources, run by Robolectric). It shows a sample screen, plays the system for VoiceCommandService
// (onCreate, onReady, each showSession answered through the plug-in's session service with the
// screen's assist data, started services created), creates the entry class that the manifest
// names, binds VoiceCommandProxyService, and runs scripts with Rhino and the host's own require.
package org.belsarix.plugin.host

import android.app.Activity
import android.app.Service
import android.app.assist.AssistContent
import android.app.assist.AssistStructure
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.service.voice.VoiceInteractionService
import android.service.voice.VoiceInteractionSession.ActivityId
import android.service.voice.VoiceInteractionSession.AssistState
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.autojs.plugin.sdk.Plugin
import org.belsarix.plugin.service.VoiceCommandProxyService
import org.belsarix.plugin.vis.VoiceCommandService
import org.belsarix.plugin.vis.VoiceCommandSessionService
import org.mozilla.javascript.Context
import org.mozilla.javascript.ScriptableObject
import org.mozilla.javascript.commonjs.module.Require
import org.mozilla.javascript.commonjs.module.provider.MultiModuleScriptProvider
import org.mozilla.javascript.commonjs.module.provider.SoftCachingModuleScriptProvider
import org.mozilla.javascript.commonjs.module.provider.UrlModuleSourceProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowVoiceInteractionService

/** The screen that the assistant reads: texts, a button with a description, an id, a nested layout. */
class SampleActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(context).apply { text = "Hello" })
            addView(LinearLayout(context).apply { addView(TextView(context).apply { text = "Inner" }) })
            addView(Button(context).apply { text = "OK"; contentDescription = "confirm" })
            addView(TextView(context).apply { id = android.R.id.text1; text = "Status" })
        })
    }
}

/** The system's side of VoiceInteractionService.showSession: opens the plug-in's session. */
@Implements(VoiceInteractionService::class)
class AssistantSystem : ShadowVoiceInteractionService() {
    @Implementation
    override fun showSession(args: Bundle?, flags: Int) {
        super.showSession(args, flags)
        if (Host.answerSessions) Handler(Looper.getMainLooper()).post { Host.openSession(args) }
    }
}

object Host {
    lateinit var screen: Activity
    lateinit var scope: ScriptableObject
    lateinit var plugin: Plugin
    lateinit var voiceService: VoiceCommandService
    var answerSessions = true
    private val services = mutableMapOf<String, ServiceController<Service>>()

    /** Shows the screen, starts the assistant (ready or not yet) and loads the plug-in. */
    fun start(moduleDir: File, ready: Boolean = true): Plugin {
        services.values.forEach { it.destroy() }
        services.clear()
        answerSessions = true
        screen = Robolectric.buildActivity(SampleActivity::class.java).setup().get()
        voiceService = startService(VoiceCommandService::class.java).get()
        if (ready) voiceService.onReady()

        val app = RuntimeEnvironment.getApplication()
        val cx = Context.enter()
        try {
            cx.optimizationLevel = -1
            scope = cx.initStandardObjects()
            val hostModules = SoftCachingModuleScriptProvider(UrlModuleSourceProvider(listOf(moduleDir.toURI()), null))
            Require(cx, scope, MultiModuleScriptProvider(listOf(hostModules)), null, null, false).install(scope)
            val entry = app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA)
                .metaData.getString("plugin.entry")!!
            plugin = Class.forName(entry)
                .getConstructor(android.content.Context::class.java, android.content.Context::class.java, Any::class.java, Any::class.java)
                .newInstance(app, app, null, scope) as Plugin
            // onBind gets null here, whereas Android passes the Intent the service was bound with.
            plugin.connection = Plugin.Connection(startService(VoiceCommandProxyService::class.java).get().onBind(null))
            ScriptableObject.putProperty(scope, "plugin", Context.javaToJS(plugin, scope))
            cx.evaluateString(scope, "function print() { java.lang.System.out.println(Array.prototype.map.call(arguments, String).join(' ')) }", "host", 1, null)
        } finally {
            Context.exit()
        }
        return plugin
    }

    fun openSession(args: Bundle?) {
        val session = startService(VoiceCommandSessionService::class.java).get().onNewSession(args)
        shadowOf(session).create()
        val state = AssistState::class.java.getDeclaredConstructor(
            ActivityId::class.java, Bundle::class.java, AssistStructure::class.java, AssistContent::class.java,
            Int::class.java, Int::class.java
        ).apply { isAccessible = true }.newInstance(null, Bundle(), AssistStructure(screen, false, 0), null, 0, 1)
        session.onHandleAssist(state)
    }

    /** Runs a script on a worker thread while the main looper runs; returns its value. */
    fun run(script: File): Any? = runOnWorker {
        val cx = Context.enter()
        try {
            cx.optimizationLevel = -1
            script.reader().use { cx.evaluateReader(scope, it, script.name, 1, null) }
        } finally {
            Context.exit()
        }
    }

    /** Runs the job on a worker thread while the main looper, the clock and started services run. */
    fun <T> runOnWorker(job: () -> T): T {
        var result: Result<T>? = null
        val worker = Thread { result = runCatching(job) }
        worker.start()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val done = !worker.isAlive
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            // Every start gets startId 0 and flags 0 here, whereas Android gives each start
            // request its own startId.
            generateSequence { app.nextStartedService }.forEach { startService(Class.forName(it.component!!.className).asSubclass(Service::class.java)).startCommand(0, 0) }
            generateSequence { app.nextStoppedService }.forEach { services.remove(it.component!!.className)?.destroy() }
            if (done) break
            Thread.sleep(10)
        }
        return result!!.getOrThrow()
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T : Service> startService(cls: Class<T>): ServiceController<T> =
        services.getOrPut(cls.name) { Robolectric.buildService(cls).create() as ServiceController<Service> } as ServiceController<T>
}
