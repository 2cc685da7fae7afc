/*
 * Drives the onboarding flow of MainActivity under Robolectric: the intro slides, then the name
 * and photo screen, the interest picker and the suggested towns. Each test starts the app through
 * the Ui and LoginTest helpers, acts on views by id, and then either waits for the destination
 * fragment or checks the user held by MyApplication. The slide tests read the integer "isDone" in
 * the "onboarding_pref" shared preferences. It stays 0 while the slides are showing and becomes 1
 * once they are left by Next or Skip. The interest tests sign in with LoginTest.viaGoogle and then
 * read the interest screen's views directly.
 */
package org.calladex.messenger2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import org.calladex.messenger2.models.User;
import org.calladex.messenger2.newUI.home.HomeNewFragment;
import org.calladex.messenger2.ui.auth.JoinGroupFragment;
import org.calladex.messenger2.ui.auth.SignUpHomeFragment;
import org.calladex.messenger2.ui.auth.SignUpNameFragment;
import org.calladex.messenger2.ui.auth.UserInterestFragment;
import org.calladex.messenger2.ui.home.HomeFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.util.Base64;

/** The onboarding slides, then the name and photo, interests and suggested towns of a new user. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    /**
     * Image bytes served by the content resolver as the content of the photo that the gallery pick
     * returns in the name and photo test.
     */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");

    /**
     * Slides are indexed from 0, so two taps of Next reach index 2, whose page holds the last
     * slide's text. A third tap leaves the slides for sign-up.
     */
    @Test
    public void nextThroughTheSlidesEndsThemAndOpensLogin() throws Exception {
        MainActivity activity = slides();
        ViewPager pager = Ui.view(activity, R.id.onboarding_pager);
        Ui.click(activity, R.id.next_button);
        Ui.click(activity, R.id.next_button);
        assertEquals(2, pager.getCurrentItem());
        assertTrue(Ui.texts(pager).contains("Showcase your work. Get noticed"));
        // The flag is still unwritten here, and getInt's default of 0 stands for "not done".
        assertEquals(0, onboardingFlag());
        Ui.click(activity, R.id.next_button);
        Ui.waitFor(activity, SignUpHomeFragment.class);
        assertEquals(1, onboardingFlag());
    }

    /**
     * One Next puts the pager on page 1. Moving back to page 0 shows that Skip is disabled there,
     * and page 1 shows it enabled again.
     */
    @Test
    public void skipEndsTheSlidesAndIsOffOnlyBackOnTheFirst() throws Exception {
        MainActivity activity = slides();
        ViewPager pager = Ui.view(activity, R.id.onboarding_pager);
        Ui.click(activity, R.id.next_button);
        // Each setCurrentItem is followed by Ui.idle so that the page-change work queued on the
        // main looper runs before the button's state is read.
        pager.setCurrentItem(0);
        Ui.idle();
        assertFalse(Ui.view(activity, R.id.skip_button).isEnabled());
        pager.setCurrentItem(1);
        Ui.idle();
        assertTrue(Ui.view(activity, R.id.skip_button).isEnabled());
        Ui.click(activity, R.id.skip_button);
        Ui.waitFor(activity, SignUpHomeFragment.class);
        assertEquals(1, onboardingFlag());
    }

    /**
     * A Google sign-in leaves a signed-in session. The onboarding flag is then reset so the next
     * launch shows the slides again, and Skip must now lead to HomeFragment rather than to
     * sign-up.
     */
    @Test
    public void signedInUserSkipsToTheHomeTabs() throws Exception {
        MainActivity first = LoginTest.viaGoogle("sam@example.com", "g-2004");
        first.finish();
        // commit writes synchronously, so the value is stored before slides() launches a new
        // activity that reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("onboarding_pref", Context.MODE_PRIVATE).edit().putInt("isDone", 0).commit();
        MainActivity activity = slides();
        Ui.click(activity, R.id.skip_button);
        Ui.waitFor(activity, HomeFragment.class);
    }

    /**
     * With no name typed, Done is refused through an error on the name field. A photo is then
     * picked and saved before the name is given, so the two saves are checked separately.
     */
    @Test
    public void nameAndPhotoAreSavedThenInterestsAreAsked() throws Exception {
        MainActivity activity = LoginTest.codeScreen("nora@example.com");
        LoginTest.typeCode(activity, StubServer.lastOtp("nora@example.com"));
        Ui.click(activity, R.id.sign_up_otp_next_btn);
        Ui.waitFor(activity, SignUpNameFragment.class);
        Ui.click(activity, R.id.sign_up_name_done_btn);
        assertEquals("Please type your name", ((EditText) Ui.view(activity, R.id.sign_up_name_txt)).getError().toString());

        // The read permission is granted before the tap, and the next started activity is then
        // expected to be an ACTION_PICK intent.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Ui.click(activity, R.id.signup_profile_image);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri photo = Uri.parse("content://org.calladex.test.gallery/nora.png");
        // registerInputStream makes the content Uri readable, returning the PNG bytes, when the
        // app opens the picked photo.
        shadowOf(activity.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(PNG));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        MyApplication app = (MyApplication) activity.getApplication();
        // A non-empty profile picture id on the app's user is taken as the sign that the photo was
        // saved. The wait allows up to 10 seconds.
        Ui.waitUntil("photo saved", () -> app.getUser_2().getProfilePicId().length() > 0, 10000);

        Ui.type(activity, R.id.sign_up_name_txt, "Nora");
        Ui.click(activity, R.id.sign_up_name_done_btn);
        Ui.waitFor(activity, UserInterestFragment.class);
        assertEquals("Nora", app.getUser_2().getFirstName());
        assertTrue(app.getUser_2().isOnboardingStageComplete("nameFilled"));
    }

    /**
     * Searching "Bak" with the IME search action narrows the chip group to exactly ["Baking"].
     * Choosing it brings in related chips, which must include "Cooking". The selected group keeps
     * the order of selection.
     */
    @Test
    public void searchedAndRelatedInterestsAreFollowedThenHomeOpens() throws Exception {
        MainActivity activity = LoginTest.viaGoogle("ivy@example.com", "g-2001");
        ChipGroup chips = Ui.view(activity, R.id.user_interest_chip_group);
        Ui.waitUntil("featured", () -> chips.getChildCount() > 0, 10000);
        EditText search = Ui.view(activity, R.id.user_interest_search);
        search.setText("Bak");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The wait compares the whole list, so any extra chip left from the featured set keeps it
        // waiting until the timeout.
        Ui.waitUntil("search", () -> Ui.texts(chips).equals(java.util.List.of("Baking")), 10000);
        chips.getChildAt(0).performClick();
        Ui.waitUntil("related", () -> Ui.texts(chips).contains("Cooking"), 10000);
        chip(chips, "Cooking").performClick();
        Ui.idle();
        assertEquals(java.util.List.of("Baking", "Cooking"), Ui.texts(Ui.view(activity, R.id.user_interest_selected_chip_grp)));
        Ui.click(activity, R.id.user_interest_next_btn);
        Ui.waitFor(activity, HomeNewFragment.class);
        assertTrue(((MyApplication) activity.getApplication()).getUser_2().isOnboardingStageComplete("userInterest"));
    }

    /**
     * After sign-up, home has no previous back stack entry, so back has nowhere to go and finishes
     * the activity.
     */
    @Test
    public void afterSignUpHomeIsTheOnlyScreenAndBackLeavesTheApp() throws Exception {
        MainActivity activity = Ui.signedIn("only-home@example.com", "Olly");
        assertNull(activity.navController.getPreviousBackStackEntry());
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * Next is refused twice with the same toast: first with no tags selected, and again after two
     * are selected and one is removed by its close icon.
     */
    @Test
    public void fewerThanTwoInterestsAreRefused() throws Exception {
        MainActivity activity = LoginTest.viaGoogle("otto@example.com", "g-2002");
        ChipGroup chips = Ui.view(activity, R.id.user_interest_chip_group);
        ChipGroup selected = Ui.view(activity, R.id.user_interest_selected_chip_grp);
        Ui.waitUntil("featured", () -> chips.getChildCount() >= 2, 10000);
        Ui.click(activity, R.id.user_interest_next_btn);
        assertEquals("Please select at least 2 tags", ShadowToast.getTextOfLatestToast());
        chips.getChildAt(0).performClick();
        Ui.idle();
        // The chip at index 0 is clicked a second time, and the selected group must then hold two
        // chips.
        chips.getChildAt(0).performClick();
        Ui.idle();
        assertEquals(2, selected.getChildCount());
        ((Chip) selected.getChildAt(0)).performCloseIconClick();
        Ui.idle();
        // The toast is reset so that the second check cannot pass on the first refusal's toast,
        // which has the same text.
        ShadowToast.reset();
        Ui.click(activity, R.id.user_interest_next_btn);
        assertEquals("Please select at least 2 tags", ShadowToast.getTextOfLatestToast());
        assertTrue(Ui.screen(activity) instanceof UserInterestFragment);
    }

    /** No action leads to the suggested towns; the graph has them. */
    @Test
    public void chosenSuggestedTownsAreJoinedThenHomeOpens() throws Exception {
        MainActivity activity = LoginTest.viaGoogle("jo@example.com", "g-2003");
        NavHostFragment.findNavController(Ui.screen(activity)).navigate(R.id.navigation_join_grp);
        Ui.waitFor(activity, JoinGroupFragment.class);
        RecyclerView list = Ui.view(activity, R.id.join_grp_rv);
        Ui.waitUntil("towns", () -> list.getChildCount() >= 2, 10000);
        // The first row's subtitle must read "by", two words, a "|" and then anything, for example
        // "by Ann Lee | 12 members".
        assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.join_grp_subtitle)).getText().toString().matches("by \\S+ \\S+ \\| .*"));
        list.getChildAt(0).performClick();
        list.getChildAt(1).performClick();
        Ui.click(activity, R.id.join_grp_done_btn);
        Ui.waitFor(activity, HomeNewFragment.class);
        User user = ((MyApplication) activity.getApplication()).getUser_2();
        assertTrue(user.isOnboardingStageComplete("joinGroup"));
    }

    /**
     * Launches the app and returns only once OnboardingFragment is shown, which is what a fresh
     * launch with the flag at 0 is expected to display.
     */
    private static MainActivity slides() throws Exception {
        MainActivity activity = Ui.launch();
        Ui.waitFor(activity, OnboardingFragment.class);
        return activity;
    }

    /**
     * Reads the flag straight from the preferences, giving 0 when the key was never written.
     */
    private static int onboardingFlag() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("onboarding_pref", Context.MODE_PRIVATE).getInt("isDone", 0);
    }

    /**
     * Finds a chip by its text through contentEquals, because Chip text is a CharSequence. When no
     * chip matches it throws an AssertionError naming the text, which fails the test.
     */
    private static Chip chip(ChipGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (text.contentEquals(((Chip) group.getChildAt(i)).getText())) return (Chip) group.getChildAt(i);
        }
        throw new AssertionError("no chip " + text);
    }
}
