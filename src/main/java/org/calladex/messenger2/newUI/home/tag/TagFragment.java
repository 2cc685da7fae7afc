/*
 * Shows one tag's page: a header with the title, member count and follow button above a paged list
 * of member, town and post rows. The tag from the arguments is handed to TagViewModel. Its
 * observer fills the header and calls getFeed, whose socket response becomes TagItem rows that
 * flow back through view-model LiveData into TagAdapter. The scroll listener and getFeed share
 * currentPage, isScrollLoading and isLastPage. Reaction and delete results reach the view model
 * only after the server confirms them. Sharing fetches a permalink and opens a share sheet, and
 * onAppClicked then picks a per-app handler that sends text, a saved bitmap, or a video fetched by
 * DownloadTask.
 */
package org.calladex.messenger2.newUI.home.tag;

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
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;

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
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.calladex.messenger2.MainActivity;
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
import org.calladex.messenger2.models.User;
import org.calladex.messenger2.net.SocketConnection;
import org.calladex.messenger2.net.SocketResponseHandler;
import org.calladex.messenger2.newUI.PostOptionBottomSheet;
import org.calladex.messenger2.newUI.modals.TagItem;
import org.calladex.messenger2.ui.CustomShareSheetFragment;
import org.calladex.messenger2.ui.OnPostClickListener2;
import org.calladex.messenger2.ui.OnPostClickListener3;
import org.calladex.messenger2.ui.OnShareSheetClickListener;
import org.calladex.messenger2.utils.AnalyticsUtils;
import org.calladex.messenger2.utils.AppUtils;
import org.calladex.messenger2.utils.AudioStatus;
import org.calladex.messenger2.utils.JSONUtils;
import org.calladex.messenger2.utils.MediaPlayerUtils;
import org.calladex.messenger2.utils.RVLoadMoreListener;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The media-player listener, the two post-click listener interfaces and the share-sheet listener
 * are all implemented here, so adapter rows, the post option sheet, the share sheet and audio
 * playback all call back into this one fragment.
 */
public class TagFragment extends Fragment implements MediaPlayerUtils.Listener, OnPostClickListener2, OnPostClickListener3, OnShareSheetClickListener {
    /**
     * Latest row list from the view model. onAudioUpdate and onAudioComplete walk it by index, and
     * those indices are the adapter positions.
     */
    private List<TagItem> tagItems = new ArrayList<>();
    /**
     * 1-based page number that getFeed requests. The scroll listener raises it before each extra
     * load and a failed load lowers it again, but never below 1. Page 1 replaces the rows and
     * later pages append to them.
     */
    private int currentPage = 1;
    private int limit = Constants.PAGING_LIMIT;
    /**
     * True from a scroll-triggered request until its answer arrives, either success or failure.
     * RVLoadMoreListener reads it through isLoading().
     */
    private boolean isScrollLoading = false;
    private boolean isLastPage = false;
    /**
     * Tag shown on this screen. It stays null until the arguments or the view model supply one,
     * and followTag and getFeed return early while it is null.
     */
    private Tag tag = null;
    /**
     * Tags the current user follows, loaded by getUserTags. updateUI compares their ids with the
     * shown tag to decide whether the follow button appears.
     */
    private List<Tag> userTags = new ArrayList<>();

    private TagViewModel tagViewModel;

    private TextView mTitle, mMembersCount, mLoadingContainer;
    private Button mFollowText;
    private TextView mCreatePostBtn;
    /**
     * Toro's list view, which holds the tag rows. onAudioUpdate asks it for the bound view holder
     * at a given adapter position.
     */
    private Container recyclerView;
    private LinearLayoutManager linearLayoutManager;
    private ConstraintLayout mTagUIContainer;

    /**
     * Most recently started video download. The video progress dialog's cancel listener cancels
     * whatever task this holds, so each video share assigns it before calling execute.
     */
    DownloadTask downloadTask;
    /**
     * The video dialog switches to a 0–100 bar once a length is known. The image dialog has its
     * number and percent texts set to null, so it only ever shows an indeterminate bar.
     */
    private ProgressDialog mVideoDownloadProgress, mImageDownloadProgress;

    /**
     * Shared socket client, fetched in onAttach. Every server request here goes through it, and
     * the answers come back on SocketResponseHandler callbacks.
     */
    private SocketConnection socketConnection;
    /**
     * Last share sheet opened by openShareSheet. The per-app share handlers dismiss it after they
     * launch their intent.
     */
    private CustomShareSheetFragment customShareSheetFragment;

    /**
     * Saved scroll position of the layout manager. It is written on save, read back on restore,
     * and reapplied in onResume and onAudioComplete. It is never cleared, so later restores reuse
     * the same position.
     */
    private Parcelable state;
    /**
     * Map from post id to its playback status, filled by the view-model observer. onAudioUpdate
     * looks up each post row's entry here.
     */
    public HashMap<String, AudioStatus> audioStatusList;
    public static final String LIST_STATE_KEY = "tag_rv";

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Saves only after onCreateView has built the layout manager. Before that there is no list
        // position to keep.
        super.onSaveInstanceState(outState);
        if (linearLayoutManager != null) {
            state = linearLayoutManager.onSaveInstanceState();
            outState.putParcelable(LIST_STATE_KEY, state);
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Without a saved bundle, state keeps whatever value it already had.
        if (savedInstanceState != null) {
            state = savedInstanceState.getParcelable(LIST_STATE_KEY);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The socket client is set here, before onCreateView, because getUserTags runs at the end
        // of view creation and needs it.
        this.socketConnection = SocketConnection.getInstance();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Assumes the host is MainActivity and hides its bottom navigation bar while this screen
        // is shown.
        if (getActivity() != null) {
            ((MainActivity) getActivity()).hideBottomBar();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view model is scoped to this fragment, so it outlives a recreated view. That is why
        // init resets its lists on every view creation.
        tagViewModel = new ViewModelProvider(this).get(TagViewModel.class);
        View root = inflater.inflate(R.layout.fragment_tag, container, false);

        if (getActivity() != null) {
            // The callback is tied to the view's lifecycle owner, so it goes away with the view.
            // While it is active, back pops the activity's main nav controller instead of running
            // default handling.
            getActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    ((MainActivity) getActivity()).navController.popBackStack();
                }
            });
        }

        // Must run after the view model exists, because init resets the view-model lists. It also
        // binds the views that the listeners below use.
        init(root);

        if (getArguments() != null) {
            tag = (Tag) getArguments().getSerializable("tag");
            // Handing the tag to the view model is what starts the first load: once the tag
            // observer below is attached and active, it receives the tag, fills the header and
            // calls getFeed.
            tagViewModel.setTag(tag);
        }

        // The adapter starts with an empty list. Rows arrive later through setTagItem from the
        // items observer, and this fragment is passed as both click listeners.
        TagAdapter tagAdapter = new TagAdapter(new Vector<>(), getActivity(), getContext(), this, this, ((MyApplication) getActivity().getApplication()).getUser_2());

        linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), linearLayoutManager.getOrientation());
        recyclerView.addItemDecoration(dividerItemDecoration);
        recyclerView.setAdapter(tagAdapter);

        // Scrolling near the end calls loadMoreItems. The listener learns through isLoading and
        // isLastPage whether it may ask for more. The motion and scroll hooks have empty bodies on
        // this screen.
        recyclerView.addOnScrollListener(new RVLoadMoreListener(linearLayoutManager) {
            @Override
            protected void loadMoreItems() {
                // The flag is set before getFeed so isLoading already reports true while the
                // request is in flight. The page is raised first so getFeed requests the next
                // page, not the current one.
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
            public void onScrollUp() {

            }

            @Override
            public void onScrollDown() {

            }

            @Override
            public void onItemViewed(int position) {

            }
        });

        mFollowText.setOnClickListener(view -> {
            followTag();
        });

        // The current tag is passed to the create-post screen. Navigation goes through the parent
        // fragment's nav controller, so nothing happens when there is no parent.
        mCreatePostBtn.setOnClickListener(view -> {
            if (getParentFragment() != null) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("tag", tag);
                NavHostFragment.findNavController(getParentFragment()).navigate(R.id.action_navigation_tag_to_navigation_create_post_new, bundle);
            }
        });

        // Each non-null tag emission refreshes the header and loads currentPage as it stands. On a
        // fresh view that page is 1, because init reset it.
        tagViewModel.getTag().observe(getViewLifecycleOwner(), _tag -> {
            if (_tag != null) {
                tag = _tag;
                updateUI("getTag");
                getFeed();
            }
        });

        // While loading, the loading text replaces the whole tag UI container. When loading ends
        // the container comes back.
        tagViewModel.getLoading().observe(getViewLifecycleOwner(), _loading -> {
            if (_loading) {
                mLoadingContainer.setVisibility(View.VISIBLE);
                mTagUIContainer.setVisibility(View.GONE);
            } else {
                mLoadingContainer.setVisibility(View.GONE);
                mTagUIContainer.setVisibility(View.VISIBLE);
            }
        });

        // When the followed tags arrive, updateUI runs again so the follow button reflects the new
        // list.
        tagViewModel.getUserTags().observe(getViewLifecycleOwner(), tags -> {
            if (tags != null) {
                userTags = tags;
                updateUI("getUsertag");
            }
        });

        // Keeps a local copy for the audio callbacks and hands the same list to the adapter.
        tagViewModel.getItems().observe(getViewLifecycleOwner(), tagItems -> {
            this.tagItems = tagItems;
            tagAdapter.setTagItem(tagItems);
        });

        tagViewModel.getUserReactions().observe(getViewLifecycleOwner(), tagAdapter::setPostReactions);
        // Kept in a field so onAudioUpdate and onAudioComplete can read and clear the map
        // directly.
        tagViewModel.getAudioStatus().observe(getViewLifecycleOwner(), _audioStatusList -> {
            audioStatusList = _audioStatusList;
            tagAdapter.setAudioStatus(_audioStatusList);
        });

        // Requests the user's followed tags once per view creation. The result reaches updateUI
        // through the userTags observer.
        getUserTags();
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the saved scroll position when the list comes back to the foreground.
        if (state != null) {
            linearLayoutManager.onRestoreInstanceState(state);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the shared media player when the fragment itself is destroyed, not merely its
        // view.
        MediaPlayerUtils.releaseMediaPlayer();
    }

    /**
     * Follows only the shown tag, sent as a one-element id list. On success the count label shows
     * the tag's count plus one (for example 41 becomes "42 members") and the follow button is
     * hidden. Only the label changes; the tag object keeps its count. On failure the button is
     * shown again.
     */
    private void followTag() {
        if (tag == null) {
            return;
        }

        List<String> tagIds = new ArrayList<>();
        tagIds.add(tag.getId());

        socketConnection.followTags(tagIds, new SocketResponseHandler(getActivity()) {
            @Override
            public void onFailed() {
                super.onFailed();
                mFollowText.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                AppUtils.showToast(getContext(), "You are following " + tag.getTitle() + ".", false);

                mMembersCount.setText(String.format("%d members", tag.getMembersCount() + 1));
                mFollowText.setVisibility(View.GONE);
            }
        });
    }

    private void getUserTags() {
        // Asks for page 1 of the user's tags with the standard page size, so updateUI only sees
        // the followed tags in that first page.
        socketConnection.getUserTags("", 1, Constants.PAGING_LIMIT, new SocketResponseHandler(getActivity()) {
            @Override
            public void onFailed() {
                super.onFailed();
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                try {
                    JSONObject response = getResponse();
                    // The response must hold a "tags" array. If it is missing, the JSONException
                    // is printed and the view model keeps its previous list.
                    JSONArray tagsArray = response.getJSONArray("tags");
                    List<Tag> tags = JSONUtils.parseTags(tagsArray);
                    Log.e("calladex/fhchat", "onFailed: " + tags.size());
                    tagViewModel.setUserTags(tags);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Loads one page of the feed for the shown tag. The request carries four empty filters, the
     * tag id, currentPage and limit. The response's posts, communities, users and userReactions
     * arrays are turned into rows and reaction maps and pushed to the view model. The loading flag
     * is turned on through the UI thread and turned off on every outcome.
     */
    private void getFeed() {
        if (tag == null) {
            return;
        }

        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> tagViewModel.setLoading(true));
        }

        socketConnection.getFeed("", "", "", "", tag.getId(), currentPage, limit, new SocketResponseHandler(getActivity()) {
            @Override
            public void onFailed() {
                super.onFailed();
                Log.e("calladex/fhchat", "onFailed: getFeed failed");
                tagViewModel.setLoading(false);
                isScrollLoading = false;
                // Undoes the scroll listener's increment, so the next scroll asks for the same
                // page again. Page 1 is never lowered.
                if (currentPage > 1) currentPage--;
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                Log.e("calladex/fhchat", "onSuccess: getFeed success");
                // The flag is cleared before parsing, so even a malformed response lets the next
                // scroll request a page.
                isScrollLoading = false;

                try {
                    JSONObject response = getResponse();
                    List<Post> posts = JSONUtils.parsePosts(response.getJSONArray("posts"));
                    List<Community> communities = JSONUtils.parseCommunities(response.getJSONArray("communities"));
                    List<User> users = JSONUtils.parseUsers(response.getJSONArray("users"));
                    HashMap<String, HashMap<String, PostReaction>> userReactions = JSONUtils.parsePostReactions(response.getJSONArray("userReactions"));

                    int posts_size = posts.size();
                    int communities_size = communities.size();
                    int users_size = users.size();
                    // The largest of the three counts is used only in the log line below.
                    int max = Math.max(Math.max(communities_size, posts_size), users_size);
                    Log.e("calladex/fhchat", "onSuccess: " + max + " posts " + posts.size() + " communities " + communities.size() + " users " + users.size());

                    // Holds only this page's rows. Whether they replace or extend the list is
                    // decided after they are built.
                    List<TagItem> items = new ArrayList<>();

                    // With no posts, only page 1 gets the members and towns header rows. A later
                    // page produces an empty list, and appending it changes nothing.
                    if (posts_size == 0) {
                        if (currentPage == 1) {
                            if (!users.isEmpty()) {
                                items.add(new TagItem("members", null, null, users));
                            }
                            if (!communities.isEmpty()) {
                                items.add(new TagItem("towns", null, communities, null));
                            }
                        }
                    } else if (posts_size == 1) {
                        if (currentPage == 1) {
                            if (!users.isEmpty()) {
                                items.add(new TagItem("members", null, null, users));
                            }
                            if (!communities.isEmpty()) {
                                items.add(new TagItem("towns", null, communities, null));
                            }
                        }
                        items.add(new TagItem("post", posts.get(0), null, null));
                    } else {
                        for (int i = 0; i < posts_size; i++) {
                            if (i == 0 && currentPage == 1 && !users.isEmpty()) {
                                items.add(new TagItem("members", null, null, users));
                            }

                            // Towns is inserted only at index 1, which needs at least two posts,
                            // so the two branches above handle zero and one post on their own.
                            if (i == 1 && currentPage == 1 && !communities.isEmpty()) {
                                items.add(new TagItem("towns", null, communities, null));
                            }

                            items.add(new TagItem("post", posts.get(i), null, null));
                        }

                        // The condition reduces to page 1 with communities non-empty. Worked order on
                        // page 1 with users and communities: the loop gives [members, post0,
                        // towns, post1, …], and swapping 1 and 2 gives [members, towns, post0,
                        // post1, …]. Without users, [post0, towns, post1, …] becomes [towns,
                        // post0, post1, …] by swapping 0 and 1. Either way page 1 ends up in the
                        // same order as the 0- and 1-post branches: header rows first, then posts.
                        if (currentPage == 1 && (!users.isEmpty() || !communities.isEmpty()) && !communities.isEmpty()) {
                            if (users.isEmpty()) {
                                Collections.swap(items, 0, 1);
                            } else {
                                Collections.swap(items, 1, 2);
                            }
                        }
                    }

                    // Page 1 replaces rows, audio statuses and reactions together, and later pages
                    // append all three. This keeps the audio map and the reaction map in step with
                    // the rows.
                    if (currentPage == 1) {
                        tagViewModel.setItems(items);
                        tagViewModel.setAudioStatus(items);
                        tagViewModel.setUserReactions(userReactions);
                    } else {
                        tagViewModel.addItems(items);
                        tagViewModel.addAudioStatus(items);
                        tagViewModel.addUserReactions(userReactions);
                    }

                    tagViewModel.setLoading(false);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A malformed page still ends the loading state, but no rows are added.
                    tagViewModel.setLoading(false);
                }

            }
        });
    }

    /**
     * Walks the followed tags in order. Each non-match shows the follow button, and the first id
     * match hides it and stops the loop. For example, with userTags [A, B] and the shown tag B, A
     * makes it visible and B hides it. When userTags is empty the button keeps its current
     * visibility.
     */
    private void updateUI(String from) {
        Log.e("calladex/fhchat", "updateUI: called " + from);
        if (userTags != null && userTags.size() > 0) {
            for (Tag _tag : userTags) {
                Log.e("calladex/fhchat", "updateUI: " + _tag.getId() + " my tag " + tag.getId());
                if (_tag.getId().equals(tag.getId())) {
                    mFollowText.setVisibility(View.GONE);
                    break;
                } else {
                    mFollowText.setVisibility(View.VISIBLE);
                }
            }
        }

        mTitle.setText(tag.getTitle());
        // Shows the count from the tag object, so a change made only to the label, such as the one
        // in followTag, is overwritten here.
        mMembersCount.setText(tag.getMembersCount() + " members");
        // Service tags hide both the member count and the follow button; other tags show the
        // count, and the follow button as the loop above left it.
        if (tag.isService()) {
            mMembersCount.setVisibility(View.GONE);
            mFollowText.setVisibility(View.GONE);
        } else {
            mMembersCount.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Binds the views, wires the back button to the parent nav controller, and resets paging. The
     * three view-model resets clear the rows, audio statuses and reactions left by an earlier view
     * of this fragment. It also builds the two download progress dialogs.
     */
    private void init(View view) {
        mTitle = view.findViewById(R.id.tag_title);
        mMembersCount = view.findViewById(R.id.tag_members_count);
        mFollowText = view.findViewById(R.id.tag_follow_txt);
        recyclerView = view.findViewById(R.id.tags_rv);
        mCreatePostBtn = view.findViewById(R.id.tag_create_post_btn);
        mLoadingContainer = view.findViewById(R.id.tag_loading_container);
        mTagUIContainer = view.findViewById(R.id.tag_ui_container);

        ImageButton backbtn = view.findViewById(R.id.tag_back_btn);
        backbtn.setOnClickListener(view1 -> {
            if (getParentFragment() != null) {
                NavHostFragment.findNavController(getParentFragment()).popBackStack();
            }
        });

        // A recreated view starts again from page 1, matching the emptied row list.
        currentPage = 1;
        tagViewModel.setItems(new Vector<>());
        tagViewModel.setAudioStatus(new Vector<>());
        tagViewModel.setUserReactions(new HashMap<>());

        mVideoDownloadProgress = new ProgressDialog(getContext());
        mVideoDownloadProgress.setMessage("Downloading...");
        mVideoDownloadProgress.setIndeterminate(true);
        mVideoDownloadProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mVideoDownloadProgress.setCancelable(true);
        // Cancelling the dialog cancels the current DownloadTask. Its read loop checks isCancelled
        // on each chunk and stops.
        mVideoDownloadProgress.setOnCancelListener(dialogInterface -> downloadTask.cancel(true));

        mImageDownloadProgress = new ProgressDialog(getContext());
        mImageDownloadProgress.setMessage("Downloading...");
        mImageDownloadProgress.setIndeterminate(true);
        mImageDownloadProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mImageDownloadProgress.setProgressNumberFormat(null);
        mImageDownloadProgress.setProgressPercentFormat(null);
        mImageDownloadProgress.setCancelable(true);
    }

    @Override
    public void onAudioComplete() {
        // Empties the status map, then asks the view model to rebuild it from the current rows,
        // and reapplies the saved scroll position.
        audioStatusList.clear();
        tagViewModel.setAudioStatus(tagItems);

        if (state != null) {
            linearLayoutManager.onRestoreInstanceState(state);
        }
    }

    @Override
    public void onAudioUpdate(int currentPosition) {
        // Finds the first post row whose status is PLAYING and remembers its index and total
        // duration. Member and town rows have no post and are skipped.
        int playingIndex = -1;
        int totalDuration = 0;

        for (int i = 0; i < tagItems.size(); i++) {
            if (tagItems.get(i).getPost() == null) continue; // member and town rows
            AudioStatus audioStatus = audioStatusList.get(tagItems.get(i).getPost().getId());
            if (audioStatus.getAudioState() == AudioStatus.AUDIO_STATE.PLAYING.ordinal()) {
                // The tag list has no header row, so the adapter position is the item index.
                playingIndex = i;
                totalDuration = audioStatus.getTotalDuration();
                break;
            }
        }

        if (playingIndex != -1) {
            // The holder is null when the row is not bound, for example scrolled off screen, and
            // the instanceof test then fails, so the log branch also covers that case.
            if (recyclerView.findViewHolderForAdapterPosition(playingIndex) instanceof TagAdapter.AudioFeedViewHolder) {
                TagAdapter.AudioFeedViewHolder audioFeedViewHolder = (TagAdapter.AudioFeedViewHolder) recyclerView.findViewHolderForAdapterPosition(playingIndex);
                if (audioFeedViewHolder != null) {
                    // The seek bar runs from 0 to the track's total duration, takes the player's
                    // current position as progress, and moves by 1000 per key step.
                    audioFeedViewHolder.mAudioSeek.setMax(totalDuration);
                    audioFeedViewHolder.mAudioSeek.setKeyProgressIncrement(1000);
                    audioFeedViewHolder.mAudioSeek.setProgress(currentPosition);
                }
            } else {
                Log.d("calladex/fhchat", "onAudioUpdate: no adapter found");
            }
        }
    }

    /**
     * Opens the post screen with the post and the user's reactions to it. When the post has no
     * entry in the reaction map, an empty map is sent instead.
     */
    @Override
    public void onPostClicked(TagItem item2, int position) {
        Post post = item2.getPost();

        Bundle bundle = new Bundle();
        bundle.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
        bundle.putString("postId", post.getId());

        String postId = post.getId();

        Bundle postBundle = new Bundle();
        postBundle.putSerializable("post", post);

        HashMap<String, HashMap<String, PostReaction>> postReactions = tagViewModel.getUserReactions().getValue();
        HashMap<String, PostReaction> myreaction = (postReactions != null && postReactions.containsKey(postId)) ? postReactions.get(postId) : new HashMap<>();
        postBundle.putSerializable("userPostReactions", myreaction);

        if (getParentFragment() != null) {
            NavHostFragment.findNavController(getParentFragment()).navigate(R.id.action_navigation_tag_to_navigation_post, postBundle);
        }
    }

    @Override
    public void onLikeClicked(TagItem item, int position) {
        Post post = item.getPost();

        String uniqueId = post.getId();

        HashMap<String, HashMap<String, PostReaction>> originalPostReactions = tagViewModel.getUserReactions().getValue();
        // Missing reaction data for this post counts as "no reactions", so the click becomes a
        // plain like.
        HashMap<String, PostReaction> myReactions = (originalPostReactions != null && originalPostReactions.containsKey(uniqueId)) ? originalPostReactions.get(uniqueId) : new HashMap<>();

        boolean already = myReactions.containsKey("like") && myReactions.get("like") != null;
        boolean alreadyDislike = myReactions.containsKey("dislike") && myReactions.get("dislike") != null;

        Log.e("calladex/fhchat", "onLikeClicked: " + already + " alreayd disliked " + alreadyDislike);

        Bundle bundle = new Bundle();
        bundle.putString("postId", post.getId());
        bundle.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
        // Dislike is checked first, so if both reactions are somehow present, the dislike is
        // removed and a like added. A present like with no dislike is removed, and with neither a
        // like is sent.
        if (alreadyDislike) {
            deleteDislikeAndAddLike(post);
        } else if (already) {
            AnalyticsUtils.log("home_feed_post_unlike_click", bundle);
            deleteLikeReaction(post);
        } else {
            AnalyticsUtils.log("home_feed_post_like_click", bundle);
            sendLikeReaction(post);
        }
    }

    /**
     * Removes the dislike on the server, then the local entry, and only after that sends the like.
     * On failure nothing changes locally and the exception message is toasted.
     */
    private void deleteDislikeAndAddLike(Post post) {
        String reactionId = "dislike";
        socketConnection.deletePostReaction(post.getId(), reactionId, new SocketResponseHandler(getActivity()) {
            @Override
            public void onFailed() {
                super.onFailed();
                Log.e("calladex/fhchat", "Handle undo dis like post failed");
                AppUtils.showToast(getContext(), getException().getMessage(), false);
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                tagViewModel.deleteUserReaction(post.getId(), reactionId);
                sendLikeReaction(post);
                Log.e("calladex/fhchat", "Handle undo dis like post success");
            }
        });
    }

    @Override
    public void onDislikeLikeClicked(TagItem item, int position) {
        Post post = item.getPost();

        String uniqueId = post.getId();

        HashMap<String, HashMap<String, PostReaction>> postReactions = tagViewModel.getUserReactions().getValue();
        // Mirror of onLikeClicked: reactions are read from the view model and a missing entry
        // counts as none.
        HashMap<String, PostReaction> myReactions = (postReactions != null && postReactions.containsKey(uniqueId)) ? postReactions.get(uniqueId) : new HashMap<>();

        boolean alreadyLike = myReactions.containsKey("like") && myReactions.get("like") != null;
        boolean alreadyDislike = myReactions.containsKey("dislike") && myReactions.get("dislike") != null;

        Log.e("calladex/fhchat", "onLikeClicked: " + alreadyLike + " alreayd disliked " + alreadyDislike);

        Bundle bundle = new Bundle();
        bundle.putString("postId", post.getId());
        bundle.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
        // Like is checked first here, so a post with both reactions has its like removed and a
        // dislike sent.
        if (alreadyLike) {
            deleteLikeAndAddDislike(post);
        } else if (alreadyDislike) {
            AnalyticsUtils.log("home_feed_post_unlike_click", bundle);
            deleteDisLikeReaction(post);
        } else {
            AnalyticsUtils.log("home_feed_post_like_click", bundle);
            sendDisLikeReaction(post);
        }
    }

    /**
     * Same ordering as deleteDislikeAndAddLike: the dislike is sent only after the server confirms
     * the like was removed and the local map has dropped it.
     */
    private void deleteLikeAndAddDislike(Post post) {
        String reactionId = "like";
        socketConnection.deletePostReaction(post.getId(), reactionId, new SocketResponseHandler(getActivity()) {
            @Override
            public void onFailed() {
                super.onFailed();
                Log.e("calladex/fhchat", "Handle undo like post failed");
                AppUtils.showToast(getContext(), getException().getMessage(), false);
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                tagViewModel.deleteUserReaction(post.getId(), reactionId);
                sendDisLikeReaction(post);
                Log.e("calladex/fhchat", "Handle undo like post success");
            }
        });
    }

    /**
     * Removes the like. The local reaction map changes only once the server confirms.
     */
    private void deleteLikeReaction(Post post) {
        String reactionId = "like";
        socketConnection.deletePostReaction(post.getId(), reactionId, new SocketResponseHandler(getActivity()) {
            @Override
            public void onFailed() {
                super.onFailed();
                Log.e("calladex/fhchat", "Handle undo like post failed");
                AppUtils.showToast(getContext(), getException().getMessage(), false);
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                tagViewModel.deleteUserReaction(post.getId(), reactionId);
                Log.e("calladex/fhchat", "Handle undo like post success");
            }
        });
    }

    /**
     * Removes the dislike. The local reaction map changes only once the server confirms.
     */
    private void deleteDisLikeReaction(Post post) {
        String reactionId = "dislike";
        socketConnection.deletePostReaction(post.getId(), reactionId, new SocketResponseHandler(getActivity()) {
            @Override
            public void onFailed() {
                super.onFailed();
                Log.e("calladex/fhchat", "Handle undo dis like post failed");
                AppUtils.showToast(getContext(), getException().getMessage(), false);
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                tagViewModel.deleteUserReaction(post.getId(), reactionId);
                Log.e("calladex/fhchat", "Handle undo dis like post success");
            }
        });
    }

    /**
     * Adds a like. On success the server's "reaction" object is parsed and stored under the post
     * id. If that object is missing, the exception is swallowed and the local map stays without
     * the new reaction.
     */
    private void sendLikeReaction(Post post) {
        String reactionId = "like";
        socketConnection.addPostReaction(post.getId(), reactionId, new SocketResponseHandler(getActivity()) {
            @Override
            public void onFailed() {
                super.onFailed();
                Log.e("calladex/fhchat", "Handle like post failed");
                AppUtils.showToast(getContext(), getException().getMessage(), false);
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                JSONObject response = getResponse();
                try {
                    JSONObject data = response.getJSONObject("reaction");
                    PostReaction postReaction = JSONUtils.parsePostReaction(data);
                    tagViewModel.addUserReaction(post.getId(), postReaction);
                } catch (JSONException ignored) {
                }
                Log.e("calladex/fhchat", "Handle like post success");
            }
        });
    }

    /**
     * Adds a dislike and stores the returned reaction under the post id in the same way as
     * sendLikeReaction.
     */
    private void sendDisLikeReaction(Post post) {
        String reactionId = "dislike";
        socketConnection.addPostReaction(post.getId(), reactionId, new SocketResponseHandler(getActivity()) {
            @Override
            public void onFailed() {
                super.onFailed();
                Log.e("calladex/fhchat", "Handle dislike post failed");
                AppUtils.showToast(getContext(), getException().getMessage(), false);
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                JSONObject response = getResponse();
                try {
                    JSONObject data = response.getJSONObject("reaction");
                    PostReaction postReaction = JSONUtils.parsePostReaction(data);
                    tagViewModel.addUserReaction(post.getId(), postReaction);
                } catch (JSONException ignored) {
                }
                Log.e("calladex/fhchat", "Handle dislike post success");
            }
        });
    }

    /**
     * Opens the same post screen as onPostClicked but also passes the community and autoFocus
     * true. It navigates through this fragment's own view nav controller rather than the parent's.
     */
    @Override
    public void onCommentClicked(TagItem item, int position) {
        Post post = item.getPost();
        Bundle bundle = new Bundle();
        bundle.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
        bundle.putString("postId", post.getId());

        String postId = post.getId();

        Bundle postBundle = new Bundle();
        postBundle.putSerializable("community", post.getCommunity());
        postBundle.putSerializable("post", post);
        postBundle.putSerializable("autoFocus", true);
        HashMap<String, HashMap<String, PostReaction>> postReactions = tagViewModel.getUserReactions().getValue();
        HashMap<String, PostReaction> myreaction = (postReactions != null && postReactions.containsKey(postId)) ? postReactions.get(postId) : new HashMap<>();
        postBundle.putSerializable("userPostReactions", myreaction);

        Navigation.findNavController(getView()).navigate(R.id.action_navigation_tag_to_navigation_post, postBundle);
    }

    @Override
    public void onShareClicked(TagItem item, int position) {
        Post post = item.getPost();
        Bundle bundle = new Bundle();
        bundle.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
        bundle.putString("postId", post.getId());
        AnalyticsUtils.log("home_feed_post_share_click", bundle);

        // Asks the server for the post's permalink and sharer text. The share sheet opens only
        // after they arrive.
        socketConnection.sharePost(post.getId(), new SocketResponseHandler(getActivity()) {
            @Override
            public void onFailed() {
                super.onFailed();
                Log.e("calladex/fhchat", "Handle get_post_permalink failed");
                AppUtils.showToast(getContext(), getException().getMessage(), false);
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                JSONObject response = getResponse();
                Log.e("calladex/fhchat", "onSuccess: " + response);
                try {
                    JSONObject jsonObject = response.getJSONObject("permalink");
                    Permalink permalink = JSONUtils.parsePermalink((jsonObject));
                    String sharerText = JSONUtils.getStringFromJSON(response, "sharerText", "");
                    openShareSheet(permalink, sharerText, post);
                    // The share count is raised on the in-memory post object after the sheet
                    // opens, without a server round trip.
                    post.incrementReactionCount("share");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Passes this fragment as the sheet's listener, so onAppClicked, onShareToPostClicked,
     * onShareToChatsClicked and onShareSheetCancel come back here. The child fragment manager ties
     * the sheet to this fragment.
     */
    private void openShareSheet(Permalink permalink, String sharerText, Post post) {
        customShareSheetFragment = new CustomShareSheetFragment(TagFragment.this, permalink, sharerText, post);
        customShareSheetFragment.show(getChildFragmentManager(), customShareSheetFragment.getTag());
    }

    @Override
    public void onOptionsClicked(TagItem item, int position) {
        Post post = item.getPost();
        Bundle bundle = new Bundle();
        bundle.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
        bundle.putString("postId", post.getId());
        AnalyticsUtils.log("home_feed_post_options_click", bundle);

        Log.e("calladex/fhchat", "Handle click on options button post, ID: " + post.getId());

        // This fragment is passed as the option sheet's listener. The copy, delete and report
        // callbacks below are implemented for it.
        PostOptionBottomSheet postOptionBottomSheet = new PostOptionBottomSheet(null, null, item, ((MyApplication) getActivity().getApplication()).getUser_2(), this, null);
        postOptionBottomSheet.show(getChildFragmentManager(), postOptionBottomSheet.getTag());
    }

    @Override
    public void onCopyTextClicked(Post post) {
        AppUtils.saveToClipboard(getContext(), "Post Text", post.getPostText());
        AppUtils.showToast(getContext(), "Copied", false);
    }

    @Override
    public void onDeleteClicked(TagItem item, Post post) {
        // Uses the row's own post rather than the post argument for the analytics bundle and the
        // deletion.
        Post p = item.getPost();
        Bundle bundle = new Bundle();
        bundle.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
        bundle.putString("postId", p.getId());
        AnalyticsUtils.log("home_feed_post_delete_click", bundle);
        // show warning
        new AlertDialog.Builder(getActivity())
                .setTitle("Confirm Post Deletion")
                .setMessage("This post will be permanently inaccessible once it is deleted. Do you really want to proceed?")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, (dialog, whichButton) -> sendDeletePost(item, p))
                .setNegativeButton(android.R.string.no, null).show();
    }

    /**
     * The row is removed from the view model only after the server confirms the deletion. On
     * failure the list is unchanged and the exception message is toasted.
     */
    private void sendDeletePost(TagItem item, Post post) {
        Bundle bundle = new Bundle();
        bundle.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
        bundle.putString("postId", post.getId());
        AnalyticsUtils.log("home_feed_post_delete_confirm", bundle);
        socketConnection.deletePost(post.getId(), new SocketResponseHandler(getActivity()) {
            @Override
            public void onFailed() {
                super.onFailed();
                Log.e("calladex/fhchat", "Handle delete post failed");
                AppUtils.showToast(getContext(), getException().getMessage(), false);
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                tagViewModel.deletePost(item);
                Log.e("calladex/fhchat", "Handle delete post success");
                AppUtils.showToast(getContext(), "Post deleted successfully", false);
            }
        });
    }

    @Override
    public void onReportClicked(Post post) {
        Bundle bundle = new Bundle();
        bundle.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
        bundle.putString("postId", post.getId());
        AnalyticsUtils.log("home_feed_post_report_click", bundle);
        Log.e("calladex/fhchat", "Handle click on report button post, ID: " + post.getId());
        new AlertDialog.Builder(getActivity())
                .setTitle("Report Post")
                .setMessage("This post will be reported to the administrators for review.\n\nThe post will still be visible to you and other members until it is reviewed.\n\nDo you really want to proceed?")
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton(android.R.string.yes, (dialog, whichButton) -> sendReportPost(post))
                .setNegativeButton(android.R.string.no, null).show();
    }

    /**
     * Reports the post and shows a confirmation dialog only when the server accepts the report.
     */
    private void sendReportPost(Post p) {
        Bundle bundle = new Bundle();
        bundle.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
        bundle.putString("postId", p.getId());
        AnalyticsUtils.log("home_feed_post_report_confirm", bundle);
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
                        .setNegativeButton(android.R.string.ok, null).show();
            }
        });
    }

    /**
     * Below Android 10 needs WRITE_EXTERNAL_STORAGE. Without it, either the rationale dialog or a
     * system request with code 101 is shown, and no download starts. After a grant the user has to
     * tap again.
     */
    @Override
    public void onDocumentClicked(TagItem item, int position) {
        Post post = item.getPost();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationaleDialog();
            } else {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        Constants.STORAGE_PERMISSION_REQUEST_CODE);
            }
        } else {
            Log.d("calladex/fhchat", "checkStoragePermission: we have required permissions");
            // The file is saved under the uploader's original file name, taken together with its
            // link from the post's media object.
            MediaObject mediaObject = post.getMediaObject();
            String mediaLink = mediaObject.getMediaLink();
            String originalFileName = mediaObject.getOriginalFileName();
            AppUtils.showToast(getContext(), "Download started...", false);
            AppUtils.downloadFile(getContext(), originalFileName, mediaLink);
        }
    }

    private void showPermissionRationaleDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext())
                .setTitle("Permission Required")
                .setMessage("Give permission to access media");

        // Set up the positive button click listener
        alertDialog.setPositiveButton("Yes", (dialog, which) -> {
            // Open the app settings so the user can enable the permission manually
            Log.d("calladex/fhchat", "showPermissionRationaleDialog: YES Click");
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // A package: URI names this app, so the settings screen opens on its own details page.
            intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
            startActivity(intent);
        });

        // Set up the negative button click listener
        alertDialog.setNegativeButton("Cancel", (dialog, which) -> {
            dialog.dismiss();
        });

        // Show the dialog
        alertDialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the storage request code is handled. A grant asks the user to tap again, because
        // the clicked row was not kept across the permission request.
        if (requestCode == Constants.STORAGE_PERMISSION_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                AppUtils.showToast(getContext(), "Click again to download", false);
            } else {
                Bundle bundle = new Bundle();
                bundle.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
            }
        }
    }

    @Override
    public void onMediaImageClicked(TagItem item, int position) {
        Post post = item.getPost();
        MediaObject mediaObject = post.getMediaObject();
        if (mediaObject != null) {
            // The media link is built from the media object's own id, and the image opens in a
            // full-screen popup.
            String mediaLink = mediaObject.getMediaLink(mediaObject.getId());
            showPopup(getActivity(), mediaLink);
        }
    }

    private void showPopup(final Activity context, String mediaLink) {
        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        int height = ViewGroup.LayoutParams.MATCH_PARENT;

        LinearLayout viewGroup = context.findViewById(R.id.image_preview);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a non-null root, inflate attaches the layout to that root and returns the root, so
        // the PhotoView and close button are looked up from there.
        View layout = inflater.inflate(R.layout.popup_image_preview_custom_layout, viewGroup);

        PhotoView photoView = layout.findViewById(R.id.item_image_preview_view);

        Glide.with(getContext()).load(mediaLink).into(photoView);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        // A focusable popup that fills the screen, so it takes touches and the back key while
        // open.
        final PopupWindow popup = new PopupWindow(layout, width, height, true);
        // A non-null background is set because on older platform versions a PopupWindow needs one
        // to be dismissed by outside touches or back.
        popup.setBackgroundDrawable(new BitmapDrawable());
        popup.showAtLocation(layout, Gravity.CENTER, 0, 0);

        ImageButton closeBtn = layout.findViewById(R.id.item_image_preview_close_btn);
        closeBtn.setOnClickListener(v -> {
            popup.dismiss();
        });
    }

    @Override
    public void onPostLinkClicked(TagItem item, int position) {
        Post post = item.getPost();
        MediaObject mediaObject = post.getMediaObject();
        // Only media of type "link" is handled. The helper's result is treated as a video id
        // unless it contains "error", and only that case opens the raw link in a browser. When an
        // id is found, this method does nothing further.
        if (mediaObject != null && mediaObject.getMediaType().equals("link")) {
            String videoId = AppUtils.getIdFromYTLink(mediaObject.getMediaLink(mediaObject.getLink()));
            if (videoId.contains("error")) {
                // open link in web browser
                String url = mediaObject.getLink();
                Log.d("calladex/fhchat", "onClick: " + url);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                getActivity().startActivity(intent);
            }
        }
    }

    @Override
    public void onVideoZoomClicked(TagItem item, int position) {
        Post post = item.getPost();
        Bundle videoBundle = new Bundle();
        videoBundle.putSerializable("mediaObject", post.getMediaObject());
        // An empty fromWhere is passed to the video player, and only the media object travels with
        // it.
        videoBundle.putString("fromWhere", "");
        if (getParentFragment() != null) {
            NavHostFragment.findNavController(getParentFragment()).navigate(R.id.action_navigation_tag_to_navigation_video_player, videoBundle);
        }
    }

    @Override
    public void onCommunityClicked(Community community) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("community", community);
        // No membership record is passed for the town, only the community itself.
        bundle.putSerializable("userCommunity", null);
        if (getParentFragment() != null) {
            NavHostFragment.findNavController(getParentFragment()).navigate(R.id.action_navigation_tag_to_navigation_town_landing, bundle);
        }
    }

    @Override
    public void onSeeAllClicked() {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).onTownClick();
        }
    }

    @Override
    public void onTagClicked(TagItem item, Tag tag_, int position) {
        if (getParentFragment() != null) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("tag", tag_);
            // Opens a new instance of this same tag screen for the tapped tag, through the
            // parent's nav controller.
            NavHostFragment.findNavController(getParentFragment()).navigate(R.id.action_navigation_tag_to_navigation_tag, bundle);
        }
    }

    @Override
    public void onMemberClicked(User user) {
        if (getActivity() != null) {
            User user1 = ((MyApplication) getActivity().getApplication()).getUser_2();

            // Tapping one's own avatar does nothing. Profiles open only for other users.
            if (user.getId().equals(user1.getId())) {
                return;
            }

            Bundle bundle = new Bundle();
            bundle.putSerializable("user", user);
            if (getParentFragment() != null) {
                NavHostFragment.findNavController(getParentFragment()).navigate(R.id.action_navigation_tag_to_navigation_profile, bundle);
            }
        }
    }

    @Override
    public void onAppClicked(String pkgName, String appName, Permalink permalink, String sharerText, Post post) {
        // Posts with photo or video media use the media handlers. Every other post, including
        // posts with no media, uses the text handlers. Service names are matched exactly, and any
        // other name falls to the generic chooser.
        if (post.getMediaObject() != null && (post.getMediaObject().getMediaType().equals("photo") || post.getMediaObject().getMediaType().equals("video"))) {
            switch (appName) {
                case "WhatsApp":
                    HandleWhatsappMediaPost(pkgName, post, sharerText);
                    break;
                case "Telegram":
                    HandleTgMediaPost(pkgName, post, sharerText);
                    break;
                case "Twitter":
                    handleTwitterMediaPost(pkgName, post, sharerText);
                    break;
                case "LinkedIn":
                    handleLinkedInMediaPost(pkgName, post, sharerText);
                    break;
                case "Facebook":
                    handleFbMediaPost(pkgName, post, sharerText);
                    break;
                case "Instagram":
                    handleInstaMediaPost(pkgName, post, sharerText);
                    break;
                case "Pinterest":
                    // In the media branch only photos can be pinned; a video shows a toast
                    // instead.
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
                    handleMoreMediaPost(post, sharerText);
                    break;
            }
        } else {
            switch (appName) {
                case "WhatsApp":
                    HandleWhatsappTextPost(pkgName, post, sharerText);
                    break;
                case "Telegram":
                    HandleTgTextPost(pkgName, post, permalink, sharerText);
                    break;
                case "Twitter":
                    handleTwitterTxtPost(pkgName, post, sharerText);
                    break;
                case "LinkedIn":
                    handleLinkedInTxtPost(pkgName, post, permalink, sharerText);
                    break;
                case "Facebook":
                    handleFbTxtPost(pkgName, post, permalink, sharerText);
                    break;
                case "Instagram":
                    handleInstaTextPost(pkgName, post, sharerText);
                    break;
                case "Pinterest":
                    // In the text branch a post with non-photo media, such as a document or link,
                    // is refused. A post with no media is pinned using the generated share image.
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
                    handleMoreTxtPost(post, sharerText);
                    break;
            }
        }
    }

    /**
     * Text share to one app: the post text, a blank line, then the sharer text. If the target app
     * is missing, startActivity throws, and the catch fills the chooser's intent and offers all
     * apps instead.
     */
    private void HandleWhatsappTextPost(String pkgName, Post post, String sharerText) {
        Intent sendIntent = new Intent();
        Intent sharerIntent = new Intent();
        // The chooser wraps sendIntent itself before it is filled in. The fallback fills
        // sendIntent later, and the chooser still carries those extras when it starts, because the
        // bundle holds the intent object until it is parceled.
        Intent chooser = Intent.createChooser(sendIntent, null);
        String postTxt = post.getPostText() + "\n\n" + sharerText;

        try {
            sharerIntent.setAction(Intent.ACTION_SEND);
            sharerIntent.putExtra(Intent.EXTRA_TEXT, postTxt);
            sharerIntent.setType("text/plain");
            sharerIntent.setPackage(pkgName);
            startActivity(sharerIntent);
            customShareSheetFragment.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(getContext(), "You don't have WhatsApp app. Share via other apps", true);
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, postTxt);
            sendIntent.setType("text/plain");
            startActivity(chooser);
            customShareSheetFragment.dismiss();
        }
    }

    /**
     * Photo: shows the image dialog, loads the stored file as a bitmap, saves it locally on a
     * background thread, then sends image plus text to the app, falling back to the chooser.
     * Video: DownloadTask fetches and shares it, and the sheet closes at once. Anything else: a
     * toast, plus a text chooser when there is text.
     */
    private void HandleWhatsappMediaPost(String pkgName, Post post, String sharerText) {
        Intent sendIntent = new Intent();
        Intent sharerIntent = new Intent();
        Intent chooser = Intent.createChooser(sendIntent, null);
        String fullPostShare = post.getPostText() + "\n\n" + sharerText;

        if (post.getMediaObject().getMediaType().equals("photo")) {
            mImageDownloadProgress.setIndeterminate(true);
            mImageDownloadProgress.show();
            String mediaUri = AppUtils.getFileUri(post.getMediaObject().getId());
            Glide.with(this).asBitmap().load(mediaUri).into(new CustomTarget<Bitmap>() {
                @Override
                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                    // getLocalBitmapUri writes the bitmap to a file, so it runs on its own thread
                    // instead of Glide's main-thread callback.
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            Uri bmpUri = AppUtils.getLocalBitmapUri(resource, getContext());
                            mImageDownloadProgress.dismiss();
                            try {
                                sharerIntent.setAction(Intent.ACTION_SEND);
                                // Grants the receiving app read access to the content URI of the
                                // saved image.
                                sharerIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                sharerIntent.setType("image/*");
                                sharerIntent.putExtra(Intent.EXTRA_TEXT, fullPostShare);
                                sharerIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
                                sharerIntent.setPackage(pkgName);
                                startActivity(sharerIntent);
                                customShareSheetFragment.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                                // The toast is posted to the UI thread because this plain thread
                                // has no Looper, and a Toast created here would throw.
                                getActivity().runOnUiThread(() -> AppUtils.showToast(getContext(), "You don't have WhatsApp app. Share via other apps", true));
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                sendIntent.setType("image/*");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, fullPostShare);
                                sendIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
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
        } else if (post.getMediaObject().getMediaType().equals("video")) {
            downloadTask = new DownloadTask(pkgName, fullPostShare);
            // The video URL is the media link. The download and the share that follows it both
            // happen in DownloadTask, so they outlive the dismissed sheet.
            downloadTask.execute(post.getMediaObject().getMediaLink());
            customShareSheetFragment.dismiss();
        } else {
            AppUtils.showToast(getContext(), "Invalid file type. Share text, image or video posts", true);
            if (!post.getPostText().isEmpty()) {
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, fullPostShare);
                startActivity(chooser);
            }
        }
    }

    /**
     * Tries the app directly first. If that fails, it opens the service's web share URL with the
     * permalink short code and the URL-encoded text, and a second failure only shows a generic
     * toast.
     */
    private void HandleTgTextPost(String pkgName, Post post, Permalink permalink, String sharerText) {
        Intent sendIntent = new Intent();
        String postTxt = post.getPostText() + "\n\n" + sharerText;

        try {
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, postTxt);
            sendIntent.setType("text/plain");
            sendIntent.setPackage(pkgName);
            startActivity(sendIntent);
            customShareSheetFragment.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                String encodedPostText = URLEncoder.encode(postTxt, "UTF-8");
                String telegramUrl = "https://telegram.me/share/url?url=<url>&text=<postTxt>".replaceAll("<url>", permalink.getShortCode())
                        .replaceAll("<postTxt>", encodedPostText);
                Intent sendLinkIntent = new Intent(Intent.ACTION_VIEW);
                sendLinkIntent.setData(Uri.parse(telegramUrl));
                startActivity(sendLinkIntent);
                customShareSheetFragment.dismiss();
            } catch (Exception e1) {
                e1.printStackTrace();
                AppUtils.showToast(getContext(), "Something went wrong", false);
            }
        }
    }

    /**
     * Same flow as HandleWhatsappMediaPost, with its own missing-app message.
     */
    private void HandleTgMediaPost(String pkgName, Post post, String sharerText) {
        Intent sendIntent = new Intent();
        Intent sharerIntent = new Intent();
        Intent chooser = Intent.createChooser(sendIntent, null);
        String fullPostShare = post.getPostText() + "\n\n" + sharerText;

        if (post.getMediaObject().getMediaType().equals("photo")) {
            mImageDownloadProgress.setIndeterminate(true);
            mImageDownloadProgress.show();
            String mediaUri = AppUtils.getFileUri(post.getMediaObject().getId());
            Glide.with(this).asBitmap().load(mediaUri).into(new CustomTarget<Bitmap>() {
                @Override
                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                    new Thread() {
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
                                sharerIntent.setPackage(pkgName);
                                startActivity(sharerIntent);
                                customShareSheetFragment.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                                getActivity().runOnUiThread(() -> AppUtils.showToast(getContext(), "You don't have Telegram app. Share via other apps", true));
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                sendIntent.setType("image/*");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, fullPostShare);
                                sendIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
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
        } else if (post.getMediaObject().getMediaType().equals("video")) {
            downloadTask = new DownloadTask(pkgName, fullPostShare);
            downloadTask.execute(post.getMediaObject().getMediaLink());
            customShareSheetFragment.dismiss();
        } else {
            AppUtils.showToast(getContext(), "Invalid file type. Share text, image or video posts", true);
            if (!post.getPostText().isEmpty()) {
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, fullPostShare);
                startActivity(chooser);
            }
        }
    }

    /**
     * Shortens the text to a budget read from remote config. The budget is the limit minus the
     * sharer text length minus 3 for "...". Worked example: limit 280 and sharer text of 40 give a
     * budget of 237, so a 300-character post becomes its first 237 characters + "..." + blank line
     * + sharer text. Because of the >= test, a post of exactly 237 is cut too.
     */
    private void handleTwitterTxtPost(String pkgName, Post post, String sharerText) {
        Intent sendIntent = new Intent();
        String postTxt;
        FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        if (post.getPostText().length() >= Integer.parseInt(mFirebaseRemoteConfig.getString("twitterTxtLimitNew")) - sharerText.length() - 3) {
            postTxt = post.getPostText().substring(0, Integer.parseInt(mFirebaseRemoteConfig.getString("twitterTxtLimitNew")) - sharerText.length() - 3) + "..." + "\n\n" + sharerText;
        } else {
            postTxt = post.getPostText() + "\n\n" + sharerText;
        }

        try {
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, postTxt);
            sendIntent.setType("text/plain");
            sendIntent.setPackage(pkgName);
            startActivity(sendIntent);
            customShareSheetFragment.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                String encodedPostText = URLEncoder.encode(postTxt, "UTF-8");
                // Web fallback: opens the service's tweet intent with the encoded text in its url
                // parameter.
                String twitterUrl = "https://twitter.com/intent/tweet?url=" + encodedPostText;
                Intent sendLinkIntent = new Intent(Intent.ACTION_VIEW);
                sendLinkIntent.setData(Uri.parse(twitterUrl));
                startActivity(sendLinkIntent);
                customShareSheetFragment.dismiss();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Uses the same remote-config truncation as the text case. The shortened text goes with the
     * direct photo share and the video download, while the chooser fallback gets the full text.
     */
    private void handleTwitterMediaPost(String pkgName, Post post, String sharerText) {
        Intent sendIntent = new Intent();
        Intent sharerIntent = new Intent();
        Intent chooser = Intent.createChooser(sendIntent, null);
        String fullPostShare = post.getPostText() + "\n\n" + sharerText;
        String postTxt;
        FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        if (post.getPostText().length() >= Integer.parseInt(mFirebaseRemoteConfig.getString("twitterTxtLimitNew")) - sharerText.length() - 3) {
            postTxt = post.getPostText().substring(0, Integer.parseInt(mFirebaseRemoteConfig.getString("twitterTxtLimitNew")) - sharerText.length() - 3) + "..." + "\n\n" + sharerText;
        } else {
            postTxt = post.getPostText() + "\n\n" + sharerText;
        }

        if (post.getMediaObject().getMediaType().equals("photo")) {
            mImageDownloadProgress.setIndeterminate(true);
            mImageDownloadProgress.show();
            String mediaUri = AppUtils.getFileUri(post.getMediaObject().getId());
            String finalPostTxt = postTxt;
            Glide.with(this).asBitmap().load(mediaUri).into(new CustomTarget<Bitmap>() {
                @Override
                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            Uri bmpUri = AppUtils.getLocalBitmapUri(resource, getContext());
                            mImageDownloadProgress.dismiss();
                            try {
                                sharerIntent.setAction(Intent.ACTION_SEND);
                                sharerIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                sharerIntent.setType("image/*");
                                sharerIntent.putExtra(Intent.EXTRA_TEXT, finalPostTxt);
                                sharerIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
                                sharerIntent.setPackage(pkgName);
                                startActivity(sharerIntent);
                                customShareSheetFragment.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                                getActivity().runOnUiThread(() -> AppUtils.showToast(getContext(), "You don't have Twitter app. Share via other apps", true));
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                sendIntent.setType("image/*");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, fullPostShare);
                                sendIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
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
        } else if (post.getMediaObject().getMediaType().equals("video")) {
            downloadTask = new DownloadTask(pkgName, postTxt);
            downloadTask.execute(post.getMediaObject().getMediaLink());
            customShareSheetFragment.dismiss();
        } else {
            AppUtils.showToast(getContext(), "Invalid file type. Share text, image or video posts", true);
            if (!post.getPostText().isEmpty()) {
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, fullPostShare);
                startActivity(chooser);
            }
        }
    }

    /**
     * Truncates with its own remote-config limit, computed as in handleTwitterTxtPost. If the app
     * is missing, the text is copied to the clipboard and the web share page opens with the
     * permalink link.
     */
    private void handleLinkedInTxtPost(String pkgName, Post post, Permalink permalink, String sharerText) {
        Intent sendIntent = new Intent();
        String postTxt;
        FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        if (post.getPostText().length() >= Integer.parseInt(mFirebaseRemoteConfig.getString("linkedInTxtLimitNew")) - sharerText.length() - 3) {
            postTxt = post.getPostText().substring(0, Integer.parseInt(mFirebaseRemoteConfig.getString("linkedInTxtLimitNew")) - sharerText.length() - 3) + "..." + "\n\n" + sharerText;
        } else {
            postTxt = post.getPostText() + "\n\n" + sharerText;
        }

        try {
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, postTxt);
            sendIntent.setType("text/plain");
            sendIntent.setPackage(pkgName);
            startActivity(sendIntent);
            customShareSheetFragment.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                AppUtils.saveToClipboard(getContext(), "Post text", postTxt);
                AppUtils.showToast(getContext(), "Post copied to clipboard", true);
                String linkedInUrl = "https://www.linkedin.com/sharing/share-offsite/?url=" + permalink.getLink();
                Intent sendLinkIntent = new Intent(Intent.ACTION_VIEW);
                sendLinkIntent.setData(Uri.parse(linkedInUrl));
                startActivity(sendLinkIntent);
                customShareSheetFragment.dismiss();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Truncates as in handleTwitterMediaPost. For photos and videos the shortened text is also
     * copied to the clipboard, so the user can paste it if the app drops the intent's text.
     */
    private void handleLinkedInMediaPost(String pkgName, Post post, String sharerText) {
        Intent sendIntent = new Intent();
        Intent sharerIntent = new Intent();
        Intent chooser = Intent.createChooser(sendIntent, null);
        String fullPostShare = post.getPostText() + "\n\n" + sharerText;
        String postTxt;
        FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        if (post.getPostText().length() >= Integer.parseInt(mFirebaseRemoteConfig.getString("linkedInTxtLimitNew")) - sharerText.length() - 3) {
            postTxt = post.getPostText().substring(0, Integer.parseInt(mFirebaseRemoteConfig.getString("linkedInTxtLimitNew")) - sharerText.length() - 3) + "..." + "\n\n" + sharerText;
        } else {
            postTxt = post.getPostText() + "\n\n" + sharerText;
        }

        if (post.getMediaObject().getMediaType().equals("photo")) {
            mImageDownloadProgress.setIndeterminate(true);
            mImageDownloadProgress.show();
            String mediaUri = AppUtils.getFileUri(post.getMediaObject().getId());
            String finalPostTxt = postTxt;
            Glide.with(this).asBitmap().load(mediaUri).into(new CustomTarget<Bitmap>() {
                @Override
                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            Uri bmpUri = AppUtils.getLocalBitmapUri(resource, getContext());
                            mImageDownloadProgress.dismiss();
                            try {
                                // Clipboard and toast calls are posted to the UI thread, which has
                                // a Looper, before the intent is sent from this worker thread.
                                getActivity().runOnUiThread(() -> {
                                    AppUtils.saveToClipboard(getContext(), "Post text", finalPostTxt);
                                    AppUtils.showToast(getContext(), "Post copied to clipboard", true);
                                });
                                sharerIntent.setAction(Intent.ACTION_SEND);
                                sharerIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                sharerIntent.setType("image/*");
                                sharerIntent.putExtra(Intent.EXTRA_TEXT, finalPostTxt);
                                sharerIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
                                sharerIntent.setPackage(pkgName);
                                startActivity(sharerIntent);
                                customShareSheetFragment.dismiss();
                            } catch (Exception e) {
                                getActivity().runOnUiThread(() -> AppUtils.showToast(getContext(), "You don't have Linkedin app. Share via other apps", true));
                                e.printStackTrace();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                sendIntent.setType("image/*");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, fullPostShare);
                                sendIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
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
        } else if (post.getMediaObject().getMediaType().equals("video")) {
            downloadTask = new DownloadTask(pkgName, postTxt);
            downloadTask.execute(post.getMediaObject().getMediaLink());
            AppUtils.saveToClipboard(getContext(), "Post text", postTxt);
            AppUtils.showToast(getContext(), "Post copied to clipboard", true);
            customShareSheetFragment.dismiss();
        } else {
            AppUtils.showToast(getContext(), "Invalid file type. Share text, image or video posts", true);
            if (!post.getPostText().isEmpty()) {
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, fullPostShare);
                startActivity(chooser);
            }
        }
    }

    /**
     * The full post text goes to the clipboard, and the intent carries only the sharer text. If
     * the app is missing, a web share dialog URL is built by substituting the permalink, the
     * encoded post text and the post id into a template.
     */
    private void handleFbTxtPost(String pkgName, Post post, Permalink permalink, String sharerText) {
        Intent sendIntent = new Intent();

        try {
            AppUtils.saveToClipboard(getContext(), "Post text", post.getPostText());
            AppUtils.showToast(getContext(), "Post copied to clipboard", true);
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, sharerText);
            sendIntent.setType("text/plain");
            sendIntent.setPackage(pkgName);
            startActivity(sendIntent);
            customShareSheetFragment.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                String encodedPostText = URLEncoder.encode(post.getPostText(), "UTF-8");
                String facebookUrl = "https://www.facebook.com/dialog/share?href=<url>&app_id=YOUR_FACEBOOK_APP_ID&quote=<postTxt>&redirect_uri=https://social.example/posts/<postId>"
                        .replaceAll("<url>", permalink.getLink())
                        .replaceAll("<postTxt>", encodedPostText)
                        .replaceAll("<postId>", post.getId());
                Intent sendLinkIntent = new Intent(Intent.ACTION_VIEW);
                sendLinkIntent.setData(Uri.parse(facebookUrl));
                startActivity(sendLinkIntent);
                customShareSheetFragment.dismiss();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Like the other media handlers, but the intent and the video download carry only the sharer
     * text. The full text is copied to the clipboard for the user to paste.
     */
    private void handleFbMediaPost(String pkgName, Post post, String sharerText) {
        Intent sendIntent = new Intent();
        Intent sharerIntent = new Intent();
        Intent chooser = Intent.createChooser(sendIntent, null);
        String fullPostShare = post.getPostText() + "\n\n" + sharerText;

        if (post.getMediaObject().getMediaType().equals("photo")) {
            mImageDownloadProgress.setIndeterminate(true);
            mImageDownloadProgress.show();
            String mediaUri = AppUtils.getFileUri(post.getMediaObject().getId());
            Glide.with(this).asBitmap().load(mediaUri).into(new CustomTarget<Bitmap>() {
                @Override
                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                    new Thread() {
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
                                sharerIntent.setAction(Intent.ACTION_SEND);
                                sharerIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                sharerIntent.setType("image/*");
                                sharerIntent.putExtra(Intent.EXTRA_TEXT, sharerText);
                                sharerIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
                                sharerIntent.setPackage(pkgName);
                                startActivity(sharerIntent);
                                customShareSheetFragment.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                                getActivity().runOnUiThread(() -> AppUtils.showToast(getContext(), "You don't have Facebook app. Share via other apps", true));
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                sendIntent.setType("image/*");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, fullPostShare);
                                sendIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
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
        } else if (post.getMediaObject().getMediaType().equals("video")) {
            downloadTask = new DownloadTask(pkgName, sharerText);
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
                startActivity(chooser);
            }
        }
    }

    /**
     * Text posts still share as an image: a server-rendered image for the post id is loaded and
     * saved, the text plus a fixed mention suffix is copied to the clipboard, and the sharer text
     * goes in EXTRA_TITLE instead of EXTRA_TEXT.
     */
    private void handleInstaTextPost(String pkgName, Post post, String sharerText) {
        Intent sendIntent = new Intent();
        Intent sharerIntent = new Intent();
        Intent chooser = Intent.createChooser(sendIntent, null);
        String fullPostShare = post.getPostText() + "\n\n" + sharerText;
        String mediaUri = Constants.POST_SHARE_IMAGE_URI.replaceAll("<postId>", post.getId());
        mImageDownloadProgress.setIndeterminate(true);
        mImageDownloadProgress.show();
        Glide.with(this).asBitmap().load(mediaUri).into(new CustomTarget<Bitmap>() {
            @Override
            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        Uri bmpUri = AppUtils.getLocalBitmapUri(resource, getContext());
                        mImageDownloadProgress.dismiss();
                        try {
                            getActivity().runOnUiThread(() -> {
                                AppUtils.saveToClipboard(getContext(), "Share", fullPostShare + " @socialapp");
                                AppUtils.showToast(getContext(), "Post copied to clipboard", true);
                            });
                            sharerIntent.setAction(Intent.ACTION_SEND);
                            sharerIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            sharerIntent.setType("image/*");
                            sharerIntent.putExtra(Intent.EXTRA_TITLE, sharerText);
                            sharerIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
                            sharerIntent.setPackage(pkgName);
                            startActivity(sharerIntent);
                            customShareSheetFragment.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                            getActivity().runOnUiThread(() -> AppUtils.showToast(getContext(), "You don't have Instagram app. Share via other apps", true));
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            sendIntent.setType("image/*");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, fullPostShare);
                            sendIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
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

    /**
     * Media version of handleInstaTextPost: the stored photo or downloaded video is shared, and
     * the same clipboard text with the mention suffix is copied.
     */
    private void handleInstaMediaPost(String pkgName, Post post, String sharerText) {
        Intent sendIntent = new Intent();
        Intent sharerIntent = new Intent();
        Intent chooser = Intent.createChooser(sendIntent, null);
        String fullPostShare = post.getPostText() + "\n\n" + sharerText;

        if (post.getMediaObject().getMediaType().equals("photo")) {
            mImageDownloadProgress.setIndeterminate(true);
            mImageDownloadProgress.show();
            String mediaUri = AppUtils.getFileUri(post.getMediaObject().getId());
            Glide.with(this).asBitmap().load(mediaUri).into(new CustomTarget<Bitmap>() {
                @Override
                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            Uri bmpUri = AppUtils.getLocalBitmapUri(resource, getContext());
                            mImageDownloadProgress.dismiss();
                            try {
                                getActivity().runOnUiThread(() -> {
                                    AppUtils.saveToClipboard(getContext(), "Share", fullPostShare + " @socialapp");
                                    AppUtils.showToast(getContext(), "Post copied to clipboard", true);
                                });
                                sharerIntent.setAction(Intent.ACTION_SEND);
                                sharerIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                sharerIntent.setType("image/*");
                                sharerIntent.putExtra(Intent.EXTRA_TITLE, sharerText);
                                sharerIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
                                sharerIntent.setPackage(pkgName);
                                startActivity(sharerIntent);
                                customShareSheetFragment.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                                getActivity().runOnUiThread(() -> AppUtils.showToast(getContext(), "You don't have Instagram app. Share via other apps", true));
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                sendIntent.setType("image/*");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, fullPostShare);
                                sendIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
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
        } else if (post.getMediaObject().getMediaType().equals("video")) {
            downloadTask = new DownloadTask(pkgName, fullPostShare);
            downloadTask.execute(post.getMediaObject().getMediaLink());
            AppUtils.saveToClipboard(getContext(), "Post text", fullPostShare + " @socialapp");
            AppUtils.showToast(getContext(), "Post copied to clipboard", true);
            customShareSheetFragment.dismiss();
        } else {
            AppUtils.showToast(getContext(), "Invalid file type. Share text, image or video posts", true);
            if (!post.getPostText().isEmpty()) {
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, fullPostShare);
                startActivity(chooser);
            }
        }
    }

    /**
     * Builds the service's web pin-creation URL with three URL-encoded parameters: the permalink,
     * a description of display name, " : ", post text and sharer text, and an image URL. The image
     * is the stored media or, for a post without media, the generated share image. Any exception
     * is only printed.
     */
    private void handlePinterestPost(Post post, Permalink permalink, String sharerText) {
        String description = post.getUser().getDisplayName() + " : " + post.getPostText() + "\n\n" + sharerText;
        String mediaUri = post.getMediaObject() != null ? AppUtils.getFileUri(post.getMediaObject().getId()) : Constants.POST_SHARE_IMAGE_URI.replaceAll("<postId>", post.getId());
        try {
            String finalUrl = "https://in.pinterest.com/pin/create/button/?url=<permalink>&description=<postTxt>&media=<imageUrl>"
                    .replaceAll("<permalink>", URLEncoder.encode(permalink.getLink(), "UTF-8"))
                    .replaceAll("<postTxt>", URLEncoder.encode(description, "UTF-8"))
                    .replaceAll("<imageUrl>", URLEncoder.encode(mediaUri, "UTF-8"));
            Log.d("calladex/fhchat", "onResourceReady: URL " + finalUrl);
            Intent twitterIntent = new Intent(Intent.ACTION_VIEW);
            twitterIntent.setData(Uri.parse(finalUrl));
            startActivity(twitterIntent);
            customShareSheetFragment.dismiss();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Generic text share through the system chooser, with no target package.
     */
    private void handleMoreTxtPost(Post post, String sharerText) {
        Intent sendIntent = new Intent();
        Intent chooser = Intent.createChooser(sendIntent, null);
        String fullPostShare = post.getPostText() + "\n\n" + sharerText;
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, fullPostShare);
        sendIntent.setType("text/plain");
        startActivity(chooser);
        customShareSheetFragment.dismiss();
    }

    /**
     * Generic media share through the system chooser. A video goes to DownloadTask with a null
     * package, which makes it skip setPackage and let the system pick the app.
     */
    private void handleMoreMediaPost(Post post, String sharerText) {
        Intent sendIntent = new Intent();
        Intent chooser = Intent.createChooser(sendIntent, null);
        String fullPostShare = post.getPostText() + "\n\n" + sharerText;
        if (post.getMediaObject().getMediaType().equals("photo")) {
            mImageDownloadProgress.setIndeterminate(true);
            mImageDownloadProgress.show();
            String mediaUri = AppUtils.getFileUri(post.getMediaObject().getId());
            Glide.with(this).asBitmap().load(mediaUri).into(new CustomTarget<Bitmap>() {
                @Override
                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                    new Thread() {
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
                startActivity(chooser);
            }
        }
    }

    @Override
    public void onShareToPostClicked(Post post, String sharerText) {
        Bundle bundle = new Bundle();
        // The text for the new post is the post text and the sharer text joined by a single
        // newline.
        String text = post.getPostText() + "\n" + sharerText;
        bundle.putString("text", text);
        NavHostFragment.findNavController(getParentFragment()).navigate(R.id.action_navigation_tag_to_navigation_create_post_new, bundle);
    }

    @Override
    public void onShareToChatsClicked(Post post, String sharerText) {
        Bundle bundle = new Bundle();
        String text = post.getPostText() + "\n" + sharerText;
        bundle.putString("text", text);
        // Opens the chat picker with the same combined text and the picker's header hidden.
        bundle.putBoolean("showHeader", false);
        NavHostFragment.findNavController(getParentFragment()).navigate(R.id.action_navigation_tag_to_navigation_intent, bundle);
    }

    @Override
    public void onShareSheetCancel() {
        customShareSheetFragment.dismiss();
    }

    /**
     * Downloads one video URL to the app's external files directory under a timestamped .mp4 name,
     * then starts a send intent for it from the background thread. doInBackground returns null on
     * success and an error string on failure, and onPostExecute turns that into a toast. A partial
     * wake lock and the video progress dialog cover the download.
     */
    private class DownloadTask extends AsyncTask<String, Integer, String> {
        private PowerManager.WakeLock mWakeLock;
        /**
         * Target app package, or null for any app, and the text sent with the video.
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

                // make local file name
                String fileName = System.currentTimeMillis() + ".mp4";
                // The app-specific external directory needs no storage permission, and the
                // millisecond timestamp gives each download its own file name.
                File file = new File(getContext().getExternalFilesDir(""), fileName);
                output = new FileOutputStream(file);

                // Copies in 4096-byte chunks. Progress is computed in long arithmetic: with
                // fileLength 2,000,000 and total 500,000, the value is 500,000*100/2,000,000 = 25.
                byte data[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // allow canceling with back button
                    if (isCancelled()) {
                        input.close();
                        return null;
                    }
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) {
                        // only if total length is known
                        publishProgress((int) (total * 100 / fileLength));
                    }
                    output.write(data, 0, count);
                }

                Uri bmpUri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    bmpUri = FileProvider.getUriForFile(getContext(), "org.calladex.messenger2.provider", file);
                } else {
                    bmpUri = Uri.fromFile(file);
                }

                try {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    sendIntent.setType("video/mp4");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, fullPostText);
                    sendIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
                    // A null package, as from handleMoreMediaPost, leaves the system to resolve
                    // any app that handles the video.
                    if (pkgName != null) {
                        sendIntent.setPackage(pkgName);
                    }
                    startActivity(sendIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                    // If the named app is missing, the video is offered through the chooser, but
                    // without the post text.
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    sendIntent.setType("video/mp4");
                    sendIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
                    startActivity(Intent.createChooser(sendIntent, null));
                }

            } catch (Exception e) {
                e.printStackTrace();
                // Any failure, including a bad URL or a write error, becomes a non-null result,
                // which onPostExecute reports as a failed download.
                return e.toString();
            } finally {
                try {
                    if (output != null) {
                        output.close();
                    }
                    if (input != null) {
                        input.close();
                    }
                } catch (IOException ignored) {
                }

                if (connection != null) {
                    connection.disconnect();
                }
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
            // Partial wake lock with a 600,000 ms (10 minute) timeout. onPostExecute releases it.
            // A cancelled AsyncTask gets onCancelled instead of onPostExecute, which releases it
            // as well.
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
            if (mWakeLock != null && mWakeLock.isHeld()) {
                mWakeLock.release();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            mWakeLock.release();
            mVideoDownloadProgress.dismiss();
            // A null result means the download and share started. Any string means the download
            // failed.
            if (result != null) {
                AppUtils.showToast(getContext(), "Video failed to download. Try again", false);
            } else {
                AppUtils.showToast(getContext(), "Download Completed", false);
            }
        }
    }

    @Override
    public void onTagClicked(HomeFeed homeFeed, Tag tag, int position) {

    }

    @Override
    public void onCommentClicked(HomeFeed homeFeed, int position) {

    }

    @Override
    public void onLikeClicked(HomeFeed homeFeed, int position) {

    }

    @Override
    public void onDislikeClicked(HomeFeed homeFeed, int position) {

    }

    @Override
    public void onShareClicked(HomeFeed homeFeed, int position) {

    }

    @Override
    public void onOptionsClicked(HomeFeed homeFeed, int position) {

    }

    @Override
    public void onProfileClicked(HomeFeed homeFeed, int position) {

    }

    @Override
    public void onPostClicked(HomeFeed homeFeed, int position) {

    }

    @Override
    public void onMediaImageClicked(HomeFeed homeFeed, int position) {

    }

    @Override
    public void onPostLinkClicked(HomeFeed homeFeed, int position) {

    }

    @Override
    public void onVideoZoomClicked(HomeFeed homeFeed, int position) {

    }

    @Override
    public void onCommunityNameClicked(HomeFeed homeFeed, int position) {

    }

    @Override
    public void onDocumentClicked(HomeFeed homeFeed, int position) {

    }

    @Override
    public void onPostTagClicked(TagItem item, int position) {

    }

    @Override
    public void onCommunityNameClicked(TagItem item, int position) {

    }

    @Override
    public void onEditClicked(HomeFeed homeFeed, int position) {

    }

    @Override
    public void onDeleteClicked(HomeFeed homeFeed, Post post) {

    }

    @Override
    public void onPostTagClicked(HomeFeed homeFeed, int position) {

    }

    @Override
    public void onEditClicked(TagItem item, int position) {

    }

    @Override
    public void onHeaderClicked() {

    }

    @Override
    public void onProfileClicked(TagItem item, int position) {

    }

    @Override
    public void onChipClicked(Tag tag) {

    }
}
