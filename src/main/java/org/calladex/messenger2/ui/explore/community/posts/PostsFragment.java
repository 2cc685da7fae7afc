/*
 * Shows one community's posts in a paged, pull-to-refresh list and carries out what the user does
 * with a post: liking, opening, deleting, reporting, tagging, copying, viewing media, downloading
 * documents and sharing. A community delivered by the activity-scoped landing view model resets
 * paging to page 1 and starts a feed request over the socket connection. Replies are written into
 * the parent-scoped posts view model, whose live data the feed adapter observes. Scrolling near
 * the end requests the next page until an empty page marks the end. Sharing opens a share sheet
 * whose app choice comes back to onAppClicked, which picks a per-platform handler.
 */
package org.calladex.messenger2.ui.explore.community.posts;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.os.Parcelable;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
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
import com.github.chrisbanes.photoview.PhotoView;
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
import java.util.Vector;

import org.calladex.messenger2.MainActivity;
import org.calladex.messenger2.MyApplication;
import org.calladex.messenger2.R;
import org.calladex.messenger2.config.Constants;
import org.calladex.messenger2.models.Community;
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
import org.calladex.messenger2.ui.explore.community.CommunityLandingViewModel;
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
 * The feed adapter, the tag dialog's adapter and the share sheet are each constructed with this
 * fragment, so their events arrive at the interface methods below. MediaPlayerUtils.Listener
 * supplies the audio progress and completion callbacks.
 */
public class PostsFragment extends Fragment implements OnPostClickListener, MultiSelectViewHolder.OnItemSelectedListener, MediaPlayerUtils.Listener, OnShareSheetClickListener {

    /**
     * Bundle keys for the saved page number and the saved layout manager state.
     * onSaveInstanceState writes them and onViewStateRestored reads them back.
     */
    public static final String CURRENT_PAGE_KEY = "current_page";
    public static final String LIST_STATE_KEY = "post_feed_rv";
    /**
     * Audio status per post id, replaced on each emission of the view model's audio status.
     * onAudioUpdate reads it to find the playing post, and onAudioComplete clears it before a
     * rebuild.
     */
    public HashMap<String, AudioStatus> audioStatusList;
    /**
     * Latest video download started by a share handler. The video progress dialog's cancel
     * listener cancels whichever task is stored here, and each new video share replaces it.
     */
    DownloadTask downloadTask;

    private PostsViewModel postsViewModel;
    private PostTagMultiSelectAdapter postTagMultiSelectAdapter;
    private Container recyclerView;
    private LinearLayoutManager linearLayoutManager;
    private ConstraintLayout mLoadingContainer, mNoDataContainer;
    private SwipeRefreshLayout mHomeSwipeRefresh;
    private ProgressDialog mVideoDownloadProgress, mImageDownloadProgress;

    /**
     * List object handed to the feed adapter at construction. onItemViewed and the audio callbacks
     * index into it by position, while new data reaches the adapter through setPosts.
     */
    private Vector<Post> postsList = new Vector<>();
    /**
     * Community whose feed is shown. It is set only by the landing view model observer.
     * getPostsData returns early while it is null, and the navigation bundles and header analytics
     * read it.
     */
    private Community community;
    private View root;
    private SocketConnection socketConnection;
    /**
     * One-based page number sent with each feed request. Community changes and swipe refresh set
     * it to 1, load-more adds one before requesting, and a failed load-more subtracts one. It is
     * saved and restored with the instance state.
     */
    private int currentPage = 1;
    /**
     * Gate read by the scroll listener. load-more sets it itself, getPostsData sets it only for
     * page 1, and every reply except a dropped stale one clears it.
     */
    private boolean isScrollLoading = false;
    /**
     * Becomes true once a reply brings an empty page. The scroll listener reads it through
     * isLastPage().
     */
    private boolean isLastPage = false;
    /**
     * Rows for the tag dialog, reused across dialogs. onPostTagClicked clears it and its reply
     * fills it. The same list object goes to the tag adapter and to the view model.
     */
    private List<SelectableCommunityPage> selectableCommunityPageList = new ArrayList<>();
    /**
     * Share sheet opened by the most recent share click. The platform handlers and
     * onShareSheetCancel dismiss it, so they expect openShareSheet to have stored one first.
     */
    private CustomShareSheetFragment customShareSheetFragment;
    /**
     * Log-only counter. A call that fetches adds one; a call that returns early for a missing
     * community adds two, because both of its log lines pre-increment it.
     */
    private int callCount = 0;
    /**
     * Scroll state of the layout manager. It is captured on save, read back on restore, and
     * applied in onResume and after audio playback finishes.
     */
    private Parcelable state;


    /**
     * Drops the reference to the inflated view when the fragment leaves its activity; onCreateView
     * inflates a new one.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        root = null;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The socket singleton is fetched here, before onCreateView runs, so requests made during
        // view setup and from later callbacks find it set.
        socketConnection = SocketConnection.getInstance();

        // The back callback is registered only when an activity is attached. It casts to
        // MainActivity to reach its nav controller, so this fragment expects to live in that
        // activity.
        if (getActivity() != null) {
            // The callback is enabled from the start and pops the activity's nav controller in
            // place of the default back handling. It is bound to this fragment's lifecycle, so it
            // is active only while the fragment is started and is removed when it is destroyed.
            getActivity().getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    // Handle the back button event
                    Log.e("app/chat", "Back button was pressed");
                    if((MainActivity) getActivity() != null) {
                        ((MainActivity) getActivity()).navController.popBackStack();
                    }

                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The layout manager state is kept in the field as well as written to the bundle. onResume
        // and onAudioComplete read the field.
        state = linearLayoutManager.onSaveInstanceState();
        outState.putParcelable(LIST_STATE_KEY, state);
        outState.putInt(CURRENT_PAGE_KEY, currentPage);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // A null bundle means a first creation, so currentPage and state keep their field values.
        // The community observer receives data only once the view is started, which is after this
        // method. A delivered community therefore still sets currentPage back to 1.
        if (savedInstanceState != null) {
            state = savedInstanceState.getParcelable(LIST_STATE_KEY);
            currentPage = savedInstanceState.getInt(CURRENT_PAGE_KEY);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // A user who is not logged in is sent to login right after the view is built. The feed
        // observers and the first request set up in onCreateView are not undone here.
        if (getActivity() != null && !((MyApplication) getActivity().getApplication()).isUserLoggedIn()) {
            goToLogin();
        }
    }

    //navigate to login page
    public void goToLogin() {
        // The login action is navigated from the parent fragment's controller. Without a parent
        // fragment nothing happens.
        if (getParentFragment() != null) {
            NavHostFragment.findNavController(getParentFragment()).navigate(R.id.action_navigation_community_landing_to_navigation_login);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Scoped to the parent fragment, so this fragment shares one posts view model with other
        // fragments under the same parent, and the data outlives this fragment's view.
        postsViewModel = new ViewModelProvider(requireParentFragment()).get(PostsViewModel.class);
        // Scoped to the activity. It supplies the community whose feed is loaded and a user
        // community value whose presence controls the header row.
        CommunityLandingViewModel landingViewModel = new ViewModelProvider(requireActivity()).get(CommunityLandingViewModel.class);

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        root = inflater.inflate(R.layout.fragment_community_posts, container, false);

        // init looks up views inside root. It must follow the inflate and come before the
        // observers and listeners below, which use those views.
        init();

        // The adapter, layout manager, scroll listener and the post, reaction, audio and header
        // observers are set up only with an attached activity, because the adapter needs the
        // current user from the application object. The fragment is passed twice, filling both
        // listener arguments of the adapter.
        if (getActivity() != null) {
            //set header and adapter for recycler view
            PostsFeedAdapter adapter = new PostsFeedAdapter(getContext(), ((MyApplication) getActivity().getApplication()).getUser_2(), postsList, this, this, false);
            linearLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
            recyclerView.setLayoutManager(linearLayoutManager);
            // The listener's isLoading() and isLastPage() answers come from isScrollLoading and
            // isLastPage, which getPostsData maintains. onItemViewed reports positions of items
            // that come into view.
            recyclerView.addOnScrollListener(new RVLoadMoreListener(linearLayoutManager) {
                @Override
                protected void loadMoreItems() {
                    // Raised before the request is built, so that isLoading() returns true while
                    // this page is in flight.
                    isScrollLoading = true;
                    // The page number advances before the request is sent. A failed request steps
                    // it back, so the next scroll asks for the same page again.
                    currentPage += 1;
                    // The reason string is used only in log output.
                    getPostsData("from load more");

                }

                @Override
                public boolean isLastPage() {
                    return isLastPage;
                }

                @Override
                public boolean isLoading() {
                    return isScrollLoading;
                }

                // Vector.get throws ArrayIndexOutOfBoundsException for a position outside the
                // list. That exception is caught and printed, so a position with no matching post
                // is skipped without marking anything.
                @Override
                public void onItemViewed(int position) {
                    try {
                        setPostViewed(postsList.get(position));
                    } catch (ArrayIndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }
                }

                // The scroll direction and motion layout hooks have no work on this screen and are
                // left empty.
                @Override
                public void onScrollUp() {

                }

                @Override
                public void onScrollDown() {

                }

                @Override
                protected void bindMotionLayout() {

                }

                @Override
                protected void releaseMotionLayout() {

                }
            });

            // Default animator for item add, remove and change animations.
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setAdapter(adapter);

            //observe all posts
            postsViewModel.getPosts().observe(getViewLifecycleOwner(), posts -> {
                // Each emission of the posts live data replaces the adapter's list, whether the
                // reply replaced or appended pages in the view model.
                adapter.setPosts(posts);
                for(int i = 0; i < posts.size(); i++) {
                }
            });

            //observe user reactions
            postsViewModel.getUserReactions().observe(getViewLifecycleOwner(), adapter::setUserReactions);

            //observe audio status list
            postsViewModel.getAudioStatus().observe(getViewLifecycleOwner(), postAudioStatus -> {
                // The same map is kept in audioStatusList, so the media player callbacks can look
                // up the playing post without going through the adapter.
                audioStatusList = postAudioStatus;
                adapter.setAudioStatus(postAudioStatus);
            });

            //observe user community
            landingViewModel.getUserCommunity().observe(getViewLifecycleOwner(), userCommunity -> {
                // The header row is shown whenever the user community value is non-null. The whole
                // adapter is then refreshed.
                Log.d("app/chat", "onCreateView: post page community check called");
                adapter.setHeader(userCommunity != null);
                adapter.notifyDataSetChanged();
            });
        }

        //observe community
        landingViewModel.getCommunity().observe(getViewLifecycleOwner(), community -> {
            // This observer is registered even when no activity is attached. A null community is
            // ignored. Each non-null one replaces the field, goes back to page 1 and fetches, so
            // switching communities replaces the list rather than appending to it.
            if(community != null) {
                this.community = community;
                currentPage = 1;
                getPostsData("from getCommunity observer");
            }
        });

        //observe the loading state of this view
        postsViewModel.getLoading().observe(getViewLifecycleOwner(), isLoading -> {
            // While loading, only the loading container is visible. When loading ends, checkPosts
            // chooses between the list and the no-data view from the current posts value.
            if(isLoading) {
                mLoadingContainer.setVisibility(View.VISIBLE);
                mNoDataContainer.setVisibility(View.GONE);
                recyclerView.setVisibility(View.GONE);
            } else {
                mLoadingContainer.setVisibility(View.GONE);
                checkPosts(postsViewModel.getPosts().getValue());
            }
        });

        //swipe to refresh initialization
        mHomeSwipeRefresh.setOnRefreshListener(() -> {
            // Refresh restarts from page 1. When the reply arrives, getPostsData then replaces the
            // lists and clears the end-of-feed flag.
            currentPage = 1;
            getPostsData("from swipe refresh");
        });

        // When the fragment instance outlives its view, community keeps its value, so the
        // recreated view fetches at once. On a new fragment the field is still null here, and the
        // first fetch comes from the community observer.
        if (community != null) {
            getPostsData("from onCreate");
        }
        return root;
    }

    //mark the post has viewed
    private void setPostViewed(Post p) {
        // Reports a view of one post to the server. The reply is only logged, and no local state
        // changes.
        socketConnection.viewPost(p.getId(), new SocketResponseHandler(getActivity()) {
            @Override
            public void onSuccess() {
                super.onSuccess();
                Log.d("app/chat", "onSuccess: on view post succeed " + getResponse() + " " + p.getId());
            }

            @Override
            public void onFailed() {
                super.onFailed();
                Log.d("app/chat", "onFailed: on view post failed" + getException().getMessage());
            }
        });
    }

    //check the posts size
    private void checkPosts(List<Post> posts) {
        // An empty list hides the feed and shows the no-data view; otherwise the reverse. The
        // loading container is handled by the caller.
        if(posts.size() == 0) {
            recyclerView.setVisibility(View.GONE);
            mNoDataContainer.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            mNoDataContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Looks up the views from root, so it needs the inflated layout, and builds the two download
     * dialogs. Both start indeterminate and can be cancelled by the user. Only the video dialog
     * stops its work on cancel.
     */
    private void init() {
        recyclerView = root.findViewById(R.id.post_feed_recycler_view);
        mHomeSwipeRefresh = root.findViewById(R.id.post_feed_swipe_refresh_layout);
        mLoadingContainer = root.findViewById(R.id.landing_posts_loading_container);
        mNoDataContainer = root.findViewById(R.id.landing_posts_no_data_container);

        mVideoDownloadProgress = new ProgressDialog(getContext());
        mVideoDownloadProgress.setMessage("Downloading...");
        mVideoDownloadProgress.setIndeterminate(true);
        mVideoDownloadProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mVideoDownloadProgress.setCancelable(true);
        // cancel(true) marks the task cancelled and interrupts its thread. doInBackground checks
        // isCancelled between chunks and stops there.
        mVideoDownloadProgress.setOnCancelListener(dialog -> downloadTask.cancel(true));

        mImageDownloadProgress = new ProgressDialog(getContext());
        mImageDownloadProgress.setMessage("Downloading...");
        mImageDownloadProgress.setIndeterminate(true);
        mImageDownloadProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // With both formats null, the image dialog shows a bar without the count and percent text.
        mImageDownloadProgress.setProgressNumberFormat(null);
        mImageDownloadProgress.setProgressPercentFormat(null);
        mImageDownloadProgress.setCancelable(true);
    }

