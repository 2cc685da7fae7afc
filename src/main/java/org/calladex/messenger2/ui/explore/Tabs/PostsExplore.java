/*
 * Shows the explore tab's post feed. Pages arrive over the shared SocketConnection, are stored in
 * a parent-scoped PostsExploreViewModel and reach HomeFeedAdapter through LiveData observers. A
 * new search query, a swipe refresh or the load-more listener adjusts the shared paging fields and
 * then calls getPostsData, whose reply handler ignores answers for an outdated page or query.
 * Like, delete, report and tagging requests change the view model only after the server reports
 * success. Sharing fetches a permalink, opens CustomShareSheetFragment and routes the chosen app
 * to a handler that sends an intent, loading photos with Glide or videos with DownloadTask; the
 * handlers dismiss the sheet that openShareSheet stored.
 */
package org.calladex.messenger2.ui.explore.Tabs;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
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
import java.util.Objects;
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
import org.calladex.messenger2.ui.explore.newExplore.ExploreNewViewModel;
import org.calladex.messenger2.ui.home.feed.HomeFeedAdapter;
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
 * The fragment is its own listener for the feed adapter, the post options sheet, the share sheet
 * and the tag picker adapter. The click and share callbacks below are reached from those
 * components rather than from views wired up in this class.
 */
