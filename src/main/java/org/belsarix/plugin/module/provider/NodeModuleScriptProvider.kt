/*
 * Resolves CommonJS module ids for Rhino's require by stripping a leading "@" and passing the id
 * to the soft-caching parent provider, which loads source through the wrapped
 * UriModuleSourceProvider. The other methods forward privileged and fallback URI lists to that
 * same source provider, so later lookups use them.
 */
package org.belsarix.plugin.module.provider

import java.net.URI
import org.mozilla.javascript.Context
import org.mozilla.javascript.Scriptable
import org.mozilla.javascript.commonjs.module.ModuleScript
import org.mozilla.javascript.commonjs.module.provider.SoftCachingModuleScriptProvider

class NodeModuleScriptProvider(private val mSourceProvider: UriModuleSourceProvider) : SoftCachingModuleScriptProvider(mSourceProvider) {

  override fun getModuleScript(cx: Context?, moduleId: String, uri: URI?, base: URI?, paths: Scriptable?): ModuleScript {
    // A leading "@" is dropped from the module id before lookup
    val scriptPath = if (moduleId.startsWith("@")) moduleId.substring(1) else moduleId
    // For example "@scope/pkg" is looked up as "scope/pkg". A null from the parent becomes an
    // exception naming the stripped path, so callers never receive null.
    val moduleScript = super.getModuleScript(cx, scriptPath, uri, base, paths)
    if (null != moduleScript) {
      return moduleScript
    }
    throw RuntimeException("Module not found: $scriptPath")
  }

  fun addPrivilegedUri(uri: URI) {
    mSourceProvider.addPrivilegedUri(uri)
  }

  fun addPrivilegedUris(uris: List<URI>) {
    mSourceProvider.addPrivilegedUris(uris)
  }

  fun addFallbackUri(uri: URI) {
    mSourceProvider.addFallbackUri(uri)
  }

  fun addFallbackUris(uris: List<URI>) {
    mSourceProvider.addFallbackUris(uris)
  }

  fun getPrivilegedUris(): List<URI> {
    return mSourceProvider.privilegedUris
  }

  fun getFallbackUris(): List<URI> {
    return mSourceProvider.fallbackUris
  }

  fun clearUris() {
    mSourceProvider.clearUris()
  }

}
