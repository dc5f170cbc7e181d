/*
 * Draws the home-screen widget from the shared playback state. The system calls onUpdate for the
 * widget ids it names, and app code calls refresh to redraw every placed widget, so both paths
 * build their views with views. views reads the current station, play flag, track title and status
 * and fills one RemoteViews: two text lines, an icon that flips between play and pause, and two
 * click targets.
 */
package com.tortevik.radio1063

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews

/**
 * The home-screen widget: station name, what is on (or the playback status) and a play/pause
 * button. It holds no state of its own and is redrawn from [RadioState] on every update.
 */
class RadioWidget : AppWidgetProvider() {

    /**
     * The system calls this with the ids that need drawing, and the same RemoteViews is applied to
     * each of them.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        appWidgetManager.updateAppWidget(appWidgetIds, views(context))
    }

    companion object {
        /** Redraw every placed widget from the current state. */
        fun refresh(context: Context) {
            val manager = AppWidgetManager.getInstance(context)
            // These are the ids of every placed instance of this provider. When none are placed
            // the array is empty and the update below does nothing.
            val ids = manager.getAppWidgetIds(ComponentName(context, RadioWidget::class.java))
            manager.updateAppWidget(ids, views(context))
        }

        private fun views(context: Context): RemoteViews {
            // The playing station, else the stored selection, as in PlayerViewModel.
            val station = RadioState.station.value ?: StationStore.current(context)
            // The button's icon and its spoken label follow this flag, not the status. So the icon
            // can show play while the subtitle below still reads connecting.
            val playing = RadioState.isPlaying.value
            // A track title from the stream wins; otherwise the status says what is going on.
            val subtitle = RadioState.nowPlaying.value ?: when (RadioState.status.value) {
                PlaybackStatus.PLAYING -> context.getString(R.string.on_air)
                PlaybackStatus.BUFFERING -> context.getString(R.string.connecting)
                // Every status not listed here falls to the branch below: the station's own
                // subtitle, or the paused text when that subtitle is empty.
                PlaybackStatus.FAILED -> context.getString(R.string.error_stream)
                else -> station.subtitle.ifEmpty { context.getString(R.string.paused) }
            }

            // The service flips between play and pause itself when it sees EXTRA_TOGGLE.
            val toggle = PendingIntent.getService(
                context, 0,
                Intent(context, PlaybackService::class.java).putExtra(PlaybackService.EXTRA_TOGGLE, true),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            // Both pending intents use request code 0. One starts a service and the other an
            // activity, so they never match, and FLAG_UPDATE_CURRENT does not let one replace the
            // other.
            val open = PendingIntent.getActivity(
                context, 0,
                Intent(context, MainActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )

            // updateAppWidget replaces the whole view, so every field is set on each build rather
            // than only the ones that changed.
            return RemoteViews(context.packageName, R.layout.widget_radio).apply {
                setTextViewText(R.id.widget_station, station.name)
                setTextViewText(R.id.widget_subtitle, subtitle)
                setImageViewResource(
                    R.id.widget_toggle,
                    if (playing) R.drawable.ic_widget_pause else R.drawable.ic_widget_play,
                )
                setContentDescription(
                    R.id.widget_toggle,
                    context.getString(if (playing) R.string.pause else R.string.play),
                )
                // A tap on the toggle goes to the service. A tap anywhere else on the widget root
                // opens the app.
                setOnClickPendingIntent(R.id.widget_toggle, toggle)
                setOnClickPendingIntent(R.id.widget_root, open)
            }
        }
    }
}