    /**
     * Requests currentPage of the current community's feed. When the reply comes back, the page
     * number at send time decides whether it replaces the lists (page 1) or appends to them.
     * Replies for a page that is no longer current are dropped.
     */
    private void getPostsData(String where) {
        Log.d("app/chat", "getPostsData: TAG_HERE this is getPosts event call " + where + " " + ++callCount + " th times");
        if(community == null) {
            Log.d("app/chat", "getPostsData: TAG_HERE this is getPosts event called but returned " + where + " " + ++callCount + " th times");
            return;
        }
        if (getActivity() != null) {
            // runOnUiThread runs the block at once on the main thread and posts it otherwise. The
            // indicator and loading state are therefore set on the main thread wherever this is
            // called from.
            getActivity().runOnUiThread(() -> {
                mHomeSwipeRefresh.setRefreshing(true);
                // Only the first page shows the full loading view and raises the scroll gate here.
                // Later pages already raised it in loadMoreItems and show only the refresh
                // indicator.
                if (currentPage == 1)  {
                    isScrollLoading = true;
                    postsViewModel.setLoading(true);
                }
            });
        }

        // Captured so the callbacks can tell which page they answer. Example: load-more sends page
        // 3, then a swipe refresh sets currentPage to 1 and sends page 1. When the page-3 reply
        // arrives, 3 != 1, so it is dropped and the lists are left to the page-1 reply.
        final int requestedPage = currentPage;
        // Only the community id, the page and the page size vary. The other arguments are passed
        // as empty strings.
        socketConnection.getFeed("", "", community.getId(), "", "", currentPage, Constants.PAGING_LIMIT, new SocketResponseHandler(getActivity()) {
            @Override
            public void onSuccess() {
                super.onSuccess();

                JSONObject response = getResponse();
                // A reply for a page other than the current one is stale and is dropped.
                if (requestedPage != currentPage) {
                    // Returning here leaves isScrollLoading and the refresh indicator as the newer
                    // request set them; that request's own reply clears them.
                    return;
                }
                // Cleared before parsing, so a parse failure below does not leave the scroll
                // listener blocked.
                isScrollLoading = false;

                try {
                    // Reactions come back keyed by post id and then by reaction type.
                    // onLikeClicked reads this shape when it looks for a like entry.
                    List<Post> updateList = JSONUtils.parsePosts(response.getJSONArray("posts"));
                    HashMap<String, HashMap<String, PostReaction>> reactions = JSONUtils.parsePostReactions(response.getJSONArray("userReactions"));

                    // Stale replies were dropped above, so currentPage is still the page this
                    // reply answers and decides whether it replaces the lists or appends to them.
                    // Page 1 also clears the end-of-feed flag.
                    if (currentPage == 1) {
                        isLastPage = false;
                        // Page 1 replaces posts, reactions and audio state together, so entries
                        // from an earlier community or an earlier refresh do not survive.
                        postsViewModel.setPosts(updateList);
                        postsViewModel.setUserReactions(reactions);
                        postsViewModel.setAudioStatus(updateList);
                    } else {
                        // Later pages are appended to all three, in the same order as the page-1
                        // branch.
                        postsViewModel.addPosts(updateList);
                        postsViewModel.addUserReactions(reactions);
                        postsViewModel.addAudioStatus(updateList);
                    }

                    // An empty page is the only end-of-feed signal. Once isLastPage is true the
                    // scroll listener is told there is nothing more until a page-1 reply sets it
                    // back to false.
                    if(updateList.size() == 0) {
                        // If a reply brings fewer posts than the page size, they are appended, but
                        // the feed is not yet marked ended. Only a later reply with zero posts
                        // sets the flag.
                        isLastPage = true;
                    }

                    // The indicator is stopped in the success path and again in the parse-failure
                    // path, so it does not keep spinning after a malformed reply.
                    mHomeSwipeRefresh.setRefreshing(false);
                } catch (JSONException e) {
                    // A parse error is routed through onFailed, which shows the message, clears
                    // the scroll gate and gives back a load-more page. A malformed reply is
                    // therefore handled like a network failure.
                    setException(e);
                    onFailed();
                    mHomeSwipeRefresh.setRefreshing(false);
                }

                // Clearing the loading state triggers the loading observer, which shows the list
                // or the no-data view. It runs after both the success path and the parse-failure
                // path.
                postsViewModel.setLoading(false);
            }

            @Override
            public void onFailed() {
                super.onFailed();

                // The toast shows the exception's message as is.
                AppUtils.showToast(getContext(), getException().getMessage(), false);
                // Cleared on failure so the scroll listener can try again; a raised gate would
                // block further paging.
                isScrollLoading = false;
                // A failed load-more gives its page back, so the next scroll asks for it again.
                if (requestedPage > 1 && requestedPage == currentPage) {
                    // Example: load-more raised currentPage from 3 to 4 and page 4 failed, so
                    // currentPage returns to 3 and the next scroll asks for 4 again. A failed page
                    // 1 is left as is, and a failure for a page that is no longer current changes
                    // nothing.
                    currentPage = requestedPage - 1;
                }
                postsViewModel.setLoading(false);
                mHomeSwipeRefresh.setRefreshing(false);
            }
        });
    }

    @Override
    public void onPostClicked(Post post) {
        Log.e("app/chat", "Handle click on post, ID: " + post.getId());
        // Opens the post screen with the community, the post and this user's reactions on it. An
        // empty map is sent when no entry exists for the post, so the receiver gets a map rather
        // than nothing.
        String postId = post.getId();
        Bundle bundle = new Bundle();
        bundle.putSerializable("community", community);
        bundle.putSerializable("post", post);

        HashMap<String, HashMap<String, PostReaction>> userReactions = postsViewModel.getUserReactions().getValue();
        HashMap<String, PostReaction> postUserReactions = userReactions != null && userReactions.containsKey(postId) ? userReactions.get(postId) : new HashMap<>();

        bundle.putSerializable("userPostReactions", postUserReactions);

        // The navigation controller is found from this fragment's view, which exists only between
        // onCreateView and the destruction of the view.
        Navigation.findNavController(getView()).navigate(R.id.action_communityLandingFragment_to_navigation_post, bundle);
    }

    @Override
    public void onLikeClicked(Post post) {
        Log.e("app/chat", "Handle click on like button post, ID: " + post.getId());
        // Toggles the like. A non-null like entry in this user's reactions for the post means it
        // is already liked, so the like is deleted; otherwise one is added. The local reactions
        // change only after the server replies, so a failed call leaves the button state as it
        // was.
        String postId = post.getId();
        HashMap<String, HashMap<String, PostReaction>> userReactions = postsViewModel.getUserReactions().getValue();
        HashMap<String, PostReaction> postUserReactions = userReactions != null && userReactions.containsKey(postId) ? userReactions.get(postId) : new HashMap<>();
        boolean hasLiked = postUserReactions.containsKey("like") && postUserReactions.get("like") != null;
        Bundle firebaseBundle = new Bundle();

        if (getActivity() != null) {
            // The user id is added only when an activity is attached; the post id is sent in every
            // case.
            firebaseBundle.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
        }
        firebaseBundle.putString("postId", post.getId());

        if (hasLiked) {
            AnalyticsUtils.log("community_feed_post_unlike_click", firebaseBundle);
            deleteLikeReaction(post);
        } else {
            AnalyticsUtils.log("community_feed_post_like_click", firebaseBundle);
            sendLikeReaction(post);
        }
    }