public class PostsExplore extends Fragment implements OnPostClickListener,
        MultiSelectViewHolder.OnItemSelectedListener, MediaPlayerUtils.Listener, OnShareSheetClickListener {
    /**
     * Obtained with requireParentFragment as the owner, so the posts, reactions and audio status
     * it holds are shared with other children of that parent and outlive this fragment's view.
     */
    private PostsExploreViewModel postsExploreViewModel;
    private HomeFeedAdapter mAdapter;
    private SwipeRefreshLayout mPostSwipeRefresh;
    /**
     * mNoCommunitiesContainer replaces the list when a finished load leaves no posts.
     * mLoadingContainer covers the screen only while a first-page request is running.
     */
    private ConstraintLayout mNoCommunitiesContainer, mLoadingContainer;

    /**
     * The feed list. Besides adapter binding, onAudioUpdate queries it by adapter position to
     * reach the visible audio row.
     */
    private Container recyclerView;
    private SocketConnection socketConnection;
    /**
     * Scroll position of the list as saved by the layout manager. It is written in
     * onSaveInstanceState, read back in onViewStateRestored and reapplied to the layout manager in
     * onAudioComplete.
     */
    private Parcelable state;

    /**
     * Bundle keys under which the list state and the current page number are saved and restored.
     */
    public static final String LIST_STATE_KEY = "home_feed_rv";
    public static final String CURRENT_PAGE_KEY = "current_page";

    /**
     * One-based page number for the next or in-flight feed request. A new query or a swipe refresh
     * resets it to 1, each load-more raises it by one, and a failed later page lowers it again.
     */
    private int currentPage = 1;
    /**
     * Page size sent with every feed request.
     */
    private int limit = 10;

    /**
     * Search text sent with feed requests. It starts empty and is replaced only by the
     * search-query observer, which also restarts paging.
     */
    private String query = "";

    private LinearLayoutManager linearLayoutManager;
    /**
     * Handed to the adapter when the adapter is built. onAudioComplete and onAudioUpdate read
     * posts from it by index and by id.
     */
    private Vector<Post> postsList = new Vector<>();
    /**
     * True while a feed request is running; it is reported to the load-more listener through
     * isLoading. The reply handler clears it on failure and on a current success.
     */
    private boolean isScrollLoading = false;
    /**
     * Set when a page comes back with zero posts and reported to the load-more listener through
     * isLastPage. A new query or a swipe refresh clears it.
     */
    private boolean isLastPage = false;
    /**
     * Rows for the tag dialog. The list is cleared each time the dialog opens and refilled from
     * the server's community pages. The same list object is given to PostTagMultiSelectAdapter and
     * published to the view model.
     */
    private List<SelectableCommunityPage> selectableCommunityPageList = new ArrayList<>();
    private PostTagMultiSelectAdapter postTagMultiSelectAdapter;
    /**
     * Progress dialog for video downloads made by DownloadTask. It is built once in init and shown
     * in onPreExecute, and cancelling it cancels the task stored in downloadTask.
     */
    private ProgressDialog mProgressDialog;

    /**
     * The most recent video download. Each video share replaces it, and the progress dialog's
     * cancel listener acts on whichever task is stored here.
     */
    DownloadTask downloadTask;
    /**
     * Audio playback state keyed by post id. It is replaced whenever the view model publishes a
     * new map and is handed on to the adapter.
     */
    public HashMap<String, AudioStatus> audioStatusList;
    /**
     * The open share sheet, stored by openShareSheet. The app handlers and onShareSheetCancel
     * dismiss it, so they assume a sheet was opened through onShareClicked.
     */
    private CustomShareSheetFragment customShareSheetFragment;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The socket singleton is fetched here, before onCreateView, because onCreateView can
        // start a feed request straight away.
        socketConnection = SocketConnection.getInstance();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // linearLayoutManager is null if the view was never created. In that case only the page
        // number is saved.
        if (linearLayoutManager != null) {
            state = linearLayoutManager.onSaveInstanceState();
            outState.putParcelable(LIST_STATE_KEY, state);
        }
        outState.putInt(CURRENT_PAGE_KEY, currentPage);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // This runs after onCreateView, so the first fetch in onCreateView has already used the
        // page number held at that point. The restored list state is only kept in the field here
        // and is not applied to the layout manager.
        if (savedInstanceState != null) {
            state = savedInstanceState.getParcelable(LIST_STATE_KEY);
            // getInt returns 0 when the key is absent from the bundle.
            currentPage = savedInstanceState.getInt(CURRENT_PAGE_KEY);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        postsExploreViewModel = new ViewModelProvider(requireParentFragment()).get(PostsExploreViewModel.class);
        // The search query comes from an activity-scoped model, so it can be set outside this
        // fragment. Every emitted query resets paging and fetches page one.
        ExploreNewViewModel exploreNewViewModel = new ViewModelProvider(requireActivity()).get(ExploreNewViewModel.class);
        View view = inflater.inflate(R.layout.fragment_posts_explore, container, false);
        // Views are looked up before any observer or listener that touches them is registered.
        init(view);

        // LiveData does not deliver to this observer until the view lifecycle is started, so
        // mAdapter and the list set up below already exist when it first runs. Clearing isLastPage
        // and setting page 1 makes the next reply replace the list instead of appending to it.
        exploreNewViewModel.getSearchQuery().observe(getViewLifecycleOwner(), query -> {
            Log.d("sampleapp/chat", "onCreateView: getPostsData this is query from posts explore" + query);
            currentPage = 1;
            this.query = query;
            isLastPage = false;
            getPostsData();
        });

        // The adapter keeps the postsList vector and receives this fragment as listener twice. The
        // current user is read from the application object.
        mAdapter = new HomeFeedAdapter(getContext(),
                ((MyApplication) getActivity().getApplication()).getUser_2(),
                postsList,
                this,
                this,
                false);

        linearLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setHasFixedSize(true);
        // Load-more listener built on the layout manager. Only its paging hooks are filled in; the
        // motion-layout, item-view and scroll-direction hooks are left empty.
        recyclerView.addOnScrollListener(new RVLoadMoreListener(linearLayoutManager) {
            @Override
            protected void bindMotionLayout() {

            }

            @Override
            protected void releaseMotionLayout() {

            }

            @Override
            public void onItemViewed(int position) {
            }

            @Override
            public void onScrollUp() {
            }

            @Override
            public void onScrollDown() {
            }

            @Override
            protected void loadMoreItems() {
                // The page is marked as loading and advanced before the fetch. If the request
                // fails, onFailed steps the page back so the next scroll retries it. Example: with
                // page 2 loaded, a scroll requests page 3, and a failure returns currentPage to 2.
                PostsExplore.this.isScrollLoading = true;
                PostsExplore.this.currentPage++;
                PostsExplore.this.getPostsData();
            }

            @Override
            public boolean isLastPage() {
                return PostsExplore.this.isLastPage;
            }

            @Override
            public boolean isLoading() {
                return PostsExplore.this.isScrollLoading;
            }
        });

        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);

        postsExploreViewModel.getPosts().observe(getViewLifecycleOwner(), posts -> {
            // Each emission carries the view model's whole list, which the adapter takes as its
            // new data.
            mAdapter.setPosts(posts);
        });

        postsExploreViewModel.getUserReactions().observe(getViewLifecycleOwner(), userReactions -> {
            mAdapter.setUserReactions(userReactions);
        });

        // The map is also kept in audioStatusList because onAudioComplete and onAudioUpdate read
        // it directly.
        postsExploreViewModel.getAudioStatus().observe(getViewLifecycleOwner(), audioStatus -> {
            audioStatusList = audioStatus;
            mAdapter.setAudioStatus(audioStatusList);
        });

        // Pull-to-refresh restarts paging from page 1 with the current query, so the reply
        // replaces the list.
        mPostSwipeRefresh.setOnRefreshListener(() -> {
            isLastPage = false;
            currentPage = 1;
            getPostsData();
        });

        // Only first-page requests set loading to true. When loading ends, checkPosts chooses
        // between the list and the empty view, using the posts the view model holds at that
        // moment.
        postsExploreViewModel.getLoading().observe(getViewLifecycleOwner(), loading -> {
            if (loading) {
                mLoadingContainer.setVisibility(View.VISIBLE);
                mNoCommunitiesContainer.setVisibility(View.GONE);
            } else {
                mLoadingContainer.setVisibility(View.GONE);
                checkPosts(postsExploreViewModel.getPosts().getValue());
            }
        });

        // With an empty query the first page is fetched here. When query already holds text, as
        // when the view is recreated on a retained fragment, the search observer is left to start
        // the fetch.
        if (query.isEmpty()) getPostsData();
        return view;
    }


    /**
     * Starts a feed request for currentPage and query. UI-state changes are posted to the main
     * thread. The reply is checked against the page and query captured at call time before it
     * touches any state.
     */
    private void getPostsData() {
        // Without an attached activity the UI changes are skipped, but the request is still sent.
        if (getActivity() != null) {
            Log.d("sampleapp/chat", "getPostData: getActivity not null");
            // For page 1 the full-screen loading view and the load flag are also set. Later pages
            // show only the refresh spinner, since loadMoreItems has already set isScrollLoading.
            getActivity().runOnUiThread(() -> {
                mPostSwipeRefresh.setRefreshing(true);
                if (currentPage == 1) {
                    isScrollLoading = true;
                    postsExploreViewModel.setLoading(true);
                }
            });
        }
        Log.d("sampleapp/chat", "getPostData: current page " + currentPage + " query " + query);
        // These values are captured so onSuccess can tell whether the user has since refreshed,
        // scrolled on or searched. Example: page 2 is in flight when a refresh sets currentPage to
        // 1; the page-2 reply sees 2 != 1 and is dropped without touching the list.
        final int requestPage = currentPage;
        final String requestQuery = query;
        socketConnection.getFeed("explore", query, "", "",
                "", currentPage, limit, new SocketResponseHandler(getActivity()) {
                    @Override
                    public void onFailed() {
                        super.onFailed();
                        isScrollLoading = false;
                        // Rolls back the page that loadMoreItems advanced; page 1 stays put. This
                        // failure path does not compare against the captured page and query.
                        if (currentPage > 1) currentPage--;
                        postsExploreViewModel.setLoading(false);
                        Log.d("sampleapp/chat", "onFailed: getPostsData request failed");
                        AppUtils.showToast(getContext(), getException().getMessage(), false);
                        mPostSwipeRefresh.setRefreshing(false);
                    }

                    @Override
                    public void onSuccess() {
                        super.onSuccess();
                        // A stale reply returns before clearing isScrollLoading or the loading
                        // state, leaving both to the handler of the newer request.
                        if (requestPage != currentPage || !Objects.equals(requestQuery, query)) return;
                        isScrollLoading = false;
                        JSONObject response = getResponse();
                        try {
                            // The reply must hold both a posts array and a userReactions array. If
                            // either is missing, getJSONArray throws and the catch below takes the
                            // failure path.
                            List<Post> posts = JSONUtils.parsePosts(response.getJSONArray("posts"));
                            HashMap<String, HashMap<String, PostReaction>> userReactions = JSONUtils.parsePostReactions(response.getJSONArray("userReactions"));
                            Log.d("sampleapp/chat", "onSuccess: getPostsData size is " + posts.size());

                            // Page 1 replaces posts, reactions and audio status; later pages are
                            // appended to them.
                            if (currentPage == 1) {
                                postsExploreViewModel.setPosts(posts);
                                postsExploreViewModel.setUserReactions(userReactions);
                                postsExploreViewModel.setAudioStatus(posts);
                            } else {
                                postsExploreViewModel.addPosts(posts);
                                postsExploreViewModel.addUserReactions(userReactions);
                                postsExploreViewModel.addAudioStatus(posts);
                            }

                            // Only an empty page ends paging; a short page does not. Example: with
                            // 25 posts and a limit of 10, pages return 10, 10 and 5 posts, and
                            // only page 4, returning 0, sets isLastPage.
                            if (posts.size() == 0) {
                                isLastPage = true;
                            }

                            mPostSwipeRefresh.setRefreshing(false);
                        } catch (JSONException e) {
                            // A malformed reply is routed through onFailed. That shows the parse
                            // error's message and rolls back the page in the same way as a network
                            // failure.
                            setException(e);
                            onFailed();
                            mPostSwipeRefresh.setRefreshing(false);
                        }
                        // Runs after both the success path and the parse-error path, which lets
                        // the loading observer run checkPosts.
                        postsExploreViewModel.setLoading(false);
                    }
                });
    }

    private void checkPosts(List<Post> posts) {
        // When there are no posts, the whole refresh layout, list included, is hidden and the
        // empty container is shown instead.
        if (posts.size() == 0) {
            // show empty list data
            mPostSwipeRefresh.setVisibility(View.GONE);
            mNoCommunitiesContainer.setVisibility(View.VISIBLE);
        } else {
            mPostSwipeRefresh.setVisibility(View.VISIBLE);
            mNoCommunitiesContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Binds the view fields and prepares the download progress dialog once per view. The dialog
     * starts indeterminate because the content length may be unknown until the download begins.
     */
    private void init(View root) {
        recyclerView = root.findViewById(R.id.explore_post_recycler_view);
        mPostSwipeRefresh = root.findViewById(R.id.explore_post_swipe_refresh_layout);
        mNoCommunitiesContainer = root.findViewById(R.id.explore_post_no_communities_container);
        mLoadingContainer = root.findViewById(R.id.explore_post_loading_container);

        mProgressDialog = new ProgressDialog(getContext());
        mProgressDialog.setMessage("Downloading...");
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(true);

        // Cancelling the dialog dismisses it and cancels the running DownloadTask with
        // interruption. DownloadTask also checks isCancelled after each chunk it reads.
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                downloadTask.cancel(true);
            }
        });
    }

    @Override
    public void onPostClicked(Post post) {
        Bundle analyticsData = new Bundle();
        analyticsData.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
        analyticsData.putString("postId", post.getId());

        // The post detail screen receives the community, the post and only this post's reaction
        // map. It gets an empty map when the view model holds no entry for the post.
        String postId = post.getId();
        Bundle bundle = new Bundle();
        bundle.putSerializable("community", post.getCommunity());
        bundle.putSerializable("post", post);

        HashMap<String, HashMap<String, PostReaction>> userPostReactions = postsExploreViewModel.getUserReactions().getValue();
        bundle.putSerializable("userPostReactions", (userPostReactions != null && userPostReactions.containsKey(postId)) ? userPostReactions.get(postId) : new HashMap<>());

        Navigation.findNavController(getView()).navigate(R.id.action_navigation_explore_new_to_postFragment, bundle);
    }

    @Override
    public void onCommunityNameClicked(Post post) {
        Bundle analyticsData = new Bundle();
        analyticsData.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
        analyticsData.putString("postId", post.getId());

        Bundle bundle = new Bundle();
        bundle.putSerializable("community", post.getCommunity());
        // The community screen is opened with the userCommunity argument explicitly set to null.
        bundle.putSerializable("userCommunity", null);

        Navigation.findNavController(getView()).navigate(R.id.action_navigation_explore_new_to_communityLandingFragment, bundle);
    }

    @Override
    public void onLikeClicked(Post post) {
        String postId = post.getId();

        HashMap<String, HashMap<String, PostReaction>> userPostReactions = postsExploreViewModel.getUserReactions().getValue();
        HashMap<String, PostReaction> postReactions;
        postReactions = (userPostReactions != null && userPostReactions.containsKey(postId)) ? userPostReactions.get(postId) : new HashMap<>();

        // A post counts as liked when its reaction map holds a non-null "like" entry. A liked post
        // sends an unlike; any other state sends a like. This method changes no local state
        // itself; the request handlers do after the server answers.
        boolean alreadyLiked = postReactions.containsKey("like") && postReactions.get("like") != null;

        Bundle analyticsData = new Bundle();
        analyticsData.putString("postId", post.getId());
        analyticsData.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
        if (alreadyLiked) {
            AnalyticsUtils.log("home_feed_post_unlike_click", analyticsData);
            deleteLikeReaction(post);
        } else {
            AnalyticsUtils.log("home_feed_post_like_click", analyticsData);
            sendLikeReaction(post);
        }
    }

    /**
     * Removes the like on the server and drops it from the view model only on success. A failed
     * request leaves the displayed reaction as it was and shows the error message.
     */
    private void deleteLikeReaction(Post post) {
        socketConnection.deletePostReaction(post.getId(), "like", new SocketResponseHandler(getActivity()) {
            @Override
            public void onFailed() {
                super.onFailed();
                Log.e("sampleapp/chat", "Handle undo like post failed");
                AppUtils.showToast(getContext(), getException().getMessage(), false);
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                postsExploreViewModel.deleteUserReaction(post.getId(), "like");
                Log.e("sampleapp/chat", "Handle undo like post success");
            }
        });
    }

    /**
     * Adds the like on the server and stores the reaction object the server returns. If that reply
     * cannot be parsed, the view model is left unchanged.
     */
    private void sendLikeReaction(Post post) {
        socketConnection.addPostReaction(post.getId(), "like", new SocketResponseHandler(getActivity()) {
            @Override
            public void onFailed() {
                super.onFailed();
                Log.e("sampleapp/chat", "Handle like post failed");
                AppUtils.showToast(getContext(), getException().getMessage(), false);
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                JSONObject response = getResponse();
                try {
                    PostReaction reaction = JSONUtils.parsePostReaction(response.getJSONObject("reaction"));
                    postsExploreViewModel.addUserReaction(post.getId(), reaction);
                } catch (JSONException e) {
                }
                Log.e("sampleapp/chat", "Handle like post success");
            }
        });
    }

    @Override
    public void onDisLikeClicked(Post post) {

    }

    @Override
    public void onCommentClicked(Post post) {
        Bundle analyticsData = new Bundle();
        analyticsData.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
        analyticsData.putString("postId", post.getId());

        String postId = post.getId();
        Bundle bundle = new Bundle();
        bundle.putSerializable("community", post.getCommunity());
        bundle.putSerializable("post", post);
        // Uses the same screen and arguments as onPostClicked, plus the autoFocus flag set to
        // true.
        bundle.putSerializable("autoFocus", true);

        HashMap<String, HashMap<String, PostReaction>> userPostReactions = postsExploreViewModel.getUserReactions().getValue();
        bundle.putSerializable("userPostReactions", (userPostReactions != null && userPostReactions.containsKey(postId)) ? userPostReactions.get(postId) : new HashMap<>());

        Navigation.findNavController(getView()).navigate(R.id.action_navigation_explore_new_to_postFragment, bundle);
    }

    @Override
    public void onShareClicked(Post post) {
        Bundle analyticsData = new Bundle();
        analyticsData.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
        analyticsData.putString("postId", post.getId());

        // The share sheet needs a permalink and the server's sharer text, so nothing opens until
        // sharePost succeeds. A reply without sharerText supplies an empty string in its place.
        socketConnection.sharePost(post.getId(), new SocketResponseHandler(getActivity()) {
            @Override
            public void onFailed() {
                super.onFailed();
                Log.e("sampleapp/chat", "Handle get_post_permalink failed");
                AppUtils.showToast(getContext(), getException().getMessage(), false);
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                JSONObject response = getResponse();
                Log.e("sampleapp/chat", "onSuccess: " + response);
                try {
                    Permalink permalink = JSONUtils.parsePermalink(response.getJSONObject("permalink"));
                    String json = JSONUtils.getStringFromJSON(response, "sharerText", "");
                    openShareSheet(permalink, json, post);
                    // The local share count is raised right after the sheet opens, whether or not
                    // the user goes on to share.
                    post.incrementReactionCount("share");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void openShareSheet(Permalink permalink, String json, Post post) {
        // The sheet receives this fragment as its listener, along with the permalink, the sharer
        // text and the post. Keeping it in a field lets the handlers close it later.
        customShareSheetFragment = new CustomShareSheetFragment(this, permalink, json, post);
        customShareSheetFragment.show(getChildFragmentManager(), customShareSheetFragment.getTag());
    }

    @Override
    public void onOptionsClicked(Post post) {
        Bundle analyticsData = new Bundle();
        analyticsData.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
        analyticsData.putString("postId", post.getId());

        // The options sheet gets the post, the current user and this fragment, so the actions
        // chosen in it are delivered back to this fragment.
        PostOptionsBottomSheetDialogFragment optionsBottomSheetDialogFragment = new PostOptionsBottomSheetDialogFragment(post, ((MyApplication) getActivity().getApplication()).getUser_2(), this);
        optionsBottomSheetDialogFragment.show(getChildFragmentManager(), optionsBottomSheetDialogFragment.getTag());
    }

    @Override
    public void onCopyTextClicked(Post p) {
        Bundle analyticsData = new Bundle();
        analyticsData.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
        analyticsData.putString("postId", p.getId());

        // Copies only the post's own text, not the sharer text that is added when sharing.
        AppUtils.saveToClipboard(getContext(), "Post Text", p.getPostText());
        AppUtils.showToast(getContext(), "Copied", false);
    }

    @Override
    public void onEditClicked(Post p) {

    }

    @Override
    public void onDeleteClicked(Post p) {
        Bundle analyticsData = new Bundle();
        analyticsData.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
        analyticsData.putString("postId", p.getId());

        // Deletion runs only from the positive button; the negative button just closes the dialog.
        new AlertDialog.Builder(getActivity())
                .setTitle("Confirm Post Deletion")
                .setMessage("This post will be permanently inaccessible once it is deleted. Do you really want to proceed?")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, (dialog, whichButton) -> sendDeletePost(p))
                .setNegativeButton(android.R.string.no, null).show();
    }

    private void sendDeletePost(Post p) {
        Bundle analyticsData = new Bundle();
        analyticsData.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
        analyticsData.putString("postId", p.getId());
        // The delete event is logged when the user confirms, before the server answers.
        AnalyticsUtils.log("home_feed_post_delete_confirm", analyticsData);

        socketConnection.deletePost(p.getId(), new SocketResponseHandler(getActivity()) {
            @Override
            public void onFailed() {
                super.onFailed();
                Log.e("sampleapp/chat", "Handle delete post failed");
                AppUtils.showToast(getContext(), getException().getMessage(), false);
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                // The post is removed from the view model only after the server confirms the
                // deletion.
                postsExploreViewModel.deletePost(p);
                Log.e("sampleapp/chat", "Handle delete post success");
                AppUtils.showToast(getContext(), "Post deleted successfully", false);
            }
        });
    }

    @Override
    public void onReportClicked(Post post) {
        Bundle analyticsData = new Bundle();
        analyticsData.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
        analyticsData.putString("postId", post.getId());
        Log.e("sampleapp/chat", "Handle click on report button post, ID: " + post.getId());
        // The report is sent only from the positive button. The post stays in the list afterwards,
        // and nothing here removes it.
        new AlertDialog.Builder(getActivity())
                .setTitle("Report Post")
                .setMessage("This post will be reported to the administrators for review." +
                        "\n\nThe post will still be visible to you and other members until it is reviewed." +
                        "\n\nDo you really want to proceed?")
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton(android.R.string.yes, (dialog, whichButton) -> sendReportPost(post))
                .setNegativeButton(android.R.string.no, null).show();
    }

    private void sendReportPost(Post p) {
        Bundle analyticsData = new Bundle();
        analyticsData.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
        analyticsData.putString("postId", p.getId());

        socketConnection.reportPost(p.getId(), new SocketResponseHandler(getActivity()) {
            @Override
            public void onFailed() {
                super.onFailed();
                Log.e("sampleapp/chat", "Handle report post failed");
                AppUtils.showToast(getContext(), getException().getMessage(), false);
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                Log.e("sampleapp/chat", "Handle report post success");
                // Success is shown in a dialog; a failure shows a toast with the error message
                // instead.
                new AlertDialog.Builder(getActivity())
                        .setTitle("Success")
                        .setMessage("We have forwarded your report to the administrators for review.")
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setNegativeButton(android.R.string.ok, null).show();
            }
        });
    }

    @Override
    public void onProfileClicked(Post post) {
        Bundle analyticsData = new Bundle();
        analyticsData.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
        analyticsData.putString("postId", post.getId());
        AnalyticsUtils.log("home_feed_post_user_avatar_click", analyticsData);

        Bundle bundle = new Bundle();
        bundle.putSerializable("user", post.getUser());
        // Tapping one's own avatar is logged but does not navigate. Any other user's avatar opens
        // the profile screen with that user.
        if (!post.getUser().getId().equals(((MyApplication) getActivity().getApplication()).getUser_2().getId())) {
            Navigation.findNavController(getView()).navigate(R.id.action_navigation_explore_new_to_profileFragment, bundle);
        }
    }

    @Override
    public void onHeaderClicked() {

    }

    /**
     * Opens a dialog listing the pages of the post's community, with the post's current pages
     * pre-selected, and saves the new selection. The dialog appears before the pages arrive. A
     * loading flag in the view model switches it between its loading, empty and list states.
     */
    @Override
    public void onPostTagClicked(Post p) {
        Bundle analyticsData = new Bundle();
        analyticsData.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
        analyticsData.putString("postId", p.getId());

        // The list is shared with the adapter created below, so clearing it drops rows left by an
        // earlier dialog.
        selectableCommunityPageList.clear();

        // The post's current page ids, used to pre-select matching rows.
        List<String> cpIds = p.getCommunityPageIds();

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity(),
                R.style.MyThemeOverlay_MaterialComponents_MaterialAlertDialog);
        // setCancelable(false) leaves the close button and the result of the tag request as the
        // ways to close the dialog.
        androidx.appcompat.app.AlertDialog alertDialog = builder.setView(R.layout.post_tag_dialog_layout)
                .setCancelable(false)
                .show();

        TextView closeButton = alertDialog.findViewById(R.id.dialog_post_tag_close_btn);
        RecyclerView tagList = alertDialog.findViewById(R.id.dialog_post_tag_recycler_view);
        Button tagButton = alertDialog.findViewById(R.id.dialog_post_tag_tag_post_btn);
        TextView loadingView = alertDialog.findViewById(R.id.post_dialog_loading_container);
        TextView emptyView = alertDialog.findViewById(R.id.post_dialog_no_data_container);

        // Registered with the view's lifecycle owner, which is already started, so the observer
        // receives the current value at once. The dismiss listener removes it. The list and tag
        // button appear only when the view model holds at least one community page.
        postsExploreViewModel.getDialogLoading().observe(getViewLifecycleOwner(), loading -> {
            if (loading) {
                loadingView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
                tagList.setVisibility(View.GONE);
                tagButton.setVisibility(View.GONE);
            } else {
                loadingView.setVisibility(View.GONE);

                if (postsExploreViewModel.getCommunityPages().getValue().size() > 0) {
                    tagList.setVisibility(View.VISIBLE);
                    tagButton.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                } else {
                    tagList.setVisibility(View.GONE);
                    tagButton.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        });

        // The loading flag is switched on through the main thread before the request is sent.
        getActivity().runOnUiThread(() -> postsExploreViewModel.setDialogLoading(true));

        // Pages are requested for the post's community with the "feed" argument. Each page is
        // wrapped as selected when its id is among the post's current page ids.
        socketConnection.getCommunityPages(p.getCommunityId(), "feed", new SocketResponseHandler(getActivity()) {
            @Override
            public void onFailed() {
                super.onFailed();
                AppUtils.showToast(getContext(), "Error getting communities", false);
                postsExploreViewModel.setDialogLoading(false);
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                try {
                    JSONObject response = getResponse();
                    List<CommunityPage> list = JSONUtils.parseCommunityPages(response.getJSONArray("communityPages"));
                    for (CommunityPage cp : list) {
                        if (hasCommunity(cpIds, cp.getId())) {
                            Log.d("sampleapp/chat", "onSuccess: condition true" + cp.getTitle());
                            selectableCommunityPageList.add(new SelectableCommunityPage(cp, true));
                        } else {
                            Log.d("sampleapp/chat", "onSuccess: condition false" + cp.getTitle());
                            selectableCommunityPageList.add(new SelectableCommunityPage(cp, false));
                        }
                    }
                    // Publishing the filled list triggers the community-page observer, which hands
                    // it to the adapter.
                    postsExploreViewModel.setCommunityPages(selectableCommunityPageList);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Loading is turned off after both a successful parse and a parse failure, so the
                // dialog leaves its loading state either way.
                postsExploreViewModel.setDialogLoading(false);
            }
        });


        tagList.setLayoutManager(new LinearLayoutManager(getContext()));

        // Built with the shared list before the reply arrives, then refreshed through the
        // community-page observer.
        postTagMultiSelectAdapter = new PostTagMultiSelectAdapter(getContext(), this, selectableCommunityPageList, false);
        tagList.setAdapter(postTagMultiSelectAdapter);

        postsExploreViewModel.getCommunityPages().observe(getViewLifecycleOwner(), cp -> {
            postTagMultiSelectAdapter.setCommunityPages(cp);
        });

        // The audio observer is registered here again under its own reference so the dismiss
        // listener can remove just this one. removeObservers on the owner would also drop the
        // audio observer registered in onCreateView.
        Observer<HashMap<String, AudioStatus>> audioObserver = audioStatus -> {
            audioStatusList = audioStatus;
            mAdapter.setAudioStatus(audioStatusList);
        };
        postsExploreViewModel.getAudioStatus().observe(getViewLifecycleOwner(), audioObserver);

        LifecycleOwner viewOwner = getViewLifecycleOwner();
        // These observers are tied to the view lifecycle rather than the dialog, so each opened
        // dialog would otherwise add more. removeObservers clears every observer this owner has on
        // the two LiveData objects; in this class only this method observes them.
        alertDialog.setOnDismissListener(d -> {
            postsExploreViewModel.getDialogLoading().removeObservers(viewOwner);
            postsExploreViewModel.getCommunityPages().removeObservers(viewOwner);
            postsExploreViewModel.getAudioStatus().removeObserver(audioObserver);
        });

        closeButton.setOnClickListener(view -> {
            alertDialog.dismiss();
        });

        tagButton.setOnClickListener(view -> {
            List<CommunityPage> list = postTagMultiSelectAdapter.getSelectedCommunityPage();
            // Sends the ids of all selected pages in the adapter's order; an empty selection sends
            // an empty array.
            String[] array = new String[list.size()];
            for (int i = 0; i < list.size(); i++) {
                array[i] = list.get(i).getId();
            }

            for (String s : array)
                Log.d("sampleapp/chat", "onPostTagClicked: " + s);

            // The request carries the post id and the chosen page ids. On success, the post
            // returned by the server is used rather than an edit of the local copy.
            socketConnection.setCommunityPages(p.getId(), array, new SocketResponseHandler(getActivity()) {
                @Override
                public void onFailed() {
                    super.onFailed();
                    AppUtils.showToast(getContext(), "Error tagging post", false);
                    Log.e("sampleapp/chat", "onFailed: setCommunityPages Failed");
                    // Dismissing runs the dismiss listener, which removes this dialog's observers.
                    // A failure closes the dialog as well.
                    alertDialog.dismiss();
                }

                @Override
                public void onSuccess() {
                    super.onSuccess();
                    Log.d("sampleapp/chat", "onSuccess: " + getResponse());
                    AppUtils.showToast(getContext(), "Post tagged", false);

                    try {
                        JSONObject jsonObject = getResponse();
                        // The server returns the updated post, which replaces the old copy in the
                        // view model. If parsing fails, the toast has already reported success and
                        // the view model keeps the old copy.
                        Post p1 = JSONUtils.parsePost(JSONUtils.getJSONObject(jsonObject, "post"));
                        postsExploreViewModel.updatePost(p1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    alertDialog.dismiss();
                }
            });
        });
    }

    /**
     * A plain membership test against the post's list of page ids.
     */
    private boolean hasCommunity(List<String> cpIds, String id) {
        return cpIds.contains(id);
    }

    @Override
    public void onItemSelected(SelectableCommunityPage item) {

    }

    @Override
    public void onDocumentClicked(Post p) {
        // Below Android 10, storage permission is checked before each download. Request code 101
        // ties the system result to onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            Log.d("sampleapp/chat", "checkStoragePermission: we have required permissions");
            // The file is handed to AppUtils.downloadFile under its original file name, fetched
            // from the media link.
            MediaObject mediaObject = p.getMediaObject();
            String streamingLink = mediaObject.getMediaLink();
            String name = mediaObject.getOriginalFileName();
            AppUtils.showToast(getContext(), "Download started...", false);
            AppUtils.downloadFile(getContext(), name, streamingLink);
        } else {
            // When the system suggests showing a rationale, a dialog points the user to the app's
            // settings screen instead of asking again. Otherwise the system permission prompt is
            // shown.
            if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationaleDialog();
            } else {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Constants.STORAGE_PERMISSION_REQUEST_CODE);
            }
        }
    }

    /**
     * The Yes button opens this app's details screen in system settings, where the permission can
     * be granted by hand. Cancel just closes the dialog.
     */
    private void showPermissionRationaleDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                .setTitle("Permission Required")
                .setMessage("Give permission to access media");
        builder.setPositiveButton("Yes", (dialog, which) -> {
            Log.d("sampleapp/chat", "showPermissionRationaleDialog: YES Click");
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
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
            // The download is not resumed after a grant; the user is asked to tap again, which
            // then passes the permission check. An empty result array, as for a cancelled request,
            // takes the denied branch.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                AppUtils.showToast(getContext(), "Click again to download", false);
            } else {
                Bundle analyticsData = new Bundle();
                analyticsData.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
            }
        }
    }

    @Override
    public void onMediaImageClicked(Post p) {
        MediaObject mediaObject = p.getMediaObject();
        // Posts without a media object ignore the tap.
        if (mediaObject != null) {
            String mediaLink = mediaObject.getMediaLink(mediaObject.getId());
            showPopup(getActivity(), mediaLink);
        }
    }

    /**
     * Shows the image full-screen in a focusable PopupWindow, with a zoomable PhotoView that Glide
     * loads. The close button dismisses the popup.
     */
    private void showPopup(Activity context, String mediaLink) {
        LinearLayout viewGroup = context.findViewById(R.id.image_preview);
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The activity's image_preview container only supplies layout params; the layout is not
        // attached to it.
        View layout = layoutInflater.inflate(R.layout.popup_image_preview_custom_layout, viewGroup, false);

        PhotoView photoView = layout.findViewById(R.id.item_image_preview_view);
        Glide.with(getContext()).load(mediaLink).into(photoView);

        DisplayMetrics metrics = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        PopupWindow popup = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popup.setBackgroundDrawable(new BitmapDrawable());
        // The popup is centred on its own root view and covers the window, since both of its
        // dimensions are MATCH_PARENT.
        popup.showAtLocation(layout, Gravity.CENTER, 0, 0);

        ImageButton closeBtn = layout.findViewById(R.id.item_image_preview_close_btn);
        closeBtn.setOnClickListener(view -> {
            popup.dismiss();
        });
    }

    @Override
    public void onPostLinkClicked(Post p) {
        MediaObject mediaObject = p.getMediaObject();

        // Only link-type media is handled. The link is passed through AppUtils.getIdFromYTLink.
        // When that result contains "error", the stored link opens in an external browser; any
        // other result leads to no action in this method.
        if (mediaObject != null) {
            if (mediaObject.getMediaType().equals("link")) {
                String link = AppUtils.getIdFromYTLink(mediaObject.getMediaLink(mediaObject.getLink()));
                if (link.contains("error")) {
                    link = mediaObject.getLink();
                    Log.d("sampleapp/chat", "onClick: " + link);
                    Intent launchBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                    getActivity().startActivity(launchBrowser);
                }
            }
        }
    }

    @Override
    public void onVideoZoomClicked(Post p) {
        // The video player receives the media object and an empty fromWhere. Navigation goes
        // through the parent fragment's controller and is skipped when there is no parent.
        Bundle bundle = new Bundle();
        bundle.putSerializable("mediaObject", p.getMediaObject());
        bundle.putString("fromWhere", "");
        if (getParentFragment() != null)
            NavHostFragment.findNavController(getParentFragment()).navigate(R.id.action_navigation_create_post_to_navigation_video_player, bundle);
    }

    @Override
    public void onAudioComplete() {
        // After playback ends, all statuses are rebuilt from postsList, and the last saved list
        // state, when one exists, is reapplied to the layout manager.
        audioStatusList.clear();
        postsExploreViewModel.setAudioStatus(postsList);
        if (state != null) {
            recyclerView.getLayoutManager().onRestoreInstanceState(state);
        }
    }

    @Override
    public void onAudioUpdate(int currentPosition) {
        // Finds the first playing post and moves its row's seek bar to currentPosition.
        int total = 0;
        int playingIndex = -1;

        // Walks postsList indexes from 0 up to the number of status entries, looks each post's
        // status up by id, and stops at the first one in the PLAYING state.
        for (int j = 0; j < audioStatusList.size(); j++) {
            AudioStatus audioStatus = audioStatusList.get(postsList.get(j).getId());
            if (audioStatus.getAudioState() == AudioStatus.AUDIO_STATE.PLAYING.ordinal()) {
                // The adapter position is one ahead of the list index
                playingIndex = j + 1;
                total = audioStatus.getTotalDuration();
                break;
            }
        }

        if (playingIndex != -1) {
            // Only a visible row bound as an audio view holder is updated. An off-screen row
            // yields no holder, and the update is skipped.
            if (recyclerView.findViewHolderForAdapterPosition(playingIndex) instanceof HomeFeedAdapter.AudioFeedViewHolder) {
                HomeFeedAdapter.AudioFeedViewHolder audioFeedViewHolder = (HomeFeedAdapter.AudioFeedViewHolder) recyclerView.findViewHolderForAdapterPosition(playingIndex);
                if (audioFeedViewHolder != null) {
                    // The seek bar runs from 0 to the track's total duration, and keyboard steps
                    // move it by 1000, in the same units as currentPosition and total.
                    audioFeedViewHolder.mAudioSeek.setMax(total);
                    audioFeedViewHolder.mAudioSeek.setKeyProgressIncrement(1000);
                    audioFeedViewHolder.mAudioSeek.setProgress(currentPosition);
                }
            } else {
                Log.d("sampleapp/chat", "onAudioUpdate: no adapter found");
            }
        }
    }

    @Override
    public void onAppClicked(String pkg, String appName, Permalink permalink, String textMessage, Post post) {
        // Photo and video posts use the media handlers. Text-only posts, and posts with any other
        // media type, use the text handlers.
        boolean hasMeedia = false;
        if (post.getMediaObject() != null && (post.getMediaObject().getMediaType().equals("photo") || post.getMediaObject().getMediaType().equals("video"))) {
            hasMeedia = true;
        }

        // The app name picks the handler. "More", and any name not listed, shares through the
        // system chooser.
        switch (appName) {
            case "More":
            default: {
                if (hasMeedia)
                    handleMoreMediaPost(post, textMessage);
                else
                    handleMoreTxtPost(post, textMessage);
            }
            break;

            case "WhatsApp": {
                if (hasMeedia)
                    HandleWhatsappMediaPost(pkg, post, textMessage);
                else
                    HandleWhatsappTextPost(pkg, post, textMessage);
            }
            break;

            case "Telegram": {
                if (hasMeedia)
                    HandleTgMediaPost(pkg, post, textMessage);
                else
                    HandleTgTextPost(pkg, post, permalink, textMessage);
            }
            break;
            case "Twitter": {
                if (hasMeedia)
                    handleTwitterMediaPost(pkg, post, textMessage);
                else
                    handleTwitterTxtPost(pkg, post, textMessage);
            }
            break;

            case "LinkedIn": {
                if (hasMeedia)
                    handleLinkedInMediaPost(pkg, post, textMessage);
                else
                    handleLinkedInTxtPost(pkg, post, permalink, textMessage);
            }
            break;

            case "Facebook": {
                if (hasMeedia)
                    handleFbMediaPost(pkg, post, textMessage);
                else
                    handleFbTxtPost(pkg, post, permalink, textMessage);
            }
            break;

            case "Instagram": {
                if (hasMeedia)
                    handleInstaMediaPost(pkg, post, textMessage);
                else
                    handleInstaTextPost(pkg, post, textMessage);
            }
            break;

            case "Pinterest": {
                // Photo posts and posts with no media object both go to the Pinterest handler. Any
                // other media type only shows a toast.
                if (post.getMediaObject() != null) {
                    if (post.getMediaObject().getMediaType().equals("photo")) {
                        handlePinterestPost(post, permalink, textMessage);
                    } else {
                        AppUtils.showToast(getContext(), "Only image can be shared", false);
                    }
                } else {
                    handlePinterestPost(post, permalink, textMessage);
                }
            }
            break;
        }
    }

    /**
     * Sends the post text plus the sharer text straight to the package chosen in the sheet. If
     * that launch throws, for example because no activity in that package handles the intent, the
     * same text goes out through the system chooser instead.
     */
    private void HandleWhatsappTextPost(String pkg, Post post, String json) {
        // WhatsApp
        Intent whatsappIntent = new Intent();
        Intent sharer = new Intent();
        // The chooser wraps whatsappIntent, which is filled in only on the fallback path.
        Intent chooser = Intent.createChooser(whatsappIntent, null);

        // The post text and the sharer text are joined with a blank line.
        String postTextWithJson = post.getPostText() + "\n\n" + json;

        try {
            sharer.setAction(Intent.ACTION_SEND);
            sharer.putExtra(Intent.EXTRA_TEXT, postTextWithJson);
            sharer.setType("text/plain");
            sharer.setPackage(pkg);
            startActivity(sharer);
            // The sheet is dismissed after a launch that did not throw. On the fallback path it is
            // dismissed after the chooser starts.
            customShareSheetFragment.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(getContext(), "You don't have WhatsApp app. Share via other apps", true);

            whatsappIntent.setAction(Intent.ACTION_SEND);
            whatsappIntent.putExtra(Intent.EXTRA_TEXT, postTextWithJson);
            whatsappIntent.setType("text/plain");
            startActivity(chooser);
            customShareSheetFragment.dismiss();
        }
    }

    /**
     * Photos are fetched as a bitmap and shared as a local Uri, with read permission granted to
     * the receiver. Videos are downloaded by DownloadTask, which shares the file when it is ready.
     * Any other media type falls back to sharing text alone, and only when the post has text.
     */
    private void HandleWhatsappMediaPost(String pkg, Post post, String json) {
        // WhatsApp
        Intent whatsappIntent = new Intent();
        Intent sharer = new Intent();
        Intent chooser = Intent.createChooser(whatsappIntent, null);

        String postTextWithJson = post.getPostText() + "\n\n" + json;

        if (post.getMediaObject().getMediaType().equals("photo")) {
            String url = post.getMediaObject().getMediaImageUri();
            // The share happens in onResourceReady, once Glide has delivered the bitmap. A failed
            // load only shows a toast, and nothing is sent.
            Glide.with(this)
                    .asBitmap()
                    .load(url)
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            // AppUtils.getLocalBitmapUri turns the bitmap into a Uri for
                            // EXTRA_STREAM. FLAG_GRANT_READ_URI_PERMISSION lets the receiving app
                            // read it.
                            Uri bmpUri = AppUtils.getLocalBitmapUri(resource, getContext());
                            try {
                                sharer.setAction(Intent.ACTION_SEND);
                                sharer.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                sharer.setType("image/*");
                                sharer.putExtra(Intent.EXTRA_TEXT, postTextWithJson);
                                sharer.putExtra(Intent.EXTRA_STREAM, bmpUri);
                                sharer.setPackage(pkg);
                                startActivity(sharer);
                                customShareSheetFragment.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                                AppUtils.showToast(getContext(), "You don't have WhatsApp app. Share via other apps", true);

                                whatsappIntent.setAction(Intent.ACTION_SEND);
                                whatsappIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                whatsappIntent.setType("image/*");
                                whatsappIntent.putExtra(Intent.EXTRA_TEXT, postTextWithJson);
                                whatsappIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
                                startActivity(chooser);
                            }
                        }

                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                            super.onLoadFailed(errorDrawable);
                            AppUtils.showToast(getContext(), "Image failed to download. Try again", false);
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {
                        }
                    });
        } else if (post.getMediaObject().getMediaType().equals("video")) {
            // The sheet closes right away while the download runs behind the progress dialog. The
            // target package and the text travel with the task and are used once the file is
            // written.
            downloadTask = new DownloadTask(pkg, postTextWithJson);
            downloadTask.execute(post.getMediaObject().getMediaLink());
            customShareSheetFragment.dismiss();

        } else {
            AppUtils.showToast(getContext(), "Invalid file type. Share text, image or video posts", true);

            // A post without text has nothing left to share, so after the toast nothing further is
            // started.
            if (!post.getPostText().isEmpty()) {
                whatsappIntent.setAction(Intent.ACTION_SEND);
                whatsappIntent.setType("text/plain");
                whatsappIntent.putExtra(Intent.EXTRA_TEXT, postTextWithJson);
                startActivity(chooser);
            }
        }
    }

    /**
     * Tries the chosen package first. If that throws, it falls back to a web share link built from
     * the permalink short code and the URL-encoded text; if that also throws, a generic error
     * toast is shown.
     */
    private void HandleTgTextPost(String pkg, Post post, Permalink permalink, String json) {
        Intent tgIntent = new Intent();

        String postTextWithJson = post.getPostText() + "\n\n" + json;

        try {
            tgIntent.setAction(Intent.ACTION_SEND);
            tgIntent.putExtra(Intent.EXTRA_TEXT, postTextWithJson);
            tgIntent.setType("text/plain");
            tgIntent.setPackage(pkg);
            startActivity(tgIntent);
            customShareSheetFragment.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                String encodedPostText = URLEncoder.encode(postTextWithJson, "UTF-8");
                // URLEncoder output contains only letters, digits, '.', '-', '*', '_', '+' and
                // percent escapes. So the encoded text holds no '$' or '\' for replaceAll to treat
                // specially when it is substituted.
                String telegramUrl = "https://telegram.me/share/url?url=<url>&text=<postTxt>"
                        .replaceAll("<url>", permalink.getShortCode())
                        .replaceAll("<postTxt>", encodedPostText);

                Intent launchBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(telegramUrl));
                startActivity(launchBrowser);
                customShareSheetFragment.dismiss();
            } catch (Exception e1) {
                e1.printStackTrace();
                AppUtils.showToast(getContext(), "Something went wrong", false);
            }
        }
    }

    /**
     * Follows the same flow as the WhatsApp media handler: photos via Glide and a local Uri,
     * videos via DownloadTask, and other types as text through the chooser when the post has text.
     */
    private void HandleTgMediaPost(String pkg, Post post, String json) {
        // Telegram
        Intent tgIntent = new Intent();
        Intent sharer = new Intent();
        Intent chooser = Intent.createChooser(tgIntent, null);

        String postTextWithJson = post.getPostText() + "\n\n" + json;

        if (post.getMediaObject().getMediaType().equals("photo")) {
            String url = post.getMediaObject().getMediaImageUri();
            Glide.with(this)
                    .asBitmap()
                    .load(url)
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            Uri bmpUri = AppUtils.getLocalBitmapUri(resource, getContext());
                            try {
                                sharer.setAction(Intent.ACTION_SEND);
                                sharer.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                sharer.setType("image/*");
                                sharer.putExtra(Intent.EXTRA_TEXT, postTextWithJson);
                                sharer.putExtra(Intent.EXTRA_STREAM, bmpUri);
                                sharer.setPackage(pkg);
                                startActivity(sharer);
                                customShareSheetFragment.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                                AppUtils.showToast(getContext(), "You don't have Telegram app. Share via browser", true);

                                tgIntent.setAction(Intent.ACTION_SEND);
                                tgIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                tgIntent.setType("image/*");
                                tgIntent.putExtra(Intent.EXTRA_TEXT, postTextWithJson);
                                tgIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
                                startActivity(chooser);
                                customShareSheetFragment.dismiss();
                            }
                        }

                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                            super.onLoadFailed(errorDrawable);
                            AppUtils.showToast(getContext(), "Image failed to download. Try again", false);
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {
                        }
                    });
        } else if (post.getMediaObject().getMediaType().equals("video")) {
            downloadTask = new DownloadTask(pkg, postTextWithJson);
            downloadTask.execute(post.getMediaObject().getMediaLink());
            customShareSheetFragment.dismiss();

        } else {
            AppUtils.showToast(getContext(), "Invalid file type. Share text, image or video posts", true);

            if (!post.getPostText().isEmpty()) {
                tgIntent.setAction(Intent.ACTION_SEND);
                tgIntent.setType("text/plain");
                tgIntent.putExtra(Intent.EXTRA_TEXT, postTextWithJson);
                startActivity(chooser);
            }
        }
    }

    /**
     * Trims the post so that it fits the remote-config limit together with the sharer text. It
     * then tries the chosen package and falls back to the web tweet intent carrying the encoded
     * text.
     */
    private void handleTwitterTxtPost(String pkg, Post p, String json) {
        Intent tweeterIntent = new Intent();

        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // The limit comes from Firebase Remote Config as a string and is parsed wherever it is
        // used. A value that is not an integer makes Integer.parseInt throw before the try block
        // is reached.
        String charLimit = firebaseRemoteConfig.getString("twitterTxtLimitNew");

        String postTextWithJson;
        // Trim rule: the post may keep limit - sharer length - 3 characters, and the 3 leaves room
        // for the added "...". Example: a limit of 280 and a 40-character sharer text give 237. A
        // 300-character post is cut to 237 characters plus "...", followed by a blank line and the
        // sharer text. A 100-character post is kept whole.
        if (p.getPostText().length() >= Integer.parseInt(charLimit) - json.length() - 3)
            postTextWithJson = p.getPostText().substring(0, Integer.parseInt(charLimit) - json.length() - 3) + "..." + "\n\n" + json;
        else
            postTextWithJson = p.getPostText() + "\n\n" + json;

        try {
            tweeterIntent.setAction(Intent.ACTION_SEND);
            tweeterIntent.putExtra(Intent.EXTRA_TEXT, postTextWithJson);
            tweeterIntent.setType("text/plain");
            tweeterIntent.setPackage(pkg);
            startActivity(tweeterIntent);
            customShareSheetFragment.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                String encodedPostText = URLEncoder.encode(postTextWithJson, "UTF-8");
                // In the browser fallback, the whole encoded text, sharer text included, is passed
                // as the url parameter.
                String twitterUrl = "https://twitter.com/intent/tweet?url=" + encodedPostText;

                Intent launchBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(twitterUrl));
                startActivity(launchBrowser);
                customShareSheetFragment.dismiss();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }

    }

    /**
     * The trimmed text is used for the direct photo share and for the video download. The chooser
     * fallback and the text-only fallback send the untrimmed postTextWithJson.
     */
    private void handleTwitterMediaPost(String pkg, Post post, String json) {
        // Twitter
        Intent twitterIntent = new Intent();
        Intent sharer = new Intent();
        Intent chooser = Intent.createChooser(twitterIntent, null);

        String postTextWithJson = post.getPostText() + "\n\n" + json;

        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        String charLimit = firebaseRemoteConfig.getString("twitterTxtLimitNew");
        String postText;

        // Trim the post text so that it fits the limit together with the sharer text
        if (post.getPostText().length() >= Integer.parseInt(charLimit) - json.length() - 3)
            postText = post.getPostText().substring(0, Integer.parseInt(charLimit) - json.length() - 3) + "..." + "\n\n" + json;
        else
            postText = post.getPostText() + "\n\n" + json;

        // Copied into a variable assigned once so the anonymous Glide target below can capture it.
        // postText itself is assigned in two branches, so it is not effectively final.
        String finalPostText = postText;
        if (post.getMediaObject().getMediaType().equals("photo")) {
            String url = post.getMediaObject().getMediaImageUri();
            Glide.with(this)
                    .asBitmap()
                    .load(url)
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            Uri bmpUri = AppUtils.getLocalBitmapUri(resource, getContext());
                            try {
                                sharer.setAction(Intent.ACTION_SEND);
                                sharer.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                sharer.setType("image/*");
                                sharer.putExtra(Intent.EXTRA_TEXT, finalPostText);
                                sharer.putExtra(Intent.EXTRA_STREAM, bmpUri);
                                sharer.setPackage(pkg);
                                startActivity(sharer);
                                customShareSheetFragment.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                                AppUtils.showToast(getContext(), "You don't have Twitter app. Share via browser", true);

                                twitterIntent.setAction(Intent.ACTION_SEND);
                                twitterIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                twitterIntent.setType("image/*");
                                twitterIntent.putExtra(Intent.EXTRA_TEXT, postTextWithJson);
                                twitterIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
                                startActivity(chooser);
                                customShareSheetFragment.dismiss();
                            }
                        }

                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                            super.onLoadFailed(errorDrawable);
                            AppUtils.showToast(getContext(), "Image failed to download. Try again", false);
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {
                        }
                    });
        } else if (post.getMediaObject().getMediaType().equals("video")) {
            downloadTask = new DownloadTask(pkg, postText);
            downloadTask.execute(post.getMediaObject().getMediaLink());
            customShareSheetFragment.dismiss();

        } else {
            AppUtils.showToast(getContext(), "Invalid file type. Share text, image or video posts", true);

            if (!post.getPostText().isEmpty()) {
                twitterIntent.setAction(Intent.ACTION_SEND);
                twitterIntent.setType("text/plain");
                twitterIntent.putExtra(Intent.EXTRA_TEXT, postTextWithJson);
                startActivity(chooser);
            }
        }
    }

    /**
     * Applies the same trim rule as the tweet text, with the limit read from the
     * linkedInTxtLimitNew key. If the chosen package cannot be launched, the text is put on the
     * clipboard and the browser opens the offsite share page for the permalink link.
     */
    private void handleLinkedInTxtPost(String pkg, Post p, Permalink permalink, String json) {
        Intent linkedInIntent = new Intent();

        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        String charLimit = firebaseRemoteConfig.getString("linkedInTxtLimitNew");

        String postTextWithJson;
        if (p.getPostText().length() >= Integer.parseInt(charLimit) - json.length() - 3)
            postTextWithJson = p.getPostText().substring(0, Integer.parseInt(charLimit) - json.length() - 3) + "..." + "\n\n" + json;
        else
            postTextWithJson = p.getPostText() + "\n\n" + json;

        try {
            linkedInIntent.setAction(Intent.ACTION_SEND);
            linkedInIntent.putExtra(Intent.EXTRA_TEXT, postTextWithJson);
            linkedInIntent.setType("text/plain");
            linkedInIntent.setPackage(pkg);
            startActivity(linkedInIntent);
            customShareSheetFragment.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                AppUtils.saveToClipboard(getContext(), "Post text", postTextWithJson);
                AppUtils.showToast(getContext(), "Post copied to clipboard", true);
                // The permalink link is appended without URL-encoding.
                String linkedInUrl = "https://www.linkedin.com/sharing/share-offsite/?url=" + permalink.getLink();
                Intent launchBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(linkedInUrl));
                startActivity(launchBrowser);
                customShareSheetFragment.dismiss();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * The trimmed text goes to the clipboard, to the direct photo share and to the video download.
     * The chooser fallbacks send the untrimmed text.
     */
    private void handleLinkedInMediaPost(String pkg, Post post, String json) {
        // LinkedIn
        Intent linkedInIntent = new Intent();
        Intent sharer = new Intent();
        Intent chooser = Intent.createChooser(linkedInIntent, null);

        String postTextWithJson = post.getPostText() + "\n\n" + json;

        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        String charLimit = firebaseRemoteConfig.getString("linkedInTxtLimitNew");

        // Trim the post text so that it fits the limit together with the sharer text
        String linkedInKitkatText;
        if (post.getPostText().length() >= Integer.parseInt(charLimit) - json.length() - 3)
            linkedInKitkatText = post.getPostText().substring(0, Integer.parseInt(charLimit) - json.length() - 3) + "..." + "\n\n" + json;
        else
            linkedInKitkatText = post.getPostText() + "\n\n" + json;

        if (post.getMediaObject().getMediaType().equals("photo")) {
            String url = post.getMediaObject().getMediaImageUri();
            Glide.with(this)
                    .asBitmap()
                    .load(url)
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            Uri bmpUri = AppUtils.getLocalBitmapUri(resource, getContext());
                            try {
                                // The clipboard copy and the toast happen before the launch
                                // attempt, so they stay in place even when the launch throws and
                                // the chooser is used.
                                AppUtils.saveToClipboard(getContext(), "Post text", linkedInKitkatText);
                                AppUtils.showToast(getContext(), "Post copied to clipboard", true);
                                sharer.setAction(Intent.ACTION_SEND);
                                sharer.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                sharer.setType("image/*");
                                sharer.putExtra(Intent.EXTRA_TEXT, linkedInKitkatText);
                                sharer.putExtra(Intent.EXTRA_STREAM, bmpUri);
                                sharer.setPackage(pkg);
                                startActivity(sharer);
                                customShareSheetFragment.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                                AppUtils.showToast(getContext(), "You don't have Linkedin app. Share via browser", true);

                                linkedInIntent.setAction(Intent.ACTION_SEND);
                                linkedInIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                linkedInIntent.setType("image/*");
                                linkedInIntent.putExtra(Intent.EXTRA_TEXT, postTextWithJson);
                                linkedInIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
                                startActivity(chooser);
                                customShareSheetFragment.dismiss();
                            }
                        }

                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                            super.onLoadFailed(errorDrawable);
                            AppUtils.showToast(getContext(), "Image failed to download. Try again", false);
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {
                        }
                    });
        } else if (post.getMediaObject().getMediaType().equals("video")) {
            downloadTask = new DownloadTask(pkg, linkedInKitkatText);
            downloadTask.execute(post.getMediaObject().getMediaLink());
            // The text goes to the clipboard after the download has started; the share itself
            // happens later, from DownloadTask.
            AppUtils.saveToClipboard(getContext(), "Post text", linkedInKitkatText);
            AppUtils.showToast(getContext(), "Post copied to clipboard", true);
            customShareSheetFragment.dismiss();

        } else {
            AppUtils.showToast(getContext(), "Invalid file type. Share text, image or video posts", true);

            if (!post.getPostText().isEmpty()) {
                linkedInIntent.setAction(Intent.ACTION_SEND);
                linkedInIntent.setType("text/plain");
                linkedInIntent.putExtra(Intent.EXTRA_TEXT, postTextWithJson);
                startActivity(chooser);
            }
        }
    }

    /**
     * The clipboard gets the plain post text, while the send intent carries only the sharer text.
     * The browser fallback fills the share dialog template with the permalink link, the
     * URL-encoded post text and the post id.
     */
    private void handleFbTxtPost(String pkg, Post p, Permalink permalink, String json) {
        Intent fbIntent = new Intent();

        try {
            AppUtils.saveToClipboard(getContext(), "Post text", p.getPostText());
            AppUtils.showToast(getContext(), "Post copied to clipboard", true);
            fbIntent.setAction(Intent.ACTION_SEND);
            fbIntent.putExtra(Intent.EXTRA_TEXT, json);
            fbIntent.setType("text/plain");
            fbIntent.setPackage(pkg);
            startActivity(fbIntent);
            customShareSheetFragment.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                String facebookUrl = "https://www.facebook.com/dialog/share?href=<url>" +
                        "&app_id=YOUR_FACEBOOK_APP_ID&quote=<postTxt>" +
                        "&redirect_uri=https://app.example/posts/<postId>";

                // Only the post text is URL-encoded here; the permalink link and the post id are
                // substituted as they are.
                facebookUrl = facebookUrl.replaceAll("<url>", permalink.getLink())
                        .replaceAll("<postTxt>", URLEncoder.encode(p.getPostText(), "UTF-8"))
                        .replaceAll("<postId>", p.getId());

                Intent launchBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(facebookUrl));
                startActivity(launchBrowser);
                customShareSheetFragment.dismiss();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * As in the text variant, the direct intent's EXTRA_TEXT carries only the sharer text, while
     * the clipboard gets the post text with the sharer text. The chooser fallback sends the
     * combined text. Videos are downloaded with just the sharer text attached.
     */
    private void handleFbMediaPost(String pkg, Post post, String json) {
        // Facebook
        Intent fbIntent = new Intent();
        Intent sharer = new Intent();
        Intent chooser = Intent.createChooser(fbIntent, null);

        String postTextWithJson = post.getPostText() + "\n\n" + json;

        if (post.getMediaObject().getMediaType().equals("photo")) {
            String url = post.getMediaObject().getMediaImageUri();
            Glide.with(this)
                    .asBitmap()
                    .load(url)
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            Uri bmpUri = AppUtils.getLocalBitmapUri(resource, getContext());
                            try {
                                AppUtils.saveToClipboard(getContext(), "Post text", postTextWithJson);
                                AppUtils.showToast(getContext(), "Post copied to clipboard", false);
                                sharer.setAction(Intent.ACTION_SEND);
                                sharer.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                sharer.setType("image/*");
                                sharer.putExtra(Intent.EXTRA_TEXT, json);
                                sharer.putExtra(Intent.EXTRA_STREAM, bmpUri);
                                sharer.setPackage(pkg);
                                startActivity(sharer);
                                customShareSheetFragment.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                                AppUtils.showToast(getContext(), "You don't have Facebook app. Share via browser", true);

                                fbIntent.setAction(Intent.ACTION_SEND);
                                fbIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                fbIntent.setType("image/*");
                                fbIntent.putExtra(Intent.EXTRA_TEXT, postTextWithJson);
                                fbIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
                                startActivity(chooser);
                                customShareSheetFragment.dismiss();
                            }
                        }

                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                            super.onLoadFailed(errorDrawable);
                            AppUtils.showToast(getContext(), "Image failed to download. Try again", false);
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {
                        }
                    });
        } else if (post.getMediaObject().getMediaType().equals("video")) {
            downloadTask = new DownloadTask(pkg, json);
            downloadTask.execute(post.getMediaObject().getMediaLink());
            AppUtils.saveToClipboard(getContext(), "Post text", postTextWithJson);
            AppUtils.showToast(getContext(), "Post copied to clipboard", true);
            customShareSheetFragment.dismiss();

        } else {
            AppUtils.showToast(getContext(), "Invalid file type. Share text, image or video posts", true);

            if (!post.getPostText().isEmpty()) {
                fbIntent.setAction(Intent.ACTION_SEND);
                fbIntent.setType("text/plain");
                fbIntent.putExtra(Intent.EXTRA_TEXT, postTextWithJson);
                startActivity(chooser);
            }
        }
    }

    /**
     * Text posts still share an image: the picture at Constants.POST_SHARE_IMAGE_URI, with the
     * post id substituted, is loaded through Glide and sent as a stream. The sharer text goes in
     * EXTRA_TITLE, and the full text plus a handle suffix is put on the clipboard.
     */
    private void handleInstaTextPost(String pkg, Post post, String json) {
        Intent instaIntent = new Intent();
        Intent sharer = new Intent();
        Intent chooser = Intent.createChooser(instaIntent, null);

        String postTextWithJson = post.getPostText() + "\n\n" + json;

        String webPageLink = Constants.POST_SHARE_IMAGE_URI.replaceAll("<postId>", post.getId());

        String url = webPageLink;
        Glide.with(this)
                .asBitmap()
                .load(url)
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        Uri bmpUri = AppUtils.getLocalBitmapUri(resource, getContext());
                        try {
                            // Copied before the launch, so the clipboard holds the text even when
                            // the chooser fallback runs.
                            AppUtils.saveToClipboard(getContext(), "Share", postTextWithJson + " @sampleapp");
                            AppUtils.showToast(getContext(), "Post copied to clipboard", true);
                            sharer.setAction(Intent.ACTION_SEND);
                            sharer.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            sharer.setType("image/*");
                            sharer.putExtra(Intent.EXTRA_TITLE, json);
                            sharer.putExtra(Intent.EXTRA_STREAM, bmpUri);
                            sharer.setPackage(pkg);
                            startActivity(sharer);
                            customShareSheetFragment.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                            AppUtils.showToast(getContext(), "You don't have Instagram app. Share via other apps", true);

                            instaIntent.setAction(Intent.ACTION_SEND);
                            instaIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            instaIntent.setType("image/*");
                            instaIntent.putExtra(Intent.EXTRA_TEXT, postTextWithJson);
                            instaIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
                            startActivity(chooser);
                            customShareSheetFragment.dismiss();
                        }
                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        super.onLoadFailed(errorDrawable);
                        AppUtils.showToast(getContext(), "Image failed to download. Try again", false);
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                    }
                });
    }

    /**
     * Uses the same clipboard and EXTRA_TITLE pattern as the text variant, but with the post's own
     * photo. Videos go through DownloadTask with the full text and the same clipboard copy.
     */
    private void handleInstaMediaPost(String pkg, Post post, String json) {
        // Instagram
        Intent instaIntent = new Intent();
        Intent sharer = new Intent();
        Intent chooser = Intent.createChooser(instaIntent, null);

        String postTextWithJson = post.getPostText() + "\n\n" + json;

        if (post.getMediaObject().getMediaType().equals("photo")) {
            String url = post.getMediaObject().getMediaImageUri();
            Glide.with(this)
                    .asBitmap()
                    .load(url)
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            Uri bmpUri = AppUtils.getLocalBitmapUri(resource, getContext());
                            try {
                                AppUtils.saveToClipboard(getContext(), "Share", postTextWithJson + " @sampleapp");
                                AppUtils.showToast(getContext(), "Post copied to clipboard", true);
                                sharer.setAction(Intent.ACTION_SEND);
                                sharer.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                sharer.setType("image/*");
                                sharer.putExtra(Intent.EXTRA_TITLE, json);
                                sharer.putExtra(Intent.EXTRA_STREAM, bmpUri);
                                sharer.setPackage(pkg);
                                startActivity(sharer);
                                customShareSheetFragment.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                                AppUtils.showToast(getContext(), "You don't have Instagram app. Share via browser", true);

                                instaIntent.setAction(Intent.ACTION_SEND);
                                instaIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                instaIntent.setType("image/*");
                                instaIntent.putExtra(Intent.EXTRA_TEXT, postTextWithJson);
                                instaIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
                                startActivity(chooser);
                                customShareSheetFragment.dismiss();
                            }
                        }

                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                            super.onLoadFailed(errorDrawable);
                            AppUtils.showToast(getContext(), "Image failed to download. Try again", false);
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {
                        }
                    });
        } else if (post.getMediaObject().getMediaType().equals("video")) {
            downloadTask = new DownloadTask(pkg, postTextWithJson);
            downloadTask.execute(post.getMediaObject().getMediaLink());
            AppUtils.saveToClipboard(getContext(), "Post text", postTextWithJson + " @sampleapp");
            AppUtils.showToast(getContext(), "Post copied to clipboard", true);
            customShareSheetFragment.dismiss();
        } else {
            AppUtils.showToast(getContext(), "Invalid file type. Share text, image or video posts", true);

            if (!post.getPostText().isEmpty()) {
                instaIntent.setAction(Intent.ACTION_SEND);
                instaIntent.setType("text/plain");
                instaIntent.putExtra(Intent.EXTRA_TEXT, postTextWithJson);
                startActivity(chooser);
            }
        }
    }

    /**
     * Builds a description from the display name, the post text and the sharer text. It then opens
     * the web pin-creation page with the permalink, that description and the share image URL, each
     * URL-encoded.
     */
    private void handlePinterestPost(Post post, Permalink permalink, String json) {
        // Pinterest
        String postTextWithJson;
        postTextWithJson = post.getUser().getDisplayName() + " : " + post.getPostText() + "\n\n" + json;
        String webPageLink = Constants.POST_SHARE_IMAGE_URI.replaceAll("<postId>", post.getId());

        String url = webPageLink;
        String finalPostTextWithJson = postTextWithJson;
        // The browser opens only from onResourceReady, so only after the share image at
        // webPageLink has loaded; a failed load shows a toast and nothing opens. Text posts and
        // photo posts both use this generated image rather than the post's own photo.
        Glide.with(this)
                .asBitmap()
                .load(url)
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        try {
                            String pinterestWebUrl = "https://in.pinterest.com/pin/create/button/?url=<url>" +
                                    "&description=<postTxt>&media=<imageUrl>";

                            pinterestWebUrl = pinterestWebUrl.replaceAll("<url>", URLEncoder.encode(permalink.getLink(), "UTF-8"))
                                    .replaceAll("<postTxt>", URLEncoder.encode(finalPostTextWithJson, "UTF-8"))
                                    .replaceAll("<imageUrl>", URLEncoder.encode(webPageLink, "UTF-8"))
                            ;

                            Log.d("sampleapp/chat", "onResourceReady: URL " + pinterestWebUrl);
                            Intent launchBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(pinterestWebUrl));
                            startActivity(launchBrowser);
                            customShareSheetFragment.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        super.onLoadFailed(errorDrawable);
                        AppUtils.showToast(getContext(), "Image failed to download. Try again", false);
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                    }
                });
    }

    /**
     * Shares the text through the system chooser with no target package. Unlike the app-specific
     * handlers, it has no try/catch fallback.
     */
    private void handleMoreTxtPost(Post post, String json) {
        // More
        Intent whatsappIntent = new Intent();
        Intent chooser = Intent.createChooser(whatsappIntent, null);

        String postTextWithJson = post.getPostText() + "\n\n" + json;

        whatsappIntent.setAction(Intent.ACTION_SEND);
        whatsappIntent.putExtra(Intent.EXTRA_TEXT, postTextWithJson);
        whatsappIntent.setType("text/plain");
        startActivity(chooser);
        customShareSheetFragment.dismiss();
    }

    /**
     * Uses the same media branches as the app handlers but with no target package. Photos go to
     * the chooser as a stream with text, and videos are downloaded with a null package, so
     * DownloadTask sends them without setPackage.
     */
    private void handleMoreMediaPost(Post post, String json) {
        // More
        Intent whatsappIntent = new Intent();
        Intent chooser = Intent.createChooser(whatsappIntent, null);

        String postTextWithJson = post.getPostText() + "\n\n" + json;

        if (post.getMediaObject().getMediaType().equals("photo")) {
            String url = post.getMediaObject().getMediaImageUri();
            Glide.with(this)
                    .asBitmap()
                    .load(url)
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            Uri bmpUri = AppUtils.getLocalBitmapUri(resource, getContext());
                            whatsappIntent.setAction(Intent.ACTION_SEND);
                            whatsappIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            whatsappIntent.setType("image/*");
                            whatsappIntent.putExtra(Intent.EXTRA_TEXT, postTextWithJson);
                            whatsappIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
                            startActivity(chooser);
                            customShareSheetFragment.dismiss();
                        }

                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                            super.onLoadFailed(errorDrawable);
                            AppUtils.showToast(getContext(), "Image failed to download. Try again", false);
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {
                        }
                    });
        } else if (post.getMediaObject().getMediaType().equals("video")) {
            downloadTask = new DownloadTask(null, postTextWithJson);
            downloadTask.execute(post.getMediaObject().getMediaLink());
            customShareSheetFragment.dismiss();

        } else {
            AppUtils.showToast(getContext(), "Invalid file type. Share text, image or video posts", true);

            if (!post.getPostText().isEmpty()) {
                whatsappIntent.setAction(Intent.ACTION_SEND);
                whatsappIntent.setType("text/plain");
                whatsappIntent.putExtra(Intent.EXTRA_TEXT, postTextWithJson);
                startActivity(chooser);
            }
        }
    }

    /**
     * Downloads a video over HTTP into the app's external files directory, shares it with an
     * ACTION_SEND intent and reports progress through mProgressDialog. The result string is null
     * on success or cancellation and an error description otherwise; onPostExecute chooses its
     * toast from it.
     */
    private class DownloadTask extends AsyncTask<String, Integer, String> {

        /**
         * Partial wake lock held from onPreExecute until onPostExecute or onCancelled releases it.
         */
        private PowerManager.WakeLock mWakeLock;
        /**
         * A null pkgName means no target package is set. fullPostText is attached as EXTRA_TEXT on
         * the direct share only.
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
            try {
                // Only the first argument is used, as the video URL.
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

                // The file is named after the current time in milliseconds, so downloads started
                // at different times get different names. The .mp4 suffix matches the video/mp4
                // type used when sharing.
                File file = new File(getContext().getExternalFilesDir(""), System.currentTimeMillis() + ".mp4");
                output = new FileOutputStream(file);
                // The copy runs in 4096-byte chunks. Progress is a percentage: with a content
                // length of 2,000,000 bytes and 500,000 bytes read, 500,000 * 100 / 2,000,000 =
                // 25. total is a long, so total * 100 does not overflow for files larger than
                // about 21 MB.
                byte[] data = new byte[4096];
                long total = 0;
                int count;
                // read returns -1 at the end of the stream. Cancellation is checked each time a
                // chunk arrives.
                while ((count = input.read(data)) != -1) {
                    // allow canceling with back button
                    if (isCancelled()) {
                        input.close();
                        // After a cancel, AsyncTask calls onCancelled instead of onPostExecute. On
                        // this path onCancelled releases the wake lock, and the dialog dismiss and
                        // toast in onPostExecute do not run.
                        return null;
                    }
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) // only if total length is known
                        publishProgress((int) (total * 100 / fileLength));
                    output.write(data, 0, count);
                }


                Uri contentUri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    contentUri = FileProvider.getUriForFile(
                            getContext(),
                            "org.calladex.messenger2.provider",
                            file);


                } else {
                    contentUri = Uri.fromFile(file);
                }

                // Send File with text
                try {
                    // The share starts from this background thread once the whole file is written.
                    // With a package set, it goes straight to that app.
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent.setType("video/mp4");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, fullPostText);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                    if (pkgName != null)
                        shareIntent.setPackage(pkgName);
                    startActivity(shareIntent);
                } catch (Exception ex) {
                    ex.printStackTrace();

                    // If the direct launch throws, the file goes to the system chooser without the
                    // post text.
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent.setType("video/mp4");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                    startActivity(Intent.createChooser(shareIntent, null));
                }

            } catch (Exception e) {
                // Any failure, whether connecting, reading, writing or building the Uri, returns
                // its description, so onPostExecute shows the failure toast.
                e.printStackTrace();
                return e.toString();
            } finally {
                // The streams and the connection are closed on every path, including the early
                // returns for a bad status or a cancellation.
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
            // A null result after a completed download and share.
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // take CPU lock to prevent CPU from going off if the user
            // presses the power button during download
            PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
            // The wake lock is acquired with a 600000 ms (10 minute) timeout, after which the
            // system releases it even if the task is still running.
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            mWakeLock.acquire(600000);
            // The dialog is shown before doInBackground starts, so its cancel listener can stop
            // this task.
            mProgressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // if we get here, length is known, now set indeterminate to false
            mProgressDialog.setIndeterminate(false);
            // The dialog switches to a 0–100 bar on the first percentage update. A server that
            // reports no length never triggers this, so the dialog stays indeterminate.
            mProgressDialog.setMax(100);
            mProgressDialog.setProgress(progress[0]);
        }

        @Override
        protected void onCancelled(String result) {
            // Cancelling through the dialog has already dismissed it, so only the wake lock is
            // released here.
            mWakeLock.release();
        }

        @Override
        protected void onPostExecute(String result) {
            // Release and dismiss run for both outcomes. Any non-null result, such as an HTTP
            // status message or exception text, gives the failure toast.
            mWakeLock.release();
            mProgressDialog.dismiss();
            if (result != null)
                AppUtils.showToast(getContext(), "Video failed to download. Try again", false);
            else
                AppUtils.showToast(getContext(), "Download Completed", false);
        }
    }

    @Override
    public void onShareToPostClicked(Post post, String json) {
        // The create-post screen opens with the post text and the sharer text on separate lines as
        // its starting text, reached through the parent fragment's navigation controller.
        Bundle bundle = new Bundle();
        bundle.putString("text", post.getPostText() + "\n" + json);
        NavHostFragment.findNavController(getParentFragment()).navigate(R.id.action_navigation_explore_new_to_createPostFragment, bundle);
    }

    @Override
    public void onShareToChatsClicked(Post post, String json) {
        // Passes the same text to the chat picker, with showHeader set to false.
        Bundle bundle = new Bundle();
        bundle.putString("text", post.getPostText() + "\n" + json);
        bundle.putBoolean("showHeader", false);
        NavHostFragment.findNavController(getParentFragment()).navigate(R.id.action_navigation_explore_new_to_intentFragment, bundle);
    }

    @Override
    public void onShareSheetCancel() {
        customShareSheetFragment.dismiss();
    }
}
