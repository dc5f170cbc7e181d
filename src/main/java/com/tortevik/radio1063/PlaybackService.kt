package com.tortevik.radio1063

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Metadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.extractor.metadata.icy.IcyInfo
import androidx.media3.session.DefaultMediaNotificationProvider
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import java.io.ByteArrayOutputStream

/**
 * The radio brain: owns the ExoPlayer and the MediaSession so the stream keeps
 * playing (and can be reached from the lock screen, headphones and the widget)
 * while the app is in the background.
 *
 * Resilience: a stall watchdog reconnects when buffering hangs, and playback
 * errors or an ended stream trigger a bounded number of delayed reconnects.
 * Once those are used up the status becomes FAILED.
 */
class PlaybackService : MediaSessionService() {

    private val handler = Handler(Looper.getMainLooper())

    private lateinit var player: ExoPlayer
    private var session: MediaSession? = null

    private lateinit var prefs: Prefs

    /** The station the player is (or is about to be) loaded with. */
    private lateinit var station: Station

    private var retries = 0
    private var stallCheck: Runnable? = null
    private var reconnectTask: Runnable? = null
    private var autostartGuard: Runnable? = null
    private var everPlayed = false

    override fun onCreate() {
        super.onCreate()
        prefs = Prefs(this)
        station = StationStore.current(this)
        createChannel()

        player = ExoPlayer.Builder(this)
            .setLoadControl(
                DefaultLoadControl.Builder()
                    .setBufferDurationsMs(15_000, 30_000, 500, 1_500)
                    .build(),
            )
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .build(),
                /* handleAudioFocus = */ true,
            )
            // Pause when headphones are unplugged, so the listener never gets
            // loud surprises through the speaker.
            .setHandleAudioBecomingNoisy(true)
            // Keep network/CPU alive while playing in the background.
            .setWakeMode(C.WAKE_MODE_NETWORK)
            .build()
        player.addListener(PlayerWatcher())

        // Attach the audio effects and the visualizer to our audio session.
        AudioEffectsManager.initEffects(player.audioSessionId)
        VisualizerManager.initVisualizer(player.audioSessionId)

        // Seed shared state before any UI/widget reads it.
        RadioState.station.value = station
        RadioState.muted.value = false

        // When the network comes back, restart a stream that wants to play but isn't.
        NetworkStatus.onReconnect = {
            handler.post {
                // Runs on the main looper, where the player was built and is otherwise used.
                if (player.playWhenReady && !player.isPlaying) {
                    // A returning network earns a full set of attempts, even after FAILED was
                    // reached.
                    retries = 0
                    reconnect()
                }
            }
        }

        // Prepared but paused, so connecting controllers find an item loaded.
        load(false)

        // Same ID as the "connecting" notification from autostart, so the media notification
        // replaces it instead of adding a second one.
        setMediaNotificationProvider(
            DefaultMediaNotificationProvider.Builder(this)
                .setNotificationId(NOTIFICATION_ID)
                .setChannelId(CHANNEL_ID)
                .setChannelName(R.string.channel_playback)
                .build(),
        )

        val sessionCallback = object : MediaSession.Callback {
            override fun onConnect(
                session: MediaSession,
                controller: MediaSession.ControllerInfo,
            ): MediaSession.ConnectionResult {
                // Advertise next/previous so headset/earbud "skip" buttons
                // step through stations.
                val base = super.onConnect(session, controller)
                // These must match StationStepper's commands, or controllers would hide the skip
                // buttons.
                val commands = base.availablePlayerCommands.buildUpon()
                    .add(Player.COMMAND_SEEK_TO_NEXT)
                    .add(Player.COMMAND_SEEK_TO_PREVIOUS)
                    .add(Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM)
                    .add(Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM)
                    .build()
                return MediaSession.ConnectionResult.accept(base.availableSessionCommands, commands)
            }
        }

