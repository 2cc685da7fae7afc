/*
 * Turns a list of HomeFeed items into profile-feed rows: getItemViewType picks a FEED_TYPE id from
 * each item's type and its post's media type, onCreateViewHolder inflates the matching layout into
 * a nested holder, and onBindViewHolder fills it. Post rows get text, avatar, tag chips and clicks
 * from the holder's own onBind, then setMetaData paints counts and the user's reactions from
 * userReactions. Audio rows drive one shared player through MediaPlayerUtils and keep per-post
 * state in audioStatusList, while video rows implement ToroPlayer so a Toro Container runs a
 * LoopingPlayerHelper. The list and the three maps arrive through setters that each rebind every
 * row.
 */
package org.calladex.messenger2.ui.account;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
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
import org.calladex.messenger2.models.HomeFeed;
import org.calladex.messenger2.models.MediaObject;
import org.calladex.messenger2.models.Post;
import org.calladex.messenger2.models.PostReaction;
import org.calladex.messenger2.models.Tag;
import org.calladex.messenger2.models.User;
import org.calladex.messenger2.models.UserCommunity;
import org.calladex.messenger2.newUI.TownRecyclerAdapter;
import org.calladex.messenger2.ui.OnPostClickListener2;
import org.calladex.messenger2.utils.AppUtils;
import org.calladex.messenger2.utils.AudioStatus;
import org.calladex.messenger2.utils.DateUtils;
import org.calladex.messenger2.utils.MediaPlayerUtils;
import org.calladex.messenger2.utils.ReadMoreTextView;

/**
 * Row types are plain int ids; RecyclerView keeps a separate recycled pool per id, so a holder
 * created for one id is only ever rebound to rows reporting that same id, and the instanceof
 * dispatch in onBindViewHolder relies on that pairing.
 */
