/*
 * Renders a home feed as a RecyclerView with a fixed header card at adapter position 0 and one row
 * per HomeFeed entry after it, so every feed index is the adapter position minus one.
 * getItemViewType picks a row kind from the entry's type string and, for posts, from the media
 * type. onCreateViewHolder inflates the matching holder, and onBindViewHolder fills it and then
 * calls setMetaData to paint vote, comment and share counts and the current user's own reactions.
 * Audio rows drive the static MediaPlayerUtils player and keep per-post play state in the map
 * given to setAudioStatus, while video rows act as players for a Toro container. The audio status
 * and user reaction maps start null and must be set before post rows are bound, tapped or cleared.
 */
package org.calladex.messenger2.newUI.home;

import android.annotation.SuppressLint;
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
import org.calladex.messenger2.newUI.TownRecyclerAdapter;
import org.calladex.messenger2.ui.OnPostClickListener2;
import org.calladex.messenger2.utils.AppUtils;
import org.calladex.messenger2.utils.AudioStatus;
import org.calladex.messenger2.utils.DateUtils;
import org.calladex.messenger2.utils.MediaPlayerUtils;
import org.calladex.messenger2.utils.ReadMoreTextView;

/**
 * Multi-type feed adapter: every tap in every row is forwarded to one OnPostClickListener2, and
 * audio playback events go to a MediaPlayerUtils.Listener. Rows are told apart only by the view
 * type codes declared below.
 */
