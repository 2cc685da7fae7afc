/*
 * Shows one post with its media, tags, author, votes and paged replies, and lets the user react,
 * reply, share, tag, report, copy or delete it. The post comes as a serialized argument or is
 * fetched by id over the socket connection; callbacks write results into PostViewModel and
 * observers set up in onCreateView redraw the views. One ExoPlayer field serves video and audio
 * and is released when the fragment stops. Sharing opens CustomShareSheetFragment, whose
 * onAppClicked callback picks a per-app handler that builds send intents, first saving a photo or
 * downloading a video.
 */
package org.calladex.messenger2.ui.post;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;
import com.stfalcon.chatkit.utils.RoundedImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.calladex.messenger2.MainActivity;
import org.calladex.messenger2.MyApplication;
import org.calladex.messenger2.R;
import org.calladex.messenger2.config.Constants;
import org.calladex.messenger2.models.ChatMessage;
import org.calladex.messenger2.models.Community;
import org.calladex.messenger2.models.CommunityPage;
import org.calladex.messenger2.models.MediaObject;
import org.calladex.messenger2.models.Permalink;
import org.calladex.messenger2.models.Post;
import org.calladex.messenger2.models.PostReaction;
import org.calladex.messenger2.models.SelectableCommunityPage;
import org.calladex.messenger2.models.User;
import org.calladex.messenger2.models.UserCommunity;
import org.calladex.messenger2.net.SocketConnection;
import org.calladex.messenger2.net.SocketResponseHandler;
import org.calladex.messenger2.repository.NotificationRepository;
import org.calladex.messenger2.ui.CustomShareSheetFragment;
import org.calladex.messenger2.ui.MultiSelectViewHolder;
import org.calladex.messenger2.ui.OnShareSheetClickListener;
import org.calladex.messenger2.ui.PostTagMultiSelectAdapter;
import org.calladex.messenger2.ui.explore.OnPostClickListener;
import org.calladex.messenger2.ui.explore.OnPostReplyClickListener;
import org.calladex.messenger2.utils.AnalyticsUtils;
import org.calladex.messenger2.utils.AppUtils;
import org.calladex.messenger2.utils.DateUtils;
import org.calladex.messenger2.utils.JSONUtils;
import org.calladex.messenger2.utils.NestedScrollLoadMoreListener;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is passed as the listener to the reply adapter, the options bottom sheet and the
 * share sheet, so their actions arrive through the interface methods below. Several of those
 * methods have empty bodies or only log, because this screen wires the same actions to its own
 * views in onCreateView instead.
 */
