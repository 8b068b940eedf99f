/*
 * Runs the app once under Robolectric with native drawing. It points the Wi-Fi connection at the
 * loopback address, creates LocalService, reads a JSON file and passes each top-level entry down
 * the g.b() chain. It then builds MainActivity2, drains the main looper, prints the visible text
 * and renders the window to a PNG. All setup comes before the activity is built, so its onCreate
 * and onResume already run with the address and entries in place.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.pelrelio.teacher.LocalService;
import com.pelrelio.teacher.MainActivity2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.FileOutputStream;
import java.io.FileReader;
import java.net.InetAddress;
import java.util.Map;

/**
 * The start example (not a test): does the host's part. Sets the Wi-Fi address to
 * 127.0.0.1, creates LocalService as Android would, writes examples/seed.json into the stand-in
 * database, launches MainActivity2, prints what the screen shows and saves target/launch.png.
 * Run: mvn -B test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        // Installing the shadowed WifiInfo as the connection info makes any code asking
        // WifiManager for it see 127.0.0.1.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        // create() runs the service's onCreate before the activity is built.
        Robolectric.buildService(LocalService.class).create();
        // LONG_OR_DOUBLE reads whole JSON numbers as Long and others as Double, so 3 becomes 3L
        // and 2.5 stays 2.5. This matches DataReader, which takes numbers as Long or String.
        Map<?, ?> seed = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()
                .fromJson(new FileReader("examples/seed.json"), Map.class);
        // Each key is used as a path, and its value is passed as is, even when it is a whole
        // nested map.
        for (Map.Entry<?, ?> entry : seed.entrySet())
            com.google.firebase.database.g.b().f((String) entry.getKey()).w(entry.getValue());

        Activity activity = Robolectric.buildActivity(MainActivity2.class).setup().get();
        // Runs the tasks posted to the main looper during setup, such as handler messages, so the
        // printed screen reflects them.
        shadowOf(Looper.getMainLooper()).idle();
        print(activity.getWindow().getDecorView());
        save(activity, "target/launch.png");
    }

    static void print(View view) {
        // A hidden view skips its whole subtree, so children of a GONE parent are never printed
        // even if they are VISIBLE themselves.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // The hint is printed only when the field's text is empty.
            System.out.println("[" + text.getClass().getSimpleName() + "] " + text.getText()
                    + (text.getHint() != null && text.getText().length() == 0 ? " (hint: " + text.getHint() + ")" : ""));
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }

    static void save(Activity activity, String file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The decor view is measured and laid out at exactly 480x800 so it has the size of the
        // bitmap it is drawn into.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file);
    }
}
