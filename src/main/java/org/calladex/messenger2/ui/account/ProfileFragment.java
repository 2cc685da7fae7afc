/*
 * Shows another user's profile (name, bio, score, avatar, website and best topic rank) above a
 * paged list of that user's posts, and handles the actions on those posts. Server calls go through
 * SocketConnection, and their callbacks push results into ProfileViewModel. LiveData observers
 * registered in onCreateView then drive the loading views and ProfileAdapter. The user comes from
 * the arguments or is fetched by id, and setting it in the view model is what starts the first
 * feed page; scrolling to the end asks for further pages while currentPage, isScrollLoading and
 * isLastPage are kept in step. Reactions, deletion and reporting go back to the server, and
 * sharing builds per-app intents after fetching images through Glide or videos through
 * DownloadTask.
 */
package org.calladex.messenger2.ui.account;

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
import android.os.Parcelable;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.material.button.MaterialButton;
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
import org.calladex.messenger2.models.ChatDialog;
import org.calladex.messenger2.models.Community;
import org.calladex.messenger2.models.HomeFeed;
import org.calladex.messenger2.models.MediaObject;
import org.calladex.messenger2.models.Permalink;
import org.calladex.messenger2.models.Post;
import org.calladex.messenger2.models.PostReaction;
import org.calladex.messenger2.models.Tag;
import org.calladex.messenger2.models.User;
import org.calladex.messenger2.models.UserCommunity;
import org.calladex.messenger2.models.UserScore;
import org.calladex.messenger2.net.SocketConnection;
import org.calladex.messenger2.net.SocketResponseHandler;
import org.calladex.messenger2.newUI.PostOptionBottomSheet;
import org.calladex.messenger2.newUI.modals.Home_Main;
import org.calladex.messenger2.newUI.modals.TagItem;
import org.calladex.messenger2.ui.CustomShareSheetFragment;
import org.calladex.messenger2.ui.OnPostClickListener2;
import org.calladex.messenger2.ui.OnShareSheetClickListener;
import org.calladex.messenger2.ui.home.feed.HomeFeedAdapter;
import org.calladex.messenger2.utils.AnalyticsUtils;
import org.calladex.messenger2.utils.AppUtils;
import org.calladex.messenger2.utils.AudioStatus;
import org.calladex.messenger2.utils.JSONUtils;
import org.calladex.messenger2.utils.MediaPlayerUtils;
import org.calladex.messenger2.utils.NestedScrollLoadMoreListener;
import org.json.JSONException;
import org.json.JSONObject;

import static android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION;
import static android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS;

/**
 * Acts as the adapter's post listener, the media player's progress listener and the share sheet's
 * listener, so callbacks from all three sources arrive in this one class and work on its shared
 * fields.
 */
public class ProfileFragment extends Fragment implements OnPostClickListener2, MediaPlayerUtils.Listener, OnShareSheetClickListener {
    private ProfileViewModel mProfileViewModel;
    private MainActivity activity;
    private Context context;
    /**
     * Shared socket client taken in onAttach; each server request in this class goes through it
     * with a SocketResponseHandler bound to the activity.
     */
    private SocketConnection mSocketConnection;
    /**
     * Most recently opened share sheet; the share handlers dismiss it once an intent has been
     * started or the work handed on, and onShareSheetCancel dismisses it as well.
     */
    private CustomShareSheetFragment customShareSheetFragment;
    /**
     * Bundle keys under which onSaveInstanceState stores the list's scroll state and the current
     * page, read back in onViewStateRestored.
     */
    public static final String LIST_STATE_KEY = "profile_rv";
    public static final String CURRENT_PAGE_KEY = "current_page";
    private ConstraintLayout mLoadingContainer;
    private NestedScrollView mMainContainer;
    private TextView mUserName, mUserBio, mUserPoints, mWebsiteTxt, mRankTxt;
    private MaterialButton mMessageBtn;
    private ImageView mUserImage;
    private ImageButton mBackBtn;
    private List<Home_Main> mainList = new ArrayList<>();
    private Container profileRv;
    private ProfileAdapter profileAdapter;
    /**
     * Id of the profile owner, set by getArgument either from the passed User or from the plain id
     * argument; getUserById, getUserScores and getUserPosts all use it.
     */
    private String userId;
    private User user;
    private LinearLayoutManager mLayoutManager;
    /**
     * Scroll state of the list's layout manager, saved in onSaveInstanceState and reapplied in
     * onResume and onAudioComplete so the list keeps its position.
     */
    private Parcelable mListState;
    /**
     * One-based page of the posts request. Page 1 resets the feed and later pages append to it.
     * The value survives recreation through CURRENT_PAGE_KEY.
     */
    private int currentPage = 1;
    private int limit = Constants.PAGING_LIMIT;
    /**
     * True while a posts request is in flight; the scroll listener reads it through isLoading, so
     * a fast scroll does not fire a second request for the same page.
     */
    private boolean isScrollLoading = false;
    /**
     * Set once a page comes back with no posts; from then on the scroll listener stops asking for
     * more pages.
     */
    private boolean isLastPage = false;
    /**
     * Two progress dialogs built in init: one for video downloads driven by DownloadTask, one
     * shown while Glide fetches an image for sharing.
     */
    private ProgressDialog mVideoDownloadProgress,mImageDownloadProgress;
    /**
     * Fragment-side list of every feed entry loaded so far, in display order, cleared when page 1
     * loads. The adapter receives this instance at construction, and onAudioUpdate and
     * onAudioComplete walk it.
     */
    private List<HomeFeed> homeFeedList = new ArrayList<>();
    /**
     * Latest audio status map delivered by the view model observer, keyed by post id;
     * onAudioUpdate reads it to find the playing post.
     */
    public HashMap<String, AudioStatus> audioStatusList;
    /**
     * Most recent video download; kept in a field so the video progress dialog's cancel listener
     * can cancel it.
     */
    DownloadTask downloadTask;
    @Override
    public void onAttach(@NonNull Context context) {
        // Caches the context for later toasts and Glide calls made from socket callbacks.
        super.onAttach(context);
        this.context = context;

        // The host is cast to MainActivity, which the toolbar, drawer, bottom bar and navigation
        // calls in this class rely on. With no activity yet, the socket connection is left unset.
        activity = (MainActivity) getActivity();
        if (activity == null) return;
        mSocketConnection = SocketConnection.getInstance();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // The scroll state is stored only once the list has a layout manager, so a save before
        // onCreateView leaves that key out; the page number is stored every time.
        super.onSaveInstanceState(outState);
        if (mLayoutManager != null) {
            mListState = mLayoutManager.onSaveInstanceState();
            outState.putParcelable(LIST_STATE_KEY, mListState);
        }
        outState.putInt(CURRENT_PAGE_KEY, currentPage);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // On a fresh start the bundle is null, so mListState stays null and currentPage keeps its
        // default of 1.
        if (savedInstanceState != null) {
            mListState = savedInstanceState.getParcelable(LIST_STATE_KEY);
            currentPage = savedInstanceState.getInt(CURRENT_PAGE_KEY);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Locks the navigation drawer and hides the bottom bar while this profile is on screen.
        super.onActivityCreated(savedInstanceState);

        if (getActivity() != null) {
            ((MainActivity) getActivity()).lockDrawer();
            ((MainActivity) getActivity()).hideBottomBar();
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Scoped to this fragment, so the loaded user, feed and reactions outlive configuration
        // changes while the fragment itself exists.
        mProfileViewModel =
                new ViewModelProvider(this).get(ProfileViewModel.class);
        if (getActivity() != null) {
            // Back presses pop the nav back stack. Registering with the view lifecycle owner
            // removes the callback together with the view, so a later screen does not inherit it.
            getActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    ((MainActivity) getActivity()).navController.popBackStack();
                }
            });
        }
        View root = inflater.inflate(R.layout.profile_fragment, container, false);

        // init has to come first: it reads the arguments into user and userId and binds every view
        // that the code below uses, including mBackBtn set up in setupToolbar.
        init(root);
        // With a user from the arguments the header is filled at once; otherwise the user is
        // fetched by userId. Either way the feed request itself is started by the user observer
        // below, once a user value reaches the view model.
        if (user != null) {
            updateUI();
        } else {
            getUser();
        }
        // Loading swaps the whole content for the loading container and back; it is true only
        // around the user fetch and the first feed page.
        mProfileViewModel.getLoading().observe(getViewLifecycleOwner(), loading -> {
            if (loading) {
                mLoadingContainer.setVisibility(View.VISIBLE);
                mMainContainer.setVisibility(View.GONE);
            } else {
                mLoadingContainer.setVisibility(View.GONE);
                mMainContainer.setVisibility(View.VISIBLE);
            }
        });

        // Each non-null user value refreshes the header and requests the feed from currentPage. A
        // passed-in user reaches this through getArgument's setUser call, a fetched one through
        // getUser.
        mProfileViewModel.getUser().observe(getViewLifecycleOwner(), u -> {
            if (u != null) {
                this.user = u;
                updateUI();
                getUserFeed("from get user view model");
            }
        });

        mBackBtn.setOnClickListener(view -> {
            Navigation.findNavController(view).popBackStack();
        });

        // The button stays disabled until getUserDialog gets its reply, so repeated taps cannot
        // send several dialog requests at once.
        mMessageBtn.setOnClickListener(view -> {
            mMessageBtn.setEnabled(false);
            getUserDialog();
        });
        // The avatar opens the full-size profile picture in the preview popup, but only once a
        // user is loaded and the fragment still has an activity.
        mUserImage.setOnClickListener(view -> {
            if (this.user != null) {
                if (getActivity() != null) {
                    showPopup(getActivity(), user.getProfilePicFullUri());
                }
            }
        });

        // The adapter shares the homeFeedList field instance, and also gets the signed-in user
        // from MyApplication and this fragment twice as listener.
        profileAdapter = new ProfileAdapter(
                this.homeFeedList,
                ((MyApplication) getActivity().getApplication()).getUser_2(),
                getActivity(), getContext(), this, this);
        mLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        profileRv.setLayoutManager(mLayoutManager);

        // Divider lines follow the layout manager's vertical orientation, one between each pair of
        // rows.
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(profileRv.getContext(),
                mLayoutManager.getOrientation());
        profileRv.addItemDecoration(dividerItemDecoration);
        profileRv.setItemAnimator(new DefaultItemAnimator());
        profileRv.setAdapter(profileAdapter);

        // The list sits inside a NestedScrollView, so paging hangs off the scroll view rather than
        // the list. loadMoreItems marks loading and moves to the next page before requesting it;
        // getUserFeed clears the mark when the reply arrives and steps the page back on failure.
        mMainContainer.setOnScrollChangeListener(new NestedScrollLoadMoreListener() {
            @Override
            protected void loadMoreItems() {
                isScrollLoading = true;
                currentPage++;
                getUserFeed("from load more");
            }

            @Override
            public void OnScrollDown() {

            }

            @Override
            public void onScrollUp() {

            }

            // Once true, NestedScrollLoadMoreListener is given a reason to stop calling
            // loadMoreItems; it turns true only after an empty page.
            @Override
            public boolean isLastPage() {
                return isLastPage;
            }

            @Override
            public boolean isLoading() {
                return isScrollLoading;
            }
        });
        // The lambda parameter shadows the homeFeedList field: the adapter receives the view
        // model's list, while the field only appears in the log for its size.
        mProfileViewModel.getHomeFeedList().observe(getViewLifecycleOwner(), homeFeedList -> {
            if (homeFeedList != null) {
                Log.e("calladex/fhchat", "onCreateView: current page in observer " + currentPage + " size " + homeFeedList.size() + " original size " + this.homeFeedList.size());
                profileAdapter.setHomeFeedList(homeFeedList);
            }
        });
        // Keeps the latest status map for onAudioUpdate and hands the same map to the adapter so
        // audio rows can show their state.
        mProfileViewModel.getAudioStatus().observe(getViewLifecycleOwner(), audioStatus -> {
            this.audioStatusList = audioStatus;
            profileAdapter.setAudioStatus(audioStatus);
        });
        // Community memberships and per-post reactions go straight to the adapter whenever the
        // view model changes them.
        mProfileViewModel.getUserCommunities().observe(getViewLifecycleOwner(), userCommunity -> {
            Log.e("calladex/fhchat", "onCreateView: " + userCommunity);
            profileAdapter.setUserCommunities(userCommunity);
        });
        mProfileViewModel.getUserReactions().observe(getViewLifecycleOwner(), userReactions -> {
            profileAdapter.setUserReactions(userReactions);
        });

