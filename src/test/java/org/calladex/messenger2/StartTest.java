package org.calladex.messenger2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.test.platform.app.InstrumentationRegistry;

import org.calladex.messenger2.newUI.home.HomeNewFragment;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What the app does at start for a signed-in user: restore the saved sign-in, and ask whether an update exists. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void savedSignInIsRestoredAndTheSplashOpensHome() throws Exception {
        MainActivity first = Ui.signedIn("rita@example.com", "Rita");
        MyApplication app = (MyApplication) first.getApplication();
        String id = app.getUser_2().getId();
        first.finish();
        // The process ends: memory is gone, the saved sign-in stays; the next start reads it back.
        app.setUser(null);
        app.setUserSession(null);
        app.onCreate();
        MainActivity activity = Ui.launch();
        Ui.waitFor(activity, HomeNewFragment.class);
        assertEquals(id, app.getUser_2().getId());
    }

    @Test
    public void updateBannerShowsOnlyForANewerVersionAndOpensTheStore() throws Exception {
        MainActivity activity = Ui.signedIn("uma@example.com", "Uma");
        MainViewModel model = new ViewModelProvider(activity).get(MainViewModel.class);
        // Back in front, the app asks again, now with the session.
        Instrumentation host = InstrumentationRegistry.getInstrumentation();
        host.callActivityOnPause(activity);
        host.callActivityOnResume(activity);
        Ui.waitUntil("version details", () -> model.getVersionInfo().getValue() != null, 10000);
        View banner = activity.findViewById(R.id.updateAvailableContainer);
        assertEquals(1823, model.getVersionInfo().getValue().getInt("android"));
        assertEquals(View.GONE, banner.getVisibility());

        model.setVersionInfo(new JSONObject().put("android", 1824));
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("New update available", ((TextView) activity.findViewById(R.id.txtUpdateText)).getText().toString());
        activity.findViewById(R.id.btnUpdateNow).performClick();
        assertEquals("market://details?id=org.calladex.messenger2", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
