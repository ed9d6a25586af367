/*
 * Keeps compiled module scripts by bare id for a require chain; Rhino's module URI, base URI and
 * paths are ignored, so only the id has to match, and a second put under one id replaces the
 * first.
 */
package org.belsarix.plugin.module.provider

import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import org.mozilla.javascript.Context
import org.mozilla.javascript.Scriptable
import org.mozilla.javascript.commonjs.module.ModuleScript
import org.mozilla.javascript.commonjs.module.ModuleScriptProvider

/**
 * Precompiled module scripts held in memory by module id; an id it does not hold gives null, so
 * the next provider is asked.
 */
class MemoryModuleScriptProvider : ModuleScriptProvider {

  /**
   * A ConcurrentHashMap, so puts and require lookups may come from different threads.
   */
  private val modules = ConcurrentHashMap<String, ModuleScript>()

  fun putLoadedModule(moduleId: String, script: ModuleScript) {
    modules[moduleId] = script
  }

  fun getLoadedModule(moduleId: String): ModuleScript? = modules[moduleId]

  override fun getModuleScript(cx: Context?, moduleId: String, moduleUri: URI?, baseUri: URI?, paths: Scriptable?): ModuleScript? =
    modules[moduleId]
}
