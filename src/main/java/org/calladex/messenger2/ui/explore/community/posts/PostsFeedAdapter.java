/*
 * Shows a feed of posts in a RecyclerView. Row 0 is a fixed card and every later row p shows
 * postsList entry p - 1. getItemViewType picks a layout from the post's media type, and for links
 * from whether a YouTube id can be taken from the URL; onCreateViewHolder inflates the matching
 * holder. onBindViewHolder fills each row through the holder's onBind (audio rows are filled
 * inline) and then through setMetaData, which sets reaction counts and highlight colours. All
 * clicks go to one OnPostClickListener. Call setUserReactions before post rows bind, and
 * setAudioStatus before an audio play button is tapped, because both maps are read without a null
 * check.
 */
package org.calladex.messenger2.ui.explore.community.posts;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.stfalcon.chatkit.utils.RoundedImageView;

import im.ene.toro.ToroPlayer;
import im.ene.toro.ToroUtil;
import im.ene.toro.media.PlaybackInfo;
import im.ene.toro.widget.Container;

import io.noties.markwon.AbstractMarkwonPlugin;
import io.noties.markwon.Markwon;
import io.noties.markwon.core.MarkwonTheme;
import io.noties.markwon.ext.strikethrough.StrikethroughPlugin;
import io.noties.markwon.image.glide.GlideImagesPlugin;
import io.noties.markwon.linkify.LinkifyPlugin;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;

import org.calladex.messenger2.R;
import org.calladex.messenger2.helpers.LoopingPlayerHelper;
import org.calladex.messenger2.models.CommunityPage;
import org.calladex.messenger2.models.MediaObject;
import org.calladex.messenger2.models.Post;
import org.calladex.messenger2.models.PostReaction;
import org.calladex.messenger2.models.User;
import org.calladex.messenger2.ui.explore.OnPostClickListener;
import org.calladex.messenger2.utils.AppUtils;
import org.calladex.messenger2.utils.AudioStatus;
import org.calladex.messenger2.utils.DateUtils;
import org.calladex.messenger2.utils.MediaPlayerUtils;
import org.calladex.messenger2.utils.PostDiffUtil;
import org.calladex.messenger2.utils.ReadMoreTextView;

/**
 * The adapter owns the post list, the current user's reactions and per-post audio state. The
 * holders only read what they are given in onBind, except the link holder, which also remembers
 * its bound post for a delayed image load.
 */
