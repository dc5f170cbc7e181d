/*
 * Sets up the player window: it keeps the screen on, asks for the notification permission where
 * the platform needs it, then shows either the language gate or the player. Whether the gate has
 * been passed starts from the stored languageChosen flag and then lives in Compose state, so
 * picking a language switches to the player in place. The picked tag goes to the shared
 * PlayerViewModel through setLanguage.
 */
package com.tortevik.radio1063

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import com.tortevik.radio1063.ui.LanguageGate
import com.tortevik.radio1063.ui.PlayerScreen
import com.tortevik.radio1063.ui.RadioTheme

class MainActivity : AppCompatActivity() {
    // The result is ignored; the request is only made so notifications can be shown.
    private val notificationPermission: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keep the display on while the player is open.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // POST_NOTIFICATIONS is a runtime permission only from Android 13, so older versions skip
        // the request, and so do installs where it is already granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }

        // Read once before composing; false sends the first frame to the language gate.
        val gateOpen = Prefs(this).languageChosen

        setContent {
            RadioTheme {
                val vm: PlayerViewModel = viewModel()
                // Shows the language gate until a language has been picked.
                var gate by remember { mutableStateOf(gateOpen) }
                if (gate) {
                    PlayerScreen(vm)
                } else {
                    // With no stored language, the gate preselects the system default tag; onPick
                    // sets gate before passing the tag on.
                    LanguageGate(
                        current = AppLanguage.from(
                            Prefs(this).language ?: AppLanguage.systemDefault().tag
                        ),
                        onPick = { lang ->
                            gate = true
                            vm.setLanguage(lang.tag)
                        },
                    )
                }
            }
        }
    }
}
