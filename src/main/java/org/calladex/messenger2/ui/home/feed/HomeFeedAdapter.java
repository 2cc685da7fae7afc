/*
 * Renders a feed of posts in a RecyclerView, with one header card at adapter position 0 and each
 * post at adapter position minus one. getItemViewType picks a row type from the post's media type:
 * photo, video, audio, document, link (split into a YouTube embed or a plain link preview), or
 * text for anything else. onCreateViewHolder inflates the matching layout, and onBindViewHolder
 * calls that holder's onBind and then setMetaData, which paints like, reply and share counts and
 * their highlight state. The reaction map and the audio status map are supplied later through
 * setters that trigger a full rebind, so both must be set before any post row is bound. Video rows
 * implement ToroPlayer so the container can drive looping playback as they scroll into view.
 */
package org.calladex.messenger2.ui.home.feed;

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
import io.noties.markwon.html.HtmlPlugin;
import io.noties.markwon.image.glide.GlideImagesPlugin;
import io.noties.markwon.linkify.LinkifyPlugin;

import java.io.IOException;
import java.net.URI;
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
 * The adapter shares its list, reaction map and audio map with the caller by reference. It never
 * copies them, so changes the caller makes to those objects show up on the next bind.
 */
public class HomeFeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The caller's list is held directly and is mutated in place by setPosts through clear and
     * addAll, so the caller's own list changes too. Each post's adapter position is its index plus
     * one.
     */
    private List<Post> postsList;
    /**
     * Maps a post id to the current user's reactions on that post, keyed by reaction type ("like",
     * "reply", "share"). setMetaData reads it on every post bind without a null check, so it must
     * be set through setUserReactions first.
     */
    private HashMap<String, HashMap<String, PostReaction>> userReactions;
    /**
     * Maps a post id to its audio playback state and duration. The audio play button's click
     * handler looks up the tapped post's entry and dereferences it, so every audio post needs an
     * entry before the user taps play.
     */
    private HashMap<String, AudioStatus> audioStatusList;
    /**
     * The user whose profile picture is loaded into the header card; only the header row reads it.
     */
    private User user;
    private Context context;
    /**
     * Controls only the header card container's visibility. The header row itself is counted in
     * getItemCount either way, so post positions stay shifted by one even when the card is hidden.
     */
    public boolean isHeader = false;
    private OnPostClickListener listener;
    /**
     * Passed to MediaPlayerUtils when audio starts. The play button also calls its onAudioComplete
     * directly when the tapped post is idle, before that post's playback begins.
     */
    private MediaPlayerUtils.Listener listener1;
    /**
     * Returned by getItemViewType when position minus one falls outside postsList. It binds to an
     * empty placeholder row instead of crashing.
     */
    private static final int TYPE_GHOST =  -1;
    /**
     * Position 0 only; see isPositionHeader. The post types below start at 1 and must stay
     * distinct, because onCreateViewHolder and onBindViewHolder both switch on them.
     */
    private static final int TYPE_HEADER =  0;
    private static final int TYPE_TEXT = 1;
    private static final int TYPE_IMAGE = 2;
    private static final int TYPE_VIDEO = 3;
    private static final int TYPE_LINK = 4;
    private static final int TYPE_AUDIO = 5;
    private static final int TYPE_DOCUMENT = 6;
    private static final int TYPE_YT_EMBED = 7;

    /**
     * Stores references only; nothing is bound or notified here. userReactions and audioStatusList
     * stay null until their setters run, so the host must call those before the list lays out post
     * rows.
     */
    public HomeFeedAdapter(Context context, User user, List<Post> posts, OnPostClickListener listener, MediaPlayerUtils.Listener listener1, boolean isHeader) {
        this.context = context;
        this.user = user;
        this.postsList = posts;
        this.listener = listener;
        this.isHeader = isHeader;
        this.listener1 = listener1;
    }
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            switch (viewType) {
                case TYPE_GHOST:
                    return new FeedGhostViewHolder(LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.feed_ghost_view, parent, false));
                case TYPE_HEADER:
                    return new FeedHeaderViewHolder(LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.learn_today_card, parent, false));
                case TYPE_TEXT:
                    return new TextFeedViewHolder(LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.feed_text_item, parent, false));
                case TYPE_IMAGE:
                    return new ImageFeedViewHolder(LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.feed_image_item, parent, false));
                case TYPE_VIDEO:
                    return new VideoFeedViewHolder(LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.feed_video_item, parent, false));
                case TYPE_LINK:
                    return new LinkFeedViewHolder(LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.feed_link_item, parent, false));
                case TYPE_AUDIO:
                    return new AudioFeedViewHolder(LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.feed_audio_item, parent, false));
                case TYPE_DOCUMENT:
                    return new DocumentFeedViewHolder(LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.feed_document_item, parent, false));
                case TYPE_YT_EMBED:
                    return new YTEmbedFeedViewHolder(LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.feed_yt_embed_item, parent, false));
            }

        // Reached only for a view type outside the constants above, which getItemViewType does not
        // produce.
        throw new IllegalArgumentException("Invalid view type supplied.");
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if (getItemViewType(position) == TYPE_HEADER) {
                FeedHeaderViewHolder feedHeaderViewHolder = (FeedHeaderViewHolder) holder;

                // The card container is toggled on each bind, so a change made through
                // setContainer appears only after position 0 is rebound.
                if (isHeader) {
                    feedHeaderViewHolder.mContainer.setVisibility(View.VISIBLE);
                } else {
                    feedHeaderViewHolder.mContainer.setVisibility(View.GONE);
                }
                feedHeaderViewHolder.onBind(user, listener);
            } else if (getItemViewType(position) == TYPE_TEXT) {
                TextFeedViewHolder textFeedViewHolder = (TextFeedViewHolder) holder;
                // Data index is position minus one because position 0 is the header. The holder
                // fills content first, then setMetaData paints the reaction bar for the same post.
                textFeedViewHolder.onBind(postsList.get(position - 1), listener);
                setMetaData(textFeedViewHolder, position - 1);
            } else if (getItemViewType(position) == TYPE_IMAGE) {
                ImageFeedViewHolder imageFeedViewHolder = (ImageFeedViewHolder) holder;
                imageFeedViewHolder.onBind(postsList.get(position - 1), listener);
                setMetaData(imageFeedViewHolder, position - 1);
            } else if (getItemViewType(position) == TYPE_VIDEO) {
                VideoFeedViewHolder videoFeedViewHolder = (VideoFeedViewHolder) holder;
                // Video rows also size the player frame here, because only the adapter reads the
                // media metadata for width and height.
                Post post = postsList.get(position - 1);
                MediaObject mediaObject = post.getMediaObject();
                videoFeedViewHolder.onBind(post, listener);

                // When the metadata map itself is null, no aspect ratio is set, and the frame
                // keeps whatever ratio a recycled holder last had. When the map exists but width
                // or height is missing or empty, a 4:3 fallback is used.
                if (mediaObject.getMetaData() != null) {
                    if (mediaObject.getMetaData("width") != null && mediaObject.getMetaData("width").length() > 0 && mediaObject.getMetaData("height") != null && mediaObject.getMetaData("height").length() > 0) {
                        // Width and height come from metadata strings. A non-numeric value makes
                        // the parse throw NumberFormatException, and nothing in this method
                        // catches it.
                        float width = Float.parseFloat(mediaObject.getMetaData("width"));

                        float height = (Integer.parseInt(mediaObject.getMetaData("height")) < 200 && Integer.parseInt(mediaObject.getMetaData("height")) > 450) ? 450 : Float.parseFloat(mediaObject.getMetaData("height"));
                        // The ratio is width over height. For example, width "1280" and height
                        // "720" give about 1.78, a wide frame, while width "1080" and height
                        // "1920" give 0.5625, a tall frame.
                        videoFeedViewHolder.aspectRatioFrameLayout.setAspectRatio(width / height);
                    } else {
                        // Used when either dimension is missing or empty: 4/3 is about 1.33.
                        videoFeedViewHolder.aspectRatioFrameLayout.setAspectRatio(4f / 3f);
                    }
                }
                setMetaData(videoFeedViewHolder, position - 1);
            } else if (getItemViewType(position) == TYPE_AUDIO) {
                // AudioFeedViewHolder.onBind only wires click listeners. The adapter fills the
                // header, body text, avatar and time here itself, using its own context, and then
                // wires the play button against the shared audio status map.
                AudioFeedViewHolder audioFeedViewHolder = (AudioFeedViewHolder) holder;
                Post post = postsList.get(position - 1);
                audioFeedViewHolder.onBind(post, listener);
                User postUser = post.getUser();
                MediaObject mediaObject = post.getMediaObject();
                // post.getCommunity() and post.getUser() are dereferenced directly, so every audio
                // post must carry both.
                audioFeedViewHolder.mCommunityName.setText(post.getCommunity().getName());
                String name = postUser.getDisplayName();
                audioFeedViewHolder.txtUserName.setText(name);
                // Only the first community page's title is shown as a tag. With no pages, the tag
                // is hidden so a recycled row does not show an old tag.
                if (post.getCommunityPages() != null && post.getCommunityPages().size() > 0) {
                    List<CommunityPage> cPages = post.getCommunityPages();
                    audioFeedViewHolder.mTagText.setVisibility(View.VISIBLE);
                    audioFeedViewHolder.mTagText.setText(cPages.get(0).getTitle());
                } else {
                    audioFeedViewHolder.mTagText.setVisibility(View.GONE);
                }


                // The title view is shown only for a non-null, non-empty title. Otherwise it is
                // set to GONE, so it takes no space.
                if (post.getPostTitle() != null && post.getPostTitle().length() > 0) {
                    audioFeedViewHolder.txtTitle.setVisibility(View.VISIBLE);
                    audioFeedViewHolder.txtTitle.setText(post.getPostTitle());
                } else {
                    audioFeedViewHolder.txtTitle.setVisibility(View.GONE);
                }

                if (post.getPostText() != null && post.getPostText().length() <= 0) {
                    audioFeedViewHolder.txtPostText.setVisibility(View.GONE);
                } else {
                    audioFeedViewHolder.txtPostText.setVisibility(View.VISIBLE);
                    if (post.getParseMode() != null && post.getParseMode().equals("markdown")) {
                        final String markdownString;
                        // Markdown text is cut at 200 characters with " ..." appended. A
                        // 250-character post renders characters 0 to 199 plus the suffix, a
                        // 199-character post renders whole, and a post of exactly 200 characters
                        // also gets the suffix.
                        if (post.getPostText().length() >= 200) {
                            markdownString = post.getPostText().substring(0, 200) + " ...";
                        } else {
                            markdownString = post.getPostText();
                        }
                        // A new Markwon instance is built on every bind. This builder has
                        // strikethrough, Glide image loading and linkify for web, email and phone,
                        // but unlike the text row it has no HtmlPlugin.
                        final Markwon markwon = Markwon.builder(context)
                                .usePlugin(new AbstractMarkwonPlugin() {
                                    @Override
                                    public void configureTheme(@NonNull MarkwonTheme.Builder builder) {
                                        // A heading break height of 0 removes the rule Markwon
                                        // draws under headings, so headings sit flush in the
                                        // compact feed card.
                                        builder.headingBreakHeight(0);
                                    }
                                })
                                .usePlugin(StrikethroughPlugin.create())
                                .usePlugin(GlideImagesPlugin.create(context))
                                .usePlugin(LinkifyPlugin.create(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS))
                                .build();
                        markwon.setMarkdown(audioFeedViewHolder.txtPostText, markdownString);
                    } else {

                        // Non-markdown text goes to ReadMoreTextView.setContent, which handles
                        // plain bodies in this row.
                        audioFeedViewHolder.txtPostText.setContent(post.getPostText());
                    }
                }
                // The author's avatar is circle-cropped by Glide. The request is tied to the
                // adapter's context rather than the item view's.
                Glide.with(context)
                        .load(postUser.getProfilePicUri())
                        .apply(RequestOptions.circleCropTransform())
                        .into(audioFeedViewHolder.imgUserPic);

                // Creation time is turned into a relative label by DateUtils.getTimeAgo2.
                audioFeedViewHolder.txtPostTime.setText(DateUtils.getTimeAgo2(post.getCreatedAt()));

                Log.d("feedapp/chat", "onBindViewHolder: This is video link to play " + mediaObject.getMediaLink());
                // The play button is wired only when the media type is "audio". The click handler
                // captures this bind's post and audio link.
                if (mediaObject != null && mediaObject.getMediaType().equals("audio")) {
                    String audioLink = mediaObject.getMediaLink();
                    try {
                        // The handler works as a small state machine on the post's AudioStatus
                        // entry: PLAYING pauses, PAUSED resumes, and any other state starts fresh
                        // playback of this post's link. The icon is switched before each player
                        // call, so the button reflects the intended state.
                        audioFeedViewHolder.mAudioPlayBtn.setOnClickListener(view -> {
                            // An IDLE entry first triggers the host's onAudioComplete callback.
                            // Then the state is read again, so anything that callback changed in
                            // the entry is seen by the branch below.
                            if (audioStatusList.get(post.getId()).getAudioState() == AudioStatus.AUDIO_STATE.IDLE.ordinal()) {
                                listener1.onAudioComplete();
                            }
                            int audio_state = audioStatusList.get(post.getId()).getAudioState();
                            // PLAYING goes to PAUSED. The icon becomes play, and the shared
                            // MediaPlayerUtils player is paused, not this post's own player; there
                            // is one player for all rows.
                            if (audio_state == AudioStatus.AUDIO_STATE.PLAYING.ordinal()) {
                                audioFeedViewHolder.mAudioPlayBtn.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_baseline_play_arrow_24));
                                MediaPlayerUtils.pauseMediaPlayer();
                                audioStatusList.get(post.getId()).setAudioState(AudioStatus.AUDIO_STATE.PAUSED.ordinal());
                                audioStatusList.put(post.getId(), audioStatusList.get(post.getId()));
                            } else if (audio_state == AudioStatus.AUDIO_STATE.PAUSED.ordinal()) {
                                audioFeedViewHolder.mAudioPlayBtn.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_baseline_pause_24));
                                MediaPlayerUtils.playMediaPlayer();
                                audioStatusList.get(post.getId()).setAudioState(AudioStatus.AUDIO_STATE.PLAYING.ordinal());
                                audioStatusList.put(post.getId(), audioStatusList.get(post.getId()));
                            } else {
                                audioFeedViewHolder.mAudioPlayBtn.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_baseline_pause_24));
                                audioStatusList.get(post.getId()).setAudioState(AudioStatus.AUDIO_STATE.PLAYING.ordinal());
                                audioStatusList.put(post.getId(), audioStatusList.get(post.getId()));
                                try {
                                    // Starting may throw IOException, for example when the link
                                    // cannot be opened. The catch below restores the play icon and
                                    // puts the entry back to IDLE, so the next tap retries from
                                    // the start.
                                    MediaPlayerUtils.startAndPlayMediaPlayer(context, audioLink, listener1);
                                    // The total duration is stored only after a successful start,
                                    // because the shared player knows the clip's length only at
                                    // that point.
                                    audioStatusList.get(post.getId()).setTotalDuration(MediaPlayerUtils.getTotalDuration());
                                    audioStatusList.put(post.getId(), audioStatusList.get(post.getId()));
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    audioFeedViewHolder.mAudioPlayBtn.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_baseline_play_arrow_24));
                                    audioStatusList.get(post.getId()).setAudioState(AudioStatus.AUDIO_STATE.IDLE.ordinal());
                                }
                            }
                        });
                    } catch (Exception ex) {
                        Log.e("TAG", "Error : " + ex.toString());
                    }
                }

                // Reaction metadata is painted last, after the content above, using the same data
                // index.
                setMetaData(audioFeedViewHolder, position - 1);
            } else if (getItemViewType(position) == TYPE_DOCUMENT) {
                DocumentFeedViewHolder documentFeedViewHolder = (DocumentFeedViewHolder) holder;
                // Document rows need no adapter-side work beyond the holder's bind and the
                // reaction bar.
                documentFeedViewHolder.onBind(postsList.get(position - 1), listener);
                setMetaData(documentFeedViewHolder, position - 1);
            } else if (getItemViewType(position) == TYPE_LINK) {
                LinkFeedViewHolder linkFeedViewHolder = (LinkFeedViewHolder) holder;
                // Plain link previews: getItemViewType routes here only for links with no usable
                // YouTube id.
                linkFeedViewHolder.onBind(postsList.get(position - 1), listener);
                setMetaData(linkFeedViewHolder, position - 1);
            } else if (getItemViewType(position) == TYPE_YT_EMBED) {
                YTEmbedFeedViewHolder ytEmbedFeedViewHolder = (YTEmbedFeedViewHolder) holder;
                // YouTube links with a parsed id; the holder loads a thumbnail instead of a
                // player.
                Post post = postsList.get(position - 1);
                ytEmbedFeedViewHolder.onBind(post, listener);
                setMetaData(ytEmbedFeedViewHolder, position - 1);
            }
    }

    @Override
    public int getItemCount() {
            return postsList.size() + 1;
    }

    @Override
    public int getItemViewType(final int position) {

        try {
        // Position 0 holds the header, so posts are shifted by one.
        if (isPositionHeader(position))
            return TYPE_HEADER;

            // Posts without a media object are treated as text, like unknown media types in the
            // default branch.
            if (postsList.get(position - 1).getMediaObject() != null) {

                // String switch on the media type. Matching is exact and case-sensitive, so
                // "Photo" falls to the default text type.
                switch(postsList.get(position - 1).getMediaObject().getMediaType()) {
                    case "photo" :
                        return TYPE_IMAGE;

                    case "video" :
                        return TYPE_VIDEO;

                    case "link" :
                        // Links without a parsable YouTube id are shown as plain link previews.
                        if (AppUtils.getIdFromYTLink(postsList.get(position - 1).getMediaObject().getLink()).contains("error")) {
                            return TYPE_LINK;
                        }
                        // A link whose id lookup does not contain "error" becomes an embed row.
                        // YTEmbedFeedViewHolder then builds its thumbnail URL from that same
                        // lookup.
                        return TYPE_YT_EMBED;

                    case "document":
                        return TYPE_DOCUMENT;

                    case "audio" :
                        return TYPE_AUDIO;

                    // Unrecognised media types render as plain text posts, so the row still shows
                    // author, body and reactions.
                    default: return TYPE_TEXT;
                }
            } else {
                return TYPE_TEXT;
            }
        } catch (IndexOutOfBoundsException exception) {
            return TYPE_GHOST;
        }
    }

    /**
     * The diff is computed first, while postsList still holds the old posts, because the list is
     * then emptied and refilled in place. The argument must be a different list object from
     * postsList: if it were the same one, clearing would empty both and nothing would be added
     * back.
     */
    public void setPosts(List<Post> posts) {
        final PostDiffUtil diffCallback = new PostDiffUtil(this.postsList, posts);
        // DiffUtil.calculateDiff runs on the calling thread and compares every old post with every
        // new one through PostDiffUtil. Its result is fixed before the list is mutated.
        final DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(diffCallback);

        this.postsList.clear();

        postsList.clear();
        postsList.addAll(posts);

        // The diff's change events are dispatched first. The full notifyDataSetChanged that
        // follows rebinds every visible row regardless of the diff.
        diffResult.dispatchUpdatesTo(this);

        this.notifyDataSetChanged();
    }

    /**
     * Replaces the reaction map reference and rebinds every row, so like, reply and share
     * highlights update for all visible posts.
     */
    public void setUserReactions(HashMap<String, HashMap<String, PostReaction>> userReactions) {
        this.userReactions = userReactions;
        notifyDataSetChanged();
    }

    /**
     * Only stores the flag; nothing is notified. The header card changes visibility the next time
     * position 0 is bound.
     */
    public void setContainer(boolean isHeader) {
        this.isHeader = isHeader;
    }

    /**
     * Replaces the audio status map and rebinds. Play-button handlers read the map field at tap
     * time, so a new map takes effect for existing rows as well.
     */
    public void setAudioStatus(HashMap<String, AudioStatus> audioStatus) {
        this.audioStatusList = audioStatus;
        notifyDataSetChanged();
    }

    /**
     * The position here is already a data index (adapter position minus one), not an adapter
     * position. For every holder type it paints the same three sections, like, reply and share,
     * from the post's reaction counts and the user's own reactions.
     */
    public void setMetaData(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof TextFeedViewHolder) {
            TextFeedViewHolder textFeedViewHolder = (TextFeedViewHolder) holder;
            Post post = postsList.get(position);
            String postId = post.getId();
            // Counts come from the post under the keys "like", "reply" and "share". The reply
            // count is what the comment section shows.
            int likeCount = post.getReactionCount("like");

            // Text rows hide a zero count with INVISIBLE, which keeps its space, while every other
            // row type uses GONE. A count of 3 shows "3", and a count of 0 shows nothing.
            if (likeCount > 0) {
                textFeedViewHolder.txtLikeCount.setText(Integer.toString(likeCount));
                textFeedViewHolder.txtLikeCount.setVisibility(View.VISIBLE);
            } else {
                textFeedViewHolder.txtLikeCount.setVisibility(View.INVISIBLE);
            }

            // A post the user has not reacted to gets an empty map, so every section below falls
            // to its grey, uncoloured branch.
            HashMap<String, PostReaction> reactions;
            if (userReactions.containsKey(postId)) {
                reactions = userReactions.get(postId);
            } else {
                reactions = new HashMap<>();
            }

            // A "like" reaction by this user tints the icon, label and count with the primary
            // colour. Otherwise they get the grey icon and dark text colour. Both branches set all
            // three views, so recycled rows never keep another post's tint.
            if (reactions.containsKey("like")) {
                textFeedViewHolder.imgLike.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_like_primary_24));
                textFeedViewHolder.txtLike.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                textFeedViewHolder.txtLikeCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                textFeedViewHolder.imgLike.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_like_border_grey_24));
                textFeedViewHolder.txtLike.setTextColor(context.getResources().getColor(R.color.darkText));
                textFeedViewHolder.txtLikeCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }


            // The comment section counts "reply" reactions.
            int commentCount = post.getReactionCount("reply");

            if (commentCount > 0) {
                textFeedViewHolder.txtCommentCount.setText(Integer.toString(commentCount));
                textFeedViewHolder.txtCommentCount.setVisibility(View.VISIBLE);
            } else {
                textFeedViewHolder.txtCommentCount.setVisibility(View.INVISIBLE);
            }


            // The same tinting rule as like, applied to the comment icon, label and count.
            if (reactions.containsKey("reply")) {
                textFeedViewHolder.imgComment.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_chat_primary_24dp));
                textFeedViewHolder.txtComment.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                textFeedViewHolder.txtCommentCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                textFeedViewHolder.imgComment.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_chat_grey_24dp));
                textFeedViewHolder.txtComment.setTextColor(context.getResources().getColor(R.color.darkText));
                textFeedViewHolder.txtCommentCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }

            // The share section counts "share" reactions.
            int shareCount = post.getReactionCount("share");

            if (shareCount > 0) {
                textFeedViewHolder.txtShareCount.setText(Integer.toString(shareCount));
                textFeedViewHolder.txtShareCount.setVisibility(View.VISIBLE);
            } else {
                textFeedViewHolder.txtShareCount.setVisibility(View.INVISIBLE);
            }


            // The share section uses the same tinting rule, with its own primary and grey share
            // icons.
            if (reactions.containsKey("share")) {
                textFeedViewHolder.imgShare.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_share_primary_24));
                textFeedViewHolder.txtShare.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                textFeedViewHolder.txtShareCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                textFeedViewHolder.imgShare.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_share_grey_24));
                textFeedViewHolder.txtShare.setTextColor(context.getResources().getColor(R.color.darkText));
                textFeedViewHolder.txtShareCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }

        } else if (holder instanceof ImageFeedViewHolder) {
            // Image rows run the same three sections, but zero counts use GONE, so the count view
            // takes no space.
            ImageFeedViewHolder imageFeedViewHolder = (ImageFeedViewHolder) holder;
            Post post = postsList.get(position);
            String postId = post.getId();
            int likeCount = post.getReactionCount("like");

                    if (likeCount > 0) {
                        imageFeedViewHolder.txtLikeCount.setText(Integer.toString(likeCount));
                        imageFeedViewHolder.txtLikeCount.setVisibility(View.VISIBLE);
                    } else {
                        imageFeedViewHolder.txtLikeCount.setVisibility(View.GONE);
                    }

                    // Missing post ids get an empty map here as well, so nothing is highlighted.
                    HashMap<String, PostReaction> reactions;
                    if (userReactions.containsKey(postId)) {
                        reactions = userReactions.get(postId);
                    } else {
                        reactions = new HashMap<>();
                    }

                    // A "like" in the user's map gives primary tint; otherwise grey and dark text.
                    if (reactions.containsKey("like")) {
                        imageFeedViewHolder.imgLike.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_like_primary_24));
                        imageFeedViewHolder.txtLike.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                        imageFeedViewHolder.txtLikeCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                    } else {
                        imageFeedViewHolder.imgLike.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_like_border_grey_24));
                        imageFeedViewHolder.txtLike.setTextColor(context.getResources().getColor(R.color.darkText));
                        imageFeedViewHolder.txtLikeCount.setTextColor(context.getResources().getColor(R.color.darkText));
                    }


                    // Reply count, with zero hidden as GONE.
                    int commentCount = post.getReactionCount("reply");

                    if (commentCount > 0) {
                        imageFeedViewHolder.txtCommentCount.setText(Integer.toString(commentCount));
                        imageFeedViewHolder.txtCommentCount.setVisibility(View.VISIBLE);
                    } else {
                        imageFeedViewHolder.txtCommentCount.setVisibility(View.GONE);
                    }

                    // Reply highlight follows the same pattern.
                    if (reactions.containsKey("reply")) {
                        imageFeedViewHolder.imgComment.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_chat_primary_24dp));
                        imageFeedViewHolder.txtComment.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                        imageFeedViewHolder.txtCommentCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                    } else {
                        imageFeedViewHolder.imgComment.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_chat_grey_24dp));
                        imageFeedViewHolder.txtComment.setTextColor(context.getResources().getColor(R.color.darkText));
                        imageFeedViewHolder.txtCommentCount.setTextColor(context.getResources().getColor(R.color.darkText));
                    }

                    // Share count and highlight close this section.
                    int shareCount = post.getReactionCount("share");

                    if (shareCount > 0) {
                        imageFeedViewHolder.txtShareCount.setText(Integer.toString(shareCount));
                        imageFeedViewHolder.txtShareCount.setVisibility(View.VISIBLE);
                    } else {
                        imageFeedViewHolder.txtShareCount.setVisibility(View.GONE);
                    }

                    if (reactions.containsKey("share")) {
                        imageFeedViewHolder.imgShare.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_share_primary_24));
                        imageFeedViewHolder.txtShare.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                        imageFeedViewHolder.txtShareCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                    } else {
                        imageFeedViewHolder.imgShare.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_share_grey_24));
                        imageFeedViewHolder.txtShare.setTextColor(context.getResources().getColor(R.color.darkText));
                        imageFeedViewHolder.txtShareCount.setTextColor(context.getResources().getColor(R.color.darkText));
                    }
        } else if (holder instanceof VideoFeedViewHolder) {
            // Video rows run the same like, reply and share painting, with zero counts hidden as
            // GONE.
            VideoFeedViewHolder videoFeedViewHolder = (VideoFeedViewHolder) holder;
            Post post = postsList.get(position);
            String postId = post.getId();
            int likeCount = post.getReactionCount("like");

                    if (likeCount > 0) {
                        videoFeedViewHolder.txtLikeCount.setText(Integer.toString(likeCount));
                        videoFeedViewHolder.txtLikeCount.setVisibility(View.VISIBLE);
                    } else {
                        videoFeedViewHolder.txtLikeCount.setVisibility(View.GONE);
                    }

                    // The reaction lookup is the same as above: a missing post id yields an empty
                    // map.
                    HashMap<String, PostReaction> reactions;
                    if (userReactions.containsKey(postId)) {
                        reactions = userReactions.get(postId);
                    } else {
                        reactions = new HashMap<>();
                    }

                    if (reactions.containsKey("like")) {
                        videoFeedViewHolder.imgLike.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_like_primary_24));
                        videoFeedViewHolder.txtLike.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                        videoFeedViewHolder.txtLikeCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                    } else {
                        videoFeedViewHolder.imgLike.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_like_border_grey_24));
                        videoFeedViewHolder.txtLike.setTextColor(context.getResources().getColor(R.color.darkText));
                        videoFeedViewHolder.txtLikeCount.setTextColor(context.getResources().getColor(R.color.darkText));
                    }


                    // Reply count for video rows.
                    int commentCount = post.getReactionCount("reply");

                    if (commentCount > 0) {
                        videoFeedViewHolder.txtCommentCount.setText(Integer.toString(commentCount));
                        videoFeedViewHolder.txtCommentCount.setVisibility(View.VISIBLE);
                    } else {
                        videoFeedViewHolder.txtCommentCount.setVisibility(View.GONE);
                    }

                    if (reactions.containsKey("reply")) {
                        videoFeedViewHolder.imgComment.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_chat_primary_24dp));
                        videoFeedViewHolder.txtComment.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                        videoFeedViewHolder.txtCommentCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                    } else {
                        videoFeedViewHolder.imgComment.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_chat_grey_24dp));
                        videoFeedViewHolder.txtComment.setTextColor(context.getResources().getColor(R.color.darkText));
                        videoFeedViewHolder.txtCommentCount.setTextColor(context.getResources().getColor(R.color.darkText));
                    }

                    // Share count for video rows.
                    int shareCount = post.getReactionCount("share");

                    if (shareCount > 0) {
                        videoFeedViewHolder.txtShareCount.setText(Integer.toString(shareCount));
                        videoFeedViewHolder.txtShareCount.setVisibility(View.VISIBLE);
                    } else {
                        videoFeedViewHolder.txtShareCount.setVisibility(View.GONE);
                    }

                    if (reactions.containsKey("share")) {
                        videoFeedViewHolder.imgShare.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_share_primary_24));
                        videoFeedViewHolder.txtShare.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                        videoFeedViewHolder.txtShareCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                    } else {
                        videoFeedViewHolder.imgShare.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_share_grey_24));
                        videoFeedViewHolder.txtShare.setTextColor(context.getResources().getColor(R.color.darkText));
                        videoFeedViewHolder.txtShareCount.setTextColor(context.getResources().getColor(R.color.darkText));
                    }
        } else if (holder instanceof AudioFeedViewHolder) {
            // Audio rows follow the same three-section pattern.
            Post post = postsList.get(position);
            AudioFeedViewHolder audioFeedViewHolder = (AudioFeedViewHolder) holder;
            String postId = post.getId();
            int likeCount = post.getReactionCount("like");

            if (likeCount > 0) {
                audioFeedViewHolder.txtLikeCount.setText(Integer.toString(likeCount));
                audioFeedViewHolder.txtLikeCount.setVisibility(View.VISIBLE);
            } else {
                audioFeedViewHolder.txtLikeCount.setVisibility(View.GONE);
            }

            // The user's reactions for this post, or an empty map.
            HashMap<String, PostReaction> reactions;
            if (userReactions.containsKey(postId)) {
                reactions = userReactions.get(postId);
            } else {
                reactions = new HashMap<>();
            }

            if (reactions.containsKey("like")) {
                audioFeedViewHolder.imgLike.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_like_primary_24));
                audioFeedViewHolder.txtLike.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                audioFeedViewHolder.txtLikeCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                audioFeedViewHolder.imgLike.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_like_border_grey_24));
                audioFeedViewHolder.txtLike.setTextColor(context.getResources().getColor(R.color.darkText));
                audioFeedViewHolder.txtLikeCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }


            // Reply count for audio rows.
            int commentCount = post.getReactionCount("reply");

            if (commentCount > 0) {
                audioFeedViewHolder.txtCommentCount.setText(Integer.toString(commentCount));
                audioFeedViewHolder.txtCommentCount.setVisibility(View.VISIBLE);
            } else {
                audioFeedViewHolder.txtCommentCount.setVisibility(View.GONE);
            }

            if (reactions.containsKey("reply")) {
                audioFeedViewHolder.imgComment.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_chat_primary_24dp));
                audioFeedViewHolder.txtComment.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                audioFeedViewHolder.txtCommentCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                audioFeedViewHolder.imgComment.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_chat_grey_24dp));
                audioFeedViewHolder.txtComment.setTextColor(context.getResources().getColor(R.color.darkText));
                audioFeedViewHolder.txtCommentCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }

            // Share count for audio rows.
            int shareCount = post.getReactionCount("share");

            if (shareCount > 0) {
                audioFeedViewHolder.txtShareCount.setText(Integer.toString(shareCount));
                audioFeedViewHolder.txtShareCount.setVisibility(View.VISIBLE);
            } else {
                audioFeedViewHolder.txtShareCount.setVisibility(View.GONE);
            }

            if (reactions.containsKey("share")) {
                audioFeedViewHolder.imgShare.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_share_primary_24));
                audioFeedViewHolder.txtShare.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                audioFeedViewHolder.txtShareCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                audioFeedViewHolder.imgShare.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_share_grey_24));
                audioFeedViewHolder.txtShare.setTextColor(context.getResources().getColor(R.color.darkText));
                audioFeedViewHolder.txtShareCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }
        } else if (holder instanceof DocumentFeedViewHolder) {
        // Document rows follow the same three-section pattern.
        Post post = postsList.get(position);
        DocumentFeedViewHolder documentFeedViewHolder = (DocumentFeedViewHolder) holder;
        String postId = post.getId();
        int likeCount = post.getReactionCount("like");

                    if (likeCount > 0) {
                        documentFeedViewHolder.txtLikeCount.setText(Integer.toString(likeCount));
                        documentFeedViewHolder.txtLikeCount.setVisibility(View.VISIBLE);
                    } else {
                        documentFeedViewHolder.txtLikeCount.setVisibility(View.GONE);
                    }

                    // The user's reactions for this post, or an empty map.
                    HashMap<String, PostReaction> reactions;
                    if (userReactions.containsKey(postId)) {
                        reactions = userReactions.get(postId);
                    } else {
                        reactions = new HashMap<>();
                    }

                    if (reactions.containsKey("like")) {
                        documentFeedViewHolder.imgLike.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_like_primary_24));
                        documentFeedViewHolder.txtLike.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                        documentFeedViewHolder.txtLikeCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                    } else {
                        documentFeedViewHolder.imgLike.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_like_border_grey_24));
                        documentFeedViewHolder.txtLike.setTextColor(context.getResources().getColor(R.color.darkText));
                        documentFeedViewHolder.txtLikeCount.setTextColor(context.getResources().getColor(R.color.darkText));
                    }


                    // Reply count for document rows.
                    int commentCount = post.getReactionCount("reply");

                    if (commentCount > 0) {
                        documentFeedViewHolder.txtCommentCount.setText(Integer.toString(commentCount));
                        documentFeedViewHolder.txtCommentCount.setVisibility(View.VISIBLE);
                    } else {
                        documentFeedViewHolder.txtCommentCount.setVisibility(View.GONE);
                    }

                    if (reactions.containsKey("reply")) {
                        documentFeedViewHolder.imgComment.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_chat_primary_24dp));
                        documentFeedViewHolder.txtComment.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                        documentFeedViewHolder.txtCommentCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                    } else {
                        documentFeedViewHolder.imgComment.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_chat_grey_24dp));
                        documentFeedViewHolder.txtComment.setTextColor(context.getResources().getColor(R.color.darkText));
                        documentFeedViewHolder.txtCommentCount.setTextColor(context.getResources().getColor(R.color.darkText));
                    }

                    // Share count for document rows.
                    int shareCount = post.getReactionCount("share");

                    if (shareCount > 0) {
                        documentFeedViewHolder.txtShareCount.setText(Integer.toString(shareCount));
                        documentFeedViewHolder.txtShareCount.setVisibility(View.VISIBLE);
                    } else {
                        documentFeedViewHolder.txtShareCount.setVisibility(View.GONE);
                    }

                    if (reactions.containsKey("share")) {
                        documentFeedViewHolder.imgShare.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_share_primary_24));
                        documentFeedViewHolder.txtShare.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                        documentFeedViewHolder.txtShareCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                    } else {
                        documentFeedViewHolder.imgShare.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_share_grey_24));
                        documentFeedViewHolder.txtShare.setTextColor(context.getResources().getColor(R.color.darkText));
                        documentFeedViewHolder.txtShareCount.setTextColor(context.getResources().getColor(R.color.darkText));
                    }
        } else if (holder instanceof LinkFeedViewHolder) {
            // Link-preview rows follow the same three-section pattern.
            LinkFeedViewHolder linkFeedViewHolder = (LinkFeedViewHolder) holder;
            Post post = postsList.get(position);
            String postId = post.getId();
            int likeCount = post.getReactionCount("like");

            if (likeCount > 0) {
                linkFeedViewHolder.txtLikeCount.setText(Integer.toString(likeCount));
                linkFeedViewHolder.txtLikeCount.setVisibility(View.VISIBLE);
            } else {
                linkFeedViewHolder.txtLikeCount.setVisibility(View.GONE);
            }

            // The user's reactions for this post, or an empty map.
            HashMap<String, PostReaction> reactions;
            if (userReactions.containsKey(postId)) {
                reactions = userReactions.get(postId);
            } else {
                reactions = new HashMap<>();
            }

            if (reactions.containsKey("like")) {
                linkFeedViewHolder.imgLike.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_like_primary_24));
                linkFeedViewHolder.txtLike.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                linkFeedViewHolder.txtLikeCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                linkFeedViewHolder.imgLike.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_like_border_grey_24));
                linkFeedViewHolder.txtLike.setTextColor(context.getResources().getColor(R.color.darkText));
                linkFeedViewHolder.txtLikeCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }


            // Reply count for link rows.
            int commentCount = post.getReactionCount("reply");

            if (commentCount > 0) {
                linkFeedViewHolder.txtCommentCount.setText(Integer.toString(commentCount));
                linkFeedViewHolder.txtCommentCount.setVisibility(View.VISIBLE);
            } else {
                linkFeedViewHolder.txtCommentCount.setVisibility(View.GONE);
            }

            if (reactions.containsKey("reply")) {
                linkFeedViewHolder.imgComment.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_chat_primary_24dp));
                linkFeedViewHolder.txtComment.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                linkFeedViewHolder.txtCommentCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                linkFeedViewHolder.imgComment.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_chat_grey_24dp));
                linkFeedViewHolder.txtComment.setTextColor(context.getResources().getColor(R.color.darkText));
                linkFeedViewHolder.txtCommentCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }

            // Share count for link rows.
            int shareCount = post.getReactionCount("share");

            if (shareCount > 0) {
                linkFeedViewHolder.txtShareCount.setText(Integer.toString(shareCount));
                linkFeedViewHolder.txtShareCount.setVisibility(View.VISIBLE);
            } else {
                linkFeedViewHolder.txtShareCount.setVisibility(View.GONE);
            }

            if (reactions.containsKey("share")) {
                linkFeedViewHolder.imgShare.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_share_primary_24));
                linkFeedViewHolder.txtShare.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                linkFeedViewHolder.txtShareCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                linkFeedViewHolder.imgShare.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_share_grey_24));
                linkFeedViewHolder.txtShare.setTextColor(context.getResources().getColor(R.color.darkText));
                linkFeedViewHolder.txtShareCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }
        } else if (holder instanceof YTEmbedFeedViewHolder) {
            // YouTube embed rows follow the same three-section pattern. These are the last holder
            // type painted. Ghost and header holders match no branch and are left untouched.
            YTEmbedFeedViewHolder ytEmbedFeedViewHolder = (YTEmbedFeedViewHolder) holder;
            Post post = postsList.get(position);
            String postId = post.getId();
            int likeCount = post.getReactionCount("like");

            if (likeCount > 0) {
                ytEmbedFeedViewHolder.txtLikeCount.setText(Integer.toString(likeCount));
                ytEmbedFeedViewHolder.txtLikeCount.setVisibility(View.VISIBLE);
            } else {
                ytEmbedFeedViewHolder.txtLikeCount.setVisibility(View.GONE);
            }

            // The user's reactions for this post, or an empty map.
            HashMap<String, PostReaction> reactions;
            if (userReactions.containsKey(postId)) {
                reactions = userReactions.get(postId);
            } else {
                reactions = new HashMap<>();
            }

            if (reactions.containsKey("like")) {
                ytEmbedFeedViewHolder.imgLike.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_like_primary_24));
                ytEmbedFeedViewHolder.txtLike.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                ytEmbedFeedViewHolder.txtLikeCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                ytEmbedFeedViewHolder.imgLike.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_like_border_grey_24));
                ytEmbedFeedViewHolder.txtLike.setTextColor(context.getResources().getColor(R.color.darkText));
                ytEmbedFeedViewHolder.txtLikeCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }


            // Reply count for embed rows.
            int commentCount = post.getReactionCount("reply");

            if (commentCount > 0) {
                ytEmbedFeedViewHolder.txtCommentCount.setText(Integer.toString(commentCount));
                ytEmbedFeedViewHolder.txtCommentCount.setVisibility(View.VISIBLE);
            } else {
                ytEmbedFeedViewHolder.txtCommentCount.setVisibility(View.GONE);
            }

            if (reactions.containsKey("reply")) {
                ytEmbedFeedViewHolder.imgComment.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_chat_primary_24dp));
                ytEmbedFeedViewHolder.txtComment.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                ytEmbedFeedViewHolder.txtCommentCount.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                ytEmbedFeedViewHolder.imgComment.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_chat_grey_24dp));
                ytEmbedFeedViewHolder.txtComment.setTextColor(context.getResources().getColor(R.color.darkText));
                ytEmbedFeedViewHolder.txtCommentCount.setTextColor(context.getResources().getColor(R.color.darkText));
            }

            // Share count for embed rows.
            int shareCount = post.getReactionCount("share");

            if (shareCount > 0) {
                ytEmbedFeedViewHolder.txtShareCount.setText(Integer.toString(shareCount));
                ytEmbedFeedViewHolder.txtShareCount.setVisibility(View.VISIBLE);
            } else {
                ytEmbedFeedViewHolder.txtShareCount.setVisibility(View.GONE);
            }

            if (reactions.containsKey("share")) {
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
     * Only adapter position 0 is the header. Every post-related index in the adapter subtracts one
     * to match this.
     */
    private boolean isPositionHeader(int position) {
        return position == 0;
    }

    /**
     * The top card. It loads the adapter's user avatar and forwards taps on its container to
     * onHeaderClicked.
     */
    public static class FeedHeaderViewHolder extends RecyclerView.ViewHolder {
        private ImageView mUserImage;
        private LinearLayout mContainer;

        public FeedHeaderViewHolder(View itemView) {
            super(itemView);

            // The container's visibility is toggled by the adapter from isHeader. It is also the
            // tap target.
            mContainer = itemView.findViewById(R.id.learn_today_card_view);

            mUserImage = itemView.findViewById(R.id.learn_today_user_profile_img);
        }

        /**
         * The avatar load goes through the item view's context, circle-cropped like the post
         * avatars.
         */
        public void onBind(User user, final OnPostClickListener listener) {
            Glide.with(itemView.getContext())
                    .load(user.getProfilePicUri())
                    .apply(RequestOptions.circleCropTransform())
                    .into(mUserImage);

            // The listener is re-registered on each bind, so it always calls the listener most
            // recently passed in.
            mContainer.setOnClickListener((view) -> listener.onHeaderClicked());
        }
    }

    /**
     * Holder for posts without media, or with unknown media. It fills author, community, tag,
     * title and body, then wires every tap target to the click listener. The reaction bar views
     * are public because the adapter's setMetaData paints them.
     */
    public static class TextFeedViewHolder extends RecyclerView.ViewHolder {
        public ImageView imgUserPic;
        public TextView txtUserName;
        public TextView txtPostTime;
        public TextView txtTitle;
        public ReadMoreTextView txtPostText;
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
        public TextView mCommunityName;
        public TextView mTagText;
        /**
         * The whole-card tap target, which opens the post.
         */
        private ConstraintLayout mainContainer;

        public TextFeedViewHolder(View view) {
            super(view);

            mainContainer = view.findViewById(R.id.feed_text_view);

            imgUserPic = view.findViewById(R.id.feed_user_img);
            txtUserName = view.findViewById(R.id.feed_user_name);
            txtPostTime = view.findViewById(R.id.feed_post_time);
            mCommunityName = view.findViewById(R.id.feed_community_name);
            txtPostText = view.findViewById(R.id.feed_post_txt);
            txtTitle = view.findViewById(R.id.feed_post_title);
            mTagText = view.findViewById(R.id.feed_tag);
            imgLike = view.findViewById(R.id.feed_img_like);
            txtLike = view.findViewById(R.id.feed_txt_like);
            txtLikeCount = view.findViewById(R.id.feed_like_count);
            imgComment = view.findViewById(R.id.feed_comment_img);
            txtComment = view.findViewById(R.id.feed_comment_txt);
            txtCommentCount = view.findViewById(R.id.feed_comment_count);
            imgShare = view.findViewById(R.id.feed_share_img);
            txtShare = view.findViewById(R.id.feed_share_txt);
            txtShareCount = view.findViewById(R.id.feed_share_count);
            btnOptions = view.findViewById(R.id.feed_option_btn);
        }

        /**
         * Fills the row from scratch on every bind, setting visibility both ways for the optional
         * parts, so a recycled view never keeps fields from the previous post.
         */
        public void onBind(Post post, final OnPostClickListener listener) {
            User postUser = post.getUser();

            // The community and user objects are dereferenced directly, so a post without either
            // would throw here.
            mCommunityName.setText(post.getCommunity().getName());
            String name = postUser.getDisplayName();
            txtUserName.setText(name);

            // The first community page's title becomes the tag. An empty or missing page list
            // hides it.
            if (post.getCommunityPages() != null && post.getCommunityPages().size() > 0) {
                List<CommunityPage> cPages = post.getCommunityPages();
                mTagText.setText(cPages.get(0).getTitle());
                mTagText.setVisibility(View.VISIBLE);
            } else {
                mTagText.setVisibility(View.GONE);
            }


            // The title is shown only when it is non-null and non-empty.
            if (post.getPostTitle() != null && post.getPostTitle().length() > 0) {
                txtTitle.setVisibility(View.VISIBLE);
                txtTitle.setText(post.getPostTitle());
            } else {
                txtTitle.setVisibility(View.GONE);
            }

            // The body is hidden for a null or empty text.
            if (post.getPostText() == null || post.getPostText().length() <= 0) {
                txtPostText.setVisibility(View.GONE);
            } else {
                txtPostText.setVisibility(View.VISIBLE);
                // Only the exact parse mode "markdown" is rendered through Markwon. Any other
                // value, or null, shows the text as plain content.
                if (post.getParseMode() != null && post.getParseMode().equals("markdown")) {
                    final String markdownString;
                    // Truncated at 200 characters plus " ...". A 300-character post shows its
                    // first 200 characters and the suffix.
                    if (post.getPostText().length() >= 200) {
                        markdownString = post.getPostText().substring(0, 200) + " ...";
                    } else {
                        markdownString = post.getPostText();
                    }
                    // This is the one holder whose Markwon builder includes HtmlPlugin, so inline
                    // HTML in markdown posts is handled only in text rows.
                    final Markwon markwon = Markwon.builder(itemView.getContext())
                            .usePlugin(new AbstractMarkwonPlugin() {
                                @Override
                                public void configureTheme(@NonNull MarkwonTheme.Builder builder) {
                                    builder.headingBreakHeight(0);
                                }
                            })
                            .usePlugin(HtmlPlugin.create())
                            .usePlugin(StrikethroughPlugin.create())
                            .usePlugin(GlideImagesPlugin.create(itemView.getContext()))
                            .usePlugin(LinkifyPlugin.create(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS))
                            .build();
                    markwon.setMarkdown(txtPostText, markdownString);
                } else {

                    // Plain text goes through ReadMoreTextView.setContent.
                    txtPostText.setContent(post.getPostText());
                }
            }
            // The avatar is circle-cropped and loaded against the item view's context.
            Glide.with(itemView.getContext())
                    .load(postUser.getProfilePicUri())
                    .apply(RequestOptions.circleCropTransform())
                    .into(imgUserPic);

            txtPostTime.setText(DateUtils.getTimeAgo2(post.getCreatedAt()));

            // Each listener captures this bind's post. Rebinding replaces the listeners, so a
            // recycled row reports taps for the post it currently shows.
            mCommunityName.setOnClickListener(view -> {
                listener.onCommunityNameClicked(post);
            });

            mainContainer.setOnClickListener(view -> {
                listener.onPostClicked(post);
            });

            // Icon, label and count all trigger the same like action, so taps anywhere on the like
            // group behave alike. Comment and share follow the same three-view pattern.
            imgLike.setOnClickListener(view -> {
                listener.onLikeClicked(post);
            });
            txtLike.setOnClickListener(view -> {
                listener.onLikeClicked(post);
            });
            txtLikeCount.setOnClickListener(view -> {
                listener.onLikeClicked(post);
            });

            imgComment.setOnClickListener(view -> {
                listener.onCommentClicked(post);
            });
            txtComment.setOnClickListener(view -> {
                listener.onCommentClicked(post);
            });
            txtCommentCount.setOnClickListener(view -> {
                listener.onCommentClicked(post);
            });

            imgShare.setOnClickListener(view -> {
                listener.onShareClicked(post);
            });
            txtShare.setOnClickListener(view -> {
                listener.onShareClicked(post);
            });
            txtShareCount.setOnClickListener(view -> {
                listener.onShareClicked(post);
            });

            // The overflow button reports the post to onOptionsClicked.
            btnOptions.setOnClickListener(view -> {
                listener.onOptionsClicked(post);
            });

            // Tapping the body text opens the post, the same as tapping the container.
            txtPostText.setOnClickListener(view -> {
                listener.onPostClicked(post);
            });
            imgUserPic.setOnClickListener(view -> {
                listener.onProfileClicked(post);
            });
        }
    }

    /**
     * Video row that also acts as a Toro player. The Toro container calls initialize, play, pause
     * and release as the row scrolls. The video URI is stored by bind during onBind, and a
     * LoopingPlayerHelper is created lazily on the first initialize and dropped on release.
     */
    public static class VideoFeedViewHolder extends RecyclerView.ViewHolder implements ToroPlayer {
        public ImageView imgUserPic;
        public TextView txtUserName;
        public TextView txtPostTime;
        public TextView txtTitle;
        public ReadMoreTextView txtPostText;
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
        public PlayerView mVideoPlayerView;
        public TextView mCommunityName;
        public TextView mTagText;
        private ConstraintLayout mainContainer;
        /**
         * Private, but the enclosing adapter sets its aspect ratio from media metadata in
         * onBindViewHolder.
         */
        private AspectRatioFrameLayout aspectRatioFrameLayout;
        private ImageView mZoomBtn;
        /**
         * Set by bind from the media link and read when the helper is created.
         */
        Uri mediaUri;
        /**
         * Null until initialize and again after release. Every playback method checks for null
         * first.
         */
        LoopingPlayerHelper helper;


        public VideoFeedViewHolder(View view) {
            super(view);

            mainContainer = view.findViewById(R.id.feed_text_view);

            imgUserPic = view.findViewById(R.id.feed_user_img);
            txtUserName = view.findViewById(R.id.feed_user_name);
            txtPostTime = view.findViewById(R.id.feed_post_time);
            mCommunityName = view.findViewById(R.id.feed_community_name);
            txtPostText = view.findViewById(R.id.feed_post_txt);
            txtTitle = view.findViewById(R.id.feed_post_title);
            mTagText = view.findViewById(R.id.feed_tag);
            imgLike = view.findViewById(R.id.feed_img_like);
            txtLike = view.findViewById(R.id.feed_txt_like);
            txtLikeCount = view.findViewById(R.id.feed_like_count);
            imgComment = view.findViewById(R.id.feed_comment_img);
            txtComment = view.findViewById(R.id.feed_comment_txt);
            txtCommentCount = view.findViewById(R.id.feed_comment_count);
            imgShare = view.findViewById(R.id.feed_share_img);
            txtShare = view.findViewById(R.id.feed_share_txt);
            txtShareCount = view.findViewById(R.id.feed_share_count);
            btnOptions = view.findViewById(R.id.feed_option_btn);
            mVideoPlayerView = view.findViewById(R.id.feed_video_player);
            // FIT scales the video to fit inside the frame, letterboxing rather than cropping.
            mVideoPlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
            aspectRatioFrameLayout = view.findViewById(R.id.feed_video_aspect_ratio_frame);
            // The zoom button is looked up inside the player view's own hierarchy, not the row
            // layout.
            mZoomBtn = mVideoPlayerView.findViewById(R.id.exo_zoom_btn);
        }

        /**
         * Fills the same header and body fields as the other rows, then loads the video's preview
         * image into the player's artwork view and records the media URI for later playback.
         */
        public void onBind(Post post, final OnPostClickListener listener) {
            User postUser = post.getUser();
            MediaObject mediaObject = post.getMediaObject();
            mCommunityName.setText(post.getCommunity().getName());
            String name = postUser.getDisplayName();
            txtUserName.setText(name);

            if (post.getCommunityPages() != null && post.getCommunityPages().size() > 0) {
                List<CommunityPage> cPages = post.getCommunityPages();
                mTagText.setText(cPages.get(0).getTitle());
                mTagText.setVisibility(View.VISIBLE);
            } else {
                mTagText.setVisibility(View.GONE);
            }


            if (post.getPostTitle() != null && post.getPostTitle().length() > 0) {
                txtTitle.setVisibility(View.VISIBLE);
                txtTitle.setText(post.getPostTitle());
            } else {
                txtTitle.setVisibility(View.GONE);
            }

            if (post.getPostText() != null && post.getPostText().length() <= 0) {
                txtPostText.setVisibility(View.GONE);
            } else {
                txtPostText.setVisibility(View.VISIBLE);
                if (post.getParseMode() != null && post.getParseMode().equals("markdown")) {
                    final String markdownString;
                    if (post.getPostText().length() >= 200) {
                        markdownString = post.getPostText().substring(0, 200) + " ...";
                    } else {
                        markdownString = post.getPostText();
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
                            .usePlugin(LinkifyPlugin.create(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS))
                            .build();
                    markwon.setMarkdown(txtPostText, markdownString);
                } else {

                    txtPostText.setContent(post.getPostText());
                }
            }
            Glide.with(itemView.getContext())
                    .load(postUser.getProfilePicUri())
                    .apply(RequestOptions.circleCropTransform())
                    .into(imgUserPic);

            txtPostTime.setText(DateUtils.getTimeAgo2(post.getCreatedAt()));
            // The preview image is loaded into the player's exo_artwork view. getMediaObject() is
            // dereferenced here before the null check below, so a video row needs a media object.
            Glide.with(itemView.getContext())
                    .load(mediaObject.getMediaImageUri())
                    .into((ImageView) mVideoPlayerView.findViewById(R.id.exo_artwork));

            // The URI is recorded only for "video" media. Playback starts later, when the
            // container calls initialize and play.
            if (mediaObject != null && mediaObject.getMediaType().equals("video")) {
                this.bind(mediaObject.getMediaLink());
            }

            // The zoom button hands the post to onVideoZoomClicked.
            mZoomBtn.setOnClickListener(view -> {
                Log.d("feedapp/chat", "onBind: zoom button clicked");
                listener.onVideoZoomClicked(post);
            });

            mCommunityName.setOnClickListener(view -> {
                listener.onCommunityNameClicked(post);
            });

            mainContainer.setOnClickListener(view -> {
                listener.onPostClicked(post);
            });

            imgLike.setOnClickListener(view -> {
                listener.onLikeClicked(post);
            });
            txtLike.setOnClickListener(view -> {
                listener.onLikeClicked(post);
            });
            txtLikeCount.setOnClickListener(view -> {
                listener.onLikeClicked(post);
            });

            imgComment.setOnClickListener(view -> {
                listener.onCommentClicked(post);
            });
            txtComment.setOnClickListener(view -> {
                listener.onCommentClicked(post);
            });
            txtCommentCount.setOnClickListener(view -> {
                listener.onCommentClicked(post);
            });

            imgShare.setOnClickListener(view -> {
                listener.onShareClicked(post);
            });
            txtShare.setOnClickListener(view -> {
                listener.onShareClicked(post);
            });
            txtShareCount.setOnClickListener(view -> {
                listener.onShareClicked(post);
            });

            btnOptions.setOnClickListener(view -> {
                listener.onOptionsClicked(post);
            });

            txtPostText.setOnClickListener(view -> {
                listener.onPostClicked(post);
            });
            imgUserPic.setOnClickListener(view -> {
                listener.onProfileClicked(post);
            });
        }

        @Override
        public View getPlayerView() {
            return mVideoPlayerView;
        }

        @Override
        public PlaybackInfo getCurrentPlaybackInfo() {
            return helper != null ? helper.getLatestPlaybackInfo() : new PlaybackInfo();
        }

        @Override
        public void initialize(@NonNull Container container, @Nullable PlaybackInfo playbackInfo) {
            Log.d("feedapp/chat", "initialize: video initialized");
            if (helper == null) {
                helper = new LoopingPlayerHelper(this, mediaUri);
            }
            helper.initialize(container, playbackInfo);
            // Every callback is empty, so player events have no effect in this row.
            helper.addPlayerEventListener(new EventListener() {
                @Override public void onBuffering() {

                }

                @Override public void onPlaying() {

                }

                @Override public void onPaused() {

                }

                @Override public void onCompleted() {

                }

                @Override public void onFirstFrameRendered() {

                }
            });
        }

        @Override
        public void play() {
            if (helper != null) {
                helper.play();
                mVideoPlayerView.getPlayer().setPlayWhenReady(false);
            }
        }

        @Override
        public void pause() {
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
         * Parses the media link into the URI that the helper will load on its next creation.
         */
        void bind(String path) {
            mediaUri = Uri.parse(path);
        }
    }

    /**
     * Link rows show an Open Graph style preview: title, description, link text and image. When
     * the image fails to load, the row falls back to a logo URL derived from the link's domain.
     */
    public static class LinkFeedViewHolder extends RecyclerView.ViewHolder {
        /**
         * The post from the latest bind. The delayed logo fallback compares against it, so it does
         * not draw into a row that has since been rebound to another post.
         */
        private Post boundFeed;
        public ImageView imgUserPic;
        public TextView txtUserName;
        public TextView txtPostTime;
        public TextView txtTitle;
        public ReadMoreTextView txtPostText;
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
        public TextView mCommunityName;
        public TextView mTagText;
        private ConstraintLayout mainContainer;
        private TextView mMediaPreviewTitle;
        private TextView mMediaPreviewSubtitle;
        private TextView mMediaLink;
        private RoundedImageView mMediaPreviewImage;
        /**
         * The tap target for the preview block, which reports onPostLinkClicked.
         */
        private ConstraintLayout mLinkContainer;

        public LinkFeedViewHolder(View view) {
            super(view);

            mainContainer = view.findViewById(R.id.feed_text_view);

            imgUserPic = view.findViewById(R.id.feed_user_img);
            txtUserName = view.findViewById(R.id.feed_user_name);
            txtPostTime = view.findViewById(R.id.feed_post_time);
            mCommunityName = view.findViewById(R.id.feed_community_name);
            txtPostText = view.findViewById(R.id.feed_post_txt);
            txtTitle = view.findViewById(R.id.feed_post_title);
            mTagText = view.findViewById(R.id.feed_tag);
            imgLike = view.findViewById(R.id.feed_img_like);
            txtLike = view.findViewById(R.id.feed_txt_like);
            txtLikeCount = view.findViewById(R.id.feed_like_count);
            imgComment = view.findViewById(R.id.feed_comment_img);
            txtComment = view.findViewById(R.id.feed_comment_txt);
            txtCommentCount = view.findViewById(R.id.feed_comment_count);
            imgShare = view.findViewById(R.id.feed_share_img);
            txtShare = view.findViewById(R.id.feed_share_txt);
            txtShareCount = view.findViewById(R.id.feed_share_count);
            btnOptions = view.findViewById(R.id.feed_option_btn);
            mLinkContainer = view.findViewById(R.id.feed_link_container);
            mMediaPreviewTitle = view.findViewById(R.id.feed_media_preview_title);
            mMediaPreviewSubtitle = view.findViewById(R.id.feed_media_preview_subtitle);
            mMediaLink = view.findViewById(R.id.feed_media_preview_link);
            mMediaPreviewImage = view.findViewById(R.id.feed_media_preview_image);

        }

        /**
         * The bound post is recorded before any image request starts, so the fallback check sees
         * the current post.
         */
        public void onBind(Post post, final OnPostClickListener listener) {
            boundFeed = post;
            User postUser = post.getUser();


            mCommunityName.setText(post.getCommunity().getName());
            String name = postUser.getDisplayName();
            txtUserName.setText(name);

            if (post.getCommunityPages() != null && post.getCommunityPages().size() > 0) {
                List<CommunityPage> cPages = post.getCommunityPages();

                mTagText.setText(cPages.get(0).getTitle());
                mTagText.setVisibility(View.VISIBLE);
            } else {
                mTagText.setVisibility(View.GONE);
            }


            if (post.getPostTitle() != null && post.getPostTitle().length() > 0) {
                txtTitle.setVisibility(View.VISIBLE);
                txtTitle.setText(post.getPostTitle());
            } else {
                txtTitle.setVisibility(View.GONE);
            }

            if (post.getPostText() != null && post.getPostText().length() <= 0) {
                txtPostText.setVisibility(View.GONE);
            } else {
                txtPostText.setVisibility(View.VISIBLE);
                if (post.getParseMode() != null && post.getParseMode().equals("markdown")) {
                    final String markdownString;
                    if (post.getPostText().length() >= 200) {
                        markdownString = post.getPostText().substring(0, 200) + " ...";
                    } else {
                        markdownString = post.getPostText();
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
                            .usePlugin(LinkifyPlugin.create(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS))
                            .build();
                    markwon.setMarkdown(txtPostText, markdownString);
                } else {

                    txtPostText.setContent(post.getPostText());
                }

            }
            Glide.with(itemView.getContext())
                    .load(postUser.getProfilePicUri())
                    .apply(RequestOptions.circleCropTransform())
                    .into(imgUserPic);

            txtPostTime.setText(DateUtils.getTimeAgo2(post.getCreatedAt()));

            MediaObject mediaObject = post.getMediaObject();
            // The preview is filled only for "link" media whose YouTube id lookup reports "error",
            // the same split that getItemViewType makes.
            if (mediaObject != null && mediaObject.getMediaType().equals("link") && AppUtils.getIdFromYTLink(mediaObject.getMediaLink(mediaObject.getLink())).contains("error")) {
                // Preview fields come from the media object's Open Graph data under "title",
                // "description" and "image". They are used with length() directly, so each must be
                // non-null.
                String mediaTitle = mediaObject.getOgData("title");
                String mediaSubtitle = mediaObject.getOgData("description");
                String mediaImageUri = mediaObject.getOgData("image");

                // An empty title or description is set to GONE, so the preview collapses around
                // what exists.
                if (mediaTitle.length() > 0) {
                    mMediaPreviewTitle.setVisibility(View.VISIBLE);
                } else {
                    mMediaPreviewTitle.setVisibility(View.GONE);
                }

                if (mediaSubtitle.length() > 0) {
                    mMediaPreviewSubtitle.setVisibility(View.VISIBLE);
                } else {
                    mMediaPreviewSubtitle.setVisibility(View.GONE);
                }

                // The link text is shown only when the raw link is non-empty.
                if (mediaObject.getLink().length() > 0) {
                    mMediaLink.setVisibility(View.VISIBLE);
                } else {
                    mMediaLink.setVisibility(View.GONE);
                }

                mMediaPreviewTitle.setText(mediaTitle);
                mMediaPreviewSubtitle.setText(mediaSubtitle);
                mMediaLink.setText(mediaObject.getLink());
                // The image view is made visible on every bind, because a failed fallback on an
                // earlier post may have hidden it.
                mMediaPreviewImage.setVisibility(View.VISIBLE);
                // The Open Graph image loads first. The listener handles failure only; success
                // needs no extra work.
                Glide.with(itemView.getContext())
                        .load(mediaImageUri)
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                // try clearbit logo here.
                                try {
                                    URI uri = new URI(mediaObject.getLink());
                                    String domain = uri.getHost();
                                    domain = domain.startsWith("www.") ? domain.substring(4) : domain;
                                    String mediaImageUri = "https://logo.clearbit.com/" + domain;
                                    // The fallback is posted 100 ms later on the current thread's
                                    // looper. It loads only if the holder still shows the same
                                    // post object, which is checked by reference.
                                    new Handler().postDelayed(() -> {
                                        if (boundFeed == post)
                                            Glide.with(itemView.getContext())
                                                    .load(mediaImageUri)
                                                    .into(mMediaPreviewImage);
                                    }, 100);
                                } catch (Exception exception) {
                                    // A link that cannot be parsed, or that has no host, lands
                                    // here, and the image view is hidden.
                                    mMediaPreviewImage.setVisibility(View.GONE);
                                    Log.e("feedapp/chat", "Failed to parse URI for clearbit logo");
                                }

                                // Returning false lets Glide continue its normal failure handling
                                // on the target.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                // Returning false lets Glide set the loaded drawable on the view
                                // as usual.
                                return false;
                            }
                        })
                        .into(mMediaPreviewImage);

                // Rounds all four corners using the same corner dimension resource.
                if (mMediaPreviewImage instanceof RoundedImageView) {
                    mMediaPreviewImage.setCorners(
                            R.dimen.image_rounded_corner,
                            R.dimen.image_rounded_corner,
                            R.dimen.image_rounded_corner,
                            R.dimen.image_rounded_corner);
                }

            }

            mCommunityName.setOnClickListener(view -> {
                listener.onCommunityNameClicked(post);
            });

            mainContainer.setOnClickListener(view -> {
                listener.onPostClicked(post);
            });

            imgLike.setOnClickListener(view -> {
                listener.onLikeClicked(post);
            });
            txtLike.setOnClickListener(view -> {
                listener.onLikeClicked(post);
            });
            txtLikeCount.setOnClickListener(view -> {
                listener.onLikeClicked(post);
            });

            imgComment.setOnClickListener(view -> {
                listener.onCommentClicked(post);
            });
            txtComment.setOnClickListener(view -> {
                listener.onCommentClicked(post);
            });
            txtCommentCount.setOnClickListener(view -> {
                listener.onCommentClicked(post);
            });

            imgShare.setOnClickListener(view -> {
                listener.onShareClicked(post);
            });
            txtShare.setOnClickListener(view -> {
                listener.onShareClicked(post);
            });
            txtShareCount.setOnClickListener(view -> {
                listener.onShareClicked(post);
            });

            btnOptions.setOnClickListener(view -> {
                listener.onOptionsClicked(post);
            });

            txtPostText.setOnClickListener(view -> {
                listener.onPostClicked(post);
            });
            imgUserPic.setOnClickListener(view -> {
                listener.onProfileClicked(post);
            });

            // The preview block reports onPostLinkClicked, separate from the whole-card tap.
            mLinkContainer.setOnClickListener((view) -> {
                listener.onPostLinkClicked(post);
            });

        }
    }

    /**
     * Document rows show the same post fields plus a file block with the original file name.
     * Tapping the file block reports onDocumentClicked.
     */
    public static class DocumentFeedViewHolder extends RecyclerView.ViewHolder {
        public ImageView imgUserPic;
        public TextView txtUserName;
        public TextView txtPostTime;
        public TextView txtTitle;
        public ReadMoreTextView txtPostText;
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
        public TextView mCommunityName;
        public TextView mTagText;
        private ConstraintLayout mainContainer;
        public ConstraintLayout mDocumentContainer;
        public ImageView mFileIcon;
        public TextView mFileName;

        public DocumentFeedViewHolder(View view) {
            super(view);

            mainContainer = view.findViewById(R.id.feed_text_view);

            imgUserPic = view.findViewById(R.id.feed_user_img);
            txtUserName = view.findViewById(R.id.feed_user_name);
            txtPostTime = view.findViewById(R.id.feed_post_time);
            mCommunityName = view.findViewById(R.id.feed_community_name);
            txtPostText = view.findViewById(R.id.feed_post_txt);
            txtTitle = view.findViewById(R.id.feed_post_title);
            mTagText = view.findViewById(R.id.feed_tag);
            imgLike = view.findViewById(R.id.feed_img_like);
            txtLike = view.findViewById(R.id.feed_txt_like);
            txtLikeCount = view.findViewById(R.id.feed_like_count);
            imgComment = view.findViewById(R.id.feed_comment_img);
            txtComment = view.findViewById(R.id.feed_comment_txt);
            txtCommentCount = view.findViewById(R.id.feed_comment_count);
            imgShare = view.findViewById(R.id.feed_share_img);
            txtShare = view.findViewById(R.id.feed_share_txt);
            txtShareCount = view.findViewById(R.id.feed_share_count);
            btnOptions = view.findViewById(R.id.feed_option_btn);
            mDocumentContainer = view.findViewById(R.id.feed_document_container);
            mFileIcon = view.findViewById(R.id.feed_document_icon);
            mFileName = view.findViewById(R.id.feed_document_name);
        }

        public void onBind(Post post, final OnPostClickListener listener) {
            User postUser = post.getUser();

            mCommunityName.setText(post.getCommunity().getName());
            String name = postUser.getDisplayName();
            txtUserName.setText(name);

            if (post.getCommunityPages() != null && post.getCommunityPages().size() > 0) {
                List<CommunityPage> cPages = post.getCommunityPages();
                mTagText.setText(cPages.get(0).getTitle());
                mTagText.setVisibility(View.VISIBLE);
            } else {
                mTagText.setVisibility(View.GONE);
            }


            if (post.getPostTitle() != null && post.getPostTitle().length() > 0) {
                txtTitle.setVisibility(View.VISIBLE);
                txtTitle.setText(post.getPostTitle());
            } else {
                txtTitle.setVisibility(View.GONE);
            }

            if (post.getPostText() != null && post.getPostText().length() <= 0) {
                txtPostText.setVisibility(View.GONE);
            } else {
                txtPostText.setVisibility(View.VISIBLE);
                if (post.getParseMode() != null && post.getParseMode().equals("markdown")) {
                    final String markdownString;
                    if (post.getPostText().length() >= 200) {
                        markdownString = post.getPostText().substring(0, 200) + " ...";
                    } else {
                        markdownString = post.getPostText();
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
                            .usePlugin(LinkifyPlugin.create(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS))
                            .build();
                    markwon.setMarkdown(txtPostText, markdownString);
                } else {
                    txtPostText.setContent(post.getPostText());
                }
            }
            Glide.with(itemView.getContext())
                    .load(postUser.getProfilePicUri())
                    .apply(RequestOptions.circleCropTransform())
                    .into(imgUserPic);

            txtPostTime.setText(DateUtils.getTimeAgo2(post.getCreatedAt()));

            MediaObject mediaObject = post.getMediaObject();
            // The file name is set only for "document" media.
            if (mediaObject != null && mediaObject.getMediaType().equals("document")) {
                String fileName = mediaObject.getOriginalFileName();
                mFileName.setText(fileName);
            }

            mCommunityName.setOnClickListener(view -> {
                listener.onCommunityNameClicked(post);
            });

            mainContainer.setOnClickListener(view -> {
                listener.onPostClicked(post);
            });

            imgLike.setOnClickListener(view -> {
                listener.onLikeClicked(post);
            });
            txtLike.setOnClickListener(view -> {
                listener.onLikeClicked(post);
            });
            txtLikeCount.setOnClickListener(view -> {
                listener.onLikeClicked(post);
            });

            imgComment.setOnClickListener(view -> {
                listener.onCommentClicked(post);
            });
            txtComment.setOnClickListener(view -> {
                listener.onCommentClicked(post);
            });
            txtCommentCount.setOnClickListener(view -> {
                listener.onCommentClicked(post);
            });

            imgShare.setOnClickListener(view -> {
                listener.onShareClicked(post);
            });
            txtShare.setOnClickListener(view -> {
                listener.onShareClicked(post);
            });
            txtShareCount.setOnClickListener(view -> {
                listener.onShareClicked(post);
            });

            btnOptions.setOnClickListener(view -> {
                listener.onOptionsClicked(post);
            });

            txtPostText.setOnClickListener(view -> {
                listener.onPostClicked(post);
            });
            imgUserPic.setOnClickListener(view -> {
                listener.onProfileClicked(post);
            });

            // The file block has its own tap target, separate from opening the post.
            mDocumentContainer.setOnClickListener((view) -> {
                listener.onDocumentClicked(post);
            });
        }
    }

    /**
     * Audio rows. The adapter fills their content and play logic, and this holder owns the views,
     * the seek bar setup and the tap listeners.
     */
    public static class AudioFeedViewHolder extends RecyclerView.ViewHolder{
        public ImageView imgUserPic;
        public TextView txtUserName;
        public TextView txtPostTime;
        public TextView txtTitle;
        public ReadMoreTextView txtPostText;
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
        public TextView mCommunityName;
        public TextView mTagText;
        public ConstraintLayout mAudioContainer;
        public ImageButton mAudioPlayBtn;
        public SeekBar mAudioSeek;
        private ConstraintLayout mainContainer;

        public AudioFeedViewHolder(View view) {
            super(view);

            mainContainer = view.findViewById(R.id.feed_text_view);

            imgUserPic = view.findViewById(R.id.feed_user_img);
            txtUserName = view.findViewById(R.id.feed_user_name);
            txtPostTime = view.findViewById(R.id.feed_post_time);
            mCommunityName = view.findViewById(R.id.feed_community_name);
            txtPostText = view.findViewById(R.id.feed_post_txt);
            txtTitle = view.findViewById(R.id.feed_post_title);
            mTagText = view.findViewById(R.id.feed_tag);
            imgLike = view.findViewById(R.id.feed_img_like);
            txtLike = view.findViewById(R.id.feed_txt_like);
            txtLikeCount = view.findViewById(R.id.feed_like_count);
            imgComment = view.findViewById(R.id.feed_comment_img);
            txtComment = view.findViewById(R.id.feed_comment_txt);
            txtCommentCount = view.findViewById(R.id.feed_comment_count);
            imgShare = view.findViewById(R.id.feed_share_img);
            txtShare = view.findViewById(R.id.feed_share_txt);
            txtShareCount = view.findViewById(R.id.feed_share_count);
            btnOptions = view.findViewById(R.id.feed_option_btn);
            mAudioContainer = view.findViewById(R.id.feed_audio_container);
            mAudioPlayBtn = view.findViewById(R.id.feed_audio_play_btn);
            mAudioSeek = view.findViewById(R.id.feed_audio_seek_bar);

            // Consume touches so the user cannot drag the seek bar.
            mAudioSeek.setOnTouchListener((v, event) -> true);

            // Progress changes that do not come from the user are ignored, so programmatic
            // progress updates do not seek. Changes that do come from the user are forwarded to
            // the shared player through MediaPlayerUtils.applySeekBarValue.
            mAudioSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (!fromUser) {
                        return;
                    }
                    MediaPlayerUtils.applySeekBarValue(progress);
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
         * Only wires tap targets. Text, avatar and the play button are handled by the adapter's
         * audio branch.
         */
        public void onBind(Post post, final OnPostClickListener listener) {
            mCommunityName.setOnClickListener(view -> {
                listener.onCommunityNameClicked(post);
            });

            mainContainer.setOnClickListener(view -> {
                listener.onPostClicked(post);
            });

            imgLike.setOnClickListener(view -> {
                listener.onLikeClicked(post);
            });
            txtLike.setOnClickListener(view -> {
                listener.onLikeClicked(post);
            });
            txtLikeCount.setOnClickListener(view -> {
                listener.onLikeClicked(post);
            });

            imgComment.setOnClickListener(view -> {
                listener.onCommentClicked(post);
            });
            txtComment.setOnClickListener(view -> {
                listener.onCommentClicked(post);
            });
            txtCommentCount.setOnClickListener(view -> {
                listener.onCommentClicked(post);
            });

            imgShare.setOnClickListener(view -> {
                listener.onShareClicked(post);
            });
            txtShare.setOnClickListener(view -> {
                listener.onShareClicked(post);
            });
            txtShareCount.setOnClickListener(view -> {
                listener.onShareClicked(post);
            });

            btnOptions.setOnClickListener(view -> {
                listener.onOptionsClicked(post);
            });

            txtPostText.setOnClickListener(view -> {
                listener.onPostClicked(post);
            });
            imgUserPic.setOnClickListener(view -> {
                listener.onProfileClicked(post);
            });
        }
    }

    /**
     * YouTube link rows show a thumbnail built from the video id, without an embedded player. Taps
     * go through the same listener actions as the other rows.
     */
    public static class YTEmbedFeedViewHolder extends RecyclerView.ViewHolder {
        public ImageView imgUserPic;
        public TextView txtUserName;
        public TextView txtPostTime;
        public TextView txtTitle;
        public ReadMoreTextView txtPostText;
        public ImageView imgLike;
        public TextView txtLike;
        public TextView txtLikeCount;
        public ImageView imgComment;
        public TextView txtComment;
        public TextView txtCommentCount;
        public ImageView imgShare;
        public TextView txtShare;
        public TextView txtShareCount;
        public ImageView mYtThumbnail;
        public ImageView mYtIcon;
        public Button btnOptions;
        public TextView mCommunityName;
        public TextView mTagText;
        private ConstraintLayout mainContainer;

        public YTEmbedFeedViewHolder(View view) {
            super(view);

            mainContainer = view.findViewById(R.id.feed_text_view);

            imgUserPic = view.findViewById(R.id.feed_user_img);
            txtUserName = view.findViewById(R.id.feed_user_name);
            txtPostTime = view.findViewById(R.id.feed_post_time);
            mCommunityName = view.findViewById(R.id.feed_community_name);
            txtPostText = view.findViewById(R.id.feed_post_txt);
            txtTitle = view.findViewById(R.id.feed_post_title);
            mTagText = view.findViewById(R.id.feed_tag);
            imgLike = view.findViewById(R.id.feed_img_like);
            txtLike = view.findViewById(R.id.feed_txt_like);
            txtLikeCount = view.findViewById(R.id.feed_like_count);
            imgComment = view.findViewById(R.id.feed_comment_img);
            txtComment = view.findViewById(R.id.feed_comment_txt);
            txtCommentCount = view.findViewById(R.id.feed_comment_count);
            imgShare = view.findViewById(R.id.feed_share_img);
            txtShare = view.findViewById(R.id.feed_share_txt);
            txtShareCount = view.findViewById(R.id.feed_share_count);
            btnOptions = view.findViewById(R.id.feed_option_btn);
            // The thumbnail image view; the id name refers to the player view slot in the layout.
            mYtThumbnail = view.findViewById(R.id.feed_yt_player_view2);
        }

        /**
         * Fills the common header and body fields, then loads the video thumbnail when a media
         * object is present.
         */
        public void onBind(Post post, final OnPostClickListener listener) {
            User postUser = post.getUser();
            MediaObject mediaObject = post.getMediaObject();

            mCommunityName.setText(post.getCommunity().getName());
            String name = postUser.getDisplayName();
            txtUserName.setText(name);

            if (post.getCommunityPages() != null && post.getCommunityPages().size() > 0) {
                List<CommunityPage> cPages = post.getCommunityPages();
                mTagText.setText(cPages.get(0).getTitle());
                mTagText.setVisibility(View.VISIBLE);
            } else {
                mTagText.setVisibility(View.GONE);
            }


            if (post.getPostTitle() != null && post.getPostTitle().length() > 0) {
                txtTitle.setVisibility(View.VISIBLE);
                txtTitle.setText(post.getPostTitle());
            } else {
                txtTitle.setVisibility(View.GONE);
            }

            if (post.getPostText() != null && post.getPostText().length() <= 0) {
                txtPostText.setVisibility(View.GONE);
            } else {
                txtPostText.setVisibility(View.VISIBLE);
                if (post.getParseMode() != null && post.getParseMode().equals("markdown")) {
                    final String markdownString;
                    if (post.getPostText().length() >= 200) {
                        markdownString = post.getPostText().substring(0, 200) + " ...";
                    } else {
                        markdownString = post.getPostText();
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
                            .usePlugin(LinkifyPlugin.create(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS))
                            .build();
                    markwon.setMarkdown(txtPostText, markdownString);
                } else {

                    txtPostText.setContent(post.getPostText());
                }
            }
            Glide.with(itemView.getContext())
                    .load(postUser.getProfilePicUri())
                    .apply(RequestOptions.circleCropTransform())
                    .into(imgUserPic);

            txtPostTime.setText(DateUtils.getTimeAgo2(post.getCreatedAt()));

            // The id comes from the same lookup getItemViewType used to choose this row. It is
            // inserted into the YouTube image URL for the video's first full-size thumbnail.
            if (mediaObject != null) {
                Log.d("feedapp/chat", "onBind: YT Url " + mediaObject.getLink());
                String id = AppUtils.getIdFromYTLink(mediaObject.getLink());
                String url = "https://img.youtube.com/vi/" + id + "/0.jpg";
                Glide.with(itemView.getContext()).load(url).into(mYtThumbnail);

                // Corners are rounded only when the view is a RoundedImageView, using the shared
                // corner dimension.
                if (mYtThumbnail instanceof RoundedImageView) {
                    ((RoundedImageView) mYtThumbnail).setCorners(
                            R.dimen.image_rounded_corner,
                            R.dimen.image_rounded_corner,
                            R.dimen.image_rounded_corner,
                            R.dimen.image_rounded_corner);
                }
            }

            mCommunityName.setOnClickListener(view -> {
                listener.onCommunityNameClicked(post);
            });

            mainContainer.setOnClickListener(view -> {
                listener.onPostClicked(post);
            });

            imgLike.setOnClickListener(view -> {
                listener.onLikeClicked(post);
            });
            txtLike.setOnClickListener(view -> {
                listener.onLikeClicked(post);
            });
            txtLikeCount.setOnClickListener(view -> {
                listener.onLikeClicked(post);
            });

            imgComment.setOnClickListener(view -> {
                listener.onCommentClicked(post);
            });
            txtComment.setOnClickListener(view -> {
                listener.onCommentClicked(post);
            });
            txtCommentCount.setOnClickListener(view -> {
                listener.onCommentClicked(post);
            });

            imgShare.setOnClickListener(view -> {
                listener.onShareClicked(post);
            });
            txtShare.setOnClickListener(view -> {
                listener.onShareClicked(post);
            });
            txtShareCount.setOnClickListener(view -> {
                listener.onShareClicked(post);
            });

            btnOptions.setOnClickListener(view -> {
                listener.onOptionsClicked(post);
            });

            txtPostText.setOnClickListener(view -> {
                listener.onPostClicked(post);
            });
            imgUserPic.setOnClickListener(view -> {
                listener.onProfileClicked(post);
            });
        }
    }

    /**
     * Photo rows show the common post fields plus one media image. Tapping that image reports
     * onMediaImageClicked.
     */
    public static class ImageFeedViewHolder extends RecyclerView.ViewHolder {
        public ImageView imgUserPic;
        public TextView txtUserName;
        public TextView txtPostTime;
        public TextView txtTitle;
        public ReadMoreTextView txtPostText;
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
        public TextView mCommunityName;
        public TextView mTagText;
        /**
         * Private, because only this holder loads into it and listens for taps on it.
         */
        private ImageView mMediaImage;
        private ConstraintLayout mainContainer;

        public ImageFeedViewHolder(View view) {
            super(view);

            mainContainer = view.findViewById(R.id.feed_text_view);

            imgUserPic = view.findViewById(R.id.feed_user_img);
            txtUserName = view.findViewById(R.id.feed_user_name);
            txtPostTime = view.findViewById(R.id.feed_post_time);
            mCommunityName = view.findViewById(R.id.feed_community_name);
            txtPostText = view.findViewById(R.id.feed_post_txt);
            txtTitle = view.findViewById(R.id.feed_post_title);
            mTagText = view.findViewById(R.id.feed_tag);
            imgLike = view.findViewById(R.id.feed_img_like);
            txtLike = view.findViewById(R.id.feed_txt_like);
            txtLikeCount = view.findViewById(R.id.feed_like_count);
            imgComment = view.findViewById(R.id.feed_comment_img);
            txtComment = view.findViewById(R.id.feed_comment_txt);
            txtCommentCount = view.findViewById(R.id.feed_comment_count);
            imgShare = view.findViewById(R.id.feed_share_img);
            txtShare = view.findViewById(R.id.feed_share_txt);
            txtShareCount = view.findViewById(R.id.feed_share_count);
            btnOptions = view.findViewById(R.id.feed_option_btn);
            mMediaImage = view.findViewById(R.id.feed_media_image);
        }

        public void onBind(Post post, final OnPostClickListener listener) {
            User postUser = post.getUser();

            mCommunityName.setText(post.getCommunity().getName());
            String name = postUser.getDisplayName();
            txtUserName.setText(name);

            if (post.getCommunityPages() != null && post.getCommunityPages().size() > 0) {
                List<CommunityPage> cPages = post.getCommunityPages();

                mTagText.setText(cPages.get(0).getTitle());
                mTagText.setVisibility(View.VISIBLE);
            } else {
                mTagText.setVisibility(View.GONE);
            }


            if (post.getPostTitle() != null && post.getPostTitle().length() > 0) {
                txtTitle.setVisibility(View.VISIBLE);
                txtTitle.setText(post.getPostTitle());
            } else {
                txtTitle.setVisibility(View.GONE);
            }

            if (post.getPostText() != null && post.getPostText().length() <= 0) {
                txtPostText.setVisibility(View.GONE);
            } else {
                txtPostText.setVisibility(View.VISIBLE);
                if (post.getParseMode() != null && post.getParseMode().equals("markdown")) {
                    final String markdownString;
                    if (post.getPostText().length() >= 200) {
                        markdownString = post.getPostText().substring(0, 200) + " ...";
                    } else {
                        markdownString = post.getPostText();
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
                            .usePlugin(LinkifyPlugin.create(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS))
                            .build();
                    markwon.setMarkdown(txtPostText, markdownString);
                } else {

                    txtPostText.setContent(post.getPostText());
                }
            }
            Glide.with(itemView.getContext())
                    .load(postUser.getProfilePicUri())
                    .apply(RequestOptions.circleCropTransform())
                    .into(imgUserPic);

            txtPostTime.setText(DateUtils.getTimeAgo2(post.getCreatedAt()));

            MediaObject mediaObject = post.getMediaObject();
            // The image is loaded only for "photo" media. It is made visible first, so a recycled
            // row that had hidden it shows it again.
            if (mediaObject != null && mediaObject.getMediaType().equals("photo")) {
                mMediaImage.setVisibility(View.VISIBLE);
                Glide.with(itemView.getContext())
                        .load(mediaObject.getMediaImageUri())
                        .into(mMediaImage);

                // Corners are rounded only when the view is a RoundedImageView.
                if (mMediaImage instanceof RoundedImageView) {
                    ((RoundedImageView) mMediaImage).setCorners(
                            R.dimen.image_rounded_corner,
                            R.dimen.image_rounded_corner,
                            R.dimen.image_rounded_corner,
                            R.dimen.image_rounded_corner);
                }
            }
            mCommunityName.setOnClickListener(view -> {
                listener.onCommunityNameClicked(post);
            });

            mainContainer.setOnClickListener(view -> {
                listener.onPostClicked(post);
            });

            imgLike.setOnClickListener(view -> {
                listener.onLikeClicked(post);
            });
            txtLike.setOnClickListener(view -> {
                listener.onLikeClicked(post);
            });
            txtLikeCount.setOnClickListener(view -> {
                listener.onLikeClicked(post);
            });

            imgComment.setOnClickListener(view -> {
                listener.onCommentClicked(post);
            });
            txtComment.setOnClickListener(view -> {
                listener.onCommentClicked(post);
            });
            txtCommentCount.setOnClickListener(view -> {
                listener.onCommentClicked(post);
            });

            imgShare.setOnClickListener(view -> {
                listener.onShareClicked(post);
            });
            txtShare.setOnClickListener(view -> {
                listener.onShareClicked(post);
            });
            txtShareCount.setOnClickListener(view -> {
                listener.onShareClicked(post);
            });

            btnOptions.setOnClickListener(view -> {
                listener.onOptionsClicked(post);
            });

            txtPostText.setOnClickListener(view -> {
                listener.onPostClicked(post);
            });
            imgUserPic.setOnClickListener(view -> {
                listener.onProfileClicked(post);
            });

            // The image tap is a separate action from opening the post.
            mMediaImage.setOnClickListener(view -> {
                listener.onMediaImageClicked(post);
            });
        }
    }

    /**
     * Empty placeholder for the ghost type; onBindViewHolder leaves it blank.
     */
    public static class FeedGhostViewHolder extends RecyclerView.ViewHolder {
        public FeedGhostViewHolder(@NonNull View view) {
            super(view);
        }
    }
}
