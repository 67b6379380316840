/*
 * Maps lock-screen player broadcasts onto StreamService commands. The stop broadcast starts the
 * service with the stop action and logs a "pause" streaming event from the lock screen; the play
 * broadcast does the same with the play action and "play". Any other action is ignored.
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.StreamService;

public class NotificationPlayerBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context != null && intent != null) {
            if (intent.getAction().equals("com.quarotor.kfyo.BROADCAST_PLAYER_STOP")) {
                Intent playerIntent = new Intent(context, StreamService.class);
                playerIntent.setAction("com.quarotor.kfyo.ACTION_PLAYER_STOP");
                // startForegroundService is used because this may run while the app is in the
                // background; on API 26 and later the service must call startForeground soon after
                // starting.
                ContextCompat.startForegroundService(context, playerIntent);
                Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("pause", "lock screen", context);
            } else if (intent.getAction().equals("com.quarotor.kfyo.BROADCAST_PLAYER_PLAY")) {
                Intent playerIntent = new Intent(context, StreamService.class);
                playerIntent.setAction("com.quarotor.kfyo.ACTION_PLAYER_PLAY");
                ContextCompat.startForegroundService(context, playerIntent);
                Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("play", "lock screen", context);
            }
        }
    }

}
