/*
 * Extends Rhino's URL source provider so search folders can be added or cleared after creation:
 * the ArrayLists passed to the superclass are the same objects that this class keeps and edits.
 */
package org.belsarix.plugin.module.provider

import java.net.URI
import org.mozilla.javascript.commonjs.module.provider.UrlModuleSourceProvider

/**
 * Loads module sources as UrlModuleSourceProvider does (privileged URIs, then the require paths,
 * then the fallback URIs), over lists that it keeps and that can change after it is made. Each
 * URI is taken as a folder, so "node_modules" and "node_modules/" both resolve ids inside it.
 */
class UriModuleSourceProvider private constructor(
  val privilegedUris: ArrayList<URI>,
  val fallbackUris: ArrayList<URI>
) : UrlModuleSourceProvider(privilegedUris, fallbackUris) {

  /**
   * Null lists count as empty; the caller's lists are copied, not held.
   */
  constructor(privilegedUris: List<URI>?, fallbackUris: List<URI>?) : this(
    ArrayList(privilegedUris.orEmpty().map(::folder)),
    ArrayList(fallbackUris.orEmpty().map(::folder))
  )

  fun addPrivilegedUri(uri: URI) {
    privilegedUris.add(folder(uri))
  }

  fun addPrivilegedUris(uris: List<URI>) {
    uris.forEach(::addPrivilegedUri)
  }

  fun addFallbackUri(uri: URI) {
    fallbackUris.add(folder(uri))
  }

  fun addFallbackUris(uris: List<URI>) {
    uris.forEach(::addFallbackUri)
  }

  fun clearUris() {
    privilegedUris.clear()
    fallbackUris.clear()
  }

  private companion object {
    /**
     * Example: file:/a/node_modules becomes file:/a/node_modules/, so an id such as pkg resolves
     * inside that folder rather than beside it.
     */
    fun folder(uri: URI): URI = if (uri.path.endsWith("/")) uri else URI("$uri/")
  }
}
