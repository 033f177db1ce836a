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

import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.paths.MoboPaths;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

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
 * and prints what is on screen, and writes a PNG of it; when the screen closes and hands over to another of the app's
 * screens (a fresh install's launcher opens the setup wizard), that one is opened and shown too, and so on while each
 * one closes; a screen that closes with nothing to hand on to is printed with "(closed)".
 *
 *     mvn -B test -Dtest=LaunchApp
 *     mvn -B test -Dtest=LaunchApp -Dlaunch.activity=com.velledex.cacheengine.vpn.VpnSetupWizardActivity
 *
 *     mvn -B test -Dtest=LaunchApp -Dlaunch.broadcast=android.intent.action.BOOT_COMPLETED -Dlaunch.extras=android.intent.extra.user_handle=0
 *     mvn -B test -Dtest=LaunchApp -Dlaunch.service=.manager.ManagedConfigIntentService -Dlaunch.action=...
 *
 * launch.activity takes a full class name or one relative to the app package (".vpn.VpnPromptActivity");
 * launch.data ("melvinor://devops/280028") opens a link as Android does, through the manifest's VIEW intent filters;
 * launch.png sets where the screenshot goes (default target/screenshots/launch.png).
 * launch.config (a YAML file, "src/test/resources/launch/older-home.yml") is first put in place and loaded as a partner build's mobo_config_partner.yml.
 * launch.click ("Optimize,menu:action_settings,...") then taps, in turn, the view showing that text or the menu item of
 * that id, follows an activity it opens, and prints each screen (the screens before the last go to launch-N.png).
 * After the screen, launch.broadcast sends that action to the app's receivers, launch.service starts that service
 * (with launch.action), launch.extras ("key=value,...") go with either (without them, with launch.activity's intent); then the services the program started in
 * turn are run, and what followed is printed: services started, notifications posted, jobs and alarms scheduled.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// the manifest's application (robolectric.properties gives the other tests a plain one)
@Config(application = com.velledex.cacheengine.vpn.VpnApplication.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String config = System.getProperty("launch.config", "");
        if (!config.isEmpty()) { // a partner build's configuration, loaded before the screen opens
            Files.write(new File(MoboPaths.BIN_DIR + "mobo_config_partner.yml").toPath(), Files.readAllBytes(new File(config).toPath()));
            MoboConfigInstance.reload();
        }
        Activity activity = start(app, System.getProperty("launch.activity", ""));
        String png = System.getProperty("launch.png", "target/screenshots/launch.png");
        if (activity.isFinishing()) { // it handed over to another screen (a fresh install's launcher to the setup wizard)
            activity = follow(activity);
        }
        String[] steps = System.getProperty("launch.click", "").split(",");
        for (int i = 0; i < steps.length; i++) {
            if (!steps[i].isEmpty()) {
                System.out.println(describe(app, activity));
                if (!png.isEmpty()) {
                    System.out.println("screenshot " + screenshot(activity, new File(png.replace(".png", "-" + i + ".png"))));
                }
                activity = click(activity, steps[i]);
            }
        }
        System.out.println(describe(app, activity));
        if (!png.isEmpty()) {
            System.out.println("screenshot " + screenshot(activity, new File(png)));
        }
        String broadcast = System.getProperty("launch.broadcast", "");
        String service = System.getProperty("launch.service", "");
        if (!broadcast.isEmpty() || !service.isEmpty()) {
            System.out.println(runJob(app, broadcast, service, System.getProperty("launch.action", ""),
                    System.getProperty("launch.extras", "")));
        }
    }

    /** Sends the broadcast or starts the service, runs the services started from it, and says what followed. */
    static String runJob(Application app, String broadcast, String service, String action, String extras) throws Exception {
        org.robolectric.shadows.ShadowApplication shadowApp = Shadows.shadowOf(app);
        while (shadowApp.getNextStartedService() != null) { } // those of the start itself were printed with it
        Intent intent = broadcast.isEmpty() ? new Intent() : new Intent(broadcast).setPackage(app.getPackageName());
        if (!action.isEmpty()) {
            intent.setAction(action);
        }
        putExtras(intent, extras);
        StringBuilder sb = new StringBuilder();
        if (service.isEmpty()) {
            sb.append("=== broadcast ").append(intent).append('\n');
            app.sendBroadcast(intent);
        } else {
            intent.setClassName(app, service.startsWith(".") ? app.getPackageName() + service : service);
            sb.append("=== service ").append(intent).append('\n');
            shadowApp.clearStartedServices();
            runService(intent);
        }
        idle();
        // the services the program started in turn (a receiver hands its work to a service, which may start another)
        for (int round = 0; round < 3; round++) {
            for (Intent started; (started = shadowApp.getNextStartedService()) != null; ) {
                sb.append("  started service ").append(started).append('\n');
                if (started.getComponent() != null) {
                    runService(started);
                }
            }
            idle();
        }
        android.app.NotificationManager nm = app.getSystemService(android.app.NotificationManager.class);
        for (android.app.Notification n : Shadows.shadowOf(nm).getAllNotifications()) {
            sb.append("  notification \"").append(n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE))
                    .append("\" \"").append(n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT)).append("\"\n");
        }
        for (android.app.job.JobInfo job : app.getSystemService(android.app.job.JobScheduler.class).getAllPendingJobs()) {
            sb.append("  job ").append(job.getId()).append(' ').append(job.getService().getClassName()).append('\n');
        }
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm
                : Shadows.shadowOf(app.getSystemService(android.app.AlarmManager.class)).getScheduledAlarms()) {
            sb.append("  alarm at ").append(alarm.getTriggerAtMs()).append(alarm.operation == null ? "" : " " + Shadows.shadowOf(alarm.operation).getSavedIntent()).append('\n');
        }
        return sb.toString();
    }

    /** launch.extras ("key=value,..."): numbers and true/false as such, the rest as strings. */
    static void putExtras(Intent intent, String extras) {
        for (String kv : extras.isEmpty() ? new String[0] : extras.split(",")) {
            String k = kv.substring(0, kv.indexOf('=')), v = kv.substring(kv.indexOf('=') + 1);
            if (v.matches("-?\\d+")) {
                intent.putExtra(k, Integer.parseInt(v));
            } else if (v.equals("true") || v.equals("false")) {
                intent.putExtra(k, Boolean.parseBoolean(v));
            } else {
                intent.putExtra(k, v);
            }
        }
    }

    /** Creates the service and hands it the intent as Android does; an IntentService's work runs on its own thread. */
    private static void runService(Intent intent) throws Exception {
        Class<? extends android.app.Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(android.app.Service.class);
        Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        idle();
    }

    private static void idle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    /** Opens the launcher activity (which empty), the named one or the launch.data link's, through an Intent as Android would. */
    static Activity start(Application app, String which) throws Exception {
        Intent intent;
        String link = System.getProperty("launch.data", "");
        if (!link.isEmpty()) { // a link opened from outside the app: the screen whose intent filter takes it
            intent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(link));
            android.content.pm.ResolveInfo handler = app.getPackageManager().resolveActivity(intent, 0);
            if (handler == null) {
                throw new IllegalStateException("no screen of the app takes " + link);
            }
            intent.setClassName(app, handler.activityInfo.name);
        } else if (which.isEmpty()) {
            intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            if (intent == null) {
                throw new IllegalStateException("the manifest declares no launcher activity");
            }
        } else {
            String cls = which.startsWith(".") ? app.getPackageName() + which : which;
            intent = new Intent().setClassName(app, cls);
            if (System.getProperty("launch.broadcast", "").isEmpty() && System.getProperty("launch.service", "").isEmpty()) {
                putExtras(intent, System.getProperty("launch.extras", "")); // the screen's own extras
            }
        }
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = open(cls, intent);
        // past the launcher's splash screen, as a user sees it
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
        return activity;
    }

    /**
     * Taps what the user would: "menu:ID" the options-menu item of that id name, otherwise the view showing that
     * text (a list row through its list). An activity the tap starts in this app is opened and returned.
     */
    public static Activity click(Activity activity, String step) throws Exception {
        System.out.println("=== click " + step);
        while (Shadows.shadowOf(activity).getNextStartedActivity() != null) { } // those started before were printed
        if (step.startsWith("menu:")) {
            Shadows.shadowOf(activity).clickMenuItem(activity.getResources().getIdentifier(step.substring(5), "id", activity.getPackageName()));
        } else {
            android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            View v = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), step) : null;
            v = v != null ? v : find(activity.getWindow().getDecorView(), step);
            if (v == null) {
                throw new IllegalStateException("nothing on screen shows \"" + step + "\"");
            }
            while (!v.isClickable() && v.getParent() instanceof View && !(v.getParent() instanceof android.widget.AdapterView)) {
                v = (View) v.getParent();
            }
            if (v.getParent() instanceof android.widget.AdapterView) {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
                int pos = list.getPositionForView(v);
                list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
            } else {
                v.performClick();
            }
        }
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        return follow(activity);
    }

    /**
     * The activity in this app that the given one started (opened), or the given one when it started none; a finishing
     * screen that hands over is printed, and the one it opens is followed while that one finishes too (a fresh
     * install's older home screen hands on to the setup wizard).
     */
    static Activity follow(Activity activity) throws Exception {
        if (activity.isFinishing() && Shadows.shadowOf(activity).peekNextStartedActivity() != null) {
            System.out.println(describe(RuntimeEnvironment.getApplication(), activity));
        }
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        if (next == null || next.getComponent() == null || !next.getComponent().getPackageName().equals(activity.getPackageName())) {
            return activity;
        }
        Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity opened = open(cls, next);
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        return opened.isFinishing() ? follow(opened) : opened;
    }

    /** Creates the activity and, unless it finished in onCreate (Android then skips its resume), resumes it. */
    static Activity open(Class<? extends Activity> cls, Intent intent) {
        org.robolectric.android.controller.ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).create();
        return c.get().isFinishing() ? c.get() : c.start().postCreate(null).resume().visible().get();
    }

    private static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString().trim())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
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
        } else if (next != null && Intent.ACTION_CHOOSER.equals(next.getAction())) { // a share: what it offers
            Intent send = next.getParcelableExtra(Intent.EXTRA_INTENT);
            sb.append("  (started next: chooser, ").append(send.getAction()).append(' ').append(send.getType()).append(' ')
                    .append((Object) send.getParcelableExtra(Intent.EXTRA_STREAM)).append(" to ")
                    .append(java.util.Arrays.toString(send.getStringArrayExtra(Intent.EXTRA_EMAIL)))
                    .append(", subject \"").append(send.getStringExtra(Intent.EXTRA_SUBJECT))
                    .append("\", body \"").append(send.getStringExtra(Intent.EXTRA_TEXT)).append("\")\n");
        }
        dump(activity.getWindow().getDecorView(), 0, sb);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            sb.append("  dialog:\n");
            dump(dialog.getWindow().getDecorView(), 1, sb);
        }
        if (activity.isFinishing() && next == null) { // it finished with no screen to hand on to
            sb.append("  (closed)\n");
        }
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
