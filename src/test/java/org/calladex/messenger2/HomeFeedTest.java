/*
 * Robolectric tests of the home feed: each test signs in its own user, creates posts on a live
 * backend, refreshes the feed and checks which rows, screens, intents, toasts or dialogs appear.
 * Posts and link previews are created with SocketConnection calls. Files go as hand-built
 * multipart uploads to the base URL in the system property calladex.api.base. Helpers drive the
 * UI: refresh fires the SwipeRefreshLayout listener, row scrolls an adapter position into view and
 * returns its holder, and child finds sheets among the current screen's child fragments. Many
 * assertions depend on fixed row positions: the header at 0, newest post at 1, a town card at 4
 * and a tag card at 11.
 */
package org.calladex.messenger2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.request.SingleRequest;
import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import org.calladex.messenger2.config.Constants;
import org.calladex.messenger2.models.Community;
import org.calladex.messenger2.models.HomeFeed;
import org.calladex.messenger2.models.Post;
import org.calladex.messenger2.net.SocketConnection;
import org.calladex.messenger2.net.SocketResponseHandler;
import org.calladex.messenger2.newUI.PostOptionBottomSheet;
import org.calladex.messenger2.newUI.create_post.CreatePostNewFragment;
import org.calladex.messenger2.newUI.home.HomeNewFeedAdapter;
import org.calladex.messenger2.newUI.home.HomeNewFragment;
import org.calladex.messenger2.newUI.home.HomeNewViewModel;
import org.calladex.messenger2.ui.CustomShareSheetFragment;
import org.calladex.messenger2.ui.account.AccountFragment;
import org.calladex.messenger2.ui.auth.SignUpHomeFragment;
import org.calladex.messenger2.ui.notifications.NotificationsFragment;
import org.calladex.messenger2.utils.AppUtils;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class HomeFeedTest {

    /**
     * Tag id given to every post made through post(); it is also the seventh entry of ALL_TAGS
     * (suffix character '7').
     */
    static final String MUSIC = "65a100000000000000000a07";
    /**
     * Media id attached to photo posts as is, without any upload.
     */
    static final String SEED_PHOTO = "5ffc81d69ccdfd30ee909e02";
    /**
     * Ten tag ids filled by the static block below, used when a post must carry every tag.
     */
    static final List<String> ALL_TAGS = new ArrayList<>();

    static {
        // Appends each character of "123456789a" to a shared prefix, so the ids end in 01 … 09 and
        // then 0a.
        for (char c : "123456789a".toCharArray()) ALL_TAGS.add("65a100000000000000000a0" + c);
    }

    /** A socket request through the app's SocketConnection as the signed-in user; its reply. */
    static JSONObject call(MainActivity a, Consumer<SocketResponseHandler> request) throws Exception {
        // One-element array so the anonymous handler can hand the reply back to this method; only
        // onSuccess fills it.
        JSONObject[] out = {null};
        request.accept(new SocketResponseHandler(a) {
            @Override
            public void onSuccess() {
                // The base handler runs first so its own success handling still happens before the
                // reply is stored.
                super.onSuccess();
                out[0] = getResponse();
            }
        });
        // Blocks the test for up to 10000 ms until onSuccess has stored a reply.
        Ui.waitUntil("reply", () -> out[0] != null, 10000);
        return out[0];
    }

    /** A post in the Music tag, with the media object if one is given; its id. */
    static String post(MainActivity a, String text, String mediaId) throws Exception {
        // Creates a "text" post with an empty second field and the single MUSIC tag; an empty
        // mediaId gives a plain text post. The id is read from the reply's post._id.
        return call(a, h -> SocketConnection.getInstance().createPost(text, "", "text", mediaId, Collections.singletonList(MUSIC), h))
                .getJSONObject("post").getString("_id");
    }

    /**
     * Asks the server for the page data of a URL and returns the resulting media object's id, so
     * it can be attached to a post like an upload.
     */
    static String link(MainActivity a, String url) throws Exception {
        return call(a, h -> SocketConnection.getInstance().getLinkOgData(url, h)).getJSONObject("mediaObject").getString("_id");
    }

    /** A file sent to the stub's /media_objects as the app's upload does; the media object's id. */
    static String upload(String name, byte[] data) throws Exception {
        // Posts directly to the media endpoint over HTTP rather than through the socket, reading
        // the base URL from a system property.
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("calladex.api.base") + "/media_objects").openConnection();
        c.setDoOutput(true);
        // The boundary "xx" declared here must match the delimiters written below, or the server
        // cannot split the body.
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=xx");
        try (OutputStream o = c.getOutputStream()) {
            // Writes one part named "file" with the given filename, then a blank line separating
            // its headers from the raw bytes.
            o.write(("--xx\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name + "\"\r\n\r\n").getBytes());
            o.write(data);
            // Closing delimiter "--xx--" ends the multipart body; closing the stream finishes the
            // request body.
            o.write("\r\n--xx--\r\n".getBytes());
        }
        // Reading the input stream makes the request run; HttpURLConnection throws an IOException
        // here on an error status. The id comes from mediaObject._id.
        return new JSONObject(new String(c.getInputStream().readAllBytes())).getJSONObject("mediaObject").getString("_id");
    }

    static RecyclerView feed(MainActivity a) {
        return Ui.view(a, R.id.home_new_feed_rv);
    }

    /** Pull to refresh, as the swipe gesture ends; waits until the feed has answered. */
    static void refresh(MainActivity a) throws Exception {
        SwipeRefreshLayout swipe = Ui.view(a, R.id.home_new_swipe_refresh);
        // SwipeRefreshLayout keeps its listener in the private field mListener, so reflection
        // reaches it and calls onRefresh exactly as the end of a swipe would.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(swipe)).onRefresh();
        // Returns once the layout is no longer refreshing, which relies on the listener's code
        // turning the indicator off when the feed arrives.
        Ui.waitUntil("feed", () -> !swipe.isRefreshing(), 10000);
    }

    /** The holder shown at an adapter position, scrolled into view. */
    @SuppressWarnings("unchecked")
    static <T extends RecyclerView.ViewHolder> T row(MainActivity a, int position) {
        // Scrolling, then idling so the layout pass runs, is what makes a holder exist for
        // positions that were off screen. Without the idle, findViewHolderForAdapterPosition can
        // return null.
        RecyclerView rv = feed(a);
        rv.scrollToPosition(position);
        Ui.idle();
        // Unchecked cast to the caller's holder type; a row of a different type fails with
        // ClassCastException where the result is assigned.
        return (T) rv.findViewHolderForAdapterPosition(position);
    }

    static int upvoteIcon(MainActivity a) {
        // Always reads row 1, the newest post just under the header, which the reaction test
        // assumes is a text post.
        HomeNewFeedAdapter.TextFeedViewHolder h = row(a, 1);
        // The shadow reports which drawable resource the icon was inflated from, so the filled and
        // outline upvote icons can be told apart.
        return shadowOf(h.imgUpvote.getDrawable()).getCreatedFromResId();
    }

    static String score(MainActivity a) {
        HomeNewFeedAdapter.TextFeedViewHolder h = row(a, 1);
        // A hidden count is returned as "", so the test can wait for the state where no reaction
        // is left.
        return h.txtLikeCount.getVisibility() == View.VISIBLE ? h.txtLikeCount.getText().toString() : "";
    }

    static void tap(MainActivity a, int position, int id) {
        // Finds the view by id only inside that row, then idles so any work posted by the click
        // handler runs before the test goes on.
        row(a, position).itemView.findViewById(id).performClick();
        Ui.idle();
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T child(MainActivity a, Class<T> type) throws Exception {
        // Array slot so the polling lambda can return the fragment it found.
        Fragment[] out = {null};
        Ui.waitUntil(type.getSimpleName(), () -> {
            // Scans the current screen's child fragments on every poll and keeps the last instance
            // of the type.
            for (Fragment f : Ui.screen(a).getChildFragmentManager().getFragments()) if (type.isInstance(f)) out[0] = f;
            // Also waits for the fragment's view to exist, since callers call requireView on the
            // result right away.
            return out[0] != null && out[0].getView() != null;
        }, 5000);
        return (T) out[0];
    }

    /** Picks an entry of the post options sheet of the post at this position. */
    static void option(MainActivity a, int position, String label) throws Exception {
        // Opens the row's options sheet and waits, via child, until its list is laid out.
        tap(a, position, R.id.feed_option_btn);
        ListView list = child(a, PostOptionBottomSheet.class).requireView().findViewById(R.id.optionsList);
        for (int i = 0; i < list.getCount(); i++) {
            // Clicks every entry whose text equals the label; getChildAt(i) is the view for
            // position i only while the list shows its first entry at the top.
            if (label.equals(list.getItemAtPosition(i))) list.performItemClick(list.getChildAt(i), i, i);
        }
        Ui.idle();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static void back(MainActivity a) throws Exception {
        // Leaves the current screen, then waits for the home screen and for the feed to hold more
        // than its header row.
        a.navController.popBackStack();
        Ui.waitFor(a, HomeNewFragment.class);
        Ui.waitUntil("feed", () -> feed(a).getAdapter().getItemCount() > 1, 10000);
    }

    static CustomShareSheetFragment share(MainActivity a, int position) throws Exception {
        // Taps the row's share icon and returns the share sheet once its view exists.
        tap(a, position, R.id.feed_share_img);
        return child(a, CustomShareSheetFragment.class);
    }

    /** Taps an app of the share sheet's grid. */
    static void shareTo(CustomShareSheetFragment sheet, String app) throws Exception {
        RecyclerView apps = sheet.requireView().findViewById(R.id.share_sheet_rv);
        // Waits until the grid holds eight app tiles, so that every tile is laid out before the
        // labels are compared.
        Ui.waitUntil("apps", () -> apps.getChildCount() == 8, 5000);
        for (int i = 0; i < apps.getChildCount(); i++) {
            View item = apps.getChildAt(i);
            // Compares each tile's title text with the app name and clicks the tile's container
            // for every match.
            if (app.equals(((TextView) item.findViewById(R.id.custom_url_intent_title)).getText().toString())) {
                item.findViewById(R.id.custom_url_intent_container).performClick();
            }
        }
        Ui.idle();
    }

    static String sharerText(CustomShareSheetFragment sheet, String postText) {
        // The sheet shows the post text, a newline, then the extra share text. For "pass it on\nX"
        // this asserts the prefix and returns "X".
        String shown = ((TextView) sheet.requireView().findViewById(R.id.share_txt)).getText().toString();
        assertTrue(shown.startsWith(postText + "\n"));
        return shown.substring(postText.length() + 1);
    }

    static Intent started(MainActivity a) throws Exception {
        Intent[] out = {null};
        // getNextStartedActivity removes the intent it returns, so each call yields the next
        // activity the app started.
        Ui.waitUntil("share intent", () -> (out[0] = shadowOf(a).getNextStartedActivity()) != null, 10000);
        return out[0];
    }

    /**
     * Ten posts are made oldest first and the feed lists them newest first. So row 1 is the
     * YouTube link and row 12 is "text 0". The town card sits at 4, after three posts, and the tag
     * card at 11, after the ninth post.
     */
    @Test
    public void feedShowsEachPostTypeWithTheTownCardBeforeTheFourthPostAndTheTagCardBeforeTheTenth() throws Exception {
        MainActivity a = Ui.signedIn("feed-types@example.com", "Tia");
        for (int i = 0; i < 4; i++) post(a, "text " + i, "");
        post(a, "a document", upload("notes.pdf", "%PDF-1.4 notes".getBytes()));
        post(a, "an audio", upload("song.mp3", "ID3 song".getBytes()));
        post(a, "a video", upload("clip.mp4", "\0\0\0\u0018ftypmp42 clip".getBytes()));
        post(a, "a photo", SEED_PHOTO);
        post(a, "a link", link(a, "https://example.org/garden-notes"));
        post(a, "a video link", link(a, "https://www.youtube.com/watch?v=dQw4w9WgXcQ"));
        refresh(a);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i <= 12; i++) shown.add(row(a, i).getClass().getSimpleName());
        assertEquals(Arrays.asList("FeedHeaderViewHolder", "YTEmbedFeedViewHolder", "LinkFeedViewHolder", "ImageFeedViewHolder",
                "TownViewHolder", "VideoFeedViewHolder", "AudioFeedViewHolder", "DocumentFeedViewHolder", "TextFeedViewHolder",
                "TextFeedViewHolder", "TextFeedViewHolder", "TagViewHolder", "TextFeedViewHolder"), shown);
    }

    /**
     * 41 posts give a first page of 23 rows: the header, the two cards and 20 posts. Touching row
     * 22 loads the next page, whose rows must contain neither card type.
     */
    @Test
    public void scrollingToTheEndAppendsTheNextPageWithoutCardsAndPullToRefreshStartsAgain() throws Exception {
        MainActivity a = Ui.signedIn("feed-pages@example.com", "Pia");
        for (int i = 0; i < 41; i++) post(a, "page post " + i, "");
        refresh(a);
        RecyclerView.Adapter<?> adapter = feed(a).getAdapter();
        assertEquals(23, adapter.getItemCount());
        row(a, 22);
        Ui.waitUntil("page 2", () -> adapter.getItemCount() > 23, 10000);
        for (int i = 23; i < adapter.getItemCount(); i++) {
            int type = adapter.getItemViewType(i);
            assertTrue(type != HomeNewFeedAdapter.FEED_TYPE_TOWN_RV && type != HomeNewFeedAdapter.FEED_TYPE_TAG);
        }
        // Back from the background, the next scroll asks for page 3, not page 2 again.
        int shown = adapter.getItemCount();
        Ui.background(a);
        // After the activity goes to the background and returns, scrolling to the last row must
        // load a page that adds rows not shown before.
        row(a, shown - 1);
        Ui.waitUntil("page 3", () -> adapter.getItemCount() > shown, 10000);
        Set<String> ids = new HashSet<>();
        // Every post id in the view model's list must be new to the set; the post text is the
        // failure message, which names any repeat.
        for (HomeFeed f : new ViewModelProvider(Ui.screen(a)).get(HomeNewViewModel.class).getHomeFeedList().getValue())
            if (f.getPost() != null) assertTrue(f.getPost().getPostText(), ids.add(f.getPost().getId()));
        // A refresh discards the appended pages, leaving the same 23 rows as the first load.
        refresh(a);
        assertEquals(23, adapter.getItemCount());
    }

    /**
     * Like shows "1" with the filled icon and primary colour. Dislike switches to "-1" and
     * restores the outline icon. A second like on a liked post removes the reaction, which hides
     * the count. The server must then count zero likes and dislikes together.
     */
    @Test
    public void likeDislikeAndUndoKeepOneReactionAndTheScore() throws Exception {
        MainActivity a = Ui.signedIn("feed-react@example.com", "Rae");
        String id = post(a, "react to me", "");
        refresh(a);
        tap(a, 1, R.id.feed_img_upvote);
        Ui.waitUntil("like", () -> score(a).equals("1"), 10000);
        assertEquals(R.drawable.ic_upvote_filled, upvoteIcon(a));
        assertEquals(a.getColor(R.color.colorPrimary), ((HomeNewFeedAdapter.TextFeedViewHolder) row(a, 1)).txtLikeCount.getCurrentTextColor());
        tap(a, 1, R.id.feed_img_downvote);
        Ui.waitUntil("dislike", () -> score(a).equals("-1"), 10000);
        assertEquals(R.drawable.ic_upvote, upvoteIcon(a));
        tap(a, 1, R.id.feed_img_upvote);
        Ui.waitUntil("like again", () -> score(a).equals("1"), 10000);
        tap(a, 1, R.id.feed_img_upvote);
        Ui.waitUntil("undone", () -> score(a).isEmpty(), 10000);
        JSONObject counts = call(a, h -> SocketConnection.getInstance().getPostByID(id, h)).getJSONObject("post").getJSONObject("reactionCounts");
        assertEquals(0, counts.getInt("like") + counts.getInt("dislike"));
    }

    /**
     * The card opens the post screen with that post as its "post" argument. The comment icon opens
     * it with autoFocus set. Back presses must then bring the home screen back, even after a trip
     * to the notifications tab.
     */
    @Test
    public void aPostAndItsCommentsOpenThePostScreen() throws Exception {
        MainActivity a = Ui.signedIn("feed-open@example.com", "Ola");
        String id = post(a, "open me", "");
        refresh(a);
        tap(a, 1, R.id.feed_item_base_card);
        assertEquals(R.id.navigation_post, Ui.destination(a));
        assertEquals(id, ((Post) Ui.screen(a).requireArguments().getSerializable("post")).getId());
        back(a);
        tap(a, 1, R.id.feed_comment_img);
        assertEquals(R.id.navigation_post, Ui.destination(a));
        assertTrue(Ui.screen(a).requireArguments().getBoolean("autoFocus"));
        a.getOnBackPressedDispatcher().onBackPressed();
        Ui.waitFor(a, HomeNewFragment.class);
        ((BottomNavigationView) a.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_notification);
        Ui.waitFor(a, NotificationsFragment.class);
        a.getOnBackPressedDispatcher().onBackPressed(); // the post screens' back callbacks went with them
        Ui.waitFor(a, HomeNewFragment.class);
    }

    /**
     * Copy text puts the post text on the clipboard and shows "Copied". Delete asks for
     * confirmation; accepting it shows the success toast, and the adapter count drops by exactly
     * one.
     */
    @Test
    public void ownPostOptionsCopyTheTextAndDeleteAfterConfirmation() throws Exception {
        MainActivity a = Ui.signedIn("feed-own@example.com", "Owen");
        post(a, "mine to delete", "");
        refresh(a);
        option(a, 1, "Copy text");
        assertEquals("Copied", toast());
        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("mine to delete", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        int shown = feed(a).getAdapter().getItemCount();
        option(a, 1, "Delete");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Confirm Post Deletion", shadowOf(confirm).getTitle().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.waitUntil("deleted", () -> "Post deleted successfully".equals(toast()), 10000);
        assertEquals(shown - 1, feed(a).getAdapter().getItemCount());
    }

    /**
     * User Ben posts with all ten tags from ALL_TAGS, then logs out through the account screen.
     * Ria then signs in and reports row 1 as spam, which must be Ben's post. The wait ends when a
     * different dialog replaces the confirmation, and that dialog must be titled "Success".
     */
    @Test
    public void anotherUsersPostIsReportedAfterConfirmation() throws Exception {
        MainActivity b = Ui.signedIn("feed-author@example.com", "Ben");
        call(b, h -> SocketConnection.getInstance().createPost("report me", "", "text", "", ALL_TAGS, h));
        shadowOf(b).clickMenuItem(R.id.home_new_profile_item);
        Ui.waitFor(b, AccountFragment.class);
        Ui.click(b, R.id.btnLogout);
        Ui.waitFor(b, SignUpHomeFragment.class);
        MainActivity a = Ui.signedIn("feed-reporter@example.com", "Ria");
        Ui.waitUntil("feed", () -> feed(a).getAdapter().getItemCount() > 1, 10000);
        option(a, 1, "Report spam");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Report Post", shadowOf(confirm).getTitle().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.waitUntil("success", () -> ShadowAlertDialog.getLatestAlertDialog() != confirm, 10000);
        assertEquals("Success", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    /**
     * Ten posts put the suggested tags card at row 11. Clicking its first chip must make that
     * chip's title appear, quoted, in the user's tags (page 1, 20 per page).
     */
    @Test
    public void aChipOfTheSuggestedTagsCardFollowsThatTag() throws Exception {
        MainActivity a = Ui.signedIn("feed-tagcard@example.com", "Tad");
        for (int i = 0; i < 10; i++) post(a, "tag card " + i, "");
        refresh(a);
        ChipGroup chips = row(a, 11).itemView.findViewById(R.id.feed_item_chip_grp);
        Chip chip = (Chip) chips.getChildAt(0);
        String title = chip.getText().toString();
        chip.performClick();
        Ui.waitUntil("followed", () -> {
            try {
                // call throws checked exceptions, which the polling lambda cannot declare, so
                // failures are rethrown as AssertionError.
                return call(a, h -> SocketConnection.getInstance().getUserTags("", 1, 20, h)).toString().contains("\"" + title + "\"");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 10000);
    }

    /**
     * Four posts put the suggested towns card at row 4. Its first town opens the town landing
     * screen with a "community" argument of the same name, and see all opens the towns
     * destination.
     */
    @Test
    public void theSuggestedTownsCardOpensATownAndSeeAllOpensTheTownsTab() throws Exception {
        MainActivity a = Ui.signedIn("feed-towncard@example.com", "Tom");
        for (int i = 0; i < 4; i++) post(a, "town card " + i, "");
        refresh(a);
        RecyclerView towns = row(a, 4).itemView.findViewById(R.id.item_rv);
        // The card's own list fills on its own, so the test waits for at least one town tile
        // before reading it.
        Ui.waitUntil("towns", () -> towns.getChildCount() > 0, 5000);
        String name = ((TextView) towns.getChildAt(0).findViewById(R.id.town_name)).getText().toString();
        towns.getChildAt(0).findViewById(R.id.town_base_card).performClick();
        Ui.idle();
        assertEquals(R.id.navigation_town_landing, Ui.destination(a));
        assertEquals(name, ((Community) Ui.screen(a).requireArguments().getSerializable("community")).getName());
        back(a);
        row(a, 4).itemView.findViewById(R.id.item_see_all).performClick();
        assertEquals(R.id.navigation_town, Ui.destination(a)); // TownTest covers the towns tab itself
    }

    /**
     * Native graphics mode makes Robolectric draw views with real rendering, used here before the
     * drawer image is saved.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theDrawerAndTheAccountMenuItemGoWhereTheirCodeSays() throws Exception {
        MainActivity a = Ui.signedIn("feed-drawer@example.com", "Dora");
        View drawer = a.drawerFragment.requireView();
        a.drawerLayout.openDrawer(GravityCompat.START, false);
        Ui.idle();
        // The drawer's first three texts must be the user's name, the email and "Explore".
        assertEquals(Arrays.asList("Dora", "feed-drawer@example.com", "Explore"), Ui.texts(drawer).subList(0, 3));
        AppStart.save(a, "drawer.png");
        a.drawerLayout.closeDrawer(GravityCompat.START, false);
        drawer.findViewById(R.id.drawer_create_my_town_text).performClick();
        // Creating a town leaves the app: it must start an activity whose data is that web
        // address.
        assertEquals("https://app.example/create-community", shadowOf(a).getNextStartedActivity().getDataString());
        drawer.findViewById(R.id.drawer_follow_button).performClick();
        Ui.idle();
        assertEquals(R.id.navigation_change_interest, Ui.destination(a));
        // Each destination is popped and the home screen awaited, so the next click starts from
        // the feed again.
        a.navController.popBackStack();
        Ui.waitFor(a, HomeNewFragment.class);
        drawer.findViewById(R.id.drawer_profile_btn).performClick();
        Ui.idle();
        assertEquals(R.id.navigation_account, Ui.destination(a));
        a.navController.popBackStack();
        Ui.waitFor(a, HomeNewFragment.class);
        shadowOf(a).clickMenuItem(R.id.home_new_profile_item);
        Ui.idle();
        assertEquals(R.id.navigation_account, Ui.destination(a));
        a.navController.popBackStack();
        Ui.waitFor(a, HomeNewFragment.class);
        drawer.findViewById(R.id.drawer_explore_btn).performClick();
        assertEquals(R.id.navigation_town, Ui.destination(a));
    }

    /**
     * Tapping a document row must start a download without requesting any permission. It must show
     * "Download started..." and queue one DownloadManager request with the file's URI and original
     * filename as title.
     */
    @Test
    public void aDocumentDownloadsOnTapWithNoStoragePermissionToAsk() throws Exception {
        MainActivity a = Ui.signedIn("feed-doc@example.com", "Doc");
        String media = upload("minutes.pdf", "%PDF-1.4 minutes".getBytes());
        post(a, "the minutes", media);
        refresh(a);
        tap(a, 1, R.id.feed_document_container);
        assertNull(shadowOf(a).getLastRequestedPermission());
        assertEquals("Download started...", toast());
        DownloadManager.Request request = shadowOf((DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(0);
        assertEquals(AppUtils.getFileUri(media), shadowOf(request).getUri().toString());
        assertEquals("minutes.pdf", shadowOf(request).getTitle().toString());
    }

    /**
     * Two audio posts and then three text posts give, newest first: three text rows at 1 to 3, the
     * town card at 4, "second tune" at 5 and "first tune" at 6.
     */
    @Test
    public void audioPostsAfterTheTownCardPlayOneAtATimeAndTheirSeekBarFollowsThePlayer() throws Exception {
        MainActivity a = Ui.signedIn("feed-audio@example.com", "Aud");
        post(a, "first tune", upload("one.mp3", "ID3 one".getBytes()));
        post(a, "second tune", upload("two.mp3", "ID3 two".getBytes()));
        for (int i = 0; i < 3; i++) post(a, "words " + i, "");
        List<MediaPlayer> players = new ArrayList<>();
        // Records each MediaPlayer the app creates, so the test can count them and check their
        // states afterwards.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Every source reports a 5000 ms duration and no preparation delay, so the seek bar's
        // maximum must become 5000.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        refresh(a);
        for (int position : new int[]{5, 6}) {
            tap(a, position, R.id.feed_audio_play_btn);
            // One second of main-looper time lets the player advance, so the seek bar's progress
            // is above zero.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            HomeNewFeedAdapter.AudioFeedViewHolder playing = row(a, position);
            assertEquals(5000, playing.mAudioSeek.getMax());
            assertTrue(playing.mAudioSeek.getProgress() > 0);
        }
        assertEquals(2, players.size());
        // Starting the second tune must have released the first player, leaving two players with
        // only the second one playing.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        assertTrue(players.get(1).isPlaying());
    }

    /**
     * The single video post is row 1. Its inline player must play the URI built by
     * AppUtils.getFileUri for the uploaded media id, and the zoom button opens the video player
     * destination.
     */
    @Test
    public void aVideoPlaysInlineOnTheServedPlayerAndItsZoomButtonOpensTheVideoScreen() throws Exception {
        MainActivity a = Ui.signedIn("feed-video@example.com", "Vic");
        String media = upload("walk.mp4", "\0\0\0\u0018ftypmp42 walk".getBytes());
        post(a, "a walk", media);
        refresh(a);
        HomeNewFeedAdapter.VideoFeedViewHolder video = row(a, 1);
        // The player is attached to the view only after binding, so the test waits up to 5000 ms
        // for it.
        Ui.waitUntil("player", () -> video.mVideoPlayerView.getPlayer() != null, 5000);
        assertEquals(AppUtils.getFileUri(media), video.mVideoPlayerView.getPlayer().getCurrentMediaItem().playbackProperties.uri.toString());
        video.itemView.findViewById(R.id.exo_zoom_btn).performClick();
        assertEquals(R.id.navigation_video_player, Ui.destination(a)); // PostTest covers the video screen itself
    }

    /**
     * Posted as link, YouTube link, then photo, they appear as photo at 1, YouTube at 2 and link
     * at 3.
     */
    @Test
    public void aPhotoOpensInAPopupALinkInTheBrowserAndAYouTubeLinkShowsItsThumbnail() throws Exception {
        MainActivity a = Ui.signedIn("feed-media@example.com", "Mel");
        post(a, "a link", link(a, "https://example.org/garden-notes"));
        post(a, "a video link", link(a, "https://youtu.be/dQw4w9WgXcQ"));
        post(a, "a photo", SEED_PHOTO);
        refresh(a);
        tap(a, 1, R.id.feed_media_image);
        // The popup is looked up through the application shadow, which records the latest
        // PopupWindow shown.
        PopupWindow popup = shadowOf(a.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing() && popup.getContentView().findViewById(R.id.item_image_preview_view) instanceof PhotoView);
        popup.getContentView().findViewById(R.id.item_image_preview_close_btn).performClick();
        assertFalse(popup.isShowing());
        HomeNewFeedAdapter.YTEmbedFeedViewHolder yt = row(a, 2);
        // Glide keeps its request in the view's tag under glide_custom_view_target_tag; reflection
        // on SingleRequest's private model field gives the URL being loaded.
        Field model = SingleRequest.class.getDeclaredField("model");
        model.setAccessible(true);
        assertEquals("https://img.youtube.com/vi/dQw4w9WgXcQ/0.jpg", model.get(yt.mYtThumbnail.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag)));
        tap(a, 3, R.id.feed_link_container);
        Intent browser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/garden-notes", browser.getDataString());
    }

    /**
     * The post is 60 copies of "words", 359 characters. WhatsApp gets all of it, then a blank line
     * and the sharer text containing the permalink. Twitter gets the text cut to 280 minus the
     * sharer length minus 3 characters, then "...". With a 40-character sharer, for example, 237
     * characters are kept.
     */
    @Test
    public void aTextPostGoesWholeToWhatsAppAndCutToTwittersLimitWithItsPermalinkText() throws Exception {
        MainActivity a = Ui.signedIn("feed-share@example.com", "Sam");
        String text = String.join(" ", Collections.nCopies(60, "words"));
        post(a, text, "");
        refresh(a);
        CustomShareSheetFragment sheet = share(a, 1);
        String sharer = sharerText(sheet, text);
        assertTrue(sharer.contains(Constants.PAPERTOWN_WEB_URL + "/l/"));
        shareTo(sheet, "WhatsApp");
        Intent whatsapp = started(a);
        assertEquals(Intent.ACTION_SEND, whatsapp.getAction());
        assertEquals("com.whatsapp", whatsapp.getPackage());
        assertEquals(text + "\n\n" + sharer, whatsapp.getStringExtra(Intent.EXTRA_TEXT));
        shareTo(share(a, 1), "Twitter");
        Intent twitter = started(a);
        assertEquals("com.twitter.android", twitter.getPackage());
        assertEquals(text.substring(0, 280 - sharer.length() - 3) + "...\n\n" + sharer, twitter.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aPhotoIsSharedThroughTheFileProviderAndAVideoAfterItsDownload() throws Exception {
        MainActivity a = Ui.signedIn("feed-share-media@example.com", "Meg");
        post(a, "a clip", upload("clip.mp4", "\0\0\0\u0018ftypmp42 clip".getBytes()));
        post(a, "a picture", SEED_PHOTO);
        refresh(a);
        shareTo(share(a, 1), "More");
        Intent chooser = started(a);
        Intent photo = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", photo.getType());
        assertEquals("org.calladex.messenger2.provider", ((Uri) photo.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
        shareTo(share(a, 2), "Telegram");
        Intent video = started(a);
        assertEquals("org.telegram.messenger", video.getPackage());
        assertEquals("video/mp4", video.getType());
        assertEquals("org.calladex.messenger2.provider", ((Uri) video.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
    }

    /**
     * Sending as a message opens the intent screen with the post text, a newline and the sharer
     * text as its "text" argument. Sharing to a post prefills the editor with the same text.
     * Posting it with the first suggested topic must leave two posts matching "pass it on".
     */
    @Test
    public void theShareSheetSharesIntoANewPostAndIntoAChat() throws Exception {
        MainActivity a = Ui.signedIn("feed-share-in@example.com", "Ivy");
        post(a, "pass it on", "");
        refresh(a);
        CustomShareSheetFragment sheet = share(a, 1);
        String sharer = sharerText(sheet, "pass it on");
        sheet.requireView().findViewById(R.id.send_direct_msgs_txt).performClick();
        assertEquals(R.id.navigation_intent, Ui.destination(a));
        assertEquals("pass it on\n" + sharer, a.navController.getCurrentBackStackEntry().getArguments().getString("text"));
        back(a);
        child(a, CustomShareSheetFragment.class).dismiss(); // the sheet that came back with the feed
        Ui.idle();
        share(a, 1).requireView().findViewById(R.id.share_to_post_txt).performClick();
        Ui.waitFor(a, CreatePostNewFragment.class);
        assertEquals("pass it on\n" + sharer, ((TextView) Ui.view(a, R.id.create_post_new_edit_txt)).getText().toString());
        ChipGroup topics = Ui.view(a, R.id.choose_topic_chip_grp);
        Ui.waitUntil("user tags", () -> topics.getChildCount() > 0, 10000);
        Ui.click(a, R.id.create_post_new_chip_add_tag);
        // The add-tag control is clicked first so that the first topic chip can be picked before
        // posting.
        topics.getChildAt(0).performClick();
        Ui.click(a, R.id.create_post_toolbar_post_btn);
        Ui.waitFor(a, HomeNewFragment.class);
        assertEquals(2, Peer.of(a).call("posts", "get_feed", "query", "pass it on").getJSONArray("posts").length());
    }

    @Test
    public void anOptionsOrShareSheetLeftOpenIsClosedWhenRotationRebuildsTheScreen() throws Exception {
        // The post is made through the signed-in activity; a second activity is then built and set
        // up, and it shows the same feed.
        post(Ui.signedIn("feed-rotate@example.com", "Rio"), "turn the phone", "");
        ActivityController<MainActivity> phone = Robolectric.buildActivity(MainActivity.class).setup();
        Ui.waitFor(phone.get(), HomeNewFragment.class);
        Ui.waitUntil("feed", () -> feed(phone.get()).getAdapter().getItemCount() > 1, 10000);
        // Leaves the options sheet open so the rotation below has a sheet to close.
        tap(phone.get(), 1, R.id.feed_option_btn);
        child(phone.get(), PostOptionBottomSheet.class);
        rotate(phone);
        // The second rotation repeats the check with the share sheet left open instead.
        share(phone.get(), 1);
        rotate(phone);
    }

    /**
     * Rotation rebuilds the activity: a sheet that was open is closed, and the feed comes back. The
     * link rows' logo loads, posted 100 ms after a failed preview, run first, while their activity lives.
     */
    static void rotate(ActivityController<MainActivity> phone) throws Exception {
        // Advances one second first, so the 100 ms delayed logo loads run before the activity is
        // torn down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        phone.recreate();
        Ui.idle();
        // After recreation, the new screen must hold no child fragments at all, so no sheet
        // survived.
        assertTrue(Ui.screen(phone.get()).getChildFragmentManager().getFragments().isEmpty());
        Ui.waitUntil("feed", () -> feed(phone.get()).getAdapter().getItemCount() > 1, 10000);
    }
}
