package org.calladex.messenger2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.material.chip.ChipGroup;

import org.calladex.messenger2.models.NotificationSqlModal;
import org.calladex.messenger2.models.Post;
import org.calladex.messenger2.newUI.create_post.CreatePostNewFragment;
import org.calladex.messenger2.newUI.home.HomeNewFragment;
import org.calladex.messenger2.repository.NotificationRepository;
import org.calladex.messenger2.ui.CustomShareSheetFragment;
import org.calladex.messenger2.ui.auth.SignUpHomeFragment;
import org.calladex.messenger2.ui.auth.SignUpOTPFragment;
import org.calladex.messenger2.ui.auth.SignUpWithEmailFragment;
import org.calladex.messenger2.ui.chats.VideoPlayerFragment;
import org.calladex.messenger2.ui.post.PostFragment;
import org.calladex.messenger2.ui.post.PostOptionsBottomSheetDialogFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** Post detail, replies, create post and the full-screen video player. */
@RunWith(RobolectricTestRunner.class)
public class PostTest {

    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";

    /** From the home feed, the FAB opens create post; the user's first tag is chosen and the text typed. */
    private static MainActivity compose(String email, String text) throws Exception {
        return compose(Ui.signedIn(email, "Poster"), text, true);
    }

    private static MainActivity compose(MainActivity activity, String text, boolean tag) throws Exception {
        activity.findViewById(R.id.fab).performClick();
        Ui.waitFor(activity, CreatePostNewFragment.class);
        ChipGroup topics = Ui.view(activity, R.id.choose_topic_chip_grp);
        Ui.waitUntil("user tags", () -> topics.getChildCount() > 0, 10000);
        if (tag) {
            Ui.click(activity, R.id.create_post_new_chip_add_tag);
            topics.getChildAt(0).performClick();
            Ui.idle();
        }
        Ui.type(activity, R.id.create_post_new_edit_txt, text);
        return activity;
    }

