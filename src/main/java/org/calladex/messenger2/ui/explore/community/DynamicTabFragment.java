/*
 * Shows one community page's feed of posts in a paged list and handles the actions a user can take
 * on a post there. Posts are requested over the shared SocketConnection in pages of 20 and stored
 * in a DynamicViewModel scoped to the parent fragment, whose LiveData the list adapter and the
 * loading views observe. Scrolling near the end asks for the next page, while attach, resume and
 * pull-to-refresh go back to page 1 and replace the list. Post actions send socket requests and
 * change the view model only when the server answers with success. Sharing routes a post to a
 * chosen app through intents, after fetching images with Glide or downloading videos in a
 * background task.
 */
package org.calladex.messenger2.ui.explore.community;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.PowerManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import im.ene.toro.widget.Container;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.Vector;

import org.calladex.messenger2.MyApplication;
import org.calladex.messenger2.R;
import org.calladex.messenger2.config.Constants;
import org.calladex.messenger2.models.CommunityPage;
import org.calladex.messenger2.models.MediaObject;
import org.calladex.messenger2.models.Permalink;
import org.calladex.messenger2.models.Post;
import org.calladex.messenger2.models.PostReaction;
import org.calladex.messenger2.models.SelectableCommunityPage;
import org.calladex.messenger2.net.SocketConnection;
import org.calladex.messenger2.net.SocketResponseHandler;
import org.calladex.messenger2.ui.CustomShareSheetFragment;
import org.calladex.messenger2.ui.MultiSelectViewHolder;
import org.calladex.messenger2.ui.OnShareSheetClickListener;
import org.calladex.messenger2.ui.PostTagMultiSelectAdapter;
import org.calladex.messenger2.ui.explore.OnPostClickListener;
import org.calladex.messenger2.ui.explore.community.posts.PostsFeedAdapter;
import org.calladex.messenger2.ui.post.PostOptionsBottomSheetDialogFragment;
import org.calladex.messenger2.utils.AnalyticsUtils;
import org.calladex.messenger2.utils.AppUtils;
import org.calladex.messenger2.utils.AudioStatus;
import org.calladex.messenger2.utils.JSONUtils;
import org.calladex.messenger2.utils.MediaPlayerUtils;
import org.calladex.messenger2.utils.RVLoadMoreListener;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides showing the feed, the fragment is the listener for post rows and the options sheet, for
 * rows in the tag dialog, for audio playback progress and for the share sheet, so the callbacks
 * from those parts come back here and act on the shared view model or start intents.
 */
public class DynamicTabFragment extends Fragment implements OnPostClickListener, MultiSelectViewHolder.OnItemSelectedListener, MediaPlayerUtils.Listener, OnShareSheetClickListener {

    private static final String TAG = "sampleco/chat";

    private View root;
    /**
     * A toro Container used as the RecyclerView: the code sets its layout manager, scroll listener
     * and adapter, and looks up audio rows in it by adapter position.
     */
    private Container recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Process-wide socket client from SocketConnection.getInstance(), taken in onAttach; every
     * server request in this class goes through it with a SocketResponseHandler callback.
     */
    private SocketConnection socketConnection;
    private PostsFeedAdapter mAdapter;
    /**
     * Taken from the parent fragment's ViewModelProvider, so sibling tabs under the same parent
     * get the same instance. It holds the posts, user reactions, audio statuses, loading flags and
     * tag-dialog pages that the observers in onCreateView and onPostTagClicked render.
     */
    private DynamicViewModel dynamicViewModel;
    private String communityPageId;
    /**
     * Handed to the adapter when it is created and read by position in onItemViewed,
     * onAudioComplete and onAudioUpdate; feed responses are stored through dynamicViewModel
     * instead.
     */
    private Vector<Post> postsList = new Vector<>();
    /**
     * Saved layout-manager state; when non-null it is pushed back into the list's layout manager
     * in onResume and after audio playback completes.
     */
    private Parcelable state;
    /**
     * currentPage is 1-based. It moves up by one per scroll load and returns to 1 on attach, on
     * resume and on refresh.
     */
    private int currentPage = 1;
    /**
     * True from loadMoreItems until that page's response or failure arrives; it is returned to the
     * scroll listener from isLoading() while a next-page request is pending.
     */
    private boolean isScrollLoading = false;
    /**
     * Set once a page comes back with zero posts and returned to the scroll listener from
     * isLastPage(); refresh and resume clear it so paging can start again from page 1.
     */
    private boolean isLastPage = false;
    private Timer viewPostTimer = null;
    /**
     * isCalled stays false until the first getFeed call; after that, every onResume fetches page 1
     * again.
     */
    private boolean isCalled = false;
    /**
     * Rows for the tag dialog. onPostTagClicked clears it, fills it from the server's page list
     * with the post's current tags preselected, and hands the same list object to both the view
     * model and the dialog adapter.
     */
    private List<SelectableCommunityPage> selectableCommunityPageList = new ArrayList<>();
    /**
     * Post id to playback status, replaced by the audio-status observers whenever the view model
     * publishes a new map. onAudioUpdate looks statuses up here by the ids in postsList, and
     * onAudioComplete clears it before asking for a rebuild.
     */
    public HashMap<String, AudioStatus> audioStatusList;
    /**
     * The share sheet most recently opened by openShareSheet. The share handlers dismiss it after
     * they hand the post to another app, and onShareSheetCancel dismisses it directly.
     */
    private CustomShareSheetFragment customShareSheetFragment;
    /**
     * Latest video download. It is assigned just before execute, and the video progress dialog's
     * cancel listener calls cancel(true) on it.
     */
    DownloadTask downloadTask;
    /**
     * Shown from DownloadTask.onPreExecute and switched from indeterminate to a bar out of 100
     * once the download length is known.
     */
    private ProgressDialog mVideoDownloadProgress;
    /**
     * Shown while Glide fetches an image for sharing; dismissed when the bitmap is ready or the
     * load fails.
     */
    private ProgressDialog mImageDownloadProgress;
    /**
     * Full-screen loading and empty-state views; the loading observer and checkPosts switch
     * between them and the list.
     */
    private ConstraintLayout mLoadingContainer, mNoDataContainer;
    /**
     * Stores the page id in the arguments under "communityPageId", the key onCreateView reads
     * back, so the id is still there when the system recreates the fragment from its arguments.
     */
    public static DynamicTabFragment newInstance(String communityPageId) {
        DynamicTabFragment fragment = new DynamicTabFragment();
        Bundle bundle = new Bundle();
        bundle.putString("communityPageId", communityPageId);
        fragment.setArguments(bundle);
        return fragment;
    }
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        socketConnection = SocketConnection.getInstance();
        currentPage = 1;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        root = null;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // requireParentFragment throws IllegalStateException when this fragment has no parent
        // fragment, so the tab has to be hosted as a child fragment.
        dynamicViewModel = new ViewModelProvider(requireParentFragment()).get(DynamicViewModel.class);
        root = inflater.inflate(R.layout.fragment_dynamic_tab, container, false);
        // Set by newInstance; a null id makes getFeed return without sending a request.
        communityPageId = getArguments().getString("communityPageId");
        init();

