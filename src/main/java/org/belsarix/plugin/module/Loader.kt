/*
 * Loads serialized Rhino scripts and registers them as CommonJS modules in a host require object
 * reached through reflection. setRequire must run before any module call, because it appends a
 * memory provider and a node provider to the require's provider array and stores both in the
 * lateinit fields. Module lookups try the memory provider first and fall back to the node
 * provider. setRootPath must precede addNodePaths, since paths resolve against rootUri.
 */
package org.belsarix.plugin.module

import java.io.ByteArrayInputStream
import java.io.FileInputStream
import java.io.InputStream
import java.net.URI
import java.util.ArrayList
import org.mozilla.javascript.Context
import org.mozilla.javascript.Script
import org.mozilla.javascript.ScriptableObject
import org.mozilla.javascript.commonjs.module.ModuleScript
import org.belsarix.plugin.module.provider.MemoryModuleScriptProvider
import org.belsarix.plugin.module.provider.NodeModuleScriptProvider
import org.belsarix.plugin.module.provider.UriModuleSourceProvider
import org.belsarix.plugin.utils.ReflectionUtils

open class Loader(
    private val selfContext: android.content.Context?,
    private val runtime: Any?,
    private val scope: Any?
) {

    private var require: Any? = null
    private lateinit var memoryProvider: Any
    private lateinit var nodeProvider: Any
    private lateinit var rootUri: URI
    private val pathUri: URI = URI("memory:/")
    private val baseUri: URI = URI("memory:/")
    companion object {
        // Reuses a Rhino context already bound to the current thread, otherwise enters a new one,
        // and does so only on first access.
        private val ctx: Context by lazy {
            Context.getCurrentContext() ?: Context.enter()
        }
        private val scope: ScriptableObject by lazy {
            // Level -1 selects interpreted mode, so Rhino generates no bytecode.
            ctx.optimizationLevel = -1
            ctx.initStandardObjects()
        }

        fun loadScript(path: String): Script {
            // use closes the file stream even when readObject or the Script cast throws.
            return FileInputStream(path).use { IgnoreSerialId(it).readObject() as Script }
        }

        fun loadScript(byteArray: ByteArray): Script {
            val objectInputStream = IgnoreSerialId(ByteArrayInputStream(byteArray))
            val script = objectInputStream.readObject() as Script
            objectInputStream.close()
            return script
        }
    }



    /**
     * A null argument is ignored and leaves any earlier require and providers in place.
     */
    internal fun setRequire(require: Any?) {
        if (require != null) {
            this.require = require
            initRequire()
        }
    }

    /**
     * Appends a memory provider and a node provider to the require's provider chain,
     * or picks them up again if they were already appended.
     */
    private fun initRequire()
    {
        val require = this.require ?: throw Exception("require is not initialized")
        
        val providerCls = require::class.java
        
        val fieldProvider = providerCls.getDeclaredField("moduleScriptProvider")
        fieldProvider.isAccessible = true
        val multiProvider = fieldProvider.get(require)

        val multiProviderCls = multiProvider::class.java
        val field = multiProviderCls.getDeclaredField("providers")
        field.isAccessible = true
        val providers = field.get(multiProvider) as Array<*>

        val len = providers.size
        // An array of exactly three entries is taken to already hold the two appended providers.
        // For example, a one-provider chain grows to three here, so a second call reuses entries 1
        // and 2 instead of appending again.
        if (len != 3) {
            // The source provider is built with an empty list as its first argument and null as
            // its second.
            val sourceProvider = ReflectionUtils.instantiateWithTypes(UriModuleSourceProvider::class.java, arrayOf(List::class.java, List::class.java), arrayOf(ArrayList<Any>(), null))
            this.memoryProvider = ReflectionUtils.instantiate(MemoryModuleScriptProvider::class.java)
            this.nodeProvider = ReflectionUtils.instantiateWithTypes(NodeModuleScriptProvider::class.java,
                arrayOf(ReflectionUtils.loadClass(UriModuleSourceProvider::class.java.name)), 
                arrayOf(sourceProvider))
            val arrayClass = providers::class.java
            
            // The new array keeps the original component type, because reflective Field.set
            // rejects an array of an incompatible type.
            val componentType = arrayClass.componentType
            val newProviders = if (componentType != null) {
                java.lang.reflect.Array.newInstance(componentType, len + 2)
            } else {
                null
            }
            
            for (i in providers.indices) {
                if (newProviders != null) {
                    java.lang.reflect.Array.set(newProviders, i, providers[i])
                    java.lang.reflect.Array.set(newProviders, len, this.memoryProvider)
                    java.lang.reflect.Array.set(newProviders, len + 1, this.nodeProvider)
                }
            }
            // In the replaced array the two new providers come after every original entry.
            field.set(multiProvider, newProviders)
        } else {
            this.memoryProvider = providers[len - 2]!!
            this.nodeProvider = providers[len - 1]!!
        }
    }

    fun putLoadedModule(moduleId: String, module: Any) {
        ReflectionUtils.invokeMethod(memoryProvider, "putLoadedModule", moduleId, module)
    }

    fun putLoadedModule(moduleId: String, bytes: ByteArray,) {
        val compiled = load(bytes)
        // Both module URIs resolve the id against memory:/, so an id of a/b gives memory:/a/b for
        // each.
        val script = ReflectionUtils.instantiateWithTypes(ReflectionUtils.loadClass(ModuleScript::class.java.name), arrayOf(ReflectionUtils.loadClass(Script::class.java.name), URI::class.java, URI::class.java), arrayOf(compiled, pathUri.resolve(moduleId), baseUri.resolve(moduleId)))
        putLoadedModule(moduleId, script)
    }

    fun load(bytes: ByteArray): Any {
        val objectInputStream = IgnoreSerialId(ByteArrayInputStream(bytes), ReflectionUtils.hostClassLoader)
        val script = objectInputStream.readObject()
        objectInputStream.close()
        // A null result from readObject fails here with a NullPointerException rather than
        // reaching callers.
        return script!!
    }

    fun load(inputStream: InputStream): Any {
        val objectInputStream = IgnoreSerialId(inputStream, ReflectionUtils.hostClassLoader)
        val script = objectInputStream.readObject()
        objectInputStream.close()
        return script!!
    }

    fun getLoadedModule(moduleId: String): Any? {
        // A module stored in the memory provider shadows one with the same id in the node
        // provider.
        var module = ReflectionUtils.invokeMethod(memoryProvider, "getLoadedModule", moduleId)
        if (module == null) {
            module = ReflectionUtils.invokeMethod(nodeProvider, "getLoadedModule", moduleId)
        }
        return module
    }

    fun addNodeUri(uri: URI) {
        ReflectionUtils.invokeMethod(nodeProvider, "addPrivilegedUri", uri)
    }

    fun addNodePaths(vararg paths: String) {
        for (path in paths) {
            val uri = rootUri.resolve(path)
            addNodeUri(uri)
        }
    }

    fun clearNodeUris() {
        ReflectionUtils.invokeMethod(nodeProvider, "clearUris")
    }

    internal fun setRootPath(path: String) {
        this.rootUri = URI("file://$path/")
    }
}
