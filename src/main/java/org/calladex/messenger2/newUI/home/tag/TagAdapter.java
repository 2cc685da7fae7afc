/*
 * Shows a tag page as one scrolling list that mixes horizontal strips of members or towns with
 * post cards. Each post is drawn by its media type: text, image, video, audio, document, plain
 * link or YouTube thumbnail, with a placeholder row for anything else. getItemViewType classifies
 * each TagItem, onCreateViewHolder inflates the matching layout, and onBindViewHolder fills the
 * holder and then calls setMetaData to paint counts and the current user's reactions. Taps go to
 * the OnPostClickListener3 with the item and its bind-time position. The audio-state and reaction
 * maps come in through setters and must be set before rows read them.
 */
package org.calladex.messenger2.newUI.home.tag;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.stfalcon.chatkit.utils.RoundedImageView;

import im.ene.toro.ToroPlayer;
import im.ene.toro.ToroUtil;
import im.ene.toro.media.PlaybackInfo;
import im.ene.toro.widget.Container;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.List;

import org.calladex.messenger2.R;
import org.calladex.messenger2.helpers.LoopingPlayerHelper;
import org.calladex.messenger2.models.Community;
import org.calladex.messenger2.models.MediaObject;
import org.calladex.messenger2.models.Post;
import org.calladex.messenger2.models.PostReaction;
import org.calladex.messenger2.models.User;
import org.calladex.messenger2.newUI.GroupRecyclerAdapter;
import org.calladex.messenger2.newUI.TownRecyclerAdapter;
import org.calladex.messenger2.newUI.modals.TagItem;
import org.calladex.messenger2.ui.OnPostClickListener3;
import org.calladex.messenger2.ui.home.feed.HomeFeedAdapter;
import org.calladex.messenger2.utils.AppUtils;
import org.calladex.messenger2.utils.AudioStatus;
import org.calladex.messenger2.utils.DateUtils;
import org.calladex.messenger2.utils.MediaPlayerUtils;
import org.calladex.messenger2.utils.ReadMoreTextView;

/**
 * RecyclerView adapter over a List<TagItem>. A post row's holder class depends on its media type.
 * A member or town row hosts its own nested horizontal RecyclerView, and every such row shares one
 * view pool.
 */