public class HomeNewFeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Signed-in user, handed to each row's onBind together with the feed entry.
     */
    private User user;
    /**
     * Entries backing rows 1..size. The list is held by reference, so clear() empties the caller's
     * list in place. A null list makes getItemCount report no rows at all, the header included.
     */
    private List<HomeFeed> homeFeedList;
    /**
     * Activity whose layout inflater builds the tag chips in every post row and in the standalone
     * tag row.
     */
    private Activity activity;
    /**
     * Source of drawables and colours in setMetaData and the audio button, and the context passed
     * to MediaPlayerUtils when a track is started.
     */
    private Context context;
    /**
     * Receives every tap from every row kind: post, like, dislike, comment, share, options, tag,
     * profile, media, document, link, zoom, header and see-all.
     */
    private OnPostClickListener2 listener;
    /**
     * Told when a play tap lands on an idle track, and passed to MediaPlayerUtils as the player's
     * listener when a track is started.
     */
    private MediaPlayerUtils.Listener listener1;
    /**
     * Play state per post id, read and written only by the audio play button at tap time. The
     * lookups have no null check, so the map must hold an entry for an audio post before its
     * button is tapped.
     */
    private HashMap<String, AudioStatus> audioStatusList;
    /**
     * The current user's reactions, keyed by post id and then by reaction type ("like", "dislike",
     * "reply", "share"). setMetaData only tests whether a key is present; the PostReaction values
     * are never read here.
     */
    private HashMap<String, HashMap<String, PostReaction>> userReactions;
    /**
     * One pool shared by the nested horizontal lists of all town rows, so their item views can be
     * reused across those rows instead of each nested list keeping its own.
     */
    private RecyclerView.RecycledViewPool viewPool = new RecyclerView.RecycledViewPool();

    /**
     * View type codes returned by getItemViewType and matched in onCreateViewHolder. HEADER is
     * produced only for position 0.
     */
    public static final int FEED_TYPE_HEADER = 1101;
    /**
     * Post whose media object is null.
     */
    public static final int FEED_TYPE_TEXT = 1102;
    public static final int FEED_TYPE_IMAGE = 1103;
    public static final int FEED_TYPE_VIDEO = 1104;
    public static final int FEED_TYPE_AUDIO = 1105;
    public static final int FEED_TYPE_DOCUMENT = 1106;
    /**
     * Chosen for "link" posts whose link yields a video id from AppUtils.getIdFromYTLink.
     */
    public static final int FEED_TYPE_YT_EMBED = 1107;
    /**
     * Chosen for "link" posts whose id lookup answers with a string containing "error".
     */
    public static final int FEED_TYPE_LINK = 1108;
    /**
     * Entry type "community": a horizontal list of towns inside one row.
     */
    public static final int FEED_TYPE_TOWN_RV = 1109;
    /**
     * Entry type "tag": a card of tag chips.
     */
    public static final int FEED_TYPE_TAG = 1110;
    public static final int FEED_TYPE_USER_INTEREST = 1111;

    /**
     * Stores collaborators only. The audio status and user reaction maps are not taken here and
     * stay null until setAudioStatus and setUserReactions run.
     */
    public HomeNewFeedAdapter(List<HomeFeed> homeFeedList,
                              User user,
                              Activity activity,
                              Context context,
                              MediaPlayerUtils.Listener listener1,
                              OnPostClickListener2 listener) {
        this.homeFeedList = homeFeedList;
        this.user = user;
        this.activity = activity;
        this.listener = listener;
        this.context = context;
        this.listener1 = listener1;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == FEED_TYPE_HEADER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.learn_today_card_new, parent, false);
            return new FeedHeaderViewHolder(view);
        }
        if (viewType == FEED_TYPE_TEXT) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.feed_new_text_item, parent, false);
            return new TextFeedViewHolder(view);
        }
        if (viewType == FEED_TYPE_IMAGE) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.feed_new_image_item, parent, false);
            return new ImageFeedViewHolder(view);
        }
        if (viewType == FEED_TYPE_VIDEO) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.feed_new_video_item, parent, false);
            return new VideoFeedViewHolder(view);
        }
        if (viewType == FEED_TYPE_AUDIO) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.feed_new_audio_item, parent, false);
            return new AudioFeedViewHolder(view);
        }
        if (viewType == FEED_TYPE_DOCUMENT) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.feed_new_document_item, parent, false);
            return new DocumentFeedViewHolder(view);
        }
        if (viewType == FEED_TYPE_LINK) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.feed_new_link_item, parent, false);
            return new LinkFeedViewHolder(view);
        }
        if (viewType == FEED_TYPE_YT_EMBED) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.feed_new_yt_embed_item, parent, false);
            return new YTEmbedFeedViewHolder(view);
        }
        if (viewType == FEED_TYPE_TOWN_RV) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.trending_town_layout, parent, false);
            return new TownViewHolder(view);
        }
        if (viewType == FEED_TYPE_TAG) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.feed_new_tag_item, parent, false);
            return new TagViewHolder(view);
        }
        // Any code not matched above ends here, including 0, which getItemViewType returns when an
        // entry's type or media type matches none of its cases.
        throw new IllegalArgumentException("View type is not supported");
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The header takes no feed entry, only the listener for its single tap target.
        if (holder instanceof FeedHeaderViewHolder) {
            ((FeedHeaderViewHolder) holder).onBind(user, listener);
        } else if (holder instanceof TextFeedViewHolder) {
            ((TextFeedViewHolder) holder).onBind(homeFeedList.get(position - 1), user, activity, listener, position - 1);
            // setMetaData is given the feed index, not the adapter position, because it indexes
            // homeFeedList directly.
            setMetaData((TextFeedViewHolder) holder, position - 1);
        } else if (holder instanceof ImageFeedViewHolder) {
            ((ImageFeedViewHolder) holder).onBind(homeFeedList.get(position - 1), user, activity, listener, position - 1);
            setMetaData((ImageFeedViewHolder) holder, position - 1);
        } else if (holder instanceof VideoFeedViewHolder) {
            ((VideoFeedViewHolder) holder).onBind(homeFeedList.get(position - 1), user, activity, listener, position - 1);
            setMetaData((VideoFeedViewHolder) holder, position - 1);

            // Frame sizing happens here rather than in the holder because it reads the post's
            // metadata. When the metadata is null, the frame keeps whatever ratio it had from its
            // previous binding.
            MediaObject mediaObject = homeFeedList.get(position - 1).getPost().getMediaObject();
            if (mediaObject.getMetaData() != null) {
                // Both width and height must be present and non-empty, otherwise the frame falls
                // back to 4:3. A non-numeric value makes the parse throw out of onBindViewHolder.
                if (mediaObject.getMetaData("width") != null && mediaObject.getMetaData("width").length() > 0 && mediaObject.getMetaData("height") != null && mediaObject.getMetaData("height").length() > 0) {
                    // The ratio passed on is width divided by height: 1280 by 720 gives about 1.78
                    // for landscape, 720 by 1280 about 0.56 for portrait.
                    float aspectRatioWidth = Float.parseFloat(mediaObject.getMetaData("width"));
                    float aspectRatioHeight = 0f;
                    if (Integer.parseInt(mediaObject.getMetaData("height")) < 200 && Integer.parseInt(mediaObject.getMetaData("height")) > 450) {
                        aspectRatioHeight = 450;
                    } else {
                        aspectRatioHeight = Float.parseFloat(mediaObject.getMetaData("height"));
                    }

                    ((VideoFeedViewHolder) holder).aspectRatioFrameLayout.setAspectRatio(aspectRatioWidth / aspectRatioHeight);
                } else {
                    ((VideoFeedViewHolder) holder).aspectRatioFrameLayout.setAspectRatio(4f / 3);
                }
            }

        } else if (holder instanceof AudioFeedViewHolder) {
            ((AudioFeedViewHolder) holder).onBind(homeFeedList.get(position - 1), user, activity, listener, position - 1);

            // The post is captured by the click lambda below; its id is the key into
            // audioStatusList on every tap.
            Post post = homeFeedList.get(position - 1).getPost();

            // A null media object or a non-audio type skips the play handler and goes straight to
            // setMetaData.
            MediaObject mediaObject = post.getMediaObject();
            // if this is an audio post
            if (mediaObject != null && mediaObject.getMediaType().equals("audio")) {

                // The link is used only when playback starts from scratch; pause and resume act on
                // whatever the shared player already holds.
                String mediaLink = mediaObject.getMediaLink();

                // The handler reads the play state when tapped, not when bound, so a status change
                // between binding and the tap is honoured. The surrounding catch covers only
                // attaching the listener; exceptions inside the click run later and are not caught
                // by it.
                try {
                    ((AudioFeedViewHolder) holder).mAudioPlayBtn.setOnClickListener(view -> {

                        // notify the listener if the audio is idle
                        if (audioStatusList.get(post.getId()).getAudioState() == AudioStatus.AUDIO_STATE.IDLE.ordinal()) {
                            // Fires before the state switch below, so the listener hears about a
                            // tap on an idle track before that track is started.
                            listener1.onAudioComplete();
                        }

                        // get current state
                        int post_audio_state = audioStatusList.get(post.getId()).getAudioState();

                        // Three-way switch: PLAYING pauses, PAUSED resumes, and any other state
                        // starts the track from its link. The icon always shows the action the
                        // next tap will take: play arrow while paused, pause bars while playing.
                        if (post_audio_state == AudioStatus.AUDIO_STATE.PLAYING.ordinal()) {
                            // pause audio
                            ((AudioFeedViewHolder) holder).mAudioPlayBtn.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_baseline_play_arrow_24));
                            // Pauses the single shared player, whichever track it currently holds.
                            MediaPlayerUtils.pauseMediaPlayer();

                            // update the audio state with paused
                            audioStatusList.get(post.getId()).setAudioState(AudioStatus.AUDIO_STATE.PAUSED.ordinal());
                            // Stores the same mutated instance back under the same key.
                            audioStatusList.put(post.getId(), audioStatusList.get(post.getId()));


                        } else if (post_audio_state == AudioStatus.AUDIO_STATE.PAUSED.ordinal()) {
                            // play audio
                            ((AudioFeedViewHolder) holder).mAudioPlayBtn.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_baseline_pause_24));
                            // Resumes the shared player from where it was paused, without
                            // reloading the link.
                            MediaPlayerUtils.playMediaPlayer();

                            // update the state to playing
                            audioStatusList.get(post.getId()).setAudioState(AudioStatus.AUDIO_STATE.PLAYING.ordinal());
                            audioStatusList.put(post.getId(), audioStatusList.get(post.getId()));

                        } else {
                            ((AudioFeedViewHolder) holder).mAudioPlayBtn.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_baseline_pause_24));
                            // The state is written as PLAYING before the player is started. It is
                            // rolled back if startAndPlayMediaPlayer throws.
                            audioStatusList.get(post.getId()).setAudioState(AudioStatus.AUDIO_STATE.PLAYING.ordinal());
                            // The PLAYING state is written before the start call so that a second
                            // tap while the call is running takes the pause branch.
                            audioStatusList.put(post.getId(), audioStatusList.get(post.getId()));

                            try {
                                // Loads and starts the link on the shared player, with listener1
                                // receiving its events. Only IOException is handled here; other
                                // exceptions propagate out of the click.
                                MediaPlayerUtils.startAndPlayMediaPlayer(context, mediaLink, listener1);
                                // The duration is read after the start returns, so it belongs to
                                // the track just loaded.
                                audioStatusList.get(post.getId()).setTotalDuration(MediaPlayerUtils.getTotalDuration());
                                audioStatusList.put(post.getId(), audioStatusList.get(post.getId()));
                            } catch (IOException e) {
                                e.printStackTrace();
                                // Restores the state captured before the tap and the play icon, so
                                // the next tap tries to start the track again. No put follows
                                // because the mutated object is already the one stored in the map.
                                audioStatusList.get(post.getId()).setAudioState(post_audio_state);
                                ((AudioFeedViewHolder) holder).mAudioPlayBtn.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_baseline_play_arrow_24));
                            }

                        }

                    });

                } catch (Exception e) {
                    // Logs failures while attaching the handler under a generic tag; the row still
                    // gets its metadata below.
                    Log.e("TAG", "Error : " + e.toString());
                }
            }

            // setMetaData touches only counters and reaction colours, so its order relative to the
            // play handler does not matter.
            setMetaData((AudioFeedViewHolder) holder, position - 1);
        } else if (holder instanceof DocumentFeedViewHolder) {
            ((DocumentFeedViewHolder) holder).onBind(homeFeedList.get(position - 1), user, activity, listener, position - 1);
            setMetaData((DocumentFeedViewHolder) holder, position - 1);
        } else if (holder instanceof LinkFeedViewHolder) {
            ((LinkFeedViewHolder) holder).onBind(homeFeedList.get(position - 1), user, activity, listener, position - 1);
            setMetaData((LinkFeedViewHolder) holder, position - 1);
        } else if (holder instanceof YTEmbedFeedViewHolder) {
            ((YTEmbedFeedViewHolder) holder).onBind(homeFeedList.get(position - 1), user, activity, listener, position - 1);
            setMetaData((YTEmbedFeedViewHolder) holder, position - 1);
        } else if (holder instanceof TownViewHolder) {
            ((TownViewHolder) holder)
                    .onBind(homeFeedList
                                    .get(position - 1)
                                    .getCommunities(),
                            viewPool,
                            listener,
                            position - 1,
                            true);
        } else if (holder instanceof TagViewHolder) {
            ((TagViewHolder) holder)
                    .onBind(homeFeedList.get(position - 1).getTags(),
                            activity,
                            listener);
        }
    }

    /**
     * Replaces the backing list and rebinds every row, header included; no per-item difference is
     * computed.
     */
    public void setHomeFeedList(List<HomeFeed> homeFeedList) {
        this.homeFeedList = homeFeedList;
        notifyDataSetChanged();
    }

    /**
     * The play handlers read this field when tapped, so the new map applies even to rows already
     * on screen; the full rebind repaints all rows anyway.
     */
    public void setAudioStatus(HashMap<String, AudioStatus> audioStatusList) {
        this.audioStatusList = audioStatusList;
        notifyDataSetChanged();
    }

    /**
     * setMetaData reads this map on every post bind, so the full rebind repaints each row's
     * reaction colours from the new map.
     */
    public void setUserReactions(HashMap<String, HashMap<String, PostReaction>> userReactions) {
        this.userReactions = userReactions;
        notifyDataSetChanged();
    }

    /**
     * Empties the feed and both maps in place, then reports rows 1..size removed, leaving the
     * header at 0: with 7 entries it calls notifyItemRangeRemoved(1, 7). A null or empty list does
     * nothing and leaves both maps untouched.
     */
    public void clear() {
        if (homeFeedList != null && homeFeedList.size() > 0) {
            // Captured before clearing, since afterwards size() is 0 and the removal range would
            // be empty.
            int size = homeFeedList.size();
            this.homeFeedList.clear();
            // Both maps are cleared without null checks, so setAudioStatus and setUserReactions
            // must have run before clear on a non-empty feed.
            audioStatusList.clear();
            userReactions.clear();
            notifyItemRangeRemoved(1, size);
        }
    }

    @Override
    public int getItemCount() {
        // One more than the list size for the header: 5 entries give 6 rows. A null list gives 0,
        // so the header is not shown either.
        return homeFeedList == null ? 0 : homeFeedList.size() + 1;
    }

    /**
     * Takes a feed index and shifts it past the header: feed index 2 refreshes adapter row 3.
     */
    public void updateItemByPosition(int position) {
        notifyItemChanged(position + 1);
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is always the header, whatever the list holds.
        if (position == 0) {
            return FEED_TYPE_HEADER;
        }

        // Entry type strings are compared exactly: "post", "community" and "tag" are the only ones
        // recognised.
        if (homeFeedList.get(position - 1).getType().equals("post")) {
            // A post without a media object is a plain text row.
            if (homeFeedList.get(position - 1).getPost().getMediaObject() == null) {
                return FEED_TYPE_TEXT;
            } else {
                // The media type string is matched exactly; any value not listed falls out of the
                // switch to the default at the end of the method.
                switch (homeFeedList.get(position - 1).getPost().getMediaObject().getMediaType()) {
                    case "photo":
                        return FEED_TYPE_IMAGE;
                    case "video":
                        return FEED_TYPE_VIDEO;
                    case "audio":
                        return FEED_TYPE_AUDIO;
                    case "document":
                        return FEED_TYPE_DOCUMENT;
                    case "link":
                        if (homeFeedList.get(position - 1).getPost().getMediaObject().getMediaType().equals("link")) {
                            // A reply containing "error" marks the link as not being a video link,
                            // giving a LINK row; any other reply is taken as a video id, giving a
                            // YT_EMBED row. YTEmbedFeedViewHolder runs the same lookup to build
                            // its thumbnail address.
                            String idResult = AppUtils.getIdFromYTLink(homeFeedList.get(position - 1).getPost().getMediaObject().getLink());
                            if (idResult.contains("error")) {
                                return FEED_TYPE_LINK;
                            } else {
                                return FEED_TYPE_YT_EMBED;
                            }
                        }
                }
            }
        } else if (homeFeedList.get(position - 1).getType().equals("community")) {
            // A community entry's communities list feeds the nested towns list.
            return FEED_TYPE_TOWN_RV;
        } else if (homeFeedList.get(position - 1).getType().equals("tag")) {
            // A tag entry's tags list fills the chip card.
            return FEED_TYPE_TAG;
        }

        // RecyclerView.Adapter's default is 0, a code onCreateViewHolder has no branch for.
        return super.getItemViewType(position);
    }

    /**
     * Paints reaction counters and the user's own reaction state for one post row; pos is a feed
     * index, not an adapter position. Each holder class has its own branch with the same steps
     * because the holders share field names but no common type, so a change to one branch needs
     * the same change in all seven. Header, town and tag holders match no branch and are left
     * alone. userReactions must be set before any post row is bound, since it is read without a
     * null check.
     */
    public void setMetaData(RecyclerView.ViewHolder holder, int pos) {
        if (holder instanceof TextFeedViewHolder) {
            // Counts come from the post itself while highlighting comes from userReactions; the
            // two sources are not reconciled with each other.
            Post post = homeFeedList.get(pos).getPost();
            String postId = post.getId();
            int total_up_votes = post.getReactionCount("like");
            int total_down_votes = post.getReactionCount("dislike");
            // Debug log of the id and both raw counts before the net score is formed.
            Log.d("calladex/fhchat", "setMetaData: " + postId + " " + total_up_votes + " " + total_down_votes);
            // Net score is likes minus dislikes: 5 likes and 2 dislikes show "3", 1 like and 4
            // dislikes show "-3", equal counts hide the label.
            int total_votes = total_up_votes - total_down_votes;
            // A zero score hides the label with INVISIBLE, which keeps its space so the vote row
            // does not shift.
            if (total_votes != 0) {
                ((TextFeedViewHolder) holder).txtLikeCount.setText(Integer.toString(total_votes));
                ((TextFeedViewHolder) holder).txtLikeCount.setVisibility(View.VISIBLE);
            } else {
                ((TextFeedViewHolder) holder).txtLikeCount.setVisibility(View.INVISIBLE);
            }

            // change upvote image based on user reactions
            HashMap<String, PostReaction> userReactionMap;
            // A post with no entry gets an empty map, so every check below falls to the unreacted
            // branch.
            if (userReactions.containsKey(postId)) {
                userReactionMap = userReactions.get(postId);
            } else {
                userReactionMap = new HashMap<>();
            }

            // A like highlights the upvote icon and also the like label and count, which both vote
            // buttons share.
            if (userReactionMap.containsKey("like")) {
                ((TextFeedViewHolder) holder).imgUpvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_upvote_filled));
                ((TextFeedViewHolder) holder).txtLike.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                ((TextFeedViewHolder) holder).txtLikeCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                ((TextFeedViewHolder) holder).imgUpvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_upvote));
                ((TextFeedViewHolder) holder).txtLike.setTextColor(context.getResources().getColor(R.color.darkText));
                ((TextFeedViewHolder) holder).txtLikeCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }

            // change downvote image based on user reactions
            if (userReactionMap.containsKey("dislike")) {
                ((TextFeedViewHolder) holder).imgDownvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_downvote_filled));
                ((TextFeedViewHolder) holder).txtLike.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                ((TextFeedViewHolder) holder).txtLikeCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                ((TextFeedViewHolder) holder).imgDownvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_downvote));
                // The label and count are shared by both votes; resetting them to dark only when
                // there is no like keeps the like branch's primary colour from being overwritten.
                // With a like and no dislike, the label stays primary.
                if (!userReactionMap.containsKey("like")) {
                    ((TextFeedViewHolder) holder).txtLike.setTextColor(context.getResources().getColor(R.color.darkText));
                    ((TextFeedViewHolder) holder).txtLikeCount.setTextColor(context.getResources().getColor(R.color.darkText));
                }
            }

            // Reactions of type "reply" are counted as comments.
            int total_comments = post.getReactionCount("reply");

            // In the text row a zero comment count is INVISIBLE and keeps its space; the other
            // post rows use GONE and collapse it.
            if (total_comments > 0) {
                ((TextFeedViewHolder) holder).txtCommentCount.setText(Integer.toString(total_comments));
                ((TextFeedViewHolder) holder).txtCommentCount.setVisibility(View.VISIBLE);
            } else {
                ((TextFeedViewHolder) holder).txtCommentCount.setVisibility(View.INVISIBLE);
            }

            // The comment icon, label and count turn primary once the user has replied to this
            // post.
            if (userReactionMap.containsKey("reply")) {
                ((TextFeedViewHolder) holder).imgComment.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_chat_primary_24dp));
                ((TextFeedViewHolder) holder).txtComment.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                ((TextFeedViewHolder) holder).txtCommentCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                ((TextFeedViewHolder) holder).imgComment.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_chat_grey_24dp));
                ((TextFeedViewHolder) holder).txtComment.setTextColor(context.getResources().getColor(R.color.darkText));
                ((TextFeedViewHolder) holder).txtCommentCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }

            // Reactions of type "share" give the share count; in the text row a zero count is
            // hidden with INVISIBLE.
            int total_shares = post.getReactionCount("share");
            if (total_shares > 0) {
                ((TextFeedViewHolder) holder).txtShareCount.setText(Integer.toString(total_shares));
                ((TextFeedViewHolder) holder).txtShareCount.setVisibility(View.VISIBLE);
            } else {
                ((TextFeedViewHolder) holder).txtShareCount.setVisibility(View.INVISIBLE);
            }

            // The share icon, label and count turn primary once the user has shared this post.
            if (userReactionMap.containsKey("share")) {
                ((TextFeedViewHolder) holder).imgShare.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_share_primary_24));
                ((TextFeedViewHolder) holder).txtShare.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                ((TextFeedViewHolder) holder).txtShareCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                ((TextFeedViewHolder) holder).imgShare.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_share_grey_24));
                ((TextFeedViewHolder) holder).txtShare.setTextColor(context.getResources().getColor(R.color.darkText));
                ((TextFeedViewHolder) holder).txtShareCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }
        } else if (holder instanceof ImageFeedViewHolder) {
            // Same steps as the text branch, except that zero comment and share counts use GONE,
            // so their space collapses in the image row.
            Post post = homeFeedList.get(pos).getPost();
            String postId = post.getId();
            int total_up_votes = post.getReactionCount("like");
            int total_down_votes = post.getReactionCount("dislike");
            Log.d("calladex/fhchat", "setMetaData: " + postId + " " + total_up_votes + " " + total_down_votes);
            // A net score that is negative is shown with its minus sign; only an exact zero hides
            // the label.
            int total_votes = total_up_votes - total_down_votes;
            if (total_votes != 0) {
                ((ImageFeedViewHolder) holder).txtLikeCount.setText(Integer.toString(total_votes));
                ((ImageFeedViewHolder) holder).txtLikeCount.setVisibility(View.VISIBLE);
            } else {
                ((ImageFeedViewHolder) holder).txtLikeCount.setVisibility(View.INVISIBLE);
            }

            // change upvote image based on user reactions
            HashMap<String, PostReaction> userReactionMap;
            // A map fetched from userReactions is only read here, never changed, so setMetaData
            // does not alter the caller's reactions.
            if (userReactions.containsKey(postId)) {
                userReactionMap = userReactions.get(postId);
            } else {
                userReactionMap = new HashMap<>();
            }

            // Like takes the filled upvote drawable; without it the plain drawable is set back, so
            // a recycled row does not keep the previous post's highlight.
            if (userReactionMap.containsKey("like")) {
                ((ImageFeedViewHolder) holder).imgUpvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_upvote_filled));
                ((ImageFeedViewHolder) holder).txtLike.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                ((ImageFeedViewHolder) holder).txtLikeCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                ((ImageFeedViewHolder) holder).imgUpvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_upvote));
                ((ImageFeedViewHolder) holder).txtLike.setTextColor(context.getResources().getColor(R.color.darkText));
                ((ImageFeedViewHolder) holder).txtLikeCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }

            // change downvote image based on user reactions
            if (userReactionMap.containsKey("dislike")) {
                ((ImageFeedViewHolder) holder).imgDownvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_downvote_filled));
                ((ImageFeedViewHolder) holder).txtLike.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                ((ImageFeedViewHolder) holder).txtLikeCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                ((ImageFeedViewHolder) holder).imgDownvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_downvote));
                // Same guard as in every branch: the shared vote label goes dark only when neither
                // vote is present.
                if (!userReactionMap.containsKey("like")) {
                    ((ImageFeedViewHolder) holder).txtLike.setTextColor(context.getResources().getColor(R.color.darkText));
                    ((ImageFeedViewHolder) holder).txtLikeCount.setTextColor(context.getResources().getColor(R.color.darkText));
                }
            }

            // The comment count shown is the post's own total, independent of whether this user
            // replied.
            int total_comments = post.getReactionCount("reply");

            if (total_comments > 0) {
                ((ImageFeedViewHolder) holder).txtCommentCount.setText(Integer.toString(total_comments));
                ((ImageFeedViewHolder) holder).txtCommentCount.setVisibility(View.VISIBLE);
            } else {
                ((ImageFeedViewHolder) holder).txtCommentCount.setVisibility(View.GONE);
            }

            // Reply highlight also recolours the count even while the count itself is hidden.
            if (userReactionMap.containsKey("reply")) {
                ((ImageFeedViewHolder) holder).imgComment.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_chat_primary_24dp));
                ((ImageFeedViewHolder) holder).txtComment.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                ((ImageFeedViewHolder) holder).txtCommentCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                ((ImageFeedViewHolder) holder).imgComment.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_chat_grey_24dp));
                ((ImageFeedViewHolder) holder).txtComment.setTextColor(context.getResources().getColor(R.color.darkText));
                ((ImageFeedViewHolder) holder).txtCommentCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }

            // Share totals above zero are written as plain integers with no formatting.
            int total_shares = post.getReactionCount("share");
            if (total_shares > 0) {
                ((ImageFeedViewHolder) holder).txtShareCount.setText(Integer.toString(total_shares));
                ((ImageFeedViewHolder) holder).txtShareCount.setVisibility(View.VISIBLE);
            } else {
                ((ImageFeedViewHolder) holder).txtShareCount.setVisibility(View.GONE);
            }

            // Both the share icon and the share count are tap targets in the row, so both change
            // colour together here.
            if (userReactionMap.containsKey("share")) {
                ((ImageFeedViewHolder) holder).imgShare.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_share_primary_24));
                ((ImageFeedViewHolder) holder).txtShare.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                ((ImageFeedViewHolder) holder).txtShareCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                ((ImageFeedViewHolder) holder).imgShare.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_share_grey_24));
                ((ImageFeedViewHolder) holder).txtShare.setTextColor(context.getResources().getColor(R.color.darkText));
                ((ImageFeedViewHolder) holder).txtShareCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }
        } else if (holder instanceof VideoFeedViewHolder) {
            // Video branch; the aspect ratio of the player frame is handled in onBindViewHolder,
            // so this branch only paints counters and reaction state.
            Post post = homeFeedList.get(pos).getPost();
            String postId = post.getId();
            int total_up_votes = post.getReactionCount("like");
            int total_down_votes = post.getReactionCount("dislike");
            Log.d("calladex/fhchat", "setMetaData: " + postId + " " + total_up_votes + " " + total_down_votes);
            // A post with 3 likes and 3 dislikes nets 0, hiding the label even though both counts
            // are non-zero.
            int total_votes = total_up_votes - total_down_votes;
            if (total_votes != 0) {
                ((VideoFeedViewHolder) holder).txtLikeCount.setText(Integer.toString(total_votes));
                ((VideoFeedViewHolder) holder).txtLikeCount.setVisibility(View.VISIBLE);
            } else {
                ((VideoFeedViewHolder) holder).txtLikeCount.setVisibility(View.INVISIBLE);
            }

            // change upvote image based on user reactions
            HashMap<String, PostReaction> userReactionMap;
            // Reactions are looked up by post id, so two feed entries carrying the same post share
            // one reaction state.
            if (userReactions.containsKey(postId)) {
                userReactionMap = userReactions.get(postId);
            } else {
                userReactionMap = new HashMap<>();
            }

            // Each of the three drawables and two colours is set on every bind, which is what
            // resets a recycled holder.
            if (userReactionMap.containsKey("like")) {
                ((VideoFeedViewHolder) holder).imgUpvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_upvote_filled));
                ((VideoFeedViewHolder) holder).txtLike.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                ((VideoFeedViewHolder) holder).txtLikeCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                ((VideoFeedViewHolder) holder).imgUpvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_upvote));
                ((VideoFeedViewHolder) holder).txtLike.setTextColor(context.getResources().getColor(R.color.darkText));
                ((VideoFeedViewHolder) holder).txtLikeCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }

            // change downvote image based on user reactions
            if (userReactionMap.containsKey("dislike")) {
                ((VideoFeedViewHolder) holder).imgDownvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_downvote_filled));
                ((VideoFeedViewHolder) holder).txtLike.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                ((VideoFeedViewHolder) holder).txtLikeCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                ((VideoFeedViewHolder) holder).imgDownvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_downvote));
                // If the user has both a like and a dislike, both icons are filled and the shared
                // label stays primary from either branch.
                if (!userReactionMap.containsKey("like")) {
                    ((VideoFeedViewHolder) holder).txtLike.setTextColor(context.getResources().getColor(R.color.darkText));
                    ((VideoFeedViewHolder) holder).txtLikeCount.setTextColor(context.getResources().getColor(R.color.darkText));
                }
            }

            // A zero comment total collapses the count with GONE in the video row.
            int total_comments = post.getReactionCount("reply");

            if (total_comments > 0) {
                ((VideoFeedViewHolder) holder).txtCommentCount.setText(Integer.toString(total_comments));
                ((VideoFeedViewHolder) holder).txtCommentCount.setVisibility(View.VISIBLE);
            } else {
                ((VideoFeedViewHolder) holder).txtCommentCount.setVisibility(View.GONE);
            }

            // Comment highlight uses the primary chat drawable; otherwise the grey one.
            if (userReactionMap.containsKey("reply")) {
                ((VideoFeedViewHolder) holder).imgComment.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_chat_primary_24dp));
                ((VideoFeedViewHolder) holder).txtComment.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                ((VideoFeedViewHolder) holder).txtCommentCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                ((VideoFeedViewHolder) holder).imgComment.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_chat_grey_24dp));
                ((VideoFeedViewHolder) holder).txtComment.setTextColor(context.getResources().getColor(R.color.darkText));
                ((VideoFeedViewHolder) holder).txtCommentCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }

            // A zero share total collapses the count with GONE in the video row.
            int total_shares = post.getReactionCount("share");
            if (total_shares > 0) {
                ((VideoFeedViewHolder) holder).txtShareCount.setText(Integer.toString(total_shares));
                ((VideoFeedViewHolder) holder).txtShareCount.setVisibility(View.VISIBLE);
            } else {
                ((VideoFeedViewHolder) holder).txtShareCount.setVisibility(View.GONE);
            }

            // Share highlight follows the presence of a "share" key for this post id.
            if (userReactionMap.containsKey("share")) {
                ((VideoFeedViewHolder) holder).imgShare.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_share_primary_24));
                ((VideoFeedViewHolder) holder).txtShare.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                ((VideoFeedViewHolder) holder).txtShareCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                ((VideoFeedViewHolder) holder).imgShare.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_share_grey_24));
                ((VideoFeedViewHolder) holder).txtShare.setTextColor(context.getResources().getColor(R.color.darkText));
                ((VideoFeedViewHolder) holder).txtShareCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }
        } else if (holder instanceof AudioFeedViewHolder) {
            // Audio branch; its play button handler is attached in onBindViewHolder, and this
            // branch only paints counters and reaction state.
            Post post = homeFeedList.get(pos).getPost();
            String postId = post.getId();
            int total_up_votes = post.getReactionCount("like");
            int total_down_votes = post.getReactionCount("dislike");
            Log.d("calladex/fhchat", "setMetaData: " + postId + " " + total_up_votes + " " + total_down_votes);
            // Example: 10 likes and 0 dislikes show "10" in the primary or dark colour chosen
            // below.
            int total_votes = total_up_votes - total_down_votes;
            if (total_votes != 0) {
                ((AudioFeedViewHolder) holder).txtLikeCount.setText(Integer.toString(total_votes));
                ((AudioFeedViewHolder) holder).txtLikeCount.setVisibility(View.VISIBLE);
            } else {
                ((AudioFeedViewHolder) holder).txtLikeCount.setVisibility(View.INVISIBLE);
            }

            // change upvote image based on user reactions
            HashMap<String, PostReaction> userReactionMap;
            // containsKey is tested before get, so a post id mapped to null would pass here and
            // fail at the first containsKey on the result.
            if (userReactions.containsKey(postId)) {
                userReactionMap = userReactions.get(postId);
            } else {
                userReactionMap = new HashMap<>();
            }

            // The like check drives three views: the upvote icon, the like label and the like
            // count.
            if (userReactionMap.containsKey("like")) {
                ((AudioFeedViewHolder) holder).imgUpvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_upvote_filled));
                ((AudioFeedViewHolder) holder).txtLike.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                ((AudioFeedViewHolder) holder).txtLikeCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                ((AudioFeedViewHolder) holder).imgUpvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_upvote));
                ((AudioFeedViewHolder) holder).txtLike.setTextColor(context.getResources().getColor(R.color.darkText));
                ((AudioFeedViewHolder) holder).txtLikeCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }

            // change downvote image based on user reactions
            if (userReactionMap.containsKey("dislike")) {
                ((AudioFeedViewHolder) holder).imgDownvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_downvote_filled));
                ((AudioFeedViewHolder) holder).txtLike.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                ((AudioFeedViewHolder) holder).txtLikeCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                ((AudioFeedViewHolder) holder).imgDownvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_downvote));
                // The dark reset happens only in the no-dislike branch and only without a like,
                // leaving every other case coloured primary.
                if (!userReactionMap.containsKey("like")) {
                    ((AudioFeedViewHolder) holder).txtLike.setTextColor(context.getResources().getColor(R.color.darkText));
                    ((AudioFeedViewHolder) holder).txtLikeCount.setTextColor(context.getResources().getColor(R.color.darkText));
                }
            }

            // The audio row counts "reply" reactions as comments, as the other rows do.
            int total_comments = post.getReactionCount("reply");

            if (total_comments > 0) {
                ((AudioFeedViewHolder) holder).txtCommentCount.setText(Integer.toString(total_comments));
                ((AudioFeedViewHolder) holder).txtCommentCount.setVisibility(View.VISIBLE);
            } else {
                ((AudioFeedViewHolder) holder).txtCommentCount.setVisibility(View.GONE);
            }

            // The reply key decides the comment colouring regardless of the count value.
            if (userReactionMap.containsKey("reply")) {
                ((AudioFeedViewHolder) holder).imgComment.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_chat_primary_24dp));
                ((AudioFeedViewHolder) holder).txtComment.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                ((AudioFeedViewHolder) holder).txtCommentCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                ((AudioFeedViewHolder) holder).imgComment.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_chat_grey_24dp));
                ((AudioFeedViewHolder) holder).txtComment.setTextColor(context.getResources().getColor(R.color.darkText));
                ((AudioFeedViewHolder) holder).txtCommentCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }

            // Share count text is replaced only when the total is above zero; otherwise the old
            // text remains behind the GONE visibility.
            int total_shares = post.getReactionCount("share");
            if (total_shares > 0) {
                ((AudioFeedViewHolder) holder).txtShareCount.setText(Integer.toString(total_shares));
                ((AudioFeedViewHolder) holder).txtShareCount.setVisibility(View.VISIBLE);
            } else {
                ((AudioFeedViewHolder) holder).txtShareCount.setVisibility(View.GONE);
            }

            // Share colouring follows the same primary or dark pair as the other counters.
            if (userReactionMap.containsKey("share")) {
                ((AudioFeedViewHolder) holder).imgShare.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_share_primary_24));
                ((AudioFeedViewHolder) holder).txtShare.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                ((AudioFeedViewHolder) holder).txtShareCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                ((AudioFeedViewHolder) holder).imgShare.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_share_grey_24));
                ((AudioFeedViewHolder) holder).txtShare.setTextColor(context.getResources().getColor(R.color.darkText));
                ((AudioFeedViewHolder) holder).txtShareCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }
        } else if (holder instanceof DocumentFeedViewHolder) {
            // Document branch; the document container tap is wired in the holder's onBind, and
            // this branch only paints counters and reaction state.
            Post post = homeFeedList.get(pos).getPost();
            String postId = post.getId();
            int total_up_votes = post.getReactionCount("like");
            int total_down_votes = post.getReactionCount("dislike");
            Log.d("calladex/fhchat", "setMetaData: " + postId + " " + total_up_votes + " " + total_down_votes);
            // The score can be negative; Integer.toString keeps the minus sign.
            int total_votes = total_up_votes - total_down_votes;
            if (total_votes != 0) {
                ((DocumentFeedViewHolder) holder).txtLikeCount.setText(Integer.toString(total_votes));
                ((DocumentFeedViewHolder) holder).txtLikeCount.setVisibility(View.VISIBLE);
            } else {
                ((DocumentFeedViewHolder) holder).txtLikeCount.setVisibility(View.INVISIBLE);
            }

            // change upvote image based on user reactions
            HashMap<String, PostReaction> userReactionMap;
            // The reaction map for this post is chosen once and reused for the vote, comment and
            // share checks below.
            if (userReactions.containsKey(postId)) {
                userReactionMap = userReactions.get(postId);
            } else {
                userReactionMap = new HashMap<>();
            }

            // Upvote highlight in the document row uses the same drawables as every other post
            // row.
            if (userReactionMap.containsKey("like")) {
                ((DocumentFeedViewHolder) holder).imgUpvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_upvote_filled));
                ((DocumentFeedViewHolder) holder).txtLike.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                ((DocumentFeedViewHolder) holder).txtLikeCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                ((DocumentFeedViewHolder) holder).imgUpvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_upvote));
                ((DocumentFeedViewHolder) holder).txtLike.setTextColor(context.getResources().getColor(R.color.darkText));
                ((DocumentFeedViewHolder) holder).txtLikeCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }

            // change downvote image based on user reactions
            if (userReactionMap.containsKey("dislike")) {
                ((DocumentFeedViewHolder) holder).imgDownvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_downvote_filled));
                ((DocumentFeedViewHolder) holder).txtLike.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                ((DocumentFeedViewHolder) holder).txtLikeCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                ((DocumentFeedViewHolder) holder).imgDownvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_downvote));
                // Without this guard a post the user liked but did not dislike would lose its
                // primary like label here.
                if (!userReactionMap.containsKey("like")) {
                    ((DocumentFeedViewHolder) holder).txtLike.setTextColor(context.getResources().getColor(R.color.darkText));
                    ((DocumentFeedViewHolder) holder).txtLikeCount.setTextColor(context.getResources().getColor(R.color.darkText));
                }
            }

            // Comment total from the post's "reply" reactions.
            int total_comments = post.getReactionCount("reply");

            if (total_comments > 0) {
                ((DocumentFeedViewHolder) holder).txtCommentCount.setText(Integer.toString(total_comments));
                ((DocumentFeedViewHolder) holder).txtCommentCount.setVisibility(View.VISIBLE);
            } else {
                ((DocumentFeedViewHolder) holder).txtCommentCount.setVisibility(View.GONE);
            }

            // A reply by the user colours the comment icon, label and count primary.
            if (userReactionMap.containsKey("reply")) {
                ((DocumentFeedViewHolder) holder).imgComment.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_chat_primary_24dp));
                ((DocumentFeedViewHolder) holder).txtComment.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                ((DocumentFeedViewHolder) holder).txtCommentCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                ((DocumentFeedViewHolder) holder).imgComment.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_chat_grey_24dp));
                ((DocumentFeedViewHolder) holder).txtComment.setTextColor(context.getResources().getColor(R.color.darkText));
                ((DocumentFeedViewHolder) holder).txtCommentCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }

            // Share total from the post's "share" reactions; zero collapses the count with GONE.
            int total_shares = post.getReactionCount("share");
            if (total_shares > 0) {
                ((DocumentFeedViewHolder) holder).txtShareCount.setText(Integer.toString(total_shares));
                ((DocumentFeedViewHolder) holder).txtShareCount.setVisibility(View.VISIBLE);
            } else {
                ((DocumentFeedViewHolder) holder).txtShareCount.setVisibility(View.GONE);
            }

            // A share by the user colours the share icon, label and count primary.
            if (userReactionMap.containsKey("share")) {
                ((DocumentFeedViewHolder) holder).imgShare.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_share_primary_24));
                ((DocumentFeedViewHolder) holder).txtShare.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                ((DocumentFeedViewHolder) holder).txtShareCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                ((DocumentFeedViewHolder) holder).imgShare.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_share_grey_24));
                ((DocumentFeedViewHolder) holder).txtShare.setTextColor(context.getResources().getColor(R.color.darkText));
                ((DocumentFeedViewHolder) holder).txtShareCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }
        } else if (holder instanceof LinkFeedViewHolder) {
            // Link branch; the preview container's own tap is wired in the holder's onBind, and
            // this branch only paints counters and reaction state.
            Post post = homeFeedList.get(pos).getPost();
            String postId = post.getId();
            int total_up_votes = post.getReactionCount("like");
            int total_down_votes = post.getReactionCount("dislike");
            Log.d("calladex/fhchat", "setMetaData: " + postId + " " + total_up_votes + " " + total_down_votes);
            // Net score shown on the like count, as in every post row.
            int total_votes = total_up_votes - total_down_votes;
            if (total_votes != 0) {
                ((LinkFeedViewHolder) holder).txtLikeCount.setText(Integer.toString(total_votes));
                ((LinkFeedViewHolder) holder).txtLikeCount.setVisibility(View.VISIBLE);
            } else {
                ((LinkFeedViewHolder) holder).txtLikeCount.setVisibility(View.INVISIBLE);
            }

            // change upvote image based on user reactions
            HashMap<String, PostReaction> userReactionMap;
            // Missing post ids fall back to an empty map rather than null.
            if (userReactions.containsKey(postId)) {
                userReactionMap = userReactions.get(postId);
            } else {
                userReactionMap = new HashMap<>();
            }

            // Like highlight for the link row.
            if (userReactionMap.containsKey("like")) {
                ((LinkFeedViewHolder) holder).imgUpvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_upvote_filled));
                ((LinkFeedViewHolder) holder).txtLike.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                ((LinkFeedViewHolder) holder).txtLikeCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                ((LinkFeedViewHolder) holder).imgUpvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_upvote));
                ((LinkFeedViewHolder) holder).txtLike.setTextColor(context.getResources().getColor(R.color.darkText));
                ((LinkFeedViewHolder) holder).txtLikeCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }

            // change downvote image based on user reactions
            if (userReactionMap.containsKey("dislike")) {
                ((LinkFeedViewHolder) holder).imgDownvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_downvote_filled));
                ((LinkFeedViewHolder) holder).txtLike.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                ((LinkFeedViewHolder) holder).txtLikeCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                ((LinkFeedViewHolder) holder).imgDownvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_downvote));
                // The shared label is reset only when no vote of either kind is present.
                if (!userReactionMap.containsKey("like")) {
                    ((LinkFeedViewHolder) holder).txtLike.setTextColor(context.getResources().getColor(R.color.darkText));
                    ((LinkFeedViewHolder) holder).txtLikeCount.setTextColor(context.getResources().getColor(R.color.darkText));
                }
            }

            // Comment total for the link row.
            int total_comments = post.getReactionCount("reply");

            if (total_comments > 0) {
                ((LinkFeedViewHolder) holder).txtCommentCount.setText(Integer.toString(total_comments));
                ((LinkFeedViewHolder) holder).txtCommentCount.setVisibility(View.VISIBLE);
            } else {
                ((LinkFeedViewHolder) holder).txtCommentCount.setVisibility(View.GONE);
            }

            // Comment highlight for the link row.
            if (userReactionMap.containsKey("reply")) {
                ((LinkFeedViewHolder) holder).imgComment.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_chat_primary_24dp));
                ((LinkFeedViewHolder) holder).txtComment.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                ((LinkFeedViewHolder) holder).txtCommentCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                ((LinkFeedViewHolder) holder).imgComment.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_chat_grey_24dp));
                ((LinkFeedViewHolder) holder).txtComment.setTextColor(context.getResources().getColor(R.color.darkText));
                ((LinkFeedViewHolder) holder).txtCommentCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }

            // Share total for the link row; zero collapses the count.
            int total_shares = post.getReactionCount("share");
            if (total_shares > 0) {
                ((LinkFeedViewHolder) holder).txtShareCount.setText(Integer.toString(total_shares));
                ((LinkFeedViewHolder) holder).txtShareCount.setVisibility(View.VISIBLE);
            } else {
                ((LinkFeedViewHolder) holder).txtShareCount.setVisibility(View.GONE);
            }

            // Share highlight for the link row.
            if (userReactionMap.containsKey("share")) {
                ((LinkFeedViewHolder) holder).imgShare.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_share_primary_24));
                ((LinkFeedViewHolder) holder).txtShare.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                ((LinkFeedViewHolder) holder).txtShareCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                ((LinkFeedViewHolder) holder).imgShare.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_share_grey_24));
                ((LinkFeedViewHolder) holder).txtShare.setTextColor(context.getResources().getColor(R.color.darkText));
                ((LinkFeedViewHolder) holder).txtShareCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }
        } else if (holder instanceof YTEmbedFeedViewHolder) {
            // YouTube-link branch; same steps as the link branch, since both rows carry the same
            // counter views.
            Post post = homeFeedList.get(pos).getPost();
            String postId = post.getId();
            int total_up_votes = post.getReactionCount("like");
            int total_down_votes = post.getReactionCount("dislike");
            Log.d("calladex/fhchat", "setMetaData: " + postId + " " + total_up_votes + " " + total_down_votes);
            // Net score for the video-link row; zero hides the label with INVISIBLE.
            int total_votes = total_up_votes - total_down_votes;
            if (total_votes != 0) {
                ((YTEmbedFeedViewHolder) holder).txtLikeCount.setText(Integer.toString(total_votes));
                ((YTEmbedFeedViewHolder) holder).txtLikeCount.setVisibility(View.VISIBLE);
            } else {
                ((YTEmbedFeedViewHolder) holder).txtLikeCount.setVisibility(View.INVISIBLE);
            }

            // change upvote image based on user reactions
            HashMap<String, PostReaction> userReactionMap;
            // Same fallback to an empty map for posts the user never reacted to.
            if (userReactions.containsKey(postId)) {
                userReactionMap = userReactions.get(postId);
            } else {
                userReactionMap = new HashMap<>();
            }

            // Like highlight for the video-link row.
            if (userReactionMap.containsKey("like")) {
                ((YTEmbedFeedViewHolder) holder).imgUpvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_upvote_filled));
                ((YTEmbedFeedViewHolder) holder).txtLike.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                ((YTEmbedFeedViewHolder) holder).txtLikeCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                ((YTEmbedFeedViewHolder) holder).imgUpvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_upvote));
                ((YTEmbedFeedViewHolder) holder).txtLike.setTextColor(context.getResources().getColor(R.color.darkText));
                ((YTEmbedFeedViewHolder) holder).txtLikeCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }

            // change downvote image based on user reactions
            if (userReactionMap.containsKey("dislike")) {
                ((YTEmbedFeedViewHolder) holder).imgDownvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_downvote_filled));
                ((YTEmbedFeedViewHolder) holder).txtLike.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                ((YTEmbedFeedViewHolder) holder).txtLikeCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                ((YTEmbedFeedViewHolder) holder).imgDownvote.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_downvote));
                // Guarded reset of the shared vote label, as in the other branches.
                if (!userReactionMap.containsKey("like")) {
                    ((YTEmbedFeedViewHolder) holder).txtLike.setTextColor(context.getResources().getColor(R.color.darkText));
                    ((YTEmbedFeedViewHolder) holder).txtLikeCount.setTextColor(context.getResources().getColor(R.color.darkText));
                }
            }

            // Comment total for the video-link row.
            int total_comments = post.getReactionCount("reply");

            if (total_comments > 0) {
                ((YTEmbedFeedViewHolder) holder).txtCommentCount.setText(Integer.toString(total_comments));
                ((YTEmbedFeedViewHolder) holder).txtCommentCount.setVisibility(View.VISIBLE);
            } else {
                ((YTEmbedFeedViewHolder) holder).txtCommentCount.setVisibility(View.GONE);
            }

            // Comment highlight for the video-link row.
            if (userReactionMap.containsKey("reply")) {
                ((YTEmbedFeedViewHolder) holder).imgComment.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_chat_primary_24dp));
                ((YTEmbedFeedViewHolder) holder).txtComment.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                ((YTEmbedFeedViewHolder) holder).txtCommentCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                ((YTEmbedFeedViewHolder) holder).imgComment.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_chat_grey_24dp));
                ((YTEmbedFeedViewHolder) holder).txtComment.setTextColor(context.getResources().getColor(R.color.darkText));
                ((YTEmbedFeedViewHolder) holder).txtCommentCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }

            // Share total for the video-link row.
            int total_shares = post.getReactionCount("share");
            if (total_shares > 0) {
                ((YTEmbedFeedViewHolder) holder).txtShareCount.setText(Integer.toString(total_shares));
                ((YTEmbedFeedViewHolder) holder).txtShareCount.setVisibility(View.VISIBLE);
            } else {
                ((YTEmbedFeedViewHolder) holder).txtShareCount.setVisibility(View.GONE);
            }

            // Share highlight for the video-link row; this is the last branch, and holders of any
            // other class leave setMetaData untouched.
            if (userReactionMap.containsKey("share")) {
                ((YTEmbedFeedViewHolder) holder).imgShare.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_share_primary_24));
                ((YTEmbedFeedViewHolder) holder).txtShare.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                ((YTEmbedFeedViewHolder) holder).txtShareCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                ((YTEmbedFeedViewHolder) holder).imgShare.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_share_grey_24));
                ((YTEmbedFeedViewHolder) holder).txtShare.setTextColor(context.getResources().getColor(R.color.darkText));
                ((YTEmbedFeedViewHolder) holder).txtShareCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }
        }
    }

    /**
     * Row for a post whose link yields a video id: it shows a still thumbnail built from that id
     * instead of playing the video, and forwards taps to the listener.
     */
    public static class YTEmbedFeedViewHolder extends RecyclerView.ViewHolder {

        /**
         * Whole-card container; a tap anywhere on it that no child handles opens the post.
         */
        private ConstraintLayout mainContainer;

        public ImageView imgUserPic;

        public TextView txtUserName;

        public TextView txtPostTime;

        /**
         * Post body, filled through setContent; it is also a tap target that opens the post.
         */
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

        /**
         * Holds one chip per post tag; emptied and rebuilt on every bind.
         */
        private ChipGroup chipGroup;

        /**
         * Target of the thumbnail request; rounded when the layout uses RoundedImageView.
         */
        public ImageView mYtThumbnail;

        public ImageView mYtIcon;

        /**
         * Looks up every view once per holder. The ids match those in the other post layouts,
         * which lets setMetaData address the same field names in each holder class.
         */
        public YTEmbedFeedViewHolder(@NonNull View view) {
            super(view);

            mainContainer = view.findViewById(R.id.feed_item_base_card);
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
         * Fills the row and wires every tap target. position is the feed index, captured by each
         * click lambda and passed back to the listener unchanged.
         */
        public void onBind(HomeFeed homeFeed,
                           User user,
                           Activity activity,
                           OnPostClickListener2 listener,
                           int position) {
            Post post = homeFeed.getPost();
            MediaObject mediaObject = post.getMediaObject();

            // post.getUser() must be non-null; its name and profile picture head the row.
            txtUserName.setText(post.getUser().getName());
            // Glide loads the profile picture with a circle crop; binding the request to the item
            // view's context ties it to that context's lifecycle.
            Glide.with(itemView.getContext()).load(post.getUser().getProfilePicUri()).apply(RequestOptions.circleCropTransform()).into(imgUserPic);
            // The creation time is shown in relative form by DateUtils.getTimeAgo2.
            txtPostTime.setText(DateUtils.getTimeAgo2(post.getCreatedAt()));
            txtPostText.setContent(post.getPostText());

            // Without a media object no thumbnail request is made.
            if (mediaObject != null) {
                Log.d("calladex/fhchat", "onBind: YT Url " + mediaObject.getLink());
                // The same lookup getItemViewType used to pick this row, so here it returns a
                // video id rather than an error reply.
                String idResult = AppUtils.getIdFromYTLink(mediaObject.getLink());
                // Builds a still-image address on img.youtube.com from the video id.
                String imgUrl = "https://img.youtube.com/vi/" + idResult + "/0.jpg";
                Glide.with(itemView.getContext()).load(imgUrl).into(mYtThumbnail);
                // setCorners is given dimension resource ids for all four corners, so each corner
                // uses the same radius.
                if (mYtThumbnail instanceof RoundedImageView) {
                    ((RoundedImageView) mYtThumbnail).setCorners(
                            R.dimen.image_rounded_corner,
                            R.dimen.image_rounded_corner,
                            R.dimen.image_rounded_corner,
                            R.dimen.image_rounded_corner
                    );
                }
            }

            // A recycled holder still carries the previous post's chips, so the group is emptied
            // before adding.
            chipGroup.removeAllViews();
            for (int i = 0; i < post.getTags().size(); i++) {
                // Inflated without a parent and attached by addView below; chip ids are the loop
                // indexes 0..n-1.
                Chip chip = (Chip) activity.getLayoutInflater().inflate(R.layout.home_feed_chips, null, false);
                chip.setText(post.getTags().get(i).getTitle());
                chip.setId(i);
                // The lambda needs an effectively final copy of the counter; the tag is looked up
                // from the post by that index when tapped.
                int finalI = i;
                chip.setGravity(Gravity.CENTER);
                chipGroup.addView(chip);
                chip.setOnClickListener(view -> {
                    listener.onTagClicked(homeFeed, post.getTags().get(finalI), position);
                });
            }

            // Requests a redraw after the chips have been replaced.
            chipGroup.invalidate();

            // Listeners are replaced on every bind, so taps always report the entry currently
            // shown.
            btnOptions.setOnClickListener(view -> {
                listener.onOptionsClicked(homeFeed, position);
            });

            // Tapping the text opens the post, the same as tapping the card.
            txtPostText.setOnClickListener(view -> {
                listener.onPostClicked(homeFeed, position);
            });

            // Votes are only reported; counts and colours change when the adapter is rebound with
            // new data.
            imgUpvote.setOnClickListener(view -> {
                listener.onLikeClicked(homeFeed, position);
            });

            imgDownvote.setOnClickListener(view -> {
                listener.onDislikeClicked(homeFeed, position);
            });

            // Both the share count and the share icon report a share tap.
            txtShareCount.setOnClickListener(view -> {
                listener.onShareClicked(homeFeed, position);
            });

            imgShare.setOnClickListener(view -> {
                listener.onShareClicked(homeFeed, position);
            });

            // Both the comment count and the comment icon report a comment tap.
            txtCommentCount.setOnClickListener(view -> {
                listener.onCommentClicked(homeFeed, position);
            });

            imgComment.setOnClickListener(view -> {
                listener.onCommentClicked(homeFeed, position);
            });

            // Catch-all tap on the card opens the post.
            mainContainer.setOnClickListener(view -> {
                listener.onPostClicked(homeFeed, position);
            });
        }
    }

    /**
     * Row for a link post that is not a video link: it shows an Open Graph preview (title,
     * description, image, link) and falls back to a site logo when the preview image fails to
     * load.
     */
    public static class LinkFeedViewHolder extends RecyclerView.ViewHolder {
        /**
         * The entry from the latest onBind. The delayed logo fallback compares against it, so a
         * load finishing after the holder was recycled does not draw into another post's row.
         */
        private HomeFeed boundFeed;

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
         * Preview block; tapping it reports onPostLinkClicked instead of opening the post.
         */
        private ConstraintLayout mLinkContainer;

        private TextView mMediaPreviewTitle;

        private TextView mMediaPreviewSubtitle;

        private TextView mMediaLink;

        /**
         * Preview image, also the target of the logo fallback.
         */
        private RoundedImageView mMediaPreviewImage;

        /**
         * Same shared ids as the other post rows, plus the preview views of the link layout.
         */
        public LinkFeedViewHolder(@NonNull View view) {
            super(view);

            mainContainer = view.findViewById(R.id.feed_item_base_card);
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
         * Fills the row and wires taps; the preview is filled only for "link" media whose link is
         * not a video link.
         */
        @SuppressLint("SetTextI18n")
        public void onBind(HomeFeed homeFeed,
                           User user,
                           Activity activity,
                           OnPostClickListener2 listener,
                           int position) {
            // Set first, so any fallback still pending from the previous binding sees that the
            // holder has moved on.
            boundFeed = homeFeed;
            Post post = homeFeed.getPost();

            txtUserName.setText(post.getUser().getName());
            Glide.with(itemView.getContext()).load(post.getUser().getProfilePicUri()).apply(RequestOptions.circleCropTransform()).into(imgUserPic);
            txtPostTime.setText(DateUtils.getTimeAgo2(post.getCreatedAt()));
            txtPostText.setContent(post.getPostText());

            MediaObject mediaObject = post.getMediaObject();
            if (mediaObject != null && mediaObject.getMediaType().equals("link")) {
                // Re-checks that this is not a video link before filling the preview; a video id
                // here leaves the preview views as they were.
                String idResult = AppUtils.getIdFromYTLink(mediaObject.getMediaLink(mediaObject.getLink()));
                if (idResult.contains("error")) {
                    // The Open Graph values must be non-null; an empty string hides the matching
                    // view.
                    String ogTitle = mediaObject.getOgData("title");
                    String ogDescription = mediaObject.getOgData("description");
                    String ogImage = mediaObject.getOgData("image");

                    // don't show if the length is 0
                    if (ogTitle.length() > 0) {
                        mMediaPreviewTitle.setVisibility(View.VISIBLE);
                    } else {
                        mMediaPreviewTitle.setVisibility(View.GONE);
                    }

                    if (ogDescription.length() > 0) {
                        mMediaPreviewSubtitle.setVisibility(View.VISIBLE);
                    } else {
                        mMediaPreviewSubtitle.setVisibility(View.GONE);
                    }

                    // The raw link is shown under the preview only when it is non-empty.
                    if (mediaObject.getLink().length() > 0) {
                        mMediaLink.setVisibility(View.VISIBLE);
                    } else {
                        mMediaLink.setVisibility(View.GONE);
                    }

                    mMediaPreviewTitle.setText(ogTitle);
                    mMediaPreviewSubtitle.setText(ogDescription);
                    mMediaLink.setText(mediaObject.getLink());
                    // Shown again on every bind, since a failed fallback in an earlier binding may
                    // have hidden it.
                    mMediaPreviewImage.setVisibility(View.VISIBLE);

                    // The listener only acts on failure; a successful load is left to Glide's
                    // normal handling.
                    Glide.with(itemView.getContext()).load(ogImage).listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            // fall back to the site's logo from clearbit
                            try {
                                // The logo is looked up from the post's own link, not from the
                                // Open Graph image address.
                                URI uri = new URI(mediaObject.getLink());
                                // getHost returns null for a link without a host, which makes the
                                // next line throw and lands in the catch below.
                                String domain = uri.getHost();
                                domain = domain.startsWith("www.") ? domain.substring(4) : domain;
                                // logo.clearbit.com serves a logo image for a given domain name.
                                String clearbitUrl = "https://logo.clearbit.com/" + domain;
                                // The new load is posted 100 ms later on a Handler bound to the
                                // calling thread's looper, rather than started inside Glide's
                                // failure callback.
                                new Handler().postDelayed(() -> {
                                    // Reference comparison: the logo is drawn only if this holder
                                    // still shows the same feed entry.
                                    if (boundFeed == homeFeed)
                                        Glide.with(itemView.getContext()).load(clearbitUrl).into(mMediaPreviewImage);
                                }, 100);
                            } catch (Exception e1) {
                                // Any exception while building the logo address hides the preview
                                // image.
                                mMediaPreviewImage.setVisibility(View.GONE);
                                Log.e("calladex/fhchat", "Failed to parse URI for clearbit logo");
                            }
                            // Returning false lets Glide finish its normal failure handling for
                            // the target.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            // Returning false lets Glide set the loaded image on the view as
                            // usual.
                            return false;
                        }
                    }).into(mMediaPreviewImage);

                    // The field is declared as RoundedImageView, so this test fails only when the
                    // view was not found.
                    if (mMediaPreviewImage instanceof RoundedImageView) {
                        mMediaPreviewImage.setCorners(
                                R.dimen.image_rounded_corner,
                                R.dimen.image_rounded_corner,
                                R.dimen.image_rounded_corner,
                                R.dimen.image_rounded_corner
                        );
                    }
                }
            }

            // Chips are rebuilt from the post's tags, exactly as in the other post rows.
            chipGroup.removeAllViews();
            for (int i = 0; i < post.getTags().size(); i++) {
                Chip chip = (Chip) activity.getLayoutInflater().inflate(R.layout.home_feed_chips, null, false);
                chip.setText(post.getTags().get(i).getTitle());
                chip.setId(i);
                int finalI = i;
                chip.setGravity(Gravity.CENTER);
                chipGroup.addView(chip);
                chip.setOnClickListener(view -> {
                    listener.onTagClicked(homeFeed, post.getTags().get(finalI), position);
                });
            }

            chipGroup.invalidate();

            // Option, text, vote, share, comment and card taps are wired as in the other post
            // rows.
            btnOptions.setOnClickListener(view -> {
                listener.onOptionsClicked(homeFeed, position);
            });

            txtPostText.setOnClickListener(view -> {
                listener.onPostClicked(homeFeed, position);
            });

            imgUpvote.setOnClickListener(view -> {
                listener.onLikeClicked(homeFeed, position);
            });

            imgDownvote.setOnClickListener(view -> {
                listener.onDislikeClicked(homeFeed, position);
            });

            txtShareCount.setOnClickListener(view -> {
                listener.onShareClicked(homeFeed, position);
            });

            imgShare.setOnClickListener(view -> {
                listener.onShareClicked(homeFeed, position);
            });

            txtCommentCount.setOnClickListener(view -> {
                listener.onCommentClicked(homeFeed, position);
            });

            imgComment.setOnClickListener(view -> {
                listener.onCommentClicked(homeFeed, position);
            });

            mainContainer.setOnClickListener(view -> {
                listener.onPostClicked(homeFeed, position);
            });

            // Preview tap reports onPostLinkClicked with the feed entry and index.
            mLinkContainer.setOnClickListener(view -> {
                listener.onPostLinkClicked(homeFeed, position);
            });
        }
    }

    /**
     * Fixed card at adapter position 0; it has a single tap target and shows no feed data.
     */
    public static class FeedHeaderViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout mContainer;

        public FeedHeaderViewHolder(@NonNull View itemView) {
            super(itemView);

            mContainer = itemView.findViewById(R.id.learn_today_card_view);
        }

        /**
         * Only wires the tap; nothing on the card depends on the user or the feed.
         */
        public void onBind(User user, OnPostClickListener2 listener) {

            mContainer.setOnClickListener(view -> {
                listener.onHeaderClicked();
            });

        }
    }

    /**
     * Row for a post without media: author, time, text, tags and the reaction counters painted by
     * setMetaData.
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
         * Same view ids as the other post layouts, without any media views.
         */
        public TextFeedViewHolder(@NonNull View view) {
            super(view);

            mainContainer = view.findViewById(R.id.feed_item_base_card);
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
        }

        /**
         * Fills the author, time and text, rebuilds the tag chips, and wires every tap to the
         * listener with this entry and its feed index.
         */
        public void onBind(HomeFeed homeFeed,
                           User user,
                           Activity activity,
                           OnPostClickListener2 listener,
                           int position) {
            Post post = homeFeed.getPost();

            txtUserName.setText(post.getUser().getName());
            Glide.with(itemView.getContext()).load(post.getUser().getProfilePicUri()).apply(RequestOptions.circleCropTransform()).into(imgUserPic);
            txtPostTime.setText(DateUtils.getTimeAgo2(post.getCreatedAt()));
            txtPostText.setContent(post.getPostText());

            // Removing old chips first keeps a recycled row from showing the previous post's tags.
            chipGroup.removeAllViews();
            for (int i = 0; i < post.getTags().size(); i++) {
                Chip chip = (Chip) activity.getLayoutInflater().inflate(R.layout.home_feed_chips, null, false);
                chip.setText(post.getTags().get(i).getTitle());
                chip.setId(i);
                int finalI = i;
                chip.setGravity(Gravity.CENTER);
                chipGroup.addView(chip);
                chip.setOnClickListener(view -> {
                    listener.onTagClicked(homeFeed, post.getTags().get(finalI), position);
                });
            }

            chipGroup.invalidate();

            // Listeners are set on every bind and capture this entry and index.
            btnOptions.setOnClickListener(view -> {
                listener.onOptionsClicked(homeFeed, position);
            });

            txtPostText.setOnClickListener(view -> {
                listener.onPostClicked(homeFeed, position);
            });

            imgUpvote.setOnClickListener(view -> {
                listener.onLikeClicked(homeFeed, position);
            });

            imgDownvote.setOnClickListener(view -> {
                listener.onDislikeClicked(homeFeed, position);
            });

            txtShareCount.setOnClickListener(view -> {
                listener.onShareClicked(homeFeed, position);
            });

            imgShare.setOnClickListener(view -> {
                listener.onShareClicked(homeFeed, position);
            });

            txtCommentCount.setOnClickListener(view -> {
                listener.onCommentClicked(homeFeed, position);
            });

            imgComment.setOnClickListener(view -> {
                listener.onCommentClicked(homeFeed, position);
            });

            mainContainer.setOnClickListener(view -> {
                listener.onPostClicked(homeFeed, position);
            });

            // Tapping the author picture reports a profile tap; this row, like the image, video,
            // document and audio rows, wires it.
            imgUserPic.setOnClickListener(view -> {
                listener.onProfileClicked(homeFeed, position);
            });
        }
    }

    /**
     * Row for a "photo" post: the shared post views plus one media image that can be tapped on its
     * own.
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
         * Media image, loaded from the media object's image address.
         */
        private ImageView mMediaImage;

        public ImageFeedViewHolder(@NonNull View view) {
            super(view);

            mainContainer = view.findViewById(R.id.feed_item_base_card);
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
         * Fills the shared post views, loads the photo, rebuilds the chips and wires taps.
         */
        public void onBind(HomeFeed homeFeed,
                           User user,
                           Activity activity,
                           OnPostClickListener2 listener,
                           int position) {
            Post post = homeFeed.getPost();

            txtUserName.setText(post.getUser().getName());
            Glide.with(itemView.getContext()).load(post.getUser().getProfilePicUri()).apply(RequestOptions.circleCropTransform()).into(imgUserPic);
            txtPostTime.setText(DateUtils.getTimeAgo2(post.getCreatedAt()));
            txtPostText.setContent(post.getPostText());

            MediaObject mediaObject = post.getMediaObject();
            // Only a "photo" media object makes the image visible and starts a load.
            if (mediaObject != null && mediaObject.getMediaType().equals("photo")) {
                mMediaImage.setVisibility(View.VISIBLE);
                // Glide loads the image from getMediaImageUri into the media view.
                Glide.with(itemView.getContext()).load(mediaObject.getMediaImageUri()).into(mMediaImage);
                if (mMediaImage instanceof RoundedImageView) {
                    ((RoundedImageView) mMediaImage).setCorners(
                            R.dimen.image_rounded_corner,
                            R.dimen.image_rounded_corner,
                            R.dimen.image_rounded_corner,
                            R.dimen.image_rounded_corner
                    );
                }
            }

            // Chip rebuild, as in every post row.
            chipGroup.removeAllViews();
            for (int i = 0; i < post.getTags().size(); i++) {
                Chip chip = (Chip) activity.getLayoutInflater().inflate(R.layout.home_feed_chips, null, false);
                chip.setText(post.getTags().get(i).getTitle());
                chip.setId(i);
                int finalI = i;
                chip.setGravity(Gravity.CENTER);
                chipGroup.addView(chip);
                chip.setOnClickListener(view -> {
                    listener.onTagClicked(homeFeed, post.getTags().get(finalI), position);
                });
            }

            chipGroup.invalidate();

            btnOptions.setOnClickListener(view -> {
                listener.onOptionsClicked(homeFeed, position);
            });

            txtPostText.setOnClickListener(view -> {
                listener.onPostClicked(homeFeed, position);
            });

            imgUpvote.setOnClickListener(view -> {
                listener.onLikeClicked(homeFeed, position);
            });

            imgDownvote.setOnClickListener(view -> {
                listener.onDislikeClicked(homeFeed, position);
            });

            txtShareCount.setOnClickListener(view -> {
                listener.onShareClicked(homeFeed, position);
            });

            imgShare.setOnClickListener(view -> {
                listener.onShareClicked(homeFeed, position);
            });

            txtCommentCount.setOnClickListener(view -> {
                listener.onCommentClicked(homeFeed, position);
            });

            imgComment.setOnClickListener(view -> {
                listener.onCommentClicked(homeFeed, position);
            });

            mainContainer.setOnClickListener(view -> {
                listener.onPostClicked(homeFeed, position);
            });

            // Tapping the photo reports a media image tap instead of opening the post.
            mMediaImage.setOnClickListener(view -> {
                listener.onMediaImageClicked(homeFeed, position);
            });

            imgUserPic.setOnClickListener(view -> {
                listener.onProfileClicked(homeFeed, position);
            });
        }
    }

    /**
     * Row for a "video" post that also acts as a ToroPlayer: the adapter binds the content, and a
     * Toro Container decides when to call initialize, play, pause and release.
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

        /**
         * Set by bind() during onBind and read by initialize when the player helper is created.
         */
        Uri mediaUri;

        /**
         * Created lazily in initialize and dropped in release; null means this row has no player.
         */
        LoopingPlayerHelper helper;

        /**
         * The view handed to Toro through getPlayerView.
         */
        public PlayerView mVideoPlayerView;

        /**
         * Found inside the player view's controller layout through the exo_zoom_btn id.
         */
        private ImageView mZoomBtn;

        /**
         * Sized by the adapter's onBindViewHolder from the post's width and height metadata; the
         * outer class may reach it because the holder is nested.
         */
        private AspectRatioFrameLayout aspectRatioFrameLayout;

        /**
         * Looks up the shared post views and the player views once per holder.
         */
        public VideoFeedViewHolder(@NonNull View view) {
            super(view);

            mainContainer = view.findViewById(R.id.feed_item_base_card);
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
            // RESIZE_MODE_FIT scales the video to fit inside the view while keeping its ratio.
            mVideoPlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);

            aspectRatioFrameLayout = view.findViewById(R.id.feed_video_aspect_ratio_frame);
            // Looked up under the player view, not under the row root.
            mZoomBtn = mVideoPlayerView.findViewById(R.id.exo_zoom_btn);
        }

        /**
         * Fills the row and records the video address; no player is created here.
         */
        public void onBind(HomeFeed homeFeed,
                           User user,
                           Activity activity,
                           OnPostClickListener2 listener,
                           int position) {
            Post post = homeFeed.getPost();

            txtUserName.setText(post.getUser().getName());
            Glide.with(itemView.getContext()).load(post.getUser().getProfilePicUri()).apply(RequestOptions.circleCropTransform()).into(imgUserPic);
            txtPostTime.setText(DateUtils.getTimeAgo2(post.getCreatedAt()));
            txtPostText.setContent(post.getPostText());

            // Chip rebuild, as in every post row.
            chipGroup.removeAllViews();
            for (int i = 0; i < post.getTags().size(); i++) {
                Chip chip = (Chip) activity.getLayoutInflater().inflate(R.layout.home_feed_chips, null, false);
                chip.setText(post.getTags().get(i).getTitle());
                chip.setId(i);
                int finalI = i;
                chip.setGravity(Gravity.CENTER);
                chipGroup.addView(chip);
                chip.setOnClickListener(view -> {
                    listener.onTagClicked(homeFeed, post.getTags().get(finalI), position);
                });
            }

            chipGroup.invalidate();

            MediaObject mediaObject = post.getMediaObject();
            if (mediaObject != null && mediaObject.getMediaType().equals("video")) {
                // Only stores the address; the player is created when Toro calls initialize.
                bind(mediaObject.getMediaLink());
            }

            btnOptions.setOnClickListener(view -> {
                listener.onOptionsClicked(homeFeed, position);
            });

            txtPostText.setOnClickListener(view -> {
                listener.onPostClicked(homeFeed, position);
            });

            imgUpvote.setOnClickListener(view -> {
                listener.onLikeClicked(homeFeed, position);
            });

            imgDownvote.setOnClickListener(view -> {
                listener.onDislikeClicked(homeFeed, position);
            });

            txtShareCount.setOnClickListener(view -> {
                listener.onShareClicked(homeFeed, position);
            });

            imgShare.setOnClickListener(view -> {
                listener.onShareClicked(homeFeed, position);
            });

            txtCommentCount.setOnClickListener(view -> {
                listener.onCommentClicked(homeFeed, position);
            });

            imgComment.setOnClickListener(view -> {
                listener.onCommentClicked(homeFeed, position);
            });

            mainContainer.setOnClickListener(view -> {
                listener.onPostClicked(homeFeed, position);
            });

            // The zoom button reports a zoom tap with this entry and index.
            mZoomBtn.setOnClickListener(view -> {
                listener.onVideoZoomClicked(homeFeed, position);
            });

            imgUserPic.setOnClickListener(view -> {
                listener.onProfileClicked(homeFeed, position);
            });
        }

        @NonNull
        @Override
        public View getPlayerView() {
            // Toro measures this view's visibility and attaches the player to it.
            return mVideoPlayerView;
        }

        @NonNull
        @Override
        public PlaybackInfo getCurrentPlaybackInfo() {
            // Returns the helper's latest playback info so the container can resume later; a fresh
            // PlaybackInfo when there is no helper.
            return helper != null ? helper.getLatestPlaybackInfo() : new PlaybackInfo();
        }

        @Override
        public void initialize(@NonNull Container container, @Nullable PlaybackInfo playbackInfo) {
            Log.d("calladex/fhchat", "initialize: video initialized");
            // Reuses an existing helper; a new one is made with the mediaUri current at that
            // moment only after release cleared the old one.
            if (helper == null) helper = new LoopingPlayerHelper(this, mediaUri);
            // Starts the helper from the container's saved playback info, if one was given.
            helper.initialize(container, playbackInfo);
            // Registers a listener whose callbacks are all empty.
            helper.addPlayerEventListener(new ToroPlayer.EventListener() {
                @Override
                public void onFirstFrameRendered() {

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
                public void onBuffering() {

                }
            });

        }

        @Override
        public void play() {
            if (helper != null) {
                // Starts playback through the helper, then clears play-when-ready on the view's
                // player, which leaves the player paused.
                helper.play();
                mVideoPlayerView.getPlayer().setPlayWhenReady(false);
            }
        }

        @Override
        public void pause() {
            // Does nothing when no helper exists.
            if (helper != null) helper.pause();
        }

        @Override
        public boolean isPlaying() {
            // A row without a helper reports that it is not playing.
            return helper != null && helper.isPlaying();
        }

        @Override
        public void release() {
            if (helper != null) {
                // Releases the player and forgets the helper, so the next initialize builds a new
                // one.
                helper.release();
                helper = null;
            }
        }

        @Override
        public boolean wantsToPlay() {
            // Asks to play only when at least 85% of the player view is visible in its parent: 0.9
            // qualifies, 0.8 does not.
            return ToroUtil.visibleAreaOffset(this, itemView.getParent()) >= 0.85;
        }

        @Override
        public int getPlayerOrder() {
            // Players are ordered by adapter position, which counts the header: the first feed row
            // is 1.
            return getAdapterPosition();
        }

        @NonNull
        @Override
        public String toString() {
            // Debug label made of the holder's hash code and adapter position.
            return "ExoPlayer{" + hashCode() + " " + getAdapterPosition() + "}";
        }

        void bind(String url) {
            // Uri.parse does no validation; a malformed address surfaces only when the player
            // tries to load it.
            mediaUri = Uri.parse(url);
        }
    }

    /**
     * Row for a "document" post: the shared post views plus a document block that can be tapped on
     * its own.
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
         * Document block; tapping it reports onDocumentClicked.
         */
        public ConstraintLayout mDocumentContainer;

        public ImageView mFileIcon;

        public TextView mFileName;

        /**
         * Same shared ids as the other post rows, plus the document views.
         */
        public DocumentFeedViewHolder(@NonNull View view) {
            super(view);

            mainContainer = view.findViewById(R.id.feed_item_base_card);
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
         * Fills the shared post views, rebuilds chips and wires taps, including the document
         * block.
         */
        public void onBind(HomeFeed homeFeed,
                           User user,
                           Activity activity,
                           OnPostClickListener2 listener,
                           int position) {
            Post post = homeFeed.getPost();

            txtUserName.setText(post.getUser().getName());
            Glide.with(itemView.getContext()).load(post.getUser().getProfilePicUri()).apply(RequestOptions.circleCropTransform()).into(imgUserPic);
            txtPostTime.setText(DateUtils.getTimeAgo2(post.getCreatedAt()));
            txtPostText.setContent(post.getPostText());

            // Chip rebuild, as in every post row.
            chipGroup.removeAllViews();
            for (int i = 0; i < post.getTags().size(); i++) {
                Chip chip = (Chip) activity.getLayoutInflater().inflate(R.layout.home_feed_chips, null, false);
                chip.setText(post.getTags().get(i).getTitle());
                chip.setId(i);
                int finalI = i;
                chip.setGravity(Gravity.CENTER);
                chipGroup.addView(chip);
                chip.setOnClickListener(view -> {
                    listener.onTagClicked(homeFeed, post.getTags().get(finalI), position);
                });
            }

            chipGroup.invalidate();

            btnOptions.setOnClickListener(view -> {
                listener.onOptionsClicked(homeFeed, position);
            });

            txtPostText.setOnClickListener(view -> {
                listener.onPostClicked(homeFeed, position);
            });

            imgUpvote.setOnClickListener(view -> {
                listener.onLikeClicked(homeFeed, position);
            });

            imgDownvote.setOnClickListener(view -> {
                listener.onDislikeClicked(homeFeed, position);
            });

            txtShareCount.setOnClickListener(view -> {
                listener.onShareClicked(homeFeed, position);
            });

            imgShare.setOnClickListener(view -> {
                listener.onShareClicked(homeFeed, position);
            });

            txtCommentCount.setOnClickListener(view -> {
                listener.onCommentClicked(homeFeed, position);
            });

            imgComment.setOnClickListener(view -> {
                listener.onCommentClicked(homeFeed, position);
            });

            mainContainer.setOnClickListener(view -> {
                listener.onPostClicked(homeFeed, position);
            });

            imgUserPic.setOnClickListener(view -> {
                listener.onProfileClicked(homeFeed, position);
            });

            // Document tap reports onDocumentClicked with this entry and index.
            mDocumentContainer.setOnClickListener(view -> {
                listener.onDocumentClicked(homeFeed, position);
            });
        }
    }

    /**
     * Row for an "audio" post. Its play button handler is attached by the adapter's
     * onBindViewHolder, because it needs the adapter's status map and context.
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
         * Play/pause button whose icon the adapter swaps as the track's state changes.
         */
        public ImageButton mAudioPlayBtn;

        /**
         * Progress bar for the shared player.
         */
        public SeekBar mAudioSeek;

        /**
         * Looks up the shared post views and the audio controls, and sets the seek bar's listeners
         * once per holder.
         */
        public AudioFeedViewHolder(@NonNull View view) {
            super(view);

            mainContainer = view.findViewById(R.id.feed_item_base_card);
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
            // The touch listener consumes every touch, so dragging the bar has no effect.
            mAudioSeek.setOnTouchListener((view1, motionEvent) -> true);
            mAudioSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                    // Only changes flagged as coming from the user are forwarded; progress set
                    // from code does not seek the player back.
                    if (fromUser) {
                        // Seeks the shared MediaPlayerUtils player to the bar's value.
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
         * Fills the shared post views, rebuilds chips and wires taps; audio playback is wired by
         * the adapter instead.
         */
        public void onBind(HomeFeed homeFeed,
                           User user,
                           Activity activity,
                           OnPostClickListener2 listener,
                           int position) {
            Post post = homeFeed.getPost();

            txtUserName.setText(post.getUser().getName());
            Glide.with(itemView.getContext()).load(post.getUser().getProfilePicUri()).apply(RequestOptions.circleCropTransform()).into(imgUserPic);
            txtPostTime.setText(DateUtils.getTimeAgo2(post.getCreatedAt()));
            txtPostText.setContent(post.getPostText());

            // Chip rebuild, as in every post row.
            chipGroup.removeAllViews();
            for (int i = 0; i < post.getTags().size(); i++) {
                Chip chip = (Chip) activity.getLayoutInflater().inflate(R.layout.home_feed_chips, null, false);
                chip.setText(post.getTags().get(i).getTitle());
                chip.setId(i);
                int finalI = i;
                chip.setGravity(Gravity.CENTER);
                chipGroup.addView(chip);
                chip.setOnClickListener(view -> {
                    listener.onTagClicked(homeFeed, post.getTags().get(finalI), position);
                });
            }

            chipGroup.invalidate();

            btnOptions.setOnClickListener(view -> {
                listener.onOptionsClicked(homeFeed, position);
            });

            txtPostText.setOnClickListener(view -> {
                listener.onPostClicked(homeFeed, position);
            });

            imgUpvote.setOnClickListener(view -> {
                listener.onLikeClicked(homeFeed, position);
            });

            imgDownvote.setOnClickListener(view -> {
                listener.onDislikeClicked(homeFeed, position);
            });

            txtShareCount.setOnClickListener(view -> {
                listener.onShareClicked(homeFeed, position);
            });

            imgShare.setOnClickListener(view -> {
                listener.onShareClicked(homeFeed, position);
            });

            txtCommentCount.setOnClickListener(view -> {
                listener.onCommentClicked(homeFeed, position);
            });

            imgComment.setOnClickListener(view -> {
                listener.onCommentClicked(homeFeed, position);
            });

            mainContainer.setOnClickListener(view -> {
                listener.onPostClicked(homeFeed, position);
            });

            // Profile tap on the author picture.
            imgUserPic.setOnClickListener(view -> {
                listener.onProfileClicked(homeFeed, position);
            });
        }
    }

    /**
     * Row holding a horizontal list of communities under a heading, with a see-all link.
     */
    public static class TownViewHolder extends RecyclerView.ViewHolder {

        private TextView mItemHeading;
        private RecyclerView mItemRv;
        private TextView mSeeAll;

        public TownViewHolder(@NonNull View itemView) {
            super(itemView);

            mItemHeading = itemView.findViewById(R.id.item_heading);
            mItemRv = itemView.findViewById(R.id.item_rv);
            mSeeAll = itemView.findViewById(R.id.item_see_all);
        }

        /**
         * Builds a new layout manager and nested adapter on every bind and attaches the shared
         * view pool.
         */
        public void onBind(List<Community> communities,
                           RecyclerView.RecycledViewPool viewPool,
                           OnPostClickListener2 listener,
                           int position,
                           boolean isShowSeeAll) {
            // Heading text is fixed here, not taken from the feed entry.
            mItemHeading.setText("Trending Towns");
            // Horizontal layout, not reversed.
            LinearLayoutManager lm = new LinearLayoutManager(itemView.getContext(), RecyclerView.HORIZONTAL, false);
            // Prefetch count equals the number of communities, so when this row scrolls into view
            // the nested list can prepare all of them.
            lm.setInitialPrefetchItemCount(communities.size());
            // A new TownRecyclerAdapter per bind over the given communities, with null for three
            // of its arguments.
            TownRecyclerAdapter itemAdapter = new TownRecyclerAdapter(communities, null,
                    listener, null, null);
            mItemRv.setLayoutManager(lm);
            mItemRv.setAdapter(itemAdapter);
            // The shared pool lets town item views move between town rows.
            mItemRv.setRecycledViewPool(viewPool);

            // onBindViewHolder always passes true, so the see-all link is visible in this adapter.
            if (isShowSeeAll) {
                mSeeAll.setVisibility(View.VISIBLE);
            } else {
                mSeeAll.setVisibility(View.GONE);
            }

            // See-all reports only the tap, without an entry or index.
            mSeeAll.setOnClickListener(view -> listener.onSeeAllClicked());
        }
    }

    /**
     * Standalone card of tag chips from a "tag" feed entry.
     */
    public static class TagViewHolder extends RecyclerView.ViewHolder {

        private ConstraintLayout baseCard;
        private ChipGroup mChipGrp;

        public TagViewHolder(@NonNull View itemView) {
            super(itemView);

            baseCard = itemView.findViewById(R.id.feed_item_chip_base_card);
            mChipGrp = itemView.findViewById(R.id.feed_item_chip_grp);
        }

        /**
         * A null or empty tag list hides the whole card; otherwise chips are rebuilt from the
         * list.
         */
        public void onBind(List<Tag> tags, Activity activity, OnPostClickListener2 listener) {
            if (tags != null && tags.size() > 0) {
                baseCard.setVisibility(View.VISIBLE);

                // Emptied first, since a recycled holder keeps the previous entry's chips.
                mChipGrp.removeAllViews();
                for (Tag tag : tags) {
                    // Uses a different chip layout from the post rows.
                    Chip chip = (Chip) activity.getLayoutInflater().inflate(R.layout.feed_tags_chip_layout, null, false);
                    chip.setText(tag.getTitle());
                    chip.setGravity(Gravity.CENTER);
                    mChipGrp.addView(chip);

                    // Reports onChipClicked with only the tag, no feed entry or index, unlike the
                    // chips in post rows.
                    chip.setOnClickListener(view -> listener.onChipClicked(tag));
                }
            } else {
                // GONE collapses the card, so a tag entry without tags takes no space.
                baseCard.setVisibility(View.GONE);
            }
        }
    }
}
