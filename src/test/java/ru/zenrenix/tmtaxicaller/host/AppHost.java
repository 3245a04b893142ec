package ru.zenrenix.tmtaxicaller.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import ru.zenrenix.tmtaxicaller.stubserver.StubServers;

/**
 * Test host: runs the app from the manifest's launcher activity as the system would, against the
 * stand-in servers. It keeps the task's activity stack: starts what an activity starts (with its
 * request code), honours CLEAR_TOP, finishes what finishes and hands results back to the activity
 * below, and runs the main looper while background work goes on.
 */
public class AppHost {

    /**
     * One screen of the stack: its controller, the intent it was started with, and its request
     * code (−1 when no result is wanted).
     */
    private static class Entry {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final int requestCode;

        Entry(ActivityController<? extends Activity> controller, Intent intent, int requestCode) {
            this.controller = controller;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    /**
     * Bottom first; the last entry is the top screen.
     */
    private final List<Entry> mStack = new ArrayList<>();
    private StubServers mServers;
    /**
     * Time of the last step; step() moves the looper's clock on by the wall-clock time since then.
     */
    private long mLastStep = System.currentTimeMillis();

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the stand-in servers on their default ports; stepMillis is the dispatcher's pace. */
    public StubServers startServers(long stepMillis) throws Exception {
        mServers = new StubServers(StubServers.DISPATCH_PORT, StubServers.PUSH_PORT, StubServers.PROXY_PORT, stepMillis).start();
        return mServers;
    }

    public StubServers servers() {
        return mServers;
    }

    /** Closes the screens and stops the servers. */
    public void stop() {
        closeScreens();
        if (mServers != null) {
            mServers.stop();
        }
    }

    /** Closes every screen, as the end of the process does; the servers go on. */
    public void closeScreens() {
        // Top down. Each screen's errors are swallowed so the rest still close, and the stack is
        // emptied either way.
        for (int i = mStack.size() - 1; i >= 0; i--) {
            try {
                mStack.get(i).controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
            }
        }
        mStack.clear();
    }

    /** The device's position, as the location provider reports it. */
    public void setLocation(double latitude, double longitude) {
        LocationManager manager = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        // Both providers are enabled and given the same fix with 10 m accuracy, so the app
        // receives it whichever one it listens to.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location location = new Location(provider);
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            location.setAccuracy(10);
            location.setTime(System.currentTimeMillis());
            shadowOf(manager).setProviderEnabled(provider, true);
            shadowOf(manager).simulateLocation(location);
        }
    }

    /** Launches the LAUNCHER activity of the manifest, as a tap on the app's icon does. */
    public Activity launch() {
        Context context = context();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Request code −1: nothing is handed back when the launcher screen finishes.
        start(intent, -1);
        return top();
    }

    public Activity top() {
        // Null when no screen is open.
        return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1).controller.get();
    }

    /** The screens of the task, bottom first. */
    public List<Class<?>> screens() {
        List<Class<?>> screens = new ArrayList<>();
        for (Entry entry : mStack) {
            screens.add(entry.controller.get().getClass());
        }
        return screens;
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T top(Class<T> activityClass) {
        Activity activity = top();
        if (!activityClass.isInstance(activity)) {
            throw new AssertionError("expected " + activityClass.getSimpleName() + " on top\n" + screen());
        }
        return (T) activity;
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent, int requestCode) {
        Class<? extends Activity> activityClass;
        try {
            // The class comes from the intent's component; step() starts only intents that have
            // one.
            activityClass = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        // CLEAR_TASK: every screen is finished and closed, so the new one goes on an empty stack.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (Entry entry : mStack) {
                entry.controller.get().finish();
            }
            closeScreens();
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            // Keeps overwriting, so it ends at the topmost screen of that class.
            int index = -1;
            for (int i = 0; i < mStack.size(); i++) {
                if (mStack.get(i).controller.get().getClass() == activityClass) {
                    index = i;
                }
            }
            if (index >= 0) {
                // That screen and everything above it are finished and closed; a new instance
                // takes its place rather than the old one being reused.
                while (mStack.size() > index) {
                    Entry removed = mStack.remove(mStack.size() - 1);
                    removed.controller.get().finish();
                    close(removed);
                }
            }
        }
        // The screen below is paused before the new one is set up and stopped only after, as on a
        // device.
        Entry previous = mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
        if (previous != null && !previous.controller.get().isFinishing()) {
            previous.controller.pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent);
        mStack.add(new Entry(controller, intent, requestCode));
        controller.setup();
        // Skipped when CLEAR_TOP or CLEAR_TASK removed it, or when it is finishing and step() will
        // close it.
        if (previous != null && mStack.contains(previous) && !previous.controller.get().isFinishing()) {
            previous.controller.stop();
        }
    }

    private static void close(Entry entry) {
        Activity activity = entry.controller.get();
        // Already destroyed: nothing to do. pause() may throw on an already paused screen, and
        // stop and destroy still follow.
        if (activity.isDestroyed()) {
            return;
        }
        try {
            entry.controller.pause();
        } catch (RuntimeException ignored) {
            // already paused
        }
        entry.controller.stop().destroy();
    }

