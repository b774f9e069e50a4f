package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import com.ixravio.ion.security.DeviceStorageUtil;
import com.ixravio.ion.security.IonActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.Predicate;

/**
 * Starts the app as the launcher does (the manifest's launcher activity) and plays the system:
 * every activity of this app that the app starts is created and brought to the front; intents for
 * other apps (the browser showing the sign-in page) are collected in {@link #external}. For tests
 * that open each screen themselves, {@link #started} and {@link #open} find the screen the app started.
 */
public final class AppDriver {
    /** Started intents that no activity of this app handles, oldest first. */
    public final List<Intent> external = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private final Deque<Intent> pending = new ArrayDeque<>();
    private final List<String> trail = new ArrayList<>();
    private ActivityController<? extends Activity> current;

    /**
     * Resets the statics an earlier test's process start left; the user has answered the system's
     * camera permission dialog.
     */
    public static void newProcess() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        IonActivity.isFirstActivityAccessSet = false;
        DeviceStorageUtil.deviceStorageMap = null;
        DeviceStorageUtil.initializationNeeded = false;
    }

    /** Starts the launcher activity of the manifest. */
    public static AppDriver launch() {
        AppDriver driver = new AppDriver();
        Application app = driver.app;
        driver.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        return driver;
    }

    /** The activity in front. */
    public Activity current() {
        return current == null ? null : current.get();
    }

    /**
     * Starts the activity of this app that handles the intent (explicit, or through the manifest's
     * intent filters) in front of the current one, or hands it to the one in front when that is a
     * single-top one of the same kind; returns null when no activity of this app handles it.
     */
    public Activity start(Intent intent) {
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        if (info == null || !app.getPackageName().equals(info.activityInfo.packageName)) {
            return null;
        }
        Class<? extends Activity> type;
        try {
            type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        ActivityController<? extends Activity> previous = current;
        if (previous != null && type.isInstance(previous.get())
                && (info.activityInfo.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP
                || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0)) {
            // The activity on top takes the intent itself (onNewIntent).
            previous.pause().newIntent(intent).resume();
            return previous.get();
        }
        if (previous != null) {
            previous.pause();
        }
        current = Robolectric.buildActivity(type, intent).setup();
        if (previous != null) {
            previous.stop();
            if (previous.get().isFinishing()) {
                previous.destroy();
            }
        }
        return current.get();
    }

    /**
     * Follows the activities the app starts (idling the main looper, on which the network answers)
     * until {@code done} holds for the one in front; fails after timeoutMs.
     */
    public Activity followUntil(Predicate<AppDriver> done, long timeoutMs) {
        try {
            // Screens the app has started come first; the looper (network answers) runs between.
            WaitUntil.until(() -> {
                Intent next = done.test(this) ? null : nextStarted();
                if (next != null && start(next) == null) {
                    external.add(next);
                }
                return done.test(this);
            }, timeoutMs);
        } catch (AssertionError e) {
            throw new AssertionError("app stopped at " + current() + "; started: " + trail, e);
        }
        return current();
    }

    /** Follows the app until the given screen is in front; returns its controller. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> ActivityController<T> followTo(Class<T> screen, long timeoutMs) {
        followUntil(d -> screen.isInstance(d.current()), timeoutMs);
        return (ActivityController<T>) current;
    }

    /** Follows the app until no activity has been started for quietMs; fails after timeoutMs. */
    public Activity settle(long quietMs, long timeoutMs) {
        long[] quietSince = {0, -1};
        return followUntil(d -> {
            if (trail.size() != quietSince[1]) {
                quietSince[0] = System.currentTimeMillis();
                quietSince[1] = trail.size();
            }
            return System.currentTimeMillis() - quietSince[0] >= quietMs;
        }, timeoutMs);
    }

    /** The oldest started intent not yet handled (Robolectric hands out the newest first). */
    private Intent nextStarted() {
        List<Intent> fresh = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            fresh.add(0, intent);
        }
        pending.addAll(fresh);
        Intent next = pending.poll();
        if (next != null) {
            trail.add(next.getComponent() != null ? next.getComponent().getShortClassName() : next.toString());
        }
        return next;
    }

    /** Waits for the next started activity that matches, dropping the others. */
    public static Intent started(Predicate<Intent> match) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent[] found = new Intent[1];
        WaitUntil.until(() -> {
            for (Intent i = app.getNextStartedActivity(); i != null; i = app.getNextStartedActivity()) {
                if (match.test(i)) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    public static Intent started(Class<? extends Activity> screen) {
        return started(i -> i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName()));
    }

    /** Creates, starts and resumes the next started screen of the given class. */
    public static <T extends Activity> ActivityController<T> open(Class<T> screen) {
        return Robolectric.buildActivity(screen, started(screen)).setup();
    }
}
