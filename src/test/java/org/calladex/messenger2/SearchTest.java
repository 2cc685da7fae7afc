/*
 * Robolectric tests that drive the app's search screen against the stub server. Each test first
 * seeds data through a Peer on the server or through the app's own post flow, then signs in a user
 * of its own. The search helper opens the search screen from the home feed's first card if needed,
 * submits a query and waits for results. find walks the view tree to pick a result by id or text.
 * The tests check that tag, town and post results open their screens, that a like reaches the
 * server, that audio plays and a document downloads, that recent searches return, and that an
 * unknown topic can be created.
 */
package org.calladex.messenger2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.calladex.messenger2.models.Tag;
import org.calladex.messenger2.newUI.home.HomeNewFragment;
import org.calladex.messenger2.newUI.home.tag.TagFragment;
import org.calladex.messenger2.newUI.search.SearchFragment;
import org.calladex.messenger2.newUI.town_landing.TownLandingFragment;
import org.calladex.messenger2.ui.post.PostFragment;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.Predicate;

/**
 * Each test signs in under its own e-mail address, so follows, likes and recent searches made by
 * one test are not seen by another.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /** From the home feed's search card to the search screen, then a query sent with the keyboard's search key. */
    private static void search(MainActivity activity, String query) throws Exception {
        // When the search screen is already showing, the trip through home is skipped. That is how
        // a test queries again after coming back from a result.
        if (!(Ui.screen(activity) instanceof SearchFragment)) {
            RecyclerView feed = Ui.view(activity, R.id.home_new_feed_rv);
            // The card lives in the header at adapter position 0. Its holder exists only once the
            // feed has been laid out, so the helper waits up to 10 s before clicking.
            Ui.waitUntil("feed header", () -> feed.findViewHolderForAdapterPosition(0) != null, 10000);
            feed.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.learn_today_card_view).performClick();
            Ui.waitFor(activity, SearchFragment.class);
        }
        TextView box = Ui.view(activity, R.id.home_toolbar_search);
        box.setText(query);
        // After the text is set, the editor action is sent, which is the route the keyboard's
        // search key takes.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Ui.idle();
        RecyclerView results = Ui.view(activity, R.id.search_feed_rv);
        // Results count as arrived once the list is shown and has at least one child view. A query
        // that finds nothing would time out here after 10 s.
        Ui.waitUntil("results", () -> results.isShown() && results.getChildCount() > 0, 10000);
    }

    /**
     * Depth-first, checking each node before its children in child order. A matching node counts
     * only if isShown, so GONE or detached copies are passed over and the search goes on into
     * their children. Returns null when nothing matches.
     */
    private static View find(View root, Predicate<View> match) {
        if (match.test(root) && root.isShown()) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static View text(MainActivity activity, String text) {
        // The whole text must be equal, so "Running" does not match "Running club".
        return find(Ui.screen(activity).requireView(), v -> v instanceof TextView && ((TextView) v).getText().toString().equals(text));
    }

    private static void back(MainActivity activity) {
        // Going through the dispatcher lets back callbacks registered by fragments run, as with a
        // real back press.
        activity.getOnBackPressedDispatcher().onBackPressed();
        Ui.idle();
    }

    @Test
    public void searchFindsTagsTownsAndPostsAndEachOpensItsScreen() throws Exception {
        Peer ines = new Peer("ines@example.com", "Ines");
        // The tags array is turned to a string and parsed again, and the _id of its first hit is
        // taken. The post is then tagged with the existing "Running" tag, so "Run" finds a tag, a
        // town and this post.
        String running = new JSONArray(ines.call("tags", "search_tags_v2", new JSONObject().put("query", "Running")
                .put("isFeatured", false).put("page", 1).put("limit", 10)).getJSONArray("tags").toString()).getJSONObject(0).getString("_id");
        ines.call("posts", "create_post", new JSONObject().put("postText", "Run club by the river on Sunday")
                .put("tagIds", new JSONArray().put(running)));
        MainActivity activity = Ui.signedIn("search-all@example.com", "Sam");

        search(activity, "Run");
        // The tag result is found by its exact title text.
        text(activity, "Running").performClick();
        Ui.waitFor(activity, TagFragment.class);
        // The tag page receives the chosen tag as a serialized Tag under the "tag" argument.
        assertEquals("Running", ((Tag) Ui.screen(activity).requireArguments().getSerializable("tag")).getTitle());

        back(activity);
        Ui.waitFor(activity, SearchFragment.class);
        // search() sees the search screen and types the query again instead of relying on the
        // earlier result list.
        search(activity, "Run");
        // Clicks the first shown town card among the results.
        find(Ui.screen(activity).requireView(), v -> v.getId() == R.id.town_base_card).performClick();
        Ui.waitFor(activity, TownLandingFragment.class);

        back(activity);
        Ui.waitFor(activity, SearchFragment.class);
        search(activity, "Run");
        // Clicks the first shown post text, which opens the post's own screen.
        find(Ui.screen(activity).requireView(), v -> v.getId() == R.id.feed_post_txt).performClick();
        Ui.waitFor(activity, PostFragment.class);
    }

    @Test
    public void aFoundPostIsLikedFromTheResults() throws Exception {
        Peer ines = new Peer("ines-like@example.com", "Ines");
        // create_post returns the new post, whose _id is kept so the server can be asked about it
        // later.
        String postId = ines.call("posts", "create_post", new JSONObject().put("postText", "Lanterns over the harbour tonight")
                .put("tagIds", new JSONArray().put("65a100000000000000000a04"))).getJSONObject("post").getString("_id");
        MainActivity activity = Ui.signedIn("search-like@example.com", "Lou");
        search(activity, "Lanterns");
        find(Ui.screen(activity).requireView(), v -> v.getId() == R.id.feed_img_upvote).performClick();
        // Polls the server as the post's author until the post's "like" reaction count is exactly
        // 1. optInt gives 0 when the key is missing, and a failing call counts as not yet.
        Ui.waitUntil("like counted", () -> {
            try {
                return ines.call("posts", "get_post_by_id", new JSONObject().put("postId", postId))
                        .getJSONObject("post").getJSONObject("reactionCounts").optInt("like") == 1;
            } catch (Exception e) {
                return false;
            }
        }, 10000);
    }

    @Test
    public void aFoundAudioPlaysWithItsSeekBarAndAFoundDocumentDownloads() throws Exception {
        MainActivity activity = Ui.signedIn("search-media@example.com", "Mia");
        // Two posts are uploaded through the app, an audio file and a PDF. Both carry the phrase
        // "Harbour choir", so one query finds both.
        HomeFeedTest.post(activity, "Harbour choir recording", HomeFeedTest.upload("choir.mp3", "ID3 choir".getBytes()));
        HomeFeedTest.post(activity, "Harbour choir minutes", HomeFeedTest.upload("minutes.pdf", "%PDF-1.4 minutes".getBytes()));
        // Each data source handed to Robolectric's player reports a 5000 ms duration and no
        // preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        search(activity, "Harbour choir");
        RecyclerView results = Ui.view(activity, R.id.search_feed_rv);
        find(results, v -> v.getId() == R.id.feed_audio_play_btn).performClick();
        // Moves the main looper's clock on by one second, so playback advances and the seek bar's
        // scheduled updates run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        SeekBar seek = (SeekBar) find(results, v -> v.getId() == R.id.feed_audio_seek_bar);
        // The bar's maximum equals the 5000 ms duration given above, so the bar is scaled in
        // milliseconds.
        assertEquals(5000, seek.getMax());
        assertTrue(seek.getProgress() > 0);
        find(results, v -> v.getId() == R.id.feed_document_container).performClick();
        assertEquals("Download started...", ShadowToast.getTextOfLatestToast());
        // The DownloadManager shadow records requests in order. Index 0 is this test's only
        // download.
        DownloadManager.Request request = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(0);
        assertEquals("minutes.pdf", shadowOf(request).getTitle().toString());
    }

    @Test
    public void recentSearchesAreKeptAndShownAgain() throws Exception {
        MainActivity activity = Ui.signedIn("search-recent@example.com", "Rita");
        search(activity, "Books");
        // Back from search returns to the home screen.
        back(activity);
        Ui.waitFor(activity, HomeNewFragment.class);
        RecyclerView feed = Ui.view(activity, R.id.home_new_feed_rv);
        // Search is opened again by the header card rather than by search(), which would type a
        // new query over the recent list.
        feed.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.learn_today_card_view).performClick();
        Ui.waitFor(activity, SearchFragment.class);
        // A recent search shows as a text view holding the earlier query.
        Ui.waitUntil("recent searches", () -> text(activity, "Books") != null, 10000);
        // Tapping the recent-search card puts its query back into the toolbar box.
        find(Ui.screen(activity).requireView(), v -> v.getId() == R.id.search_base_card).performClick();
        Ui.idle();
        assertEquals("Books", ((TextView) Ui.view(activity, R.id.home_toolbar_search)).getText().toString());
    }

    @Test
    public void aTopicThatDoesNotExistIsCreatedFromSearch() throws Exception {
        MainActivity activity = Ui.signedIn("search-create@example.com", "Cleo");
        search(activity, "Knitting");
        // For a query with no matching tag, the results offer a create-tag row whose text includes
        // the query.
        View create = find(Ui.screen(activity).requireView(), v -> v.getId() == R.id.feed_create_tag_txt);
        assertTrue(((TextView) create).getText().toString().contains("Knitting"));
        create.performClick();
        Ui.waitFor(activity, TagFragment.class);
        // The new tag's page receives a Tag titled with the query.
        assertEquals("Knitting", ((Tag) Ui.screen(activity).requireArguments().getSerializable("tag")).getTitle());
    }
}
