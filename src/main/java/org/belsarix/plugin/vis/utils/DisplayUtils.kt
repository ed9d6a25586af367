/*
 * Gives the screen width and height in pixels from a stored context's display metrics; setContext
 * must run first, or the lateinit read throws.
 */
package org.belsarix.plugin.vis.utils

import android.content.Context

/**
 * Screen size from the display metrics of the context set in VoiceCommandService.onCreate.
 */
object DisplayUtils {
    private lateinit var context: Context

    fun setContext(context: Context) {
        this.context = context
    }

    fun getDeviceScreenWidth(): Int = context.resources.displayMetrics.widthPixels

    fun getDeviceScreenHeight(): Int = context.resources.displayMetrics.heightPixels
}
