/*
 * Shows the home feed as a paged, swipe-refreshable list and carries out the post actions its
 * adapter reports, from opening and liking a post to deleting, reporting, tagging, downloading and
 * sharing it. getPostData asks the socket connection for page currentPage, then writes page 1 into
 * the activity-scoped HomeFeedViewModel with set calls and later pages with add calls. Observers
 * registered in onCreateView then push posts, reactions and audio states from that view model into
 * the adapter. The fields currentPage, isScrollLoading and isLastPage are shared by the scroll
 * listener, the swipe refresh and the feed response handler, and together they decide which page
 * is requested next and whether another request may start. Sharing first fetches a permalink and
 * opens a share sheet; onAppClicked then routes the chosen app to a handler that sends text
 * directly, turns a photo into a local URI through Glide, or hands a video to DownloadTask, which
 * downloads it and then starts the share.
 */
package org.calladex.messenger2.ui.home.feed;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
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
import org.calladex.messenger2.ui.home.HomeFragment;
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
 * Acts as listener for several sources at once. The adapter and the post options sheet are given
 * this fragment for post clicks, the tag dialog's multi-select adapter reports selections here,
 * the media player reports audio progress and completion, and the share sheet reports the chosen
 * target, so all of these callbacks run on this one instance and share its fields.
 */