    /**
     * One turn: runs the main looper, its clock moved on by the real time passed, so delayed work
     * comes due as on a device; then applies finished and started activities. True when something changed.
     */
    public boolean step() {
        long now = System.currentTimeMillis();
        // Never a negative span, even if the wall clock moved back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(now - mLastStep, 0)));
        mLastStep = now;
        boolean changed = false;
        // Top down, so when several screens finish at once each result goes to the screen left
        // below, one after the other.
        for (int i = mStack.size() - 1; i >= 0; i--) {
            Entry entry = mStack.get(i);
            if (!entry.controller.get().isFinishing()) {
                continue;
            }
            boolean wasTop = i == mStack.size() - 1;
            mStack.remove(i);
            // Taken before close, so the result code and intent are still read from it afterwards.
            ShadowActivity shadow = shadowOf(entry.controller.get());
            close(entry);
            changed = true;
            if (wasTop && !mStack.isEmpty()) {
                Entry below = mStack.get(mStack.size() - 1);
                // A negative request code means no result was asked for.
                if (entry.requestCode >= 0) {
                    shadowOf(below.controller.get()).receiveResult(entry.intent, shadow.getResultCode(), shadow.getResultIntent());
                }
                // A screen below that is finishing too is not restarted; a later pass of this loop
                // closes it.
                if (!below.controller.get().isFinishing()) {
                    below.controller.restart().resume();
                }
            }
        }
        if (!mStack.isEmpty()) {
            // Everything started since the last turn (the shadow hands the newest out first), in
            // the order it was started: a later screen lands on an earlier one.
            List<ShadowActivity.IntentForResult> started = new ArrayList<>();
            ShadowActivity.IntentForResult next;
            // The shadow hands out the newest first; inserting at the front restores start order.
            while ((next = shadowOf(top()).getNextStartedActivityForResult()) != null) {
                started.add(0, next);
            }
            for (ShadowActivity.IntentForResult intent : started) {
                // Intents with no component, such as a tel: intent, are not started as screens.
                if (intent.intent.getComponent() != null) {
                    start(intent.intent, intent.requestCode);
                    changed = true;
                }
            }
        }
        // Runs whatever the screens opened or resumed in this turn have posted.
        shadowOf(Looper.getMainLooper()).idle();
        return changed;
    }

    /** Runs the app until the condition holds; fails with the screen when it does not within the timeout. */
    public void waitUntil(String what, long timeoutMillis, BooleanSupplier condition) {
        // The timeout is wall-clock time: each turn steps, checks, then sleeps 10 ms, so the
        // server threads make progress between turns.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            step();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "\n" + screen());
            }
            sleep(10);
        }
    }

    /** Waits until the given activity class is on top. */
    public <T extends Activity> T waitFor(Class<T> activityClass, long timeoutMillis) {
        waitUntil(activityClass.getSimpleName(), timeoutMillis, () -> activityClass.isInstance(top()));
        return top(activityClass);
    }

    /** Waits until a visible view (screen or dialog) shows the text. */
    public void waitForText(String text, long timeoutMillis) {
        waitUntil("text \"" + text + "\"", timeoutMillis, () -> findText(text) != null);
    }

    /** Runs the app for the given time. */
    public void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            step();
            sleep(10);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Root views on screen, the top activity first, then the dialogs shown over it. */
    public List<View> roots() {
        List<View> roots = new ArrayList<>();
        if (top() != null) {
            roots.add(top().getWindow().getDecorView());
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.getWindow() != null) {
                roots.add(dialog.getWindow().getDecorView());
            }
        }
        return roots;
    }

    /** The shown view whose text equals the given one (dialogs first). */
    public View findText(String text) {
        List<View> roots = roots();
        // Searched from the last root, so a dialog's text wins over the same text on the screen
        // beneath it.
        for (int i = roots.size() - 1; i >= 0; i--) {
            View found = findText(roots.get(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static View findText(View view, String text) {
        // A hidden view hides its whole subtree.
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the shown view with that text (or its clickable parent) and runs the app on. */
    public void clickText(String text) {
        View view = findText(text);
        if (view == null) {
            throw new AssertionError("no shown \"" + text + "\"\n" + screen());
        }
        // Climbs to the first clickable ancestor but stops below an AdapterView, whose rows are
        // tapped through performItemClick so the list's item listener gets the position and id.
        while (!view.isClickable() && view.getParent() instanceof View) {
            View parent = (View) view.getParent();
            if (parent instanceof android.widget.AdapterView) {
                break;
            }
            view = parent;
        }
        if (view.getParent() instanceof android.widget.AdapterView) {
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
        // One turn, so new or finished screens are applied before the caller goes on.
        step();
    }

    /** Presses the phone's menu key on the top activity. */
    public void menuKey() {
        top().onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        step();
    }

    /** Taps the shown view with that id in the top activity. */
    public void click(int id) {
        View view = top().findViewById(id);
        if (view == null || !view.isShown()) {
            throw new AssertionError("no shown view " + id + "\n" + screen());
        }
        view.performClick();
        step();
    }

    /** The texts of the shown views. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (View root : roots()) {
            collect(root, texts);
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Blank texts are skipped and the rest trimmed, so layout whitespace does not count as
            // shown text.
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** The screen as a user sees it: the activity's name and the texts shown. */
    public String screen() {
        StringBuilder builder = new StringBuilder();
        builder.append("screen: ").append(top() == null ? "none" : top().getClass().getSimpleName()).append('\n');
        for (String text : texts()) {
            // Newlines are flattened so each text stays on one line in failure messages.
            builder.append("  ").append(text.replace('\n', ' ')).append('\n');
        }
        return builder.toString();
    }

    /** Draws the top activity (and its dialogs) into a PNG; needs @GraphicsMode(NATIVE). */
    public void png(File file) throws Exception {
        View decor = top().getWindow().getDecorView();
        // At least 1×1, since Bitmap.createBitmap rejects a zero width or height, as on a screen
        // not yet laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View root : roots()) {
            int[] location = new int[2];
            // Each root, dialogs included, is drawn at its own position on screen.
            root.getLocationOnScreen(location);
            canvas.save();
            canvas.translate(location[0], location[1]);
            root.draw(canvas);
            canvas.restore();
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
