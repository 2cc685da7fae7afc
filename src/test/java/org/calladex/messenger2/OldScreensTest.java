/*
 * Robolectric tests that drive a signed-in MainActivity through the older home, explore, town
 * landing, create-post, university-join, programs and trail screens, asserting on views, toasts
 * and dialogs. Each test builds its starting point from the helpers at the end: oldHome, then
 * explore, then openTown or join, with createPostAfterJoining chaining all three. The helpers read
 * the current tab page through pageFragment and locate rows by their exact text with find and tap.
 * Toasts and the latest dialog are global Robolectric state that later waits read, so join clears
 * the toast after each join.
 */
package org.calladex.messenger2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;

import org.calladex.messenger2.config.Constants;
import org.calladex.messenger2.net.SocketConnection;
import org.calladex.messenger2.ui.chats.ChatsFragment;
import org.calladex.messenger2.ui.explore.CreatePostFragment;
import org.calladex.messenger2.ui.explore.Subscription.SubscriptionFragment;
import org.calladex.messenger2.ui.explore.community.CommunityLandingFragment;
import org.calladex.messenger2.ui.explore.community.trail.TrailFullFragment;
import org.calladex.messenger2.ui.explore.community.trail.TrailMapFragment;
import org.calladex.messenger2.ui.explore.community.trail.TrailPlayFragment;
import org.calladex.messenger2.ui.explore.newExplore.ExploreNewFragment;
import org.calladex.messenger2.ui.explore.newExplore.SuggestedCommunities.JoinUniversity.JoinUniversityFragment;
import org.calladex.messenger2.ui.home.HomeFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;

import jp.wasabeef.richeditor.RichEditor;

