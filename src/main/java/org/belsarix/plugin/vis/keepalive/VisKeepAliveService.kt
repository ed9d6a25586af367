/*
 * Runs as a foreground service with a low-importance ongoing notification. A volatile flag is set
 * in onCreate and onStartCommand and cleared in onDestroy; KeepAliveController reads it as the
 * running state. Each start command rebuilds the notification, so its text reflects whether
 * VoiceCommandService.instance is set at that moment.
 */
package org.belsarix.plugin.vis.keepalive

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import org.belsarix.plugin.R
import org.belsarix.plugin.vis.VoiceCommandService

/**
 * Vis 保活服务：以前台通知的方式运行。
 */
class VisKeepAliveService : Service() {
	companion object {
		/**
		 * The flag is volatile because the lifecycle callbacks write it on the main thread while
		 * other threads read it, such as the polling loop in KeepAliveController.startAndWait.
		 */
		@Volatile
		private var running: Boolean = false

		fun isRunning(): Boolean = running

		private const val CHANNEL_ID = "vis_keep_alive"
		private const val NOTIFICATION_ID = 7107
	}

	override fun onCreate() {
		super.onCreate()
		running = true
		// The channel must exist before startForeground posts a notification on it.
		createNotificationChannel()
		startForeground(NOTIFICATION_ID, buildNotification())
	}

	override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
		// 如果被系统回收，START_STICKY 允许系统尝试重建。
		running = true
		updateNotification()
		return START_STICKY
	}

	/**
	 * The service cannot be bound; returning null rejects bind requests.
	 */
	override fun onBind(intent: Intent?): IBinder? = null

	override fun onDestroy() {
		running = false
		super.onDestroy()
	}

	private fun updateNotification() {
		val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
		manager.notify(NOTIFICATION_ID, buildNotification())
	}

	private fun buildNotification(): Notification {
		// The status is read only when the notification is built. It stays unchanged until the
		// next start command calls updateNotification.
		val status = if (VoiceCommandService.instance != null) {
			"语音助手服务已就绪"
		} else {
			"等待语音助手服务就绪"
		}
		return NotificationCompat.Builder(this, CHANNEL_ID)
			.setSmallIcon(R.mipmap.ic_launcher)
			.setContentTitle("Vis 插件正在运行")
			.setContentText(status)
			.setOngoing(true)
			.setShowWhen(false)
			.setPriority(NotificationCompat.PRIORITY_LOW)
			.build()
	}

	private fun createNotificationChannel() {
		val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
		val channel = NotificationChannel(
			CHANNEL_ID,
			"Vis 保活服务",
			NotificationManager.IMPORTANCE_LOW,
		)
		manager.createNotificationChannel(channel)
	}
}
