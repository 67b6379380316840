/*
 * Builds a Bundle of parameters for each player or podcast event and logs it under a fixed event
 * name through FirebaseAnalytics. Every free-text value passes through Utility.truncate with 97. A
 * 120-character title is therefore logged as its first 97 characters plus "...", 100 in all.
 */
package com.quarotor.branded.helper;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quarotor.branded.model.Podcast;

import java.util.Locale;

/**
 * Logs the player events to Firebase Analytics. String values are cut to Firebase's limit of 100
 * characters.
 */
public class Analytics {

    public enum PodcastPlayerEvent {
        AUDIO_PAUSE,
        AUDIO_PLAYBACK
    }

    private static final Analytics INSTANCE = new Analytics();

    /**
     * The context is ignored, and every caller shares one instance.
     */
    public static Analytics getInstance(Context context) {
        return INSTANCE;
    }

    public void trackFirebaseStreamingPlayerEvent(String action, String origin, Context context) {
        Bundle bundle = new Bundle();
        bundle.putString("action", Utility.truncate(action, 97));
        bundle.putString("origin", Utility.truncate(origin, 97));
        FirebaseAnalytics.getInstance(context).logEvent("streaming_player", bundle);
    }

    public void trackFirebasePodcastEvent(String action, Podcast podcast, String detail, Context context) {
        Bundle bundle = new Bundle();
        // A null action or podcast title throws NullPointerException inside truncate.
        bundle.putString("action", Utility.truncate(action, 97));
        bundle.putString("podcast_title", Utility.truncate(podcast.getTitle(), 97));
        // Only detail is optional; when it is null, its key is left out of the bundle.
        if (detail != null) {
            bundle.putString("detail", Utility.truncate(detail, 97));
        }
        FirebaseAnalytics.getInstance(context).logEvent("podcast", bundle);
    }

    public void trackFirebasePodcastPlayerEvent(PodcastPlayerEvent event, String origin, Podcast podcast, Context context) {
        Bundle bundle = new Bundle();
        // Locale.ROOT keeps the lowercasing the same in every device locale, so AUDIO_PLAYBACK is
        // always logged as audio_playback.
        bundle.putString("event", event.name().toLowerCase(Locale.ROOT));
        bundle.putString("origin", Utility.truncate(origin, 97));
        bundle.putString("podcast_title", Utility.truncate(podcast.getTitle(), 97));
        FirebaseAnalytics.getInstance(context).logEvent("podcast_player", bundle);
    }
}