public class TagAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Log tag used by the adapter and by the static nested holders, which can read this private
     * constant because they sit in the same top-level class.
     */
    private static final String TAG = "calladex/fhchat";

    /**
     * View-type ids returned by getItemViewType and matched in onCreateViewHolder. Only their
     * distinctness matters, so they must stay different from each other and from TYPE_MEMBER and
     * FEED_TYPE_TOWN_RV.
     */
    public static final int FEED_TYPE_TEXT = 1102;
    public static final int FEED_TYPE_IMAGE = 1103;
    public static final int FEED_TYPE_VIDEO = 1104;
    public static final int FEED_TYPE_AUDIO = 1105;
    public static final int FEED_TYPE_DOCUMENT = 1106;
    public static final int FEED_TYPE_YT_EMBED = 1107;
    public static final int FEED_TYPE_LINK = 1108;
    /**
     * Fallback type for rows getItemViewType cannot classify. It is bound through
     * HomeFeedAdapter's ghost holder and matches no branch in onBindViewHolder, so it shows its
     * layout as inflated.
     */
    public static final int FEED_TYPE_GHOST = 1109;

    /**
     * Backing list. It may be null, in which case getItemCount reports zero. setTagItem swaps the
     * reference and does not copy the list, so outside changes to the same list show up on the
     * next bind.
     */
    private List<TagItem> tagItems;
    /**
     * Source of the LayoutInflater the post holders use to inflate one chip per post tag.
     */
    private Activity activity;
    private OnPostClickListener3 listener;
    /**
     * Audio playback state per post id, read and updated by each audio row's play button. It stays
     * null until setAudioStatus is called, and each audio post needs an entry here before its
     * button is tapped.
     */
    private HashMap<String, AudioStatus> audioStatusList;
    /**
     * Current user's reactions: post id, then reaction type ("like", "dislike", "reply", "share"),
     * then the reaction. setMetaData reads only whether a key is present. It is null until
     * setPostReactions is called, and setMetaData reads it for every post row.
     */
    private HashMap<String, HashMap<String, PostReaction>> userReactions;
    /**
     * Callback handed to MediaPlayerUtils when an audio post starts. Its onAudioComplete is also
     * called before a post in the IDLE state begins playing.
     */
    private MediaPlayerUtils.Listener mediaPlayerListener;
    /**
     * Used for drawable and color lookups in setMetaData and the audio button, and as the context
     * for starting the shared media player.
     */
    private Context context;
    /**
     * Signed-in user, passed through unchanged to every post holder's onBind.
     */
    private User user;

    /**
     * One pool shared by the nested horizontal lists in member and town rows, so their child views
     * can be recycled across rows instead of each strip keeping its own pool.
     */
    private RecyclerView.RecycledViewPool viewPool = new RecyclerView.RecycledViewPool();
    /**
     * View-type ids for the two strip rows, chosen from the "members" and "towns" item types in
     * getItemViewType.
     */
    public static final int TYPE_MEMBER = 9011;
    public static final int FEED_TYPE_TOWN_RV = 9012;

    /**
     * Neither state map is a constructor parameter, so a caller must follow construction with
     * setAudioStatus and setPostReactions before post rows are bound or tapped.
     */
    public TagAdapter(List<TagItem> tagItems, Activity activity,Context context, MediaPlayerUtils.Listener mediaPlayerListener, OnPostClickListener3 listener, User user) {
        this.tagItems = tagItems;
        this.activity = activity;
        this.listener = listener;
        this.mediaPlayerListener = mediaPlayerListener;
        this.context = context;
        this.user = user;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        if (viewType == TYPE_MEMBER) {
            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.trending_town_layout, viewGroup, false);
            return new MemberViewHolder(v);
        }
        if(viewType==FEED_TYPE_TOWN_RV){
            // Logged at error level so town-row creation stands out in the log.
            Log.e(TAG, "onCreateViewHolder: towns view type came " );
            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.trending_town_layout, viewGroup, false);
            return new TownViewHolder(v);
        }
        if (viewType == FEED_TYPE_TEXT) {
            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.feed_new_text_item, viewGroup, false);
            return new TextFeedViewHolder(v);
        } else if (viewType == FEED_TYPE_IMAGE) {
            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.feed_new_image_item, viewGroup, false);
            return new ImageFeedViewHolder(v);
        } else if (viewType == FEED_TYPE_VIDEO) {
            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.feed_new_video_item, viewGroup, false);
            return new VideoFeedViewHolder(v);
        } else if (viewType == FEED_TYPE_AUDIO) {
            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.feed_new_audio_item, viewGroup, false);
            return new AudioFeedViewHolder(v);
        } else if (viewType == FEED_TYPE_DOCUMENT) {
            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.feed_new_document_item, viewGroup, false);
            return new DocumentFeedViewHolder(v);
        } else if (viewType == FEED_TYPE_LINK) {
            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.feed_new_link_item, viewGroup, false);
            return new LinkFeedViewHolder(v);
        } else if (viewType == FEED_TYPE_YT_EMBED) {
            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.feed_new_yt_embed_item, viewGroup, false);
            return new YTEmbedFeedViewHolder(v);
        } else if (viewType == FEED_TYPE_GHOST) {
            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.feed_ghost_view, viewGroup, false);
            // The ghost holder class is reused from HomeFeedAdapter, not declared here.
            return new HomeFeedAdapter.FeedGhostViewHolder(v);
        } else {
            throw new IllegalArgumentException("View type is not supported");
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {


        if(viewHolder instanceof MemberViewHolder){
            MemberViewHolder memberViewHolder = (MemberViewHolder) viewHolder;
            // Member strips pass showSeeAll as false, and MemberViewHolder.onBind hides the
            // see-all link in every case anyway.
            memberViewHolder.onBind(tagItems.get(position).getUsers(),
                    viewPool, listener, position - 1,false);
        }
        else if (viewHolder instanceof TextFeedViewHolder) {
            TextFeedViewHolder feedHolder = (TextFeedViewHolder) viewHolder;
            feedHolder.onBind(tagItems.get(position), user,activity, listener,position);
            // The holder's own bind fills content and listeners first; counts and reaction colors
            // are painted separately by setMetaData.
            setMetaData(feedHolder, position);
        } else if (viewHolder instanceof ImageFeedViewHolder) {
            ImageFeedViewHolder feedHolder = (ImageFeedViewHolder) viewHolder;
            feedHolder.onBind(tagItems.get(position), user,activity, listener,position);
            setMetaData(feedHolder, position);
        } else if (viewHolder instanceof VideoFeedViewHolder) {
            VideoFeedViewHolder feedHolder = (VideoFeedViewHolder) viewHolder;
            feedHolder.onBind(tagItems.get(position), user,activity, listener,position);
            setMetaData(feedHolder, position);
            // The media object is read without a null check; a video view type is only produced
            // when getMediaObject is non-null.
            MediaObject mediaObject = tagItems.get(position).getPost().getMediaObject();
            // With no metadata map at all, the frame's aspect ratio is not set on this bind.
            if(mediaObject.getMetaData()!=null){
                // Width and height must both be present and non-empty; otherwise the frame falls
                // back to 4:3 below.
                if(mediaObject.getMetaData("width")!=null&&mediaObject.getMetaData("width").length()>0&&
                        mediaObject.getMetaData("height")!=null&&mediaObject.getMetaData("height").length()>0){
                    // Width is parsed as a float. Height also goes through Integer.parseInt, so it
                    // must be whole-number text; a value such as "720.5" throws
                    // NumberFormatException out of this bind.
                    float aspectRatioWidth = Float.parseFloat(mediaObject.getMetaData("width"));
                    float aspectRatioHeight = 0f;
                    if(Integer.parseInt(mediaObject.getMetaData("height"))<200&&
                            Integer.parseInt(mediaObject.getMetaData("height"))>450) aspectRatioHeight = 450f;
                    else aspectRatioHeight = Float.parseFloat(mediaObject.getMetaData("height"));

                    // Ratio is width divided by height: 1280 by 720 gives about 1.78, and a
                    // portrait 1080 by 1920 gives 0.5625.
                    feedHolder.aspectRatioFrameLayout.setAspectRatio(aspectRatioWidth / aspectRatioHeight);
                }
                else{
                    // Fallback ratio 4f / 3f, about 1.333, when either dimension is missing or
                    // empty.
                    feedHolder.aspectRatioFrameLayout.setAspectRatio(4f / 3f);
                }
            }
        } else if (viewHolder instanceof AudioFeedViewHolder) {
            AudioFeedViewHolder feedHolder = (AudioFeedViewHolder) viewHolder;
            feedHolder.onBind(tagItems.get(position), user,activity, listener,position);
            // The audio branch binds through the shared audio state and player, which the holder
            // alone has no access to.
            Post post = tagItems.get(position).getPost();
            MediaObject mediaObject = post.getMediaObject();
            if (mediaObject != null) {
                // Only "audio" media gets a play handler; getItemViewType already sends only audio
                // posts to this holder.
                if (mediaObject.getMediaType().equals("audio")) {
                    String audioUrl = mediaObject.getMediaLink();
                    try {

                        // Play button state machine driven by this post's AudioStatus entry:
                        // PLAYING pauses, PAUSED resumes, and any other state starts playback from
                        // the URL. The lambda looks the entry up on each tap, so the map must hold
                        // this post's id by then, or the lookup returns null and the tap throws.
                        feedHolder.mAudioPlayBtn.setOnClickListener(button -> {
                            // For an IDLE post the listener is told first. The state is read again
                            // on the next line, so any change the listener makes to this entry
                            // before playback is seen.
                            if (audioStatusList.get(post.getId()).getAudioState() == AudioStatus.AUDIO_STATE.IDLE.ordinal()) {
                                mediaPlayerListener.onAudioComplete();
                            }

                            int audioState = audioStatusList.get(post.getId()).getAudioState();
                            // Pausing swaps the icon to play, pauses the shared player and records
                            // PAUSED.
                            if (audioState == AudioStatus.AUDIO_STATE.PLAYING.ordinal()) {
                                feedHolder.mAudioPlayBtn.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_baseline_play_arrow_24));
                                MediaPlayerUtils.pauseMediaPlayer();
                                audioStatusList.get(post.getId()).setAudioState(AudioStatus.AUDIO_STATE.PAUSED.ordinal());
                                audioStatusList.put(post.getId(), audioStatusList.get(post.getId()));
                            } else if (audioState == AudioStatus.AUDIO_STATE.PAUSED.ordinal()) {
                                feedHolder.mAudioPlayBtn.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_baseline_pause_24));
                                MediaPlayerUtils.playMediaPlayer();
                                audioStatusList.get(post.getId()).setAudioState(AudioStatus.AUDIO_STATE.PLAYING.ordinal());
                                audioStatusList.put(post.getId(), audioStatusList.get(post.getId()));
                            } else {
                                // The pause icon and PLAYING state are set before starting, so the
                                // catch below only has to roll them back if the start fails.
                                feedHolder.mAudioPlayBtn.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_baseline_pause_24));
                                audioStatusList.get(post.getId()).setAudioState(AudioStatus.AUDIO_STATE.PLAYING.ordinal());
                                audioStatusList.put(post.getId(), audioStatusList.get(post.getId()));
                                try {
                                    // Starts the shared player on this post's URL, then copies the
                                    // player's total duration into the post's status entry.
                                    MediaPlayerUtils.startAndPlayMediaPlayer(context, audioUrl, mediaPlayerListener);
                                    audioStatusList.get(post.getId()).setTotalDuration(MediaPlayerUtils.getTotalDuration());
                                    audioStatusList.put(post.getId(), audioStatusList.get(post.getId()));
                                } catch (IOException e) {
                                    // On IOException the button and state return to play and IDLE,
                                    // so the next tap tries a fresh start.
                                    e.printStackTrace();
                                    feedHolder.mAudioPlayBtn.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_baseline_play_arrow_24));
                                    audioStatusList.get(post.getId()).setAudioState(AudioStatus.AUDIO_STATE.IDLE.ordinal());
                                }
                            }
                        });
                    } catch (Exception e) {
                        // Logs with the literal tag "TAG", not the class constant.
                        Log.e("TAG", "Error : " + e.toString());
                    }
                }
            }
            // Counts are painted after the play button is wired, as in the other post branches.
            setMetaData(feedHolder, position);
        } else if (viewHolder instanceof DocumentFeedViewHolder) {
            DocumentFeedViewHolder feedHolder = (DocumentFeedViewHolder) viewHolder;
            feedHolder.onBind(tagItems.get(position), user,activity, listener,position);
            setMetaData(feedHolder, position);
        } else if (viewHolder instanceof LinkFeedViewHolder) {
            LinkFeedViewHolder feedHolder = (LinkFeedViewHolder) viewHolder;
            feedHolder.onBind(tagItems.get(position), user,activity, listener,position);
            setMetaData(feedHolder, position);
        } else if (viewHolder instanceof YTEmbedFeedViewHolder){
            YTEmbedFeedViewHolder feedHolder = (YTEmbedFeedViewHolder) viewHolder;
            feedHolder.onBind(tagItems.get(position), user,activity, listener,position);
            setMetaData(feedHolder, position);
        }
        else if(viewHolder instanceof TownViewHolder){
            TownViewHolder memberViewHolder = (TownViewHolder) viewHolder;
            // Town strips pass the real position and showSeeAll true, so their see-all link is
            // shown when the list is non-empty.
            memberViewHolder.onBind(tagItems.get(position).getCommunities(),
                    viewPool, listener, position,true);
        }
    }

    /**
     * Paints a post row's reaction bar from two sources: the totals on the Post (getReactionCount)
     * and the current user's own reactions in userReactions. The block repeats once per holder
     * class because the holders share field names but no common type. Only the text row hides zero
     * comment and share counts with INVISIBLE, which keeps their space; the others use GONE, which
     * collapses it. Strip and ghost holders match no branch and are left alone.
     */
    public void setMetaData(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof TextFeedViewHolder) {
            TextFeedViewHolder viewHolder = (TextFeedViewHolder) holder;
            // Reads the post at the same position the holder was just bound to.
            Post post = tagItems.get(position).getPost();

            String postId = post.getId();
            int likeCount = post.getReactionCount("like");
            int dislikeCount = post.getReactionCount("dislike");
            // Logs the raw like and dislike totals before they are combined.
            Log.d(TAG, "setMetaData: " + postId + " " + likeCount + " " + dislikeCount);

            // The visible number is a net score. With 5 likes and 2 dislikes it shows "3"; with 1
            // like and 3 dislikes it shows "-2".
            likeCount = likeCount - dislikeCount;

            // A net score of zero, such as 4 likes and 4 dislikes, hides the number but keeps its
            // space, because INVISIBLE keeps layout.
            if (likeCount != 0) {
                viewHolder.txtLikeCount.setText(Integer.toString(likeCount));
                viewHolder.txtLikeCount.setVisibility(View.VISIBLE);
            } else {
                viewHolder.txtLikeCount.setVisibility(View.INVISIBLE);
            }

            // A post id with no entry is treated as an empty map, so every icon stays outlined and
            // every label stays grey.
            HashMap<String, PostReaction> currentPostReactions;
            if (userReactions.containsKey(postId)) {
                currentPostReactions = userReactions.get(postId);
            } else {
                currentPostReactions = new HashMap<>();
            }

            // Only key presence matters: a "like" key fills the upvote arrow and turns the like
            // text and count to the primary color.
            if (currentPostReactions.containsKey("like")) {
                viewHolder.imgUpvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_upvote_filled));
                viewHolder.txtLike.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                viewHolder.txtLikeCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                viewHolder.imgUpvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_upvote));
                viewHolder.txtLike.setTextColor(context.getResources().getColor(R.color.darkText));
                viewHolder.txtLikeCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }
            // The dislike branch runs second and decides the final like-text color. A dislike
            // forces primary; without one, the color is worked out again from the like key. If the
            // user only liked, the text stays primary with an outlined downvote; with neither,
            // both arrows are outlined and the text is dark.
            if (currentPostReactions.containsKey("dislike")) {
                viewHolder.imgDownvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_downvote_filled));
                viewHolder.txtLike.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                viewHolder.txtLikeCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                viewHolder.imgDownvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_downvote));
                viewHolder.txtLike.setTextColor(context.getResources().getColor(currentPostReactions.containsKey("like") ? R.color.colorPrimary : R.color.darkText));
                viewHolder.txtLikeCount.setTextColor(context.getResources().getColor(currentPostReactions.containsKey("like") ? R.color.colorPrimary : R.color.darkText));
            }

            // Comment total. Unlike the net score, it is shown only when it is greater than zero.
            int commentCount = post.getReactionCount("reply");
            if (commentCount > 0) {
                viewHolder.txtCommentCount.setText(Integer.toString(commentCount));
                viewHolder.txtCommentCount.setVisibility(View.VISIBLE);
            } else {
                viewHolder.txtCommentCount.setVisibility(View.INVISIBLE);
            }

            // A "reply" key means the current user has commented, which turns the chat icon and
            // its labels to the primary color.
            if (currentPostReactions.containsKey("reply")) {
                viewHolder.imgComment.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_chat_primary_24dp));
                viewHolder.txtComment.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                viewHolder.txtCommentCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                viewHolder.imgComment.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_chat_grey_24dp));
                viewHolder.txtComment.setTextColor(context.getResources().getColor(R.color.darkText));
                viewHolder.txtCommentCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }

            // Share total, hidden when it is zero or less.
            int shareCount = post.getReactionCount("share");
            if (shareCount > 0) {
                viewHolder.txtShareCount.setText(Integer.toString(shareCount));
                viewHolder.txtShareCount.setVisibility(View.VISIBLE);
            } else {
                viewHolder.txtShareCount.setVisibility(View.INVISIBLE);
            }

            // A "share" key marks the user's own share and swaps in the primary-colored share
            // icon.
            if (currentPostReactions.containsKey("share")) {
                viewHolder.imgShare.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_share_primary_24));
                viewHolder.txtShare.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                viewHolder.txtShareCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                viewHolder.imgShare.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_share_grey_24));
                viewHolder.txtShare.setTextColor(context.getResources().getColor(R.color.darkText));
                viewHolder.txtShareCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }
        } else if (holder instanceof ImageFeedViewHolder) {
            ImageFeedViewHolder viewHolder = (ImageFeedViewHolder) holder;
            Post post = tagItems.get(position).getPost();

            String postId = post.getId();
            int likeCount = post.getReactionCount("like");
            int dislikeCount = post.getReactionCount("dislike");
            Log.d(TAG, "setMetaData: " + postId + " " + likeCount + " " + dislikeCount);

            // Net score again: 10 likes and 1 dislike show "9".
            likeCount = likeCount - dislikeCount;

            if (likeCount != 0) {
                viewHolder.txtLikeCount.setText(Integer.toString(likeCount));
                viewHolder.txtLikeCount.setVisibility(View.VISIBLE);
            } else {
                viewHolder.txtLikeCount.setVisibility(View.INVISIBLE);
            }

            HashMap<String, PostReaction> currentPostReactions;
            // The user's reaction map for this post, or an empty map when the post id has no
            // entry.
            if (userReactions.containsKey(postId)) {
                currentPostReactions = userReactions.get(postId);
            } else {
                currentPostReactions = new HashMap<>();
            }

            if (currentPostReactions.containsKey("like")) {
                viewHolder.imgUpvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_upvote_filled));
                viewHolder.txtLike.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                viewHolder.txtLikeCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                viewHolder.imgUpvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_upvote));
                viewHolder.txtLike.setTextColor(context.getResources().getColor(R.color.darkText));
                viewHolder.txtLikeCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }
            // The dislike branch runs after the like branch, so it decides the final like-text
            // color for image rows too.
            if (currentPostReactions.containsKey("dislike")) {
                viewHolder.imgDownvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_downvote_filled));
                viewHolder.txtLike.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                viewHolder.txtLikeCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                viewHolder.imgDownvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_downvote));
                viewHolder.txtLike.setTextColor(context.getResources().getColor(currentPostReactions.containsKey("like") ? R.color.colorPrimary : R.color.darkText));
                viewHolder.txtLikeCount.setTextColor(context.getResources().getColor(currentPostReactions.containsKey("like") ? R.color.colorPrimary : R.color.darkText));
            }

            int commentCount = post.getReactionCount("reply");
            if (commentCount > 0) {
                viewHolder.txtCommentCount.setText(Integer.toString(commentCount));
                viewHolder.txtCommentCount.setVisibility(View.VISIBLE);
            } else {
                // Image rows use GONE for a zero comment count, so the count takes no space.
                viewHolder.txtCommentCount.setVisibility(View.GONE);
            }

            if (currentPostReactions.containsKey("reply")) {
                viewHolder.imgComment.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_chat_primary_24dp));
                viewHolder.txtComment.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                viewHolder.txtCommentCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                viewHolder.imgComment.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_chat_grey_24dp));
                viewHolder.txtComment.setTextColor(context.getResources().getColor(R.color.darkText));
                viewHolder.txtCommentCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }

            int shareCount = post.getReactionCount("share");
            if (shareCount > 0) {
                viewHolder.txtShareCount.setText(Integer.toString(shareCount));
                viewHolder.txtShareCount.setVisibility(View.VISIBLE);
            } else {
                // A zero share count is also collapsed with GONE here.
                viewHolder.txtShareCount.setVisibility(View.GONE);
            }

            if (currentPostReactions.containsKey("share")) {
                viewHolder.imgShare.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_share_primary_24));
                viewHolder.txtShare.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                viewHolder.txtShareCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                viewHolder.imgShare.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_share_grey_24));
                viewHolder.txtShare.setTextColor(context.getResources().getColor(R.color.darkText));
                viewHolder.txtShareCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }
        } else if (holder instanceof VideoFeedViewHolder) {
            VideoFeedViewHolder viewHolder = (VideoFeedViewHolder) holder;
            Post post = tagItems.get(position).getPost();

            String postId = post.getId();
            int likeCount = post.getReactionCount("like");
            int dislikeCount = post.getReactionCount("dislike");
            Log.d(TAG, "setMetaData: " + postId + " " + likeCount + " " + dislikeCount);

            // Dislikes are subtracted from likes; 0 likes and 2 dislikes give "-2", which is shown
            // because it is not zero.
            likeCount = likeCount - dislikeCount;

            if (likeCount != 0) {
                viewHolder.txtLikeCount.setText(Integer.toString(likeCount));
                viewHolder.txtLikeCount.setVisibility(View.VISIBLE);
            } else {
                viewHolder.txtLikeCount.setVisibility(View.INVISIBLE);
            }

            HashMap<String, PostReaction> currentPostReactions;
            // Reactions are looked up by post id, so two rows showing the same post get the same
            // highlight.
            if (userReactions.containsKey(postId)) {
                currentPostReactions = userReactions.get(postId);
            } else {
                currentPostReactions = new HashMap<>();
            }

            if (currentPostReactions.containsKey("like")) {
                viewHolder.imgUpvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_upvote_filled));
                viewHolder.txtLike.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                viewHolder.txtLikeCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                viewHolder.imgUpvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_upvote));
                viewHolder.txtLike.setTextColor(context.getResources().getColor(R.color.darkText));
                viewHolder.txtLikeCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }
            // A dislike alone still turns the like label to the primary color, the same as a like
            // does.
            if (currentPostReactions.containsKey("dislike")) {
                viewHolder.imgDownvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_downvote_filled));
                viewHolder.txtLike.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                viewHolder.txtLikeCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                viewHolder.imgDownvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_downvote));
                viewHolder.txtLike.setTextColor(context.getResources().getColor(currentPostReactions.containsKey("like") ? R.color.colorPrimary : R.color.darkText));
                viewHolder.txtLikeCount.setTextColor(context.getResources().getColor(currentPostReactions.containsKey("like") ? R.color.colorPrimary : R.color.darkText));
            }


            int commentCount = post.getReactionCount("reply");
            if (commentCount > 0) {
                viewHolder.txtCommentCount.setText(Integer.toString(commentCount));
                viewHolder.txtCommentCount.setVisibility(View.VISIBLE);
            } else {
                // Zero comments collapse the count view on video rows.
                viewHolder.txtCommentCount.setVisibility(View.GONE);
            }

            if (currentPostReactions.containsKey("reply")) {
                viewHolder.imgComment.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_chat_primary_24dp));
                viewHolder.txtComment.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                viewHolder.txtCommentCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                viewHolder.imgComment.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_chat_grey_24dp));
                viewHolder.txtComment.setTextColor(context.getResources().getColor(R.color.darkText));
                viewHolder.txtCommentCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }

            int shareCount = post.getReactionCount("share");
            if (shareCount > 0) {
                viewHolder.txtShareCount.setText(Integer.toString(shareCount));
                viewHolder.txtShareCount.setVisibility(View.VISIBLE);
            } else {
                // Zero shares collapse the share count on video rows.
                viewHolder.txtShareCount.setVisibility(View.GONE);
            }

            if (currentPostReactions.containsKey("share")) {
                viewHolder.imgShare.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_share_primary_24));
                viewHolder.txtShare.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                viewHolder.txtShareCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                viewHolder.imgShare.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_share_grey_24));
                viewHolder.txtShare.setTextColor(context.getResources().getColor(R.color.darkText));
                viewHolder.txtShareCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }
        } else if (holder instanceof AudioFeedViewHolder) {
            Post post = tagItems.get(position).getPost();
            AudioFeedViewHolder viewHolder = (AudioFeedViewHolder) holder;

            String postId = post.getId();
            int likeCount = post.getReactionCount("like");
            int dislikeCount = post.getReactionCount("dislike");
            Log.d(TAG, "setMetaData: " + postId + " " + likeCount + " " + dislikeCount);

            // Net score: 7 likes and 7 dislikes give 0, which is hidden below.
            likeCount = likeCount - dislikeCount;

            if (likeCount != 0) {
                viewHolder.txtLikeCount.setText(Integer.toString(likeCount));
                viewHolder.txtLikeCount.setVisibility(View.VISIBLE);
            } else {
                viewHolder.txtLikeCount.setVisibility(View.INVISIBLE);
            }

            HashMap<String, PostReaction> currentPostReactions;
            // An absent post id means the user has not reacted to this audio post.
            if (userReactions.containsKey(postId)) {
                currentPostReactions = userReactions.get(postId);
            } else {
                currentPostReactions = new HashMap<>();
            }

            if (currentPostReactions.containsKey("like")) {
                viewHolder.imgUpvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_upvote_filled));
                viewHolder.txtLike.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                viewHolder.txtLikeCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                viewHolder.imgUpvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_upvote));
                viewHolder.txtLike.setTextColor(context.getResources().getColor(R.color.darkText));
                viewHolder.txtLikeCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }
            // The final like-text color is primary if the user has either a like or a dislike on
            // this post.
            if (currentPostReactions.containsKey("dislike")) {
                viewHolder.imgDownvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_downvote_filled));
                viewHolder.txtLike.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                viewHolder.txtLikeCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                viewHolder.imgDownvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_downvote));
                viewHolder.txtLike.setTextColor(context.getResources().getColor(currentPostReactions.containsKey("like") ? R.color.colorPrimary : R.color.darkText));
                viewHolder.txtLikeCount.setTextColor(context.getResources().getColor(currentPostReactions.containsKey("like") ? R.color.colorPrimary : R.color.darkText));
            }


            int commentCount = post.getReactionCount("reply");
            if (commentCount > 0) {
                viewHolder.txtCommentCount.setText(Integer.toString(commentCount));
                viewHolder.txtCommentCount.setVisibility(View.VISIBLE);
            } else {
                // The comment count is collapsed rather than hidden when there are no replies.
                viewHolder.txtCommentCount.setVisibility(View.GONE);
            }

            if (currentPostReactions.containsKey("reply")) {
                viewHolder.imgComment.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_chat_primary_24dp));
                viewHolder.txtComment.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                viewHolder.txtCommentCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                viewHolder.imgComment.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_chat_grey_24dp));
                viewHolder.txtComment.setTextColor(context.getResources().getColor(R.color.darkText));
                viewHolder.txtCommentCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }

            // Share totals come from the Post, independent of the user's reaction map.
            int shareCount = post.getReactionCount("share");
            if (shareCount > 0) {
                viewHolder.txtShareCount.setText(Integer.toString(shareCount));
                viewHolder.txtShareCount.setVisibility(View.VISIBLE);
            } else {
                viewHolder.txtShareCount.setVisibility(View.GONE);
            }

            if (currentPostReactions.containsKey("share")) {
                viewHolder.imgShare.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_share_primary_24));
                viewHolder.txtShare.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                viewHolder.txtShareCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                viewHolder.imgShare.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_share_grey_24));
                viewHolder.txtShare.setTextColor(context.getResources().getColor(R.color.darkText));
                viewHolder.txtShareCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }
        } else if (holder instanceof DocumentFeedViewHolder) {
            Post post = tagItems.get(position).getPost();
            DocumentFeedViewHolder viewHolder = (DocumentFeedViewHolder) holder;

            String postId = post.getId();
            int likeCount = post.getReactionCount("like");
            int dislikeCount = post.getReactionCount("dislike");
            Log.d(TAG, "setMetaData: " + postId + " " + likeCount + " " + dislikeCount);

            // Net score for the document post: 3 likes and 1 dislike show "2".
            likeCount = likeCount - dislikeCount;

            if (likeCount != 0) {
                viewHolder.txtLikeCount.setText(Integer.toString(likeCount));
                viewHolder.txtLikeCount.setVisibility(View.VISIBLE);
            } else {
                viewHolder.txtLikeCount.setVisibility(View.INVISIBLE);
            }

            HashMap<String, PostReaction> currentPostReactions;
            // The user's reactions for this document post, or none.
            if (userReactions.containsKey(postId)) {
                currentPostReactions = userReactions.get(postId);
            } else {
                currentPostReactions = new HashMap<>();
            }

            if (currentPostReactions.containsKey("like")) {
                viewHolder.imgUpvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_upvote_filled));
                viewHolder.txtLike.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                viewHolder.txtLikeCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                viewHolder.imgUpvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_upvote));
                viewHolder.txtLike.setTextColor(context.getResources().getColor(R.color.darkText));
                viewHolder.txtLikeCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }
            // The like label stays highlighted when either vote arrow is filled.
            if (currentPostReactions.containsKey("dislike")) {
                viewHolder.imgDownvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_downvote_filled));
                viewHolder.txtLike.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                viewHolder.txtLikeCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                viewHolder.imgDownvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_downvote));
                viewHolder.txtLike.setTextColor(context.getResources().getColor(currentPostReactions.containsKey("like") ? R.color.colorPrimary : R.color.darkText));
                viewHolder.txtLikeCount.setTextColor(context.getResources().getColor(currentPostReactions.containsKey("like") ? R.color.colorPrimary : R.color.darkText));
            }


            int commentCount = post.getReactionCount("reply");
            if (commentCount > 0) {
                viewHolder.txtCommentCount.setText(Integer.toString(commentCount));
                viewHolder.txtCommentCount.setVisibility(View.VISIBLE);
            } else {
                // Zero comments collapse the count on document rows.
                viewHolder.txtCommentCount.setVisibility(View.GONE);
            }

            if (currentPostReactions.containsKey("reply")) {
                viewHolder.imgComment.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_chat_primary_24dp));
                viewHolder.txtComment.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                viewHolder.txtCommentCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                viewHolder.imgComment.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_chat_grey_24dp));
                viewHolder.txtComment.setTextColor(context.getResources().getColor(R.color.darkText));
                viewHolder.txtCommentCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }

            int shareCount = post.getReactionCount("share");
            if (shareCount > 0) {
                viewHolder.txtShareCount.setText(Integer.toString(shareCount));
                viewHolder.txtShareCount.setVisibility(View.VISIBLE);
            } else {
                // Zero shares collapse the count on document rows.
                viewHolder.txtShareCount.setVisibility(View.GONE);
            }

            if (currentPostReactions.containsKey("share")) {
                viewHolder.imgShare.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_share_primary_24));
                viewHolder.txtShare.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                viewHolder.txtShareCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                viewHolder.imgShare.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_share_grey_24));
                viewHolder.txtShare.setTextColor(context.getResources().getColor(R.color.darkText));
                viewHolder.txtShareCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }
        } else if (holder instanceof LinkFeedViewHolder) {
            LinkFeedViewHolder viewHolder = (LinkFeedViewHolder) holder;
            Post post = tagItems.get(position).getPost();

            String postId = post.getId();
            int likeCount = post.getReactionCount("like");
            int dislikeCount = post.getReactionCount("dislike");
            Log.d(TAG, "setMetaData: " + postId + " " + likeCount + " " + dislikeCount);

            // Net vote for a link post: 2 likes and 5 dislikes show "-3".
            likeCount = likeCount - dislikeCount;

            if (likeCount != 0) {
                viewHolder.txtLikeCount.setText(Integer.toString(likeCount));
                viewHolder.txtLikeCount.setVisibility(View.VISIBLE);
            } else {
                viewHolder.txtLikeCount.setVisibility(View.INVISIBLE);
            }

            HashMap<String, PostReaction> currentPostReactions;
            // A missing entry gives an empty map, so no icon is highlighted on this link row.
            if (userReactions.containsKey(postId)) {
                currentPostReactions = userReactions.get(postId);
            } else {
                currentPostReactions = new HashMap<>();
            }

            if (currentPostReactions.containsKey("like")) {
                viewHolder.imgUpvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_upvote_filled));
                viewHolder.txtLike.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                viewHolder.txtLikeCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                viewHolder.imgUpvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_upvote));
                viewHolder.txtLike.setTextColor(context.getResources().getColor(R.color.darkText));
                viewHolder.txtLikeCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }
            // The dislike check comes after the like check and sets the final label color.
            if (currentPostReactions.containsKey("dislike")) {
                viewHolder.imgDownvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_downvote_filled));
                viewHolder.txtLike.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                viewHolder.txtLikeCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                viewHolder.imgDownvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_downvote));
                viewHolder.txtLike.setTextColor(context.getResources().getColor(currentPostReactions.containsKey("like") ? R.color.colorPrimary : R.color.darkText));
                viewHolder.txtLikeCount.setTextColor(context.getResources().getColor(currentPostReactions.containsKey("like") ? R.color.colorPrimary : R.color.darkText));
            }


            int commentCount = post.getReactionCount("reply");
            if (commentCount > 0) {
                viewHolder.txtCommentCount.setText(Integer.toString(commentCount));
                viewHolder.txtCommentCount.setVisibility(View.VISIBLE);
            } else {
                // Comment count hidden with GONE when zero.
                viewHolder.txtCommentCount.setVisibility(View.GONE);
            }

            if (currentPostReactions.containsKey("reply")) {
                viewHolder.imgComment.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_chat_primary_24dp));
                viewHolder.txtComment.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                viewHolder.txtCommentCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                viewHolder.imgComment.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_chat_grey_24dp));
                viewHolder.txtComment.setTextColor(context.getResources().getColor(R.color.darkText));
                viewHolder.txtCommentCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }

            int shareCount = post.getReactionCount("share");
            if (shareCount > 0) {
                viewHolder.txtShareCount.setText(Integer.toString(shareCount));
                viewHolder.txtShareCount.setVisibility(View.VISIBLE);
            } else {
                // Share count hidden with GONE when zero.
                viewHolder.txtShareCount.setVisibility(View.GONE);
            }

            if (currentPostReactions.containsKey("share")) {
                viewHolder.imgShare.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_share_primary_24));
                viewHolder.txtShare.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                viewHolder.txtShareCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                viewHolder.imgShare.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_share_grey_24));
                viewHolder.txtShare.setTextColor(context.getResources().getColor(R.color.darkText));
                viewHolder.txtShareCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }
        } else if (holder instanceof YTEmbedFeedViewHolder) {
            YTEmbedFeedViewHolder viewHolder = (YTEmbedFeedViewHolder) holder;
            Post post = tagItems.get(position).getPost();

            String postId = post.getId();
            int likeCount = post.getReactionCount("like");
            int dislikeCount = post.getReactionCount("dislike");
            Log.d(TAG, "setMetaData: " + postId + " " + likeCount + " " + dislikeCount);

            // Net vote for a YouTube post: 6 likes and 6 dislikes give 0, which is hidden.
            likeCount = likeCount - dislikeCount;

            if (likeCount != 0) {
                viewHolder.txtLikeCount.setText(Integer.toString(likeCount));
                viewHolder.txtLikeCount.setVisibility(View.VISIBLE);
            } else {
                viewHolder.txtLikeCount.setVisibility(View.INVISIBLE);
            }

            HashMap<String, PostReaction> currentPostReactions;
            // The user's reaction map for this YouTube post, or an empty map.
            if (userReactions.containsKey(postId)) {
                currentPostReactions = userReactions.get(postId);
            } else {
                currentPostReactions = new HashMap<>();
            }

            if (currentPostReactions.containsKey("like")) {
                viewHolder.imgUpvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_upvote_filled));
                viewHolder.txtLike.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                viewHolder.txtLikeCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                viewHolder.imgUpvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_upvote));
                viewHolder.txtLike.setTextColor(context.getResources().getColor(R.color.darkText));
                viewHolder.txtLikeCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }
            // A dislike alone fills the downvote and turns the like label primary.
            if (currentPostReactions.containsKey("dislike")) {
                viewHolder.imgDownvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_downvote_filled));
                viewHolder.txtLike.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                viewHolder.txtLikeCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                viewHolder.imgDownvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_downvote));
                viewHolder.txtLike.setTextColor(context.getResources().getColor(currentPostReactions.containsKey("like") ? R.color.colorPrimary : R.color.darkText));
                viewHolder.txtLikeCount.setTextColor(context.getResources().getColor(currentPostReactions.containsKey("like") ? R.color.colorPrimary : R.color.darkText));
            }


            int commentCount = post.getReactionCount("reply");
            if (commentCount > 0) {
                viewHolder.txtCommentCount.setText(Integer.toString(commentCount));
                viewHolder.txtCommentCount.setVisibility(View.VISIBLE);
            } else {
                // Zero comments collapse the count view on YouTube rows.
                viewHolder.txtCommentCount.setVisibility(View.GONE);
            }

            if (currentPostReactions.containsKey("reply")) {
                viewHolder.imgComment.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_chat_primary_24dp));
                viewHolder.txtComment.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                viewHolder.txtCommentCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                viewHolder.imgComment.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_chat_grey_24dp));
                viewHolder.txtComment.setTextColor(context.getResources().getColor(R.color.darkText));
                viewHolder.txtCommentCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }

            int shareCount = post.getReactionCount("share");
            if (shareCount > 0) {
                viewHolder.txtShareCount.setText(Integer.toString(shareCount));
                viewHolder.txtShareCount.setVisibility(View.VISIBLE);
            } else {
                // Zero shares collapse the share count on YouTube rows.
                viewHolder.txtShareCount.setVisibility(View.GONE);
            }

            if (currentPostReactions.containsKey("share")) {
                viewHolder.imgShare.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_share_primary_24));
                viewHolder.txtShare.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                viewHolder.txtShareCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                viewHolder.imgShare.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_share_grey_24));
                viewHolder.txtShare.setTextColor(context.getResources().getColor(R.color.darkText));
                viewHolder.txtShareCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }
        }
    }

    /**
     * Replaces the list reference and redraws everything; view types are recomputed, so a row
     * whose type changed gets a new holder.
     */
    public void setTagItem(List<TagItem> tagItems){
        this.tagItems=tagItems;
        notifyDataSetChanged();
    }

    /**
     * Stores the shared audio map by reference and rebinds every row, so play buttons read this
     * map from now on.
     */
    public void setAudioStatus(HashMap<String, AudioStatus> audioStatusList) {
        this.audioStatusList = audioStatusList;
        notifyDataSetChanged();
    }

    /**
     * Stores the reaction map by reference and repaints every row's reaction bar through
     * setMetaData.
     */
    public void setPostReactions(HashMap<String, HashMap<String, PostReaction>> userReactions) {
        this.userReactions = userReactions;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so no other method reads tagItems while it is null.
        return (tagItems == null) ? 0 : tagItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        if(tagItems.get(position).getType().equals("members")){
            return TYPE_MEMBER;
        }
        else if(tagItems.get(position).getType().equals("towns")){
            return FEED_TYPE_TOWN_RV;
        }
        else if (tagItems.get(position).getType().equals("post")&&
                tagItems.get(position).getPost()!=null) {
            // A post without a media object is drawn as plain text.
            if(tagItems.get(position).getPost().getMediaObject()==null){
                return FEED_TYPE_TEXT;
            }
            // The switch compares exact strings, so a media type with other casing or any other
            // value finds no case and ends at the ghost fallback.
            switch (tagItems.get(position).getPost().getMediaObject().getMediaType()) {
                case "photo":
                    return FEED_TYPE_IMAGE;
                case "video":
                    return FEED_TYPE_VIDEO;
                case "audio":
                    return FEED_TYPE_AUDIO;
                case "link":
                    // getIdFromYTLink's result is checked for the substring "error". A result
                    // without it is taken as a YouTube id, and the row gets the thumbnail card.
                    if (tagItems.get(position).getPost().getMediaObject().getMediaType().equals("link")) {
                        // Links that are not YouTube videos get the plain link preview
                        if(AppUtils.getIdFromYTLink(tagItems.get(position).getPost().getMediaObject().getLink()).contains("error")){
                            return FEED_TYPE_LINK;
                        }
                        return FEED_TYPE_YT_EMBED;
                    }
                    break;
                case "document":
                    return FEED_TYPE_DOCUMENT;
            }
        }
        // Reached for any item the checks above did not claim.
        return FEED_TYPE_GHOST;
    }

    /**
     * Row showing a horizontal strip of users under a heading.
     */
    public static class MemberViewHolder extends RecyclerView.ViewHolder {

        private TextView mItemHeading, mSeeAll;
        private RecyclerView mItemRv;

        public MemberViewHolder(View itemView) {
            super(itemView);
            mItemHeading = itemView.findViewById(R.id.item_heading);
            mItemRv = itemView.findViewById(R.id.item_rv);
            mSeeAll = itemView.findViewById((R.id.item_see_all));
        }

        /**
         * Fills the strip from the user list. A non-empty list shows the heading "Top Members" and
         * a fresh horizontal list. A null or empty list hides both. The see-all link is hidden
         * either way, so showSeeAll has no effect here.
         */
        public void onBind(List<User> users, RecyclerView.RecycledViewPool viewPool, OnPostClickListener3 listener,
                           int position,boolean showSeeAll) {
            if (users != null && users.size() > 0) {
                Log.e(TAG, "onBind: users size "+users.size() );
                mItemHeading.setVisibility(View.VISIBLE);
                mItemRv.setVisibility(View.VISIBLE);
                mItemHeading.setText("Top Members");
                // A new layout manager and adapter are built on every bind, because a recycled
                // holder may have shown another row's users.
                LinearLayoutManager layoutManager = new LinearLayoutManager(itemView.getContext()
                        , LinearLayoutManager.HORIZONTAL, false);
                // Asks the nested list to prefetch as many items as the strip holds when it comes
                // into view, for example 8 for 8 users.
                layoutManager.setInitialPrefetchItemCount(users.size());
                GroupRecyclerAdapter adapter = new GroupRecyclerAdapter(users, listener);
                mItemRv.setLayoutManager(layoutManager);
                mItemRv.setAdapter(adapter);
                // Attaches the adapter-wide shared pool to this nested list.
                mItemRv.setRecycledViewPool(viewPool);
            } else {
                mItemHeading.setVisibility(View.GONE);
                mItemRv.setVisibility(View.GONE);
            }
            mSeeAll.setVisibility(View.GONE);
        }
    }

    /**
     * Row showing a horizontal strip of communities under a heading, with an optional see-all
     * link.
     */
    public static class TownViewHolder extends RecyclerView.ViewHolder {

        private TextView mItemHeading, mSeeAll;
        private RecyclerView mItemRv;

        public TownViewHolder(View itemView) {
            super(itemView);
            mItemHeading = itemView.findViewById(R.id.item_heading);
            mItemRv = itemView.findViewById(R.id.item_rv);
            mSeeAll = itemView.findViewById((R.id.item_see_all));
        }

        /**
         * Fills the town strip. A non-empty list shows the heading, a fresh horizontal list and,
         * if showSeeAll is set, the see-all link. A null or empty list hides the heading and list
         * and leaves the see-all link's visibility unchanged.
         */
        public void onBind(List<Community> communities, RecyclerView.RecycledViewPool viewPool, OnPostClickListener3 listener
                , int position, boolean showSeeAll) {
            // The heading text is set even when the strip ends up hidden.
            mItemHeading.setText("Trending Towns");
            // Logs the community count, or zero for a null list.
            Log.e(TAG, "onBind: town on bind called "+(communities != null ? communities.size() : 0) );

            if (communities != null&&communities.size()>0) {
                Log.e(TAG, "onBind: setting recycler view on bind" );
                mItemHeading.setVisibility(View.VISIBLE);
                mItemRv.setVisibility(View.VISIBLE);
                LinearLayoutManager layoutManager = new LinearLayoutManager(itemView.getContext(),
                        LinearLayoutManager.HORIZONTAL, false);
                // Prefetch count equals the number of communities, as in the member strip.
                layoutManager.setInitialPrefetchItemCount(communities.size());
                TownRecyclerAdapter adapter = new TownRecyclerAdapter(communities, null, null, listener,
                        null);
                mItemRv.setLayoutManager(layoutManager);
                mItemRv.setAdapter(adapter);
                mItemRv.setRecycledViewPool(viewPool);
                // See-all follows the flag only when there is something to show.
                if (showSeeAll)
                    mSeeAll.setVisibility(View.VISIBLE);
                else
                    mSeeAll.setVisibility(View.GONE);
            } else {
                mItemHeading.setVisibility(View.GONE);
                mItemRv.setVisibility(View.GONE);
            }
            // The see-all tap is wired on every bind, whether or not the link is visible.
            mSeeAll.setOnClickListener(view -> listener.onSeeAllClicked());
        }
    }

    /**
     * Card for a post without media. Its reaction-bar views are public so the adapter's
     * setMetaData can paint them.
     */
    public static class TextFeedViewHolder extends RecyclerView.ViewHolder {

        private ConstraintLayout mainContainer;
        public ImageView imgUserPic;
        public TextView txtUserName;
        public TextView txtPostTime;
        public ReadMoreTextView txtPostText;
        public ImageView imgUpvote;
        public ImageView imgDownvote;
        public TextView txtLike;
        public TextView txtLikeCount;
        public ImageView imgComment;
        public TextView txtComment;
        public TextView txtCommentCount;
        public ImageView imgShare;
        public TextView txtShare;
        public TextView txtShareCount;
        public Button btnOptions;
        private ChipGroup chipGroup;

        /**
         * Looks up views by ids that every post layout shares, which is why each post holder
         * repeats the same lookups.
         */
        public TextFeedViewHolder(View v) {
            super(v);

            mainContainer=v.findViewById(R.id.feed_item_base_card);
            imgUserPic = v.findViewById(R.id.feed_user_img);
            txtUserName = v.findViewById(R.id.feed_user_name);
            txtPostTime = v.findViewById(R.id.feed_post_time);
            txtPostText = v.findViewById(R.id.feed_post_txt);
            imgUpvote = v.findViewById(R.id.feed_img_upvote);
            imgDownvote = v.findViewById(R.id.feed_img_downvote);
            txtLike = v.findViewById(R.id.feed_txt_like);
            txtLikeCount = v.findViewById(R.id.feed_like_count);
            imgComment = v.findViewById(R.id.feed_comment_img);
            txtComment = v.findViewById(R.id.feed_comment_txt);
            txtCommentCount = v.findViewById(R.id.feed_comment_count);
            imgShare = v.findViewById(R.id.feed_share_img);
            txtShare = v.findViewById(R.id.feed_share_txt);
            txtShareCount = v.findViewById(R.id.feed_share_count);
            btnOptions = v.findViewById(R.id.feed_option_btn);
            chipGroup=v.findViewById(R.id.feed_txt_chip_grp);
        }

        /**
         * Fills the header, text and tag chips, and routes each tappable view to the listener with
         * this item and position. Every lambda captures the bind-time position, so if items move
         * without a rebind the listener gets the old index.
         */
        public void onBind(TagItem tagItem, User user, Activity activity,final OnPostClickListener3 listener, int position) {

            Post post=tagItem.getPost();

            // The post's author must be non-null; the name and picture are read directly.
            txtUserName.setText(post.getUser().getName());
            // Loads the author's picture with a circle crop.
            Glide.with(itemView.getContext())
                    .load(post.getUser().getProfilePicUri())
                    .apply(RequestOptions.circleCropTransform())
                    .into(imgUserPic);
            // Creation time rendered as a relative "time ago" string.
            txtPostTime.setText(DateUtils.getTimeAgo2(post.getCreatedAt()));
            txtPostText.setContent(post.getPostText());
            // Chips from a previous bind are removed first, because holders are recycled between
            // posts.
            chipGroup.removeAllViews();
            for(int i=0;i<post.getTags().size();i++){
                // Each chip is inflated with no parent, so it gets its layout params from the
                // ChipGroup when it is added.
                Chip chip=(Chip)activity.getLayoutInflater().inflate(R.layout.home_feed_chips,null,false);
                chip.setText(post.getTags().get(i).getTitle());
                // Chip ids are the tag indices, 0 to n-1, so ids repeat across rows but not within
                // one group.
                chip.setId(i);
                chipGroup.addView(chip);
                // The loop index is copied to an effectively final local so the lambda can capture
                // it.
                int finalI = i;
                chip.setOnClickListener(view -> {
                    // With tags [a, b], tapping the second chip reports tag b, found again by
                    // index 1 at tap time.
                    listener.onTagClicked(tagItem,post.getTags().get(finalI),position);
                });
            }
            // Redraws the group after its children were replaced.
            chipGroup.invalidate();
            btnOptions.setOnClickListener(view -> {
                listener.onOptionsClicked(tagItem,position);
            });
            txtPostText.setOnClickListener(view -> {
                listener.onPostClicked(tagItem,position);
            });
            imgUpvote.setOnClickListener(view -> {
                listener.onLikeClicked(tagItem,position);
            });
            imgDownvote.setOnClickListener(view -> {
                listener.onDislikeLikeClicked(tagItem,position);
            });
            // Both the share count and the share icon report a share tap.
            txtShareCount.setOnClickListener(view -> {
                listener.onShareClicked(tagItem,position);
            });
            imgShare.setOnClickListener(view -> {
                listener.onShareClicked(tagItem,position);
            });
            // Both the comment count and the comment icon report a comment tap.
            txtCommentCount.setOnClickListener(view -> {
                listener.onCommentClicked(tagItem,position);
            });
            imgComment.setOnClickListener(view -> {
                listener.onCommentClicked(tagItem,position);
            });
            // A tap anywhere else on the card opens the post, the same as tapping its text.
            mainContainer.setOnClickListener(view -> {
                listener.onPostClicked(tagItem,position);
            });
            // Tapping the author's picture reports a profile tap.
            imgUserPic.setOnClickListener(view -> {
                listener.onProfileClicked(tagItem,position);
            });
        }
    }
    /**
     * Card for a photo post: the text card's views plus one media image.
     */
    public static class ImageFeedViewHolder extends RecyclerView.ViewHolder {

        private ConstraintLayout mainContainer;
        public ImageView imgUserPic;
        public TextView txtUserName;
        public TextView txtPostTime;
        public ReadMoreTextView txtPostText;
        public ImageView imgUpvote;
        public ImageView imgDownvote;
        public TextView txtLike;
        public TextView txtLikeCount;
        public ImageView imgComment;
        public TextView txtComment;
        public TextView txtCommentCount;
        public ImageView imgShare;
        public TextView txtShare;
        public TextView txtShareCount;
        public Button btnOptions;
        private ChipGroup chipGroup;
        /**
         * Media image, shown and loaded only for photo media.
         */
        private ImageView mMediaImage;

        public ImageFeedViewHolder(View v) {
            super(v);

            mainContainer=v.findViewById(R.id.feed_item_base_card);
            imgUserPic = v.findViewById(R.id.feed_user_img);
            txtUserName = v.findViewById(R.id.feed_user_name);
            txtPostTime = v.findViewById(R.id.feed_post_time);
            txtPostText = v.findViewById(R.id.feed_post_txt);
            imgUpvote = v.findViewById(R.id.feed_img_upvote);
            imgDownvote = v.findViewById(R.id.feed_img_downvote);
            txtLike = v.findViewById(R.id.feed_txt_like);
            txtLikeCount = v.findViewById(R.id.feed_like_count);
            imgComment = v.findViewById(R.id.feed_comment_img);
            txtComment = v.findViewById(R.id.feed_comment_txt);
            txtCommentCount = v.findViewById(R.id.feed_comment_count);
            imgShare = v.findViewById(R.id.feed_share_img);
            txtShare = v.findViewById(R.id.feed_share_txt);
            txtShareCount = v.findViewById(R.id.feed_share_count);
            btnOptions = v.findViewById(R.id.feed_option_btn);
            chipGroup=v.findViewById(R.id.feed_txt_chip_grp);
            // Looked up by an id used only by the image layout.
            mMediaImage = v.findViewById(R.id.feed_media_image);
        }

        public void onBind(TagItem tagItem, User user, Activity activity,final OnPostClickListener3 listener, int position) {

            Post post=tagItem.getPost();

            txtUserName.setText(post.getUser().getName());
            Glide.with(itemView.getContext())
                    .load(post.getUser().getProfilePicUri())
                    .apply(RequestOptions.circleCropTransform())
                    .into(imgUserPic);
            txtPostTime.setText(DateUtils.getTimeAgo2(post.getCreatedAt()));
            txtPostText.setContent(post.getPostText());
            MediaObject mediaObject = post.getMediaObject();
            if(mediaObject!=null){
                // Only "photo" media is loaded; any other type leaves the image as it was.
                if(mediaObject.getMediaType().equals("photo")){
                    mMediaImage.setVisibility(View.VISIBLE);
                    // Loads the photo from the media object's image URI.
                    Glide.with(itemView.getContext())
                            .load(mediaObject.getMediaImageUri())
                            .into(mMediaImage);

                    // Rounded corners are applied only when the layout uses a RoundedImageView;
                    // the same dimension resource is passed for all four corners.
                    if(mMediaImage instanceof RoundedImageView){
                        ((RoundedImageView)mMediaImage).setCorners(R.dimen.image_rounded_corner,
                                R.dimen.image_rounded_corner, R.dimen.image_rounded_corner,
                                R.dimen.image_rounded_corner);
                    }
                }
            }
            // Chips are rebuilt from scratch on each bind, as in the text card.
            chipGroup.removeAllViews();
            for(int i=0;i<post.getTags().size();i++){
                Chip chip=(Chip)activity.getLayoutInflater().inflate(R.layout.home_feed_chips,null,false);
                chip.setText(post.getTags().get(i).getTitle());
                chip.setId(i);
                chipGroup.addView(chip);
                int finalI = i;
                chip.setOnClickListener(view -> {
                    listener.onTagClicked(tagItem,post.getTags().get(finalI),position);
                });
            }
            chipGroup.invalidate();
            btnOptions.setOnClickListener(view -> {
                listener.onOptionsClicked(tagItem,position);
            });
            txtPostText.setOnClickListener(view -> {
                listener.onPostClicked(tagItem,position);
            });
            imgUpvote.setOnClickListener(view -> {
                listener.onLikeClicked(tagItem,position);
            });
            imgDownvote.setOnClickListener(view -> {
                listener.onDislikeLikeClicked(tagItem,position);
            });
            txtShareCount.setOnClickListener(view -> {
                listener.onShareClicked(tagItem,position);
            });
            imgShare.setOnClickListener(view -> {
                listener.onShareClicked(tagItem,position);
            });
            txtCommentCount.setOnClickListener(view -> {
                listener.onCommentClicked(tagItem,position);
            });
            imgComment.setOnClickListener(view -> {
                listener.onCommentClicked(tagItem,position);
            });
            mainContainer.setOnClickListener(view -> {
                listener.onPostClicked(tagItem,position);
            });
            // Tapping the photo reports a media-image tap instead of a post tap.
            mMediaImage.setOnClickListener(view1 -> {
                listener.onMediaImageClicked(tagItem,position);
            });
            imgUserPic.setOnClickListener(view -> {
                listener.onProfileClicked(tagItem,position);
            });
        }
    }

    /**
     * Card for a video post that takes part in Toro autoplay. Toro's Container calls initialize,
     * play, pause and release, and those calls go to a LoopingPlayerHelper created from the URI
     * that bind stores.
     */
    public static class VideoFeedViewHolder extends RecyclerView.ViewHolder  implements ToroPlayer {

        private ConstraintLayout mainContainer;
        public ImageView imgUserPic;
        public TextView txtUserName;
        public TextView txtPostTime;
        public ReadMoreTextView txtPostText;
        public ImageView imgUpvote;
        public ImageView imgDownvote;
        public TextView txtLike;
        public TextView txtLikeCount;
        public ImageView imgComment;
        public TextView txtComment;
        public TextView txtCommentCount;
        public ImageView imgShare;
        public TextView txtShare;
        public TextView txtShareCount;
        public Button btnOptions;
        private ChipGroup chipGroup;
        /**
         * ExoPlayer view that Toro plays into; it is public so other code can reach the player.
         */
        public PlayerView mVideoPlayerView;

        /**
         * Frame whose aspect ratio onBindViewHolder sets from the video's width and height
         * metadata.
         */
        private AspectRatioFrameLayout aspectRatioFrameLayout;

        public VideoFeedViewHolder(View v) {
            super(v);

            mainContainer=v.findViewById(R.id.feed_item_base_card);
            imgUserPic = v.findViewById(R.id.feed_user_img);
            txtUserName = v.findViewById(R.id.feed_user_name);
            txtPostTime = v.findViewById(R.id.feed_post_time);
            txtPostText = v.findViewById(R.id.feed_post_txt);
            imgUpvote = v.findViewById(R.id.feed_img_upvote);
            imgDownvote = v.findViewById(R.id.feed_img_downvote);
            txtLike = v.findViewById(R.id.feed_txt_like);
            txtLikeCount = v.findViewById(R.id.feed_like_count);
            imgComment = v.findViewById(R.id.feed_comment_img);
            txtComment = v.findViewById(R.id.feed_comment_txt);
            txtCommentCount = v.findViewById(R.id.feed_comment_count);
            imgShare = v.findViewById(R.id.feed_share_img);
            txtShare = v.findViewById(R.id.feed_share_txt);
            txtShareCount = v.findViewById(R.id.feed_share_count);
            btnOptions = v.findViewById(R.id.feed_option_btn);
            chipGroup=v.findViewById(R.id.feed_txt_chip_grp);
            mVideoPlayerView = v.findViewById(R.id.feed_video_player);
            // FIT scales the video to fit inside the player view while keeping its proportions.
            mVideoPlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
            aspectRatioFrameLayout = v.findViewById(R.id.feed_video_aspect_ratio_frame);
            // The zoom button is looked up inside the player view's own layout.
            mZoomBtn = mVideoPlayerView.findViewById(R.id.exo_zoom_btn);
        }


        /**
         * Video URI set by bind and read when the helper is created.
         */
        Uri mediaUri;
        private ImageView mZoomBtn;
        /**
         * Playback helper. It is null until the first initialize, and release sets it back to
         * null.
         */
        LoopingPlayerHelper helper;

        /**
         * Parses the media link; the resulting URI is used by the next helper that initialize
         * creates.
         */
        void bind(String mediaUrl) {
            this.mediaUri = Uri.parse(mediaUrl);
        }

        public void onBind(TagItem tagItem, User user, Activity activity,final OnPostClickListener3 listener, int position) {

            Post post=tagItem.getPost();

            txtUserName.setText(post.getUser().getName());
            Glide.with(itemView.getContext())
                    .load(post.getUser().getProfilePicUri())
                    .apply(RequestOptions.circleCropTransform())
                    .into(imgUserPic);
            txtPostTime.setText(DateUtils.getTimeAgo2(post.getCreatedAt()));
            txtPostText.setContent(post.getPostText());
            chipGroup.removeAllViews();
            for(int i=0;i<post.getTags().size();i++){
                Chip chip=(Chip)activity.getLayoutInflater().inflate(R.layout.home_feed_chips,null,false);
                chip.setText(post.getTags().get(i).getTitle());
                chip.setId(i);
                chipGroup.addView(chip);
                int finalI = i;
                chip.setOnClickListener(view -> {
                    listener.onTagClicked(tagItem,post.getTags().get(finalI),position);
                });
            }
            chipGroup.invalidate();
            // Only "video" media updates the URI used for playback.
            MediaObject mediaObject = post.getMediaObject();
            if(mediaObject!=null){
                if(mediaObject.getMediaType().equals("video")){
                    bind(mediaObject.getMediaLink());
                }
            }
            // Options and text taps are routed the same way as in the other cards.
            btnOptions.setOnClickListener(view -> {
                listener.onOptionsClicked(tagItem,position);
            });
            txtPostText.setOnClickListener(view -> {
                listener.onPostClicked(tagItem,position);
            });
            imgUpvote.setOnClickListener(view -> {
                listener.onLikeClicked(tagItem,position);
            });
            imgDownvote.setOnClickListener(view -> {
                listener.onDislikeLikeClicked(tagItem,position);
            });
            txtShareCount.setOnClickListener(view -> {
                listener.onShareClicked(tagItem,position);
            });
            imgShare.setOnClickListener(view -> {
                listener.onShareClicked(tagItem,position);
            });
            txtCommentCount.setOnClickListener(view -> {
                listener.onCommentClicked(tagItem,position);
            });
            imgComment.setOnClickListener(view -> {
                listener.onCommentClicked(tagItem,position);
            });
            mainContainer.setOnClickListener(view -> {
                listener.onPostClicked(tagItem,position);
            });
            // The zoom button inside the player view reports a video-zoom tap for this item.
            mZoomBtn.setOnClickListener(v -> {
                listener.onVideoZoomClicked(tagItem,position);
            });
            imgUserPic.setOnClickListener(view -> {
                listener.onProfileClicked(tagItem,position);
            });
        }

        ////Toro player

        @NonNull
        @Override
        public View getPlayerView() {
            // The view Toro plays into and checks for visibility.
            return mVideoPlayerView;
        }

        @NonNull
        @Override
        public PlaybackInfo getCurrentPlaybackInfo() {
            // With no helper yet, or after release, a fresh default PlaybackInfo is returned.
            return helper != null ? helper.getLatestPlaybackInfo() : new PlaybackInfo();
        }

        @Override
        public void initialize(@NonNull Container container, @Nullable PlaybackInfo playbackInfo) {
            Log.d(TAG, "initialize: video initialized");
            if (helper == null) {
                helper = new LoopingPlayerHelper(this, mediaUri);
            }
            helper.initialize(container, playbackInfo);
            helper.addPlayerEventListener(new EventListener() {
                @Override
                public void onFirstFrameRendered() {
                }

                @Override
                public void onBuffering() {
                }

                @Override
                public void onPlaying() {
                }

                @Override
                public void onPaused() {
                }

                @Override
                public void onCompleted() {
                }
            });
        }

        @Override
        public void play() {

            // Does nothing before initialize or after release.
            if (helper != null) {
                helper.play();
                mVideoPlayerView.getPlayer().setPlayWhenReady(false);
            }
        }

        @Override
        public void pause() {

            // Pause is likewise ignored when there is no helper.
            if (helper != null) {
                helper.pause();
            }
        }

        @Override
        public boolean isPlaying() {

            // Reports not playing while no helper exists.
            return helper != null && helper.isPlaying();
        }

        @Override
        public void release() {

            if (helper != null) {
                helper.release();
                helper = null;
            }
        }

        @Override
        public boolean wantsToPlay() {

            // Eligible to play only when at least 85% of the player view is visible; a player 80%
            // on screen does not ask to play.
            return ToroUtil.visibleAreaOffset(this, itemView.getParent()) >= 0.85;
        }

        @Override
        public int getPlayerOrder() {

            // Toro orders players by adapter position; this is RecyclerView.NO_POSITION (-1) while
            // the holder is not bound.
            return getAdapterPosition();
        }

        @Override
        @NonNull
        public String toString() {
            // Identifies the holder in logs by hash code and current position.
            return "ExoPlayer{" + hashCode() + " " + getAdapterPosition() + "}";
        }
    }
    /**
     * Card for an audio post: the text card's views plus a play button and a progress bar. The
     * adapter, not this holder, wires the play button, because that needs the shared audio map and
     * player listener.
     */
    public static class AudioFeedViewHolder extends RecyclerView.ViewHolder {

        private ConstraintLayout mainContainer;
        public ImageView imgUserPic;
        public TextView txtUserName;
        public TextView txtPostTime;
        public ReadMoreTextView txtPostText;
        public ImageView imgUpvote;
        public ImageView imgDownvote;
        public TextView txtLike;
        public TextView txtLikeCount;
        public ImageView imgComment;
        public TextView txtComment;
        public TextView txtCommentCount;
        public ImageView imgShare;
        public TextView txtShare;
        public TextView txtShareCount;
        public Button btnOptions;
        private ChipGroup chipGroup;
        public ConstraintLayout mAudioContainer;
        /**
         * Play/pause button whose icon and click handler are set in onBindViewHolder.
         */
        public ImageButton mAudioPlayBtn;
        public SeekBar mAudioSeek;

        public AudioFeedViewHolder(View v) {
            super(v);

            mainContainer=v.findViewById(R.id.feed_item_base_card);
            imgUserPic = v.findViewById(R.id.feed_user_img);
            txtUserName = v.findViewById(R.id.feed_user_name);
            txtPostTime = v.findViewById(R.id.feed_post_time);
            txtPostText = v.findViewById(R.id.feed_post_txt);
            imgUpvote = v.findViewById(R.id.feed_img_upvote);
            imgDownvote = v.findViewById(R.id.feed_img_downvote);
            txtLike = v.findViewById(R.id.feed_txt_like);
            txtLikeCount = v.findViewById(R.id.feed_like_count);
            imgComment = v.findViewById(R.id.feed_comment_img);
            txtComment = v.findViewById(R.id.feed_comment_txt);
            txtCommentCount = v.findViewById(R.id.feed_comment_count);
            imgShare = v.findViewById(R.id.feed_share_img);
            txtShare = v.findViewById(R.id.feed_share_txt);
            txtShareCount = v.findViewById(R.id.feed_share_count);
            btnOptions = v.findViewById(R.id.feed_option_btn);
            chipGroup=v.findViewById(R.id.feed_txt_chip_grp);
            mAudioContainer = v.findViewById(R.id.feed_audio_container);
            mAudioPlayBtn = v.findViewById(R.id.feed_audio_play_btn);
            mAudioSeek = v.findViewById(R.id.feed_audio_seek_bar);
            // Consumes every touch on the seek bar, so dragging does not move it.
            mAudioSeek.setOnTouchListener((v1, event) -> true);
            // Progress changes flagged as coming from the user are forwarded to the shared player
            // as a seek.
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
         * Fills the header, text, chips and tap routing only; playback controls are left to the
         * adapter.
         */
        public void onBind(TagItem tagItem, User user, Activity activity,final OnPostClickListener3 listener, int position) {

            Post post=tagItem.getPost();

            txtUserName.setText(post.getUser().getName());
            Glide.with(itemView.getContext())
                    .load(post.getUser().getProfilePicUri())
                    .apply(RequestOptions.circleCropTransform())
                    .into(imgUserPic);
            txtPostTime.setText(DateUtils.getTimeAgo2(post.getCreatedAt()));
            txtPostText.setContent(post.getPostText());
            // Old chips are cleared before the current post's tags are added.
            chipGroup.removeAllViews();
            for(int i=0;i<post.getTags().size();i++){
                Chip chip=(Chip)activity.getLayoutInflater().inflate(R.layout.home_feed_chips,null,false);
                chip.setText(post.getTags().get(i).getTitle());
                chip.setId(i);
                chipGroup.addView(chip);
                int finalI = i;
                chip.setOnClickListener(view -> {
                    listener.onTagClicked(tagItem,post.getTags().get(finalI),position);
                });
            }
            chipGroup.invalidate();
            btnOptions.setOnClickListener(view -> {
                listener.onOptionsClicked(tagItem,position);
            });
            txtPostText.setOnClickListener(view -> {
                listener.onPostClicked(tagItem,position);
            });
            imgUpvote.setOnClickListener(view -> {
                listener.onLikeClicked(tagItem,position);
            });
            imgDownvote.setOnClickListener(view -> {
                listener.onDislikeLikeClicked(tagItem,position);
            });
            txtShareCount.setOnClickListener(view -> {
                listener.onShareClicked(tagItem,position);
            });
            imgShare.setOnClickListener(view -> {
                listener.onShareClicked(tagItem,position);
            });
            txtCommentCount.setOnClickListener(view -> {
                listener.onCommentClicked(tagItem,position);
            });
            imgComment.setOnClickListener(view -> {
                listener.onCommentClicked(tagItem,position);
            });
            mainContainer.setOnClickListener(view -> {
                listener.onPostClicked(tagItem,position);
            });
            // Tapping the author's picture reports a profile tap.
            imgUserPic.setOnClickListener(view -> {
                listener.onProfileClicked(tagItem,position);
            });
        }
    }
    /**
     * Card for a document post: the text card's views plus a document area.
     */
    public static class DocumentFeedViewHolder extends RecyclerView.ViewHolder {

        private ConstraintLayout mainContainer;
        public ImageView imgUserPic;
        public TextView txtUserName;
        public TextView txtPostTime;
        public ReadMoreTextView txtPostText;
        public ImageView imgUpvote;
        public ImageView imgDownvote;
        public TextView txtLike;
        public TextView txtLikeCount;
        public ImageView imgComment;
        public TextView txtComment;
        public TextView txtCommentCount;
        public ImageView imgShare;
        public TextView txtShare;
        public TextView txtShareCount;
        public Button btnOptions;
        private ChipGroup chipGroup;
        /**
         * Container that reports a document tap.
         */
        public ConstraintLayout mDocumentContainer;
        public ImageView mFileIcon;
        public TextView mFileName;

        public DocumentFeedViewHolder(View v) {
            super(v);

            mainContainer=v.findViewById(R.id.feed_item_base_card);
            imgUserPic = v.findViewById(R.id.feed_user_img);
            txtUserName = v.findViewById(R.id.feed_user_name);
            txtPostTime = v.findViewById(R.id.feed_post_time);
            txtPostText = v.findViewById(R.id.feed_post_txt);
            imgUpvote = v.findViewById(R.id.feed_img_upvote);
            imgDownvote = v.findViewById(R.id.feed_img_downvote);
            txtLike = v.findViewById(R.id.feed_txt_like);
            txtLikeCount = v.findViewById(R.id.feed_like_count);
            imgComment = v.findViewById(R.id.feed_comment_img);
            txtComment = v.findViewById(R.id.feed_comment_txt);
            txtCommentCount = v.findViewById(R.id.feed_comment_count);
            imgShare = v.findViewById(R.id.feed_share_img);
            txtShare = v.findViewById(R.id.feed_share_txt);
            txtShareCount = v.findViewById(R.id.feed_share_count);
            btnOptions = v.findViewById(R.id.feed_option_btn);
            chipGroup=v.findViewById(R.id.feed_txt_chip_grp);
            mDocumentContainer = v.findViewById(R.id.feed_document_container);
            mFileIcon = v.findViewById(R.id.feed_document_icon);
            mFileName = v.findViewById(R.id.feed_document_name);

        }

        /**
         * Fills the header, text and chips, and routes taps, including a tap on the document area.
         */
        public void onBind(TagItem tagItem, User user, Activity activity,final OnPostClickListener3 listener, int position) {

            Post post=tagItem.getPost();

            txtUserName.setText(post.getUser().getName());
            Glide.with(itemView.getContext())
                    .load(post.getUser().getProfilePicUri())
                    .apply(RequestOptions.circleCropTransform())
                    .into(imgUserPic);
            txtPostTime.setText(DateUtils.getTimeAgo2(post.getCreatedAt()));
            txtPostText.setContent(post.getPostText());

            // Tag chips are rebuilt for the current post.
            chipGroup.removeAllViews();
            for(int i=0;i<post.getTags().size();i++){
                Chip chip=(Chip)activity.getLayoutInflater().inflate(R.layout.home_feed_chips,null,false);
                chip.setText(post.getTags().get(i).getTitle());
                chip.setId(i);
                chipGroup.addView(chip);
                int finalI = i;
                chip.setOnClickListener(view -> {
                    listener.onTagClicked(tagItem,post.getTags().get(finalI),position);
                });
            }
            chipGroup.invalidate();

            btnOptions.setOnClickListener(view -> {
                listener.onOptionsClicked(tagItem,position);
            });
            txtPostText.setOnClickListener(view -> {
                listener.onPostClicked(tagItem,position);
            });
            imgUpvote.setOnClickListener(view -> {
                listener.onLikeClicked(tagItem,position);
            });
            imgDownvote.setOnClickListener(view -> {
                listener.onDislikeLikeClicked(tagItem,position);
            });
            txtShareCount.setOnClickListener(view -> {
                listener.onShareClicked(tagItem,position);
            });
            imgShare.setOnClickListener(view -> {
                listener.onShareClicked(tagItem,position);
            });
            txtCommentCount.setOnClickListener(view -> {
                listener.onCommentClicked(tagItem,position);
            });
            imgComment.setOnClickListener(view -> {
                listener.onCommentClicked(tagItem,position);
            });
            mainContainer.setOnClickListener(view -> {
                listener.onPostClicked(tagItem,position);
            });
            imgUserPic.setOnClickListener(view -> {
                listener.onProfileClicked(tagItem,position);
            });
            // A tap on the document area reports a document tap rather than a post tap.
            mDocumentContainer.setOnClickListener(view -> {
                listener.onDocumentClicked(tagItem,position);
            });
        }
    }
    /**
     * Card for a non-YouTube link, showing an Open Graph preview with a logo fallback when the
     * preview image fails to load.
     */
    public static class LinkFeedViewHolder extends RecyclerView.ViewHolder {
        /**
         * The item most recently bound here. The delayed logo load compares against it so it only
         * draws into the row if that row still shows the same item.
         */
        private TagItem boundFeed;

        private ConstraintLayout mainContainer;
        public ImageView imgUserPic;
        public TextView txtUserName;
        public TextView txtPostTime;
        public ReadMoreTextView txtPostText;
        public ImageView imgUpvote;
        public ImageView imgDownvote;
        public TextView txtLike;
        public TextView txtLikeCount;
        public ImageView imgComment;
        public TextView txtComment;
        public TextView txtCommentCount;
        public ImageView imgShare;
        public TextView txtShare;
        public TextView txtShareCount;
        public Button btnOptions;
        private ChipGroup chipGroup;
        private ConstraintLayout mLinkContainer;
        private TextView mMediaPreviewTitle;
        private TextView mMediaPreviewSubtitle;
        private TextView mMediaLink;
        /**
         * Preview image. It is declared as RoundedImageView so setCorners can be called on it
         * directly.
         */
        private RoundedImageView mMediaPreviewImage;

        public LinkFeedViewHolder(View v) {
            super(v);

            mainContainer=v.findViewById(R.id.feed_item_base_card);
            imgUserPic = v.findViewById(R.id.feed_user_img);
            txtUserName = v.findViewById(R.id.feed_user_name);
            txtPostTime = v.findViewById(R.id.feed_post_time);
            txtPostText = v.findViewById(R.id.feed_post_txt);
            imgUpvote = v.findViewById(R.id.feed_img_upvote);
            imgDownvote = v.findViewById(R.id.feed_img_downvote);
            txtLike = v.findViewById(R.id.feed_txt_like);
            txtLikeCount = v.findViewById(R.id.feed_like_count);
            imgComment = v.findViewById(R.id.feed_comment_img);
            txtComment = v.findViewById(R.id.feed_comment_txt);
            txtCommentCount = v.findViewById(R.id.feed_comment_count);
            imgShare = v.findViewById(R.id.feed_share_img);
            txtShare = v.findViewById(R.id.feed_share_txt);
            txtShareCount = v.findViewById(R.id.feed_share_count);
            btnOptions = v.findViewById(R.id.feed_option_btn);
            chipGroup=v.findViewById(R.id.feed_txt_chip_grp);
            mLinkContainer = v.findViewById(R.id.feed_link_container);
            mMediaPreviewTitle = v.findViewById(R.id.feed_media_preview_title);
            mMediaPreviewSubtitle = v.findViewById(R.id.feed_media_preview_subtitle);
            mMediaLink = v.findViewById(R.id.feed_media_preview_link);
            mMediaPreviewImage = v.findViewById(R.id.feed_media_preview_image);
        }

        /**
         * Records the bound item, then fills the header and text. For a non-YouTube link it fills
         * the preview title, subtitle, link and image, then builds chips and routes taps.
         */
        public void onBind(TagItem tagItem, User user, Activity activity,final OnPostClickListener3 listener, int position) {
            boundFeed = tagItem;

            Post post=tagItem.getPost();
            txtUserName.setText(post.getUser().getName());
            Glide.with(itemView.getContext())
                    .load(post.getUser().getProfilePicUri())
                    .apply(RequestOptions.circleCropTransform())
                    .into(imgUserPic);
            txtPostTime.setText(DateUtils.getTimeAgo2(post.getCreatedAt()));
            txtPostText.setContent(post.getPostText());
            MediaObject mediaObject = post.getMediaObject();
            // The preview is filled only for "link" media.
            if(mediaObject!=null&&mediaObject.getMediaType().equals("link")) {
                // The preview is filled only when the link does not resolve to a YouTube id.
                if(AppUtils.getIdFromYTLink(mediaObject.getMediaLink(mediaObject.getLink())).contains("error")){
                    // The Open Graph values must be non-null, because their lengths are read
                    // below.
                    String ogTitle = mediaObject.getOgData("title"), ogDescription = mediaObject.getOgData("description"), ogImage = mediaObject.getOgData("image");

                    // An empty title collapses the title view; a non-empty one shows it.
                    if (ogTitle.length() > 0) {
                        mMediaPreviewTitle.setVisibility(View.VISIBLE);
                    } else {
                        mMediaPreviewTitle.setVisibility(View.GONE);
                    }

                    // An empty description collapses the subtitle.
                    if (ogDescription.length() > 0) {
                        mMediaPreviewSubtitle.setVisibility(View.VISIBLE);
                    } else {
                        mMediaPreviewSubtitle.setVisibility(View.GONE);
                    }

                    // The link text is shown only when the link string is non-empty.
                    if (mediaObject.getLink().length() > 0) {
                        mMediaLink.setVisibility(View.VISIBLE);
                    } else {
                        mMediaLink.setVisibility(View.GONE);
                    }

                    mMediaPreviewTitle.setText(ogTitle);
                    mMediaPreviewSubtitle.setText(ogDescription);
                    mMediaLink.setText(mediaObject.getLink());
                    // The image is shown before loading; a failed load can hide it again in the
                    // fallback below.
                    mMediaPreviewImage.setVisibility(View.VISIBLE);

                    // Loads the Open Graph image and adds a fallback for when it fails to load.
                    Glide.with(itemView.getContext()).load(ogImage).listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model,
                                                    Target<Drawable> target, boolean isFirstResource) {

                            // Fall back to the site's logo when the preview image cannot be loaded
                            try {
                                // Takes the post's link to derive the site's domain for the
                                // fallback.
                                String link = mediaObject.getLink();
                                URI uri = new URI(link);

                                // For a link with no host, getHost returns null and the next line
                                // throws, which the catch below handles by hiding the image.
                                String domain = uri.getHost();
                                if (domain.startsWith("www."))
                                    domain = domain.substring(4);
                                // Builds a logo URL for the stripped domain.
                                String logoUrl = "https://logo.clearbit.com/" + domain;

                                // The Handler uses the looper of the thread that runs this
                                // callback.
                                Handler handler = new Handler();
                                // Loads the logo 100 ms later, and only if the holder is still
                                // bound to the item that failed.
                                handler.postDelayed(() -> {
                                    // Compares by reference, so the same data bound through a
                                    // different TagItem object does not get the logo.
                                    if (boundFeed == tagItem)
                                        Glide.with(itemView.getContext()).load(logoUrl).into(mMediaPreviewImage);
                                }, 100);
                            } catch (Exception uriException) {
                                // An unparsable link or a missing host hides the preview image
                                // instead of loading a logo.
                                mMediaPreviewImage.setVisibility(View.GONE);
                                Log.e(TAG, "Failed to parse URI for clearbit logo");
                            }

                            // Returning false lets Glide go on with its normal failure handling on
                            // the target.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable drawable, Object model,
                                                       Target<Drawable> target, DataSource dataSource,
                                                       boolean isFirstResource) {
                            // Returning false lets Glide set the loaded image on the target as
                            // usual.
                            return false;
                        }
                    }).into(mMediaPreviewImage);
                    // Same corner radius on all four corners of the preview image.
                    if (mMediaPreviewImage instanceof RoundedImageView) {
                        mMediaPreviewImage.setCorners(R.dimen.image_rounded_corner,
                                R.dimen.image_rounded_corner, R.dimen.image_rounded_corner,
                                R.dimen.image_rounded_corner);
                    }
                }
            }
            // Chips are rebuilt for every link post, whether or not a preview was filled.
            chipGroup.removeAllViews();
            for(int i=0;i<post.getTags().size();i++){
                Chip chip=(Chip)activity.getLayoutInflater().inflate(R.layout.home_feed_chips,null,false);
                chip.setText(post.getTags().get(i).getTitle());
                chip.setId(i);
                chipGroup.addView(chip);
                int finalI = i;
                chip.setOnClickListener(view -> {
                    listener.onTagClicked(tagItem,post.getTags().get(finalI),position);
                });
            }
            chipGroup.invalidate();
            btnOptions.setOnClickListener(view -> {
                listener.onOptionsClicked(tagItem,position);
            });
            txtPostText.setOnClickListener(view -> {
                listener.onPostClicked(tagItem,position);
            });
            imgUpvote.setOnClickListener(view -> {
                listener.onLikeClicked(tagItem,position);
            });
            imgDownvote.setOnClickListener(view -> {
                listener.onDislikeLikeClicked(tagItem,position);
            });
            txtShareCount.setOnClickListener(view -> {
                listener.onShareClicked(tagItem,position);
            });
            imgShare.setOnClickListener(view -> {
                listener.onShareClicked(tagItem,position);
            });
            txtCommentCount.setOnClickListener(view -> {
                listener.onCommentClicked(tagItem,position);
            });
            imgComment.setOnClickListener(view -> {
                listener.onCommentClicked(tagItem,position);
            });
            mainContainer.setOnClickListener(view -> {
                listener.onPostClicked(tagItem,position);
            });
            // A tap on the preview area reports a link tap, apart from the post tap on the card.
            mLinkContainer.setOnClickListener(view -> {
                listener.onPostLinkClicked(tagItem,position);
            });
        }
    }
    /**
     * Card for a YouTube link, showing the video's thumbnail image.
     */
    public static class YTEmbedFeedViewHolder extends RecyclerView.ViewHolder {

        private ConstraintLayout mainContainer;
        public ImageView imgUserPic, mYtIcon;
        public TextView txtUserName;
        public TextView txtPostTime;
        public ReadMoreTextView txtPostText;
        public ImageView imgUpvote;
        public ImageView imgDownvote;
        public TextView txtLike;
        public TextView txtLikeCount;
        public ImageView imgComment;
        public TextView txtComment;
        public TextView txtCommentCount;
        public ImageView imgShare;
        public TextView txtShare;
        public TextView txtShareCount;
        public Button btnOptions;
        private ChipGroup chipGroup;
        /**
         * Thumbnail image, loaded from an address built from the video id.
         */
        public ImageView mYtThumbnail;

        public YTEmbedFeedViewHolder(View v) {
            super(v);

            mainContainer=v.findViewById(R.id.feed_item_base_card);
            imgUserPic = v.findViewById(R.id.feed_user_img);
            txtUserName = v.findViewById(R.id.feed_user_name);
            txtPostTime = v.findViewById(R.id.feed_post_time);
            txtPostText = v.findViewById(R.id.feed_post_txt);
            imgUpvote = v.findViewById(R.id.feed_img_upvote);
            imgDownvote = v.findViewById(R.id.feed_img_downvote);
            txtLike = v.findViewById(R.id.feed_txt_like);
            txtLikeCount = v.findViewById(R.id.feed_like_count);
            imgComment = v.findViewById(R.id.feed_comment_img);
            txtComment = v.findViewById(R.id.feed_comment_txt);
            txtCommentCount = v.findViewById(R.id.feed_comment_count);
            imgShare = v.findViewById(R.id.feed_share_img);
            txtShare = v.findViewById(R.id.feed_share_txt);
            txtShareCount = v.findViewById(R.id.feed_share_count);
            btnOptions = v.findViewById(R.id.feed_option_btn);
            chipGroup=v.findViewById(R.id.feed_txt_chip_grp);
            mYtThumbnail = v.findViewById(R.id.feed_yt_player_view2);
        }

        /**
         * Fills the header and text and loads the thumbnail, then builds chips and routes taps.
         */
        public void onBind(TagItem tagItem, User user, Activity activity,final OnPostClickListener3 listener, int position) {

            Post post=tagItem.getPost();
            MediaObject mediaObject = post.getMediaObject();

            txtUserName.setText(post.getUser().getName());
            Glide.with(itemView.getContext())
                    .load(post.getUser().getProfilePicUri())
                    .apply(RequestOptions.circleCropTransform())
                    .into(imgUserPic);
            txtPostTime.setText(DateUtils.getTimeAgo2(post.getCreatedAt()));
            txtPostText.setContent(post.getPostText());

            // With no media object, the thumbnail keeps whatever it showed before.
            if (mediaObject != null) {
                Log.d(TAG, "onBind: YT Url " + mediaObject.getLink());
                // Thumbnail address made from the id that getIdFromYTLink extracts from the link.
                String postUrl = "https://img.youtube.com/vi/" + AppUtils.getIdFromYTLink(mediaObject.getLink()) + "/0.jpg";
                Glide.with(itemView.getContext()).load(postUrl).into(mYtThumbnail);
                // Rounded corners apply only when the thumbnail view is a RoundedImageView.
                if (mYtThumbnail instanceof RoundedImageView) {
                    ((RoundedImageView) mYtThumbnail).setCorners(R.dimen.image_rounded_corner,
                            R.dimen.image_rounded_corner, R.dimen.image_rounded_corner,
                            R.dimen.image_rounded_corner);
                }
            }
            // Tag chips are rebuilt for the current post.
            chipGroup.removeAllViews();
            for(int i=0;i<post.getTags().size();i++){
                Chip chip=(Chip)activity.getLayoutInflater().inflate(R.layout.home_feed_chips,null,false);
                chip.setText(post.getTags().get(i).getTitle());
                chip.setId(i);
                chipGroup.addView(chip);
                int finalI = i;
                chip.setOnClickListener(view -> {
                    listener.onTagClicked(tagItem,post.getTags().get(finalI),position);
                });
            }
            chipGroup.invalidate();
            btnOptions.setOnClickListener(view -> {
                listener.onOptionsClicked(tagItem,position);
            });
            txtPostText.setOnClickListener(view -> {
                listener.onPostClicked(tagItem,position);
            });
            imgUpvote.setOnClickListener(view -> {
                listener.onLikeClicked(tagItem,position);
            });
            imgDownvote.setOnClickListener(view -> {
                listener.onDislikeLikeClicked(tagItem,position);
            });
            // Share count and icon both report a share tap.
            txtShareCount.setOnClickListener(view -> {
                listener.onShareClicked(tagItem,position);
            });
            imgShare.setOnClickListener(view -> {
                listener.onShareClicked(tagItem,position);
            });
            txtCommentCount.setOnClickListener(view -> {
                listener.onCommentClicked(tagItem,position);
            });
            imgComment.setOnClickListener(view -> {
                listener.onCommentClicked(tagItem,position);
            });
            // A tap on the card opens the post.
            mainContainer.setOnClickListener(view -> {
                listener.onPostClicked(tagItem,position);
            });
        }
    }
}
