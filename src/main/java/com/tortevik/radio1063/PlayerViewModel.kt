/*
 * A view model that links the screen to the playback service and the system audio. It connects a
 * MediaController to PlaybackService in the background, and mirrors the music stream's volume and
 * mute state into flows by listening to settings changes and audio broadcasts. It also exposes the
 * station list, logos and preferences as StateFlows. Station choices and list changes go to
 * PlaybackService as intents, while play and pause go through the controller once it is connected.
 * Slow work runs on Dispatchers.IO, and the main-thread handler drives the sleep timer and
 * delivers probe results; onCleared undoes what init registers.
 */
package com.tortevik.radio1063

import android.app.Application
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.ContentObserver
import android.graphics.Bitmap
import android.media.AudioManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings

import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken

import com.google.common.util.concurrent.MoreExecutors

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class PlayerViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Assigned from the future's listener, possibly on another thread; toggle and retry read it.
     */
    private var controller: MediaController? = null
    /**
     * Set at the end of onCleared so that a controller whose connection finishes later is released
     * instead of kept.
     */
    private var cleared = false
    private val prefs = Prefs(app)
    /**
     * Holds a snapshot that reloadStations and move replace as a whole.
     */
    val stations = MutableStateFlow(StationStore.all(app))

    /** Resolved station — the playing one, else the stored selection. */
    val station = RadioState.station
        .map { it ?: StationStore.current(app) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, StationStore.current(app))

    /**
     * Maps station id to bitmap. loadLogos only adds entries, and reloadLogo may replace or drop
     * one.
     */
    val logos = MutableStateFlow<Map<String, Bitmap>>(emptyMap())

    val saving: StateFlow<Boolean> = RadioState.saving

    private val audio = app.getSystemService(AudioManager::class.java)
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Runs on the main handler for any change under system settings, which includes per-stream
     * volume keys.
     */
    private val volumeObserver = object : ContentObserver(handler) {
        override fun onChange(selfChange: Boolean, uri: Uri?) = readSystemAudio()
    }
    /** React to volume (volume buttons) and output (plug) changes. */
    private val audioChanges = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) = readSystemAudio()
    }
    /**
     * Counts sleepRemaining down once per second. For example, 2 becomes 1 on one tick; on the
     * next tick, 1 clears the timer and pauses. If no controller is connected, the timer ends
     * without pausing.
     */
    private val tick = object : Runnable {
        override fun run() {
            // A null value means the timer was cancelled, so the chain stops without reposting.
            val r = sleepRemaining.value ?: return
            if (r <= 1) { sleepRemaining.value = null; controller?.pause() }
            else { sleepRemaining.value = r - 1; handler.postDelayed(this, 1_000) }
        }
    }

    /**
     * Holds the seconds left, or null when no timer runs.
     */
    val sleepRemaining = MutableStateFlow<Int?>(null)
    fun sleepTimer(minutes: Int?) {
        // Drops any pending tick first, so repeated calls never run two countdowns. For example, 5
        // minutes becomes 300 seconds, and null cancels the timer.
        handler.removeCallbacks(tick)
        sleepRemaining.value = minutes?.times(60)
        if (minutes != null) handler.postDelayed(tick, 1_000)
    }

    val autostart = MutableStateFlow(prefs.autostart)
    val openOnStart = MutableStateFlow(prefs.openOnStart)
    val dataSaver = MutableStateFlow(prefs.dataSaver)

    /**
     * Saves the setting, publishes it, then asks the service to reload so it applies.
     */
    fun setDataSaver(mode: DataSaver) {
        prefs.dataSaver = mode
        dataSaver.value = mode
        // Reload the player so it picks up the change.
        getApplication<Application>().startService(
            Intent(getApplication(), PlaybackService::class.java)
                .putExtra(PlaybackService.EXTRA_RELOAD, true)
        )
    }

    fun setAutostart(on: Boolean) { prefs.autostart = on; autostart.value = on }
    fun setOpenOnStart(on: Boolean) { prefs.openOnStart = on; openOnStart.value = on }

    // System music volume, normalized to 0..1.
    val volume = MutableStateFlow(currentSystemVolume())

    /**
     * Setup order matters: listeners are registered first, then readSystemAudio seeds the flows,
     * then logo loading and the manifest refresh start.
     */
    init {
        val token = SessionToken(app, ComponentName(app, PlaybackService::class.java))
        val future = MediaController.Builder(app, token).buildAsync()
        // The controller stays null until this completes, so toggle and retry do nothing before
        // then. With the direct executor, the listener runs on whichever thread completes the
        // future. A controller that connects after onCleared is released at once.
        future.addListener({ future.get().let { if (cleared) it.release() else controller = it } }, MoreExecutors.directExecutor())
        app.contentResolver.registerContentObserver(
            Settings.System.CONTENT_URI, true, volumeObserver,
        )
        // Volume steps, mute toggles and headset plugs arrive as broadcasts.
        val filter = IntentFilter().apply {
            // These two actions are given as plain strings because AudioManager offers no public
            // constants for them.
            addAction("android.media.VOLUME_CHANGED_ACTION")
            addAction("android.media.STREAM_MUTE_CHANGED_ACTION")
            addAction(AudioManager.ACTION_HEADSET_PLUG)
        }
        // The receiver is not exported, and it stays registered until onCleared.
        ContextCompat.registerReceiver(
            app, audioChanges, filter, ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        // Seeds volume and mute before any change event arrives.
        readSystemAudio()
        loadLogos()
        // Runs in the background, and only reloads the list if the manifest reports a change.
        refreshManifest()
    }

    /** Sync volume and mute state with the system. */
    fun readSystemAudio() {
        // Called by the observer, the receiver, and after this class changes the volume or mute
        // state itself.
        volume.value = currentSystemVolume()
        RadioState.muted.value = isSystemMuted()
    }

    private fun refreshManifest() {
        viewModelScope.launch(Dispatchers.IO) {
            // A false result means there is nothing new, so the current list and logos stay.
            if (!StationManifest.refresh(getApplication())) return@launch
            // Runs on the IO thread here. StateFlow value writes are thread-safe.
            reloadStations()
        }
    }

    private fun reloadStations() {
        val app = getApplication<Application>()
        stations.value = StationStore.all(app)
        // Lets the service pick up the edited list.
        app.startService(
            Intent(app, PlaybackService::class.java).putExtra(PlaybackService.EXTRA_RELOAD, true)
        )
        // Fetches logos only for ids that have none yet.
        loadLogos()
    }

    private fun loadLogos() {
        viewModelScope.launch(Dispatchers.IO) {
            val app = getApplication<Application>()
            for (s in stations.value) {
                if (logos.value.containsKey(s.id)) continue
                // Tries the local cache first, then the network. A station with neither is
                // skipped.
                val bmp = StationArtwork.cached(app, s) ?: StationArtwork.fetch(app, s) ?: continue
                // The atomic update keeps entries that a concurrent loadLogos or reloadLogo wrote.
                logos.update { it + (s.id to bmp) }
            }
        }
    }

    /** Tune to a station via a service intent. */
    fun select(station: Station) {
        val app = getApplication<Application>()
        // The service resolves the station by id; the controller is not involved.
        app.startService(
            Intent(app, PlaybackService::class.java)
                .putExtra(PlaybackService.EXTRA_STATION, station.id)
        )
    }

    fun isUserAdded(station: Station) = StationStore.isUserAdded(getApplication(), station)

    /** Save a station as the user's own. */
    fun add(station: Station) {
        StationStore.add(getApplication(), station)
        reloadStations()
    }

    fun remove(station: Station) {
        StationStore.remove(getApplication(), station)
        reloadStations()
    }

    /**
     * Only the order changes, so the service and logos are not reloaded.
     */
    fun move(station: Station, by: Int) {
        StationStore.move(getApplication(), station, by)
        stations.value = StationStore.all(getApplication())
    }

    /**
     * Probe an address; reports a ready-to-add station, or null.
     * Runs off the main thread, reports on it.
     */
    fun probe(address: String, done: (Station?) -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            val resolved = StationProbe.probe(address)
            val station = resolved?.let {
                // The station's own declared name beats anything guessable.
                val name = it.info.name
                    ?: it.url.substringAfter("://").substringBefore('/').removePrefix("www.")
                // Missing bitrate defaults to 128, and the colour is a fixed grey.
                Station(
                    StationProbe.newID(),
                    name,
                    name.take(5),
                    it.url.substringAfter("://").substringBefore('/'),
                    it.url,
                    it.info.kbps ?: 128,
                    null,
                    null,
                    it.info.site,
                    "#8E8E93",
                    null,
                    it.info.logo,
                )
            }
            // Delivers the result, including null, on the main thread.
            handler.post { done(station) }
        }
    }

    fun toggle() {
        val c = controller ?: return
        // Calling prepare before play lets a stopped or failed player reload its stream.
        if (c.isPlaying) c.pause() else { c.prepare(); c.play() }
    }

    fun retry() {
        // The retry flag clears even if no controller is connected yet.
        RadioState.needsRetry.value = false
        controller?.prepare()
        controller?.play()
    }

    /** Mute or unmute the system music stream. */
    fun toggleMute() {
        // Because a volume of zero counts as muted, at zero this sends an unmute.
        val target = !isSystemMuted()
        // Failures are ignored; the re-read that follows shows the real state.
        runCatching {
            audio.adjustStreamVolume(
                AudioManager.STREAM_MUSIC,
                if (target) AudioManager.ADJUST_MUTE else AudioManager.ADJUST_UNMUTE,
                0,
            )
        }
        readSystemAudio()
    }

    /** Muted explicitly, or volume at zero. */
    private fun isSystemMuted(): Boolean {
        // If the mute query throws, the stream is treated as not explicitly muted.
        val explicit = runCatching { audio.isStreamMute(AudioManager.STREAM_MUSIC) }.getOrDefault(false)
        return explicit || audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 0
    }

    fun setVolume(fraction: Float) {
        // The fraction is scaled, truncated and clamped. With a maximum of 15, 0.5 gives 7, 1.2
        // gives 15, and a negative value gives 0.
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        audio.setStreamVolume(
            AudioManager.STREAM_MUSIC,
            (fraction * max).toInt().coerceIn(0, max),
            0,
        )
        readSystemAudio()
    }

    private fun currentSystemVolume(): Float {
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // The guard avoids dividing by zero. With a maximum of 15, level 7 reads as about 0.467,
        // so setVolume(0.5) does not read back as exactly 0.5.
        return if (max > 0) audio.getStreamVolume(AudioManager.STREAM_MUSIC) / max.toFloat()
        else 0f
    }

    fun pickArtwork(station: Station, uri: Uri) {
        viewModelScope.launch(Dispatchers.IO) {
            // The logo reloads only when the local image was accepted.
            if (StationArtwork.useLocal(getApplication(), station, uri)) reloadLogo(station)
        }
    }

    fun artworkURL(station: Station, url: String) {
        viewModelScope.launch(Dispatchers.IO) {
            StationArtwork.useURL(getApplication(), station, url)
            reloadLogo(station)
        }
    }

    fun resetArtwork(station: Station) {
        viewModelScope.launch(Dispatchers.IO) {
            StationArtwork.reset(getApplication(), station)
            reloadLogo(station)
        }
    }

    fun isCustomArtwork(station: Station) = StationArtwork.isCustom(getApplication(), station)

    /**
     * Invalidate runs first so that cached returns fresh data. A null bitmap removes the entry.
     * This is called from the IO coroutines above.
     */
    private fun reloadLogo(station: Station) {
        val app = getApplication<Application>()
        StationArtwork.invalidate(station)
        val bmp = StationArtwork.cached(app, station) ?: StationArtwork.fetch(app, station)
        logos.value = if (bmp == null) logos.value - station.id
        else logos.value + (station.id to bmp)
        RadioWidget.refresh(app)  // keep the home-screen logo in step
    }

    fun rename(station: Station, name: String) {
        StationStore.rename(getApplication(), station, name)
        reloadStations()
    }

    /**
     * Falls back to the current name when the catalog has no entry.
     */
    fun originalName(station: Station) =
        StationCatalog.originalName(getApplication(), station.id) ?: station.name

    /** Select the station `delta` steps away from the current one. */
    fun step(delta: Int) {
        // Steps from the resolved station, which is the playing one or else the stored selection.
        // A null result does nothing.
        val target = StationStore.step(getApplication(), station.value, delta) ?: return
        select(target)
    }

    /**
     * Uses the system language's tag until the user picks one.
     */
    val language = MutableStateFlow(prefs.language ?: AppLanguage.systemDefault().tag)

    fun setLanguage(tag: String) {
        prefs.language = tag
        // Records that the language was chosen explicitly, not inherited.
        prefs.languageChosen = true
        language.value = tag
        AppLanguage.apply(tag)
    }

    override fun onCleared() {
        handler.removeCallbacks(tick)
        getApplication<Application>().contentResolver.unregisterContentObserver(volumeObserver)
        // Unregistering a receiver that is not registered throws, so the error is swallowed.
        runCatching { getApplication<Application>().unregisterReceiver(audioChanges) }
        controller?.release()
        controller = null
        // If the connection finishes after this point, its listener releases that controller.
        cleared = true
        super.onCleared()
    }
}
