/*
 * Drives a RecyclerView of search results in which each SearchItem becomes one of ten row kinds.
 * Those are a prompt to create a topic, a row of tag chips, a horizontal strip of communities, or
 * a post card shaped by its media type. getItemViewType maps the item's type string, and for posts
 * the media type, to a view-type constant; onCreateViewHolder inflates the matching layout;
 * onBindViewHolder fills the holder and then calls setMetaData to paint counts and the current
 * user's own reactions. The adapter shares two maps with its caller, audio state per post id and
 * the user's reactions per post id, and both must be supplied through their setters before audio
 * or post rows are bound. Every tap is forwarded to one SearchItemClickListener, audio goes
 * through the static MediaPlayerUtils, and video cards act as Toro players backed by a
 * LoopingPlayerHelper.
 */
package org.calladex.messenger2.newUI.search;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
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
import org.calladex.messenger2.models.SearchItem;
import org.calladex.messenger2.models.Tag;
import org.calladex.messenger2.models.User;
import org.calladex.messenger2.newUI.TownRecyclerAdapter;
import org.calladex.messenger2.ui.SearchItemClickListener;
import org.calladex.messenger2.utils.AppUtils;
import org.calladex.messenger2.utils.AudioStatus;
import org.calladex.messenger2.utils.DateUtils;
import org.calladex.messenger2.utils.MediaPlayerUtils;
import org.calladex.messenger2.utils.ReadMoreTextView;

/**
 * Keeps references to the list and maps it is given instead of copies, so the caller and the
 * adapter always look at the same objects and changes on either side are visible to the other.
 */
