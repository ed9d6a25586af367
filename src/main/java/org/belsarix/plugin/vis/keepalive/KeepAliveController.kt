/*
 * Starts, stops and reports on the foreground keep-alive service. Running state comes from the
 * service's own flag, so startAndWait polls that flag after requesting a start.
 */
package org.belsarix.plugin.vis.keepalive

import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * 保活服务控制器：提供 start/stop 和运行状态查询。
 */
object KeepAliveController {

	private const val TAG = "KeepAliveController"

	fun start(context: Context): Boolean {
		return try {
			val appCtx = context.applicationContext
			val intent = Intent(appCtx, VisKeepAliveService::class.java)
			// startForegroundService obliges the service to call startForeground promptly, which
			// VisKeepAliveService does in onCreate.
			appCtx.startForegroundService(intent)
			true
		} catch (e: Exception) {
			Log.e(TAG, "start keep alive failed", e)
			false
		}
	}

	/**
	 * 启动保活并等待服务进入运行态，超时后返回当前运行状态。
	 */
	fun startAndWait(context: Context, timeoutMs: Long = 1500L): Boolean {
		if (isRunning()) return true
		val started = start(context)
		if (!started) return false
		val startTime = System.currentTimeMillis()
		// This blocks the calling thread, checking every 50 ms. With the default 1500 ms timeout
		// that is about 30 checks.
		while (System.currentTimeMillis() - startTime < timeoutMs) {
			if (isRunning()) return true
			Thread.sleep(50)
		}
		// A last check catches a service that came up right at the deadline.
		return isRunning()
	}

	fun stop(context: Context) {
		val appCtx = context.applicationContext
		appCtx.stopService(Intent(appCtx, VisKeepAliveService::class.java))
	}

	fun isRunning(): Boolean = VisKeepAliveService.isRunning()
}
