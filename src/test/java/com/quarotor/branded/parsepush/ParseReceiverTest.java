/*
 * Checks ParseReceiver's handling of Parse push broadcasts sent to the app package. A tapped push
 * logs analytics and opens MainActivity with the raw JSON. An arriving push posts a grouped
 * summary and child whose tap goes through NotificationActivity. A chat push while on the chat
 * screen is broadcast instead of posted, and a media-url picture is added once it loads. Every
 * push idles the main looper so the receiver's work runs before the asserts.
 */
package com.quarotor.branded.parsepush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.activity.NotificationActivity;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ParseReceiverTest {

    private final BrandedApplication app = BrandedApplication.getContext();

    private final NotificationManager manager = app.getSystemService(NotificationManager.class);

    @Test
    public void tappedPushLogsTheTapAndOpensMainActivity() {
        // The alert is 120 characters, so the logged message is cut to 97 plus "...".
        String alert = "a".repeat(120);
        String json = "{\"alert\":\"" + alert + "\",\"url\":\"app://chat/Morning%20Show\",\"pushStatusId\":\"42\"}";
        push("com.parse.push.intent.OPEN", json);

        // Parameters appear in key order because the FirebaseAnalytics stub sorts them.
        assertEquals(List.of("push_notification_tap alert_id=42 message=" + alert.substring(0, 97)
                        + "... source=push_notification url=app://chat/Morning%20Show",
                "live_chat action=entry origin=message push"), analytics());
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(json, opened.getStringExtra("com.parse.Data"));
        // Exactly the two flags NotificationActivity also sets.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, opened.getFlags());
    }

    @Test
    public void tapWithoutStatusIdOrChatUrlLogsLessAndMalformedTapOpensNothing() {
        // With no pushStatusId and a non-chat URL, there is no alert_id and no live_chat event.
        push("com.parse.push.intent.OPEN", "{\"alert\":\"Hi\",\"url\":\"https://example.org\"}");
        assertEquals(List.of("push_notification_tap message=Hi source=push_notification url=https://example.org"), analytics());
        // This also takes the activity off the queue, so the next check sees only what the
        // malformed push started.
        assertNotNull(shadowOf(app).getNextStartedActivity());

        push("com.parse.push.intent.OPEN", "{not json");
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void arrivingPushPostsSummaryAndChildThatOpenNotificationActivity() {
        String json = "{\"title\":\"News\",\"alert\":\"Hello\"}";
        push("com.parse.push.intent.RECEIVE", json);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(2, posted.size());
        // The summary is the notification posted under ParseReceiver.NOTIFICATION_ID.
        Notification summary = shadowOf(manager).getNotification(ParseReceiver.NOTIFICATION_ID);
        assertTrue((summary.flags & Notification.FLAG_GROUP_SUMMARY) != 0);
        Notification child = posted.stream().filter(n -> n != summary).findFirst().get();
        assertEquals(ParseReceiver.NOTIFICATION_GROUP_KEY, child.getGroup());
        assertEquals("News", child.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hello", child.extras.getString(Notification.EXTRA_TEXT));

        // getSavedIntent gives the intent inside the content PendingIntent, which is what a tap
        // would start.
        Intent tapped = shadowOf(child.contentIntent).getSavedIntent();
        assertEquals(NotificationActivity.class.getName(), tapped.getComponent().getClassName());
        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class, tapped).setup().get();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(json, opened.getStringExtra("com.parse.Data"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void chatPushOnChatScreenIsBroadcastInsteadOfPosted() {
        app.setOnChatScreen(true);
        push("com.parse.push.intent.RECEIVE", "{\"alert\":\"Hi\",\"url\":\"app://chat/Morning%20Show\"}");

        assertEquals(0, shadowOf(manager).size());
        // Index 0 is the push this test sent; the receiver's own broadcast comes second.
        Intent sent = shadowOf(app).getBroadcastIntents().get(1);
        assertEquals(ParseReceiver.ACTION_RESP_MESSAGE, sent.getAction());
        // The show name is the chat URL's last part, with %20 decoded to a space.
        assertEquals("Morning Show", sent.getStringExtra("deepLinkShowName"));
    }

    @Test
    public void mediaUrlPostsThePictureOnceLoadedOrTextAloneIfTheLoadFails() throws InterruptedException {
        // A local file URI of the app's icon, so the load needs no network.
        String image = "file://" + new File("src/main/res/drawable/ic_notification.png").getAbsolutePath();
        Notification posted = pushAndAwaitNotification("{\"alert\":\"Hi\",\"media-url\":\"" + image + "\"}");
        assertNotNull(posted.extras.get(Notification.EXTRA_PICTURE));
        // With no title in the JSON, the app name Branded is used.
        assertEquals("Branded", posted.extras.getString(Notification.EXTRA_TITLE));

        // Cleared so that the wait below sees only the next post.
        manager.cancelAll();
        // This file does not exist, so the load fails and the text is posted alone.
        posted = pushAndAwaitNotification("{\"alert\":\"Hi\",\"media-url\":\"" + image + ".missing\"}");
        assertNull(posted.extras.get(Notification.EXTRA_PICTURE));
        assertEquals("Hi", posted.extras.getString(Notification.EXTRA_TEXT));
    }

    private void push(String action, String json) {
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()).putExtra("com.parse.Data", json));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification pushAndAwaitNotification(String json) throws InterruptedException {
        push("com.parse.push.intent.RECEIVE", json);
        // Polls up to 100 times at 50 ms, five seconds in all, since the post waits for the image
        // load.
        for (int i = 0; i < 100 && shadowOf(manager).size() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Throws IndexOutOfBoundsException if nothing was posted in time.
        return shadowOf(manager).getAllNotifications().get(0);
    }

    private static List<String> analytics() {
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().map(log -> log.msg).collect(Collectors.toList());
    }
}
