/*
 * Deserializes objects while resolving class names through a chosen class loader, defaulting to
 * the host's. For each class in the stream, readClassDescriptor runs first and may swap the
 * stream's descriptor for the local one, or for the descriptor of the f or ws2 counterpart.
 * resolveClass then loads the class by name from the same loader and falls back to the default
 * ObjectInputStream lookup.
 */
package org.belsarix.plugin.module

import android.util.Log
import f2.f
import java.io.InputStream
import java.io.ObjectInputStream
import java.io.ObjectStreamClass
import okhttp3.internal.io.ws2
import org.belsarix.plugin.utils.ReflectionUtils

/**
 * ObjectInputStream that resolves classes through the given class loader and tolerates
 * serialVersionUID mismatches by falling back to the local class descriptor.
 */
class IgnoreSerialId(
    inputStream: InputStream,
    private val classLoader: ClassLoader = ReflectionUtils.hostClassLoader
) : ObjectInputStream(inputStream) {
    /**
     * Both names are taken from class literals, so the swap below compares against the exact
     * runtime names of ws2 and f.
     */
    private val ws2ClassName = ws2::class.java.name
    private val f2ClassName = f::class.java.name
    override fun readClassDescriptor(): ObjectStreamClass {
        val desc = super.readClassDescriptor()
        try {
            val actualClass = Class.forName(desc.name, false, classLoader)
            val localDesc = ObjectStreamClass.lookup(actualClass)
            // A differing UID would make the default path throw InvalidClassException, so the
            // local descriptor is returned and the local field layout is used.
            if (desc.serialVersionUID != localDesc.serialVersionUID) {
                // Use the local descriptor so the mismatching stream still deserializes
                Log.w("IgnoreSerialId", "serialVersionUID 不匹配: ${desc.name}")
                return localDesc
            }
        } catch (e: Exception) {
            // Swap between the two interchangeable class names when one of them is missing
            if (desc.name == f2ClassName) {
                Log.d("IgnoreSerialId", "转换类: ${f2ClassName}->${ws2ClassName}")
                return ObjectStreamClass.lookup(Class.forName(ws2ClassName, false, classLoader))
            } else if (desc.name == ws2ClassName) {
                Log.d("IgnoreSerialId", "转换类: ${ws2ClassName}->${f2ClassName}")
                return ObjectStreamClass.lookup(Class.forName(f2ClassName, false, classLoader))
            }
            Log.e("IgnoreSerialId", "无法匹配类: ${desc.name}", e)
        }
        // This is reached when the UIDs match or no swap applies, and class loading is left to
        // resolveClass.
        return desc
    }

    override fun resolveClass(desc: ObjectStreamClass): Class<*> {
        return try {
            Class.forName(desc.name, false, classLoader)
        } catch (ex: ClassNotFoundException) {
            super.resolveClass(desc)
        }
    }
}