public class HomeFeedFragment extends Fragment implements OnPostClickListener,
        MultiSelectViewHolder.OnItemSelectedListener, MediaPlayerUtils.Listener, OnShareSheetClickListener {

    /**
     * Obtained from the activity's ViewModelProvider in onCreateView, so posts, reactions, audio
     * states, the loading flags and tag dialog pages outlive this fragment's view and survive view
     * recreation; any fragment of the same activity asking for this class gets the same instance.
     */
    private HomeFeedViewModel homeFeedViewModel;
    private View root;
    /**
     * A toro Container, used here as a RecyclerView: it gets the layout manager, scroll listener
     * and adapter in onCreateView, and onAudioUpdate looks up the playing row's view holder in it
     * by adapter position.
     */
    private Container recyclerView;
    private HomeFeedAdapter mAdapter;
    private SwipeRefreshLayout mHomeSwipeRefresh;
    /**
     * Shown by DownloadTask.onPreExecute while a video downloads. It starts indeterminate and
     * switches to a 0 to 100 bar on the first progress update; cancelling it cancels the current
     * downloadTask.
     */
    private ProgressDialog mVideoDownloadProgress;
    /**
     * Shown while Glide fetches a photo or share image for sending, and dismissed once the bitmap
     * has been written to a local URI or the load fails; its number and percent labels are cleared
     * in init because these fetches publish no progress.
     */
    private ProgressDialog mImageDownloadProgress;
    /**
     * Replaced on each successful permalink request in openShareSheet; the share handlers and
     * onShareSheetCancel dismiss whichever sheet was opened last, so they rely on openShareSheet
     * having run first.
     */
    private CustomShareSheetFragment customShareSheetFragment;
    private ConstraintLayout mNoCommunitiesContainer;
    private ConstraintLayout mLoadingContainer;
    /**
     * Bundle key under which onSaveInstanceState stores currentPage and onViewStateRestored reads
     * it back.
     */
    public static final String CURRENT_PAGE_KEY = "current_page";

    private SocketConnection socketConnection;
    /**
     * The Vector handed to HomeFeedAdapter at construction. onItemViewed reads it by the scroll
     * listener's position, and onAudioUpdate and onAudioComplete read it by index or pass it whole
     * to the view model.
     */
    private Vector<Post> postsList = new Vector<>();
    /**
     * One-based page number sent with getFeed: page 1 replaces the view model's lists, higher
     * pages append. A scroll adds one before requesting, and a failure takes one back, so after a
     * failed page 3 the value returns to 2 and the next scroll asks for page 3 again; page 1 is
     * never decremented.
     */
    private int currentPage = 1;
    /**
     * True while a feed request is outstanding, and reported to the load-more listener through
     * isLoading. loadMoreItems sets it, getPostData sets it again for page 1, and both the success
     * and failure branches of the feed response clear it.
     */
    private boolean isScrollLoading = false;
    /**
     * Set when a page comes back with no posts and reported through isLastPage to the scroll
     * listener. Only the swipe refresh listener clears it, so once set, scrolling requests no
     * further pages until the user refreshes.
     */
    private boolean isLastPage = false;
    /**
     * Reused by every tag dialog: cleared when a dialog opens, filled from the community pages
     * response, and the same list object is given to both the view model and the
     * PostTagMultiSelectAdapter.
     */
    private List<SelectableCommunityPage> selectableCommunityPageList = new ArrayList<>();
    private PostTagMultiSelectAdapter postTagMultiSelectAdapter;
    /**
     * True for 2000 ms after the first back press; a second press while it is set closes the
     * task's activities.
     */
    private boolean doublePressed = false;
    private LinearLayoutManager linearLayoutManager;
    public static final String LIST_STATE_KEY = "home_feed_rv";
    /**
     * Layout manager scroll state, captured in onSaveInstanceState or read back in
     * onViewStateRestored, and reapplied in onResume and after audio playback completes so the
     * list returns to the saved position.
     */
    private Parcelable state;
    /**
     * Map from post id to audio status, replaced on each emission of the view model's audio
     * status; onAudioUpdate looks statuses up in it using the ids of posts in postsList.
     */
    public HashMap<String, AudioStatus> audioStatusList;


    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The socket connection singleton is fetched on attach so it is ready before onCreateView
        // starts the first feed request; the feed, view, reaction, share, delete, report and tag
        // requests all go through it with SocketResponseHandler callbacks.
        socketConnection = SocketConnection.getInstance();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference to the inflated view when the fragment leaves its activity.
        root = null;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The layout manager only exists after onCreateView, so a save before that stores the page
        // number alone and no list state.
        if (linearLayoutManager != null) {
            state = linearLayoutManager.onSaveInstanceState();
            outState.putParcelable(LIST_STATE_KEY, state);
        }
        outState.putInt(CURRENT_PAGE_KEY, currentPage);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            state = savedInstanceState.getParcelable(LIST_STATE_KEY);
            currentPage = savedInstanceState.getInt(CURRENT_PAGE_KEY);
        }
    }

    public View onCreateView(
            @NonNull LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        // Scoped to the activity rather than this fragment, which is why the feed data is still
        // there when the view is rebuilt after navigating back.
        homeFeedViewModel = new ViewModelProvider(requireActivity()).get(HomeFeedViewModel.class);
        root = inflater.inflate(R.layout.home_feed_fragment, container, false);

        // Double back press to exit: the first press sets doublePressed and shows a toast, a
        // Handler clears the flag after 2000 ms, and a press while the flag is set calls
        // finishAffinity, which ends this activity and any below it in the task that share its
        // affinity.
        OnBackPressedCallback callback = new OnBackPressedCallback(true /* enabled by default */) {
            @Override
            public void handleOnBackPressed() {
                if (doublePressed) {
                    getActivity().finishAffinity();
                } else {
                    doublePressed = true;
                    AppUtils.showToast(getContext(), "Press back again to exit", false);
                    new Handler().postDelayed(() -> doublePressed = false, 2000);
                }
            }
        };
        // Tied to the view lifecycle owner, so the callback is removed when the view is destroyed
        // and repeated view creation does not leave older callbacks registered.
        getActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), callback);

        // init must run before checkUserCommunities, the observers and the scroll listener,
        // because all of them use views looked up there.
        init(root);
        Log.e("calladex/fhchat", "onCreateView: " + ((MyApplication) getActivity().getApplication())
                .getUser_2().getOnboardingStatus());

        // Decides the visibility of the list and the no-communities state before any data arrives;
        // the loading observer repeats this check once loading ends.
        checkUserCommunities();

        // The adapter gets the logged-in user, the shared postsList and this fragment as both of
        // its listener arguments.
        mAdapter = new HomeFeedAdapter(getContext(), ((MyApplication) getActivity().getApplication())
                .getUser_2(), postsList, this, this, true);
        linearLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        // Tells the RecyclerView that item changes do not alter its own size, so adapter updates
        // do not trigger a full relayout of the container.
        recyclerView.setHasFixedSize(true);
        // RVLoadMoreListener is given the same layout manager the list uses, so its position
        // checks match what is on screen; it asks isLoading and isLastPage before calling
        // loadMoreItems.
        recyclerView.addOnScrollListener(new RVLoadMoreListener(linearLayoutManager) {
            @Override
            protected void loadMoreItems() {

                // Marks a request as in flight and moves to the next page before requesting it, so
                // the response sees currentPage above 1 and appends. For example, with page 2
                // loaded, this requests page 3.
                HomeFeedFragment.this.isScrollLoading = true;
                HomeFeedFragment.this.currentPage += 1;
                getPostData();
            }

            @Override
            public boolean isLastPage() {
                return HomeFeedFragment.this.isLastPage;
            }

            @Override
            public boolean isLoading() {
                return HomeFeedFragment.this.isScrollLoading;
            }

            @Override
            protected void bindMotionLayout() {
                // Enables the home transition of HomeFragment's static motion layout; the null
                // check covers the time before that layout has been set.
                if (HomeFragment.motionLayout != null)
                    HomeFragment.motionLayout.getTransition(R.id.home_transition)
                            .setEnable(true);
            }

            @Override
            protected void releaseMotionLayout() {
                // Disables the same transition; like bindMotionLayout it does nothing while
                // HomeFragment.motionLayout is null.
                if (HomeFragment.motionLayout != null)
                    HomeFragment.motionLayout
                            .getTransition(R.id.home_transition)
                            .setEnable(false);
            }

            @Override
            public void onItemViewed(int pos) {
                // Reports the post at the viewed position to the server as viewed. A position
                // beyond postsList makes Vector.get throw ArrayIndexOutOfBoundsException, which is
                // printed and ignored so scrolling continues.
                try {
                    setPostViewed(postsList.get(pos));
                } catch (ArrayIndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onScrollUp() {
                Log.d("calladex/fhchat", "onScrollUp: called");
                getActivity();
            }

            @Override
            public void onScrollDown() {
                Log.d("calladex/fhchat", "onScrollDown: called");
                getActivity();
            }
        });
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);

        // Each view model change is pushed straight into the adapter. Observing with the view
        // lifecycle owner removes these observers when the view is destroyed, and the next
        // onCreateView registers fresh ones.
        homeFeedViewModel.getPosts().observe(getViewLifecycleOwner(), posts -> mAdapter.setPosts(posts));
        homeFeedViewModel.getUserReactions().observe(getViewLifecycleOwner(), userreactions -> mAdapter.setUserReactions(userreactions));

        // Besides updating the adapter, the observer keeps the latest map in audioStatusList,
        // which onAudioUpdate and onAudioComplete use.
        homeFeedViewModel.getAudioStatus().observe(getViewLifecycleOwner(), audioStatusList -> {
            this.audioStatusList = audioStatusList;
            mAdapter.setAudioStatus(audioStatusList);
        });

        // Refresh restarts paging: clearing isLastPage allows scrolling to load again, and page 1
        // makes the response replace the lists instead of appending to them.
        mHomeSwipeRefresh.setOnRefreshListener(() -> {
            isLastPage = false;
            currentPage = 1;
            getPostData();
        });

        // While loading, only the loading container shows and both the list and the no-communities
        // container are hidden; when loading ends, checkUserCommunities decides between those two
        // again.
        homeFeedViewModel.getLoading().observe(getViewLifecycleOwner(), loading -> {
                    if (loading) {
                        mLoadingContainer.setVisibility(View.VISIBLE);
                        mNoCommunitiesContainer.setVisibility(View.GONE);
                        mHomeSwipeRefresh.setVisibility(View.GONE);
                    } else {
                        mLoadingContainer.setVisibility(View.GONE);
                        checkUserCommunities();
                    }
                }
        );

        Button btnGoToExplore = root.findViewById(R.id.btnGoToExplore);
        // Logs an analytics event with the user id, then opens Explore with showSuggested set to
        // true.
        btnGoToExplore.setOnClickListener(view -> {
            Bundle bundle1 = new Bundle();
            bundle1.putString("userId", ((MyApplication)getActivity().getApplication()).getUser_2().getId());
            AnalyticsUtils.log("home_feed_btn_explore_click", bundle1);

            Bundle bundle = new Bundle();
            bundle.putSerializable("showSuggested", true);
            Navigation.findNavController(getView()).navigate(R.id.action_navigation_home_to_navigation_explore, bundle);
        });

        // Every new view starts again from page 1, which replaces the list the view model keeps.
        currentPage = 1;
        getPostData();

        return root;
    }

    /**
     * Sends a view event for one post; the outcome is only logged, and nothing in the view model
     * or the list changes.
     */
    private void setPostViewed(Post post) {
        socketConnection.viewPost(post.getId(), new SocketResponseHandler(getActivity()){
            @Override
            public void onFailed() {
                super.onFailed();
                Log.d("calladex/fhchat", "onFailed: on view post failed" + getException().getMessage());
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                Log.d("calladex/fhchat", "onSuccess: on view post succeed " + getResponse() + " " + post.getId());
            }
        });
    }

    @SuppressLint("InflateParams")
    private void init(View root) {
        recyclerView = root.findViewById(R.id.home_feed_recycler_view);
        mHomeSwipeRefresh = root.findViewById(R.id.home_feed_swipe_refresh_layout);
        mNoCommunitiesContainer = root.findViewById(R.id.home_feed_no_communities_container);
        mLoadingContainer = root.findViewById(R.id.home_feed_loading_container);

        mVideoDownloadProgress = new ProgressDialog(getContext());
        mVideoDownloadProgress.setMessage("Downloading...");
        mVideoDownloadProgress.setIndeterminate(true);
        mVideoDownloadProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mVideoDownloadProgress.setCancelable(true);
        // Cancelling the dialog calls cancel(true) on the current downloadTask; doInBackground
        // checks isCancelled between 4096-byte reads and returns null, after which onCancelled
        // releases the wake lock.
        mVideoDownloadProgress.setOnCancelListener(dialog -> downloadTask.cancel(true));

        mImageDownloadProgress = new ProgressDialog(getContext());
        mImageDownloadProgress.setMessage("Downloading...");
        mImageDownloadProgress.setIndeterminate(true);
        mImageDownloadProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Null formats hide the numeric and percentage labels, since photo fetches report no
        // progress and the bar stays indeterminate.
        mImageDownloadProgress.setProgressNumberFormat(null);
        mImageDownloadProgress.setProgressPercentFormat(null);
        mImageDownloadProgress.setCancelable(true);
    }

    private void checkUserCommunities() {
        // Shows the list only when the user's communityJoined onboarding stage is complete;
        // otherwise it hides the list and shows the no-communities container with its Explore
        // button. It runs from onCreateView, onResume and whenever loading ends.
        if (!((MyApplication) getActivity().getApplication()).getUser_2().isOnboardingStageComplete("communityJoined")) {
            mHomeSwipeRefresh.setVisibility(View.GONE);
            mNoCommunitiesContainer.setVisibility(View.VISIBLE);
        } else {
            mHomeSwipeRefresh.setVisibility(View.VISIBLE);
            mNoCommunitiesContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Requests page currentPage with Constants.PAGING_LIMIT_HOME_FEED as page size. The refresh
     * spinner, and for page 1 the full-screen loading state, are set on the UI thread; the
     * response then replaces or appends posts, reactions and audio states in the view model, and
     * the observers update the adapter.
     */
    private void getPostData() {
        if (getActivity() != null) {
            // The UI work is posted to the main thread because getPostData is also called from the
            // scroll listener and the refresh listener; a detached fragment has no activity and
            // skips this step.
            getActivity().runOnUiThread(() -> {
                mHomeSwipeRefresh.setRefreshing(true);
                // For page 1 isScrollLoading is set too, so isLoading reports true and the scroll
                // listener does not ask for page 2 while the first page is still loading.
                if (currentPage == 1) {
                    isScrollLoading = true;
                    homeFeedViewModel.setLoading(true);
                }
            });
        }
        Log.e("calladex/fhchat", "Loading page " + currentPage + " !!!!");
        // The empty strings are passed unchanged on every call; only the page number varies
        // between requests.
        socketConnection.getFeed("", "", "", "",
                "", currentPage, Constants.PAGING_LIMIT_HOME_FEED, new SocketResponseHandler(getActivity()) {
                    @Override
                    public void onFailed() {
                        super.onFailed();
                        isScrollLoading = false;
                        // Undoes the increment made by loadMoreItems so the same page is asked for
                        // on the next scroll; for example, a failed page 4 leaves currentPage at
                        // 3. Page 1 is left as it is.
                        if (currentPage > 1) currentPage--;
                        homeFeedViewModel.setLoading(false);
                        Log.e("calladex/fhchat", "Handle feed request failed");
                        AppUtils.showToast(getContext(), getException().getMessage(), false);
                        mHomeSwipeRefresh.setRefreshing(false);
                    }

                    @Override
                    public void onSuccess() {
                        super.onSuccess();
                        isScrollLoading = false;
                        JSONObject jsonObject = getResponse();
                        try {
                            // Both the posts and userReactions arrays must be present; a missing
                            // key throws JSONException, which is routed into onFailed so paging is
                            // rolled back the same way as for a network failure.
                            List<Post> postList = JSONUtils.parsePosts(jsonObject.getJSONArray("posts"));
                            HashMap<String, HashMap<String, PostReaction>> userReactions = JSONUtils.parsePostReactions(jsonObject.getJSONArray("userReactions"));
                            // currentPage is read when the response arrives, not when the request
                            // was sent, and it decides between replacing the lists (page 1) and
                            // appending to them.
                            if (currentPage == 1) {
                                homeFeedViewModel.setPosts(postList);
                                homeFeedViewModel.setUserReactions(userReactions);
                                homeFeedViewModel.setAudioStatus(postList);
                            } else {
                                homeFeedViewModel.addPosts(postList);
                                homeFeedViewModel.addUserReactions(userReactions);
                                homeFeedViewModel.addAudioStatus(postList);
                            }

                            // Only an empty page ends paging. With a page size of 10, a page
                            // returning 4 posts leaves isLastPage false, so the next scroll asks
                            // for one more page; when that one returns 0 posts, paging stops.
                            if (postList.size() == 0) {
                                isLastPage = true;
                            }
                            mHomeSwipeRefresh.setRefreshing(false);
                        } catch (JSONException e) {
                            setException(e);
                            // Reuses the failure path so a malformed response shows its exception
                            // message in a toast and rolls back currentPage.
                            onFailed();
                            mHomeSwipeRefresh.setRefreshing(false);
                        }
                        // Runs after both outcomes of the parse, and clearing loading lets the
                        // loading observer hide the loading container and rerun
                        // checkUserCommunities.
                        homeFeedViewModel.setLoading(false);
                    }
                });
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Sends a logged-out user to the login screen; by this point onCreateView has already
        // built the list and requested the first page.
        if(getActivity() != null && !((MyApplication) getActivity().getApplication()).isUserLoggedIn()) {
            goToLogin();
        }
    }

    public void goToLogin() {
        // Navigates through the parent fragment's NavController, because the login action is
        // defined from the home destination that the parent fragment belongs to.
        NavHostFragment.findNavController(getParentFragment()).navigate(R.id.action_navigation_home_to_navigation_login);
    }

    @Override
    public void onPostClicked(Post post) {

        Bundle bundle1 = new Bundle();
        bundle1.putString("userId", ((MyApplication)getActivity().getApplication()).getUser_2().getId());
        bundle1.putString("postId", post.getId());
        AnalyticsUtils.log("home_feed_post_container_click", bundle1);

        String postId = post.getId();
        Bundle bundle = new Bundle();
        bundle.putSerializable("community", post.getCommunity());
        bundle.putSerializable("post", post);
        HashMap<String, HashMap<String, PostReaction>> userPostReactions = homeFeedViewModel.getUserReactions().getValue();
        // When the reactions map has not been loaded or holds no entry for this post, an empty map
        // is sent, so the post screen always receives a map for userPostReactions.
        bundle.putSerializable("userPostReactions", (userPostReactions != null ) && userPostReactions.containsKey(postId) ? userPostReactions.get(postId) : new HashMap<String, PostReaction>());
        Navigation.findNavController(getView()).navigate(R.id.action_navigation_home_to_navigation_post, bundle);

    }

    @Override
    public void onLikeClicked(Post post) {
        Log.e("calladex/fhchat", "Handle click on like button post, ID: " + post.getId());

        String postId = post.getId();
        HashMap<String, HashMap<String, PostReaction>> userPostReactions = homeFeedViewModel.getUserReactions().getValue();
        HashMap<String, PostReaction> userPostOwnReactions = (userPostReactions != null) && userPostReactions.containsKey(postId) ? userPostReactions.get(postId) : new HashMap<String, PostReaction>();

        // A post counts as liked only when the user's reactions for it contain a like key with a
        // non-null value; a missing map or a null value both lead to sending a new like.
        boolean ifPostLiked = userPostOwnReactions.containsKey("like") && (userPostOwnReactions.get("like") != null);

        Bundle bundle1 = new Bundle();
        bundle1.putString("postId", post.getId());
        bundle1.putString("userId", ((MyApplication)getActivity().getApplication()).getUser_2().getId());

        // The view model is changed only in the success callbacks of the delete and add requests,
        // so on failure the local reaction state stays as it was and a toast shows the error.
        if (ifPostLiked) {
            AnalyticsUtils.log("home_feed_post_unlike_click", bundle1);
            deleteLikeReaction(post);
        } else {
            AnalyticsUtils.log("home_feed_post_like_click", bundle1);
            sendLikeReaction(post);
        }
    }

    private void deleteLikeReaction(Post post) {
        // Removes the like on the server, and only after success deletes the like entry for this
        // post from the view model's reactions.
        socketConnection.deletePostReaction(post.getId(), "like", new SocketResponseHandler(getActivity()) {
            @Override
            public void onFailed() {
                super.onFailed();
                Log.e("calladex/fhchat", "Handle undo like post failed");
                AppUtils.showToast(getContext(), getException().getMessage(), false);
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                homeFeedViewModel.deleteUserReaction(post.getId(), "like");
                Log.e("calladex/fhchat", "Handle undo like post success");
            }
        });
    }

    private void sendLikeReaction(Post post) {
        // Adds a like on the server and stores the reaction object the server returns under the
        // post id.
        socketConnection.addPostReaction(post.getId(), "like", new SocketResponseHandler(getActivity()) {
            @Override
            public void onFailed() {
                super.onFailed();
                Log.e("calladex/fhchat", "Handle like post failed");
                AppUtils.showToast(getContext(), getException().getMessage(), false);
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                JSONObject jsonObject = getResponse();
                try {
                    // If the response has no reaction object, the JSONException is caught and the
                    // view model is left unchanged.
                    PostReaction postReaction = JSONUtils.parsePostReaction(jsonObject.getJSONObject("reaction"));
                    homeFeedViewModel.addUserReaction(post.getId(), postReaction);
                } catch (JSONException e) {

                }
                Log.e("calladex/fhchat", "Handle like post success");
            }
        });
    }

    @Override
    public void onDisLikeClicked(Post post) {

    }

    @Override
    public void onCommentClicked(Post post) {

        Bundle bundle1 = new Bundle();
        bundle1.putString("userId", ((MyApplication)getActivity().getApplication()).getUser_2().getId());
        bundle1.putString("postId", post.getId());
        AnalyticsUtils.log("home_feed_post_comment_click", bundle1);

        String postId = post.getId();
        Bundle bundle = new Bundle();
        bundle.putSerializable("community", post.getCommunity());
        bundle.putSerializable("post", post);
        bundle.putSerializable("autoFocus", true);
        HashMap<String, HashMap<String, PostReaction>> userPostReactions = homeFeedViewModel.getUserReactions().getValue();
        bundle.putSerializable("userPostReactions", (userPostReactions != null ) && userPostReactions.containsKey(postId) ? userPostReactions.get(postId) : new HashMap<String, PostReaction>());
        Navigation.findNavController(getView()).navigate(R.id.action_navigation_home_to_navigation_post, bundle);

    }

    @Override
    public void onShareClicked(Post post) {

        Bundle bundle = new Bundle();
        bundle.putString("userId", ((MyApplication)getActivity().getApplication()).getUser_2().getId());
        bundle.putString("postId", post.getId());
        AnalyticsUtils.log("home_feed_post_share_click", bundle);

        post.getCommunity();
        socketConnection.sharePost(post.getId(), new SocketResponseHandler(getActivity()){
            @Override
            public void onFailed() {
                super.onFailed();
                Log.e("calladex/fhchat", "Handle get_post_permalink failed");
                AppUtils.showToast(getContext(), getException().getMessage(), false);

            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                JSONObject jsonObject = getResponse();
                Log.e("calladex/fhchat", "onSuccess: "+jsonObject);
                try {
                    Permalink permalink =JSONUtils.parsePermalink(jsonObject.getJSONObject("permalink")) ;
                    String sharerItem = JSONUtils.getStringFromJSON(jsonObject,"sharerText","");

                    // A response without a permalink object throws before this line, so neither
                    // the sheet opens nor the share count changes.
                    openShareSheet(permalink,sharerItem,post);
                    // The share count is raised only on this local Post object after the sheet has
                    // been opened; nothing here sends it to the view model.
                    post.incrementReactionCount("share");

                } catch (JSONException e){
                    e.printStackTrace();
                }

            }
        });
    }

    private void openShareSheet(Permalink permalink,String sharerItem, Post post) {
        // A new sheet is created for each share with this fragment as listener, so the choice made
        // in it comes back to onAppClicked, onShareToPostClicked, onShareToChatsClicked or
        // onShareSheetCancel.
        customShareSheetFragment = new CustomShareSheetFragment(HomeFeedFragment.this, permalink,sharerItem,post );
        customShareSheetFragment.show(getChildFragmentManager(), customShareSheetFragment.getTag());
    }

    @Override
    public void onCommunityNameClicked(Post post) {

        Bundle bundle1 = new Bundle();
        bundle1.putString("userId", ((MyApplication)getActivity().getApplication()).getUser_2().getId());
        bundle1.putString("postId", post.getId());
        AnalyticsUtils.log("home_feed_post_community_name_click", bundle1);

        Bundle bundle = new Bundle();
        bundle.putSerializable("community", post.getCommunity());
        // userCommunity is passed as null.
        bundle.putSerializable("userCommunity", null);
        Navigation.findNavController(getView()).navigate(R.id.action_navigation_home_to_communityLandingFragment, bundle);

    }

    @Override
    public void onDeleteClicked(Post p) {

        Bundle bundle1 = new Bundle();
        bundle1.putString("userId", ((MyApplication)getActivity().getApplication()).getUser_2().getId());
        bundle1.putString("postId", p.getId());
        AnalyticsUtils.log("home_feed_post_delete_click", bundle1);

        // Built on the activity context so the dialog shows over the current screen.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle("Confirm Post Deletion")
                .setMessage("This post will be permanently inaccessible once it is deleted. Do you really want to proceed?")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, (dialogInterface, i) -> sendDeletePost(p))
                .setNegativeButton(android.R.string.no, null);
        builder.show();

    }

    /**
     * Logs the confirmation, then deletes on the server; the post leaves the view model, and so
     * the list, only after the server confirms.
     */
    private void sendDeletePost(Post p) {

        Bundle bundle1 = new Bundle();
        bundle1.putString("userId", ((MyApplication)getActivity().getApplication()).getUser_2().getId());
        bundle1.putString("postId", p.getId());
        AnalyticsUtils.log("home_feed_post_delete_confirm", bundle1);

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
                // Removing the post through the view model lets the posts observer refresh the
                // adapter.
                homeFeedViewModel.deletePost(p);
                Log.e("calladex/fhchat", "Handle delete post success");
                AppUtils.showToast(getContext(), "Post deleted successfully", false);
            }
        });
    }

    /**
     * Logs the confirmation and reports the post on the server; nothing changes locally, and
     * success only shows an information dialog.
     */
    private void sendReportPost(Post p) {

        Bundle bundle1 = new Bundle();
        bundle1.putString("userId", ((MyApplication)getActivity().getApplication()).getUser_2().getId());
        bundle1.putString("postId", p.getId());
        AnalyticsUtils.log("home_feed_post_report_confirm", bundle1);

        // Failure shows the server's error message in a toast.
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
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                        .setTitle("Success")
                        .setMessage("We have forwarded your report to the administrators for review.")
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setNegativeButton(android.R.string.ok, null);
                builder.show();
            }
        });
    }

    @Override
    public void onEditClicked(Post post) {
        Log.e("calladex/fhchat", "Handle click on edit button post, ID: " + post.getId());
    }

    @Override
    public void onReportClicked(Post post) {

        Bundle bundle1 = new Bundle();
        bundle1.putString("userId", ((MyApplication)getActivity().getApplication()).getUser_2().getId());
        bundle1.putString("postId", post.getId());
        AnalyticsUtils.log("home_feed_post_report_click", bundle1);

        Log.e("calladex/fhchat", "Handle click on report button post, ID: " + post.getId());
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle("Report Post")
                .setMessage("This post will be reported to the administrators for review.\n\nThe post will still be visible to you and other members until it is reviewed.\n\nDo you really want to proceed?")
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton(android.R.string.yes, (dialogInterface, i) -> sendReportPost(post))
                .setNegativeButton(android.R.string.no, null);
        builder.show();
    }

    @Override
    public void onProfileClicked(Post post) {

        Bundle bundle1 = new Bundle();
        bundle1.putString("userId", ((MyApplication)getActivity().getApplication()).getUser_2().getId());
        bundle1.putString("postId", post.getId());
        AnalyticsUtils.log("home_feed_post_user_avatar_click", bundle1);

        Bundle bundle = new Bundle();
        bundle.putSerializable("user",post.getUser());

        // Navigation happens only when the author is someone else; tapping one's own avatar logs
        // the event and does nothing more.
        if (!post.getUser().getId().equals(((MyApplication)getActivity().getApplication()).getUser_2().getId())) {
            Navigation.findNavController(getView()).navigate(R.id.action_navigation_home_to_profileFragment, bundle);
        }
    }

    @Override
    public void onHeaderClicked() {

        Bundle bundle1 = new Bundle();
        bundle1.putString("userId", ((MyApplication)getActivity().getApplication()).getUser_2().getId());
        AnalyticsUtils.log("home_feed_learn_today_container_click", bundle1);

        Navigation.findNavController(getView()).navigate(R.id.action_navigation_home_to_navigation_create_post);
    }

    @Override
    public void onItemSelected(SelectableCommunityPage item) {

    }

    @Override
    public void onPostTagClicked(Post p) {

        Bundle bundle1 = new Bundle();
        bundle1.putString("userId", ((MyApplication)getActivity().getApplication()).getUser_2().getId());
        bundle1.putString("postId", p.getId());
        AnalyticsUtils.log("home_feed_post_manage_tags_click", bundle1);

        // Cleared first so pages listed in an earlier dialog for another post are not carried
        // over.
        selectableCommunityPageList.clear();
        // The page ids already on the post, used later to preselect matching pages.
        List<String> communityPageList = p.getCommunityPageIds();
        // Not cancelable, so the dialog closes only through the close button or after the tag
        // request finishes.
        androidx.appcompat.app.AlertDialog alertDialog1 = new MaterialAlertDialogBuilder(
                getActivity(), R.style.MyThemeOverlay_MaterialComponents_MaterialAlertDialog)
                .setView(R.layout.post_tag_dialog_layout)
                .setCancelable(false)
                .show();

        // The views are looked up only after show(), since the dialog's content view set through
        // setView exists only once the dialog has been shown.
        TextView closeBtn = alertDialog1.findViewById(R.id.dialog_post_tag_close_btn);
        RecyclerView tagRecyclerView = alertDialog1.findViewById(R.id.dialog_post_tag_recycler_view);
        Button tagPostBtn = alertDialog1.findViewById(R.id.dialog_post_tag_tag_post_btn);
        TextView loadingContainer = alertDialog1.findViewById(R.id.post_dialog_loading_container);
        TextView communitiesEmptyContainer = alertDialog1.findViewById(R.id.post_dialog_no_data_container);

        // Shows the loading text, the empty message, or the list with its tag button. The
        // non-loading branch reads the view model's current pages, which is why the success
        // handler sets the pages before clearing the loading flag.
        homeFeedViewModel.getDialogLoading().observe(getViewLifecycleOwner(), loading -> {
            if (loading) {
                loadingContainer.setVisibility(View.VISIBLE);
                communitiesEmptyContainer.setVisibility(View.GONE);
                tagRecyclerView.setVisibility(View.GONE);
                tagPostBtn.setVisibility(View.GONE);
            } else {
                loadingContainer.setVisibility(View.GONE);
                if (homeFeedViewModel.getCommunityPages().getValue().size() > 0) {
                    tagRecyclerView.setVisibility(View.VISIBLE);
                    tagPostBtn.setVisibility(View.VISIBLE);
                    communitiesEmptyContainer.setVisibility(View.GONE);
                } else {
                    tagRecyclerView.setVisibility(View.GONE);
                    tagPostBtn.setVisibility(View.GONE);
                    communitiesEmptyContainer.setVisibility(View.VISIBLE);
                }
            }
        });
        // Posted to the UI thread so the loading state is set before the request is sent.
        getActivity().runOnUiThread(() -> homeFeedViewModel.setDialogLoading(true));

        // Requests the community pages of the post's community for the feed context.
        socketConnection.getCommunityPages(p.getCommunityId(), "feed", new SocketResponseHandler(getActivity()) {
            @Override
            public void onFailed() {
                super.onFailed();
                AppUtils.showToast(getContext(), "Error getting communities", false);
                homeFeedViewModel.setDialogLoading(false);
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                JSONObject jsonObject = getResponse();
                try {
                    List<CommunityPage> communityPages = JSONUtils.parseCommunityPages(jsonObject.getJSONArray("communityPages"));

                    // A page is preselected when its id is in the post's current page ids. For
                    // example, a post tagged with pages a and c and a response listing a, b and c
                    // gives selected, unselected, selected.
                    for (CommunityPage currentCommunityPage : communityPages) {
                        if (hasCommunity(communityPageList, currentCommunityPage.getId())) {
                            Log.d("calladex/fhchat", "onSuccess: condition true" + currentCommunityPage.getTitle());
                            selectableCommunityPageList.add(new SelectableCommunityPage(currentCommunityPage, true));
                        } else {
                            Log.d("calladex/fhchat", "onSuccess: condition false" + currentCommunityPage.getTitle());
                            selectableCommunityPageList.add(new SelectableCommunityPage(currentCommunityPage, false));
                        }

                    }
                    // Published to the view model before setDialogLoading(false) below, so the
                    // loading observer sees a filled list when it decides what to show.
                    homeFeedViewModel.setCommunityPages(selectableCommunityPageList);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                homeFeedViewModel.setDialogLoading(false);
            }
        });

        // The tag list gets its own vertical layout manager, separate from the feed's.
        tagRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // The adapter is built on the same list object that the response handler fills, with this
        // fragment as selection listener.
        postTagMultiSelectAdapter = new PostTagMultiSelectAdapter(getContext(), this, selectableCommunityPageList, false);
        tagRecyclerView.setAdapter(postTagMultiSelectAdapter);

        // Forwards the view model's pages to the multi-select adapter once they arrive.
        homeFeedViewModel.getCommunityPages().observe(getViewLifecycleOwner(), communityPages -> postTagMultiSelectAdapter.setCommunityPages(communityPages));

        // An extra audio observer added for the dialog's lifetime; it updates audioStatusList and
        // the feed adapter the same way as the one in onCreateView, and is removed by reference on
        // dismiss.
        Observer<HashMap<String, AudioStatus>> dialogAudioObserver = audioStatusList -> {
            this.audioStatusList = audioStatusList;
            mAdapter.setAudioStatus(audioStatusList);
        };
        homeFeedViewModel.getAudioStatus().observe(getViewLifecycleOwner(), dialogAudioObserver);
        // The owner is captured now because the dismiss listener runs later; removeObservers with
        // it clears every observer this owner has on the dialog loading and community pages data,
        // which in this fragment are only those added by tag dialogs.
        LifecycleOwner dialogOwner = getViewLifecycleOwner();
        // Observers are removed on each dismiss so later dialogs do not update views from dialogs
        // that are already closed.
        alertDialog1.setOnDismissListener(dialog -> {
            homeFeedViewModel.getDialogLoading().removeObservers(dialogOwner);
            homeFeedViewModel.getCommunityPages().removeObservers(dialogOwner);
            homeFeedViewModel.getAudioStatus().removeObserver(dialogAudioObserver);
        });

        // Closing sends nothing to the server; the tags on the post stay as they were.
        closeBtn.setOnClickListener(view -> alertDialog1.dismiss());

        // Collects the ids of the selected pages in the order the adapter returns them; with
        // nothing selected, an empty array is sent.
        tagPostBtn.setOnClickListener(view -> {
            List<CommunityPage> selectedCommunityPage = postTagMultiSelectAdapter.getSelectedCommunityPage();
            String[] communityPageIds = new String[selectedCommunityPage.size()];
            for (int i = 0; i < selectedCommunityPage.size(); i++) {
                communityPageIds[i] = selectedCommunityPage.get(i).getId();
            }
            for (String i : communityPageIds) {
                Log.d("calladex/fhchat", "onPostTagClicked: " + i);
            }

            // Replaces the post's page ids on the server with the chosen ones.
            socketConnection.setCommunityPages(p.getId(), communityPageIds, new SocketResponseHandler(getActivity()) {
                @Override
                public void onFailed() {
                    super.onFailed();
                    AppUtils.showToast(getContext(), "Error tagging post", false);
                    Log.e("calladex/fhchat", "onFailed: setCommunityPages Failed");
                    // The dialog closes after a failed tag request as well as after a successful
                    // one.
                    alertDialog1.dismiss();
                }

                @Override
                public void onSuccess() {
                    super.onSuccess();
                    Log.d("calladex/fhchat", "onSuccess: " + getResponse());
                    AppUtils.showToast(getContext(), "Post tagged", false);
                    try {
                        // The updated post comes back under the post key and replaces the older
                        // copy in the view model; a missing key is caught and only printed.
                        JSONObject jsonObject = JSONUtils.getJSONObject(getResponse(), "post");
                        Post post = JSONUtils.parsePost(jsonObject);
                        homeFeedViewModel.updatePost(post);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    alertDialog1.dismiss();
                }
            });
        });
    }

    @Override
    public void onDocumentClicked(Post p) {
        // Below Android 10, downloads need WRITE_EXTERNAL_STORAGE. Without it, a rationale dialog
        // or a system request with code 101 is shown, and the download is not retried afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            Log.d("calladex/fhchat", "checkStoragePermission: we have required permissions");
            // With permission in place, the download uses the media object's link and its original
            // file name.
            MediaObject mediaObject = p.getMediaObject();
            String link = mediaObject.getMediaLink();
            String fileName = mediaObject.getOriginalFileName();

            AppUtils.showToast(getContext(), "Download started...", false);
            // The download itself is handled by AppUtils.downloadFile, after the toast has told
            // the user it started.
            AppUtils.downloadFile(getContext(), fileName, link);
        } else {
            if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showPermissionRationaleDialog();
            } else {
                // No explanation needed; request the permission
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        Constants.STORAGE_PERMISSION_REQUEST_CODE);
            }
        }
    }

    /**
     * Holds the latest video download so the progress dialog's cancel listener can cancel it; each
     * video share replaces it with a new task.
     */
    DownloadTask downloadTask;

    @Override
    public void onMediaImageClicked(Post p) {
        MediaObject mediaObject = p.getMediaObject();
        if (mediaObject != null) {
            // The link is built from the media object's own id.
            String imLink = mediaObject.getMediaLink(mediaObject.getId());
            showPopup(getActivity(), imLink);
        }
    }

    @Override
    public void onPostLinkClicked(Post p) {
        MediaObject mediaObject = p.getMediaObject();

        if (mediaObject != null) {
            if (mediaObject.getMediaType().equals("link")) {
                // Only when getIdFromYTLink returns a result containing "error" is the link opened
                // here; for other results this method does nothing.
                if (AppUtils.getIdFromYTLink(mediaObject.getMediaLink(mediaObject.getLink())).contains("error")) {
                    String url = mediaObject.getLink();
                    Log.d("calladex/fhchat", "onClick: " + url);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    getActivity().startActivity(intent);
                }
            }
        }
    }

    private void showPermissionRationaleDialog() {
        // Create an alert dialog builder
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                .setTitle("Permission Required")
                .setMessage("Give permission to access media");

        // The package URI points the settings screen at this app's own entry.
        builder.setPositiveButton("Yes", (dialog, which) -> {
            Log.d("calladex/fhchat", "showPermissionRationaleDialog: YES Click");
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
            intent.setData(uri);
            startActivity(intent);
        });

        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());
        builder.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case Constants.STORAGE_PERMISSION_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // storage permission granted; the user has to start the download again
                    AppUtils.showToast(getContext(), "Click again to download", false);
                } else {
                    // Denial, including the empty result, is logged as an analytics event with the
                    // user id, and the download is not attempted.
                    Bundle bundle = new Bundle();
                    bundle.putString("userId", ((MyApplication)getActivity().getApplication()).getUser_2().getId());
                    AnalyticsUtils.log("home_feed_download_storage_permission_denied", bundle);
                }
            }
        }
    }

    /**
     * Downloads one video URL to an app-specific external file, then shares it with ACTION_SEND:
     * to pkgName when it is set and with fullPostText as text, or through a chooser without text
     * when that fails. It returns null on success or cancel and an error string otherwise, which
     * onPostExecute turns into a toast, and holds a partial wake lock while it runs.
     */
    private class DownloadTask extends AsyncTask<String, Integer, String> {

        /**
         * Acquired in onPreExecute and released in either onPostExecute or onCancelled, whichever
         * runs.
         */
        private PowerManager.WakeLock mWakeLock;
        private String pkgName;
        private String fullPostText;

        /**
         * pkgName may be null, as in handleMoreMediaPost; no package is then set on the intent and
         * Android offers every app that handles it.
         */
        public DownloadTask(String pkgName, String fullPostText) {
            this.pkgName = pkgName;
            this.fullPostText = fullPostText;
        }

        /**
         * Runs on the AsyncTask worker thread; the result string doubles as success flag, since
         * only null counts as success.
         */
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
                    // Any status other than 200 returns a message with the code and reason, so an
                    // error page is never written to the file.
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                }

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();

                // download the file
                input = connection.getInputStream();

                // Named with the current time in milliseconds and an mp4 extension inside the
                // app's external files directory, so repeated shares write separate files.
                File fil = new File(getContext().getExternalFilesDir(""), System.currentTimeMillis() + ".mp4");
                output = new FileOutputStream(fil);

                // Copies the stream in 4096-byte chunks; count is how many bytes each read filled.
                byte data[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // allow canceling with back button
                    if (isCancelled()) {
                        input.close();
                        return null;
                    }
                    // total is a long, so total * 100 below is computed in long and does not
                    // overflow for large files. For example, 2048 of 8192 bytes gives 25.
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) // only if total length is known
                        publishProgress((int) (total * 100 / fileLength));
                    // Only the bytes filled by this read are written, so a short last chunk does
                    // not write stale bytes from the previous one.
                    output.write(data, 0, count);
                }

                Uri uri;
                // From Android 7 on, file URIs may not be passed to other apps, so a content URI
                // from the app's FileProvider authority is used there; older versions pass the
                // file URI directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    uri = FileProvider.getUriForFile(getContext(), "org.calladex.messenger2.provider", fil);
                } else {
                    uri = Uri.fromFile(fil);
                }


                try {
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    // Lets the receiving app read the content URI without holding storage
                    // permission itself.
                    shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent.setType("video/mp4");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, fullPostText);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    // Without a package, the intent is resolved by the system like any other send.
                    if (pkgName != null) {
                        shareIntent.setPackage(pkgName);
                    }
                    // If no activity matches, startActivity throws and the catch below sends the
                    // file through a chooser instead.
                    startActivity(shareIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                    // The fallback sends only the file, without the post text.
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent.setType("video/mp4");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    Intent chooser = Intent.createChooser(shareIntent, null);
                    startActivity(chooser);
                }

            } catch (Exception e) {
                e.printStackTrace();
                // Any exception, such as a malformed URL, an I/O error or a failed fallback start,
                // becomes its string form and is reported as a failed download.
                return e.toString();
            } finally {
                // Streams are closed after success, failure and cancel alike; a failure while
                // closing is ignored.
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }

                // Disconnecting frees the HTTP connection on every exit path.
                if (connection != null)
                    connection.disconnect();
            }
            // Reached after the share has started without error; null means success to
            // onPostExecute.
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // take CPU lock to prevent CPU from going off if the user
            // presses the power button during download
            PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running while the screen can still turn off; the
            // class name serves as its tag.
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    getClass().getName());
            // The timeout releases the lock after ten minutes even if the task is still running.
            mWakeLock.acquire(10 * 60 * 1000L /*10 minutes*/);
            // Shown on the main thread before the background work starts; it stays indeterminate
            // until the server reports a content length.
            mVideoDownloadProgress.show();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // if we get here, length is known, now set indeterminate to false
            mVideoDownloadProgress.setIndeterminate(false);
            // A maximum of 100 matches the percentage computed in doInBackground.
            mVideoDownloadProgress.setMax(100);
            mVideoDownloadProgress.setProgress(progress[0]);
        }

        @Override
        protected void onCancelled(String result) {
            // Runs instead of onPostExecute after a cancel; the progress dialog is already gone,
            // because cancelling it is what cancelled the task.
            mWakeLock.release();
        }

        @Override
        protected void onPostExecute(String result) {
            mWakeLock.release();
            mVideoDownloadProgress.dismiss();
            // Any non-null result, whether an HTTP status message or an exception string, gives
            // the same failure toast.
            if (result != null)
                AppUtils.showToast(getContext(), "Video failed to download. Try again", false);
            else
                AppUtils.showToast(getContext(), "Download Completed", false);
        }
    }

    /**
     * Used by the tag dialog to test whether a page id is already on the post.
     */
    private boolean hasCommunity(List<String> communityPageList, String currentCommunityId) {
        return communityPageList.contains(currentCommunityId);
    }

    /**
     * Logs the click and opens the post options bottom sheet with the post, the current user and
     * this fragment as listener.
     */
    @Override
    public void onOptionsClicked(Post post) {
        Bundle bundle1 = new Bundle();
        bundle1.putString("userId", ((MyApplication)getActivity().getApplication()).getUser_2().getId());
        bundle1.putString("postId", post.getId());
        AnalyticsUtils.log("home_feed_post_options_click", bundle1);

        Log.e("calladex/fhchat", "Handle click on options button post, ID: " + post.getId());

        PostOptionsBottomSheetDialogFragment bottomSheetDialogFragment =
                new PostOptionsBottomSheetDialogFragment(post, ((MyApplication) getActivity().getApplication()).getUser_2(), this);
        bottomSheetDialogFragment.show(getChildFragmentManager(), bottomSheetDialogFragment.getTag());
    }

    /**
     * Logs the click, copies the post text to the clipboard under the label Post Text, and
     * confirms with a toast.
     */
    @Override
    public void onCopyTextClicked(Post p) {
        Bundle bundle1 = new Bundle();
        bundle1.putString("userId", ((MyApplication)getActivity().getApplication()).getUser_2().getId());
        bundle1.putString("postId", p.getId());
        AnalyticsUtils.log("home_feed_post_copy_text_click", bundle1);

        AppUtils.saveToClipboard(getContext(), "Post Text", p.getPostText());
        AppUtils.showToast(getContext(), "Copied", false);
    }

    /**
     * Rechecks community membership, which may have changed on another screen, and reapplies the
     * saved scroll position when there is one.
     */
    @Override
    public void onResume() {
        super.onResume();
        checkUserCommunities();
        if (state != null)
            linearLayoutManager.onRestoreInstanceState(state);
    }

    /**
     * Releases the shared media player when the fragment itself is destroyed, not just its view,
     * so audio can keep playing while the view is rebuilt.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        MediaPlayerUtils.releaseMediaPlayer();
    }


    /**
     * Resets audio display after playback ends: the stored map is cleared and the view model
     * rebuilds statuses for postsList, then the saved scroll state is reapplied.
     */
    @Override
    public void onAudioComplete() {
        audioStatusList.clear();
        homeFeedViewModel.setAudioStatus(postsList);
        if (state != null)
            linearLayoutManager.onRestoreInstanceState(state);
    }

    /**
     * Moves the seek bar of the playing audio row to seekProgress, using that track's total
     * duration as the maximum.
     */
    @Override
    public void onAudioUpdate(int seekProgress) {
        int seekMax = 0;
        int playingAudio = -1;
        AudioStatus mAudioStatus;
        // The loop runs over as many indexes as the status map has entries, looks each post's
        // status up by its id, and stops at the first one that is PLAYING.
        for (int i = 0; i < audioStatusList.size(); i++) {
            mAudioStatus = audioStatusList.get(postsList.get(i).getId());
            if (mAudioStatus.getAudioState() == AudioStatus.AUDIO_STATE.PLAYING.ordinal()) {
                // adapter position of the playing post is one past its list index
                playingAudio = i + 1;
                seekMax = mAudioStatus.getTotalDuration();
                break;
            }
        }

        // -1 means no post is playing, and then nothing is updated.
        if (playingAudio != -1) {

            // The row must be on screen and bound as an audio holder; otherwise the lookup fails
            // the instanceof test and only a log line is written.
            if (recyclerView.findViewHolderForAdapterPosition(playingAudio) instanceof HomeFeedAdapter.AudioFeedViewHolder) {
                HomeFeedAdapter.AudioFeedViewHolder holder =
                        (HomeFeedAdapter.AudioFeedViewHolder) recyclerView.findViewHolderForAdapterPosition(playingAudio);
                if (holder != null) {
                    holder.mAudioSeek.setMax(seekMax);
                    // Each key press moves the bar by 1000 units.
                    holder.mAudioSeek.setKeyProgressIncrement(1000);
                    holder.mAudioSeek.setProgress(seekProgress);
                }
            } else {
                Log.d("calladex/fhchat", "onAudioUpdate: no adapter found");
            }
        }
    }

    /**
     * Shows a photo full screen in a popup with zoom and a close button.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void showPopup(Activity context, String imLink) {
        // The preview layout is inflated with the activity's image_preview view as parent.
        LinearLayout viewGroup = context.findViewById(R.id.image_preview);
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View itemView = layoutInflater.inflate(R.layout.popup_image_preview_custom_layout, viewGroup);

        final PhotoView photoView = itemView.findViewById(R.id.item_image_preview_view);
        // Glide loads the image straight into the zoomable PhotoView.
        Glide.with(getContext()).load(imLink).into(photoView);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        // Full width and height, and focusable, so the popup takes touches and the back key away
        // from the feed until dismissed.
        final PopupWindow popup = new PopupWindow(itemView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        // A background drawable is set so the focusable popup can also be dismissed by a touch
        // outside or the back key on older platform versions.
        popup.setBackgroundDrawable(new BitmapDrawable());
        popup.showAtLocation(itemView, Gravity.CENTER, 0, 0);

        ImageButton closePop = itemView.findViewById(R.id.item_image_preview_close_btn);
        closePop.setOnClickListener(view -> popup.dismiss());
    }

    /**
     * Called by the share sheet with the chosen app's package and name, the permalink and the
     * sharer text, and routes to a handler for that app.
     */
    @Override
    public void onAppClicked(String pkg, String appName, Permalink permalink, String sharerText, Post post) {
        // hasMedia is true only for photo or video media; text posts and other media types such as
        // links take the text branch for each app.
        boolean hasMedia = false;
        MediaObject mediaObject = post.getMediaObject();
        if (mediaObject != null) {
            if ((post.getMediaObject().getMediaType().equals("photo") || post.getMediaObject().getMediaType().equals("video"))) {
                hasMedia = true;
            }
        }
        // App names are matched exactly; an unknown name falls to the default branch, which uses
        // the system chooser without a package.
        switch (appName) {
            case "WhatsApp":
                if (hasMedia) {
                    HandleWhatsappMediaPost(pkg, post, sharerText);
                } else {
                    HandleWhatsappTextPost(pkg, post, sharerText);
                }
                break;

            case "Telegram":
                if (hasMedia) {
                    HandleTgMediaPost(pkg, post, sharerText);
                } else {
                    HandleTgTextPost(pkg, post, permalink, sharerText);
                }
                break;

            case "Twitter":
                if (hasMedia) {
                    handleTwitterMediaPost(pkg, post, sharerText);
                } else {
                    handleTwitterTxtPost(pkg, post, sharerText);
                }
                break;

            case "LinkedIn":
                if (hasMedia) {
                    handleLinkedInMediaPost(pkg, post, sharerText);
                } else {
                    handleLinkedInTxtPost(pkg, post, permalink, sharerText);
                }
                break;

            case "Facebook":
                if (hasMedia) {
                    handleFbMediaPost(pkg, post, sharerText);
                } else {
                    handleFbTxtPost(pkg, post, permalink, sharerText);
                }
                break;

            case "Instagram":
                if (hasMedia) {
                    handleInstaMediaPost(pkg, post, sharerText);
                } else {
                    handleInstaTextPost(pkg, post, sharerText);
                }
                break;

            // Photo posts and posts without media open the pin page; any other media type only
            // shows a toast, and the sheet stays open.
            case "Pinterest":
                if (post.getMediaObject() != null) {
                    if (post.getMediaObject().getMediaType().equals("photo")) {
                        handlePinterestPost(post, permalink, sharerText);
                    } else {
                        AppUtils.showToast(getContext(), "Only image can be shared", false);
                    }
                } else {
                    handlePinterestPost(post, permalink, sharerText);
                }
                break;

            default:
                if (hasMedia) {
                    handleMoreMediaPost(post, sharerText);
                } else {
                    handleMoreTxtPost(post, sharerText);
                }
        }
    }

    // WhatsApp Share Starts

    private void HandleWhatsappTextPost(String pkg, Post post, String sharerText) {
        // The text sent is the post text, a blank line, then the sharer text; sending straight to
        // pkg throws when that app is missing, and the catch shows a toast and offers the same
        // text through the system chooser.
        Intent sendIntent = new Intent();
        Intent sharerIntent = new Intent();
        // The chooser is made from sendIntent before sendIntent is filled; it keeps a reference to
        // that same Intent object, so values set on it in the catch are what the chooser delivers
        // when started.
        Intent shareSheetIntent = Intent.createChooser(sendIntent, null);
        String fullPostShare = post.getPostText() + "\n\n" + sharerText;

        try {
            sharerIntent.setAction(Intent.ACTION_SEND);
            sharerIntent.putExtra(Intent.EXTRA_TEXT, fullPostShare);
            sharerIntent.setType("text/plain");
            sharerIntent.setPackage(pkg);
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
     * Photos are fetched with Glide from the file URI for the media id, written to a local URI on
     * a new thread, and sent as image with text to pkg, with the chooser as fallback. Videos go to
     * DownloadTask with pkg and the same text, and the sheet closes at once. Other media types
     * show a toast and share the text only when there is any.
     */
    private void HandleWhatsappMediaPost(String pkg, Post post, String sharerText) {
        Intent sendIntent = new Intent();
        Intent sharerIntent = new Intent();
        Intent shareSheetIntent = Intent.createChooser(sendIntent, null);
        String fullPostShare = post.getPostText() + "\n\n" + sharerText;

        if (post.getMediaObject().getMediaType().equals("photo")) {
            mImageDownloadProgress.setIndeterminate(true);
            mImageDownloadProgress.show();
            String bimapUrl = AppUtils.getFileUri(post.getMediaObject().getId());

            Glide.with(this)
                    .asBitmap()
                    .load(bimapUrl)
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            // Writing the bitmap to a local URI happens on a new thread so the
                            // file write does not run on the main thread where Glide delivers the
                            // bitmap.
                            Thread thread = new Thread() {
                                @Override
                                public void run() {
                                    super.run();
                                    Uri myUri = AppUtils.getLocalBitmapUri(resource, getContext());
                                    // The progress dialog is dismissed as soon as the bitmap has
                                    // been written, before the share intent is started.
                                    mImageDownloadProgress.dismiss();

                                    try {
                                        sharerIntent.setAction(Intent.ACTION_SEND);
                                        sharerIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        sharerIntent.setType("image/*");
                                        sharerIntent.putExtra(Intent.EXTRA_TEXT, fullPostShare);
                                        sharerIntent.putExtra(Intent.EXTRA_STREAM, myUri);
                                        sharerIntent.setPackage(pkg);
                                        startActivity(sharerIntent);
                                        customShareSheetFragment.dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        // Toasts must be shown on the main thread, so this one is
                                        // posted through the activity.
                                        getActivity().runOnUiThread(() -> AppUtils.showToast(getContext(), "You don't have WhatsApp app. Share via other apps", true));
                                        sendIntent.setAction(Intent.ACTION_SEND);
                                        sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        sendIntent.setType("image/*");
                                        sendIntent.putExtra(Intent.EXTRA_TEXT, fullPostShare);
                                        sendIntent.putExtra(Intent.EXTRA_STREAM, myUri);
                                        startActivity(shareSheetIntent);
                                        customShareSheetFragment.dismiss();
                                    }
                                }
                            };
                            thread.start();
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
            // The sheet is dismissed right away; DownloadTask shows its own progress dialog and
            // starts the share when the download finishes.
            downloadTask = new DownloadTask(pkg, fullPostShare);
            downloadTask.execute(post.getMediaObject().getMediaLink());
            customShareSheetFragment.dismiss();
        } else {
            AppUtils.showToast(getContext(), "Invalid file type. Share text, image or video posts", true);
            // Text is offered through the chooser only when the post has some.
            if (!post.getPostText().isEmpty()) {
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, fullPostShare);
                startActivity(shareSheetIntent);
            }
        }
    }

    // Telegram Share Starts

    private void HandleTgTextPost(String pkg, Post post, Permalink permalink, String sharerText) {
        // Sends the post text and sharer text straight to the app; if that fails, it opens the web
        // share page with the permalink short code as the url parameter and the URL-encoded full
        // text as the text parameter.
        Intent sharerIntent = new Intent();
        String fullPostShare = post.getPostText() + "\n\n" + sharerText;

        try {
            sharerIntent.setAction(Intent.ACTION_SEND);
            sharerIntent.putExtra(Intent.EXTRA_TEXT, fullPostShare);
            sharerIntent.setType("text/plain");
            sharerIntent.setPackage(pkg);
            startActivity(sharerIntent);
            customShareSheetFragment.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
            try {

                // URLEncoder uses form encoding with UTF-8, so spaces become plus signs in the
                // query.
                String encodedURL = URLEncoder.encode(fullPostShare, "UTF-8");
                String fallBackUrl = "https://telegram.me/share/url?url=<url>&text=<postTxt>"
                        .replaceAll("<url>", permalink.getShortCode())
                        .replaceAll("<postTxt>", encodedURL);
                Intent myIntent = new Intent(Intent.ACTION_VIEW);
                myIntent.setData(Uri.parse(fallBackUrl));
                startActivity(myIntent);
                customShareSheetFragment.dismiss();
            } catch (Exception ee) {
                ee.printStackTrace();
                // Reached only when even the web fallback cannot be started.
                AppUtils.showToast(getContext(), "Something went wrong", false);
            }
        }
    }

    /**
     * Follows the same steps as HandleWhatsappMediaPost: the photo through Glide into a local URI,
     * the video through DownloadTask, and a text-only share through the chooser for other media,
     * with Telegram-specific toast text.
     */
    private void HandleTgMediaPost(String pkg, Post post, String sharerText) {
        Intent sendIntent = new Intent();
        Intent sharerIntent = new Intent();
        Intent shareSheetIntent = Intent.createChooser(sendIntent, null);
        String fullPostShare = post.getPostText() + "\n\n" + sharerText;

        if (post.getMediaObject().getMediaType().equals("photo")) {
            mImageDownloadProgress.setIndeterminate(true);
            mImageDownloadProgress.show();
            String bimapUrl = AppUtils.getFileUri(post.getMediaObject().getId());

            Glide.with(this)
                    .asBitmap()
                    .load(bimapUrl)
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            Thread thread = new Thread() {
                                @Override
                                public void run() {
                                    super.run();
                                    Uri myUri = AppUtils.getLocalBitmapUri(resource, getContext());
                                    mImageDownloadProgress.dismiss();

                                    try {
                                        sharerIntent.setAction(Intent.ACTION_SEND);
                                        sharerIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        sharerIntent.setType("image/*");
                                        sharerIntent.putExtra(Intent.EXTRA_TEXT, fullPostShare);
                                        sharerIntent.putExtra(Intent.EXTRA_STREAM, myUri);
                                        sharerIntent.setPackage(pkg);
                                        startActivity(sharerIntent);
                                        customShareSheetFragment.dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        getActivity().runOnUiThread(() -> AppUtils.showToast(getContext(), "You don't have Telegram app. Share via other apps", true));
                                        sendIntent.setAction(Intent.ACTION_SEND);
                                        sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        sendIntent.setType("image/*");
                                        sendIntent.putExtra(Intent.EXTRA_TEXT, fullPostShare);
                                        sendIntent.putExtra(Intent.EXTRA_STREAM, myUri);
                                        startActivity(shareSheetIntent);
                                        customShareSheetFragment.dismiss();
                                    }
                                }
                            };
                            thread.start();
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
            downloadTask = new DownloadTask(pkg, fullPostShare);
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

    // Twitter Share Starts

    private void handleTwitterTxtPost(String pkg, Post post, String sharerText) {
        // Shortens the post to fit a length limit read from Firebase Remote Config, then sends it
        // to the app or falls back to the web tweet page.
        Intent sharerIntent = new Intent();
        String fullPostShare;

        FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // The limit comes from the twitterTxtLimitNew key via Integer.parseInt. With a limit of
        // 100 and 20 characters of sharer text the cut point is 77: a 90-character post becomes
        // its first 77 characters, three dots, a blank line and the sharer text, 102 characters in
        // all; a post of exactly 77 characters also gets the dots, and a 60-character post is sent
        // whole.
        if (post.getPostText().length() >= Integer.parseInt(mFirebaseRemoteConfig.getString("twitterTxtLimitNew")) - sharerText.length() - 3) {
            fullPostShare = post.getPostText()
                    .substring(0, Integer.parseInt(mFirebaseRemoteConfig.getString("twitterTxtLimitNew")) - sharerText.length() - 3)
                    + "...\n\n" + sharerText;
        } else
            fullPostShare = post.getPostText() + "\n\n" + sharerText;

        try {
            sharerIntent.setAction(Intent.ACTION_SEND);
            sharerIntent.putExtra(Intent.EXTRA_TEXT, fullPostShare);
            sharerIntent.setType("text/plain");
            sharerIntent.setPackage(pkg);
            startActivity(sharerIntent);
            customShareSheetFragment.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                String encodedURL = URLEncoder.encode(fullPostShare, "UTF-8");
                // The fallback passes the encoded full text as the url parameter of the web tweet
                // page.
                String fallBackUrl = "https://twitter.com/intent/tweet?url=" + encodedURL;
                Intent myIntent = new Intent(Intent.ACTION_VIEW);
                myIntent.setData(Uri.parse(fallBackUrl));
                startActivity(myIntent);
                customShareSheetFragment.dismiss();
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }
    }

    /**
     * Uses two texts: fullTwitterText, shortened as in handleTwitterTxtPost, goes to the direct
     * share and to DownloadTask, while the unshortened fullPostShare goes to the chooser
     * fallbacks.
     */
    private void handleTwitterMediaPost(String pkg, Post post, String sharerText) {
        Intent sendIntent = new Intent();
        Intent sharerIntent = new Intent();
        Intent shareSheetIntent = Intent.createChooser(sendIntent, null);

        String fullPostShare = post.getPostText() + "\n\n" + sharerText;
        String fullTwitterText;
        FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // Same cut rule and remote config key as handleTwitterTxtPost.
        if (post.getPostText().length() >= Integer.parseInt(mFirebaseRemoteConfig.getString("twitterTxtLimitNew")) - sharerText.length() - 3) {
            fullTwitterText = post.getPostText().substring(0,
                    Integer.parseInt(mFirebaseRemoteConfig.getString("twitterTxtLimitNew")) - sharerText.length() - 3)
                    + "...\n\n" + sharerText;
        } else
            fullTwitterText = post.getPostText() + "\n\n" + sharerText;

        if (post.getMediaObject().getMediaType().equals("photo")) {
            mImageDownloadProgress.setIndeterminate(true);
            mImageDownloadProgress.show();
            String bimapUrl = AppUtils.getFileUri(post.getMediaObject().getId());

            Glide.with(this)
                    .asBitmap()
                    .load(bimapUrl)
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            Thread thread = new Thread() {
                                @Override
                                public void run() {
                                    super.run();
                                    Uri myUri = AppUtils.getLocalBitmapUri(resource, getContext());
                                    mImageDownloadProgress.dismiss();

                                    try {
                                        sharerIntent.setAction(Intent.ACTION_SEND);
                                        sharerIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        sharerIntent.setType("image/*");
                                        sharerIntent.putExtra(Intent.EXTRA_TEXT, fullTwitterText);
                                        sharerIntent.putExtra(Intent.EXTRA_STREAM, myUri);
                                        sharerIntent.setPackage(pkg);
                                        startActivity(sharerIntent);
                                        customShareSheetFragment.dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        getActivity().runOnUiThread(() -> AppUtils.showToast(getContext(), "You don't have Twitter app. Share via other apps", true));
                                        sendIntent.setAction(Intent.ACTION_SEND);
                                        sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        sendIntent.setType("image/*");
                                        sendIntent.putExtra(Intent.EXTRA_TEXT, fullPostShare);
                                        sendIntent.putExtra(Intent.EXTRA_STREAM, myUri);
                                        startActivity(shareSheetIntent);
                                        customShareSheetFragment.dismiss();
                                    }
                                }
                            };
                            thread.start();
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
            downloadTask = new DownloadTask(pkg, fullTwitterText);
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

    // LinkedIn Share Starts

    private void handleLinkedInTxtPost(String pkg, Post post, Permalink permalink, String sharerText) {
        // Shortens the text by the linkedInTxtLimitNew limit using the same formula as for Twitter
        // and sends it to the app; if the app is missing, the text goes to the clipboard and the
        // web share page opens for the permalink.
        Intent sharerIntent = new Intent();
        String fullPostShare;

        FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // Example: a limit of 200 with 30 characters of sharer text cuts the post after 167
        // characters before the dots and sharer text are added.
        if (post.getPostText().length() >= Integer.parseInt(mFirebaseRemoteConfig.getString("linkedInTxtLimitNew")) - sharerText.length() - 3) {
            fullPostShare = post.getPostText()
                    .substring(0, Integer.parseInt(mFirebaseRemoteConfig.getString("linkedInTxtLimitNew")) - sharerText.length() - 3)
                    + "...\n\n" + sharerText;
        } else
            fullPostShare = post.getPostText() + "\n\n" + sharerText;

        try {
            sharerIntent.setAction(Intent.ACTION_SEND);
            sharerIntent.putExtra(Intent.EXTRA_TEXT, fullPostShare);
            sharerIntent.setType("text/plain");
            sharerIntent.setPackage(pkg);
            startActivity(sharerIntent);
            customShareSheetFragment.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                AppUtils.saveToClipboard(getContext(), "Post text", fullPostShare);
                AppUtils.showToast(getContext(), "Post copied to clipboard", true);
                // The permalink link is appended to the share-offsite URL as it is, without URL
                // encoding.
                String fallBackUrl = "https://www.linkedin.com/sharing/share-offsite/?url=" + permalink.getLink();
                Intent myIntent = new Intent(Intent.ACTION_VIEW);
                myIntent.setData(Uri.parse(fallBackUrl));
                startActivity(myIntent);
                customShareSheetFragment.dismiss();
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }
    }

    /**
     * Works like the other media handlers, but the shortened text is also copied to the clipboard
     * before the share starts, for both photos and videos.
     */
    private void handleLinkedInMediaPost(String pkg, Post post, String sharerText) {
        Intent sendIntent = new Intent();
        Intent sharerIntent = new Intent();
        Intent shareSheetIntent = Intent.createChooser(sendIntent, null);
        String fullPostShare = post.getPostText() + "\n\n" + sharerText;
        String finalLinkedInText;
        FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // Uses the linkedInTxtLimitNew key and the same limit minus sharer length minus 3 cut
        // point as handleLinkedInTxtPost.
        if (post.getPostText().length() >= Integer.parseInt(mFirebaseRemoteConfig.getString("linkedInTxtLimitNew")) - sharerText.length() - 3) {
            finalLinkedInText = post.getPostText().substring(0,
                    Integer.parseInt(mFirebaseRemoteConfig.getString("linkedInTxtLimitNew")) - sharerText.length() - 3) + "...\n\n" + sharerText;
        } else
            finalLinkedInText = post.getPostText() + "\n\n" + sharerText;

        if (post.getMediaObject().getMediaType().equals("photo")) {
            mImageDownloadProgress.setIndeterminate(true);
            mImageDownloadProgress.show();
            String bimapUrl = AppUtils.getFileUri(post.getMediaObject().getId());

            Glide.with(this)
                    .asBitmap()
                    .load(bimapUrl)
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            Thread thread = new Thread() {
                                @Override
                                public void run() {
                                    super.run();
                                    Uri myUri = AppUtils.getLocalBitmapUri(resource, getContext());
                                    mImageDownloadProgress.dismiss();

                                    try {
                                        // Clipboard and toast calls are posted to the main thread
                                        // because this code runs on the worker thread.
                                        getActivity().runOnUiThread(() -> {
                                            AppUtils.saveToClipboard(getContext(), "Post text", finalLinkedInText);
                                            AppUtils.showToast(getContext(), "Post copied to clipboard", true);
                                        });

                                        sharerIntent.setAction(Intent.ACTION_SEND);
                                        sharerIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        sharerIntent.setType("image/*");
                                        sharerIntent.putExtra(Intent.EXTRA_TEXT, finalLinkedInText);
                                        sharerIntent.putExtra(Intent.EXTRA_STREAM, myUri);
                                        sharerIntent.setPackage(pkg);
                                        startActivity(sharerIntent);
                                        customShareSheetFragment.dismiss();
                                    } catch (Exception e) {
                                        getActivity().runOnUiThread(() -> AppUtils.showToast(getContext(), "You don't have Linkedin app. Share via other apps", true));
                                        e.printStackTrace();
                                        sendIntent.setAction(Intent.ACTION_SEND);
                                        sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        sendIntent.setType("image/*");
                                        sendIntent.putExtra(Intent.EXTRA_TEXT, fullPostShare);
                                        sendIntent.putExtra(Intent.EXTRA_STREAM, myUri);
                                        startActivity(shareSheetIntent);
                                        customShareSheetFragment.dismiss();
                                    }
                                }
                            };
                            thread.start();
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
            downloadTask = new DownloadTask(pkg, finalLinkedInText);
            downloadTask.execute(post.getMediaObject().getMediaLink());
            // The clipboard copy happens right after the download starts, before the file is ready
            // to share.
            AppUtils.saveToClipboard(getContext(), "Post text", finalLinkedInText);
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

    // Facebook Share Starts

    private void handleFbTxtPost(String pkg, Post post, Permalink permalink, String sharerText) {
        // Copies only the post text to the clipboard and sends only the sharer text to the app. If
        // the app is missing, it opens the web share dialog with the permalink link, the encoded
        // post text and the post id filled into the URL template.
        Intent sharerIntent = new Intent();

        try {
            AppUtils.saveToClipboard(getContext(), "Post text", post.getPostText());
            AppUtils.showToast(getContext(), "Post copied to clipboard", true);
            sharerIntent.setAction(Intent.ACTION_SEND);
            // Only the sharer text goes in the intent; the post text reaches the target solely
            // through the clipboard copy above.
            sharerIntent.putExtra(Intent.EXTRA_TEXT, sharerText);
            sharerIntent.setType("text/plain");
            sharerIntent.setPackage(pkg);
            startActivity(sharerIntent);
            customShareSheetFragment.dismiss();

        } catch (Exception e) {
            e.printStackTrace();
            try {
                // The three placeholders are replaced in turn; only the post text is URL-encoded.
                String fallBackUrl = "https://www.facebook.com/dialog/share?href=<url>&app_id=YOUR_FACEBOOK_APP_ID&quote=<postTxt>&redirect_uri=https://appserver.example/posts/<postId>"
                        .replaceAll("<url>", permalink.getLink())
                        .replaceAll("<postTxt>", URLEncoder.encode(post.getPostText(), "UTF-8"))
                        .replaceAll("<postId>", post.getId());
                Intent myIntent = new Intent(Intent.ACTION_VIEW);
                myIntent.setData(Uri.parse(fallBackUrl));
                startActivity(myIntent);
                customShareSheetFragment.dismiss();
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }
    }

    /**
     * For photos, the intent carries only the sharer text and the full text is put on the
     * clipboard; videos go to DownloadTask with the sharer text alone, with the full text copied
     * as well.
     */
    private void handleFbMediaPost(String pkg, Post post, String sharerText) {
        Intent sendIntent = new Intent();
        Intent sharerIntent = new Intent();
        Intent shareSheetIntent = Intent.createChooser(sendIntent, null);
        String fullPostShare = post.getPostText() + "\n\n" + sharerText;

        if (post.getMediaObject().getMediaType().equals("photo")) {

            mImageDownloadProgress.setIndeterminate(true);
            mImageDownloadProgress.show();
            String bimapUrl = AppUtils.getFileUri(post.getMediaObject().getId());

            Glide.with(this)
                    .asBitmap()
                    .load(bimapUrl)
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            Thread thread = new Thread() {
                                @Override
                                public void run() {
                                    super.run();
                                    Uri myUri = AppUtils.getLocalBitmapUri(resource, getContext());
                                    mImageDownloadProgress.dismiss();
                                    try {
                                        // Copied on the main thread before the image is sent, so
                                        // the user can paste the full text into the target app.
                                        getActivity().runOnUiThread(() -> {
                                            AppUtils.saveToClipboard(getContext(), "Post text", fullPostShare);
                                            AppUtils.showToast(getContext(), "Post copied to clipboard", false);
                                        });

                                        sharerIntent.setAction(Intent.ACTION_SEND);
                                        sharerIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        sharerIntent.setType("image/*");
                                        sharerIntent.putExtra(Intent.EXTRA_TEXT, sharerText);
                                        sharerIntent.putExtra(Intent.EXTRA_STREAM, myUri);
                                        sharerIntent.setPackage(pkg);
                                        startActivity(sharerIntent);
                                        customShareSheetFragment.dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        getActivity().runOnUiThread(() -> AppUtils.showToast(getContext(), "You don't have Facebook app. Share via other apps", true));
                                        sendIntent.setAction(Intent.ACTION_SEND);
                                        sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        sendIntent.setType("image/*");
                                        sendIntent.putExtra(Intent.EXTRA_TEXT, fullPostShare);
                                        sendIntent.putExtra(Intent.EXTRA_STREAM, myUri);
                                        startActivity(shareSheetIntent);
                                        customShareSheetFragment.dismiss();
                                    }
                                }
                            };
                            thread.start();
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
            // DownloadTask gets only the sharer text as its intent text, matching the photo
            // branch.
            downloadTask = new DownloadTask(pkg, sharerText);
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

    // Instagram Share Starts

    private void handleInstaTextPost(String pkg, Post post, String sharerText) {
        // Text posts are shared as an image as well: a share image for the post is fetched by
        // Glide and sent with the sharer text as title, while the full text plus a fixed tag is
        // copied to the clipboard.
        Intent sendIntent = new Intent();
        Intent sharerIntent = new Intent();
        Intent shareSheetIntent = Intent.createChooser(sendIntent, null);

        String fullPostShare = post.getPostText() + "\n\n" + sharerText;
        // The image URL comes from Constants.POST_SHARE_IMAGE_URI with the post id substituted for
        // its placeholder.
        String bimapUrl = Constants.POST_SHARE_IMAGE_URI
                .replaceAll("<postId>", post.getId());

        mImageDownloadProgress.setIndeterminate(true);
        mImageDownloadProgress.show();

        Glide.with(this)
                .asBitmap()
                .load(bimapUrl)
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        Thread thread = new Thread() {
                            @Override
                            public void run() {
                                super.run();
                                Uri myUri = AppUtils.getLocalBitmapUri(resource, getContext());
                                mImageDownloadProgress.dismiss();

                                try {
                                    getActivity().runOnUiThread(() -> {
                                        AppUtils.saveToClipboard(getContext(), "Share", fullPostShare + " @sampleapp");
                                        AppUtils.showToast(getContext(), "Post copied to clipboard", true);
                                    });

                                    sharerIntent.setAction(Intent.ACTION_SEND);
                                    sharerIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    sharerIntent.setType("image/*");
                                    // The sharer text goes in EXTRA_TITLE rather than EXTRA_TEXT;
                                    // the full text reaches the target only through the clipboard.
                                    sharerIntent.putExtra(Intent.EXTRA_TITLE, sharerText);
                                    sharerIntent.putExtra(Intent.EXTRA_STREAM, myUri);
                                    sharerIntent.setPackage(pkg);
                                    startActivity(sharerIntent);
                                    customShareSheetFragment.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    getActivity().runOnUiThread(() -> AppUtils.showToast(getContext(), "You don't have Instagram app. Share via other apps", true));
                                    sendIntent.setAction(Intent.ACTION_SEND);
                                    sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    sendIntent.setType("image/*");
                                    sendIntent.putExtra(Intent.EXTRA_TEXT, fullPostShare);
                                    sendIntent.putExtra(Intent.EXTRA_STREAM, myUri);
                                    startActivity(shareSheetIntent);
                                    customShareSheetFragment.dismiss();
                                }
                            }
                        };
                        thread.start();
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

    /**
     * Photos go through the same Glide, clipboard and EXTRA_TITLE path as handleInstaTextPost but
     * with the post's own photo; videos go to DownloadTask with the full text, which is also
     * copied to the clipboard.
     */
    private void handleInstaMediaPost(String pkg, Post post, String sharerText) {
        Intent sendIntent = new Intent();
        Intent sharerIntent = new Intent();
        Intent shareSheetIntent = Intent.createChooser(sendIntent, null);

        String fullPostShare = post.getPostText() + "\n\n" + sharerText;

        if (post.getMediaObject().getMediaType().equals("photo")) {
            mImageDownloadProgress.setIndeterminate(true);
            mImageDownloadProgress.show();
            String bimapUrl = AppUtils.getFileUri(post.getMediaObject().getId());

            Glide.with(this)
                    .asBitmap()
                    .load(bimapUrl)
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            Thread thread = new Thread() {
                                @Override
                                public void run() {
                                    super.run();
                                    Uri myUri = AppUtils.getLocalBitmapUri(resource, getContext());
                                    mImageDownloadProgress.dismiss();

                                    try {
                                        getActivity().runOnUiThread(() -> {
                                            AppUtils.saveToClipboard(getContext(), "Share", fullPostShare + " @sampleapp");
                                            AppUtils.showToast(getContext(), "Post copied to clipboard", true);
                                        });

                                        sharerIntent.setAction(Intent.ACTION_SEND);
                                        sharerIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        sharerIntent.setType("image/*");
                                        sharerIntent.putExtra(Intent.EXTRA_TITLE, sharerText);
                                        sharerIntent.putExtra(Intent.EXTRA_STREAM, myUri);
                                        sharerIntent.setPackage(pkg);
                                        startActivity(sharerIntent);
                                        customShareSheetFragment.dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        getActivity().runOnUiThread(() -> AppUtils.showToast(getContext(), "You don't have Instagram app. Share via other apps", true));
                                        sendIntent.setAction(Intent.ACTION_SEND);
                                        sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        sendIntent.setType("image/*");
                                        sendIntent.putExtra(Intent.EXTRA_TEXT, fullPostShare);
                                        sendIntent.putExtra(Intent.EXTRA_STREAM, myUri);
                                        startActivity(shareSheetIntent);
                                        customShareSheetFragment.dismiss();
                                    }
                                }
                            };
                            thread.start();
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
            downloadTask = new DownloadTask(pkg, fullPostShare);
            downloadTask.execute(post.getMediaObject().getMediaLink());
            AppUtils.saveToClipboard(getContext(), "Post text", fullPostShare + " @sampleapp");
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

    // Pinterest Share Starts

    private void handlePinterestPost(Post post, Permalink permalink, String sharerText) {
        // Opens the pin creation page in a browser or any app that handles the URL, with the
        // URL-encoded permalink, a description of author name, post text and sharer text, and an
        // image URL. Posts without media use the generated share image for the post; photo posts
        // use the photo's file URI.
        String fullPostShare = post.getUser().getDisplayName() + " : " + post.getPostText() + "\n\n" + sharerText;
        String imUrl;
        // onAppClicked only calls this for posts without media or with photos, so the else branch
        // always has a photo id.
        if (post.getMediaObject() == null) {
            imUrl = Constants.POST_SHARE_IMAGE_URI
                    .replaceAll("<postId>", post.getId());
        } else {
            imUrl = AppUtils.getFileUri(post.getMediaObject().getId());
        }

        try {
            // Each value is URL-encoded before it is placed in the query, so the permalink and
            // image URL nest as single parameters.
            String fallBackUrl = "https://in.pinterest.com/pin/create/button/?url=<permalink>&description=<postTxt>&media=<imageUrl>"
                    .replaceAll("<permalink>", URLEncoder.encode(permalink.getLink(), "UTF-8"))
                    .replaceAll("<postTxt>", URLEncoder.encode(fullPostShare, "UTF-8"))
                    .replaceAll("<imageUrl>", URLEncoder.encode(imUrl, "UTF-8"));
            Log.d("calladex/fhchat", "onResourceReady: URL " + fallBackUrl);
            Intent myIntent = new Intent(Intent.ACTION_VIEW);
            myIntent.setData(Uri.parse(fallBackUrl));
            startActivity(myIntent);
            // The sheet is dismissed only when the page opened; on failure it stays open and only
            // the stack trace is printed.
            customShareSheetFragment.dismiss();
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    // More Share Starts

    private void handleMoreTxtPost(Post post, String sharerText) {
        // Offers the post text and sharer text through the system chooser with no target package.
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
     * Same photo and video handling as the app-specific handlers, but without a package: the photo
     * goes straight to the chooser, and DownloadTask gets null as package name.
     */
    private void handleMoreMediaPost(Post post, String sharerText) {
        Intent sendIntent = new Intent();
        Intent shareSheetIntent = Intent.createChooser(sendIntent, null);
        String fullPostShare = post.getPostText() + "\n\n" + sharerText;
        if (post.getMediaObject().getMediaType().equals("photo")) {
            mImageDownloadProgress.setIndeterminate(true);
            mImageDownloadProgress.show();
            String bimapUrl = AppUtils.getFileUri(post.getMediaObject().getId());

            Glide.with(this)
                    .asBitmap()
                    .load(bimapUrl)
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            Thread thread = new Thread() {
                                @Override
                                public void run() {
                                    super.run();
                                    Uri myUri = AppUtils.getLocalBitmapUri(resource, getContext());
                                    mImageDownloadProgress.dismiss();
                                    sendIntent.setAction(Intent.ACTION_SEND);
                                    sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    sendIntent.setType("image/*");
                                    sendIntent.putExtra(Intent.EXTRA_TEXT, fullPostShare);
                                    sendIntent.putExtra(Intent.EXTRA_STREAM, myUri);
                                    startActivity(shareSheetIntent);
                                    customShareSheetFragment.dismiss();
                                }
                            };
                            thread.start();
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
            // A null package makes DownloadTask send through the system's normal intent
            // resolution.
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

    /**
     * Opens the create post screen with the post text and the sharer text joined by a single line
     * break as its starting text.
     */
    @Override
    public void onShareToPostClicked(Post post, String sharerText) {

        Bundle bundle = new Bundle();
        // Uses one line break here, while the external share handlers put a blank line between
        // post text and sharer text.
        bundle.putString("text", post.getPostText()+ "\n" + sharerText);
        NavHostFragment.findNavController(getParentFragment()).navigate(R.id.action_navigation_home_to_navigation_create_post,bundle);

    }

    /**
     * Opens the in-app intent screen with the same starting text and its header hidden.
     */
    @Override
    public void onShareToChatsClicked(Post post, String sharerText) {
        Bundle bundle = new Bundle();
        bundle.putString("text", post.getPostText()+ "\n" + sharerText);
        bundle.putBoolean("showHeader",false);
        NavHostFragment.findNavController(getParentFragment()).navigate(R.id.action_navigation_home_to_navigation_intent,bundle);
    }

    @Override
    public void onShareSheetCancel() {
        // Closes the sheet opened last by openShareSheet.
        customShareSheetFragment.dismiss();

    }

    /**
     * Opens the video player with the post's media object; without a parent fragment there is no
     * NavController to use, so nothing happens.
     */
    @Override
    public void onVideoZoomClicked(Post p){
        Bundle bundle = new Bundle();
        // The media object is passed as a serializable argument for the player screen.
        bundle.putSerializable("mediaObject", p.getMediaObject());
        bundle.putString("fromWhere", "");
        if (getParentFragment() != null) {
            NavHostFragment.findNavController(getParentFragment()).navigate(R.id.action_navigation_home_to_navigation_video_player, bundle);
        }
    }
}