public class PostsFeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View-type codes returned by getItemViewType and switched on in onCreateViewHolder and
     * onBindViewHolder. TYPE_HEADER is produced only for position 0. TYPE_GHOST comes only from an
     * index outside postsList. The rest come from MediaObject.getMediaType().
     */
    private static final int TYPE_GHOST = -1;
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_TEXT = 1;
    private static final int TYPE_IMAGE = 2;
    private static final int TYPE_VIDEO = 3;
    private static final int TYPE_LINK = 4;
    private static final int TYPE_AUDIO = 5;
    private static final int TYPE_DOCUMENT = 6;
    private static final int TYPE_YT_EMBED = 7;

    /**
     * Used for resources, colours, Markwon and Glide in code that runs at adapter level: the
     * header row, the audio row and setMetaData. The holders use their itemView's context instead.
     */
    private Context context;
    /**
     * Supplies only the profile picture on the position-0 card; post rows show each post's own
     * author.
     */
    private User user;
    /**
     * Read only when position 0 binds, so a change through setHeader shows up the next time that
     * row is bound.
     */
    public boolean isHeader = false;
    /**
     * Kept by reference, not copied. setPosts and clearData clear and refill this same list
     * object, so the list the caller passed to the constructor changes with it.
     */
    private List<Post> postsList;
    /**
     * Receives every row click. It is passed into each holder's onBind and also used for the
     * header card's click.
     */
    private OnPostClickListener listener;
    /**
     * Maps a post id to the current user's reactions on that post, keyed by reaction type ("like",
     * "reply", "share"). A present key marks that action as the user's own in setMetaData.
     */
    private HashMap<String, HashMap<String, PostReaction>> userReactions;
    /**
     * Maps a post id to its AudioStatus. The play button reads and writes the state ordinal (IDLE,
     * PAUSED, PLAYING) and the total duration here.
     */
    private HashMap<String, AudioStatus> audioStatusList;
    /**
     * Passed to MediaPlayerUtils.startAndPlayMediaPlayer when audio starts, and called through
     * onAudioComplete when a tapped post's audio is IDLE.
     */
    private MediaPlayerUtils.Listener listener1;

    /**
     * Stores the given references only. userReactions and audioStatusList stay null until their
     * setters run, so the caller must set them before rows that read them are bound or tapped.
     */
    public PostsFeedAdapter(Context context, User user, List<Post> postsList, OnPostClickListener postClickListener, MediaPlayerUtils.Listener listener1, boolean isHeader) {
        this.context = context;
        this.user = user;
        this.postsList = postsList;
        this.listener = postClickListener;
        this.isHeader = isHeader;
        this.listener1 = listener1;
    }

    /**
     * Holder for posts with no media object or an unrecognised media type. It shows author,
     * relative time, first community tag, optional title and body text, and forwards each click to
     * the listener.
     */
    public static class TextFeedViewHolder extends RecyclerView.ViewHolder {
        private ConstraintLayout mainContainer;
        public ImageView imgUserPic;
        public TextView txtUserName;
        public TextView txtPostTime;
        public TextView mCommunityName;
        public ReadMoreTextView txtPostText;
        public TextView txtTitle;
        public TextView mTagText;
        public ImageView imgLike;
        public TextView txtLike;
        public TextView txtLikeCount;
        public ImageView imgComment;
        public TextView txtComment;
        public TextView txtCommentCount;
        public ImageView imgShare;
        public TextView txtShare;
        public TextView txtShareCount;
        public Button btnOptions;

        /**
         * All child lookups happen once per inflated view. onBind then runs on every reuse and
         * only sets content and listeners.
         */
        public TextFeedViewHolder(View v) {
            super(v);
            mainContainer = v.findViewById(R.id.feed_text_view);
            imgUserPic = v.findViewById(R.id.feed_user_img);
            txtUserName = v.findViewById(R.id.feed_user_name);
            txtPostTime = v.findViewById(R.id.feed_post_time);
            mCommunityName = v.findViewById(R.id.feed_community_name);
            txtPostText = v.findViewById(R.id.feed_post_txt);
            txtTitle = v.findViewById(R.id.feed_post_title);
            mTagText = v.findViewById(R.id.feed_tag);
            imgLike = v.findViewById(R.id.feed_img_like);
            txtLike = v.findViewById(R.id.feed_txt_like);
            txtLikeCount = v.findViewById(R.id.feed_like_count);
            imgComment = v.findViewById(R.id.feed_comment_img);
            txtComment = v.findViewById(R.id.feed_comment_txt);
            txtCommentCount = v.findViewById(R.id.feed_comment_count);
            imgShare = v.findViewById(R.id.feed_share_img);
            txtShare = v.findViewById(R.id.feed_share_txt);
            txtShareCount = v.findViewById(R.id.feed_share_count);
            btnOptions = v.findViewById(R.id.feed_option_btn);
        }

        /**
         * Every view whose state depends on the post is set in both branches of its check. A
         * recycled holder therefore never keeps a tag, a title or a text from the post it showed
         * before.
         */
        public void onBind(Post post, OnPostClickListener listener) {
            User user = post.getUser();
            // The community-name view is hidden on every bind, although a click listener is still
            // attached to it further down.
            mCommunityName.setVisibility(View.GONE);
            txtUserName.setText(user.getDisplayName());

            // Only the first community page is shown. For example, pages [A, B] show A's title as
            // the tag, and an empty list hides the tag.
            if(post.getCommunityPages().size() > 0 && post.getCommunityPages() != null) {
                List<CommunityPage> communityPages = post.getCommunityPages();
                mTagText.setVisibility(View.VISIBLE);
                mTagText.setText(communityPages.get(0).getTitle());
            } else {
                mTagText.setVisibility(View.GONE);
            }

            // A null or zero-length title hides the title view completely, so no empty line is
            // left above the text.
            if(post.getPostTitle() != null && post.getPostTitle().length() > 0) {
                txtTitle.setVisibility(View.VISIBLE);
                txtTitle.setText(post.getPostTitle());
            } else {
                txtTitle.setVisibility(View.GONE);
            }
            // Only markdown posts are shortened. The first 200 characters are kept and " ..." is
            // appended, so a 250-character text becomes 204 characters, and one of exactly 200 is
            // also cut because the test is >=. Plain posts go whole to
            // ReadMoreTextView.setContent.
            if(post.getParseMode() != null && post.getParseMode().equals("markdown")) {
                String rawPostText;
                if(post.getPostText().length() >= 200) {
                    rawPostText = post.getPostText().substring(0, 200) + " ...";
                } else {
                    rawPostText = post.getPostText();
                }
                // A new Markwon instance is built on each bind. Its theme sets heading break
                // height to 0, and its plugins add strikethrough, Glide-loaded inline images and
                // auto-links for e-mail addresses, web URLs and phone numbers.
                final Markwon markwon = Markwon.builder(itemView.getContext())
                        .usePlugin(new AbstractMarkwonPlugin() {
                            @Override
                            public void configureTheme(@NonNull MarkwonTheme.Builder builder) {
                                builder.headingBreakHeight(0);
                            }
                        })
                        .usePlugin(StrikethroughPlugin.create())
                        .usePlugin(GlideImagesPlugin.create(itemView.getContext()))
                        .usePlugin(LinkifyPlugin.create(Linkify.EMAIL_ADDRESSES | Linkify.WEB_URLS | Linkify.PHONE_NUMBERS))
                        .build();
                // setMarkdown parses the shortened text and places the rendered spans into the
                // ReadMoreTextView.
                markwon.setMarkdown(txtPostText,
                        rawPostText
                );
            } else {
                // Non-markdown text keeps its full length; any shortening is left to
                // ReadMoreTextView.
                txtPostText.setContent(post.getPostText());
            }

            // Glide loads the author's picture asynchronously, circle-cropped, into the avatar
            // view; the request is tied to the view, so a rebind replaces it.
            Glide.with(itemView.getContext()).load(user.getProfilePicUri())
                    .apply(RequestOptions.circleCropTransform())
                    .into(imgUserPic);
            // The creation time is shown as relative text produced by DateUtils.getTimeAgo2.
            txtPostTime.setText(DateUtils.getTimeAgo2(post.getCreatedAt()));

            mCommunityName.setOnClickListener(v -> {
                listener.onCommunityNameClicked(post);
            });

            // Each lambda captures this bind's post. Binding a recycled holder again replaces the
            // listeners, so later taps report the new post.
            mainContainer.setOnClickListener(v -> {
                listener.onPostClicked(post);
            });

            // The like icon, label and count all call onLikeClicked, so a tap anywhere in that
            // group counts. The comment and share groups below follow the same pattern.
            imgLike.setOnClickListener(v -> {
                listener.onLikeClicked(post);
            });

            txtLike.setOnClickListener(v -> {
                listener.onLikeClicked(post);
            });

            txtLikeCount.setOnClickListener(v -> {
                listener.onLikeClicked(post);
            });

            // The comment group has three tap targets, all sent to onCommentClicked.
            imgComment.setOnClickListener(v -> {
                listener.onCommentClicked(post);
            });

            txtComment.setOnClickListener(v -> {
                listener.onCommentClicked(post);
            });

            txtCommentCount.setOnClickListener(v -> {
                listener.onCommentClicked(post);
            });

            // The share group has three tap targets, all sent to onShareClicked.
            imgShare.setOnClickListener(v -> {
                listener.onShareClicked(post);
            });

            txtShare.setOnClickListener(v -> {
                listener.onShareClicked(post);
            });

            txtShareCount.setOnClickListener(v -> {
                listener.onShareClicked(post);
            });

            // The options button passes the post to onOptionsClicked, for the menu the listener
            // shows.
            btnOptions.setOnClickListener(v -> {
                listener.onOptionsClicked(post);
            });

            // Tapping the body text opens the post, the same as tapping the container, so taps on
            // the text still reach onPostClicked.
            txtPostText.setOnClickListener(v -> {
                listener.onPostClicked(post);
            });

            // Only the avatar opens the profile; the user-name view gets no listener.
            imgUserPic.setOnClickListener(v -> {
                listener.onProfileClicked(post);
            });
        }
    }

    /**
     * Holder for video posts that also serves as a Toro player. Toro asks whether it wants to play
     * and in what order, then calls initialize, play, pause and release, which are forwarded to a
     * LoopingPlayerHelper built from the URI stored during onBind.
     */
    public static class VideoFeedViewHolder extends RecyclerView.ViewHolder implements ToroPlayer {
        private ConstraintLayout mainContainer;
        public ImageView imgUserPic;
        public TextView txtUserName;
        public TextView txtPostTime;
        public TextView mCommunityName;
        public ReadMoreTextView txtPostText;
        public TextView txtTitle;
        public TextView mTagText;
        public ImageView imgLike;
        public TextView txtLike;
        public TextView txtLikeCount;
        public ImageView imgComment;
        public TextView txtComment;
        public TextView txtCommentCount;
        public ImageView imgShare;
        public TextView txtShare;
        public TextView txtShareCount;
        public Button btnOptions;
        /**
         * ExoPlayer view that shows the artwork and the video, and contains the zoom button.
         */
        public PlayerView mVideoPlayerView;
        private ImageView mZoomBtn;

        /**
         * Video address stored by bind() during onBind; it is read only when initialize creates
         * the helper.
         */
        Uri mediaUri;
        /**
         * Created in initialize and set to null in release. While it is null, play and pause do
         * nothing, isPlaying is false and getCurrentPlaybackInfo returns a fresh PlaybackInfo.
         */
        LoopingPlayerHelper helper;
        /**
         * Frame whose aspect ratio the adapter sets from the post's width and height metadata
         * after onBind.
         */
        private AspectRatioFrameLayout aspectRatioFrameLayout;

        public VideoFeedViewHolder(View v) {
            super(v);
            mainContainer = v.findViewById(R.id.feed_text_view);
            imgUserPic = v.findViewById(R.id.feed_user_img);
            txtUserName = v.findViewById(R.id.feed_user_name);
            txtPostTime = v.findViewById(R.id.feed_post_time);
            mCommunityName = v.findViewById(R.id.feed_community_name);
            txtPostText = v.findViewById(R.id.feed_post_txt);
            txtTitle = v.findViewById(R.id.feed_post_title);
            mTagText = v.findViewById(R.id.feed_tag);
            imgLike = v.findViewById(R.id.feed_img_like);
            txtLike = v.findViewById(R.id.feed_txt_like);
            txtLikeCount = v.findViewById(R.id.feed_like_count);
            imgComment = v.findViewById(R.id.feed_comment_img);
            txtComment = v.findViewById(R.id.feed_comment_txt);
            txtCommentCount = v.findViewById(R.id.feed_comment_count);
            imgShare = v.findViewById(R.id.feed_share_img);
            txtShare = v.findViewById(R.id.feed_share_txt);
            txtShareCount = v.findViewById(R.id.feed_share_count);
            btnOptions = v.findViewById(R.id.feed_option_btn);
            mVideoPlayerView = v.findViewById(R.id.feed_video_player);
            // RESIZE_MODE_FIT scales the video to fit inside the view while keeping its own aspect
            // ratio.
            mVideoPlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
            aspectRatioFrameLayout = v.findViewById(R.id.feed_video_aspect_ratio_frame);
            // The zoom button is looked up inside the player view's layout, not the row's, because
            // it belongs to the player view.
            mZoomBtn = mVideoPlayerView.findViewById(R.id.exo_zoom_btn);
        }

        /**
         * Fills the same common fields as the text holder, then the artwork and the video URI. The
         * aspect ratio is applied afterwards by onBindViewHolder.
         */
        public void onBind(Post post, OnPostClickListener listener) {
            User user = post.getUser();
            MediaObject mediaObj = post.getMediaObject();
            mCommunityName.setVisibility(View.GONE);
            txtUserName.setText(user.getDisplayName());

            // The tag rule is the same as in the text holder: the first community page's title, or
            // a hidden tag when there are none.
            if(post.getCommunityPages().size() > 0 && post.getCommunityPages() != null) {
                List<CommunityPage> communityPages = post.getCommunityPages();
                mTagText.setText(communityPages.get(0).getTitle());
                mTagText.setVisibility(View.VISIBLE);
            } else {
                mTagText.setVisibility(View.GONE);
            }

            if(post.getPostTitle() != null && post.getPostTitle().length() > 0) {
                txtTitle.setVisibility(View.VISIBLE);
                txtTitle.setText(post.getPostTitle());
            } else {
                txtTitle.setVisibility(View.GONE);
            }
            // The markdown rule is the same as in the text holder: 200 characters plus " ..." at
            // most, with the full text for other parse modes.
            if(post.getParseMode() != null && post.getParseMode().equals("markdown")) {
                String rawPostText;
                if(post.getPostText().length() >= 200) {
                    rawPostText = post.getPostText().substring(0, 200) + " ...";
                } else {
                    rawPostText = post.getPostText();
                }
                final Markwon markwon = Markwon.builder(itemView.getContext())
                        .usePlugin(new AbstractMarkwonPlugin() {
                            @Override
                            public void configureTheme(@NonNull MarkwonTheme.Builder builder) {
                                builder.headingBreakHeight(0);
                            }
                        })
                        .usePlugin(StrikethroughPlugin.create())
                        .usePlugin(GlideImagesPlugin.create(itemView.getContext()))
                        .usePlugin(LinkifyPlugin.create(Linkify.EMAIL_ADDRESSES | Linkify.WEB_URLS | Linkify.PHONE_NUMBERS))
                        .build();
                markwon.setMarkdown(txtPostText,
                        rawPostText
                );
            } else {
                txtPostText.setContent(post.getPostText());
            }
            // The author picture is circle-cropped as in the other holders.
            Glide.with(itemView.getContext()).load(user.getProfilePicUri())
                    .apply(RequestOptions.circleCropTransform())
                    .into(imgUserPic);
            txtPostTime.setText(DateUtils.getTimeAgo2(post.getCreatedAt()));

            // The media image goes into the player's exo_artwork view, which shows a still image
            // in the player area.
            Glide.with(itemView.getContext()).load(mediaObj.getMediaImageUri())
                .into((ImageView) mVideoPlayerView.findViewById(R.id.exo_artwork));
            // Only "video" media stores a URI for initialize to use.
            if(mediaObj != null && mediaObj.getMediaType().equals("video")) {
                bind(mediaObj.getMediaLink());
            }

            // A zoom tap writes a debug log line, then hands the post to onVideoZoomClicked.
            mZoomBtn.setOnClickListener(v -> {
                Log.d("appco/chat", "onBind: zoom button clicked");
                listener.onVideoZoomClicked(post);
            });

            // The click wiring from here on matches the text holder, with the same actions for the
            // same views.
            mCommunityName.setOnClickListener(v -> {
                listener.onCommunityNameClicked(post);
            });

            mainContainer.setOnClickListener(v -> {
                listener.onPostClicked(post);
            });

            imgLike.setOnClickListener(v -> {
                listener.onLikeClicked(post);
            });

            txtLike.setOnClickListener(v -> {
                listener.onLikeClicked(post);
            });

            txtLikeCount.setOnClickListener(v -> {
                listener.onLikeClicked(post);
            });

            imgComment.setOnClickListener(v -> {
                listener.onCommentClicked(post);
            });

            txtComment.setOnClickListener(v -> {
                listener.onCommentClicked(post);
            });

            txtCommentCount.setOnClickListener(v -> {
                listener.onCommentClicked(post);
            });

            imgShare.setOnClickListener(v -> {
                listener.onShareClicked(post);
            });

            txtShare.setOnClickListener(v -> {
                listener.onShareClicked(post);
            });

            txtShareCount.setOnClickListener(v -> {
                listener.onShareClicked(post);
            });

            btnOptions.setOnClickListener(v -> {
                listener.onOptionsClicked(post);
            });

            txtPostText.setOnClickListener(v -> {
                listener.onPostClicked(post);
            });

            imgUserPic.setOnClickListener(v -> {
                listener.onProfileClicked(post);
            });
        }

        /**
         * Toro uses this view to measure how much of the player is visible and to attach playback
         * to it.
         */
        @Override
        public View getPlayerView() {
            return mVideoPlayerView;
        }

        /**
         * Reports the helper's latest position so Toro can save it when the player is released;
         * without a helper a fresh PlaybackInfo is returned.
         */
        @Override
        public PlaybackInfo getCurrentPlaybackInfo() {
            return helper != null ? helper.getLatestPlaybackInfo() : new PlaybackInfo();
        }

        /**
         * The helper is built only when none exists, so it keeps the URI that was bound when it
         * was created until release() clears it. The passed PlaybackInfo lets playback continue
         * from a position Toro saved earlier.
         */
        @Override
        public void initialize(@NonNull Container container, @Nullable PlaybackInfo playbackInfo) {
            Log.d("appco/chat", "initialize: video initialized");
            if (helper == null) {
                helper = new LoopingPlayerHelper(this, mediaUri);
            }
            helper.initialize(container, playbackInfo);
        }

        /**
         * Starts the helper, then sets playWhenReady to false on the view's player, which leaves
         * that player paused after the call.
         */
        @Override
        public void play() {
            if (helper != null) {
                helper.play();
                mVideoPlayerView.getPlayer().setPlayWhenReady(false);
            }
        }

        /**
         * Does nothing before initialize or after release, because the helper is null then.
         */
        @Override
        public void pause() {
            if (helper != null) helper.pause();
        }

        /**
         * False whenever no helper exists, so Toro treats an uninitialised holder as not playing.
         */
        @Override
        public boolean isPlaying() {
            return helper != null && helper.isPlaying();
        }
        /**
         * Frees the helper's player and sets the field to null, so the next initialize builds a
         * new helper from the current mediaUri.
         */
        @Override
        public void release() {
            if (helper != null) {
                helper.release();
                helper = null;
            }
        }

        @Override
        public boolean wantsToPlay() {
            return ToroUtil.visibleAreaOffset(this, itemView.getParent()) >= 0.85; // Play when 85% of player area is visible.
        }

        /**
         * Toro orders candidate players by this value, which here is the adapter position.
         */
        @Override
        public int getPlayerOrder() {
            return getAdapterPosition();
        }

        /**
         * Debug label made of the identity hash and the adapter position, for example
         * ExoPlayer{12345 3}.
         */
        @NonNull
        @Override
        public String toString() {
            return "ExoPlayer{" +
                    hashCode() +
                    " " +
                    getAdapterPosition() +
                    "}";
        }

        /**
         * Only parses and stores the URI. No player is touched until Toro calls initialize.
         */
        void bind(String videoUrl) {
            mediaUri = Uri.parse(videoUrl);
        }
    }

    /**
     * Holder for audio posts. Its onBind only wires the shared click listeners. onBindViewHolder
     * fills the text fields and play button itself, using the adapter's audio map, before it calls
     * onBind.
     */
    public static class AudioFeedViewHolder extends RecyclerView.ViewHolder {
        private ConstraintLayout mainContainer;
        public ImageView imgUserPic;
        public TextView txtUserName;
        public TextView txtPostTime;
        public TextView mCommunityName;
        public ReadMoreTextView txtPostText;
        public TextView txtTitle;
        public TextView mTagText;
        public ImageView imgLike;
        public TextView txtLike;
        public TextView txtLikeCount;
        public ImageView imgComment;
        public TextView txtComment;
        public TextView txtCommentCount;
        public ImageView imgShare;
        public TextView txtShare;
        public TextView txtShareCount;
        public Button btnOptions;
        /**
         * Container around the play button and the seek bar.
         */
        public ConstraintLayout mAudioContainer;
        public ImageButton mAudioPlayBtn;
        public SeekBar mAudioSeek;

        public AudioFeedViewHolder(View v) {
            super(v);
            mainContainer = v.findViewById(R.id.feed_text_view);
            imgUserPic = v.findViewById(R.id.feed_user_img);
            txtUserName = v.findViewById(R.id.feed_user_name);
            txtPostTime = v.findViewById(R.id.feed_post_time);
            mCommunityName = v.findViewById(R.id.feed_community_name);
            txtPostText = v.findViewById(R.id.feed_post_txt);
            txtTitle = v.findViewById(R.id.feed_post_title);
            mTagText = v.findViewById(R.id.feed_tag);
            imgLike = v.findViewById(R.id.feed_img_like);
            txtLike = v.findViewById(R.id.feed_txt_like);
            txtLikeCount = v.findViewById(R.id.feed_like_count);
            imgComment = v.findViewById(R.id.feed_comment_img);
            txtComment = v.findViewById(R.id.feed_comment_txt);
            txtCommentCount = v.findViewById(R.id.feed_comment_count);
            imgShare = v.findViewById(R.id.feed_share_img);
            txtShare = v.findViewById(R.id.feed_share_txt);
            txtShareCount = v.findViewById(R.id.feed_share_count);
            btnOptions = v.findViewById(R.id.feed_option_btn);
            mAudioContainer = v.findViewById(R.id.feed_audio_container);
            mAudioPlayBtn = v.findViewById(R.id.feed_audio_play_btn);
            mAudioSeek = v.findViewById(R.id.feed_audio_seek_bar);
            // Returning true consumes every touch on the bar, so the bar does not react to
            // dragging and moves only when its progress is set from code.
            mAudioSeek.setOnTouchListener((v1, event) -> true);
            // A change flagged as coming from the user is passed to
            // MediaPlayerUtils.applySeekBarValue. The start- and stop-tracking callbacks do
            // nothing.
            mAudioSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        MediaPlayerUtils.applySeekBarValue(progress);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
        }

        /**
         * Attaches listeners only; all displayed content for this row is set earlier in
         * onBindViewHolder.
         */
        public void onBind(Post post, OnPostClickListener listener) {
            mCommunityName.setOnClickListener(v -> {
                listener.onCommunityNameClicked(post);
            });

            mainContainer.setOnClickListener(v -> {
                listener.onPostClicked(post);
            });

            imgLike.setOnClickListener(v -> {
                listener.onLikeClicked(post);
            });

            txtLike.setOnClickListener(v -> {
                listener.onLikeClicked(post);
            });

            txtLikeCount.setOnClickListener(v -> {
                listener.onLikeClicked(post);
            });

            imgComment.setOnClickListener(v -> {
                listener.onCommentClicked(post);
            });

            txtComment.setOnClickListener(v -> {
                listener.onCommentClicked(post);
            });

            txtCommentCount.setOnClickListener(v -> {
                listener.onCommentClicked(post);
            });

            imgShare.setOnClickListener(v -> {
                listener.onShareClicked(post);
            });

            txtShare.setOnClickListener(v -> {
                listener.onShareClicked(post);
            });

            txtShareCount.setOnClickListener(v -> {
                listener.onShareClicked(post);
            });

            btnOptions.setOnClickListener(v -> {
                listener.onOptionsClicked(post);
            });

            txtPostText.setOnClickListener(v -> {
                listener.onPostClicked(post);
            });

            imgUserPic.setOnClickListener(v -> {
                listener.onProfileClicked(post);
            });
        }
    }

    /**
     * Holder for document posts. It adds a file-name line and a tappable document area to the
     * common fields.
     */
    public static class DocumentFeedViewHolder extends RecyclerView.ViewHolder {
        private ConstraintLayout mainContainer;
        public ImageView imgUserPic;
        public TextView txtUserName;
        public TextView txtPostTime;
        public TextView mCommunityName;
        public ReadMoreTextView txtPostText;
        public TextView txtTitle;
        public TextView mTagText;
        public ImageView imgLike;
        public TextView txtLike;
        public TextView txtLikeCount;
        public ImageView imgComment;
        public TextView txtComment;
        public TextView txtCommentCount;
        public ImageView imgShare;
        public TextView txtShare;
        public TextView txtShareCount;
        public Button btnOptions;
        /**
         * Tap target for the document; its click goes to onDocumentClicked, not onPostClicked.
         */
        public ConstraintLayout mDocumentContainer;
        public ImageView mFileIcon;
        public TextView mFileName;

        public DocumentFeedViewHolder(View v) {
            super(v);
            mainContainer = v.findViewById(R.id.feed_text_view);
            imgUserPic = v.findViewById(R.id.feed_user_img);
            txtUserName = v.findViewById(R.id.feed_user_name);
            txtPostTime = v.findViewById(R.id.feed_post_time);
            mCommunityName = v.findViewById(R.id.feed_community_name);
            txtPostText = v.findViewById(R.id.feed_post_txt);
            txtTitle = v.findViewById(R.id.feed_post_title);
            mTagText = v.findViewById(R.id.feed_tag);
            imgLike = v.findViewById(R.id.feed_img_like);
            txtLike = v.findViewById(R.id.feed_txt_like);
            txtLikeCount = v.findViewById(R.id.feed_like_count);
            imgComment = v.findViewById(R.id.feed_comment_img);
            txtComment = v.findViewById(R.id.feed_comment_txt);
            txtCommentCount = v.findViewById(R.id.feed_comment_count);
            imgShare = v.findViewById(R.id.feed_share_img);
            txtShare = v.findViewById(R.id.feed_share_txt);
            txtShareCount = v.findViewById(R.id.feed_share_count);
            btnOptions = v.findViewById(R.id.feed_option_btn);
            mDocumentContainer = v.findViewById(R.id.feed_document_container);
            mFileIcon = v.findViewById(R.id.feed_document_icon);
            mFileName = v.findViewById(R.id.feed_document_name);
        }

        /**
         * Fills the same common fields as the text holder, then the document name.
         */
        public void onBind(Post post, OnPostClickListener listener) {
            User user = post.getUser();
            mCommunityName.setVisibility(View.GONE);
            txtUserName.setText(user.getDisplayName());

            // Same first-page tag rule as the other holders.
            if(post.getCommunityPages().size() > 0 && post.getCommunityPages() != null) {
                List<CommunityPage> communityPages = post.getCommunityPages();
                mTagText.setText(communityPages.get(0).getTitle());
                mTagText.setVisibility(View.VISIBLE);
            } else {
                mTagText.setVisibility(View.GONE);
            }

            if(post.getPostTitle() != null && post.getPostTitle().length() > 0) {
                txtTitle.setVisibility(View.VISIBLE);
                txtTitle.setText(post.getPostTitle());
            } else {
                txtTitle.setVisibility(View.GONE);
            }
            if(post.getParseMode() != null && post.getParseMode().equals("markdown")) {
                String rawPostText;
                if(post.getPostText().length() >= 200) {
                    rawPostText = post.getPostText().substring(0, 200) + " ...";
                } else {
                    rawPostText = post.getPostText();
                }
                final Markwon markwon = Markwon.builder(itemView.getContext())
                        .usePlugin(new AbstractMarkwonPlugin() {
                            @Override
                            public void configureTheme(@NonNull MarkwonTheme.Builder builder) {
                                builder.headingBreakHeight(0);
                            }
                        })
                        .usePlugin(StrikethroughPlugin.create())
                        .usePlugin(GlideImagesPlugin.create(itemView.getContext()))
                        .usePlugin(LinkifyPlugin.create(Linkify.EMAIL_ADDRESSES | Linkify.WEB_URLS | Linkify.PHONE_NUMBERS))
                        .build();
                markwon.setMarkdown(txtPostText,
                        rawPostText
                );
            } else {
                // Plain-text posts pass their full text to ReadMoreTextView.
                txtPostText.setContent(post.getPostText());
            }
            Glide.with(itemView.getContext()).load(user.getProfilePicUri())
                    .apply(RequestOptions.circleCropTransform())
                    .into(imgUserPic);
            txtPostTime.setText(DateUtils.getTimeAgo2(post.getCreatedAt()));

            // The media object is read here, after the common fields, because only the name line
            // depends on it.
            MediaObject mediaObj = post.getMediaObject();

            // The shown name is the media object's original file name, and it is set only for
            // "document" media.
            if(mediaObj != null && mediaObj.getMediaType().equals("document")) {
                String fileName = mediaObj.getOriginalFileName();
                mFileName.setText(fileName);
            }

            mCommunityName.setOnClickListener(v -> {
                listener.onCommunityNameClicked(post);
            });

            mainContainer.setOnClickListener(v -> {
                listener.onPostClicked(post);
            });

            imgLike.setOnClickListener(v -> {
                listener.onLikeClicked(post);
            });

            txtLike.setOnClickListener(v -> {
                listener.onLikeClicked(post);
            });

            txtLikeCount.setOnClickListener(v -> {
                listener.onLikeClicked(post);
            });

            imgComment.setOnClickListener(v -> {
                listener.onCommentClicked(post);
            });

            txtComment.setOnClickListener(v -> {
                listener.onCommentClicked(post);
            });

            txtCommentCount.setOnClickListener(v -> {
                listener.onCommentClicked(post);
            });

            imgShare.setOnClickListener(v -> {
                listener.onShareClicked(post);
            });

            txtShare.setOnClickListener(v -> {
                listener.onShareClicked(post);
            });

            txtShareCount.setOnClickListener(v -> {
                listener.onShareClicked(post);
            });

            btnOptions.setOnClickListener(v -> {
                listener.onOptionsClicked(post);
            });

            txtPostText.setOnClickListener(v -> {
                listener.onPostClicked(post);
            });

            imgUserPic.setOnClickListener(v -> {
                listener.onProfileClicked(post);
            });

            // The document area has its own action, onDocumentClicked, separate from opening the
            // post.
            mDocumentContainer.setOnClickListener(v -> {
                listener.onDocumentClicked(post);
            });
        }
    }

    /**
     * Holder for photo posts. It adds one media image below the common fields; tapping the image
     * has its own action.
     */
    public static class ImageFeedViewHolder extends RecyclerView.ViewHolder {
        private ConstraintLayout mainContainer;
        public ImageView imgUserPic;
        public TextView txtUserName;
        public TextView txtPostTime;
        public TextView mCommunityName;
        /**
         * Image view for the photo. It is made visible only when a "photo" media object is bound.
         */
        private ImageView mMediaImage;
        public ReadMoreTextView txtPostText;
        public TextView txtTitle;
        public TextView mTagText;
        public ImageView imgLike;
        public TextView txtLike;
        public TextView txtLikeCount;
        public ImageView imgComment;
        public TextView txtComment;
        public TextView txtCommentCount;
        public ImageView imgShare;
        public TextView txtShare;
        public TextView txtShareCount;
        public Button btnOptions;

        public ImageFeedViewHolder(View v) {
            super(v);
            mainContainer = v.findViewById(R.id.feed_text_view);
            imgUserPic = v.findViewById(R.id.feed_user_img);
            txtUserName = v.findViewById(R.id.feed_user_name);
            txtPostTime = v.findViewById(R.id.feed_post_time);
            mCommunityName = v.findViewById(R.id.feed_community_name);
            txtPostText = v.findViewById(R.id.feed_post_txt);
            txtTitle = v.findViewById(R.id.feed_post_title);
            mTagText = v.findViewById(R.id.feed_tag);
            imgLike = v.findViewById(R.id.feed_img_like);
            txtLike = v.findViewById(R.id.feed_txt_like);
            txtLikeCount = v.findViewById(R.id.feed_like_count);
            imgComment = v.findViewById(R.id.feed_comment_img);
            txtComment = v.findViewById(R.id.feed_comment_txt);
            txtCommentCount = v.findViewById(R.id.feed_comment_count);
            imgShare = v.findViewById(R.id.feed_share_img);
            txtShare = v.findViewById(R.id.feed_share_txt);
            txtShareCount = v.findViewById(R.id.feed_share_count);
            btnOptions = v.findViewById(R.id.feed_option_btn);
            mMediaImage = v.findViewById(R.id.feed_media_image);
        }

        /**
         * Fills the same common fields as the text holder, then the photo.
         */
        public void onBind(Post post, OnPostClickListener listener) {
            User user = post.getUser();
            mCommunityName.setVisibility(View.GONE);
            txtUserName.setText(user.getDisplayName());

            if(post.getCommunityPages().size() > 0 && post.getCommunityPages() != null) {
                List<CommunityPage> communityPages = post.getCommunityPages();
                mTagText.setText(communityPages.get(0).getTitle());
                mTagText.setVisibility(View.VISIBLE);
            } else {
                mTagText.setVisibility(View.GONE);
            }

            if(post.getPostTitle() != null && post.getPostTitle().length() > 0) {
                txtTitle.setVisibility(View.VISIBLE);
                txtTitle.setText(post.getPostTitle());
            } else {
                txtTitle.setVisibility(View.GONE);
            }
            if(post.getParseMode() != null && post.getParseMode().equals("markdown")) {
                String rawPostText;
                if(post.getPostText().length() >= 200) {
                    rawPostText = post.getPostText().substring(0, 200) + " ...";
                } else {
                    rawPostText = post.getPostText();
                }
                final Markwon markwon = Markwon.builder(itemView.getContext())
                        .usePlugin(new AbstractMarkwonPlugin() {
                            @Override
                            public void configureTheme(@NonNull MarkwonTheme.Builder builder) {
                                builder.headingBreakHeight(0);
                            }
                        })
                        .usePlugin(StrikethroughPlugin.create())
                        .usePlugin(GlideImagesPlugin.create(itemView.getContext()))
                        .usePlugin(LinkifyPlugin.create(Linkify.EMAIL_ADDRESSES | Linkify.WEB_URLS | Linkify.PHONE_NUMBERS))
                        .build();
                markwon.setMarkdown(txtPostText,
                        rawPostText
                );
            } else {
                txtPostText.setContent(post.getPostText());
            }
            Glide.with(itemView.getContext()).load(user.getProfilePicUri())
                    .apply(RequestOptions.circleCropTransform())
                    .into(imgUserPic);
            // Relative time comes from DateUtils.getTimeAgo2, as in the other holders.
            txtPostTime.setText(DateUtils.getTimeAgo2(post.getCreatedAt()));

            // The media object is read after the common fields; it decides only whether the photo
            // is shown.
            MediaObject mediaObject = post.getMediaObject();

            // For "photo" media the image view is made visible and Glide loads the media image
            // into it.
            if(mediaObject != null && mediaObject.getMediaType().equals("photo")) {
                mMediaImage.setVisibility(View.VISIBLE);
                Glide.with(itemView.getContext()).load(mediaObject.getMediaImageUri()).into(mMediaImage);
                // The instanceof check lets the layout use a plain ImageView. Equal corners from
                // R.dimen.image_rounded_corner are set only when it is a RoundedImageView.
                if (mMediaImage instanceof RoundedImageView) {
                    ((RoundedImageView)mMediaImage).setCorners(R.dimen.image_rounded_corner,
                            R.dimen.image_rounded_corner,
                            R.dimen.image_rounded_corner,
                            R.dimen.image_rounded_corner);
                }
            }

            mCommunityName.setOnClickListener(v -> {
                listener.onCommunityNameClicked(post);
            });

            mainContainer.setOnClickListener(v -> {
                listener.onPostClicked(post);
            });

            imgLike.setOnClickListener(v -> {
                listener.onLikeClicked(post);
            });

            txtLike.setOnClickListener(v -> {
                listener.onLikeClicked(post);
            });

            txtLikeCount.setOnClickListener(v -> {
                listener.onLikeClicked(post);
            });

            imgComment.setOnClickListener(v -> {
                listener.onCommentClicked(post);
            });

            txtComment.setOnClickListener(v -> {
                listener.onCommentClicked(post);
            });

            txtCommentCount.setOnClickListener(v -> {
                listener.onCommentClicked(post);
            });

            imgShare.setOnClickListener(v -> {
                listener.onShareClicked(post);
            });

            txtShare.setOnClickListener(v -> {
                listener.onShareClicked(post);
            });

            txtShareCount.setOnClickListener(v -> {
                listener.onShareClicked(post);
            });

            btnOptions.setOnClickListener(v -> {
                listener.onOptionsClicked(post);
            });

            txtPostText.setOnClickListener(v -> {
                listener.onPostClicked(post);
            });

            imgUserPic.setOnClickListener(v -> {
                listener.onProfileClicked(post);
            });

            // Tapping the photo calls onMediaImageClicked instead of opening the post.
            mMediaImage.setOnClickListener(v -> {
                listener.onMediaImageClicked(post);
            });

        }
    }

    /**
     * Holder for link posts whose URL does not give a YouTube id. It shows an Open Graph preview
     * (title, description, link, image). When the image fails to load, it falls back to a logo
     * fetched by the link's host.
     */
    public static class LinkFeedViewHolder extends RecyclerView.ViewHolder {
        /**
         * The post last bound to this holder. The delayed logo load compares against it, so a
         * recycled holder does not receive a logo meant for an earlier post.
         */
        private Post boundFeed;
        private ConstraintLayout mainContainer;
        public ImageView imgUserPic;
        public TextView txtUserName;
        public TextView txtPostTime;
        public TextView mCommunityName;
        public ReadMoreTextView txtPostText;
        public TextView txtTitle;
        public TextView mTagText;
        public ImageView imgLike;
        public TextView txtLike;
        public TextView txtLikeCount;
        public ImageView imgComment;
        public TextView txtComment;
        public TextView txtCommentCount;
        public ImageView imgShare;
        public TextView txtShare;
        public TextView txtShareCount;
        public Button btnOptions;

        /**
         * Preview views filled from the media object's Open Graph data when the preview applies.
         */
        private TextView mMediaPreviewTitle;
        private TextView mMediaPreviewSubtitle;
        private TextView mMediaLink;
        private RoundedImageView mMediaPreviewImage;
        private ConstraintLayout mLinkContainer;

        public LinkFeedViewHolder(View v) {
            super(v);
            mainContainer = v.findViewById(R.id.feed_text_view);
            imgUserPic = v.findViewById(R.id.feed_user_img);
            txtUserName = v.findViewById(R.id.feed_user_name);
            txtPostTime = v.findViewById(R.id.feed_post_time);
            mCommunityName = v.findViewById(R.id.feed_community_name);
            txtPostText = v.findViewById(R.id.feed_post_txt);
            txtTitle = v.findViewById(R.id.feed_post_title);
            mTagText = v.findViewById(R.id.feed_tag);
            imgLike = v.findViewById(R.id.feed_img_like);
            txtLike = v.findViewById(R.id.feed_txt_like);
            txtLikeCount = v.findViewById(R.id.feed_like_count);
            imgComment = v.findViewById(R.id.feed_comment_img);
            txtComment = v.findViewById(R.id.feed_comment_txt);
            txtCommentCount = v.findViewById(R.id.feed_comment_count);
            imgShare = v.findViewById(R.id.feed_share_img);
            txtShare = v.findViewById(R.id.feed_share_txt);
            txtShareCount = v.findViewById(R.id.feed_share_count);
            btnOptions = v.findViewById(R.id.feed_option_btn);
            mLinkContainer = v.findViewById(R.id.feed_link_container);
            mMediaPreviewTitle = v.findViewById(R.id.feed_media_preview_title);
            mMediaPreviewSubtitle = v.findViewById(R.id.feed_media_preview_subtitle);
            mMediaLink = v.findViewById(R.id.feed_media_preview_link);
            mMediaPreviewImage = v.findViewById(R.id.feed_media_preview_image);
        }

        /**
         * boundFeed is recorded first, before any Glide request started below can fail and read
         * it.
         */
        public void onBind(Post post, OnPostClickListener listener) {
            boundFeed = post;
            User user = post.getUser();
            mCommunityName.setVisibility(View.GONE);
            txtUserName.setText(user.getDisplayName());

            // Same first-page tag rule as the other holders.
            if(post.getCommunityPages().size() > 0 && post.getCommunityPages() != null) {
                List<CommunityPage> communityPages = post.getCommunityPages();
                mTagText.setText(communityPages.get(0).getTitle());
                mTagText.setVisibility(View.VISIBLE);
            } else {
                mTagText.setVisibility(View.GONE);
            }

            if(post.getPostTitle() != null && post.getPostTitle().length() > 0) {
                txtTitle.setVisibility(View.VISIBLE);
                txtTitle.setText(post.getPostTitle());
            } else {
                txtTitle.setVisibility(View.GONE);
            }
            if(post.getParseMode() != null && post.getParseMode().equals("markdown")) {
                String rawPostText;
                if(post.getPostText().length() >= 200) {
                    rawPostText = post.getPostText().substring(0, 200) + " ...";
                } else {
                    rawPostText = post.getPostText();
                }
                final Markwon markwon = Markwon.builder(itemView.getContext())
                        .usePlugin(new AbstractMarkwonPlugin() {
                            @Override
                            public void configureTheme(@NonNull MarkwonTheme.Builder builder) {
                                builder.headingBreakHeight(0);
                            }
                        })
                        .usePlugin(StrikethroughPlugin.create())
                        .usePlugin(GlideImagesPlugin.create(itemView.getContext()))
                        .usePlugin(LinkifyPlugin.create(Linkify.EMAIL_ADDRESSES | Linkify.WEB_URLS | Linkify.PHONE_NUMBERS))
                        .build();
                markwon.setMarkdown(txtPostText,
                        rawPostText
                );
            } else {
                txtPostText.setContent(post.getPostText());
            }
            Glide.with(itemView.getContext()).load(user.getProfilePicUri())
                    .apply(RequestOptions.circleCropTransform())
                    .into(imgUserPic);
            txtPostTime.setText(DateUtils.getTimeAgo2(post.getCreatedAt()));

            // The preview part below depends only on this media object; the common fields above it
            // do not.
            MediaObject mediaObject = post.getMediaObject();

            // The preview is built only for "link" media whose id lookup result contains "error".
            // Other link posts leave these views as the layout or an earlier bind left them.
            if(mediaObject != null && mediaObject.getMediaType().equals("link")) {

                String videoId = AppUtils.getIdFromYTLink(mediaObject.getMediaLink(mediaObject.getLink()));

                if (videoId.contains("error")) { // Invalid YT video link, proceed
                    // Open Graph title, description and image come from getOgData by key; their
                    // lengths are read directly below.
                    String mediaTitle = mediaObject.getOgData("title");
                    String mediaDesc = mediaObject.getOgData("description");
                    String mediaImage = mediaObject.getOgData("image");

                    // Each preview line is hidden when its text is empty. For example, a page with
                    // a title but no description shows only the title and the link.
                    if (mediaTitle.length() > 0) {
                        mMediaPreviewTitle.setVisibility(View.VISIBLE);
                    } else {
                        mMediaPreviewTitle.setVisibility(View.GONE);
                    }

                    // The description line follows the same empty-means-hidden rule as the title.
                    if (mediaDesc.length() > 0) {
                        mMediaPreviewSubtitle.setVisibility(View.VISIBLE);
                    } else {
                        mMediaPreviewSubtitle.setVisibility(View.GONE);
                    }

                    // The raw link line is shown only when the link itself is non-empty.
                    if (mediaObject.getLink().length() > 0) {
                        mMediaLink.setVisibility(View.VISIBLE);
                    } else {
                        mMediaLink.setVisibility(View.GONE);
                    }

                    // The texts are set whether or not their views are visible, so a hidden view
                    // gets the empty text rather than keeping an old value.
                    mMediaPreviewTitle.setText(mediaTitle);
                    mMediaPreviewSubtitle.setText(mediaDesc);
                    mMediaLink.setText(mediaObject.getLink());
                    // The image view is made visible before loading, because a failed load on an
                    // earlier bind may have hidden it.
                    mMediaPreviewImage.setVisibility(View.VISIBLE);

                    // The listener acts only on failure. onResourceReady returns false, so Glide
                    // still places the loaded image into the view.
                    Glide.with(itemView.getContext()).load(mediaImage)
                            .listener(new RequestListener<Drawable>() {
                                @Override
                                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                    // On failure, the host of the post's own link is used to build
                                    // a logo URL that replaces the Open Graph image.
                                    try {
                                        URI uri = new URI(mediaObject.getLink());
                                        String host = uri.getHost();
                                        // A link without a host, such as a relative path, cannot
                                        // give a logo, so the image is hidden and the method
                                        // returns.
                                        if (host == null) {
                                            mMediaPreviewImage.setVisibility(View.GONE);
                                            return false;
                                        }
                                        int indexWWW = host.indexOf("www.");
                                        if (indexWWW == 0) {
                                            host = host.substring(4);
                                        }
                                        String clearbitUrl = "https://logo.clearbit.com/" + host;
                                        // The new load is posted to a Handler with a 100 ms delay
                                        // so that it starts outside Glide's failure callback,
                                        // where Glide does not allow a new request into the same
                                        // target. The boundFeed check skips the load if the holder
                                        // has since been bound to another post.
                                        new Handler().postDelayed(() -> {
                                            if (boundFeed == post)
                                                Glide.with(itemView.getContext()).load(clearbitUrl).into(mMediaPreviewImage);
                                        }, 100);
                                    } catch (URISyntaxException uriException) {
                                        // A link that java.net.URI cannot parse hides the image
                                        // and logs an error instead of letting the exception
                                        // escape.
                                        mMediaPreviewImage.setVisibility(View.GONE);
                                        Log.e("appco/chat", "Failed to parse URI for clearbit logo");
                                    }
                                    // Returning false lets Glide finish its normal failure
                                    // handling for the target.
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                    // Returning false means the listener does not take over a
                                    // successful load.
                                    return false;
                                }
                            }).into(mMediaPreviewImage);
                    // Gives the preview image equal rounded corners from
                    // R.dimen.image_rounded_corner, the same value the photo and thumbnail views
                    // use.
                    if (mMediaPreviewImage instanceof RoundedImageView) {
                        mMediaPreviewImage.setCorners(R.dimen.image_rounded_corner,
                                R.dimen.image_rounded_corner,
                                R.dimen.image_rounded_corner,
                                R.dimen.image_rounded_corner);
                    }
                }
            }

            mCommunityName.setOnClickListener(v -> {
                listener.onCommunityNameClicked(post);
            });

            mainContainer.setOnClickListener(v -> {
                listener.onPostClicked(post);
            });

            imgLike.setOnClickListener(v -> {
                listener.onLikeClicked(post);
            });

            txtLike.setOnClickListener(v -> {
                listener.onLikeClicked(post);
            });

            txtLikeCount.setOnClickListener(v -> {
                listener.onLikeClicked(post);
            });

            imgComment.setOnClickListener(v -> {
                listener.onCommentClicked(post);
            });

            txtComment.setOnClickListener(v -> {
                listener.onCommentClicked(post);
            });

            txtCommentCount.setOnClickListener(v -> {
                listener.onCommentClicked(post);
            });

            imgShare.setOnClickListener(v -> {
                listener.onShareClicked(post);
            });

            txtShare.setOnClickListener(v -> {
                listener.onShareClicked(post);
            });

            txtShareCount.setOnClickListener(v -> {
                listener.onShareClicked(post);
            });

            btnOptions.setOnClickListener(v -> {
                listener.onOptionsClicked(post);
            });

            txtPostText.setOnClickListener(v -> {
                listener.onPostClicked(post);
            });

            imgUserPic.setOnClickListener(v -> {
                listener.onProfileClicked(post);
            });

            // The link area has its own action, onPostLinkClicked, separate from opening the post.
            mLinkContainer.setOnClickListener(v -> {
                listener.onPostLinkClicked(post);
            });

        }
    }

    /**
     * Holder for link posts whose URL gives a YouTube id. It shows that video's thumbnail under
     * the common fields; tapping the thumbnail has no action of its own.
     */
    public static class YTEmbedFeedViewHolder extends RecyclerView.ViewHolder {
        private ConstraintLayout mainContainer;
        public ImageView imgUserPic;
        public TextView txtUserName;
        public TextView txtPostTime;
        public TextView mCommunityName;
        public ReadMoreTextView txtPostText;
        public TextView txtTitle;
        public TextView mTagText;
        public ImageView imgLike;
        public TextView txtLike;
        public TextView txtLikeCount;
        public ImageView imgComment;
        public TextView txtComment;
        public TextView txtCommentCount;
        public ImageView imgShare;
        public TextView txtShare;
        public TextView txtShareCount;
        public Button btnOptions;

        /**
         * The thumbnail is the only embed view that onBind fills.
         */
        public ImageView mYtThumbnail;
        public ImageView mYtIcon;

        public YTEmbedFeedViewHolder(View v) {
            super(v);
            mainContainer = v.findViewById(R.id.feed_text_view);
            imgUserPic = v.findViewById(R.id.feed_user_img);
            txtUserName = v.findViewById(R.id.feed_user_name);
            txtPostTime = v.findViewById(R.id.feed_post_time);
            mCommunityName = v.findViewById(R.id.feed_community_name);
            txtPostText = v.findViewById(R.id.feed_post_txt);
            txtTitle = v.findViewById(R.id.feed_post_title);
            mTagText = v.findViewById(R.id.feed_tag);
            imgLike = v.findViewById(R.id.feed_img_like);
            txtLike = v.findViewById(R.id.feed_txt_like);
            txtLikeCount = v.findViewById(R.id.feed_like_count);
            imgComment = v.findViewById(R.id.feed_comment_img);
            txtComment = v.findViewById(R.id.feed_comment_txt);
            txtCommentCount = v.findViewById(R.id.feed_comment_count);
            imgShare = v.findViewById(R.id.feed_share_img);
            txtShare = v.findViewById(R.id.feed_share_txt);
            txtShareCount = v.findViewById(R.id.feed_share_count);
            btnOptions = v.findViewById(R.id.feed_option_btn);

            // The thumbnail view comes from feed_yt_player_view2 in the embed layout.
            mYtThumbnail = v.findViewById(R.id.feed_yt_player_view2);
        }

        /**
         * Fills the same common fields as the text holder, then the thumbnail.
         */
        public void onBind(Post post, OnPostClickListener listener) {
            User user = post.getUser();
            MediaObject mediaObject = post.getMediaObject();
            mCommunityName.setVisibility(View.GONE);
            txtUserName.setText(user.getDisplayName());

            if(post.getCommunityPages().size() > 0 && post.getCommunityPages() != null) {
                List<CommunityPage> communityPages = post.getCommunityPages();
                mTagText.setText(communityPages.get(0).getTitle());
                mTagText.setVisibility(View.VISIBLE);
            } else {
                mTagText.setVisibility(View.GONE);
            }

            if(post.getPostTitle() != null && post.getPostTitle().length() > 0) {
                txtTitle.setVisibility(View.VISIBLE);
                txtTitle.setText(post.getPostTitle());
            } else {
                txtTitle.setVisibility(View.GONE);
            }
            if(post.getParseMode() != null && post.getParseMode().equals("markdown")) {
                String rawPostText;
                if(post.getPostText().length() >= 200) {
                    rawPostText = post.getPostText().substring(0, 200) + " ...";
                } else {
                    rawPostText = post.getPostText();
                }
                final Markwon markwon = Markwon.builder(itemView.getContext())
                        .usePlugin(new AbstractMarkwonPlugin() {
                            @Override
                            public void configureTheme(@NonNull MarkwonTheme.Builder builder) {
                                builder.headingBreakHeight(0);
                            }
                        })
                        .usePlugin(StrikethroughPlugin.create())
                        .usePlugin(GlideImagesPlugin.create(itemView.getContext()))
                        .usePlugin(LinkifyPlugin.create(Linkify.EMAIL_ADDRESSES | Linkify.WEB_URLS | Linkify.PHONE_NUMBERS))
                        .build();
                markwon.setMarkdown(txtPostText,
                        rawPostText
                );
            } else {
                txtPostText.setContent(post.getPostText());
            }
            Glide.with(itemView.getContext()).load(user.getProfilePicUri())
                    .apply(RequestOptions.circleCropTransform())
                    .into(imgUserPic);
            txtPostTime.setText(DateUtils.getTimeAgo2(post.getCreatedAt()));

            // Only "link" media reaches this holder through getItemViewType, and only then is the
            // thumbnail loaded.
            if(mediaObject != null && mediaObject.getMediaType().equals("link")) {
                Log.d("appco/chat", "onBind: YT Url " + mediaObject.getLink());

                // Unlike the link holder, the id is taken from the raw link without passing it
                // through getMediaLink first.
                String videoId = AppUtils.getIdFromYTLink(mediaObject.getLink());

                // The thumbnail address is YouTube's public image host with the path
                // /vi/<id>/0.jpg, so it changes only with the id.
                String thumbUrl = "https://img.youtube.com/vi/" + videoId + "/0.jpg";

                // Glide loads the thumbnail asynchronously into the view, replacing any earlier
                // request on it.
                Glide.with(itemView.getContext()).load(thumbUrl).into(mYtThumbnail);

                // Equal rounded corners are set only when the view is a RoundedImageView.
                if (mYtThumbnail instanceof RoundedImageView) {
                    ((RoundedImageView)mYtThumbnail).setCorners(R.dimen.image_rounded_corner,
                            R.dimen.image_rounded_corner,
                            R.dimen.image_rounded_corner,
                            R.dimen.image_rounded_corner);
                }
            }

            mCommunityName.setOnClickListener(v -> {
                listener.onCommunityNameClicked(post);
            });

            mainContainer.setOnClickListener(v -> {
                listener.onPostClicked(post);
            });

            imgLike.setOnClickListener(v -> {
                listener.onLikeClicked(post);
            });

            txtLike.setOnClickListener(v -> {
                listener.onLikeClicked(post);
            });

            txtLikeCount.setOnClickListener(v -> {
                listener.onLikeClicked(post);
            });

            imgComment.setOnClickListener(v -> {
                listener.onCommentClicked(post);
            });

            txtComment.setOnClickListener(v -> {
                listener.onCommentClicked(post);
            });

            txtCommentCount.setOnClickListener(v -> {
                listener.onCommentClicked(post);
            });

            imgShare.setOnClickListener(v -> {
                listener.onShareClicked(post);
            });

            txtShare.setOnClickListener(v -> {
                listener.onShareClicked(post);
            });

            txtShareCount.setOnClickListener(v -> {
                listener.onShareClicked(post);
            });

            btnOptions.setOnClickListener(v -> {
                listener.onOptionsClicked(post);
            });

            txtPostText.setOnClickListener(v -> {
                listener.onPostClicked(post);
            });

            imgUserPic.setOnClickListener(v -> {
                listener.onProfileClicked(post);
            });
        }
    }

    /**
     * Row for a position with no backing post. It has no views to fill, and onBindViewHolder has
     * no branch for it.
     */
    public static class FeedGhostViewHolder extends RecyclerView.ViewHolder {
        public FeedGhostViewHolder(final View itemView) {
            super(itemView);
        }
    }

    /**
     * Holder for the position-0 card, which shows the current user's picture and reports taps
     * through onHeaderClicked.
     */
    public static class FeedHeaderViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout mContainer;
        private ImageView mUserImage;

        public FeedHeaderViewHolder(final View itemView) {
            super(itemView);
            mContainer = itemView.findViewById(R.id.learn_today_card_view);
            mUserImage = itemView.findViewById(R.id.learn_today_user_profile_img);
        }
    }

    /**
     * Inflates the layout for a view type. The header's click listener is attached here, once per
     * holder, because it does not depend on any post. An unknown type throws
     * IllegalArgumentException.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        RecyclerView.ViewHolder vh;

        switch (viewType) {
            case TYPE_GHOST:
                // attachToRoot is false so that the parent supplies layout params while the
                // RecyclerView adds the view itself.
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.feed_ghost_view, parent, false);
                vh = new FeedGhostViewHolder(view);
                return vh;
            case TYPE_HEADER:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.learn_today_card, parent, false);
                FeedHeaderViewHolder feedHeaderViewHolder = new FeedHeaderViewHolder(view);
                // The header click carries no post, so it calls onHeaderClicked with no arguments.
                feedHeaderViewHolder.mContainer.setOnClickListener(view1 -> {
                    listener.onHeaderClicked();
                });
                return feedHeaderViewHolder;
            case TYPE_TEXT:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.feed_text_item, parent, false);
                vh = new TextFeedViewHolder(view);
                return vh;
            case TYPE_AUDIO:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.feed_audio_item, parent, false);
                vh = new AudioFeedViewHolder(view);
                return vh;
            case TYPE_DOCUMENT:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.feed_document_item, parent, false);
                vh = new DocumentFeedViewHolder(view);
                return vh;
            case TYPE_IMAGE:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.feed_image_item, parent, false);
                vh = new ImageFeedViewHolder(view);
                return vh;
            case TYPE_VIDEO:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.feed_video_item, parent, false);
                vh = new VideoFeedViewHolder(view);
                return vh;
            case TYPE_LINK:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.feed_link_item, parent, false);
                vh = new LinkFeedViewHolder(view);
                return vh;
            case TYPE_YT_EMBED:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.feed_yt_embed_item, parent, false);
                vh = new YTEmbedFeedViewHolder(view);
                return vh;
            // Reached only by a code that getItemViewType never returns.
            default:
                throw new IllegalArgumentException("Invalid view type supplied.");
        }
    }

    /**
     * Position 0 is the header. Any other position p binds postsList.get(p - 1) and passes p - 1
     * to setMetaData; for example, row 3 shows the post at index 2.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // getItemViewType is called again for each branch test, which repeats the media-type
        // lookup for the same position.
        if (getItemViewType(position) == TYPE_HEADER) {
            FeedHeaderViewHolder feedHeaderViewHolder = (FeedHeaderViewHolder) holder;
            // The card is hidden with GONE rather than removed, so row 0 still exists and post
            // rows keep the p - 1 mapping.
            if(isHeader) {
                feedHeaderViewHolder.mContainer.setVisibility(View.VISIBLE);
            } else {
                feedHeaderViewHolder.mContainer.setVisibility(View.GONE);
            }
            // Loads the adapter's user picture, not a post author's, circle-cropped.
            Glide.with(context).load(user.getProfilePicUri())
                    .apply(RequestOptions.circleCropTransform())
                    .into(feedHeaderViewHolder.mUserImage);
        } else if (getItemViewType(position) == TYPE_TEXT) {
            TextFeedViewHolder textFeedViewHolder = (TextFeedViewHolder) holder;
            // onBind fills content first, then setMetaData sets counts and colours with the same
            // list index.
            textFeedViewHolder.onBind(postsList.get(position - 1), listener);
            setMetaData(textFeedViewHolder, position - 1);
        } else if (getItemViewType(position) == TYPE_AUDIO) {
            // Audio rows are filled here rather than in a holder method. The common-field logic is
            // repeated with the adapter's context, then the play button is wired.
            AudioFeedViewHolder audioFeedViewHolder = (AudioFeedViewHolder) holder;
            Post post = postsList.get(position - 1);
            User user = post.getUser();
            audioFeedViewHolder.mCommunityName.setVisibility(View.GONE);
            audioFeedViewHolder.txtUserName.setText(user.getDisplayName());

            // Same first-page tag rule as the holders.
            if(post.getCommunityPages().size() > 0 && post.getCommunityPages() != null) {
                List<CommunityPage> communityPages = post.getCommunityPages();
                audioFeedViewHolder.mTagText.setVisibility(View.VISIBLE);
                audioFeedViewHolder.mTagText.setText(communityPages.get(0).getTitle());
            } else {
                audioFeedViewHolder.mTagText.setVisibility(View.GONE);
            }

            if(post.getPostTitle() != null && post.getPostTitle().length() > 0) {
                audioFeedViewHolder.txtTitle.setVisibility(View.VISIBLE);
                audioFeedViewHolder.txtTitle.setText(post.getPostTitle());
            } else {
                audioFeedViewHolder.txtTitle.setVisibility(View.GONE);
            }

            // Same markdown rule as the holders: at most 200 characters plus " ...".
            if(post.getParseMode() != null && post.getParseMode().equals("markdown")) {
                String rawPostText;
                if(post.getPostText().length() >= 200) {
                    rawPostText = post.getPostText().substring(0, 200) + " ...";
                } else {
                    rawPostText = post.getPostText();
                }
                // Built with the adapter's context instead of the itemView's.
                final Markwon markwon = Markwon.builder(context)
                        .usePlugin(new AbstractMarkwonPlugin() {
                            @Override
                            public void configureTheme(@NonNull MarkwonTheme.Builder builder) {
                                builder.headingBreakHeight(0);
                            }
                        })
                        .usePlugin(StrikethroughPlugin.create())
                        .usePlugin(GlideImagesPlugin.create(context))
                        .usePlugin(LinkifyPlugin.create(Linkify.EMAIL_ADDRESSES | Linkify.WEB_URLS | Linkify.PHONE_NUMBERS))
                        .build();
                markwon.setMarkdown(audioFeedViewHolder.txtPostText,
                        rawPostText
                );
            } else {
                audioFeedViewHolder.txtPostText.setContent(post.getPostText());
            }

            Glide.with(context).load(user.getProfilePicUri())
                    .apply(RequestOptions.circleCropTransform())
                    .into(audioFeedViewHolder.imgUserPic);
            audioFeedViewHolder.txtPostTime.setText(DateUtils.getTimeAgo2(post.getCreatedAt()));

            // Audio controls depend on this media object; the common fields above do not.
            MediaObject mediaObject = post.getMediaObject();
            // The play button listener is attached only for "audio" media.
            if(mediaObject != null && mediaObject.getMediaType().equals("audio")) {

                // The media link is read once here and captured by the click lambda below.
                String mediaLink = mediaObject.getMediaLink();

                // The try covers only attaching the listener. Exceptions thrown later, when the
                // button is tapped, happen outside this block.
                try {
                    // Each tap moves this post's AudioStatus through a small state machine keyed
                    // by post id: PLAYING pauses, PAUSED resumes, and any other state starts
                    // playback from the link. For example, a tap on IDLE gives PLAYING with a
                    // pause icon, a second tap gives PAUSED with a play icon, and a third gives
                    // PLAYING again.
                    audioFeedViewHolder.mAudioPlayBtn.setOnClickListener(v -> {

                        // An IDLE status first calls listener1.onAudioComplete(), before the state
                        // is read again for the branch below.
                        if(audioStatusList.get(post.getId()).getAudioState() == AudioStatus.AUDIO_STATE.IDLE.ordinal()) {
                            listener1.onAudioComplete();
                        }

                        // Read after the callback above, so the branch sees whatever state that
                        // callback left.
                        int index = audioStatusList.get(post.getId()).getAudioState();

                        // Pausing uses the shared MediaPlayerUtils player, then records PAUSED so
                        // the next tap resumes.
                        if(index == AudioStatus.AUDIO_STATE.PLAYING.ordinal()) {
                            audioFeedViewHolder.mAudioPlayBtn.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_baseline_play_arrow_24));

                            MediaPlayerUtils.pauseMediaPlayer();
                            audioStatusList.get(post.getId()).setAudioState(AudioStatus.AUDIO_STATE.PAUSED.ordinal());
                            // Stores the same AudioStatus object back under the post id.
                            audioStatusList.put(post.getId(), audioStatusList.get(post.getId()));

                        } else if(index == AudioStatus.AUDIO_STATE.PAUSED.ordinal()) {
                            audioFeedViewHolder.mAudioPlayBtn.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_baseline_pause_24));

                            MediaPlayerUtils.playMediaPlayer();
                            audioStatusList.get(post.getId()).setAudioState(AudioStatus.AUDIO_STATE.PLAYING.ordinal());
                            audioStatusList.put(post.getId(), audioStatusList.get(post.getId()));

                        } else {
                            // The state is set to PLAYING and the icon to pause before the player
                            // starts, so the row already shows playing while the player prepares.
                            audioFeedViewHolder.mAudioPlayBtn.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_baseline_pause_24));

                            audioStatusList.get(post.getId()).setAudioState(AudioStatus.AUDIO_STATE.PLAYING.ordinal());
                            audioStatusList.put(post.getId(), audioStatusList.get(post.getId()));
                            try {

                                // The total duration is stored only after the player has started.
                                // If startAndPlayMediaPlayer throws IOException, that step is
                                // skipped, and the status and button go back to idle.
                                MediaPlayerUtils.startAndPlayMediaPlayer(context, mediaLink, listener1);
                                // The total duration is taken from MediaPlayerUtils after start
                                // returns and stored on this post's status.
                                audioStatusList.get(post.getId())
                                        .setTotalDuration(MediaPlayerUtils.getTotalDuration());
                                audioStatusList.put(post.getId(), audioStatusList.get(post.getId()));

                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                // On IOException the icon returns to play and the state to IDLE,
                                // so the next tap tries to start again.
                                audioFeedViewHolder.mAudioPlayBtn.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_baseline_play_arrow_24));
                                audioStatusList.get(post.getId()).setAudioState(AudioStatus.AUDIO_STATE.IDLE.ordinal());
                            }
                        }

                    });
                } catch (Exception e) {
                    // Logs under the tag "TAG" any exception thrown while the listener is being
                    // attached.
                    Log.e("TAG", "Error : " + e.toString());
                }
            }

            // onBind attaches the shared listeners after the fields above are filled, then
            // setMetaData sets the reaction state.
            audioFeedViewHolder.onBind(post, listener);
            setMetaData(audioFeedViewHolder, position - 1);
        } else if (getItemViewType(position) == TYPE_DOCUMENT) {
            DocumentFeedViewHolder documentFeedViewHolder = (DocumentFeedViewHolder) holder;
            documentFeedViewHolder.onBind(postsList.get(position - 1), listener);
            setMetaData(documentFeedViewHolder, position - 1);
        } else if (getItemViewType(position) == TYPE_IMAGE) {
            ImageFeedViewHolder imageFeedViewHolder = (ImageFeedViewHolder) holder;
            imageFeedViewHolder.onBind(postsList.get(position - 1), listener);
            setMetaData(imageFeedViewHolder, position - 1);
        } else if (getItemViewType(position) == TYPE_VIDEO) {
            // Video rows bind through the holder, then size the aspect-ratio frame from metadata.
            VideoFeedViewHolder videoFeedViewHolder = (VideoFeedViewHolder) holder;
            Post post = postsList.get(position - 1);
            MediaObject mediaObject = post.getMediaObject();
            videoFeedViewHolder.onBind(post, listener);
            // The ratio changes only when the media object has metadata; otherwise the frame keeps
            // the ratio from its previous bind.
            if(mediaObject.getMetaData() != null) {
                // A missing or empty width or height gives a fixed width-to-height ratio of
                // 1.3333334.
                if(mediaObject.getMetaData("width") == null || mediaObject.getMetaData("width").length() <= 0 ||
                        mediaObject.getMetaData("height") == null || mediaObject.getMetaData("height").length() <= 0) {
                    videoFeedViewHolder.aspectRatioFrameLayout.setAspectRatio(1.3333334f);
                } else {
                    // Width is used as stored; only height is limited below.
                    float width = Float.parseFloat(mediaObject.getMetaData("width"));
                    float height;
                    // Heights below 200 or above 450 are replaced by 450 before dividing. Width
                    // 640 with height 360 gives 640/360 ≈ 1.78, while height 720 or 150 gives
                    // 640/450 ≈ 1.42. A value that is not numeric makes the parse calls throw
                    // NumberFormatException.
                    if(Integer.parseInt(mediaObject.getMetaData("height")) < 200 || Integer.parseInt(mediaObject.getMetaData("height")) > 450 ) {
                        height = 450;
                    } else {
                        height = Float.parseFloat(mediaObject.getMetaData("height"));
                    }
                    // The frame keeps this width-to-height ratio, so a larger value gives a
                    // shorter frame at the same width.
                    videoFeedViewHolder.aspectRatioFrameLayout.setAspectRatio(width / height);
                }
            }
            // Reaction counts and colours for the video row, using the list index.
            setMetaData(videoFeedViewHolder, position - 1);
        } else if (getItemViewType(position) == TYPE_LINK) {
            LinkFeedViewHolder linkFeedViewHolder = (LinkFeedViewHolder) holder;
            linkFeedViewHolder.onBind(postsList.get(position - 1), listener);
            setMetaData(linkFeedViewHolder, position - 1);
        } else if (getItemViewType(position) == TYPE_YT_EMBED) {
            YTEmbedFeedViewHolder ytEmbedFeedViewHolder = (YTEmbedFeedViewHolder) holder;
            ytEmbedFeedViewHolder.onBind(postsList.get(position - 1), listener);
            setMetaData(ytEmbedFeedViewHolder, position - 1);
        }
    }

    /**
     * One extra row for the header, so an empty list still gives one row.
     */
    @Override
    public int getItemCount() {
        return postsList.size() + 1;
    }

    /**
     * Position 0 is always TYPE_HEADER; for other positions the media object of post position - 1
     * decides. A null media object or an unknown media type gives TYPE_TEXT, and an index outside
     * postsList gives TYPE_GHOST.
     */
    @Override
    public int getItemViewType(int position) {
        try {
            if(isPositionHeader(position)) {
                return TYPE_HEADER;
            }
            // The existing comment's case covers posts without media; these still get the full
            // text layout.
            if(postsList.get(position - 1).getMediaObject() == null) {
                return TYPE_TEXT; // Defaults to text type if shit goes wrong
            } else {
                // Media types are matched exactly and case-sensitively, so for example "Photo"
                // falls through to TYPE_TEXT.
                String mediaType = postsList.get(position - 1).getMediaObject().getMediaType();
                switch (mediaType) {
                    case "audio":
                        return TYPE_AUDIO;
                    case "photo":
                        return TYPE_IMAGE;
                    case "video":
                        return TYPE_VIDEO;
                    case "document":
                        return TYPE_DOCUMENT;
                    // For a link, only a lookup result equal to "error" makes it a plain link row;
                    // every other result is treated as a YouTube id.
                    case "link":
                        // Links that are not YouTube videos get the plain link preview
                        if (AppUtils.getIdFromYTLink(postsList.get(position - 1).getMediaObject().getLink()).equals("error")) {
                            return TYPE_LINK;
                        }
                        // The embed holder then computes the same id again when it binds.
                        return TYPE_YT_EMBED;
                    default:
                        return TYPE_TEXT;
                }
            }
        } catch (IndexOutOfBoundsException ioobe) {
            // Only IndexOutOfBoundsException is caught here; it turns a position past the end of
            // postsList into a ghost row.
            return TYPE_GHOST;
        }
    }

    /**
     * Row 0 is the header. Every other position maps to list index position - 1.
     */
    private boolean isPositionHeader(int position) {
        return position == 0;
    }

    /**
     * Replaces the displayed posts with a new list while keeping the same list object.
     */
    public void setPosts(List<Post> posts) {
        // The diff is computed while this.postsList still holds the old posts, before it is
        // cleared and refilled with the new ones.
        PostDiffUtil postDiffUtil = new PostDiffUtil(this.postsList, posts);
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(postDiffUtil);

        // Clears and refills in place, which also changes the list the caller gave to the
        // constructor.
        this.postsList.clear();
        this.postsList.addAll(posts);
        // The computed changes are dispatched, then a full notifyDataSetChanged rebinds every row
        // as well.
        diffResult.dispatchUpdatesTo(this);
        this.notifyDataSetChanged();
    }

    /**
     * Empties the post list, the reaction map and the audio map in place, skipping any that are
     * null. It does not notify the adapter, so the rows on screen stay until the next refresh.
     */
    public void clearData() {
        if (this.postsList != null) {
            this.postsList.clear();
        }

        if(this.userReactions != null) {
            this.userReactions.clear();
        }

        if (this.audioStatusList != null) {
            this.audioStatusList.clear();
        }
    }

    /**
     * Replaces the reaction map reference and refreshes every row, so the like, comment and share
     * highlights are recomputed in setMetaData.
     */
    public void setUserReactions(HashMap<String, HashMap<String, PostReaction>> reactions) {
        this.userReactions = reactions;
        this.notifyDataSetChanged();
    }

    /**
     * Replaces the audio map reference and refreshes every row. Play-button taps look up this map
     * by post id, so each audio post needs an entry.
     */
    public void setAudioStatus(HashMap<String, AudioStatus> statuses) {
        this.audioStatusList = statuses;
        this.notifyDataSetChanged();
    }

    /**
     * No notify call, so the header's visibility changes only when position 0 is next bound.
     */
    public void setHeader(boolean isVisible) {
        this.isHeader = isVisible;
    }

    // UI Updates
    public void setMetaData(RecyclerView.ViewHolder holder, int position) {
        // position is a postsList index, not an adapter position. For each holder type it sets the
        // like, reply and share counts. The icon, label and count are coloured with the primary
        // colour when the user's reactions for the post include that type, or grey and darkText
        // when they do not.
        if(holder instanceof TextFeedViewHolder) {
            TextFeedViewHolder textFeedViewHolder = (TextFeedViewHolder) holder;

            Post post = postsList.get(position);
            String postId = post.getId();

            int likeCount = post.getReactionCount("like");
            // A zero count hides the number. Text rows use INVISIBLE, which keeps its space; the
            // other row types use GONE, which removes it. For example, 3 likes shows "3" and 0
            // shows nothing.
            if(likeCount > 0) {
                textFeedViewHolder.txtLikeCount.setText(Integer.toString(likeCount));
                textFeedViewHolder.txtLikeCount.setVisibility(View.VISIBLE);
            } else {
                textFeedViewHolder.txtLikeCount.setVisibility(View.INVISIBLE);
            }

            // Starts from an empty map, so a post with no entry in userReactions gets the
            // uncoloured state.
            HashMap<String, PostReaction> myReactions = new HashMap<>();

            // userReactions must already be set here, because containsKey is called on it
            // directly.
            if(this.userReactions.containsKey(postId)) {
                myReactions = this.userReactions.get(postId);
            }

            // Both branches set the icon and both colours, so a recycled holder never keeps
            // another post's highlight.
            if(myReactions.containsKey("like")) {
                textFeedViewHolder.imgLike.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_like_primary_24));
                textFeedViewHolder.txtLike.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                textFeedViewHolder.txtLikeCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                textFeedViewHolder.imgLike.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_like_border_grey_24));
                textFeedViewHolder.txtLike.setTextColor(context.getResources().getColor(R.color.darkText));
                textFeedViewHolder.txtLikeCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }

            // The comment count is the post's "reply" reaction count, and the user's own "reply"
            // key colours it.
            int commentCount = post.getReactionCount("reply");
            if(commentCount > 0) {
                textFeedViewHolder.txtCommentCount.setText(Integer.toString(commentCount));
                textFeedViewHolder.txtCommentCount.setVisibility(View.VISIBLE);
            } else {
                textFeedViewHolder.txtCommentCount.setVisibility(View.INVISIBLE);
            }

            if(myReactions.containsKey("reply")) {
                textFeedViewHolder.imgComment.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_chat_primary_24dp));
                textFeedViewHolder.txtComment.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                textFeedViewHolder.txtCommentCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                textFeedViewHolder.imgComment.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_chat_grey_24dp));
                textFeedViewHolder.txtComment.setTextColor(context.getResources().getColor(R.color.darkText));
                textFeedViewHolder.txtCommentCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }

            // The share count follows the same show-or-hide rule as likes and comments.
            int shareCount = post.getReactionCount("share");
            if(shareCount > 0) {
                textFeedViewHolder.txtShareCount.setText(Integer.toString(shareCount));
                textFeedViewHolder.txtShareCount.setVisibility(View.VISIBLE);
            } else {
                textFeedViewHolder.txtShareCount.setVisibility(View.INVISIBLE);
            }

            if(myReactions.containsKey("share")) {
                textFeedViewHolder.imgShare.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_share_primary_24));
                textFeedViewHolder.txtShare.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                textFeedViewHolder.txtShareCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                textFeedViewHolder.imgShare.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_share_grey_24));
                textFeedViewHolder.txtShare.setTextColor(context.getResources().getColor(R.color.darkText));
                textFeedViewHolder.txtShareCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }
        } else if (holder instanceof ImageFeedViewHolder) {
            // Same logic as the text branch, except that zero counts use GONE and collapse their
            // space.
            ImageFeedViewHolder imageFeedViewHolder = (ImageFeedViewHolder) holder;

            Post post = postsList.get(position);
            String postId = post.getId();

            int likeCount = post.getReactionCount("like");
            if(likeCount > 0) {
                imageFeedViewHolder.txtLikeCount.setText(Integer.toString(likeCount));
                imageFeedViewHolder.txtLikeCount.setVisibility(View.VISIBLE);
            } else {
                // GONE here, unlike INVISIBLE in the text branch, so the label moves into the
                // freed space.
                imageFeedViewHolder.txtLikeCount.setVisibility(View.GONE);
            }

            HashMap<String, PostReaction> myReactions = new HashMap<>();

            if(this.userReactions.containsKey(postId)) {
                myReactions = this.userReactions.get(postId);
            }

            if(myReactions.containsKey("like")) {
                imageFeedViewHolder.imgLike.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_like_primary_24));
                imageFeedViewHolder.txtLike.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                imageFeedViewHolder.txtLikeCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                imageFeedViewHolder.imgLike.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_like_border_grey_24));
                imageFeedViewHolder.txtLike.setTextColor(context.getResources().getColor(R.color.darkText));
                imageFeedViewHolder.txtLikeCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }

            int commentCount = post.getReactionCount("reply");
            if(commentCount > 0) {
                imageFeedViewHolder.txtCommentCount.setText(Integer.toString(commentCount));
                imageFeedViewHolder.txtCommentCount.setVisibility(View.VISIBLE);
            } else {
                imageFeedViewHolder.txtCommentCount.setVisibility(View.GONE);
            }

            if(myReactions.containsKey("reply")) {
                imageFeedViewHolder.imgComment.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_chat_primary_24dp));
                imageFeedViewHolder.txtComment.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                imageFeedViewHolder.txtCommentCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                imageFeedViewHolder.imgComment.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_chat_grey_24dp));
                imageFeedViewHolder.txtComment.setTextColor(context.getResources().getColor(R.color.darkText));
                imageFeedViewHolder.txtCommentCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }

            int shareCount = post.getReactionCount("share");
            if(shareCount > 0) {
                imageFeedViewHolder.txtShareCount.setText(Integer.toString(shareCount));
                imageFeedViewHolder.txtShareCount.setVisibility(View.VISIBLE);
            } else {
                imageFeedViewHolder.txtShareCount.setVisibility(View.GONE);
            }

            if(myReactions.containsKey("share")) {
                imageFeedViewHolder.imgShare.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_share_primary_24));
                imageFeedViewHolder.txtShare.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                imageFeedViewHolder.txtShareCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                imageFeedViewHolder.imgShare.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_share_grey_24));
                imageFeedViewHolder.txtShare.setTextColor(context.getResources().getColor(R.color.darkText));
                imageFeedViewHolder.txtShareCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }
        } else if (holder instanceof VideoFeedViewHolder) {
            // Same count and colour logic for video rows, with zero counts as GONE.
            VideoFeedViewHolder videoFeedViewHolder = (VideoFeedViewHolder) holder;

            Post post = postsList.get(position);
            String postId = post.getId();

            int likeCount = post.getReactionCount("like");
            if(likeCount > 0) {
                videoFeedViewHolder.txtLikeCount.setText(Integer.toString(likeCount));
                videoFeedViewHolder.txtLikeCount.setVisibility(View.VISIBLE);
            } else {
                videoFeedViewHolder.txtLikeCount.setVisibility(View.GONE);
            }

            HashMap<String, PostReaction> myReactions = new HashMap<>();

            if(this.userReactions.containsKey(postId)) {
                myReactions = this.userReactions.get(postId);
            }

            if(myReactions.containsKey("like")) {
                videoFeedViewHolder.imgLike.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_like_primary_24));
                videoFeedViewHolder.txtLike.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                videoFeedViewHolder.txtLikeCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                videoFeedViewHolder.imgLike.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_like_border_grey_24));
                videoFeedViewHolder.txtLike.setTextColor(context.getResources().getColor(R.color.darkText));
                videoFeedViewHolder.txtLikeCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }

            int commentCount = post.getReactionCount("reply");
            if(commentCount > 0) {
                videoFeedViewHolder.txtCommentCount.setText(Integer.toString(commentCount));
                videoFeedViewHolder.txtCommentCount.setVisibility(View.VISIBLE);
            } else {
                videoFeedViewHolder.txtCommentCount.setVisibility(View.GONE);
            }

            if(myReactions.containsKey("reply")) {
                videoFeedViewHolder.imgComment.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_chat_primary_24dp));
                videoFeedViewHolder.txtComment.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                videoFeedViewHolder.txtCommentCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                videoFeedViewHolder.imgComment.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_chat_grey_24dp));
                videoFeedViewHolder.txtComment.setTextColor(context.getResources().getColor(R.color.darkText));
                videoFeedViewHolder.txtCommentCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }

            int shareCount = post.getReactionCount("share");
            if(shareCount > 0) {
                videoFeedViewHolder.txtShareCount.setText(Integer.toString(shareCount));
                videoFeedViewHolder.txtShareCount.setVisibility(View.VISIBLE);
            } else {
                videoFeedViewHolder.txtShareCount.setVisibility(View.GONE);
            }

            if(myReactions.containsKey("share")) {
                videoFeedViewHolder.imgShare.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_share_primary_24));
                videoFeedViewHolder.txtShare.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                videoFeedViewHolder.txtShareCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                videoFeedViewHolder.imgShare.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_share_grey_24));
                videoFeedViewHolder.txtShare.setTextColor(context.getResources().getColor(R.color.darkText));
                videoFeedViewHolder.txtShareCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }
        } else if (holder instanceof AudioFeedViewHolder) {
            // Same count and colour logic for audio rows, with zero counts as GONE.
            Post post = postsList.get(position);
            AudioFeedViewHolder audioFeedViewHolder = (AudioFeedViewHolder) holder;
            String postId = post.getId();

            int likeCount = post.getReactionCount("like");
            if(likeCount > 0) {
                audioFeedViewHolder.txtLikeCount.setText(Integer.toString(likeCount));
                audioFeedViewHolder.txtLikeCount.setVisibility(View.VISIBLE);
            } else {
                audioFeedViewHolder.txtLikeCount.setVisibility(View.GONE);
            }

            HashMap<String, PostReaction> myReactions = new HashMap<>();

            if(this.userReactions.containsKey(postId)) {
                myReactions = this.userReactions.get(postId);
            }

            if(myReactions.containsKey("like")) {
                audioFeedViewHolder.imgLike.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_like_primary_24));
                audioFeedViewHolder.txtLike.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                audioFeedViewHolder.txtLikeCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                audioFeedViewHolder.imgLike.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_like_border_grey_24));
                audioFeedViewHolder.txtLike.setTextColor(context.getResources().getColor(R.color.darkText));
                audioFeedViewHolder.txtLikeCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }

            int commentCount = post.getReactionCount("reply");
            if(commentCount > 0) {
                audioFeedViewHolder.txtCommentCount.setText(Integer.toString(commentCount));
                audioFeedViewHolder.txtCommentCount.setVisibility(View.VISIBLE);
            } else {
                audioFeedViewHolder.txtCommentCount.setVisibility(View.GONE);
            }

            if(myReactions.containsKey("reply")) {
                audioFeedViewHolder.imgComment.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_chat_primary_24dp));
                audioFeedViewHolder.txtComment.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                audioFeedViewHolder.txtCommentCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                audioFeedViewHolder.imgComment.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_chat_grey_24dp));
                audioFeedViewHolder.txtComment.setTextColor(context.getResources().getColor(R.color.darkText));
                audioFeedViewHolder.txtCommentCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }

            int shareCount = post.getReactionCount("share");
            if(shareCount > 0) {
                audioFeedViewHolder.txtShareCount.setText(Integer.toString(shareCount));
                audioFeedViewHolder.txtShareCount.setVisibility(View.VISIBLE);
            } else {
                audioFeedViewHolder.txtShareCount.setVisibility(View.GONE);
            }

            if(myReactions.containsKey("share")) {
                audioFeedViewHolder.imgShare.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_share_primary_24));
                audioFeedViewHolder.txtShare.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                audioFeedViewHolder.txtShareCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                audioFeedViewHolder.imgShare.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_share_grey_24));
                audioFeedViewHolder.txtShare.setTextColor(context.getResources().getColor(R.color.darkText));
                audioFeedViewHolder.txtShareCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }
        } else if (holder instanceof DocumentFeedViewHolder) {
            // Same count and colour logic for document rows, with zero counts as GONE.
            Post post = postsList.get(position);
            DocumentFeedViewHolder documentFeedViewHolder = (DocumentFeedViewHolder) holder;
            String postId = post.getId();

            int likeCount = post.getReactionCount("like");
            if(likeCount > 0) {
                documentFeedViewHolder.txtLikeCount.setText(Integer.toString(likeCount));
                documentFeedViewHolder.txtLikeCount.setVisibility(View.VISIBLE);
            } else {
                documentFeedViewHolder.txtLikeCount.setVisibility(View.GONE);
            }

            HashMap<String, PostReaction> myReactions = new HashMap<>();

            if(this.userReactions.containsKey(postId)) {
                myReactions = this.userReactions.get(postId);
            }

            if(myReactions.containsKey("like")) {
                documentFeedViewHolder.imgLike.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_like_primary_24));
                documentFeedViewHolder.txtLike.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                documentFeedViewHolder.txtLikeCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                documentFeedViewHolder.imgLike.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_like_border_grey_24));
                documentFeedViewHolder.txtLike.setTextColor(context.getResources().getColor(R.color.darkText));
                documentFeedViewHolder.txtLikeCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }

            int commentCount = post.getReactionCount("reply");
            if(commentCount > 0) {
                documentFeedViewHolder.txtCommentCount.setText(Integer.toString(commentCount));
                documentFeedViewHolder.txtCommentCount.setVisibility(View.VISIBLE);
            } else {
                documentFeedViewHolder.txtCommentCount.setVisibility(View.GONE);
            }

            if(myReactions.containsKey("reply")) {
                documentFeedViewHolder.imgComment.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_chat_primary_24dp));
                documentFeedViewHolder.txtComment.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                documentFeedViewHolder.txtCommentCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                documentFeedViewHolder.imgComment.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_chat_grey_24dp));
                documentFeedViewHolder.txtComment.setTextColor(context.getResources().getColor(R.color.darkText));
                documentFeedViewHolder.txtCommentCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }

            int shareCount = post.getReactionCount("share");
            if(shareCount > 0) {
                documentFeedViewHolder.txtShareCount.setText(Integer.toString(shareCount));
                documentFeedViewHolder.txtShareCount.setVisibility(View.VISIBLE);
            } else {
                documentFeedViewHolder.txtShareCount.setVisibility(View.GONE);
            }

            if(myReactions.containsKey("share")) {
                documentFeedViewHolder.imgShare.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_share_primary_24));
                documentFeedViewHolder.txtShare.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                documentFeedViewHolder.txtShareCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                documentFeedViewHolder.imgShare.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_share_grey_24));
                documentFeedViewHolder.txtShare.setTextColor(context.getResources().getColor(R.color.darkText));
                documentFeedViewHolder.txtShareCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }
        } else if (holder instanceof LinkFeedViewHolder) {
            // Same count and colour logic for link-preview rows, with zero counts as GONE.
            LinkFeedViewHolder linkFeedViewHolder = (LinkFeedViewHolder) holder;

            Post post = postsList.get(position);
            String postId = post.getId();

            int likeCount = post.getReactionCount("like");
            if(likeCount > 0) {
                linkFeedViewHolder.txtLikeCount.setText(Integer.toString(likeCount));
                linkFeedViewHolder.txtLikeCount.setVisibility(View.VISIBLE);
            } else {
                linkFeedViewHolder.txtLikeCount.setVisibility(View.GONE);
            }

            HashMap<String, PostReaction> myReactions = new HashMap<>();

            if(this.userReactions.containsKey(postId)) {
                myReactions = this.userReactions.get(postId);
            }

            if(myReactions.containsKey("like")) {
                linkFeedViewHolder.imgLike.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_like_primary_24));
                linkFeedViewHolder.txtLike.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                linkFeedViewHolder.txtLikeCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                linkFeedViewHolder.imgLike.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_like_border_grey_24));
                linkFeedViewHolder.txtLike.setTextColor(context.getResources().getColor(R.color.darkText));
                linkFeedViewHolder.txtLikeCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }

            int commentCount = post.getReactionCount("reply");
            if(commentCount > 0) {
                linkFeedViewHolder.txtCommentCount.setText(Integer.toString(commentCount));
                linkFeedViewHolder.txtCommentCount.setVisibility(View.VISIBLE);
            } else {
                linkFeedViewHolder.txtCommentCount.setVisibility(View.GONE);
            }

            if(myReactions.containsKey("reply")) {
                linkFeedViewHolder.imgComment.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_chat_primary_24dp));
                linkFeedViewHolder.txtComment.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                linkFeedViewHolder.txtCommentCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                linkFeedViewHolder.imgComment.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_chat_grey_24dp));
                linkFeedViewHolder.txtComment.setTextColor(context.getResources().getColor(R.color.darkText));
                linkFeedViewHolder.txtCommentCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }

            int shareCount = post.getReactionCount("share");
            if(shareCount > 0) {
                linkFeedViewHolder.txtShareCount.setText(Integer.toString(shareCount));
                linkFeedViewHolder.txtShareCount.setVisibility(View.VISIBLE);
            } else {
                linkFeedViewHolder.txtShareCount.setVisibility(View.GONE);
            }

            if(myReactions.containsKey("share")) {
                linkFeedViewHolder.imgShare.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_share_primary_24));
                linkFeedViewHolder.txtShare.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                linkFeedViewHolder.txtShareCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                linkFeedViewHolder.imgShare.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_share_grey_24));
                linkFeedViewHolder.txtShare.setTextColor(context.getResources().getColor(R.color.darkText));
                linkFeedViewHolder.txtShareCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }
        } else if (holder instanceof YTEmbedFeedViewHolder) {
            // The variable is named linkFeedViewHolder but holds the YouTube embed holder; the
            // logic matches the other non-text branches.
            YTEmbedFeedViewHolder linkFeedViewHolder = (YTEmbedFeedViewHolder) holder;

            // The index is already position - 1 from onBindViewHolder, so it is used on postsList
            // directly.
            Post post = postsList.get(position);
            String postId = post.getId();

            int likeCount = post.getReactionCount("like");
            if(likeCount > 0) {
                linkFeedViewHolder.txtLikeCount.setText(Integer.toString(likeCount));
                linkFeedViewHolder.txtLikeCount.setVisibility(View.VISIBLE);
            } else {
                linkFeedViewHolder.txtLikeCount.setVisibility(View.GONE);
            }

            HashMap<String, PostReaction> myReactions = new HashMap<>();

            if(this.userReactions.containsKey(postId)) {
                myReactions = this.userReactions.get(postId);
            }

            if(myReactions.containsKey("like")) {
                linkFeedViewHolder.imgLike.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_like_primary_24));
                linkFeedViewHolder.txtLike.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                linkFeedViewHolder.txtLikeCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                linkFeedViewHolder.imgLike.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_like_border_grey_24));
                linkFeedViewHolder.txtLike.setTextColor(context.getResources().getColor(R.color.darkText));
                linkFeedViewHolder.txtLikeCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }

            int commentCount = post.getReactionCount("reply");
            if(commentCount > 0) {
                linkFeedViewHolder.txtCommentCount.setText(Integer.toString(commentCount));
                linkFeedViewHolder.txtCommentCount.setVisibility(View.VISIBLE);
            } else {
                linkFeedViewHolder.txtCommentCount.setVisibility(View.GONE);
            }

            if(myReactions.containsKey("reply")) {
                linkFeedViewHolder.imgComment.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_chat_primary_24dp));
                linkFeedViewHolder.txtComment.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                linkFeedViewHolder.txtCommentCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                linkFeedViewHolder.imgComment.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_chat_grey_24dp));
                linkFeedViewHolder.txtComment.setTextColor(context.getResources().getColor(R.color.darkText));
                linkFeedViewHolder.txtCommentCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }

            int shareCount = post.getReactionCount("share");
            if(shareCount > 0) {
                linkFeedViewHolder.txtShareCount.setText(Integer.toString(shareCount));
                linkFeedViewHolder.txtShareCount.setVisibility(View.VISIBLE);
            } else {
                linkFeedViewHolder.txtShareCount.setVisibility(View.GONE);
            }

            if(myReactions.containsKey("share")) {
                linkFeedViewHolder.imgShare.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_share_primary_24));
                linkFeedViewHolder.txtShare.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                linkFeedViewHolder.txtShareCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                linkFeedViewHolder.imgShare.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_share_grey_24));
                linkFeedViewHolder.txtShare.setTextColor(context.getResources().getColor(R.color.darkText));
                linkFeedViewHolder.txtShareCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }
        }
    }
}
