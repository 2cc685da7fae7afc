/*
 * Drives the app's real screens from Robolectric tests: launch builds the server, provider,
 * service and activity in the order a device would, and the other helpers act on whatever fragment
 * the navigation host shows at the moment of the call. Each input helper (click, type, background)
 * ends by draining the main looper, so the work a tap or text change posts has run before the next
 * step. waitUntil alternates idling the looper with 50 ms sleeps until a condition holds or its
 * deadline passes, and waitFor uses it to await a screen class. signedIn chains these steps
 * through the whole sign-up flow, and screen and view look everything up again on each call.
 */
package org.calladex.messenger2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.chip.ChipGroup;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.google.firebase.provider.FirebaseInitProvider;

import org.calladex.messenger2.net.SocketConnection;
import org.calladex.messenger2.newUI.home.HomeNewFragment;
import org.calladex.messenger2.services.HeartBeatService;
import org.calladex.messenger2.ui.auth.SignUpHomeFragment;
import org.calladex.messenger2.ui.auth.SignUpNameFragment;
import org.calladex.messenger2.ui.auth.SignUpOTPFragment;
import org.calladex.messenger2.ui.auth.SignUpWithEmailFragment;
import org.calladex.messenger2.ui.auth.UserInterestFragment;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part: start the app as the launcher does, and wait on its main looper while its socket
 * replies and timers arrive on other threads.
 */
public final class Ui {

    private Ui() {
    }

    /**
     * The stub server, the manifest's FirebaseInitProvider and the HeartBeatService that MainActivity
     * binds (a device starts and binds them; Robolectric does not), then MainActivity as the
     * launcher starts it.
     */
    public static MainActivity launch() throws Exception {
        // Started first, so it is already running before the provider, service or activity below
        // are created.
        StubServer.start();
        // a new process starts with no screen listening on the app's connection, which this JVM keeps from test to test
        SocketConnection.getInstance().resetOnMessageEventListener();
        SocketConnection.getInstance().resetOnUserStatusEventListener();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "org.calladex.messenger2.firebaseinitprovider");
        // startCommand(0, 1) passes flags 0 and start id 1, so the service is both created and
        // started, not only bound.
        HeartBeatService service = Robolectric.buildService(HeartBeatService.class).create().startCommand(0, 1).get();
        // Any bindService for this component then receives the binder of the service instance
        // built above, so the activity and the test share one HeartBeatService.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), HeartBeatService.class), service.onBind(null));
        // setup() runs create, start, post-create, resume and visible, so the activity is resumed
        // with its views attached when this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** A new user signed up through the app's own screens (e-mail code, name, two interests), on the home feed. */
    public static MainActivity signedIn(String email, String name) throws Exception {
        // Stored before launch so the value is there when MainActivity starts; the waitFor below
        // then expects the sign-up home screen first.
        RuntimeEnvironment.getApplication().getSharedPreferences("onboarding_pref", Context.MODE_PRIVATE)
                .edit().putInt("isDone", 1).commit();
        MainActivity activity = launch();
        waitFor(activity, SignUpHomeFragment.class);
        // The agreement box is ticked here and again on the e-mail screen; each screen has its own
        // view with this id, found in whichever fragment is shown at that moment.
        click(activity, R.id.chkAgree);
        click(activity, R.id.txtSignUpWithEmail);
        waitFor(activity, SignUpWithEmailFragment.class);
        type(activity, R.id.sign_up_email, email);
        click(activity, R.id.chkAgree);
        click(activity, R.id.sign_up_email_next_btn);
        waitFor(activity, SignUpOTPFragment.class);
        String otp = StubServer.lastOtp(email);
        int[] boxes = {R.id.otp_1, R.id.otp_2, R.id.otp_3, R.id.otp_4, R.id.otp_5, R.id.otp_6};
        // One character per box; otp needs at least six characters, or substring throws
        // StringIndexOutOfBoundsException.
        for (int i = 0; i < 6; i++) type(activity, boxes[i], otp.substring(i, i + 1));
        click(activity, R.id.sign_up_otp_next_btn);
        waitFor(activity, SignUpNameFragment.class);
        type(activity, R.id.sign_up_name_txt, name);
        click(activity, R.id.sign_up_name_done_btn);
        waitFor(activity, UserInterestFragment.class);
        ChipGroup chips = view(activity, R.id.user_interest_chip_group);
        // The chips appear only after other work has run, so this polls for at least two before
        // clicking.
        waitUntil("interests", () -> chips.getChildCount() >= 2, 10000);
        chips.getChildAt(0).performClick();
        // Drained so the first click's work has run before index 0 is read again.
        idle();
        chips.getChildAt(0).performClick();
        click(activity, R.id.user_interest_next_btn);
        waitFor(activity, HomeNewFragment.class);
        return activity;
    }

    public static void waitFor(MainActivity activity, Class<?> screen) throws InterruptedException {
        try {
            // Ten-second limit; on timeout the message is rethrown with the screen actually shown
            // and the latest toast text added.
            waitUntil(screen.getSimpleName(), () -> screen.isInstance(screen(activity)), 10000);
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + ", on " + screen(activity) + " (" + ShadowToast.getTextOfLatestToast() + ")");
        }
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T view(MainActivity activity, int id) {
        // T is chosen by the caller, so a wrong type only fails as ClassCastException where the
        // result is used; findViewById gives null for an id not on the current screen, and
        // requireView throws if the fragment has no view.
        return (T) screen(activity).requireView().findViewById(id);
    }

    public static void click(MainActivity activity, int id) {
        // A null from view, for an id the current screen lacks, makes this throw
        // NullPointerException.
        view(activity, id).performClick();
        idle();
    }

    public static void type(MainActivity activity, int id, String text) {
        ((EditText) view(activity, id)).setText(text);
        idle();
    }

    /** The app goes to the background and comes back: the activity pauses and stops, then starts and resumes. */
    public static void background(MainActivity activity) {
        // These Activity methods are not public, so they are called by reflection; the parameter
        // lists must match the signatures of the platform level Robolectric runs, or the call
        // fails at runtime.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "performPause");
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "performStop", ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "test"));
        // A stopped activity goes through restart before resume, the same order the platform
        // follows.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "performRestart", ClassParameter.from(boolean.class, true));
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "performResume", ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "test"));
        idle();
    }

    public static void idle() {
        // Runs the tasks currently due on the main looper; delayed tasks are not advanced.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void waitUntil(String what, BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // Idling before each check lets callbacks that other threads posted to the main looper
            // run first; the check comes before the deadline test, so a condition already true
            // passes even with millis 0. With millis 10000 this makes roughly 200 checks, fewer if
            // each idle takes time.
            idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    /** The screen that the navigation host shows now. */
    public static Fragment screen(MainActivity activity) {
        Fragment host = activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        // The primary navigation fragment of the host's child manager is the fragment for the
        // current destination; a fragment under this id that is not a NavHostFragment throws
        // ClassCastException.
        return ((NavHostFragment) host).getChildFragmentManager().getPrimaryNavigationFragment();
    }

    public static int destination(MainActivity activity) {
        Fragment host = activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        // Gives the id of the current destination, for comparison with the navigation graph's R.id
        // values.
        return ((NavHostFragment) host).getNavController().getCurrentDestination().getId();
    }

    /** The texts of the shown text views under root, in layout order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // A view that is not VISIBLE is skipped together with its whole subtree, so a visible
        // child of a hidden parent is not collected.
        if (v.getVisibility() != View.VISIBLE) return;
        // Buttons and EditTexts are TextViews too, so their text is included; empty texts are left
        // out, and the walk is depth-first, parent before children.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
