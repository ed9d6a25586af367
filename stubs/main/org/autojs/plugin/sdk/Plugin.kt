// Stand-in for the host app's plug-in SDK (not served by any registry): the base class of the
// plug-in's entry class, and the connection to the plug-in's bound PluginService. Arguments,
// results and callback data cross a Parcel, as they do between the host's process and the
// plug-in's.
package org.autojs.plugin.sdk

import android.content.Context
import android.os.IBinder
import android.os.Parcel

abstract class Plugin(
    val context: Context,
    val selfContext: Context,
    val runtime: Any?,
    val topLevelScope: Any?
) {
    /** Set by the host once it has bound the plug-in's PluginService. */
    var connection: Connection? = null

    /** Made by the host from the binder that PluginService.onBind returned. */
    class Connection(binder: IBinder) {
        private val service = (binder as PluginService.LocalBinder).service

        fun call(
            method: String,
            args: Map<String, Any?>?,
            callback: PluginService.RemoteCallback?
        ): Map<String, Any?> {
            val remoteCallback = callback?.let { PluginService.RemoteCallback { event, data -> it.call(event, data?.let(::marshal)) } }
            return marshal(service.onRemoteCall(method, marshal(args.orEmpty()), remoteCallback).map)
        }

        private fun marshal(map: Map<String, Any?>): HashMap<String, Any?> {
            val parcel = Parcel.obtain()
            try {
                parcel.writeMap(map)
                parcel.setDataPosition(0)
                return HashMap<String, Any?>().also { parcel.readMap(it, javaClass.classLoader) }
            } finally {
                parcel.recycle()
            }
        }
    }
}
