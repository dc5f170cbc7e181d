/*
 * Exercises PlaybackService from outside the activity: a MediaController or MediaBrowser
 * connecting through a SessionToken, the media notification, reconnection after a dead stream, the
 * boot and package-update broadcasts, the home-screen widget and the car-facing AutoMediaService.
 * Each test calls device() so that the lineup is cached and the services run. It then acts through
 * the session, a broadcast or the widget's views, and checks RadioState, the posted notifications
 * and Robolectric's service shadow.
 */
package com.tortevik.radio1063

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ServiceInfo
import android.view.View
import androidx.media3.common.Player
import androidx.media3.session.MediaBrowser
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The service's jobs as other parts of the device reach them: sessions, boot, widget, car. */
class PlaybackServiceTest : AppTest() {
    private fun <T : MediaController> connect(future: com.google.common.util.concurrent.ListenableFuture<T>): T {
        // buildAsync completes on the looper, so the host must run until the future is done; get()
        // would otherwise block the only thread that can finish it.
        assertTrue(host.runUntil { future.isDone })
        return future.get()
    }

    /**
     * Connects to PlaybackService's own session, the one a system media UI would bind to.
     */
    private fun controller() = connect(MediaController.Builder(app, SessionToken(app, ComponentName(app, PlaybackService::class.java))).buildAsync())

    private fun playing() = assertTrue(host.runUntil { RadioState.status.value == PlaybackStatus.PLAYING })

    private fun notification(id: Int): Notification? =
        app.getSystemService(NotificationManager::class.java).activeNotifications.firstOrNull { it.id == id }?.notification

    @Test fun sessionSkipsStepThroughStationsAndItsActivityOpensTheApp() {
        device()
        val c = controller()
        assertTrue(c.isCommandAvailable(Player.COMMAND_SEEK_TO_NEXT))
        c.seekToNext()
        assertTrue(host.runUntil { RadioState.station.value?.id == "stub-two" })
        host.run(1_000)
        assertTrue(c.isCommandAvailable(Player.COMMAND_SEEK_TO_PREVIOUS))
        c.seekToPrevious()
        c.seekToPrevious()
        assertTrue(host.runUntil { RadioState.station.value?.id == "stub-three" })
        // sessionActivity is a PendingIntent, and its saved intent must target MainActivity so
        // that tapping the media card opens the app.
        assertEquals(MainActivity::class.java.name, shadowOf(host.playback.sessions.single().sessionActivity).savedIntent.component?.className)
    }

    @Test fun mediaNotificationNamesTheStationWhilePlaying() {
        device()
        controller().play()
        playing()
        assertTrue(host.runUntil { host.mediaNotification() != null })
        // The notification's title is the station name, not the stream title.
        assertEquals("Stub One", host.mediaNotification()!!.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
    }

    @Test fun deadStreamReconnectsWithGrowingDelaysThenFailsAndTheNetworkRestartsIt() {
        radio.down = true
        device()
        controller().play()
        // Advances the clock in 250 ms steps, for up to 120 s, until the service gives up and asks
        // for a retry; waited is the device time this took.
        val waited = fastForward(120_000, step = 250) { RadioState.needsRetry.value }
        assertTrue("delays grow 2, 4, 6, 8 s on top of the player's own retries: $waited ms", waited > 30_000)
        assertEquals(PlaybackStatus.FAILED, RadioState.status.value)
        radio.down = false
        // Dropping the network and bringing it back is what restarts a failed stream; by then the
        // server answers again.
        host.network(online = false)
        host.network(online = true)
        playing()
    }

    @Test fun bootStartsPlaybackAndOpensTheAppWhenAutostartIsOnAndTheRadioWasPlaying() {
        device()
        Prefs(app).apply { wasPlaying = true; openOnStart = true }
        // setPackage makes the broadcast explicit to this app's receivers.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        // Idling the main looper runs the receiver; deliver then passes the started service its
        // work.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        host.deliver()
        // The first foreground notification says Connecting, before any sound plays.
        assertEquals(app.getString(R.string.connecting),
            shadowOf(host.playback).lastForegroundNotification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        playing()
        val launch = notification(1064)
        // The launch notification must carry a full-screen intent to MainActivity, which is how
        // the app opens after boot.
        assertNotNull(launch!!.fullScreenIntent)
        assertEquals(MainActivity::class.java.name, shadowOf(launch.fullScreenIntent).savedIntent.component?.className)
    }

    @Test fun bootLeavesTheRadioOffWhenAutostartIsOffOrNothingWasPlaying() {
        device()
        // Each broadcast misses one condition: first autostart is off, then nothing was playing.
        // openOnStart is on throughout, yet neither may start the radio or post the launch
        // notification.
        Prefs(app).apply { wasPlaying = true; autostart = false; openOnStart = true }
        host.broadcast(Intent.ACTION_BOOT_COMPLETED)
        Prefs(app).apply { wasPlaying = false; autostart = true }
        host.broadcast(Intent.ACTION_POWER_CONNECTED)
        host.run(2_000)
        assertFalse(RadioState.isPlaying.value)
        assertEquals(null, notification(1064))
    }

    @Test fun autostartGivesUpAfterNinetySecondsWithoutSound() {
        radio.down = true
        device()
        Prefs(app).wasPlaying = true
        // A package update is handled like a boot for autostart.
        host.broadcast(Intent.ACTION_MY_PACKAGE_REPLACED)
        fastForward(85_000)
        assertFalse(shadowOf(host.playback).isStoppedBySelf)
        // Still trying at 85 s and stopped by 91 s, so the ninety-second limit falls between the
        // two jumps.
        fastForward(6_000)
        assertTrue(shadowOf(host.playback).isStoppedBySelf)
        assertEquals(PlaybackStatus.FAILED, RadioState.status.value)
    }

    @Test fun widgetShowsTheStationFollowsTheStatusAndTogglesPlayback() {
        device()
        val widget = host.placeWidget()
        // The widget text joins the station name, the stream title and the button label with " |
        // "; the track number varies, hence the \d+.
        assertTrue(host.runUntil { host.widgetText(widget).matches(Regex("Stub One \\| Stub One — Track \\d+ \\| \\[Play]")) })
        host.widgetView(widget).findViewById<View>(R.id.widget_toggle).performClick()
        playing()
        assertTrue(host.runUntil { host.widgetText(widget).endsWith("[Pause]") })
        // The widget's root opens the app, while its toggle button plays and pauses.
        host.widgetView(widget).findViewById<View>(R.id.widget_root).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test fun mediaBrowserReachesThePlaybackSessionThroughAutoMediaService() {
        // Android 14 lets the service that a car's controller plays through go foreground only as media playback.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK,
            app.packageManager.getServiceInfo(ComponentName(app, AutoMediaService::class.java), 0).foregroundServiceType)
        device()
        host.run(500)
        // The browser connects through AutoMediaService, yet play and metadata must reach the same
        // playback session that the phone uses.
        val browser = connect(MediaBrowser.Builder(app, SessionToken(app, ComponentName(app, AutoMediaService::class.java))).buildAsync())
        browser.play()
        playing()
        assertTrue(host.runUntil { browser.mediaMetadata.title == "Stub One" })
        // Releasing the browser keeps its connection from outliving the test.
        browser.release()
    }
}