public class SearchRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The caller's list, held by reference: setItems swaps the reference and clear() empties it in
     * place, which also empties the caller's list. Positions handed to click listeners are indexes
     * into this list as it stood at bind time.
     */
    private List<SearchItem> searchItemList;
    /**
     * View-type ids returned by getItemViewType and matched one by one in onCreateViewHolder. Here
     * they are only compared for equality, so each must stay distinct, and a value missing from
     * the onCreateViewHolder chain makes it throw.
     */
    public static final int FEED_TYPE_CREATE_TAG = 1111;
    public static final int FEED_TYPE_TEXT = 1102;
    public static final int FEED_TYPE_IMAGE = 1103;
    public static final int FEED_TYPE_VIDEO = 1104;
    public static final int FEED_TYPE_AUDIO = 1105;
    public static final int FEED_TYPE_DOCUMENT = 1106;
    public static final int FEED_TYPE_YT_EMBED = 1107;
    public static final int FEED_TYPE_LINK = 1108;
    public static final int FEED_TYPE_TOWN_RV = 1109;
    public static final int FEED_TYPE_TAG = 1110;
    private User user;
    private SearchItemClickListener listener;
    /**
     * Supplies the LayoutInflater used to inflate the tag chips inside every card and tag row.
     */
    private Activity activity;
    /**
     * Used for drawables and colours in setMetaData and for the audio icon, and passed to
     * MediaPlayerUtils when playback starts.
     */
    private Context context;
    /**
     * Maps a post id to its AudioStatus. It belongs to the caller and is set through
     * setAudioStatus. Audio rows change the AudioStatus objects in place, so the caller sees play
     * and pause state without a callback. Each audio post on screen needs an entry before its
     * button is tapped, because the tap handler calls methods on the looked-up entry directly.
     */
    private HashMap<String, AudioStatus> audioStatusList;
    /**
     * Maps a post id to a map keyed by reaction type ("like", "dislike", "reply", "share")
     * describing what the current user has done. setMetaData only tests which keys are present and
     * never reads the PostReaction values.
     */
    private HashMap<String, HashMap<String,PostReaction>> userReactions;

    // View pool shared with the nested town lists
    private RecyclerView.RecycledViewPool viewPool = new RecyclerView.RecycledViewPool();
    /**
     * Handed to MediaPlayerUtils when an audio stream starts, and told through onAudioComplete
     * when a tapped row is idle.
     */
    private MediaPlayerUtils.Listener mediaPlayerListener;



    /**
     * Only stores references: nothing is bound and no notify is issued. audioStatusList and
     * userReactions stay null until setAudioStatus and setUserReactions run.
     */
    public SearchRecyclerAdapter(List<SearchItem> searchItemList, User user, Activity activity, Context context, MediaPlayerUtils.Listener mediaPlayerListener, SearchItemClickListener listener) {
        this.searchItemList = searchItemList;
        this.user = user;
        this.activity = activity;
        this.listener = listener;
        this.context = context;
        this.mediaPlayerListener = mediaPlayerListener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == FEED_TYPE_CREATE_TAG) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.feed_item_create_tag, parent, false);
            SearchCreateTagViewHolder viewHolder = new SearchCreateTagViewHolder(view);
            return viewHolder;
        } else if (viewType == FEED_TYPE_TEXT) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.feed_new_text_item, parent, false);
            TextFeedViewHolder viewHolder = new TextFeedViewHolder(view);
            return viewHolder;
        } else if (viewType == FEED_TYPE_IMAGE) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.feed_new_image_item, parent, false);
            ImageFeedViewHolder viewHolder = new ImageFeedViewHolder(view);
            return viewHolder;
        } else if (viewType == FEED_TYPE_VIDEO) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.feed_new_video_item, parent, false);
            VideoFeedViewHolder viewHolder = new VideoFeedViewHolder(view);
            return viewHolder;
        } else if (viewType == FEED_TYPE_AUDIO) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.feed_new_audio_item, parent, false);
            AudioFeedViewHolder viewHolder = new AudioFeedViewHolder(view);
            return viewHolder;
        } else if (viewType == FEED_TYPE_DOCUMENT) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.feed_new_document_item, parent, false);
            DocumentFeedViewHolder viewHolder = new DocumentFeedViewHolder(view);
            return viewHolder;
        } else if (viewType == FEED_TYPE_LINK) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.feed_new_link_item, parent, false);
            LinkFeedViewHolder viewHolder = new LinkFeedViewHolder(view);
            return viewHolder;
        } else if (viewType == FEED_TYPE_YT_EMBED) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.feed_new_yt_embed_item, parent, false);
            YTEmbedFeedViewHolder viewHolder = new YTEmbedFeedViewHolder(view);
            return viewHolder;
        }  else if (viewType == FEED_TYPE_TOWN_RV) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.trending_town_layout, parent, false);
            TownViewHolder viewHolder = new TownViewHolder(view);
            return viewHolder;
        } else if (viewType == FEED_TYPE_TAG) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_tag_item, parent, false);
            SearchTagViewHolder viewHolder = new SearchTagViewHolder(view);
            return viewHolder;
        } else {
            throw new IllegalArgumentException("View type is not supported");
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The create-topic row receives only the query text from the item, not the item itself,
        // and needs no reaction bar.
        if(holder instanceof SearchCreateTagViewHolder){
            ((SearchCreateTagViewHolder) holder).onBind(searchItemList.get(position).getQuery(), listener);
        } else if(holder instanceof TextFeedViewHolder){
            ((TextFeedViewHolder) holder).onBind(searchItemList.get(position), user, activity, listener, position);
            setMetaData(holder, position);
        } else if(holder instanceof ImageFeedViewHolder){
            ((ImageFeedViewHolder) holder).onBind(searchItemList.get(position), user, activity, listener, position);
            setMetaData(holder, position);
        } else if(holder instanceof VideoFeedViewHolder){
            ((VideoFeedViewHolder) holder).onBind(searchItemList.get(position), user, activity, listener, position);
            setMetaData(holder, position);
            // For video rows the frame's aspect ratio comes from the metadata strings "width" and
            // "height". When the metadata map itself is null, this step is skipped and the frame
            // keeps whatever ratio an earlier bind left on this recycled holder.
            MediaObject mediaObject = searchItemList.get(position).getPost().getMediaObject();

            if(mediaObject.getMetaData() != null) {
                // Both dimensions have to be present and non-empty; otherwise the frame falls back
                // to 1.3333334, that is 4:3, so a 400 px wide frame becomes 300 px tall.
                if (mediaObject.getMetaData("width") != null && mediaObject.getMetaData("width").length() > 0 && mediaObject.getMetaData("height") != null && mediaObject.getMetaData("height").length() > 0) {
                    // Example: width "1920" and height "1080" give 1920 / 1080 ≈ 1.78, a landscape
                    // frame, while "720" by "1280" gives 0.5625, a portrait one. Non-numeric
                    // strings throw NumberFormatException out of onBindViewHolder. The height is
                    // also parsed with Integer.parseInt in the condition, so a decimal height such
                    // as "1080.0" throws as well.
                    float videoWidth = Float.parseFloat(mediaObject.getMetaData("width"));
                    float videoHeight = Integer.parseInt(mediaObject.getMetaData("height")) < 200 && Integer.parseInt(mediaObject.getMetaData("height")) > 450 ? 450 : Float.parseFloat(mediaObject.getMetaData("height"));
                    ((VideoFeedViewHolder) holder).aspectRatioFrameLayout.setAspectRatio(videoWidth / videoHeight);
                } else {
                    ((VideoFeedViewHolder) holder).aspectRatioFrameLayout.setAspectRatio(1.3333334F);
                }
            }
        } else if(holder instanceof AudioFeedViewHolder){
            // Audio rows first restore the play or pause icon from the shared status map, because
            // a recycled holder may still show another post's icon.
            AudioFeedViewHolder audioHolder = (AudioFeedViewHolder) holder;
            audioHolder.onBind(searchItemList.get(position), user, activity, listener, position);
            Post post  = searchItemList.get(position).getPost();
            MediaObject mediaObject = post.getMediaObject();
            // A post with no entry in the map counts as not playing and gets the play icon. Only
            // the PLAYING state shows pause.
            AudioStatus boundStatus = audioStatusList.get(post.getId());
            if (boundStatus != null && boundStatus.getAudioState() == AudioStatus.AUDIO_STATE.PLAYING.ordinal()) {
                audioHolder.mAudioPlayBtn.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_baseline_pause_24));
            } else {
                audioHolder.mAudioPlayBtn.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_baseline_play_arrow_24));
            }

            // The tap handler is attached only when the post actually carries a media object of
            // type "audio".
            if (mediaObject != null && mediaObject.getMediaType().equals("audio")) {
                // The stream URL is read once at bind time and captured by the tap handler, which
                // uses it only when starting fresh playback.
                String audioURL = mediaObject.getMediaLink();
                try {
                    // Each tap advances a small state machine held in this post's AudioStatus:
                    // PLAYING pauses, PAUSED resumes, and any other state starts fresh playback
                    // from the URL. The state is read at tap time, not bind time, so changes made
                    // elsewhere to the same AudioStatus object are honoured.
                    audioHolder.mAudioPlayBtn.setOnClickListener(v -> {
                        // From IDLE, the listener's onAudioComplete runs before the state is
                        // re-read and before the new stream is started, so its effects come first.
                        if (audioStatusList.get(post.getId()).getAudioState() == AudioStatus.AUDIO_STATE.IDLE.ordinal()) {
                            mediaPlayerListener.onAudioComplete();
                        }
                        int result = audioStatusList.get(post.getId()).getAudioState();
                        // Playing: the icon flips to play, the static MediaPlayerUtils player is
                        // paused, and the state is stored as PAUSED so the next tap resumes rather
                        // than restarts.
                        if (result == AudioStatus.AUDIO_STATE.PLAYING.ordinal()) {
                            audioHolder.mAudioPlayBtn.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_baseline_play_arrow_24));
                            MediaPlayerUtils.pauseMediaPlayer();
                            audioStatusList.get(post.getId()).setAudioState(AudioStatus.AUDIO_STATE.PAUSED.ordinal());
                            audioStatusList.put(post.getId(), audioStatusList.get(post.getId()));
                        } else if (result == AudioStatus.AUDIO_STATE.PAUSED.ordinal()) {
                            audioHolder.mAudioPlayBtn.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_baseline_pause_24));
                            MediaPlayerUtils.playMediaPlayer();
                            audioStatusList.get(post.getId()).setAudioState(AudioStatus.AUDIO_STATE.PLAYING.ordinal());
                            audioStatusList.put(post.getId(), audioStatusList.get(post.getId()));
                        } else {
                            audioHolder.mAudioPlayBtn.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_baseline_pause_24));
                            audioStatusList.get(post.getId()).setAudioState(AudioStatus.AUDIO_STATE.PLAYING.ordinal());
                            audioStatusList.put(post.getId(), audioStatusList.get(post.getId()));
                            try {
                                MediaPlayerUtils.startAndPlayMediaPlayer(context, audioURL, mediaPlayerListener);
                                audioStatusList.get(post.getId()).setTotalDuration(MediaPlayerUtils.getTotalDuration());
                                audioStatusList.put(post.getId(), audioStatusList.get(post.getId()));
                            } catch (IOException e) {
                                e.printStackTrace();
                                audioHolder.mAudioPlayBtn.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_baseline_play_arrow_24));
                                audioStatusList.get(post.getId()).setAudioState(AudioStatus.AUDIO_STATE.IDLE.ordinal());
                            }
                        }
                    });
                } catch (Exception e) {
                    Log.e("TAG", "Error : " + e.toString());
                }
            }
            // The reaction bar is painted after the audio setup and changes only the bar's views,
            // not the audio controls.
            setMetaData(holder, position);
        } else if(holder instanceof DocumentFeedViewHolder){
            ((DocumentFeedViewHolder) holder).onBind(searchItemList.get(position), user, activity, listener, position);
            setMetaData(holder, position);
        } else if(holder instanceof LinkFeedViewHolder){
            ((LinkFeedViewHolder) holder).onBind(searchItemList.get(position), user, activity, listener, position);
            setMetaData(holder, position);
        } else if(holder instanceof YTEmbedFeedViewHolder){
            ((YTEmbedFeedViewHolder) holder).onBind(searchItemList.get(position), user, activity, listener, position);
            setMetaData(holder, position);
        } else if(holder instanceof TownViewHolder){
            ((TownViewHolder) holder).onBind(searchItemList.get(position).getCommunities(), viewPool, listener, position, false);
        } else if(holder instanceof SearchTagViewHolder){
            ((SearchTagViewHolder) holder).onBind(searchItemList.get(position).getTags(), activity, listener);
        }
    }

    /**
     * Replaces the list by reference and rebinds every row without diffing. Positions already
     * captured by click listeners may point at different items until those rows are rebound.
     */
    public void setItems(List<SearchItem> searchItemList){
        this.searchItemList = searchItemList;
        notifyDataSetChanged();
    }

    /**
     * Triggers a full rebind so every audio icon is repainted from the new map.
     */
    public void setAudioStatus(HashMap<String, AudioStatus> audioStatusList){
        this.audioStatusList = audioStatusList;
        notifyDataSetChanged();
    }

    /**
     * Triggers a full rebind so every reaction bar reflects the new map. This has to run before
     * any post row binds, because setMetaData calls containsKey on the map directly.
     */
    public void setUserReactions(HashMap<String, HashMap<String,PostReaction>> userReactions){
        this.userReactions = userReactions;
        notifyDataSetChanged();
    }

    /**
     * Empties the items and both shared maps in place, which also empties the caller's
     * collections. The size is captured before clearing so the removal range is correct: 7 items
     * give a removal of positions 0 to 6. A null or empty list does nothing and sends no
     * notification. Once the list is non-empty, both maps must already be set, because they are
     * cleared unconditionally.
     */
    public void clear() {
        if (searchItemList != null && searchItemList.size() > 0) {
            int newSize = searchItemList.size();
            searchItemList.clear();
            audioStatusList.clear();
            userReactions.clear();
            notifyItemRangeRemoved(0, newSize);
        }
    }

    @Override
    public int getItemCount() {
        // Needs a non-null list, so the constructor or setItems must have supplied one before
        // RecyclerView asks for a count.
        return searchItemList.size();
    }

    @Override
    public int getItemViewType(int position) {
        if(searchItemList.get(position).getType().equals("createTag")){
            return FEED_TYPE_CREATE_TAG;
        } else if(searchItemList.get(position).getType().equals("post")){
            if(searchItemList.get(position).getPost().getMediaObject() == null){
                return FEED_TYPE_TEXT;
            }
            // The media type must be non-null here, because a switch on a null String throws
            // NullPointerException.
            String temp = searchItemList.get(position).getPost().getMediaObject().getMediaType();
            switch(temp){
                case "photo":
                    return FEED_TYPE_IMAGE;
                case "video":
                    return FEED_TYPE_VIDEO;
                case "audio":
                    return FEED_TYPE_AUDIO;
                case "document":
                    return FEED_TYPE_DOCUMENT;
                // Links are split by whether AppUtils can pull a YouTube id out of them. A result
                // containing "error" is taken as no id and gives a plain link card; anything else
                // gives the YouTube thumbnail card. LinkFeedViewHolder repeats the same test when
                // it binds, so both places must stay in agreement.
                case "link":
                    if(searchItemList.get(position).getPost().getMediaObject().getMediaType().equals("link")) {
                        String YoutubeID = AppUtils.getIdFromYTLink(searchItemList.get(position).getPost().getMediaObject().getLink());
                        if(YoutubeID.contains("error")){
                            return FEED_TYPE_LINK;
                        }
                        return FEED_TYPE_YT_EMBED;
                    }
            }
        } else if(searchItemList.get(position).getType().equals("community")){
            return FEED_TYPE_TOWN_RV;
        } else if(searchItemList.get(position).getType().equals("tag")) {
            return FEED_TYPE_TAG;
        }
        return super.getItemViewType(position);
    }

    /**
     * Paints the reaction bar of a post card: the net vote count, the comment and share counts,
     * and for each action whether the current user has taken it, which switches the icon and text
     * colour. Each holder class has its own branch with the same logic because the classes share
     * no common type. The text card hides zero comment and share counts with INVISIBLE and keeps
     * their space; the media cards use GONE. Holders of any other class are left untouched.
     */
    public void setMetaData(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof TextFeedViewHolder) {
            SearchRecyclerAdapter.TextFeedViewHolder temp = (SearchRecyclerAdapter.TextFeedViewHolder) holder;
            Post post = searchItemList.get(position).getPost();
            String postId = post.getId();
            // Counts come from Post.getReactionCount per reaction key and are combined here, not
            // stored on the holder.
            int likes = post.getReactionCount("like");
            int dislikes = post.getReactionCount("dislike");
            Log.d("calladex/fhchat", "setMetaData: "+postId+" "+likes+" "+dislikes);
            // The shown value is likes minus dislikes: 5 likes and 2 dislikes show "3", 1 and 4
            // show "-3", and equal counts hide the number while keeping its space.
            int likesCount = likes - dislikes;
            if(likesCount != 0) {
                temp.txtLikeCount.setText(Integer.toString(likesCount));
                temp.txtLikeCount.setVisibility(View.VISIBLE);
            }
            else {
                temp.txtLikeCount.setVisibility(View.INVISIBLE);
            }
            // If current user has reacted to this post
            HashMap<String, PostReaction> reactions;
            // A post the user has never reacted to gets an empty map, so every containsKey below
            // is false and the bar is drawn in its neutral state.
            if(userReactions.containsKey(postId)) {
                reactions = userReactions.get(postId);
            } else {
                reactions = new HashMap<String, PostReaction>();
            }
            // Like and dislike share txtLike and txtLikeCount, so their colours are decided twice.
            // The like test sets them first; the dislike test then either forces the primary
            // colour or re-derives it from the like test. The result is primary vote text when the
            // user has liked or disliked and dark text otherwise, and each arrow icon is filled
            // only for its own reaction.
            if (reactions.containsKey("like")) {
                temp.imgUpvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_upvote_filled));
                temp.txtLike.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                temp.txtLikeCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                temp.imgUpvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_upvote));
                temp.txtLike.setTextColor(context.getResources().getColor(R.color.darkText));
                temp.txtLikeCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }
            if (reactions.containsKey("dislike")) {
                temp.imgDownvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_downvote_filled));
                temp.txtLike.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                temp.txtLikeCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                temp.imgDownvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_downvote));
                temp.txtLike.setTextColor(context.getResources().getColor(reactions.containsKey("like") ? R.color.colorPrimary : R.color.darkText));
                temp.txtLikeCount.setTextColor(context.getResources().getColor(reactions.containsKey("like") ? R.color.colorPrimary : R.color.darkText));
            }
            // The comment count is the "reply" reaction count, and only a positive count is shown.
            int commentCount = post.getReactionCount("reply");
            if(commentCount > 0) {
                temp.txtCommentCount.setText(Integer.toString(commentCount));
                temp.txtCommentCount.setVisibility(View.VISIBLE);
            }
            else {
                // Unlike the media cards, the text card keeps the empty count's space, so its row
                // layout does not shift between posts with and without comments.
                temp.txtCommentCount.setVisibility(View.INVISIBLE);
            }
            // A "reply" entry means the user has commented, which switches the chat icon and both
            // comment texts to the primary colour.
            if (reactions.containsKey("reply")) {
                temp.imgComment.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_chat_primary_24dp));
                temp.txtComment.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                temp.txtCommentCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                temp.imgComment.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_chat_grey_24dp));
                temp.txtComment.setTextColor(context.getResources().getColor(R.color.darkText));
                temp.txtCommentCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }
            // Shares work the same way on the "share" key: a zero or negative count hides the
            // number, and the user's own share colours the icon and both texts.
            int shareCount = post.getReactionCount("share");
            if(shareCount > 0) {
                temp.txtShareCount.setText(Integer.toString(shareCount));
                temp.txtShareCount.setVisibility(View.VISIBLE);
            }
            else {
                temp.txtShareCount.setVisibility(View.INVISIBLE);
            }
            if (reactions.containsKey("share")) {
                temp.imgShare.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_share_primary_24));
                temp.txtShare.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                temp.txtShareCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                temp.imgShare.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_share_grey_24));
                temp.txtShare.setTextColor(context.getResources().getColor(R.color.darkText));
                temp.txtShareCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }
        } else if (holder instanceof SearchRecyclerAdapter.ImageFeedViewHolder) {
            // Same steps as the text card, applied to the image holder's fields. Zero comment and
            // share counts are collapsed with GONE, so the bar can shift when counts appear.
            SearchRecyclerAdapter.ImageFeedViewHolder temp = (SearchRecyclerAdapter.ImageFeedViewHolder) holder;
            Post post = searchItemList.get(position).getPost();
            String postId = post.getId();
            int likes = post.getReactionCount("like");
            int dislikes = post.getReactionCount("dislike");
            Log.d("calladex/fhchat", "setMetaData: "+postId+" "+likes+" "+dislikes);
            int likesCount = likes - dislikes;
            if(likesCount != 0) {
                temp.txtLikeCount.setText(Integer.toString(likesCount));
                temp.txtLikeCount.setVisibility(View.VISIBLE);
            }
            else {
                temp.txtLikeCount.setVisibility(View.INVISIBLE);
            }
            // If current user has reacted to this post
            HashMap<String, PostReaction> reactions;
            // The lookup is by post id, so two result rows holding the same post show the same
            // user reactions.
            if(userReactions.containsKey(postId)) {
                reactions = userReactions.get(postId);
            } else {
                reactions = new HashMap<String, PostReaction>();
            }
            if (reactions.containsKey("like")) {
                temp.imgUpvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_upvote_filled));
                temp.txtLike.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                temp.txtLikeCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                temp.imgUpvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_upvote));
                temp.txtLike.setTextColor(context.getResources().getColor(R.color.darkText));
                temp.txtLikeCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }
            if (reactions.containsKey("dislike")) {
                temp.imgDownvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_downvote_filled));
                temp.txtLike.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                temp.txtLikeCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                temp.imgDownvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_downvote));
                temp.txtLike.setTextColor(context.getResources().getColor(reactions.containsKey("like") ? R.color.colorPrimary : R.color.darkText));
                temp.txtLikeCount.setTextColor(context.getResources().getColor(reactions.containsKey("like") ? R.color.colorPrimary : R.color.darkText));
            }
            int commentCount = post.getReactionCount("reply");
            if(commentCount > 0) {
                temp.txtCommentCount.setText(Integer.toString(commentCount));
                temp.txtCommentCount.setVisibility(View.VISIBLE);
            }
            else {
                temp.txtCommentCount.setVisibility(View.GONE);
            }
            if (reactions.containsKey("reply")) {
                temp.imgComment.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_chat_primary_24dp));
                temp.txtComment.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                temp.txtCommentCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                temp.imgComment.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_chat_grey_24dp));
                temp.txtComment.setTextColor(context.getResources().getColor(R.color.darkText));
                temp.txtCommentCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }
            int shareCount = post.getReactionCount("share");
            if(shareCount > 0) {
                temp.txtShareCount.setText(Integer.toString(shareCount));
                temp.txtShareCount.setVisibility(View.VISIBLE);
            }
            else {
                temp.txtShareCount.setVisibility(View.GONE);
            }
            if (reactions.containsKey("share")) {
                temp.imgShare.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_share_primary_24));
                temp.txtShare.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                temp.txtShareCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                temp.imgShare.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_share_grey_24));
                temp.txtShare.setTextColor(context.getResources().getColor(R.color.darkText));
                temp.txtShareCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }
        } else if (holder instanceof SearchRecyclerAdapter.VideoFeedViewHolder) {
            // Video branch. onBindViewHolder calls this between the holder's onBind and the
            // aspect-ratio step, and it changes only the reaction bar, never the player.
            SearchRecyclerAdapter.VideoFeedViewHolder temp = (SearchRecyclerAdapter.VideoFeedViewHolder) holder;
            Post post = searchItemList.get(position).getPost();
            String postId = post.getId();
            int likes = post.getReactionCount("like");
            int dislikes = post.getReactionCount("dislike");
            Log.d("calladex/fhchat", "setMetaData: "+postId+" "+likes+" "+dislikes);
            int likesCount = likes - dislikes;
            if(likesCount != 0) {
                temp.txtLikeCount.setText(Integer.toString(likesCount));
                temp.txtLikeCount.setVisibility(View.VISIBLE);
            }
            else {
                temp.txtLikeCount.setVisibility(View.INVISIBLE);
            }
            // If current user has reacted to this post
            HashMap<String, PostReaction> reactions;
            if(userReactions.containsKey(postId)) {
                reactions = userReactions.get(postId);
            } else {
                reactions = new HashMap<String, PostReaction>();
            }
            if (reactions.containsKey("like")) {
                temp.imgUpvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_upvote_filled));
                temp.txtLike.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                temp.txtLikeCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                temp.imgUpvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_upvote));
                temp.txtLike.setTextColor(context.getResources().getColor(R.color.darkText));
                temp.txtLikeCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }
            if (reactions.containsKey("dislike")) {
                temp.imgDownvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_downvote_filled));
                temp.txtLike.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                temp.txtLikeCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                temp.imgDownvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_downvote));
                temp.txtLike.setTextColor(context.getResources().getColor(reactions.containsKey("like") ? R.color.colorPrimary : R.color.darkText));
                temp.txtLikeCount.setTextColor(context.getResources().getColor(reactions.containsKey("like") ? R.color.colorPrimary : R.color.darkText));
            }
            int commentCount = post.getReactionCount("reply");
            if(commentCount > 0) {
                temp.txtCommentCount.setText(Integer.toString(commentCount));
                temp.txtCommentCount.setVisibility(View.VISIBLE);
            }
            else {
                temp.txtCommentCount.setVisibility(View.GONE);
            }
            if (reactions.containsKey("reply")) {
                temp.imgComment.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_chat_primary_24dp));
                temp.txtComment.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                temp.txtCommentCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                temp.imgComment.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_chat_grey_24dp));
                temp.txtComment.setTextColor(context.getResources().getColor(R.color.darkText));
                temp.txtCommentCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }
            int shareCount = post.getReactionCount("share");
            if(shareCount > 0) {
                temp.txtShareCount.setText(Integer.toString(shareCount));
                temp.txtShareCount.setVisibility(View.VISIBLE);
            }
            else {
                temp.txtShareCount.setVisibility(View.GONE);
            }
            if (reactions.containsKey("share")) {
                temp.imgShare.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_share_primary_24));
                temp.txtShare.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                temp.txtShareCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                temp.imgShare.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_share_grey_24));
                temp.txtShare.setTextColor(context.getResources().getColor(R.color.darkText));
                temp.txtShareCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }
        } else if (holder instanceof SearchRecyclerAdapter.AudioFeedViewHolder) {
            // Audio branch. It runs after the play button is wired in onBindViewHolder and changes
            // only the reaction bar's views.
            Post post = searchItemList.get(position).getPost();
            SearchRecyclerAdapter.AudioFeedViewHolder temp = (SearchRecyclerAdapter.AudioFeedViewHolder) holder;
            String postId = post.getId();
            int likes = post.getReactionCount("like");
            int dislikes = post.getReactionCount("dislike");
            Log.d("calladex/fhchat", "setMetaData: "+postId+" "+likes+" "+dislikes);
            int likesCount = likes - dislikes;
            if(likesCount != 0) {
                temp.txtLikeCount.setText(Integer.toString(likesCount));
                temp.txtLikeCount.setVisibility(View.VISIBLE);
            }
            else {
                temp.txtLikeCount.setVisibility(View.INVISIBLE);
            }
            // If current user has reacted to this post
            HashMap<String, PostReaction> reactions;
            if(userReactions.containsKey(postId)) {
                reactions = userReactions.get(postId);
            } else {
                reactions = new HashMap<String, PostReaction>();
            }
            if (reactions.containsKey("like")) {
                temp.imgUpvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_upvote_filled));
                temp.txtLike.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                temp.txtLikeCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                temp.imgUpvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_upvote));
                temp.txtLike.setTextColor(context.getResources().getColor(R.color.darkText));
                temp.txtLikeCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }
            if (reactions.containsKey("dislike")) {
                temp.imgDownvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_downvote_filled));
                temp.txtLike.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                temp.txtLikeCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                temp.imgDownvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_downvote));
                temp.txtLike.setTextColor(context.getResources().getColor(reactions.containsKey("like") ? R.color.colorPrimary : R.color.darkText));
                temp.txtLikeCount.setTextColor(context.getResources().getColor(reactions.containsKey("like") ? R.color.colorPrimary : R.color.darkText));
            }
            int commentCount = post.getReactionCount("reply");
            if(commentCount > 0) {
                temp.txtCommentCount.setText(Integer.toString(commentCount));
                temp.txtCommentCount.setVisibility(View.VISIBLE);
            }
            else {
                temp.txtCommentCount.setVisibility(View.GONE);
            }
            if (reactions.containsKey("reply")) {
                temp.imgComment.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_chat_primary_24dp));
                temp.txtComment.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                temp.txtCommentCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                temp.imgComment.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_chat_grey_24dp));
                temp.txtComment.setTextColor(context.getResources().getColor(R.color.darkText));
                temp.txtCommentCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }
            int shareCount = post.getReactionCount("share");
            if(shareCount > 0) {
                temp.txtShareCount.setText(Integer.toString(shareCount));
                temp.txtShareCount.setVisibility(View.VISIBLE);
            }
            else {
                temp.txtShareCount.setVisibility(View.GONE);
            }
            if (reactions.containsKey("share")) {
                temp.imgShare.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_share_primary_24));
                temp.txtShare.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                temp.txtShareCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                temp.imgShare.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_share_grey_24));
                temp.txtShare.setTextColor(context.getResources().getColor(R.color.darkText));
                temp.txtShareCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }
        } else if (holder instanceof SearchRecyclerAdapter.DocumentFeedViewHolder) {
            // Document branch, the same logic again. The document block's tap handler, set in the
            // holder's onBind, is not affected.
            Post post = searchItemList.get(position).getPost();
            SearchRecyclerAdapter.DocumentFeedViewHolder temp = (SearchRecyclerAdapter.DocumentFeedViewHolder) holder;
            String postId = post.getId();
            int likes = post.getReactionCount("like");
            int dislikes = post.getReactionCount("dislike");
            Log.d("calladex/fhchat", "setMetaData: "+postId+" "+likes+" "+dislikes);
            int likesCount = likes - dislikes;
            if(likesCount != 0) {
                temp.txtLikeCount.setText(Integer.toString(likesCount));
                temp.txtLikeCount.setVisibility(View.VISIBLE);
            }
            else {
                temp.txtLikeCount.setVisibility(View.INVISIBLE);
            }
            // If current user has reacted to this post
            HashMap<String, PostReaction> reactions;
            if(userReactions.containsKey(postId)) {
                reactions = userReactions.get(postId);
            } else {
                reactions = new HashMap<String, PostReaction>();
            }
            if (reactions.containsKey("like")) {
                temp.imgUpvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_upvote_filled));
                temp.txtLike.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                temp.txtLikeCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                temp.imgUpvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_upvote));
                temp.txtLike.setTextColor(context.getResources().getColor(R.color.darkText));
                temp.txtLikeCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }
            if (reactions.containsKey("dislike")) {
                temp.imgDownvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_downvote_filled));
                temp.txtLike.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                temp.txtLikeCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                temp.imgDownvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_downvote));
                temp.txtLike.setTextColor(context.getResources().getColor(reactions.containsKey("like") ? R.color.colorPrimary : R.color.darkText));
                temp.txtLikeCount.setTextColor(context.getResources().getColor(reactions.containsKey("like") ? R.color.colorPrimary : R.color.darkText));
            }
            int commentCount = post.getReactionCount("reply");
            if(commentCount > 0) {
                temp.txtCommentCount.setText(Integer.toString(commentCount));
                temp.txtCommentCount.setVisibility(View.VISIBLE);
            }
            else {
                temp.txtCommentCount.setVisibility(View.GONE);
            }
            if (reactions.containsKey("reply")) {
                temp.imgComment.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_chat_primary_24dp));
                temp.txtComment.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                temp.txtCommentCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                temp.imgComment.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_chat_grey_24dp));
                temp.txtComment.setTextColor(context.getResources().getColor(R.color.darkText));
                temp.txtCommentCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }
            int shareCount = post.getReactionCount("share");
            if(shareCount > 0) {
                temp.txtShareCount.setText(Integer.toString(shareCount));
                temp.txtShareCount.setVisibility(View.VISIBLE);
            }
            else {
                temp.txtShareCount.setVisibility(View.GONE);
            }
            if (reactions.containsKey("share")) {
                temp.imgShare.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_share_primary_24));
                temp.txtShare.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                temp.txtShareCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                temp.imgShare.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_share_grey_24));
                temp.txtShare.setTextColor(context.getResources().getColor(R.color.darkText));
                temp.txtShareCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }
        } else if (holder instanceof SearchRecyclerAdapter.LinkFeedViewHolder) {
            // Link branch. It runs after the preview is laid out in onBind, while the preview
            // image may still be loading in the background.
            SearchRecyclerAdapter.LinkFeedViewHolder temp = (SearchRecyclerAdapter.LinkFeedViewHolder) holder;
            Post post = searchItemList.get(position).getPost();
            String postId = post.getId();
            int likes = post.getReactionCount("like");
            int dislikes = post.getReactionCount("dislike");
            Log.d("calladex/fhchat", "setMetaData: "+postId+" "+likes+" "+dislikes);
            int likesCount = likes - dislikes;
            if(likesCount != 0) {
                temp.txtLikeCount.setText(Integer.toString(likesCount));
                temp.txtLikeCount.setVisibility(View.VISIBLE);
            }
            else {
                temp.txtLikeCount.setVisibility(View.INVISIBLE);
            }
            // If current user has reacted to this post
            HashMap<String, PostReaction> reactions;
            if(userReactions.containsKey(postId)) {
                reactions = userReactions.get(postId);
            } else {
                reactions = new HashMap<String, PostReaction>();
            }
            if (reactions.containsKey("like")) {
                temp.imgUpvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_upvote_filled));
                temp.txtLike.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                temp.txtLikeCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                temp.imgUpvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_upvote));
                temp.txtLike.setTextColor(context.getResources().getColor(R.color.darkText));
                temp.txtLikeCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }
            if (reactions.containsKey("dislike")) {
                temp.imgDownvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_downvote_filled));
                temp.txtLike.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                temp.txtLikeCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                temp.imgDownvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_downvote));
                temp.txtLike.setTextColor(context.getResources().getColor(reactions.containsKey("like") ? R.color.colorPrimary : R.color.darkText));
                temp.txtLikeCount.setTextColor(context.getResources().getColor(reactions.containsKey("like") ? R.color.colorPrimary : R.color.darkText));
            }
            int commentCount = post.getReactionCount("reply");
            if(commentCount > 0) {
                temp.txtCommentCount.setText(Integer.toString(commentCount));
                temp.txtCommentCount.setVisibility(View.VISIBLE);
            }
            else {
                temp.txtCommentCount.setVisibility(View.GONE);
            }
            if (reactions.containsKey("reply")) {
                temp.imgComment.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_chat_primary_24dp));
                temp.txtComment.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                temp.txtCommentCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                temp.imgComment.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_chat_grey_24dp));
                temp.txtComment.setTextColor(context.getResources().getColor(R.color.darkText));
                temp.txtCommentCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }
            int shareCount = post.getReactionCount("share");
            if(shareCount > 0) {
                temp.txtShareCount.setText(Integer.toString(shareCount));
                temp.txtShareCount.setVisibility(View.VISIBLE);
            }
            else {
                temp.txtShareCount.setVisibility(View.GONE);
            }
            if (reactions.containsKey("share")) {
                temp.imgShare.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_share_primary_24));
                temp.txtShare.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                temp.txtShareCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                temp.imgShare.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_share_grey_24));
                temp.txtShare.setTextColor(context.getResources().getColor(R.color.darkText));
                temp.txtShareCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }
        } else if (holder instanceof SearchRecyclerAdapter.YTEmbedFeedViewHolder) {
            // YouTube branch, the last one. Only the reaction bar changes; the thumbnail loaded in
            // onBind is left alone.
            SearchRecyclerAdapter.YTEmbedFeedViewHolder temp = (SearchRecyclerAdapter.YTEmbedFeedViewHolder) holder;
            Post post = searchItemList.get(position).getPost();
            String postId = post.getId();
            int likes = post.getReactionCount("like");
            int dislikes = post.getReactionCount("dislike");
            Log.d("calladex/fhchat", "setMetaData: "+postId+" "+likes+" "+dislikes);
            int likesCount = likes - dislikes;
            if(likesCount != 0) {
                temp.txtLikeCount.setText(Integer.toString(likesCount));
                temp.txtLikeCount.setVisibility(View.VISIBLE);
            }
            else {
                temp.txtLikeCount.setVisibility(View.INVISIBLE);
            }
            // If current user has reacted to this post
            HashMap<String, PostReaction> reactions;
            if(userReactions.containsKey(postId)) {
                reactions = userReactions.get(postId);
            } else {
                reactions = new HashMap<String, PostReaction>();
            }
            if (reactions.containsKey("like")) {
                temp.imgUpvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_upvote_filled));
                temp.txtLike.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                temp.txtLikeCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                temp.imgUpvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_upvote));
                temp.txtLike.setTextColor(context.getResources().getColor(R.color.darkText));
                temp.txtLikeCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }
            if (reactions.containsKey("dislike")) {
                temp.imgDownvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_downvote_filled));
                temp.txtLike.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                temp.txtLikeCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                temp.imgDownvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_downvote));
                temp.txtLike.setTextColor(context.getResources().getColor(reactions.containsKey("like") ? R.color.colorPrimary : R.color.darkText));
                temp.txtLikeCount.setTextColor(context.getResources().getColor(reactions.containsKey("like") ? R.color.colorPrimary : R.color.darkText));
            }
            int commentCount = post.getReactionCount("reply");
            if(commentCount > 0) {
                temp.txtCommentCount.setText(Integer.toString(commentCount));
                temp.txtCommentCount.setVisibility(View.VISIBLE);
            }
            else {
                temp.txtCommentCount.setVisibility(View.GONE);
            }
            if (reactions.containsKey("reply")) {
                temp.imgComment.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_chat_primary_24dp));
                temp.txtComment.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                temp.txtCommentCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                temp.imgComment.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_chat_grey_24dp));
                temp.txtComment.setTextColor(context.getResources().getColor(R.color.darkText));
                temp.txtCommentCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }
            int shareCount = post.getReactionCount("share");
            if(shareCount > 0) {
                temp.txtShareCount.setText(Integer.toString(shareCount));
                temp.txtShareCount.setVisibility(View.VISIBLE);
            }
            else {
                temp.txtShareCount.setVisibility(View.GONE);
            }
            if (reactions.containsKey("share")) {
                temp.imgShare.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_share_primary_24));
                temp.txtShare.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                temp.txtShareCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                temp.imgShare.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_share_grey_24));
                temp.txtShare.setTextColor(context.getResources().getColor(R.color.darkText));
                temp.txtShareCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }
        }
    }

    /**
     * Row offering to create a topic from the raw query. The whole text view is the tap target.
     */
    public static class SearchCreateTagViewHolder extends RecyclerView.ViewHolder{
        private ConstraintLayout baseCard;
        private TextView createTagText;

        public SearchCreateTagViewHolder(View itemView) {
            super(itemView);
            createTagText = itemView.findViewById(R.id.feed_create_tag_txt);
        }

        public void onBind(String query, SearchItemClickListener listener){
            // Index 19 is the length of the fixed prefix "Create a new topic ", so both spans
            // start right at the query. For the query "java" the text is 24 characters, and the
            // spans cover 19 to 24, "java " including the trailing space. If the prefix wording
            // changes, both 19s must change with it. A null query is rendered as the word null.
            SpannableString tagText = new SpannableString("Create a new topic " + query + " ");
            // Bold and colour everything after the fixed prefix
            tagText.setSpan(new StyleSpan(Typeface.BOLD), 19, tagText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tagText.setSpan(new ForegroundColorSpan(itemView.getContext().getResources().getColor(R.color.colorPrimary)), 19, tagText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            createTagText.setText(tagText);

            createTagText.setOnClickListener(view -> {
                // The plain query string is passed back, not the styled text shown on screen.
                listener.onCreateTagClicked(query);
            });
        }
    }

    /**
     * Row showing the tags of a search result as clickable chips under a fixed heading.
     */
    public static class SearchTagViewHolder extends RecyclerView.ViewHolder{
        private ConstraintLayout baseCard;
        private TextView mHeading;
        private ChipGroup mChipGrp;

        public SearchTagViewHolder(View itemView) {
            super(itemView);
            baseCard = itemView.findViewById(R.id.search_chip_base_card);
            mHeading = itemView.findViewById(R.id.search_chip_heading);
            mChipGrp = itemView.findViewById(R.id.search_chip_grp);
        }

        /**
         * A null or empty list hides the whole card, so the row takes no space. Chips are rebuilt
         * on every bind, and removeAllViews comes first so a recycled row does not pile up chips
         * from earlier binds.
         */
        public void onBind(List<Tag> tags, Activity activity, SearchItemClickListener listener){
            mHeading.setText("Tags");
            if(tags != null && tags.size() > 0) {
                baseCard.setVisibility(View.VISIBLE);

                mChipGrp.removeAllViews();
                for (Tag tag : tags) {
                    // Inflated with a null parent, so the chip takes its layout params from the
                    // ChipGroup when it is added. The layout's root must be a Chip, or the cast
                    // throws ClassCastException.
                    Chip chip = (Chip) activity.getLayoutInflater().inflate(R.layout.home_feed_chips, null, false);
                    chip.setText(tag.getTitle());
                    chip.setGravity(Gravity.CENTER);
                    mChipGrp.addView(chip);
                    // The lambda captures the Tag of its own iteration, so each chip reports its
                    // own tag.
                    chip.setOnClickListener(v -> {
                        listener.onChipClicked(tag);
                    });
                }
            } else {
                baseCard.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Row hosting a horizontal nested RecyclerView of communities, with a heading and an optional
     * see-all link.
     */
    public static class TownViewHolder extends RecyclerView.ViewHolder {
        private ConstraintLayout baseCard;
        private TextView mItemHeading;
        private RecyclerView mItemRv;
        private TextView mSeeAll;

        public TownViewHolder(View itemView) {
            super(itemView);
            baseCard = itemView.findViewById(R.id.item_town_base_card);
            mItemHeading = itemView.findViewById(R.id.item_heading);
            mItemRv = itemView.findViewById(R.id.item_rv);
            mSeeAll = itemView.findViewById(R.id.item_see_all);
        }

        /**
         * Builds a new layout manager and TownRecyclerAdapter on every bind instead of updating
         * existing ones, then attaches the pool passed in by the outer adapter. A null or empty
         * list hides the card.
         */
        public void onBind(List<Community> communityList, RecyclerView.RecycledViewPool viewPool, SearchItemClickListener listener, int position, boolean shouldShowSeeAll){
            if(communityList != null && communityList.size() > 0) {
                baseCard.setVisibility(View.VISIBLE);
                mItemHeading.setText("Towns");
                LinearLayoutManager manager = new LinearLayoutManager(itemView.getContext(), RecyclerView.HORIZONTAL, false);
                // Tells the nested list how many items to prefetch when the outer list brings it
                // on screen. With 6 communities, all 6 are prefetched.
                manager.setInitialPrefetchItemCount(communityList.size());

                TownRecyclerAdapter trendingTownRvAdapter = new TownRecyclerAdapter(communityList, null, null, null, listener);
                mItemRv.setLayoutManager(manager);
                mItemRv.setAdapter(trendingTownRvAdapter);
                mItemRv.setRecycledViewPool(viewPool);
                if(shouldShowSeeAll) {
                    mSeeAll.setVisibility(View.VISIBLE);
                } else {
                    mSeeAll.setVisibility(View.GONE);
                }
                // The see-all tap is wired even when the link is hidden. A GONE view receives no
                // taps, so the handler only fires when shouldShowSeeAll was true.
                mSeeAll.setOnClickListener(view -> listener.onSeeAllClicked());
            } else {
                baseCard.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Post card with one photo below the text. Its public view fields are read by setMetaData in
     * the adapter, so renaming them means changing both places.
     */
    public static class ImageFeedViewHolder extends RecyclerView.ViewHolder{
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
        private ConstraintLayout mainContainer;
        private ChipGroup chipGroup;

        private ImageView mMediaImage;

        public ImageFeedViewHolder(View itemView) {
            super(itemView);
            mainContainer = itemView.findViewById(R.id.feed_item_base_card);
            imgUserPic = itemView.findViewById(R.id.feed_user_img);
            txtUserName = itemView.findViewById(R.id.feed_user_name);
            txtPostTime = itemView.findViewById(R.id.feed_post_time);
            txtPostText = itemView.findViewById(R.id.feed_post_txt);
            imgUpvote = itemView.findViewById(R.id.feed_img_upvote);
            imgDownvote = itemView.findViewById(R.id.feed_img_downvote);
            txtLike = itemView.findViewById(R.id.feed_txt_like);
            txtLikeCount = itemView.findViewById(R.id.feed_like_count);
            imgComment = itemView.findViewById(R.id.feed_comment_img);
            txtComment = itemView.findViewById(R.id.feed_comment_txt);
            txtCommentCount = itemView.findViewById(R.id.feed_comment_count);
            imgShare = itemView.findViewById(R.id.feed_share_img);
            txtShare = itemView.findViewById(R.id.feed_share_txt);
            txtShareCount = itemView.findViewById(R.id.feed_share_count);
            btnOptions = itemView.findViewById(R.id.feed_option_btn);
            chipGroup = itemView.findViewById(R.id.feed_txt_chip_grp);
            mMediaImage = itemView.findViewById(R.id.feed_media_image);
        }

        /**
         * Fills the author, relative time, text, photo and tag chips, then sends every tap to the
         * listener with this item and its bind-time position. The position is not re-read at tap
         * time, so after a list change without a rebind, a tap reports the old position.
         */
        public void onBind(SearchItem homeFeed , User user, Activity activity, SearchItemClickListener listener, int position){
            Post post = homeFeed.getPost();
            // Name of the user who posted
            txtUserName.setText(post.getUser().getName());
            // The author picture loads asynchronously and is cropped to a circle. Glide cancels
            // any earlier request on the same ImageView when a recycled holder is bound again.
            Glide.with(itemView.getContext()).load(post.getUser().getProfilePicUri()).apply(RequestOptions.circleCropTransform()).into(imgUserPic);

            // Time of post
            txtPostTime.setText(DateUtils.getTimeAgo2(post.getCreatedAt()));

            // Text of the post
            txtPostText.setContent(post.getPostText());

            MediaObject mediaObject = post.getMediaObject();
            // The photo is shown only for "photo" media. When the view is a RoundedImageView, its
            // corners are rounded with the same dimension resource for all four.
            if(mediaObject != null && mediaObject.getMediaType().equals("photo")){
                this.mMediaImage.setVisibility(View.VISIBLE);
                Glide.with(itemView.getContext()).load(mediaObject.getMediaImageUri()).into(this.mMediaImage);
                if(this.mMediaImage instanceof RoundedImageView) {
                    ((RoundedImageView) this.mMediaImage).setCorners(
                            R.dimen.image_rounded_corner,
                            R.dimen.image_rounded_corner,
                            R.dimen.image_rounded_corner,
                            R.dimen.image_rounded_corner
                    );
                }
            }

            // Chip Group (List of tags)
            chipGroup.removeAllViews();
            // Chip ids are the tag indexes 0 to n-1, unique within this group. The index is copied
            // to tempI because a lambda may only capture effectively final locals, and the tap
            // looks the tag up again in post.getTags() at tap time. post.getTags() must not be
            // null.
            for(int i = 0; i < post.getTags().size(); i++){
                Chip chip = (Chip) activity.getLayoutInflater().inflate(R.layout.home_feed_chips, null, false);
                chip.setText(post.getTags().get(i).getTitle());
                chip.setId(i);
                chip.setGravity(Gravity.CENTER);

                chipGroup.addView(chip);
                int tempI = i;
                chip.setOnClickListener(v -> {
                    listener.onTagClicked(homeFeed, post.getTags().get(tempI), position);
                });
            }
            chipGroup.invalidate();

            // The options button, the post text and the card body each get their own handler. Text
            // and body both lead to onPostClicked.
            btnOptions.setOnClickListener(v -> listener.onOptionsClicked(homeFeed, position));
            txtPostText.setOnClickListener(v -> listener.onPostClicked(homeFeed, position));
            imgUpvote.setOnClickListener(v -> listener.onLikeClicked(homeFeed, position));
            imgDownvote.setOnClickListener(v -> listener.onDislikeClicked(homeFeed, position));
            txtShareCount.setOnClickListener(v -> listener.onShareClicked(homeFeed, position));
            imgShare.setOnClickListener(v -> listener.onShareClicked(homeFeed, position));
            txtCommentCount.setOnClickListener(v -> listener.onCommentClicked(homeFeed, position));
            imgComment.setOnClickListener(v -> listener.onCommentClicked(homeFeed, position));
            mainContainer.setOnClickListener(v -> listener.onPostClicked(homeFeed, position));
            // A tap on the photo goes to onMediaImageClicked, not onPostClicked, so the photo
            // needs its own handler even though it sits inside the card.
            mMediaImage.setOnClickListener(v -> listener.onMediaImageClicked(homeFeed, position));
            imgUserPic.setOnClickListener(v -> listener.onProfileClicked(homeFeed, position));
        }
    }

    /**
     * Post card that is also a Toro player. The Toro Container calls initialize, play, pause and
     * release as the card scrolls, and this holder passes those calls to a LoopingPlayerHelper
     * built lazily for the URI stored during onBind.
     */
    public static class VideoFeedViewHolder extends RecyclerView.ViewHolder implements ToroPlayer {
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
        private ConstraintLayout mainContainer;
        private ChipGroup chipGroup;

        /**
         * Public because the Toro container reaches the player through getPlayerView, which
         * returns this view.
         */
        public PlayerView mVideoPlayerView;
        /**
         * Written by the adapter's onBindViewHolder, which sets its aspect ratio from the video's
         * metadata.
         */
        private AspectRatioFrameLayout aspectRatioFrameLayout;
        /**
         * Created on the first initialize and dropped on release; null means no player is attached
         * to this card.
         */
        LoopingPlayerHelper helper;
        /**
         * Set by bind() during onBind, and read only when a new helper is created.
         */
        Uri mediaUri;
        private ImageView mZoomBtn;

        public VideoFeedViewHolder(View itemView) {
            super(itemView);
            mainContainer = itemView.findViewById(R.id.feed_item_base_card);
            imgUserPic = itemView.findViewById(R.id.feed_user_img);
            txtUserName = itemView.findViewById(R.id.feed_user_name);
            txtPostTime = itemView.findViewById(R.id.feed_post_time);
            txtPostText = itemView.findViewById(R.id.feed_post_txt);
            imgUpvote = itemView.findViewById(R.id.feed_img_upvote);
            imgDownvote = itemView.findViewById(R.id.feed_img_downvote);
            txtLike = itemView.findViewById(R.id.feed_txt_like);
            txtLikeCount = itemView.findViewById(R.id.feed_like_count);
            imgComment = itemView.findViewById(R.id.feed_comment_img);
            txtComment = itemView.findViewById(R.id.feed_comment_txt);
            txtCommentCount = itemView.findViewById(R.id.feed_comment_count);
            imgShare = itemView.findViewById(R.id.feed_share_img);
            txtShare = itemView.findViewById(R.id.feed_share_txt);
            txtShareCount = itemView.findViewById(R.id.feed_share_count);
            btnOptions = itemView.findViewById(R.id.feed_option_btn);
            chipGroup = itemView.findViewById(R.id.feed_txt_chip_grp);
            mVideoPlayerView = itemView.findViewById(R.id.feed_video_player);
            // Fit mode scales the video inside the view while keeping its proportions, which
            // matches the frame ratio set in onBindViewHolder.
            mVideoPlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
            aspectRatioFrameLayout = itemView.findViewById(R.id.feed_video_aspect_ratio_frame);
            // The zoom button is looked up inside the player view, so it must exist in the
            // player's controller layout; otherwise mZoomBtn is null and onBind throws when wiring
            // it.
            mZoomBtn = mVideoPlayerView.findViewById(R.id.exo_zoom_btn);
        }

        /**
         * Unlike the image card, nothing is loaded here. Only the video URI is stored through
         * bind(), and playback starts when the Toro container decides to initialize and play this
         * holder.
         */
        public void onBind(SearchItem homeFeed , User user, Activity activity, SearchItemClickListener listener, int position){
            Post post = homeFeed.getPost();
            // Name of the user who posted
            txtUserName.setText(post.getUser().getName());
            Glide.with(itemView.getContext()).load(post.getUser().getProfilePicUri()).apply(RequestOptions.circleCropTransform()).into(imgUserPic);

            // Time of post
            txtPostTime.setText(DateUtils.getTimeAgo2(post.getCreatedAt()));

            // Text of the post
            txtPostText.setContent(post.getPostText());

            // Chip Group (List of tags)
            chipGroup.removeAllViews();
            // Same chip rebuild as the other cards: old chips are removed, one chip is added per
            // tag, and each tap reports the tag at its index.
            for(int i = 0; i < post.getTags().size(); i++){
                Chip chip = (Chip) activity.getLayoutInflater().inflate(R.layout.home_feed_chips, null, false);
                chip.setText(post.getTags().get(i).getTitle());
                chip.setId(i);
                chip.setGravity(Gravity.CENTER);

                chipGroup.addView(chip);
                int tempId = i;
                chip.setOnClickListener(v -> {
                    listener.onTagClicked(homeFeed, post.getTags().get(tempId), position);
                });
            }
            chipGroup.invalidate();

            MediaObject mediaObject = post.getMediaObject();
            // Only "video" media updates the stored URI.
            if(mediaObject != null && mediaObject.getMediaType().equals("video")){
                this.bind(mediaObject.getMediaLink());
            }

            btnOptions.setOnClickListener(v -> listener.onOptionsClicked(homeFeed, position));
            txtPostText.setOnClickListener(v -> listener.onPostClicked(homeFeed, position));
            imgUpvote.setOnClickListener(v -> listener.onLikeClicked(homeFeed, position));
            imgDownvote.setOnClickListener(v -> listener.onDislikeClicked(homeFeed, position));
            txtShareCount.setOnClickListener(v -> listener.onShareClicked(homeFeed, position));
            imgShare.setOnClickListener(v -> listener.onShareClicked(homeFeed, position));
            txtCommentCount.setOnClickListener(v -> listener.onCommentClicked(homeFeed, position));
            imgComment.setOnClickListener(v -> listener.onCommentClicked(homeFeed, position));
            mainContainer.setOnClickListener(v -> listener.onPostClicked(homeFeed, position));
            // The zoom button inside the player controls has its own callback, separate from the
            // card tap.
            mZoomBtn.setOnClickListener(v -> listener.onVideoZoomClicked(homeFeed, position));
            imgUserPic.setOnClickListener(v -> listener.onProfileClicked(homeFeed, position));
        }

        @NonNull
        @Override
        public View getPlayerView() {
            return mVideoPlayerView;
        }

        @NonNull
        @Override
        public PlaybackInfo getCurrentPlaybackInfo() {
            // Without a helper, a new default PlaybackInfo is returned, so a holder that was never
            // initialized or was released reports default playback state.
            return helper != null ? helper.getLatestPlaybackInfo() : new PlaybackInfo();
        }

        @Override
        public void initialize(@NonNull Container container, @NonNull PlaybackInfo playbackInfo) {
            Log.d("calladex/fhchat", "initialize: video initialized");
            if (helper == null) helper = new LoopingPlayerHelper(this, mediaUri);
            helper.initialize(container, playbackInfo);
            helper.addPlayerEventListener(new EventListener() {
                @Override
                public void onFirstFrameRendered() {
                }

                @Override
                public void onPlaying() {
                }

                @Override
                public void onBuffering() {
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
            if(helper != null) {
                helper.play();
                mVideoPlayerView.getPlayer().setPlayWhenReady(false);
            }
        }

        @Override
        public void pause() {
            // Does nothing before initialize or after release.
            if (helper != null) helper.pause();
        }

        @Override
        public boolean isPlaying() {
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
            return ToroUtil.visibleAreaOffset(this, itemView.getParent()) >= 0.85;
        }

        @Override
        public int getPlayerOrder() {
            return getAdapterPosition();
        }

        @Override
        public String toString() {
            return "ExoPlayer{" + hashCode() + " " + getAdapterPosition() + "}";
        }

        /**
         * Uri.parse does not check the string, so a malformed URL shows up only when the helper
         * tries to load it.
         */
        void bind(String videoURL) {
            this.mediaUri = Uri.parse(videoURL);
        }
    }

    /**
     * Post card with an inline audio control. The play button's behaviour is wired by the adapter
     * in onBindViewHolder rather than here, because it needs the shared status map and the
     * context.
     */
    public static class AudioFeedViewHolder extends RecyclerView.ViewHolder{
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
        private ConstraintLayout mainContainer;
        private ChipGroup chipGroup;
        public ConstraintLayout mAudioContainer;
        /**
         * Public so the adapter can set the play or pause icon and the tap handler from outside
         * the holder.
         */
        public ImageButton mAudioPlayBtn;
        public SeekBar mAudioSeek;

        public AudioFeedViewHolder(View itemView) {
            super(itemView);
            mainContainer = itemView.findViewById(R.id.feed_item_base_card);
            imgUserPic = itemView.findViewById(R.id.feed_user_img);
            txtUserName = itemView.findViewById(R.id.feed_user_name);
            txtPostTime = itemView.findViewById(R.id.feed_post_time);
            txtPostText = itemView.findViewById(R.id.feed_post_txt);
            imgUpvote = itemView.findViewById(R.id.feed_img_upvote);
            imgDownvote = itemView.findViewById(R.id.feed_img_downvote);
            txtLike = itemView.findViewById(R.id.feed_txt_like);
            txtLikeCount = itemView.findViewById(R.id.feed_like_count);
            imgComment = itemView.findViewById(R.id.feed_comment_img);
            txtComment = itemView.findViewById(R.id.feed_comment_txt);
            txtCommentCount = itemView.findViewById(R.id.feed_comment_count);
            imgShare = itemView.findViewById(R.id.feed_share_img);
            txtShare = itemView.findViewById(R.id.feed_share_txt);
            txtShareCount = itemView.findViewById(R.id.feed_share_count);
            btnOptions = itemView.findViewById(R.id.feed_option_btn);
            chipGroup = itemView.findViewById(R.id.feed_txt_chip_grp);
            mAudioContainer = itemView.findViewById(R.id.feed_audio_container);
            mAudioPlayBtn = itemView.findViewById(R.id.feed_audio_play_btn);
            mAudioSeek = itemView.findViewById(R.id.feed_audio_seek_bar);
            // Swallow touches so the user cannot drag the seek bar
            mAudioSeek.setOnTouchListener((v, event) -> {
                return true;
            });
            // Only changes flagged fromUser move the shared player, so setting progress from code
            // does not cause a seek.
            mAudioSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                    if(fromUser) {
                        MediaPlayerUtils.applySeekBarValue(i);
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
         * Fills the same header, text, chips and tap targets as the other cards. The audio button,
         * seek bar and audio container get no handlers here.
         */
        public void onBind(SearchItem homeFeed , User user, Activity activity, SearchItemClickListener listener, int position){
            Post post = homeFeed.getPost();
            // Name of the user who posted
            txtUserName.setText(post.getUser().getName());
            Glide.with(itemView.getContext()).load(post.getUser().getProfilePicUri()).apply(RequestOptions.circleCropTransform()).into(imgUserPic);

            // Time of post
            txtPostTime.setText(DateUtils.getTimeAgo2(post.getCreatedAt()));

            // Text of the post
            txtPostText.setContent(post.getPostText());

            // Chip Group (List of tags)
            chipGroup.removeAllViews();
            for(int i = 0; i < post.getTags().size(); i++){
                Chip chip = (Chip) activity.getLayoutInflater().inflate(R.layout.home_feed_chips, null, false);
                chip.setText(post.getTags().get(i).getTitle());
                chip.setId(i);
                chip.setGravity(Gravity.CENTER);

                chipGroup.addView(chip);
                int tempId = i;
                chip.setOnClickListener(v -> {
                    listener.onTagClicked(homeFeed, post.getTags().get(tempId), position);
                });
            }
            chipGroup.invalidate();

            btnOptions.setOnClickListener(v -> listener.onOptionsClicked(homeFeed, position));
            txtPostText.setOnClickListener(v -> listener.onPostClicked(homeFeed, position));
            imgUpvote.setOnClickListener(v -> listener.onLikeClicked(homeFeed, position));
            imgDownvote.setOnClickListener(v -> listener.onDislikeClicked(homeFeed, position));
            txtShareCount.setOnClickListener(v -> listener.onShareClicked(homeFeed, position));
            imgShare.setOnClickListener(v -> listener.onShareClicked(homeFeed, position));
            txtCommentCount.setOnClickListener(v -> listener.onCommentClicked(homeFeed, position));
            imgComment.setOnClickListener(v -> listener.onCommentClicked(homeFeed, position));
            mainContainer.setOnClickListener(v -> listener.onPostClicked(homeFeed, position));
            imgUserPic.setOnClickListener(v -> listener.onProfileClicked(homeFeed, position));
        }
    }

    /**
     * Post card with a document block that has its own tap target besides the usual post actions.
     */
    public static class DocumentFeedViewHolder extends RecyclerView.ViewHolder{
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
        private ConstraintLayout mainContainer;
        private ChipGroup chipGroup;
        public ConstraintLayout mDocumentContainer;
        public ImageView mFileIcon;
        public TextView mFileName;

        public DocumentFeedViewHolder(View itemView) {
            super(itemView);
            mainContainer = itemView.findViewById(R.id.feed_item_base_card);
            imgUserPic = itemView.findViewById(R.id.feed_user_img);
            txtUserName = itemView.findViewById(R.id.feed_user_name);
            txtPostTime = itemView.findViewById(R.id.feed_post_time);
            txtPostText = itemView.findViewById(R.id.feed_post_txt);
            imgUpvote = itemView.findViewById(R.id.feed_img_upvote);
            imgDownvote = itemView.findViewById(R.id.feed_img_downvote);
            txtLike = itemView.findViewById(R.id.feed_txt_like);
            txtLikeCount = itemView.findViewById(R.id.feed_like_count);
            imgComment = itemView.findViewById(R.id.feed_comment_img);
            txtComment = itemView.findViewById(R.id.feed_comment_txt);
            txtCommentCount = itemView.findViewById(R.id.feed_comment_count);
            imgShare = itemView.findViewById(R.id.feed_share_img);
            txtShare = itemView.findViewById(R.id.feed_share_txt);
            txtShareCount = itemView.findViewById(R.id.feed_share_count);
            btnOptions = itemView.findViewById(R.id.feed_option_btn);
            chipGroup = itemView.findViewById(R.id.feed_txt_chip_grp);
            mDocumentContainer = itemView.findViewById(R.id.feed_document_container);
            mFileIcon = itemView.findViewById(R.id.feed_document_icon);
            mFileName = itemView.findViewById(R.id.feed_document_name);
        }

        /**
         * A tap on the document block goes to onDocumentClicked, while a tap elsewhere on the card
         * goes to onPostClicked.
         */
        public void onBind(SearchItem homeFeed , User user, Activity activity, SearchItemClickListener listener, int position){
            Post post = homeFeed.getPost();
            // Name of the user who posted
            txtUserName.setText(post.getUser().getName());
            Glide.with(itemView.getContext()).load(post.getUser().getProfilePicUri()).apply(RequestOptions.circleCropTransform()).into(imgUserPic);

            // Time of post
            txtPostTime.setText(DateUtils.getTimeAgo2(post.getCreatedAt()));

            // Text of the post
            txtPostText.setContent(post.getPostText());

            // Chip Group (List of tags)
            chipGroup.removeAllViews();
            for(int i = 0; i < post.getTags().size(); i++){
                Chip chip = (Chip) activity.getLayoutInflater().inflate(R.layout.home_feed_chips, null, false);
                chip.setText(post.getTags().get(i).getTitle());
                chip.setId(i);
                chip.setGravity(Gravity.CENTER);

                chipGroup.addView(chip);
                int tempId = i;
                chip.setOnClickListener(v -> {
                    listener.onTagClicked(homeFeed, post.getTags().get(tempId), position);
                });
            }
            chipGroup.invalidate();

            btnOptions.setOnClickListener(v -> listener.onOptionsClicked(homeFeed, position));
            txtPostText.setOnClickListener(v -> listener.onPostClicked(homeFeed, position));
            imgUpvote.setOnClickListener(v -> listener.onLikeClicked(homeFeed, position));
            imgDownvote.setOnClickListener(v -> listener.onDislikeClicked(homeFeed, position));
            txtShareCount.setOnClickListener(v -> listener.onShareClicked(homeFeed, position));
            imgShare.setOnClickListener(v -> listener.onShareClicked(homeFeed, position));
            txtCommentCount.setOnClickListener(v -> listener.onCommentClicked(homeFeed, position));
            imgComment.setOnClickListener(v -> listener.onCommentClicked(homeFeed, position));
            mainContainer.setOnClickListener(v -> listener.onPostClicked(homeFeed, position));
            imgUserPic.setOnClickListener(v -> listener.onProfileClicked(homeFeed, position));
            mDocumentContainer.setOnClickListener(v -> listener.onDocumentClicked(homeFeed, position));
        }
    }

    /**
     * Post card with an Open Graph preview of a shared link. It remembers the last item bound so a
     * delayed callback can tell whether the holder still shows that item.
     */
    public static class LinkFeedViewHolder extends RecyclerView.ViewHolder{
        /**
         * The item from the latest onBind. The logo fallback compares against it by identity
         * before touching the preview image.
         */
        private SearchItem boundFeed;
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
        private ConstraintLayout mainContainer;
        private ChipGroup chipGroup;
        private ConstraintLayout mLinkContainer;
        private TextView mMediaPreviewTitle;
        private TextView mMediaPreviewSubtitle;
        private TextView mMediaLink;
        private RoundedImageView mMediaPreviewImage;

        public LinkFeedViewHolder(View itemView) {
            super(itemView);
            mainContainer = itemView.findViewById(R.id.feed_item_base_card);
            imgUserPic = itemView.findViewById(R.id.feed_user_img);
            txtUserName = itemView.findViewById(R.id.feed_user_name);
            txtPostTime = itemView.findViewById(R.id.feed_post_time);
            txtPostText = itemView.findViewById(R.id.feed_post_txt);
            imgUpvote = itemView.findViewById(R.id.feed_img_upvote);
            imgDownvote = itemView.findViewById(R.id.feed_img_downvote);
            txtLike = itemView.findViewById(R.id.feed_txt_like);
            txtLikeCount = itemView.findViewById(R.id.feed_like_count);
            imgComment = itemView.findViewById(R.id.feed_comment_img);
            txtComment = itemView.findViewById(R.id.feed_comment_txt);
            txtCommentCount = itemView.findViewById(R.id.feed_comment_count);
            imgShare = itemView.findViewById(R.id.feed_share_img);
            txtShare = itemView.findViewById(R.id.feed_share_txt);
            txtShareCount = itemView.findViewById(R.id.feed_share_count);
            btnOptions = itemView.findViewById(R.id.feed_option_btn);
            chipGroup = itemView.findViewById(R.id.feed_txt_chip_grp);
            mLinkContainer = itemView.findViewById(R.id.feed_link_container);
            mMediaPreviewTitle = itemView.findViewById(R.id.feed_media_preview_title);
            mMediaPreviewSubtitle = itemView.findViewById(R.id.feed_media_preview_subtitle);
            mMediaLink = itemView.findViewById(R.id.feed_media_preview_link);
            mMediaPreviewImage = itemView.findViewById(R.id.feed_media_preview_image);
        }

        public void onBind(SearchItem homeFeed , User user, Activity activity, SearchItemClickListener listener, int position){
            // Set before the preview image load starts, because that load's failure callback
            // compares against it.
            boundFeed = homeFeed;
            Post post = homeFeed.getPost();
            // Name of the user who posted
            txtUserName.setText(post.getUser().getName());
            Glide.with(itemView.getContext()).load(post.getUser().getProfilePicUri()).apply(RequestOptions.circleCropTransform()).into(imgUserPic);

            // Time of post
            txtPostTime.setText(DateUtils.getTimeAgo2(post.getCreatedAt()));

            // Text of the post
            txtPostText.setContent(post.getPostText());

            // Link preview built from the Open Graph data (non-YouTube links only)
            MediaObject mediaObject = post.getMediaObject();
            if(mediaObject != null && mediaObject.getMediaType().equals("link")){
                // The preview is drawn only for links without a YouTube id (an id containing
                // "error"), matching the routing in getItemViewType, so YouTube links never reach
                // this holder in practice.
                String mediaLink = mediaObject.getMediaLink(mediaObject.getLink());
                String ytID = AppUtils.getIdFromYTLink(mediaLink);
                if(ytID.contains("error")){
                    // All three Open Graph values must be non-null, because their lengths are read
                    // directly. An empty title or description hides that view.
                    String title = mediaObject.getOgData("title");
                    String description = mediaObject.getOgData("description");
                    String imageUrl = mediaObject.getOgData("image");

                    if(title.length() > 0){
                        mMediaPreviewTitle.setVisibility(View.VISIBLE);
                    } else {
                        mMediaPreviewTitle.setVisibility(View.GONE);
                    }

                    if(description.length() > 0){
                        mMediaPreviewSubtitle.setVisibility(View.VISIBLE);
                    } else {
                        mMediaPreviewSubtitle.setVisibility(View.GONE);
                    }

                    // The raw link text is shown below the preview only when the link is
                    // non-empty.
                    if(mediaObject.getLink().length() > 0){
                        mMediaLink.setVisibility(View.VISIBLE);
                    } else {
                        mMediaLink.setVisibility(View.GONE);
                    }

                    mMediaPreviewTitle.setText(title);
                    mMediaPreviewSubtitle.setText(description);
                    mMediaLink.setText(mediaObject.getLink());
                    // The preview image is made visible on every bind, which undoes a GONE left by
                    // an earlier failed fallback on this recycled holder.
                    mMediaPreviewImage.setVisibility(View.VISIBLE);

                    // If the Open Graph image fails to load, the listener falls back to a logo
                    // looked up by the link's domain.
                    Glide.with(itemView.getContext()).load(imageUrl).listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            // Fall back to the site's logo when the preview image fails
                            try {
                                URI uri = new URI(mediaObject.getLink());
                                String domain = uri.getHost();
                                final String clearbitUrl = "https://logo.clearbit.com/" + (domain.startsWith("www.") ? domain.substring(4) : domain);
                                // new Handler() binds to the calling thread's Looper. The logo
                                // load runs 100 ms later, and only if this holder still shows the
                                // same item, so a holder recycled in the meantime does not get
                                // another post's logo.
                                Handler handler = new Handler();
                                handler.postDelayed(() -> {
                                    if (boundFeed == homeFeed)
                                        Glide.with(itemView.getContext()).load(clearbitUrl).into(mMediaPreviewImage);
                                }, 100);
                            } catch (Exception exp){
                                mMediaPreviewImage.setVisibility(View.GONE);
                                Log.e("calladex/fhchat", "Failed to parse URI for clearbit logo");
                            }
                            // Returning false lets Glide go on with its normal failure handling on
                            // the target.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            // Returning false lets Glide put the loaded drawable into the view
                            // itself.
                            return false;
                        }
                    }).into(mMediaPreviewImage);
                    // Corners are rounded with the same dimension resource on all four sides after
                    // the load request is queued.
                    if(mMediaPreviewImage instanceof RoundedImageView) {
                        mMediaPreviewImage.setCorners(
                                R.dimen.image_rounded_corner,
                                R.dimen.image_rounded_corner,
                                R.dimen.image_rounded_corner,
                                R.dimen.image_rounded_corner
                        );
                    }
                }
            }

            // Chip Group (List of tags)
            chipGroup.removeAllViews();
            // Chips are rebuilt after the preview, so a chip tap never reaches the link block's
            // handler.
            for(int i = 0; i < post.getTags().size(); i++){
                Chip chip = (Chip) activity.getLayoutInflater().inflate(R.layout.home_feed_chips, null, false);
                chip.setText(post.getTags().get(i).getTitle());
                chip.setId(i);
                chip.setGravity(Gravity.CENTER);

                chipGroup.addView(chip);
                int tempId = i;
                chip.setOnClickListener(v -> {
                    listener.onTagClicked(homeFeed, post.getTags().get(tempId), position);
                });
            }
            chipGroup.invalidate();

            btnOptions.setOnClickListener(v -> listener.onOptionsClicked(homeFeed, position));
            txtPostText.setOnClickListener(v -> listener.onPostClicked(homeFeed, position));
            imgUpvote.setOnClickListener(v -> listener.onLikeClicked(homeFeed, position));
            imgDownvote.setOnClickListener(v -> listener.onDislikeClicked(homeFeed, position));
            txtShareCount.setOnClickListener(v -> listener.onShareClicked(homeFeed, position));
            imgShare.setOnClickListener(v -> listener.onShareClicked(homeFeed, position));
            txtCommentCount.setOnClickListener(v -> listener.onCommentClicked(homeFeed, position));
            imgComment.setOnClickListener(v -> listener.onCommentClicked(homeFeed, position));
            mainContainer.setOnClickListener(v -> listener.onPostClicked(homeFeed, position));
            // A tap on the preview block goes to onPostLinkClicked, which is separate from a tap
            // on the card body.
            mLinkContainer.setOnClickListener(v -> listener.onPostLinkClicked(homeFeed, position));
        }
    }

    /**
     * Post card that shows a YouTube video as a static thumbnail and plays nothing inline. A tap
     * on the card goes to onPostClicked.
     */
    public static class YTEmbedFeedViewHolder extends RecyclerView.ViewHolder{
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
        private ConstraintLayout mainContainer;
        private ChipGroup chipGroup;

        public ImageView mYtThumbnail;
        public ImageView mYtIcon;

        public YTEmbedFeedViewHolder(View itemView) {
            super(itemView);
            mainContainer = itemView.findViewById(R.id.feed_item_base_card);
            imgUserPic = itemView.findViewById(R.id.feed_user_img);
            txtUserName = itemView.findViewById(R.id.feed_user_name);
            txtPostTime = itemView.findViewById(R.id.feed_post_time);
            txtPostText = itemView.findViewById(R.id.feed_post_txt);
            imgUpvote = itemView.findViewById(R.id.feed_img_upvote);
            imgDownvote = itemView.findViewById(R.id.feed_img_downvote);
            txtLike = itemView.findViewById(R.id.feed_txt_like);
            txtLikeCount = itemView.findViewById(R.id.feed_like_count);
            imgComment = itemView.findViewById(R.id.feed_comment_img);
            txtComment = itemView.findViewById(R.id.feed_comment_txt);
            txtCommentCount = itemView.findViewById(R.id.feed_comment_count);
            imgShare = itemView.findViewById(R.id.feed_share_img);
            txtShare = itemView.findViewById(R.id.feed_share_txt);
            txtShareCount = itemView.findViewById(R.id.feed_share_count);
            btnOptions = itemView.findViewById(R.id.feed_option_btn);
            chipGroup = itemView.findViewById(R.id.feed_txt_chip_grp);
            mYtThumbnail = itemView.findViewById(R.id.feed_yt_player_view2);
        }

        public void onBind(SearchItem homeFeed , User user, Activity activity, SearchItemClickListener listener, int position){
            Post post = homeFeed.getPost();
            // Name of the user who posted
            txtUserName.setText(post.getUser().getName());
            Glide.with(itemView.getContext()).load(post.getUser().getProfilePicUri()).apply(RequestOptions.circleCropTransform()).into(imgUserPic);

            // Time of post
            txtPostTime.setText(DateUtils.getTimeAgo2(post.getCreatedAt()));

            // Text of the post
            txtPostText.setContent(post.getPostText());

            MediaObject mediaObject = post.getMediaObject();
            // The thumbnail address is built from the id AppUtils extracts, and getItemViewType
            // sends only links with a usable id to this holder.
            if(mediaObject != null) {
                Log.d("calladex/fhchat", "onBind: YT Url " + mediaObject.getLink());

                String ytLink = mediaObject.getLink();
                String ytVideoID = AppUtils.getIdFromYTLink(ytLink);
                // Uses YouTube's public thumbnail path for that video id, so no API call or key is
                // involved.
                String ytThumbnailUri = "https://img.youtube.com/vi/" + ytVideoID + "/0.jpg";
                Glide.with(itemView.getContext()).load(ytThumbnailUri).into(mYtThumbnail);

                // Corners are rounded only when the layout supplies a RoundedImageView, with the
                // same dimension on every corner.
                if(mYtThumbnail instanceof RoundedImageView) {
                    ((RoundedImageView) mYtThumbnail).setCorners(
                            R.dimen.image_rounded_corner,
                            R.dimen.image_rounded_corner,
                            R.dimen.image_rounded_corner,
                            R.dimen.image_rounded_corner
                    );
                }
            }

            // Chip Group (List of tags)
            chipGroup.removeAllViews();
            // Tag chips are rebuilt on every bind, as in the other cards, so a recycled holder
            // shows only this post's tags.
            for(int i = 0; i < post.getTags().size(); i++){
                Chip chip = (Chip) activity.getLayoutInflater().inflate(R.layout.home_feed_chips, null, false);
                chip.setText(post.getTags().get(i).getTitle());
                chip.setId(i);
                chip.setGravity(Gravity.CENTER);

                chipGroup.addView(chip);
                int tempId = i;
                chip.setOnClickListener(v -> {
                    listener.onTagClicked(homeFeed, post.getTags().get(tempId), position);
                });
            }
            chipGroup.invalidate();

            btnOptions.setOnClickListener(v -> listener.onOptionsClicked(homeFeed, position));
            txtPostText.setOnClickListener(v -> listener.onPostClicked(homeFeed, position));
            imgUpvote.setOnClickListener(v -> listener.onLikeClicked(homeFeed, position));
            imgDownvote.setOnClickListener(v -> listener.onDislikeClicked(homeFeed, position));
            txtShareCount.setOnClickListener(v -> listener.onShareClicked(homeFeed, position));
            imgShare.setOnClickListener(v -> listener.onShareClicked(homeFeed, position));
            txtCommentCount.setOnClickListener(v -> listener.onCommentClicked(homeFeed, position));
            imgComment.setOnClickListener(v -> listener.onCommentClicked(homeFeed, position));
            mainContainer.setOnClickListener(v -> listener.onPostClicked(homeFeed, position));
        }
    }

    /**
     * Post card with only text and tags, used for posts without a media object.
     */
    public static class TextFeedViewHolder extends RecyclerView.ViewHolder{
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
        private ConstraintLayout mainContainer;
        private ChipGroup chipGroup;

        public TextFeedViewHolder(View itemView) {
            super(itemView);
            mainContainer = itemView.findViewById(R.id.feed_item_base_card);
            imgUserPic = itemView.findViewById(R.id.feed_user_img);
            txtUserName = itemView.findViewById(R.id.feed_user_name);
            txtPostTime = itemView.findViewById(R.id.feed_post_time);
            txtPostText = itemView.findViewById(R.id.feed_post_txt);
            imgUpvote = itemView.findViewById(R.id.feed_img_upvote);
            imgDownvote = itemView.findViewById(R.id.feed_img_downvote);
            txtLike = itemView.findViewById(R.id.feed_txt_like);
            txtLikeCount = itemView.findViewById(R.id.feed_like_count);
            imgComment = itemView.findViewById(R.id.feed_comment_img);
            txtComment = itemView.findViewById(R.id.feed_comment_txt);
            txtCommentCount = itemView.findViewById(R.id.feed_comment_count);
            imgShare = itemView.findViewById(R.id.feed_share_img);
            txtShare = itemView.findViewById(R.id.feed_share_txt);
            txtShareCount = itemView.findViewById(R.id.feed_share_count);
            btnOptions = itemView.findViewById(R.id.feed_option_btn);
            chipGroup = itemView.findViewById(R.id.feed_txt_chip_grp);
        }

        public void onBind(SearchItem homeFeed , User user, Activity activity, SearchItemClickListener listener, int position){
            Post post = homeFeed.getPost();
            // An item without a post returns early, and the holder keeps whatever content it
            // showed before.
            if(post == null){
                return;
            }
            // Name of the user who posted
            txtUserName.setText(post.getUser().getName());
            Glide.with(itemView.getContext()).load(post.getUser().getProfilePicUri()).apply(RequestOptions.circleCropTransform()).into(imgUserPic);

            // Time of post
            txtPostTime.setText(DateUtils.getTimeAgo2(post.getCreatedAt()));

            // Text of the post
            txtPostText.setContent(post.getPostText());

            // Chip Group (List of tags)
            chipGroup.removeAllViews();
            // Chip ids repeat the indexes used by every other card's group. That is safe because
            // ids only need to be unique within one ChipGroup.
            for(int i = 0; i < post.getTags().size(); i++){
                Chip chip = (Chip) activity.getLayoutInflater().inflate(R.layout.home_feed_chips, null, false);
                chip.setText(post.getTags().get(i).getTitle());
                chip.setId(i);
                chip.setGravity(Gravity.CENTER);

                chipGroup.addView(chip);
                int tempId = i;
                chip.setOnClickListener(v -> {
                    listener.onTagClicked(homeFeed, post.getTags().get(tempId), position);
                });
            }
            chipGroup.invalidate();

            btnOptions.setOnClickListener(v -> listener.onOptionsClicked(homeFeed, position));
            txtPostText.setOnClickListener(v -> listener.onPostClicked(homeFeed, position));
            imgUpvote.setOnClickListener(v -> listener.onLikeClicked(homeFeed, position));
            imgDownvote.setOnClickListener(v -> listener.onDislikeClicked(homeFeed, position));
            txtShareCount.setOnClickListener(v -> listener.onShareClicked(homeFeed, position));
            imgShare.setOnClickListener(v -> listener.onShareClicked(homeFeed, position));
            txtCommentCount.setOnClickListener(v -> listener.onCommentClicked(homeFeed, position));
            imgComment.setOnClickListener(v -> listener.onCommentClicked(homeFeed, position));
            mainContainer.setOnClickListener(v -> listener.onPostClicked(homeFeed, position));
            // The profile tap reports the whole item and position, not the author, so the listener
            // reads the user from the item's post.
            imgUserPic.setOnClickListener(v -> listener.onProfileClicked(homeFeed, position));
        }
    }

}
