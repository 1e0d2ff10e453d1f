package com.rentavio.audioplayer

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.Icon
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Build
import android.os.IBinder

/**
 * The now-playing notification and media session while the page plays audio. The service only
 * shows what the page last published and reports each control the user presses back to the page
 * as a `media` event; the page itself plays the audio.
 */
class PlaybackService : Service() {

    /** What the page is playing; times in the page's units, as the plugin passes them on. */
    data class NowPlaying(
        val title: String,
        val artist: String,
        val album: String,
        val artId: String,
        val duration: Long,
        val position: Long,
        val playing: Boolean
    )

    companion object {
        private const val CHANNEL = "playback"
        private const val NOTIFICATION_ID = 1
        private const val PREFS = "playback"
        private const val CONTROLS = "mediaControls"
        private const val KEYS = "mediaKeys"
        // Notification buttons start the service with this prefix and the page's action name.
        private const val CONTROL = "com.rentavio.audioplayer.control."
        private const val ACTIONS = PlaybackState.ACTION_PLAY or PlaybackState.ACTION_PAUSE or
            PlaybackState.ACTION_PLAY_PAUSE or PlaybackState.ACTION_SKIP_TO_NEXT or
            PlaybackState.ACTION_SKIP_TO_PREVIOUS or PlaybackState.ACTION_SEEK_TO or PlaybackState.ACTION_STOP

        // The last published track, shown on the next start command.
        @Volatile private var latest: NowPlaying? = null
        @Volatile private var running = false

        private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        fun publish(context: Context, nowPlaying: NowPlaying) {
            if (!prefs(context).getBoolean(CONTROLS, true)) return
            latest = nowPlaying
            val intent = Intent(context, PlaybackService::class.java)
            // A running service is already in the foreground, so a plain start updates it.
            if (running || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) context.startService(intent)
            else context.startForegroundService(intent)
        }

        fun stop(context: Context) {
            latest = null
            context.stopService(Intent(context, PlaybackService::class.java))
        }

        fun saveOptions(context: Context, controls: Boolean, keys: Boolean) {
            prefs(context).edit().putBoolean(CONTROLS, controls).putBoolean(KEYS, keys).apply()
        }
    }

    private lateinit var session: MediaSession

    private val callback = object : MediaSession.Callback() {
        override fun onPlay() = JwapBridgePlugin.emit("play")
        override fun onPause() = JwapBridgePlugin.emit("pause")
        override fun onSkipToNext() = JwapBridgePlugin.emit("next")
        override fun onSkipToPrevious() = JwapBridgePlugin.emit("previous")
        override fun onStop() = JwapBridgePlugin.emit("stop")
        override fun onSeekTo(pos: Long) = JwapBridgePlugin.emit("seek", pos)

        // With media keys off, headset and Bluetooth buttons are left unhandled.
        override fun onMediaButtonEvent(intent: Intent) =
            prefs(this@PlaybackService).getBoolean(KEYS, true) && super.onMediaButtonEvent(intent)
    }

    override fun onCreate() {
        super.onCreate()
        running = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                NotificationChannel(CHANNEL, "Now playing", NotificationManager.IMPORTANCE_LOW)
            )
        }
        session = MediaSession(this, "JW Audio")
        session.setCallback(callback)
        session.isActive = true
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        if (action != null && action.startsWith(CONTROL)) {
            JwapBridgePlugin.emit(action.removePrefix(CONTROL))
        } else {
            val now = latest
            if (now == null) stopSelf() else show(now)
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        running = false
        session.release()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun show(now: NowPlaying) {
        val art = now.artId.takeIf { it.isNotEmpty() }
            ?.let { MusicLibrary.get(this).artFile(it) }
            ?.let { BitmapFactory.decodeFile(it.path) }
        val metadata = MediaMetadata.Builder()
            .putString(MediaMetadata.METADATA_KEY_TITLE, now.title)
            .putString(MediaMetadata.METADATA_KEY_ARTIST, now.artist)
            .putString(MediaMetadata.METADATA_KEY_ALBUM, now.album)
            .putLong(MediaMetadata.METADATA_KEY_DURATION, now.duration)
        if (art != null) metadata.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, art)
        session.setMetadata(metadata.build())
        val state = if (now.playing) PlaybackState.STATE_PLAYING else PlaybackState.STATE_PAUSED
        session.setPlaybackState(
            PlaybackState.Builder()
                .setActions(ACTIONS)
                .setState(state, now.position, if (now.playing) 1f else 0f)
                .build()
        )

        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(this, CHANNEL)
        else @Suppress("DEPRECATION") Notification.Builder(this)
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE
        )
        val notification = builder
            .setSmallIcon(R.drawable.ic_stat_jwmusic)
            .setContentTitle(now.title)
            .setContentText(now.artist)
            .setSubText(now.album)
            .setLargeIcon(art)
            .setContentIntent(open)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .addAction(button(android.R.drawable.ic_media_previous, "Previous", "previous"))
            .addAction(
                if (now.playing) button(android.R.drawable.ic_media_pause, "Pause", "pause")
                else button(android.R.drawable.ic_media_play, "Play", "play")
            )
            .addAction(button(android.R.drawable.ic_media_next, "Next", "next"))
            .setStyle(
                Notification.MediaStyle()
                    .setMediaSession(session.sessionToken)
                    .setShowActionsInCompactView(0, 1, 2)
            )
            .build()
        startForeground(NOTIFICATION_ID, notification)
    }

    private fun button(icon: Int, title: String, action: String): Notification.Action {
        val intent = Intent(this, PlaybackService::class.java).setAction(CONTROL + action)
        val pending = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_IMMUTABLE)
        return Notification.Action.Builder(Icon.createWithResource(this, icon), title, pending).build()
    }
}
