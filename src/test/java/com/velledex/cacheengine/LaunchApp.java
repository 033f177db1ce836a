package com.velledex.cacheengine;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the program: Robolectric creates the Application named in the manifest (VpnApplication, which
 * runs its own start path), then this opens the launcher activity through the manifest's launcher intent
 * and prints what is on screen, and writes a PNG of it.
 *
 *     mvn -B test -Dtest=LaunchApp
 *     mvn -B test -Dtest=LaunchApp -Dlaunch.activity=com.velledex.cacheengine.vpn.VpnSetupWizardActivity
 *
 * launch.activity takes a full class name or one relative to the app package (".vpn.VpnPromptActivity");
 * launch.png sets where the screenshot goes (default target/screenshots/launch.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// the manifest's application (robolectric.properties gives the other tests a plain one)
@Config(application = com.velledex.cacheengine.vpn.VpnApplication.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = start(app, System.getProperty("launch.activity", ""));
        System.out.println(describe(app, activity));
        String png = System.getProperty("launch.png", "target/screenshots/launch.png");
        if (!png.isEmpty()) {
            System.out.println("screenshot " + screenshot(activity, new File(png)));
        }
    }

    /** Opens the launcher activity (which empty) or the named one, through an Intent as Android would. */
    static Activity start(Application app, String which) throws Exception {
        Intent intent;
        if (which.isEmpty()) {
            intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            if (intent == null) {
                throw new IllegalStateException("the manifest declares no launcher activity");
            }
        } else {
            String cls = which.startsWith(".") ? app.getPackageName() + which : which;
            intent = new Intent().setClassName(app, cls);
        }
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().visible().get();
        // past the launcher's splash screen, as a user sees it
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
        return activity;
    }

    /** What the screen shows: application, activity, title, then every visible text and view with an id. */
    static String describe(Application app, Activity activity) {
        StringBuilder sb = new StringBuilder();
        sb.append("=== application ").append(app.getClass().getName())
                .append(", activity ").append(activity.getClass().getName())
                .append(", title \"").append(activity.getTitle()).append("\"\n");
        Intent next = Shadows.shadowOf(activity).peekNextStartedActivity();
        if (next != null && next.getComponent() != null) {
            sb.append("  (started next: ").append(next.getComponent().getClassName()).append(")\n");
        }
        dump(activity.getWindow().getDecorView(), 0, sb);
        return sb.toString();
    }

    private static void dump(View v, int depth, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = v.getId() == View.NO_ID ? "" : " #" + idName(v);
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        if (depth > 0 && (v instanceof TextView || !id.isEmpty() || !(v instanceof ViewGroup))) {
            sb.append("  ".repeat(depth)).append(v.getClass().getSimpleName()).append(id).append(text).append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                dump(g.getChildAt(i), depth + 1, sb);
            }
        }
    }

    private static String idName(View v) {
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return Integer.toHexString(v.getId());
        }
    }

    static String screenshot(Activity activity, File out) throws Exception {
        View root = activity.getWindow().getDecorView();
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            return "(no size to draw)";
        }
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        out.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        return out.getAbsolutePath() + " " + bmp.getWidth() + "x" + bmp.getHeight();
    }
}
