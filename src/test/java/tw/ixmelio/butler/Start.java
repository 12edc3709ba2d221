package tw.ixmelio.butler;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The host's part of starting the app: Robolectric launches ButlerApplication and MainActivity at
 * a phone's size, saves the window as target/screen.png and prints the texts on the screen.
 * Run with mvn -q test -Dtest=Start -Dbutler.origin=http://127.0.0.1:8080 (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class Start {
    @Test public void start() throws Exception {
        androidNetwork();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < 20; i++) { Thread.sleep(50); ShadowLooper.idleMainLooper(); }
        View root = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) { screen.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println(String.join("\n", texts(root, new ArrayList<>())));
    }

    /** Android's own HTTP stack for the app, as on a device, in place of the JVM's. */
    static void androidNetwork() {
        try { URL.setURLStreamHandlerFactory(p -> p.equals("http") ? new com.android.okhttp.HttpHandler() : null); } catch (Error alreadySet) { }
    }

    /** The texts, hints and descriptions on the screen, in order. */
    static List<String> texts(View v, List<String> out) {
        if (v.getContentDescription() != null) out.add(v.getContentDescription().toString());
        if (v instanceof TextView t) out.add(t.getText().length() > 0 || t.getHint() == null ? t.getText().toString() : t.getHint().toString());
        if (v instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), out);
        return out;
    }
}
