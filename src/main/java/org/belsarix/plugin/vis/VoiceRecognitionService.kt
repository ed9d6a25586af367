/*
 * Every listen request fails at once with ERROR_NO_MATCH; cancel and stop have nothing to end, so
 * they do nothing.
 */
package org.belsarix.plugin.vis

import android.content.Intent
import android.speech.RecognitionService
import android.speech.SpeechRecognizer

/**
 * The system accepts an assistant only with a recognition service; this one recognises nothing.
 */
class VoiceRecognitionService : RecognitionService() {

    override fun onStartListening(recognizerIntent: Intent?, listener: Callback) {
        listener.error(SpeechRecognizer.ERROR_NO_MATCH)
    }

    override fun onCancel(listener: Callback) {}

    override fun onStopListening(listener: Callback) {}
}
