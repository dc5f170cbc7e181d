/*
 * Reacts to boot, power-connection and app-update broadcasts by restarting playback in the
 * foreground service, but only when the user enabled autostart and playback was running; it can
 * then bring the main screen forward. Before Android 10 the activity is started directly. On newer
 * versions a high-priority full-screen notification carries the launch intent instead.
 */
package com.tortevik.radio1063

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Any other broadcast action returns without doing anything.
        if (intent.action !in listOf(
                Intent.ACTION_LOCKED_BOOT_COMPLETED,
                Intent.ACTION_BOOT_COMPLETED,
                Intent.ACTION_POWER_CONNECTED,
                Intent.ACTION_MY_PACKAGE_REPLACED
            )
        ) return

        val prefs = Prefs(context)
        // Both flags must be true, and Prefs is read fresh on each broadcast.
        if (!prefs.autostart || !prefs.wasPlaying) return

        val serviceIntent = Intent(context, PlaybackService::class.java)
            .putExtra(PlaybackService.EXTRA_AUTOSTART, true)
        // The extra tells PlaybackService that the start came from this receiver.
        ContextCompat.startForegroundService(context, serviceIntent)

        if (prefs.openOnStart) openApp(context)
    }

    private fun openApp(context: Context) {
        val intent = Intent(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            context.startActivity(intent)
            return
        }

        // Android 10+ fonda activity açmağa icazə vermir, ona görə full-screen bildirişdən istifadə olunur
        val nm = context.getSystemService(NotificationManager::class.java)
        // The channel is created once and reused on later broadcasts.
        if (nm.getNotificationChannel(LAUNCH_CHANNEL_ID) == null) {
            nm.createNotificationChannel(
                NotificationChannel(
                    LAUNCH_CHANNEL_ID,
                    context.getString(R.string.channel_launch),
                    NotificationManager.IMPORTANCE_HIGH
                ).apply { setShowBadge(false) }
            )
        }

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras; FLAG_IMMUTABLE is required for PendingIntents on newer Android versions.
        val pi = PendingIntent.getActivity(
            context, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(context, LAUNCH_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_radio)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(context.getString(R.string.on_air))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .setFullScreenIntent(pi, true)
            .build()
        // The fixed id replaces any earlier launch notification instead of stacking them, and
        // auto-cancel removes it once tapped.
        NotificationManagerCompat.from(context).notify(LAUNCH_NOTIFICATION_ID, notification)
    }

    private companion object {
        const val LAUNCH_CHANNEL_ID = "launch"
        const val LAUNCH_NOTIFICATION_ID = 1064
    }
}
