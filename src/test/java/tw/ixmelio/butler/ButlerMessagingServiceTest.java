package tw.ixmelio.butler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ButlerMessagingServiceTest {
    final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    ButlerMessagingService service;
    NotificationManager manager;

    @Before public void setUp() {
        Api.testTransport = (m, p, b, t) -> { calls.add(m + " " + p + " " + new String(b, "UTF-8")); return "{}".getBytes(); };
        service = Robolectric.setupService(ButlerMessagingService.class);
        manager = service.getSystemService(NotificationManager.class);
    }

    @After public void tearDown() { Api.testTransport = null; }

    void receive(String id) {
        Bundle data = new Bundle();
        data.putString("notification_id", id);
        service.onMessageReceived(new RemoteMessage(data));
    }

    /** Waits for count calls (the receipts run on their own threads) and gives their bodies. */
    List<JSONObject> bodies(int count) throws Exception {
        for (int i = 0; i < 200 && calls.size() < count; i++) Thread.sleep(10);
        List<JSONObject> bodies = new ArrayList<>();
        synchronized (calls) { for (String c : calls) bodies.add(new JSONObject(c.substring(c.indexOf('{')))); }
        return bodies;
    }

    List<String> states(int count) throws Exception {
        return bodies(count).stream().map(b -> b.optString("state")).sorted().toList();
    }

    @Test public void messagePostsNotificationThatOpensTheResult() throws Exception {
        String id = "0f8fad5b-d9cb-469f-a165-70867728950e";
        receive(id.toUpperCase());
        Notification n = shadowOf(manager).getNotification(id.hashCode());
        assertEquals(ButlerMessagingService.CHANNEL, n.getChannelId());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(id, open.getStringExtra("notification_id"));
        assertEquals(List.of("notification_posted", "received"), states(2));
        assertTrue(calls.get(0).startsWith("POST /api/notifications/" + id + "/receipt "));
    }

    @Test public void messageWithoutUuidIsDropped() throws Exception {
        receive("not-a-uuid");
        assertEquals(0, shadowOf(manager).size());
        assertEquals(List.of(), states(1));
    }

    @Test public void blockedNotificationsAreReported() throws Exception {
        shadowOf(manager).setNotificationsEnabled(false);
        receive("0f8fad5b-d9cb-469f-a165-70867728950e");
        assertEquals(0, shadowOf(manager).size());
        assertEquals(List.of("permission_blocked", "received"), states(2));
    }

    @Test public void tokenIsUploadedOnlyOnceRegistered() throws Exception {
        service.onNewToken("first");
        Thread.sleep(300);
        assertTrue(calls.isEmpty());
        RuntimeEnvironment.getApplication().getSharedPreferences("butler", Context.MODE_PRIVATE).edit().putBoolean("registered", true).apply();
        service.onNewToken("second");
        JSONObject device = bodies(1).get(0);
        assertTrue(calls.get(0).startsWith("POST /api/devices "));
        assertEquals(Api.device(service), device.getString("id"));
        assertEquals("second", device.getString("token"));
        assertEquals("tw.ixmelio.butler", device.getString("package"));
        assertTrue(device.has("name") && device.has("version"));
        assertTrue(device.getBoolean("notifications_enabled"));
    }
}
