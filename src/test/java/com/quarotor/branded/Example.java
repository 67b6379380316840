/*
 * Replays push or player-button input on Robolectric from system properties and prints what the
 * app did. Every input goes through send, which idles the main looper and then starts each service
 * the app asked for. It keeps one controller per service class, so a later Stop reaches the
 * instance that holds the player. At the end it prints the started activities, the broadcasts, the
 * posted notifications and the FirebaseAnalytics log lines, in that order.
 */
package com.quarotor.branded;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.receiver.NotificationPlayerBroadcastReceiver;
import com.quarotor.branded.receiver.NotificationPodcastPlayerBroadcastReceiver;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The app's start in its host, Robolectric (an example, not a test: surefire's default run leaves
 * it out). It starts the app and MainActivity, plays the host's part for what the command line
 * names, and prints what came of it:
 * -Dpush=receive|open -Ddata=JSON: a Parse push arriving or tapped;
 * -Dpress=play,stop [-Dpodcast=TITLE]: lock-screen player buttons, for the live stream or a podcast.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * Read when the test object is built, so BrandedApplication.onCreate must already have run, or
     * this is null.
     */
    private final BrandedApplication app = BrandedApplication.getContext();

    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    @Test
    public void run() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        if (System.getProperty("push") != null) {
            // With -Dpush=open this becomes com.parse.push.intent.OPEN. setPackage keeps the
            // broadcast inside the app, and without -Ddata the extra is null.
            send(new Intent("com.parse.push.intent." + System.getProperty("push").toUpperCase())
                    .setPackage(app.getPackageName()).putExtra("com.parse.Data", System.getProperty("data")));
        }
        String podcast = System.getProperty("podcast");
        if (podcast != null) {
            app.setSelectedPodcast(new Podcast(podcast, "http://127.0.0.1:8000/podcast.mp3"));
        }
        String url = podcast == null ? app.getString(R.string.stream_url) : app.getSelectedPodcast().getAudioUrl();
        // ShadowMediaPlayer needs media info for a data source before it will prepare; this item
        // is 60 000 ms long with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60_000, 0));
        // Limit -1 keeps empty parts, which the next line skips. "play,,stop" yields play, an
        // empty part and stop; no -Dpress yields one empty part, so nothing is pressed.
        for (String press : System.getProperty("press", "").split(",", -1)) {
            if (!press.isEmpty()) {
                // A "stop" entry becomes com.quarotor.kfyo.BROADCAST_PLAYER_STOP. It is sent
                // explicitly to the podcast receiver when -Dpodcast is set, else to the
                // live-stream one.
                send(new Intent("com.quarotor.kfyo.BROADCAST_PLAYER_" + press.toUpperCase()).setClass(app,
                        podcast == null ? NotificationPlayerBroadcastReceiver.class : NotificationPodcastPlayerBroadcastReceiver.class));
            }
        }
        // Each call removes one intent from the queue, so the loop drains it.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            print("activity started", i);
        }
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            print("broadcast", i);
        }
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            System.out.println("notification posted: " + n.extras.get(Notification.EXTRA_TITLE) + " | " + n.extras.get(Notification.EXTRA_TEXT)
                    + " | channel " + n.getChannelId() + (n.actions == null ? "" : " | button " + n.actions[0].title)
                    + (n.extras.get(Notification.EXTRA_PICTURE) == null ? "" : " | picture"));
        }
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            System.out.println("analytics event: " + log.msg);
        }
    }

    /** Sends a broadcast, waits for what it sets off (an image download too) and hands each command to its running service. */
    private void send(Intent broadcast) throws Exception {
        app.sendBroadcast(broadcast);
        // Twenty rounds of a 50 ms sleep and an idle, about one second, let work done off the main
        // thread, such as an image download, post back and run.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Robolectric only records start requests, so each one is run here by hand.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            print("service started", i);
            String name = i.getComponent().getClassName();
            if (!services.containsKey(name)) {
                services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create());
            }
            // startId stays 1 for every command; StreamService never reads it.
            services.get(name).withIntent(i).startCommand(0, 1);
        }
    }

    private static void print(String what, Intent intent) {
        System.out.println(what + ": " + intent + (intent.getExtras() == null ? "" : " " + intent.getExtras()));
    }
}
