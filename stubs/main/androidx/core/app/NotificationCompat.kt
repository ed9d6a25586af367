// Stand-in for androidx.core's NotificationCompat (not served by the registries reached here): the
// Builder calls that VisKeepAliveService makes, handed on to android.app.Notification.Builder.
package androidx.core.app

import android.app.Notification
import android.content.Context

object NotificationCompat {
    const val PRIORITY_LOW = -1

    class Builder(context: Context, channelId: String) {
        /**
         * This builder needs API 26 or later, unlike androidx, whose NotificationCompat.Builder
         * also runs on older releases.
         */
        private val builder = Notification.Builder(context, channelId)

        fun setSmallIcon(icon: Int) = apply { builder.setSmallIcon(icon) }
        fun setContentTitle(title: CharSequence?) = apply { builder.setContentTitle(title) }
        fun setContentText(text: CharSequence?) = apply { builder.setContentText(text) }
        fun setOngoing(ongoing: Boolean) = apply { builder.setOngoing(ongoing) }
        fun setShowWhen(show: Boolean) = apply { builder.setShowWhen(show) }
        @Suppress("DEPRECATION")
        fun setPriority(priority: Int) = apply { builder.setPriority(priority) }
        fun build(): Notification = builder.build()
    }
}
