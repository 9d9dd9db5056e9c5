/*
 * Starts the demo app and prints what it shows. It steps the main looper forward in simulated time
 * while real time passes too. Then it walks the view tree from the decor view, printing each
 * visible view, and draws that same root into a bitmap to save as a PNG.
 */
package com.dorsaren.demo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorsaren.demo.activities.DebugActivity;
import com.dorsaren.demo.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the demo app in its host: Robolectric boots App from the manifest and opens MainActivity
 * (DebugActivity with -Ddemo.activity=debug) through onResume, with a current device's WebView.
 * The main looper runs a few seconds; then the screen's views and toasts are printed and a PNG of
 * the screen is saved under target/. Run: mvn test -Dtest=DemoStart [-Ddemo.activity=debug]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DemoStart {

    @Test
    public void start() throws Exception {
        // Robolectric's WebView settings report this user agent string to the page.
        RoboWebSettings.setDefaultUserAgentOverride("Mozilla/5.0 (Linux; Android 15) AppleWebKit/537.36 "
                + "(KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36");
        boolean debug = "debug".equals(System.getProperty("demo.activity"));
        Class<? extends Activity> type = debug ? DebugActivity.class : MainActivity.class;
        Activity activity = Robolectric.buildActivity(type).setup().get();
        // Thirty rounds of 100 ms on the looper clock plus 100 ms of real sleep give about 3 s of
        // both. The sleep lets work on other threads progress between looper steps.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen of " + activity.getClass().getSimpleName() + ":");
        print(root, "  ");
        if (ShadowToast.shownToastCount() > 0) {
            System.out.println("Toasts shown: " + ShadowToast.shownToastCount() + ", the latest: " + ShadowToast.getTextOfLatestToast());
        }
        // The bitmap takes the decor view's measured size from the completed layout.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, with one file per activity class, so a
        // later run overwrites it.
        File png = new File("target/demo-" + activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
    }

    private static void print(View view, String indent) {
        // A hidden view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // Views without an id (id not positive) print no id, which avoids a resource lookup that
        // would fail.
        String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        // For an ImageView with a content description, the description replaces any text.
        if (view instanceof ImageView && view.getContentDescription() != null) text = " [" + view.getContentDescription() + "]";
        System.out.println(indent + view.getClass().getSimpleName() + (id.isEmpty() ? "" : " #" + id) + text
                + " " + view.getWidth() + "x" + view.getHeight());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