        // Build the session around StationStepper so next/previous switch stations.
        session = MediaSession.Builder(this, StationStepper(player))
            .setCallback(sessionCallback)
            .setSessionActivity(
                PendingIntent.getActivity(
                    this, 0,
                    Intent(this, MainActivity::class.java),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                ),
            )
            .build()
    }

    /**
     * Null after onDestroy.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = session

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A widget tap may ask for a particular station to be loaded.
        intent?.getStringExtra(EXTRA_STATION)?.let { switchTo(it) }
        // The requested station is applied first, so autostart loads that station.
        if (intent?.getBooleanExtra(EXTRA_AUTOSTART, false) == true) {
            beginAutostart()
        }
        if (intent?.getBooleanExtra(EXTRA_TOGGLE, false) == true) {
            if (player.isPlaying) {
                player.pause()
            } else {
                // Prepare first, since after an error or stop the player may be idle and play
                // alone would not start it.
                player.prepare()
                player.play()
            }
        }
        // Lets the player pick up a changed catalogue without restarting the app.
        if (intent?.getBooleanExtra(EXTRA_RELOAD, false) == true) {
            reloadCatalogue()
        }
        // The base class still sees the intent. Its result is replaced by START_STICKY.
        super.onStartCommand(intent, flags, startId)
        return START_STICKY
    }

    /**
     * Go to the foreground with a "connecting" notification and start playing.
     * If nothing has played by the give-up deadline, mark the start as failed
     * and stop the service.
     */
    private fun beginAutostart() {
        // Already playing: no connecting notification and no reload.
        if (player.isPlaying) return
        val connecting = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_radio)
            .setContentTitle(station.name)
            .setContentText(getString(R.string.connecting))
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android Q on, a foreground service must also state its media-playback type.
            startForeground(NOTIFICATION_ID, connecting, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        } else {
            startForeground(NOTIFICATION_ID, connecting)
        }
        load(true)
        // A repeated autostart restarts the 90 s deadline rather than stacking guards.
        autostartGuard?.let { handler.removeCallbacks(it) }
        autostartGuard = Runnable {
            // Once anything has played, the deadline never stops the service, even if the listener
            // has since paused.
            if (!player.isPlaying && !everPlayed) {
                RadioState.needsRetry.value = true
                RadioState.status.value = PlaybackStatus.FAILED
                stopSelf()
            }
        }.also { handler.postDelayed(it, AUTOSTART_GIVE_UP_MS) }
    }

    // ---- Station switching --------------------------------------------------

    private fun switchTo(id: String) {
        // Unknown IDs are ignored.
        val next = StationStore.all(this).firstOrNull { it.id == id } ?: return
        // Picking the current station only resumes it and never reloads the stream.
        if (next.id == station.id) {
            if (!player.isPlaying) {
                player.prepare()
                player.play()
            }
            return
        }
        station = next
        StationStore.select(this, next)
        RadioState.station.value = next
        // Clears the previous station's track title until new stream metadata arrives.
        RadioState.nowPlaying.value = null
        load(true)
    }

    private fun stepStation(delta: Int) {
        val next = StationStore.step(this, station, delta) ?: return
        switchTo(next.id)
    }

    /** Re-read the station catalogue, keeping the listener's place. */
    private fun reloadCatalogue() {
        val stations = StationStore.all(this)
        val same = stations.firstOrNull { it.id == station.id }
        // Data-class style equality: an unchanged entry already on the stream the data saver picks
        // causes no reload. A removed station falls back to the first one. An empty catalogue keeps
        // the old station.
        val streaming = player.currentMediaItem?.localConfiguration?.uri?.toString()
        if (same == station && streaming == station.url(saving())) return
        station = same ?: stations.firstOrNull() ?: return
        StationStore.select(this, station)
        RadioState.station.value = station
        // Keeps the listener's play/pause intent across the reload.
        load(player.playWhenReady)
    }

    private fun saving(): Boolean = prefs.dataSaver.active(NetworkStatus.isMetered.value)

    /** Load the current station into the player. */
    fun load(play: Boolean) {
        // Each fresh load gets the full set of reconnect attempts. Reconnect itself never calls
        // load, so its counter keeps growing across attempts.
        retries = 0
        RadioState.needsRetry.value = false
        val saving = saving()
        // The saver badge shows only when the station really has a lower-bitrate stream.
        RadioState.saving.value = saving && station.hasLowBitrate
        // Int.MAX_VALUE removes the cap when the saver is off.
        player.trackSelectionParameters = player.trackSelectionParameters
            .buildUpon()
            .setMaxAudioBitrate(if (saving) SAVER_BITRATE else Int.MAX_VALUE)
            .build()
        val item = MediaItem.Builder()
            .setUri(station.url(saving))
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(station.name)
                    .setArtist(station.subtitle)
                    .setIsBrowsable(false)
                    .setIsPlayable(true)
                    .apply {
                        StationArtwork.cached(this@PlaybackService, station)?.let { bitmap ->
                            val stream = ByteArrayOutputStream()
                            // PNG is lossless, so the quality argument has no effect.
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
                            setArtworkData(stream.toByteArray(), MediaMetadata.PICTURE_TYPE_FRONT_COVER)
                        }
                    }
                    .build(),
            )
            .build()
        player.setMediaItem(item)
        // Set before prepare so playback begins as soon as enough is buffered.
        player.playWhenReady = play
        player.prepare()
    }

    // ---- State publishing ---------------------------------------------------

    /** Work out the playback status and push it to the UI and the widget. */
    private fun publish() {
        RadioState.status.value = when {
            // needsRetry outranks the live player state, so FAILED stays on screen until a load,
            // autostart or actual playback clears it.
            RadioState.needsRetry.value -> PlaybackStatus.FAILED
            player.isPlaying -> PlaybackStatus.PLAYING
            player.playbackState == Player.STATE_BUFFERING -> PlaybackStatus.BUFFERING
            player.playbackState == Player.STATE_IDLE -> PlaybackStatus.IDLE
            else -> PlaybackStatus.PAUSED
        }
        RadioWidget.refresh(this)
    }

    // ---- Reconnection -------------------------------------------------------

    /** Reconnect if buffering is still going on after the stall timeout. */
    private fun armStallWatchdog() {
        // Rearming replaces any earlier check, so repeated BUFFERING events leave a single pending
        // callback.
        disarmStallWatchdog()
        stallCheck = Runnable {
            // Only a stream still buffering after 12 s is reloaded. Reaching READY disarms this
            // check first.
            if (player.playbackState == Player.STATE_BUFFERING) reconnect()
        }.also { handler.postDelayed(it, STALL_TIMEOUT_MS) }
    }

    private fun disarmStallWatchdog() {
        stallCheck?.let { handler.removeCallbacks(it) }
        stallCheck = null
    }

    /** Schedule a reload with a growing delay; give up after MAX_RETRIES attempts. */
    private fun reconnect() {
        // Cancelling both pending tasks first means at most one reload is ever queued, whatever
        // mix of errors, stalls and endings called this.
        disarmStallWatchdog()
        reconnectTask?.let { handler.removeCallbacks(it) }
        if (retries >= MAX_RETRIES) {
            RadioState.needsRetry.value = true
            publish()
            return
        }
        // Counts attempts since the last reset (load, actual playback or network return), so
        // delays grow 2 s, 4 s, 6 s, 8 s. The fifth failure in a row hits MAX_RETRIES and marks
        // the stream FAILED.
        retries++
        reconnectTask = Runnable {
            // Reusing the player's item keeps its title and artwork. The fallback built from the
            // URI has neither.
            player.setMediaItem(currentItem())
            player.prepare()
            player.play()
        }.also { handler.postDelayed(it, retries * RETRY_BASE_MS) }
    }

    private fun currentItem(): MediaItem =
        player.currentMediaItem ?: MediaItem.fromUri(station.url(saving()))

    private fun createChannel() {
        val manager = getSystemService(NotificationManager::class.java)
        // An existing channel is left alone. Its importance cannot be changed after creation
        // anyway.
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return
        val channel = NotificationChannel(
            CHANNEL_ID,
            getString(R.string.channel_playback),
            NotificationManager.IMPORTANCE_LOW,
        ).apply { setShowBadge(false) }
        manager.createNotificationChannel(channel)
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // Swiping the app away only ends the service when nothing is playing.
        if (!player.isPlaying) stopSelf()
    }

    override fun onDestroy() {
        disarmStallWatchdog()
        reconnectTask?.let { handler.removeCallbacks(it) }
        autostartGuard?.let { handler.removeCallbacks(it) }
        // Drops the callback so it can't reach a released player.
        NetworkStatus.onReconnect = null
        AudioEffectsManager.releaseEffects()
        VisualizerManager.releaseVisualizer()
        // The session's player is the StationStepper wrapper. Its release forwards to the
        // ExoPlayer. The player is released before the session.
        session?.let { mediaSession ->
            mediaSession.player.release()
            mediaSession.release()
        }
        session = null
        // Resets shared state so the UI and the widget don't keep showing playback after the
        // service is gone.
        RadioState.status.value = PlaybackStatus.IDLE
        RadioState.isPlaying.value = false
        super.onDestroy()
    }

    // ---- The player listener updates shared state ---------------------------

    private inner class PlayerWatcher : Player.Listener {
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            RadioState.isPlaying.value = isPlaying
            // Persisted so a later start can tell whether the radio was playing.
            prefs.wasPlaying = isPlaying
            if (isPlaying) {
                retries = 0
                RadioState.needsRetry.value = false
                everPlayed = true
                // Real playback makes the give-up deadline moot.
                autostartGuard?.let { handler.removeCallbacks(it) }
            }
            publish()
        }

        override fun onPlaybackStateChanged(state: Int) {
            when (state) {
                Player.STATE_BUFFERING -> armStallWatchdog()
                Player.STATE_READY -> disarmStallWatchdog()
                // A live stream should never end; treat it as a dropped connection.
                Player.STATE_ENDED -> reconnect()
                else -> {}
            }
            publish()
        }

        override fun onPlayerError(error: PlaybackException) {
            reconnect()
        }

        override fun onMetadata(metadata: Metadata) {
            for (i in 0 until metadata.length()) {
                val entry = metadata[i]
                if (entry is IcyInfo) {
                    // Blank or whitespace-only titles become null rather than an empty line.
                    RadioState.nowPlaying.value = entry.title?.trim()?.takeIf { it.isNotEmpty() }
                    RadioWidget.refresh(this@PlaybackService)
                }
            }
        }
    }

    /**
     * Wraps the player so next/previous step through the station list, which
     * gives the lock-screen and headphone transport their skip buttons.
     */
    private inner class StationStepper(player: Player) : ForwardingPlayer(player) {
        override fun getAvailableCommands(): Player.Commands =
            super.getAvailableCommands().buildUpon()
                .addAll(
                    Player.COMMAND_SEEK_TO_NEXT,
                    Player.COMMAND_SEEK_TO_PREVIOUS,
                    Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM,
                    Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM,
                )
                .build()

        /**
         * Reads the widened command set above, so the added skip commands report as available.
         */
        override fun isCommandAvailable(command: Int): Boolean =
            availableCommands.contains(command)

        /**
         * Always true, so skip stays enabled with only one media item loaded.
         */
        override fun hasNextMediaItem() = true
        override fun hasPreviousMediaItem() = true

        // The player reports its own, narrower commands when they change; announcing the widened
        // set after them keeps controllers from hiding the skip buttons after a station change.
        private val listeners = mutableSetOf<Player.Listener>()

        init {
            player.addListener(object : Player.Listener {
                override fun onAvailableCommandsChanged(availableCommands: Player.Commands) {
                    handler.post { listeners.forEach { it.onAvailableCommandsChanged(getAvailableCommands()) } }
                }
            })
        }

        override fun addListener(listener: Player.Listener) { listeners += listener; super.addListener(listener) }
        override fun removeListener(listener: Player.Listener) { listeners -= listener; super.removeListener(listener) }

        override fun seekToNext() = stepStation(+1)
        override fun seekToNextMediaItem() = stepStation(+1)
        override fun seekToPrevious() = stepStation(-1)
        override fun seekToPreviousMediaItem() = stepStation(-1)
    }

    companion object {
        const val EXTRA_STATION = "station"
        const val EXTRA_TOGGLE = "toggle"
        const val EXTRA_RELOAD = "reload"
        const val EXTRA_AUTOSTART = "autostart"

        /** Audio bitrate cap (bps) while the data saver is active. */
        const val SAVER_BITRATE = 64_000

        private const val CHANNEL_ID = "playback"
        private const val NOTIFICATION_ID = 1063
        private const val MAX_RETRIES = 4
        private const val RETRY_BASE_MS = 2_000L
        private const val STALL_TIMEOUT_MS = 12_000L
        private const val AUTOSTART_GIVE_UP_MS = 90_000L
    }
}
