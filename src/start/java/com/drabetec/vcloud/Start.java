package com.drabetec.vcloud;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.androidnetworking.AndroidNetworking;
import com.drabetec.standin.StandInServer;
import com.karumi.dexter.DexterActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app under Robolectric as the launcher does, against the stand-in server: the
 * Application, then the manifest's MAIN/LAUNCHER activity; the main looper runs until the app
 * settles, and the screen that is shown is printed. The activities that the app starts are
 * brought up as the system would; tests use the same helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private static final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    public static void main(String[] args) {
        for (Failure failure : new JUnitCore().run(Start.class).getFailures()) {
            System.err.println(failure.getTrace());
            System.exit(1);
        }
        System.exit(0);
    }

    @Test
    public void launch() throws Exception {
        StandInServer.start();
        launchApp();
        System.out.println(describe(settle(3000)));
    }

    /** Opens the launcher activity. */
    public static Activity launchApp() {
        screens.clear();
        Application app = RuntimeEnvironment.getApplication();
        return open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Brings up the activity that an explicit intent names, as the system would. */
    @SuppressWarnings("unchecked")
    public static Activity open(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            screens.add(controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The activity in front: the last one opened that is not finishing. */
    public static Activity current() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            Activity activity = screens.get(i).get();
            if (!activity.isFinishing() && !activity.isDestroyed()) return activity;
        }
        return screens.isEmpty() ? null : screens.get(screens.size() - 1).get();
    }

    /**
     * Runs the main looper, with its clock, until the app is quiet: no screen opened, no task
     * scheduled on the looper and no request under way, for 20 steps of 100 ms of the looper's
     * clock and quietMillis of real time (answers come on their own threads); at most 30 s.
     * Finished screens are destroyed.
     */
    public static Activity settle(long quietMillis) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        long start = System.currentTimeMillis();
        long lastBusy = start;
        int quietSteps = 0;
        while (System.currentTimeMillis() - start < 30000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            boolean busy = AndroidNetworking.getClient().dispatcher().runningCallsCount() > 0
                    || !shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero();
            List<Intent> intents = new ArrayList<>();
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                intents.add(0, next); // the newest comes first
            }
            for (Intent next : intents) {
                if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                    open(next);
                    busy = true;
                } else {
                    started.add(next);
                }
            }
            for (ActivityController<? extends Activity> screen : screens) {
                if (screen.get().isFinishing() && !screen.get().isDestroyed()) screen.pause().stop().destroy();
            }
            if (busy) {
                lastBusy = System.currentTimeMillis();
                quietSteps = 0;
            } else if (++quietSteps >= 20 && System.currentTimeMillis() - lastBusy >= quietMillis) {
                break;
            }
            Thread.sleep(20);
        }
        return current();
    }

    /** Intents of other apps (browser, store, pickers) that the app started, in order. */
    public static final List<Intent> started = new ArrayList<>();

    /** The screen's name, its visible texts and the dialog in front, as lines of text. */
    public static String describe(Activity activity) {
        StringBuilder out = new StringBuilder();
        if (activity instanceof DexterActivity) {
            // Dexter's invisible screen holds the system's permission dialog over the app's screen
            ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
            if (asked != null) out.append("Permission dialog: ").append(String.join(", ", asked.requestedPermissions)).append('\n');
            for (int i = screens.size() - 1; i >= 0; i--) {
                Activity below = screens.get(i).get();
                if (!(below instanceof DexterActivity) && !below.isFinishing()) {
                    activity = below;
                    break;
                }
            }
        }
        out.append("Screen: ").append(activity == null ? "none" : activity.getClass().getSimpleName()).append('\n');
        if (activity != null && !activity.isFinishing()) texts(activity.getWindow().getDecorView(), out);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("Dialog:\n");
            texts(dialog.getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0) out.append("  ").append(text.getText()).append('\n');
            else if (text.getHint() != null) out.append("  [").append(text.getHint()).append("]\n");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
