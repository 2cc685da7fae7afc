/*
 * Checks that launching MainActivity uses splashFragment as the graph's start destination and that
 * a "downloaded" event with idsite 2 reaches the stub's tracker endpoint.
 */
package org.calladex.messenger2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The first start of an install opens the splash and reports the install to the tracker that Constants names. */
    @Test
    public void theStartOpensTheSplashAndIsReportedToTheTracker() throws Exception {
        MainActivity activity = Ui.launch();
        assertEquals(R.id.splashFragment, activity.navController.getGraph().getStartDestination());
        Ui.waitUntil("tracked start", () -> {
            // The endpoint's whole body is read in one piece because the \A delimiter matches only
            // at the input's start.
            try (Scanner in = new Scanner(new URL(System.getProperty("calladex.api.base") + "/_stub/matomo").openStream())) {
                String hits = in.useDelimiter("\\A").next();
                return hits.contains("\"e_a\":\"downloaded\"") && hits.contains("\"idsite\":\"2\"");
            } catch (Exception e) {
                // A failed read is treated the same as hits not there yet.
                return false;
            }
        }, 10000);
    }
}