public class PostFragment extends Fragment implements OnPostClickListener, OnPostReplyClickListener, MultiSelectViewHolder.OnItemSelectedListener, OnShareSheetClickListener {
    private TextView postErrTxt;
    /**
     * The audio, video, link preview and document containers are only ever set visible by this
     * class, one of them per post according to its media type, and none is hidden again here.
     * mLoadingContainer and mPostMainContainer are toggled against each other by the loading
     * observer.
     */
    private ConstraintLayout mPostMainContainer, mAudioContainer, mVideoContainer, mMediaLinkPreviewContainer, mDocumentContainer, mLoadingContainer;
    private NestedScrollView nestedScrollView;
    private ImageView mZoomBtn, imgUserPic, imgComment, imgUpvote, imgDownvote, imgShare;
    private TextView txtUserName, txtPostText, txtPostTitle, txtPostTime, txtCommunityName, txtComment, txtCommentCount, txtShare, txtShareCount, txtLike, txtLikeCount, mMediaPreviewTitle, mMediaPreviewSubtitle, mLinkPreLink, mDocumentName;
    private EditText txtCommentText;
    private Button btnComment, mOpenCommunityBtn, mPostBtnOptions;
    private PostRepliesAdapter mAdapter;
    /**
     * Handed to PostRepliesAdapter when it is built and never filled directly here; replies reach
     * the adapter through setReplies in the replies observer.
     */
    private final Vector<ChatMessage> repliesList = new Vector<>();
    private RecyclerView commentsRecyclerView;
    private ImageButton mBackBtn;
    private LinearLayout likeContainer, commentContainer, shareContainer;
    private SocketConnection socketConnection;
    private PostViewModel postViewModel;
    private RoundedImageView mMediaImage;
    private RoundedImageView mMediaPreviewImage;
    /**
     * Paging state for replies. currentPage starts at 1 and is raised by the scroll listener
     * before each extra fetch; isScrollLoading is true while a fetch runs so the listener does not
     * start another, and isLastPage becomes true after a page comes back empty and then stays true
     * for this fragment instance.
     */
    private int currentPage = 1;
    private boolean isScrollLoading = false;
    private boolean isLastPage = false;
    private ChipGroup mPostChipGrp;
    /**
     * Id used for fetching the post and its replies, for like and share requests and for clearing
     * notifications. It comes from the postId argument, defaulting to an empty string, and is
     * replaced by the id of a passed post object; it stays null when the fragment has no
     * arguments.
     */
    private String postId;
    /**
     * Last post delivered by the post observer; onStart reads it to rebuild the player for a video
     * or audio post.
     */
    private Post post;
    private PlayerControlView mAudioPlayerView;
    private PlayerView mVideoPlayer;
    public YouTubePlayerView youTubePlayerView;
    private AspectRatioFrameLayout mAspectRatioFrameLayout;
    /**
     * One list reused by every tag dialog: it is cleared when a dialog opens, refilled from the
     * server's pages, and passed by reference to both the tag adapter and the view model.
     */
    private List<SelectableCommunityPage> selectableCommunityPageList = new ArrayList<>();
    private UserCommunity userCommunity;
    /**
     * Single player shared by video and audio posts. Stopping and releasing it leaves the
     * reference set, which is what onStart checks to decide whether a player has to be built
     * again.
     */
    ExoPlayer exoPlayer;
    /**
     * mVideoDownloadProgress follows DownloadTask, and cancelling it cancels the task;
     * mImageDownloadProgress only covers the Glide bitmap fetch before an image share and has no
     * cancel action of its own.
     */
    private ProgressDialog mVideoDownloadProgress, mImageDownloadProgress;
    private PostTagMultiSelectAdapter postTagMultiSelectAdapter;
    private CustomShareSheetFragment customShareSheetFragment;
    /**
     * Set true by getUserCommunity when the server reports no user community for the post's
     * community; the user community observer then shows the open community button.
     */
    private boolean isUserCommunity = false;
    /**
     * Most recent video download started by a share handler, kept so the video progress dialog's
     * cancel listener can cancel it.
     */
    DownloadTask downloadTask;
    private NotificationRepository notificationRepository;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Fetched at attach time so the singleton connection is ready before onCreateView issues
        // the post and reply requests.
        socketConnection = SocketConnection.getInstance();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // While the post is on screen the host activity's drawer is locked and its bottom bar
        // hidden; the cast assumes the host is MainActivity.
        if(getActivity() != null) {
            ((MainActivity) getActivity()).lockDrawer();
            ((MainActivity) getActivity()).hideBottomBar();

        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Scoped to this fragment with ViewModelProvider(this), so the post, reactions and replies
        // survive a configuration change but are not shared with other screens.
        PostViewModel postViewModel = new ViewModelProvider(this).get(PostViewModel.class);
        this.postViewModel = postViewModel;
        View root = inflater.inflate(R.layout.fragment_post, container, false);
        // setupToolbar assigns mBackBtn before its click is wired further down, and init must run
        // before any observer or listener below touches the views it looks up, or those fields
        // would still be null.
        setupToolbar(root);
        init(root);

        // handle back press
        if (getActivity() != null) {
            // The callback is tied to this fragment's view, so it is removed once the view is gone.
            getActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    Log.e("calladex/fhchat", "Back button was pressed");
                    // The player is stopped and released before leaving, so audio or video does
                    // not keep playing after the screen is popped.
                    if (exoPlayer != null) {
                        exoPlayer.stop();
                        exoPlayer.release();
                    }
                    if ((MainActivity) getActivity() != null) {
                        ((MainActivity) getActivity()).navController.popBackStack();
                    }
                }
            });
        }
        // Arguments may carry community, post, postId and userPostReactions. When a post object is
        // present its id overrides the postId string, and the post is shown straight away without
        // a fetch.
        Bundle args = getArguments();
        Community community = null;
        Post p = null;
        HashMap<String, PostReaction> userPostReactions = null;
        if (args != null) {
            community = (Community) args.getSerializable("community");
            p = (Post) args.getSerializable("post");
            postId = args.getString("postId", "");
            userPostReactions = (HashMap<String, PostReaction>) args.getSerializable("userPostReactions");
            if(p!= null){
                postId = p.getId();
            }
        }
        // Handle loading
        postViewModel.getLoading().observe(getViewLifecycleOwner(), isLoading -> {
            if (isLoading) {
                mLoadingContainer.setVisibility(View.VISIBLE);
                mPostMainContainer.setVisibility(View.GONE);
            } else {
                mLoadingContainer.setVisibility(View.GONE);
                checkPost(postViewModel.getPost().getValue());
            }
        });
        // Handle post details
        postViewModel.getPost().observe(getViewLifecycleOwner(), post -> {
            this.post = post;
            // A null post hides the whole scroll view, which also holds the reply list.
            if (post == null) {
                nestedScrollView.setVisibility(View.GONE);
            } else {
                // The view is reported every time the observer receives a non-null post, not only
                // on the first delivery.
                sendPostViewed(post.getId());
                nestedScrollView.setVisibility(View.VISIBLE);
                MediaObject media = post.getMediaObject();
                if (media != null) {
                    // Media types are matched by exact string; any other type, or a post without
                    // media, draws no media block.
                    switch (media.getMediaType()) {
                        case "photo":
                            // Photos build their link from the media id through getMediaLink(id),
                            // while video and audio use the no-argument getMediaLink.
                            String mediaLink = media.getMediaLink(media.getId());
                            showImage(mediaLink);
                            break;
                        case "video":
                            mediaLink = media.getMediaLink();
                            if(media.getMetaData() != null) {
                                // The frame's aspect ratio is width divided by height from the
                                // metadata strings, for example width 1280 and height 720 give
                                // about 1.78. A missing width or height falls back to 4:3, and
                                // when the metadata map itself is null the ratio is left as the
                                // layout had it.
                                if (media.getMetaData("width") != null && media.getMetaData("height") != null) {
                                    float width = Float.parseFloat(media.getMetaData("width"));
                                    float height = Integer.parseInt(media.getMetaData("height")) < 200 && Integer.parseInt(media.getMetaData("height")) > 450 ? 450 : Float.parseFloat(media.getMetaData("height"));
                                    float aspect = width / height;
                                    mAspectRatioFrameLayout.setAspectRatio(aspect);
                                } else {
                                    mAspectRatioFrameLayout.setAspectRatio(4f / 3f);
                                }
                            }
                            showVideo(mediaLink);
                            break;
                        case "audio":
                            showAudio(media);
                            break;
                        case "link":
                            // getIdFromYTLink yields either a video id or a string containing
                            // "error"; showLink uses that marker to choose between the preview
                            // card and the embedded player.
                            String YTID = AppUtils.getIdFromYTLink(media.getLink());
                            showLink(YTID, media);
                            break;
                        case "document":
                            showDocument(media);
                            break;


                    }
                }
                // Text and title are each hidden when null or empty, so a media-only post shows no
                // blank text rows.
                if (post.getPostText() != null && post.getPostText().length() > 0) {
                    txtPostText.setVisibility(View.VISIBLE);
                    txtPostText.setText(post.getPostText());
                } else {
                    txtPostText.setVisibility(View.GONE);
                }
                if (post.getPostTitle() != null && post.getPostTitle().length() > 0) {
                    txtPostTitle.setVisibility(View.VISIBLE);
                    txtPostTitle.setText(post.getPostTitle());
                } else {
                    txtPostTitle.setVisibility(View.GONE);
                }

                // Chips are cleared first because the observer runs again for every new post
                // value, and appending would duplicate the tags.
                mPostChipGrp.removeAllViews();
                if(post.getTags() != null) {

                    for (int i = 0; i < post.getTags().size(); i++) {
                        Chip tagChip = (Chip) getActivity().getLayoutInflater().inflate(R.layout.home_feed_chips, null, false);
                        tagChip.setText(post.getTags().get(i).getTitle());
                        // The chip's view id is its index in the tag list, which the click
                        // listener uses to fetch the tag back; the third chip gets id 2 and opens
                        // post.getTags().get(2).
                        tagChip.setId(i);
                        tagChip.setGravity(Gravity.CENTER);

                        mPostChipGrp.addView(tagChip);
                        tagChip.setOnClickListener(v -> {
                            Bundle args2 = new Bundle();
                            args2.putSerializable("tag", post.getTags().get(tagChip.getId()));
                            Navigation.findNavController(v).navigate(R.id.action_navigation_post_to_navigation_tag, args2);
                        });
                    }
                }
                User user = post.getUser();
                if (user != null) {
                    txtUserName.setText(user.getDisplayName());

                    // The author's picture is drawn circle-cropped into imgUserPic.
                    Glide.with(getContext())
                            .load(user.getProfilePicUri())
                            .apply(RequestOptions.circleCropTransform())
                            .into(imgUserPic);
                    // open the profile only if it is not the current user
                    imgUserPic.setOnClickListener(v -> {

                        if (!user.getId().equals(((MyApplication) getActivity().getApplication()).getUser_2().getId())) {

                            Bundle args13 = new Bundle();
                            args13.putSerializable("user", user);
                            Navigation.findNavController(v).navigate(R.id.action_navigation_post_to_profileFragment, args13);
                        }
                    });
                    // The name behaves like the avatar: it opens the author's profile only when
                    // the author is not the logged-in user returned by getUser_2.
                    txtUserName.setOnClickListener(v -> {

                        if (!user.getId().equals(((MyApplication) getActivity().getApplication()).getUser_2().getId())) {

                            Bundle args12 = new Bundle();
                            args12.putSerializable("user", user);
                            Navigation.findNavController(v).navigate(R.id.action_navigation_post_to_profileFragment, args12);
                        }
                    });
                }
                Community c = post.getCommunity();
                if (c != null) {
                    txtCommunityName.setText(c.getName());
                }
                // Shown as relative time from the post's creation time via DateUtils.getTimeAgo2.
                txtPostTime.setText(DateUtils.getTimeAgo2(post.getCreatedAt()));

                // Reactions may still be null here; setPostMeta then returns without drawing, and
                // the reactions observer below redraws once they arrive.
                setPostMeta(post, postViewModel.getUserPostReactions().getValue());

            }
        });
        // Setup replies
        mAdapter = new PostRepliesAdapter(getContext(), repliesList, (MyApplication) getActivity().getApplication(), this);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        commentsRecyclerView.setLayoutManager(linearLayoutManager);
        commentsRecyclerView.setItemAnimator(new DefaultItemAnimator());
        commentsRecyclerView.setAdapter(mAdapter);
        // Paging runs off the NestedScrollView because the reply list sits inside it.
        // loadMoreItems sets isScrollLoading before raising the page number and requesting, so
        // isLoading reports true until the reply callback clears it.
        nestedScrollView.setOnScrollChangeListener(new NestedScrollLoadMoreListener() {
            @Override
            protected void loadMoreItems() {

                isScrollLoading = true;
                currentPage++;
                getPostReplies();
            }

            @Override
            public boolean isLastPage() {
                return isLastPage;
            }

            @Override
            public boolean isLoading() {
                return isScrollLoading;
            }

            @Override
            public void OnScrollDown() {

            }

            @Override
            public void onScrollUp() {

            }
        });

        // Replies data observer
        postViewModel.getReplies().observe(getViewLifecycleOwner(), replies -> {
            mAdapter.setReplies(replies);
        });
        // User post reactions data observer
        postViewModel.getUserPostReactions().observe(getViewLifecycleOwner(), userReactions -> {
            Log.e("calladex/fhchat", "onCreateView: setPostMeta " + userReactions);
            if (userReactions != null) {
                setPostMeta(postViewModel.getPost().getValue(), userReactions);
            }
        });
        // Handle reaction, comment and share clicks
        imgUpvote.setOnClickListener(view -> {
            Post post1 = postViewModel.getPost().getValue();
            if (post1 != null) {
                onLikeClicked(post1);
            }
        });

        imgDownvote.setOnClickListener(view -> {
            Post post1 = postViewModel.getPost().getValue();
            if (post1 != null) {
                onDisLikeClicked(post1);
            }
        });

        commentContainer.setOnClickListener(v -> {
            Log.e("calladex/fhchat", "Handle onclick on comment");
            Post post1 = postViewModel.getPost().getValue();
            if (post1 != null) {
                onCommentClicked(post1);
            }
        });

        shareContainer.setOnClickListener(v -> {
            Log.e("calladex/fhchat", "Handle onclick on share");
            Post post1 = postViewModel.getPost().getValue();
            if (post1 != null) {
                onShareClicked(post1);
            }
        });
        // Handle reply button
        btnComment.setOnClickListener(view -> {
            // The button stays disabled until the reply request ends; both the success and failure
            // callbacks of addPostReply enable it again, so repeated taps cannot post the same
            // reply twice.
            btnComment.setEnabled(false);
            Log.e("calladex/fhchat", "Handle click on btnComment here");
            addPostReply();
        });


        // Set observer on user community
        postViewModel.getUserCommunity().observe(getViewLifecycleOwner(), new Observer<UserCommunity>() {
            @Override
            public void onChanged(UserCommunity userCommunity) {
                // The value is kept in a field, and the open community button is shown only when
                // getUserCommunity has flagged that the user has no membership.
                PostFragment.this.userCommunity = userCommunity;
                if(isUserCommunity){
                    enableOpenCommunityBtn();
                }
            }
        });

        // The view model is seeded after every observer exists. A fetch by id runs only when no
        // post object was passed, while the first page of replies is requested either way using
        // postId.
        postViewModel.setCommunity(community);
        postViewModel.setPost(p);
        postViewModel.setUserPostReactions(userPostReactions);

        if(p == null){
            getPostData();
        }
        getPostReplies();

        // Handle back button
        mBackBtn.setOnClickListener(view1 -> Navigation.findNavController(root).popBackStack());

        // Handle post options
        mPostBtnOptions.setOnClickListener(v -> {
            Post post1 = postViewModel.getPost().getValue();
            if(post1 != null) {
                PostOptionsBottomSheetDialogFragment postOptionsBottomSheetDialogFragment = new PostOptionsBottomSheetDialogFragment(post1, ((MyApplication) getActivity().getApplication()).getUser_2(), this);
                postOptionsBottomSheetDialogFragment.show(getChildFragmentManager(), postOptionsBottomSheetDialogFragment.getTag());
            }
        });

        // Tapping the community name and the open community button lead to the same landing
        // screen, with userCommunity always passed as null.
        txtCommunityName.setOnClickListener(v -> {
            Bundle args1 = new Bundle();
            Post post1 = postViewModel.getPost().getValue();
            if(post1 != null) {
                args1.putSerializable("community", post1.getCommunity());
                args1.putSerializable("userCommunity", null);
                Navigation.findNavController(v).navigate(R.id.action_navigation_post_to_communityLandingFragment, args1);
            }
        });

        mOpenCommunityBtn.setOnClickListener(v -> {
            Bundle args1 = new Bundle();
            Post post1 = postViewModel.getPost().getValue();
            if(post1 != null) {
                args1.putSerializable("community", post1.getCommunity());
                args1.putSerializable("userCommunity", null);
                Navigation.findNavController(v).navigate(R.id.action_navigation_post_to_communityLandingFragment, args1);
            }
        });

        // The zoom button uses the post currently held by the view model
        mZoomBtn.setOnClickListener(v -> {
            // mZoomBtn is looked up inside the video player's layout in init; it opens the player
            // screen with the post's media object and an empty fromWhere, using the parent
            // fragment's nav controller and doing nothing without one.
            Post post1 = postViewModel.getPost().getValue();
            if(post1 != null) {
                Bundle args1 = new Bundle();
                args1.putSerializable("mediaObject", post1.getMediaObject());
                args1.putString("fromWhere", "");
                if (getParentFragment() != null) {
                    NavHostFragment.findNavController(getParentFragment()).navigate(R.id.action_navigation_post_to_navigation_video_player, args1);
                }
            }
        });

        // No screen view is logged when postId is null, which happens only when the fragment had
        // no arguments.
        if(postId != null) {
            AnalyticsUtils.logScreenView("posts/" + postId, "Post");
        }

        // Clear the notifications of this post, by post id if available
        if(postId != null) {
            Log.d("calladex/fhchat", "onCreateView: called postId");
            List<Integer> ids = notificationRepository.getNotificationIdByPostId(postId);
            for(int id : ids) {
                NotificationManagerCompat.from(getContext()).cancel("post_group", id);
            }
            notificationRepository.deleteNotificationByPostId(postId);
        }
        // if the post is navigated by post object
        else if(p != null) {
            Log.d("calladex/fhchat", "onCreateView: called post");
            List<Integer> ids = notificationRepository.getNotificationIdByPostId(p.getId());
            for(int id : ids) {
                NotificationManagerCompat.from(getContext()).cancel("post_group", id);
            }
            notificationRepository.deleteNotificationByPostId(p.getId());
        }

        return root;
    }

    /**
     * Shows the main container only when a post is present; called each time loading ends.
     */
    private void checkPost(Post value) {
        if(value != null) {
            mPostMainContainer.setVisibility(View.VISIBLE);
        } else {
            mPostMainContainer.setVisibility(View.GONE);
        }
    }


    /**
     * Audio uses PlayerControlView, so only the transport controls are drawn. The source is
     * prepared with playWhenReady false, so nothing plays until the user presses play; any
     * exception is only logged, leaving the container visible without a working player.
     */
    private void showAudio(MediaObject media) {
        mAudioContainer.setVisibility(View.VISIBLE);
        String audioLink = media.getMediaLink();
        try{
            // This builds a new player each time the post shows audio. The previous one is released
            // first, and the latest one on back press, onStop and onDestroy.
            BandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
            ExoTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
            // creating player instance
            if (exoPlayer != null) {
                exoPlayer.release();
            }
            exoPlayer = ExoPlayerFactory.newSimpleInstance(getContext(),new DefaultTrackSelector(videoTrackSelectionFactory));
            // creating data source factory
            Uri audioLinks= Uri.parse(audioLink);
            DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(getContext(), Util.getUserAgent(getContext(), "Calladex"));
            ExtractorMediaSource audioSource = new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(audioLinks);
            mAudioPlayerView.setPlayer(exoPlayer);
            exoPlayer.prepare(audioSource);
            exoPlayer.setPlayWhenReady(false);

        } catch (Exception e){
            Log.e("TAG", "Error : " + e.toString());
        }
    }

    /**
     * The row shows the original file name, and tapping it downloads the file through
     * AppUtils.downloadFile under that name. On API 29 and above the storage permission is not
     * checked at all.
     */
    private void showDocument(MediaObject media) {
        String fileName = media.getOriginalFileName();
        mDocumentContainer.setVisibility(View.VISIBLE);
        mDocumentName.setText(fileName);
        mDocumentContainer.setOnClickListener(v -> {
            String documentUrl = media.getMediaLink();
            // Below Android 10 without storage permission, the user sees the rationale dialog or
            // the system prompt. Nothing is downloaded until the next tap.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                // Permission is already granted, download the document
                Log.d("calladex/fhchat", "checkStoragePermission: we have required permissions");

                AppUtils.downloadFile(getContext(), fileName, documentUrl);

            } else {
                // Permission is not granted, request permission

                if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // Show additional information to user why permission is needed
                    showPermissionRationaleDialog();
                } else {
                    // The request code must match the one onRequestPermissionsResult checks, which
                    // only shows a toast asking for another tap.
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Constants.STORAGE_PERMISSION_REQUEST_CODE);
                }
            }
        });
    }

    /**
     * id is either a video id or a string containing "error". In the error case a preview card is
     * built from the link's Open Graph title, description and image; otherwise the embedded player
     * cues the video.
     */
    private void showLink(String id, MediaObject media) {
        Log.d("calladex/fhchat", "onBindViewHolder: YT Link" + AppUtils.getIdFromYTLink(media.getLink()));
        if(id.contains("error")) {
            Log.d("calladex/fhchat", "onBindViewHolder: this is not a YT link " );
            mMediaLinkPreviewContainer.setVisibility(View.VISIBLE);

            String title = media.getOgData("title");
            String subtitle = media.getOgData("description");
            String image = media.getOgData("image");

            // Each preview row is hidden when its text is empty, so a link without a title or
            // description shows only what is known.
            if(title.length() > 0){
                mMediaPreviewTitle.setVisibility(View.VISIBLE);
            } else {
                mMediaPreviewTitle.setVisibility(View.GONE);
            }
            if(subtitle.length() > 0) {
                mMediaPreviewSubtitle.setVisibility(View.VISIBLE);
            } else {
                mMediaPreviewSubtitle.setVisibility(View.GONE);
            }
            if(media.getLink().length() > 0) {
                mLinkPreLink.setVisibility(View.VISIBLE);
            } else {
                mLinkPreLink.setVisibility(View.GONE);
            }
            mMediaPreviewTitle.setText(title);
            mMediaPreviewSubtitle.setText(subtitle);
            mLinkPreLink.setText(media.getLink());
            // Glide loads the preview image; on failure the listener tries a logo image looked up
            // by the link's host name. Both listener methods return false, so Glide still applies
            // its normal handling to the target afterwards.
            Glide.with(getContext())
                    .load(image)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            try {
                                URI url = new URI(media.getLink());
                                String hostName = url.getHost();
                                // A link with no host, such as a relative or opaque URI, hides the
                                // image instead of trying the logo lookup.
                                if (hostName == null) {
                                    mMediaPreviewImage.setVisibility(View.GONE);
                                    return false;
                                }
                                // Checks if it has 'www.' in the beginning, for example "www.google.com" becomes "google.com" which is the correct format
                                if(hostName.startsWith("www."))
                                    hostName = hostName.substring(4);
                                String clearbitUri = "https://logo.clearbit.com/" + hostName;

                                // The logo load is posted to run 100 ms later through a Handler on
                                // the calling thread, instead of being started from inside the
                                // failed request's listener for the same image view.
                                new Handler().postDelayed(() -> {
                                    Glide.with(getContext()).load(clearbitUri).into(mMediaPreviewImage);
                                }, 100); // delay is in milliseconds
                            } catch (URISyntaxException e1) {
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
            // Corners are set from dimension resource ids after the image request is issued.
            if(mMediaPreviewImage instanceof RoundedImageView) {
                mMediaPreviewImage.setCorners(R.dimen.image_rounded_corner, R.dimen.image_rounded_corner, R.dimen.image_rounded_corner, R.dimen.image_rounded_corner);
            }
            // open the link in a browser
            mMediaLinkPreviewContainer.setOnClickListener(v -> {

                String url = media.getLink();
                Log.d("calladex/fhchat", "onClick: " + url);

                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                if (getActivity() != null) {
                    getActivity().startActivity(i);
                }
            });
        } else {
            // The player view is registered with the activity's lifecycle through
            // addLifeCycleCallBack; once the player is ready, cueVideo loads the video at 0
            // seconds without starting playback.
            if(getContext() != null) {
                ((MainActivity) getContext()).addLifeCycleCallBack(youTubePlayerView);
                youTubePlayerView.setVisibility(View.VISIBLE);
                youTubePlayerView.addYouTubePlayerListener(new AbstractYouTubePlayerListener() {
                    @Override
                    public void onReady(@NonNull YouTubePlayer youTubePlayer) {
                        super.onReady(youTubePlayer);
                        youTubePlayer.cueVideo(id, 0);
                    }
                });
            }
        }
    }

    /**
     * Same setup as showAudio but bound to the full PlayerView. ExtractorMediaSource plays a
     * progressive file from the link, and playWhenReady false keeps the video paused until the
     * user starts it.
     */
    private void showVideo(String mediaLink) {
        mVideoContainer.setVisibility(View.VISIBLE);
        try{
            BandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
            ExoTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
            // creating player instance
            if (exoPlayer != null) {
                exoPlayer.release();
            }
            exoPlayer = ExoPlayerFactory.newSimpleInstance(getContext(),new DefaultTrackSelector(videoTrackSelectionFactory));
            // creating data source factory
            Uri videoLinks= Uri.parse(mediaLink);
            DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(getContext(), Util.getUserAgent(getContext(), "Calladex"));
            ExtractorMediaSource videoSource = new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(videoLinks);
            mVideoPlayer.setPlayer(exoPlayer);
            exoPlayer.prepare(videoSource);
            exoPlayer.setPlayWhenReady(false);

        } catch (Exception e){
            Log.e("TAG", "Error : " + e.toString());
        }
    }

    /**
     * The image is loaded with Glide, and tapping it opens a full-screen zoomable popup of the
     * same link.
     */
    private void showImage(String link) {

        Log.e("calladex/fhchat", "image link: " + link);
        mMediaImage.setVisibility(View.VISIBLE);
        Glide.with(getContext()).load(link).into(mMediaImage);
        if (mMediaImage instanceof RoundedImageView) {
            mMediaImage.setCorners(R.dimen.image_rounded_corner, R.dimen.image_rounded_corner, R.dimen.image_rounded_corner, R.dimen.image_rounded_corner);
        }
        mMediaImage.setOnClickListener(v1 -> {
            if (getActivity() != null) {
                showPopup(getActivity(), link);
            }
        });
    }

    /**
     * Tells the server the post was viewed; the result is only logged, and failures are left to
     * the base handler.
     */
    private void sendPostViewed(String id){
        socketConnection.viewPost(id, new SocketResponseHandler(getActivity()){
            @Override
            public void onFailed() {
                super.onFailed();
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                Log.d("calladex/fhchat", "onSuccess: " + getResponse().toString());
            }
        });
    }

    /**
     * "Yes" opens the app's system settings page so the user can grant storage access by hand,
     * because the rationale branch does not request the permission again.
     */
    private void showPermissionRationaleDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                .setTitle("Permission Required")
                .setMessage("Give permission to access media");
        builder.setPositiveButton("Yes", (dialog, which) -> {
            if (getActivity() != null) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                startActivity(intent);
            }
        });
        builder.setNegativeButton("Cancel", (dialog, which) -> {
            dialog.dismiss();
        });
        builder.show();
    }

    /**
     * Only the storage request code is handled. A grant shows a toast asking the user to tap
     * again, because the tap that triggered the request downloaded nothing; a denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == Constants.STORAGE_PERMISSION_REQUEST_CODE) {

            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted
                AppUtils.showToast(getContext(), "Click again to download", false);
            }
        }
    }

    private void enableOpenCommunityBtn() {
        mOpenCommunityBtn.setVisibility(View.VISIBLE);
    }

    /**
     * Looks up the user's membership in the post's community. The isUserCommunity flag is set
     * before setUserCommunity because the observer reads the flag when the new value arrives; a
     * parse error is only printed.
     */
    private void getUserCommunity(Post post1) {
        socketConnection.getUserCommunity(post1.getCommunityId(), new SocketResponseHandler(getActivity()){
            @Override
            public void onFailed() {
                super.onFailed();
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                try {
                    UserCommunity userCommunity = JSONUtils.parseUserCommunity(JSONUtils.getJSONObject(getResponse(), "userCommunity"));
                    if (userCommunity == null) {
                        isUserCommunity = true;
                    }
                    postViewModel.setUserCommunity(userCommunity);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // Show a popup of an image
    private void showPopup(Activity activity, String link) {

        LinearLayout viewGroup = (LinearLayout) activity.findViewById(R.id.image_preview);
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService (Context.LAYOUT_INFLATER_SERVICE);
        View layout = layoutInflater.inflate(R.layout.popup_image_preview_custom_layout, viewGroup);

        PhotoView photoView = layout.findViewById(R.id.item_image_preview_view);
        Glide.with(getContext()).load(link).into(photoView);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        final PopupWindow popupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        // On older platform versions PopupWindow only dismisses on outside touches and the back
        // key when a background drawable is set.
        popupWindow.setBackgroundDrawable(new BitmapDrawable()) ;
        popupWindow.showAtLocation(layout, Gravity.CENTER, 0, 0);

        ImageButton closeButton = (ImageButton) layout.findViewById(R.id.item_image_preview_close_btn);
        closeButton.setOnClickListener(v -> {
            popupWindow.dismiss();
        });
    }

    /**
     * Looks up every view used elsewhere, so it must run before the observers in onCreateView.
     * mZoomBtn is found inside mVideoPlayer because it belongs to the player's own controller
     * layout.
     */
    private void init(View view) {

        notificationRepository = new NotificationRepository(((MainActivity) getActivity()).getApplication());
        nestedScrollView = view.findViewById(R.id.nestedScrollView);
        mMediaImage = view.findViewById(R.id.post_fragment_media_image);
        imgUserPic = view.findViewById(R.id.feed_user_img);
        txtUserName= view.findViewById(R.id.feed_user_name);
        txtPostText=view.findViewById(R.id.home_feed_txt_post);
        txtPostTitle = view.findViewById(R.id.post_title);
        txtPostTime=view.findViewById(R.id.feed_post_time);
        commentsRecyclerView = view.findViewById(R.id.commentsRecyclerView);
        txtCommentText = view.findViewById(R.id.txtCommentText);
        btnComment = view.findViewById(R.id.btnComment);
        txtCommunityName = view.findViewById(R.id.feed_community_name);
        likeContainer = view.findViewById(R.id.post_fragment_like_container);
        imgUpvote = view.findViewById(R.id.post_fragment_img_upvote);
        imgDownvote = view.findViewById(R.id.post_fragment_img_downvote);
        txtLike = view.findViewById(R.id.post_fragment_txt_like);
        txtLikeCount = view.findViewById(R.id.post_fragment_like_count);
        commentContainer = view.findViewById(R.id.post_fragment_comment_container);
        imgComment = view.findViewById(R.id.post_fragment_comment_img);
        txtComment = view.findViewById(R.id.post_fragment_comment_txt);
        txtCommentCount = view.findViewById(R.id.post_fragment_comment_count);
        shareContainer = view.findViewById(R.id.post_fragment_share_container);
        imgShare = view.findViewById(R.id.post_fragment_share_img);
        txtShare = view.findViewById(R.id.post_fragment_share_txt);
        txtShareCount = view.findViewById(R.id.post_fragment_share_count);
        mVideoContainer = view.findViewById(R.id.post_fragment_video_container);
        mMediaImage = view.findViewById(R.id.post_fragment_media_image);
        mMediaLinkPreviewContainer = view.findViewById(R.id.post_fragment_link_preview_container);
        mMediaPreviewTitle = view.findViewById(R.id.post_fragment_media_preview_title);
        mMediaPreviewSubtitle = view.findViewById(R.id.post_fragment_media_preview_subtitle);
        mMediaPreviewImage = view.findViewById(R.id.post_fragment_media_preview_image);
        mLinkPreLink = view.findViewById(R.id.post_fragment_media_preview_link);
        mVideoPlayer = view.findViewById(R.id.post_fragment_video_player);
        mAspectRatioFrameLayout = view.findViewById(R.id.post_fragment_aspect_ratio_frame_layout);
        // RESIZE_MODE_FIT keeps the whole video frame visible inside the aspect frame.
        mVideoPlayer.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        mZoomBtn = mVideoPlayer.findViewById(R.id.exo_zoom_btn);
        mPostBtnOptions = view.findViewById(R.id.post_fragment_btn_options);
        youTubePlayerView = view.findViewById(R.id.post_fragment_yt_player_view);
        mPostMainContainer = view.findViewById(R.id.post_main_container);
        postErrTxt = view.findViewById(R.id.post_error_txt);
        mOpenCommunityBtn = view.findViewById(R.id.post_open_community_btn);
        mPostChipGrp = view.findViewById(R.id.post_chip_grp);
        mDocumentContainer = view.findViewById(R.id.post_document_container);
        mDocumentName = view.findViewById(R.id.post_document_name);
        mAudioContainer = view.findViewById(R.id.post_fragment_audio_container);
        mAudioPlayerView = view.findViewById(R.id.post_fragment_audio_player);
        mLoadingContainer = view.findViewById(R.id.post_loading_container);

        // Tracking download
        mVideoDownloadProgress = new ProgressDialog(getContext());
        mVideoDownloadProgress.setMessage("Downloading...");
        mVideoDownloadProgress.setIndeterminate(true);
        mVideoDownloadProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mVideoDownloadProgress.setCancelable(true);
        mVideoDownloadProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                downloadTask.cancel(true); //cancel the task
            }
        });
        // this is image download progress
        mImageDownloadProgress = new ProgressDialog(getContext());
        mImageDownloadProgress.setMessage("Downloading...");
        mImageDownloadProgress.setIndeterminate(true);
        mImageDownloadProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mImageDownloadProgress.setProgressNumberFormat(null);
        mImageDownloadProgress.setProgressPercentFormat(null);
        mImageDownloadProgress.setCancelable(true);

    }

    /**
     * The toolbar becomes the activity's support action bar with a fixed title; the back button's
     * click is set later in onCreateView.
     */
    private void setupToolbar(View root) {
        Toolbar toolbar = root.findViewById(R.id.post_toolbar);
        TextView txtTitle = root.findViewById(R.id.ttitle_with_back);
        mBackBtn = root.findViewById(R.id.toolbar_back_btn);
        txtTitle.setText("Post");

        if(getActivity() != null) {
            ((MainActivity) getActivity()).setSupportActionBar(toolbar);
        }
    }

    /**
     * An empty id is logged and skipped without touching the loading flag, so the spinner never
     * shows. Otherwise loading is raised before the socket request and lowered in both callbacks.
     */
    private void getPostData() {
        if (postId.length() == 0) {
            Log.e("calladex/fhchat", "Post ID not sent in request");
            return;
        }

        postViewModel.setLoading(true);
        socketConnection.getPostByID(postId, new SocketResponseHandler(getActivity()) {
            @Override
            public void onFailed() {
                super.onFailed();
                postViewModel.setLoading(false);
                Log.e("calladex/fhchat", "Handle get post data request failed");
                // The failure message replaces the main container; loading is lowered first, and
                // checkPost then hides the container as well when no post is held.
                postErrTxt.setText(getException().getMessage());
                postErrTxt.setVisibility(View.VISIBLE);
                mPostMainContainer.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                mPostMainContainer.setVisibility(View.VISIBLE);
                postErrTxt.setVisibility(View.GONE);
                // The reactions array is grouped by post id; only this post's entry is kept,
                // defaulting to an empty map so setPostMeta draws the unhighlighted state instead
                // of returning early on null.
                JSONObject resJson = getResponse();
                try {
                    Post p = JSONUtils.parsePost(resJson.getJSONObject("post"));
                    Community c = p.getCommunity();
                    HashMap<String, HashMap<String, PostReaction>> userPostReactions = JSONUtils.parsePostReactions(resJson.getJSONArray("userReactions"));
                    HashMap<String, PostReaction> postReactionHashMap = userPostReactions.get(p.getId());
                    if (postReactionHashMap == null) {
                        postReactionHashMap = new HashMap<>();
                    }
                    Log.e("calladex/fhchat", "onSuccess: " + "postById" + postReactionHashMap + "  " + userPostReactions);
                    // Post, community and reactions are set before loading is lowered, so
                    // checkPost sees the new post when the loading observer runs.
                    postViewModel.setPost(p);
                    postViewModel.setCommunity(c);
                    postViewModel.setUserPostReactions(postReactionHashMap);

                } catch (JSONException e) {
                    // A parse error goes through onFailed after setException so it shows the same
                    // error text; loading is then lowered again below.
                    setException(e);
                    onFailed();
                }
                postViewModel.setLoading(false);
            }
        });
    }

    /**
     * Pages hold 10 replies. The first page sets isScrollLoading itself, because only later pages
     * go through loadMoreItems. For 25 replies, pages 1 and 2 return 10, page 3 returns 5 and page
     * 4 returns none, which sets isLastPage.
     */
    private void getPostReplies() {
        if (currentPage == 1) {
            isScrollLoading = true;
        }
        socketConnection.getPostReplies(postId, currentPage, 10, new SocketResponseHandler(getActivity()) {
            @Override
            public void onFailed() {
                super.onFailed();
                isScrollLoading = false;
                // On a failed later page the number is stepped back so the next scroll retries the
                // same page; page 1 is never lowered.
                if (currentPage > 1) currentPage--;
                Log.e("calladex/fhchat", "Handle get community posts request failed");
                AppUtils.showToast(getContext(), getException().getMessage(), false);
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                Log.d("calladex/fhchat", "onSuccess: called for" + currentPage);
                isScrollLoading = false;
                JSONObject resJson = getResponse();
                try {


                    List<ChatMessage> replies = JSONUtils.parseChatMessages(resJson.getJSONArray("messages"));
                    // Page 1 replaces the replies and later pages append through addReplies, so a
                    // request for page 1 starts a fresh list.
                    if (currentPage == 1) {
                        postViewModel.setReplies(replies);
                    } else {
                        postViewModel.addReplies(replies);
                    }
                    if (replies.size() == 0) {
                        isLastPage = true;
                    }
                } catch (JSONException e) {
                    setException(e);
                    onFailed();
                }
            }
        });
    }

    /**
     * Redirects to login when no user is signed in; this runs after onCreateView, whose requests
     * have already been sent.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        if (getActivity() != null && !((MyApplication) getActivity().getApplication()).isUserLoggedIn()) {
            goToLogin();
        }
    }

    /**
     * Navigates with the parent fragment's nav controller and does nothing when there is no
     * parent.
     */
    public void goToLogin() {
        if (getParentFragment() != null) {
            NavHostFragment.findNavController(getParentFragment()).navigate(R.id.action_navigation_post_to_navigation_login);
        }
    }

    /**
     * Sends the current input text, as typed, as a reply to postId.
     */
    public void addPostReply() {
        String txt = txtCommentText.getText().toString();
        socketConnection.addPostReply(postId, txt, new SocketResponseHandler(getActivity()) {
            @Override
            public void onFailed() {
                super.onFailed();
                Log.e("calladex/fhchat", "Handle add_post_reply request failed");
                AppUtils.showToast(getContext(), getException().getMessage(), false);
                btnComment.setEnabled(true);
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                JSONObject resJson = getResponse();
                Log.e("calladex/fhchat", "Handle create_post success");
                try {
                    // The new reply is added to the view model, the input cleared, focus moved off
                    // it and the keyboard hidden, then the list is scrolled to its first item.
                    ChatMessage reply = JSONUtils.parseChatMessage(resJson.getJSONObject("message"));
                    postViewModel.addReply(reply);

                    txtCommentText.setText("");
                    txtUserName.requestFocus(); // To remove keyboard focus
                    if(getActivity() != null) {
                        MainActivity.KeyBoard.hideForced(getActivity());
                    }
                    // Adjust scroll to top
                    LinearLayoutManager layoutManager = ((LinearLayoutManager) commentsRecyclerView.getLayoutManager());
                    if (layoutManager != null) {
                        layoutManager.scrollToPositionWithOffset(0, 0);
                    }
                } catch (JSONException e) {
                    // A parse error is routed through onFailed, which shows the error and
                    // re-enables the button; it is enabled again right after either way.
                    setException(e);
                    onFailed();
                }
                btnComment.setEnabled(true);
            }
        });
    }


    /**
     * Draws counts and highlights from the post's reaction counts and the user's own reactions; it
     * returns early when either is null.
     */
    private void setPostMeta(Post post, HashMap<String, PostReaction> userPostReactions) {
        Log.e("calladex/fhchat", "setPostMeta: " + userPostReactions + " post " + post);
        if (post == null || userPostReactions == null) {
            Log.e("calladex/fhchat", "setPostMeta: null check if");
            return;
        } else {
            Log.e("calladex/fhchat", "setPostMeta: null check else");
            int likeCount = post.getReactionCount("like"), disLikeCount = post.getReactionCount("dislike"), shareCount, commentCount;

            Log.d("calladex/fhchat", "setMetaData: " + postId + " " + likeCount + " " + disLikeCount);

            // The shown score is likes minus dislikes: 7 likes and 3 dislikes show 4, while 2 and
            // 5 show -3. A score of 0 makes the count INVISIBLE, keeping its space, while the
            // comment and share counts use GONE.
            int voteCount = likeCount - disLikeCount;
            if (voteCount != 0) {
                txtLikeCount.setText(Integer.toString(voteCount));
                txtLikeCount.setVisibility(View.VISIBLE);
            } else {
                txtLikeCount.setVisibility(View.INVISIBLE);
            }
            // The label turns primary when the user has a like or a dislike; the dislike's else
            // branch only resets colours when there is no like, so a like's colours are not
            // overwritten. With only a dislike, the downvote icon fills and the label is primary.
            if (userPostReactions.containsKey("like")) {
                imgUpvote.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_upvote_filled));
                txtLike.setTextColor(getContext().getResources().getColor(R.color.colorPrimary));
                txtLikeCount.setTextColor(getContext().getResources().getColor(R.color.colorPrimary));
            } else {
                imgUpvote.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_upvote));
                txtLike.setTextColor(getContext().getResources().getColor(R.color.darkText));
                txtLikeCount.setTextColor(getContext().getResources().getColor(R.color.darkText));
            }
            if (userPostReactions.containsKey("dislike")) {
                imgDownvote.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_downvote_filled));
                txtLike.setTextColor(getContext().getResources().getColor(R.color.colorPrimary));
                txtLikeCount.setTextColor(getContext().getResources().getColor(R.color.colorPrimary));
            } else {
                imgDownvote.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_downvote));
                if (!userPostReactions.containsKey("like")) {
                    txtLike.setTextColor(getContext().getResources().getColor(R.color.darkText));
                    txtLikeCount.setTextColor(getContext().getResources().getColor(R.color.darkText));
                }
            }
            // Handle post comment
            // This is will handle comment count
            commentCount = post.getReactionCount("reply");
            if (commentCount > 0) {
                txtCommentCount.setText(Integer.toString(commentCount));
                txtCommentCount.setVisibility(View.VISIBLE);
            } else {
                txtCommentCount.setVisibility(View.GONE);
            }

            // This is null check for comment img and text
            if (userPostReactions != null && userPostReactions.containsKey("reply")) {
                imgComment.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_chat_primary_24dp));
                txtComment.setTextColor(getContext().getResources().getColor(R.color.colorPrimary));
                txtCommentCount.setTextColor(getContext().getResources().getColor(R.color.colorPrimary));
            } else {
                imgComment.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_chat_grey_24dp));
                txtComment.setTextColor(getContext().getResources().getColor(R.color.darkText));
                txtCommentCount.setTextColor(getContext().getResources().getColor(R.color.darkText));
            }

            // This is will handle share count
            shareCount = post.getReactionCount("share");
            if (shareCount > 0) {
                txtShareCount.setText(Integer.toString(shareCount));
                txtShareCount.setVisibility(View.VISIBLE);
            } else {
                txtShareCount.setVisibility(View.GONE);
            }
            // This is null check for share img and text
            if (userPostReactions != null && userPostReactions.containsKey("share")) {
                imgShare.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_share_primary_24));
                txtShare.setTextColor(getContext().getResources().getColor(R.color.colorPrimary));
                txtShareCount.setTextColor(getContext().getResources().getColor(R.color.colorPrimary));
            } else {
                imgShare.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_share_grey_24));
                txtShare.setTextColor(getContext().getResources().getColor(R.color.darkText));
                txtShareCount.setTextColor(getContext().getResources().getColor(R.color.darkText));
            }
        }
    }


    // Handle interfaces
    // Stub functions as post fragment not supports click functionality
    @Override
    public void onPostClicked(Post p) {
        Log.e("calladex/fhchat", "On post clicked, do nothing.. Post ID " + postId);
    }

    @Override
    public void onHeaderClicked() {

    }

    @Override
    public void onCommunityNameClicked(Post p) {
    }

    /**
     * Three cases: an existing dislike is removed and a like added in sequence, an existing like
     * is removed, otherwise a like is sent. A key present with a null value counts as absent. No
     * analytics event is logged for the swap case.
     */
    @Override
    public void onLikeClicked(Post post) {
        Log.e("calladex/fhchat", "Handle click on like button post, ID: " + postId);
        HashMap<String, PostReaction> reactions = postViewModel.getUserPostReactions().getValue();

        boolean likeExists = reactions != null && reactions.containsKey("like") && reactions.get("like") != null;
        boolean disLikeExists = reactions != null && reactions.containsKey("dislike") && reactions.get("dislike") != null;

        Bundle params = new Bundle();
        params.putString("postId", post.getId());
        if (disLikeExists) {
            deleteDislikeAndAddLike(post);
        } else if (likeExists) {
            AnalyticsUtils.log("home_feed_post_unlike_click", params);
            deleteLikeReaction(post);
        } else {
            AnalyticsUtils.log("home_feed_post_like_click", params);
            sendLikeReaction(post);
        }
    }

    /**
     * Mirror of onLikeClicked for dislikes: an existing like is swapped for a dislike, an existing
     * dislike is removed, otherwise a dislike is sent.
     */
    @Override
    public void onDisLikeClicked(Post p) {

        HashMap<String, PostReaction> reactions = postViewModel.getUserPostReactions().getValue();

        boolean likeExists = reactions != null && reactions.containsKey("like") && reactions.get("like") != null;
        boolean disLikeExists = reactions != null && reactions.containsKey("dislike") && reactions.get("dislike") != null;

        Bundle params = new Bundle();
        params.putString("postId", post.getId());
        if (likeExists) {
            deleteLikeAndAddDislike(post);
        } else if (disLikeExists) {
            AnalyticsUtils.log("home_feed_post_unlike_click", params);
            deleteDisLikeReaction(post);
        } else {
            AnalyticsUtils.log("home_feed_post_like_click", params);
            sendDisLikeReaction(post);
        }
    }

    /**
     * The view model drops the dislike only after the server confirms, so a failed request leaves
     * the display unchanged.
     */
    private void deleteDisLikeReaction(Post p) {
        socketConnection.deletePostReaction(p.getId(), "dislike", new SocketResponseHandler(getActivity()) {
            @Override
            public void onFailed() {
                super.onFailed();

                Log.e("calladex/fhchat", "Handle undo dis like post failed");
                AppUtils.showToast(getContext(), getException().getMessage(), false);
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                postViewModel.deleteUserReaction(p, "dislike");
                Log.e("calladex/fhchat", "Handle undo dis like post success");
            }
        });
    }

    /**
     * The dislike is sent only after the like's removal succeeds; if the removal fails no dislike
     * is added, and if the dislike then fails the post ends with neither reaction.
     */
    private void deleteLikeAndAddDislike(Post p) {
        socketConnection.deletePostReaction(p.getId(), "like", new SocketResponseHandler(getActivity()) {
            @Override
            public void onFailed() {
                super.onFailed();
                Log.e("calladex/fhchat", "Handle undo like post failed");
                AppUtils.showToast(getContext(), getException().getMessage(), false);
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                postViewModel.deleteUserReaction(p, "like");
                sendDisLikeReaction(p);

                Log.e("calladex/fhchat", "Handle undo like post success");
            }
        });
    }

    /**
     * The server's reaction object is added to the view model; a parse failure is ignored, leaving
     * the view model without the reaction the server reported.
     */
    private void sendDisLikeReaction(Post p) {
        socketConnection.addPostReaction(p.getId(), "dislike", new SocketResponseHandler(getActivity()) {
            @Override
            public void onFailed() {
                super.onFailed();
                Log.e("calladex/fhchat", "Handle dislike post failed");
                AppUtils.showToast(getContext(), getException().getMessage(), false);
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                JSONObject resJson = getResponse();
                try {
                    PostReaction postReaction = JSONUtils.parsePostReaction(resJson.getJSONObject("reaction"));
                    postViewModel.addUserReaction(p, postReaction);
                } catch (JSONException e) {

                }
                Log.e("calladex/fhchat", "Handle dislike post success");
            }
        });

    }

    /**
     * Mirror of deleteLikeAndAddDislike: the like is sent only after the dislike's removal is
     * confirmed.
     */
    private void deleteDislikeAndAddLike(Post p) {
        socketConnection.deletePostReaction(p.getId(), "dislike", new SocketResponseHandler(getActivity()) {
            @Override
            public void onFailed() {
                super.onFailed();
                Log.e("calladex/fhchat", "Handle undo dis like post failed");
                AppUtils.showToast(getContext(), getException().getMessage(), false);
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                postViewModel.deleteUserReaction(p, "dislike");
                sendLikeReaction(p);
                Log.e("calladex/fhchat", "Handle undo dis like post success");
            }
        });
    }

    /**
     * The request uses this fragment's postId, while the view model update uses the passed post.
     */
    private void deleteLikeReaction(Post p) {
        socketConnection.deletePostReaction(postId, "like", new SocketResponseHandler(getActivity()) {
            @Override
            public void onFailed() {
                super.onFailed();
                Log.e("calladex/fhchat", "Handle undo like post failed");
                AppUtils.showToast(getContext(), getException().getMessage(), false);
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                postViewModel.deleteUserReaction(p, "like");
                Log.e("calladex/fhchat", "Handle undo like post success");
            }
        });
    }

    /**
     * Like deleteLikeReaction, the request goes out under postId and the returned reaction is
     * added to the view model for the passed post.
     */
    private void sendLikeReaction(Post p) {
        socketConnection.addPostReaction(postId, "like", new SocketResponseHandler(getActivity()) {
            @Override
            public void onFailed() {
                super.onFailed();
                Log.e("calladex/fhchat", "Handle like post failed");
                AppUtils.showToast(getContext(), getException().getMessage(), false);
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                JSONObject resJson = getResponse();
                try {
                    PostReaction postReaction = JSONUtils.parsePostReaction(resJson.getJSONObject("reaction"));
                    postViewModel.addUserReaction(p, postReaction);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.e("calladex/fhchat", "Handle like post success");
            }
        });
    }

    /**
     * Logs the tap and moves focus to the reply input.
     */
    @Override
    public void onCommentClicked(Post p) {
        Bundle bundle = new Bundle();
        bundle.putString("postId", p.getId());
        AnalyticsUtils.log("post_page_comment_click", bundle);
        Log.e("calladex/fhchat", "Handle click on comment button on post, ID: " + postId);
        txtCommentText.requestFocus();
    }

    // handling share post
    @Override
    public void onShareClicked(Post p) {
        Bundle bundle = new Bundle();
        bundle.putString("postId", p.getId());
        AnalyticsUtils.log("post_page_share_click", bundle);
        socketConnection.sharePost(postId, new SocketResponseHandler(getActivity()) {
            @Override
            public void onFailed() {
                super.onFailed();
                Log.e("calladex/fhchat", "Handle get_post_permalink failed");
                AppUtils.showToast(getContext(), getException().getMessage(), false);
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                JSONObject resJson = getResponse();
                Log.e("calladex/fhchat", "onSuccess: " +  resJson);
                try {
                    Permalink permalink = JSONUtils.parsePermalink(resJson.getJSONObject("permalink"));
                    String sharerText = JSONUtils.getStringFromJSON(resJson, "sharerText", "");

                    openShareSheet(permalink, sharerText, p);

                    p.incrementReactionCount("share");

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Kept in a field because the share handlers dismiss this sheet after launching their intents.
     */
    private void openShareSheet(Permalink permalink, String sharerText, Post p) {
        customShareSheetFragment = new CustomShareSheetFragment(this, permalink, sharerText, p);
        customShareSheetFragment.show(getChildFragmentManager(), customShareSheetFragment.getTag());
    }

    @Override
    public void onOptionsClicked(Post p) {

    }

    /**
     * Deletion is sent only after the user confirms; "no" just closes the dialog.
     */
    @Override
    public void onDeleteClicked(Post p) {
        Bundle bundle = new Bundle();
        bundle.putString("postId", p.getId());
        AnalyticsUtils.log("post_page_delete_click", bundle);
        new AlertDialog.Builder(getActivity())
                .setTitle("Confirm Post Deletion")
                .setMessage("This post will be permanently inaccessible once it is deleted. Do you really want to proceed?")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, (dialog, which) -> sendDeletePost(p))
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    /**
     * On success the screen pops itself off the back stack, since the post is gone.
     */
    private void sendDeletePost(Post p) {
        Bundle bundle = new Bundle();
        bundle.putString("postId", p.getId());
        AnalyticsUtils.log("post_page_delete_confirm", bundle);
        socketConnection.deletePost(p.getId(), new SocketResponseHandler(getActivity()) {
            @Override
            public void onFailed() {
                super.onFailed();
                Log.e("calladex/fhchat", "Handle delete post failed");
                AppUtils.showToast(getContext(), getException().getMessage(), false);
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                if(getActivity() != null) {
                    ((MainActivity) getActivity()).navController.popBackStack();
                }
                Log.e("calladex/fhchat", "Handle delete post success");
                AppUtils.showToast(getContext(), "Post deleted successfully", false);
            }
        });
    }

    // Handle post options
    @Override
    public void onEditClicked(Post p) {

    }

    /**
     * The report is sent only after confirmation; the dialog text tells the user the post stays
     * visible.
     */
    @Override
    public void onReportClicked(Post p) {


        Bundle bundle = new Bundle();
        bundle.putString("postId", p.getId());
        AnalyticsUtils.log("post_page_report_click", bundle);

        Log.e("calladex/fhchat", "Handle click on report button post, ID: " + p.getId());
        new AlertDialog.Builder(getActivity())
                .setTitle("Report Post")
                .setMessage("This post will be reported to the administrators for review.\n\nThe post will still be visible to you and other members until it is reviewed.\n\nDo you really want to proceed?")
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton(android.R.string.yes, (dialog, which) -> sendReportPost(p))
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    @Override
    public void onMediaImageClicked(Post p) {

    }

    @Override
    public void onPostLinkClicked(Post p) {

    }

    /**
     * Opens the post author's profile through the parent fragment's nav controller; unlike the
     * header avatar, no check against the current user is made here.
     */
    @Override
    public void onProfileClicked(Post p) {
        Bundle bundle = new Bundle();
        bundle.putString("postId", postId);
        AnalyticsUtils.log("post_page_user_avatar_clicked", bundle);
        Bundle args = new Bundle();
        args.putSerializable("user", p.getUser());
        if (getParentFragment() != null) {
            NavHostFragment.findNavController(getParentFragment()).navigate(R.id.action_navigation_post_to_profileFragment, args);
        }
    }

    /**
     * Opens the profile of a reply's author; the event logs both the post id and the reply id.
     */
    @Override
    public void onProfileClicked(ChatMessage chatMessage) {
        Bundle bundle = new Bundle();
        bundle.putString("postId", postId);
        bundle.putString("chatMessageId", chatMessage.getId());
        AnalyticsUtils.log("post_page_reply_user_avatar_clicked", bundle);
        Bundle args = new Bundle();
        args.putSerializable("user", chatMessage.getFromUser());
        if (getParentFragment() != null) {
            NavHostFragment.findNavController(getParentFragment()).navigate(R.id.action_navigation_post_to_profileFragment, args);
        }
    }

    /**
     * Opens a non-cancelable dialog listing the community's feed pages, with the pages the post
     * already belongs to preselected, and saves the chosen set. The dialog closes only through its
     * close button or after a save request finishes.
     */
    @Override
    public void onPostTagClicked(Post p) {
        Bundle bundle = new Bundle();
        bundle.putString("postId", p.getId());
        AnalyticsUtils.log("post_page_manage_tags_clicked", bundle);
        // Cleared before the request because the list is shared with the adapter and view model;
        // without it, reopening the dialog would append the pages again.
        selectableCommunityPageList.clear();
        List<String> cpIds = p.getCommunityPageIds();
        final androidx.appcompat.app.AlertDialog alertDialog = new MaterialAlertDialogBuilder(getActivity(), R.style.MyThemeOverlay_MaterialComponents_MaterialAlertDialog)
                .setView(R.layout.post_tag_dialog_layout)
                .setCancelable(false)
                .show();

        TextView mCloseDialogButton = alertDialog.findViewById(R.id.dialog_post_tag_close_btn);
        RecyclerView mPostTagRecyclerView = alertDialog.findViewById(R.id.dialog_post_tag_recycler_view);
        Button mSaveButton = alertDialog.findViewById(R.id.dialog_post_tag_tag_post_btn);
        TextView mLoadingTextView = alertDialog.findViewById(R.id.post_dialog_loading_container);
        TextView mNoDataTextView = alertDialog.findViewById(R.id.post_dialog_no_data_container);

        // While loading, only the loading text shows; afterwards either the list with its save
        // button or the no-data text, depending on whether the page list holds any entries.
        postViewModel.getIsLoading().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean loading) {
                if (loading) {
                    mLoadingTextView.setVisibility(View.VISIBLE);
                    mNoDataTextView.setVisibility(View.GONE);
                    mPostTagRecyclerView.setVisibility(View.GONE);
                    mSaveButton.setVisibility(View.GONE);
                } else {
                    mLoadingTextView.setVisibility(View.GONE);
                    if (postViewModel.getCommunityPages().getValue().size() > 0) {
                        mPostTagRecyclerView.setVisibility(View.VISIBLE);
                        mSaveButton.setVisibility(View.VISIBLE);

                        mNoDataTextView.setVisibility(View.GONE);

                    } else {
                        mPostTagRecyclerView.setVisibility(View.GONE);
                        mSaveButton.setVisibility(View.GONE);
                        mNoDataTextView.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        // Loading is raised through runOnUiThread so the observer just registered shows the
        // loading text before the pages arrive.
        getActivity().runOnUiThread(() -> {
            postViewModel.setIsLoading(true);
        });

        socketConnection.getCommunityPages(p.getCommunityId(), "feed", new SocketResponseHandler(getActivity()) {
            @Override
            public void onFailed() {
                super.onFailed();
                AppUtils.showToast(getContext(), "Error getting communities", false);
                postViewModel.setIsLoading(false);
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                JSONObject resJson = getResponse();
                try {

                    List<CommunityPage> communityPages = JSONUtils.parseCommunityPages(resJson.getJSONArray("communityPages"));
                    // A page is preselected when its id is among the post's community page ids:
                    // with ids A and C on the post and pages A, B and C returned, A and C start
                    // checked.
                    for (CommunityPage c : communityPages) {
                        // Mark the page as selected if the post is already tagged with it
                        if (hasCommunity(cpIds, c.getId())) {
                            Log.d("calladex/fhchat", "onSuccess: condition true" + c.getTitle());
                            selectableCommunityPageList.add(new SelectableCommunityPage(c, true));
                        } else {
                            Log.d("calladex/fhchat", "onSuccess: condition false" + c.getTitle());
                            selectableCommunityPageList.add(new SelectableCommunityPage(c, false));
                        }
                    }

                    postViewModel.setCommunityPages(selectableCommunityPageList);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                postViewModel.setIsLoading(false);
            }
        });

        // Setup post tag recycler view
        mPostTagRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter is built on the same shared list and kept in a field so the save handler can
        // read its selection.
        mPostTagRecyclerView.setAdapter(postTagMultiSelectAdapter = new PostTagMultiSelectAdapter(getContext(), this, selectableCommunityPageList, false));

        postViewModel.getCommunityPages().observe(getViewLifecycleOwner(), pages -> {
            postTagMultiSelectAdapter.setCommunityPages(pages);
        });

        mCloseDialogButton.setOnClickListener(v -> {
            alertDialog.dismiss();
        });

        // The dialog's observers are tied to the view's lifecycle and removed when it is dismissed.
        androidx.lifecycle.LifecycleOwner viewOwner = getViewLifecycleOwner();
        alertDialog.setOnDismissListener(d -> {
            postViewModel.getIsLoading().removeObservers(viewOwner);
            postViewModel.getCommunityPages().removeObservers(viewOwner);
        });


        // The selected pages' ids are collected into an array and sent for the post; on success
        // the returned post is pushed to the view model through updatePost, and either result
        // closes the dialog.
        mSaveButton.setOnClickListener(v -> {
            // trigger the function to set Community pages
            List<CommunityPage> selectedCommunityPage = postTagMultiSelectAdapter.getSelectedCommunityPage();
            String[] selectedCpIds = new String[selectedCommunityPage.size()];
            for (int i = 0; i < selectedCommunityPage.size(); i++) {
                selectedCpIds[i] = selectedCommunityPage.get(i).getId();
            }
            for (String tag : selectedCpIds) {
                Log.d("calladex/fhchat", "onPostTagClicked: " + tag);
            }
            socketConnection.setCommunityPages(p.getId(), selectedCpIds, new SocketResponseHandler(getActivity()) {
                @Override
                public void onFailed() {
                    super.onFailed();
                    AppUtils.showToast(getContext(), "Error tagging post", false);
                    Log.e("calladex/fhchat", "onFailed: setCommunityPages Failed");
                    alertDialog.dismiss();
                }

                @Override
                public void onSuccess() {
                    super.onSuccess();
                    JSONObject resJson = getResponse();
                    Log.d("calladex/fhchat", "onSuccess: " + resJson);
                    AppUtils.showToast(getContext(), "Post tagged", false);
                    try {
                        Post post = JSONUtils.parsePost(JSONUtils.getJSONObject(getResponse(), "post"));
                        postViewModel.updatePost(post);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    alertDialog.dismiss();
                }
            });
        });
    }

    @Override
    public void onDocumentClicked(Post p) {
        // From Android 10, or with permission, the file is queued with the system DownloadManager
        // into the public Downloads folder under its original file name. A notification appears
        // when it completes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // Permission is already granted, download the document

            MediaObject mediaObject = p.getMediaObject();
            String url = mediaObject.getMediaLink();
            String fileName = mediaObject.getOriginalFileName();
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setTitle(fileName);
            // allowScanningByMediaScanner lets media apps index the finished file, and
            // DownloadManager carries on with the transfer even if this screen closes.
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            DownloadManager manager = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
            manager.enqueue(request);
        } else {
            // Permission is not granted, request permission
            if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show additional information to user why permission is needed
                showPermissionRationaleDialog();
            } else {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Constants.STORAGE_PERMISSION_REQUEST_CODE);
            }
        }
    }

    @Override
    public void onVideoZoomClicked(Post p) {
        Log.d("calladex/fhchat", "onVideoZoomClicked: clicked");
    }

    /**
     * Exact string match of the page id against the post's page ids.
     */
    private boolean hasCommunity(List<String> cpIds, String id) {
        return cpIds.contains(id);
    }


    /**
     * Copies the post's plain text to the clipboard under the label "post text" and confirms with
     * a toast.
     */
    @Override
    public void onCopyTextClicked(Post p) {
        Bundle bundle = new Bundle();
        bundle.putString("postId", p.getId());
        AnalyticsUtils.log("post_page_copy_clicked", bundle);
        ClipboardManager clipboard = ContextCompat.getSystemService(getContext(), ClipboardManager.class);
        ClipData clip = ClipData.newPlainText("post text", p.getPostText());
        clipboard.setPrimaryClip(clip);
        AppUtils.showToast(getContext(), "Copied", false);
    }

    /**
     * Sends the report and, on success, shows a confirmation dialog.
     */
    private void sendReportPost(Post p) {
        Bundle bundle = new Bundle();
        bundle.putString("postId", p.getId());
        AnalyticsUtils.log("post_page_report_confirm", bundle);

        socketConnection.reportPost(p.getId(), new SocketResponseHandler(getActivity()) {
            @Override
            public void onFailed() {
                super.onFailed();
                Log.e("calladex/fhchat", "Handle report post failed");
                AppUtils.showToast(getContext(), getException().getMessage(), false);
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                Log.e("calladex/fhchat", "Handle report post success");
                new AlertDialog.Builder(getActivity())
                        .setTitle("Success")
                        .setMessage("We have forwarded your report to the administrators for review.")
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setNegativeButton(android.R.string.ok, null)
                        .show();
            }
        });
    }

    /**
     * Stops and releases the player once more when the fragment is destroyed, in case it was
     * rebuilt after the last stop.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(exoPlayer != null) {
            exoPlayer.stop();
            exoPlayer.release();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // A player released in onStop is rebuilt for the post currently shown.
        if (exoPlayer != null && post != null && post.getMediaObject() != null) {
            // Only video and audio posts rebuild a player; the post's current media type decides
            // which builder runs.
            MediaObject media = post.getMediaObject();
            if ("video".equals(media.getMediaType())) {
                showVideo(media.getMediaLink());
            } else if ("audio".equals(media.getMediaType())) {
                showAudio(media);
            }
        }
    }

    /**
     * Stops and releases the player when the screen leaves view; the reference is kept so onStart
     * can tell a player existed.
     */
    @Override
    public void onStop() {
        super.onStop();
        if(exoPlayer != null) {
            exoPlayer.stop();
            exoPlayer.release();
        }
    }


    // Download task
    private class DownloadTask extends AsyncTask<String, Integer, String> {
        /**
         * Partial wake lock held for the download, taken in onPreExecute and released in
         * onPostExecute or onCancelled.
         */
        private PowerManager.WakeLock mWakeLock;
        private String pkgName;
        private String fullPostText;
        public DownloadTask(String pkgName, String fullPostText) {
            this.pkgName = pkgName;
            this.fullPostText = fullPostText;
        }

        @Override
        protected String doInBackground(String... sUrl) {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {
                URL url = new URL(sUrl[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();
                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                }
                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();
                // download the file
                input = connection.getInputStream();
                // Each download gets a new file named after the current millisecond with an .mp4
                // suffix; files are not removed here.
                File file = new File(getContext().getExternalFilesDir(""), System.currentTimeMillis() + ".mp4");
                output = new FileOutputStream(file);
                byte data[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // allow canceling with back button
                    if (isCancelled()) {
                        input.close();
                        return null;
                    }
                    // total is a long so total * 100 cannot overflow: for a 30,000,000-byte file
                    // with 25,000,000 read, total * 100 is 2,500,000,000, above the int range, and
                    // the division gives 83. No progress is published when the length is unknown
                    // (-1).
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) // only if total length is known
                        publishProgress((int) (total * 100 / fileLength));
                    output.write(data, 0, count);
                }
                // Fetch the video uri as per the SDK
                Uri videoUri;
                // From API 24, file URIs in intents are refused, so a FileProvider content URI is
                // used; its authority string must match the provider declared for the app.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                    videoUri = FileProvider.getUriForFile(getContext(), "org.calladex.messenger2.provider", file);
                } else {
                    videoUri = Uri.fromFile(file);
                }


                // The first intent targets pkgName with the post text; if launching it throws, a
                // chooser intent carrying only the video is used instead.
                try {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    sendIntent.setType("video/mp4");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, fullPostText);
                    sendIntent.putExtra(Intent.EXTRA_STREAM, videoUri);
                    if(pkgName != null) {
                        sendIntent.setPackage(pkgName);
                    }
                    startActivity(sendIntent);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    sendIntent.setType("video/mp4");
                    sendIntent.putExtra(Intent.EXTRA_STREAM, videoUri);
                    Intent shareSheetIntent = Intent.createChooser(sendIntent, null);
                    startActivity(shareSheetIntent);
                }

            } catch (Exception e) {
                // Any exception during download or sharing returns its string, which leads to the
                // failure toast.
                e.printStackTrace();
                return e.toString();
            } finally {
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }

                if (connection != null)
                    connection.disconnect();
            }
            return null;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // take CPU lock to prevent CPU from going off if the user
            // presses the power button during download
            PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    getClass().getName());
            // The wake lock has a 10-minute timeout, so it lapses on its own if never released.
            mWakeLock.acquire(10 * 60 * 1000L /*10 minutes*/);
            mVideoDownloadProgress.show();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // if we get here, length is known, now set indeterminate to false
            mVideoDownloadProgress.setIndeterminate(false);
            mVideoDownloadProgress.setMax(100);
            mVideoDownloadProgress.setProgress(progress[0]);
        }

        @Override
        protected void onCancelled(String result) {
            // Cancellation skips onPostExecute, so the wake lock is released here; the dialog was
            // already dismissed by the cancel that triggered it.
            mWakeLock.release();
        }

        @Override
        protected void onPostExecute(String result) {
            // A null result means success; any string is shown as a generic failure toast.
            mWakeLock.release();
            mVideoDownloadProgress.dismiss();
            if (result != null)
                AppUtils.showToast(getContext(), "Video failed to download. Try again", false);
            else
                AppUtils.showToast(getContext(), "Download Completed", false);
        }
    }

    @Override
    public void onItemSelected(SelectableCommunityPage item) {

    }

    @Override
    public void onAppClicked(String pkgName, String appName, Permalink permalink, String sharerText, Post p) {
        MediaObject mediaObject = p.getMediaObject();
        boolean isValidMedia;
        // Only photo and video posts count as media; audio, document and link posts go down the
        // text path of each handler.
        if (mediaObject != null && (p.getMediaObject().getMediaType().equals("photo") || p.getMediaObject().getMediaType().equals("video"))) {
            isValidMedia = true;
        } else {
            isValidMedia = false;
        }

        switch (appName) {
            case "WhatsApp":
                if (!isValidMedia) {
                    HandleWhatsappTextPost(pkgName, p, sharerText);

                } else { // media post
                    HandleWhatsappMediaPost(pkgName, p, sharerText);
                }
                break;
            case "Telegram":
                if (!isValidMedia) { // text only post
                    HandleTgTextPost(pkgName, p, permalink, sharerText);

                } else { // media post
                    HandleTgMediaPost(pkgName, p, sharerText);
                }
                break;
            case "Twitter":
                if (!isValidMedia) {
                    handleTwitterTxtPost(pkgName, p, sharerText);

                } else {
                    handleTwitterMediaPost(pkgName, p, sharerText);
                }
                break;
            case "LinkedIn":
                if (!isValidMedia) {
                    handleLinkedInTxtPost(pkgName, p, permalink, sharerText);

                } else {
                    handleLinkedInMediaPost(pkgName, p, sharerText);
                }
                break;
            case "Facebook":
                if (!isValidMedia) {
                    handleFbTxtPost(pkgName, p, permalink, sharerText);

                } else {
                    handleFbMediaPost(pkgName, p, sharerText);
                }
                break;
            case "Instagram":
                if (!isValidMedia) {
                    handleInstaTextPost(pkgName, p, sharerText);

                } else {
                    handleInstaMediaPost(pkgName, p, sharerText);
                }
                break;
            case "Pinterest":
                // Pinterest accepts photos or posts without media; a video or other media type
                // only gets a toast.
                if(p.getMediaObject() != null) {
                    if (p.getMediaObject().getMediaType().equals("photo")) {
                        handlePinterestPost(p, permalink, sharerText);
                    } else {
                        AppUtils.showToast(getContext(), "Only image can be shared", false);
                    }
                } else {
                    handlePinterestPost(p, permalink, sharerText);
                }
                break;
            // "More" and any unrecognized app name fall through to the chooser handlers.
            case "More":
            default:
                if (!isValidMedia) {
                    handleMoreTxtPost(p, sharerText);

                } else {
                    handleMoreMediaPost(p, sharerText);
                }
        }
    }

    /**
     * A targeted text share to pkgName; if the app is missing the launch throws and the same text
     * goes through a chooser. The chooser is created before sendPostIntent is filled and wraps the
     * same Intent object, so the later action and extras still reach it.
     */
    private void HandleWhatsappTextPost(String pkgName, Post p, String sharerText) {
        Intent sendPostIntent = new Intent();
        Intent textPostIntent = new Intent();
        Intent chooser = Intent.createChooser(sendPostIntent, null);
        String fullPostText = p.getPostText() + "\n\n" + sharerText;
        try {
            textPostIntent.setAction(Intent.ACTION_SEND);
            textPostIntent.putExtra(Intent.EXTRA_TEXT, fullPostText);
            textPostIntent.setType("text/plain");
            textPostIntent.setPackage(pkgName);
            startActivity(textPostIntent);
            customShareSheetFragment.dismiss();
        } catch (Exception ex) {
            ex.printStackTrace();
            AppUtils.showToast(getContext(), "You don't have WhatsApp app. Share via other apps", true);
            sendPostIntent.setAction(Intent.ACTION_SEND);
            sendPostIntent.putExtra(Intent.EXTRA_TEXT, fullPostText);
            sendPostIntent.setType("text/plain");
            startActivity(chooser);
            customShareSheetFragment.dismiss();
        }
    }

    /**
     * Photos are fetched as a bitmap from the file URI for the media id, saved to a local URI on a
     * worker thread and sent with the post text; videos go through DownloadTask and the sheet
     * closes at once while the download continues. Other media types show a toast and, when there
     * is text, a plain text chooser.
     */
    private void HandleWhatsappMediaPost(String pkgName, Post p, String sharerText) {
        Intent sendPostIntent = new Intent();
        Intent shareSheetPostIntent = new Intent();
        Intent chooser = Intent.createChooser(sendPostIntent, null);
        String fullPostText = p.getPostText() + "\n\n" + sharerText;
        if (p.getMediaObject().getMediaType().equals("photo")) {
            mImageDownloadProgress.setIndeterminate(true);
            mImageDownloadProgress.show();
            String mediaUrl = AppUtils.getFileUri(p.getMediaObject().getId());

            Glide.with(this).asBitmap().load(mediaUrl).into(new CustomTarget<Bitmap>() {
                @Override
                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            // The bitmap is written to a shareable local URI off the main thread,
                            // and the progress dialog is dismissed once it is saved.
                            Uri imageUri = AppUtils.getLocalBitmapUri(resource, getContext());
                            mImageDownloadProgress.dismiss();
                            try {
                                shareSheetPostIntent.setAction(Intent.ACTION_SEND);
                                shareSheetPostIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                shareSheetPostIntent.setType("image/*");
                                shareSheetPostIntent.putExtra(Intent.EXTRA_TEXT, fullPostText);
                                shareSheetPostIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                                shareSheetPostIntent.setPackage(pkgName);
                                startActivity(shareSheetPostIntent);
                                customShareSheetFragment.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                                getActivity().runOnUiThread(() -> {
                                    AppUtils.showToast(getContext(), "You don't have WhatsApp app. Share via other apps", true);
                                });
                                sendPostIntent.setAction(Intent.ACTION_SEND);
                                sendPostIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                sendPostIntent.setType("image/*");
                                sendPostIntent.putExtra(Intent.EXTRA_TEXT, fullPostText);
                                sendPostIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                                startActivity(chooser);
                                customShareSheetFragment.dismiss();
                            }
                        }
                    }.start();
                }

                @Override
                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                    super.onLoadFailed(errorDrawable);
                    mImageDownloadProgress.dismiss();
                    AppUtils.showToast(getContext(), "Image failed to download. Try again", false);
                }

                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {

                }
            });
        } else if (p.getMediaObject().getMediaType().equals("video")) {
            downloadTask = new DownloadTask(pkgName, fullPostText);
            downloadTask.execute(p.getMediaObject().getMediaLink());
            customShareSheetFragment.dismiss();

        } else { // show invalid file type and share text
            AppUtils.showToast(getContext(), "Invalid file type. Share text, image or video posts", true);
            if (!p.getPostText().isEmpty()) {
                sendPostIntent.setAction(Intent.ACTION_SEND);
                sendPostIntent.setType("text/plain");
                sendPostIntent.putExtra(Intent.EXTRA_TEXT, fullPostText);
                startActivity(chooser);
            }
        }
    }

    /**
     * Same targeted attempt as the text share above; the fallback opens a web share page with the
     * permalink short code as the url and the URL-encoded post text, in which spaces become plus
     * signs.
     */
    private void HandleTgTextPost(String pkgName, Post p, Permalink permalink, String sharerText) {
        Intent textPostIntent = new Intent();
        String fullPostText = p.getPostText() + "\n\n" + sharerText;
        try {
            textPostIntent.setAction(Intent.ACTION_SEND);
            textPostIntent.putExtra(Intent.EXTRA_TEXT, fullPostText);
            textPostIntent.setType("text/plain");
            textPostIntent.setPackage(pkgName);
            startActivity(textPostIntent);
            customShareSheetFragment.dismiss();
        } catch (Exception ex) {
            ex.printStackTrace();
            try {
                String encodedPostText = URLEncoder.encode(fullPostText, "UTF-8");
                String telegramUrl = "https://telegram.me/share/url?url=<url>&text=<postTxt>".replaceAll("<url>", permalink.getShortCode()).replaceAll("<postTxt>", encodedPostText);

                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(telegramUrl));
                startActivity(i);
                customShareSheetFragment.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
                AppUtils.showToast(getContext(), "Something went wrong", false);
            }
        }
    }

    /**
     * Same flow as the photo and video share above, with its own missing-app message.
     */
    private void HandleTgMediaPost(String pkgName, Post p, String sharerText) {
        Intent sendPostIntent = new Intent();
        Intent shareSheetPostIntent = new Intent();
        Intent chooser = Intent.createChooser(sendPostIntent, null);
        String fullPostText = p.getPostText() + "\n\n" + sharerText;
        if (p.getMediaObject().getMediaType().equals("photo")) {
            mImageDownloadProgress.setIndeterminate(true);
            mImageDownloadProgress.show();
            String mediaUrl = AppUtils.getFileUri(p.getMediaObject().getId());

            Glide.with(this).asBitmap().load(mediaUrl).into(new CustomTarget<Bitmap>() {
                @Override
                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            Uri imageUri = AppUtils.getLocalBitmapUri(resource, getContext());
                            mImageDownloadProgress.dismiss();
                            try {
                                shareSheetPostIntent.setAction(Intent.ACTION_SEND);
                                shareSheetPostIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                shareSheetPostIntent.setType("image/*");
                                shareSheetPostIntent.putExtra(Intent.EXTRA_TEXT, fullPostText);
                                shareSheetPostIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                                shareSheetPostIntent.setPackage(pkgName);
                                startActivity(shareSheetPostIntent);
                                customShareSheetFragment.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                                getActivity().runOnUiThread(() -> {
                                    AppUtils.showToast(getContext(), "You don't have Telegram app. Share via other apps", true);
                                });
                                sendPostIntent.setAction(Intent.ACTION_SEND);
                                sendPostIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                sendPostIntent.setType("image/*");
                                sendPostIntent.putExtra(Intent.EXTRA_TEXT, fullPostText);
                                sendPostIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                                startActivity(chooser);
                                customShareSheetFragment.dismiss();
                            }
                        }
                    }.start();
                }

                @Override
                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                    super.onLoadFailed(errorDrawable);
                    mImageDownloadProgress.dismiss();
                    AppUtils.showToast(getContext(), "Image failed to download. Try again", false);
                }

                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {

                }
            });
        } else if (p.getMediaObject().getMediaType().equals("video")) {
            downloadTask = new DownloadTask(pkgName, fullPostText);
            downloadTask.execute(p.getMediaObject().getMediaLink());
            customShareSheetFragment.dismiss();
        } else { // show invalid file type and share text
            AppUtils.showToast(getContext(), "Invalid file type. Share text, image or video posts", true);
            if (!p.getPostText().isEmpty()) {
                sendPostIntent.setAction(Intent.ACTION_SEND);
                sendPostIntent.setType("text/plain");
                sendPostIntent.putExtra(Intent.EXTRA_TEXT, fullPostText);
                startActivity(chooser);
            }
        }
    }

    /**
     * The text is trimmed to a limit read from remote config. With a limit of 280 and a
     * 40-character sharer text the budget is 237: a 300-character post keeps 237 characters plus
     * "...", a blank line and the sharer text, 282 in all, while a 100-character post is sent
     * whole. A text of exactly the budget length also gets the ellipsis.
     */
    private void handleTwitterTxtPost(String pkgName, Post p, String sharerText) {
        Intent textPostIntent = new Intent();
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        String fullPostText = p.getPostText().length() >= Integer.parseInt(remoteConfig.getString("twitterTxtLimitNew")) - sharerText.length() - 3 ? p.getPostText().substring(0, Integer.parseInt(remoteConfig.getString("twitterTxtLimitNew")) - sharerText.length() - 3) + "..." + "\n\n" + sharerText : p.getPostText() + "\n\n" + sharerText;
        try {
            textPostIntent.setAction(Intent.ACTION_SEND);
            textPostIntent.putExtra(Intent.EXTRA_TEXT, fullPostText);
            textPostIntent.setType("text/plain");
            textPostIntent.setPackage(pkgName);
            startActivity(textPostIntent);
            customShareSheetFragment.dismiss();
        } catch (Exception ex) {
            ex.printStackTrace();
            try {
                // The web fallback puts the whole encoded text, sharer text included, in the url
                // parameter.
                String encodedPostText = URLEncoder.encode(fullPostText, "UTF-8");
                String twitterTextApiUrl = "https://twitter.com/intent/tweet?url=" + encodedPostText;

                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(twitterTextApiUrl));
                startActivity(i);
                customShareSheetFragment.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * The trimmed caption goes to the targeted app and to the video download, while the chooser
     * fallback gets the full untrimmed text.
     */
    private void handleTwitterMediaPost(String pkgName, Post p, String sharerText) {
        Intent sendPostIntent = new Intent();
        Intent shareSheetPostIntent = new Intent();
        Intent chooser = Intent.createChooser(sendPostIntent, null);
        String fullPostText = p.getPostText() + "\n\n" + sharerText;
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        String caption = p.getPostText().length() >= Integer.parseInt(remoteConfig.getString("twitterTxtLimitNew")) - sharerText.length() - 3 ? p.getPostText().substring(0, Integer.parseInt(remoteConfig.getString("twitterTxtLimitNew")) - sharerText.length() - 3) + "..." + "\n\n" + sharerText : p.getPostText() + "\n\n" + sharerText;
        if (p.getMediaObject().getMediaType().equals("photo")) {
            mImageDownloadProgress.setIndeterminate(true);
            mImageDownloadProgress.show();
            String mediaUrl = AppUtils.getFileUri(p.getMediaObject().getId());

            Glide.with(this).asBitmap().load(mediaUrl).into(new CustomTarget<Bitmap>() {
                @Override
                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            Uri imageUri = AppUtils.getLocalBitmapUri(resource, getContext());
                            mImageDownloadProgress.dismiss();
                            try {
                                shareSheetPostIntent.setAction(Intent.ACTION_SEND);
                                shareSheetPostIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                shareSheetPostIntent.setType("image/*");
                                shareSheetPostIntent.putExtra(Intent.EXTRA_TEXT, caption);
                                shareSheetPostIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                                shareSheetPostIntent.setPackage(pkgName);
                                startActivity(shareSheetPostIntent);
                                customShareSheetFragment.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                                getActivity().runOnUiThread(() -> {
                                    AppUtils.showToast(getContext(), "You don't have Twitter app. Share via other apps", true);
                                });
                                sendPostIntent.setAction(Intent.ACTION_SEND);
                                sendPostIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                sendPostIntent.setType("image/*");
                                sendPostIntent.putExtra(Intent.EXTRA_TEXT, fullPostText);
                                sendPostIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                                startActivity(chooser);
                                customShareSheetFragment.dismiss();
                            }
                        }
                    }.start();
                }

                @Override
                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                    super.onLoadFailed(errorDrawable);
                    mImageDownloadProgress.dismiss();
                    AppUtils.showToast(getContext(), "Image failed to download. Try again", false);
                }

                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {

                }
            });
        } else if (p.getMediaObject().getMediaType().equals("video")) {
            downloadTask = new DownloadTask(pkgName, caption);
            downloadTask.execute(p.getMediaObject().getMediaLink());
            customShareSheetFragment.dismiss();
        } else { // show invalid file type and share text
            AppUtils.showToast(getContext(), "Invalid file type. Share text, image or video posts", true);
            if (!p.getPostText().isEmpty()) {
                sendPostIntent.setAction(Intent.ACTION_SEND);
                sendPostIntent.setType("text/plain");
                sendPostIntent.putExtra(Intent.EXTRA_TEXT, fullPostText);
                startActivity(chooser);
            }
        }
    }

    /**
     * Trimmed like the short-text share above but with the "linkedInTxtLimitNew" limit. The
     * fallback copies the text to the clipboard and opens a web share page carrying only the
     * permalink link, since the text is not part of that address.
     */
    private void handleLinkedInTxtPost(String pkgName, Post p, Permalink permalink, String sharerText) {
        Intent textPostIntent = new Intent();
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        String fullPostText = p.getPostText().length() >= Integer.parseInt(remoteConfig.getString("linkedInTxtLimitNew"))- sharerText.length() - 3 ? p.getPostText().substring(0, Integer.parseInt(remoteConfig.getString("linkedInTxtLimitNew")) - sharerText.length() - 3) + "..." + "\n\n" + sharerText : p.getPostText() + "\n\n" + sharerText;
        try {
            textPostIntent.setAction(Intent.ACTION_SEND);
            textPostIntent.putExtra(Intent.EXTRA_TEXT, fullPostText);
            textPostIntent.setType("text/plain");
            textPostIntent.setPackage(pkgName);
            startActivity(textPostIntent);
            customShareSheetFragment.dismiss();
        } catch (Exception ex) {
            ex.printStackTrace();
            try {
                AppUtils.saveToClipboard(getContext(), "Post text", fullPostText);
                AppUtils.showToast(getContext(), "Post copied to clipboard",  true);
                String linkedInText = "https://www.linkedin.com/sharing/share-offsite/?url=" + permalink.getLink();
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(linkedInText));
                startActivity(i);
                customShareSheetFragment.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * The trimmed caption is copied to the clipboard on the UI thread before the targeted send,
     * and the chooser fallback gets the full text. For videos the caption is copied while the
     * download runs.
     */
    private void handleLinkedInMediaPost(String pkgName, Post p, String sharerText) {
        Intent sendPostIntent = new Intent();
        Intent shareSheetPostIntent = new Intent();
        Intent chooser = Intent.createChooser(sendPostIntent, null);
        String fullPostText = p.getPostText() + "\n\n" + sharerText;
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        String caption = p.getPostText().length() >= Integer.parseInt(remoteConfig.getString("linkedInTxtLimitNew")) - sharerText.length() - 3 ? p.getPostText().substring(0, Integer.parseInt(remoteConfig.getString("linkedInTxtLimitNew")) - sharerText.length() - 3) + "..." + "\n\n" + sharerText : p.getPostText() + "\n\n" + sharerText;

        if (p.getMediaObject().getMediaType().equals("photo")) {
            mImageDownloadProgress.setIndeterminate(true);
            mImageDownloadProgress.show();
            String mediaUrl = AppUtils.getFileUri(p.getMediaObject().getId());

            Glide.with(this).asBitmap().load(mediaUrl).into(new CustomTarget<Bitmap>() {
                @Override
                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            Uri imageUri = AppUtils.getLocalBitmapUri(resource, getContext());
                            mImageDownloadProgress.dismiss();
                            try {
                                getActivity().runOnUiThread(() -> {
                                    AppUtils.saveToClipboard(getContext(), "Post text", caption);
                                    AppUtils.showToast(getContext(), "Post copied to clipboard",  true);
                                });
                                shareSheetPostIntent.setAction(Intent.ACTION_SEND);
                                shareSheetPostIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                shareSheetPostIntent.setType("image/*");
                                shareSheetPostIntent.putExtra(Intent.EXTRA_TEXT, caption);
                                shareSheetPostIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                                shareSheetPostIntent.setPackage(pkgName);
                                startActivity(shareSheetPostIntent);
                                customShareSheetFragment.dismiss();
                            } catch (Exception e) {
                                getActivity().runOnUiThread(() -> {
                                    AppUtils.showToast(getContext(), "You don't have Linkedin app. Share via other apps", true);
                                });
                                e.printStackTrace();
                                sendPostIntent.setAction(Intent.ACTION_SEND);
                                sendPostIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                sendPostIntent.setType("image/*");
                                sendPostIntent.putExtra(Intent.EXTRA_TEXT, fullPostText);
                                sendPostIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                                startActivity(chooser);
                                customShareSheetFragment.dismiss();
                            }
                        }
                    }.start();
                }

                @Override
                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                    super.onLoadFailed(errorDrawable);
                    mImageDownloadProgress.dismiss();
                    AppUtils.showToast(getContext(), "Image failed to download. Try again", false);
                }

                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {

                }
            });
        } else if (p.getMediaObject().getMediaType().equals("video")) {
            downloadTask = new DownloadTask(pkgName, caption);
            downloadTask.execute(p.getMediaObject().getMediaLink());
            AppUtils.saveToClipboard(getContext(), "Post text", caption);
            AppUtils.showToast(getContext(), "Post copied to clipboard",  true);
            customShareSheetFragment.dismiss();
        } else { // show invalid file type and share text
            AppUtils.showToast(getContext(), "Invalid file type. Share text, image or video posts", true);
            if (!p.getPostText().isEmpty()) {
                sendPostIntent.setAction(Intent.ACTION_SEND);
                sendPostIntent.setType("text/plain");
                sendPostIntent.putExtra(Intent.EXTRA_TEXT, fullPostText);
                startActivity(chooser);
            }
        }
    }

    /**
     * The post text goes to the clipboard and the intent carries only the sharer text. The web
     * fallback fills three placeholders: the permalink link, the URL-encoded post text and the
     * post id.
     */
    private void handleFbTxtPost(String pkgName, Post p, Permalink permalink, String sharerText) {
        Intent textPostIntent = new Intent();
        try {
            AppUtils.saveToClipboard(getContext(), "Post text", p.getPostText());
            AppUtils.showToast(getContext(), "Post copied to clipboard",  true);
            textPostIntent.setAction(Intent.ACTION_SEND);
            textPostIntent.putExtra(Intent.EXTRA_TEXT, sharerText);
            textPostIntent.setType("text/plain");
            textPostIntent.setPackage(pkgName);
            startActivity(textPostIntent);
            customShareSheetFragment.dismiss();
        } catch (Exception ex) {
            ex.printStackTrace();
            try {
                String postTxt = URLEncoder.encode(p.getPostText(), "UTF-8");
                String fbTextApiUrl = "https://www.facebook.com/dialog/share?href=<url>&app_id=YOUR_FACEBOOK_APP_ID&quote=<postTxt>&redirect_uri=https://app.example/posts/<postId>".replaceAll("<url>", permalink.getLink()).replaceAll("<postTxt>", postTxt).replaceAll("<postId>", p.getId());
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(fbTextApiUrl));
                startActivity(i);
                customShareSheetFragment.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * The intent text is only the sharer text while the full text goes to the clipboard; the video
     * download likewise carries only the sharer text.
     */
    private void handleFbMediaPost(String pkgName, Post p, String sharerText) {
        Intent sendPostIntent = new Intent();
        Intent shareSheetPostIntent = new Intent();
        Intent chooser = Intent.createChooser(sendPostIntent, null);
        String fullPostText = p.getPostText() + "\n\n" + sharerText;
        if (p.getMediaObject().getMediaType().equals("photo")) {
            mImageDownloadProgress.setIndeterminate(true);
            mImageDownloadProgress.show();
            String mediaUrl = AppUtils.getFileUri(p.getMediaObject().getId());

            Glide.with(this).asBitmap().load(mediaUrl).into(new CustomTarget<Bitmap>() {
                @Override
                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            Uri imageUri = AppUtils.getLocalBitmapUri(resource, getContext());
                            mImageDownloadProgress.dismiss();
                            try {
                                getActivity().runOnUiThread(() -> {
                                    AppUtils.saveToClipboard(getContext(), "Post text", fullPostText);
                                    AppUtils.showToast(getContext(), "Post copied to clipboard",  false);
                                });
                                shareSheetPostIntent.setAction(Intent.ACTION_SEND);
                                shareSheetPostIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                shareSheetPostIntent.setType("image/*");
                                shareSheetPostIntent.putExtra(Intent.EXTRA_TEXT, sharerText);
                                shareSheetPostIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                                shareSheetPostIntent.setPackage(pkgName);
                                startActivity(shareSheetPostIntent);
                                customShareSheetFragment.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                                getActivity().runOnUiThread(() -> {
                                    AppUtils.showToast(getContext(), "You don't have Facebook app. Share via other apps", true);
                                });
                                sendPostIntent.setAction(Intent.ACTION_SEND);
                                sendPostIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                sendPostIntent.setType("image/*");
                                sendPostIntent.putExtra(Intent.EXTRA_TEXT, fullPostText);
                                sendPostIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                                startActivity(chooser);
                                customShareSheetFragment.dismiss();
                            }
                        }
                    }.start();
                }

                @Override
                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                    super.onLoadFailed(errorDrawable);
                    mImageDownloadProgress.dismiss();
                    AppUtils.showToast(getContext(), "Image failed to download. Try again", false);
                }

                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {

                }
            });
        } else if (p.getMediaObject().getMediaType().equals("video")) {
            downloadTask = new DownloadTask(pkgName, sharerText);
            downloadTask.execute(p.getMediaObject().getMediaLink());
            AppUtils.saveToClipboard(getContext(), "Post text", fullPostText);
            AppUtils.showToast(getContext(), "Post copied to clipboard",  true);
            customShareSheetFragment.dismiss();
        } else { // show invalid file type and share text
            AppUtils.showToast(getContext(), "Invalid file type. Share text, image or video posts", true);
            if (!p.getPostText().isEmpty()) {
                sendPostIntent.setAction(Intent.ACTION_SEND);
                sendPostIntent.setType("text/plain");
                sendPostIntent.putExtra(Intent.EXTRA_TEXT, fullPostText);
                startActivity(chooser);
            }
        }
    }


    private void handleInstaTextPost(String pkgName, Post p, String sharerText) {
        Intent sendPostIntent = new Intent();
        Intent shareSheetPostIntent = new Intent();
        Intent chooser = Intent.createChooser(sendPostIntent, null);
        String fullPostText = p.getPostText() + "\n\n" + sharerText;
        String mediaUrl = Constants.POST_SHARE_IMAGE_URI.replaceAll("<postId>", p.getId());
        mImageDownloadProgress.setIndeterminate(true);
        mImageDownloadProgress.show();
        Glide.with(this).asBitmap().load(mediaUrl).into(new CustomTarget<Bitmap>() {
            @Override
            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        Uri imageUri = AppUtils.getLocalBitmapUri(resource, getContext());
                        mImageDownloadProgress.dismiss();
                        try {
                            getActivity().runOnUiThread(() -> {
                                String instaText = fullPostText + " @calladex";
                                AppUtils.saveToClipboard(getContext(), "Share", instaText);
                                AppUtils.showToast(getContext(), "Post copied to clipboard",  true);
                            });
                            shareSheetPostIntent.setAction(Intent.ACTION_SEND);
                            shareSheetPostIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            shareSheetPostIntent.setType("image/*");
                            shareSheetPostIntent.putExtra(Intent.EXTRA_TITLE, sharerText);
                            shareSheetPostIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                            shareSheetPostIntent.setPackage(pkgName);
                            startActivity(shareSheetPostIntent);
                            customShareSheetFragment.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                            getActivity().runOnUiThread(() -> {
                                AppUtils.showToast(getContext(), "You don't have Instagram app. Share via other apps", true);
                            });
                            sendPostIntent.setAction(Intent.ACTION_SEND);
                            sendPostIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            sendPostIntent.setType("image/*");
                            sendPostIntent.putExtra(Intent.EXTRA_TEXT, fullPostText);
                            sendPostIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                            startActivity(chooser);
                            customShareSheetFragment.dismiss();
                        }
                    }
                }.start();
            }

            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                super.onLoadFailed(errorDrawable);
                mImageDownloadProgress.dismiss();
                AppUtils.showToast(getContext(), "Image failed to download. Try again", false);
            }

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {

            }
        });
    }

    private void handleInstaMediaPost(String pkgName, Post p, String sharerText) {
        Intent sendPostIntent = new Intent();
        Intent shareSheetPostIntent = new Intent();
        Intent chooser = Intent.createChooser(sendPostIntent, null);
        String fullPostText = p.getPostText() + "\n\n" + sharerText;
        if (p.getMediaObject().getMediaType().equals("photo")) {
            mImageDownloadProgress.setIndeterminate(true);
            mImageDownloadProgress.show();
            String mediaUrl = AppUtils.getFileUri(p.getMediaObject().getId());

            Glide.with(this).asBitmap().load(mediaUrl).into(new CustomTarget<Bitmap>() {
                @Override
                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            Uri imageUri = AppUtils.getLocalBitmapUri(resource, getContext());
                            mImageDownloadProgress.dismiss();
                            try {
                                getActivity().runOnUiThread(() -> {
                                    String instaText = fullPostText + " @calladex";
                                    AppUtils.saveToClipboard(getContext(), "Share", instaText);
                                    AppUtils.showToast(getContext(), "Post copied to clipboard",  true);
                                });
                                shareSheetPostIntent.setAction(Intent.ACTION_SEND);
                                shareSheetPostIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                shareSheetPostIntent.setType("image/*");
                                shareSheetPostIntent.putExtra(Intent.EXTRA_TITLE, sharerText);
                                shareSheetPostIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                                shareSheetPostIntent.setPackage(pkgName);
                                startActivity(shareSheetPostIntent);
                                customShareSheetFragment.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                                getActivity().runOnUiThread(() -> {
                                    AppUtils.showToast(getContext(), "You don't have Instagram app. Share via other apps", true);
                                });
                                sendPostIntent.setAction(Intent.ACTION_SEND);
                                sendPostIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                sendPostIntent.setType("image/*");
                                sendPostIntent.putExtra(Intent.EXTRA_TEXT, fullPostText);
                                sendPostIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                                startActivity(chooser);
                                customShareSheetFragment.dismiss();
                            }
                        }
                    }.start();
                }

                @Override
                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                    super.onLoadFailed(errorDrawable);
                    mImageDownloadProgress.dismiss();
                    AppUtils.showToast(getContext(), "Image failed to download. Try again", false);
                }

                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {

                }
            });
        } else if (p.getMediaObject().getMediaType().equals("video")) {
            downloadTask = new DownloadTask(pkgName, fullPostText);
            downloadTask.execute(p.getMediaObject().getMediaLink());
            String instaText = fullPostText + " @calladex";
            AppUtils.saveToClipboard(getContext(), "Post text", instaText);
            AppUtils.showToast(getContext(), "Post copied to clipboard",  true);
            customShareSheetFragment.dismiss();
        } else { // show invalid file type and share text
            AppUtils.showToast(getContext(), "Invalid file type. Share text, image or video posts", true);
            if (!p.getPostText().isEmpty()) {
                sendPostIntent.setAction(Intent.ACTION_SEND);
                sendPostIntent.setType("text/plain");
                sendPostIntent.putExtra(Intent.EXTRA_TEXT, fullPostText);
                startActivity(chooser);
            }
        }
    }

    /**
     * Opens a web pin page with the URL-encoded permalink, a description of the author's name, a
     * colon, the post text and the sharer text, and an image URL: the post's media file, or the
     * rendered post image when there is no media.
     */
    private void handlePinterestPost(Post p, Permalink permalink, String sharerText) {
        String postTxt = p.getUser().getDisplayName() + " : " + p.getPostText() + "\n\n" + sharerText;
        String imageUri = p.getMediaObject() != null ? AppUtils.getFileUri(p.getMediaObject().getId()) : Constants.POST_SHARE_IMAGE_URI.replaceAll("<postId>", p.getId());

        try {
            String pinterestUrl = "https://in.pinterest.com/pin/create/button/?url=<permalink>&description=<postTxt>&media=<imageUrl>".replaceAll("<permalink>", URLEncoder.encode(permalink.getLink(), "UTF-8")).replaceAll("<postTxt>", URLEncoder.encode(postTxt, "UTF-8")).replaceAll("<imageUrl>", URLEncoder.encode(imageUri, "UTF-8"));
            Log.d("calladex/fhchat", "onResourceReady: URL " + pinterestUrl);
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(pinterestUrl));
            startActivity(i);
            customShareSheetFragment.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the full text straight to the system chooser, with no targeted attempt.
     */
    private void handleMoreTxtPost(Post p, String sharerText) {
        Intent textPostIntent = new Intent();
        Intent chooser = Intent.createChooser(textPostIntent, null);
        String fullPostText = p.getPostText() + "\n\n" + sharerText;
        textPostIntent.setAction(Intent.ACTION_SEND);
        textPostIntent.putExtra(Intent.EXTRA_TEXT, fullPostText);
        textPostIntent.setType("text/plain");
        startActivity(chooser);
        customShareSheetFragment.dismiss();
    }


    /**
     * No targeted attempt: photos go to the chooser with text and image, and videos use
     * DownloadTask with a null package, so its send intent is not tied to one app.
     */
    private void handleMoreMediaPost(Post p, String sharerText) {
        Intent sendPostIntent = new Intent();
        Intent chooser = Intent.createChooser(sendPostIntent, null);
        String fullPostText = p.getPostText() + "\n\n" + sharerText;

        if (p.getMediaObject().getMediaType().equals("photo")) {
            mImageDownloadProgress.setIndeterminate(true);
            mImageDownloadProgress.show();
            String mediaUrl = AppUtils.getFileUri(p.getMediaObject().getId());

            Glide.with(this).asBitmap().load(mediaUrl).into(new CustomTarget<Bitmap>() {
                @Override
                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            Uri imageUri = AppUtils.getLocalBitmapUri(resource, getContext());
                            mImageDownloadProgress.dismiss();
                            sendPostIntent.setAction(Intent.ACTION_SEND);
                            sendPostIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            sendPostIntent.setType("image/*");
                            sendPostIntent.putExtra(Intent.EXTRA_TEXT, fullPostText);
                            sendPostIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                            startActivity(chooser);
                            customShareSheetFragment.dismiss();
                        }
                    }.start();
                }

                @Override
                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                    super.onLoadFailed(errorDrawable);
                    mImageDownloadProgress.dismiss();
                    AppUtils.showToast(getContext(), "Image failed to download. Try again", false);
                }

                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {

                }
            });
        } else if (p.getMediaObject().getMediaType().equals("video")) {
            downloadTask = new DownloadTask(null, fullPostText);
            downloadTask.execute(p.getMediaObject().getMediaLink());
            customShareSheetFragment.dismiss();
        } else { // show invalid file type and share text
            AppUtils.showToast(getContext(), "Invalid file type. Share text, image or video posts", true);
            if (!p.getPostText().isEmpty()) {
                sendPostIntent.setAction(Intent.ACTION_SEND);
                sendPostIntent.setType("text/plain");
                sendPostIntent.putExtra(Intent.EXTRA_TEXT, fullPostText);
                startActivity(chooser);
            }
        }
    }

    /**
     * Opens the create-post screen prefilled with the post text and the sharer text separated by a
     * single newline.
     */
    @Override
    public void onShareToPostClicked(Post p, String sharerText) {
        Bundle bundle = new Bundle();
        bundle.putString("text", p.getPostText() + "\n" + sharerText);
        NavHostFragment.findNavController(getParentFragment()).navigate(R.id.action_navigation_post_to_navigation_create_post, bundle);

    }

    /**
     * Opens the chat picker with the same prefilled text and showHeader set to false.
     */
    @Override
    public void onShareToChatsClicked(Post p, String sharerText) {
        Bundle bundle = new Bundle();
        bundle.putString("text", p.getPostText() + "\n" + sharerText);
        bundle.putBoolean("showHeader", false);
        NavHostFragment.findNavController(getParentFragment()).navigate(R.id.action_navigation_post_to_navigation_intent, bundle);
    }

    /**
     * Closing the sheet without choosing an app only dismisses it.
     */
    @Override
    public void onShareSheetCancel() {
        customShareSheetFragment.dismiss();
    }
}
