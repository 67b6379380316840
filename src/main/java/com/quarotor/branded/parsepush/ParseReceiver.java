/*
 * Turns Parse push payloads into app behaviour. The payload is the JSON string stored under
 * KEY_PUSH_DATA. onPushReceive forwards a chat push as a broadcast when the chat screen is
 * showing; otherwise it builds a notification through generateNotification, after first trying to
 * download an image if the payload names one. Each notification opens NotificationActivity
 * carrying the push extras. onPushOpen logs Firebase tap events and starts MainActivity with the
 * same extras. The sound is chosen from the payload's "sound" key and the "PushSounds" preference.
 */
package com.quarotor.branded.parsepush;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.core.app.NotificationCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.parse.ParsePushBroadcastReceiver;
import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.activity.NotificationActivity;
import com.quarotor.branded.helper.Utility;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class ParseReceiver extends ParsePushBroadcastReceiver

{

    /**
     * The group summary and every individual notification share this group key, so from API 24 the
     * system bundles them under one summary.
     */
    public static final String NOTIFICATION_GROUP_KEY = "com.quarotor.kfyo.NOTIFICATION_GROUP";

    /**
     * Action of the broadcast sent in place of a notification when a chat push arrives while the
     * chat screen is open; the intent also carries CATEGORY_DEFAULT.
     */
    public static final String ACTION_RESP_MESSAGE = "com.quarotor.intent.action.MESSAGE_RECEIVED";

    /**
     * The summary always uses this fixed id, so each new summary replaces the previous one instead
     * of stacking.
     */
    public static final int NOTIFICATION_ID = 888888;

    @Override
    protected void onPushOpen(Context context, Intent intent) {

        // Without a payload string nothing happens: no analytics are logged and no activity is
        // started.
        if (intent != null && intent.getExtras() != null && intent.getStringExtra(KEY_PUSH_DATA) != null) {
            try {
                JSONObject pushData = new JSONObject(intent.getStringExtra(KEY_PUSH_DATA));
                // optString returns an empty string for a missing key, so url and message are
                // never null here and the tap event is logged for every payload that parses.
                String url = pushData.optString("url");
                String message = pushData.optString("alert");
                String alertId = pushData.optString("pushStatusId");

                if (url != null && message != null) {
                    // Generating push notification tap event
                    Bundle pushBundle = new Bundle();
                    // The message and url go through Utility.truncate with a limit of 97 before
                    // being logged.
                    pushBundle.putString("message", Utility.truncate(message, 97));
                    pushBundle.putString("url", Utility.truncate(url, 97));
                    pushBundle.putString("source", "push_notification");
                    // alert_id is added only when pushStatusId is present and non-empty.
                    if (alertId != null && !alertId.isEmpty()) {
                        pushBundle.putString("alert_id", alertId);
                    }
                    FirebaseAnalytics.getInstance(context).logEvent("push_notification_tap", pushBundle);

                    // Generating live chat event from push notification for Google Analytics
                    if (url.startsWith("app://chat")) {
                        Bundle liveChatBundle = new Bundle();
                        liveChatBundle.putString("action", "entry");
                        liveChatBundle.putString("origin", "message push");
                        FirebaseAnalytics.getInstance(context).logEvent("live_chat", liveChatBundle);
                    }

                }

                System.out.println("OPENING PUSH NOTIFICATION AND GOING TO MAIN ACTIVITY");

                Intent i = new Intent(context, MainActivity.class);

                // MainActivity receives all extras of the push intent, including the raw JSON
                // under KEY_PUSH_DATA.
                if (intent.getExtras() != null) {
                    i.putExtras(intent.getExtras());
                }

                // NEW_TASK is needed because the context here is not an Activity. CLEAR_TOP
                // finishes any activities above an existing MainActivity instead of starting
                // another copy on top of them.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Start up the open activity
                context.startActivity(i);

            } catch (JSONException e) {
                // A payload that does not parse is only printed, and no activity is started.
                e.printStackTrace();
            }

        }
    }

    @Override
    protected void onPushReceive(Context context, Intent intent) {
        if (intent != null && intent.getExtras() != null && intent.getStringExtra(KEY_PUSH_DATA) != null) {
            try {

                JSONObject jsonObject = new JSONObject(intent.getStringExtra(KEY_PUSH_DATA));
                System.out.println("PUSH RECEIVED");
                BrandedApplication brandedApplication = BrandedApplication.getContext();
                // A chat push that arrives while the chat screen is showing is not turned into a
                // notification.
                boolean isOnChatScreen = brandedApplication.isOnChatScreen();
                String url = jsonObject.optString("url");
                if (url != null && url.startsWith("app://chat") && isOnChatScreen) {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(ACTION_RESP_MESSAGE);
                    sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    String[] urlArray = url.split("app://");
                    String[] urlSubArray = urlArray[1].split("/");
                    if( urlSubArray.length > 1 && !urlSubArray[1].isEmpty()) {
                        try {
                            sendIntent.putExtra("deepLinkShowName", URLDecoder.decode(urlSubArray[1], "UTF-8"));
                        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                    }
                    context.sendBroadcast(sendIntent);

                } else {

                    // A missing title later falls back to the app name, while a missing alert
                    // means no notification is posted at all.
                    String title = null;
                    if (jsonObject.has("title")) {
                        title = jsonObject.getString("title");
                    }

                    String message = null;
                    if (jsonObject.has("alert")) {
                        message = jsonObject.getString("alert");
                    }


                    boolean useCustomSound = false;
                    boolean useDefaultSound = true;


                    // With no "sound" key the notification only vibrates; "push-sound.wav" selects
                    // the bundled raw sound, and any other value selects DEFAULT_ALL. All three
                    // cases apply only when push sounds are enabled.
                    if (jsonObject.has("sound")) {
                        useCustomSound = true;
                        if (jsonObject.getString("sound").equals("push-sound.wav")) {
                            useDefaultSound = false;
                        } else {
                            useDefaultSound = true;
                        }
                    }

                    // With media-url set, the notification is posted later from the image loader
                    // callback, so the locals are copied into final variables for the anonymous
                    // listener.
                    if (jsonObject.has("media-url")) {
                        DisplayImageOptions options = new DisplayImageOptions.Builder()
                                .bitmapConfig(Bitmap.Config.ARGB_8888)
                                .cacheOnDisk(true)
                                .build();
                        String mediaUrl = jsonObject.getString("media-url");
                        final String finalMessage = message;
                        final String finalTitle = title;
                        final boolean finalCustomSound = useCustomSound;
                        final boolean finalDefaultSound = useDefaultSound;
                        ImageLoader.getInstance().loadImage(mediaUrl, options, new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                // If no bitmap arrives, the notification is posted as text only;
                                // without an alert nothing is posted, even when the image loaded.
                                if (loadedImage != null && finalMessage != null) {
                                    generateNotification(context, intent, finalTitle, finalMessage, loadedImage, finalCustomSound, finalDefaultSound);
                                } else if (finalMessage != null) {
                                    generateNotification(context, intent, finalTitle, finalMessage, null, finalCustomSound, finalDefaultSound);
                                }
                            }

                            // A failed or cancelled download posts the text-only notification.
                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                onLoadingComplete(imageUri, view, null);
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {
                                onLoadingComplete(imageUri, view, null);
                            }
                        });
                    } else if (message != null) {
                        // A payload with neither media-url nor alert produces no notification.
                        generateNotification(context, intent, title, message, null, useCustomSound, useDefaultSound);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds two notifications from the same content: b is a group summary posted under
     * NOTIFICATION_ID, and bNew is an individual entry with a random id. Both open the same
     * PendingIntent to NotificationActivity.
     */
    private void generateNotification(Context context, Intent intent,
                                      String title,
                                      String message,
                                      Bitmap bitmap,
                                      boolean useCustomSound,
                                      boolean useDefaultSound) {

        Random random = new Random();

        // Send this apps push message info to the notification activity

        Intent i = new Intent(context, NotificationActivity.class);

        if (intent.getExtras() != null) {
            i.putExtras(intent.getExtras());
        }

        i.setPackage(context.getPackageName());

        // nextInt(8999) returns 0 to 8998, so the request code falls between 999 and 9997.
        // Differing request codes keep each notification's PendingIntent separate under
        // FLAG_UPDATE_CURRENT.
        int requestCode = random.nextInt(8999) + 999;

        PendingIntent contentIntent = null;

        // FLAG_IMMUTABLE exists only from API 23, so older versions pass FLAG_UPDATE_CURRENT
        // alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            contentIntent = PendingIntent.getActivity(context, requestCode,
                    i,  PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            contentIntent = PendingIntent.getActivity(context, requestCode,
                    i,  PendingIntent.FLAG_UPDATE_CURRENT);
        }

        NotificationManager nmc = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
        if (title == null) {
            title = context.getResources().getString(R.string.app_name);
        }

        // On API 26 and later, the notification appears only if a channel with this id exists.
        NotificationCompat.Builder b = new NotificationCompat.Builder(context,"branded_notification_channel")
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(context.getResources().getColor(R.color.link_color))
                .setContentTitle(title)
                .setContentText(message);

        b = b.setGroupSummary(true)
                .setGroup(NOTIFICATION_GROUP_KEY)
                .setContentIntent(contentIntent)
                .setAutoCancel(true);

        NotificationCompat.Builder bNew = new NotificationCompat.Builder(context,"branded_notification_channel")
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(context.getResources().getColor(R.color.link_color))
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setGroup(NOTIFICATION_GROUP_KEY);



        // A bitmap gives an expanded big picture, with the large icon hidden when expanded;
        // otherwise BigTextStyle shows the full message.
        if (bitmap != null) {
            b.setLargeIcon(bitmap);
            b.setStyle(new NotificationCompat.BigPictureStyle()
                    .bigPicture(bitmap)
                    .bigLargeIcon(null));
            bNew.setLargeIcon(bitmap);
            bNew.setStyle(new NotificationCompat.BigPictureStyle()
                    .bigPicture(bitmap)
                    .bigLargeIcon(null));
        } else {
            b.setStyle(new NotificationCompat.BigTextStyle()
                    .bigText(message));
            bNew.setStyle(new NotificationCompat.BigTextStyle()
                    .bigText(message));
        }

        // Sounds stay enabled until "PushSounds" is written, because contains is checked before
        // reading; the getBoolean default of false is therefore never used.
        boolean pushSoundsEnabled = true;
        SharedPreferences prefs = context.getSharedPreferences("com.quarotor.branded", Context.MODE_PRIVATE);
        if (prefs.contains("PushSounds")) {

            pushSoundsEnabled = prefs.getBoolean("PushSounds", false);

        }

        if (pushSoundsEnabled) {
            if (useCustomSound && !useDefaultSound) {
                b.setSound(Uri.parse("android.resource://"
                        + context.getPackageName() + "/" + R.raw.push_sound));
                bNew.setSound(Uri.parse("android.resource://"
                        + context.getPackageName() + "/" + R.raw.push_sound));
            } else if (useCustomSound && useDefaultSound) {
                b.setDefaults(NotificationCompat.DEFAULT_ALL);
                bNew.setDefaults(NotificationCompat.DEFAULT_ALL);
            } else {
                b.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
                bNew.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
            }
        } else {
            // With push sounds turned off, every notification only vibrates, whatever the payload
            // asks for.
            b.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
            bNew.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
        }

        // The child id falls between 1000 and 9998, so it never equals NOTIFICATION_ID, and
        // repeating an earlier id replaces that notification.
        int notificationIdForNewNotification = random.nextInt(8999) + 1000;

        // Before API 24 only the individual notification is posted; from API 24 the summary is
        // reposted under the fixed id, followed by the new child.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            nmc.notify(notificationIdForNewNotification, bNew.build());
        } else {
            nmc.notify(NOTIFICATION_ID, b.build());
            nmc.notify(notificationIdForNewNotification, bNew.build());
        }

    }

}
