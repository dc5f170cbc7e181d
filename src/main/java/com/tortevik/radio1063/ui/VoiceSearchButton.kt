/*
 * Shows a microphone button that starts or stops speech listening through VoiceSearchManager. If
 * RECORD_AUDIO is missing, it asks for the permission first, and a grant starts listening at once.
 * The recognised text is collected as state, and each new non-empty value is passed to onResult.
 */
package com.tortevik.radio1063.ui

import android.Manifest
import android.content.pm.PackageManager

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat

import com.tortevik.radio1063.VoiceSearchManager

@Composable
fun VoiceSearchButton(
    modifier: Modifier = Modifier,
    voiceSearchManager: VoiceSearchManager,
    onResult: (String) -> Unit
) {
    val context = LocalContext.current
    val isListening by voiceSearchManager.isListening.collectAsState()
    val spokenText by voiceSearchManager.spokenText.collectAsState()
    
    // The permission is checked only when this first enters composition. After that, the flag
    // changes only through the launcher result.
    var hasRecordAudioPermission by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.RECORD_AUDIO
            ) == PackageManager.PERMISSION_GRANTED
        )
    }

    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        hasRecordAudioPermission = isGranted
        // On a denial the flag stays false, so the next tap asks for the permission again.
        if (isGranted) {
            voiceSearchManager.startListening()
        }
    }

    // The effect restarts only when spokenText changes. The same phrase repeated back-to-back does
    // not trigger onResult again, and an empty text is skipped.
    LaunchedEffect(spokenText) {
        if (spokenText.isNotEmpty()) {
            onResult(spokenText)
        }
    }

    FloatingActionButton(
        onClick = {
            if (hasRecordAudioPermission) {
                // The tap toggles listening according to the isListening state collected from the
                // manager.
                if (isListening) voiceSearchManager.stopListening()
                else voiceSearchManager.startListening()
            } else {
                permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
            }
        },
        modifier = modifier
    ) {
        Icon(
            imageVector = Icons.Default.Mic,
            contentDescription = if (isListening) "Listening..." else "Start Voice Search"
        )
    }
}
