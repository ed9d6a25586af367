// Stand-in for the host app's plug-in SDK (not served by any registry): the service that answers
// the host's remote calls.
package org.autojs.plugin.sdk

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder

abstract class PluginService : Service() {

    abstract fun onRemoteCall(method: String, args: MutableMap<String, Any?>, callback: RemoteCallback?): Result

    override fun onBind(intent: Intent?): IBinder = LocalBinder(this)

    class LocalBinder(val service: PluginService) : Binder()

    class Result(val map: Map<String, Any?>) {
        companion object {
            fun notImplemented(method: String) = Result(mapOf("error" to "notImplemented", "method" to method))
        }
    }

    fun interface RemoteCallback {
        fun call(event: String, args: Map<String, Any?>?): Map<String, Any?>?
    }
}
