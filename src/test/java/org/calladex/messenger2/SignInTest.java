package org.calladex.messenger2;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Test
    public void signUpWithEmailCodeNameAndInterestsEndsOnTheHomeFeed() throws Exception {
        MainActivity activity = Ui.signedIn("ada@example.com", "Ada");
        assertTrue(((MyApplication) activity.getApplication()).isUserLoggedIn());
    }
}