        // The adapter starts on the local postsList vector; later contents arrive through setPosts
        // from the posts observer below.
        mAdapter = new PostsFeedAdapter(getContext(), ((MyApplication)getActivity().getApplication()).getUser_2(), postsList, this, this, false);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(mLayoutManager);
        // Load-more listener built on the linear layout manager. Of its hooks, only onItemViewed,
        // loadMoreItems and the two state getters do work here; the motion-layout and
        // scroll-direction hooks are left empty.
        recyclerView.addOnScrollListener(new RVLoadMoreListener((LinearLayoutManager) mLayoutManager) {
            @Override
            protected void bindMotionLayout() {
            }

            @Override
            protected void releaseMotionLayout() {
            }

            // Reports the post at this list index to the server as viewed.
            @Override
            public void onItemViewed(int index) {
                // Vector.get throws ArrayIndexOutOfBoundsException for an index past the end, so a
                // position with no entry in postsList is logged and skipped instead of crashing
                // the scroll.
                try {
                    setPostViewed(postsList.get(index));
                } catch (ArrayIndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onScrollUp() {
            }

            @Override
            public void onScrollDown() {
            }

            // Requests the next page. The flag goes up before getFeed so isLoading() reports true
            // at once. Example: with page 1 shown, currentPage becomes 2 and page 2 is requested;
            // if it fails, onFailed moves currentPage back to 1, so the next scroll asks for page
            // 2 again.
            @Override
            protected void loadMoreItems() {
                isScrollLoading = true;
                currentPage += 1;
                getFeed(communityPageId);
            }

            @Override
            public boolean isLastPage() {
                return isLastPage;
            }

            @Override
            public boolean isLoading() {
                return isScrollLoading;
            }
        });
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        recyclerView.setAdapter(mAdapter);
        // Each new post list from the shared view model replaces the adapter's data, whether it
        // came from a page-1 reload or an appended page.
        dynamicViewModel.getPosts().observe(getViewLifecycleOwner(), posts -> {
            mAdapter.setPosts(posts);
        });
        // Reactions are keyed by post id and then by reaction type such as "like".
        dynamicViewModel.getUserReactions().observe(getViewLifecycleOwner(), postReactionHashMap -> {
            mAdapter.setUserReactions(postReactionHashMap);
        });
        // While loading, only the loading container shows. When loading ends, checkPosts picks
        // list or empty state from the current posts value; getFeed clears the flag after setPosts
        // or addPosts, so the list read here is the one just stored.
        dynamicViewModel.getLoading().observe(getViewLifecycleOwner(), isLoading -> {
            if (isLoading) {
                mLoadingContainer.setVisibility(View.VISIBLE);
                mNoDataContainer.setVisibility(View.GONE);
                swipeRefreshLayout.setVisibility(View.GONE);
            }
            else {
                mLoadingContainer.setVisibility(View.GONE);
                List<Post> posts = dynamicViewModel.getPosts().getValue();
                checkPosts(posts);
            }
        });

        // Keeps a local reference to the status map for onAudioUpdate and onAudioComplete, and
        // passes it to the adapter.
        dynamicViewModel.getAudioStatus().observe(getViewLifecycleOwner(), statusList -> {
            audioStatusList = statusList;
            mAdapter.setAudioStatus(statusList);
        });

        // Pull-to-refresh goes back to page 1 and clears the last-page flag, so getFeed takes the
        // page-1 path and replaces the list instead of appending.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            isLastPage = false;
            currentPage = 1;
            getFeed(communityPageId);
        });
        // Initial page-1 request, sent after the observers are registered so its results are
        // rendered.
        getFeed(communityPageId);

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // isCalled is already true from the request in onCreateView. So every resume re-requests
        // page 1, which replaces the list. The tabs share one view model, so this puts the resumed
        // tab's posts back in it.
        if (isCalled) {
            currentPage = 1;
            isLastPage = false;
            getFeed(communityPageId);
        }
        if (state != null) {
            // restore RecyclerView state if not null
            recyclerView.getLayoutManager().onRestoreInstanceState(state);
        }
    }

    /**
     * Fire-and-forget view report: success and failure are only logged, and no local state changes
     * either way.
     */
    private void setPostViewed(final Post p) {
        socketConnection.viewPost(p.getId(), new SocketResponseHandler(getActivity()) {
            @Override
            public void onFailed() {
                super.onFailed();
                Log.d(TAG, "onFailed: on view post failed" + getException().getMessage());
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                Log.d(TAG, "onSuccess: on view post succeed " + getResponse()+" "+p.getId());
            }
        });
    }

    /**
     * Looks up the views and builds both progress dialogs; it must run after root is inflated
     * because each lookup goes through root.
     */
    private void init() {
        recyclerView = root.findViewById(R.id.dynamic_feed_recycler_view);
        swipeRefreshLayout = root.findViewById(R.id.dynamic_feed_swipe_refresh_layout);
        mLoadingContainer = root.findViewById(R.id.dynamic_posts_loading_container);
        mNoDataContainer = root.findViewById(R.id.dynamic_posts_no_data_container);

        mVideoDownloadProgress = new ProgressDialog(getContext());
        mVideoDownloadProgress.setMessage("Downloading...");
        mVideoDownloadProgress.setIndeterminate(true);
        mVideoDownloadProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mVideoDownloadProgress.setCancelable(true);
        // Cancelling the dialog cancels the running download with interruption, and the copy loop
        // checks isCancelled() after each read. downloadTask is set before execute, and this
        // dialog is first shown from onPreExecute, so the task exists whenever the dialog can be
        // cancelled.
        mVideoDownloadProgress.setOnCancelListener(dialog -> downloadTask.cancel(true));

        mImageDownloadProgress = new ProgressDialog(getContext());
        mImageDownloadProgress.setMessage("Downloading...");
        mImageDownloadProgress.setIndeterminate(true);
        mImageDownloadProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Clearing both formats hides the count and percentage text, leaving only the bar.
        mImageDownloadProgress.setProgressNumberFormat(null);
        mImageDownloadProgress.setProgressPercentFormat(null);
        mImageDownloadProgress.setCancelable(true);
    }

    /**
     * An empty list hides the swipe layout, and with it pull-to-refresh, and shows the empty-state
     * view; any other size shows the list.
     */
    private void checkPosts(List<Post> posts) {
        if (posts.size() == 0) {
            swipeRefreshLayout.setVisibility(View.GONE);
            mNoDataContainer.setVisibility(View.VISIBLE);
        }
        else {
            swipeRefreshLayout.setVisibility(View.VISIBLE);
            mNoDataContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Sends one feed request for currentPage with a page size of 20. Page-1 responses replace
     * posts, reactions and audio statuses in the view model, later pages append to them, and
     * failures step the page back. Callers set currentPage and the paging flags first; this method
     * only reads them.
     */
    private void getFeed(String communityPageId) {
        // Marked before the null check, so a tab without a page id still counts as called and
        // onResume keeps calling back here, where it returns at once.
        isCalled = true;
        if (communityPageId == null)
            return;
        // UI changes are posted to the main thread. Only page 1 raises the shared loading flag,
        // which hides the list behind the loading container; later pages show just the refresh
        // spinner so the rows already shown stay visible.
        getActivity().runOnUiThread(() -> {
            swipeRefreshLayout.setRefreshing(true);
            if (currentPage == 1) {
                isScrollLoading = false;
                dynamicViewModel.setLoading(true);
            }
        });

        // The empty strings leave the other filters unset; only the community page id, the page
        // number and the size of 20 are given. currentPage is read here, at send time.
        socketConnection.getFeed("" , "" , "" , communityPageId , "" ,
                currentPage , 20 , new SocketResponseHandler(getActivity()) {
                    @Override
                    public void onSuccess() {
                        super.onSuccess();
                        JSONObject response = getResponse();
                        // Cleared before parsing, so even a malformed response lets the next
                        // scroll request a page.
                        isScrollLoading = false;
                        try {
                            List<Post> posts = JSONUtils.parsePosts(response.getJSONArray("posts"));
                            HashMap<String, HashMap<String, PostReaction>> postReactionHashMap = JSONUtils.parsePostReactions(response.getJSONArray("userReactions"));

                            // currentPage is read again when the response arrives, and it decides
                            // between replacing and appending.
                            if (currentPage == 1) {
                                dynamicViewModel.setPosts(posts);
                                dynamicViewModel.setUserReactions(postReactionHashMap);
                                dynamicViewModel.setAudioStatus(posts);
                            } else {
                                dynamicViewModel.addPosts(posts);
                                dynamicViewModel.addUserReactions(postReactionHashMap);
                                dynamicViewModel.addAudioStatus(posts);
                            }
                            // Only an empty page ends paging. Example with 45 posts: pages 1 and 2
                            // return 20 each, page 3 returns 5 and is appended, and page 4 returns
                            // 0 and sets isLastPage.
                            if(posts.size() == 0)
                                isLastPage = true;
                            swipeRefreshLayout.setRefreshing(false);
                        } catch (JSONException e) {
                            setException(e);
                            onFailed();
                            swipeRefreshLayout.setRefreshing(false);
                        }
                        // Cleared after the view model holds the new posts, so the loading
                        // observer's checkPosts sees them.
                        dynamicViewModel.setLoading(false);
                    }

                    @Override
                    public void onFailed() {
                        super.onFailed();
                        Log.e(TAG, "Handle get channel feed request failed");
                        // Steps back from a failed next page so the following scroll retries it;
                        // page 1 is never stepped below. Example: a failed page 3 leaves
                        // currentPage at 2.
                        if (currentPage > 1)
                            currentPage -= 1;
                        isScrollLoading = false;
                        dynamicViewModel.setLoading(false);
                        swipeRefreshLayout.setRefreshing(false);
                    }
                });
    }

    @Override
    public void onPostClicked(Post post) {
        Bundle bundleFA = new Bundle();
        bundleFA.putString("userId" , ((MyApplication)getActivity().getApplication()).getUser_2().getId());
        bundleFA.putString("postId" , post.getId());
        AnalyticsUtils.log("tag_feed_post_container_click", bundleFA);
        String id = post.getId();
        Bundle bundle = new Bundle();
        bundle.putSerializable("community", post.getCommunity());
        bundle.putSerializable("post", post);
        HashMap<String, HashMap<String, PostReaction>> postIdUserReactionsMap = dynamicViewModel.getUserReactions().getValue();
        // Looks up this post's reactions by id; an absent outer map or an absent id gives a new
        // empty map.
        HashMap<String, PostReaction> userPostReactions = postIdUserReactionsMap != null && postIdUserReactionsMap.containsKey(id) ? postIdUserReactionsMap.get(id) : new HashMap<>();
        bundle.putSerializable("userPostReactions", userPostReactions);
        Navigation.findNavController(getView())
                .navigate(R.id.action_communityLandingFragment_to_navigation_post, bundle);
    }

    @Override
    public void onLikeClicked(Post post) {
        Log.e(TAG, "Handle click on like button post, ID: " + post.getId());
        String id = post.getId();
        HashMap<String, HashMap<String, PostReaction>> postIdUserReactionsMap = dynamicViewModel.getUserReactions().getValue();
        HashMap<String, PostReaction> userPostReactions = postIdUserReactionsMap != null && postIdUserReactionsMap.containsKey(id) ? postIdUserReactionsMap.get(id) : new HashMap<>();
        // Example: reactions {like=R} mean liked, so this click unlikes; an empty map or
        // {like=null} means not liked, so this click likes.
        boolean isPostAlreadyLiked = userPostReactions.containsKey("like") && userPostReactions.get("like") != null;
        Bundle bundleFA = new Bundle();
        bundleFA.putString("userId" , ((MyApplication)getActivity().getApplication()).getUser_2().getId());
        bundleFA.putString("postId" , post.getId());
        if (isPostAlreadyLiked) {
            AnalyticsUtils.log("tag_feed_post_unlike_click", bundleFA);
            deleteLikeReaction(post);
        } else {
            AnalyticsUtils.log("tag_feed_post_like_click", bundleFA);
            sendLikeReaction(post);
        }
    }

    /**
     * The view model drops the like only after the server confirms; a failure shows the server's
     * message and leaves the like in place.
     */
    private void deleteLikeReaction(Post post) {
        socketConnection.deletePostReaction(post.getId(), "like", new SocketResponseHandler(getActivity()) {
            @Override
            public void onSuccess() {
                super.onSuccess();
                dynamicViewModel.deleteUserReaction(post.getId(), "like");
                Log.e(TAG, "Handle undo like post success");
            }

            @Override
            public void onFailed() {
                super.onFailed();
                Log.e(TAG, "Handle undo like post failed");
                AppUtils.showToast(getContext(), getException().getMessage(), false);
            }
        });
    }

    /**
     * On success the server's reaction object is parsed and stored under the post id. If the
     * response has no parsable reaction, the view model is left unchanged and only the log line
     * runs.
     */
    private void sendLikeReaction(Post post) {
        socketConnection.addPostReaction(post.getId(), "like", new SocketResponseHandler(getActivity()) {
            @Override
            public void onSuccess() {
                super.onSuccess();
                JSONObject response = getResponse();
                try {
                    PostReaction postReaction = JSONUtils.parsePostReaction(response.getJSONObject("reaction"));
                    dynamicViewModel.addUserReaction(post.getId(), postReaction);
                } catch (JSONException e) {
                }
                Log.e(TAG, "Handle like post success");
            }

            @Override
            public void onFailed() {
                super.onFailed();
                Log.e(TAG, "Handle like post failed");
                AppUtils.showToast(getContext(), getException().getMessage(), false);
            }
        });
    }

    @Override
    public void onCommentClicked(Post post) {
        Bundle bundleFA = new Bundle();
        bundleFA.putString("userId" , ((MyApplication)getActivity().getApplication()).getUser_2().getId());
        bundleFA.putString("postId" , post.getId());
        AnalyticsUtils.log("tag_feed_post_comment_click", bundleFA);

        Log.e(TAG, "Handle click on comment button on post, ID: " + post.getId());
        String id = post.getId();
        Bundle bundle = new Bundle();
        bundle.putSerializable("community", post.getCommunity());
        bundle.putSerializable("post", post);
        bundle.putSerializable("autoFocus", true);
        HashMap<String, HashMap<String, PostReaction>> postIdUserReactionsMap = dynamicViewModel.getUserReactions().getValue();
        HashMap<String, PostReaction> userPostReactions = postIdUserReactionsMap != null && postIdUserReactionsMap.containsKey(id) ? postIdUserReactionsMap.get(id) : new HashMap<>();
        bundle.putSerializable("userPostReactions", userPostReactions);
        Navigation.findNavController(getView())
                .navigate(R.id.action_communityLandingFragment_to_navigation_post, bundle);
    }

    @Override
    public void onShareClicked(Post post) {
        Bundle bundleFA = new Bundle();
        bundleFA.putString("userId" , ((MyApplication)getActivity().getApplication()).getUser_2().getId());
        bundleFA.putString("postId" , post.getId());
        AnalyticsUtils.log("tag_feed_post_share_click", bundleFA);

        post.getCommunity();
        socketConnection.sharePost(post.getId(), new SocketResponseHandler(getActivity()) {
            @Override
            public void onSuccess() {
                super.onSuccess();
                JSONObject response = getResponse();
                Log.e(TAG, "onSuccess: "+response);
                try {
                    Permalink permalink = JSONUtils.parsePermalink(response.getJSONObject("permalink"));
                    // A response without sharerText gives an empty string, so the shared text
                    // becomes the post text followed by a blank line.
                    String sharerText = JSONUtils.getStringFromJSON(response , "sharerText" , "");
                    openShareSheet(permalink , sharerText , post);
                    // The share count is raised on this local Post object after the sheet opens;
                    // the view model is not told.
                    post.incrementReactionCount("share");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed() {
                super.onFailed();
                Log.e(TAG, "Handle get_post_permalink failed");
                AppUtils.showToast(getContext(), getException().getMessage(), false);
            }
        });
    }

    /**
     * Keeps the sheet in customShareSheetFragment so the share handlers can dismiss it, and passes
     * this fragment as its listener, so app choices come back through onAppClicked and the other
     * share callbacks.
     */
    private void openShareSheet(Permalink permalink , String sharerText , Post post) {
        customShareSheetFragment = new CustomShareSheetFragment(this , permalink , sharerText , post);
        customShareSheetFragment.show(getChildFragmentManager(), customShareSheetFragment.getTag());
    }

    @Override
    public void onOptionsClicked(Post p) {
        Bundle bundleFA = new Bundle();
        bundleFA.putString("userId" , ((MyApplication)getActivity().getApplication()).getUser_2().getId());
        bundleFA.putString("postId" , p.getId());
        AnalyticsUtils.log("tag_feed_post_options_click", bundleFA);
        Log.e(TAG, "Handle click on options button post, ID: " + p.getId());
        PostOptionsBottomSheetDialogFragment postOptionsBottomSheetDialogFragment = new PostOptionsBottomSheetDialogFragment(p, ((MyApplication)getActivity().getApplication()).getUser_2(), this);
        postOptionsBottomSheetDialogFragment.show(getChildFragmentManager(), postOptionsBottomSheetDialogFragment.getTag());
    }

    @Override
    public void onCopyTextClicked(Post p) {
        Bundle bundleFA = new Bundle();
        bundleFA.putString("userId" , ((MyApplication)getActivity().getApplication()).getUser_2().getId());
        bundleFA.putString("postId" , p.getId());
        AnalyticsUtils.log("tag_feed_post_copy_text_click", bundleFA);
        ClipboardManager clipboard = ContextCompat.getSystemService(getContext(), ClipboardManager.class);
        ClipData clip = ClipData.newPlainText("post text", p.getPostText());
        clipboard.setPrimaryClip(clip);
        AppUtils.showToast(getContext(), "Copied", false);
    }

    @Override
    public void onDeleteClicked(Post p) {
        Bundle bundleFA = new Bundle();
        bundleFA.putString("userId" , ((MyApplication)getActivity().getApplication()).getUser_2().getId());
        bundleFA.putString("postId" , p.getId());
        AnalyticsUtils.log("tag_feed_post_delete_click", bundleFA);
        new AlertDialog.Builder(getActivity())
                .setTitle("Confirm Post Deletion")
                .setMessage("This post will be permanently inaccessible once it is deleted. Do you really want to proceed?")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, (dialog, whichButton) -> {
                    sendDeletePost(p);
                })
                .setNegativeButton(android.R.string.no, null).show();

    }

    /**
     * Logs a separate confirm event, then deletes on the server. The post leaves the shared list
     * only after the server confirms.
     */
    private void sendDeletePost(Post p) {
        Bundle bundleFA = new Bundle();
        bundleFA.putString("userId" , ((MyApplication)getActivity().getApplication()).getUser_2().getId());
        bundleFA.putString("postId" , p.getId());
        AnalyticsUtils.log("tag_feed_post_delete_confirm", bundleFA);
        socketConnection.deletePost(p.getId(), new SocketResponseHandler(getActivity()) {
            @Override
            public void onSuccess() {
                super.onSuccess();
                dynamicViewModel.deletePost(p);
                Log.e(TAG, "Handle delete post success");
                AppUtils.showToast(getContext(), "Post deleted successfully", false);
            }

            @Override
            public void onFailed() {
                super.onFailed();
                Log.e(TAG, "Handle delete post failed");
                AppUtils.showToast(getContext(), getException().getMessage(), false);
            }
        });
    }

    @Override
    public void onReportClicked(Post p) {
        Bundle bundleFA = new Bundle();
        bundleFA.putString("userId" , ((MyApplication)getActivity().getApplication()).getUser_2().getId());
        bundleFA.putString("postId" , p.getId());
        AnalyticsUtils.log("tag_feed_post_report_click", bundleFA);
        Log.e(TAG, "Handle click on report button post, ID: " + p.getId());
        new AlertDialog.Builder(getActivity())
                .setTitle("Report Post")
                .setMessage("This post will be reported to the administrators for review.\n\nThe post will still be visible to you and other members until it is reviewed.\n\nDo you really want to proceed?")
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton(android.R.string.yes, (dialog, whichButton) -> {
                    sendReportPost(p);
                })
                .setNegativeButton(android.R.string.no, null).show();
    }

    private void sendReportPost(Post p) {
        Bundle bundleFA = new Bundle();
        bundleFA.putString("userId" , ((MyApplication)getActivity().getApplication()).getUser_2().getId());
        bundleFA.putString("postId" , p.getId());
        AnalyticsUtils.log("tag_feed_post_report_confirm", bundleFA);
        socketConnection.reportPost(p.getId(), new SocketResponseHandler(getActivity()) {
            @Override
            public void onSuccess() {
                super.onSuccess();
                Log.e(TAG, "Handle report post success");
                // The acknowledgement dialog has one button, set as the negative button with the
                // OK label, which just closes it.
                new AlertDialog.Builder(getActivity())
                        .setTitle("Success")
                        .setMessage("We have forwarded your report to the administrators for review.")
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setNegativeButton(android.R.string.ok, null).show();
            }

            @Override
            public void onFailed() {
                super.onFailed();
                Log.e(TAG, "Handle report post failed");
                AppUtils.showToast(getContext(), getException().getMessage(), false);
            }
        });
    }

    @Override
    public void onProfileClicked(Post p) {
        Bundle bundleFA = new Bundle();
        bundleFA.putString("userId" , ((MyApplication)getActivity().getApplication()).getUser_2().getId());
        bundleFA.putString("postId" , p.getId());
        AnalyticsUtils.log("tag_feed_post_user_avatar_click", bundleFA);

        Bundle bundle = new Bundle();
        bundle.putSerializable("user", p.getUser());
        if (!p.getUser().getId().equals(((MyApplication)getActivity().getApplication()).getUser_2().getId()))
            Navigation.findNavController(getView())
                    .navigate(R.id.action_communityLandingFragment_to_profileFragment, bundle);
    }

    @Override
    public void onPostTagClicked(Post p) {
        Bundle bundleFA = new Bundle();
        bundleFA.putString("userId" , ((MyApplication)getActivity().getApplication()).getUser_2().getId());
        bundleFA.putString("postId" , p.getId());
        AnalyticsUtils.log("tag_feed_post_manage_tags_click", bundleFA);
        // Rows from an earlier opening are discarded, since the same list object is refilled below
        // and handed to the adapter.
        selectableCommunityPageList.clear();
        List<String> cpIds = p.getCommunityPageIds();
        // setCancelable(false) stops Back and outside taps from closing the dialog, so it closes
        // through the close button or after a save attempt.
        androidx.appcompat.app.AlertDialog tagDialog = new MaterialAlertDialogBuilder(getActivity(), R.style.MyThemeOverlay_MaterialComponents_MaterialAlertDialog)
                .setView(R.layout.post_tag_dialog_layout)
                .setCancelable(false)
                .show();

        TextView mCloseButton = tagDialog.findViewById(R.id.dialog_post_tag_close_btn);
        RecyclerView mDialogRecyclerView = tagDialog.findViewById(R.id.dialog_post_tag_recycler_view);
        Button mTagPostButton = tagDialog.findViewById(R.id.dialog_post_tag_tag_post_btn);
        TextView mDialogLoading = tagDialog.findViewById(R.id.post_dialog_loading_container);
        TextView mDialogNoData = tagDialog.findViewById(R.id.post_dialog_no_data_container);
        // These observers are tied to the fragment view's lifecycle, not to the dialog. Each
        // opening of the dialog adds another set, which is removed when the dialog is dismissed.
        dynamicViewModel.getDialogLoading().observe(getViewLifecycleOwner(), isDialogLoading -> {
            if (isDialogLoading) {
                mDialogLoading.setVisibility(View.VISIBLE);
                mDialogNoData.setVisibility(View.GONE);
                mDialogRecyclerView.setVisibility(View.GONE);
                mTagPostButton.setVisibility(View.GONE);
            }
            else {
                mDialogLoading.setVisibility(View.GONE);
                List<SelectableCommunityPage> selectableCommunityPages = dynamicViewModel.getCommunityPages().getValue();
                // With no pages, the no-data text replaces both the list and the tag button.
                if (selectableCommunityPages.size() > 0) {
                    mDialogRecyclerView.setVisibility(View.VISIBLE);
                    mTagPostButton.setVisibility(View.VISIBLE);
                    mDialogNoData.setVisibility(View.GONE);
                }
                else {
                    mDialogRecyclerView.setVisibility(View.GONE);
                    mTagPostButton.setVisibility(View.GONE);
                    mDialogNoData.setVisibility(View.VISIBLE);
                }
            }
        });
        // Raises the dialog's loading flag before the request, so the loading text shows until the
        // response or failure clears it.
        getActivity().runOnUiThread(() -> {
            dynamicViewModel.setDialogLoading(true);
        });
        // Requests the pages of the post's community with the "feed" argument; rows are built in
        // the order the server returns them.
        socketConnection.getCommunityPages(p.getCommunityId(), "feed", new SocketResponseHandler(getActivity()) {
            @Override
            public void onSuccess() {
                super.onSuccess();
                try {
                    List<CommunityPage> communityPages = JSONUtils.parseCommunityPages(getResponse().getJSONArray("communityPages"));
                    for (CommunityPage c : communityPages) {
                        // Preselects pages the post is already tagged with. Example: a post tagged
                        // with pages A and C, against a server list A, B, C, gives rows A checked,
                        // B unchecked, C checked.
                        if (hasCommunity(cpIds, c.getId())) {
                            Log.d(TAG, "onSuccess: condition true"+c.getTitle());
                            selectableCommunityPageList.add(new SelectableCommunityPage(c, true));
                        } else {
                            Log.d(TAG, "onSuccess: condition false"+c.getTitle());
                            selectableCommunityPageList.add(new SelectableCommunityPage(c, false));
                        }
                    }
                    // Pages are published before the loading flag is cleared, so the loading
                    // observer above reads the filled list when it picks list or no-data.
                    dynamicViewModel.setCommunityPages(selectableCommunityPageList);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                dynamicViewModel.setDialogLoading(false);
            }

            @Override
            public void onFailed() {
                super.onFailed();
                AppUtils.showToast(getContext(), "Error getting communities", false);
                dynamicViewModel.setDialogLoading(false);
            }
        });

        mDialogRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        PostTagMultiSelectAdapter postTagMultiSelectAdapter = new PostTagMultiSelectAdapter(getContext(), this, selectableCommunityPageList, false);
        mDialogRecyclerView.setAdapter(postTagMultiSelectAdapter);
        dynamicViewModel.getCommunityPages().observe(getViewLifecycleOwner(), posts -> {
            postTagMultiSelectAdapter.setCommunityPages(posts);
        });
        // Does the same as the audio observer in onCreateView. It is held in a variable so
        // dismissal can remove just this one and keep the fragment's own audio observer.
        Observer<HashMap<String, AudioStatus>> dialogAudioObserver = statusList -> {
            audioStatusList = statusList;
            mAdapter.setAudioStatus(statusList);
        };
        dynamicViewModel.getAudioStatus().observe(getViewLifecycleOwner(), dialogAudioObserver);

        // The owner is captured when the dialog opens so the dismiss listener removes observers
        // from that same owner. removeObservers clears every observer of that owner on the
        // dialog-loading and page LiveData, which this class observes only from the tag dialog.
        LifecycleOwner viewOwner = getViewLifecycleOwner();
        tagDialog.setOnDismissListener(dialog -> {
            dynamicViewModel.getDialogLoading().removeObservers(viewOwner);
            dynamicViewModel.getCommunityPages().removeObservers(viewOwner);
            dynamicViewModel.getAudioStatus().removeObserver(dialogAudioObserver);
        });

        mCloseButton.setOnClickListener(view -> tagDialog.dismiss());

        // Collects the ids of the selected rows, in the adapter's order, into an array and sends
        // it with the post id; an empty selection is sent as an empty array.
        mTagPostButton.setOnClickListener(view -> {
            List<CommunityPage> selectedPages = postTagMultiSelectAdapter.getSelectedCommunityPage();
            String[] finalList = new String[selectedPages.size()];
            for (int i = 0; i < selectedPages.size(); i++) {
                finalList[i] = selectedPages.get(i).getId();
            }
            for (String s : finalList) {
                Log.d(TAG, "onPostTagClicked: " + s);
            }
            // The success toast appears before the response is parsed, so it shows even when the
            // returned post cannot be read.
            socketConnection.setCommunityPages(p.getId(), finalList, new SocketResponseHandler(getActivity()) {
                @Override
                public void onSuccess() {
                    super.onSuccess();
                    AppUtils.showToast(getContext(), "Post tagged", false);
                    JSONObject responseData = getResponse();
                    try {
                        Post updatedPost = JSONUtils.parsePost(JSONUtils.getJSONObject(responseData, "post"));
                        if(updatedPost != null) {
                            Log.e(TAG, "Got new post data, community page id is: " + communityPageId);
                            // Example: in the tab for page A, unticking A and saving returns a
                            // post without A, so it is deleted from this tab's list; keeping A
                            // updates the row in place.
                            if (updatedPost.getCommunityPageIds().contains(communityPageId)) {
                                Log.e(TAG, "ID present in new data, updating");
                                dynamicViewModel.updatePost(updatedPost);
                            } else {
                                Log.e(TAG, "ID not present in new data, deleting");
                                dynamicViewModel.deletePost(updatedPost);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The dialog closes on success and failure alike, which also runs the dismiss
                    // listener that removes the dialog's observers.
                    tagDialog.dismiss();
                }

                @Override
                public void onFailed() {
                    super.onFailed();
                    AppUtils.showToast(getContext(), "Error tagging post", false);
                    Log.e(TAG, "onFailed: setCommunityPages Failed");
                    tagDialog.dismiss();
                }
            });
        });
    }

    @Override
    public void onDocumentClicked(Post p) {
        // Below Android 10, the download starts only when the permission is already held. A grant
        // through the dialog only shows a hint, and the user must tap again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "checkStoragePermission: we have required permissions");
            // The download itself is handed to AppUtils.downloadFile with the media link and the
            // name from getOriginalFileName.
            MediaObject mediaObject = p.getMediaObject();
            String downloadUrl = mediaObject.getMediaLink();
            String fileName = mediaObject.getOriginalFileName();
            AppUtils.downloadFile(getContext(), fileName, downloadUrl);
        } else if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            showPermissionRationaleDialog();
        } else {
            // The answer arrives in onRequestPermissionsResult under
            // STORAGE_PERMISSION_REQUEST_CODE.
            requestPermissions(new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE
            }, Constants.STORAGE_PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    public void onVideoZoomClicked(Post p) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("mediaObject", p.getMediaObject());
        bundle.putString("fromWhere" , "");
        if(getParentFragment() != null) {
            NavHostFragment.findNavController(getParentFragment())
                    .navigate(R.id.action_navigation_community_landing_to_navigation_video_player, bundle);
        }
    }

    /**
     * Explains the need for media access. Yes opens this app's details page in system settings,
     * where the permission can be granted, and Cancel just closes the dialog.
     */
    private void showPermissionRationaleDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                .setTitle("Permission Required")
                .setMessage("Give permission to access media");
        builder.setPositiveButton("Yes", (dialog, which) -> {
            Log.d(TAG, "showPermissionRationaleDialog: YES Click");
            Intent intent = new Intent();
            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
            intent.setData(uri);
            startActivity(intent);
        });
        builder.setNegativeButton("Cancel", (dialog, which) -> {
            dialog.dismiss();
        });
        builder.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == Constants.STORAGE_PERMISSION_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                AppUtils.showToast(getContext(), "Click again to download", false);
            }
            else {
                Bundle bundleFA = new Bundle();
                bundleFA.putString("userId" , ((MyApplication)getActivity().getApplication()).getUser_2().getId());
                AnalyticsUtils.log("tag_feed_download_storage_permission_denied", bundleFA);
            }
        }
    }

    /**
     * Membership test by String.equals over the post's page ids.
     */
    private boolean hasCommunity(List<String> cpIds, String id) {
        return cpIds.contains(id);
    }

    /**
     * The callbacks from here through onItemSelected do nothing in this tab; in the tag dialog,
     * the selection is read from the adapter when saving instead.
     */
    @Override
    public void onCommunityNameClicked(Post p) {
    }

    @Override
    public void onMediaImageClicked(Post p) {
    }

    @Override
    public void onPostLinkClicked(Post p) {
    }

    @Override
    public void onDisLikeClicked(Post p) {
    }

    @Override
    public void onEditClicked(Post p) {
    }

    @Override
    public void onHeaderClicked() {
    }

    @Override
    public void onItemSelected(SelectableCommunityPage item) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MediaPlayerUtils.releaseMediaPlayer();
    }

    @Override
    public void onAudioComplete() {
        audioStatusList.clear();
        dynamicViewModel.setAudioStatus(postsList);

        if (state != null) {
            // restore RecyclerView state if not null
            recyclerView.getLayoutManager().onRestoreInstanceState(state);
        }
    }

    @Override
    public void onAudioUpdate(int currentPosition) {
        int findIndex = -1;
        int maxProgress = 0;

        for (int i = 0; i < audioStatusList.size(); i++) {
            AudioStatus audioStatus = audioStatusList.get(postsList.get(i).getId());
            if ((audioStatus.getAudioState() == AudioStatus.AUDIO_STATE.PLAYING.ordinal())) {
                // The adapter position is taken as one past the list index. Example: a playing
                // post at postsList index 2 is looked up at adapter position 3, and the bar's
                // maximum becomes that status's total duration.
                findIndex = i + 1;
                maxProgress = audioStatus.getTotalDuration();
                break;
            }
        }

        if (findIndex != -1) {
            // A row that is off screen has no view holder, and a row of another type is not an
            // AudioFeedViewHolder; both cases only log.
            if (recyclerView.findViewHolderForAdapterPosition(findIndex) instanceof PostsFeedAdapter.AudioFeedViewHolder) {
                PostsFeedAdapter.AudioFeedViewHolder viewHolder = (PostsFeedAdapter.AudioFeedViewHolder) recyclerView.findViewHolderForAdapterPosition(findIndex);
                if (viewHolder != null) {
                    viewHolder.mAudioSeek.setMax(maxProgress);
                    // Keyboard steps move the bar by 1000 units, on the same scale as the duration
                    // and position.
                    viewHolder.mAudioSeek.setKeyProgressIncrement(1000);
                    viewHolder.mAudioSeek.setProgress(currentPosition);
                }
            }
            else {
                Log.d(TAG, "onAudioUpdate: no adapter found");
            }
        }
    }

    @Override
    public void onAppClicked(String pkgName, String appName, Permalink permalink, String sharerText, Post post) {
        boolean isMediaPost = false;

        if (post.getMediaObject() != null)
        {
            if (post.getMediaObject().getMediaType().equals("photo") || post.getMediaObject().getMediaType().equals("video"))
            {
                isMediaPost = true;
            }
        }

        switch (appName) {
            case "WhatsApp":
                if (isMediaPost)
                    HandleWhatsappMediaPost(pkgName, post, sharerText);
                else
                    HandleWhatsappTextPost(pkgName, post, sharerText);
                break;
            case "Telegram":
                if (isMediaPost)
                    HandleTgMediaPost(pkgName, post, sharerText);
                else
                    HandleTgTextPost(pkgName, post, permalink, sharerText);
                break;
            case "Twitter":
                if (isMediaPost)
                    handleTwitterMediaPost(pkgName, post, sharerText);
                else
                    handleTwitterTxtPost(pkgName, post, sharerText);
                break;
            case "Facebook":
                if (isMediaPost)
                    handleFbMediaPost(pkgName, post, sharerText);
                else
                    handleFbTxtPost(pkgName, post, permalink, sharerText);
                break;
            case "Instagram":
                if (isMediaPost)
                    handleInstaMediaPost(pkgName, post, sharerText);
                else
                    handleInstaTextPost(pkgName, post, sharerText);
                break;
            case "LinkedIn":
                if (isMediaPost)
                    handleLinkedInMediaPost(pkgName, post, sharerText);
                else
                    handleLinkedInTxtPost(pkgName, post, permalink, sharerText);
                break;
            // Pinterest takes photos and posts without media; a video or any other media type gets
            // a toast and nothing is shared.
            case "Pinterest":
                if (post.getMediaObject() != null)
                {
                    if (post.getMediaObject().getMediaType().equals("photo"))
                    {
                        handlePinterestPost(post, permalink, sharerText);
                    }
                    else
                        AppUtils.showToast(getContext(), "Only image can be shared", false);
                }
                else
                    handlePinterestPost(post, permalink, sharerText);
                break;
            // Any other app name uses the system chooser, with the media or text handler picked by
            // isMediaPost.
            default:
                if (isMediaPost)
                    handleMoreMediaPost(post, sharerText);
                else
                    handleMoreTxtPost(post, sharerText);
        }
    }

    /**
     * Tries the chosen app directly with the post text, a blank line and the sharer text; "Hello"
     * and "Read more" give "Hello", a blank line, "Read more". If starting that activity throws,
     * for example when the package is not installed, a toast appears and the same text goes
     * through the system chooser.
     */
    private void HandleWhatsappTextPost(String Package, Post post, String sharerText) {
        Intent sendIntent = new Intent();
        Intent sharerIntent = new Intent();
        // The chooser wraps sendIntent, which is given its action, text and type in the catch
        // block before the chooser is started.
        Intent shareSheetIntent = Intent.createChooser(sendIntent, null);
        String fullPostShare = post.getPostText() + "\n\n" + sharerText;
        try {
            sharerIntent.setAction(android.content.Intent.ACTION_SEND);
            sharerIntent.putExtra(Intent.EXTRA_TEXT, fullPostShare);
            sharerIntent.setType("text/plain");
            sharerIntent.setPackage(Package);
            startActivity(sharerIntent);
            customShareSheetFragment.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(getContext(), "You don't have WhatsApp app. Share via other apps", true);
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, fullPostShare);
            sendIntent.setType("text/plain");
            startActivity(shareSheetIntent);
            customShareSheetFragment.dismiss();
        }
    }

    /**
     * Shares a photo or video post to the chosen app. Photos are fetched with Glide, written out
     * to a local URI on a worker thread and sent with the text as an image; videos are downloaded
     * and sent by DownloadTask; any other media type gets a toast and, when the post has text, a
     * text share through the chooser.
     */
    private void HandleWhatsappMediaPost(String Package, Post post, String sharerText) {
        Intent sendIntent = new Intent();
        Intent sharerIntent = new Intent();
        Intent shareSheetIntent = Intent.createChooser(sendIntent, null);
        String fullPostShare = post.getPostText() + "\n\n" + sharerText;

        // The branches are chosen by exact, case-sensitive matches of the media type against
        // "photo" and "video".
        if (post.getMediaObject().getMediaType().equals("photo")) {
            mImageDownloadProgress.setIndeterminate(true);
            mImageDownloadProgress.show();
            // The image is fetched from the file URI that AppUtils builds from the media object's
            // id.
            String urlImage = AppUtils.getFileUri(post.getMediaObject().getId());
            Glide.with(this).asBitmap().load(urlImage).into(new CustomTarget<Bitmap>() {
                @Override
                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                    // A new thread runs AppUtils.getLocalBitmapUri and the intent start, keeping
                    // that work off the main thread where Glide delivers the bitmap.
                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            Uri bmpUri = AppUtils.getLocalBitmapUri(resource, getContext());
                            mImageDownloadProgress.dismiss();
                            try {
                                sharerIntent.setAction(android.content.Intent.ACTION_SEND);
                                // FLAG_GRANT_READ_URI_PERMISSION gives the receiving app read
                                // access to the shared image URI.
                                sharerIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                sharerIntent.setType("image/*");
                                sharerIntent.putExtra(Intent.EXTRA_TEXT, fullPostShare);
                                sharerIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
                                sharerIntent.setPackage(Package);
                                startActivity(sharerIntent);
                                customShareSheetFragment.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                                // The toast is posted to the UI thread because this code runs on
                                // the worker thread.
                                getActivity().runOnUiThread(() -> {
                                    AppUtils.showToast(getContext(), "You don't have WhatsApp app. Share via other apps", true);
                                });

                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                sendIntent.setType("image/*");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, fullPostShare);
                                sendIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
                                startActivity(shareSheetIntent);
                                customShareSheetFragment.dismiss();
                            }
                        }
                    };
                    thread.start();
                }

                @Override
                public void onLoadFailed(Drawable errorDrawable) {
                    super.onLoadFailed(errorDrawable);
                    mImageDownloadProgress.dismiss();
                    AppUtils.showToast(getContext(), "Image failed to download. Try again", false);
                }

                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {

                }
            });
        } else if (post.getMediaObject().getMediaType().equals("video")) {
            // The task carries the target package and the text; the sheet closes at once while the
            // download shows its own progress dialog.
            downloadTask = new DownloadTask(Package, fullPostShare);
            downloadTask.execute(post.getMediaObject().getMediaLink());
            customShareSheetFragment.dismiss();
        } else {
            AppUtils.showToast(getContext(), "Invalid file type. Share text, image or video posts", true);
            if (!post.getPostText().isEmpty()) {
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, fullPostShare);
                startActivity(shareSheetIntent);
            }
        }
    }

    /**
     * Tries the app directly with the full text. If that fails, it opens the public Telegram share
     * page in a browser with the permalink short code as url and the URL-encoded text as text; a
     * toast reports when that fails too.
     */
    private void HandleTgTextPost(String Package, Post post, Permalink permalink, String sharerText) {
        Intent sharerIntent = new Intent();
        String fullPostShare = post.getPostText() + "\n\n" + sharerText;
        try {
            sharerIntent.setAction(android.content.Intent.ACTION_SEND);
            sharerIntent.putExtra(Intent.EXTRA_TEXT, fullPostShare);
            sharerIntent.setType("text/plain");
            sharerIntent.setPackage(Package);
            startActivity(sharerIntent);
            customShareSheetFragment.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                fullPostShare = URLEncoder.encode(fullPostShare, "UTF-8");
                // replaceAll treats "$" and "\" in a replacement string as special; the encoded
                // text cannot contain them because URLEncoder escapes both.
                String tgUrl = "https://telegram.me/share/url?url=<url>&text=<postTxt>"
                        .replaceAll("<url>", permalink.getShortCode())
                        .replaceAll("<postTxt>", fullPostShare);
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(tgUrl));
                startActivity(browserIntent);
                customShareSheetFragment.dismiss();
            }
            catch (Exception e1)
            {
                e1.printStackTrace();
                AppUtils.showToast(getContext(), "Something went wrong", false);
            }
        }
    }

    /**
     * Same flow as the WhatsApp media handler, with the Telegram name in the missing-app toast.
     */
    private void HandleTgMediaPost(String Package, Post post, String sharerText) {
        Intent sendIntent = new Intent();
        Intent sharerIntent = new Intent();
        Intent shareSheetIntent = Intent.createChooser(sendIntent, null);
        String fullPostShare = post.getPostText() + "\n\n" + sharerText;

        if (post.getMediaObject().getMediaType().equals("photo")) {
            mImageDownloadProgress.setIndeterminate(true);
            mImageDownloadProgress.show();
            String urlImage = AppUtils.getFileUri(post.getMediaObject().getId());
            Glide.with(this).asBitmap().load(urlImage).into(new CustomTarget<Bitmap>() {
                @Override
                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            Uri bmpUri = AppUtils.getLocalBitmapUri(resource, getContext());
                            mImageDownloadProgress.dismiss();
                            try {
                                sharerIntent.setAction(Intent.ACTION_SEND);
                                sharerIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                sharerIntent.setType("image/*");
                                sharerIntent.putExtra(Intent.EXTRA_TEXT, fullPostShare);
                                sharerIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
                                sharerIntent.setPackage(Package);
                                startActivity(sharerIntent);
                                customShareSheetFragment.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                                getActivity().runOnUiThread(() -> {
                                    AppUtils.showToast(getContext(), "You don't have Telegram app. Share via other apps", true);
                                });
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                sendIntent.setType("image/*");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, fullPostShare);
                                sendIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
                                startActivity(shareSheetIntent);
                                customShareSheetFragment.dismiss();
                            }
                        }
                    };
                    thread.start();
                }

                @Override
                public void onLoadFailed(Drawable errorDrawable) {
                    super.onLoadFailed(errorDrawable);
                    mImageDownloadProgress.dismiss();
                    AppUtils.showToast(getContext(), "Image failed to download. Try again", false);
                }

                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {

                }
            });
        } else if (post.getMediaObject().getMediaType().equals("video")) {
            downloadTask = new DownloadTask(Package, fullPostShare);
            downloadTask.execute(post.getMediaObject().getMediaLink());
            customShareSheetFragment.dismiss();
        } else {
            AppUtils.showToast(getContext(), "Invalid file type. Share text, image or video posts", true);
            if (!post.getPostText().isEmpty()) {
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, fullPostShare);
                startActivity(shareSheetIntent);
            }
        }
    }

    /**
     * Shortens the text to a length limit read from the remote config key "twitterTxtLimitNew",
     * then tries the app directly, falling back to the web tweet page with the encoded text.
     */
    private void handleTwitterTxtPost(String Package, Post post, String sharerText) {
        Intent sharerIntent = new Intent();
        String fullPostShare;
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        // The cut point is the limit minus the sharer text's length minus 3 for "...". Example:
        // limit 280 and a 40-character sharer text give 237; a 300-character post becomes its
        // first 237 characters, "...", a blank line and the sharer text, while a 200-character
        // post is kept whole. A config value that is not a whole number makes Integer.parseInt
        // throw NumberFormatException.
        if (post.getPostText().length() >= Integer.parseInt(remoteConfig.getString("twitterTxtLimitNew")) - sharerText.length() - 3) {
            String path = post.getPostText().substring(0, (Integer.parseInt(remoteConfig.getString("twitterTxtLimitNew")) - sharerText.length() - 3));
            fullPostShare = path + "..." + "\n\n" + sharerText;
        } else {
            fullPostShare = post.getPostText() + "\n\n" + sharerText;
        }
        try {
            sharerIntent.setAction(android.content.Intent.ACTION_SEND);
            sharerIntent.putExtra(Intent.EXTRA_TEXT, fullPostShare);
            sharerIntent.setType("text/plain");
            sharerIntent.setPackage(Package);
            startActivity(sharerIntent);
            customShareSheetFragment.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                // The whole shortened text, URL-encoded, is passed as the url parameter of the web
                // page; a failure here is only printed.
                fullPostShare = "https://twitter.com/intent/tweet?url=" + URLEncoder.encode(fullPostShare, "UTF-8");
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(fullPostShare));
                startActivity(browserIntent);
                customShareSheetFragment.dismiss();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Like the WhatsApp media handler, but the shortened text goes to the app directly and to the
     * video download, while the chooser fallback and the text-only branch use the full text.
     */
    private void handleTwitterMediaPost(String Package, Post post, String sharerText) {
        Intent sendIntent = new Intent();
        Intent sharerIntent = new Intent();
        Intent shareSheetIntent = Intent.createChooser(sendIntent, null);
        String fullPostShare = post.getPostText() + "\n\n" + sharerText;

        String txtForTwitter;
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        if (post.getPostText().length() >= Integer.parseInt(remoteConfig.getString("twitterTxtLimitNew")) - sharerText.length() - 3) {
            String temp = post.getPostText().substring(0, (Integer.parseInt(remoteConfig.getString("twitterTxtLimitNew")) - sharerText.length() - 3));
            txtForTwitter = temp + "..." + "\n\n" + sharerText;
        } else {
            txtForTwitter = post.getPostText() + "\n\n" + sharerText;
        }

        if (post.getMediaObject().getMediaType().equals("photo")) {
            mImageDownloadProgress.setIndeterminate(true);
            mImageDownloadProgress.show();
            String urlImage = AppUtils.getFileUri(post.getMediaObject().getId());
            Glide.with(this).asBitmap().load(urlImage).into(new CustomTarget<Bitmap>() {
                @Override
                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            Uri bmpUri = AppUtils.getLocalBitmapUri(resource, getContext());
                            mImageDownloadProgress.dismiss();
                            try {
                                sharerIntent.setAction(android.content.Intent.ACTION_SEND);
                                sharerIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                sharerIntent.setType("image/*");
                                sharerIntent.putExtra(Intent.EXTRA_TEXT, txtForTwitter);
                                sharerIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
                                sharerIntent.setPackage(Package);
                                startActivity(sharerIntent);
                                customShareSheetFragment.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                                getActivity().runOnUiThread(() -> {
                                    AppUtils.showToast(getContext(), "You don't have Twitter app. Share via other apps", true);
                                });
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                sendIntent.setType("image/*");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, fullPostShare);
                                sendIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
                                startActivity(shareSheetIntent);
                                customShareSheetFragment.dismiss();
                            }
                        }
                    };
                    thread.start();
                }

                @Override
                public void onLoadFailed(Drawable errorDrawable) {
                    super.onLoadFailed(errorDrawable);
                    mImageDownloadProgress.dismiss();
                    AppUtils.showToast(getContext(), "Image failed to download. Try again", false);
                }

                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {
                }
            });
        } else if (post.getMediaObject().getMediaType().equals("video")) {
            downloadTask = new DownloadTask(Package, txtForTwitter);
            downloadTask.execute(post.getMediaObject().getMediaLink());
            customShareSheetFragment.dismiss();
        } else {
            AppUtils.showToast(getContext(), "Invalid file type. Share text, image or video posts", true);
            if (!post.getPostText().isEmpty()) {
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, fullPostShare);
                startActivity(shareSheetIntent);
            }
        }
    }

    /**
     * Uses the "linkedInTxtLimitNew" limit with the same cut rule as the Twitter text handler. If
     * the app cannot be started, the text is copied to the clipboard and the LinkedIn
     * share-offsite page opens with the permalink link.
     */
    private void handleLinkedInTxtPost(String Package, Post post, Permalink permalink, String sharerText) {
        Intent sharerIntent = new Intent();
        String fullPostShare;
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        if (post.getPostText().length() >= Integer.parseInt(remoteConfig.getString("linkedInTxtLimitNew")) - sharerText.length() - 3) {
            String path = post.getPostText().substring(0, (Integer.parseInt(remoteConfig.getString("linkedInTxtLimitNew")) - sharerText.length() - 3));
            fullPostShare = path + "..." + "\n\n" + sharerText;
        } else {
            fullPostShare = post.getPostText() + "\n\n" + sharerText;
        }
        try {
            sharerIntent.setAction(android.content.Intent.ACTION_SEND);
            sharerIntent.putExtra(Intent.EXTRA_TEXT, fullPostShare);
            sharerIntent.setType("text/plain");
            sharerIntent.setPackage(Package);
            startActivity(sharerIntent);
            customShareSheetFragment.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                AppUtils.saveToClipboard(getContext(), "Post text", fullPostShare);
                AppUtils.showToast(getContext(), "Post copied to clipboard", true);
                String linkedInUrl = "https://www.linkedin.com/sharing/share-offsite/?url=" + permalink.getLink();
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(linkedInUrl));
                startActivity(browserIntent);
                customShareSheetFragment.dismiss();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Shortens the text by the LinkedIn limit and, for photos and videos, also copies it to the
     * clipboard before sending; the chooser fallback and the text branch use the full text.
     */
    private void handleLinkedInMediaPost(String Package, Post post, String sharerText) {
        Intent sendIntent = new Intent();
        Intent sharerIntent = new Intent();
        Intent shareSheetIntent = Intent.createChooser(sendIntent, null);
        String fullPostShare = post.getPostText() + "\n\n" + sharerText;

        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        // Same cut rule as handleLinkedInTxtPost, written as one conditional expression.
        String textForLinkedIn = post.getPostText().length() >= Integer.parseInt(remoteConfig.getString("linkedInTxtLimitNew")) - sharerText.length() - 3 ?
                post.getPostText().substring(0, (Integer.parseInt(remoteConfig.getString("linkedInTxtLimitNew")) - sharerText.length() - 3)) + "..." + "\n\n" + sharerText
                : post.getPostText() + "\n\n" + sharerText;

        if (post.getMediaObject().getMediaType().equals("photo")) {
            mImageDownloadProgress.setIndeterminate(true);
            mImageDownloadProgress.show();
            String urlImage = AppUtils.getFileUri(post.getMediaObject().getId());
            Glide.with(this).asBitmap().load(urlImage).into(new CustomTarget<Bitmap>() {
                @Override
                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            Uri bmpUri = AppUtils.getLocalBitmapUri(resource, getContext());
                            mImageDownloadProgress.dismiss();
                            try {
                                // Clipboard and toast are posted to the UI thread from this worker
                                // thread.
                                getActivity().runOnUiThread(() -> {
                                    AppUtils.saveToClipboard(getContext(), "Post text", textForLinkedIn);
                                    AppUtils.showToast(getContext(), "Post copied to clipboard", true);
                                });
                                sharerIntent.setAction(android.content.Intent.ACTION_SEND);
                                sharerIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                sharerIntent.setType("image/*");
                                sharerIntent.putExtra(Intent.EXTRA_TEXT, textForLinkedIn);
                                sharerIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
                                sharerIntent.setPackage(Package);
                                startActivity(sharerIntent);
                                customShareSheetFragment.dismiss();
                            } catch (Exception e) {
                                getActivity().runOnUiThread(() -> {
                                    AppUtils.showToast(getContext(), "You don't have Linkedin app. Share via other apps", true);
                                });
                                e.printStackTrace();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                sendIntent.setType("image/*");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, fullPostShare);
                                sendIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
                                startActivity(shareSheetIntent);
                                customShareSheetFragment.dismiss();
                            }
                        }
                    };
                    thread.start();
                }

                @Override
                public void onLoadFailed(Drawable errorDrawable) {
                    super.onLoadFailed(errorDrawable);
                    mImageDownloadProgress.dismiss();
                    AppUtils.showToast(getContext(), "Image failed to download. Try again", false);
                }

                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {
                }
            });
        } else if (post.getMediaObject().getMediaType().equals("video")) {
            downloadTask = new DownloadTask(Package, textForLinkedIn);
            downloadTask.execute(post.getMediaObject().getMediaLink());

            // The clipboard copy is made right after the download starts, before the video is
            // sent.
            AppUtils.saveToClipboard(getContext(), "Post text", textForLinkedIn);
            AppUtils.showToast(getContext(), "Post copied to clipboard", true);
            customShareSheetFragment.dismiss();
        } else {
            AppUtils.showToast(getContext(), "Invalid file type. Share text, image or video posts", true);
            if (!post.getPostText().isEmpty()) {
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, fullPostShare);
                startActivity(shareSheetIntent);
            }
        }
    }

    /**
     * Puts the post text on the clipboard and sends only the sharer text to the app. If the app
     * cannot be started, a web share dialog opens with the permalink link, the encoded post text
     * as quote and the post id in the redirect address.
     */
    private void handleFbTxtPost(String Package, Post post, Permalink permalink, String sharerText) {
        Intent sharerIntent = new Intent();
        try {
            AppUtils.saveToClipboard(getContext(), "Post text", post.getPostText());
            AppUtils.showToast(getContext(), "Post copied to clipboard", true);
            sharerIntent.setAction(android.content.Intent.ACTION_SEND);
            // EXTRA_TEXT carries only the sharer text; the post text reaches the app only through
            // the clipboard copy above.
            sharerIntent.putExtra(Intent.EXTRA_TEXT, sharerText);
            sharerIntent.setType("text/plain");
            sharerIntent.setPackage(Package);
            startActivity(sharerIntent);
            customShareSheetFragment.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                String path = "https://www.facebook.com/dialog/share?href=<url>&app_id=YOUR_FACEBOOK_APP_ID&quote=<postTxt>&redirect_uri=https://samplesite.example/posts/<postId>"
                        .replaceAll("<url>", permalink.getLink())
                        .replaceAll("<postTxt>", URLEncoder.encode(post.getPostText(), "UTF-8")).replaceAll("<postId>", post.getId());
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(path));
                startActivity(browserIntent);
                customShareSheetFragment.dismiss();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Photos and videos go to the app with only the sharer text attached, while the full text is
     * put on the clipboard; the chooser fallback and the text branch carry the full text.
     */
    private void handleFbMediaPost(String Package, Post post, String sharerText) {
        Intent sendIntent = new Intent();
        Intent sharerIntent = new Intent();
        Intent shareSheetIntent = Intent.createChooser(sendIntent, null);
        String fullPostShare = post.getPostText() + "\n\n" + sharerText;

        if (post.getMediaObject().getMediaType().equals("photo")) {
            mImageDownloadProgress.setIndeterminate(true);
            mImageDownloadProgress.show();
            String urlImage = AppUtils.getFileUri(post.getMediaObject().getId());
            Glide.with(this).asBitmap().load(urlImage).into(new CustomTarget<Bitmap>() {
                @Override
                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            Uri bmpUri = AppUtils.getLocalBitmapUri(resource, getContext());
                            mImageDownloadProgress.dismiss();
                            try {
                                getActivity().runOnUiThread(() -> {
                                    AppUtils.saveToClipboard(getContext(), "Post text", fullPostShare);
                                    AppUtils.showToast(getContext(), "Post copied to clipboard", false);
                                });
                                sharerIntent.setAction(android.content.Intent.ACTION_SEND);
                                sharerIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                sharerIntent.setType("image/*");
                                sharerIntent.putExtra(Intent.EXTRA_TEXT, sharerText);
                                sharerIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
                                sharerIntent.setPackage(Package);
                                startActivity(sharerIntent);
                                customShareSheetFragment.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                                getActivity().runOnUiThread(() -> {
                                    AppUtils.showToast(getContext(), "You don't have Facebook app. Share via other apps", true);
                                });
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                sendIntent.setType("image/*");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, fullPostShare);
                                sendIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
                                startActivity(shareSheetIntent);
                                customShareSheetFragment.dismiss();
                            }
                        }
                    };
                    thread.start();
                }

                @Override
                public void onLoadFailed(Drawable errorDrawable) {
                    super.onLoadFailed(errorDrawable);
                    mImageDownloadProgress.dismiss();
                    AppUtils.showToast(getContext(), "Image failed to download. Try again", false);
                }

                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {
                }
            });
        } else if (post.getMediaObject().getMediaType().equals("video")) {
            // The video is sent with only the sharer text, as in the photo path.
            downloadTask = new DownloadTask(Package, sharerText);
            downloadTask.execute(post.getMediaObject().getMediaLink());
            AppUtils.saveToClipboard(getContext(), "Post text", fullPostShare);
            AppUtils.showToast(getContext(), "Post copied to clipboard", true);
            customShareSheetFragment.dismiss();
        } else {
            AppUtils.showToast(getContext(), "Invalid file type. Share text, image or video posts", true);
            if (!post.getPostText().isEmpty()) {
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, fullPostShare);
                startActivity(shareSheetIntent);
            }
        }
    }

    /**
     * A post without photo or video is shared as an image: Glide fetches the share image for this
     * post from POST_SHARE_IMAGE_URI with the post id in place of "<postId>". The full text plus a
     * fixed handle goes to the clipboard, and the sharer text is sent as EXTRA_TITLE rather than
     * EXTRA_TEXT.
     */
    private void handleInstaTextPost(String Package, Post post, String sharerText) {
        Intent sendIntent = new Intent();
        Intent sharerIntent = new Intent();
        Intent shareSheetIntent = Intent.createChooser(sendIntent, null);
        String fullPostShare = post.getPostText() + "\n\n" + sharerText;

        String urlImage = Constants.POST_SHARE_IMAGE_URI.replaceAll("<postId>", post.getId());

        mImageDownloadProgress.setIndeterminate(true);
        mImageDownloadProgress.show();
        Glide.with(this).asBitmap().load(urlImage).into(new CustomTarget<Bitmap>() {
            @Override
            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        Uri bmpUri = AppUtils.getLocalBitmapUri(resource, getContext());
                        mImageDownloadProgress.dismiss();
                        try {
                            getActivity().runOnUiThread(() -> {
                                AppUtils.saveToClipboard(getContext(), "Share", fullPostShare + " @sampleco");
                                AppUtils.showToast(getContext(), "Post copied to clipboard", true);
                            });
                            sharerIntent.setAction(android.content.Intent.ACTION_SEND);
                            sharerIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            sharerIntent.setType("image/*");
                            sharerIntent.putExtra(Intent.EXTRA_TITLE, sharerText);
                            sharerIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
                            sharerIntent.setPackage(Package);
                            startActivity(sharerIntent);
                            customShareSheetFragment.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                            getActivity().runOnUiThread(() -> {
                                AppUtils.showToast(getContext(), "You don't have Instagram app. Share via other apps", true);
                            });
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            sendIntent.setType("image/*");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, fullPostShare);
                            sendIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
                            startActivity(shareSheetIntent);
                            customShareSheetFragment.dismiss();
                        }
                    }
                };
                thread.start();
            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                super.onLoadFailed(errorDrawable);
                mImageDownloadProgress.dismiss();
                AppUtils.showToast(getContext(), "Image failed to download. Try again", false);
            }

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {
            }
        });
    }

    /**
     * Photos follow the Instagram text handler's pattern with the post's own image. Videos are
     * downloaded with the full text, and the clipboard gets that text plus the fixed handle.
     */
    private void handleInstaMediaPost(String Package, Post post, String sharerText) {
        Intent sendIntent = new Intent();
        Intent sharerIntent = new Intent();
        Intent shareSheetIntent = Intent.createChooser(sendIntent, null);
        String fullPostShare = post.getPostText() + "\n\n" + sharerText;

        if (post.getMediaObject().getMediaType().equals("photo")) {
            mImageDownloadProgress.setIndeterminate(true);
            mImageDownloadProgress.show();
            String urlImage = AppUtils.getFileUri(post.getMediaObject().getId());
            Glide.with(this).asBitmap().load(urlImage).into(new CustomTarget<Bitmap>() {
                @Override
                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            Uri bmpUri = AppUtils.getLocalBitmapUri(resource, getContext());
                            mImageDownloadProgress.dismiss();
                            try {
                                getActivity().runOnUiThread(() -> {
                                    AppUtils.saveToClipboard(getContext(), "Share", fullPostShare + " @sampleco");
                                    AppUtils.showToast(getContext(), "Post copied to clipboard", true);
                                });
                                sharerIntent.setAction(Intent.ACTION_SEND);
                                sharerIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                sharerIntent.setType("image/*");
                                sharerIntent.putExtra(Intent.EXTRA_TITLE, sharerText);
                                sharerIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
                                sharerIntent.setPackage(Package);
                                startActivity(sharerIntent);
                                customShareSheetFragment.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                                getActivity().runOnUiThread(() -> {
                                    AppUtils.showToast(getContext(), "You don't have Instagram app. Share via other apps", true);
                                });
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                sendIntent.setType("image/*");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, fullPostShare);
                                sendIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
                                startActivity(shareSheetIntent);
                                customShareSheetFragment.dismiss();
                            }
                        }
                    };
                    thread.start();
                }

                @Override
                public void onLoadFailed(Drawable errorDrawable) {
                    super.onLoadFailed(errorDrawable);
                    mImageDownloadProgress.dismiss();
                    AppUtils.showToast(getContext(), "Image failed to download. Try again", false);
                }

                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {
                }
            });
        } else if (post.getMediaObject().getMediaType().equals("video")) {
            downloadTask = new DownloadTask(Package, fullPostShare);
            downloadTask.execute(post.getMediaObject().getMediaLink());
            AppUtils.saveToClipboard(getContext(), "Post text", fullPostShare + " @sampleco");
            AppUtils.showToast(getContext(), "Post copied to clipboard", true);
            customShareSheetFragment.dismiss();
        } else {
            AppUtils.showToast(getContext(), "Invalid file type. Share text, image or video posts", true);
            if (!post.getPostText().isEmpty()) {
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, fullPostShare);
                startActivity(shareSheetIntent);
            }
        }
    }

    /**
     * Opens Pinterest's pin-create page in a browser. The description is the author's display
     * name, " : ", the post text, a blank line and the sharer text; the image is the post's media
     * file, or the post's share image when it has no media. All three values are URL-encoded
     * before they are inserted.
     */
    private void handlePinterestPost(Post post, Permalink permalink, String sharerText) {
        String description = post.getUser().getDisplayName() + " : " + post.getPostText() + "\n\n" + sharerText;
        String imageUrl = post.getMediaObject() != null ? AppUtils.getFileUri(post.getMediaObject().getId())
                : Constants.POST_SHARE_IMAGE_URI.replaceAll("<postId>", post.getId());
        try {
            String pinterestUrl = "https://in.pinterest.com/pin/create/button/?url=<permalink>&description=<postTxt>&media=<imageUrl>"
                    .replaceAll("<permalink>", URLEncoder.encode(permalink.getLink(), "UTF-8"))
                    .replaceAll("<postTxt>", URLEncoder.encode(description, "UTF-8"))
                    .replaceAll("<imageUrl>", URLEncoder.encode(imageUrl, "UTF-8"));

            Log.d(TAG, "onResourceReady: URL " + pinterestUrl);
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse(pinterestUrl));
            startActivity(browserIntent);
            customShareSheetFragment.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the full text through the system chooser with no target package.
     */
    private void handleMoreTxtPost(Post post, String sharerText) {
        Intent sendIntent = new Intent();
        Intent shareSheetIntent = Intent.createChooser(sendIntent, null);
        String fullPostShare = post.getPostText() + "\n\n" + sharerText;
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, fullPostShare);
        sendIntent.setType("text/plain");
        startActivity(shareSheetIntent);
        customShareSheetFragment.dismiss();
    }

    /**
     * No package is set here: photos go straight to the chooser without a direct attempt, and
     * videos pass a null package so DownloadTask leaves its intent open to any matching app.
     */
    private void handleMoreMediaPost(Post post, String sharerText) {
        Intent sendIntent = new Intent();
        Intent shareSheetIntent = Intent.createChooser(sendIntent, null);
        String fullPostShare = post.getPostText() + "\n\n" + sharerText;
        if (post.getMediaObject().getMediaType().equals("photo")) {
            mImageDownloadProgress.setIndeterminate(true);
            mImageDownloadProgress.show();
            String urlImage = AppUtils.getFileUri(post.getMediaObject().getId());
            Glide.with(this).asBitmap().load(urlImage).into(new CustomTarget<Bitmap>() {
                @Override
                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            Uri bmpUri = AppUtils.getLocalBitmapUri(resource, getContext());
                            mImageDownloadProgress.dismiss();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            sendIntent.setType("image/*");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, fullPostShare);
                            sendIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
                            startActivity(shareSheetIntent);
                            customShareSheetFragment.dismiss();
                        }
                    };
                    thread.start();
                }

                @Override
                public void onLoadFailed(Drawable errorDrawable) {
                    super.onLoadFailed(errorDrawable);
                    mImageDownloadProgress.dismiss();
                    AppUtils.showToast(getContext(), "Image failed to download. Try again", false);
                }

                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {
                }
            });
        } else if (post.getMediaObject().getMediaType().equals("video")) {
            downloadTask = new DownloadTask(null, fullPostShare);
            downloadTask.execute(post.getMediaObject().getMediaLink());
            customShareSheetFragment.dismiss();
        } else {
            AppUtils.showToast(getContext(), "Invalid file type. Share text, image or video posts", true);
            if (!post.getPostText().isEmpty()) {
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, fullPostShare);
                startActivity(shareSheetIntent);
            }
        }
    }

    @Override
    public void onShareToPostClicked(Post post, String shareText) {
        Bundle bundle = new Bundle();
        // A single newline joins the texts here, where the app shares use a blank line.
        bundle.putString("text", post.getPostText() + "\n" + shareText);
        NavHostFragment.findNavController(getParentFragment())
                .navigate(R.id.action_navigation_home_to_navigation_create_post, bundle);
    }

    @Override
    public void onShareToChatsClicked(Post post, String shareText) {
        Bundle bundle = new Bundle();
        bundle.putString("text", post.getPostText() + "\n" + shareText);
        bundle.putBoolean("showHeader", false);
        NavHostFragment.findNavController(getParentFragment())
                .navigate(R.id.action_navigation_home_to_navigation_intent, bundle);
    }

    @Override
    public void onShareSheetCancel() {
        customShareSheetFragment.dismiss();
    }

    /**
     * Downloads a video to the app's external files directory and sends it to another app.
     * doInBackground returns null on success and an error text otherwise, and onPostExecute picks
     * the toast from that; a partial wake lock is held from onPreExecute until the task finishes
     * or is cancelled.
     */
    private class DownloadTask extends AsyncTask<String, Integer, String> {
        /**
         * Created in onPreExecute and released in onCancelled or onPostExecute, whichever runs.
         */
        private PowerManager.WakeLock mWakeLock;
        /**
         * A null pkgName leaves the share intent without a package, so any matching app can take
         * it.
         */
        private String pkgName, fullPostText;

        public DownloadTask(String pkgName, String fullPostText) {
            this.pkgName = pkgName;
            this.fullPostText = fullPostText;
        }

        @Override
        protected String doInBackground(String... sUrl) {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            Uri fileUri = null;
            try {
                // A malformed URL throws here and is caught below, becoming the error result.
                URL url = new URL(sUrl[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // The status line becomes the result, so onPostExecute shows the failure
                    // toast; the finally block still disconnects.
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                }

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();

                // download the file
                input = connection.getInputStream();

                // Named by the current time in milliseconds with an .mp4 extension, whatever the
                // server sends.
                File audioFile = new File(getContext().getExternalFilesDir(""), System.currentTimeMillis() + ".mp4");
                output = new FileOutputStream(audioFile);

                // Copies in 4096-byte chunks.
                byte data[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // allow canceling with back button
                    if (isCancelled()) {
                        input.close();
                        return null;
                    }
                    // total is a long, so total * 100 stays exact for large files. Example:
                    // 500,000 of 2,000,000 bytes gives 25; with an unknown length of -1 no
                    // progress is sent and the dialog stays indeterminate.
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) // only if total length is known
                        publishProgress((int) (total * 100 / fileLength));
                    output.write(data, 0, count);
                }
                // From API 24, file URIs passed to other apps are rejected, so a FileProvider
                // content URI is used there; its authority string must match the provider declared
                // for the app.
                fileUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                        FileProvider.getUriForFile(getContext(), "org.calladex.messenger2.provider", audioFile) : Uri.fromFile(audioFile);

                // share the downloaded video, falling back to the system chooser
                try {
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent.setType("video/mp4");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, fullPostText);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                    // Set only when a target app was chosen; the chooser path passes null.
                    if (pkgName != null) {
                        shareIntent.setPackage(pkgName);
                    }
                    startActivity(shareIntent);
                } catch (Exception e) {
                    // If the targeted start fails, the file goes through the system chooser
                    // without the text.
                    e.printStackTrace();
                    Intent chooserIntent = new Intent();
                    chooserIntent.setAction(Intent.ACTION_SEND);
                    chooserIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    chooserIntent.setType("video/mp4");
                    chooserIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                    startActivity(Intent.createChooser(chooserIntent, null));
                }
            } catch (Exception e) {
                // An exception from the connection, the copy or the fallback share ends here, and
                // its description as the result makes onPostExecute show the failure toast.
                e.printStackTrace();
                return e.toString();
            } finally {
                // Streams are closed and the connection dropped on every exit, including the early
                // returns for a bad status and for cancellation; errors while closing are ignored.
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

            // null signals success to onPostExecute.
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // take CPU lock to prevent CPU from going off if the user
            // presses the power button during download
            PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
            // Tagged with the task's class name; the timeout passed below lets the lock free
            // itself even if neither release runs.
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    getClass().getName());
            mWakeLock.acquire(10 * 60 * 1000L /*10 minutes*/);
            mVideoDownloadProgress.show();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // if we get here, length is known, now set indeterminate to false
            mVideoDownloadProgress.setIndeterminate(false);
            // The percentage from doInBackground becomes the bar's value out of 100.
            mVideoDownloadProgress.setMax(100);
            mVideoDownloadProgress.setProgress(progress[0]);
        }

        @Override
        protected void onCancelled(String result) {
            mWakeLock.release();
        }

        @Override
        protected void onPostExecute(String result) {
            mWakeLock.release();
            mVideoDownloadProgress.dismiss();
            if (result != null)
                AppUtils.showToast(getContext(), "Video failed to download. Try again", false);
            else {
                AppUtils.showToast(getContext(), "Download Completed", false);
            }
        }
    }
}
