/*
 * Keeps the host app's context and class loader plus the plugin's own context, all set by init,
 * which must run before any other call. Every class lookup goes through loadClass: the host loader
 * first, then a DexClassLoader over the plugin's APK. The other helpers find classes that way,
 * make private members accessible, and then construct, invoke or read them.
 */
package org.belsarix.plugin.utils

import android.content.Context
import dalvik.system.DexClassLoader

object ReflectionUtils {
    lateinit var context: Context
        private set
    private lateinit var selfContext: Context
    lateinit var hostClassLoader: ClassLoader
    private var pluginClassLoader: ClassLoader? = null

    @JvmStatic
    fun getHostContext(): Context = context

    @JvmStatic
    fun getSelfContext(): Context = selfContext

    fun init(context: Context, selfContext: Context) {
        this.context = context
        this.selfContext = selfContext
        hostClassLoader = context.classLoader

        // 创建插件自己的 ClassLoader（带自身 dex 作为搜索路径）
        val pluginDexPath = selfContext.applicationInfo.sourceDir
        val optimizedDir = selfContext.codeCacheDir.absolutePath
        // The host loader is the parent, so a class present in both resolves to the host's copy.
        pluginClassLoader = DexClassLoader(pluginDexPath, optimizedDir, null, hostClassLoader)
    }

    fun getApplication() = context.applicationContext

    fun getSelfApplication() = selfContext.applicationContext

    /**
     * 加载类：优先使用 hostClassLoader，找不到就 fallback 到 pluginClassLoader
     */
    fun loadClass(className: String): Class<*> {
        if (!::hostClassLoader.isInitialized) {
            throw IllegalStateException("ReflectionUtils not initialized")
        }

        return try {
            hostClassLoader.loadClass(className)
        } catch (e: ClassNotFoundException) {
            // If the plugin loader also misses, its own exception propagates.
            pluginClassLoader?.loadClass(className) ?: throw e
        }
    }


    fun instantiate(clazz: Class<*>, vararg args: Any?): Any {
        // Null maps to Object and constructor types must match exactly, so args ("a", null) look
        // up (String, Object).
        val paramTypes = args.map { it?.javaClass ?: Any::class.java }.toTypedArray()
        // Because the class is reloaded by name, the host's class of that name wins even if clazz
        // came from the plugin.
        val targetClass = loadClass(clazz.name)
        val constructor = targetClass.getDeclaredConstructor(*paramTypes)
        constructor.isAccessible = true
        return constructor.newInstance(*args)
    }

    // 支持自定义类型
    fun instantiateWithTypes(clazz: Class<*>, paramTypes: Array<Class<*>>, args: Array<Any?>): Any {
        val targetClass = loadClass(clazz.name)
        val constructor = try {
            targetClass.getDeclaredConstructor(*paramTypes)
        } catch (e: NoSuchMethodException) {
            // The original exception is not attached as the cause.
            throw NoSuchMethodException("找不到匹配的构造函数: ${clazz.name}(${paramTypes.joinToString { it.name }})")
        }
        constructor.isAccessible = true
        return constructor.newInstance(*args)
    }


    fun instantiate(className: String, vararg args: Any?): Any {
        val clazz = loadClass(className)
        return instantiate(clazz, *args)
    }

    fun invokeMethod(target: Any, methodName: String, vararg args: Any?): Any? {
        val clazz = target.javaClass

        // Subclass methods come first, and private inherited ones are included.
        val methods = generateSequence<Class<*>>(clazz) { it.superclass }
            .flatMap { it.declaredMethods.asSequence() }
            .filter { it.name == methodName }
            .toList()

        // Takes the first method with the same number of parameters whose types accept each
        // non-null argument; null matches any type, so ("x", null) fits f(CharSequence, List).
        val method = methods.firstOrNull { m ->
            val paramTypes = m.parameterTypes
            if (paramTypes.size != args.size) return@firstOrNull false
            paramTypes.indices.all { i ->
                val arg = args[i]
                arg == null || paramTypes[i].isAssignableFrom(arg.javaClass)
            }
        } ?: throw NoSuchMethodException("No method $methodName matches the given arguments: ${args.joinToString { it?.javaClass?.name ?: "null" }}")

        method.isAccessible = true
        return method.invoke(target, *args)
    }

    // 获取静态字段值
    fun getStaticField(className: String, fieldName: String): Any? {
        val clazz = loadClass(className)
        val field = clazz.getDeclaredField(fieldName)
        field.isAccessible = true
        // A null instance reads the static value.
        return field.get(null)
    }
}
