/*
 * Runs the home feed screen: it fetches pages of posts, community cards and suggested tags over
 * the shared SocketConnection, turns them into HomeFeed rows, and pushes them through
 * HomeNewViewModel's LiveData into HomeNewFeedAdapter. currentPage, isScrollLoading and isLastPage
 * are shared by the scroll listener, the swipe-refresh handler and the getFeed callbacks.
 * homeFeedList mirrors the loaded rows so that audio progress can be matched back to list
 * positions. Row taps from the adapter come back through the listener methods, which log
 * analytics, change reactions once the server confirms, or navigate through the parent fragment's
 * NavController. Sharing first asks the server for a permalink, then routes the chosen app to a
 * handler that fetches the image with Glide or the video with DownloadTask before firing
 * ACTION_SEND intents.
 */
package org.calladex.messenger2.newUI.home;

import android.Manifest;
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
import android.os.Parcelable;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.github.chrisbanes.photoview.PhotoView;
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
import org.calladex.messenger2.MainDrawerFragment;
import org.calladex.messenger2.MainDrawerViewModel;
import org.calladex.messenger2.MyApplication;
import org.calladex.messenger2.R;
import org.calladex.messenger2.config.Constants;
import org.calladex.messenger2.models.Community;
import org.calladex.messenger2.models.HomeFeed;
import org.calladex.messenger2.models.MediaObject;
import org.calladex.messenger2.models.Permalink;
import org.calladex.messenger2.models.Post;
import org.calladex.messenger2.models.PostReaction;
import org.calladex.messenger2.models.Tag;
import org.calladex.messenger2.net.SocketConnection;
import org.calladex.messenger2.net.SocketResponseHandler;
import org.calladex.messenger2.newUI.PostOptionBottomSheet;
import org.calladex.messenger2.newUI.modals.TagItem;
import org.calladex.messenger2.ui.CustomShareSheetFragment;
import org.calladex.messenger2.ui.OnPostClickListener2;
import org.calladex.messenger2.ui.OnShareSheetClickListener;
import org.calladex.messenger2.utils.AnalyticsUtils;
import org.calladex.messenger2.utils.AppUtils;
import org.calladex.messenger2.utils.AudioStatus;
import org.calladex.messenger2.utils.JSONUtils;
import org.calladex.messenger2.utils.MediaPlayerUtils;
import org.calladex.messenger2.utils.RVLoadMoreListener;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the feed and implements four callback interfaces: drawer item clicks, post-row clicks from
 * the adapter, MediaPlayerUtils audio callbacks, and share-sheet app choices.
 * setRetainInstance(true) in onCreate keeps this instance, and with it homeFeedList and the paging
 * fields, across configuration changes. The view, the adapter and the scroll listener are rebuilt
 * in each onCreateView.
 */
public class HomeNewFragment extends Fragment implements MainDrawerFragment.NavDrawerItemClickListener, OnPostClickListener2, MediaPlayerUtils.Listener, OnShareSheetClickListener {

    /**
     * Bundle keys written by onSaveInstanceState; only LIST_STATE_KEY is read back, in
     * onViewStateRestored.
     */
    public static final String CURRENT_PAGE_KEY = "current_page";
    public static final String LIST_STATE_KEY = "home_feed_rv";
    private Toolbar mToolbar;
    /**
     * The feed list, a Container from the toro library; this class uses it only through
     * RecyclerView methods: layout manager, adapter, decoration, scroll listener and view-holder
     * lookup.
     */
    private Container recyclerView;

    /**
     * Taken from MainActivity in onActivityCreated; this fragment registers itself on it so drawer
     * taps reach onProfileClick, onCreateTownClick and onFollowTopicClicked.
     */
    public MainDrawerFragment drawerFragment;
    private DrawerLayout drawerLayout;
    /**
     * Singleton fetched in onAttach; every server request in this class goes through it: feed
     * pages, reactions, sharing, delete, report and tag follow.
     */
    private SocketConnection socketConnection;

    private SwipeRefreshLayout swipeRefreshLayout;
    private HomeNewFeedAdapter adapter;

    /**
     * The sheet opened by openShareSheet. The share handlers dismiss it after launching an intent,
     * so it has to be set before onAppClicked or onShareSheetCancel runs.
     */
    private CustomShareSheetFragment customShareSheetFragment;
    /**
     * Most recent video download. The video progress dialog's cancel listener cancels whichever
     * task is stored here, so each new download replaces the previous reference.
     */
    DownloadTask downloadTask;


    /**
     * Both dialogs are created in init together with the view. The video dialog turns determinate
     * once DownloadTask learns the file length; the image dialog stays a spinner while Glide
     * fetches a bitmap.
     */
    private ProgressDialog mVideoDownloadProgress;
    private ProgressDialog mImageDownloadProgress;


    /**
     * 1-based page number sent with each feed request. Load-more raises it before the request, a
     * failed load-more lowers it again, and swipe-refresh or a new view sets it back to 1.
     */
    private int currentPage = 1;

    /**
     * Page size sent with every feed request, taken from Constants.PAGING_LIMIT.
     */
    private int limit = Constants.PAGING_LIMIT;

    /**
     * True while a feed request is in flight. The scroll listener reads it through isLoading() so
     * that a second load-more does not start. Both feed callbacks clear it, including after a JSON
     * parse error.
     */
    private boolean isScrollLoading = false;

    /**
     * Set when a response brings zero posts; only swipe-to-refresh sets it back to false. Because
     * the instance is retained, it also survives a new view. While it is true, the scroll
     * listener's isLastPage() reports the end of the feed.
     */
    private boolean isLastPage = false;

    /**
     * Every row loaded since the last page-1 response, appended in the order getFeed built them,
     * community and tag cards included. It is handed to each new adapter, and the audio callbacks
     * walk it by index to find posts.
     */
    private List<HomeFeed> homeFeedList;


    /**
     * Fragment-scoped view model that holds the feed rows, audio statuses and the user's reactions
     * as LiveData. The adapter is fed from its observers, not from homeFeedList directly.
     */
    private HomeNewViewModel homeNewViewModel;

    private LinearLayoutManager linearLayoutManager;

    /**
     * LinearLayoutManager scroll state. It is captured on save and read back from the bundle on
     * restore, then reapplied in onResume and after audio playback completes.
     */
    private Parcelable state;

