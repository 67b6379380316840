/*
 * Reuses StreamService's playback and notification flow, swapping in the selected podcast's URL
 * and title and the podcast button receiver.
 */
package com.quarotor.branded.service;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.receiver.NotificationPodcastPlayerBroadcastReceiver;

/**
 * Plays the selected podcast as StreamService plays the live stream.
 */
public class PodcastService extends StreamService {

    @Override
    protected String getStreamUrl() {
        // The selection is read anew on every command (the URL only on Play), so with none set
        // this throws NullPointerException.
        return BrandedApplication.getContext().getSelectedPodcast().getAudioUrl();
    }

    @Override
    protected String getPlayerTitle() {
        return BrandedApplication.getContext().getSelectedPodcast().getTitle();
    }

    @Override
    protected Class<?> getButtonReceiver() {
        return NotificationPodcastPlayerBroadcastReceiver.class;
    }
}
