package org.calladex.messenger2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.ChipGroup;
import com.google.android.material.tabs.TabLayout;

import org.calladex.messenger2.newUI.ChangeInterestFragment;
import org.calladex.messenger2.newUI.JoinBottomSheetFragment;
import org.calladex.messenger2.newUI.home.tag.TagFragment;
import org.calladex.messenger2.newUI.search.SearchFragment;
import org.calladex.messenger2.newUI.town.TownFragment;
import org.calladex.messenger2.newUI.town_landing.TownLandingFragment;
import org.calladex.messenger2.ui.account.ProfileFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TownTest {

    static MainActivity towns(String email) throws Exception {
        MainActivity a = Ui.signedIn(email, "Tess");
        a.findViewById(R.id.navigation_town).performClick();
        Ui.waitFor(a, TownFragment.class);
        return a;
    }

    /** The row of a list that shows this text, once the list has it. */
    static View row(MainActivity a, int list, String text) throws Exception {
        View[] found = {null};
        Ui.waitUntil(text, () -> {
            ViewGroup rv = Ui.view(a, list);
            for (int i = 0; rv != null && i < rv.getChildCount(); i++) {
                if (Ui.texts(rv.getChildAt(i)).contains(text)) found[0] = rv.getChildAt(i);
            }
            return found[0] != null;
        }, 10000);
        return found[0];
    }

    static MainActivity openTown(String email, String name) throws Exception {
        MainActivity a = towns(email);
        row(a, R.id.town_rv, name).findViewById(R.id.user_details_container).performClick();
        Ui.waitFor(a, TownLandingFragment.class);
        Ui.waitUntil("details", () -> Ui.texts(Ui.screen(a).getView()).contains(name), 10000);
        return a;
    }

    static void tab(MainActivity a, int index) {
        ((TabLayout) Ui.view(a, R.id.town_landing_tabs)).getTabAt(index).select();
        Ui.idle();
    }

    static void toast(String text) throws Exception {
        Ui.waitUntil(text, () -> text.equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    @Test
    public void browseTownsSuggestedByTagMineAndTheToolbarButtons() throws Exception {
        MainActivity a = towns("browse@example.com");
        row(a, R.id.town_rv, "Studio Sessions");
        assertEquals(View.VISIBLE, Ui.view(a, R.id.town_no_my_town_container).getVisibility());
        ChipGroup chips = Ui.view(a, R.id.town_chip_grp);
        Ui.waitUntil("chips", () -> chips.getChildCount() > 1, 10000);
        for (int i = 0; i < chips.getChildCount(); i++) {
            if (Ui.texts(chips.getChildAt(i)).contains("Running")) chips.getChildAt(i).performClick();
        }
        RecyclerView rv = Ui.view(a, R.id.town_rv);
        Ui.waitUntil("Running towns", () -> rv.getAdapter().getItemCount() == 1, 10000);
        row(a, R.id.town_rv, "Riverside Runners");
        Ui.click(a, R.id.create_town_button);
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());
        Ui.click(a, R.id.town_toolbar_search_btn);
        Ui.waitFor(a, SearchFragment.class);
        a.getOnBackPressedDispatcher().onBackPressed();
        Ui.waitFor(a, TownFragment.class);
        Ui.click(a, R.id.town_toolbar_add_btn);
        Ui.waitFor(a, ChangeInterestFragment.class);
    }

    @Test
    public void aNonMemberOnTheChatTabGetsTheJoinSheetAndCancelReturnsToAbout() throws Exception {
        MainActivity a = openTown("gate@example.com", "Riverside Runners");
        assertEquals(3, ((TabLayout) Ui.view(a, R.id.town_landing_tabs)).getTabCount());
        tab(a, 1);
        JoinBottomSheetFragment sheet = (JoinBottomSheetFragment) Ui.screen(a).getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof JoinBottomSheetFragment).findFirst().get();
        assertTrue(Ui.texts(sheet.requireView()).contains("Welcome! Say hi in the chat."));
        sheet.onCancel(sheet.getDialog());
        Ui.idle();
        assertEquals(0, ((TabLayout) Ui.view(a, R.id.town_landing_tabs)).getSelectedTabPosition());
    }

    @Test
    public void joinAFreeTownCountsTheMemberAndListsItUnderMyTowns() throws Exception {
        MainActivity a = openTown("join@example.com", "Green Thumbs");
        assertTrue(Ui.texts(Ui.screen(a).getView()).contains("1 members"));
        Ui.click(a, R.id.town_landing_join_btn);
        toast("You have joined the community.");
        assertTrue(Ui.texts(Ui.screen(a).getView()).contains("2 members"));
        assertEquals(View.GONE, Ui.view(a, R.id.town_landing_join_btn).getVisibility());
        assertTrue(((MyApplication) a.getApplication()).getUser_2().isOnboardingStageComplete("communityJoined"));
        Ui.click(a, R.id.toolbar_back_btn);
        Ui.waitFor(a, TownFragment.class);
        row(a, R.id.town_rv_my, "Green Thumbs");
    }

    @Test
    public void aboutOpensTheWebsiteInvitesAndLeadsToATagAndAMembersProfile() throws Exception {
        MainActivity a = openTown("about@example.com", "Riverside Runners");
        Ui.click(a, R.id.community_landing_about_website);
        assertEquals("http://riverside-runners.example", shadowOf(a).getNextStartedActivity().getDataString());
        Ui.click(a, R.id.about_add_member_container);
        Ui.waitUntil("invite", () -> shadowOf(a).peekNextStartedActivity() != null, 10000);
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Join Riverside Runners on "));
        ((ViewGroup) Ui.view(a, R.id.about_tags_grp)).getChildAt(0).performClick();
        Ui.waitFor(a, TagFragment.class);
        a.getOnBackPressedDispatcher().onBackPressed();
        Ui.waitFor(a, TownLandingFragment.class);
        row(a, R.id.community_landing_about_member_list, "Maya Rivers").findViewById(R.id.about_member_details_container).performClick();
        Ui.waitFor(a, ProfileFragment.class);
    }
}
