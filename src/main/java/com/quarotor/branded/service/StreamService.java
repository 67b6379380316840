/*
 * Runs one MediaPlayer inside a foreground service that is driven only by start commands. Each
 * command reposts the notification and releases any current player. It then either starts a new
 * player on the URL from getStreamUrl, or detaches the notification and stops itself. The three
 * protected getters are the hooks PodcastService overrides to reuse this flow.
 */
package com.quarotor.branded.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import com.quarotor.branded.R;
import com.quarotor.branded.receiver.NotificationPlayerBroadcastReceiver;

import java.io.IOException;

/**
 * Plays the station's live stream. It takes ACTION_PLAYER_PLAY and ACTION_PLAYER_STOP, both sent
 * with startForegroundService, so each one goes to the foreground at once with the player
 * notification, whose lock-screen button sends the opposite broadcast to the player receiver.
 */
public class StreamService extends Service {

    public static final int NOTIFICATION_ID = 777777;

    private MediaPlayer mediaPlayer;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean play = "com.quarotor.kfyo.ACTION_PLAYER_PLAY".equals(intent.getAction());
        // This also runs on stop, to meet startForeground's rule for services started with
        // startForegroundService and to swap the button to Play.
        startForeground(NOTIFICATION_ID, buildNotification(play));
        // Releasing first means a second Play never leaves two players streaming.
        releasePlayer();
        if (play) {
            mediaPlayer = new MediaPlayer();
            try {
                mediaPlayer.setDataSource(getStreamUrl());
                mediaPlayer.setOnPreparedListener(MediaPlayer::start);
                // Returns at once; playback begins only when the prepared listener above calls
                // start.
                mediaPlayer.prepareAsync();
            } catch (IOException e) {
                // On failure the unprepared player is kept until the next command or onDestroy
                // releases it.
                e.printStackTrace();
            }
        } else {
            // The notification stays, with its Play button, after the service stops.
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_DETACH);
            stopSelf();
        }
        // If the system kills the process, the service is not restarted.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    protected String getStreamUrl() {
        return getString(R.string.stream_url);
    }

    protected String getPlayerTitle() {
        return getString(R.string.app_name);
    }

    protected Class<?> getButtonReceiver() {
        return NotificationPlayerBroadcastReceiver.class;
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private Notification buildNotification(boolean playing) {
        Intent button = new Intent(playing ? "com.quarotor.kfyo.BROADCAST_PLAYER_STOP" : "com.quarotor.kfyo.BROADCAST_PLAYER_PLAY");
        button.setClass(this, getButtonReceiver());
        // FLAG_IMMUTABLE is required on Android 12 and later. The Play and Stop intents differ by
        // action, so each gets its own PendingIntent.
        PendingIntent buttonIntent = PendingIntent.getBroadcast(this, 0, button,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // VISIBILITY_PUBLIC shows the whole notification, button included, on the lock screen.
        return new NotificationCompat.Builder(this, "branded_notification_channel")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getPlayerTitle())
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .addAction(0, playing ? "Stop" : "Play", buttonIntent)
                .build();
    }
}