    private void deleteLikeReaction(Post post) {
        // On success the like entry is removed from the view model, so the next tap on this post
        // sends a like.
        socketConnection.deletePostReaction(post.getId(), "like", new SocketResponseHandler(getActivity()) {
            @Override
            public void onSuccess() {
                super.onSuccess();
                postsViewModel.deleteUserReaction(post.getId(),"like");
                Log.e("app/chat", "Handle undo like post success");
            }

            @Override
            public void onFailed() {
                super.onFailed();
                Log.e("app/chat", "Handle undo like post failed");
                AppUtils.showToast(getContext(), getException().getMessage(), false);
            }
        });
    }

    private void sendLikeReaction(Post post) {
        // On success the reaction object from the reply is stored under the post id. If the reply
        // lacks a parsable reaction, the view model is not changed, and the next tap tries to add
        // a like again.
        socketConnection.addPostReaction(post.getId(), "like", new SocketResponseHandler(getActivity()) {
            @Override
            public void onSuccess() {
                super.onSuccess();

                JSONObject response = getResponse();
                PostReaction postReaction;

                try {
                    postReaction = JSONUtils.parsePostReaction(response.getJSONObject("reaction"));
                    postsViewModel.addUserReaction(post.getId(), postReaction);
                } catch (JSONException ignored) {}

                Log.e("app/chat", "Handle like post success");
            }

            @Override
            public void onFailed() {
                super.onFailed();

                Log.e("app/chat", "Handle like post failed");
                AppUtils.showToast(getContext(), getException().getMessage(), false);
            }
        });

    }

    @Override
    public void onCommentClicked(Post post) {
        // Logs the analytics event first, then opens the same screen as onPostClicked with the
        // same bundle plus an autoFocus flag set to true.
        Bundle firebaseBundle = new Bundle();
        if (getActivity() != null) {
            firebaseBundle.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
        }
        firebaseBundle.putString("postId", post.getId());
        AnalyticsUtils.log("community_feed_post_comment_click", firebaseBundle);

        Log.e("app/chat", "Handle click on comment button on post, ID: " + post.getId());
        String postId = post.getId();
        Bundle bundle = new Bundle();
        bundle.putSerializable("community", community);
        bundle.putSerializable("post", post);
        bundle.putSerializable("autoFocus", true);

        HashMap<String, HashMap<String, PostReaction>> userReactions = postsViewModel.getUserReactions().getValue();
        HashMap<String, PostReaction> postUserReactions = userReactions != null && userReactions.containsKey(postId) ? userReactions.get(postId) : new HashMap<>();

        bundle.putSerializable("userPostReactions", postUserReactions);

        Navigation.findNavController(getView()).navigate(R.id.action_communityLandingFragment_to_navigation_post, bundle);
    }

    @Override
    public void onShareClicked(Post post) {
        // Asks the server for a permalink and sharer text before anything is shown. The share
        // sheet opens only after that reply parses. A failed request shows a toast, and a reply
        // that cannot be parsed opens nothing and shows nothing.
        Bundle firebaseBundle = new Bundle();
        if (getActivity() != null) {
            firebaseBundle.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
        }
        firebaseBundle.putString("postId", post.getId());
        AnalyticsUtils.log("community_feed_post_share_click", firebaseBundle);

        socketConnection.sharePost(post.getId(), new SocketResponseHandler(getActivity()) {
            @Override
            public void onSuccess() {
                super.onSuccess();

                JSONObject response = getResponse();
                Log.e("app/chat", "onSuccess: " + response);

                try {
                    Permalink permalink = JSONUtils.parsePermalink(response.getJSONObject("permalink"));
                    String sharerText = JSONUtils.getStringFromJSON(response, "sharerText", "");

                    openShareSheet(permalink, sharerText, post);
                    // The share count is raised on this Post object directly, not through the view
                    // model. It is raised when the sheet opens, whether or not the user then
                    // shares.
                    post.incrementReactionCount("share");

                } catch (JSONException ignored) {
                }
            }

            @Override
            public void onFailed() {
                super.onFailed();

                Log.e("app/chat", "Handle get_post_permalink failed");
                AppUtils.showToast(getContext(), getException().getMessage(), false);
            }
        });
    }

    private void openShareSheet(Permalink permalink, String sharerText, Post post) {
        // A new sheet is built for each share, with this fragment as its listener. It is kept in
        // the field so the platform handlers and onShareSheetCancel can dismiss it. Showing it on
        // the child fragment manager ties it to this fragment.
        customShareSheetFragment = new CustomShareSheetFragment(this, permalink, sharerText, post);
        customShareSheetFragment.show(getChildFragmentManager(), customShareSheetFragment.getTag());
    }

    @Override
    public void onEditClicked(Post p) {
        // Only logs the click.
        Log.e("app/chat", "Handle click on edit button post, ID: " + p.getId());
    }

    @Override
    public void onDeleteClicked(Post p) {
        // Logs the click, then asks for confirmation. Only the positive button calls
        // sendDeletePost; the negative button just closes the dialog.
        Bundle firebaseBundle = new Bundle();
        if (getActivity() != null) {
            firebaseBundle.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
        }
        firebaseBundle.putString("postId", p.getId());
        AnalyticsUtils.log("community_feed_post_delete_click", firebaseBundle);

        new AlertDialog.Builder(getActivity())
                .setTitle("Confirm Post Deletion")
                .setMessage("This post will be permanently inaccessible once it is deleted. Do you really want to proceed?")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, (dialog, which) -> sendDeletePost(p))
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    private void sendDeletePost(Post p) {
        // Logs a separate confirm event, then deletes on the server. The post leaves the list only
        // when the server reports success; a failure shows its message and the list stays as it
        // was.
        Bundle firebaseBundle = new Bundle();
        firebaseBundle.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
        firebaseBundle.putString("postId", p.getId());
        AnalyticsUtils.log("community_feed_post_delete_confirm", firebaseBundle);

        socketConnection.deletePost(p.getId(), new SocketResponseHandler(getActivity()) {
            @Override
            public void onSuccess() {
                super.onSuccess();

                postsViewModel.deletePost(p);
                Log.e("app/chat", "Handle delete post success");
                AppUtils.showToast(getContext(), "Post deleted successfully", false);
            }

            @Override
            public void onFailed() {
                super.onFailed();

                Log.e("app/chat", "Handle delete post failed");
                AppUtils.showToast(getContext(), getException().getMessage(), false);
            }
        });
    }

