package com.tortevik.radio1063

import android.content.res.Configuration
import android.media.AudioManager
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The player screen's jobs, from the launcher as a person uses them. */
class MainActivityTest : AppTest() {

    private fun russian(id: Int): String =
        app.createConfigurationContext(Configuration(app.resources.configuration).apply { setLocale(Locale("ru")) }).getString(id)

    @Test fun languageGateStoresTheChoiceThenShowsThePlayer() {
        device().launch()
        host.run(500)
        waitFor("Continue")
        tap("Русский")
        tap("Continue")
        host.run(1_000)
        assertEquals("ru", Prefs(app).language)
        assertTrue(Prefs(app).languageChosen)
        assertEquals("ru", AppCompatDelegate.getApplicationLocales().toLanguageTags())
        waitFor("Stub One")
        waitFor(russian(R.string.other_stations))
    }

    @Test fun playShowsOnAirAndTheStreamTitleThenPauses() {
        open()
        waitFor("PAUSED")
        play()
        waitFor("ON AIR")
        waitFor("Stub One — Track")
        tap("Pause")
        assertTrue(host.runUntil { RadioState.status.value == PlaybackStatus.PAUSED })
        waitFor("PAUSED")
    }

    @Test fun previousAndNextStepThroughTheLineupAndWrap() {
        open()
        tap("Next station")
        assertTrue(host.runUntil { RadioState.station.value?.id == "stub-two" })
        waitFor("Stub Two")
        tap("Previous station")
        tap("Previous station")
        assertTrue(host.runUntil { RadioState.station.value?.id == "stub-three" })
        assertEquals("stub-three", Prefs(app).stationID)
    }

    @Test fun muteAndVolumeDriveTheMusicStream() {
        open()
        val audio = app.getSystemService(AudioManager::class.java)
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
        host.broadcast("android.media.VOLUME_CHANGED_ACTION")
        tap("Mute")
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC))
        assertTrue(RadioState.muted.value)
        tap("Unmute")
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC))
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
    }
}