        return root;
    }

    /**
     * Shows the image at link full screen in a zoomable PhotoView inside a focusable PopupWindow,
     * with a close button that dismisses it. Used both for the avatar and for post images.
     */
    private void showPopup(Activity activity, String link) {
        // Inflate the image preview layout
        LinearLayout viewGroup = (LinearLayout) activity.findViewById(R.id.image_preview);
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(getContext().LAYOUT_INFLATER_SERVICE);
        // With an image_preview view present, the preview is attached to that group and the group
        // is returned; without it, viewGroup is null and inflate returns the inflated layout
        // itself. Either way the ids below are found inside layout.
        View layout = layoutInflater.inflate(R.layout.popup_image_preview_custom_layout, viewGroup);

        PhotoView image = layout.findViewById(R.id.item_image_preview_view);

        // Glide loads the full link straight into the PhotoView; no size or transformation is
        // applied, so the image can be zoomed at its own resolution.
        Glide.with(getContext()).load(link).into(image);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = ViewGroup.LayoutParams.MATCH_PARENT;
        int width = ViewGroup.LayoutParams.MATCH_PARENT;

        // Creating the PopupWindow
        PopupWindow popup = new PopupWindow(layout, width, height, true);
        // A background drawable is set because on older platform versions a PopupWindow without
        // one does not dismiss on outside touches or the back key.
        popup.setBackgroundDrawable(new BitmapDrawable());

        // Displaying the popup at the specified location, + offsets.
        popup.showAtLocation(layout, Gravity.CENTER, 0, 0);

        ImageButton closeBtn = layout.findViewById(R.id.item_image_preview_close_btn);
        closeBtn.setOnClickListener(view -> {
            popup.dismiss();
        });
    }

    /**
     * Fetches the profile by userId with the loading view shown. On success the parsed user goes
     * to the view model, whose observer fills the header and starts the feed. Loading is turned
     * off after success, after a parse failure and after a request failure.
     */
    private void getUser() {
        activity.runOnUiThread(() -> {
            mProfileViewModel.setLoading(true);
        });
        mSocketConnection.getUserById(userId, new SocketResponseHandler(activity) {
            @Override
            public void onFailed() {
                super.onFailed();
                AppUtils.showToast(context, "Error getting user", false);
                mProfileViewModel.setLoading(false);
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                JSONObject response = getResponse();

                try {
                    // Reads the "user" object from the response. On a JSONException the view
                    // model's user stays unset, so neither the header nor the feed is loaded, and
                    // only the loading view goes away.
                    User user = JSONUtils.parseUser(JSONUtils.getJSONObject(response, "user"));
                    mProfileViewModel.setUser(user);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mProfileViewModel.setLoading(false);
            }
        });
    }

    /**
     * Fills the header from the user field, then requests the user's scores to show a topic rank.
     * It runs from onCreateView and from the user observer, so the score request can be sent more
     * than once for one view.
     */
    private void updateUI() {
        Log.e("calladex/fhchat", "updateUI: UPDATE UI CALLED " + userId + " user.getId " + this.user.getId());
        if (this.user == null) return;
        mUserName.setText(this.user.getDisplayName());
        // TextUtils.isEmpty treats null and "" alike, so a missing bio and an empty bio both hide
        // the row.
        if (!TextUtils.isEmpty(this.user.getBio())) {
            mUserBio.setVisibility(View.VISIBLE);
            mUserBio.setText(this.user.getBio());
        } else {
            mUserBio.setVisibility(View.GONE);
        }

        // If the score has a fraction, the int cast drops it, so 12.9 shows as "12".
        mUserPoints.setText(String.valueOf((int) user.getScore()));

        // The avatar uses a 100x100 thumbnail of the profile picture id, cropped to a circle,
        // while the popup above loads the full-size picture.
        Glide.with(context).load(AppUtils.getThumbnailUri(this.user.getProfilePicId(), "100x100")).apply(RequestOptions.circleCropTransform()).into(mUserImage);

        // The website row is only ever made visible here, never hidden, so with an empty URL it
        // keeps the visibility the layout gives it.
        if (this.user.getWebsiteUrl() != null && this.user.getWebsiteUrl().length() > 0) {
            mWebsiteTxt.setText(this.user.getWebsiteUrl());
            mWebsiteTxt.setVisibility(View.VISIBLE);
        }

        mSocketConnection.getUserScores(userId, new SocketResponseHandler(getActivity()) {
            @Override
            public void onFailed() {
                super.onFailed();
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                // The raw scores response is written to scores.txt in internal storage before it
                // is parsed.
                AppUtils.writeFileOnInternalStorage(getContext(), "scores.txt", getResponse().toString());

                try {
                    List<UserScore> userScores = JSONUtils.parseUserScores(getResponse().getJSONArray("userScores"));
                    // View changes are posted to the UI thread and skipped once the fragment has
                    // no activity.
                    if (getActivity() != null)
                        getActivity().runOnUiThread(() -> {
                            // Only the first score counts. With rank 5 or lower it shows, for
                            // example, rank 3 in a tag titled Music as "#3 in Music"; a rank of 6
                            // or more, or an empty list, hides the row.
                            if (!userScores.isEmpty() && userScores.get(0).getRank() <= 5) {
                                String rank = "#" + userScores.get(0).getRank() + " in ";
                                String topic = userScores.get(0).getTag().getTitle();
                                mRankTxt.setVisibility(View.VISIBLE);
                                mRankTxt.setText(rank + topic);
                            } else {
                                mRankTxt.setVisibility(View.GONE);
                            }
                        });
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Requests page currentPage of the user's posts, limit entries per page, and folds the reply
     * into homeFeedList and the view model. The where text only feeds the log. Page 1 replaces
     * everything and may put a community card first, while later pages append.
     */
    private void getUserFeed(String where) {
        Log.e("calladex/fhchat", "getUserFeed: UPDATE UI GET_USER_FEED" + where + " loading status " + isScrollLoading);
        // Only the first page shows the full loading view; later pages keep the list visible.
        // isScrollLoading is set here for page 1, whereas for later pages loadMoreItems has
        // already set it.
        if (getActivity() != null) getActivity().runOnUiThread(() -> {
            if (currentPage == 1) {
                isScrollLoading = true;
                mProfileViewModel.setLoading(true);
            }
        });
        // The two empty strings are passed through as given; currentPage and limit pick the slice
        // of posts.
        mSocketConnection.getUserPosts(userId, "", "", currentPage, limit, new SocketResponseHandler(getActivity()) {
            @Override
            public void onFailed() {
                super.onFailed();
                Log.e("calladex/fhchat", "onFailed: getUserPosts failed");
                isScrollLoading = false;
                // Stepping back keeps the next scroll on the same page: a failure on page 3
                // returns currentPage to 2, and the next load-more asks for 3 again. Page 1 is
                // never decremented.
                if (currentPage > 1) currentPage--;
                mProfileViewModel.setLoading(false);
                // The toast shows the message of the exception the handler recorded for this
                // failure.
                AppUtils.showToast(getContext(), getException().getMessage(), false);
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                // Cleared before parsing so the scroll listener may request the next page again,
                // whether parsing succeeds or not.
                isScrollLoading = false;
                // The raw feed response is written to userFeed.txt in internal storage before
                // parsing.
                AppUtils.writeFileOnInternalStorage(getContext(), "userFeed.txt", getResponse().toString());

                try {
                    // All four arrays must be present; a missing key throws JSONException and the
                    // whole page is dropped with loading cleared.
                    List<Post> postList = JSONUtils.parsePosts(getResponse().getJSONArray("posts"));
                    List<Community> communityList = JSONUtils.parseCommunities(getResponse().getJSONArray("communities"));
                    List<UserCommunity> userCommunityList = JSONUtils.parseUserCommunities(getResponse().getJSONArray("userCommunities"));
                    HashMap<String, HashMap<String, PostReaction>> userPostReactions = JSONUtils.parsePostReactions(getResponse().getJSONArray("userReactions"));
                    Log.e("calladex/fhchat", "onSuccess: current page with size  post " + postList.size() + " communities " + communityList.size());
                    // A first page resets the local list, the adapter and all four view model
                    // collections before new data is set, so a reload does not stack on old
                    // entries. The adapter is cleared through runOnUiThread because it touches
                    // views.
                    if (currentPage == 1) {
                        homeFeedList.clear();
                        if (getActivity() != null)
                            getActivity().runOnUiThread(() -> {
                                profileAdapter.clear();
                            });
                        mProfileViewModel.setHomeFeedList(new Vector<>());
                        mProfileViewModel.setAudioStatus(new Vector<>());
                        mProfileViewModel.setUserReactions(new HashMap<>());
                        mProfileViewModel.setUserCommunities(new Vector<>());
                    }

                    // Builds the entries for this page only. Page 1 with posts A, B, C and two
                    // communities gives [community card, A, B, C]; page 2 with posts D and E gives
                    // [D, E]; page 1 with no posts but some communities gives just the card.
                    List<HomeFeed> homeFeedList1 = new ArrayList<>();



                    if (postList.size() == 0) {
                        if (currentPage == 1 && !communityList.isEmpty()) {
                            homeFeedList1.add(new HomeFeed("community", null, communityList, null));

                        }
                    } else {
                        for (int i = 0; i < postList.size(); i++) {
                            // The card goes in just before the first post, and only on page 1 with
                            // at least one community, so it appears at most once per load.
                            if (i == 0 && currentPage == 1 && !communityList.isEmpty()) {
                                homeFeedList1.add(new HomeFeed("community", null, communityList, null));

                            }
                            homeFeedList1.add(new HomeFeed("post", postList.get(i), null, null));
                        }
                    }
                    // The local list grows by this page in both cases; the view model gets a
                    // replacement on page 1 and an append on later pages, so both stay in the same
                    // order.
                    homeFeedList.addAll(homeFeedList1);


                    if (currentPage == 1) {
                        // Audio statuses are derived from the same page entries, and reactions and
                        // memberships come from the same reply, keeping the four collections in
                        // step.
                        mProfileViewModel.setHomeFeedList(homeFeedList1);
                        mProfileViewModel.setAudioStatus(homeFeedList1);
                        mProfileViewModel.setUserReactions(userPostReactions);
                        mProfileViewModel.setUserCommunities(userCommunityList);
                    } else {
                        mProfileViewModel.addHomeFeedList(homeFeedList1);
                        mProfileViewModel.addAudioStatus(homeFeedList1);
                        mProfileViewModel.addUserReactions(userPostReactions);
                        mProfileViewModel.addUserCommunities(userCommunityList);
                    }

                    // Only an empty page marks the end. A short but non-empty page does not, so
                    // the end is found by one more request that comes back empty.
                    if (postList.size() == 0) isLastPage = true;

                    mProfileViewModel.setLoading(false);
                } catch (JSONException e) {
                    e.printStackTrace();
                    isScrollLoading = false;
                    mProfileViewModel.setLoading(false);
                }
            }
        });
    }

    /**
     * Asks the server for the chat dialog with the profile owner and opens it. The message button
     * is re-enabled on both outcomes, and the chat screen receives the parsed dialog under the key
     * "dialog".
     */
    private void getUserDialog() {
        mSocketConnection.getDialogWithUser(user.getId(), new SocketResponseHandler(activity) {
            @Override
            public void onFailed() {
                super.onFailed();
                Log.d("calladex/fhchat", "onFailed: Get dialog with user failed");
                AppUtils.showToast(context, "Failed", false);
                mMessageBtn.setEnabled(true);
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                mMessageBtn.setEnabled(true);
                JSONObject response = getResponse();

                try {
                    // A JSONException here leaves the user on the profile with the button enabled
                    // and no navigation.
                    ChatDialog chatDialog = JSONUtils.parseChatDialog(JSONUtils.getJSONObject(response, "dialog"));

                    Bundle args = new Bundle();
                    args.putSerializable("dialog", chatDialog);

                    // Navigation runs through the parent fragment, the NavHostFragment hosting
                    // this screen; with no parent the tap ends without navigating.
                    if (getParentFragment() != null) {
                        NavHostFragment.findNavController(getParentFragment())
                                .navigate(R.id.action_profileFragment_to_navigation_chat_dialog, args);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Makes the profile toolbar the activity's action bar with a fixed title, and binds mBackBtn,
     * which onCreateView needs before it can set the back listener.
     */
    private void setupToolbar(View view) {
        Toolbar myChildToolbar =
                (Toolbar) view.findViewById(R.id.profile_toolbar);
        TextView title = view.findViewById(R.id.ttitle_with_back);
        mBackBtn = view.findViewById(R.id.toolbar_back_btn);
        title.setText("Profile");


        activity.setSupportActionBar(myChildToolbar);
    }

    /**
     * The arguments carry either "user" or, from pushes, the splash and permalinks, only
     * "otherUserId", which onCreateView then loads with getUser. The id becomes userId for the
     * scores and posts requests.
     */
    private void getArgument() {
        if (getArguments() == null) return;

        user = (User) getArguments().getSerializable("user");
        if (user == null) {
            userId = getArguments().getString("otherUserId");
            return;
        }
        userId = user.getId();
        // Setting the user in the view model fires the user observer once the view is observed,
        // which reloads the header and starts the feed.
        mProfileViewModel.setUser(user);
    }

    /**
     * Order matters: arguments first, so user and userId exist before onCreateView chooses between
     * updateUI and getUser; then the toolbar, which binds mBackBtn; then the remaining views.
     */
    private void init(View view) {
        getArgument();
        setupToolbar(view);

        mLoadingContainer = view.findViewById(R.id.profile_loading_container);
        mMainContainer = view.findViewById(R.id.profile_container);
        mUserImage = view.findViewById(R.id.profile_user_image);
        mUserName = view.findViewById(R.id.profile_user_name);
        mUserBio = view.findViewById(R.id.profile_bio_txt);
        mUserPoints = view.findViewById(R.id.profile_points_txt);
        mMessageBtn = view.findViewById(R.id.profile_message_btn);
        mWebsiteTxt = view.findViewById(R.id.profile_website_url_txt);
        mRankTxt = view.findViewById(R.id.profile_rank_txt);

        profileRv = view.findViewById(R.id.profile_rv);

        // The video dialog starts indeterminate and becomes determinate once DownloadTask knows
        // the file length. Cancelling it cancels the running download; the dialog is only shown
        // from DownloadTask.onPreExecute, after downloadTask has been assigned.
        mVideoDownloadProgress = new ProgressDialog(getContext());
        mVideoDownloadProgress.setMessage("Downloading...");
        mVideoDownloadProgress.setIndeterminate(true);
        mVideoDownloadProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mVideoDownloadProgress.setCancelable(true);
        mVideoDownloadProgress.setOnCancelListener(dialog -> downloadTask.cancel(true));

        // The image dialog stays indeterminate while Glide fetches a picture for sharing; the null
        // formats hide the count and percent text, which would mean nothing for a spinner.
        mImageDownloadProgress = new ProgressDialog(getContext());
        mImageDownloadProgress.setMessage("Downloading...");
        mImageDownloadProgress.setIndeterminate(true);
        mImageDownloadProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mImageDownloadProgress.setProgressNumberFormat(null);
        mImageDownloadProgress.setProgressPercentFormat(null);
        mImageDownloadProgress.setCancelable(true);
    }

    /**
     * Logs the tap and opens the post screen with the post and this user's reactions on it.
     * Reactions come from the view model's map, keyed first by post id and then by reaction type;
     * a post with no entry gets an empty map rather than nothing.
     */
    @Override
    public void onPostClicked(HomeFeed homeFeed, int position) {
        Post post = homeFeed.getPost();

        Bundle firebaseLogBundle = new Bundle();
        firebaseLogBundle.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
        firebaseLogBundle.putString("postId", post.getId());
        AnalyticsUtils.log("home_feed_post_container_click", firebaseLogBundle);

        String postId = post.getId();
        Bundle args = new Bundle();
        args.putSerializable("post", post);

        HashMap<String, HashMap<String, PostReaction>> hashMapHashMap = mProfileViewModel.getUserReactions().getValue();
        HashMap<String, PostReaction> userPostReactions = new HashMap<>();

        if (hashMapHashMap != null && hashMapHashMap.containsKey(postId)) {
            userPostReactions = hashMapHashMap.get(postId);
        }

        args.putSerializable("userPostReactions", userPostReactions);

        if (getParentFragment() != null) {
            NavHostFragment.findNavController(getParentFragment())
                    .navigate(R.id.action_profileFragment_to_navigation_post, args);
        }
    }

    /**
     * Chooses a like action from the current reaction state: a disliked post has the dislike
     * removed and a like added, a liked post has its like removed, and an untouched post gets a
     * like. A reaction key mapped to null counts as absent.
     */
    @Override
    public void onLikeClicked(HomeFeed homeFeed, int position) {
        Post post = homeFeed.getPost();
        String postId = post.getId();
        HashMap<String, PostReaction> userPostReactions = new HashMap<>();
        HashMap<String, HashMap<String, PostReaction>> hashMapHashMap = mProfileViewModel.getUserReactions().getValue();
        if (hashMapHashMap != null && hashMapHashMap.containsKey(postId)) {
            userPostReactions = hashMapHashMap.get(postId);
        }
        boolean alreadyLiked = userPostReactions.containsKey("like") && userPostReactions.get("like") != null,
                alreayadyDisLiked = userPostReactions.containsKey("dislike") && userPostReactions.get("dislike") != null;

        Log.e("calladex/fhchat", "onLikeClicked: " + alreadyLiked + " alreayd disliked " + alreayadyDisLiked);

        Bundle firebaseLogBundle = new Bundle();
        firebaseLogBundle.putString("postId", post.getId());
        firebaseLogBundle.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());

        if (alreayadyDisLiked) {
            deleteDislikeAndAddLike(post);
        } else if (alreadyLiked) {
            AnalyticsUtils.log("home_feed_post_unlike_click", firebaseLogBundle);
            deleteLikeReaction(post);
        } else {
            AnalyticsUtils.log("home_feed_post_like_click", firebaseLogBundle);
            sendLikeReaction(post);
        }
    }

    /**
     * Two chained requests: the like is sent only after the server confirms the dislike removal,
     * and the view model drops the dislike before that. If the removal fails, neither reaction
     * changes.
     */
    private void deleteDislikeAndAddLike(Post post) {
        mSocketConnection.deletePostReaction(post.getId(), "dislike", new SocketResponseHandler(getActivity()) {
            @Override
            public void onFailed() {
                super.onFailed();
                Log.e("calladex/fhchat", "Handle undo dis like post failed");
                AppUtils.showToast(getContext(), getException().getMessage(), false);
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                mProfileViewModel.deleteUserReaction(post.getId(), "dislike");
                sendLikeReaction(post);
                Log.e("calladex/fhchat", "Handle undo dis like post success");
            }
        });
    }

    /**
     * Mirror of onLikeClicked with the roles swapped: a liked post switches to a dislike, a
     * disliked post has its dislike removed, and an untouched post gets a dislike.
     */
    @Override
    public void onDislikeClicked(HomeFeed homeFeed, int position) {
        Post post = homeFeed.getPost();
        String postId = post.getId();
        HashMap<String, PostReaction> userPostReactions = new HashMap<>();
        HashMap<String, HashMap<String, PostReaction>> hashMapHashMap = mProfileViewModel.getUserReactions().getValue();
        if (hashMapHashMap != null && hashMapHashMap.containsKey(postId)) {
            userPostReactions = hashMapHashMap.get(postId);
        }
        boolean alreadyLiked = userPostReactions.containsKey("like") && userPostReactions.get("like") != null,
                alreayadyDisLiked = userPostReactions.containsKey("dislike") && userPostReactions.get("dislike") != null;

        Log.e("calladex/fhchat", "onLikeClicked: " + alreadyLiked + " alreayd disliked " + alreayadyDisLiked);

        Bundle firebaseLogBundle = new Bundle();
        firebaseLogBundle.putString("postId", post.getId());
        firebaseLogBundle.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());

        if (alreadyLiked) {
            deleteLikeAndAddDislike(post);
        } else if (alreayadyDisLiked) {
            AnalyticsUtils.log("home_feed_post_unlike_click", firebaseLogBundle);
            deleteDisLikeReaction(post);
        } else {
            AnalyticsUtils.log("home_feed_post_like_click", firebaseLogBundle);
            sendDisLikeReaction(post);
        }
    }

    /**
     * Chained like deleteDislikeAndAddLike: the dislike is sent only after the like is gone on the
     * server and in the view model.
     */
    private void deleteLikeAndAddDislike(Post post) {
        mSocketConnection.deletePostReaction(post.getId(), "like", new SocketResponseHandler(getActivity()) {
            @Override
            public void onFailed() {
                super.onFailed();
                Log.e("calladex/fhchat", "Handle undo like post failed");
                AppUtils.showToast(getContext(), getException().getMessage(), false);
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                mProfileViewModel.deleteUserReaction(post.getId(), "like");
                sendDisLikeReaction(post);
                Log.e("calladex/fhchat", "Handle undo like post success");
            }
        });
    }

    /**
     * Removes the like on the server and, only on success, from the view model's reactions; a
     * failure shows the exception message and changes nothing.
     */
    private void deleteLikeReaction(Post post) {
        mSocketConnection.deletePostReaction(post.getId(), "like", new SocketResponseHandler(getActivity()) {
            @Override
            public void onFailed() {
                super.onFailed();
                Log.e("calladex/fhchat", "Handle undo like post failed");
                AppUtils.showToast(getContext(), getException().getMessage(), false);
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                mProfileViewModel.deleteUserReaction(post.getId(), "like");
                Log.e("calladex/fhchat", "Handle undo like post success");
            }
        });
    }

    /**
     * Same as deleteLikeReaction for a dislike.
     */
    private void deleteDisLikeReaction(Post post) {
        mSocketConnection.deletePostReaction(post.getId(), "dislike", new SocketResponseHandler(getActivity()) {
            @Override
            public void onFailed() {
                super.onFailed();
                Log.e("calladex/fhchat", "Handle undo dis like post failed");
                AppUtils.showToast(getContext(), getException().getMessage(), false);
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                mProfileViewModel.deleteUserReaction(post.getId(), "dislike");
                Log.e("calladex/fhchat", "Handle undo dis like post success");
            }
        });
    }

    /**
     * Adds a like; the server returns the stored reaction, which goes into the view model under
     * the post id. A reply without a "reaction" object is silently ignored and the view model
     * stays as it was.
     */
    private void sendLikeReaction(Post post) {
        mSocketConnection.addPostReaction(post.getId(), "like", new SocketResponseHandler(getActivity()) {
            @Override
            public void onFailed() {
                super.onFailed();
                Log.e("calladex/fhchat", "Handle like post failed");
                AppUtils.showToast(getContext(), getException().getMessage(), false);
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                JSONObject messageObj = getResponse();

                try {
                    PostReaction postReaction = JSONUtils.parsePostReaction(messageObj.getJSONObject("reaction"));
                    mProfileViewModel.addUserReaction(post.getId(), postReaction);
                } catch (JSONException ignored) {
                }

                Log.e("calladex/fhchat", "Handle like post success");
            }
        });
    }

    /**
     * Same as sendLikeReaction, sending "dislike"; the view model stores whichever reaction object
     * the server returns.
     */
    private void sendDisLikeReaction(Post post) {
        mSocketConnection.addPostReaction(post.getId(), "dislike", new SocketResponseHandler(getActivity()) {
            @Override
            public void onFailed() {
                super.onFailed();
                Log.e("calladex/fhchat", "Handle dislike post failed");
                AppUtils.showToast(getContext(), getException().getMessage(), false);
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                JSONObject messageObj = getResponse();

                try {
                    PostReaction postReaction = JSONUtils.parsePostReaction(messageObj.getJSONObject("reaction"));
                    mProfileViewModel.addUserReaction(post.getId(), postReaction);
                } catch (JSONException ignored) {
                }

                Log.e("calladex/fhchat", "Handle dislike post success");
            }
        });
    }

    /**
     * Opens the same post screen as onPostClicked, but also passes the post's community and
     * autoFocus true. It navigates through this view's controller rather than through the parent
     * fragment.
     */
    @Override
    public void onCommentClicked(HomeFeed homeFeed, int position) {
        Post post = homeFeed.getPost();
        Bundle firebaseLogBundle = new Bundle();
        firebaseLogBundle.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
        firebaseLogBundle.putString("postId", post.getId());
        AnalyticsUtils.log("home_feed_post_comment_click", firebaseLogBundle);

        String postId = post.getId();
        Bundle args = new Bundle();
        args.putSerializable("community", post.getCommunity());
        args.putSerializable("post", post);
        args.putSerializable("autoFocus", true);

        HashMap<String, HashMap<String, PostReaction>> hashMapHashMap = mProfileViewModel.getUserReactions().getValue();
        HashMap<String, PostReaction> userPostReactions = new HashMap<>();

        if (hashMapHashMap != null && hashMapHashMap.containsKey(postId)) {
            userPostReactions = hashMapHashMap.get(postId);
        }

        args.putSerializable("userPostReactions", userPostReactions);

        Navigation.findNavController(getView()).navigate(R.id.action_profileFragment_to_navigation_post, args);
    }

    /**
     * Asks the server for a permalink and sharer text, then opens the share sheet. Only a parsed
     * reply opens the sheet and bumps the share count on the local Post object; a missing
     * sharerText becomes an empty string.
     */
    @Override
    public void onShareClicked(HomeFeed homeFeed, int position) {
        Post post = homeFeed.getPost();

        Bundle firebaseLogBundle = new Bundle();
        firebaseLogBundle.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
        firebaseLogBundle.putString("postId", post.getId());
        AnalyticsUtils.log("home_feed_post_share_click", firebaseLogBundle);

        mSocketConnection.sharePost(post.getId(), new SocketResponseHandler(getActivity()) {
            @Override
            public void onFailed() {
                super.onFailed();
                Log.e("calladex/fhchat", "Handle get_post_permalink failed");
                AppUtils.showToast(getContext(), getException().getMessage(), false);
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                JSONObject messageObj = getResponse();
                Log.e("calladex/fhchat", "onSuccess: " + messageObj);

                try {
                    Permalink permalink = JSONUtils.parsePermalink(messageObj.getJSONObject("permalink"));
                    String sharerText = JSONUtils.getStringFromJSON(messageObj, "sharerText", "");
                    openShareSheet(permalink, sharerText, post);
                    post.incrementReactionCount("share");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Replaces customShareSheetFragment with a new sheet holding the permalink, sharer text and
     * post, with this fragment as its listener; it is shown in the child fragment manager.
     */
    private void openShareSheet(Permalink permalink, String sharerText, Post post) {
        customShareSheetFragment = new CustomShareSheetFragment(this, permalink, sharerText, post);
        customShareSheetFragment.show(getChildFragmentManager(), customShareSheetFragment.getTag());
    }

    @Override
    public void onEditClicked(HomeFeed homeFeed, int position) {

    }

    /**
     * Logs the tap and asks for confirmation first; only the Yes button sends the delete request
     * through sendDeletePost.
     */
    @Override
    public void onDeleteClicked(HomeFeed homeFeed, Post selectedPost) {
        Post post = homeFeed.getPost();
        Bundle firebaseLogBundle = new Bundle();
        firebaseLogBundle.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
        firebaseLogBundle.putString("postId", post.getId());
        AnalyticsUtils.log("home_feed_post_delete_click", firebaseLogBundle);

        new AlertDialog.Builder(getActivity())
                .setTitle("Confirm Post Deletion")
                .setMessage("This post will be permanently inaccessible once it is deleted. Do you really want to proceed?")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, (dialog, whichButton) -> {
                    sendDeletePost(homeFeed, post);
                })
                .setNegativeButton(android.R.string.no, null).show();
    }

    /**
     * Logs the confirmed deletion under its own event, then deletes on the server. Only on success
     * does the view model remove the entry, followed by a confirmation toast.
     */
    private void sendDeletePost(HomeFeed homeFeed, Post post) {
        Bundle firebaseLogBundle = new Bundle();
        firebaseLogBundle.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
        firebaseLogBundle.putString("postId", post.getId());
        AnalyticsUtils.log("home_feed_post_delete_confirm", firebaseLogBundle);

        mSocketConnection.deletePost(post.getId(), new SocketResponseHandler(getActivity()) {
            @Override
            public void onFailed() {
                super.onFailed();
                Log.e("calladex/fhchat", "Handle delete post failed");
                AppUtils.showToast(getContext(), getException().getMessage(), false);
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                mProfileViewModel.deletePost(homeFeed);
                Log.e("calladex/fhchat", "Handle delete post success");
                AppUtils.showToast(getContext(), "Post deleted successfully", false);
            }
        });
    }

    /**
     * Logs the tap and shows a confirmation dialog; only the Yes button calls sendReportPost.
     */
    @Override
    public void onReportClicked(Post post) {
        Bundle firebaseLogBundle = new Bundle();
        firebaseLogBundle.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
        firebaseLogBundle.putString("postId", post.getId());
        AnalyticsUtils.log("home_feed_post_report_click", firebaseLogBundle);


        Log.e("calladex/fhchat", "Handle click on report button post, ID: " + post.getId());
        new AlertDialog.Builder(getActivity())
                .setTitle("Report Post")
                .setMessage("This post will be reported to the administrators for review.\n\nThe post will still be visible to you and other members until it is reviewed.\n\nDo you really want to proceed?")
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton(android.R.string.yes, (dialog, whichButton) -> {
                    sendReportPost(post);
                })
                .setNegativeButton(android.R.string.no, null).show();
    }

    /**
     * On success a second dialog says the report was forwarded; the post stays in the list.
     */
    private void sendReportPost(Post p) {
        Bundle firebaseLogBundle = new Bundle();
        firebaseLogBundle.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
        firebaseLogBundle.putString("postId", p.getId());
        AnalyticsUtils.log("home_feed_post_report_confirm", firebaseLogBundle);

        mSocketConnection.reportPost(p.getId(), new SocketResponseHandler(getActivity()) {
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
                        .setNegativeButton(android.R.string.ok, null).show();
            }
        });
    }

    /**
     * Opens another profile screen for the post's author with the User object. When the author is
     * the signed-in user the ids match and nothing happens.
     */
    @Override
    public void onProfileClicked(HomeFeed homeFeed, int position) {
        Post post = homeFeed.getPost();
        Bundle firebaseLogBundle = new Bundle();
        firebaseLogBundle.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
        firebaseLogBundle.putString("postId", post.getId());
        AnalyticsUtils.log("home_feed_post_user_avatar_click", firebaseLogBundle);

        Bundle args = new Bundle();
        args.putSerializable("user", post.getUser());

        if (!post.getUser().getId().equals(((MyApplication) getActivity().getApplication()).getUser_2().getId())) {
            Navigation.findNavController(getView()).navigate(R.id.action_profileFragment_to_navigation_profile, args);
        }
    }

    @Override
    public void onDocumentClicked(HomeFeed homeFeed, int position) {
        Post post = homeFeed.getPost();
        // Below Android 10, the download starts only with storage permission. Otherwise the user is
        // asked, or sent to settings once a rationale is due.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            Log.d("calladex/fhchat", "checkStoragePermission: we have required permissions");

            // The media link and original file name go to AppUtils.downloadFile; the toast is
            // shown just before that call.
            MediaObject mediaObject = post.getMediaObject();
            String mediaLink = mediaObject.getMediaLink();
            String fileName = mediaObject.getOriginalFileName();
            AppUtils.showToast(getContext(), "Download started...", false);
            AppUtils.downloadFile(getContext(), fileName, mediaLink);
        } else {
            if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show the rationale dialog to the user to ask them to open app settings screen to enable the storage permission
                showPermissionRationaleDialog();
            } else {
                // No explanation needed; request the permission
                requestPermissions(
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        Constants.STORAGE_PERMISSION_REQUEST_CODE
                );
            }
        }
    }


    /**
     * Shows the post's image full screen in the same popup as the avatar; a post without a media
     * object is ignored.
     */
    @Override
    public void onMediaImageClicked(HomeFeed homeFeed, int position) {
        Post post = homeFeed.getPost();

        MediaObject mediaObject = post.getMediaObject();
        if (mediaObject != null) {
            String mediaLink = mediaObject.getMediaLink(mediaObject.getId());
            showPopup(getActivity(), mediaLink);
        }
    }

    /**
     * Acts only on "link" media. The link, run through getMediaLink, is passed to
     * AppUtils.getIdFromYTLink; only when that result contains the text "error" is the raw link
     * opened with ACTION_VIEW, otherwise this method does nothing.
     */
    @Override
    public void onPostLinkClicked(HomeFeed homeFeed, int position) {
        Post post = homeFeed.getPost();

        MediaObject mediaObject = post.getMediaObject();
        if (mediaObject != null) {
            if (mediaObject.getMediaType().equals("link")) {
                if (AppUtils.getIdFromYTLink(mediaObject.getMediaLink(mediaObject.getLink())).contains("error")) {
                    String mediaLink = mediaObject.getLink();
                    Log.d("calladex/fhchat", "onClick: " + mediaLink);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(mediaLink));
                    getActivity().startActivity(intent);
                }
            }

        }
    }

    /**
     * Yes opens this app's system settings page, addressed by a package URI built from the package
     * name, where storage access can be granted by hand; Cancel just closes the dialog.
     */
    private void showPermissionRationaleDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                .setTitle("Permission Required")
                .setMessage("Give permission to access media");

        builder.setPositiveButton("Yes", (dialog, which) -> {
            Log.d("calladex/fhchat", "showPermissionRationaleDialog: YES Click");
            Intent intent = new Intent();
            intent.setAction(ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
            startActivity(intent);
        });

        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());
        builder.show();

    }

    /**
     * Only the storage request code is handled. A grant does not resume the download, so the user
     * is asked to tap the document again. A denial, or an empty result from an interrupted
     * request, is logged to analytics.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == Constants.STORAGE_PERMISSION_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                AppUtils.showToast(getContext(), "Click again to download", false);
            } else {
                Bundle firebaseLogBundle = new Bundle();
                firebaseLogBundle.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
                AnalyticsUtils.log("home_feed_download_storage_permission_denied", firebaseLogBundle);
            }
        }
    }

    /**
     * Opens the post options sheet for this entry, with the signed-in user and this fragment as
     * listener; the remaining arguments are passed as null.
     */
    @Override
    public void onOptionsClicked(HomeFeed homeFeed, int position) {
        Post post = homeFeed.getPost();
        Bundle firebaseLogBundle = new Bundle();
        firebaseLogBundle.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
        firebaseLogBundle.putString("postId", post.getId());
        AnalyticsUtils.log("home_feed_post_options_click", firebaseLogBundle);


        Log.e("calladex/fhchat", "Handle click on options button post, ID: " + post.getId());
        PostOptionBottomSheet postOptionBottomSheet = new PostOptionBottomSheet(
                null, homeFeed, null,
                ((MyApplication) getActivity().getApplication()).getUser_2(), this, null
        );
        postOptionBottomSheet.show(getChildFragmentManager(), postOptionBottomSheet.getTag());
    }

    /**
     * Logs the tap, copies the post text to the clipboard under the label "Post Text" and confirms
     * with a toast.
     */
    @Override
    public void onCopyTextClicked(Post post) {
        Bundle firebaseLogBundle = new Bundle();
        firebaseLogBundle.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
        firebaseLogBundle.putString("postId", post.getId());
        AnalyticsUtils.log("home_feed_post_copy_text_click", firebaseLogBundle);

        AppUtils.saveToClipboard(getContext(), "Post Text", post.getPostText());
        AppUtils.showToast(getContext(), "Copied", false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paging continues from the current page on resume. The saved list position is
        // reapplied.
        if (mListState != null) {
            mLayoutManager.onRestoreInstanceState(mListState);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the player held by MediaPlayerUtils when the fragment is destroyed, so playback
        // started from this list ends with the screen.
        MediaPlayerUtils.releaseMediaPlayer();
    }

    /**
     * When playback ends, the status map is emptied and the view model rebuilds statuses from
     * homeFeedList; the saved scroll position is then reapplied in case the rebinding moved the
     * list.
     */
    @Override
    public void onAudioComplete() {
        audioStatusList.clear();
        mProfileViewModel.setAudioStatus(this.homeFeedList);
        if (mListState != null)
            mLayoutManager.onRestoreInstanceState(mListState);
    }

    @Override
    public void onAudioUpdate(int currentTime) {
        int pos = -1;
        int totalDuration = 0;
        // Walks the feed by index, skipping entries without a post such as the community card.
        // Each post's id is the key, and every post is expected to have a status. The first entry
        // in the PLAYING state wins. If none is playing, pos stays -1 and no view is touched.
        for (int i = 0; i < this.homeFeedList.size(); i++) {
            if (this.homeFeedList.get(i).getPost() == null) continue;
            if (audioStatusList.get(this.homeFeedList.get(i).getPost().getId()).getAudioState() == AudioStatus.AUDIO_STATE.PLAYING.ordinal()) {
                // The adapter position is the list index plus one: the post at index 2 is looked
                // up at position 3.
                pos = i + 1;
                AudioStatus playerState = audioStatusList.get(this.homeFeedList.get(i).getPost().getId());
                totalDuration = playerState.getTotalDuration();
                break;
            }
        }
        if (pos != -1) {
            // findViewHolderForAdapterPosition returns null for a row that is not laid out, so an
            // off-screen row fails the instanceof test and only the log runs.
            if (profileRv.findViewHolderForAdapterPosition(pos) instanceof HomeFeedAdapter.AudioFeedViewHolder) {
                HomeFeedAdapter.AudioFeedViewHolder audioViewHolder = (HomeFeedAdapter.AudioFeedViewHolder) profileRv.findViewHolderForAdapterPosition(pos);
                if (audioViewHolder != null) {
                    // The maximum is set before the progress so the new position is not clamped
                    // against an older maximum.
                    audioViewHolder.mAudioSeek.setMax(totalDuration);
                    audioViewHolder.mAudioSeek.setKeyProgressIncrement(1000);
                    audioViewHolder.mAudioSeek.setProgress(currentTime);
                }
            } else {
                Log.d("calladex/fhchat", "onAudioUpdate: no adapter found");
            }
        }
    }

    /**
     * Routes a share-sheet choice by app name. A post counts as media only with a "photo" or
     * "video" media type; anything else, including no media object, goes to the text handler.
     * actionName is used as the target package on the intents, and an unknown name falls back to
     * the generic chooser handlers, as "More" does.
     */
    @Override
    public void onAppClicked(String actionName, String appName, Permalink permalink, String sharerText, Post post) {
        boolean ifMediaPost = post.getMediaObject() != null && (post.getMediaObject().getMediaType().equals("photo") || post.getMediaObject().getMediaType().equals("video"));
        switch (appName) {
            case "More":
                if (ifMediaPost) {
                    handleMoreMediaPost(post, sharerText);
                } else {
                    handleMoreTxtPost(post, sharerText);
                }
                break;
            case "WhatsApp":
                if (ifMediaPost) {
                    HandleWhatsappMediaPost(actionName, post, sharerText);
                } else {
                    HandleWhatsappTextPost(actionName, post, sharerText);
                }
                break;
            case "Telegram":
                if (ifMediaPost) {
                    HandleTgMediaPost(actionName, post, sharerText);
                } else {
                    HandleTgTextPost(actionName, post, permalink, sharerText);
                }
                break;
            case "Twitter":
                if (ifMediaPost) {
                    handleTwitterMediaPost(actionName, post, sharerText);
                } else {
                    handleTwitterTxtPost(actionName, post, sharerText);
                }
                break;
            case "Facebook":
                if (ifMediaPost) {
                    handleFbMediaPost(actionName, post, sharerText);
                } else {
                    handleFbTxtPost(actionName, post, permalink, sharerText);
                }
                break;
            case "LinkedIn":
                if (ifMediaPost) {
                    handleLinkedInMediaPost(actionName, post, sharerText);
                } else {
                    handleLinkedInTxtPost(actionName, post, permalink, sharerText);
                }
                break;
            case "Instagram":
                if (ifMediaPost) {
                    handleInstaMediaPost(actionName, post, sharerText);
                } else {
                    handleInstaTextPost(actionName, post, sharerText);
                }
                break;
            case "Pinterest":
                // Pinterest takes photos and posts without media; any other media type, including
                // video and link, gets a toast instead.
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
                if (ifMediaPost) {
                    handleMoreMediaPost(post, sharerText);
                } else {
                    handleMoreTxtPost(post, sharerText);
                }
                break;
        }

    }

    /**
     * Tries the named package first; if starting it throws, for example because the app is not
     * installed, the same text goes through a system chooser. The chooser wraps sendIntent, which
     * is only filled in on that fallback path. The shared text is the post text, a blank line,
     * then the sharer text.
     */
    private void HandleWhatsappTextPost(String actionName, Post post, String sharerText) {
        Intent sendIntent = new Intent();
        Intent sharerIntent = new Intent();
        Intent shareSheet = Intent.createChooser(sendIntent, null);

        String fullPostShare = post.getPostText() + "\n\n" + sharerText;

        try {
            sharerIntent.setAction(Intent.ACTION_SEND);
            sharerIntent.putExtra(Intent.EXTRA_TEXT, fullPostShare);
            sharerIntent.setType("text/plain");
            sharerIntent.setPackage(actionName);
            startActivity(sharerIntent);
            customShareSheetFragment.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(getContext(), "You don't have WhatsApp app. Share via other apps", true);
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, fullPostShare);
            sendIntent.setType("text/plain");
            startActivity(shareSheet);
            customShareSheetFragment.dismiss();
        }
    }

    /**
     * Photo: Glide fetches the full image as a bitmap, a worker thread turns it into a local URI
     * through AppUtils.getLocalBitmapUri, and image plus text go to the package with read
     * permission granted, or to a chooser if that fails. Video: DownloadTask downloads and shares
     * it. Any other type: a toast, and the text alone through a chooser if the post has text.
     */
    private void HandleWhatsappMediaPost(String actionName, Post post, String sharerText) {
        Intent sendIntent = new Intent();
        Intent sharerIntent = new Intent();
        Intent shareSheet = Intent.createChooser(sendIntent, null);

        String fullPostShare = post.getPostText() + "\n\n" + sharerText;
        if (post.getMediaObject().getMediaType().equals("photo")) {

            mImageDownloadProgress.setIndeterminate(true);
            mImageDownloadProgress.show();
            String mediaLink = AppUtils.getFileUri(post.getMediaObject().getId());
            Glide.with(this).asBitmap().load(mediaLink).into(new CustomTarget<Bitmap>() {
                @Override
                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                    // The bitmap is turned into a URI on a new thread, so that work stays off the
                    // main thread; toasts from this thread are posted back with runOnUiThread.
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();

                            Uri bitmapUri = AppUtils.getLocalBitmapUri(resource, getContext());
                            mImageDownloadProgress.dismiss();
                            try {
                                sharerIntent.setAction(Intent.ACTION_SEND);
                                // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the
                                // content URI of the saved image.
                                sharerIntent.setFlags(FLAG_GRANT_READ_URI_PERMISSION);
                                sharerIntent.setType("image/*");
                                sharerIntent.putExtra(Intent.EXTRA_TEXT, fullPostShare);
                                sharerIntent.putExtra(Intent.EXTRA_STREAM, bitmapUri);
                                sharerIntent.setPackage(actionName);
                                startActivity(sharerIntent);
                                customShareSheetFragment.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                                getActivity().runOnUiThread(() -> {
                                    AppUtils.showToast(getContext(), "You don't have WhatsApp app. Share via other apps", true);
                                });
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setFlags(FLAG_GRANT_READ_URI_PERMISSION);
                                sendIntent.setType("image/*");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, fullPostShare);
                                sendIntent.putExtra(Intent.EXTRA_STREAM, bitmapUri);
                                startActivity(shareSheet);
                                customShareSheetFragment.dismiss();
                            }
                        }
                    }.start();
                }

                // A failed image load closes the spinner and asks the user to try again; no intent
                // is sent.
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
            String mediaLink = post.getMediaObject().getMediaLink();
            // The post text goes along with the video as EXTRA_TEXT; the share sheet closes at
            // once while the download runs with its own progress dialog.
            downloadTask = new DownloadTask(actionName, fullPostShare);
            downloadTask.execute(mediaLink);
            customShareSheetFragment.dismiss();
        } else {
            AppUtils.showToast(getContext(), "Invalid file type. Share text, image or video posts", true);
            // The text-only fallback is skipped for an empty post text, so such a post ends with
            // the toast alone.
            if (!post.getPostText().isEmpty()) {
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, fullPostShare);
                startActivity(shareSheet);
            }
        }
    }

    /**
     * Same first attempt as HandleWhatsappTextPost. If the package cannot be started, the public
     * web share link opens instead, with the permalink short code as its url parameter and the
     * URL-encoded text as its text parameter; a failure there ends in a generic toast.
     */
    private void HandleTgTextPost(String actionName, Post post, Permalink permalink, String sharerText) {
        Intent sharerIntent = new Intent();

        String fullPostShare = post.getPostText() + "\n\n" + sharerText;
        try {

            sharerIntent.setAction(Intent.ACTION_SEND);
            sharerIntent.putExtra(Intent.EXTRA_TEXT, fullPostShare);
            sharerIntent.setType("text/plain");
            sharerIntent.setPackage(actionName);
            startActivity(sharerIntent);
            customShareSheetFragment.dismiss();
        } catch (Exception e) {
            try {
                e.printStackTrace();
                String postText = URLEncoder.encode(fullPostShare, "UTF-8");
                String telegramUrl = "https://telegram.me/share/url?url=<url>&text=<postTxt>";
                telegramUrl = telegramUrl.replaceAll("<url>", permalink.getShortCode());
                telegramUrl = telegramUrl.replaceAll("<postTxt>", postText);

                Intent openUrlIntent = new Intent(Intent.ACTION_VIEW);
                openUrlIntent.setData(Uri.parse(telegramUrl));
                startActivity(openUrlIntent);
                customShareSheetFragment.dismiss();
            } catch (Exception ex) {
                ex.printStackTrace();
                AppUtils.showToast(getContext(), "Something went wrong", false);
            }

        }
    }

    /**
     * Same flow as HandleWhatsappMediaPost, with its own fallback toast text.
     */
    private void HandleTgMediaPost(String actionName, Post post, String sharerText) {
        Intent sendIntent = new Intent();
        Intent sharerIntent = new Intent();
        Intent shareSheet = Intent.createChooser(sendIntent, null);

        String fullPostShare = post.getPostText() + "\n\n" + sharerText;
        if (post.getMediaObject().getMediaType().equals("photo")) {
            mImageDownloadProgress.setIndeterminate(true);
            mImageDownloadProgress.show();
            String mediaLink = AppUtils.getFileUri(post.getMediaObject().getId());

            Glide.with(this).asBitmap().load(mediaLink).into(new CustomTarget<Bitmap>() {
                @Override
                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();

                            Uri bitmapUri = AppUtils.getLocalBitmapUri(resource, getContext());
                            mImageDownloadProgress.dismiss();
                            try {
                                sharerIntent.setAction(Intent.ACTION_SEND);
                                sharerIntent.setFlags(FLAG_GRANT_READ_URI_PERMISSION);
                                sharerIntent.setType("image/*");
                                sharerIntent.putExtra(Intent.EXTRA_TEXT, fullPostShare);
                                sharerIntent.putExtra(Intent.EXTRA_STREAM, bitmapUri);
                                sharerIntent.setPackage(actionName);
                                startActivity(sharerIntent);
                                customShareSheetFragment.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                                getActivity().runOnUiThread(() -> {
                                    AppUtils.showToast(getContext(), "You don't have Telegram app. Share via other apps", true);
                                });
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setFlags(FLAG_GRANT_READ_URI_PERMISSION);
                                sendIntent.setType("image/*");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, fullPostShare);
                                sendIntent.putExtra(Intent.EXTRA_STREAM, bitmapUri);
                                startActivity(shareSheet);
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
            String mediaLink = post.getMediaObject().getMediaLink();
            downloadTask = new DownloadTask(actionName, fullPostShare);
            downloadTask.execute(mediaLink);
            customShareSheetFragment.dismiss();
        } else {
            AppUtils.showToast(getContext(), "Invalid file type. Share text, image or video posts", true);
            if (!post.getPostText().isEmpty()) {
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, fullPostShare);
                startActivity(shareSheet);
            }
        }
    }

    /**
     * The text is cut to a limit read from the remote config key twitterTxtLimitNew. With a limit
     * of 280 and a 40-character sharer text the cut-off is 237: a 300-character post keeps its
     * first 237 characters, then "...", a blank line and the sharer text, 282 characters in all; a
     * 200-character post is sent whole.
     */
    private void handleTwitterTxtPost(String actionName, Post post, String sharerText) {
        Intent sharerIntent = new Intent();
        String fullPostShare;
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        if (post.getPostText().length() >= Integer.parseInt(config.getString("twitterTxtLimitNew")) - sharerText.length() - 3) {
            String normTxt = post.getPostText().substring(0, Integer.parseInt(config.getString("twitterTxtLimitNew")) - sharerText.length()- 3);
            normTxt += "...\n\n" + sharerText;
            fullPostShare = normTxt;
        } else {
            fullPostShare = post.getPostText() + "\n\n" + sharerText;
        }

        try {
            sharerIntent.setAction(Intent.ACTION_SEND);
            sharerIntent.putExtra(Intent.EXTRA_TEXT, fullPostShare);
            sharerIntent.setType("text/plain");
            sharerIntent.setPackage(actionName);
            startActivity(sharerIntent);
            customShareSheetFragment.dismiss();
        } catch (Exception e) {
            e.printStackTrace();

            // The fallback opens the web intent URL with the whole encoded text appended as the
            // url parameter; a failure there is only printed, with no toast.
            try {
                String twitterUrl = "https://twitter.com/intent/tweet?url=";
                String encodedTxt = URLEncoder.encode(fullPostShare, "UTF-8");


                twitterUrl += encodedTxt;

                Intent openUrlIntent = new Intent(Intent.ACTION_VIEW);
                openUrlIntent.setData(Uri.parse(twitterUrl));
                startActivity(openUrlIntent);
                customShareSheetFragment.dismiss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Builds both the full text and a limited one as in handleTwitterTxtPost. The app and
     * DownloadTask receive the limited text, while the chooser fallbacks receive the full text.
     */
    private void handleTwitterMediaPost(String actionName, Post post, String sharerText) {
        Intent sendIntent = new Intent();
        Intent sharerIntent = new Intent();
        Intent shareSheet = Intent.createChooser(sendIntent, null);

        String fullPostShare = post.getPostText() + "\n\n" + sharerText;
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        String normTwitterTxt;
        if (post.getPostText().length() >= Integer.parseInt(config.getString("twitterTxtLimitNew")) - sharerText.length() - 3) {
            normTwitterTxt = post.getPostText().substring(0, Integer.parseInt(config.getString("twitterTxtLimitNew")) - sharerText.length() - 3);
            normTwitterTxt += "...\n\n" + sharerText;
        } else {
            normTwitterTxt = post.getPostText() + "\n\n" + sharerText;
        }
        // An effectively final copy, so the Glide callback and the worker thread can capture it.
        String finalTwitterText = normTwitterTxt;
        if (post.getMediaObject().getMediaType().equals("photo")) {

            mImageDownloadProgress.setIndeterminate(true);
            mImageDownloadProgress.show();
            String mediaLink = AppUtils.getFileUri(post.getMediaObject().getId());

            Glide.with(this).asBitmap().load(mediaLink).into(new CustomTarget<Bitmap>() {
                @Override
                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();

                            Uri bitmapUri = AppUtils.getLocalBitmapUri(resource, getContext());
                            mImageDownloadProgress.dismiss();
                            try {
                                sharerIntent.setAction(Intent.ACTION_SEND);
                                sharerIntent.setFlags(FLAG_GRANT_READ_URI_PERMISSION);
                                sharerIntent.setType("image/*");
                                sharerIntent.putExtra(Intent.EXTRA_TEXT, finalTwitterText);
                                sharerIntent.putExtra(Intent.EXTRA_STREAM, bitmapUri);
                                sharerIntent.setPackage(actionName);
                                startActivity(sharerIntent);
                                customShareSheetFragment.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                                getActivity().runOnUiThread(() -> {
                                    AppUtils.showToast(getContext(), "You don't have Twitter app. Share via other apps", true);
                                });
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setFlags(FLAG_GRANT_READ_URI_PERMISSION);
                                sendIntent.setType("image/*");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, fullPostShare);
                                sendIntent.putExtra(Intent.EXTRA_STREAM, bitmapUri);
                                startActivity(shareSheet);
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
            String mediaLink = post.getMediaObject().getMediaLink();
            downloadTask = new DownloadTask(actionName, finalTwitterText);
            downloadTask.execute(mediaLink);
            customShareSheetFragment.dismiss();
        } else {
            AppUtils.showToast(getContext(), "Invalid file type. Share text, image or video posts", true);
            if (!post.getPostText().isEmpty()) {
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, fullPostShare);
                startActivity(shareSheet);
            }
        }
    }

    /**
     * Limited like the Twitter text, but with the remote config key linkedInTxtLimitNew. If the
     * package cannot be started, the limited text is copied to the clipboard and the web share
     * page opens with the permalink link appended as its url parameter.
     */
    private void handleLinkedInTxtPost(String actionName, Post post, Permalink permalink, String sharerText) {
        Intent sharerIntent = new Intent();
        String fullPostShare;
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        if (post.getPostText().length() >= Integer.parseInt(config.getString("linkedInTxtLimitNew")) - sharerText.length() - 3) {
            String normTxt = post.getPostText().substring(0, Integer.parseInt(config.getString("linkedInTxtLimitNew"))- sharerText.length() - 3);
            normTxt = normTxt+ "...\n\n" + sharerText;
            fullPostShare = normTxt;
        } else {
            fullPostShare = post.getPostText() + "\n\n" + sharerText;
        }

        try {
            sharerIntent.setAction(Intent.ACTION_SEND);
            sharerIntent.putExtra(Intent.EXTRA_TEXT, fullPostShare);
            sharerIntent.setType("text/plain");
            sharerIntent.setPackage(actionName);
            startActivity(sharerIntent);
            customShareSheetFragment.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
            try {

                AppUtils.saveToClipboard(getContext(), "Post text", fullPostShare);
                AppUtils.showToast(getContext(), "Post copied to clipboard", true);

                String linkedInUrl = "https://www.linkedin.com/sharing/share-offsite/?url=";

                linkedInUrl += permalink.getLink();


                Intent openUrlIntent = new Intent(Intent.ACTION_VIEW);
                openUrlIntent.setData(Uri.parse(linkedInUrl));
                startActivity(openUrlIntent);
                customShareSheetFragment.dismiss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Copies the limited text to the clipboard before sending the image, and likewise for videos.
     * The app and DownloadTask get the limited text, the chooser fallbacks the full one.
     */
    private void handleLinkedInMediaPost(String actionName, Post post, String sharerText) {
        Intent sendIntent = new Intent();
        Intent sharerIntent = new Intent();
        Intent shareSheet = Intent.createChooser(sendIntent, null);

        String fullPostShare = post.getPostText() + "\n\n" + sharerText;
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        String normLinkedInTxt;
        if (post.getPostText().length() >= Integer.parseInt(config.getString("linkedInTxtLimitNew")) - sharerText.length() - 3) {
            normLinkedInTxt = post.getPostText().substring(0, Integer.parseInt(config.getString("linkedInTxtLimitNew"))- sharerText.length() - 3);
            normLinkedInTxt += "...\n\n" + sharerText;
        } else {
            normLinkedInTxt = post.getPostText() + "\n\n" + sharerText;
        }
        String finalLinkedInText = normLinkedInTxt;
        if (post.getMediaObject().getMediaType().equals("photo")) {
            mImageDownloadProgress.setIndeterminate(true);
            mImageDownloadProgress.show();
            String mediaLink = AppUtils.getFileUri(post.getMediaObject().getId());
            Glide.with(this).asBitmap().load(mediaLink).into(new CustomTarget<Bitmap>() {
                @Override
                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();

                            Uri bitmapUri = AppUtils.getLocalBitmapUri(resource, getContext());
                            mImageDownloadProgress.dismiss();
                            try {
                                // The clipboard write and its toast are posted to the UI thread
                                // before the intent is started from the worker thread.
                                getActivity().runOnUiThread(() -> {
                                    AppUtils.saveToClipboard(getContext(), "Post text", finalLinkedInText);
                                    AppUtils.showToast(getContext(), "Post copied to clipboard", true);
                                });

                                sharerIntent.setAction(Intent.ACTION_SEND);
                                sharerIntent.setFlags(FLAG_GRANT_READ_URI_PERMISSION);
                                sharerIntent.setType("image/*");
                                sharerIntent.putExtra(Intent.EXTRA_TEXT, finalLinkedInText);
                                sharerIntent.putExtra(Intent.EXTRA_STREAM, bitmapUri);
                                sharerIntent.setPackage(actionName);
                                startActivity(sharerIntent);
                                customShareSheetFragment.dismiss();

                            } catch (Exception e) {
                                getActivity().runOnUiThread(() -> {
                                    AppUtils.showToast(getContext(), "You don't have Linkedin app. Share via other apps", true);
                                });
                                e.printStackTrace();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setFlags(FLAG_GRANT_READ_URI_PERMISSION);
                                sendIntent.setType("image/*");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, fullPostShare);
                                sendIntent.putExtra(Intent.EXTRA_STREAM, bitmapUri);
                                startActivity(shareSheet);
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
            String mediaLink = post.getMediaObject().getMediaLink();
            downloadTask = new DownloadTask(actionName, finalLinkedInText);
            downloadTask.execute(mediaLink);
            AppUtils.saveToClipboard(getContext(), "Post text", finalLinkedInText);
            AppUtils.showToast(getContext(), "Post copied to clipboard", true);
            customShareSheetFragment.dismiss();
        } else {
            AppUtils.showToast(getContext(), "Invalid file type. Share text, image or video posts", true);
            if (!post.getPostText().isEmpty()) {
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, fullPostShare);
                startActivity(shareSheet);
            }
        }
    }

    /**
     * Copies the post text to the clipboard, then sends only the sharer text to the app. The
     * fallback opens the web share dialog with the permalink link, the URL-encoded post text and
     * the post id substituted into the template.
     */
    private void handleFbTxtPost(String actionName, Post post, Permalink permalink, String sharerText) {
        Intent sharerIntent = new Intent();

        try {

            AppUtils.saveToClipboard(getContext(), "Post text", post.getPostText());
            AppUtils.showToast(getContext(), "Post copied to clipboard", true);

            sharerIntent.setAction(Intent.ACTION_SEND);
            sharerIntent.putExtra(Intent.EXTRA_TEXT, sharerText);
            sharerIntent.setType("text/plain");
            sharerIntent.setPackage(actionName);
            startActivity(sharerIntent);
            customShareSheetFragment.dismiss();
        } catch (Exception e) {
            e.printStackTrace();

            try {
                String postText = "https://www.facebook.com/dialog/share?href=<url>&app_id=YOUR_FACEBOOK_APP_ID&quote=<postTxt>&redirect_uri=https://social.example/posts/<postId>";
                postText = postText.replaceAll("<url>", permalink.getLink());
                String txt = URLEncoder.encode(post.getPostText(), "UTF-8");
                postText = postText.replaceAll("<postTxt>", txt);
                postText = postText.replaceAll("<postId>", post.getId());

                Intent openUrlIntent = new Intent(Intent.ACTION_VIEW);
                openUrlIntent.setData(Uri.parse(postText));
                startActivity(openUrlIntent);
                customShareSheetFragment.dismiss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * For photos and videos alike, the clipboard gets the full text while the app receives only
     * the sharer text; the chooser fallbacks get the full text.
     */
    private void handleFbMediaPost(String actionName, Post post, String sharerText) {
        Intent sendIntent = new Intent();
        Intent sharerIntent = new Intent();
        Intent shareSheet = Intent.createChooser(sendIntent, null);

        String fullPostShare = post.getPostText() + "\n\n" + sharerText;
        if (post.getMediaObject().getMediaType().equals("photo")) {
            mImageDownloadProgress.setIndeterminate(true);
            mImageDownloadProgress.show();
            String mediaLink = AppUtils.getFileUri(post.getMediaObject().getId());
            Glide.with(this).asBitmap().load(mediaLink).into(new CustomTarget<Bitmap>() {
                @Override
                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();

                            Uri bitmapUri = AppUtils.getLocalBitmapUri(resource, getContext());
                            mImageDownloadProgress.dismiss();
                            try {
                                getActivity().runOnUiThread(() -> {
                                    AppUtils.saveToClipboard(getContext(), "Post text", fullPostShare);
                                    AppUtils.showToast(getContext(), "Post copied to clipboard", false);
                                });

                                sharerIntent.setAction(Intent.ACTION_SEND);
                                sharerIntent.setFlags(FLAG_GRANT_READ_URI_PERMISSION);
                                sharerIntent.setType("image/*");
                                sharerIntent.putExtra(Intent.EXTRA_TEXT, sharerText);
                                sharerIntent.putExtra(Intent.EXTRA_STREAM, bitmapUri);
                                sharerIntent.setPackage(actionName);
                                startActivity(sharerIntent);
                                customShareSheetFragment.dismiss();

                            } catch (Exception e) {
                                e.printStackTrace();
                                getActivity().runOnUiThread(() -> {
                                    AppUtils.showToast(getContext(), "You don't have Facebook app. Share via other apps", true);
                                });
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setFlags(FLAG_GRANT_READ_URI_PERMISSION);
                                sendIntent.setType("image/*");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, fullPostShare);
                                sendIntent.putExtra(Intent.EXTRA_STREAM, bitmapUri);
                                startActivity(shareSheet);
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
            String mediaLink = post.getMediaObject().getMediaLink();
            downloadTask = new DownloadTask(actionName, sharerText);
            downloadTask.execute(mediaLink);
            AppUtils.saveToClipboard(getContext(), "Post text", fullPostShare);
            AppUtils.showToast(getContext(), "Post copied to clipboard", true);
            customShareSheetFragment.dismiss();
        } else {
            AppUtils.showToast(getContext(), "Invalid file type. Share text, image or video posts", true);
            if (!post.getPostText().isEmpty()) {
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, fullPostShare);
                startActivity(shareSheet);
            }
        }
    }

    /**
     * A text-only post is shared as an image: Glide loads the generated post image from
     * Constants.POST_SHARE_IMAGE_URI with its postId placeholder replaced by the post id. The
     * clipboard gets the full text plus a fixed handle, and the app receives the image with the
     * sharer text as EXTRA_TITLE instead of EXTRA_TEXT.
     */
    private void handleInstaTextPost(String actionName, Post post, String sharerText) {
        Intent sendIntent = new Intent();
        Intent sharerIntent = new Intent();
        Intent shareSheet = Intent.createChooser(sendIntent, null);

        String fullPostShare = post.getPostText() + "\n\n" + sharerText;
        String mediaUrl = Constants.POST_SHARE_IMAGE_URI;
        mediaUrl = mediaUrl.replaceAll("<postId>", post.getId());
        mImageDownloadProgress.setIndeterminate(true);
        mImageDownloadProgress.show();
        Glide.with(this).asBitmap().load(mediaUrl).into(new CustomTarget<Bitmap>() {
            @Override
            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                new Thread() {
                    @Override
                    public void run() {
                        super.run();

                        Uri bitmapUri = AppUtils.getLocalBitmapUri(resource, getContext());
                        mImageDownloadProgress.dismiss();
                        try {
                            getActivity().runOnUiThread(() -> {
                                AppUtils.saveToClipboard(getContext(), "Share", fullPostShare + " @exampleapp");
                                AppUtils.showToast(getContext(), "Post copied to clipboard", true);
                            });

                            sharerIntent.setAction(Intent.ACTION_SEND);
                            sharerIntent.setFlags(FLAG_GRANT_READ_URI_PERMISSION);
                            sharerIntent.setType("image/*");
                            sharerIntent.putExtra(Intent.EXTRA_TITLE, sharerText);
                            sharerIntent.putExtra(Intent.EXTRA_STREAM, bitmapUri);
                            sharerIntent.setPackage(actionName);
                            startActivity(sharerIntent);
                            customShareSheetFragment.dismiss();

                        } catch (Exception e) {
                            e.printStackTrace();
                            getActivity().runOnUiThread(() -> {
                                AppUtils.showToast(getContext(), "You don't have Instagram app. Share via other apps", true);
                            });
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setFlags(FLAG_GRANT_READ_URI_PERMISSION);
                            sendIntent.setType("image/*");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, fullPostShare);
                            sendIntent.putExtra(Intent.EXTRA_STREAM, bitmapUri);
                            startActivity(shareSheet);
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

    /**
     * Photos take the same clipboard and EXTRA_TITLE route as handleInstaTextPost, using the
     * post's own image. Videos go through DownloadTask with the full text, and the clipboard gets
     * the text plus the handle.
     */
    private void handleInstaMediaPost(String actionName, Post post, String sharerText) {
        Intent sendIntent = new Intent();
        Intent sharerIntent = new Intent();
        Intent shareSheet = Intent.createChooser(sendIntent, null);

        String fullPostShare = post.getPostText() + "\n\n" + sharerText;
        if (post.getMediaObject().getMediaType().equals("photo")) {
            mImageDownloadProgress.setIndeterminate(true);
            mImageDownloadProgress.show();
            String mediaLink = AppUtils.getFileUri(post.getMediaObject().getId());
            Glide.with(this).asBitmap().load(mediaLink).into(new CustomTarget<Bitmap>() {
                @Override
                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();

                            Uri bitmapUri = AppUtils.getLocalBitmapUri(resource, getContext());
                            mImageDownloadProgress.dismiss();
                            try {
                                getActivity().runOnUiThread(() -> {
                                    AppUtils.saveToClipboard(getContext(), "Share", fullPostShare + " @exampleapp");
                                    AppUtils.showToast(getContext(), "Post copied to clipboard", true);
                                });

                                sharerIntent.setAction(Intent.ACTION_SEND);
                                sharerIntent.setFlags(FLAG_GRANT_READ_URI_PERMISSION);
                                sharerIntent.setType("image/*");
                                sharerIntent.putExtra(Intent.EXTRA_TITLE, sharerText);
                                sharerIntent.putExtra(Intent.EXTRA_STREAM, bitmapUri);
                                sharerIntent.setPackage(actionName);
                                startActivity(sharerIntent);
                                customShareSheetFragment.dismiss();

                            } catch (Exception e) {
                                e.printStackTrace();
                                getActivity().runOnUiThread(() -> {
                                    AppUtils.showToast(getContext(), "You don't have Instagram app. Share via other apps", true);
                                });
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setFlags(FLAG_GRANT_READ_URI_PERMISSION);
                                sendIntent.setType("image/*");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, fullPostShare);
                                sendIntent.putExtra(Intent.EXTRA_STREAM, bitmapUri);
                                startActivity(shareSheet);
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
            String mediaLink = post.getMediaObject().getMediaLink();
            downloadTask = new DownloadTask(actionName, fullPostShare);
            downloadTask.execute(mediaLink);
            AppUtils.saveToClipboard(getContext(), "Post text", fullPostShare + " @exampleapp");
            AppUtils.showToast(getContext(), "Post copied to clipboard", true);
            customShareSheetFragment.dismiss();
        } else {
            AppUtils.showToast(getContext(), "Invalid file type. Share text, image or video posts", true);
            if (!post.getPostText().isEmpty()) {
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, fullPostShare);
                startActivity(shareSheet);
            }
        }
    }

    /**
     * Opens the pin creation page in whatever handles the URL; no package is tried first. The
     * description is the author's display name, " : ", the post text, a blank line and the sharer
     * text; the image is the post's media file, or the generated share image for posts without
     * media.
     */
    private void handlePinterestPost(Post post, Permalink permalink, String sharerText) {
        String fullPostText = post.getUser().getDisplayName() + " : " + post.getPostText() + "\n" + "\n" + sharerText;
        String imageUri;

        if (post.getMediaObject() != null)
            imageUri = AppUtils.getFileUri(post.getMediaObject().getId());
        else
            imageUri = Constants.POST_SHARE_IMAGE_URI.replaceAll("<postId>", post.getId());

        try {
            String pinterestUrl = "https://in.pinterest.com/pin/create/button/?url=<permalink>&description=<postTxt>&media=<imageUrl>";

            // Each value is URL-encoded before substitution. URLEncoder also escapes '$' and '\',
            // which replaceAll would otherwise read as special characters in the replacement text.
            pinterestUrl = pinterestUrl.replaceAll("<permalink>", URLEncoder.encode(permalink.getLink(), "UTF-8"));
            pinterestUrl = pinterestUrl.replaceAll("<postTxt>", URLEncoder.encode(fullPostText, "UTF-8"));
            pinterestUrl = pinterestUrl.replaceAll("<imageUrl>", URLEncoder.encode(imageUri, "UTF-8"));

            Log.d("calladex/fhchat", "onResourceReady: URL " + pinterestUrl);
            Intent openUrlIntent = new Intent(Intent.ACTION_VIEW);
            openUrlIntent.setData(Uri.parse(pinterestUrl));
            startActivity(openUrlIntent);
            customShareSheetFragment.dismiss();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends the text through the system chooser without a package and closes the share sheet right
     * after.
     */
    private void handleMoreTxtPost(Post post, String sharerText) {
        Intent sendIntent = new Intent();
        Intent shareSheet = Intent.createChooser(sendIntent, null);

        String fullPostShare = post.getPostText() + "\n\n" + sharerText;
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, fullPostShare);
        sendIntent.setType("text/plain");
        startActivity(shareSheet);
        customShareSheetFragment.dismiss();
    }

    /**
     * Like the per-app media handlers but with no package attempt: a photo goes straight to a
     * chooser once its bitmap has a local URI, and DownloadTask gets a null package, so its intent
     * is not tied to one app.
     */
    private void handleMoreMediaPost(Post post, String sharerText) {
        Intent sendIntent = new Intent();
        Intent shareSheet = Intent.createChooser(sendIntent, null);

        String fullPostShare = post.getPostText() + "\n\n" + sharerText;
        if (post.getMediaObject().getMediaType().equals("photo")) {
            mImageDownloadProgress.setIndeterminate(true);
            mImageDownloadProgress.show();
            String mediaLink = AppUtils.getFileUri(post.getMediaObject().getId());
            Glide.with(this).asBitmap().load(mediaLink).into(new CustomTarget<Bitmap>() {
                @Override
                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();

                            Uri bitmapUri = AppUtils.getLocalBitmapUri(resource, getContext());
                            mImageDownloadProgress.dismiss();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setFlags(FLAG_GRANT_READ_URI_PERMISSION);
                            sendIntent.setType("image/*");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, fullPostShare);
                            sendIntent.putExtra(Intent.EXTRA_STREAM, bitmapUri);
                            startActivity(shareSheet);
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
            String mediaLink = post.getMediaObject().getMediaLink();
            downloadTask = new DownloadTask(null, fullPostShare);
            downloadTask.execute(mediaLink);
            customShareSheetFragment.dismiss();
        } else {
            AppUtils.showToast(getContext(), "Invalid file type. Share text, image or video posts", true);
            if (!post.getPostText().isEmpty()) {
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, fullPostShare);
                startActivity(shareSheet);
            }
        }
    }

    /**
     * Opens the post editor prefilled with the post text and the sharer text, joined by a single
     * newline instead of the blank line used for external apps.
     */
    @Override
    public void onShareToPostClicked(Post post, String sharerText) {
        Bundle bundle = new Bundle();
        String postText = post.getPostText() + "\n" + sharerText;
        bundle.putString("text", postText);
        NavHostFragment.findNavController(getParentFragment())
                .navigate(R.id.action_profileFragment_to_navigation_create_post_new, bundle);
    }

    /**
     * Opens the navigation_intent destination with the same joined text and showHeader set to
     * false.
     */
    @Override
    public void onShareToChatsClicked(Post post, String sharerText) {
        Bundle bundle = new Bundle();
        String postText = post.getPostText() + "\n" + sharerText;
        bundle.putString("text", postText);
        bundle.putBoolean("showHeader", false);
        NavHostFragment.findNavController(getParentFragment())
                .navigate(R.id.action_profileFragment_to_navigation_intent, bundle);
    }

    @Override
    public void onShareSheetCancel() {
        customShareSheetFragment.dismiss();
    }

    /**
     * Opens the video player with the post's media object; fromWhere is passed as an empty string.
     */
    @Override
    public void onVideoZoomClicked(HomeFeed homeFeed, int position) {
        Post post = homeFeed.getPost();
        Bundle args = new Bundle();
        args.putSerializable("mediaObject", post.getMediaObject());
        args.putString("fromWhere", "");

        if (getParentFragment() != null) {
            NavHostFragment.findNavController(getParentFragment())
                    .navigate(R.id.action_profileFragment_to_navigation_video_player, args);
        }
    }

    /**
     * Both a post's tag and a chip open the same tag screen with the Tag, only when a parent
     * fragment exists.
     */
    @Override
    public void onTagClicked(HomeFeed homeFeed, Tag tag, int position) {
        if (getParentFragment() != null) {
            Bundle args = new Bundle();
            args.putSerializable("tag", tag);
            NavHostFragment.findNavController(getParentFragment())
                    .navigate(R.id.action_profileFragment_to_navigation_tag, args);
        }
    }

    @Override
    public void onChipClicked(Tag tag) {
        if (getParentFragment() != null) {
            Bundle args = new Bundle();
            args.putSerializable("tag", tag);
            NavHostFragment.findNavController(getParentFragment())
                    .navigate(R.id.action_profileFragment_to_navigation_tag, args);
        }
    }

    /**
     * Opens the community landing screen with the community and an explicit null userCommunity.
     */
    @Override
    public void onCommunityClicked(Community community) {
        Bundle args = new Bundle();
        args.putSerializable("community", community);
        args.putSerializable("userCommunity", null);

        if (getParentFragment() != null) {
            NavHostFragment.findNavController(getParentFragment())
                    .navigate(R.id.action_profileFragment_to_navigation_town_landing, args);
        }
    }

    @Override
    public void onHeaderClicked() {

    }

    @Override
    public void onPostTagClicked(HomeFeed homeFeed, int position) {

    }

    @Override
    public void onCommunityNameClicked(HomeFeed homeFeed, int position) {

    }

    @Override
    public void onSeeAllClicked() {
        // Delegates to MainActivity.onTownClick when the fragment still has an activity.
        if (getActivity() != null) {
            ((MainActivity) getActivity()).onTownClick();
        }
    }

    @Override
    public void onDeleteClicked(TagItem home_main, Post post) {

    }

    /**
     * Downloads a video from the first URL argument into the app's external files directory, then
     * starts a share intent for it from doInBackground. The result is null on success or cancel
     * and an error text otherwise; onPostExecute turns it into a toast. The lint suppression
     * covers this inner class holding its fragment.
     */
    @SuppressLint("StaticFieldLeak")
    private class DownloadTask extends AsyncTask<String, Integer, String> {
        /**
         * A null pkgName leaves the share intent untargeted; fullPostText goes out as EXTRA_TEXT
         * on the first attempt only.
         */
        private String pkgName, fullPostText;
        /**
         * Keeps the CPU running during the download; acquired in onPreExecute and released in
         * onPostExecute or onCancelled.
         */
        private PowerManager.WakeLock mWakeLock;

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
                // Files are named by the current time in milliseconds plus ".mp4", so each
                // download gets a new file; none are removed here.
                File videoFile = new File(getContext().getExternalFilesDir(""), System.currentTimeMillis() + ".mp4");
                output = new FileOutputStream(videoFile);

                // Copies in 4096-byte chunks. total is a long, so total * 100 cannot overflow for
                // large files: 500,000 of 2,000,000 bytes publishes 25. With an unknown length of
                // -1 nothing is published and the dialog stays indeterminate.
                byte[] data = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // allow canceling with back button
                    if (isCancelled()) {
                        input.close();
                        // A cancelled download returns null; AsyncTask then calls onCancelled
                        // instead of onPostExecute.
                        return null;
                    } else {
                        total += count;
                        // publishing the progress....
                        if (fileLength > 0) // only if total length is known
                            publishProgress((int) (total * 100 / fileLength));
                        output.write(data, 0, count);
                    }
                }
                Uri videoUri;
                // From API 24 a file URI passed to another app throws FileUriExposedException, so
                // there a FileProvider content URI under this app's authority is used.
                if (Build.VERSION.SDK_INT >= 24) {
                    videoUri = FileProvider.getUriForFile(getContext(), "org.calladex.messenger2.provider", videoFile);
                } else {
                    videoUri = Uri.fromFile(videoFile);
                }

                try {
                    Intent sharerIntent = new Intent();
                    sharerIntent.setAction(Intent.ACTION_SEND);
                    sharerIntent.setFlags(FLAG_GRANT_READ_URI_PERMISSION);
                    sharerIntent.setType("video/mp4");
                    sharerIntent.putExtra(Intent.EXTRA_TEXT, fullPostText);
                    sharerIntent.putExtra(Intent.EXTRA_STREAM, videoUri);
                    if (pkgName != null) {
                        sharerIntent.setPackage(pkgName);
                    }
                    startActivity(sharerIntent);
                } catch (Exception e) {
                    // If the targeted app cannot be started, a chooser shows with the video only;
                    // the post text is not attached on this path.
                    e.printStackTrace();
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setFlags(FLAG_GRANT_READ_URI_PERMISSION);
                    sendIntent.setType("video/mp4");
                    sendIntent.putExtra(Intent.EXTRA_STREAM, videoUri);
                    Intent shareSheet = Intent.createChooser(sendIntent, null);
                    startActivity(shareSheet);
                }

            } catch (Exception e) {
                // Any exception while connecting, reading, writing or sharing becomes the result
                // string and leads to the failure toast.
                e.printStackTrace();
                return e.toString();
            } finally {
                // Streams and the connection are closed on every path out of the try, including
                // the early returns.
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
            // 10 * 60 * 1000 ms is 600,000 ms; the lock lapses by itself after ten minutes, and
            // onPostExecute or onCancelled release it sooner.
            mWakeLock.acquire(10 * 60 * 1000L /*10 minutes*/);
            // The dialog appears before any bytes arrive and starts indeterminate, as set up in
            // init.
            mVideoDownloadProgress.show();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // if we get here, length is known, now set indeterminate to false
            mVideoDownloadProgress.setIndeterminate(false);
            // A maximum of 100 matches the percentage published from doInBackground.
            mVideoDownloadProgress.setMax(100);
            mVideoDownloadProgress.setProgress(progress[0]);
        }

        @Override
        protected void onCancelled(String result) {
            // Only the wake lock needs releasing here: the cancel comes from the progress dialog,
            // and cancelling a dialog already dismisses it.
            mWakeLock.release();
        }

        @Override
        protected void onPostExecute(String result) {
            // Releases the wake lock and closes the dialog; a null result means success, any text
            // a failure.
            mWakeLock.release();
            mVideoDownloadProgress.dismiss();
            if (result != null)
                AppUtils.showToast(getContext(), "Video failed to download. Try again", false);
            else
                AppUtils.showToast(getContext(), "Download Completed", false);
        }
    }
}
