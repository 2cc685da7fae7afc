/*
 * Tests for a tag's page, opened from the first tag chip of a post in the home feed. Each test
 * posts through HomeFeedTest's helpers and refreshes the feed. It then opens the tag page and uses
 * firstPost to wait for, and scroll to, the first row of a given view type in the page's list. The
 * tests check the post row and its like, following the tag with the member count, creating a post
 * with the tag preselected, the hidden follow button for a tag already followed, and audio
 * playback with its seek bar.
 */
package org.calladex.messenger2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.ChipGroup;

import org.calladex.messenger2.newUI.create_post.CreatePostNewFragment;
import org.calladex.messenger2.newUI.home.tag.TagAdapter;
import org.calladex.messenger2.newUI.home.tag.TagFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;

/**
 * Tag rows are read through TagAdapter's view holder types and view type constants.
 */
@RunWith(RobolectricTestRunner.class)
public class TagTest {

    /** Opens the tag page from the first tag chip of the newest post in the home feed. */
    static TagFragment openTag(MainActivity a) throws Exception {
        // Reads the chip group of the feed row at adapter position 1. Its first chip is the post's
        // first tag.
        ChipGroup chips = HomeFeedTest.row(a, 1).itemView.findViewById(R.id.feed_txt_chip_grp);
        chips.getChildAt(0).performClick();
        Ui.waitFor(a, TagFragment.class);
        return (TagFragment) Ui.screen(a);
    }

    static String text(MainActivity a, int id) {
        // Throws ClassCastException if the view with this id is not a TextView.
        return ((TextView) Ui.view(a, id)).getText().toString();
    }

    /** The adapter position of the first post of this row type on the tag page, once its feed has come. */
    static int firstPost(MainActivity a, int type) throws Exception {
        RecyclerView rv = Ui.view(a, R.id.tags_rv);
        // A one-element array lets the polling lambda store the position it finds.
        int[] at = {-1};
        Ui.waitUntil("tag feed", () -> {
            // The scan starts at 0 on each poll and stops at the first row of the given type. Once
            // a position is stored, later polls skip the loop and succeed at once.
            for (int i = 0; i < rv.getAdapter().getItemCount() && at[0] < 0; i++) {
                if (rv.getAdapter().getItemViewType(i) == type) at[0] = i;
            }
            return at[0] >= 0;
        }, 10000);
        // Scrolling there makes the list bind a holder at that position, so
        // findViewHolderForAdapterPosition can return it after the idle.
        rv.scrollToPosition(at[0]);
        Ui.idle();
        return at[0];
    }

    @Test
    public void aPostsTagOpensItsPageWithItsFeedPostActionsFollowAndCreatePost() throws Exception {
        MainActivity a = Ui.signedIn("tag-page@example.com", "Tess");
        HomeFeedTest.post(a, "music for the tag page", "");
        HomeFeedTest.refresh(a);
        openTag(a);
        assertEquals("Music", text(a, R.id.tag_title));
        RecyclerView rv = Ui.view(a, R.id.tags_rv);
        TagAdapter.TextFeedViewHolder row = (TagAdapter.TextFeedViewHolder) rv.findViewHolderForAdapterPosition(firstPost(a, TagAdapter.FEED_TYPE_TEXT));
        assertEquals("music for the tag page", row.txtPostText.getText().toString());
        row.imgUpvote.performClick();
        // The holder is looked up again on each poll because the row can be rebound after the
        // like. The count must read exactly "1" and be visible.
        Ui.waitUntil("like", () -> {
            TagAdapter.TextFeedViewHolder h = (TagAdapter.TextFeedViewHolder) rv.findViewHolderForAdapterPosition(row.getAdapterPosition());
            return h != null && "1".equals(h.txtLikeCount.getText().toString()) && h.txtLikeCount.getVisibility() == View.VISIBLE;
        }, 10000);
        String members = text(a, R.id.tag_members_count);
        // Takes the number before the first space. For example, "12 members" has its space at
        // index 2, which gives "12" and so 12.
        int before = Integer.parseInt(members.substring(0, members.indexOf(' ')));
        assertEquals(View.VISIBLE, Ui.view(a, R.id.tag_follow_txt).getVisibility());
        Ui.click(a, R.id.tag_follow_txt);
        // Following is confirmed by the toast that names the tag.
        Ui.waitUntil("followed", () -> "You are following Music.".equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertEquals(View.GONE, Ui.view(a, R.id.tag_follow_txt).getVisibility());
        // After following, the member count reads one more and the follow button is hidden.
        assertEquals((before + 1) + " members", text(a, R.id.tag_members_count));
        Ui.view(a, R.id.tag_create_post_btn).performClick();
        Ui.waitFor(a, CreatePostNewFragment.class);
        // The create-post screen opens with the tag as its only preselected chip.
        assertEquals(Collections.singletonList("Music"), Ui.texts(Ui.view(a, R.id.create_post_new_chip_grp)));
    }

    @Test
    public void aFollowedTagsPageOffersNoFollowButton() throws Exception {
        MainActivity a = Ui.signedIn("tag-followed@example.com", "Fred");
        // The user follows the Music tag through the socket before any post exists. The tag page
        // then opens already followed.
        HomeFeedTest.call(a, h -> org.calladex.messenger2.net.SocketConnection.getInstance()
                .followTags(java.util.Collections.singletonList(HomeFeedTest.MUSIC), h));
        HomeFeedTest.post(a, "music i follow", "");
        HomeFeedTest.refresh(a);
        openTag(a);
        // Called only to wait until the tag feed has loaded, so the follow button is checked after
        // the page has its data.
        firstPost(a, TagAdapter.FEED_TYPE_TEXT);
        assertEquals(View.GONE, Ui.view(a, R.id.tag_follow_txt).getVisibility());
    }

    @Test
    public void anAudioPostOnATagPagePlaysAndItsSeekBarFollowsThePlayer() throws Exception {
        MainActivity a = Ui.signedIn("tag-audio@example.com", "Al");
        HomeFeedTest.post(a, "music to hear", HomeFeedTest.upload("tune.mp3", "ID3 tune".getBytes()));
        // Every data source reports a 5000 ms duration with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        HomeFeedTest.refresh(a);
        openTag(a);
        RecyclerView rv = Ui.view(a, R.id.tags_rv);
        int position = firstPost(a, TagAdapter.FEED_TYPE_AUDIO);
        rv.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.feed_audio_play_btn).performClick();
        // Moves the main looper's clock on by one second, so playback advances and the seek bar
        // updates run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The holder is fetched again after the click, because the row can be rebound once
        // playback starts.
        SeekBar seek = ((TagAdapter.AudioFeedViewHolder) rv.findViewHolderForAdapterPosition(position)).mAudioSeek;
        assertEquals(5000, seek.getMax());
        assertTrue(seek.getProgress() > 0);
    }
}