    @Override
    public void onReportClicked(Post p) {
        // Logs the click and asks for confirmation. The positive button sends the report through
        // sendReportPost.
        Bundle firebaseBundle = new Bundle();
        if (getActivity() != null) {
            firebaseBundle.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
        }
        firebaseBundle.putString("postId", p.getId());
        AnalyticsUtils.log("community_feed_post_report_click", firebaseBundle);

        Log.e("app/chat", "Handle click on report button post, ID: " + p.getId());
        new AlertDialog.Builder(getActivity())
                .setTitle("Report Post")
                .setMessage("This post will be reported to the administrators for review.\n\n" +
                        "The post will still be visible to you and other members until it is reviewed.\n\n" +
                        "Do you really want to proceed?")
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton(android.R.string.yes, (dialog, which) -> sendReportPost(p))
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    private void sendReportPost(Post p) {
        // Sends the report. Success shows a dialog rather than a toast, and no post data is
        // changed on either outcome.
        Bundle firebaseBundle = new Bundle();
        if (getActivity() != null) {
            firebaseBundle.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
        }
        firebaseBundle.putString("postId", p.getId());
        AnalyticsUtils.log("community_feed_post_report_confirm", firebaseBundle);

        socketConnection.reportPost(p.getId(), new SocketResponseHandler(getActivity()) {
            @Override
            public void onSuccess() {
                super.onSuccess();

                Log.e("app/chat", "Handle report post success");
                new AlertDialog.Builder(getActivity())
                        .setTitle("Success")
                        .setMessage("We have forwarded your report to the administrators for review.")
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setNegativeButton(android.R.string.ok, null)
                        .show();
            }

            @Override
            public void onFailed() {
                super.onFailed();

                Log.e("app/chat", "Handle report post failed");
                AppUtils.showToast(getContext(), getException().getMessage(), false);
            }
        });
    }

    @Override
    public void onOptionsClicked(Post p) {
        Bundle firebaseBundle = new Bundle();
        if (getActivity() != null) {
            firebaseBundle.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
        }
        firebaseBundle.putString("postId", p.getId());
        AnalyticsUtils.log("community_feed_post_options_click", firebaseBundle);

        Log.e("app/chat", "Handle click on options button post, ID: " + p.getId());
        // The bottom sheet gets the post, the current user and this fragment as its listener, and
        // is shown on the child fragment manager.
        PostOptionsBottomSheetDialogFragment postOptionsBottomSheetDialogFragment = new PostOptionsBottomSheetDialogFragment(p, ((MyApplication) getActivity().getApplication()).getUser_2(), this);
        postOptionsBottomSheetDialogFragment.show(getChildFragmentManager(), postOptionsBottomSheetDialogFragment.getTag());
    }

    @Override
    public void onCopyTextClicked(Post p) {
        Bundle firebaseBundle = new Bundle();
        if (getActivity() != null) {
            firebaseBundle.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
        }
        firebaseBundle.putString("postId", p.getId());
        AnalyticsUtils.log("community_feed_post_copy_click", firebaseBundle);

        // ContextCompat.getSystemService returns the clipboard service for this context. The clip
        // carries the post's text as plain text.
        ClipboardManager clipboard = ContextCompat.getSystemService(getContext(), ClipboardManager.class);
        ClipData clip = ClipData.newPlainText("post text", p.getPostText());
        clipboard.setPrimaryClip(clip);
        AppUtils.showToast(getContext(), "Copied", false);
    }

    /**
     * Dislike has no action on this screen.
     */
    @Override
    public void onDisLikeClicked(Post p) {

    }

    @Override
    public void onHeaderClicked() {
        // The header row opens the create-post screen for this community. The analytics bundle
        // reads the community id, so a community must have been delivered before the header is
        // tapped.
        Bundle firebaseBundle = new Bundle();
        if (getActivity() != null) {
            firebaseBundle.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
        }
        firebaseBundle.putString("communityId", community.getId());

        AnalyticsUtils.log("community_feed_learn_today_container_click", firebaseBundle);

        Bundle bundle = new Bundle();
        bundle.putSerializable("community", community);
        Navigation.findNavController(getView()).navigate(R.id.action_communityLandingFragment_to_navigation_create_post, bundle);
    }

    @Override
    public void onProfileClicked(Post p) {
        Bundle firebaseBundle = new Bundle();
        if (getActivity() != null) {
            firebaseBundle.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
        }
        firebaseBundle.putString("postId", p.getId());

        AnalyticsUtils.log("community_feed_post_user_avatar_click", firebaseBundle);

        Bundle bundle = new Bundle();
        bundle.putSerializable("user", p.getUser());
        // Tapping your own avatar only logs analytics. Another user's avatar opens their profile,
        // with the user object in the bundle.
        if (!p.getUser().getId().equals(((MyApplication) getActivity().getApplication()).getUser_2().getId())) {
            Navigation.findNavController(getView()).navigate(R.id.action_communityLandingFragment_to_profileFragment, bundle);
        }
    }

    @Override
    public void onPostTagClicked(Post p) {
        Bundle firebaseBundle = new Bundle();
        if (getActivity() != null) {
            firebaseBundle.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
        }
        firebaseBundle.putString("postId", p.getId());

        AnalyticsUtils.log("community_feed_post_manage_tags_click", firebaseBundle);
        // The shared row list is emptied first, so rows from a previous dialog are neither shown
        // again nor duplicated when this reply arrives.
        selectableCommunityPageList.clear();
        List<String> cpIds = p.getCommunityPageIds();
        // Not cancellable, so the dialog closes only through the close button or after the tag
        // request finishes.
        androidx.appcompat.app.AlertDialog dialog = new MaterialAlertDialogBuilder(getActivity(), R.style.MyThemeOverlay_MaterialComponents_MaterialAlertDialog)
                .setView(R.layout.post_tag_dialog_layout)
                .setCancelable(false)
                .show();
        // The dialog installs its content view when shown, so these lookups must come after show()
        // to find the views.
        TextView closeBtn = dialog.findViewById(R.id.dialog_post_tag_close_btn);
        RecyclerView recyclerView = dialog.findViewById(R.id.dialog_post_tag_recycler_view);
        Button button = dialog.findViewById(R.id.dialog_post_tag_tag_post_btn);
        TextView mLoadingContainer = dialog.findViewById(R.id.post_dialog_loading_container);
        TextView mNoDataContainer = dialog.findViewById(R.id.post_dialog_no_data_container);

        // Tied to the fragment's view lifecycle and removed when the dialog is dismissed.
        postsViewModel.getDialogLoading().observe(getViewLifecycleOwner(), isDialogLoading -> {

            // While the dialog is loading, only its loading text is visible.
            if(isDialogLoading) {
                mLoadingContainer.setVisibility(View.VISIBLE);
                mNoDataContainer.setVisibility(View.GONE);
                recyclerView.setVisibility(View.GONE);
                button.setVisibility(View.GONE);
            } else {
                mLoadingContainer.setVisibility(View.GONE);

                // After loading, any pages found show the list and the tag button. Zero pages show
                // the no-data text instead.
                if(postsViewModel.getCommunityPages().getValue().size() > 0) {
                    recyclerView.setVisibility(View.VISIBLE);
                    button.setVisibility(View.VISIBLE);
                    mNoDataContainer.setVisibility(View.GONE);
                } else {
                    recyclerView.setVisibility(View.GONE);
                    button.setVisibility(View.GONE);
                    mNoDataContainer.setVisibility(View.VISIBLE);
                }

            }
        });

        // The loading flag is set before the request is sent, and both reply paths clear it.
        getActivity().runOnUiThread(() -> postsViewModel.setDialogLoading(true));
        // Pages are requested for the post's own community id.
        socketConnection.getCommunityPages(p.getCommunityId(), "feed", new SocketResponseHandler(getActivity()) {
            @Override
            public void onSuccess() {
                super.onSuccess();

                try {
                    JSONObject response = getResponse();
                    List<CommunityPage> communityPages = JSONUtils.parseCommunityPages(response.getJSONArray("communityPages"));

                    for(int i = 0; i < communityPages.size(); i++) {
                        CommunityPage cp = communityPages.get(i);

                        // Example: the post is tagged with pages a and b, and the server returns
                        // a, b and c. Rows a and b start selected and c starts unselected.
                        if(hasCommunity(cpIds, cp.getId())) {
                            Log.d("app/chat", "onSuccess: condition true" + cp.getTitle());
                            selectableCommunityPageList.add(new SelectableCommunityPage(cp, true));
                        } else {
                            Log.d("app/chat", "onSuccess: condition false" + cp.getTitle());
                            selectableCommunityPageList.add(new SelectableCommunityPage(cp, false));
                        }
                    }

                    // Publishing the list triggers the page observer below, which hands it to the
                    // tag adapter.
                    postsViewModel.setCommunityPages(selectableCommunityPageList);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                postsViewModel.setDialogLoading(false);
            }

            @Override
            public void onFailed() {
                super.onFailed();
                AppUtils.showToast(getContext(), "Error getting communities", false);

                postsViewModel.setDialogLoading(false);
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // The adapter starts with the same list object that the reply fills.
        postTagMultiSelectAdapter = new PostTagMultiSelectAdapter(getContext(), this, selectableCommunityPageList, false);
        recyclerView.setAdapter(postTagMultiSelectAdapter);
        // Each published list replaces the adapter's rows.
        postsViewModel.getCommunityPages().observe(getViewLifecycleOwner(), communityPages -> {
            postTagMultiSelectAdapter.setCommunityPages(communityPages);
        });

        closeBtn.setOnClickListener(v -> dialog.dismiss());

        // The owner is captured now so the dismiss listener removes observers from the same owner
        // they were added with. removeObservers drops all observers registered with that owner on
        // these two live data objects. In this file those are only the ones this method adds.
        androidx.lifecycle.LifecycleOwner viewOwner = getViewLifecycleOwner();
        dialog.setOnDismissListener(d -> {
            postsViewModel.getDialogLoading().removeObservers(viewOwner);
            postsViewModel.getCommunityPages().removeObservers(viewOwner);
        });

        // Collects the ids of the selected pages, in the order the adapter returns them, and sends
        // them with the post id. An empty selection sends an empty array.
        button.setOnClickListener(view -> {
            List<CommunityPage> communityPages = postTagMultiSelectAdapter.getSelectedCommunityPage();
            String cid[] = new String[communityPages.size()];

            for(int i = 0; i < communityPages.size(); i++) {
                cid[i] = communityPages.get(i).getId();
            }

            for(int i = 0; i < cid.length; i++) {
                Log.d("app/chat", "onPostTagClicked: " + cid[i]);
            }

            socketConnection.setCommunityPages(p.getId(), cid, new SocketResponseHandler(getActivity()) {
                @Override
                public void onSuccess() {
                    super.onSuccess();

                    AppUtils.showToast(getContext(), "Post tagged", false);

                    try {
                        JSONObject response = getResponse();
                        JSONObject postObject = JSONUtils.getJSONObject(response, "post");
                        Post post = JSONUtils.parsePost(postObject);

                        // The post parsed from the reply is handed to updatePost in the view
                        // model.
                        postsViewModel.updatePost(post);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The dialog closes after success even when the reply cannot be parsed, and
                    // also after a failure.
                    dialog.dismiss();

                }

                @Override
                public void onFailed() {
                    super.onFailed();
                    AppUtils.showToast(getContext(), "Error tagging post", false);
                    Log.e("app/chat", "onFailed: setCommunityPages Failed");


                    dialog.dismiss();
                }
            });

        });

    }

    /**
     * Selections are read from the adapter when the tag button is pressed, so single selection
     * events need no handling here.
     */
    @Override
    public void onItemSelected(SelectableCommunityPage item) {

    }

    @Override
    public void onDocumentClicked(Post p) {
        // Below Android 10, the download starts only with write-storage permission. Request code
        // 101 must match the check in onRequestPermissionsResult. After a grant the user must tap
        // again, because the download is not resumed.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            Log.d("app/chat", "checkStoragePermission: we have required permissions");

            // The file is fetched from the media link and saved under the original file name by
            // AppUtils.downloadFile.
            MediaObject document = p.getMediaObject();
            String fileUrl = document.getMediaLink();
            String fileName = document.getOriginalFileName();

            AppUtils.showToast(getContext(), "Download started...", false);
            AppUtils.downloadFile(getContext(), fileName, fileUrl);
        } else {
            // After an earlier denial, the rationale dialog sends the user to the app's settings
            // page. Otherwise the system permission prompt is shown.
            if (shouldShowRequestPermissionRationale(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationaleDialog();
            } else {
                // No explanation needed, we can request the permission.
                requestPermissions(
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        Constants.STORAGE_PERMISSION_REQUEST_CODE);

            }
        }

    }


    @Override
    public void onMediaImageClicked(Post p) {
        // Posts without a media object are ignored. Otherwise the image for the media id opens
        // full screen in a popup.
        MediaObject mediaObject = p.getMediaObject();

        if(mediaObject != null) {
            String postImage = mediaObject.getMediaLink(mediaObject.getId());

            if (getActivity() != null) {
                showPopup(getActivity(), postImage);
            }

        }
    }

    @Override
    public void onPostLinkClicked(Post p) {
        MediaObject mediaObject = p.getMediaObject();

        if(mediaObject != null) {
            // Only link media is handled. The URL opens in an external viewer only when the id
            // helper's result contains "error"; other results do nothing here.
            if (mediaObject.getMediaType().equals("link")) {
                String linkId = AppUtils.getIdFromYTLink(mediaObject.getMediaLink(mediaObject.getLink()));

                if (linkId.contains("error")) {


                    String url = mediaObject.getLink();
                    Log.d("app/chat", "onClick: " + url);
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    if (getActivity() != null) {
                        getActivity().startActivity(i);
                    }
                }
            }
        }
    }

    @Override
    public void onVideoZoomClicked(Post p) {
        // Sends the media object, with an empty fromWhere value, to the video player through the
        // parent fragment's navigation controller. Without a parent nothing happens.
        Bundle bundle = new Bundle();
        bundle.putSerializable("mediaObject", p.getMediaObject());
        bundle.putString("fromWhere", "");
        if (getParentFragment() != null) {
            NavHostFragment.findNavController(getParentFragment()).navigate(R.id.action_navigation_community_landing_to_navigation_video_player, bundle);
        }
    }

    /**
     * Downloads one video on a background thread into app-specific external storage and then
     * launches a share intent for it. doInBackground returns null for success or a message for
     * failure, and onPostExecute turns that into a toast. The wake lock taken in onPreExecute is
     * released in onPostExecute, or in onCancelled for a cancelled task.
     */
    private class DownloadTask extends AsyncTask<String, Integer, String> {
        private PowerManager.WakeLock mWakeLock;
        /**
         * Target app package. Null leaves the first share intent untargeted.
         */
        private String pkgName;
        /**
         * Text sent with the first share intent. The chooser fallback sends only the file.
         */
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
                // Only the first argument is used as the URL.
                URL url = new URL(sUrl[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // Any status other than 200 returns a message, and no file is created.
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                }

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();

                // download the file
                input = connection.getInputStream();

                // Creating a temp file to share to other apps.
                File file = new File(getContext().getExternalFilesDir(""), System.currentTimeMillis() + ".mp4");

                // A new file, named with the current time in milliseconds and the .mp4 extension,
                // is written for each download.
                output = new FileOutputStream(file);

                // Reads up to 4096 bytes at a time and writes back exactly the count read, so the
                // last partial chunk is not padded.
                byte[] data = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // allow canceling with back button
                    if (isCancelled()) {
                        // A cancelled task stops before the share step. AsyncTask then calls
                        // onCancelled instead of onPostExecute, so only the wake lock is released
                        // and no toast is shown.
                        input.close();
                        return null;
                    }

                    // Progress is computed in long before the int cast. Example: 2,048,000 bytes
                    // of 4,096,000 gives 2,048,000 * 100 / 4,096,000 = 50. With an unknown length
                    // of -1, no progress is published.
                    total += count;

                    // publishing the progress....
                    if (fileLength > 0) // only if total length is known
                        publishProgress((int) (total * 100 / fileLength));

                    output.write(data, 0, count);
                }

                // After the download finishes, share the file with other apps through a content URI
                Uri contentUri = null;

                // From Android 7 a content URI from FileProvider is used, and its authority string
                // must match the provider declared in the app manifest. Older versions share a
                // file URI directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // Use the FileProvider to get a content URI
                    contentUri = FileProvider.getUriForFile(getContext(), "org.calladex.messenger2.provider", file);
                } else {
                    contentUri = Uri.fromFile(file);
                }

                // The first intent is tried first. If it cannot start, for example because no
                // activity handles it, the exception leads to a chooser with the file but without
                // the text.
                try {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    // FLAG_GRANT_READ_URI_PERMISSION gives the receiving app read access to the
                    // content URI.
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setType("video/mp4");
                    intent.putExtra(Intent.EXTRA_TEXT, fullPostText);
                    intent.putExtra(Intent.EXTRA_STREAM, contentUri);
                    // With a null package the intent is left implicit.
                    if (pkgName != null)
                        intent.setPackage(pkgName);

                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();

                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent.setType("video/mp4");

                    shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);

                    Intent shareSheet = Intent.createChooser(shareIntent, null);
                    startActivity(shareSheet);
                }
            } catch (Exception e) {
                // Any exception, such as a bad URL or a failed write, becomes a returned message,
                // which onPostExecute reports as a failed download.
                e.printStackTrace();
                return e.toString();
            } finally {
                // Streams are closed and the connection disconnected on each exit, including the
                // non-200 return and cancellation. Errors while closing are ignored.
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
            // Null marks success.
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // take CPU lock to prevent CPU from going off if the user
            // presses the power button during download
            PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
            // The partial wake lock keeps the CPU running while the screen is off, so the download
            // continues. It is tagged with this class's name.
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    getClass().getName());
            // The timeout is 10 * 60 * 1000 = 600,000 ms. onPostExecute releases the lock, or
            // onCancelled for a cancelled AsyncTask.
            mWakeLock.acquire(10 * 60 * 1000L /*10 minutes*/);
            // The dialog starts indeterminate and becomes determinate on the first progress
            // update.
            mVideoDownloadProgress.show();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // if we get here, length is known, now set indeterminate to false
            mVideoDownloadProgress.setIndeterminate(false);
            // Progress values are percentages, so the bar runs from 0 to 100.
            mVideoDownloadProgress.setMax(100);
            mVideoDownloadProgress.setProgress(progress[0]);
        }

        @Override
        protected void onCancelled(String result) {
            // The dialog is not dismissed here; cancelling it through its cancel listener has
            // already closed it.
            mWakeLock.release();
        }

        @Override
        protected void onPostExecute(String result) {
            // onPostExecute runs on the main thread, so the dialog and the toast are changed
            // there.
            mWakeLock.release();
            mVideoDownloadProgress.dismiss();
            // Any non-null result, such as an HTTP error line, gives the same generic failure
            // toast. The detail is not shown.
            if (result != null)
                AppUtils.showToast(getContext(), "Video failed to download. Try again", false);
            else
                AppUtils.showToast(getContext(), "Download Completed", false);
        }
    }

    private boolean hasCommunity(List<String> cpIds, String cid) {
        // List.contains compares with equals, so ids match by string value; the method returns the
        // same answer as contains.
        if(cpIds.contains(cid)) {
            return true;
        }

        return false;
    }

    private void showPermissionRationaleDialog() {
        // Yes opens this app's system settings page instead of requesting the permission again.
        // The user grants it there and then taps the document again.
        new AlertDialog.Builder(getContext())
                .setTitle("Permission Required")
                .setMessage("Give permission to access media")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d("app/chat", "showPermissionRationaleDialog: YES Click");
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        if (getActivity() != null) {
                            // The package URI tells the settings screen which app's details to
                            // show.
                            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                            intent.setData(uri);
                            startActivity(intent);
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == Constants.STORAGE_PERMISSION_REQUEST_CODE) {
            // An empty grantResults array, as for an interrupted request, is treated as a denial
            // and logged.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Storage permission granted, proceed with your logic
                AppUtils.showToast(getContext(), "Click again to download", false);
            } else {
                // Storage permission denied, log the denial
                Bundle firebaseBundle = new Bundle();
                if (getActivity() != null) {
                    firebaseBundle.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
                }
                AnalyticsUtils.log("community_feed_download_storage_permission_denied", firebaseBundle);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reapplies the saved scroll position each time the fragment resumes. With no saved state,
        // the list keeps its current position.
        if (state != null) {
            linearLayoutManager.onRestoreInstanceState(state);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The shared media player is released when the fragment itself is destroyed, not when only
        // its view is.
        MediaPlayerUtils.releaseMediaPlayer();
    }

    @Override
    public void onAudioComplete() {
        // Clears all per-post audio state, then rebuilds it from postsList through the view model.
        // That emission reaches the adapter and replaces audioStatusList.
        audioStatusList.clear();
        postsViewModel.setAudioStatus(postsList);

        if (state != null) {
            linearLayoutManager.onRestoreInstanceState(state);
        }
    }

    @Override
    public void onAudioUpdate(int currentPosition) {
        int pos = -1;
        int duration = 0;
        // Finds the first post whose status is PLAYING, walking the indices of audioStatusList and
        // taking each post id from postsList at the same index. Example: if the post at index 2 is
        // playing, pos is 3, and the seek bar of the row at adapter position 3 gets the track's
        // total duration as max, a key step of 1000 and the current position.
        for (int i = 0; i < audioStatusList.size(); i++) {
            AudioStatus current = audioStatusList.get(postsList.get(i).getId());
            int state = current.getAudioState();
            if (state == AudioStatus.AUDIO_STATE.PLAYING.ordinal()) {
                // adapter positions are shifted by one relative to the list
                pos = i + 1;
                duration = current.getTotalDuration();
                break;
            }
        }
        if (pos != -1) {
            // findViewHolderForAdapterPosition returns null for a row that is not laid out, and
            // null is not an instance of the audio holder. An off-screen playing row therefore
            // only produces the log message.
            if(recyclerView.findViewHolderForAdapterPosition(pos) instanceof PostsFeedAdapter.AudioFeedViewHolder) {
                PostsFeedAdapter.AudioFeedViewHolder mHolder = (PostsFeedAdapter.AudioFeedViewHolder) recyclerView.findViewHolderForAdapterPosition(pos);
                if(mHolder != null) {
                    mHolder.mAudioSeek.setMax(duration);
                    mHolder.mAudioSeek.setKeyProgressIncrement(1000);
                    mHolder.mAudioSeek.setProgress(currentPosition);
                }
            } else {
                Log.d("app/chat", "onAudioUpdate: no adapter found");
            }

        }
    }

    /**
     * Inflates the preview, using the activity's image_preview view only for layout parameters,
     * and shows it full screen in a focusable popup.
     */
    private void showPopup(final Activity context, String imgUrl) {
        // Inflate the image preview layout
        LinearLayout viewGroup = (LinearLayout) context.findViewById(R.id.image_preview);
        LayoutInflater layoutInflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = layoutInflater.inflate(R.layout.popup_image_preview_custom_layout, viewGroup, false);

        PhotoView imagePreview = layout.findViewById(R.id.item_image_preview_view);
        // Glide loads the URL asynchronously into the PhotoView, which lets the user zoom and pan
        // the image.
        Glide.with(getContext())
                .load(imgUrl)
                .into(imagePreview);

        Display display  = context.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics ();
        display.getMetrics(outMetrics);

        // Creating the PopupWindow
        final PopupWindow popup = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popup.setBackgroundDrawable(new BitmapDrawable());
        popup.showAtLocation(layout, Gravity.CENTER, 0, 0);

        // Dismiss the popup on close
        ImageButton closeBtn = layout.findViewById(R.id.item_image_preview_close_btn);
        // The close button dismisses the preview.
        closeBtn.setOnClickListener(view -> {
            popup.dismiss();
        });

    }

    @Override
    public void onAppClicked(String packageName, String platform, Permalink permalink, String shareText, Post post) {
        // Routes a chosen share target by platform name. Posts count as media only for photo or
        // video, so other media types take the text handlers. Pinterest is separate: photo posts
        // and posts without media are pinned, and any other media type only shows a toast. Names
        // not listed here, as well as More, use the generic chooser handlers.
        boolean hasMedia = false;

        if (post.getMediaObject() != null)
            hasMedia = post.getMediaObject().getMediaType().equals("photo") || post.getMediaObject().getMediaType().equals("video");

        switch (platform) {
            case "WhatsApp":
                if (hasMedia)
                    HandleWhatsappMediaPost(packageName, post, shareText);
                else
                    HandleWhatsappTextPost(packageName, post, shareText);
                break;

            case "Telegram":
                if (hasMedia)
                    HandleTgMediaPost(packageName, post, shareText);
                else
                    HandleTgTextPost(packageName, post, permalink, shareText);
                break;

            case "Twitter":
                if (hasMedia)
                    handleTwitterMediaPost(packageName, post, shareText);
                else
                    handleTwitterTxtPost(packageName, post, shareText);
                break;

            case "LinkedIn":
                if (hasMedia)
                    handleLinkedInMediaPost(packageName, post, shareText);
                else
                    handleLinkedInTxtPost(packageName, post, permalink, shareText);
                break;

            case "Facebook":
                if (hasMedia)
                    handleFbMediaPost(packageName, post, shareText);
                else
                    handleFbTxtPost(packageName, post, permalink, shareText);
                break;

            case "Instagram":
                if (hasMedia)
                    handleInstaMediaPost(packageName, post, shareText);
                else
                    handleInstaTextPost(packageName, post, shareText);
                break;

            case "Pinterest":
                if (post.getMediaObject() != null) {
                    if (post.getMediaObject().getMediaType().equals("photo"))
                        handlePinterestPost(post, permalink, shareText);
                    else
                        AppUtils.showToast(getContext(), "Only image can be shared", false);
                } else {
                    handlePinterestPost(post, permalink, shareText);
                }
                break;

            case "More":
            default:
                if (hasMedia)
                    handleMoreMediaPost(post, shareText);
                else
                    handleMoreTxtPost(post, shareText);
                break;

        }
    }

    private void HandleWhatsappTextPost(String packageName, Post post, String shareText) {
        // Sends the text to the chosen package. If no activity handles the targeted intent,
        // startActivity throws and the user is told. A chooser built around implicitIntent is then
        // started, after implicitIntent has received the same text. The sheet is dismissed in both
        // cases.
        Intent sendIntent = new Intent();
        Intent implicitIntent = new Intent();
        Intent shareIntent = Intent.createChooser(implicitIntent, null);

        // Example: post text Hello and share text Join us give Hello, then a blank line, then Join
        // us.
        String fullPostText = post.getPostText() + "\n\n" + shareText;

        try {

            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, fullPostText);
            sendIntent.setType("text/plain");
            sendIntent.setPackage(packageName);
            startActivity(sendIntent);

            customShareSheetFragment.dismiss();

        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(getContext(), "You don't have WhatsApp app. Share via other apps", true);

            implicitIntent.setAction(Intent.ACTION_SEND);
            implicitIntent.putExtra(Intent.EXTRA_TEXT, fullPostText);
            implicitIntent.setType("text/plain");

            startActivity(shareIntent);

            customShareSheetFragment.dismiss();
        }
    }

    private void HandleWhatsappMediaPost(String packageName, Post post, String shareText) {
        // Glide loads the image as a bitmap, which is then shared from a background thread.

        Intent sendIntent = new Intent();
        // Shares a photo or video post with one app. Glide downloads photos as a bitmap, which is
        // saved to a local URI on a new thread and sent with the text. Videos go to DownloadTask,
        // which shares once the download finishes. Other media types show a toast and, when the
        // post has text, open a chooser for it.
        Intent sharerIntent = new Intent();
        Intent shareIntent = Intent.createChooser(sendIntent, null);

        String fullPostShare = post.getPostText() + "\n\n" + shareText;

        // Check Media type of the post
        if (post.getMediaObject().getMediaType().equals("photo")) {

            // The image URL is derived from the media object's id by AppUtils.getFileUri.
            String imgUrl = AppUtils.getFileUri(post.getMediaObject().getId());

            // initially image downloading progress.
            mImageDownloadProgress.setIndeterminate(true);
            // The image dialog is reset to indeterminate before each show, because the share
            // handlers all use the same dialog.
            mImageDownloadProgress.show();

            Glide.with(this)
                    .asBitmap()
                    .load(imgUrl)
                    .into(new CustomTarget<Bitmap>() {

                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {

                            // Saving the bitmap to a URI runs on a separate thread, keeping the
                            // file write off the main thread. Toasts from this thread go through
                            // runOnUiThread.
                            new Thread() {
                                @Override
                                public void run() {
                                    super.run();

                                    Uri imageUri = AppUtils.getLocalBitmapUri(resource, getContext());

                                    mImageDownloadProgress.dismiss();

                                    try {

                                        sharerIntent.setAction(Intent.ACTION_SEND);
                                        sharerIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        sharerIntent.setType("image/*");
                                        sharerIntent.putExtra(Intent.EXTRA_TEXT, fullPostShare);
                                        sharerIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                                        sharerIntent.setPackage(packageName);
                                        startActivity(sharerIntent);

                                        customShareSheetFragment.dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        getActivity().runOnUiThread(() -> {

                                            AppUtils.showToast(getContext(), "You don't have WhatsApp app. Share via other apps", true);
                                        });
                                        sendIntent.setAction(Intent.ACTION_SEND);
                                        sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        sendIntent.setType("image/*");
                                        sendIntent.putExtra(Intent.EXTRA_TEXT, fullPostShare);
                                        sendIntent.putExtra(Intent.EXTRA_STREAM, imageUri);

                                        startActivity(shareIntent);

                                        customShareSheetFragment.dismiss();
                                    }


                                }
                            }.start();
                        }

                        // On a failed image load the progress dialog closes and the share sheet
                        // stays open, so another target can be picked.
                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                            super.onLoadFailed(errorDrawable);

                            mImageDownloadProgress.dismiss();
                            AppUtils.showToast(getContext(), "Image failed to download. Try again", false);
                        }

                        // There is nothing to clear, because the bitmap is only passed on and
                        // never shown in a view.
                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {
                        }
                    });

        } else if (post.getMediaObject().getMediaType().equals("video")) {
            downloadTask = new DownloadTask(packageName, fullPostShare);
            downloadTask.execute(post.getMediaObject().getMediaLink());

            // The sheet closes right away. The download's own progress dialog covers what follows,
            // and the share starts when the download finishes.
            customShareSheetFragment.dismiss();
        } else {

            // In this branch the share sheet stays open. The chooser is started only when the post
            // has text.
            AppUtils.showToast(getContext(), "Invalid file type. Share text, image or video posts", true);
            if (!post.getPostText().isEmpty()) {
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, fullPostShare);
                startActivity(shareIntent);
            }
        }
    }

    private void HandleTgTextPost(String packageName, Post post, Permalink permalink, String shareText) {
        // Tries the targeted app first. If that fails, the post text is URL-encoded as UTF-8 and
        // placed, with the permalink short code, into the web share URL, which opens with
        // ACTION_VIEW. If that also fails, the user sees a generic error.
        Intent sendIntent = new Intent();

        String fullPostText = post.getPostText() + "\n\n" + shareText;

        try {

            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, fullPostText);
            sendIntent.setType("text/plain");
            sendIntent.setPackage(packageName);
            startActivity(sendIntent);

            customShareSheetFragment.dismiss();

        } catch (Exception e) {
            e.printStackTrace();
            try {

                String encodedPostText = URLEncoder.encode(fullPostText, "UTF-8");

                // replaceAll treats its second argument as a replacement pattern, so inserted
                // values must contain no dollar sign or backslash. URLEncoder output meets this,
                // since it encodes both characters.
                String url = "https://telegram.me/share/url?url=<url>&text=<postTxt>"
                        .replaceAll("<url>", permalink.getShortCode()).replaceAll("<postTxt>", encodedPostText);

                Intent shareIntent = new Intent(Intent.ACTION_VIEW);
                shareIntent.setData(Uri.parse(url));
                startActivity(shareIntent);

                customShareSheetFragment.dismiss();

            } catch (Exception exception) {
                exception.printStackTrace();

                AppUtils.showToast(getContext(), "Something went wrong", false);

            }
        }
    }