    /** The picker's answer: a file the user picked, handed back as the activity result. */
    private static void attach(MainActivity activity, int button, String name, byte[] bytes) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(file.toPath(), bytes);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Ui.click(activity, button);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Ui.waitUntil("preview", () -> Ui.view(activity, R.id.create_post_new_attached_image_container).getVisibility() == View.VISIBLE
                || Ui.view(activity, R.id.create_post_new_attached_file_container).getVisibility() == View.VISIBLE, 10000);
    }

    /** An existing user (seed.json) signs in with the e-mail code and lands on the home feed. */
    private static MainActivity signIn(String email) throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("onboarding_pref", Context.MODE_PRIVATE)
                .edit().putInt("isDone", 1).commit();
        MainActivity activity = Ui.launch();
        Ui.waitFor(activity, SignUpHomeFragment.class);
        Ui.click(activity, R.id.chkAgree);
        Ui.click(activity, R.id.txtSignUpWithEmail);
        Ui.waitFor(activity, SignUpWithEmailFragment.class);
        Ui.type(activity, R.id.sign_up_email, email);
        Ui.click(activity, R.id.chkAgree);
        Ui.click(activity, R.id.sign_up_email_next_btn);
        Ui.waitFor(activity, SignUpOTPFragment.class);
        String otp = StubServer.lastOtp(email);
        int[] boxes = {R.id.otp_1, R.id.otp_2, R.id.otp_3, R.id.otp_4, R.id.otp_5, R.id.otp_6};
        for (int i = 0; i < 6; i++) Ui.type(activity, boxes[i], otp.substring(i, i + 1));
        Ui.click(activity, R.id.sign_up_otp_next_btn);
        Ui.waitFor(activity, HomeNewFragment.class);
        return activity;
    }

    /** The shown view under root whose text is text, or null. */
    private static View find(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), text);
                if (v != null) return v;
            }
        }
        return null;
    }

    /** Taps the post with this text on the home feed and waits for the post screen to show it. */
    private static PostFragment openPost(MainActivity activity, String text) throws Exception {
        Ui.waitFor(activity, HomeNewFragment.class);
        RecyclerView feed = Ui.view(activity, R.id.home_new_feed_rv);
        int[] row = {0};
        Ui.waitUntil("post in feed", () -> {
            if (find(feed, text) != null) return true;
            if (feed.getAdapter() != null && row[0] < feed.getAdapter().getItemCount()) feed.scrollToPosition(row[0]++);
            return false;
        }, 10000);
        find(feed, text).performClick();
        Ui.waitFor(activity, PostFragment.class);
        Ui.waitUntil("post shown", () -> find(Ui.screen(activity).requireView(), text) != null, 10000);
        return (PostFragment) Ui.screen(activity);
    }

    private static void post(MainActivity activity) throws Exception {
        Ui.click(activity, R.id.create_post_toolbar_post_btn);
        Ui.waitFor(activity, HomeNewFragment.class);
    }

    /** The app started again (signed in, the splash goes on to the home feed) and the post opened there. */
    private static MainActivity reopen(MainActivity old, String text) throws Exception {
        old.finish();
        MainActivity activity = Ui.launch();
        openPost(activity, text);
        return activity;
    }

    private static void back(MainActivity activity) {
        activity.getOnBackPressedDispatcher().onBackPressed();
        Ui.idle();
    }

    private static List<String> replies(MainActivity activity) {
        return Ui.texts(Ui.view(activity, R.id.commentsRecyclerView));
    }

    private static void reply(MainActivity activity, String text) throws Exception {
        Ui.type(activity, R.id.txtCommentText, text);
        Ui.click(activity, R.id.btnComment);
        Ui.waitUntil("reply " + text, () -> replies(activity).contains(text), 10000);
    }

    /** Picks an entry of the post's options sheet. */
    private static void option(MainActivity activity, String label) {
        Ui.click(activity, R.id.post_fragment_btn_options);
        PostOptionsBottomSheetDialogFragment sheet = null;
        for (Fragment f : Ui.screen(activity).getChildFragmentManager().getFragments()) {
            if (f instanceof PostOptionsBottomSheetDialogFragment) sheet = (PostOptionsBottomSheetDialogFragment) f;
        }
        ListView list = sheet.requireView().findViewById(R.id.optionsList);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (label.equals(list.getAdapter().getItem(i))) list.performItemClick(null, i, i);
        }
        Ui.idle();
    }

    private static void confirm(String title) throws Exception {
        Ui.waitUntil(title, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()), 10000);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.idle();
    }

    private static void toast(String text) throws Exception {
        Ui.waitUntil("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anImageIsPickedUploadedAndShownOnThePost() throws Exception {
        MainActivity activity = compose("post-image@example.com", "Sunset over the harbour");
        attach(activity, R.id.create_post_new_gallery_btn, "sunset.png", Base64.decode(PNG, Base64.DEFAULT));
        post(activity);
        PostFragment screen = openPost(activity, "Sunset over the harbour");
        Post p = (Post) screen.requireArguments().getSerializable("post");
        assertEquals("photo", p.getMediaObject().getMediaType());
        assertEquals("sunset.png", p.getMediaObject().getOriginalFileName());
        assertEquals(View.VISIBLE, Ui.view(activity, R.id.post_fragment_media_image).getVisibility());
    }

    @Test
    public void aDocumentOrAnAudioFileIsPickedUploadedAndShownOnThePost() throws Exception {
        MainActivity activity = compose("post-doc@example.com", "Minutes of the meeting");
        attach(activity, R.id.create_post_new_document_btn, "minutes.pdf", "%PDF-1.4\n%%EOF\n".getBytes());
        assertEquals("minutes.pdf", ((TextView) Ui.view(activity, R.id.create_post_new_file_title)).getText().toString());
        post(activity);
        openPost(activity, "Minutes of the meeting");
        assertEquals("minutes.pdf", ((TextView) Ui.view(activity, R.id.post_document_name)).getText().toString());
        back(activity);
        compose(activity, "Our choir, last night", true);
        attach(activity, R.id.create_post_new_audio_btn, "choir.mp3", "ID3\u0004\0\0\0\0\0\0".getBytes());
        post(activity);
        openPost(activity, "Our choir, last night");
        assertEquals(View.VISIBLE, Ui.view(activity, R.id.post_fragment_audio_container).getVisibility());
        PlayerControlView audio = Ui.view(activity, R.id.post_fragment_audio_player);
        Player stopped = audio.getPlayer();
        assertNotNull(stopped);
        // Back from the background, the player released when the screen stopped is built again.
        Ui.background(activity);
        assertNotSame(stopped, audio.getPlayer());
    }

    @Test
    public void theFirstLinkBecomesThePostsPreview() throws Exception {
        MainActivity activity = compose("post-link@example.com", "Read https://example.org/balcony-herbs and https://example.com/x");
        post(activity);
        openPost(activity, "Read https://example.org/balcony-herbs and https://example.com/x");
        assertEquals("balcony herbs", ((TextView) Ui.view(activity, R.id.post_fragment_media_preview_title)).getText().toString());
        assertEquals("https://example.org/balcony-herbs", ((TextView) Ui.view(activity, R.id.post_fragment_media_preview_link)).getText().toString());
    }

    @Test
    public void postingNeedsTextOrAFileAndATag() throws Exception {
        MainActivity activity = compose(Ui.signedIn("post-checks@example.com", "Checker"), "", true);
        Ui.click(activity, R.id.create_post_toolbar_post_btn);
        assertEquals("Post Text Cannot be empty", ShadowToast.getTextOfLatestToast());
        back(activity);
        compose(activity, "No tag on this one", false);
        Ui.click(activity, R.id.create_post_toolbar_post_btn);
        assertEquals("Select tags to post to", ShadowToast.getTextOfLatestToast());
        assertTrue(Ui.screen(activity) instanceof CreatePostNewFragment);
    }

    @Test
    public void readingAPostShowsItAndClearsItsStoredNotifications() throws Exception {
        MainActivity activity = compose("post-read@example.com", "A post to read");
        post(activity);
        String postId = ((Post) openPost(activity, "A post to read").requireArguments().getSerializable("post")).getId();
        assertTrue(Ui.texts(Ui.screen(activity).requireView()).contains("Poster"));
        NotificationRepository notifications = new NotificationRepository(activity.getApplication());
        notifications.insertNotification(new NotificationSqlModal(7001, "post", "", postId, 1L));
        notifications.insertNotification(new NotificationSqlModal(7002, "post", "", "other-post", 1L));
        Ui.waitUntil("stored", () -> notifications.getNotificationCount() == 2, 5000);
        reopen(activity, "A post to read");
        Ui.waitUntil("cleared", () -> notifications.getNotificationIdByPostId(postId).isEmpty(), 5000);
        assertEquals(1, notifications.getNotificationCount());
    }

    @Test
    public void aReplyIsAddedOnTopAndComesBackWithThePost() throws Exception {
        MainActivity activity = compose("post-reply@example.com", "Who is coming on Sunday?");
        post(activity);
        openPost(activity, "Who is coming on Sunday?");
        reply(activity, "Count me in");
        reply(activity, "Me too");
        assertEquals("Me too", replies(activity).get(2));
        assertEquals("", ((TextView) Ui.view(activity, R.id.txtCommentText)).getText().toString());
        MainActivity again = reopen(activity, "Who is coming on Sunday?");
        Ui.waitUntil("replies", () -> replies(again).contains("Me too") && replies(again).contains("Count me in"), 10000);
    }

    @Test
    public void repliesArePagedTenAtATimeAsThePageScrolls() throws Exception {
        MainActivity activity = compose("post-paging@example.com", "Many replies here");
        post(activity);
        openPost(activity, "Many replies here");
        for (int i = 1; i <= 11; i++) reply(activity, "reply " + i);
        activity = reopen(activity, "Many replies here");
        RecyclerView list = Ui.view(activity, R.id.commentsRecyclerView);
        Ui.waitUntil("first page", () -> list.getAdapter().getItemCount() == 10, 10000);
        androidx.core.widget.NestedScrollView scroll = Ui.view(activity, R.id.nestedScrollView);
        scroll.scrollTo(0, 100000);
        Ui.waitUntil("second page", () -> list.getAdapter().getItemCount() == 11, 10000);
    }

    @Test
    public void votesOnThePostChangeItsScore() throws Exception {
        MainActivity activity = compose("post-vote@example.com", "Vote on this");
        post(activity);
        openPost(activity, "Vote on this");
        TextView score = Ui.view(activity, R.id.post_fragment_like_count);
        Ui.click(activity, R.id.post_fragment_img_upvote);
        Ui.waitUntil("upvoted", () -> score.getVisibility() == View.VISIBLE && "1".contentEquals(score.getText()), 10000);
        Ui.click(activity, R.id.post_fragment_img_downvote);
        Ui.waitUntil("downvoted", () -> "-1".contentEquals(score.getText()), 10000);
        Ui.click(activity, R.id.post_fragment_img_downvote);
        Ui.waitUntil("undone", () -> score.getVisibility() == View.INVISIBLE, 10000);
    }

    @Test
    public void sharingOpensTheShareSheetWithThePostsLink() throws Exception {
        MainActivity activity = compose("post-share@example.com", "Share me");
        post(activity);
        openPost(activity, "Share me");
        Ui.click(activity, R.id.post_fragment_share_container);
        Ui.waitUntil("share sheet", () -> sheet(activity) != null && sheet(activity).getView() != null, 10000);
        String text = ((TextView) sheet(activity).requireView().findViewById(R.id.share_txt)).getText().toString();
        assertTrue(text, text.matches("Share me\nhttps?://\\S+/l/\\w+"));
    }

    private static DialogFragment sheet(MainActivity activity) {
        for (Fragment f : Ui.screen(activity).getChildFragmentManager().getFragments()) {
            if (f instanceof CustomShareSheetFragment) return (DialogFragment) f;
        }
        return null;
    }

    @Test
    public void theAuthorDeletesThePostAfterConfirming() throws Exception {
        MainActivity activity = compose("post-delete@example.com", "Delete me");
        post(activity);
        openPost(activity, "Delete me");
        option(activity, "Delete");
        confirm("Confirm Post Deletion");
        Ui.waitFor(activity, HomeNewFragment.class);
        toast("Post deleted successfully");
    }

    @Test
    public void anotherUsersPostIsReported() throws Exception {
        MainActivity activity = signIn("casey@example.com");
        openPost(activity, "Anyone up for a singalong after Saturday's run?");
        option(activity, "Report spam");
        confirm("Report Post");
        Ui.waitUntil("reported", () -> "Success".equals(title(ShadowAlertDialog.getLatestAlertDialog())), 10000);
    }

    private static String title(AlertDialog dialog) {
        return dialog == null ? null : shadowOf(dialog).getTitle().toString();
    }

    @Test
    public void theAuthorTagsTheirTownPostToAPage() throws Exception {
        MainActivity activity = signIn("casey@example.com");
        openPost(activity, "My long-run playlist is up: 40 songs at 170 bpm.");
        option(activity, "Manage tags");
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        RecyclerView pages = dialog.findViewById(R.id.dialog_post_tag_recycler_view);
        Ui.waitUntil("pages", () -> find(pages, "Routes") != null, 10000);
        assertNotNull(find(pages, "Race Calendar"));
        find(pages, "Routes").performClick();
        dialog.findViewById(R.id.dialog_post_tag_tag_post_btn).performClick();
        toast("Post tagged");
        option(activity, "Manage tags");
        RecyclerView again = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_post_tag_recycler_view);
        Ui.waitUntil("pages again", () -> find(again, "Routes") != null, 10000);
        assertTrue(((android.widget.CheckedTextView) find(again, "Routes")).isChecked());
        assertTrue(!((android.widget.CheckedTextView) find(again, "General")).isChecked());
    }

    @Test
    public void aVideoPostPlaysFullScreenWithTheBarsHidden() throws Exception {
        MainActivity activity = compose("post-video@example.com", "Our first race");
        byte[] mp4 = new byte[64];
        System.arraycopy(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm'}, 0, mp4, 0, 12);
        attach(activity, R.id.create_post_new_video_btn, "race.mp4", mp4);
        post(activity);
        openPost(activity, "Our first race");
        assertEquals(View.VISIBLE, Ui.view(activity, R.id.post_fragment_video_container).getVisibility());
        PlayerView inline = Ui.view(activity, R.id.post_fragment_video_player);
        assertNotNull(inline.getPlayer());
        inline.findViewById(R.id.exo_zoom_btn).performClick();
        Ui.waitFor(activity, VideoPlayerFragment.class);
        PlayerView player = Ui.view(activity, R.id.video_player_view);
        Ui.waitUntil("player", () -> player.getPlayer() != null, 5000);
        assertTrue(player.getPlayer().getPlayWhenReady());
        assertEquals(View.GONE, activity.navView.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.bottomAppBar).getVisibility());
        // Back from the background, the player released on pause is built again and plays.
        Player paused = player.getPlayer();
        Ui.background(activity);
        assertNotSame(paused, player.getPlayer());
        assertTrue(player.getPlayer().getPlayWhenReady());
        player.findViewById(R.id.exo_back).performClick();
        Ui.idle();
        Ui.waitFor(activity, PostFragment.class);
    }
}