public class ProfileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The ids only need to differ from each other and from 0, the value the base getItemViewType
     * returns; a 0 reaches the last branch of onCreateViewHolder and throws
     * IllegalArgumentException.
     */
    public static final int FEED_TYPE_HEADER = 1101;
    public static final int FEED_TYPE_TEXT = 1102;
    public static final int FEED_TYPE_IMAGE = 1103;
    public static final int FEED_TYPE_VIDEO = 1104;
    public static final int FEED_TYPE_AUDIO = 1105;
    public static final int FEED_TYPE_DOCUMENT = 1106;
    public static final int FEED_TYPE_YT_EMBED = 1107;
    public static final int FEED_TYPE_LINK = 1108;
    public static final int FEED_TYPE_TOWN_RV = 1109;
    public static final int FEED_TYPE_TAG = 1110;
    public static final int FEED_TYPE_USER_INTEREST = 1111;

    /**
     * Used for resources, meaning the drawables and colors in setMetaData and the audio click
     * handler, and as the context passed to MediaPlayerUtils when a track starts; holders use
     * their own itemView context instead.
     */
    private Context context;
    /**
     * Stored by reference, not copied: clear() empties the caller's list as well, and getItemCount
     * reads its size directly, so the list must be non-null before the RecyclerView first asks for
     * a count.
     */
    private List<HomeFeed> homeFeedList;
    /**
     * Handed to every holder's onBind, but among the holders here only the header reads it, to
     * load the profile picture.
     */
    private User user;
    /**
     * Its LayoutInflater creates the tag chips in each post holder and in TagViewHolder.
     */
    private Activity activity;
    /**
     * Receives every click the rows produce; holders capture it in lambdas at bind time, together
     * with the feed item and position of that bind.
     */
    private OnPostClickListener2 listener;
    /**
     * One pool shared by the inner horizontal list of every town row, so several town rows reuse
     * each other's child views instead of inflating new ones.
     */
    private RecyclerView.RecycledViewPool viewPool = new RecyclerView.RecycledViewPool();
    /**
     * Null until setUserCommunities runs; passed unchanged to each TownRecyclerAdapter that a town
     * row creates.
     */
    private HashMap<String, UserCommunity> userCommunities;
    /**
     * Keyed by post id. The audio click handler reads and updates the AudioStatus of the clicked
     * post, so an entry must exist for every audio post before its play button is tapped, or the
     * lookup returns null and the handler throws.
     */
    private HashMap<String, AudioStatus> audioStatusList;
    /**
     * Outer key is a post id, inner key a reaction name such as "like", "dislike", "reply" or
     * "share"; setMetaData only tests which inner keys are present and never reads the
     * PostReaction values.
     */
    private HashMap<String, HashMap<String, PostReaction>> userReactions;
    /**
     * Given to MediaPlayerUtils when a track starts, and called directly with onAudioComplete when
     * a tapped post is still idle.
     */
    private MediaPlayerUtils.Listener audioListener;


    /**
     * Only stores references. The maps stay null until their setters run, and setMetaData
     * dereferences userReactions for every post row, so setUserReactions has to be called before
     * any post row is bound.
     */
    public ProfileAdapter(List<HomeFeed> homeFeedList, User user, Activity activity, Context context, MediaPlayerUtils.Listener audioListener, OnPostClickListener2 listener
    ) {
        this.homeFeedList = homeFeedList;
        this.user = user;
        this.activity = activity;
        this.listener = listener;
        this.context = context;
        this.audioListener = audioListener;
    }


    /**
     * Each branch inflates with attachToRoot false because RecyclerView attaches the view itself.
     * The chosen layout must contain every id the holder's constructor looks up, since the video
     * and audio constructors call methods on the views they find straight away.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == FEED_TYPE_HEADER) {
            View v1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.learn_today_card_new, parent, false);
            return new FeedHeaderViewHolder(v1);
        } else if (viewType == FEED_TYPE_TEXT) {
            View v2 = LayoutInflater.from(parent.getContext()).inflate(R.layout.feed_new_text_item, parent, false);
            return new TextFeedViewHolder(v2);
        } else if (viewType == FEED_TYPE_IMAGE) {
            View v3 = LayoutInflater.from(parent.getContext()).inflate(R.layout.feed_new_image_item, parent, false);
            return new ImageFeedViewHolder(v3);
        } else if (viewType == FEED_TYPE_VIDEO) {
            View v4 = LayoutInflater.from(parent.getContext()).inflate(R.layout.feed_new_video_item, parent, false);
            return new VideoFeedViewHolder(v4);
        } else if (viewType == FEED_TYPE_AUDIO) {
            View v5 = LayoutInflater.from(parent.getContext()).inflate(R.layout.feed_new_audio_item, parent, false);
            return new AudioFeedViewHolder(v5);
        } else if (viewType == FEED_TYPE_DOCUMENT) {
            View v6 = LayoutInflater.from(parent.getContext()).inflate(R.layout.feed_new_document_item, parent, false);
            return new DocumentFeedViewHolder(v6);
        } else if (viewType == FEED_TYPE_LINK) {
            View v7 = LayoutInflater.from(parent.getContext()).inflate(R.layout.feed_new_link_item, parent, false);
            return new LinkFeedViewHolder(v7);
        } else if (viewType == FEED_TYPE_YT_EMBED) {
            View v8 = LayoutInflater.from(parent.getContext()).inflate(R.layout.feed_new_yt_embed_item, parent, false);
            return new YTEmbedFeedViewHolder(v8);
        } else if (viewType == FEED_TYPE_TOWN_RV) {
            // Town rows use trending_town_layout, in which TownViewHolder looks up item_heading,
            // item_rv and item_see_all.
            View v9 = LayoutInflater.from(parent.getContext()).inflate(R.layout.trending_town_layout, parent, false);
            return new TownViewHolder(v9);
        } else if (viewType == FEED_TYPE_TAG) {
            View v10 = LayoutInflater.from(parent.getContext()).inflate(R.layout.feed_new_tag_item, parent, false);
            return new TagViewHolder(v10);
        } else {
            // Reached by FEED_TYPE_USER_INTEREST and by the 0 that getItemViewType falls back to,
            // for example a post whose media type is a string the switch does not list, such as
            // "gif".
            throw new IllegalArgumentException("View type is not supported");
        }
    }

    /**
     * Dispatches on the holder's runtime class. For post rows the holder's onBind runs first and
     * setMetaData second, so the reaction icons, colors and counts always end up as setMetaData
     * paints them; town and tag rows have no reaction bar and skip it.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The header row ignores position and homeFeedList and shows only the adapter's user.
        if (holder instanceof FeedHeaderViewHolder) {
            ((FeedHeaderViewHolder) holder).onBind(user, listener);
        } else if (holder instanceof TextFeedViewHolder) {
            ((TextFeedViewHolder) holder).onBind(homeFeedList.get(position), user, activity, listener, position);
            setMetaData(holder, position);
        } else if (holder instanceof ImageFeedViewHolder) {
            ((ImageFeedViewHolder) holder).onBind(homeFeedList.get(position), user, activity, listener, position);
            setMetaData(holder, position);
        } else if (holder instanceof VideoFeedViewHolder) {
            ((VideoFeedViewHolder) holder).onBind(homeFeedList.get(position), user, activity, listener, position);

            setMetaData(holder, position);

            // getPost and getMediaObject are used without null checks; getItemViewType only gives
            // the video row type to posts whose media object reports "video", so both are present
            // here.
            MediaObject mediaObject = homeFeedList.get(position).getPost().getMediaObject();
            // When the media object has no metadata the frame's ratio is not set at all, so a
            // recycled holder keeps the ratio of the video it showed before.
            if (mediaObject.getMetaData() != null) {
                float widthOfVideo;
                float heightOfVideo;

                // Both the width and height strings must be present and non-empty; if either is
                // missing the fixed 16:12 ratio (about 1.33) is used instead.
                if (mediaObject.getMetaData("width") != null && mediaObject.getMetaData("width").length() > 0 && mediaObject.getMetaData("height") != null && mediaObject.getMetaData("height").length() > 0) {
                    widthOfVideo = Float.parseFloat(mediaObject.getMetaData("width"));

                    // Heights outside 200..450 are replaced with 450: width 1280 and height 720
                    // give 1280/450 ≈ 2.84, width 720 and height 1280 give 720/450 = 1.6, and
                    // height 300 is kept, giving 1280/300 ≈ 4.27. The height must be integer text
                    // here, since Integer.parseInt throws NumberFormatException on "300.5".
                    if (Integer.parseInt(mediaObject.getMetaData("height")) < 200 || Integer.parseInt(mediaObject.getMetaData("height")) > 450) {
                        heightOfVideo = 450;
                    } else {
                        heightOfVideo = Float.parseFloat(mediaObject.getMetaData("height"));
                    }

                    ((VideoFeedViewHolder) holder).aspectRatioFrameLayout.setAspectRatio(widthOfVideo / heightOfVideo);
                } else {

                    ((VideoFeedViewHolder) holder).aspectRatioFrameLayout.setAspectRatio(16f / 12f);
                }
            }


        } else if (holder instanceof AudioFeedViewHolder) {
            ((AudioFeedViewHolder) holder).onBind(homeFeedList.get(position), user, activity, listener, position);
            // post is captured by the click lambda below; rebinding the holder sets a new lambda,
            // so the handler acts on the post the row currently shows.
            Post post = homeFeedList.get(position).getPost();
            MediaObject mediaObject = post.getMediaObject();

            // Keeps getMediaLink from running on a missing media object. If the check fails no new
            // listener is set, and a recycled button keeps the handler from its previous row.
            if (mediaObject != null && mediaObject.getMediaType().equals("audio")) {
                // Read once at bind time; the URL is handed to the player only when playback
                // starts from a non-playing, non-paused state.
                String url = mediaObject.getMediaLink();
                // The try only wraps registering the listener; the lambda body runs later on a
                // click, so exceptions thrown inside it are not caught by this block.
                try {
                    ((AudioFeedViewHolder) holder).mAudioPlayBtn.setOnClickListener(v -> {
                        // An idle post first calls audioListener.onAudioComplete, so the
                        // receiver's completion handling runs before this post's state is read and
                        // its new track starts in the last branch.
                        if (audioStatusList.get(post.getId()).getAudioState() == AudioStatus.AUDIO_STATE.IDLE.ordinal()) {
                            audioListener.onAudioComplete();
                        }

                        // The state is read after that notification, so any change it makes to
                        // this post's entry decides the branch. PLAYING goes to PAUSED, PAUSED
                        // goes back to PLAYING, and every other value, IDLE included, starts a new
                        // track from url.
                        int audioState = audioStatusList.get(post.getId()).getAudioState();
                        // pauseMediaPlayer and playMediaPlayer name no post or URL; only the state
                        // recorded for this post chooses between them, and the icon is switched to
                        // match.
                        if (audioState == AudioStatus.AUDIO_STATE.PLAYING.ordinal()) {
                            ((AudioFeedViewHolder) holder).mAudioPlayBtn.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_baseline_play_arrow_24));
                            MediaPlayerUtils.pauseMediaPlayer();
                            audioStatusList.get(post.getId()).setAudioState(AudioStatus.AUDIO_STATE.PAUSED.ordinal());
                            // put stores the same AudioStatus object back under the same key; the
                            // change itself already happened through setAudioState on that shared
                            // instance.
                            audioStatusList.put(post.getId(), audioStatusList.get(post.getId()));
                        } else if (audioState == AudioStatus.AUDIO_STATE.PAUSED.ordinal()) {
                            ((AudioFeedViewHolder) holder).mAudioPlayBtn.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_baseline_pause_24));
                            MediaPlayerUtils.playMediaPlayer();
                            audioStatusList.get(post.getId()).setAudioState(AudioStatus.AUDIO_STATE.PLAYING.ordinal());
                            audioStatusList.put(post.getId(), audioStatusList.get(post.getId()));
                        } else {
                            ((AudioFeedViewHolder) holder).mAudioPlayBtn.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_baseline_pause_24));
                            // The state becomes PLAYING before the player starts, which is why the
                            // IOException handler below has to set it back to IDLE.
                            audioStatusList.get(post.getId()).setAudioState(AudioStatus.AUDIO_STATE.PLAYING.ordinal());
                            audioStatusList.put(post.getId(), audioStatusList.get(post.getId()));
                            try {
                                // Starts the shared player on url with audioListener attached.
                                // Only IOException is caught below; any other exception thrown
                                // here leaves the state at PLAYING.
                                MediaPlayerUtils.startAndPlayMediaPlayer(context,
                                        url,
                                        audioListener
                                );
                                // The total duration is read right after the start call returns
                                // and stored on this post's status entry.
                                audioStatusList.get(post.getId()).setTotalDuration(MediaPlayerUtils.getTotalDuration());
                                audioStatusList.put(post.getId(), audioStatusList.get(post.getId()));


                            } catch (IOException e) {
                                // An IOException while starting is printed, and the status entry
                                // and button icon go back to idle.
                                e.printStackTrace();
                                ((AudioFeedViewHolder) holder).mAudioPlayBtn.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_baseline_play_arrow_24));
                                audioStatusList.get(post.getId()).setAudioState(AudioStatus.AUDIO_STATE.IDLE.ordinal());
                            }

                        }
                    });
                } catch (Exception ex) {
                    // Logs under the fixed tag "TAG" and carries on, so the setMetaData call below
                    // still runs for the row.
                    Log.e("TAG", "Error : " + ex.toString());
                }
            }
            // Runs for every audio row, whether or not the media check above passed.
            setMetaData(holder, position);
        } else if (holder instanceof DocumentFeedViewHolder) {
            ((DocumentFeedViewHolder) holder).onBind(homeFeedList.get(position), user, activity, listener, position);
            setMetaData(holder, position);
        } else if (holder instanceof LinkFeedViewHolder) {
            ((LinkFeedViewHolder) holder).onBind(homeFeedList.get(position), user, activity, listener, position);
            setMetaData(holder, position);
        } else if (holder instanceof YTEmbedFeedViewHolder) {
            ((YTEmbedFeedViewHolder) holder).onBind(homeFeedList.get(position), user, activity, listener, position);
            setMetaData(holder, position);
        } else if (holder instanceof TownViewHolder) {
            ((TownViewHolder) holder).onBind(homeFeedList.get(position).getCommunities(), viewPool, listener, position, false, userCommunities);
        } else if (holder instanceof TagViewHolder) {
            // A tag row shows the tags of the feed item before it
            HomeFeed previousHomeFeed = homeFeedList.get(position - 1);
            ((TagViewHolder) holder).onBind(previousHomeFeed.getTags(), activity, listener);
        }
    }

    /**
     * Replaces the reference and calls notifyDataSetChanged, which rebinds every visible row,
     * video and audio rows included, without item animations.
     */
    public void setHomeFeedList(List<HomeFeed> homeFeedList) {
        this.homeFeedList = homeFeedList;
        notifyDataSetChanged();
    }

    /**
     * The full rebind matters because each town row passes this map to a new TownRecyclerAdapter
     * during bind; rows already on screen would otherwise keep the old map.
     */
    public void setUserCommunities(HashMap<String, UserCommunity> userCommunities) {
        this.userCommunities = userCommunities;
        notifyDataSetChanged();
    }

    /**
     * The click lambdas read the audioStatusList field when tapped, so they see the new map either
     * way; the rebind also replaces every play button's listener.
     */
    public void setAudioStatus(HashMap<String, AudioStatus> audioStatusList) {
        this.audioStatusList = audioStatusList;
        notifyDataSetChanged();
    }

    /**
     * setMetaData reads this map on every post bind; the rebind repaints the upvote, downvote,
     * comment and share highlights from it.
     */
    public void setUserReactions(HashMap<String, HashMap<String, PostReaction>> userReactions) {
        this.userReactions = userReactions;
        notifyDataSetChanged();
    }

    /**
     * Does nothing when the list is null or empty, leaving the maps untouched. Otherwise
     * userCommunities, audioStatusList and userReactions must all be non-null, and because all
     * four are the objects the setters received, the caller's own list and maps are emptied too.
     * size is taken before clearing so notifyItemRangeRemoved reports the old count, for example
     * 12 rows removed starting at 0.
     */
    public void clear() {
        if (this.homeFeedList != null && this.homeFeedList.size() > 0) {
            int size = this.homeFeedList.size();
            this.userCommunities.clear();
            this.homeFeedList.clear();
            this.audioStatusList.clear();
            this.userReactions.clear();
            notifyItemRangeRemoved(0, size);
        }
    }

    @Override
    public int getItemCount() {
        // The count is exactly the list size; no extra header row is added, and a null list throws
        // here.
        return homeFeedList.size();
    }


    /**
     * Refreshes the row one past the given index: passing 3 rebinds adapter position 4. Callers
     * are expected to pass an index one below the adapter position they want refreshed.
     */
    public void updateItemByPosition(int position) {
        notifyItemChanged(position + 1);
    }

    /**
     * Item type "post" chooses by media type (none gives text; "document", "link", "photo",
     * "audio" and "video" have their own rows); "community" gives a town row and "tag" a tag row.
     * Any other item type, or a post with an unlisted media type, falls through to
     * super.getItemViewType. getType must be non-null, as equals is called on it.
     */
    @Override
    public int getItemViewType(int position) {
        if (homeFeedList.get(position).getType().equals("post")) {
            if (homeFeedList.get(position).getPost().getMediaObject() == null) {
                return FEED_TYPE_TEXT;
            } else {
                String mediaType = homeFeedList.get(position).getPost().getMediaObject().getMediaType();
                // A switch on a String calls hashCode on it, so a media object whose media type is
                // null throws NullPointerException here.
                switch (mediaType) {
                    case "document":
                        return FEED_TYPE_DOCUMENT;
                    case "link":
                        if (homeFeedList.get(position).getPost().getMediaObject().getMediaType().equals("link")) {
                            // Links are split by whether the result of AppUtils.getIdFromYTLink
                            // contains "error": a result without it gives an embedded video row
                            // with a thumbnail, anything else a generic link preview.
                            // LinkFeedViewHolder.onBind repeats the same test and fills its
                            // preview only in the "error" case.
                            if (!AppUtils.getIdFromYTLink(homeFeedList.get(position).getPost().getMediaObject().getLink()).contains("error")) {
                                return FEED_TYPE_YT_EMBED;
                            } else {
                                return FEED_TYPE_LINK;
                            }
                        }
                        break;
                    case "photo":
                        return FEED_TYPE_IMAGE;
                    case "audio":
                        return FEED_TYPE_AUDIO;
                    case "video":
                        return FEED_TYPE_VIDEO;
                }
            }
        } else if (homeFeedList.get(position).getType().equals("community")) {
            return FEED_TYPE_TOWN_RV;
        } else if (homeFeedList.get(position).getType().equals("tag")) {
            return FEED_TYPE_TAG;
        }

        // The base implementation returns 0, which no FEED_TYPE id uses, so onCreateViewHolder
        // throws for such rows.
        return super.getItemViewType(position);
    }

    /**
     * Paints the reaction bar of any post holder from two sources: counts come from the Post via
     * getReactionCount, and highlight state from userReactions keyed by post id. The seven
     * branches repeat the same steps on each holder class's identically named fields, so a change
     * to one branch usually has to be copied to all of them. Header, town and tag holders match no
     * branch and are left alone.
     */
    public void setMetaData(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof TextFeedViewHolder) {
            TextFeedViewHolder textFeedViewHolder = (TextFeedViewHolder) holder;
            Post post = homeFeedList.get(position).getPost();
            // userReactions is keyed by this id; a post with no entry is painted as having no
            // reactions from the user.
            String postId = post.getId();

            int like = post.getReactionCount("like");
            int dislike = post.getReactionCount("dislike");


            Log.d("calladex/fhchat", "setMetaData: " + postId + " " + like + " " + dislike);

            // The shown score is net likes: 5 likes and 7 dislikes show "-2", while 3 and 3 give 0
            // and hide the count. INVISIBLE keeps the count's space so the icons beside it do not
            // move.
            int overallLike = like - dislike;
            if (overallLike != 0) {
                textFeedViewHolder.txtLikeCount.setText(Integer.toString(overallLike));
                textFeedViewHolder.txtLikeCount.setVisibility(View.VISIBLE);
            } else {
                textFeedViewHolder.txtLikeCount.setVisibility(View.INVISIBLE);
            }

            HashMap<String, PostReaction> tempPostReactionList;

            // A post absent from the map gets a fresh empty map, so every containsKey test below
            // fails and all icons are drawn in their grey, unhighlighted form.
            if (userReactions.containsKey(postId)) {
                tempPostReactionList = userReactions.get(postId);
            } else {
                tempPostReactionList = new HashMap<>();
            }

            // An entry under "like" gives the filled upvote icon and the primary color on the
            // shared like label and count; otherwise the outline icon and dark text are used.
            if (tempPostReactionList.containsKey("like")) {
                textFeedViewHolder.imgUpvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_upvote_filled));
                textFeedViewHolder.txtLike.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                textFeedViewHolder.txtLikeCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                textFeedViewHolder.imgUpvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_upvote));
                textFeedViewHolder.txtLike.setTextColor(context.getResources().getColor(R.color.darkText));
                textFeedViewHolder.txtLikeCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }

            // The downvote branch also colors the shared like label and count: a "dislike" turns
            // them primary just as a "like" does. With no dislike, the inner check re-applies dark
            // text only when there is no "like" either, so an upvote highlight set above is not
            // overwritten.
            if (tempPostReactionList.containsKey("dislike")) {
                textFeedViewHolder.imgDownvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_downvote_filled));
                textFeedViewHolder.txtLike.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                textFeedViewHolder.txtLikeCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                textFeedViewHolder.imgDownvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_downvote));
                if (!tempPostReactionList.containsKey("like")) {
                    textFeedViewHolder.txtLike.setTextColor(context.getResources().getColor(R.color.darkText));
                    textFeedViewHolder.txtLikeCount.setTextColor(context.getResources().getColor(R.color.darkText));
                }
            }


            // like is reused for the reply count. A positive count is shown, and 0 or a negative
            // value hides the view; text rows use INVISIBLE here, while the other post rows use
            // GONE, which removes the empty view from the layout.
            like = post.getReactionCount("reply");
            if (like > 0) {
                textFeedViewHolder.txtCommentCount.setText(Integer.toString(like));
                textFeedViewHolder.txtCommentCount.setVisibility(View.VISIBLE);
            } else {
                textFeedViewHolder.txtCommentCount.setVisibility(View.INVISIBLE);
            }


            // A "reply" entry highlights the comment icon, label and count, independent of whether
            // the count itself is visible.
            if (tempPostReactionList.containsKey("reply")) {
                textFeedViewHolder.imgComment.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_chat_primary_24dp));
                textFeedViewHolder.txtComment.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                textFeedViewHolder.txtCommentCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                textFeedViewHolder.imgComment.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_chat_grey_24dp));
                textFeedViewHolder.txtComment.setTextColor(context.getResources().getColor(R.color.darkText));
                textFeedViewHolder.txtCommentCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }

            // Share count follows the same rule: 4 shares show "4", and 0 hides the view.
            like = post.getReactionCount("share");
            if (like > 0) {
                textFeedViewHolder.txtShareCount.setText(Integer.toString(like));
                textFeedViewHolder.txtShareCount.setVisibility(View.VISIBLE);
            } else {
                textFeedViewHolder.txtShareCount.setVisibility(View.INVISIBLE);
            }

            // A "share" entry switches the share icon to its primary variant and colors the label
            // and count to match.
            if (tempPostReactionList.containsKey("share")) {
                textFeedViewHolder.imgShare.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_share_primary_24));
                textFeedViewHolder.txtShare.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                textFeedViewHolder.txtShareCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                textFeedViewHolder.imgShare.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_share_grey_24));
                textFeedViewHolder.txtShare.setTextColor(context.getResources().getColor(R.color.darkText));
                textFeedViewHolder.txtShareCount.setTextColor(context.getResources().getColor(R.color.darkText));

            }
        } else if (holder instanceof ImageFeedViewHolder) {
            // Same steps as the text branch on the image holder's fields; only the zero reply and
            // share counts differ, using GONE instead of INVISIBLE.
            ImageFeedViewHolder imageFeedViewHolder = (ImageFeedViewHolder) holder;
            Post post = homeFeedList.get(position).getPost();
            String postId = post.getId();

            int like = post.getReactionCount("like");
            int dislike = post.getReactionCount("dislike");


            Log.d("calladex/fhchat", "setMetaData: " + postId + " " + like + " " + dislike);

            int overallLike = like - dislike;
            if (overallLike != 0) {
                imageFeedViewHolder.txtLikeCount.setText(Integer.toString(overallLike));
                imageFeedViewHolder.txtLikeCount.setVisibility(View.VISIBLE);
            } else {
                imageFeedViewHolder.txtLikeCount.setVisibility(View.INVISIBLE);
            }

            HashMap<String, PostReaction> tempPostReactionList;

            if (userReactions.containsKey(postId)) {
                tempPostReactionList = userReactions.get(postId);
            } else {
                tempPostReactionList = new HashMap<>();
            }

            if (tempPostReactionList.containsKey("like")) {
                imageFeedViewHolder.imgUpvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_upvote_filled));
                imageFeedViewHolder.txtLike.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                imageFeedViewHolder.txtLikeCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                imageFeedViewHolder.imgUpvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_upvote));
                imageFeedViewHolder.txtLike.setTextColor(context.getResources().getColor(R.color.darkText));
                imageFeedViewHolder.txtLikeCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }

            if (tempPostReactionList.containsKey("dislike")) {
                imageFeedViewHolder.imgDownvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_downvote_filled));
                imageFeedViewHolder.txtLike.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                imageFeedViewHolder.txtLikeCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                imageFeedViewHolder.imgDownvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_downvote));
                if (!tempPostReactionList.containsKey("like")) {
                    imageFeedViewHolder.txtLike.setTextColor(context.getResources().getColor(R.color.darkText));
                    imageFeedViewHolder.txtLikeCount.setTextColor(context.getResources().getColor(R.color.darkText));
                }
            }

            like = post.getReactionCount("reply");
            if (like > 0) {
                imageFeedViewHolder.txtCommentCount.setText(Integer.toString(like));
                imageFeedViewHolder.txtCommentCount.setVisibility(View.VISIBLE);
            } else {
                imageFeedViewHolder.txtCommentCount.setVisibility(View.GONE);
            }


            if (tempPostReactionList.containsKey("reply")) {
                imageFeedViewHolder.imgComment.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_chat_primary_24dp));
                imageFeedViewHolder.txtComment.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                imageFeedViewHolder.txtCommentCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                imageFeedViewHolder.imgComment.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_chat_grey_24dp));
                imageFeedViewHolder.txtComment.setTextColor(context.getResources().getColor(R.color.darkText));
                imageFeedViewHolder.txtCommentCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }

            like = post.getReactionCount("share");
            if (like > 0) {
                imageFeedViewHolder.txtShareCount.setText(Integer.toString(like));
                imageFeedViewHolder.txtShareCount.setVisibility(View.VISIBLE);
            } else {
                imageFeedViewHolder.txtShareCount.setVisibility(View.GONE);
            }

            if (tempPostReactionList.containsKey("share")) {
                imageFeedViewHolder.imgShare.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_share_primary_24));
                imageFeedViewHolder.txtShare.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                imageFeedViewHolder.txtShareCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                imageFeedViewHolder.imgShare.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_share_grey_24));
                imageFeedViewHolder.txtShare.setTextColor(context.getResources().getColor(R.color.darkText));
                imageFeedViewHolder.txtShareCount.setTextColor(context.getResources().getColor(R.color.darkText));

            }
        } else if (holder instanceof VideoFeedViewHolder) {
            // Video rows repeat the reaction painting on their own fields; nothing in this branch
            // touches the player or the aspect ratio set in onBindViewHolder.
            VideoFeedViewHolder videoFeedViewHolder = (VideoFeedViewHolder) holder;
            Post post = homeFeedList.get(position).getPost();
            String postId = post.getId();

            int like = post.getReactionCount("like");
            int dislike = post.getReactionCount("dislike");


            Log.d("calladex/fhchat", "setMetaData: " + postId + " " + like + " " + dislike);

            int overallLike = like - dislike;
            if (overallLike != 0) {
                videoFeedViewHolder.txtLikeCount.setText(Integer.toString(overallLike));
                videoFeedViewHolder.txtLikeCount.setVisibility(View.VISIBLE);
            } else {
                videoFeedViewHolder.txtLikeCount.setVisibility(View.INVISIBLE);
            }

            HashMap<String, PostReaction> tempPostReactionList;

            if (userReactions.containsKey(postId)) {
                tempPostReactionList = userReactions.get(postId);
            } else {
                tempPostReactionList = new HashMap<>();
            }

            if (tempPostReactionList.containsKey("like")) {
                videoFeedViewHolder.imgUpvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_upvote_filled));
                videoFeedViewHolder.txtLike.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                videoFeedViewHolder.txtLikeCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                videoFeedViewHolder.imgUpvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_upvote));
                videoFeedViewHolder.txtLike.setTextColor(context.getResources().getColor(R.color.darkText));
                videoFeedViewHolder.txtLikeCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }

            if (tempPostReactionList.containsKey("dislike")) {
                videoFeedViewHolder.imgDownvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_downvote_filled));
                videoFeedViewHolder.txtLike.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                videoFeedViewHolder.txtLikeCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                videoFeedViewHolder.imgDownvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_downvote));
                if (!tempPostReactionList.containsKey("like")) {
                    videoFeedViewHolder.txtLike.setTextColor(context.getResources().getColor(R.color.darkText));
                    videoFeedViewHolder.txtLikeCount.setTextColor(context.getResources().getColor(R.color.darkText));
                }
            }

            like = post.getReactionCount("reply");
            if (like > 0) {
                videoFeedViewHolder.txtCommentCount.setText(Integer.toString(like));
                videoFeedViewHolder.txtCommentCount.setVisibility(View.VISIBLE);
            } else {
                videoFeedViewHolder.txtCommentCount.setVisibility(View.GONE);
            }


            if (tempPostReactionList.containsKey("reply")) {
                videoFeedViewHolder.imgComment.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_chat_primary_24dp));
                videoFeedViewHolder.txtComment.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                videoFeedViewHolder.txtCommentCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                videoFeedViewHolder.imgComment.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_chat_grey_24dp));
                videoFeedViewHolder.txtComment.setTextColor(context.getResources().getColor(R.color.darkText));
                videoFeedViewHolder.txtCommentCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }

            like = post.getReactionCount("share");
            if (like > 0) {
                videoFeedViewHolder.txtShareCount.setText(Integer.toString(like));
                videoFeedViewHolder.txtShareCount.setVisibility(View.VISIBLE);
            } else {
                videoFeedViewHolder.txtShareCount.setVisibility(View.GONE);
            }

            if (tempPostReactionList.containsKey("share")) {
                videoFeedViewHolder.imgShare.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_share_primary_24));
                videoFeedViewHolder.txtShare.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                videoFeedViewHolder.txtShareCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                videoFeedViewHolder.imgShare.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_share_grey_24));
                videoFeedViewHolder.txtShare.setTextColor(context.getResources().getColor(R.color.darkText));
                videoFeedViewHolder.txtShareCount.setTextColor(context.getResources().getColor(R.color.darkText));

            }
        } else if (holder instanceof AudioFeedViewHolder) {
            // The audio branch reads only the post and userReactions; playback state in
            // audioStatusList plays no part in the reaction bar.
            Post post = homeFeedList.get(position).getPost();
            AudioFeedViewHolder audioFeedViewHolder = (AudioFeedViewHolder) holder;
            String postId = post.getId();

            int like = post.getReactionCount("like");
            int dislike = post.getReactionCount("dislike");


            Log.d("calladex/fhchat", "setMetaData: " + postId + " " + like + " " + dislike);

            int overallLike = like - dislike;
            if (overallLike != 0) {
                audioFeedViewHolder.txtLikeCount.setText(Integer.toString(overallLike));
                audioFeedViewHolder.txtLikeCount.setVisibility(View.VISIBLE);
            } else {
                audioFeedViewHolder.txtLikeCount.setVisibility(View.INVISIBLE);
            }

            HashMap<String, PostReaction> tempPostReactionList;

            if (userReactions.containsKey(postId)) {
                tempPostReactionList = userReactions.get(postId);
            } else {
                tempPostReactionList = new HashMap<>();
            }

            if (tempPostReactionList.containsKey("like")) {
                audioFeedViewHolder.imgUpvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_upvote_filled));
                audioFeedViewHolder.txtLike.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                audioFeedViewHolder.txtLikeCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                audioFeedViewHolder.imgUpvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_upvote));
                audioFeedViewHolder.txtLike.setTextColor(context.getResources().getColor(R.color.darkText));
                audioFeedViewHolder.txtLikeCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }

            if (tempPostReactionList.containsKey("dislike")) {
                audioFeedViewHolder.imgDownvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_downvote_filled));
                audioFeedViewHolder.txtLike.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                audioFeedViewHolder.txtLikeCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                audioFeedViewHolder.imgDownvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_downvote));
                if (!tempPostReactionList.containsKey("like")) {
                    audioFeedViewHolder.txtLike.setTextColor(context.getResources().getColor(R.color.darkText));
                    audioFeedViewHolder.txtLikeCount.setTextColor(context.getResources().getColor(R.color.darkText));
                }
            }

            like = post.getReactionCount("reply");
            if (like > 0) {
                audioFeedViewHolder.txtCommentCount.setText(Integer.toString(like));
                audioFeedViewHolder.txtCommentCount.setVisibility(View.VISIBLE);
            } else {
                audioFeedViewHolder.txtCommentCount.setVisibility(View.GONE);
            }


            if (tempPostReactionList.containsKey("reply")) {
                audioFeedViewHolder.imgComment.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_chat_primary_24dp));
                audioFeedViewHolder.txtComment.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                audioFeedViewHolder.txtCommentCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                audioFeedViewHolder.imgComment.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_chat_grey_24dp));
                audioFeedViewHolder.txtComment.setTextColor(context.getResources().getColor(R.color.darkText));
                audioFeedViewHolder.txtCommentCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }

            like = post.getReactionCount("share");
            if (like > 0) {
                audioFeedViewHolder.txtShareCount.setText(Integer.toString(like));
                audioFeedViewHolder.txtShareCount.setVisibility(View.VISIBLE);
            } else {
                audioFeedViewHolder.txtShareCount.setVisibility(View.GONE);
            }

            if (tempPostReactionList.containsKey("share")) {
                audioFeedViewHolder.imgShare.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_share_primary_24));
                audioFeedViewHolder.txtShare.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                audioFeedViewHolder.txtShareCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                audioFeedViewHolder.imgShare.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_share_grey_24));
                audioFeedViewHolder.txtShare.setTextColor(context.getResources().getColor(R.color.darkText));
                audioFeedViewHolder.txtShareCount.setTextColor(context.getResources().getColor(R.color.darkText));

            }
        } else if (holder instanceof DocumentFeedViewHolder) {
            // Document rows get the same painting; the post's media object is not read in this
            // branch.
            Post post = homeFeedList.get(position).getPost();
            DocumentFeedViewHolder documentFeedViewHolder = (DocumentFeedViewHolder) holder;
            String postId = post.getId();

            int like = post.getReactionCount("like");
            int dislike = post.getReactionCount("dislike");


            Log.d("calladex/fhchat", "setMetaData: " + postId + " " + like + " " + dislike);

            int overallLike = like - dislike;
            if (overallLike != 0) {
                documentFeedViewHolder.txtLikeCount.setText(Integer.toString(overallLike));
                documentFeedViewHolder.txtLikeCount.setVisibility(View.VISIBLE);
            } else {
                documentFeedViewHolder.txtLikeCount.setVisibility(View.INVISIBLE);
            }

            HashMap<String, PostReaction> tempPostReactionList;

            if (userReactions.containsKey(postId)) {
                tempPostReactionList = userReactions.get(postId);
            } else {
                tempPostReactionList = new HashMap<>();
            }

            if (tempPostReactionList.containsKey("like")) {
                documentFeedViewHolder.imgUpvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_upvote_filled));
                documentFeedViewHolder.txtLike.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                documentFeedViewHolder.txtLikeCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                documentFeedViewHolder.imgUpvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_upvote));
                documentFeedViewHolder.txtLike.setTextColor(context.getResources().getColor(R.color.darkText));
                documentFeedViewHolder.txtLikeCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }

            if (tempPostReactionList.containsKey("dislike")) {
                documentFeedViewHolder.imgDownvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_downvote_filled));
                documentFeedViewHolder.txtLike.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                documentFeedViewHolder.txtLikeCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                documentFeedViewHolder.imgDownvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_downvote));
                if (!tempPostReactionList.containsKey("like")) {
                    documentFeedViewHolder.txtLike.setTextColor(context.getResources().getColor(R.color.darkText));
                    documentFeedViewHolder.txtLikeCount.setTextColor(context.getResources().getColor(R.color.darkText));
                }
            }

            like = post.getReactionCount("reply");
            if (like > 0) {
                documentFeedViewHolder.txtCommentCount.setText(Integer.toString(like));
                documentFeedViewHolder.txtCommentCount.setVisibility(View.VISIBLE);
            } else {
                documentFeedViewHolder.txtCommentCount.setVisibility(View.GONE);
            }


            if (tempPostReactionList.containsKey("reply")) {
                documentFeedViewHolder.imgComment.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_chat_primary_24dp));
                documentFeedViewHolder.txtComment.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                documentFeedViewHolder.txtCommentCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                documentFeedViewHolder.imgComment.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_chat_grey_24dp));
                documentFeedViewHolder.txtComment.setTextColor(context.getResources().getColor(R.color.darkText));
                documentFeedViewHolder.txtCommentCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }

            like = post.getReactionCount("share");
            if (like > 0) {
                documentFeedViewHolder.txtShareCount.setText(Integer.toString(like));
                documentFeedViewHolder.txtShareCount.setVisibility(View.VISIBLE);
            } else {
                documentFeedViewHolder.txtShareCount.setVisibility(View.GONE);
            }

            if (tempPostReactionList.containsKey("share")) {
                documentFeedViewHolder.imgShare.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_share_primary_24));
                documentFeedViewHolder.txtShare.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                documentFeedViewHolder.txtShareCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                documentFeedViewHolder.imgShare.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_share_grey_24));
                documentFeedViewHolder.txtShare.setTextColor(context.getResources().getColor(R.color.darkText));
                documentFeedViewHolder.txtShareCount.setTextColor(context.getResources().getColor(R.color.darkText));

            }
        } else if (holder instanceof LinkFeedViewHolder) {
            // Link preview rows look up the same feed_* reaction ids as the other post layouts, so
            // the same steps apply unchanged.
            LinkFeedViewHolder linkFeedViewHolder = (LinkFeedViewHolder) holder;
            Post post = homeFeedList.get(position).getPost();
            String postId = post.getId();

            int like = post.getReactionCount("like");
            int dislike = post.getReactionCount("dislike");


            Log.d("calladex/fhchat", "setMetaData: " + postId + " " + like + " " + dislike);

            int overallLike = like - dislike;
            if (overallLike != 0) {
                linkFeedViewHolder.txtLikeCount.setText(Integer.toString(overallLike));
                linkFeedViewHolder.txtLikeCount.setVisibility(View.VISIBLE);
            } else {
                linkFeedViewHolder.txtLikeCount.setVisibility(View.INVISIBLE);
            }

            HashMap<String, PostReaction> tempPostReactionList;

            if (userReactions.containsKey(postId)) {
                tempPostReactionList = userReactions.get(postId);
            } else {
                tempPostReactionList = new HashMap<>();
            }

            if (tempPostReactionList.containsKey("like")) {
                linkFeedViewHolder.imgUpvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_upvote_filled));
                linkFeedViewHolder.txtLike.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                linkFeedViewHolder.txtLikeCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                linkFeedViewHolder.imgUpvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_upvote));
                linkFeedViewHolder.txtLike.setTextColor(context.getResources().getColor(R.color.darkText));
                linkFeedViewHolder.txtLikeCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }

            if (tempPostReactionList.containsKey("dislike")) {
                linkFeedViewHolder.imgDownvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_downvote_filled));
                linkFeedViewHolder.txtLike.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                linkFeedViewHolder.txtLikeCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                linkFeedViewHolder.imgDownvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_downvote));
                if (!tempPostReactionList.containsKey("like")) {
                    linkFeedViewHolder.txtLike.setTextColor(context.getResources().getColor(R.color.darkText));
                    linkFeedViewHolder.txtLikeCount.setTextColor(context.getResources().getColor(R.color.darkText));
                }
            }

            like = post.getReactionCount("reply");
            if (like > 0) {
                linkFeedViewHolder.txtCommentCount.setText(Integer.toString(like));
                linkFeedViewHolder.txtCommentCount.setVisibility(View.VISIBLE);
            } else {
                linkFeedViewHolder.txtCommentCount.setVisibility(View.GONE);
            }


            if (tempPostReactionList.containsKey("reply")) {
                linkFeedViewHolder.imgComment.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_chat_primary_24dp));
                linkFeedViewHolder.txtComment.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                linkFeedViewHolder.txtCommentCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                linkFeedViewHolder.imgComment.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_chat_grey_24dp));
                linkFeedViewHolder.txtComment.setTextColor(context.getResources().getColor(R.color.darkText));
                linkFeedViewHolder.txtCommentCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }

            like = post.getReactionCount("share");
            if (like > 0) {
                linkFeedViewHolder.txtShareCount.setText(Integer.toString(like));
                linkFeedViewHolder.txtShareCount.setVisibility(View.VISIBLE);
            } else {
                linkFeedViewHolder.txtShareCount.setVisibility(View.GONE);
            }

            if (tempPostReactionList.containsKey("share")) {
                linkFeedViewHolder.imgShare.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_share_primary_24));
                linkFeedViewHolder.txtShare.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                linkFeedViewHolder.txtShareCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                linkFeedViewHolder.imgShare.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_share_grey_24));
                linkFeedViewHolder.txtShare.setTextColor(context.getResources().getColor(R.color.darkText));
                linkFeedViewHolder.txtShareCount.setTextColor(context.getResources().getColor(R.color.darkText));

            }
        } else if (holder instanceof YTEmbedFeedViewHolder) {
            // Embedded-video rows form the last branch; a new post holder class needs its own
            // branch here, or its reaction bar is never painted.
            YTEmbedFeedViewHolder ytEmbedFeedViewHolder = (YTEmbedFeedViewHolder) holder;
            Post post = homeFeedList.get(position).getPost();
            String postId = post.getId();

            int like = post.getReactionCount("like");
            int dislike = post.getReactionCount("dislike");


            Log.d("calladex/fhchat", "setMetaData: " + postId + " " + like + " " + dislike);

            int overallLike = like - dislike;
            if (overallLike != 0) {
                ytEmbedFeedViewHolder.txtLikeCount.setText(Integer.toString(overallLike));
                ytEmbedFeedViewHolder.txtLikeCount.setVisibility(View.VISIBLE);
            } else {
                ytEmbedFeedViewHolder.txtLikeCount.setVisibility(View.INVISIBLE);
            }

            HashMap<String, PostReaction> tempPostReactionList;

            if (userReactions.containsKey(postId)) {
                tempPostReactionList = userReactions.get(postId);
            } else {
                tempPostReactionList = new HashMap<>();
            }

            if (tempPostReactionList.containsKey("like")) {
                ytEmbedFeedViewHolder.imgUpvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_upvote_filled));
                ytEmbedFeedViewHolder.txtLike.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                ytEmbedFeedViewHolder.txtLikeCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                ytEmbedFeedViewHolder.imgUpvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_upvote));
                ytEmbedFeedViewHolder.txtLike.setTextColor(context.getResources().getColor(R.color.darkText));
                ytEmbedFeedViewHolder.txtLikeCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }

            if (tempPostReactionList.containsKey("dislike")) {
                ytEmbedFeedViewHolder.imgDownvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_downvote_filled));
                ytEmbedFeedViewHolder.txtLike.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                ytEmbedFeedViewHolder.txtLikeCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                ytEmbedFeedViewHolder.imgDownvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_downvote));
                if (!tempPostReactionList.containsKey("like")) {
                    ytEmbedFeedViewHolder.txtLike.setTextColor(context.getResources().getColor(R.color.darkText));
                    ytEmbedFeedViewHolder.txtLikeCount.setTextColor(context.getResources().getColor(R.color.darkText));
                }
            }

            like = post.getReactionCount("reply");
            if (like > 0) {
                ytEmbedFeedViewHolder.txtCommentCount.setText(Integer.toString(like));
                ytEmbedFeedViewHolder.txtCommentCount.setVisibility(View.VISIBLE);
            } else {
                ytEmbedFeedViewHolder.txtCommentCount.setVisibility(View.GONE);
            }


            if (tempPostReactionList.containsKey("reply")) {
                ytEmbedFeedViewHolder.imgComment.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_chat_primary_24dp));
                ytEmbedFeedViewHolder.txtComment.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                ytEmbedFeedViewHolder.txtCommentCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                ytEmbedFeedViewHolder.imgComment.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_chat_grey_24dp));
                ytEmbedFeedViewHolder.txtComment.setTextColor(context.getResources().getColor(R.color.darkText));
                ytEmbedFeedViewHolder.txtCommentCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }

            like = post.getReactionCount("share");
            if (like > 0) {
                ytEmbedFeedViewHolder.txtShareCount.setText(Integer.toString(like));
                ytEmbedFeedViewHolder.txtShareCount.setVisibility(View.VISIBLE);
            } else {
                ytEmbedFeedViewHolder.txtShareCount.setVisibility(View.GONE);
            }

            if (tempPostReactionList.containsKey("share")) {
                ytEmbedFeedViewHolder.imgShare.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_share_primary_24));
                ytEmbedFeedViewHolder.txtShare.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                ytEmbedFeedViewHolder.txtShareCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                ytEmbedFeedViewHolder.imgShare.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_share_grey_24));
                ytEmbedFeedViewHolder.txtShare.setTextColor(context.getResources().getColor(R.color.darkText));
                ytEmbedFeedViewHolder.txtShareCount.setTextColor(context.getResources().getColor(R.color.darkText));

            }
        }
    }

    /**
     * Header card showing the current user's avatar; the whole card is a single click target.
     */
    public static class FeedHeaderViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout mContainer;
        private ImageView mUserImage;

        public FeedHeaderViewHolder(@NonNull View itemView) {
            super(itemView);
            // The cast requires learn_today_card_view to be a LinearLayout in the inflated layout,
            // or creating the holder throws ClassCastException.
            mContainer = (LinearLayout) itemView.findViewById(R.id.learn_today_card_view);
            mUserImage = (ImageView) itemView.findViewById(R.id.learn_today_user_profile_img);
        }

        /**
         * Reloads the avatar on every bind, circle-cropped by Glide; the click lambda captures
         * only the listener and forwards no feed data.
         */
        public void onBind(User user, OnPostClickListener2 listener) {
            Glide.with(itemView.getContext())
                    .load(user.getProfilePicUri())
                    .apply(RequestOptions.circleCropTransform())
                    .into(mUserImage);

            mContainer.setOnClickListener(v -> listener.onHeaderClicked());
        }
    }

    /**
     * Post row with a photo. The public reaction fields are written by the adapter's setMetaData;
     * everything else is filled in onBind.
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
        private ImageView mMediaImage;

        public ImageFeedViewHolder(@NonNull View view) {
            super(view);
            // All views are looked up once per holder and reused across binds; the ids come from
            // feed_new_image_item, including the feed_* ids shared with the other post layouts.
            mainContainer = (ConstraintLayout) view.findViewById(R.id.feed_item_base_card);
            imgUserPic = view.findViewById(R.id.feed_user_img);
            txtUserName = view.findViewById(R.id.feed_user_name);
            txtPostTime = view.findViewById(R.id.feed_post_time);
            txtPostText = view.findViewById(R.id.feed_post_txt);
            imgUpvote = view.findViewById(R.id.feed_img_upvote);
            imgDownvote = view.findViewById(R.id.feed_img_downvote);
            txtLike = view.findViewById(R.id.feed_txt_like);
            txtLikeCount = view.findViewById(R.id.feed_like_count);
            imgComment = view.findViewById(R.id.feed_comment_img);
            txtComment = view.findViewById(R.id.feed_comment_txt);
            txtCommentCount = view.findViewById(R.id.feed_comment_count);
            imgShare = view.findViewById(R.id.feed_share_img);
            txtShare = view.findViewById(R.id.feed_share_txt);
            txtShareCount = view.findViewById(R.id.feed_share_count);
            btnOptions = view.findViewById(R.id.feed_option_btn);
            chipGroup = view.findViewById(R.id.feed_txt_chip_grp);
            mMediaImage = view.findViewById(R.id.feed_media_image);
        }

        /**
         * Fills name, avatar, time, post text, the optional photo and tag chips, then wires every
         * click to the listener with the feed item and position captured at this bind.
         */
        public void onBind(HomeFeed homeFeed, User user, Activity activity, OnPostClickListener2 listener, int position) {
            Post post = homeFeed.getPost();
            txtUserName.setText(post.getUser().getName());
            Glide.with(itemView.getContext())
                    .load(post.getUser().getProfilePicUri())
                    .apply(RequestOptions.circleCropTransform())
                    .into(imgUserPic);
            // The relative time is computed once per bind by DateUtils.getTimeAgo2, so it only
            // changes when the row is bound again.
            txtPostTime.setText(DateUtils.getTimeAgo2(post.getCreatedAt()));
            txtPostText.setContent(post.getPostText());

            MediaObject mediaObject = post.getMediaObject();

            // When the media check fails, the image view keeps its previous visibility and
            // picture, so a recycled holder still shows what it showed last.
            if (mediaObject != null && mediaObject.getMediaType().equals("photo")) {
                mMediaImage.setVisibility(View.VISIBLE);
                Glide.with(itemView.getContext())
                        .load(mediaObject.getMediaImageUri())
                        .into(mMediaImage);
                // Applies the same corner dimension resource to all four corners, and only when
                // the layout actually provides a RoundedImageView.
                if(mMediaImage instanceof RoundedImageView) {
                    ((RoundedImageView)mMediaImage).setCorners(
                            R.dimen.image_rounded_corner,
                            R.dimen.image_rounded_corner,
                            R.dimen.image_rounded_corner,
                            R.dimen.image_rounded_corner
                    );
                }

            }

            // Chips are rebuilt from scratch on every bind; without removeAllViews a recycled
            // holder would keep the previous post's chips and append the new ones after them.
            chipGroup.removeAllViews();
            for (int i = 0; i < post.getTags().size(); i++) {
                // Inflated with a null parent, so the chip has no layout params until addView
                // gives it the group's defaults.
                Chip chip = (Chip) activity.getLayoutInflater().inflate(R.layout.home_feed_chips, null, false);
                chip.setText(post.getTags().get(i).getTitle());
                // Chip ids are the tag indexes 0, 1, 2 and so on, unique only within this group.
                chip.setId(i);
                chip.setGravity(Gravity.CENTER);
                chipGroup.addView(chip);
                // The loop index is copied into a final local so each chip's lambda keeps its own
                // index; the tag is looked up again in post.getTags() when the chip is clicked.
                final int tagIndex = i;
                chip.setOnClickListener(v -> listener.onTagClicked(homeFeed, post.getTags().get(tagIndex), position));
            }
            chipGroup.invalidate();

            btnOptions.setOnClickListener(v -> {
                listener.onOptionsClicked(homeFeed, position);
            });

            // The post text and the card container both report onPostClicked, and the share and
            // comment counts report the same events as their icons.
            txtPostText.setOnClickListener(v -> listener.onPostClicked(homeFeed, position));
            imgUpvote.setOnClickListener(v -> listener.onLikeClicked(homeFeed, position));
            imgDownvote.setOnClickListener(v -> listener.onDislikeClicked(homeFeed, position));
            txtShareCount.setOnClickListener(v -> listener.onShareClicked(homeFeed, position));
            imgShare.setOnClickListener(v -> listener.onShareClicked(homeFeed, position));
            txtCommentCount.setOnClickListener(v -> listener.onCommentClicked(homeFeed, position));
            imgComment.setOnClickListener(v -> listener.onCommentClicked(homeFeed, position));
            mainContainer.setOnClickListener(v -> listener.onPostClicked(homeFeed, position));
            // Set even when the media check failed, so a tap on the image view still reports
            // onMediaImageClicked.
            mMediaImage.setOnClickListener(v -> listener.onMediaImageClicked(homeFeed, position));
            imgUserPic.setOnClickListener(v -> listener.onProfileClicked(homeFeed, position));
        }
    }

    /**
     * Post row without media; it has the same fields and click wiring as the photo row, minus the
     * image view.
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
         * Every id looked up here must exist in feed_new_text_item, since setMetaData writes to
         * the reaction fields without null checks.
         */
        public TextFeedViewHolder(@NonNull View itemView) {
            super(itemView);
            mainContainer = (ConstraintLayout) itemView.findViewById(R.id.feed_item_base_card);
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

        /**
         * Of the extra arguments only activity is read, to inflate the tag chips; the order of
         * steps matches the other post rows.
         */
        public void onBind(HomeFeed homeFeed, User user, Activity activity, OnPostClickListener2 listener, int position) {
            Post post = homeFeed.getPost();
            txtUserName.setText(post.getUser().getName());
            Glide.with(itemView.getContext())
                    .load(post.getUser().getProfilePicUri())
                    .apply(RequestOptions.circleCropTransform())
                    .into(imgUserPic);
            txtPostTime.setText(DateUtils.getTimeAgo2(post.getCreatedAt()));
            txtPostText.setContent(post.getPostText());

            // Clearing first keeps the number of chips equal to post.getTags().size() across
            // recycling; getTags() must not return null, as its size is read directly.
            chipGroup.removeAllViews();
            for (int i = 0; i < post.getTags().size(); i++) {
                Chip chip = (Chip) activity.getLayoutInflater().inflate(R.layout.home_feed_chips, null, false);
                chip.setText(post.getTags().get(i).getTitle());
                chip.setId(i);
                chip.setGravity(Gravity.CENTER);
                chipGroup.addView(chip);
                final int tagIndex = i;
                chip.setOnClickListener(v -> listener.onTagClicked(homeFeed, post.getTags().get(tagIndex), position));
            }
            chipGroup.invalidate();

            btnOptions.setOnClickListener(v -> {
                listener.onOptionsClicked(homeFeed, position);
            });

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
     * Post row with a video, implementing ToroPlayer so a Toro Container drives playback. onBind
     * only stores the video Uri through bind; the Container then calls initialize, play, pause and
     * release, which delegate to a LoopingPlayerHelper created for that Uri.
     */
    public static class VideoFeedViewHolder extends RecyclerView.ViewHolder implements ToroPlayer {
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
        public PlayerView mVideoPlayerView;
        /**
         * Private, but the enclosing adapter sets its aspect ratio from the post's metadata in
         * onBindViewHolder.
         */
        private AspectRatioFrameLayout aspectRatioFrameLayout;
        private ImageView mZoomBtn;

        /**
         * Null until initialize and again after release; every playback method checks it before
         * use.
         */
        LoopingPlayerHelper helper;
        /**
         * Set in onBind through bind and read only when initialize creates a new helper.
         */
        Uri mediaUri;

        public VideoFeedViewHolder(@NonNull View view) {
            super(view);
            mainContainer = (ConstraintLayout) view.findViewById(R.id.feed_item_base_card);
            imgUserPic = view.findViewById(R.id.feed_user_img);
            txtUserName = view.findViewById(R.id.feed_user_name);
            txtPostTime = view.findViewById(R.id.feed_post_time);
            txtPostText = view.findViewById(R.id.feed_post_txt);
            imgUpvote = view.findViewById(R.id.feed_img_upvote);
            imgDownvote = view.findViewById(R.id.feed_img_downvote);
            txtLike = view.findViewById(R.id.feed_txt_like);
            txtLikeCount = view.findViewById(R.id.feed_like_count);
            imgComment = view.findViewById(R.id.feed_comment_img);
            txtComment = view.findViewById(R.id.feed_comment_txt);
            txtCommentCount = view.findViewById(R.id.feed_comment_count);
            imgShare = view.findViewById(R.id.feed_share_img);
            txtShare = view.findViewById(R.id.feed_share_txt);
            txtShareCount = view.findViewById(R.id.feed_share_count);
            btnOptions = view.findViewById(R.id.feed_option_btn);
            chipGroup = view.findViewById(R.id.feed_txt_chip_grp);
            mVideoPlayerView = view.findViewById(R.id.feed_video_player);
            // RESIZE_MODE_FIT scales the video to fit inside the player view without cropping,
            // while the AspectRatioFrameLayout decides the box's shape.
            mVideoPlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
            aspectRatioFrameLayout = view.findViewById(R.id.feed_video_aspect_ratio_frame);
            // Looked up inside the player view rather than the row, so the zoom button must be a
            // descendant of the PlayerView, typically in its controller layout.
            mZoomBtn = mVideoPlayerView.findViewById(R.id.exo_zoom_btn);
        }

        /**
         * Beyond the shared post fields, passes the media link to bind so a later initialize can
         * build a player for it; this method itself neither prepares nor starts playback.
         */
        public void onBind(HomeFeed homeFeed, User user, Activity activity, OnPostClickListener2 listener, int position) {
            Post post = homeFeed.getPost();

            txtUserName.setText(post.getUser().getName());
            Glide.with(itemView.getContext())
                    .load(post.getUser().getProfilePicUri())
                    .apply(RequestOptions.circleCropTransform())
                    .into(imgUserPic);
            txtPostTime.setText(DateUtils.getTimeAgo2(post.getCreatedAt()));
            txtPostText.setContent(post.getPostText());

            chipGroup.removeAllViews();
            for (int i = 0; i < post.getTags().size(); i++) {
                Chip chip = (Chip) activity.getLayoutInflater().inflate(R.layout.home_feed_chips, null, false);
                chip.setText(post.getTags().get(i).getTitle());
                chip.setId(i);
                chip.setGravity(Gravity.CENTER);
                chipGroup.addView(chip);
                final int tagIndex = i;
                chip.setOnClickListener(v -> listener.onTagClicked(homeFeed, post.getTags().get(tagIndex), position));
            }
            chipGroup.invalidate();
            MediaObject mediaObject = post.getMediaObject();
            // If the check fails, mediaUri keeps the value from the previous bind.
            if (mediaObject != null && mediaObject.getMediaType().equals("video")) {
                bind(mediaObject.getMediaLink());
            }
            btnOptions.setOnClickListener(v -> {
                listener.onOptionsClicked(homeFeed, position);
            });

            txtPostText.setOnClickListener(v -> listener.onPostClicked(homeFeed, position));
            imgUpvote.setOnClickListener(v -> listener.onLikeClicked(homeFeed, position));
            imgDownvote.setOnClickListener(v -> listener.onDislikeClicked(homeFeed, position));
            txtShareCount.setOnClickListener(v -> listener.onShareClicked(homeFeed, position));
            imgShare.setOnClickListener(v -> listener.onShareClicked(homeFeed, position));
            txtCommentCount.setOnClickListener(v -> listener.onCommentClicked(homeFeed, position));
            imgComment.setOnClickListener(v -> listener.onCommentClicked(homeFeed, position));
            mainContainer.setOnClickListener(v -> listener.onPostClicked(homeFeed, position));
            // The zoom button reports onVideoZoomClicked with this bind's feed item and position.
            mZoomBtn.setOnClickListener(v -> listener.onVideoZoomClicked(homeFeed, position));
            imgUserPic.setOnClickListener(v -> listener.onProfileClicked(homeFeed, position));
        }

        @NonNull
        @Override
        public View getPlayerView() {
            return this.mVideoPlayerView;
        }

        /**
         * With no helper, before initialize or after release, a fresh PlaybackInfo is returned
         * instead of the last saved position.
         */
        @NonNull
        @Override
        public PlaybackInfo getCurrentPlaybackInfo() {
            return helper != null ? helper.getLatestPlaybackInfo() : new PlaybackInfo();
        }

        /**
         * Creates a helper only when none exists, so a holder keeps its first helper and Uri until
         * release clears it; a rebind to a different video takes effect only after release and a
         * later initialize. Every call adds one more event listener, and the callbacks of that
         * listener are all empty.
         */
        @Override
        public void initialize(@NonNull Container container, @Nullable PlaybackInfo playbackInfo) {
            Log.d("calladex/fhchat", "initialize: video initialized");
            if (helper == null) helper = new LoopingPlayerHelper(this, mediaUri);
            helper.initialize(container, playbackInfo);
            helper.addPlayerEventListener(new EventListener() {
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

                @Override
                public void onFirstFrameRendered() {

                }
            });
        }

        /**
         * Starts the helper, then sets playWhenReady to false on the player attached to
         * mVideoPlayerView; getPlayer must return a player at that point, and nothing happens when
         * there is no helper.
         */
        @Override
        public void play() {
            if (helper != null) {
                helper.play();
                mVideoPlayerView.getPlayer().setPlayWhenReady(false);
            }

        }

        @Override
        public void pause() {
            // A no-op without a helper, so it is harmless to call before initialize or after
            // release.
            if (helper != null) helper.pause();
        }

        @Override
        public boolean isPlaying() {
            // False whenever there is no helper, so a released holder never reports playing.
            return helper != null && helper.isPlaying();
        }

        @Override
        public void release() {
            // Nulls the helper after releasing it, so the next initialize builds a fresh one from
            // the current mediaUri.
            if (helper != null) {
                helper.release();
                helper = null;
            }
        }

        @Override
        public boolean wantsToPlay() {
            // ToroUtil.visibleAreaOffset gives the visible fraction of the player within its
            // parent; at least 0.85 must show, so a row scrolled half out of view, at 0.5, does
            // not ask to play.
            return ToroUtil.visibleAreaOffset(this, itemView.getParent()) >= 0.85;
        }

        @Override
        public int getPlayerOrder() {
            // Orders players by adapter position; getAdapterPosition returns
            // RecyclerView.NO_POSITION (-1) while the holder has no current position.
            return getAdapterPosition();
        }

        @NonNull
        @Override
        public String toString() {
            // Identity hash plus adapter position, which tells holders apart in log output.
            return "ExoPlayer{" + hashCode() + " " + getAdapterPosition() + "}";
        }


        void bind(String videoUrl) {
            // Uri.parse does not check the string; nothing is loaded until initialize builds a
            // helper for this Uri.
            this.mediaUri = Uri.parse(videoUrl);
        }
    }

    /**
     * Post row with an audio strip; the play button's click handler is attached by the adapter in
     * onBindViewHolder, not by this holder's onBind.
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
         * Public so the adapter can swap its play and pause icons and attach the click handler.
         */
        public ImageButton mAudioPlayBtn;
        public SeekBar mAudioSeek;


        public AudioFeedViewHolder(@NonNull View view) {
            super(view);
            mainContainer = (ConstraintLayout) view.findViewById(R.id.feed_item_base_card);
            imgUserPic = view.findViewById(R.id.feed_user_img);
            txtUserName = view.findViewById(R.id.feed_user_name);
            txtPostTime = view.findViewById(R.id.feed_post_time);
            txtPostText = view.findViewById(R.id.feed_post_txt);
            imgUpvote = view.findViewById(R.id.feed_img_upvote);
            imgDownvote = view.findViewById(R.id.feed_img_downvote);
            txtLike = view.findViewById(R.id.feed_txt_like);
            txtLikeCount = view.findViewById(R.id.feed_like_count);
            imgComment = view.findViewById(R.id.feed_comment_img);
            txtComment = view.findViewById(R.id.feed_comment_txt);
            txtCommentCount = view.findViewById(R.id.feed_comment_count);
            imgShare = view.findViewById(R.id.feed_share_img);
            txtShare = view.findViewById(R.id.feed_share_txt);
            txtShareCount = view.findViewById(R.id.feed_share_count);
            btnOptions = view.findViewById(R.id.feed_option_btn);
            chipGroup = view.findViewById(R.id.feed_txt_chip_grp);
            mAudioContainer = view.findViewById(R.id.feed_audio_container);
            mAudioPlayBtn = view.findViewById(R.id.feed_audio_play_btn);
            mAudioSeek = view.findViewById(R.id.feed_audio_seek_bar);

            // Swallow touches so the user cannot drag the seek bar
            mAudioSeek.setOnTouchListener((v, event) -> true);

            // Only changes flagged fromUser are forwarded to MediaPlayerUtils.applySeekBarValue,
            // so progress set from code is never sent back to the player as a seek.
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
         * Binds only the post fields, chips and clicks. It does not touch the play button icon or
         * the seek bar, so a recycled holder keeps whatever icon and progress its previous row
         * left.
         */
        public void onBind(HomeFeed homeFeed, User user, Activity activity, OnPostClickListener2 listener, int position) {
            Post post = homeFeed.getPost();
            txtUserName.setText(post.getUser().getName());
            Glide.with(itemView.getContext())
                    .load(post.getUser().getProfilePicUri())
                    .apply(RequestOptions.circleCropTransform())
                    .into(imgUserPic);
            txtPostTime.setText(DateUtils.getTimeAgo2(post.getCreatedAt()));
            txtPostText.setContent(post.getPostText());

            chipGroup.removeAllViews();
            for (int i = 0; i < post.getTags().size(); i++) {
                Chip chip = (Chip) activity.getLayoutInflater().inflate(R.layout.home_feed_chips, null, false);
                chip.setText(post.getTags().get(i).getTitle());
                chip.setId(i);
                chip.setGravity(Gravity.CENTER);
                chipGroup.addView(chip);
                final int tagIndex = i;
                chip.setOnClickListener(v -> listener.onTagClicked(homeFeed, post.getTags().get(tagIndex), position));
            }
            chipGroup.invalidate();


            btnOptions.setOnClickListener(v -> {
                listener.onOptionsClicked(homeFeed, position);
            });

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
     * Post row for a document attachment; tapping its document area reports onDocumentClicked.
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
        public ConstraintLayout mDocumentContainer;
        public ImageView mFileIcon;
        public TextView mFileName;


        public DocumentFeedViewHolder(@NonNull View view) {
            super(view);
            mainContainer = (ConstraintLayout) view.findViewById(R.id.feed_item_base_card);
            imgUserPic = view.findViewById(R.id.feed_user_img);
            txtUserName = view.findViewById(R.id.feed_user_name);
            txtPostTime = view.findViewById(R.id.feed_post_time);
            txtPostText = view.findViewById(R.id.feed_post_txt);
            imgUpvote = view.findViewById(R.id.feed_img_upvote);
            imgDownvote = view.findViewById(R.id.feed_img_downvote);
            txtLike = view.findViewById(R.id.feed_txt_like);
            txtLikeCount = view.findViewById(R.id.feed_like_count);
            imgComment = view.findViewById(R.id.feed_comment_img);
            txtComment = view.findViewById(R.id.feed_comment_txt);
            txtCommentCount = view.findViewById(R.id.feed_comment_count);
            imgShare = view.findViewById(R.id.feed_share_img);
            txtShare = view.findViewById(R.id.feed_share_txt);
            txtShareCount = view.findViewById(R.id.feed_share_count);
            btnOptions = view.findViewById(R.id.feed_option_btn);
            chipGroup = view.findViewById(R.id.feed_txt_chip_grp);
            mDocumentContainer = view.findViewById(R.id.feed_document_container);
            mFileIcon = view.findViewById(R.id.feed_document_icon);
            mFileName = view.findViewById(R.id.feed_document_name);
        }

        /**
         * Same post binding as the text row, plus the click on the document container.
         */
        public void onBind(HomeFeed homeFeed, User user, Activity activity, OnPostClickListener2 listener, int position) {
            Post post = homeFeed.getPost();
            txtUserName.setText(post.getUser().getName());
            Glide.with(itemView.getContext())
                    .load(post.getUser().getProfilePicUri())
                    .apply(RequestOptions.circleCropTransform())
                    .into(imgUserPic);
            txtPostTime.setText(DateUtils.getTimeAgo2(post.getCreatedAt()));
            txtPostText.setContent(post.getPostText());

            chipGroup.removeAllViews();
            for (int i = 0; i < post.getTags().size(); i++) {
                Chip chip = (Chip) activity.getLayoutInflater().inflate(R.layout.home_feed_chips, null, false);
                chip.setText(post.getTags().get(i).getTitle());
                chip.setId(i);
                chip.setGravity(Gravity.CENTER);
                chipGroup.addView(chip);
                final int tagIndex = i;
                chip.setOnClickListener(v -> listener.onTagClicked(homeFeed, post.getTags().get(tagIndex), position));
            }
            chipGroup.invalidate();


            btnOptions.setOnClickListener(v -> {
                listener.onOptionsClicked(homeFeed, position);
            });

            txtPostText.setOnClickListener(v -> listener.onPostClicked(homeFeed, position));
            imgUpvote.setOnClickListener(v -> listener.onLikeClicked(homeFeed, position));
            imgDownvote.setOnClickListener(v -> listener.onDislikeClicked(homeFeed, position));
            txtShareCount.setOnClickListener(v -> listener.onShareClicked(homeFeed, position));
            imgShare.setOnClickListener(v -> listener.onShareClicked(homeFeed, position));
            txtCommentCount.setOnClickListener(v -> listener.onCommentClicked(homeFeed, position));
            imgComment.setOnClickListener(v -> listener.onCommentClicked(homeFeed, position));
            mainContainer.setOnClickListener(v -> listener.onPostClicked(homeFeed, position));
            imgUserPic.setOnClickListener(v -> listener.onProfileClicked(homeFeed, position));
            // A tap inside the document container is handled by its own listener and reports
            // onDocumentClicked; taps elsewhere on the card open the post.
            mDocumentContainer.setOnClickListener(v -> listener.onDocumentClicked(homeFeed, position));
        }
    }

    /**
     * Post row with a link preview filled from the media object's getOgData title, description and
     * image, with a site logo as fallback image.
     */
    public static class LinkFeedViewHolder extends RecyclerView.ViewHolder {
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
        private RoundedImageView mMediaPreviewImage;
        /**
         * The feed item of the latest bind; the delayed logo load compares against it by reference
         * to detect that the holder was rebound in the meantime.
         */
        private HomeFeed boundFeed;


        public LinkFeedViewHolder(@NonNull View view) {
            super(view);
            mainContainer = (ConstraintLayout) view.findViewById(R.id.feed_item_base_card);
            imgUserPic = view.findViewById(R.id.feed_user_img);
            txtUserName = view.findViewById(R.id.feed_user_name);
            txtPostTime = view.findViewById(R.id.feed_post_time);
            txtPostText = view.findViewById(R.id.feed_post_txt);
            imgUpvote = view.findViewById(R.id.feed_img_upvote);
            imgDownvote = view.findViewById(R.id.feed_img_downvote);
            txtLike = view.findViewById(R.id.feed_txt_like);
            txtLikeCount = view.findViewById(R.id.feed_like_count);
            imgComment = view.findViewById(R.id.feed_comment_img);
            txtComment = view.findViewById(R.id.feed_comment_txt);
            txtCommentCount = view.findViewById(R.id.feed_comment_count);
            imgShare = view.findViewById(R.id.feed_share_img);
            txtShare = view.findViewById(R.id.feed_share_txt);
            txtShareCount = view.findViewById(R.id.feed_share_count);
            btnOptions = view.findViewById(R.id.feed_option_btn);
            chipGroup = view.findViewById(R.id.feed_txt_chip_grp);
            mLinkContainer = view.findViewById(R.id.feed_link_container);
            mMediaPreviewTitle = view.findViewById(R.id.feed_media_preview_title);
            mMediaPreviewSubtitle = view.findViewById(R.id.feed_media_preview_subtitle);
            mMediaLink = view.findViewById(R.id.feed_media_preview_link);
            mMediaPreviewImage = view.findViewById(R.id.feed_media_preview_image);
        }

        /**
         * Fills the post fields, then the link preview when the link yields no video id, then
         * chips and clicks; onPostLinkClicked is reported for taps on the preview area.
         */
        public void onBind(HomeFeed homeFeed, User user, Activity activity, OnPostClickListener2 listener, int position) {
            Post post = homeFeed.getPost();
            txtUserName.setText(post.getUser().getName());
            Glide.with(itemView.getContext())
                    .load(post.getUser().getProfilePicUri())
                    .apply(RequestOptions.circleCropTransform())
                    .into(imgUserPic);
            txtPostTime.setText(DateUtils.getTimeAgo2(post.getCreatedAt()));
            txtPostText.setContent(post.getPostText());
            // Recorded before the image request starts, so that request's failure callback can
            // tell whether this bind is still the current one.
            boundFeed = homeFeed;
            MediaObject mediaObject = post.getMediaObject();
            if (mediaObject != null && mediaObject.getMediaType().equals("link")) {
                // Only links whose id lookup contains "error" fill the preview; for any other
                // result the preview views keep their previous content.
                String videoId = AppUtils.getIdFromYTLink(mediaObject.getMediaLink(mediaObject.getLink()));
                if (videoId.contains("error")) {
                    String title, subtitle, image;
                    title = mediaObject.getOgData("title");
                    subtitle = mediaObject.getOgData("description");
                    image = mediaObject.getOgData("image");
                    // getOgData results must be non-null, since their length is read directly; an
                    // empty title or description hides that view with GONE.
                    if (title.length() > 0) {
                        mMediaPreviewTitle.setVisibility(View.VISIBLE);
                    } else {
                        mMediaPreviewTitle.setVisibility(View.GONE);
                    }
                    if (subtitle.length() > 0) {
                        mMediaPreviewSubtitle.setVisibility(View.VISIBLE);
                    } else {
                        mMediaPreviewSubtitle.setVisibility(View.GONE);
                    }
                    // getLink must be non-null as well; an empty link hides the link text line.
                    if (mediaObject.getLink().length() > 0) {
                        mMediaLink.setVisibility(View.VISIBLE);
                    } else {
                        mMediaLink.setVisibility(View.GONE);
                    }
                    mMediaPreviewTitle.setText(title);
                    mMediaPreviewSubtitle.setText(subtitle);
                    mMediaLink.setText(mediaObject.getLink());
                    mMediaPreviewImage.setVisibility(View.VISIBLE);
                    // The listener only acts on failure; returning false from both callbacks lets
                    // Glide continue with its normal handling of the target.
                    Glide.with(itemView.getContext())
                            .load(image)
                            .listener(new RequestListener<Drawable>() {
                                @Override
                                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                    // Fall back to the site's logo when the preview image cannot be loaded
                                    try {
                                        URI uri = new URI(mediaObject.getLink());
                                        String domain = uri.getHost();
                                        if(domain.startsWith("www.")) {
                                            domain = domain.substring(4);
                                        }
                                        String clearbitUrl = "https://logo.clearbit.com/" + domain;

                                        // new Handler() binds to the looper of the thread running
                                        // this callback. The logo load runs 100 ms later and only
                                        // if the holder still shows the same feed item; after a
                                        // rebind the reference check fails and nothing is loaded.
                                        new Handler().postDelayed(() -> {
                                                    if (boundFeed == homeFeed) {
                                                        Glide.with(itemView.getContext())
                                                                .load(clearbitUrl)
                                                                .into(mMediaPreviewImage);
                                                    }
                                                }
                                                ,100
                                        );
                                    } catch (Exception e1) {
                                        // When no host can be worked out the image view is hidden;
                                        // the next preview bind makes it visible again before
                                        // loading.
                                        mMediaPreviewImage.setVisibility(View.GONE);
                                        Log.e("calladex/fhchat", "Failed to parse URI for clearbit logo");
                                    }
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                    return false;
                                }
                            })
                            .into(mMediaPreviewImage);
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

            // Chips are rebuilt for every link row, whether or not the preview was filled above.
            chipGroup.removeAllViews();
            for (int i = 0; i < post.getTags().size(); i++) {
                Chip chip = (Chip) activity.getLayoutInflater().inflate(R.layout.home_feed_chips, null, false);
                chip.setText(post.getTags().get(i).getTitle());
                chip.setId(i);
                chip.setGravity(Gravity.CENTER);
                chipGroup.addView(chip);
                final int tagIndex = i;
                chip.setOnClickListener(v -> listener.onTagClicked(homeFeed, post.getTags().get(tagIndex), position));
            }
            chipGroup.invalidate();


            btnOptions.setOnClickListener(v -> {
                listener.onOptionsClicked(homeFeed, position);
            });

            txtPostText.setOnClickListener(v -> listener.onPostClicked(homeFeed, position));
            imgUpvote.setOnClickListener(v -> listener.onLikeClicked(homeFeed, position));
            imgDownvote.setOnClickListener(v -> listener.onDislikeClicked(homeFeed, position));
            txtShareCount.setOnClickListener(v -> listener.onShareClicked(homeFeed, position));
            imgShare.setOnClickListener(v -> listener.onShareClicked(homeFeed, position));
            txtCommentCount.setOnClickListener(v -> listener.onCommentClicked(homeFeed, position));
            imgComment.setOnClickListener(v -> listener.onCommentClicked(homeFeed, position));
            mainContainer.setOnClickListener(v -> listener.onPostClicked(homeFeed, position));
            // The preview area reports onPostLinkClicked, while taps elsewhere on the card report
            // onPostClicked.
            mLinkContainer.setOnClickListener(v -> listener.onPostLinkClicked(homeFeed, position));
        }
    }


    /**
     * Row holding a horizontal list of communities; each bind builds a fresh layout manager and
     * TownRecyclerAdapter for it.
     */
    public static class TownViewHolder extends RecyclerView.ViewHolder {
        private TextView mItemHeading;
        private TextView mSeeAll;
        private RecyclerView mItemRv;

        public TownViewHolder(@NonNull View itemView) {
            super(itemView);
            mItemHeading = itemView.findViewById(R.id.item_heading);
            mItemRv = itemView.findViewById(R.id.item_rv);
            mSeeAll = itemView.findViewById(R.id.item_see_all);
        }

        /**
         * The heading is the fixed text "My Towns". communities must be non-null, since its size
         * sets the initial prefetch count: with 6 communities the horizontal layout manager
         * prefetches 6 children when this row is about to appear.
         */
        public void onBind(List<Community> communities, RecyclerView.RecycledViewPool viewPool, OnPostClickListener2 listener, int position, boolean isSeeAllActive, HashMap<String, UserCommunity> userCommunityHashMap) {
            mItemHeading.setText("My Towns");
            LinearLayoutManager layoutManager = new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false);
            layoutManager.setInitialPrefetchItemCount(communities.size());

            // The last two constructor arguments are null; the listener and the user communities
            // map come from the enclosing adapter.
            TownRecyclerAdapter adapter = new TownRecyclerAdapter(communities, userCommunityHashMap, listener, null, null);

            mItemRv.setLayoutManager(layoutManager);
            mItemRv.setAdapter(adapter);
            // The adapter-wide pool is attached on every bind, so all town rows share their child
            // views.
            mItemRv.setRecycledViewPool(viewPool);

            // onBindViewHolder always passes false, so the see-all link stays hidden in this
            // adapter while its click listener is still set.
            if (isSeeAllActive)
                mSeeAll.setVisibility(View.VISIBLE);
            else
                mSeeAll.setVisibility(View.GONE);

            mSeeAll.setOnClickListener(v -> listener.onSeeAllClicked());

        }
    }

    /**
     * Post row for a link that yields a video id; it shows a still thumbnail rather than a player.
     */
    public static class YTEmbedFeedViewHolder extends RecyclerView.ViewHolder {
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
        public ImageView mYtThumbnail;
        public ImageView mYtIcon;


        public YTEmbedFeedViewHolder(@NonNull View view) {
            super(view);
            mainContainer = (ConstraintLayout) view.findViewById(R.id.feed_item_base_card);
            imgUserPic = view.findViewById(R.id.feed_user_img);
            txtUserName = view.findViewById(R.id.feed_user_name);
            txtPostTime = view.findViewById(R.id.feed_post_time);
            txtPostText = view.findViewById(R.id.feed_post_txt);
            imgUpvote = view.findViewById(R.id.feed_img_upvote);
            imgDownvote = view.findViewById(R.id.feed_img_downvote);
            txtLike = view.findViewById(R.id.feed_txt_like);
            txtLikeCount = view.findViewById(R.id.feed_like_count);
            imgComment = view.findViewById(R.id.feed_comment_img);
            txtComment = view.findViewById(R.id.feed_comment_txt);
            txtCommentCount = view.findViewById(R.id.feed_comment_count);
            imgShare = view.findViewById(R.id.feed_share_img);
            txtShare = view.findViewById(R.id.feed_share_txt);
            txtShareCount = view.findViewById(R.id.feed_share_count);
            btnOptions = view.findViewById(R.id.feed_option_btn);
            chipGroup = view.findViewById(R.id.feed_txt_chip_grp);
            mYtThumbnail = view.findViewById(R.id.feed_yt_player_view2);
        }

        /**
         * Loads the thumbnail only when a media object exists, then binds chips and clicks like
         * the other post rows.
         */
        public void onBind(HomeFeed homeFeed, User user, Activity activity, OnPostClickListener2 listener, int position) {
            Post post = homeFeed.getPost();
            MediaObject mediaObject = post.getMediaObject();
            txtUserName.setText(post.getUser().getName());
            Glide.with(itemView.getContext())
                    .load(post.getUser().getProfilePicUri())
                    .apply(RequestOptions.circleCropTransform())
                    .into(imgUserPic);
            txtPostTime.setText(DateUtils.getTimeAgo2(post.getCreatedAt()));
            txtPostText.setContent(post.getPostText());
            if (mediaObject != null) {
                Log.d("calladex/fhchat", "onBind: YT Url " + mediaObject.getLink());
                // The thumbnail URL places the id from getIdFromYTLink before "/0.jpg";
                // getItemViewType routes only links whose id lookup has no "error" to this row.
                String thumbnailUrl = "https://img.youtube.com/vi/" + AppUtils.getIdFromYTLink(mediaObject.getLink()) + "/0.jpg";
                Glide.with(itemView.getContext())
                        .load(thumbnailUrl)
                        .into(mYtThumbnail);
                if(mYtThumbnail instanceof RoundedImageView) {
                    ((RoundedImageView)mYtThumbnail).setCorners(
                            R.dimen.image_rounded_corner,
                            R.dimen.image_rounded_corner,
                            R.dimen.image_rounded_corner,
                            R.dimen.image_rounded_corner
                    );
                }
            }

            chipGroup.removeAllViews();
            for (int i = 0; i < post.getTags().size(); i++) {
                Chip chip = (Chip) activity.getLayoutInflater().inflate(R.layout.home_feed_chips, null, false);
                chip.setText(post.getTags().get(i).getTitle());
                chip.setId(i);
                chip.setGravity(Gravity.CENTER);
                chipGroup.addView(chip);
                final int tagIndex = i;
                chip.setOnClickListener(v -> listener.onTagClicked(homeFeed, post.getTags().get(tagIndex), position));
            }
            chipGroup.invalidate();


            btnOptions.setOnClickListener(v -> {
                listener.onOptionsClicked(homeFeed, position);
            });

            txtPostText.setOnClickListener(v -> listener.onPostClicked(homeFeed, position));
            imgUpvote.setOnClickListener(v -> listener.onLikeClicked(homeFeed, position));
            imgDownvote.setOnClickListener(v -> listener.onDislikeClicked(homeFeed, position));
            txtShareCount.setOnClickListener(v -> listener.onShareClicked(homeFeed, position));
            imgShare.setOnClickListener(v -> listener.onShareClicked(homeFeed, position));
            txtCommentCount.setOnClickListener(v -> listener.onCommentClicked(homeFeed, position));
            imgComment.setOnClickListener(v -> listener.onCommentClicked(homeFeed, position));
            // Only the card container and the post text report onPostClicked; the thumbnail has no
            // listener of its own.
            mainContainer.setOnClickListener(v -> listener.onPostClicked(homeFeed, position));
        }
    }

    /**
     * Row of tag chips; given null or an empty list it hides its card instead of showing an empty
     * group.
     */
    public static class TagViewHolder extends RecyclerView.ViewHolder {
        private ChipGroup mChipGrp;
        private ConstraintLayout baseCard;

        public TagViewHolder(@NonNull View itemView) {
            super(itemView);
            baseCard = itemView.findViewById(R.id.feed_item_chip_base_card);
            mChipGrp = itemView.findViewById(R.id.feed_item_chip_grp);
        }

        /**
         * Unlike the post rows, chips here use feed_tags_chip_layout, get no ids, and report
         * onChipClicked with the Tag itself. removeAllViews runs only in the non-empty branch, so
         * a hidden card may still hold its old chips.
         */
        public void onBind(List<Tag> tags, Activity activity, OnPostClickListener2 listener) {
            if (tags != null && tags.size() > 0) {
                baseCard.setVisibility(View.VISIBLE);
                mChipGrp.removeAllViews();
                for (Tag tag : tags) {
                    Chip chip = (Chip) activity.getLayoutInflater().inflate(R.layout.feed_tags_chip_layout, null, false);
                    chip.setText(tag.getTitle());
                    chip.setGravity(Gravity.CENTER);
                    mChipGrp.addView(chip);
                    // The enhanced for loop gives each lambda its own tag variable, so no index
                    // copy is needed.
                    chip.setOnClickListener(v -> listener.onChipClicked(tag));
                }
            } else {
                baseCard.setVisibility(View.GONE);
            }

        }
    }


}