/** The older home, explore, town landing and create-post screens, reached from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class OldScreensTest {

    /**
     * Each search is followed by a tab selection, and each wait checks both a matching entry and a
     * missing non-matching one.
     */
    @Test
    public void exploreFromTheEmptyChatsListOpensOnSuggestedTownsAndItsTabsSearch() throws Exception {
        MainActivity a = Ui.signedIn("explore1@example.com", "Grace Explorer");
        ((BottomNavigationView) a.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_chats);
        Ui.waitFor(a, ChatsFragment.class);
        // isShown is false until the button and all its ancestors are visible, so this waits for
        // the chats list to settle on its empty state.
        Ui.waitUntil("empty chats", () -> Ui.view(a, R.id.btnGoToExplore).isShown(), 10000);
        Ui.click(a, R.id.btnGoToExplore);
        Ui.waitFor(a, ExploreNewFragment.class);
        ViewPager pager = Ui.view(a, R.id.explore_new_pager);
        // The shown page is checked through the adapter's title for the current index, not by the
        // index itself.
        assertEquals("Suggested", pager.getAdapter().getPageTitle(pager.getCurrentItem()));
        waitText(a, "Riverside Runners");
        search(a, "Riverside");
        tab(a, R.id.explore_new_tabs, 0);
        // The absent "Green Thumbs" proves the list was filtered, not just the unfiltered
        // suggestions still on screen.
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
        // Tab 4 lists the user's towns; with none joined it shows a "To explore" link instead.
        Ui.waitUntil("no towns yet", () -> find(page(a), "To explore") != null, 10000);
        find(page(a), "To explore").performClick();
        Ui.idle();
        // The link moves the pager to index 5, the suggested tab that openTown also selects.
        assertEquals(5, ((ViewPager) Ui.view(a, R.id.explore_new_pager)).getCurrentItem());
        join(a, "Green Thumbs");
        tab(a, R.id.explore_new_tabs, 4);
        Ui.waitUntil("my towns", () -> find(page(a), "Green Thumbs") != null, 10000);
    }

    @Test
    public void aSecondTownOnTheOldLandingShowsItsOwnChatNotTheLastOnes() throws Exception {
        MainActivity a = oldHome("landing2@example.com");
        explore(a);
        join(a, "Green Thumbs");
        openTown(a, "Page Turners");
        tab(a, R.id.community_tabs, 1);
        // Waiting on one more socket reply, queued behind the chat tab's requests, lets those
        // earlier replies arrive before the assertions below.
        HomeFeedTest.call(a, SocketConnection.getInstance()::getVersionDetails); // answered after the chat tab's own requests
        Ui.idle();
        assertEquals("Join Town to view discussion", ((TextView) Ui.view(a, R.id.town_chat_no_data_txt)).getText().toString());
        // The message list stays hidden, so no chat from "Green Thumbs", the town joined before,
        // is shown for the unjoined town.
        assertEquals(View.GONE, Ui.view(a, R.id.town_messagesList).getVisibility());
    }

    @Test
    public void atTheTownLimitJoiningOpensTheIncreaseLimitScreenAndUniversityGroupsAreNotAdded() throws Exception {
        MainActivity a = oldHome("limit1@example.com");
        explore(a);
        // Four joins fill the limit named in the toast below; each join returns to explore for the
        // next.
        for (String town : new String[] {"Green Thumbs", "Page Turners", "Riverside Runners", "Shutter Club"}) join(a, town);
        openTown(a, "Campus Study Hall");
        Ui.click(a, R.id.community_landing_join_btn);
        Ui.waitFor(a, IncreaseTownLimitFragment.class);
        assertEquals("You can join up to 4 towns. Invite friends to raise your limit.", ShadowToast.getTextOfLatestToast());
        // The invite button is enabled only once the invite link has loaded, and the link then
        // appears in the sharing text.
        Ui.waitUntil("invite link", () -> Ui.view(a, R.id.increase_limit_invite_cta).isEnabled(), 10000);
        assertTrue(((TextView) Ui.view(a, R.id.increase_limit_sharing_content)).getText().toString().startsWith("Join me on Messenger: " + Constants.PAPERTOWN_WEB_URL + "/l/"));
        // Two back presses leave the limit screen and then the landing.
        a.onBackPressed();
        a.onBackPressed();
        Ui.waitFor(a, ExploreNewFragment.class);
        tab(a, R.id.explore_new_tabs, 5);
        waitText(a, "Join your university groups");
        find(page(a), "Join your university groups").performClick();
        Ui.waitFor(a, JoinUniversityFragment.class);
        // This is the number that joins successfully in the university test, so the refusal here
        // follows from the four towns already joined.
        Ui.type(a, R.id.join_phone_edit_txt, "5550100");
        Ui.click(a, R.id.join_proceed_btn);
        // The dialog lives in its own window, so its decor view is searched rather than the
        // activity's views.
        Ui.waitUntil("not added", () -> ShadowDialog.getLatestDialog() != null && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Oops!") != null, 10000);
        assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), a.getString(R.string.join_university_error_message)));
    }

    @Test
    public void theOldCreatePostPostsTheRichEditorsTextToAJoinedTownShownInTheOldFeedAndExplore() throws Exception {
        MainActivity a = createPostAfterJoining("post1@example.com", "Campus Study Hall");
        Ui.click(a, R.id.create_post_toolbar_post_btn);
        // Posting before any text is typed is refused with a toast and stays on the screen.
        assertEquals("Post Text Cannot be empty", ShadowToast.getTextOfLatestToast());
        Ui.waitUntil("joined towns", () -> find(Ui.view(a, R.id.choose_topic_recycler_view), "Campus Study Hall") != null, 10000);
        tap(Ui.view(a, R.id.choose_topic_recycler_view), "Campus Study Hall", R.id.topic_item_container);
        assertEquals("Posting in Campus Study Hall", ((TextView) Ui.view(a, R.id.community_name_txt)).getText().toString());
        RichEditor editor = Ui.view(a, R.id.md_editor);
        // Robolectric loads no page into the editor, so its finished-page callback is called by
        // hand to let the editor run script commands.
        WebViewClient page = shadowOf(editor).getWebViewClient();
        page.onPageFinished(editor, "file:///android_asset/editor.html");
        Ui.click(a, R.id.action_bold);
        assertEquals("javascript:RE.setBold();", shadowOf(editor).getLastEvaluatedJavascript());
        Ui.type(a, R.id.create_post_txt, "Tomatoes on the balcony");
        // The editor reports its content through a re-callback URL. URLEncoder turns spaces into
        // "+", which are swapped for "%20", so "Tomatoes on" is sent as "Tomatoes%20on" and "<b>"
        // as "%3Cb%3E".
        page.shouldOverrideUrlLoading(editor, "re-callback://" + URLEncoder.encode("Tomatoes on the <b>balcony</b>", "UTF-8").replace("+", "%20"));
        // The preview shows the editor's HTML as received, tags included.
        assertEquals("Tomatoes on the <b>balcony</b>", ((TextView) Ui.view(a, R.id.create_post_txt_preview)).getText().toString());
        Ui.click(a, R.id.create_post_toolbar_post_btn);
        Ui.waitFor(a, CommunityLandingFragment.class);
        waitText(a, "Campus Study Hall");
        // Two back presses leave the town landing and the create-post screen.
        a.onBackPressed();
        a.onBackPressed();
        Ui.waitFor(a, HomeFragment.class);
        Ui.waitUntil("post in feed", () -> find(page(a), "Tomatoes on the balcony") != null, 10000);
        // The card opens the create-post screen again, and its explore button leads to explore,
        // where tab 1 lists the new post.
        tap(page(a), "What do you want to share today?", R.id.learn_today_card_view);
        Ui.waitFor(a, CreatePostFragment.class);
        Ui.click(a, R.id.create_post_explore_cta);
        Ui.waitFor(a, ExploreNewFragment.class);
        tab(a, R.id.explore_new_tabs, 1);
        Ui.waitUntil("post in explore", () -> find(page(a), "Tomatoes on the balcony") != null, 10000);
    }

    @Test
    public void aPostTaggedToATownPageShowsInThatPagesTabOfTheTownOpenedFromTheFeed() throws Exception {
        MainActivity a = createPostAfterJoining("page1@example.com", "Riverside Runners");
        // This opens the chooser of joined towns.
        Ui.view(a, R.id.communityDetailsContainer).performClick();
        Ui.waitUntil("joined towns", () -> find(Ui.view(a, R.id.choose_topic_recycler_view), "Riverside Runners") != null, 10000);
        tap(Ui.view(a, R.id.choose_topic_recycler_view), "Riverside Runners", R.id.topic_item_container);
        Ui.type(a, R.id.create_post_txt, "New loop by the weir");
        ((RichEditor) Ui.view(a, R.id.md_editor)).setHtml("New loop by the weir");
        Ui.click(a, R.id.create_post_toolbar_post_btn);
        Ui.waitFor(a, CommunityLandingFragment.class);
        a.onBackPressed();
        a.onBackPressed();
        Ui.waitFor(a, HomeFragment.class);
        waitText(a, "New loop by the weir");
        // The post's options button opens a sheet hosted by the feed page fragment; the item at
        // position 1 opens the tagging dialog.
        Ui.view(a, R.id.feed_option_btn).performClick();
        Ui.idle();
        ListView options = sheet(pageFragment(a)).requireView().findViewById(R.id.optionsList);
        options.performItemClick(null, 1, 1);
        Ui.idle();
        // The dialog is captured once so the waits below keep reading it even if a later dialog
        // opens.
        Dialog tags = ShadowDialog.getLatestDialog();
        Ui.waitUntil("town pages", () -> find(tags.findViewById(R.id.dialog_post_tag_recycler_view), "General") != null, 10000);
        find(tags.findViewById(R.id.dialog_post_tag_recycler_view), "General").performClick();
        tags.findViewById(R.id.dialog_post_tag_tag_post_btn).performClick();
        Ui.waitUntil("tagged", () -> "Post tagged".equals(ShadowToast.getTextOfLatestToast()), 10000);
        page(a).findViewById(R.id.feed_community_name).performClick();
        Ui.waitFor(a, CommunityLandingFragment.class);
        // The landing reaches six tabs once the town's pages have loaded.
        Ui.waitUntil("page tabs", () -> ((TabLayout) Ui.view(a, R.id.community_tabs)).getTabCount() == 6, 10000);
        tab(a, R.id.community_tabs, 0);
        Ui.waitUntil("about the town", () -> find(page(a), "We meet on weekend mornings for group runs and share routes, plans and race news.") != null, 10000);
        tab(a, R.id.community_tabs, 3);
        // Tab 3 is the "General" page the post was tagged to; tab 4 must not show it.
        Ui.waitUntil("General's post", () -> find(page(a), "New loop by the weir") != null, 10000);
        tab(a, R.id.community_tabs, 4);
        Ui.waitUntil("Routes is empty", () -> page(a) != null && find(page(a), "New loop by the weir") == null, 10000);
    }

    @Test
    public void joinUniversityGroupsRefusesAShortNumberThenJoinsTheUniversityTown() throws Exception {
        MainActivity a = oldHome("uni1@example.com");
        explore(a);
        tab(a, R.id.explore_new_tabs, 5);
        waitText(a, "Join your university groups");
        find(page(a), "Join your university groups").performClick();
        Ui.waitFor(a, JoinUniversityFragment.class);
        // A two-digit number is refused with a toast, and the button reads "Proceed" again so the
        // form can be retried.
        Ui.type(a, R.id.join_phone_edit_txt, "12");
        Ui.click(a, R.id.join_proceed_btn);
        Ui.waitUntil("refused", () -> "Failed to join university groups".equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertEquals("Proceed", ((TextView) Ui.view(a, R.id.join_proceed_btn)).getText().toString());
        Ui.type(a, R.id.join_phone_edit_txt, "5550100");
        Ui.click(a, R.id.join_proceed_btn);
        // Success shows a dialog whose OK button returns to explore.
        Ui.waitUntil("joined", () -> ShadowDialog.getLatestDialog() != null && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Success!") != null, 10000);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok_btn).performClick();
        Ui.waitFor(a, ExploreNewFragment.class);
        tab(a, R.id.explore_new_tabs, 4);
        Ui.waitUntil("university town joined", () -> find(page(a), "Campus Study Hall") != null, 10000);
        tab(a, R.id.explore_new_tabs, 5);
        Ui.waitUntil("suggested", () -> find(page(a), "Green Thumbs") != null, 10000);
        // Once the university town is joined, the suggested tab drops its university card.
        assertNull(find(page(a), "Join your university groups"));
    }

    @Test
    public void theOldHomeProgramsTabListsProgramsWhoseTownOpensOnItsPaidJoinGate() throws Exception {
        MainActivity a = oldHome("programs1@example.com");
        tab(a, R.id.home_tabs, 1);
        Ui.waitUntil("programs", () -> find(page(a), "Songwriting Workshop") != null && find(page(a), "Street Photography Walk") != null, 10000);
        // tap climbs from the "Studio Sessions" text to the program's town name view, whose click
        // opens that town's landing.
        tap(page(a), "Studio Sessions", R.id.program_community_name);
        Ui.waitFor(a, CommunityLandingFragment.class);
        // A paid town's join area reads "Become a member", and its join button leads to the
        // subscription screen.
        Ui.waitUntil("paid town", () -> find(Ui.view(a, R.id.community_landing_join_container), "Become a member") != null, 10000);
        Ui.click(a, R.id.community_landing_join_btn);
        Ui.waitFor(a, SubscriptionFragment.class);
    }

    /** Nothing in the app opens the trail map (a mock); its graph destination is opened as the app's controller would. */
    @Test
    public void theTrailMapOpensAStepWhoseReadButtonPlaysItsPages() throws Exception {
        MainActivity a = Ui.signedIn("trail1@example.com", "Trail Walker");
        // The trail map is opened through the navigation controller by its destination id.
        a.navController.navigate(R.id.navigation_trail_map);
        Ui.waitFor(a, TrailMapFragment.class);
        // The second step plays two pages with no video card; the first step, below, plays one
        // page with the card shown.
        Ui.click(a, R.id.pipe_layout2);
        Ui.waitFor(a, TrailFullFragment.class);
        Ui.click(a, R.id.trail_full_read_btn);
        Ui.waitFor(a, TrailPlayFragment.class);
        ViewPager pages = Ui.view(a, R.id.trail_play_view_pager);
        assertEquals(2, pages.getAdapter().getCount());
        waitText(a, "Page 1/2");
        assertEquals(View.GONE, Ui.view(a, R.id.trail_yt_player_card).getVisibility());
        // Two back presses leave the play screen and then the step screen.
        a.onBackPressed();
        a.onBackPressed();
        Ui.waitFor(a, TrailMapFragment.class);
        Ui.click(a, R.id.pipe_layout1);
        Ui.waitFor(a, TrailFullFragment.class);
        Ui.click(a, R.id.trail_full_read_btn);
        Ui.waitFor(a, TrailPlayFragment.class);
        waitText(a, "Page 1/1");
        assertEquals(View.VISIBLE, Ui.view(a, R.id.trail_yt_player_card).getVisibility());
    }

    // ---------------------------------------------------------------- helpers

    /** Signed in, then started again through the onboarding slides, whose Skip leads a signed-in user to the old home. */
    static MainActivity oldHome(String email) throws Exception {
        // The activity from signedIn is not used; the one that reaches the old home is returned.
        Ui.signedIn(email, "Old Timer");
        return TownTest.oldHome();
    }

    /** The old home feed's explore button, shown while the user has joined no town. */
    static void explore(MainActivity a) throws Exception {
        // Callers must come here before joining any town, since the button is shown only while
        // none is joined.
        Ui.waitUntil("explore button", () -> Ui.view(a, R.id.btnGoToExplore).isShown(), 10000);
        Ui.click(a, R.id.btnGoToExplore);
        Ui.waitFor(a, ExploreNewFragment.class);
    }

    /** On the old home of a new user who joined the town from explore: the feed's card opens the old create-post screen. */
    static MainActivity createPostAfterJoining(String email, String town) throws Exception {
        MainActivity a = oldHome(email);
        explore(a);
        join(a, town);
        // Back from explore returns to the old home, whose feed now shows the create-post card.
        a.onBackPressed();
        Ui.waitFor(a, HomeFragment.class);
        waitText(a, "What do you want to share today?");
        tap(page(a), "What do you want to share today?", R.id.learn_today_card_view);
        Ui.waitFor(a, CreatePostFragment.class);
        return a;
    }

    /** From explore's suggested tab: open the town, join it on the old landing, come back. */
    static void join(MainActivity a, String town) throws Exception {
        openTown(a, town);
        Ui.click(a, R.id.community_landing_join_btn);
        // The exact toast text marks the join as done.
        Ui.waitUntil("joined " + town, () -> "You have joined the community.".equals(ShadowToast.getTextOfLatestToast()), 10000);
        // getTextOfLatestToast keeps the last toast until reset, so without this the next join's
        // wait would match this join's toast at once.
        ShadowToast.reset();
        // Back from the landing returns to explore.
        a.onBackPressed();
        Ui.waitFor(a, ExploreNewFragment.class);
    }

    static void openTown(MainActivity a, String town) throws Exception {
        // Selecting the suggested tab first lets this start from any explore tab.
        tab(a, R.id.explore_new_tabs, 5);
        waitText(a, town);
        tap(page(a), town, R.id.user_details_container);
        Ui.waitFor(a, CommunityLandingFragment.class);
        // The join area being shown is the point at which join can click its button.
        Ui.waitUntil("landing of " + town, () -> Ui.view(a, R.id.community_landing_join_container).isShown(), 10000);
    }

    static void search(MainActivity a, String query) {
        EditText field = Ui.view(a, R.id.explore_new_search_txt);
        field.setText(query);
        // The search action is sent straight to the field, as the keyboard's search key would;
        // idling then runs the work it queued.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Ui.idle();
    }

    static void tab(MainActivity a, int tabs, int index) {
        ((TabLayout) Ui.view(a, tabs)).getTabAt(index).select();
        Ui.idle();
    }

    /** The tab page that the screen shows: its pagers resume only the page shown. */
    static Fragment pageFragment(MainActivity a) {
        // The first resumed child with a view is returned. Dialog fragments are skipped so an open
        // sheet is not taken for the page, and AssertionError is thrown when nothing matches.
        for (Fragment f : Ui.screen(a).getChildFragmentManager().getFragments()) {
            if (f.isResumed() && f.getView() != null && !(f instanceof DialogFragment)) return f;
        }
        throw new AssertionError("no page shown");
    }

    static View page(MainActivity a) {
        return pageFragment(a).requireView();
    }

    static DialogFragment sheet(Fragment host) {
        // Only the host's own child fragments are searched, so the feed's options sheet is found
        // through the page fragment, not the screen.
        for (Fragment f : host.getChildFragmentManager().getFragments()) {
            if (f instanceof DialogFragment) return (DialogFragment) f;
        }
        throw new AssertionError("no sheet shown");
    }

    static void waitText(MainActivity a, String text) throws InterruptedException {
        // The whole screen's view is searched, not just the current tab page.
        Ui.waitUntil(text, () -> find(Ui.screen(a).requireView(), text) != null, 10000);
    }

    /** A shown text view with exactly this text. */
    static TextView find(View v, String text) {
        // isShown fails when this view or any ancestor is not visible, so a hidden subtree is
        // skipped whole.
        if (!v.isShown()) return null;
        // Matching is exact, so "Riverside" does not match "Riverside Runners".
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return (TextView) v;
        if (v instanceof ViewGroup) {
            // The search is depth-first in child order, and the first match is returned.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks the row (the ancestor with this id) that shows the text. */
    static void tap(View root, String text, int row) {
        // The text must be found and the row id must be on it or an ancestor; otherwise the climb
        // hits null or a parent that is not a View and throws.
        View v = find(root, text);
        while (v.getId() != row) v = (View) v.getParent();
        v.performClick();
        Ui.idle();
    }
}
