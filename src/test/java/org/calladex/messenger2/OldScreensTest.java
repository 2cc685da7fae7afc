package org.calladex.messenger2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;

import org.calladex.messenger2.ui.chats.ChatsFragment;
import org.calladex.messenger2.ui.explore.community.CommunityLandingFragment;
import org.calladex.messenger2.ui.explore.newExplore.ExploreNewFragment;
import org.calladex.messenger2.ui.home.HomeFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The older home, explore, town landing and create-post screens, reached from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class OldScreensTest {

    @Test
    public void exploreFromTheEmptyChatsListOpensOnSuggestedTownsAndItsTabsSearch() throws Exception {
        MainActivity a = Ui.signedIn("explore1@example.com", "Grace Explorer");
        ((BottomNavigationView) a.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_chats);
        Ui.waitFor(a, ChatsFragment.class);
        Ui.waitUntil("empty chats", () -> Ui.view(a, R.id.btnGoToExplore).isShown(), 10000);
        Ui.click(a, R.id.btnGoToExplore);
        Ui.waitFor(a, ExploreNewFragment.class);
        ViewPager pager = Ui.view(a, R.id.explore_new_pager);
        assertEquals("Suggested", pager.getAdapter().getPageTitle(pager.getCurrentItem()));
        waitText(a, "Riverside Runners");
        search(a, "Riverside");
        tab(a, R.id.explore_new_tabs, 0);
        Ui.waitUntil("towns found", () -> find(page(a), "Riverside Runners") != null && find(page(a), "Green Thumbs") == null, 10000);
        assertNotNull(find(page(a), "Running"));
        search(a, "5K");
        tab(a, R.id.explore_new_tabs, 2);
        Ui.waitUntil("programs found", () -> find(page(a), "Couch to 5K") != null && find(page(a), "Songwriting Workshop") == null, 10000);
        search(a, "Grace Explorer");
        tab(a, R.id.explore_new_tabs, 3);
        Ui.waitUntil("people found", () -> find(page(a), "Grace Explorer") != null, 10000);
    }

    @Test
    public void myCommunitiesStartEmptyAndListATownJoinedOnTheOldLanding() throws Exception {
        MainActivity a = oldHome("explore2@example.com");
        explore(a);
        tab(a, R.id.explore_new_tabs, 4);
        Ui.waitUntil("no towns yet", () -> find(page(a), "To explore") != null, 10000);
        find(page(a), "To explore").performClick();
        Ui.idle();
        assertEquals(5, ((ViewPager) Ui.view(a, R.id.explore_new_pager)).getCurrentItem());
        join(a, "Green Thumbs");
        tab(a, R.id.explore_new_tabs, 4);
        Ui.waitUntil("my towns", () -> find(page(a), "Green Thumbs") != null, 10000);
    }

    @Test
    public void joiningPastTheTownLimitOpensTheIncreaseLimitScreen() throws Exception {
        MainActivity a = oldHome("limit1@example.com");
        explore(a);
        for (String town : new String[] {"Green Thumbs", "Page Turners", "Riverside Runners", "Shutter Club"}) join(a, town);
        openTown(a, "Campus Study Hall");
        Ui.click(a, R.id.community_landing_join_btn);
        Ui.waitFor(a, IncreaseTownLimitFragment.class);
        assertEquals("You can join up to 4 towns. Invite friends to raise your limit.", ShadowToast.getTextOfLatestToast());
    }

    // ---------------------------------------------------------------- helpers

    /** Signed in, then started again through the onboarding slides, whose Skip leads a signed-in user to the old home. */
    static MainActivity oldHome(String email) throws Exception {
        Ui.signedIn(email, "Old Timer");
        RuntimeEnvironment.getApplication().getSharedPreferences("onboarding_pref", Context.MODE_PRIVATE).edit().putInt("isDone", 0).commit();
        MainActivity a = Ui.launch();
        Ui.waitFor(a, OnboardingFragment.class);
        Ui.click(a, R.id.skip_button);
        Ui.waitFor(a, HomeFragment.class);
        return a;
    }

    /** The old home feed's explore button, shown while the user has joined no town. */
    static void explore(MainActivity a) throws Exception {
        Ui.waitUntil("explore button", () -> Ui.view(a, R.id.btnGoToExplore).isShown(), 10000);
        Ui.click(a, R.id.btnGoToExplore);
        Ui.waitFor(a, ExploreNewFragment.class);
    }

    /** From explore's suggested tab: open the town, join it on the old landing, come back. */
    static void join(MainActivity a, String town) throws Exception {
        openTown(a, town);
        Ui.click(a, R.id.community_landing_join_btn);
        Ui.waitUntil("joined " + town, () -> "You have joined the community.".equals(ShadowToast.getTextOfLatestToast()), 10000);
        ShadowToast.reset();
        a.onBackPressed();
        Ui.waitFor(a, ExploreNewFragment.class);
    }

    static void openTown(MainActivity a, String town) throws Exception {
        tab(a, R.id.explore_new_tabs, 5);
        waitText(a, town);
        tap(page(a), town, R.id.user_details_container);
        Ui.waitFor(a, CommunityLandingFragment.class);
        Ui.waitUntil("landing of " + town, () -> Ui.view(a, R.id.community_landing_join_container).isShown(), 10000);
    }

    static void search(MainActivity a, String query) {
        EditText field = Ui.view(a, R.id.explore_new_search_txt);
        field.setText(query);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Ui.idle();
    }

    static void tab(MainActivity a, int tabs, int index) {
        ((TabLayout) Ui.view(a, tabs)).getTabAt(index).select();
        Ui.idle();
    }

    /** The tab page that the screen shows: its pagers resume only the page shown. */
    static View page(MainActivity a) {
        for (Fragment f : Ui.screen(a).getChildFragmentManager().getFragments()) {
            if (f.isResumed() && f.getView() != null) return f.getView();
        }
        throw new AssertionError("no page shown");
    }

    static void waitText(MainActivity a, String text) throws InterruptedException {
        Ui.waitUntil(text, () -> find(Ui.screen(a).requireView(), text) != null, 10000);
    }

    /** A shown text view with exactly this text. */
    static TextView find(View v, String text) {
        if (!v.isShown()) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks the row (the ancestor with this id) that shows the text. */
    static void tap(View root, String text, int row) {
        View v = find(root, text);
        while (v.getId() != row) v = (View) v.getParent();
        v.performClick();
        Ui.idle();
    }
}
