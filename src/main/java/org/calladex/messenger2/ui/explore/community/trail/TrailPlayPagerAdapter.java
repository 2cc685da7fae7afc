/*
 * Turns each string in the list into a pager page: inflates a page layout, shows or hides a video
 * player card by the shared flag, renders the string as HTML, and fills a per-page label and
 * progress bar from the position. Pages are keyed by their root views, and each page's player is
 * released when the pager discards that page.
 */
package org.calladex.messenger2.ui.explore.community.trail;

import android.app.Activity;
import android.os.Build;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

import java.util.List;

import org.calladex.messenger2.R;

public class TrailPlayPagerAdapter extends PagerAdapter {

    private Activity activity;

    private boolean hasVideo = false;
    private String ytLink = "";

    private List<String> wordsArray;
    private int totalPage;
    /**
     * Reassigned on every instantiateItem, so these hold the views of the most recently built
     * page, not necessarily the visible one.
     */
    private TextView page;
    private ProgressBar progressBar;

    public TrailPlayPagerAdapter(Activity activity, List<String> wordArray, int totalPage, boolean hasVideo, String ytLink) {
        this.activity = activity;
        this.wordsArray = wordArray;
        this.totalPage = totalPage;

        this.hasVideo = hasVideo;
        this.ytLink = ytLink;
    }

    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View view = this.activity.getLayoutInflater().inflate(R.layout.trail_play_single_item_layout, container, false);

        TextView text = (TextView) view.findViewById(R.id.trail_play_text);
        ConstraintLayout ytCard = (ConstraintLayout) view.findViewById(R.id.trail_yt_player_card);
        YouTubePlayerView youTubePlayerView = view.findViewById(R.id.trail_yt_player);
        page = (TextView) view.findViewById(R.id.trail_play_page_number);
        progressBar = (ProgressBar) view.findViewById(R.id.trail_play_progress_bar);

        progressBar.setProgressDrawable(activity.getResources().getDrawable(R.drawable.custom_progress_bar));

        if (this.hasVideo) {
            ytCard.setVisibility(View.VISIBLE);
            // The listener fires once the embedded player is ready; cueVideo then loads the video,
            // using the link as its id, at 0 seconds without starting playback.
            youTubePlayerView.addYouTubePlayerListener(new AbstractYouTubePlayerListener() {
                @Override
                public void onReady(@NonNull YouTubePlayer youTubePlayer) {
                    super.onReady(youTubePlayer);
                    Log.d("calladex/fhchat", "onReady: YTLink" + ytLink);
                    youTubePlayer.cueVideo(ytLink, 0f);
                }
            });
        } else {
            ytCard.setVisibility(View.GONE);
        }

//        Parse HTML Code
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // FROM_HTML_MODE_COMPACT exists only from API 24 (N), so the call is guarded.
            text.setText(Html.fromHtml(wordsArray.get(position), Html.FROM_HTML_MODE_COMPACT));
        }

        // Position is zero-based; for position 1 of 2 pages the label reads "Page 2/2" and the bar
        // is full.
        page.setText("Page " + (position+1) + "/" + totalPage);
        progressBar.setMax(totalPage);
        progressBar.setProgress(position+1);
        ((ViewPager) container).addView(view);

        return view;
    }

    @Override
    public int getCount() {
        return wordsArray.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // instantiateItem returns the page's root view as its key, so an identity comparison is
        // enough.
        return view == (View) object;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Every page is inflated from the same layout, so its player is released whether or not
        // the card was shown; release runs before removeView so the player is freed before the
        // view leaves the pager.
        YouTubePlayerView youTubePlayerView = ((View) object).findViewById(R.id.trail_yt_player);
        youTubePlayerView.release();
        ((ViewPager) container).removeView((View) object);
    }
}
