/*
 * Renders a button that starts or stops recording of a stream through the given StreamRecorder,
 * with a status label beside it. The button's text, color and action follow the recorder's state
 * flows rather than local state, so they update whenever the recorder reports a change.
 */
package com.tortevik.radio1063.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.tortevik.radio1063.RecordingState
import com.tortevik.radio1063.StreamRecorder

// Composable function for the Record button and status display
@Composable
fun RecordButton(
    streamRecorder: StreamRecorder,
    streamUrl: String,
    modifier: Modifier = Modifier
) {
    // collectAsState recomposes this function each time either flow emits a new value.
    val recordingState by streamRecorder.recordingState.collectAsState()
    val elapsedTime by streamRecorder.elapsedTime.collectAsState()

    // Only RECORDING counts as active, so a click in any other state, including ERROR, starts a
    // new recording.
    val isRecording = recordingState == RecordingState.RECORDING

    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        Button(
            onClick = {
                if (isRecording) {
                    streamRecorder.stopRecording()
                } else {
                    streamRecorder.startRecording(streamUrl)
                }
            },
            colors = ButtonDefaults.buttonColors(
                containerColor = if (isRecording) Color.Red else Color.DarkGray
            )
        ) {
            Text(if (isRecording) "Stop Recording" else "Record Stream")
        }

        if (isRecording) {
            Spacer(modifier = Modifier.width(8.dp))
            // elapsedTime is split as whole seconds: 125 gives 2 and 5, shown as 02:05.
            val minutes = elapsedTime / 60
            val seconds = elapsedTime % 60
            Text(
                text = String.format("%02d:%02d", minutes, seconds),
                color = Color.Red
            )
        } else if (recordingState == RecordingState.ERROR) {
            // The error label appears only when not recording.
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = "Error!",
                color = Color.Red
            )
        }
    }
}
