/*
 * Sets up the plug-in when the host creates the entry class: reflection helpers first, then Vis,
 * then a Loader rooted at the host's files folder and attached to the host's require function.
 */
package org.belsarix.plugin

import android.content.Context
import org.autojs.plugin.sdk.Plugin
import org.belsarix.plugin.module.Loader
import org.belsarix.plugin.utils.ReflectionUtils
import org.belsarix.plugin.vis.Vis
import org.mozilla.javascript.Scriptable
import org.mozilla.javascript.ScriptableObject

/**
 * The plug-in's entry class, named in the manifest's meta-data: the host creates it and hands it
 * the connection to VoiceCommandProxyService. Scripts reach `vis` and `loader` through it.
 */
class VisPlugin(
    context: Context,
    selfContext: Context,
    runtime: Any?,
    topLevelScope: Any?
) : Plugin(context, selfContext, runtime, topLevelScope) {

    val vis: Vis

    val loader: Loader

    init {
        ReflectionUtils.init(context, selfContext)
        vis = Vis(this)
        loader = Loader(selfContext, runtime, topLevelScope)
        loader.setRootPath(context.filesDir.absolutePath)
        // topLevelScope must be a Rhino Scriptable here; a null scope fails the cast and the
        // constructor throws.
        loader.setRequire(ScriptableObject.getProperty(topLevelScope as Scriptable, "require"))
    }
}
