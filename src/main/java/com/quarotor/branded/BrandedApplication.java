/*
 * Sets up process-wide pieces when the app starts and keeps one static reference to the
 * application object. Screens, receivers and services reach it through getContext to share the
 * chat-screen flag and the chosen podcast. This state lives in memory only, so it starts empty in
 * each new process.
 */
package com.quarotor.branded;

import android.app.Application;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationManagerCompat;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.quarotor.branded.model.Podcast;

/**
 * The app's start: sets up the image loader and the notification channel, and holds the state
 * that the screens set and the receivers read.
 */
public class BrandedApplication extends Application {

    /**
     * Null until onCreate runs, so getContext returns null to anything that calls it earlier.
     */
    private static BrandedApplication instance;

    private boolean onChatScreen;

    private Podcast selectedPodcast;

    public static BrandedApplication getContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        // The channel id must match the one StreamService uses when it builds its notifications.
        NotificationManagerCompat.from(this).createNotificationChannel(
                new NotificationChannelCompat.Builder("branded_notification_channel", NotificationManagerCompat.IMPORTANCE_DEFAULT)
                        .setName(getString(R.string.app_name))
                        .build());
    }

    public boolean isOnChatScreen() {
        return onChatScreen;
    }

    public void setOnChatScreen(boolean onChatScreen) {
        this.onChatScreen = onChatScreen;
    }

    public Podcast getSelectedPodcast() {
        return selectedPodcast;
    }

    public void setSelectedPodcast(Podcast selectedPodcast) {
        this.selectedPodcast = selectedPodcast;
    }
}
