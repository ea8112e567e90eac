package in.taldetra.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import in.taldetra.stub.StubServer;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Runs the app in Robolectric against the stand-in server of stubs/, started for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected StubServer server;

    @Before public void startServer() throws Exception {
        server = StubServer.start(0);
        System.setProperty("sangam.api", server.url());
    }

    @After public void stopServer() {
        server.stop();
        System.clearProperty("sangam.api");
    }

    protected static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Signs in through the guest view with the account that the sign-in card fills in. */
    protected static MainActivity signIn() {
        MainActivity activity = launch();
        click(activity, "Sign In");
        await(() -> !prefs().getString("token", "").isEmpty() && shown(activity, "New\nMeeting") != null);
        return activity;
    }

    protected static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("sangam_native_prefs", Context.MODE_PRIVATE);
    }

    /** Runs the main looper until the condition holds: the app calls its server on plain threads. */
    protected static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the app's threads finish and their answers reach the UI. */
    protected static void settle() {
        long end = System.currentTimeMillis() + 500;
        await(() -> System.currentTimeMillis() > end);
    }

    protected static View root(Object screen) {
        return screen instanceof Activity ? ((Activity) screen).getWindow().getDecorView()
                : ((AlertDialog) screen).getWindow().getDecorView();
    }

    /** The shown view (activity or dialog) whose text or hint is the given text, or null. */
    protected static TextView shown(Object screen, String text) {
        return find(root(screen), text);
    }

    private static TextView find(View view, String text) {
        if (!view.isShown()) return null;
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            if (text.equals(tv.getText().toString()) || tv.getHint() != null && text.equals(tv.getHint().toString())) return tv;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    protected static TextView get(Object screen, String text) {
        TextView view = shown(screen, text);
        assertNotNull("not shown: " + text, view);
        return view;
    }

    protected static void click(Object screen, String text) {
        get(screen, text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void type(Object screen, String hint, String value) {
        get(screen, hint).setText(value);
    }

    protected static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Waits for a dialog other than the one given (or null) to show. */
    protected static AlertDialog newDialog(AlertDialog old) {
        await(() -> dialog() != null && dialog() != old && dialog().isShowing());
        return dialog();
    }

    protected static void confirm(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity that the app started, the system's permission dialog left out, or null. */
    protected static Intent nextStarted(Activity activity) {
        Intent next;
        do {
            next = shadowOf(activity).getNextStartedActivity();
        } while (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction()));
        return next;
    }

    /** Waits for the next activity that the given one starts. */
    protected static Intent started(Activity activity) {
        Intent[] next = new Intent[1];
        await(() -> (next[0] = nextStarted(activity)) != null);
        return next[0];
    }
}
