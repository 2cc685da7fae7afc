/*
 * Robolectric tests for the Towns tab, a town's landing screen with its three tabs (about, chat,
 * resources), its toolbar menu, the interests screen, and the raise-limit screen reached from the
 * old home drawer. towns signs a user in and opens the Towns tab. openTown also taps a named town
 * and waits for its details, and member joins that town as well. row scrolls a list one position
 * at a time until a row shows a given text. find looks through nested child fragments for sheets
 * such as the join sheet, and tab, menu, option and toast drive and check the screen. oldHome
 * launches the app again with the onboarding flag reset and skips the slides, which leads to the
 * old home screen. Town names, programs and seeded messages come from the stub server's data.
 */
package org.calladex.messenger2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.tabs.TabLayout;

import org.calladex.messenger2.newUI.ChangeInterestFragment;
import org.calladex.messenger2.newUI.JoinBottomSheetFragment;
import org.calladex.messenger2.newUI.home.HomeNewFragment;
import org.calladex.messenger2.newUI.home.tag.TagFragment;
import org.calladex.messenger2.newUI.search.SearchFragment;
import org.calladex.messenger2.newUI.town.TownFragment;
import org.calladex.messenger2.newUI.town_landing.TownLandingFragment;
import org.calladex.messenger2.ui.ProgramFullNewFragment;
import org.calladex.messenger2.ui.WebFragment;
import org.calladex.messenger2.ui.account.ProfileFragment;
import org.calladex.messenger2.ui.chats.ChatDialogFragment;
import org.calladex.messenger2.ui.chats.ChatOptionsBottomSheetDialog;
import org.calladex.messenger2.ui.explore.CustomUrlIntentBottomSheetFragment;
import org.calladex.messenger2.ui.explore.Subscription.SubscriptionFragment;
import org.calladex.messenger2.ui.home.HomeFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

/** Towns, a town's screen and its tabs, its menu, interests and the town limit, from the app's start against the stub. */
@RunWith(RobolectricTestRunner.class)
public class TownTest {

    static MainActivity towns(String email) throws Exception {
        // Every test's user has the same display name, so tests are told apart by e-mail address
        // only.
        MainActivity a = Ui.signedIn(email, "Tess");
        a.findViewById(R.id.navigation_town).performClick();
        Ui.waitFor(a, TownFragment.class);
        return a;
    }

    /** The row of a list that shows this text, once the list has it. */
    static View row(MainActivity a, int list, String text) throws Exception {
        // A one-element array lets the polling lambda hand back the row it found.
        View[] found = {null};
        Ui.waitUntil(text, () -> {
            RecyclerView rv = Ui.view(a, list);
            // Each poll scrolls to each adapter position in turn and runs the looper, so rows
            // beyond the screen get bound. It stops after the first position where some attached
            // child shows the text.
            for (int p = 0; p < rv.getAdapter().getItemCount() && found[0] == null; p++) {
                rv.scrollToPosition(p);
                Ui.idle();
                for (int i = 0; i < rv.getChildCount(); i++) {
                    // The text must equal one of the texts Ui.texts collects from the row. If
                    // several attached children match, the last one checked is kept.
                    if (Ui.texts(rv.getChildAt(i)).contains(text)) found[0] = rv.getChildAt(i);
                }
            }
            return found[0] != null;
        }, 10000);
        return found[0];
    }

    static MainActivity openTown(String email, String name) throws Exception {
        MainActivity a = towns(email);
        // The tap goes to the row's user_details_container, not to the row itself.
        row(a, R.id.town_rv, name).findViewById(R.id.user_details_container).performClick();
        Ui.waitFor(a, TownLandingFragment.class);
        // The landing screen counts as loaded once its view shows the town's name.
        Ui.waitUntil("details", () -> Ui.texts(Ui.screen(a).getView()).contains(name), 10000);
        return a;
    }

