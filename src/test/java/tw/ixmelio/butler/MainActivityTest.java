package tw.ixmelio.butler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowLooper;

/** MainActivity as the app starts it, against stubs/ButlerServer.java at butler.origin. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    static Process server;

    @BeforeClass public static void serve() throws Exception {
        Start.androidNetwork();
        URL origin = new URL(Api.ORIGIN);
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ButlerServer.java", "" + origin.getPort(), "butler", "secret")
            .redirectErrorStream(true).redirectOutput(new File("target/server.log")).start();
        for (int i = 0; ; i++) try (Socket s = new Socket(origin.getHost(), origin.getPort())) { return; } catch (IOException e) { if (i > 300) throw e; Thread.sleep(100); }
    }

    @AfterClass public static void stop() { server.destroy(); }

    static List<String> texts(Activity a) { return Start.texts(a.getWindow().getDecorView(), new ArrayList<>()); }

    /** Runs the main looper until the screen shows the text so many times; worker threads answer meanwhile. */
    static void until(Activity a, String text, int times) throws Exception {
        for (int i = 0; i < 500 && Collections.frequency(texts(a), text) < times; i++) { Thread.sleep(10); ShadowLooper.idleMainLooper(); }
        assertTrue(text + " not in " + texts(a), Collections.frequency(texts(a), text) >= times);
    }

    static void until(Activity a, String text) throws Exception { until(a, text, 1); }

    static View find(View v, String text) {
        if (text.equals(String.valueOf(v.getContentDescription())) || Start.texts(v, new ArrayList<>()).equals(List.of(text))) return v;
        if (v instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) { View f = find(g.getChildAt(i), text); if (f != null) return f; }
        return null;
    }

    static void click(Activity a, String text) { find(a.getWindow().getDecorView(), text).performClick(); }

    static MainActivity signIn(String password) throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) find(a.getWindow().getDecorView(), "帳號")).setText("butler");
        ((EditText) find(a.getWindow().getDecorView(), "密碼")).setText(password);
        click(a, "登入");
        return a;
    }

    @Test public void startShowsSignInAndAsksForNotifications() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(List.of("Zank 管家", "Zank 管家", "帳號", "密碼", "", "登入"), texts(a));
        assertEquals(List.of(Manifest.permission.POST_NOTIFICATIONS), List.of(shadowOf(a).getLastRequestedPermission().requestedPermissions));
    }

    @Test public void signInStoresSessionThatLaterRequestsCarry() throws Exception {
        MainActivity a = signIn("secret");
        until(a, "登出");
        assertTrue(a.getSharedPreferences("butler", Context.MODE_PRIVATE).getBoolean("registered", false));
        assertTrue(Api.cookie().startsWith("zank_butler_session="));
        Api.list("/api/notifications");
    }

    @Test public void wrongPasswordShowsServerMessage() throws Exception {
        until(signIn("wrong"), "帳號或密碼錯誤");
        assertEquals("", Api.cookie());
    }

    @Test public void unauthorizedHomeReturnsToSignIn() throws Exception {
        Api.vault.put("session", "zank_butler_session=expired");
        until(Robolectric.buildActivity(MainActivity.class).setup().get(), "登入");
        assertEquals("", Api.cookie());
    }

    @Test public void signOutClearsSession() throws Exception {
        MainActivity a = home();
        click(a, "登出");
        assertTrue(texts(a).contains("登入"));
        assertEquals("", Api.cookie());
    }

    @Test public void notificationOpensItsResult() throws Exception {
        home();
        Api.upload("報告.txt", new byte[3]);
        String id = Api.list("/api/notifications").getJSONObject(0).getString("id");
        Intent open = new Intent().putExtra("notification_id", id);
        ActivityController<MainActivity> running = Robolectric.buildActivity(MainActivity.class).setup();
        running.newIntent(open);
        until(running.get(), "報告.txt", 2);
        until(Robolectric.buildActivity(MainActivity.class, open).setup().get(), "報告.txt", 2);
    }

    static MainActivity home() throws Exception {
        MainActivity a = signIn("secret");
        until(a, "登出");
        return a;
    }

    static void pick(MainActivity a, String name, InputStream content) {
        click(a, "附加檔案");
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        Uri uri = Uri.parse("content://files/" + name.hashCode());
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(List.of("_display_name"));
        cursor.setResults(new Object[][] {{name}});
        shadowOf(a.getContentResolver()).setCursor(uri, cursor);
        shadowOf(a.getContentResolver()).registerInputStream(uri, content);
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
    }

    @Test public void attachedFileIsUploadedAtOnce() throws Exception {
        MainActivity a = home();
        pick(a, "收據.txt", new ByteArrayInputStream("hello".getBytes()));
        until(a, "收據.txt");
        assertTrue(texts(a).contains("5 位元組"));
    }

    static MotionEvent touch(int action, float... xy) {
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[ids.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = new MotionEvent.PointerProperties(); ids[i].id = i; ids[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            at[i] = new MotionEvent.PointerCoords(); at[i].x = xy[2 * i]; at[i].y = xy[2 * i + 1];
        }
        return MotionEvent.obtain(0, 0, action, ids.length, ids, at, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    @Test public void attachedImageIsPreviewedBeforeSending() throws Exception {
        byte[] png = Files.readAllBytes(new File("src/main/res/drawable/ic_butler.png").toPath());
        MainActivity a = home();
        pick(a, "相片.png", new ByteArrayInputStream(png));
        until(a, "圖片預覽，可雙指縮放");
        ZoomImage zoom = (ZoomImage) find(a.getWindow().getDecorView(), "圖片預覽，可雙指縮放");
        float[] moved = new float[2];
        Canvas canvas = new Canvas(Bitmap.createBitmap(zoom.getWidth(), zoom.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override public void translate(float x, float y) { moved[0] = x; moved[1] = y; }
        };
        // Pinch apart vertically, lift the second finger and drag the first down by 10.
        zoom.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 160, 100));
        zoom.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 160, 100, 160, 300));
        for (int i = 1; i <= 3; i++) zoom.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 160, 100 - 20 * i, 160, 300 + 20 * i));
        zoom.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 160, 40, 160, 360));
        zoom.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 160, 50));
        zoom.onDraw(canvas);
        assertEquals(zoom.getHeight() / 2f + 10, moved[1], 0.01);
        click(a, "關閉");
        assertTrue(texts(a).contains("登出"));
        pick(a, "相片.png", new ByteArrayInputStream(png));
        until(a, "圖片預覽，可雙指縮放");
        click(a, "傳送");
        until(a, "相片.png");
        assertFalse(texts(a).contains("圖片預覽，可雙指縮放"));
    }

    @Test public void oversizedFileShowsLimit() throws Exception {
        MainActivity a = home();
        pick(a, "大.bin", new ByteArrayInputStream(new byte[(20 << 20) + 1]));
        until(a, "檔案超過大小限制");
    }
}
