/*
 * Maps lock-screen player broadcasts onto PodcastService commands, but only while
 * BrandedApplication has a selected podcast. Each stop or play sends the matching action to the
 * service and logs two events, a podcast event and a lock-screen player event, both for the
 * selected podcast. Any other action is ignored.
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.PodcastService;

public class NotificationPodcastPlayerBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context != null && intent != null) {
            if (intent.getAction().equals("com.quarotor.kfyo.BROADCAST_PLAYER_STOP")) {
                // With no selected podcast the broadcast is dropped: the service is not started
                // and nothing is logged.
                if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                    Intent playerIntent = new Intent(context, PodcastService.class);
                    playerIntent.setAction("com.quarotor.kfyo.ACTION_PLAYER_STOP");
                    ContextCompat.startForegroundService(context, playerIntent);
                    // Pause is logged twice, as a "pause" podcast event with a null third argument
                    // and as an AUDIO_PAUSE player event.
                    Analytics.getInstance(context).trackFirebasePodcastEvent("pause", BrandedApplication.getContext().getSelectedPodcast(), null, context);
                    Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PAUSE, "lock screen", BrandedApplication.getContext().getSelectedPodcast(), context);
                }
            } else if (intent.getAction().equals("com.quarotor.kfyo.BROADCAST_PLAYER_PLAY")) {
                if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                    Intent playerIntent = new Intent(context, PodcastService.class);
                    playerIntent.setAction("com.quarotor.kfyo.ACTION_PLAYER_PLAY");
                    // On API 26 and later, PodcastService must call startForeground soon after
                    // this start.
                    ContextCompat.startForegroundService(context, playerIntent);
                    Analytics.getInstance(context).trackFirebasePodcastEvent("play", BrandedApplication.getContext().getSelectedPodcast(), null, context);
                    Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PLAYBACK, "lock screen", BrandedApplication.getContext().getSelectedPodcast(), context);
                }
            }
        }
    }

}
