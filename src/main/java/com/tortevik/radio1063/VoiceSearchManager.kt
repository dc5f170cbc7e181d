/*
 * Runs one speech recognition session at a time and exposes two flows: whether it is listening,
 * and the best phrase heard. startListening creates the recognizer on first use, attaches the
 * shared listener and starts a free-form session. The listener's callbacks then move isListening
 * and store the top result. stopListening asks the recognizer to stop capturing.
 */
package com.tortevik.radio1063

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Turns speech into a search phrase with the platform [SpeechRecognizer].
 * Must be used from the main thread, as the recognizer requires.
 */
class VoiceSearchManager(private val context: Context) {

    private var recognizer: SpeechRecognizer? = null

    private val _isListening = MutableStateFlow(false)
    val isListening: StateFlow<Boolean> = _isListening.asStateFlow()

    private val _spokenText = MutableStateFlow("")

    /** The best recognised phrase of the last session; empty until something is recognised. */
    val spokenText: StateFlow<String> = _spokenText.asStateFlow()

    /**
     * isListening is cleared by every ending path: end of speech, error, or results. A failed
     * session leaves spokenText unchanged.
     */
    private val listener = object : RecognitionListener {
        override fun onReadyForSpeech(params: Bundle?) {
            _isListening.value = true
        }

        override fun onBeginningOfSpeech() {
            _isListening.value = true
        }

        override fun onRmsChanged(rmsdB: Float) {}

        override fun onBufferReceived(buffer: ByteArray?) {}

        override fun onEndOfSpeech() {
            _isListening.value = false
        }

        override fun onError(error: Int) {
            _isListening.value = false
        }

        // A session that returns no candidates keeps the previous phrase. A collector that waits
        // for a change in spokenText sees nothing new when the same phrase is recognised twice.
        override fun onResults(results: Bundle?) {
            // Candidates come best first.
            results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()?.let {
                _spokenText.value = it
            }
            _isListening.value = false
        }

        override fun onPartialResults(partialResults: Bundle?) {}

        override fun onEvent(eventType: Int, params: Bundle?) {}
    }

    /**
     * The listener is attached only when the recognizer is created, and the same object serves
     * every later session.
     */
    fun startListening() {
        // Created on first use and kept for later sessions.
        val speech = recognizer ?: SpeechRecognizer.createSpeechRecognizer(context).also {
            it.setRecognitionListener(listener)
            recognizer = it
        }
        speech.startListening(
            Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM),
        )
        // The flag is set straight away, before onReadyForSpeech, so the UI responds to the tap
        // without waiting for the recognizer.
        _isListening.value = true
    }

    /**
     * Stopping ends audio capture only. Results for what was already heard may still arrive in
     * onResults and update spokenText.
     */
    fun stopListening() {
        recognizer?.stopListening()
        _isListening.value = false
    }
}