    private void HandleTgMediaPost(String packageName, Post post, String shareText) {
        // Glide loads the image as a bitmap, which is then shared from a background thread.

        Intent sendIntent = new Intent();
        // Same flow as the WhatsApp media handler; only the missing-app message differs.
        Intent sharerIntent = new Intent();
        Intent shareIntent = Intent.createChooser(sendIntent, null);

        String fullPostShare = post.getPostText() + "\n\n" + shareText;

        // Check Media type of the post
        if (post.getMediaObject().getMediaType().equals("photo")) {

            String imgUrl = AppUtils.getFileUri(post.getMediaObject().getId());

            // initially image downloading progress.
            mImageDownloadProgress.setIndeterminate(true);
            mImageDownloadProgress.show();

            Glide.with(this)
                    .asBitmap()
                    .load(imgUrl)
                    .into(new CustomTarget<Bitmap>() {

                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {

                            new Thread() {
                                @Override
                                public void run() {
                                    super.run();

                                    Uri imageUri = AppUtils.getLocalBitmapUri(resource, getContext());

                                    mImageDownloadProgress.dismiss();

                                    try {

                                        sharerIntent.setAction(Intent.ACTION_SEND);
                                        sharerIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        sharerIntent.setType("image/*");
                                        sharerIntent.putExtra(Intent.EXTRA_TEXT, fullPostShare);
                                        sharerIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                                        sharerIntent.setPackage(packageName);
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
                                        sendIntent.putExtra(Intent.EXTRA_STREAM, imageUri);

                                        startActivity(shareIntent);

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

        } else if (post.getMediaObject().getMediaType().equals("video")) {
            downloadTask = new DownloadTask(packageName, fullPostShare);
            downloadTask.execute(post.getMediaObject().getMediaLink());

            customShareSheetFragment.dismiss();
        } else {

            AppUtils.showToast(getContext(), "Invalid file type. Share text, image or video posts", true);
            if (!post.getPostText().isEmpty()) {
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, fullPostShare);
                startActivity(shareIntent);
            }
        }
    }

    private void handleTwitterTxtPost(String packageName, Post post, String shareText) {
        Intent share = new Intent();

        // shorten the post text to the remote-config limit
        String fullPostShare = "";
        // Shortens the text to the remote-config limit before sharing. If the app cannot be
        // started, it falls back to the web intent with the encoded text.
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        // The limit is stored as a string in remote config. A value that is not a number makes
        // parseInt throw before any intent is built.
        int twitterTxtLimit = Integer.parseInt(remoteConfig.getString("twitterTxtLimitNew"));

        // The budget for the post text is the limit minus the share text length minus three
        // characters for the ellipsis. Example: limit 280 and a 40-character share text give a
        // budget of 237. A 300-character post becomes its first 237 characters plus ..., then a
        // blank line and the share text, 282 characters in all. The budget must not be negative
        // for substring.
        if (post.getPostText().length() >= (twitterTxtLimit - shareText.length() - 3)) {
            String shortedText = post.getPostText().substring(0, (twitterTxtLimit - shareText.length() - 3)) + "...";
            fullPostShare = shortedText + "\n\n" + shareText;
        } else {
            fullPostShare = post.getPostText() + "\n\n" + shareText;
        }

        try {

            share.setAction(Intent.ACTION_SEND);
            share.putExtra(Intent.EXTRA_TEXT, fullPostShare);
            share.setType("text/plain");
            share.setPackage(packageName);
            startActivity(share);

            customShareSheetFragment.dismiss();

        } catch (Exception e) {
            e.printStackTrace();
            try {
                String encodedPostText = URLEncoder.encode(fullPostShare, "UTF-8");

                // The encoded text goes in the url parameter of the web intent.
                String url = "https://twitter.com/intent/tweet?url=" + encodedPostText;

                Intent twitterTxtPostIntent = new Intent(Intent.ACTION_VIEW);
                twitterTxtPostIntent.setData(Uri.parse(url));
                startActivity(twitterTxtPostIntent);

                customShareSheetFragment.dismiss();

            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    private void handleTwitterMediaPost(String packageName, Post post, String shareText) {
        // Glide loads the image as a bitmap, which is then shared from a background thread.

        Intent more = new Intent();
        // The shortened text goes to the targeted app and to the video download, while the chooser
        // fallback gets the full text.
        Intent sharerIntent = new Intent();
        Intent shareIntent = Intent.createChooser(more, null);

        String fullPostShare = post.getPostText() + "\n\n" + shareText;

        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        int twitterTxtLimit = Integer.parseInt(remoteConfig.getString("twitterTxtLimitNew"));

        String twitterPostText = "";

        if (post.getPostText().length() >= (twitterTxtLimit - shareText.length() - 3)) {
            String shortedText = post.getPostText().substring(0, (twitterTxtLimit - shareText.length() - 3)) + "...";
            twitterPostText = shortedText + "\n\n" + shareText;
        } else {
            twitterPostText = post.getPostText() + "\n\n" + shareText;
        }


        // Check Media type of the post
        if (post.getMediaObject().getMediaType().equals("photo")) {

            String imgUrl = AppUtils.getFileUri(post.getMediaObject().getId());

            // initially image downloading progress.
            mImageDownloadProgress.setIndeterminate(true);
            mImageDownloadProgress.show();

            // An effectively final copy is needed so the anonymous target class can use the text.
            String finalTwitterPostText = twitterPostText;

            Glide.with(this)
                    .asBitmap()
                    .load(imgUrl)
                    .into(new CustomTarget<Bitmap>() {

                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {

                            new Thread() {
                                @Override
                                public void run() {
                                    super.run();

                                    Uri imageUri = AppUtils.getLocalBitmapUri(resource, getContext());

                                    mImageDownloadProgress.dismiss();

                                    try {
                                        sharerIntent.setAction(Intent.ACTION_SEND);
                                        sharerIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        sharerIntent.setType("image/*");
                                        sharerIntent.putExtra(Intent.EXTRA_TEXT, finalTwitterPostText);
                                        sharerIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                                        sharerIntent.setPackage(packageName);
                                        startActivity(sharerIntent);

                                        customShareSheetFragment.dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        getActivity().runOnUiThread(() -> {

                                            AppUtils.showToast(getContext(), "You don't have Twitter app. Share via other apps", true);
                                        });
                                        more.setAction(Intent.ACTION_SEND);
                                        more.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        more.setType("image/*");
                                        more.putExtra(Intent.EXTRA_TEXT, fullPostShare);
                                        more.putExtra(Intent.EXTRA_STREAM, imageUri);

                                        startActivity(shareIntent);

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

        } else if (post.getMediaObject().getMediaType().equals("video")) {
            downloadTask = new DownloadTask(packageName, twitterPostText);
            downloadTask.execute(post.getMediaObject().getMediaLink());

            customShareSheetFragment.dismiss();
        } else {

            AppUtils.showToast(getContext(), "Invalid file type. Share text, image or video posts", true);
            if (!post.getPostText().isEmpty()) {
                more.setAction(Intent.ACTION_SEND);
                more.setType("text/plain");
                more.putExtra(Intent.EXTRA_TEXT, fullPostShare);
                startActivity(shareIntent);
            }
        }
    }

    private void handleLinkedInTxtPost(String packageName, Post post, Permalink permalink, String shareText) {
        Intent linkedIn = new Intent();

        // shorten the post text to the remote-config limit
        String fullPostText = "";

        // Uses the LinkedIn limit key with the same budget formula as the Twitter handler. If the
        // app cannot be started, the shortened text is copied to the clipboard and the web share
        // page opens with the permalink link.
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        int linkedInTxtLimit = Integer.parseInt(remoteConfig.getString("linkedInTxtLimitNew"));

        if (post.getPostText().length() >= (linkedInTxtLimit - shareText.length() - 3)) {
            String shortedText = post.getPostText().substring(0, (linkedInTxtLimit - shareText.length() - 3)) + "...";
            fullPostText = shortedText + "\n\n" + shareText;
        } else {
            fullPostText = post.getPostText() + "\n\n" + shareText;
        }

        try {

            linkedIn.setAction(Intent.ACTION_SEND);
            linkedIn.putExtra(Intent.EXTRA_TEXT, fullPostText);
            linkedIn.setType("text/plain");
            linkedIn.setPackage(packageName);
            startActivity(linkedIn);

            customShareSheetFragment.dismiss();

        } catch (Exception e) {
            e.printStackTrace();
            try {

                AppUtils.saveToClipboard(getContext(), "Post text", fullPostText);
                AppUtils.showToast(getContext(), "Post copied to clipboard", true);

                // The permalink link is appended without URL-encoding.
                String shareUrl = "https://www.linkedin.com/sharing/share-offsite/?url=" + permalink.getLink();

                Intent shareIntent = new Intent(Intent.ACTION_VIEW);
                shareIntent.setData(Uri.parse(shareUrl));
                startActivity(shareIntent);

                customShareSheetFragment.dismiss();

            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    private void handleLinkedInMediaPost(String packageName, Post post, String shareText) {
        // Glide loads the image as a bitmap, which is then shared from a background thread.

        Intent linkedIn = new Intent();
        // Same as the other media handlers, except that the shortened text is also copied to the
        // clipboard. This happens before the targeted share, or before the video download starts.
        Intent sharerIntent = new Intent();
        Intent shareIntent = Intent.createChooser(linkedIn, null);

        String fullPostShare = post.getPostText() + "\n\n" + shareText;
        String linkedInTextLimited = "";

        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        int linkedInTxtLimit = Integer.parseInt(remoteConfig.getString("linkedInTxtLimitNew"));

        if (post.getPostText().length() >= (linkedInTxtLimit - shareText.length() - 3)) {
            String shortedText = post.getPostText().substring(0, (linkedInTxtLimit - shareText.length() - 3)) + "...";
            linkedInTextLimited = shortedText + "\n\n" + shareText;
        } else {
            linkedInTextLimited = post.getPostText() + "\n\n" + shareText;
        }

        // Check Media type of the post
        if (post.getMediaObject().getMediaType().equals("photo")) {

            String imgUrl = AppUtils.getFileUri(post.getMediaObject().getId());

            // initially image downloading progress.
            mImageDownloadProgress.setIndeterminate(true);
            mImageDownloadProgress.show();
            String finalLinkedInTextLimited = linkedInTextLimited;
            Glide.with(this)
                    .asBitmap()
                    .load(imgUrl)
                    .into(new CustomTarget<Bitmap>() {

                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {

                            new Thread() {
                                @Override
                                public void run() {
                                    super.run();

                                    Uri imageUri = AppUtils.getLocalBitmapUri(resource, getContext());

                                    mImageDownloadProgress.dismiss();

                                    try {
                                        // Clipboard access and toasts are posted to the main
                                        // thread from this worker thread.
                                        getActivity().runOnUiThread(() -> {
                                            AppUtils.saveToClipboard(getContext(), "Post text", finalLinkedInTextLimited);
                                            AppUtils.showToast(getContext(), "Post copied to clipboard", true);
                                        });

                                        sharerIntent.setAction(Intent.ACTION_SEND);
                                        sharerIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        sharerIntent.setType("image/*");
                                        sharerIntent.putExtra(Intent.EXTRA_TEXT, finalLinkedInTextLimited);
                                        sharerIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                                        sharerIntent.setPackage(packageName);
                                        startActivity(sharerIntent);

                                        customShareSheetFragment.dismiss();
                                    } catch (Exception e) {
                                        getActivity().runOnUiThread(() -> {
                                            AppUtils.showToast(getContext(), "You don't have Linkedin app. Share via other apps", true);
                                        });
                                        e.printStackTrace();

                                        linkedIn.setAction(Intent.ACTION_SEND);
                                        linkedIn.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        linkedIn.setType("image/*");
                                        linkedIn.putExtra(Intent.EXTRA_TEXT, fullPostShare);
                                        linkedIn.putExtra(Intent.EXTRA_STREAM, imageUri);
                                        startActivity(shareIntent);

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

        } else if (post.getMediaObject().getMediaType().equals("video")) {
            downloadTask = new DownloadTask(packageName, linkedInTextLimited);
            downloadTask.execute(post.getMediaObject().getMediaLink());

            AppUtils.saveToClipboard(getContext(), "Post text", linkedInTextLimited);
            AppUtils.showToast(getContext(), "Post copied to clipboard", true);
            customShareSheetFragment.dismiss();
        } else {

            AppUtils.showToast(getContext(), "Invalid file type. Share text, image or video posts", true);
            if (!post.getPostText().isEmpty()) {
                linkedIn.setAction(Intent.ACTION_SEND);
                linkedIn.setType("text/plain");
                linkedIn.putExtra(Intent.EXTRA_TEXT, fullPostShare);
                startActivity(shareIntent);
            }
        }
    }

    private void handleFbTxtPost(String packageName, Post post, Permalink permalink, String shareText) {
        // Copies the post text alone to the clipboard and sends only the share text to the app. If
        // the app cannot be started, the web share dialog opens with the permalink link, the
        // URL-encoded post text and the post id inserted into its URL template.
        Intent instagram = new Intent();

        try {

            // Save the post text to the clipboard
            AppUtils.saveToClipboard(getContext(), "Post text", post.getPostText());
            AppUtils.showToast(getContext(), "Post copied to clipboard", true);

            instagram.setAction(Intent.ACTION_SEND);
            instagram.putExtra(Intent.EXTRA_TEXT, shareText);
            instagram.setType("text/plain");
            instagram.setPackage(packageName);
            startActivity(instagram);

            customShareSheetFragment.dismiss();

        } catch (Exception e) {
            e.printStackTrace();
            try {

                // The link and the post id are inserted without encoding, so the dollar-sign and
                // backslash rule of replaceAll applies to them.
                String url = "https://www.facebook.com/dialog/share?href=<url>&app_id=YOUR_FACEBOOK_APP_ID&quote=<postTxt>&redirect_uri=https://app.example/posts/<postId>"
                        .replaceAll("<url>", permalink.getLink()).replaceAll("<postTxt>", URLEncoder.encode(post.getPostText(), "UTF-8")).replaceAll("<postId>", post.getId());

                Intent shareIntent = new Intent(Intent.ACTION_VIEW);
                shareIntent.setData(Uri.parse(url));
                startActivity(shareIntent);

                customShareSheetFragment.dismiss();

            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    private void handleFbMediaPost(String packageName, Post post, String shareText) {
        // Glide loads the image as a bitmap, which is then shared from a background thread.

        Intent instagram = new Intent();
        // The clipboard gets the full text, while the targeted intent and the video download carry
        // only the share text. The chooser fallback sends the full text.
        Intent sharerIntent = new Intent();
        Intent shareIntent = Intent.createChooser(instagram, null);

        String fullPostShare = post.getPostText() + "\n\n" + shareText;

        // Check Media type of the post
        if (post.getMediaObject().getMediaType().equals("photo")) {

            String imgUrl = AppUtils.getFileUri(post.getMediaObject().getId());

            // initially image downloading progress.
            mImageDownloadProgress.setIndeterminate(true);
            mImageDownloadProgress.show();

            Glide.with(this)
                    .asBitmap()
                    .load(imgUrl)
                    .into(new CustomTarget<Bitmap>() {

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
                                            AppUtils.saveToClipboard(getContext(), "Post text", fullPostShare);
                                            AppUtils.showToast(getContext(), "Post copied to clipboard", false);
                                        });

                                        sharerIntent.setAction(Intent.ACTION_SEND);
                                        sharerIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        sharerIntent.setType("image/*");
                                        sharerIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                                        sharerIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                                        sharerIntent.setPackage(packageName);
                                        startActivity(sharerIntent);

                                        customShareSheetFragment.dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        getActivity().runOnUiThread(() -> {

                                            AppUtils.showToast(getContext(), "You don't have Facebook app. Share via other apps", true);
                                        });
                                        instagram.setAction(Intent.ACTION_SEND);
                                        instagram.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        instagram.setType("image/*");
                                        instagram.putExtra(Intent.EXTRA_TEXT, fullPostShare);
                                        instagram.putExtra(Intent.EXTRA_STREAM, imageUri);

                                        startActivity(shareIntent);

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

        } else if (post.getMediaObject().getMediaType().equals("video")) {
            downloadTask = new DownloadTask(packageName, shareText);
            downloadTask.execute(post.getMediaObject().getMediaLink());

            AppUtils.saveToClipboard(getContext(), "Post text", fullPostShare);
            AppUtils.showToast(getContext(), "Post copied to clipboard", true);
            customShareSheetFragment.dismiss();
        } else {

            AppUtils.showToast(getContext(), "Invalid file type. Share text, image or video posts", true);
            if (!post.getPostText().isEmpty()) {
                instagram.setAction(Intent.ACTION_SEND);
                instagram.setType("text/plain");
                instagram.putExtra(Intent.EXTRA_TEXT, fullPostShare);
                startActivity(shareIntent);
            }
        }
    }

    private void handleInstaTextPost(String packageName, Post post, String shareText) {
        // Glide loads the post image as a bitmap, which is then shared from a background thread.

        Intent instagram = new Intent();
        // A text post is still shared as an image. The full text plus a fixed suffix goes to the
        // clipboard, and the share text is sent as EXTRA_TITLE instead of EXTRA_TEXT.
        Intent sharerIntent = new Intent();
        Intent shareIntent = Intent.createChooser(instagram, null);

        String fullPostShare = post.getPostText() + "\n\n" + shareText;

        // The image URL comes from the post-share template, with each <postId> marker replaced by
        // the post id.
        String imgUrl = Constants.POST_SHARE_IMAGE_URI.replaceAll("<postId>", post.getId());

        // initially image downloading progress.
        mImageDownloadProgress.setIndeterminate(true);
        mImageDownloadProgress.show();

        Glide.with(this)
                .asBitmap()
                .load(imgUrl)
                .into(new CustomTarget<Bitmap>() {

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
                                        AppUtils.saveToClipboard(getContext(), "Share", fullPostShare + " @apphandle");
                                        AppUtils.showToast(getContext(), "Post copied to clipboard", true);
                                    });

                                    sharerIntent.setAction(Intent.ACTION_SEND);
                                    sharerIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    sharerIntent.setType("image/*");
                                    sharerIntent.putExtra(Intent.EXTRA_TITLE, shareText);
                                    sharerIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                                    sharerIntent.setPackage(packageName);
                                    startActivity(sharerIntent);

                                    customShareSheetFragment.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    getActivity().runOnUiThread(() -> {

                                        AppUtils.showToast(getContext(), "You don't have Instagram app. Share via other apps", true);
                                    });
                                    instagram.setAction(Intent.ACTION_SEND);
                                    instagram.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    instagram.setType("image/*");
                                    instagram.putExtra(Intent.EXTRA_TEXT, fullPostShare);
                                    instagram.putExtra(Intent.EXTRA_STREAM, imageUri);

                                    startActivity(shareIntent);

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

    private void handleInstaMediaPost(String packageName, Post post, String shareText) {
        // Glide loads the image as a bitmap, which is then shared from a background thread.

        Intent instagram = new Intent();
        // As in the text handler, the clipboard gets the full text plus the suffix and the share
        // text goes as EXTRA_TITLE. The video download receives the full text.
        Intent sharerIntent = new Intent();
        Intent shareIntent = Intent.createChooser(instagram, null);

        String fullPostShare = post.getPostText() + "\n\n" + shareText;

        // Check Media type of the post
        if (post.getMediaObject().getMediaType().equals("photo")) {

            String imgUrl = AppUtils.getFileUri(post.getMediaObject().getId());

            // initially image downloading progress.
            mImageDownloadProgress.setIndeterminate(true);
            mImageDownloadProgress.show();

            Glide.with(this)
                    .asBitmap()
                    .load(imgUrl)
                    .into(new CustomTarget<Bitmap>() {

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
                                            AppUtils.saveToClipboard(getContext(), "Share", fullPostShare + " @apphandle");
                                            AppUtils.showToast(getContext(), "Post copied to clipboard", true);
                                        });

                                        sharerIntent.setAction(Intent.ACTION_SEND);
                                        sharerIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        sharerIntent.setType("image/*");
                                        sharerIntent.putExtra(Intent.EXTRA_TITLE, shareText);
                                        sharerIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                                        sharerIntent.setPackage(packageName);
                                        startActivity(sharerIntent);

                                        customShareSheetFragment.dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        getActivity().runOnUiThread(() -> {

                                            AppUtils.showToast(getContext(), "You don't have Instagram app. Share via other apps", true);
                                        });
                                        instagram.setAction(Intent.ACTION_SEND);
                                        instagram.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        instagram.setType("image/*");
                                        instagram.putExtra(Intent.EXTRA_TEXT, fullPostShare);
                                        instagram.putExtra(Intent.EXTRA_STREAM, imageUri);

                                        startActivity(shareIntent);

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

        } else if (post.getMediaObject().getMediaType().equals("video")) {
            downloadTask = new DownloadTask(packageName, fullPostShare);
            downloadTask.execute(post.getMediaObject().getMediaLink());

            AppUtils.saveToClipboard(getContext(), "Post text", fullPostShare + " @apphandle");
            AppUtils.showToast(getContext(), "Post copied to clipboard", true);
            customShareSheetFragment.dismiss();
        } else {

            AppUtils.showToast(getContext(), "Invalid file type. Share text, image or video posts", true);
            if (!post.getPostText().isEmpty()) {
                instagram.setAction(Intent.ACTION_SEND);
                instagram.setType("text/plain");
                instagram.putExtra(Intent.EXTRA_TEXT, fullPostShare);
                startActivity(shareIntent);
            }
        }
    }

    private void handlePinterestPost(Post post, Permalink permalink, String shareText) {
        // Pin description: display name, a colon, the post text, a blank line and the share text.
        String pinTxt = post.getUser().getDisplayName() + " : " + post.getPostText() + "\n\n" + shareText;
        String imageUrl = "";

        // Posts with media use their own image; posts without media use the post-share image for
        // the post id.
        if (post.getMediaObject() != null)
            imageUrl = AppUtils.getFileUri(post.getMediaObject().getId());
        else
            imageUrl = Constants.POST_SHARE_IMAGE_URI.replaceAll("<postId>", post.getId());

        try {

            // All three values are URL-encoded as UTF-8 before insertion, which also keeps dollar
            // signs and backslashes out of replaceAll. Any exception is only printed, and the
            // sheet stays open.
            String url = "https://in.pinterest.com/pin/create/button/?url=<permalink>&description=<postTxt>&media=<imageUrl>"
                    .replaceAll("<permalink>", URLEncoder.encode(permalink.getLink(), "UTF-8")).replaceAll("<postTxt>", URLEncoder.encode(pinTxt, "UTF-8"))
                    .replaceAll("<imageUrl>", URLEncoder.encode(imageUrl, "UTF-8"));

            Log.d("app/chat", "onResourceReady: URL " + url);

            Intent shareIntent = new Intent(Intent.ACTION_VIEW);
            shareIntent.setData(Uri.parse(url));
            startActivity(shareIntent);


            customShareSheetFragment.dismiss();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleMoreTxtPost(Post post, String shareText) {
        // Normal implicit intent for sharing text.
        Intent share = new Intent();
        // Opens the system chooser with the text, with no targeted app and no fallback.
        Intent shareIntent = Intent.createChooser(share, null);

        String fullPostShare = post.getPostText() + "\n\n" + shareText;

        share.setAction(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_TEXT, fullPostShare);
        share.setType("text/plain");

        startActivity(shareIntent);
        customShareSheetFragment.dismiss();
    }

    private void handleMoreMediaPost(Post post, String shareText) {
        // Glide loads the image as a bitmap, which is then shared from a background thread.

        Intent more = new Intent();
        // Generic media share with no targeted app. Photos go straight to a chooser once the
        // bitmap is saved. Videos use DownloadTask with a null package, so its first intent is
        // already implicit.
        Intent shareIntent = Intent.createChooser(more, null);

        String fullPostShare = post.getPostText() + "\n\n" + shareText;

        // Check Media type of the post
        if (post.getMediaObject().getMediaType().equals("photo")) {

            String imgUrl = AppUtils.getFileUri(post.getMediaObject().getId());

            // initially image downloading progress.
            mImageDownloadProgress.setIndeterminate(true);
            mImageDownloadProgress.show();

            Glide.with(this)
                    .asBitmap()
                    .load(imgUrl)
                    .into(new CustomTarget<Bitmap>() {

                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {

                            new Thread() {
                                @Override
                                public void run() {
                                    super.run();

                                    Uri imageUri = AppUtils.getLocalBitmapUri(resource, getContext());

                                    mImageDownloadProgress.dismiss();
                                    more.setAction(Intent.ACTION_SEND);
                                    more.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    more.setType("image/*");
                                    more.putExtra(Intent.EXTRA_TEXT, fullPostShare);
                                    more.putExtra(Intent.EXTRA_STREAM, imageUri);
                                    startActivity(shareIntent);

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

        } else if (post.getMediaObject().getMediaType().equals("video")) {
            downloadTask = new DownloadTask(null, fullPostShare);
            downloadTask.execute(post.getMediaObject().getMediaLink());

            customShareSheetFragment.dismiss();
        } else {

            AppUtils.showToast(getContext(), "Invalid file type. Share text, image or video posts", true);
            if (!post.getPostText().isEmpty()) {
                more.setAction(Intent.ACTION_SEND);
                more.setType("text/plain");
                more.putExtra(Intent.EXTRA_TEXT, fullPostShare);
                startActivity(shareIntent);
            }
        }
    }

    @Override
    public void onShareToPostClicked(Post post, String shareText) {
        Bundle bundle = new Bundle();
        // A single newline separates the post text and the share text here, unlike the blank line
        // the app handlers use.
        bundle.putString("text", post.getPostText() + "\n" + shareText);
        // Opens the create-post screen, prefilled with that text, through the parent fragment's
        // controller.
        NavHostFragment.findNavController(getParentFragment()).navigate(R.id.action_communityLandingFragment_to_navigation_create_post, bundle);
    }

    @Override
    public void onShareToChatsClicked(Post post, String shareText) {
        Bundle bundle = new Bundle();
        bundle.putString("text", post.getPostText() + "\n" + shareText);
        // The intent screen is opened with the text and with its header hidden.
        bundle.putBoolean("showHeader", false);
        NavHostFragment.findNavController(getParentFragment()).navigate(R.id.action_navigation_community_landing_to_navigation_intent, bundle);
    }

    @Override
    public void onShareSheetCancel() {
        // Cancel dismisses the stored sheet.
        customShareSheetFragment.dismiss();
    }

    /**
     * Community name taps have no action on this screen.
     */
    @Override
    public void onCommunityNameClicked(Post p) {

    }
}
