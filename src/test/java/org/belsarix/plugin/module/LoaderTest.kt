/*
 * Robolectric tests of Loader on a host started with a fresh temporary module folder: how
 * setRequire joins the host's require, how precompiled scripts are stored, required and loaded
 * from files or bytes, how node_modules folders are searched and cleared, and how IgnoreSerialId
 * reads streams whose classes do not match.
 */
package org.belsarix.plugin.module

import f2.f
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InvalidClassException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.nio.file.Files
import okhttp3.internal.io.ws2
import org.belsarix.plugin.VisPlugin
import org.belsarix.plugin.host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mozilla.javascript.Context
import org.mozilla.javascript.Script
import org.mozilla.javascript.ScriptableObject
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoaderTest {
    private lateinit var dir: File
    private lateinit var loader: Loader

    @Before
    fun setUp() {
        dir = Files.createTempDirectory("modules").toFile()
        loader = (Host.start(dir) as VisPlugin).loader
    }

    private fun eval(js: String): Any? = Context.enter().use { cx ->
        cx.optimizationLevel = -1
        Context.toString(cx.evaluateString(Host.scope, js, "test", 1, null))
    }

    private fun serialized(obj: Any): ByteArray =
        ByteArrayOutputStream().also { ObjectOutputStream(it).use { out -> out.writeObject(obj) } }.toByteArray()

    private fun compiled(js: String): ByteArray = Context.enter().use { cx ->
        cx.optimizationLevel = -1
        // Level -1 makes Rhino interpret, and the interpreted script it compiles can be written by
        // ObjectOutputStream.
        serialized(cx.compileString(js, "m", 1, null))
    }

    /**
     * Reflection into the installed require's private provider array, so the test sees what
     * setRequire added.
     */
    private fun providers(): Array<*> {
        val require = ScriptableObject.getProperty(Host.scope, "require")
        val multi = require.javaClass.getDeclaredField("moduleScriptProvider").apply { isAccessible = true }.get(require)
        return multi.javaClass.getDeclaredField("providers").apply { isAccessible = true }.get(multi) as Array<*>
    }

    @Test
    fun setRequireAppendsItsProvidersOnce() {
        val before = providers()
        // The host installed one provider, so setRequire in setUp added two.
        assertEquals(3, before.size)
        val again = Loader(null, null, Host.scope)
        again.setRequire(ScriptableObject.getProperty(Host.scope, "require"))
        // assertSame: a second Loader on the same require leaves the array as it was rather than
        // appending again.
        assertSame(before, providers())
        again.putLoadedModule("shared", compiled("exports.v = 1;"))
        // A module put through the second Loader is seen by the first, so both share one store.
        assertNotNull(loader.getLoadedModule("shared"))
    }

    @Test
    fun precompiledModulesAreRequired() {
        val bytes = compiled("exports.greet = function (n) { return 'Hello, ' + n; };")
        loader.putLoadedModule("greet", bytes)
        assertEquals("Hello, Vis", eval("require('greet').greet('Vis')"))
        assertNotNull(loader.getLoadedModule("greet"))

        val file = File(dir, "greet.bin").apply { writeBytes(bytes) }
        // Both loadScript overloads, from a path and from bytes, must give a script that fills
        // exports in a fresh scope.
        for (script: Script in listOf(Loader.loadScript(file.path), Loader.loadScript(bytes))) {
            val greeting = Context.enter().use { cx ->
                val scope = cx.initStandardObjects()
                // Outside require there is no module wrapper, so exports is supplied by hand.
                ScriptableObject.putProperty(scope, "exports", cx.newObject(scope))
                script.exec(cx, scope)
                Context.toString(cx.evaluateString(scope, "exports.greet('file')", "test", 1, null))
            }
            assertEquals("Hello, file", greeting)
        }
    }

    @Test
    fun nodeModulesLoadFromAddedFolders() {
        File(dir, "node_modules/scope").mkdirs()
        File(dir, "node_modules/pkg.js").writeText("exports.name = 'pkg';")
        File(dir, "node_modules/scope/pkg.js").writeText("exports.name = 'scoped';")
        File(dir, "node_modules/late.js").writeText("exports.name = 'late';")
        loader.setRootPath(dir.path)
        // A relative folder is taken from the root path, so node_modules resolves under dir.
        loader.addNodePaths("node_modules")
        assertEquals("pkg", eval("require('pkg').name"))
        // The test shows @scope/pkg resolving to node_modules/scope/pkg.js.
        assertEquals("scoped", eval("require('@scope/pkg').name"))
        assertTrue("Module not found" in runCatching { eval("require('missing')") }.exceptionOrNull()!!.message!!)

        loader.clearNodeUris()
        // pkg still loads after clearNodeUris because it was already required, while late, never
        // required, is no longer found in the same folder.
        assertEquals("pkg", eval("require('pkg').name"))
        assertTrue("Module not found" in runCatching { eval("require('late')") }.exceptionOrNull()!!.message!!)
    }

    @Test
    fun ignoreSerialIdReadsMismatchedAndSwappedClasses() {
        val stream = serialized(ws2("x"))
        val name = ws2::class.java.name.toByteArray()
        // Finds the class name in the stream; the next byte is the first of the serialVersionUID
        // that Java serialization writes after the name, so bumping it makes the stored id
        // mismatch.
        val at = (0..stream.size - name.size).first { i -> name.indices.all { stream[i + it] == name[it] } } + name.size
        stream[at] = (stream[at] + 1).toByte()
        assertTrue(runCatching { ObjectInputStream(ByteArrayInputStream(stream)).readObject() }.exceptionOrNull() is InvalidClassException)
        assertEquals("x", (IgnoreSerialId(ByteArrayInputStream(stream), javaClass.classLoader!!).readObject() as ws2).value)

        // A loader that refuses to find f, yet IgnoreSerialId still reads the stream and returns a
        // ws2 carrying the written value.
        val withoutF2 = object : ClassLoader(javaClass.classLoader) {
            override fun loadClass(name: String, resolve: Boolean): Class<*> =
                if (name == f::class.java.name) throw ClassNotFoundException(name) else super.loadClass(name, resolve)
        }
        val written = serialized(f("y"))
        assertEquals("y", (IgnoreSerialId(ByteArrayInputStream(written), withoutF2).readObject() as ws2).value)
    }
}
