/*
 * Checks whether this app is exempt from battery optimization and, if not, sends the user to a
 * system settings screen. requestIgnoreBatteryOptimizations first tries the direct exemption
 * request and falls back to openAppBatterySettings when starting that activity throws.
 */
package org.belsarix.plugin.vis.keepalive

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings

/**
 * 电池优化相关工具函数：
 * - 判断当前是否已忽略电池优化
 * - 引导用户跳转到系统设置开启“忽略电池优化”
 */
object BatteryOptimizationHelper {

    /**
     * The query covers only this app's own package name.
     */
    fun isIgnoringBatteryOptimizations(context: Context): Boolean {
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        return pm.isIgnoringBatteryOptimizations(context.packageName)
    }

    /**
     * 请求用户忽略电池优化。
     *
     * 失败时会兜底打开应用详情页。
     */
    fun requestIgnoreBatteryOptimizations(context: Context): Boolean {
        if (isIgnoringBatteryOptimizations(context)) return true

        // A true result means only that a settings screen was started, not that the user granted
        // the exemption.
        return try {
            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
            intent.data = Uri.parse("package:${context.packageName}")
            // NEW_TASK is needed because the context passed in may not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            true
        } catch (_: Exception) {
            // 无法打开该入口时，兜底到应用详情页
            openAppBatterySettings(context)
        }
    }

    fun openAppBatterySettings(context: Context): Boolean {
        return try {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            intent.data = Uri.parse("package:${context.packageName}")
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            true
        } catch (_: Exception) {
            // This is reached when even the app details screen cannot be opened.
            false
        }
    }
}
