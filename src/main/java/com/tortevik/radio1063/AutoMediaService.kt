package com.tortevik.radio1063

import android.content.ComponentName
import androidx.core.content.ContextCompat
import androidx.media3.common.ForwardingPlayer
import androidx.media3.session.MediaController
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture

class AutoMediaService : MediaLibraryService() {
    private var session: MediaLibrarySession? = null
    private var controllerFuture: ListenableFuture<MediaController>? = null

    override fun onCreate() {
        super.onCreate()
        val token = SessionToken(this, ComponentName(this, PlaybackService::class.java))
        // The library session wraps a controller connected to PlaybackService rather than owning a
        // player.
        controllerFuture = MediaController.Builder(this, token).buildAsync()
        controllerFuture?.addListener({
            val player = controllerFuture?.get() ?: return@addListener
            // session stays null until the controller connects, so clients that arrive earlier get
            // null from onGetSession.
            // A MediaController can't back a session itself (canAdvertiseSession is false), so it is
            // wrapped; the id keeps this session apart from PlaybackService's in the same process.
            val forwarded = object : ForwardingPlayer(player) { override fun canAdvertiseSession() = true }
            session = MediaLibrarySession.Builder(this, forwarded, object : MediaLibrarySession.Callback {})
                .setId("auto").build()
        }, ContextCompat.getMainExecutor(this))
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaLibrarySession? = session

    override fun onDestroy() {
        session?.release()
        // This also releases the controller if it has already connected.
        controllerFuture?.let { MediaController.releaseFuture(it) }
        super.onDestroy()
    }
}
