/*
 * Robolectric tests for NotificationBuilder.buildNotification, which reads a push JSON and may
 * post a notification, create its channel, report a statistics message and merge remote config.
 * Other tests cover NotificationUtility's cancel, tap and settings calls, and
 * MessagingRegistrationHelper's replies to Unity. setUp resets statistics and reports the process
 * as cached, so pushes are posted instead of going to a foreground listener. push() fills in the
 * accepted token, push id 7 and channel "news" ahead of any extra fields.
 */
package com.valtavik.service;

import static android.app.ActivityManager.RunningAppProcessInfo.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Process;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.valtavik.UnityMessages;
import com.valtavik.activities.MainActivity;
import com.valtavik.main.R;
import com.valtavik.utils.PlayerPrefs;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationBuilderTest {
    private MainActivity activity;
    private NotificationManager manager;
    private ShadowNotificationManager nm;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Resets statistics so each test counts reported messages from zero.
        StatisticsManagerTest.reset(activity, "");
        manager = activity.getSystemService(NotificationManager.class);
        nm = shadowOf(manager);
        importance(IMPORTANCE_CACHED); // Robolectric reports the app in the foreground otherwise
    }

    /**
     * Replaces the running process list with one entry for this process at the given importance;
     * the builder's foreground check follows this value.
     */
    private void importance(int value) {
        ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo();
        p.pid = Process.myPid();
        p.importance = value;
        shadowOf(activity.getSystemService(ActivityManager.class)).setProcesses(List.of(p));
    }

    private JSONObject push(String fields) throws Exception {
        // org.json accepts the single quotes and unquoted keys. fields must start with a comma,
        // and push_id '7' becomes notification id 7.
        JSONObject json = new JSONObject("{necessary_token:'i-am-retargeting',push_id:'7',channel_id:'news'" + fields + "}");
        NotificationBuilder.buildNotification(activity, json, MainActivity.class);
        return json;
    }

    @Test
    public void payloadIsPostedOnItsChannelAndReported() throws Exception {
        // Priority 2 gives a high-importance channel. sound_enabled false leaves the channel
        // without sound but still vibrating, and a view with no custom settings leaves contentView
        // null.
        push(",channel_name:'News',priority:2,sound_enabled:false,group_key:'g',view:{title:'T',text:'X'}");
        Notification n = nm.getNotification(7);
        assertEquals("news", n.getChannelId());
        assertEquals("T", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("X", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(2, n.priority);
        assertEquals("g", n.getGroup());
        assertNull(n.contentView);
        assertEquals(R.drawable.ic_notification, n.getSmallIcon().getResId());
        NotificationChannel ch = manager.getNotificationChannel("news");
        assertEquals("News", ch.getName());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, ch.getImportance());
        assertNull(ch.getSound());
        assertTrue(ch.shouldVibrate());
        assertTrue(StatisticsManager.getMessages().toString().contains("\"push_id\":\"7\""));
    }

    @Test
    public void onlyOurTokenAndAChannelPost() throws Exception {
        // A wrong token is ignored without a report. The right token without a channel is reported
        // but not posted, and the token matches regardless of case.
        NotificationBuilder.buildNotification(activity, new JSONObject("{necessary_token:'x',push_id:'1',channel_id:'c'}"), MainActivity.class);
        assertTrue(StatisticsManager.getMessages().isEmpty());
        NotificationBuilder.buildNotification(activity, new JSONObject("{necessary_token:'i-am-retargeting',push_id:'1'}"), MainActivity.class);
        assertEquals(1, StatisticsManager.getMessages().size());
        assertTrue(nm.getAllNotifications().isEmpty());
        NotificationBuilder.buildNotification(activity, new JSONObject("{necessary_token:'I-Am-Retargeting',push_id:'1',channel_id:'c'}"), MainActivity.class);
        assertNotNull(nm.getNotification(1));
    }

    @Test
    public void configMergesAndRemovePushIdCancelsWithoutAPushId() throws Exception {
        // Config objects merge key by key, with later values winning: {a:1,b:2} then {b:3,c:4}
        // gives {a:1,b:3,c:4}, stored URL-encoded. remove_push_id cancels notification 7, and a
        // payload without push_id is still reported.
        push(",config:{a:1,b:2}");
        assertNotNull(nm.getNotification(7));
        NotificationBuilder.buildNotification(activity, new JSONObject(
                "{necessary_token:'i-am-retargeting',channel_id:'news',remove_push_id:7,config:{b:3,c:4}}"), MainActivity.class);
        assertTrue(nm.getAllNotifications().isEmpty());
        assertEquals(Uri.encode("{\"a\":1,\"b\":3,\"c\":4}"), PlayerPrefs.getString(activity, "REMOTE_CONFIG_1", null));
        assertEquals(2, StatisticsManager.getMessages().size());
    }

    @Test
    public void inTheForegroundTheListenerGetsThePayload() throws Exception {
        // While visible, the payload goes to the listener as its JSON string and nothing is
        // posted; with the listener cleared, the second push is neither posted nor heard.
        importance(IMPORTANCE_VISIBLE);
        List<String> got = new ArrayList<>();
        NotificationUtility.setNotificationListener(got::add);
        JSONObject json = push("");
        NotificationUtility.setNotificationListener(null);
        push("");
        assertEquals(List.of(json.toString()), got);
        assertTrue(nm.getAllNotifications().isEmpty());
    }

    @Test
    public void customViewsShowTheConfigAndTheLoadedImage() throws Exception {
        // A local server on a free port serves a 4x4 PNG at /img and a 404 everywhere else, so the
        // small view's background fails while the big view's loads. It is stopped right after
        // push, so images are fetched during buildNotification.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        server.createContext("/", x -> {
            boolean img = x.getRequestURI().getPath().equals("/img");
            x.sendResponseHeaders(img ? 200 : 404, img ? png.size() : -1);
            if (img) x.getResponseBody().write(png.toByteArray());
            x.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        // Priority 5 is outside the accepted range and ends as 0. use_default_view false picks the
        // custom layouts, title_color sets the title's colour, and text_hidden hides the text. The
        // LEFT gravity shows the left background and hides the right.
        push(",priority:5,view:{use_default_view:false,title:'T',title_color:'#FF0000',text_hidden:true,background_image:'"
                + url + "/none'},big_view:{use_default_view:false,text:'BX',background_image:'" + url + "/img',background_gravity:'LEFT'}");
        server.stop(0);
        Notification n = nm.getNotification(7);
        assertEquals(0, n.priority);
        assertEquals("BX", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(R.layout.custom_notification_view, n.contentView.getLayoutId());
        assertEquals(R.layout.big_custom_notification_view, n.bigContentView.getLayoutId());
        View small = n.contentView.apply(activity, null), big = n.bigContentView.apply(activity, null);
        TextView title = small.findViewById(R.id.notification_title);
        assertEquals("T", title.getText().toString());
        assertEquals(Color.RED, title.getCurrentTextColor());
        assertEquals(View.INVISIBLE, small.findViewById(R.id.notification_text).getVisibility());
        assertEquals(View.INVISIBLE, small.findViewById(R.id.notification_background_right).getVisibility());
        assertEquals(View.VISIBLE, big.findViewById(R.id.notification_background_left).getVisibility());
        assertEquals(View.INVISIBLE, big.findViewById(R.id.notification_background_right).getVisibility());
    }

    @Test
    public void utilityCancelsReadsTheTapOnceAndChecksSettings() throws Exception {
        // Two notifications, 7 and 8; the tap intent is taken from 7 before anything is cancelled.
        JSONObject json = push("");
        push(",push_id:'8'");
        Intent tap = shadowOf(nm.getNotification(7).contentIntent).getSavedIntent();
        // Cancelling by id removes only that one; cancelAll removes the rest.
        new NotificationUtility().cancelNotification(7);
        assertNull(nm.getNotification(7));
        assertNotNull(nm.getNotification(8));
        NotificationUtility.cancelAllNotifications();
        assertTrue(nm.getAllNotifications().isEmpty());

        // Launching MainActivity with the tap intent makes checkForNotification return that
        // payload once, then nothing.
        Robolectric.buildActivity(MainActivity.class, tap).setup();
        assertArrayEquals(new String[]{json.toString()}, NotificationUtility.checkForNotification());
        assertEquals(0, NotificationUtility.checkForNotification().length);

        // A channel counts as enabled only if it exists and its importance is not NONE.
        // getNotificationSettings follows whether the app may post at all.
        assertTrue(NotificationUtility.isChannelEnabled("news"));
        assertFalse(NotificationUtility.isChannelEnabled("none"));
        manager.createNotificationChannel(new NotificationChannel("off", "off", NotificationManager.IMPORTANCE_NONE));
        assertFalse(NotificationUtility.isChannelEnabled("off"));
        assertTrue(NotificationUtility.getNotificationSettings());
        nm.setNotificationsEnabled(false);
        assertFalse(NotificationUtility.getNotificationSettings());
    }

    @Test
    public void registrationOutcomesReachUnity() {
        // Registration success and failure are forwarded to Unity's remote notification manager
        // with the token or error.
        List<String> msgs = UnityMessages.record();
        MessagingRegistrationHelper.invokeSuccess("tok");
        MessagingRegistrationHelper.invokeFail("err");
        assertEquals(List.of("AndroidRemoteNotificationManager.InvokeRegisterSuccess: tok",
                "AndroidRemoteNotificationManager.InvokeRegisterFail: err"), msgs);
    }
}
