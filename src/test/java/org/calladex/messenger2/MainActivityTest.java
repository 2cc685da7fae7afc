package org.calladex.messenger2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.calladex.messenger2.ui.auth.SignUpHomeFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void firstStartShowsTheOnboardingSlides() throws Exception {
        MainActivity activity = Ui.launch();
        assertEquals(R.id.splashFragment, activity.navController.getGraph().getStartDestination());
        Ui.waitUntil("onboarding", () -> Ui.screen(activity) instanceof OnboardingFragment, 5000);
        assertTrue(Ui.texts(Ui.screen(activity).getView()).contains("Skip"));
    }

    @Test
    public void onboardingDoneShowsTheLoginScreen() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("onboarding_pref", Context.MODE_PRIVATE)
                .edit().putInt("isDone", 1).commit();
        MainActivity activity = Ui.launch();
        Ui.waitUntil("login", () -> Ui.screen(activity) instanceof SignUpHomeFragment, 5000);
    }

    @Test
    public void theStartIsReportedToTheTracker() throws Exception {
        Ui.launch();
        Ui.waitUntil("tracked start", () -> {
            try (Scanner in = new Scanner(new URL(System.getProperty("calladex.api.base") + "/_stub/matomo").openStream())) {
                String hits = in.useDelimiter("\\A").next();
                return hits.contains("\"action_name\":\"Splash Screen\"") && hits.contains("\"idsite\":\"2\"");
            } catch (Exception e) {
                return false;
            }
        }, 10000);
    }
}
