/*
 * Tests another user's profile as seen by a signed-in user, with every scene built the same way.
 * otherUser first creates a second account over the socket and gives it a bio, towns, followed
 * tags and numbered posts. profileOf then signs in as a fresh user and opens that account's
 * profile from an avatar in the home feed. Each test checks one thing on the profile, such as its
 * texts, the message button, a like, the picture zoom, paging or a push. Each test uses its own
 * pair of e-mails so that accounts and posts from one test never appear in another.
 */
package org.calladex.messenger2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.PopupWindow;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import org.calladex.messenger2.ui.account.ProfileFragment;
import org.calladex.messenger2.ui.chats.ChatDialogFragment;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /** Signs in as email and opens name's profile from the avatar on their newest post in the home feed. */
    private static MainActivity profileOf(String email, String name) throws Exception {
        // The signed-in user is always named Pat. The profile's owner must have at least one post,
        // or no feed row ever matches and the wait times out.
        MainActivity activity = Ui.signedIn(email, "Pat");
        RecyclerView feed = Ui.view(activity, R.id.home_new_feed_rv);
        Ui.waitUntil(name + "'s post", () -> avatarOf(feed, name) != null, 10000);
        // The lookup runs again because the lambda above keeps no reference to the row it found.
        avatarOf(feed, name).performClick();
        Ui.waitFor(activity, ProfileFragment.class);
        return activity;
    }

    /**
     * This scans only the rows currently attached, not the whole adapter, and returns the avatar
     * of the first row with a text starting "name post ". The trailing space keeps "Bo" from
     * matching "Bob post 1". It returns null when no such row is attached yet.
     */
    private static View avatarOf(RecyclerView feed, String name) {
        for (int i = 0; i < feed.getChildCount(); i++) {
            View row = feed.getChildAt(i);
            if (Ui.texts(row).stream().anyMatch(t -> t.startsWith(name + " post "))) return row.findViewById(R.id.feed_user_img);
        }
        return null;
    }

    private static List<String> shown(MainActivity activity) throws InterruptedException {
        // This returns every text in the current screen's view, but only once the profile
        // container is visible.
        Ui.waitUntil("profile", () -> Ui.view(activity, R.id.profile_container).getVisibility() == View.VISIBLE, 10000);
        return Ui.texts(Ui.screen(activity).requireView());
    }

    @Test
    public void anotherUsersProfileShowsTheirNameBioAndPosts() throws Exception {
        // Bea joins the one town passed, and the assertion expects that town's name under My
        // Towns.
        otherUser("pb1@example.com", "Bea", 2, "65a10000000000000000c001");
        MainActivity activity = profileOf("pa1@example.com", "Bea");
        RecyclerView posts = Ui.view(activity, R.id.profile_rv);
        // Posts load after the profile header, so the test waits for them before reading the
        // texts. containsAll ignores order and extra texts.
        Ui.waitUntil("posts", () -> Ui.texts(posts).contains("Bea post 1"), 10000);
        List<String> texts = shown(activity);
        assertTrue(texts.toString(), texts.containsAll(List.of("Bea", "Bea's bio", "My Towns", "Riverside Runners", "Bea post 2", "Bea post 1")));
    }

    @Test
    public void messageButtonOpensTheChatWithThem() throws Exception {
        otherUser("pb2@example.com", "Bo", 1);
        MainActivity activity = profileOf("pa2@example.com", "Bo");
        Ui.click(activity, R.id.profile_message_btn);
        Ui.waitFor(activity, ChatDialogFragment.class);
    }

    @Test
    public void upvoteOnTheirPostCountsALike() throws Exception {
        otherUser("pb6@example.com", "Flo", 1);
        MainActivity activity = profileOf("pa6@example.com", "Flo");
        RecyclerView posts = Ui.view(activity, R.id.profile_rv);
        Ui.waitUntil("post", () -> posts.getChildCount() == 1, 10000);
        // The list check matches whole strings, so "Flo post 1" is not taken for a like count of
        // "1".
        assertFalse(Ui.texts(posts).contains("1"));
        posts.getChildAt(0).findViewById(R.id.feed_img_upvote).performClick();
        Ui.waitUntil("liked", () -> Ui.texts(posts).contains("1"), 10000);
    }

    @Test
    public void avatarOpensTheZoomedPicture() throws Exception {
        otherUser("pb3@example.com", "Cal", 1);
        MainActivity activity = profileOf("pa3@example.com", "Cal");
        Ui.click(activity, R.id.profile_user_image);
        PopupWindow zoom = shadowOf(activity.getApplication()).getLatestPopupWindow();
        assertTrue(zoom.isShowing());
        zoom.getContentView().findViewById(R.id.item_image_preview_close_btn).performClick();
        assertFalse(zoom.isShowing());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPageOfPosts() throws Exception {
        // Twenty-one posts fill one page of 20 and leave one post for the second page.
        otherUser("pb4@example.com", "Dee", 21);
        MainActivity activity = profileOf("pa4@example.com", "Dee");
        RecyclerView posts = Ui.view(activity, R.id.profile_rv);
        Ui.waitUntil("page 1", () -> posts.getAdapter().getItemCount() == 20, 10000);
        NestedScrollView scroll = Ui.view(activity, R.id.profile_container);
        // Scrolling to the content's measured height reaches its bottom, and that triggers the
        // next page.
        scroll.scrollTo(0, scroll.getChildAt(0).getMeasuredHeight());
        Ui.waitUntil("page 2", () -> posts.getAdapter().getItemCount() == 21, 10000);
    }

    @Test
    public void aPushWithOnlyTheUserIdOpensTheirProfile() throws Exception {
        // Eve has no posts, so the feed cannot reach her profile. It is opened only through the
        // otherUserId extra.
        String eve = otherUser("pb5@example.com", "Eve", 0);
        MainActivity signedIn = Ui.signedIn("pa5@example.com", "Pat");
        MainActivity tapped = Robolectric.buildActivity(MainActivity.class,
                new Intent(signedIn, MainActivity.class).putExtra("otherUserId", eve)).setup().get();
        // The tapped activity starts another one, and follow builds that next activity from the
        // intent it started.
        MainActivity activity = follow(tapped);
        Ui.waitFor(activity, ProfileFragment.class);
        Ui.waitUntil("Eve", () -> Ui.texts(Ui.screen(activity).requireView()).contains("Eve's bio"), 10000);
    }

    /** The intent that the app starts next (a deep link), once started. */
    static Intent started(MainActivity from) throws InterruptedException {
        ShadowApplication app = shadowOf(from.getApplication());
        // The peek waits without consuming. The get below then removes the intent, so a later call
        // sees the one started after it.
        Ui.waitUntil("a started screen", () -> app.peekNextStartedActivity() != null, 10000);
        return app.getNextStartedActivity();
    }

    static MainActivity follow(MainActivity from) throws InterruptedException {
        return Robolectric.buildActivity(MainActivity.class, started(from)).setup().get();
    }

    /** Another user, made over a plain socket as a second device would: e-mail code, a first name and bio, the towns given
     * joined, every seed tag followed and posted under. */
    static String otherUser(String email, String name, int posts, String... towns) throws Exception {
        Peer other = new Peer(email, name);
        // The bio is always "name's bio", which the tests look for.
        other.call("users", "save_user_profile", "firstName", name, "bio", name + "'s bio");
        JSONArray tags = new JSONArray();
        // Seed tags come from stubs/server/seed.json, found under the app.basedir system property
        // or under the working directory if that property is unset.
        JSONArray seed = new JSONObject(new String(Files.readAllBytes(new File(System.getProperty("app.basedir", "."), "stubs/server/seed.json").toPath())))
                .getJSONArray("tags");
        for (int i = 0; i < seed.length(); i++) tags.put(seed.getJSONObject(i).getString("_id"));
        for (String town : towns) other.call("communities", "join_community", "communityId", town);
        other.call("tags", "follow_tags", "tagIds", tags);
        // Posts are numbered from 1 to posts, so passing 0 creates none.
        for (int i = 1; i <= posts; i++) other.call("posts", "create_post", "postText", name + " post " + i, "tagIds", tags);
        return other.id;
    }
}
