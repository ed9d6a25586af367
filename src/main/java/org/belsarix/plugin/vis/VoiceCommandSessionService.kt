/*
 * Passes the system's assist callback to the running VoiceCommandService and closes each session
 * straight after, so no session window stays up.
 */
package org.belsarix.plugin.vis

import android.content.Context
import android.os.Bundle
import android.service.voice.VoiceInteractionSession
import android.service.voice.VoiceInteractionSessionService

/**
 * Opened by the system for each showSession of VoiceCommandService; its session hands the assist
 * data to VoiceCommandService and hides at once.
 */
class VoiceCommandSessionService : VoiceInteractionSessionService() {

    override fun onNewSession(args: Bundle?): VoiceInteractionSession = Session(this)

    class Session(context: Context) : VoiceInteractionSession(context) {
        override fun onHandleAssist(state: AssistState) {
            // With no VoiceCommandService instance the assist data is dropped, yet the session
            // still hides.
            VoiceCommandService.instance?.onHandleAssist(state)
            hide()
        }
    }
}