    /** A fragment of this class among the screen's children, at any depth. */
    static <T extends Fragment> T find(Fragment parent, Class<T> type) {
        // Each fragment is checked before its own children, depth first. Sheets shown by a screen
        // are found this way because they are its child fragments. Returns null if none matches.
        for (Fragment f : parent.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
            T inner = find(f, type);
            if (inner != null) return inner;
        }
        return null;
    }

    static void tab(MainActivity a, int index) {
        ((TabLayout) Ui.view(a, R.id.town_landing_tabs)).getTabAt(index).select();
        Ui.idle();
    }

    static void toast(String text) throws Exception {
        // showedToast checks every toast shown so far, not only the latest, so an earlier toast
        // with the same text also ends the wait.
        Ui.waitUntil(text, () -> ShadowToast.showedToast(text), 10000);
    }

    @Test
    public void browseTownsSuggestedByTagMineAndTheToolbarButtons() throws Exception {
        MainActivity a = towns("browse@example.com");
        row(a, R.id.town_rv, "Studio Sessions");
        // A new user belongs to no town, so the container for an empty "my towns" list is shown.
        assertEquals(View.VISIBLE, Ui.view(a, R.id.town_no_my_town_container).getVisibility());
        ChipGroup chips = Ui.view(a, R.id.town_chip_grp);
        // More than one chip must be present before the chip named Running is looked for.
        Ui.waitUntil("chips", () -> chips.getChildCount() > 1, 10000);
        for (int i = 0; i < chips.getChildCount(); i++) {
            // Clicks each chip whose texts include "Running".
            if (Ui.texts(chips.getChildAt(i)).contains("Running")) chips.getChildAt(i).performClick();
        }
        RecyclerView rv = Ui.view(a, R.id.town_rv);
        // Filtered by the Running tag, the list holds exactly one town, which the next line checks
        // by name.
        Ui.waitUntil("Running towns", () -> rv.getAdapter().getItemCount() == 1, 10000);
        row(a, R.id.town_rv, "Riverside Runners");
        Ui.click(a, R.id.create_town_button);
        // Creating a town leaves the app through an ACTION_VIEW intent.
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());
        Ui.click(a, R.id.town_toolbar_search_btn);
        Ui.waitFor(a, SearchFragment.class);
    }

    @Test
    public void aNonMemberOnTheChatTabGetsTheJoinSheetAndCancelReturnsToAbout() throws Exception {
        MainActivity a = openTown("gate@example.com", "Riverside Runners");
        // The landing screen has three tabs, and index 1 is the chat tab.
        assertEquals(3, ((TabLayout) Ui.view(a, R.id.town_landing_tabs)).getTabCount());
        tab(a, 1);
        // For a user who has not joined, opening the chat tab shows the join sheet as a child
        // fragment of the screen.
        JoinBottomSheetFragment sheet = find(Ui.screen(a), JoinBottomSheetFragment.class);
        assertTrue(Ui.texts(sheet.requireView()).contains("Welcome! Say hi in the chat."));
        // onCancel is called directly, the path a dismissal of the sheet takes. The tab selection
        // then goes back to index 0.
        sheet.onCancel(sheet.getDialog());
        Ui.idle();
        assertEquals(0, ((TabLayout) Ui.view(a, R.id.town_landing_tabs)).getSelectedTabPosition());
    }

    private static int members(MainActivity a) {
        // The first text of the form "<digits> members" gives the count. For example, "14 members"
        // splits to "14", which gives 14. If no text matches, an AssertionError is thrown.
        for (String t : Ui.texts(Ui.screen(a).getView())) if (t.matches("\\d+ members")) return Integer.parseInt(t.split(" ")[0]);
        throw new AssertionError("no member count");
    }

    @Test
    public void joinAFreeTownCountsTheMemberAndListsItUnderMyTowns() throws Exception {
        MainActivity a = openTown("join@example.com", "Green Thumbs");
        int members = members(a);
        Ui.click(a, R.id.town_landing_join_btn);
        toast("You have joined the community.");
        // Joining raises the member count by one and hides the join button.
        assertEquals(members + 1, members(a));
        assertEquals(View.GONE, Ui.view(a, R.id.town_landing_join_btn).getVisibility());
        // Joining also marks the user's "communityJoined" onboarding stage as complete.
        assertTrue(((MyApplication) a.getApplication()).getUser_2().isOnboardingStageComplete("communityJoined"));
        Ui.click(a, R.id.toolbar_back_btn);
        Ui.waitFor(a, TownFragment.class);
        // Back on Towns, the joined town is listed under town_rv_my.
        row(a, R.id.town_rv_my, "Green Thumbs");
    }

    @Test
    public void aboutOpensTheWebsiteInvitesAndLeadsToATagAndAMembersProfile() throws Exception {
        MainActivity a = openTown("about@example.com", "Riverside Runners");
        Ui.click(a, R.id.community_landing_about_website);
        // The website link opens the town's site through a VIEW intent.
        assertEquals("http://riverside-runners.example", shadowOf(a).getNextStartedActivity().getDataString());
        Ui.click(a, R.id.about_add_member_container);
        // The invite is started after a wait. The started intent wraps the SEND intent in
        // EXTRA_INTENT, which is where the invite text is read.
        Ui.waitUntil("invite", () -> shadowOf(a).peekNextStartedActivity() != null, 10000);
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Join Riverside Runners on "));
        ((ViewGroup) Ui.view(a, R.id.about_tags_grp)).getChildAt(0).performClick();
        Ui.waitFor(a, TagFragment.class);
        // Back from the tag page returns to the town's landing screen.
        a.getOnBackPressedDispatcher().onBackPressed();
        Ui.waitFor(a, TownLandingFragment.class);
        // The member row is tapped through its about_member_details_container, which opens that
        // member's profile.
        row(a, R.id.community_landing_about_member_list, "Maya Rivers").findViewById(R.id.about_member_details_container).performClick();
        Ui.waitFor(a, ProfileFragment.class);
    }

    static MainActivity member(String email, String town) throws Exception {
        MainActivity a = openTown(email, town);
        Ui.click(a, R.id.town_landing_join_btn);
        // Waits for the join toast, so a caller gets the screen after the join is confirmed.
        toast("You have joined the community.");
        return a;
    }

    static void send(MainActivity a, String text) {
        // The input bar's children are addressed by position. 1 is the text field and 2 the send
        // button, while the image test taps 0 to attach.
        ViewGroup input = Ui.view(a, R.id.town_chat_dialog_message_input);
        ((EditText) input.getChildAt(1)).setText(text);
        input.getChildAt(2).performClick();
        Ui.idle();
    }

    /** Long-press a message, then pick an option in the sheet that opens. */
    static void option(MainActivity a, String message, String option) throws Exception {
        // The message row is found by its text. The long press goes to the row's child at index 1.
        View bubble = row(a, R.id.town_messagesList, message);
        ((ViewGroup) bubble).getChildAt(1).performLongClick();
        Ui.idle();
        // The options sheet is a child fragment of the screen, and its list lives in the sheet's
        // dialog.
        ListView list = find(Ui.screen(a), ChatOptionsBottomSheetDialog.class).getDialog().findViewById(R.id.optionsList);
        for (int i = 0; i < list.getCount(); i++) {
            // Each item equal to the option's text is clicked, with a null view and its position
            // used as the id.
            if (option.equals(list.getItemAtPosition(i))) list.performItemClick(null, i, i);
        }
        Ui.idle();
    }

    @Test
    public void townChatSendsTextAndALinkPreviewCopiesDeletesAndReports() throws Exception {
        MainActivity a = member("chat@example.com", "Shutter Club");
        tab(a, 1);
        // The seeded message shows once the chat history has loaded.
        row(a, R.id.town_messagesList, "Saturday photo walk meets at the harbour steps.");
        send(a, "Hello walkers");
        row(a, R.id.town_messagesList, "Hello walkers");
        send(a, "Tips at https://photo.example/golden-hour-tips");
        // The link message's row is found by a single text made of the preview's title, host and
        // URL on separate lines.
        row(a, R.id.town_messagesList, "golden hour tips\nphoto.example\nhttps://photo.example/golden-hour-tips");
        option(a, "Hello walkers", "Copy text");
        // Copy text puts the message in the clipboard's primary clip as its first item.
        assertEquals("Hello walkers", ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        option(a, "Hello walkers", "Delete");
        // Deleting asks for confirmation, and the positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The wait ends once no row of the list shows the deleted text.
        Ui.waitUntil("deleted", () -> !Ui.texts(Ui.view(a, R.id.town_messagesList)).contains("Hello walkers"), 10000);
        option(a, "Saturday photo walk meets at the harbour steps.", "Report spam");
        // Reporting also asks for confirmation, and the positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        toast("Message Reported");
    }

    @Test
    public void aSecondUsersJoinShowsInAMembersTownChatWithoutTheJoinText() throws Exception {
        // A peer joins through the server first. The id is Shutter Club's, the same id the pin
        // test finds in the shortcut it creates for that town.
        new Peer("june@example.com", "June").call("communities", "join_community", "communityId", "65a10000000000000000c003");
        MainActivity a = member("joined@example.com", "Shutter Club");
        tab(a, 1);
        // The other user's join shows as a line in the chat.
        row(a, R.id.town_messagesList, "June joined the town");
        // A member's chat does not show the prompt to join.
        assertFalse(Ui.texts(Ui.screen(a).requireView()).contains("Join Town to view discussion"));
    }

    @Test
    public void townChatUploadsAPickedImageAndSendsIt() throws Exception {
        MainActivity a = member("attach@example.com", "Page Turners");
        tab(a, 1);
        RecyclerView messages = Ui.view(a, R.id.town_messagesList);
        Ui.waitUntil("history", () -> messages.getAdapter().getItemCount() > 0, 10000);
        // Counts the loaded history first, so the new photo message can be told apart by a larger
        // count.
        int before = messages.getAdapter().getItemCount();
        // Storage permissions are granted first, so the attach flow can reach the picker.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ((ViewGroup) Ui.view(a, R.id.town_chat_dialog_message_input)).getChildAt(0).performClick();
        // The attach menu is the latest popup window, and its image button starts the picker.
        shadowOf(a.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.attach_popup_image_btn).performClick();
        Ui.idle();
        // Writes the Base64-decoded bytes to shelf.png in the app's cache directory.
        File png = new File(a.getCacheDir(), "shelf.png");
        Files.write(png.toPath(), Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="));
        // Answers the picker's activity-for-result with RESULT_OK and the file's URI as data, as a
        // picker would.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(png)));
        Ui.waitUntil("photo message", () -> messages.getAdapter().getItemCount() > before, 10000);
        // After scrolling to position 0, the first child is taken as the new message. Its image
        // view is reached by child positions 1 and then 1.
        messages.scrollToPosition(0);
        Ui.idle();
        View image = ((ViewGroup) ((ViewGroup) messages.getChildAt(0)).getChildAt(1)).getChildAt(1);
        assertEquals(View.VISIBLE, image.getVisibility());
    }

    @Test
    public void resourcesListTheProgramsAFreeOneIsJoinedAndItsChatOpens() throws Exception {
        MainActivity a = member("programs@example.com", "Riverside Runners");
        // Tab index 2 holds the town's programs.
        tab(a, 2);
        row(a, R.id.town_live_rv, "Couch to 5K").findViewById(R.id.programContainer).performClick();
        Ui.waitFor(a, ProgramFullNewFragment.class);
        // The call to action reads JOIN FOR FREE for a free program. The test waits for it, since
        // the text is set once the program loads.
        Ui.waitUntil("cta", () -> "JOIN FOR FREE".equals(((TextView) Ui.view(a, R.id.program_full_cta_btn)).getText().toString()), 10000);
        Ui.click(a, R.id.program_full_cta_btn);
        // The join ends in a dialog whose view includes "Success". OK closes it before going back.
        Ui.waitUntil("success", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && Ui.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Success"), 10000);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok_btn).performClick();
        Ui.click(a, R.id.toolbar_back_btn);
        Ui.waitFor(a, TownLandingFragment.class);
        tab(a, 2);
        // After joining, the program row's chat button opens the program's chat.
        row(a, R.id.town_live_rv, "Couch to 5K").findViewById(R.id.btnOpenChat).performClick();
        Ui.waitFor(a, ChatDialogFragment.class);
    }

    @Test
    public void afterAProgramPageBackStillGoesBackOnTheTowns() throws Exception {
        MainActivity a = openTown("program-back@example.com", "Riverside Runners");
        tab(a, 2);
        row(a, R.id.town_live_rv, "Couch to 5K").findViewById(R.id.programContainer).performClick();
        Ui.waitFor(a, ProgramFullNewFragment.class);
        // Each back step is checked in turn: program, town landing, towns, then home through the
        // back dispatcher.
        Ui.click(a, R.id.toolbar_back_btn);
        Ui.waitFor(a, TownLandingFragment.class);
        Ui.click(a, R.id.toolbar_back_btn);
        Ui.waitFor(a, TownFragment.class);
        a.getOnBackPressedDispatcher().onBackPressed();
        Ui.waitFor(a, HomeNewFragment.class);
    }

    @Test
    public void aProgramWithATargetUrlOpensTheBrowserAndJoinsTheTown() throws Exception {
        MainActivity a = openTown("target@example.com", "Campus Study Hall");
        tab(a, 2);
        row(a, R.id.town_live_rv, "Exam Week Planner").findViewById(R.id.programContainer).performClick();
        // A program with a target URL opens it in a browser straight from the row, and the town is
        // joined.
        assertEquals("https://study.example/planner", shadowOf(a).getNextStartedActivity().getDataString());
        toast("You have joined the community.");
    }

    static void menu(MainActivity a, int item) {
        ((Toolbar) Ui.view(a, R.id.town_landing_toolbar)).getMenu().performIdentifierAction(item, 0);
        Ui.idle();
    }

    @Test
    public void addToHomeScreenNeedsLauncherSupportPinsOnceAndTheReceiverConfirms() throws Exception {
        MainActivity a = openTown("pin@example.com", "Shutter Club");
        ShortcutManager shortcuts = a.getSystemService(ShortcutManager.class);
        // With pinning unsupported, the menu item only shows a toast.
        shadowOf(shortcuts).setIsRequestPinShortcutSupported(false);
        menu(a, R.id.menu_community_add_to_home);
        toast("Your device does not support App Shortcuts");
        shadowOf(shortcuts).setIsRequestPinShortcutSupported(true);
        menu(a, R.id.menu_community_add_to_home);
        toast("Shortcut created successfully");
        // The pinned shortcut opens the town's landing screen by its id.
        ShortcutInfo pinned = shortcuts.getPinnedShortcuts().get(0);
        assertEquals("ptapp://communityLanding/65a10000000000000000c003", pinned.getIntent().getDataString());
        // A second request for the same town shows the already-exists toast instead of pinning
        // again.
        menu(a, R.id.menu_community_add_to_home);
        toast("Shortcut already exist for Shutter Club");
    }

    @Test
    public void anAdminInvitesEditsInTheChosenAppAndLeaves() throws Exception {
        MainActivity a = member("coach@example.com", "Riverside Runners");
        menu(a, R.id.menu_community_invite);
        Ui.waitUntil("invite", () -> shadowOf(a).peekNextStartedActivity() != null, 10000);
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Join Riverside Runners on "));
        // A resolver entry for a browser is registered for a VIEW intent on an https URL, so the
        // app-choice sheet has one app to list.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com")), browser);
        menu(a, R.id.menu_community_edit);
        RecyclerView apps = find(Ui.screen(a), CustomUrlIntentBottomSheetFragment.class).getDialog().findViewById(R.id.url_bottom_sheet_list);
        Ui.waitUntil("apps", () -> apps.getChildCount() > 0, 5000);
        // Picking the app sends the edit page to that package.
        apps.getChildAt(0).findViewById(R.id.custom_url_intent_container).performClick();
        Intent edit = shadowOf(a).getNextStartedActivity();
        assertEquals("https://towns.example/community/edit/65a10000000000000000c001", edit.getDataString());
        // The edit intent is aimed at the chosen app's package.
        assertEquals("org.example.browser", edit.getPackage());
        menu(a, R.id.menu_community_leave);
        // In the leave dialog, the negative button is the one that leaves. After it, Towns shows
        // no joined town.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Ui.waitFor(a, TownFragment.class);
        assertEquals(View.VISIBLE, Ui.view(a, R.id.town_no_my_town_container).getVisibility());
    }

    @Test
    public void changeInterestsUnfollowsNeedsTwoAndFollowsTheChosenOnes() throws Exception {
        MainActivity a = towns("interests@example.com");
        Ui.click(a, R.id.town_toolbar_add_btn);
        Ui.waitFor(a, ChangeInterestFragment.class);
        ChipGroup followed = Ui.view(a, R.id.change_interest_selected_chip_grp);
        ChipGroup others = Ui.view(a, R.id.change_interest_chip_group);
        // A new user starts with two followed tags, and other tags are offered to add.
        Ui.waitUntil("tags", () -> followed.getChildCount() == 2 && others.getChildCount() > 0, 10000);
        ((Chip) followed.getChildAt(0)).performCloseIconClick();
        Ui.click(a, R.id.change_interest_next_btn);
        toast("Please select at least 2 tags");
        others.getChildAt(0).performClick();
        Ui.idle();
        // Adding an offered tag brings the followed count back to two, which lets the user go on
        // to home.
        assertEquals(2, followed.getChildCount());
        Ui.click(a, R.id.change_interest_next_btn);
        Ui.waitFor(a, HomeNewFragment.class);
    }

    /** The app started again for a signed-in user whom an update shows the onboarding slides, skipped: the old home screen. */
    static MainActivity oldHome() throws Exception {
        // The onboarding flag is reset with commit, which writes at once, so the launch below
        // reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("onboarding_pref", Context.MODE_PRIVATE).edit().putInt("isDone", 0).commit();
        MainActivity a = Ui.launch();
        // With the flag reset, the launch shows the onboarding slides, and skipping them leads to
        // the old home screen.
        Ui.waitFor(a, OnboardingFragment.class);
        Ui.click(a, R.id.skip_button);
        Ui.waitFor(a, HomeFragment.class);
        return a;
    }

    @Test
    public void aProgramWithATargetUrlOpensItInTheWebPage() throws Exception {
        Ui.signedIn("webpage@example.com", "Wes");
        MainActivity a = oldHome();
        ((TabLayout) Ui.view(a, R.id.home_tabs)).getTabAt(1).select();
        row(a, R.id.home_program_recycler_view, "Exam Week Planner").findViewById(R.id.programContainer).performClick();
        Ui.waitFor(a, ProgramFullNewFragment.class);
        // The call to action is enabled only once the program has loaded, so the test waits for
        // that before tapping it.
        Ui.waitUntil("cta", () -> Ui.view(a, R.id.program_full_cta_btn).isEnabled(), 10000);
        Ui.click(a, R.id.program_full_cta_btn);
        Ui.waitFor(a, WebFragment.class);
        // The web page receives the target URL as its "url" argument.
        assertEquals("https://study.example/planner", Ui.screen(a).requireArguments().getString("url"));
    }

    @Test
    public void raiseTheTownLimitFromTheOldHomeDrawerInvitesCopiesAndOpensTheUpgradePage() throws Exception {
        Ui.signedIn("limit@example.com", "Lim");
        MainActivity a = oldHome();
        a.findViewById(R.id.drawer_follow_button).performClick();
        Ui.waitFor(a, IncreaseTownLimitFragment.class);
        // The copy button is enabled only once the invite link has arrived, so the test waits for
        // that.
        Ui.waitUntil("link", () -> Ui.view(a, R.id.increase_limit_copy_to_clipboard).isEnabled(), 10000);
        String link = ((TextView) Ui.view(a, R.id.increase_limit_sharing_content)).getText().toString();
        assertTrue(link.startsWith("Join me on "));
        Ui.click(a, R.id.increase_limit_invite_cta);
        // The started intent wraps the SEND intent in EXTRA_INTENT, and that intent's text is the
        // shown link.
        assertEquals(link, shadowOf(a).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
        Ui.click(a, R.id.increase_limit_copy_to_clipboard);
        assertEquals(link, ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        Ui.click(a, R.id.increase_limit_upgrade_txt);
        Ui.waitFor(a, WebFragment.class);
        // The upgrade link opens the web page with a fixed URL.
        assertEquals("https://app.example/rzp-upgrade.html", Ui.screen(a).requireArguments().getString("url"));
    }

    @Test
    public void leavingTheRaiseLimitScreenBeforeItsLinkArrives() throws Exception {
        Ui.signedIn("limit-left@example.com", "Lea");
        MainActivity a = oldHome();
        FragmentManager screens = Ui.screen(a).getParentFragmentManager();
        a.findViewById(R.id.drawer_follow_button).performClick();
        // Pending transactions are run at once, so the raise-limit screen is on top before it is
        // popped.
        screens.executePendingTransactions();
        assertTrue(Ui.screen(a) instanceof IncreaseTownLimitFragment);
        a.navController.popBackStack();
        // Popping the back stack the same way returns to the old home screen while the link
        // request is still outstanding.
        screens.executePendingTransactions();
        Thread.sleep(1000); // the link's answer comes in after the screen is gone
        Ui.idle();
        // After the late answer is handled, the old home screen is still showing.
        assertTrue(Ui.screen(a) instanceof HomeFragment);
    }

    @Test
    public void theJoinSheetJoinsAFreeTownAndLeavesTheChatTabOpen() throws Exception {
        MainActivity a = openTown("sheet@example.com", "Riverside Runners");
        tab(a, 1);
        JoinBottomSheetFragment sheet = find(Ui.screen(a), JoinBottomSheetFragment.class);
        // The join sheet's own button joins the free town.
        sheet.requireView().findViewById(R.id.join_btn).performClick();
        toast("You have joined the community.");
        Ui.waitUntil("sheet closed", () -> !sheet.isAdded(), 10000);
        // After the join, the sheet is removed while the chat tab stays selected, with the message
        // input shown.
        assertEquals(1, ((TabLayout) Ui.view(a, R.id.town_landing_tabs)).getSelectedTabPosition());
        assertEquals(View.VISIBLE, Ui.view(a, R.id.town_chat_dialog_message_input).getVisibility());
    }

    @Test
    public void theJoinSheetOfAPaidTownLeadsToItsPlans() throws Exception {
        MainActivity a = openTown("sheetpaid@example.com", "Studio Sessions");
        tab(a, 1);
        // For a paid town, the join button leads to the town's subscription plans instead of
        // joining.
        find(Ui.screen(a), JoinBottomSheetFragment.class).requireView().findViewById(R.id.join_btn).performClick();
        Ui.idle();
        Ui.waitFor(a, SubscriptionFragment.class);
    }
}
