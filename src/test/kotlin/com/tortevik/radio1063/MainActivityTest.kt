package com.tortevik.radio1063

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.tortevik.radio1063.stubs.DeviceHost
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun languageGateThenPlayer() {
        Stubs.radio
        val host = DeviceHost().start()
        host.launch()
        host.run(500)
        println(DeviceHost.screen(compose))
        compose.onNodeWithText("English").performClick()
        compose.onNodeWithText("Continue").performClick()
        host.run(3000)
        println(DeviceHost.screen(compose))
        println(host.playbackLine())
    }
}
