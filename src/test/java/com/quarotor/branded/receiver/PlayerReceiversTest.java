/*
 * Checks the two lock-screen player receivers. A Play broadcast makes each receiver start its
 * service with ACTION_PLAYER_PLAY, and the service plays the right URL under a notification with a
 * Stop button. Sending that button's saved intent makes the receiver send ACTION_PLAYER_STOP,
 * which releases the player, swaps the button to Play and stops the service while keeping the
 * notification. It also checks each receiver's analytics, and that an unknown action or a missing
 * podcast starts nothing.
 */
package com.quarotor.branded.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.service.PodcastService;
import com.quarotor.branded.service.StreamService;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerReceiversTest {

    private final BrandedApplication app = BrandedApplication.getContext();

    /**
     * Filled by the create listener with each MediaPlayer the service makes, because the service
     * keeps its own player private.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Test
    public void lockScreenPlayThenStopRunsTheLiveStream() {
        // The receiver starts no service for a PAUSE action.
        assertNull(press(new Intent("com.quarotor.kfyo.BROADCAST_PLAYER_PAUSE").setClass(app, NotificationPlayerBroadcastReceiver.class)));

        // "Branded" is the app name that StreamService uses as its title.
        playThenStop(NotificationPlayerBroadcastReceiver.class, StreamService.class, app.getString(R.string.stream_url), "Branded");
        // A Stop press is logged as action=pause.
        assertEquals(List.of("streaming_player action=play origin=lock screen",
                "streaming_player action=pause origin=lock screen"), analytics());
    }

    @Test
    public void lockScreenPlayThenStopRunsTheSelectedPodcastOnly() {
        // With no podcast selected, the podcast receiver starts nothing and logs nothing.
        assertNull(press(new Intent("com.quarotor.kfyo.BROADCAST_PLAYER_PLAY").setClass(app, NotificationPodcastPlayerBroadcastReceiver.class)));
        assertEquals(List.of(), analytics());

        app.setSelectedPodcast(new Podcast("Morning Show", "http://127.0.0.1:8000/morning.mp3"));
        playThenStop(NotificationPodcastPlayerBroadcastReceiver.class, PodcastService.class, "http://127.0.0.1:8000/morning.mp3", "Morning Show");
        // The podcast receiver logs two events for each press.
        assertEquals(List.of("podcast action=play podcast_title=Morning Show",
                "podcast_player event=audio_playback origin=lock screen podcast_title=Morning Show",
                "podcast action=pause podcast_title=Morning Show",
                "podcast_player event=audio_pause origin=lock screen podcast_title=Morning Show"), analytics());
    }

    /** Presses Play on the lock screen, runs the service it starts, then presses the notification's Stop. */
    private void playThenStop(Class<?> receiver, Class<? extends StreamService> serviceClass, String url, String title) {
        // A 60 000 ms item with no preparation delay lets prepareAsync complete, so the player
        // reaches STARTED.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60_000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        Intent play = press(new Intent("com.quarotor.kfyo.BROADCAST_PLAYER_PLAY").setClass(app, receiver));
        assertEquals(serviceClass.getName(), play.getComponent().getClassName());
        assertEquals("com.quarotor.kfyo.ACTION_PLAYER_PLAY", play.getAction());
        // One controller serves both commands, so Stop reaches the instance that holds the player;
        // startIds are 1, then 2.
        ServiceController<? extends StreamService> controller = Robolectric.buildService(serviceClass, play).create().startCommand(0, 1);
        ShadowService service = shadowOf(controller.get());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
        Notification notification = service.getLastForegroundNotification();
        assertEquals(title, notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Stop", notification.actions[0].title);

        // Sending the Stop button's saved broadcast acts as a tap on it.
        Intent stop = press(shadowOf(notification.actions[0].actionIntent).getSavedIntent());
        assertEquals(serviceClass.getName(), stop.getComponent().getClassName());
        assertEquals("com.quarotor.kfyo.ACTION_PLAYER_STOP", stop.getAction());
        controller.withIntent(stop).startCommand(0, 2);
        // END means the player was released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        // The stop command reposted the notification with a Play button.
        assertEquals("Play", service.getLastForegroundNotification().actions[0].title);
        // STOP_FOREGROUND_DETACH ends the foreground state but keeps the notification, and
        // stopSelf was called.
        assertTrue(service.isForegroundStopped());
        assertFalse(service.getNotificationShouldRemoved());
        assertTrue(service.isStoppedBySelf());
    }

    private Intent press(Intent broadcast) {
        app.sendBroadcast(broadcast);
        shadowOf(Looper.getMainLooper()).idle();
        // Null when the receiver started no service.
        return shadowOf(app).getNextStartedService();
    }

    private static List<String> analytics() {
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().map(log -> log.msg).collect(Collectors.toList());
    }
}