    /**
     * The list is created once per instance. With the instance retained it outlives view
     * recreation, and each new adapter starts from it.
     */
    public HomeNewFragment() {
        homeFeedList = new ArrayList<>();

    }



    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Taken at attach time, so the connection is in place before onCreateView sends the first
        // getFeed.
        socketConnection = SocketConnection.getInstance();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The layout manager exists only after onCreateView. A save that happens before any view
        // was created stores just the page number.
        if (linearLayoutManager != null) {
            state = linearLayoutManager.onSaveInstanceState();
            outState.putParcelable(LIST_STATE_KEY, state);
        }
        outState.putInt(CURRENT_PAGE_KEY, currentPage);
    }


    /**
     * Restores the scroll state captured in onSaveInstanceState. The page is not restored, because
     * a new view always requests page 1 again.
     */
    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            state = savedInstanceState.getParcelable(LIST_STATE_KEY);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        // This runs after onCreateView, so by the time a signed-out user is sent to login the
        // first getFeed request has already been sent.
        if (getActivity() != null) {
            if (!((MyApplication) getActivity().getApplication()).isUserLoggedIn()) {
                goToLogin();
            }
        }

    }

    /**
     * Navigates through the parent fragment's NavController; when there is no parent fragment,
     * nothing happens.
     */
    public void goToLogin() {
        if (getParentFragment() != null) {
            NavHostFragment.findNavController(getParentFragment())
                    .navigate(R.id.action_navigation_home_new_to_navigation_login);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Scoped to this fragment, so the feed LiveData lasts as long as this retained instance
        // rather than only the current view.
        homeNewViewModel = new ViewModelProvider(this).get(HomeNewViewModel.class);
        // The drawer reads the signed-in user from the activity-scoped MainDrawerViewModel.
        if (((MyApplication) getActivity().getApplication()).getUser_2() != null)
            new ViewModelProvider(requireActivity()).get(MainDrawerViewModel.class).setUserMutableLiveData(((MyApplication) getActivity().getApplication()).getUser_2());
        View root = inflater.inflate(R.layout.fragment_home_new, container, false);

        // hide the keyboard
        MainActivity.KeyBoard.hideForced(getActivity());
        // init must run before the adapter, the layout manager and the refresh listener are set
        // up, because it assigns recyclerView, swipeRefreshLayout and the progress dialogs they
        // use.
        init(root);


        // The adapter starts from the shared homeFeedList and the signed-in user. The user can be
        // null when the check above skipped the drawer update. This fragment is passed for both
        // listener arguments.
        adapter = new HomeNewFeedAdapter(homeFeedList, ((MyApplication) getActivity().getApplication()).getUser_2(), getActivity(), getContext(), this, this);

        // Vertical, non-reversed layout. This same manager is the one whose state
        // onSaveInstanceState captures and onResume reapplies.
        linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);


        // adding a line
        DividerItemDecoration itemDecoration = new DividerItemDecoration(recyclerView.getContext(), linearLayoutManager.getOrientation());
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);





        // Pagination. The listener gets its loading and end-of-feed answers from the overrides
        // below. loadMoreItems sets the loading flag and advances currentPage before calling
        // getFeed, so the request carries the new page. For example, after page 2 has loaded,
        // reaching the end sets currentPage to 3 and requests page 3; if that request fails,
        // onFailed brings currentPage back to 2.
        recyclerView.addOnScrollListener(new RVLoadMoreListener(linearLayoutManager) {
            @Override
            protected void loadMoreItems() {
                isScrollLoading = true;
                currentPage += 1;
                getFeed();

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
            protected void bindMotionLayout() {

            }

            @Override
            protected void releaseMotionLayout() {

            }

            @Override
            public void onItemViewed(int position) {

            }

            // Scroll direction drives the activity's bottom bar. Both hooks check for a null
            // activity before casting to MainActivity.
            @Override
            public void onScrollUp() {
                // hide bottom nav when scroll up
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).hideBottomBar();
                }
            }

            @Override
            public void onScrollDown() {
                // show bottom nav when scroll down
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).showBottomBar();
                }
            }
        });



        // Each emission replaces the adapter's rows wholesale. homeFeedList is not touched here;
        // getFeed keeps it in step itself. The log line compares the emitted size with
        // homeFeedList's size.
        homeNewViewModel.getHomeFeedList().observe(getViewLifecycleOwner(), homeFeeds -> {
            if (homeFeeds != null) {
                Log.e("example/log", "onCreateView: current page in observer " + currentPage + " size " + homeFeeds.size() + " original size " + homeFeedList.size());
                adapter.setHomeFeedList(homeFeeds);
            }

        });
        // The map is also cached in audioStatusList, which onAudioUpdate and onAudioComplete read.
        // That field stays null until this observer first fires.
        homeNewViewModel.getAudioStatus().observe(getViewLifecycleOwner(), audioStatusList1 -> {
            audioStatusList = audioStatusList1;
            adapter.setAudioStatus(audioStatusList1);
        });

        // Reactions keyed by post id, then by reaction type. The like and dislike handlers read
        // the same map from the view model when they choose between add, undo and switch.
        homeNewViewModel.getUserReactions().observe(getViewLifecycleOwner(), userPostReactions -> {
            adapter.setUserReactions(userPostReactions);
        });

        // set swipe to refresh
        swipeRefreshLayout.setOnRefreshListener(() -> {
            isLastPage = false;
            currentPage = 1;
            getFeed();
        });

        // get feed: a new view shows page 1 again
        currentPage = 1;
        getFeed();



        return root;
    }

    /**
     * Requests currentPage from the server and merges the answer into homeFeedList and the view
     * model. A page-1 answer replaces everything; later pages append. The spinner is turned on
     * through the UI thread before the request and turned off in whichever callback runs.
     */
    private void getFeed() {
        Log.e("example/log", "getFeed: home feed current page " + currentPage);
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                swipeRefreshLayout.setRefreshing(true);
                // For page 1 the loading flag is raised here. A load-more call already raised it
                // in loadMoreItems before calling this method.
                if (currentPage == 1) {
                    isScrollLoading = true;
                }
            });

        }

        // The five empty strings, the page and the limit go straight to SocketConnection.getFeed.
        // The handler is built with the current activity.
        socketConnection.getFeed("", "", "", "", "", currentPage, limit, new SocketResponseHandler(getActivity()) {
            @Override
            public void onFailed() {
                super.onFailed();


                // The loading flag is cleared so the scroll listener can ask again. A failed
                // load-more steps currentPage back, so the same page is asked for next time.
                isScrollLoading = false;
                if (currentPage > 1) {
                    currentPage -= 1;
                }
                // The toast text is the message of the exception the handler recorded.
                AppUtils.showToast(HomeNewFragment.this.getContext(), getException().getMessage(), false);
                swipeRefreshLayout.setRefreshing(false);
                Log.e("example/log", "onFailed: get feed failed");
            }

            @Override
            public void onSuccess() {
                super.onSuccess();

                // Rows for this page only. After the loop they are appended to homeFeedList and
                // handed to the view model.
                List<HomeFeed> homeFeedList1 = new ArrayList<>();
                isScrollLoading = false;
                try {

                    // All four arrays are read before anything changes. If any key is absent,
                    // getJSONArray throws, and the catch below stops the spinner and clears the
                    // loading flag while leaving the list as it was.
                    List<Post> postList = JSONUtils.parsePosts(getResponse().getJSONArray("posts"));
                    List<Community>  communityList = JSONUtils.parseCommunities(getResponse().getJSONArray("communities"));
                    HashMap<String, HashMap<String, PostReaction>> userPostReactions = JSONUtils.parsePostReactions(getResponse().getJSONArray("userReactions"));
                    List<Tag> suggestedTags = JSONUtils.parseTags(getResponse().getJSONArray("suggestedTags"));
                    Log.e("example/log", "onSuccess: current page with size  post " + postList.size() + " communities " + communityList.size());
                    // A page-1 answer wipes the old feed in three places: the shared list, the
                    // adapter on the UI thread, and the view model's three LiveData values. Stale
                    // rows, audio statuses and reactions therefore do not survive a refresh.
                    if (currentPage == 1) {
                        homeFeedList.clear();
                        if (HomeNewFragment.this.getActivity() != null) {
                            HomeNewFragment.this.getActivity().runOnUiThread(() -> {
                                adapter.clear();
                            });
                        }

                        homeNewViewModel.setHomeFeedList(new Vector<>());
                        homeNewViewModel.setAudioStatus(new Vector<>());
                        homeNewViewModel.setUserReactions(new HashMap<>());
                    }

                    // Cards are mixed in on page 1 only. The community card goes in just before
                    // post index 3, and the tag card just before post index 9, the tag card only
                    // when suggestions exist. With ten posts the page becomes p0, p1, p2,
                    // community, p3 to p8, tags, p9, twelve rows in all. With three or fewer posts
                    // neither card appears, and with four to nine posts only the community card
                    // does.
                    if (postList != null && postList.size() > 0) {
                        for (int i = 0; i < postList.size(); i++) {
                           if (i == 3 && currentPage == 1) {
                               // add community
                               homeFeedList1.add(new HomeFeed("community", null, communityList, null));
                           }

                            if (i == 9 && currentPage == 1) {
                                if (suggestedTags != null && suggestedTags.size() > 0) {
                                    homeFeedList1.add(new HomeFeed("tag", null, null, suggestedTags));
                                }
                            }
                            // populate posts
                            homeFeedList1.add(new HomeFeed("post", postList.get(i), null, null));
                        }

                        // The shared list grows by exactly the rows sent to the view model. This
                        // keeps homeFeedList indices in line with the rows that onAudioUpdate
                        // looks up.
                        homeFeedList.addAll(homeFeedList1);
                        // Page 1 sets the three LiveData values. Later pages call the add methods,
                        // so rows, audio statuses and reactions from earlier pages are kept.
                        if (currentPage == 1) {
                            homeNewViewModel.setHomeFeedList(homeFeedList1);
                            homeNewViewModel.setAudioStatus(homeFeedList1);
                            homeNewViewModel.setUserReactions(userPostReactions);
                        } else {
                            homeNewViewModel.addHomeFeedList(homeFeedList1);
                            homeNewViewModel.addAudioStatus(homeFeedList1);
                            homeNewViewModel.addUserReactions(userPostReactions);
                        }
                    }

                    // An empty page marks the end of the feed. On page 1 it also leaves the feed
                    // cleared and empty.
                    if (postList.size() == 0) {
                        isLastPage = true;
                    }

                    swipeRefreshLayout.setRefreshing(false);
                } catch (JSONException jsonException) {
                    // After a JSON error the page is dropped and only the stack trace is printed.
                    // currentPage keeps its advanced value; only onFailed steps it back.
                    jsonException.printStackTrace();
                    isScrollLoading = false;
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        });


    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps homeFeedList, currentPage and isLastPage across
        // configuration changes. setHasOptionsMenu lets onCreateOptionsMenu add the profile item
        // to the toolbar.
        setRetainInstance(true);
        setHasOptionsMenu(true);

    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Clearing first drops whatever items the shared menu already holds, so only this screen's
        // menu is shown.
        menu.clear();
        inflater.inflate(R.menu.home_new_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Only the profile item is handled here. super is still called for every item, so the
        // return value is whatever the base class gives.
        if (item.getItemId() == R.id.home_new_profile_item) {
            if (getParentFragment() != null) {
                NavHostFragment.findNavController(getParentFragment())
                        .navigate(R.id.action_navigation_home_new_to_navigation_account);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Binds the toolbar as the activity's action bar, finds the list and refresh views, and builds
     * the two reusable progress dialogs.
     */
    private void init(View root) {

        mToolbar = root.findViewById(R.id.toolbar_home_new);
        if (getActivity() != null) {
            ((MainActivity) getActivity()).setSupportActionBar(mToolbar);
        }

        recyclerView = root.findViewById(R.id.home_new_feed_rv);
        swipeRefreshLayout = root.findViewById(R.id.home_new_swipe_refresh);

        mVideoDownloadProgress = new ProgressDialog(getContext());
        mVideoDownloadProgress.setMessage("Downloading...");
        mVideoDownloadProgress.setIndeterminate(true);
        mVideoDownloadProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mVideoDownloadProgress.setCancelable(true);
        // Cancelling the dialog cancels downloadTask, and doInBackground checks isCancelled
        // between reads and stops there. downloadTask is assigned before each execute, and this
        // dialog is shown only from DownloadTask.onPreExecute, so the field is set whenever the
        // dialog can be cancelled.
        mVideoDownloadProgress.setOnCancelListener(dialog -> downloadTask.cancel(true));

        mImageDownloadProgress = new ProgressDialog(getContext());
        mImageDownloadProgress.setMessage("Downloading...");
        mImageDownloadProgress.setIndeterminate(true);
        mImageDownloadProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Null formats hide the count and percent labels. This dialog is shown only as an
        // indeterminate spinner while an image loads.
        mImageDownloadProgress.setProgressNumberFormat(null);
        mImageDownloadProgress.setProgressPercentFormat(null);
        mImageDownloadProgress.setCancelable(true);

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Runs once the activity exists, so the activity's drawer fragment and layout can be wired
        // to this screen's toolbar. Registering this fragment sends the drawer's profile, create
        // and follow-topic taps to the methods below.
        super.onActivityCreated(savedInstanceState);
        if (getActivity() != null) {
            ((MainActivity) getActivity()).showBottomBar();
            ((MainActivity) getActivity()).unlockDrawer();
        }

        // set up drawer
        drawerFragment = ((MainActivity) getActivity()).drawerFragment;
        drawerLayout = ((MainActivity) getActivity()).drawerLayout;
        drawerFragment.setUpDrawer(drawerLayout, mToolbar);
        drawerFragment.registerNavDrawerClickListener(this);

    }



    @Override
    public void onProfileClick() {
        if (getParentFragment() != null) {
            NavHostFragment.findNavController(getParentFragment())
                    .navigate(R.id.action_navigation_home_new_to_navigation_account);
            // The drawer is closed only when navigation actually happened.
            drawerLayout.close();
        }

    }

    /**
     * Opens the community-creation web page with ACTION_VIEW and closes the drawer.
     */
    @Override
    public void onCreateTownClick() {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/create-community"));
        startActivity(browserIntent);
        drawerLayout.close();
    }

    @Override
    public void onFollowTopicClicked() {
        if (getParentFragment() != null) {
            NavHostFragment.findNavController(getParentFragment())
                    .navigate(R.id.action_navigation_home_new_to_navigation_change_interest);
            drawerLayout.close();
        }
    }


    // callback for homefeed adapter for post clicked
    @Override
    public void onPostClicked(HomeFeed homeFeed, int position) {
        // Opens the post screen with the post and that post's own reaction map, or an empty map if
        // the user has not reacted, so the detail screen starts with the same like and dislike
        // state. The analytics bundle calls getUser_2().getId(), so this handler expects a
        // signed-in user, as do the other analytics bundles here.
        Post post = homeFeed.getPost();


        // analytics
        Bundle bundle = new Bundle();

        bundle.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
        bundle.putString("postId", post.getId());

        AnalyticsUtils.log("home_feed_post_container_click", bundle);


        String postId = post.getId();
        Bundle postBundle = new Bundle();
        postBundle.putSerializable("post", post);

        // containsKey guards the lookup: a post id that is absent leaves the empty map in place,
        // so the bundle carries a map rather than nothing.
        HashMap<String, HashMap<String, PostReaction>> userReactions = homeNewViewModel.getUserReactions().getValue();
        HashMap<String, PostReaction> postReactions = new HashMap<>();
        if (userReactions != null && userReactions.containsKey(postId)) {
            postReactions = userReactions.get(postId);
        }

        postBundle.putSerializable("userPostReactions", postReactions);

        if (getParentFragment() != null) {
            NavHostFragment.findNavController(getParentFragment())
                    .navigate(R.id.action_navigation_home_new_to_navigation_post, postBundle);
        }

    }

    @Override
    public void onCommunityNameClicked(HomeFeed homeFeed, int position) {

    }


    /**
     * Chooses one of three server actions from the stored reactions for this post. An existing
     * dislike is deleted and then replaced by a like; an existing like is undone; otherwise a like
     * is added. If both are stored, the dislike check wins. The view model changes only in the
     * success callbacks, so a second tap before the first answer arrives still sees the old state.
     */
    @Override
    public void onLikeClicked(HomeFeed homeFeed, int position) {
        Post thisPost = homeFeed.getPost();
        // check if user already liked or disliked
        boolean isLiked = false;
        boolean isAlreadyDisLiked = false;



        String postId = thisPost.getId();
        HashMap<String, HashMap<String, PostReaction>> userReactions = homeNewViewModel.getUserReactions().getValue();
        HashMap<String, PostReaction> postReactions = new HashMap<>();

        if (userReactions != null && userReactions.containsKey(postId)) {
            postReactions = userReactions.get(postId);
        }

        // A key that maps to null counts as no reaction.
        if (postReactions.containsKey("like") && postReactions.get("like") != null) {
            isLiked = true;
        }

        if (postReactions.containsKey("dislike") && postReactions.get("dislike") != null) {
            isAlreadyDisLiked = true;
        }


        Log.e("example/log", "onLikeClicked: " + isLiked + " alreayd disliked " + isAlreadyDisLiked);

        // analytics
        Bundle bundle = new Bundle();
        bundle.putString("postId", thisPost.getId());
        bundle.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());

        // check undo or reaction
        if (isAlreadyDisLiked) {
            deleteDislikeAndAddLike(thisPost);
        } else if (isLiked) {
            AnalyticsUtils.log("home_feed_post_unlike_click", bundle);
            deleteLikeReaction(thisPost);
        } else {
            AnalyticsUtils.log("home_feed_post_like_click", bundle);
            sendLikeReaction(thisPost);
        }
    }


    /**
     * Chains two requests: the like is sent only from the delete's success callback, after the
     * dislike has been removed locally. If the delete fails, nothing changes locally and the error
     * message is shown. No analytics event is logged on this path.
     */
    private void deleteDislikeAndAddLike(Post currentPost) {

        socketConnection.deletePostReaction(currentPost.getId(), "dislike", new SocketResponseHandler(getActivity()) {
            @Override
            public void onSuccess() {
                super.onSuccess();

                homeNewViewModel.deleteUserReaction(currentPost.getId(), "dislike");
                sendLikeReaction(currentPost);

                Log.e("example/log", "Handle undo dis like post success");
            }

            @Override
            public void onFailed() {
                super.onFailed();
                Log.e("example/log", "Handle undo dis like post failed");
                AppUtils.showToast(HomeNewFragment.this.getContext(), getException().getMessage(), false);
            }
        });
    }

    /**
     * Mirror of onLikeClicked with the roles swapped. An existing like is switched to a dislike,
     * an existing dislike is undone, and otherwise a dislike is added. Here the like check wins if
     * both are stored.
     */
    @Override
    public void onDislikeClicked(HomeFeed homeFeed, int position) {
        Post thisPost = homeFeed.getPost();
        // check if user already liked or disliked
        boolean isLiked = false;
        boolean isAlreadyDisLiked = false;

        String postId = thisPost.getId();
        HashMap<String, HashMap<String, PostReaction>> userReactions = homeNewViewModel.getUserReactions().getValue();
        HashMap<String, PostReaction> postReactions = new HashMap<>();

        if (userReactions != null && userReactions.containsKey(postId)) {
            postReactions = userReactions.get(postId);
        }

        if (postReactions.containsKey("like") && postReactions.get("like") != null) {
            isLiked = true;
        }

        if (postReactions.containsKey("dislike") && postReactions.get("dislike") != null) {
            isAlreadyDisLiked = true;
        }

        Log.e("example/log", "onLikeClicked: " + isLiked + " alreayd disliked " + isAlreadyDisLiked);

        // analytics
        Bundle bundle = new Bundle();
        bundle.putString("postId", thisPost.getId());
        bundle.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());

        // check undo or reaction
        if (isLiked) {
            deleteLikeAndAddDislike(thisPost);
        } else if (isAlreadyDisLiked) {
            AnalyticsUtils.log("home_feed_post_unlike_click", bundle);
            deleteDisLikeReaction(thisPost);
        } else {
            AnalyticsUtils.log("home_feed_post_like_click", bundle);
            sendDisLikeReaction(thisPost);
        }
    }

    /**
     * The dislike is sent only after the server confirms that the like was removed and the local
     * map has dropped it; on failure the local like stays.
     */
    private void deleteLikeAndAddDislike(Post currentPost) {

        socketConnection.deletePostReaction(currentPost.getId(), "like", new SocketResponseHandler(getActivity()) {
            @Override
            public void onSuccess() {
                super.onSuccess();


                homeNewViewModel.deleteUserReaction(currentPost.getId(), "like");
                sendDisLikeReaction(currentPost);

                Log.e("example/log", "Handle undo like post success");
            }

            @Override
            public void onFailed() {
                super.onFailed();
                Log.e("example/log", "Handle undo like post failed");
                AppUtils.showToast(HomeNewFragment.this.getContext(), getException().getMessage(), false);
            }
        });
    }

    /**
     * Undo path: removes the like on the server, then from the view model's reaction map, which
     * the reactions observer passes on to the adapter.
     */
    private void deleteLikeReaction(Post currentPost) {

        socketConnection.deletePostReaction(currentPost.getId(), "like", new SocketResponseHandler(getActivity()) {
            @Override
            public void onSuccess() {
                super.onSuccess();

                homeNewViewModel.deleteUserReaction(currentPost.getId(), "like");
                Log.e("example/log", "Handle undo like post success");
            }

            @Override
            public void onFailed() {
                super.onFailed();
                Log.e("example/log", "Handle undo like post failed");
                AppUtils.showToast(HomeNewFragment.this.getContext(), getException().getMessage(), false);
            }
        });
    }

    /**
     * Same as deleteLikeReaction for the dislike type.
     */
    private void deleteDisLikeReaction(Post currentPost) {

        socketConnection.deletePostReaction(currentPost.getId(), "dislike", new SocketResponseHandler(getActivity()) {
            @Override
            public void onSuccess() {
                super.onSuccess();


                homeNewViewModel.deleteUserReaction(currentPost.getId(), "dislike");
                Log.e("example/log", "Handle undo dis like post success");
            }

            @Override
            public void onFailed() {
                super.onFailed();
                Log.e("example/log", "Handle undo dis like post failed");
                AppUtils.showToast(HomeNewFragment.this.getContext(), getException().getMessage(), false);
            }
        });
    }


    /**
     * Stores the reaction object returned by the server under the post id, so the next tap sees
     * it. If the response has no parsable reaction, the local map is left as it was and the error
     * is swallowed.
     */
    private void sendLikeReaction(Post currentPost) {

        socketConnection.addPostReaction(currentPost.getId(), "like", new SocketResponseHandler(getActivity()) {
            @Override
            public void onSuccess() {
                super.onSuccess();

                JSONObject jsonObject = getResponse();
                try {
                    PostReaction postReaction = JSONUtils.parsePostReaction(jsonObject.getJSONObject("reaction"));
                    homeNewViewModel.addUserReaction(currentPost.getId(), postReaction);
                } catch (JSONException jsonException) {

                }

                Log.e("example/log", "Handle like post success");
            }

            @Override
            public void onFailed() {
                super.onFailed();
                Log.e("example/log", "Handle like post failed");
                AppUtils.showToast(HomeNewFragment.this.getContext(), getException().getMessage(), false);
            }
        });
    }

    /**
     * Same as sendLikeReaction with the dislike type; the returned reaction is stored under the
     * post id.
     */
    private void sendDisLikeReaction(Post currentPost) {

        socketConnection.addPostReaction(currentPost.getId(), "dislike", new SocketResponseHandler(getActivity()) {
            @Override
            public void onSuccess() {
                super.onSuccess();



                JSONObject jsonObject = getResponse();
                try {
                    PostReaction postReaction = JSONUtils.parsePostReaction(jsonObject.getJSONObject("reaction"));
                    homeNewViewModel.addUserReaction(currentPost.getId(), postReaction);
                } catch (JSONException jsonException) {

                }
                Log.e("example/log", "Handle dislike post success");
            }

            @Override
            public void onFailed() {
                super.onFailed();
                Log.e("example/log", "Handle dislike post failed");
                AppUtils.showToast(HomeNewFragment.this.getContext(), getException().getMessage(), false);
            }
        });
    }


    /**
     * Same navigation as a post tap, plus the community and an autoFocus flag for the post screen.
     * The NavController is taken from this fragment's own view rather than from the parent
     * fragment, so the view must exist.
     */
    @Override
    public void onCommentClicked(HomeFeed homeFeed, int position) {

        Post thisPost = homeFeed.getPost();

        // analytics
        Bundle bundle = new Bundle();

        bundle.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
        bundle.putString("postId", thisPost.getId());

        AnalyticsUtils.log("home_feed_post_comment_click", bundle);
        // open this post in fragment with auto focus on comment
        String postId = thisPost.getId();
        Bundle postBundle = new Bundle();
        postBundle.putSerializable("community", thisPost.getCommunity());
        postBundle.putSerializable("post", thisPost);
        postBundle.putSerializable("autoFocus", true);
        HashMap<String, HashMap<String, PostReaction>> userReactions = homeNewViewModel.getUserReactions().getValue();
        HashMap<String, PostReaction> postReactions = new HashMap<>();
        if (userReactions != null && userReactions.containsKey(postId)) {
            postReactions = userReactions.get(postId);
        }
        postBundle.putSerializable("userPostReactions", postReactions);

        Navigation.findNavController(getView()).navigate(R.id.action_navigation_home_new_to_navigation_post, postBundle);
    }

    /**
     * Sharing starts with a server request. Its response carries a permalink and a sharer text,
     * which the share sheet later passes back to onAppClicked and to the share-to-post and
     * share-to-chat handlers. The local share count goes up right after the sheet opens, before
     * the user picks an app. A JSON error before that point leaves both the sheet and the count
     * unchanged.
     */
    @Override
    public void onShareClicked(HomeFeed homeFeed, int position) {
        Post post = homeFeed.getPost();

        // analytics
        Bundle bundle = new Bundle();

        bundle.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
        bundle.putString("postId", post.getId());

        AnalyticsUtils.log("home_feed_post_share_click", bundle);
        socketConnection.sharePost(post.getId(), new SocketResponseHandler(getActivity()) {
            @Override
            public void onSuccess() {
                super.onSuccess();

                JSONObject jsonObject = getResponse();
                Log.e("example/log", "onSuccess: " + jsonObject);

                try {
                    Permalink permalink = JSONUtils.parsePermalink(jsonObject.getJSONObject("permalink"));
                    String sharerText = JSONUtils.getStringFromJSON(jsonObject, "sharerText", "");
                    openShareSheet(permalink,  sharerText, post);

                    post.incrementReactionCount("share");
                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                }

            }

            @Override
            public void onFailed() {
                super.onFailed();
                Log.e("example/log", "Handle get_post_permalink failed");
                AppUtils.showToast(HomeNewFragment.this.getContext(), getException().getMessage(), false);
            }
        });
    }

    /**
     * Kept in a field because the share handlers dismiss this sheet once they have launched an
     * intent.
     */
    private void openShareSheet(Permalink permalink, String sharerText, Post post) {
        customShareSheetFragment = new CustomShareSheetFragment(this, permalink, sharerText, post);
        customShareSheetFragment.show(getChildFragmentManager(), customShareSheetFragment.getTag());
    }

    /**
     * Asks for confirmation first. The post that gets deleted is the one held by the row,
     * homeFeed.getPost().
     */
    @Override
    public void onDeleteClicked(HomeFeed homeFeed, Post post) {

        Post post1 = homeFeed.getPost();
        // analytics
        Bundle bundle = new Bundle();

        bundle.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
        bundle.putString("postId", post1.getId());

        AnalyticsUtils.log("home_feed_post_delete_click", bundle);
        new AlertDialog.Builder(getActivity())
                .setTitle("Confirm Post Deletion")
                .setMessage("This post will be permanently inaccessible once it is deleted. Do you really want to proceed?")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                    sendDeletePost(homeFeed, post1);


                })
                .setNegativeButton(android.R.string.no, null).show();

    }

    /**
     * Separate analytics events record the click and the confirmation. The row leaves the feed
     * only after the server confirms, by passing the HomeFeed object to the view model's
     * deletePost.
     */
    private void sendDeletePost(HomeFeed homeFeed, Post post) {
        // analytics
        Bundle bundle = new Bundle();

        bundle.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
        bundle.putString("postId", post.getId());

        AnalyticsUtils.log("home_feed_post_delete_confirm", bundle);
        socketConnection.deletePost(post.getId(), new SocketResponseHandler(getActivity()) {
            @Override
            public void onSuccess() {
                super.onSuccess();
                homeNewViewModel.deletePost(homeFeed);
                Log.e("example/log", "Handle delete post success");
                AppUtils.showToast(HomeNewFragment.this.getContext(), "Post deleted successfully", false);
            }

            @Override
            public void onFailed() {
                super.onFailed();
                Log.e("example/log", "Handle delete post failed");
                AppUtils.showToast(HomeNewFragment.this.getContext(), getException().getMessage(), false);
            }
        });
    }

    /**
     * Report flow: a confirmation dialog, then the request, then a success dialog. Nothing is
     * removed from the feed.
     */
    @Override
    public void onReportClicked(Post post) {
        // analytics
        Bundle bundle = new Bundle();

        bundle.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
        bundle.putString("postId", post.getId());

        AnalyticsUtils.log("home_feed_post_report_click", bundle);
        Log.e("example/log", "Handle click on report button post, ID: " + post.getId());
        new AlertDialog.Builder(getActivity())
                .setTitle("Report Post")
                .setMessage("This post will be reported to the administrators for review.\n\nThe post will still be visible to you and other members until it is reviewed.\n\nDo you really want to proceed?")
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                    sendReportPost(post);

                })
                .setNegativeButton(android.R.string.no, null).show();
    }

    private void sendReportPost(Post p) {


        // analytics
        Bundle bundle = new Bundle();

        bundle.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
        bundle.putString("postId", p.getId());

        AnalyticsUtils.log("home_feed_post_report_confirm", bundle);
        socketConnection.reportPost(p.getId(), new SocketResponseHandler(getActivity()) {
            @Override
            public void onSuccess() {
                super.onSuccess();
                Log.e("example/log", "Handle report post success");
                // Built with HomeNewFragment.this.getActivity(), because inside the handler the
                // unqualified getActivity would belong to the SocketResponseHandler scope.
                new AlertDialog.Builder(HomeNewFragment.this.getActivity())
                        .setTitle("Success")
                        .setMessage("We have forwarded your report to the administrators for review.")
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setNegativeButton(android.R.string.ok, null).show();
            }

            @Override
            public void onFailed() {
                super.onFailed();
                Log.e("example/log", "Handle report post failed");
                AppUtils.showToast(HomeNewFragment.this.getContext(), getException().getMessage(), false);
            }
        });


    }

    /**
     * Opens another user's profile with the author object. Tapping your own avatar logs the event
     * but does not navigate; the two are compared by user id.
     */
    @Override
    public void onProfileClicked(HomeFeed homeFeed, int position) {
        Post post = homeFeed.getPost();

        // analytics
        Bundle bundle = new Bundle();

        bundle.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
        bundle.putString("postId", post.getId());

        AnalyticsUtils.log("home_feed_post_user_avatar_click", bundle);

        Bundle profileBundle = new Bundle();
        profileBundle.putSerializable("user", post.getUser());

        if (!post.getUser().getId().equals(((MyApplication) getActivity().getApplication()).getUser_2().getId())) {
            Navigation.findNavController(getView()).navigate(R.id.action_navigation_home_new_to_profileFragment, profileBundle);
        }

    }

    /**
     * The analytics event is skipped when the fragment is detached, but navigation to search
     * depends only on the parent fragment.
     */
    @Override
    public void onHeaderClicked() {
        if (getActivity() != null) {
            Bundle bundle = new Bundle();

            bundle.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
            AnalyticsUtils.log("home_feed_learn_today_container_click", bundle);
        }

        if (getParentFragment() != null) {
            NavHostFragment.findNavController(getParentFragment())
                    .navigate(R.id.action_navigation_home_new_to_navigation_search);
        }
    }

    /**
     * Below Android 10, writing to shared storage needs WRITE_EXTERNAL_STORAGE. If it is missing, a
     * rationale dialog is shown or the permission is requested with code 101. After a grant the
     * user has to tap again; the download is not resumed.
     */
    @Override
    public void onDocumentClicked(HomeFeed homeFeed, int position) {
        Post post = homeFeed.getPost();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            Log.d("example/log", "checkStoragePermission: we have required permissions");

            // File name and link come from the post's media object; AppUtils.downloadFile does the
            // download itself.
            MediaObject mediaObject = post.getMediaObject();
            String mediaLink = mediaObject.getMediaLink();
            String fileName = mediaObject.getOriginalFileName();

            AppUtils.showToast(getContext(), "Download started...", false);
            AppUtils.downloadFile(getContext(), fileName, mediaLink);


        } else {

            // On the rationale path the user is sent to this app's settings page instead of being
            // asked again.
            if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationaleDialog();
            } else {
                // The answer arrives in onRequestPermissionsResult with the same request code.
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Constants.STORAGE_PERMISSION_REQUEST_CODE);
            }


        }

    }


    @Override
    public void onMediaImageClicked(HomeFeed homeFeed, int position) {
        // Posts without media do nothing. Otherwise the image URL is built from the media id and
        // shown full screen by showPopup.
        Post post1 = homeFeed.getPost();
        MediaObject mediaObject = post1.getMediaObject();
        if (mediaObject != null) {
            String imageURL = mediaObject.getMediaLink(mediaObject.getId());
            showPopup(getActivity(), imageURL);
        }
    }

    /**
     * Acts only on media of type link. AppUtils.getIdFromYTLink receives the URL built from the
     * link; when its result contains the text error, the raw link is opened with ACTION_VIEW.
     * Otherwise this handler does nothing.
     */
    @Override
    public void onPostLinkClicked(HomeFeed homeFeed, int position) {
        Post post1 = homeFeed.getPost();

        MediaObject mediaObject = post1.getMediaObject();
        if (mediaObject != null) {

            if (mediaObject.getMediaType().equals("link")) {
                String mediaLink = mediaObject.getLink();
                String result = mediaObject.getMediaLink(mediaObject.getLink());
                String id = AppUtils.getIdFromYTLink(result);
                if (id.contains("error")) {// not a yt link
                    Log.d("example/log", "onClick: " + mediaLink);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(mediaLink));
                    getActivity().startActivity(intent);
                }

            }
        }
    }

    /**
     * Yes opens the system app-details settings for this package, where storage access can be
     * granted by hand; Cancel only dismisses the dialog.
     */
    private void showPermissionRationaleDialog() {
        AlertDialog.Builder b = new AlertDialog.Builder(getContext())
                .setTitle("Permission Required")
                .setMessage("Give permission to access media");

        b.setPositiveButton("Yes", (dialog1, which) -> {
            Log.d("example/log", "showPermissionRationaleDialog: YES Click");
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
            intent.setData(uri);
            startActivity(intent);

        });
        b.setNegativeButton("Cancel", (dialog12, which) -> dialog12.dismiss());


        b.show();
    }

    /**
     * Only the storage request code is handled. An empty grantResults, which Android delivers when
     * the request is interrupted, is treated as a denial and logged. A grant only prompts a second
     * tap.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == Constants.STORAGE_PERMISSION_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                AppUtils.showToast(getContext(), "Click again to download", false);
            } else {
                // analytics
                Bundle bundle = new Bundle();

                bundle.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
                AnalyticsUtils.log("home_feed_download_storage_permission_denied", bundle);
            }
        }
    }

    /**
     * Opens the post options sheet for the row, with the signed-in user and this fragment passed
     * in and the other arguments null.
     */
    @Override
    public void onOptionsClicked(HomeFeed homeFeed, int position) {
        Post post = homeFeed.getPost();
        // analytics
        Bundle bundle = new Bundle();

        bundle.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
        bundle.putString("postId", post.getId());

        AnalyticsUtils.log("home_feed_post_options_click", bundle);
        Log.e("example/log", "Handle click on options button post, ID: " + post.getId());

        PostOptionBottomSheet postOptionBottomSheet = new PostOptionBottomSheet(null, homeFeed, null, ((MyApplication) getActivity().getApplication()).getUser_2(), this, null);

        postOptionBottomSheet.show(getChildFragmentManager(), postOptionBottomSheet.getTag());
    }

    // copy post text to clipboard
    @Override
    public void onCopyTextClicked(Post post) {
        // analytics
        Bundle bundle = new Bundle();

        bundle.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
        bundle.putString("postId", post.getId());

        AnalyticsUtils.log("home_feed_post_copy_text_click", bundle);
        AppUtils.saveToClipboard(getContext(), "Post Text" ,post.getPostText());
        AppUtils.showToast(getContext(), "Copied", false);
    }

    /**
     * Opens the tag screen for the tapped tag, only when the fragment has a parent fragment to
     * navigate from.
     */
    @Override
    public void onTagClicked(HomeFeed homeFeed, Tag tag, int position) {
        if (getParentFragment() != null) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("tag", tag);
            NavHostFragment.findNavController(getParentFragment())
                    .navigate(R.id.action_navigation_home_new_to_tagFragment, bundle);
        }
    }

    /**
     * Follows a single tag by wrapping its id in a one-element list. Both callbacks only run the
     * base handler, so the feed is not reloaded and nothing local changes.
     */
    @Override
    public void onChipClicked(Tag tag) {
        List<String> tagIds = new ArrayList<>();
        tagIds.add(tag.getId());
        socketConnection.followTags(tagIds, new SocketResponseHandler(getActivity()) {
            @Override
            public void onSuccess() {
                super.onSuccess();
            }

            @Override
            public void onFailed() {
                super.onFailed();

            }
        });
    }

    @Override
    public void onPostTagClicked(HomeFeed homeFeed, int position) {

    }

    @Override
    public void onDeleteClicked(TagItem tagItem, Post post) {

    }

    @Override
    public void onEditClicked(HomeFeed homeFeed, int position) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // The saved scroll position is reapplied only if one was captured.
        if (state != null) {
            // state is never cleared after use, so every resume jumps back to the last saved
            // position.
            linearLayoutManager.onRestoreInstanceState(state);
        }

    }

    /**
     * Releases the shared media player when this instance is destroyed. With the instance
     * retained, that happens on final removal, not on rotation.
     */
    @Override
    public void onDestroy() {

        super.onDestroy();
        MediaPlayerUtils.releaseMediaPlayer();
    }

    /**
     * Latest audio-status map from the view model, keyed by post id. The observer in onCreateView
     * assigns it, and it is null before that observer first fires.
     */
    public HashMap<String, AudioStatus> audioStatusList;

    /**
     * When playback ends, the cached statuses are cleared and setAudioStatus is given the whole
     * homeFeedList rather than a single page. The saved scroll position is then reapplied.
     */
    @Override
    public void onAudioComplete() {
        audioStatusList.clear();
        // put this audiolist in viewmodel
        homeNewViewModel.setAudioStatus(homeFeedList);



        if (state != null) {
            linearLayoutManager.onRestoreInstanceState(state);
        }

    }

    /**
     * Finds the first post whose status is PLAYING and moves that row's seek bar to
     * currentDuration. The status is looked up by the post id at list index i of homeFeedList, so
     * the order of homeFeedList has to match the adapter's order. The town and tag cards have no
     * status and are skipped.
     */
    @Override
    public void onAudioUpdate(int currentDuration) {

        int maxLength = 0;
        int playingAudioPos = -1;
        int i = 0;
        // Walks the rows in order and stops at the first PLAYING status. A row with no post, such
        // as a community or tag card, is skipped. Each post row is expected to have an entry in
        // audioStatusList.
        for (; i < homeFeedList.size(); i++) {
            int pos = i;
            if (homeFeedList.get(pos).getPost() == null) continue;
            AudioStatus audioStatus = audioStatusList.get(homeFeedList.get(pos).getPost().getId());
            if (audioStatus.getAudioState() == AudioStatus.AUDIO_STATE.PLAYING.ordinal()) {
                maxLength = audioStatus.getTotalDuration();
                playingAudioPos = i + 1; // adapter position of the playing item
                break;
            }
        }




        // Example: the third post sits at list index 2 and plays with a total of 60000, so the
        // adapter position is 3. If that row is on screen, its seek bar gets max 60000, a key step
        // of 1000 and progress currentDuration. An off-screen row has no view holder, fails the
        // instanceof test and only logs.
        if (playingAudioPos != -1) {
            if(recyclerView.findViewHolderForAdapterPosition(playingAudioPos) instanceof HomeNewFeedAdapter.AudioFeedViewHolder) {
                HomeNewFeedAdapter.AudioFeedViewHolder viewHolder = (HomeNewFeedAdapter.AudioFeedViewHolder) recyclerView.findViewHolderForAdapterPosition(playingAudioPos);
                if (viewHolder != null) {
                    viewHolder.mAudioSeek.setMax(maxLength);
                    viewHolder.mAudioSeek.setKeyProgressIncrement(1000);
                    viewHolder.mAudioSeek.setProgress(currentDuration);
                }


            }
            else {
                Log.d("example/log", "onAudioUpdate: no adapter found");
            }

        }


    }

    /**
     * Shows the image full screen in a focusable PopupWindow. The preview layout is inflated into
     * the activity's image_preview container, Glide loads the URL into a zoomable PhotoView, and
     * the close button dismisses the window.
     */
    private void showPopup(Activity context, String url) {

        LinearLayout layout = context.findViewById(R.id.image_preview);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View layout_inf = inflater.inflate(R.layout.popup_image_preview_custom_layout, layout);

        PhotoView photoView = layout_inf.findViewById(R.id.item_image_preview_view);
        Glide.with(getContext()).load(url).into(photoView);


        DisplayMetrics metrics = new DisplayMetrics();

        context.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int height = WindowManager.LayoutParams.MATCH_PARENT;

        int width = WindowManager.LayoutParams.MATCH_PARENT;

        PopupWindow window = new PopupWindow(layout_inf, width, height, true);

        window.setBackgroundDrawable(new BitmapDrawable());

        window.showAtLocation(layout_inf, Gravity.CENTER, 0, 0);

        ImageButton imbclose = (ImageButton) layout_inf.findViewById(R.id.item_image_preview_close_btn);

        imbclose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                window.dismiss();
            }
        });

    }


    /**
     * Called by the share sheet with the chosen app. A post counts as media only when its media
     * type is photo or video. Each named case then picks its media or text handler, and any
     * unlisted name uses the same generic chooser handlers as More.
     */
    @Override
    public void onAppClicked(String appPackageName, String appName, Permalink permalink, String sharerText, Post thisPost) {

        boolean isMediaPost = false;
        if (thisPost.getMediaObject() != null) {
            if (thisPost.getMediaObject().getMediaType().equals("photo") || thisPost.getMediaObject().getMediaType().equals("video")) {
                isMediaPost = true;
            }
        }
        switch (appName) {
            case "WhatsApp":
                if (isMediaPost) {
                    HandleWhatsappMediaPost(appPackageName, thisPost,sharerText);
                } else {
                    HandleWhatsappTextPost(appPackageName, thisPost, sharerText);
                }
                break;
            case "Telegram":
                if (isMediaPost) {
                    HandleTgMediaPost(appPackageName, thisPost, sharerText);
                } else {
                    HandleTgTextPost(appPackageName, thisPost, permalink, sharerText);
                }
                break;
            case "Twitter":

                    if (isMediaPost) {
                        handleTwitterMediaPost(appPackageName,thisPost, sharerText);
                    } else {
                        handleTwitterTxtPost(appPackageName, thisPost, sharerText);
                    }

                break;
            case "Instagram":

                   if (isMediaPost) {
                       handleInstaMediaPost(appPackageName, thisPost, sharerText);
                   } else {
                       handleInstaTextPost(appPackageName, thisPost, sharerText);
                   }

                break;
            case "LinkedIn":
                    if (isMediaPost) {
                        handleLinkedInMediaPost(appPackageName, thisPost, sharerText);
                    } else {
                        handleLinkedInTxtPost(appPackageName, thisPost, permalink, sharerText);
                    }
                break;
            case "Facebook":

                   if (isMediaPost) {
                       handleFbMediaPost(appPackageName, thisPost, sharerText);
                   } else {
                       handleFbTxtPost(appPackageName, thisPost, permalink, sharerText);
                   }
                break;
            case "Pinterest":
                // For handlePinterestPost, a post with media is pinned only when it is a photo;
                // other media get a toast. A post without media is pinned with the generated share
                // image.
                if (thisPost.getMediaObject() != null) {
                    if (thisPost.getMediaObject().getMediaType().equals("photo")) {
                        handlePinterestPost(thisPost, permalink, sharerText);
                    } else {
                        AppUtils.showToast(getContext(), "Only image can be shared", false);
                    }

                } else {
                    handlePinterestPost(thisPost, permalink, sharerText);
                }
                break;
            case "More":
                if (isMediaPost) {
                    handleMoreMediaPost(thisPost, sharerText);
                } else {
                    handleMoreTxtPost(thisPost, sharerText);
                }
                break;
            default:
                    if (isMediaPost) {
                        handleMoreMediaPost(thisPost, sharerText);
                    } else {
                        handleMoreTxtPost(thisPost, sharerText);
                    }
                break;
        }
    }

    /**
     * Text share: the post text, a blank line, then the sharer text, sent with ACTION_SEND to the
     * chosen package. If startActivity throws, for example because that package is not installed,
     * a long toast is shown and the same text goes to a system chooser.
     */
    private void HandleWhatsappTextPost(String appPackageName, Post thisPost, String sharerText) {
        Intent append = new Intent();
        Intent send = new Intent();
        // The chooser is created around append while append is still empty; the fallback branch
        // fills append just before it starts the chooser.
        Intent sendToFlinkChats = Intent.createChooser(append, null);
        String postShareText = thisPost.getPostText() + "\n\n" + sharerText;
        try {

            send.setAction(Intent.ACTION_SEND);
            send.putExtra(Intent.EXTRA_TEXT, postShareText);
            send.setType("text/plain");
            send.setPackage(appPackageName); // get package name from appslist
            startActivity(send);
            customShareSheetFragment.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(getContext(), "You don't have WhatsApp app. Share via other apps", true);

            append.setAction(Intent.ACTION_SEND);
            append.putExtra(Intent.EXTRA_TEXT, postShareText);
            append.setType("text/plain");

            startActivity(sendToFlinkChats);
            customShareSheetFragment.dismiss();

        }
    }

    /**
     * Photos are fetched as a bitmap with Glide, written to a local Uri by
     * AppUtils.getLocalBitmapUri on a worker thread, and sent with read permission for the
     * receiving app. Videos go through DownloadTask with the same package and text, and the share
     * sheet is dismissed at once while the download runs.
     */
    private void HandleWhatsappMediaPost(String appPackageName, Post thisPost, String sharerText) {
        Intent append = new Intent();
        Intent send = new Intent();
        Intent sendToFlinkChats = Intent.createChooser(append, null);
        String postShareText = thisPost.getPostText() + "\n\n" + sharerText;
        if (thisPost.getMediaObject().getMediaType().equals("photo")) {
            mImageDownloadProgress.setIndeterminate(true);
            mImageDownloadProgress.show();
                String imageUrl = AppUtils.getFileUri(thisPost.getMediaObject().getId());
                Glide.with(this)
                        .asBitmap()
                        .load(imageUrl)
                        .into(new CustomTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                // Glide delivers the bitmap on the main thread, so the file write
                                // runs on a new thread. Toasts from that thread are posted back
                                // with runOnUiThread.
                                Thread thread = new Thread() {
                                    @Override
                                    public void run() {
                                        super.run();
                                        Uri imageUri = AppUtils.getLocalBitmapUri(resource,getContext());
                                        mImageDownloadProgress.dismiss();
                                        try {

                                            send.setAction(Intent.ACTION_SEND);
                                            // FLAG_GRANT_READ_URI_PERMISSION lets the receiving
                                            // app open the image Uri.
                                            send.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                            send.setType("image/*");
                                            send.putExtra(Intent.EXTRA_TEXT, postShareText);
                                            send.putExtra(Intent.EXTRA_STREAM, imageUri);
                                            send.setPackage(appPackageName); // get package name from appslist
                                            startActivity(send);
                                            customShareSheetFragment.dismiss();

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            // On failure the toast is posted to the UI thread,
                                            // while the chooser with the same image and text is
                                            // started from the worker thread.
                                            getActivity().runOnUiThread(() -> AppUtils.showToast(getContext(), "You don't have WhatsApp app. Share via other apps", true));
                                            append.setAction(Intent.ACTION_SEND);
                                            append.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                            append.setType("image/*");
                                            append.putExtra(Intent.EXTRA_TEXT, postShareText);
                                            append.putExtra(Intent.EXTRA_STREAM, imageUri);

                                            startActivity(sendToFlinkChats);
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
        } else if (thisPost.getMediaObject().getMediaType().equals("video")){
            // DownloadTask downloads the file, then sends it to the same package with the combined
            // text.
            String postVideoUrl = thisPost.getMediaObject().getMediaLink();

            downloadTask = new DownloadTask(appPackageName, postShareText);
            downloadTask.execute(postVideoUrl);

            customShareSheetFragment.dismiss();
        } else {
            AppUtils.showToast(getContext(), "Invalid file type. Share text, image or video posts", true);
            if (!thisPost.getPostText().isEmpty()) {
                append.setAction(Intent.ACTION_SEND);
                append.setType("text/plain");
                append.putExtra(Intent.EXTRA_TEXT, postShareText);
                startActivity(sendToFlinkChats);
            }
        }
    }

    /**
     * Text share to the chosen package. If no activity takes it, the fallback opens a web share
     * URL in the browser, with the permalink short code and the URL-encoded text filled into its
     * two placeholders. If the fallback also fails, only a generic toast appears.
     */
    private void HandleTgTextPost(String appPackageName, Post thisPost, Permalink permalink, String sharerText) {
        Intent send = new Intent();
        String postShareText = thisPost.getPostText() + "\n\n" + sharerText;
        try {

            send.setAction(Intent.ACTION_SEND);
            send.putExtra(Intent.EXTRA_TEXT, postShareText);
            send.setType("text/plain");
            send.setPackage(appPackageName); // get package name from appslist
            startActivity(send);
            customShareSheetFragment.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
            try {

                String postTxt = URLEncoder.encode(postShareText,"UTF-8");
                String telegramUrl = "https://telegram.me/share/url?url=<url>&text=<postTxt>";
                // replaceAll reads its second argument as a replacement pattern in which $ and
                // backslash are special. URLEncoder output has neither, because it percent-encodes
                // both.
                telegramUrl = telegramUrl.replaceAll("<url>",permalink.getShortCode());

                telegramUrl = telegramUrl.replaceAll("<postTxt>", postTxt);

                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(telegramUrl));

                startActivity(browserIntent);
                customShareSheetFragment.dismiss();

            } catch (Exception ex) {

                ex.printStackTrace();
                AppUtils.showToast(getContext(), "Something went wrong", false);
            }

        }
    }

    /**
     * Same photo and video flow as HandleWhatsappMediaPost, with its own chooser and not-installed
     * toast.
     */
    private void HandleTgMediaPost(String appPackageName, Post thisPost, String sharerText) {
        Intent append = new Intent();
        Intent send = new Intent();
        Intent sendToTelegramChats = Intent.createChooser(append, null);
        String postShareText = thisPost.getPostText() + "\n\n" + sharerText;
        if (thisPost.getMediaObject().getMediaType().equals("photo")) {
            mImageDownloadProgress.setIndeterminate(true);
            mImageDownloadProgress.show();
            String imageUrl = AppUtils.getFileUri(thisPost.getMediaObject().getId());
            Glide.with(this)
                    .asBitmap()
                    .load(imageUrl)
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            Thread thread = new Thread() {
                                @Override
                                public void run() {
                                    super.run();
                                    Uri imageUri = AppUtils.getLocalBitmapUri(resource,getContext());
                                    mImageDownloadProgress.dismiss();
                                    try {

                                        send.setAction(Intent.ACTION_SEND);
                                        send.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        send.setType("image/*");
                                        send.putExtra(Intent.EXTRA_TEXT, postShareText);
                                        send.putExtra(Intent.EXTRA_STREAM, imageUri);
                                        send.setPackage(appPackageName); // get package name from appslist
                                        startActivity(send);
                                        customShareSheetFragment.dismiss();

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        getActivity().runOnUiThread(() -> AppUtils.showToast(getContext(), "You don't have Telegram app. Share via other apps", true));
                                        append.setAction(Intent.ACTION_SEND);
                                        append.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        append.setType("image/*");
                                        append.putExtra(Intent.EXTRA_TEXT, postShareText);
                                        append.putExtra(Intent.EXTRA_STREAM, imageUri);

                                        startActivity(sendToTelegramChats);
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
        } else if (thisPost.getMediaObject().getMediaType().equals("video")){
            String postVideoUrl = thisPost.getMediaObject().getMediaLink();

            downloadTask = new DownloadTask(appPackageName, postShareText);
            downloadTask.execute(postVideoUrl);
            customShareSheetFragment.dismiss();
        } else {
            AppUtils.showToast(getContext(), "Invalid file type. Share text, image or video posts", true);
            if (!thisPost.getPostText().isEmpty()) {
                append.setAction(Intent.ACTION_SEND);
                append.setType("text/plain");
                append.putExtra(Intent.EXTRA_TEXT, postShareText);
                startActivity(sendToTelegramChats);
            }
        }
    }

    /**
     * Trims the post so that the text, an ellipsis and the sharer text fit a limit read from
     * Firebase Remote Config under twitterTxtLimitNew. With a limit of 100 and a 20-character
     * sharer text the cutoff is 100 - 20 - 3 = 77, so a 150-character post keeps its first 77
     * characters plus ..., then a blank line and the sharer text. Because the test is >=, a post
     * of exactly 77 characters also gets the ellipsis, while a 76-character post is sent
     * unchanged.
     */
    private void handleTwitterTxtPost(String appPackageName, Post thisPost, String sharerText) {
        Intent send = new Intent();
        String postShareText;
        String finalShareText;
        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // The remote value goes through Integer.parseInt, so it must hold a plain integer string.
        if (thisPost.getPostText().length() >= (Integer.parseInt(firebaseRemoteConfig.getString("twitterTxtLimitNew")) - sharerText.length() - 3)) {
            postShareText = thisPost.getPostText().substring(0,Integer.parseInt(firebaseRemoteConfig.getString("twitterTxtLimitNew")) - sharerText.length() - 3) + "..."  ;
            finalShareText = postShareText + "\n\n" + sharerText;


        } else {
            postShareText = thisPost.getPostText();
            finalShareText = postShareText + "\n\n" + sharerText;
        }

        try {

            send.setAction(Intent.ACTION_SEND);
            send.putExtra(Intent.EXTRA_TEXT, finalShareText);
            send.setType("text/plain");
            send.setPackage(appPackageName); // get package name from appslist
            startActivity(send);
            customShareSheetFragment.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
            // Fallback when no app handles the intent: the whole trimmed text, URL-encoded, is put
            // into a web intent URL and opened in the browser. Errors at this point are only
            // printed.
            try {
                String postTxt = URLEncoder.encode(finalShareText,"UTF-8");
                String telegramUrl = "https://twitter.com/intent/tweet?url=" + postTxt;


                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(telegramUrl));
                startActivity(browserIntent);
                customShareSheetFragment.dismiss();

            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
    }

    /**
     * Media variant with the same trimming rule. The targeted send and the video download use the
     * trimmed finalShareText, while the chooser fallback and the invalid-type path use the
     * untrimmed postShareText.
     */
    private void handleTwitterMediaPost(String appPackageName,Post thisPost, String sharerText) {
        Intent append = new Intent();
        Intent send = new Intent();
        Intent sendToTwitterChats = Intent.createChooser(append, null);
        String postShareText = thisPost.getPostText() + "\n\n" + sharerText;
        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        String finalShareText;
        if (thisPost.getPostText().length() >= (Integer.parseInt(firebaseRemoteConfig.getString("twitterTxtLimitNew")) - sharerText.length() - 3)) {
            String postText = thisPost.getPostText().substring(0,Integer.parseInt(firebaseRemoteConfig.getString("twitterTxtLimitNew")) - sharerText.length() - 3) + "..."  ;
            finalShareText = postText + "\n\n" + sharerText;


        } else {

            finalShareText = postShareText;
        }
        if (thisPost.getMediaObject().getMediaType().equals("photo")) {
            mImageDownloadProgress.setIndeterminate(true);
            mImageDownloadProgress.show();
            String imageUrl = AppUtils.getFileUri(thisPost.getMediaObject().getId());
            Glide.with(this)
                    .asBitmap()
                    .load(imageUrl)
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            Thread thread = new Thread() {
                                @Override
                                public void run() {
                                    super.run();
                                    Uri imageUri = AppUtils.getLocalBitmapUri(resource,getContext());
                                    mImageDownloadProgress.dismiss();
                                    try {

                                        send.setAction(Intent.ACTION_SEND);
                                        send.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        send.setType("image/*");
                                        send.putExtra(Intent.EXTRA_TEXT, finalShareText);
                                        send.putExtra(Intent.EXTRA_STREAM, imageUri);
                                        send.setPackage(appPackageName); // get package name from appslist
                                        startActivity(send);
                                        customShareSheetFragment.dismiss();

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        getActivity().runOnUiThread(() -> AppUtils.showToast(getContext(), "You don't have Twitter app. Share via other apps", true));
                                        append.setAction(Intent.ACTION_SEND);
                                        append.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        append.setType("image/*");
                                        append.putExtra(Intent.EXTRA_TEXT, postShareText);
                                        append.putExtra(Intent.EXTRA_STREAM, imageUri);

                                        startActivity(sendToTwitterChats);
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
        } else if (thisPost.getMediaObject().getMediaType().equals("video")){
            String postVideoUrl = thisPost.getMediaObject().getMediaLink();

            downloadTask = new DownloadTask(appPackageName, finalShareText);
            downloadTask.execute(postVideoUrl);

            customShareSheetFragment.dismiss();
        } else {
            AppUtils.showToast(getContext(), "Invalid file type. Share text, image or video posts", true);
            if (!thisPost.getPostText().isEmpty()) {
                append.setAction(Intent.ACTION_SEND);
                append.setType("text/plain");
                append.putExtra(Intent.EXTRA_TEXT, postShareText);
                startActivity(sendToTwitterChats);
            }
        }
    }

    /**
     * Same trimming rule as the other text handler, using the linkedInTxtLimitNew key. The web
     * fallback carries only the permalink link, so the trimmed text is first copied to the
     * clipboard and a long toast says so.
     */
    private void handleLinkedInTxtPost(String appPackageName, Post thisPost,Permalink permalink, String sharerText) {
        Intent send = new Intent();
        String postShareText;
        String finalShareText;
        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        if (thisPost.getPostText().length() >= (Integer.parseInt(firebaseRemoteConfig.getString("linkedInTxtLimitNew")) - sharerText.length() - 3)) {
            postShareText = thisPost.getPostText().substring(0,Integer.parseInt(firebaseRemoteConfig.getString("linkedInTxtLimitNew")) - sharerText.length() - 3) + "..."  ;
            finalShareText = postShareText + "\n\n" + sharerText;


        } else {
            postShareText = thisPost.getPostText();
            finalShareText = postShareText + "\n\n" + sharerText;
        }

        try {

            send.setAction(Intent.ACTION_SEND);
            send.putExtra(Intent.EXTRA_TEXT, finalShareText);
            send.setType("text/plain");
            send.setPackage(appPackageName); // get package name from appslist
            startActivity(send);
            customShareSheetFragment.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                // The clipboard copy comes before the browser opens, so the text is ready to paste
                // into the page.
                AppUtils.saveToClipboard(getContext(), "Post text", finalShareText);
                AppUtils.showToast(getContext(), "Post copied to clipboard", true);

                String telegramUrl = "https://www.linkedin.com/sharing/share-offsite/?url=" + permalink.getLink();
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(telegramUrl));
                startActivity(browserIntent);
                customShareSheetFragment.dismiss();

            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
    }

    /**
     * Trims as in handleLinkedInTxtPost. For photos, the trimmed text is copied to the clipboard
     * on the UI thread before the targeted send; for videos it is copied right after the download
     * task starts. The fallback chooser gets the untrimmed text.
     */
    private void handleLinkedInMediaPost(String appPackageName, Post thisPost, String sharerText) {
        Intent append = new Intent();
        Intent send = new Intent();
        Intent sendToLinkedInChats = Intent.createChooser(append, null);
        String postShareText = thisPost.getPostText() + "\n\n" + sharerText;
        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        String finalShareText;
        if (thisPost.getPostText().length() >= (Integer.parseInt(firebaseRemoteConfig.getString("linkedInTxtLimitNew")) - sharerText.length() - 3)) {
            String postText = thisPost.getPostText().substring(0,Integer.parseInt(firebaseRemoteConfig.getString("linkedInTxtLimitNew")) - sharerText.length() - 3) + "..."  ;
            finalShareText = postText + "\n\n" + sharerText;


        } else {

            finalShareText = postShareText;
        }

        if (thisPost.getMediaObject().getMediaType().equals("photo")) {
            mImageDownloadProgress.setIndeterminate(true);
            mImageDownloadProgress.show();
            String imageUrl = AppUtils.getFileUri(thisPost.getMediaObject().getId());
            Glide.with(this)
                    .asBitmap()
                    .load(imageUrl)
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            Thread thread = new Thread() {
                                @Override
                                public void run() {
                                    super.run();
                                    Uri imageUri = AppUtils.getLocalBitmapUri(resource,getContext());
                                    mImageDownloadProgress.dismiss();
                                    try {
                                        getActivity().runOnUiThread(() -> {
                                            AppUtils.saveToClipboard(getContext(), "Post text", finalShareText);
                                            AppUtils.showToast(getContext(), "Post copied to clipboard", true);
                                        });

                                        send.setAction(Intent.ACTION_SEND);
                                        send.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        send.setType("image/*");
                                        send.putExtra(Intent.EXTRA_TEXT, finalShareText);
                                        send.putExtra(Intent.EXTRA_STREAM, imageUri);
                                        send.setPackage(appPackageName); // get package name from appslist
                                        startActivity(send);
                                        customShareSheetFragment.dismiss();

                                    } catch (Exception e) {
                                        getActivity().runOnUiThread(() -> AppUtils.showToast(getContext(), "You don't have Linkedin app. Share via other apps", true));
                                        e.printStackTrace();

                                        append.setAction(Intent.ACTION_SEND);
                                        append.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        append.setType("image/*");
                                        append.putExtra(Intent.EXTRA_TEXT, postShareText);
                                        append.putExtra(Intent.EXTRA_STREAM, imageUri);

                                        startActivity(sendToLinkedInChats);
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
        } else if (thisPost.getMediaObject().getMediaType().equals("video")){
            String postVideoUrl = thisPost.getMediaObject().getMediaLink();

            downloadTask = new DownloadTask(appPackageName, finalShareText);
            downloadTask.execute(postVideoUrl);
            AppUtils.saveToClipboard(getContext(), "Post text", finalShareText);
            AppUtils.showToast(getContext(), "Post copied to clipboard", true);
            customShareSheetFragment.dismiss();
        } else {
            AppUtils.showToast(getContext(), "Invalid file type. Share text, image or video posts", true);
            if (!thisPost.getPostText().isEmpty()) {
                append.setAction(Intent.ACTION_SEND);
                append.setType("text/plain");
                append.putExtra(Intent.EXTRA_TEXT, postShareText);
                startActivity(sendToLinkedInChats);
            }
        }
    }

    /**
     * The targeted intent carries only the sharer text; the post text is copied to the clipboard
     * beforehand so the user can paste it. If the app is not there, a web share dialog URL is
     * opened, with the permalink link, the URL-encoded post text and the post id filled into its
     * placeholders.
     */
    private void handleFbTxtPost(String appPackageName, Post thisPost,Permalink permalink, String sharerText) {
        Intent send = new Intent();

        try {
            AppUtils.saveToClipboard(getContext(), "Post text", thisPost.getPostText());
            AppUtils.showToast(getContext(), "Post copied to clipboard", true);
            send.setAction(Intent.ACTION_SEND);
            send.putExtra(Intent.EXTRA_TEXT, sharerText);
            send.setType("text/plain");
            send.setPackage(appPackageName); // get package name from appslist
            startActivity(send);
            customShareSheetFragment.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                String fbUrl = "https://www.facebook.com/dialog/share?href=<url>&app_id=YOUR_FACEBOOK_APP_ID&quote=<postTxt>&redirect_uri=https://app.example/posts/<postId>" ;
               fbUrl = fbUrl.replaceAll("<url>", permalink.getLink());
               fbUrl = fbUrl.replaceAll("<postTxt>", URLEncoder.encode(thisPost.getPostText(), "UTF-8"));
               fbUrl = fbUrl.replaceAll("<postId>", thisPost.getId());
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(fbUrl));
                startActivity(browserIntent);
                customShareSheetFragment.dismiss();

            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
    }

    /**
     * Photos and videos are sent with only the sharer text as EXTRA_TEXT, while the full text goes
     * to the clipboard. The chooser fallback sends the full text instead. The video DownloadTask
     * likewise receives only the sharer text.
     */
    private void handleFbMediaPost(String appPackageName, Post thisPost, String sharerText) {
        Intent append = new Intent();
        Intent send = new Intent();
        Intent sendToFacebookChats = Intent.createChooser(append, null);
        String postShareText = thisPost.getPostText() + "\n\n" + sharerText;

        if (thisPost.getMediaObject().getMediaType().equals("photo")) {
            mImageDownloadProgress.setIndeterminate(true);
            mImageDownloadProgress.show();
            String imageUrl = AppUtils.getFileUri(thisPost.getMediaObject().getId());
            Glide.with(this)
                    .asBitmap()
                    .load(imageUrl)
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            Thread thread = new Thread() {
                                @Override
                                public void run() {
                                    super.run();
                                    Uri imageUri = AppUtils.getLocalBitmapUri(resource, getContext());
                                    mImageDownloadProgress.dismiss();
                                    try {

                                        getActivity().runOnUiThread(() -> {
                                            AppUtils.saveToClipboard(getContext(), "Post text", postShareText);
                                            AppUtils.showToast(getContext(), "Post copied to clipboard", false);

                                        });

                                        send.setAction(Intent.ACTION_SEND);
                                        send.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        send.setType("image/*");
                                        send.putExtra(Intent.EXTRA_TEXT, sharerText);
                                        send.putExtra(Intent.EXTRA_STREAM, imageUri);
                                        send.setPackage(appPackageName); // get package name from appslist
                                        startActivity(send);
                                        customShareSheetFragment.dismiss();

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        getActivity().runOnUiThread(() -> AppUtils.showToast(getContext(), "You don't have Facebook app. Share via other apps", true));

                                        append.setAction(Intent.ACTION_SEND);
                                        append.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        append.setType("image/*");
                                        append.putExtra(Intent.EXTRA_TEXT, postShareText);
                                        append.putExtra(Intent.EXTRA_STREAM, imageUri);

                                        startActivity(sendToFacebookChats);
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
        } else if (thisPost.getMediaObject().getMediaType().equals("video")) {
            String postVideoUrl = thisPost.getMediaObject().getMediaLink();

            downloadTask = new DownloadTask(appPackageName, sharerText);
            downloadTask.execute(postVideoUrl);
            AppUtils.saveToClipboard(getContext(), "Post text", postShareText);
            AppUtils.showToast(getContext(), "Post copied to clipboard", true);
            customShareSheetFragment.dismiss();
        } else {
            AppUtils.showToast(getContext(), "Invalid file type. Share text, image or video posts", true);
            if (!thisPost.getPostText().isEmpty()) {
                append.setAction(Intent.ACTION_SEND);
                append.setType("text/plain");
                append.putExtra(Intent.EXTRA_TEXT, postShareText);
                startActivity(sendToFacebookChats);
            }
        }
    }

    /**
     * A text post has no image of its own, so the image at Constants.POST_SHARE_IMAGE_URI, with
     * <postId> replaced by this post's id, is loaded and shared in its place. The full text plus a
     * fixed handle suffix goes to the clipboard. The targeted intent carries the sharer text as
     * EXTRA_TITLE rather than EXTRA_TEXT, while the fallback chooser gets the full text as
     * EXTRA_TEXT.
     */
    private void handleInstaTextPost(String appPackageName, Post thisPost, String sharerText) {
        Intent append = new Intent();
        Intent send = new Intent();
        Intent sendToInstaChats = Intent.createChooser(append, null);
        String postShareText = thisPost.getPostText() + "\n\n" + sharerText;
        String instaUrl = Constants.POST_SHARE_IMAGE_URI;
        instaUrl = instaUrl.replaceAll("<postId>", thisPost.getId());
        mImageDownloadProgress.setIndeterminate(true);
        mImageDownloadProgress.show();

        Glide.with(this)
                .asBitmap()
                .load(instaUrl)
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        Thread thread = new Thread() {
                            @Override
                            public void run() {
                                super.run();
                                Uri imageUri = AppUtils.getLocalBitmapUri(resource, getContext());
                                mImageDownloadProgress.dismiss();
                                try {

                                    getActivity().runOnUiThread(() -> {
                                        AppUtils.saveToClipboard(getContext(), "Share", postShareText  + " @example");
                                        AppUtils.showToast(getContext(), "Post copied to clipboard", true);
                                    });

                                    send.setAction(Intent.ACTION_SEND);
                                    send.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    send.setType("image/*");
                                    send.putExtra(Intent.EXTRA_TITLE, sharerText);
                                    send.putExtra(Intent.EXTRA_STREAM, imageUri);
                                    send.setPackage(appPackageName); // get package name from appslist
                                    startActivity(send);
                                    customShareSheetFragment.dismiss();

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    getActivity().runOnUiThread(() -> AppUtils.showToast(getContext(), "You don't have Instagram app. Share via other apps", true));

                                    append.setAction(Intent.ACTION_SEND);
                                    append.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    append.setType("image/*");
                                    append.putExtra(Intent.EXTRA_TEXT, postShareText);
                                    append.putExtra(Intent.EXTRA_STREAM, imageUri);

                                    startActivity(sendToInstaChats);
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
     * Same clipboard and EXTRA_TITLE handling as handleInstaTextPost, but with the post's own
     * photo. Videos go through DownloadTask with the full text, which is also copied with the
     * suffix.
     */
    private void handleInstaMediaPost(String appPackageName, Post thisPost, String sharerText) {
        Intent append = new Intent();
        Intent send = new Intent();
        Intent sendToInstagramChats = Intent.createChooser(append, null);
        String postShareText = thisPost.getPostText() + "\n\n" + sharerText;
        if (thisPost.getMediaObject().getMediaType().equals("photo")) {
            mImageDownloadProgress.setIndeterminate(true);
            mImageDownloadProgress.show();
            String imageUrl = AppUtils.getFileUri(thisPost.getMediaObject().getId());
            Glide.with(this)
                    .asBitmap()
                    .load(imageUrl)
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            Thread thread = new Thread() {
                                @Override
                                public void run() {
                                    super.run();
                                    Uri imageUri = AppUtils.getLocalBitmapUri(resource,getContext());
                                    mImageDownloadProgress.dismiss();
                                    try {

                                        getActivity().runOnUiThread(() -> {
                                            AppUtils.saveToClipboard(getContext(), "Share", postShareText  + " @example");
                                            AppUtils.showToast(getContext(), "Post copied to clipboard", true);
                                        });

                                        send.setAction(Intent.ACTION_SEND);
                                        send.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        send.setType("image/*");
                                        send.putExtra(Intent.EXTRA_TITLE, sharerText);
                                        send.putExtra(Intent.EXTRA_STREAM, imageUri);
                                        send.setPackage(appPackageName); // get package name from appslist
                                        startActivity(send);
                                        customShareSheetFragment.dismiss();

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        getActivity().runOnUiThread(() -> AppUtils.showToast(getContext(), "You don't have Instagram app. Share via other apps", true));

                                        append.setAction(Intent.ACTION_SEND);
                                        append.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        append.setType("image/*");
                                        append.putExtra(Intent.EXTRA_TEXT, postShareText);
                                        append.putExtra(Intent.EXTRA_STREAM, imageUri);

                                        startActivity(sendToInstagramChats);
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
        } else if (thisPost.getMediaObject().getMediaType().equals("video")) {
            String postVideoUrl = thisPost.getMediaObject().getMediaLink();

            downloadTask = new DownloadTask(appPackageName, postShareText);
            downloadTask.execute(postVideoUrl);
            AppUtils.saveToClipboard(getContext(), "Post text", postShareText  + " @example");
            AppUtils.showToast(getContext(), "Post copied to clipboard", true);
            customShareSheetFragment.dismiss();
        } else {
            AppUtils.showToast(getContext(), "Invalid file type. Share text, image or video posts", true);
            if (!thisPost.getPostText().isEmpty()) {
                append.setAction(Intent.ACTION_SEND);
                append.setType("text/plain");
                append.putExtra(Intent.EXTRA_TEXT, postShareText);
                startActivity(sendToInstagramChats);
            }
        }

    }

    /**
     * Opens a pin-creation URL in the browser built from three URL-encoded parts: the permalink, a
     * description made of the author's display name, the post text and the sharer text, and an
     * image URL. The image is the post's media file when there is media, otherwise the generated
     * share image for the post id. Any error is only printed, and the share sheet then stays open.
     */
    private void handlePinterestPost(Post thisPost, Permalink permalink, String sharerText) {
        String pinterestDesc = thisPost.getUser().getDisplayName() + " : " + thisPost.getPostText() + "\n\n" + sharerText;
        String mediaUrl;
        if (thisPost.getMediaObject() != null) {

            mediaUrl = thisPost.getMediaObject().getId();
            mediaUrl = AppUtils.getFileUri(mediaUrl);

        } else {
            String imageUrl = Constants.POST_SHARE_IMAGE_URI;
            imageUrl = imageUrl.replaceAll("<postId>", thisPost.getId());
            mediaUrl = imageUrl;
        }
        try {
            String pinUrl = "https://in.pinterest.com/pin/create/button/?url=<permalink>&description=<postTxt>&media=<imageUrl>";
            pinUrl = pinUrl.replaceAll("<permalink>", URLEncoder.encode(permalink.getLink(), "UTF-8"));
            pinUrl = pinUrl.replaceAll("<postTxt>", URLEncoder.encode(pinterestDesc, "UTF-8"));
            pinUrl = pinUrl.replaceAll("<imageUrl>", URLEncoder.encode(mediaUrl, "UTF-8"));

            Log.d("example/log", "onResourceReady: URL " + pinUrl);
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse(pinUrl));
            startActivity(browserIntent);
            customShareSheetFragment.dismiss();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Generic path: the combined text goes to a system chooser with no package set, so any app
     * that accepts text can be picked.
     */
    private void handleMoreTxtPost(Post thisPost, String sharerText) {
        Intent send = new Intent();
        Intent sendText = Intent.createChooser(send, null);
        String postShareText = thisPost.getPostText() + "\n\n" + sharerText;
        send.setAction(Intent.ACTION_SEND);
        send.putExtra(Intent.EXTRA_TEXT, postShareText);
        send.setType("text/plain");

        startActivity(sendText);
        customShareSheetFragment.dismiss();
    }

    /**
     * Generic media path with no target package. Photos go straight to the chooser once the bitmap
     * is written locally. Videos use DownloadTask with a null package, which makes it skip
     * setPackage.
     */
    private void handleMoreMediaPost(Post thisPost, String sharerText) {
        Intent append = new Intent();
        Intent sendToFlinkChats = Intent.createChooser(append, null);
        String postShareText = thisPost.getPostText() + "\n\n" + sharerText;
        if (thisPost.getMediaObject().getMediaType().equals("photo")) {
            mImageDownloadProgress.setIndeterminate(true);
            mImageDownloadProgress.show();
            String imageUrl = AppUtils.getFileUri(thisPost.getMediaObject().getId());
            Glide.with(this)
                    .asBitmap()
                    .load(imageUrl)
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            Thread thread = new Thread() {
                                @Override
                                public void run() {
                                    super.run();
                                    Uri imageUri = AppUtils.getLocalBitmapUri(resource,getContext());
                                    mImageDownloadProgress.dismiss();
                                    append.setAction(Intent.ACTION_SEND);
                                    append.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    append.setType("image/*");
                                    append.putExtra(Intent.EXTRA_TEXT, postShareText);
                                    append.putExtra(Intent.EXTRA_STREAM, imageUri);

                                    startActivity(sendToFlinkChats);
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
        } else if (thisPost.getMediaObject().getMediaType().equals("video")) {
            String postVideoUrl = thisPost.getMediaObject().getMediaLink();

            downloadTask = new DownloadTask(null, postShareText);
            downloadTask.execute(postVideoUrl);

            customShareSheetFragment.dismiss();
        } else {
            AppUtils.showToast(getContext(), "Invalid file type. Share text, image or video posts", true);
            if (!thisPost.getPostText().isEmpty()) {
                append.setAction(Intent.ACTION_SEND);
                append.setType("text/plain");
                append.putExtra(Intent.EXTRA_TEXT, postShareText);
                startActivity(sendToFlinkChats);
            }
        }
    }

    /**
     * Prefills the create-post screen with the post text and the sharer text joined by a single
     * newline.
     */
    @Override
    public void onShareToPostClicked(Post post, String sharerText) {
        // create post
        Bundle postBundle = new Bundle();
        postBundle.putString("text", post.getPostText() + "\n" + sharerText);
        NavHostFragment.findNavController(getParentFragment())
                .navigate(R.id.action_navigation_home_new_to_navigation_create_post_new, postBundle);
    }

    /**
     * Opens the chat picker with the same text as the create-post path and showHeader set to
     * false.
     */
    @Override
    public void onShareToChatsClicked(Post post, String sharerText) {
        Bundle bundle = new Bundle();
        bundle.putString("text", post.getPostText() + "\n" + sharerText);
        bundle.putBoolean("showHeader", false);
        NavHostFragment.findNavController(getParentFragment())
                .navigate(R.id.action_navigation_home_new_to_navigation_intent, bundle);
    }

    /**
     * Dismisses the sheet opened by openShareSheet.
     */
    @Override
    public void onShareSheetCancel() {
        customShareSheetFragment.dismiss();
    }

    /**
     * Opens the full-screen video player with the post's media object and an empty fromWhere
     * value.
     */
    @Override
    public void onVideoZoomClicked(HomeFeed homeFeedList, int position) {
        Post post = homeFeedList.getPost();

        Bundle bundle = new Bundle();
        bundle.putSerializable("mediaObject", post.getMediaObject());
        bundle.putString("fromWhere", "");
        if (getParentFragment() != null) {
            NavHostFragment.findNavController(getParentFragment())
                    .navigate(R.id.action_navigation_home_new_to_navigation_video_player, bundle);
        }
    }

    /**
     * Downloads one video URL into the app's external files directory and shares it. pkgName
     * chooses the target app, or null for any app; fullPostText becomes EXTRA_TEXT. doInBackground
     * returns null on success or cancel and an error string otherwise, and onPostExecute turns
     * that string into the failure toast. A partial wake lock is held from onPreExecute until
     * onPostExecute or onCancelled releases it.
     */
    private class DownloadTask extends AsyncTask<String, Integer, String> {

        private String pkgName;
        private String fullPostText;
        private PowerManager.WakeLock mWakeLock;

        public DownloadTask(String appPackageName, String postShareText) {

            this.pkgName = appPackageName;
            this.fullPostText = postShareText;
        }


        @Override
        protected String doInBackground(String... sUrl) {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {
                // Only the first URL argument is used.
                URL url = new URL(sUrl[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return "Server returned HTTP " + connection.getResponseCode() + " "
                            + connection.getResponseMessage();
                }

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();

                // download the file
                input = connection.getInputStream();

                // The file is named with the current time in milliseconds plus .mp4, which gives
                // each download its own name unless two start in the same millisecond.
                File file = new File(getContext().getExternalFilesDir(""), System.currentTimeMillis()+".mp4");
                output = new FileOutputStream(file);

                byte data[] = new byte[4096];
                long total = 0;
                int count;
                // Reads in 4096-byte chunks until read returns -1. A cancel returns null, and
                // AsyncTask then calls onCancelled instead of onPostExecute.
                while ((count = input.read(data)) != -1) {
                    // allow canceling with back button
                    if (isCancelled()) {
                        input.close();
                        return null;
                    }
                    // total is a long, so total * 100 does not overflow on large files. Example:
                    // 1048576 of 4194304 bytes gives 104857600 / 4194304 = 25 percent. When the
                    // length is unknown (-1), no progress is published and the dialog stays
                    // indeterminate.
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) // only if total length is known
                        publishProgress((int) (total * 100 / fileLength));
                    output.write(data, 0, count);
                }
                Uri destination;

                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) {
                    destination = FileProvider.getUriForFile(getContext(), "org.calladex.messenger2.provider", file);
                }
                else {
                    destination = Uri.fromFile(file);
                }
                try {
                    Intent send = new Intent();
                    send.setAction(Intent.ACTION_SEND);
                    send.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    send.setType("video/mp4");
                    send.putExtra(Intent.EXTRA_TEXT, fullPostText);
                    send.putExtra(Intent.EXTRA_STREAM, destination);
                    // pkgName is null on the generic path, so the intent is not limited to one
                    // app.
                    if (pkgName != null) {
                        send.setPackage(pkgName); // get package name from appslist
                    }

                    startActivity(send);



                } catch (Exception e) {
                    // If the target app cannot take the intent, only the video is offered through
                    // a chooser; the post text is not attached on this path.
                    e.printStackTrace();

                    Intent sel = new Intent();
                    sel.setAction(Intent.ACTION_SEND);
                    sel.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    sel.setType("video/mp4");

                    sel.putExtra(Intent.EXTRA_STREAM, destination);

                    startActivity(Intent.createChooser(sel, null));
                }

            } catch (Exception e) {
                e.printStackTrace();

                // Any URL, connection or I/O failure becomes the result string, which leads to the
                // failure toast.
                return e.toString();
            } finally {
                // Streams are closed and the connection dropped on every exit path, including the
                // early return on a non-200 status.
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
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            // The timeout releases the lock by itself if neither onPostExecute nor onCancelled
            // runs within it.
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

        /**
         * A cancel only releases the lock and closes the dialog; the partly written file stays in
         * the files directory.
         */
        @Override
        protected void onCancelled(String result) {
            mWakeLock.release();
            mVideoDownloadProgress.dismiss();
        }

        @Override
        protected void onPostExecute(String result) {
            mWakeLock.release();
            mVideoDownloadProgress.dismiss();
            // result is null both on success and after the share intent has been handled, so any
            // non-null string, such as an HTTP status message, means the download failed.
            if (result != null) {
                AppUtils.showToast(getContext(), "Video failed to download. Try again", false);
            } else {
                AppUtils.showToast(getContext(), "Download Completed", false);
            }
        }
    }

    /**
     * Opens the community landing screen with the tapped community and a null userCommunity.
     */
    @Override
    public void onCommunityClicked(Community community) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("community", community);
        bundle.putSerializable("userCommunity", null);

        if (getParentFragment() != null) {
            NavHostFragment.findNavController(getParentFragment())
                    .navigate(R.id.action_navigation_home_new_to_navigation_town_landing, bundle);
        }
    }

    /**
     * Passes the tap to the activity's onTownClick when the fragment is attached.
     */
    @Override
    public void onSeeAllClicked() {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).onTownClick();
        }
    }
}
