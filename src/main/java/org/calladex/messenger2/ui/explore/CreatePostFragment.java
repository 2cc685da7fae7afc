/*
 * Lets a signed-in user write a post, optionally attach one image, video, audio or document file,
 * choose one of their joined communities from a searchable, paged bottom sheet, and submit it. The
 * post button drives the flow. With no community chosen it opens the sheet and returns. With an
 * attachment it runs AttachMediaAsyncTask, which uploads the file and then calls createPost.
 * Without one, getOgData fetches link-preview data for the first link in the text and then calls
 * createPost. The picker buttons, onActivityResult and setPreview share INTENT_TYPE,
 * mAttachedFileUri and filePath, while the scroll listener, the search debounce and
 * getUserCommunities share currentPage, isLastPage and isScrollLoading.
 */
package org.calladex.messenger2.ui.explore;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.stfalcon.chatkit.utils.RoundedImageView;

import io.noties.markwon.AbstractMarkwonPlugin;
import io.noties.markwon.Markwon;
import io.noties.markwon.core.MarkwonTheme;
import io.noties.markwon.editor.MarkwonEditor;
import io.noties.markwon.editor.MarkwonEditorTextWatcher;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.Executors;

import jp.wasabeef.richeditor.RichEditor;

import org.calladex.messenger2.MainActivity;
import org.calladex.messenger2.MyApplication;
import org.calladex.messenger2.R;
import org.calladex.messenger2.config.Constants;
import org.calladex.messenger2.helpers.PathHelper;
import org.calladex.messenger2.models.Community;
import org.calladex.messenger2.models.MediaObject;
import org.calladex.messenger2.models.Post;
import org.calladex.messenger2.models.User;
import org.calladex.messenger2.net.SocketConnection;
import org.calladex.messenger2.net.SocketResponseHandler;
import org.calladex.messenger2.net.WebRequest;
import org.calladex.messenger2.utils.AnalyticsUtils;
import org.calladex.messenger2.utils.AppUtils;
import org.calladex.messenger2.utils.JSONUtils;
import org.calladex.messenger2.utils.KeyboardHeightProvider;
import org.calladex.messenger2.utils.NestedScrollLoadMoreListener;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TopicListAdapter.TopicClick so the community sheet's adapter can hand the chosen
 * community back through onTopicClick.
 */
public class CreatePostFragment extends Fragment implements TopicListAdapter.TopicClick {
    /**
     * txtPostText is the markdown source field; it is scanned for links in getOgData and formatted
     * by the selection menu. txtPostTextPreview receives both rendered markdown from togglePreview
     * and the rich editor's HTML from its change listener.
     */
    private EditText txtPostText, txtPostTextPreview;
    private EditText txtPostTitle;
    private TextView txtCommunityName;
    private View root;
    private ConstraintLayout mAttachedImageContainer;
    private ConstraintLayout mAttachedFileContainer;
    /**
     * Controls the community bottom sheet. openTopicSheet expands it, and typing in or focusing
     * txtPostText collapses it so the sheet never covers the text being edited.
     */
    private BottomSheetBehavior behavior;
    private TextView mPostBtn;
    /**
     * The rich editor whose getHtml() output is the body that createPost sends, so text typed only
     * into txtPostText is not what gets posted.
     */
    private RichEditor mEditor;
    private TextView mPreviewBtn;
    private ProgressBar mUploadProgress;
    private TextView mUploadStatusTxt;
    private ConstraintLayout mUploadStatusContainer;
    /**
     * Fetched in onAttach, so it is set before onCreateView registers any listener that sends
     * link-preview, community-search or create-post requests.
     */
    private SocketConnection socketConnection;

    /**
     * Scoped to this fragment by ViewModelProvider(this); holds the community list and a loading
     * flag that the observers in onCreateView turn into adapter data and container visibility.
     */
    private ChooseTopicViewModel mChooseTopicModel;
    private ConstraintLayout mEmptySearchContainer;
    private EditText topicSearch;
    private RecyclerView mRecyclerView;
    private ConstraintLayout mLoadingContainer;
    private ConstraintLayout mNoDataContainer;

    /**
     * Media id source for createPost; filled either by AttachMediaAsyncTask on its background
     * thread or by a successful link-preview response in getOgData, and sent only when non-null.
     */
    MediaObject mediaObject;
    private NestedScrollView mTopicNestedScrollView;

    /**
     * Target community for the post; set from the "community" argument, from MainActivity's
     * fields, or by onTopicClick. The post button refuses to post while it is null.
     */
    private Community community = null;
    /**
     * A non-null value means an attachment is pending; the post button then uploads filePath
     * instead of fetching link data, and both remove buttons set it back to null.
     */
    private Uri mAttachedFileUri = null;
    String filePath;
    /**
     * One-based page number for the joined-communities search: reset to 1 by the search debounce,
     * incremented by the scroll listener and decremented again when a request for a later page
     * fails.
     */
    private int currentPage = 1;
    /**
     * Reported to the scroll listener through isLoading so that another page is not requested
     * while one is still in flight; cleared in both request callbacks.
     */
    private boolean isScrollLoading = false;
    /**
     * Becomes true when a page comes back with zero communities, which stops further load-more
     * requests until a new search resets it.
     */
    private boolean isLastPage = false;
    /**
     * Replaced on every keystroke in the search box, cancelling the previous one, so only the
     * query typed last is sent 800 ms after typing stops.
     */
    private Timer searchTimer = null;
    private String searchQuery = "";
    /**
     * Modal loading dialog shown while picked content is copied into a local file; dismissed from
     * the copy thread's UI callbacks.
     */
    private AlertDialog alertDialog;
    private String title = "";
    /**
     * Only ever holds "markdown" in this code and is sent with every createPost request.
     */
    private String parseMode = "markdown";
    /**
     * Tracks whether togglePreview is currently showing the rendered preview in place of the
     * editable text.
     */
    private boolean isShowing = false;
    /**
     * Built in init with a theme tweak; onCreateView uses it to render prefilled text, so init
     * must run before the arguments are read.
     */
    private Markwon markwon;

    /**
     * Drops the reference to the inflated view once the fragment leaves its activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        root = null;
    }

    /**
     * Takes the shared SocketConnection instance before any view is created.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        socketConnection = SocketConnection.getInstance();

    }

    /**
     * Hides MainActivity's bottom bar and unlocks its drawer; the casts assume the host is always
     * MainActivity.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if(getActivity() != null) {
            ((MainActivity) getActivity()).hideBottomBar();
            ((MainActivity) getActivity()).unlockDrawer();
        }
    }

    private String INTENT_TYPE = "";

    /**
     * Order matters here: setupToolbar assigns mPostBtn and init binds the remaining views and
     * builds markwon, and both must finish before the arguments are applied and the click
     * listeners are attached.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mChooseTopicModel = new ViewModelProvider(this).get(ChooseTopicViewModel.class);
        root = inflater.inflate(R.layout.fragment_create_post, container, false);
        AnalyticsUtils.logScreenView("new-post", "Create Post");
        if (getActivity() != null) {
            // The callback is tied to the view lifecycle, so it is removed with the view; system
            // back pops the parent NavHostFragment's back stack, just like the toolbar back
            // button.
            getActivity().getOnBackPressedDispatcher()
                    .addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
                        @Override
                        public void handleOnBackPressed() {
                            NavHostFragment.findNavController(getParentFragment()).popBackStack();
                        }
                    });


        }
        // ADJUST_RESIZE shrinks the layout above the keyboard and STATE_VISIBLE opens the keyboard
        // on entry; onDestroy switches the window back to ADJUST_PAN.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        // A community passed in as a Serializable argument preselects the posting target, so the
        // sheet is not needed.
        if (getArguments() != null)
            community = (Community) getArguments().getSerializable("community");

        setupToolbar();
        User user = ((MyApplication) getActivity().getApplication()).getUser_2();
        init();
        // Prefilled content arrives as "filePath", "text" and "type" arguments; the text is
        // rendered through markwon into txtPostText, and a file becomes the attachment.
        if (getArguments() != null && getArguments().size() > 0) {
            filePath = getArguments().getString("filePath");
            markwon.setMarkdown(txtPostText, getArguments().getString("text"));
            String type = getArguments().getString("type");
            if (type != null && type.length() > 0) {
                INTENT_TYPE = type.split("/")[0] + "/*";
            }
            Log.d("calladex/fhchat", "onCreateView: fileType " + INTENT_TYPE + " filePath " + filePath);
            if (filePath != null && filePath.length() > 0)
                mAttachedFileUri = Uri.fromFile(new File(filePath));
            if (mAttachedFileUri != null) {
                setPreview(mAttachedFileUri, filePath, INTENT_TYPE);
            }
        }


        // The header shows the user's display name and a circle-cropped avatar only when logged
        // in; onViewCreated redirects logged-out users to login.
        TextView userNameView = root.findViewById(R.id.feed_user_name);
        ImageView userImageView = root.findViewById(R.id.feed_user_img);
        if (((MyApplication) getActivity().getApplication()).isUserLoggedIn()) {
            userNameView.setText(user.getDisplayName());
            Log.e("calladex/fhchat", "Got profile picture uri: " + user.getProfilePicUri());
            Glide.with(getActivity())
                    .load(user.getProfilePicUri())
                    .apply(RequestOptions.circleCropTransform())
                    .into(userImageView);
        }

        // Falls back to MainActivity's community only when both its community and userCommunity
        // fields are set; onPause clears MainActivity.community afterwards.
        if (community != null) {
            Log.d("calladex/fhchat", "onCreateView: community not null");
            txtCommunityName.setText(String.format("Posting in %s", community.getName()));
        } else {
            if (((MainActivity) getActivity()).community != null &&
                    ((MainActivity) getActivity()).userCommunity != null) {
                Log.d("calladex/fhchat", "onCreateView: community and userCommunity not null");
                community = ((MainActivity) getActivity()).community;
                txtCommunityName.setText(String.format("Posting in %s", community.getName()));
            }
        }
        mPostBtn.setOnClickListener(view -> {
            Log.e("calladex/fhchat", "Handle click on btnPost here");
            Log.d("calladex/fhchat", "onCreateView: " + mEditor.getHtml());
            if (mAttachedFileUri == null) {
                if (TextUtils.isEmpty(txtPostText.getText().toString()))
                    AppUtils.showToast(getContext(), "Post Text Cannot be empty", false);
            }

            // With no community chosen, the first call loads the joined communities and opens the
            // sheet, then returns so nothing is uploaded or posted. The user taps post again after
            // picking one in onTopicClick.
            if (community == null) {
                getUserCommunities();
                openTopicSheet();
                return;
            }

            // Disables the post button and shows the status panel; every failure path and the
            // success path later call hideUploadContainer to enable it again.
            showUploadContainer();

            // An attachment is uploaded first and AttachMediaAsyncTask calls createPost when the
            // upload succeeds; without an attachment, getOgData runs and always ends in createPost
            // unless its failure was already handled.
            if (mAttachedFileUri != null) {
                try {
                    // A new task instance is created on each tap. The catch only sees exceptions
                    // thrown while starting it; errors inside the upload are handled in
                    // doInBackground.
                    new AttachMediaAsyncTask().execute(filePath);
                } catch (Exception e) {
                    hideUploadContainer();
                    FirebaseCrashlytics.getInstance().log(e.getMessage());
                    AppUtils.showToast(getContext(), "Error getting the file", false);
                }

            } else {
                getOgData();
            }

        });

        // Tapping the community row logs the tap and opens the sheet, then loads communities using
        // whatever page and search query are current.
        LinearLayout mAddCommunityBtn = root.findViewById(R.id.communityDetailsContainer);
        mAddCommunityBtn.setOnClickListener(view -> {
            Bundle bundle = new Bundle();
            bundle.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
            AnalyticsUtils.log("create_post_choose_community_click", bundle);
            openTopicSheet();
            getUserCommunities();
        });

        ImageView mGalleryBtn = root.findViewById(R.id.create_post_gallery_btn);
        ImageView mVideoBtn = root.findViewById(R.id.create_post_video_btn);
        ImageView mDocumentBtn = root.findViewById(R.id.create_post_document_btn);
        ImageView mAudioBtn = root.findViewById(R.id.create_post_audio_btn);
        // Each attach button stores its wildcard type before checkStoragePermission, which either
        // launches the picker now or asks for permission and launches it from
        // onRequestPermissionsResult.
        mGalleryBtn.setOnClickListener(view -> {
            INTENT_TYPE = "image/*";
            checkStoragePermission();
            Bundle bundle = new Bundle();
            bundle.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
            AnalyticsUtils.log("create_post_attach_image_click", bundle);
        });
        mVideoBtn.setOnClickListener(view -> {
            INTENT_TYPE = "video/*";
            checkStoragePermission();
            Bundle bundle = new Bundle();
            bundle.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
            AnalyticsUtils.log("create_post_attach_video_click", bundle);
        });
        mDocumentBtn.setOnClickListener(view -> {
            INTENT_TYPE = "application/*";
            checkStoragePermission();
            Bundle bundle = new Bundle();
            bundle.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
            AnalyticsUtils.log("create_post_attach_document_click", bundle);
        });
        mAudioBtn.setOnClickListener(view -> {
            INTENT_TYPE = "audio/*";
            checkStoragePermission();
            Bundle bundle = new Bundle();
            bundle.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
            AnalyticsUtils.log("create_post_attach_audio_click", bundle);
        });
        ImageView removeImgBtn = root.findViewById(R.id.create_post_attached_remove_btn);

        // Clearing the uri is enough to drop the attachment, because the post button decides
        // between upload and link preview on mAttachedFileUri alone; filePath is left as it was.
        removeImgBtn.setOnClickListener(view -> {

            if (mAttachedFileUri != null) {
                mAttachedImageContainer.setVisibility(View.GONE);
                mAttachedFileUri = null;
            }

        });
        ImageView removeFileBtn = root.findViewById(R.id.create_post_file_close_btn);

        removeFileBtn.setOnClickListener(view -> {

            if (mAttachedFileUri != null) {
                mAttachedFileContainer.setVisibility(View.GONE);
                mAttachedFileUri = null;

            }

        });
        // Any edit to the post text collapses the community sheet.
        txtPostText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // Collapses the sheet when the text field gains focus, so the keyboard and the sheet are
        // not both open over the field.
        txtPostText.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        });

        // Logs the tap, then pops the parent NavHostFragment's back stack, the same as system
        // back.
        ImageButton backBtn = root.findViewById(R.id.create_post_toolbar_back_btn);
        backBtn.setOnClickListener(view -> {
            Bundle bundle = new Bundle();
            bundle.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
            AnalyticsUtils.log("create_post_nav_back_click", bundle);
            NavHostFragment.findNavController(getParentFragment()).popBackStack();
        });
        // Leaves this screen for explore using the navigation action defined for create post.
        Button exploreCollapsedBtn = root.findViewById(R.id.create_post_explore_cta);
        exploreCollapsedBtn.setOnClickListener(v -> {
            Bundle bundle = new Bundle();
            bundle.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
            AnalyticsUtils.log("create_post_btn_explore_click", bundle);
            Navigation.findNavController(v).navigate(R.id.action_navigation_create_post_to_navigation_explore);
        });

        // The adapter starts empty and is filled by the communities observer below; selections
        // come back through this::onTopicClick.
        TopicListAdapter adapter = new TopicListAdapter(getContext(), new Vector<>(), this::onTopicClick);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setHasFixedSize(true);

        // Paging is driven by the NestedScrollView that wraps the list, not by the RecyclerView.
        // loadMoreItems sets isScrollLoading before advancing currentPage so that isLoading
        // already reports true while the next page is requested.
        mTopicNestedScrollView.setOnScrollChangeListener(new NestedScrollLoadMoreListener() {
            @Override
            protected void loadMoreItems() {
                isScrollLoading = true;
                currentPage++;
                getUserCommunities();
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
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setAdapter(adapter);
        // Pushes every new community list from the view model into the adapter, whether it came
        // from a first page, an appended page or a cleared search.
        mChooseTopicModel.getCommunities().observe(getViewLifecycleOwner(), communities -> {
            Log.d("calladex/fhchat", "onCreateView: CalledCommunities");
            adapter.setCommunities(communities);
        });

        // While loading, only the loading container shows and the list stays laid out but
        // INVISIBLE. When loading ends, checkCommunities chooses between the list and the two
        // empty-state containers using the current list value.
        mChooseTopicModel.getLoading().observe(getViewLifecycleOwner(), Loading -> {
            Log.d("calladex/fhchat", "onCreateView: Called getLoading");
            if (Loading) {
                mLoadingContainer.setVisibility(View.VISIBLE);
                mNoDataContainer.setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.INVISIBLE);
                mEmptySearchContainer.setVisibility(View.GONE);
            } else {
                mLoadingContainer.setVisibility(View.GONE);
                checkCommunities(mChooseTopicModel.getCommunities().getValue());
            }
        });

        CoordinatorLayout rootLayout = root.findViewById(R.id.create_post_root_layout);

        // Hides MainActivity's navView while the soft keyboard is open and shows it again when the
        // keyboard closes, based on the provider's keyboardOpen flag.
        KeyboardHeightProvider keyboardHeightProvider = new KeyboardHeightProvider(getContext(), getActivity().getWindowManager(), rootLayout, (keyboardHeight, keyboardOpen, isLandscape) -> {
            Log.i("keyboard listener", "keyboardHeight: " + keyboardHeight + " keyboardOpen: " + keyboardOpen + " isLandscape: " + isLandscape);
            if (keyboardOpen) {

                if ((MainActivity) getActivity() != null) {
                    ((MainActivity) getActivity()).navView.setVisibility(View.GONE);
                }
            } else {
                if ((MainActivity) getActivity() != null) {
                    ((MainActivity) getActivity()).navView.setVisibility(View.VISIBLE);
                }
            }
        });
        return root;
    }

    /**
     * The first call renders the current markdown into txtPostTextPreview and hides the source
     * field; the next call only makes the source field visible again.
     */
    private void togglePreview() {
        if (!isShowing) {
            isShowing = true;
            markwon.setMarkdown(txtPostTextPreview, txtPostText.getText().toString());
            txtPostText.setVisibility(View.GONE);
        } else {
            isShowing = false;
            txtPostText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Forces the keyboard closed before expanding the sheet so the community list is not hidden
     * behind it.
     */
    private void openTopicSheet() {
        if (getActivity() != null) {
            MainActivity.KeyBoard.hideForced(getActivity());
        }
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * Hides the keyboard and collapses the sheet after a community has been chosen.
     */
    private void closeTopicSheet() {
        if (getActivity() != null) {
            MainActivity.KeyBoard.hideForced(getActivity());
        }
        behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    /**
     * Only the first link that AppUtils.getLinks finds in txtPostText is looked up. Success with
     * parsable data stores mediaObject, a JSON error posts without it, and a failure posts unless
     * the handler's isHandled flag is already set, so each path ends in at most one createPost
     * call.
     */
    private void getOgData() {
        ArrayList<String> links = AppUtils.getLinks(txtPostText.getText().toString());
        if (links.size() > 0) {
            String link = links.get(0);
            Bundle bundle = new Bundle();
            bundle.putString("url", link);
            if (getActivity() != null) {
                bundle.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
            }
            AnalyticsUtils.log("create_post_get_link_og_data", bundle);
            socketConnection.getLinkOgData(link, new SocketResponseHandler(getActivity()) {
                @Override
                public void onFailed() {
                    super.onFailed();
                    Log.d("calladex/fhchat", "onFailed: called onFailed of getOgData");
                    if (isHandled) {
                        Log.d("calladex/fhchat", "onFailed: create post already called");
                        return;
                    }
                    createPost();
                }

                @Override
                public void onSuccess() {
                    super.onSuccess();
                    Log.d("calladex/fhchat", "onSuccess: called onSuccess for getOgData");
                    try {
                        JSONObject response = getResponse();
                        // Keeps the link-preview media so that createPost sends its id just as it
                        // would for an uploaded file.
                        mediaObject = JSONUtils.parseMediaObject(response.getJSONObject("mediaObject"));
                        createPost();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        createPost();
                    }
                }
            });
        } else {
            createPost();
        }

    }

    /**
     * Binds the views, the sheet behavior, the search debounce, both markdown tools, the
     * text-selection formatting menu and the rich editor toolbar; onCreateView depends on all of
     * these being set before it adds its own listeners.
     */
    private void init() {
        txtPostText = root.findViewById(R.id.create_post_txt);
        txtPostTextPreview = root.findViewById(R.id.create_post_txt_preview);
        txtPostTitle = root.findViewById(R.id.create_post_title);
        topicSearch = root.findViewById(R.id.create_post_bottom_container_search);
        txtCommunityName = root.findViewById(R.id.community_name_txt);
        mAttachedImageContainer = root.findViewById(R.id.create_post_attached_image_container);
        mAttachedFileContainer = root.findViewById(R.id.create_post_attached_file_container);
        mEmptySearchContainer = root.findViewById(R.id.choose_topic_empty_search_container);
        mUploadStatusContainer = root.findViewById(R.id.create_post_upload_status_container);
        mUploadProgress = root.findViewById(R.id.create_post_upload_progress);
        mUploadStatusTxt = root.findViewById(R.id.create_post_upload_status_text);
        mTopicNestedScrollView = root.findViewById(R.id.create_post_topic_nested_scroll);
        mRecyclerView = root.findViewById(R.id.choose_topic_recycler_view);
        mLoadingContainer = root.findViewById(R.id.choose_topic_loading_container);
        mNoDataContainer = root.findViewById(R.id.choose_topic_no_data_container);


        View bottom_sheet = root.findViewById(R.id.choose_topic_bottom_sheet);
        // BottomSheetBehavior.from needs the view to be a CoordinatorLayout child whose layout
        // params carry a BottomSheetBehavior; otherwise it throws IllegalArgumentException.
        behavior = BottomSheetBehavior.from(bottom_sheet);
        behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {

            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {

            }
        });
        topicSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                Log.d("calladex/fhchat", "beforeTextChanged: " + charSequence);
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The query is stored immediately; the delayed task reads this field when it
                // fires, so the request always uses the text present at that moment.
                searchQuery = charSequence.toString();
                if (searchTimer != null) {
                    searchTimer.cancel();
                }
                searchTimer = new Timer();
                // Debounce the community search
                searchTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Runs on the Timer's own thread. A new query restarts paging at page 1
                        // and clears isLastPage, and the old results are cleared on the UI thread
                        // before the first page of the new search is requested.
                        currentPage = 1;
                        isLastPage = false;
                        if (getActivity() != null) {
                            MainActivity.KeyBoard.hideForced(getActivity());
                            getActivity().runOnUiThread(() -> mChooseTopicModel.setCommunities(new Vector<>()));
                        }
                        // getUserCommunities posts its loading-state changes through
                        // runOnUiThread, which is why it can be started from this timer thread.
                        getUserCommunities();
                    }
                }, 800);
                Log.d("calladex/fhchat", "onTextChanged: " + charSequence);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // headingBreakHeight(0) gives the rendered headings no break line beneath them; this
        // instance renders prefilled text and previews.
        markwon = Markwon.builder(getContext())
                .usePlugin(new AbstractMarkwonPlugin() {
                    @Override
                    public void configureTheme(@NonNull MarkwonTheme.Builder builder) {
                        builder.headingBreakHeight(0);
                    }
                })
                .build();
        // A separate default Markwon drives the editor highlighting. withPreRender computes the
        // highlight spans on a cached thread pool and applies them to txtPostText, keeping that
        // work off the UI thread.
        MarkwonEditor editor = MarkwonEditor.create(Markwon.create(getContext()));

        txtPostText.addTextChangedListener(MarkwonEditorTextWatcher.withPreRender(editor, Executors.newCachedThreadPool(), txtPostText));

        // Replaces the text-selection menu with seven formatting items and removes select all,
        // cut, copy and, from API 23, share. onPrepareActionMode returns false because the menu
        // never changes after creation.
        txtPostText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {

                menu.add(0, Constants.HEADING1, 0, "Heading1");
                menu.add(0, Constants.HEADING2, 0, "Heading2");
                menu.add(0, Constants.BOLD, 0, "Bold");
                menu.add(0, Constants.ITALIC, 0, "Italic");
                menu.add(0, Constants.BULLETS, 0, "Bullet");
                menu.add(0, Constants.BLOCKQUOTE, 0, "BlockQuote");
                menu.add(0, Constants.CODE, 0, "Code");

                menu.removeItem(android.R.id.selectAll);
                menu.removeItem(android.R.id.cut);
                menu.removeItem(android.R.id.copy);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    menu.removeItem(android.R.id.shareText);
                }
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {


                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                try {

                    // Every case uses the same range rule: the selection when the field is
                    // focused, else the whole text. For bold on "hello world" with "world"
                    // selected (6 to 11), max equals the length, so the text becomes "hello" + " "
                    // + "**world**", giving "hello **world**".
                    switch (item.getItemId()) {
                        case Constants.HEADING1:
                            // The branches below replace one character on each side of the range
                            // with the separator. Selecting "def" at 4 to 7 in "abc\ndef" gives
                            // "abc" + "\n" + "# def"; selecting "abc" at 0 to 3 gives "# abc" +
                            // "\n" + "def".
                            int min = 0;
                            int max = txtPostText.getText().length();
                            if (txtPostText.isFocused()) {
                                final int selStart = txtPostText.getSelectionStart();
                                final int selEnd = txtPostText.getSelectionEnd();

                                min = Math.max(0, Math.min(selStart, selEnd));
                                max = Math.max(0, Math.max(selStart, selEnd));
                            }
                            Log.d("calladex/fhchat", "onActionItemClicked: min " + min + " max " + max);
                            String insertString = "# " + txtPostText.getText().subSequence(min, max);
                            String fullString = txtPostText.getText().toString();
                            if (min == 0) {
                                Log.d("calladex/fhchat", "onActionItemClicked: condition equal to 0");
                                String sampleText = insertString + "\n" + fullString.substring(Math.min(max + 1, fullString.length()), txtPostText.getText().length());
                                txtPostText.setText(sampleText);
                            } else if (max == txtPostText.getText().length()) {
                                Log.d("calladex/fhchat", "onActionItemClicked: condition equal to max length");
                                String sampleText = fullString.substring(0, min - 1) + "\n" + insertString;
                                txtPostText.setText(sampleText);
                            } else {
                                Log.d("calladex/fhchat", "onActionItemClicked: condition for in between change");
                                String sampleText = fullString.substring(0, min - 1) + "\n" + insertString + "\n" + fullString.substring(max + 1, txtPostText.getText().length());
                                txtPostText.setText(sampleText);
                            }
                            mode.finish();
                            break;
                        case Constants.HEADING2:
                            int min2 = 0;
                            int max2 = txtPostText.getText().length();
                            if (txtPostText.isFocused()) {
                                final int selStart = txtPostText.getSelectionStart();
                                final int selEnd = txtPostText.getSelectionEnd();

                                min2 = Math.max(0, Math.min(selStart, selEnd));
                                max2 = Math.max(0, Math.max(selStart, selEnd));
                            }
                            // Same range rule and branches as heading 1, with a "## " prefix and
                            // newline separators.
                            String insertString2 = "## " + txtPostText.getText().subSequence(min2, max2);
                            String fullString2 = txtPostText.getText().toString();

                            if (min2 == 0) {
                                Log.d("calladex/fhchat", "onActionItemClicked: condition equal to 0");
                                String sampleText = insertString2 + "\n" + fullString2.substring(Math.min(max2 + 1, fullString2.length()), txtPostText.getText().length());
                                txtPostText.setText(sampleText);
                            } else if (max2 == txtPostText.getText().length()) {
                                Log.d("calladex/fhchat", "onActionItemClicked: condition equal to max length");
                                String sampleText = fullString2.substring(0, min2 - 1) + "\n" + insertString2;
                                txtPostText.setText(sampleText);
                            } else {
                                Log.d("calladex/fhchat", "onActionItemClicked: condition for in between change");
                                String sampleText = fullString2.substring(0, min2 - 1) + "\n" + insertString2 + "\n" + fullString2.substring(max2 + 1, txtPostText.getText().length());
                                txtPostText.setText(sampleText);
                            }
                            mode.finish();
                            break;
                        case Constants.BOLD:
                            int min3 = 0;
                            int max3 = txtPostText.getText().length();
                            if (txtPostText.isFocused()) {
                                final int selStart = txtPostText.getSelectionStart();
                                final int selEnd = txtPostText.getSelectionEnd();

                                min3 = Math.max(0, Math.min(selStart, selEnd));
                                max3 = Math.max(0, Math.max(selStart, selEnd));
                            }
                            // Wraps the range in "**" with spaces as separators. For "a bc d" with
                            // "bc" at 2 to 4, the middle branch builds "a" + " " + "**bc**" + " "
                            // + "d", giving "a **bc** d".
                            String insertString3 = "**" + txtPostText.getText().subSequence(min3, max3) + "**";

                            String fullString3 = txtPostText.getText().toString();

                            if (min3 == 0) {
                                Log.d("calladex/fhchat", "onActionItemClicked: condition equal to 0");
                                String sampleText = insertString3 + " " + fullString3.substring(Math.min(max3 + 1, fullString3.length()), txtPostText.getText().length());
                                txtPostText.setText(sampleText);
                            } else if (max3 == txtPostText.getText().length()) {
                                Log.d("calladex/fhchat", "onActionItemClicked: condition equal to max length");
                                String sampleText = fullString3.substring(0, min3 - 1) + " " + insertString3;
                                txtPostText.setText(sampleText);
                            } else {
                                Log.d("calladex/fhchat", "onActionItemClicked: condition for in between change");
                                String sampleText = fullString3.substring(0, min3 - 1) + " " + insertString3 + " " + fullString3.substring(max3 + 1, txtPostText.getText().length());
                                txtPostText.setText(sampleText);
                            }
                            mode.finish();
                            break;
                        case Constants.ITALIC:
                            int min4 = 0;
                            int max4 = txtPostText.getText().length();
                            if (txtPostText.isFocused()) {
                                final int selStart = txtPostText.getSelectionStart();
                                final int selEnd = txtPostText.getSelectionEnd();

                                min4 = Math.max(0, Math.min(selStart, selEnd));
                                max4 = Math.max(0, Math.max(selStart, selEnd));
                            }

                            // Same as bold, but wraps with "_". When the field is unfocused the
                            // range is the whole text, so "hi" becomes "_hi_ " plus an empty tail.
                            String insertString4 = "_" + txtPostText.getText().subSequence(min4, max4) + "_";

                            String fullString4 = txtPostText.getText().toString();
                            if (min4 == 0) {
                                Log.d("calladex/fhchat", "onActionItemClicked: condition equal to 0");
                                String sampleText = insertString4 + " " + fullString4.substring(Math.min(max4 + 1, fullString4.length()), txtPostText.getText().length());
                                txtPostText.setText(sampleText);
                            } else if (max4 == txtPostText.getText().length()) {
                                Log.d("calladex/fhchat", "onActionItemClicked: condition equal to max length");
                                String sampleText = fullString4.substring(0, min4 - 1) + " " + insertString4;
                                txtPostText.setText(sampleText);
                            } else {
                                Log.d("calladex/fhchat", "onActionItemClicked: condition for in between change");
                                String sampleText = fullString4.substring(0, min4 - 1) + " " + insertString4 + " " + fullString4.substring(max4 + 1, txtPostText.getText().length());
                                txtPostText.setText(sampleText);
                            }
                            mode.finish();

                            break;
                        case Constants.CODE:
                            int min5 = 0;
                            int max5 = txtPostText.getText().length();
                            if (txtPostText.isFocused()) {
                                final int selStart = txtPostText.getSelectionStart();
                                final int selEnd = txtPostText.getSelectionEnd();

                                min5 = Math.max(0, Math.min(selStart, selEnd));
                                max5 = Math.max(0, Math.max(selStart, selEnd));
                            }

                            // Wraps the range in backticks. A blank line ("\n\n") follows the code
                            // span, and a single newline goes before it when it is not at the
                            // start.
                            String insertString5 = "`" + txtPostText.getText().subSequence(min5, max5) + "`";

                            String fullString5 = txtPostText.getText().toString();
                            if (min5 == 0) {
                                Log.d("calladex/fhchat", "onActionItemClicked: condition equal to 0");
                                String sampleText = insertString5 + "\n\n" + fullString5.substring(Math.min(max5 + 1, fullString5.length()), txtPostText.getText().length());
                                txtPostText.setText(sampleText);
                            } else if (max5 == txtPostText.getText().length()) {
                                Log.d("calladex/fhchat", "onActionItemClicked: condition equal to max length");
                                String sampleText = fullString5.substring(0, min5 - 1) + "\n" + insertString5;
                                txtPostText.setText(sampleText);
                            } else {
                                Log.d("calladex/fhchat", "onActionItemClicked: condition for in between change");
                                String sampleText = fullString5.substring(0, min5 - 1) + "\n" + insertString5 + "\n\n" + fullString5.substring(max5 + 1, txtPostText.getText().length());
                                txtPostText.setText(sampleText);
                            }
                            mode.finish();

                            break;
                        case Constants.BULLETS:
                            int min6 = 0;
                            int max6 = txtPostText.getText().length();
                            if (txtPostText.isFocused()) {
                                final int selStart = txtPostText.getSelectionStart();
                                final int selEnd = txtPostText.getSelectionEnd();

                                min6 = Math.max(0, Math.min(selStart, selEnd));
                                max6 = Math.max(0, Math.max(selStart, selEnd));
                            }
                            // Prefixes the range with "- " and keeps it on its own line, with
                            // newlines before and after it.
                            String insertString6 = "- " + txtPostText.getText().subSequence(min6, max6);
                            String fullString6 = txtPostText.getText().toString();

                            if (min6 == 0) {
                                Log.d("calladex/fhchat", "onActionItemClicked: condition equal to 0");
                                String sampleText = insertString6 + "\n" + fullString6.substring(Math.min(max6 + 1, fullString6.length()), txtPostText.getText().length());
                                txtPostText.setText(sampleText);
                            } else if (max6 == txtPostText.getText().length()) {
                                Log.d("calladex/fhchat", "onActionItemClicked: condition equal to max length");
                                String sampleText = fullString6.substring(0, min6 - 1) + "\n" + insertString6;
                                txtPostText.setText(sampleText);
                            } else {
                                Log.d("calladex/fhchat", "onActionItemClicked: condition for in between change");
                                String sampleText = fullString6.substring(0, min6 - 1) + "\n" + insertString6 + "\n" + fullString6.substring(max6 + 1, txtPostText.getText().length());
                                txtPostText.setText(sampleText);
                            }
                            mode.finish();


                            break;
                        case Constants.BLOCKQUOTE:
                            int min7 = 0;
                            int max7 = txtPostText.getText().length();
                            if (txtPostText.isFocused()) {
                                final int selStart = txtPostText.getSelectionStart();
                                final int selEnd = txtPostText.getSelectionEnd();

                                min7 = Math.max(0, Math.min(selStart, selEnd));
                                max7 = Math.max(0, Math.max(selStart, selEnd));
                            }
                            // Prefixes the range with "> " and follows it with a blank line, so
                            // the text after it starts a new paragraph instead of continuing the
                            // quote.
                            String insertString7 = "> " + txtPostText.getText().subSequence(min7, max7);
                            String fullString7 = txtPostText.getText().toString();

                            if (min7 == 0) {
                                Log.d("calladex/fhchat", "onActionItemClicked: condition equal to 0");
                                String sampleText = insertString7 + "\n\n" + fullString7.substring(Math.min(max7 + 1, fullString7.length()), txtPostText.getText().length());
                                txtPostText.setText(sampleText);
                            } else if (max7 == txtPostText.getText().length()) {
                                Log.d("calladex/fhchat", "onActionItemClicked: condition equal to max length");
                                String sampleText = fullString7.substring(0, min7 - 1) + "\n" + insertString7;
                                txtPostText.setText(sampleText);
                            } else {
                                Log.d("calladex/fhchat", "onActionItemClicked: condition for in between change");
                                String sampleText = fullString7.substring(0, min7 - 1) + "\n" + insertString7 + "\n\n" + fullString7.substring(max7 + 1, txtPostText.getText().length());
                                txtPostText.setText(sampleText);
                            }
                            mode.finish();


                            break;


                    }

                } catch (Exception e) {
                    // Any exception raised while building or setting the new text is logged to
                    // Crashlytics; because setText is the last step, the text is left unchanged in
                    // that case.
                    FirebaseCrashlytics.getInstance().log(e.getMessage());
                    e.printStackTrace();
                }
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {

            }
        });

        // Every change in the rich editor mirrors its HTML into txtPostTextPreview; each toolbar
        // button below applies one RichEditor command to the current selection or caret.
        mEditor = root.findViewById(R.id.md_editor);
        mEditor.setPlaceholder("What do you want to share today?");

        mEditor.setOnTextChangeListener(new RichEditor.OnTextChangeListener() {
            @Override
            public void onTextChange(String text) {
                txtPostTextPreview.setText(text);
            }
        });

        root.findViewById(R.id.action_undo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEditor.undo();
            }
        });

        root.findViewById(R.id.action_redo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEditor.redo();
            }
        });

        root.findViewById(R.id.action_bold).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEditor.setBold();
            }
        });

        root.findViewById(R.id.action_italic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEditor.setItalic();
            }
        });

        root.findViewById(R.id.action_strikethrough).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEditor.setStrikeThrough();
            }
        });

        root.findViewById(R.id.action_underline).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEditor.setUnderline();
            }
        });

        root.findViewById(R.id.action_align_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEditor.setAlignLeft();
            }
        });

        root.findViewById(R.id.action_align_center).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEditor.setAlignCenter();
            }
        });

        root.findViewById(R.id.action_align_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEditor.setAlignRight();
            }
        });

        root.findViewById(R.id.action_blockquote).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEditor.setBlockquote();
            }
        });

        root.findViewById(R.id.action_insert_bullets).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEditor.setBullets();
            }
        });

        root.findViewById(R.id.action_insert_numbers).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEditor.setNumbers();
            }
        });

        root.findViewById(R.id.action_insert_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Inserts a fixed remote image with the alt text "dachshund" and a width of 320.
                mEditor.insertImage("https://raw.githubusercontent.com/wasabeef/art/master/chip.jpg",
                        "dachshund", 320);
            }
        });

        root.findViewById(R.id.action_insert_audio).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Inserts a fixed remote audio file at the caret.
                mEditor.insertAudio("https://file-examples-com.github.io/uploads/2017/11/file_example_MP3_5MG.mp3");
            }
        });

    }

    /**
     * Must run before the post button's listener is attached in onCreateView, because this is
     * where mPostBtn is assigned; it also installs the toolbar as MainActivity's action bar.
     */
    private void setupToolbar() {
        //Toolbar
        Toolbar toolbar = root.findViewById(R.id.toolbar_create_post);
        TextView titleTxt = root.findViewById(R.id.create_post_toolbar_title_txt);
        mPostBtn = root.findViewById(R.id.create_post_toolbar_post_btn);

        titleTxt.setText("Create Post");

        if (getActivity() != null) {
            ((MainActivity) getActivity()).setSupportActionBar(toolbar);
        }
    }

    /**
     * With READ_EXTERNAL_STORAGE granted, images and videos open through an ACTION_PICK chooser,
     * while audio and documents use ACTION_GET_CONTENT; any other INTENT_TYPE launches nothing.
     * When no app can handle the intent, the exception becomes a "No App found" toast. Without the
     * permission, a rationale dialog or a permission request follows.
     */
    private void checkStoragePermission() {
        if (ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            Log.d("calladex/fhchat", "checkStoragePermission: we have required permissions");
            try {
                switch (INTENT_TYPE) {
                    case "image/*":
                        Intent intent = new Intent(Intent.ACTION_PICK);
                        intent.setType(INTENT_TYPE);
                        startActivityForResult(Intent.createChooser(intent, "Pick an image"), Constants.FILE_PICKER_REQUEST_CODE);
                        break;
                    case "video/*":
                        Intent intent1 = new Intent(Intent.ACTION_PICK);
                        intent1.setType(INTENT_TYPE);
                        startActivityForResult(Intent.createChooser(intent1, "Pick a video"), Constants.FILE_PICKER_REQUEST_CODE);
                        break;
                    case "audio/*":
                    case "application/*":
                        Intent intent2 = new Intent(Intent.ACTION_GET_CONTENT);
                        intent2.setType(INTENT_TYPE);
                        startActivityForResult(intent2, Constants.FILE_PICKER_REQUEST_CODE);
                }
            } catch (Exception e) {
                e.printStackTrace();
                AppUtils.showToast(getContext(), "No App found", false);
            }

        } else if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            showPermissionRationaleDialog();
        } else {
            // The result arrives in onRequestPermissionsResult, which launches the same picker for
            // the INTENT_TYPE stored before this call.
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, Constants.STORAGE_PERMISSION_REQUEST_CODE);
        }
    }

    /**
     * The Yes button opens this app's details screen in system settings so the permission can be
     * granted by hand; returning from there does not check it again or open a picker.
     */
    private void showPermissionRationaleDialog() {
        android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(getContext())
                .setTitle("Permission Required")
                .setMessage("Give permission to access media");
        alertDialog.setPositiveButton("Yes", (dialogInterface, i) -> {
            Log.d("calladex/fhchat", "showPermissionRationaleDialog: YES Click");
            {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package",
                        getActivity().getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);

            }

        });
        alertDialog.setNegativeButton("Cancel", (dialogInterface, i) -> dialogInterface.dismiss());
        alertDialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == Constants.STORAGE_PERMISSION_REQUEST_CODE) {
            // grantResults can be empty when the request is interrupted, so length is checked
            // before reading the first entry; a grant launches the picker for INTENT_TYPE, the
            // same way checkStoragePermission does.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                try {
                    if (INTENT_TYPE.equals("image/*")) {
                        Intent intent = new Intent(Intent.ACTION_PICK);
                        intent.setType(INTENT_TYPE);
                        startActivityForResult(Intent.createChooser(intent, "Pick an image"), Constants.FILE_PICKER_REQUEST_CODE);
                    } else if (INTENT_TYPE.equals("video/*")) {
                        Intent intent1 = new Intent(Intent.ACTION_PICK);
                        intent1.setType(INTENT_TYPE);
                        startActivityForResult(Intent.createChooser(intent1, "Pick a video"), Constants.FILE_PICKER_REQUEST_CODE);
                    } else if (INTENT_TYPE.equals("audio/*")) {
                        Intent intent2 = new Intent(Intent.ACTION_GET_CONTENT);
                        intent2.setType(INTENT_TYPE);
                        startActivityForResult(intent2, Constants.FILE_PICKER_REQUEST_CODE);
                    } else if (INTENT_TYPE.equals("application/*")) {
                        Intent intent2 = new Intent(Intent.ACTION_GET_CONTENT);
                        intent2.setType(INTENT_TYPE);
                        startActivityForResult(intent2, Constants.FILE_PICKER_REQUEST_CODE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    AppUtils.showToast(getContext(), "No App found", false);
                }

            } else {
                // A denial is only logged to analytics; no dialog or picker follows.
                Bundle bundle = new Bundle();
                if (getActivity() != null) {
                    bundle.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
                }
                AnalyticsUtils.log("create_post_storage_permission_denied", bundle);
            }

        }
    }

    /**
     * Resolves the picked uri to a local path. Audio and documents go through PathHelper and the
     * other types through getPath's MediaStore lookup. When no existing file is found, the content
     * is copied in the background before setPreview runs. Any exception during resolution shows
     * "Error getting file".
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Constants.FILE_PICKER_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    mAttachedFileUri = data.getData();
                    try {
                        switch (INTENT_TYPE) {
                            case "audio/*":
                            case "application/*":
                                String hello = PathHelper.getPath(getContext(), mAttachedFileUri);
                                filePath = hello;
                                Log.d("calladex/fhchat", "onActivityResult:filepath " + filePath);
                                break;
                            default:
                                filePath = getPath(mAttachedFileUri);
                                Log.d("calladex/fhchat", "onActivityResult:filepath " + filePath);
                                break;
                        }
                        // A null path or one naming a missing file means the content cannot be
                        // read directly, so it is copied into a local file first.
                        if (filePath == null || !new File(filePath).exists()) {

                            // The earlier dialog reference is simply replaced; the new dialog
                            // cannot be cancelled, so it stays up until the copy thread dismisses
                            // it.
                            if (alertDialog != null) {
                                alertDialog = null;
                            }
                            alertDialog = new MaterialAlertDialogBuilder(getContext(), R.style.MyThemeOverlay_MaterialComponents_MaterialAlertDialog)
                                    .setView(R.layout.loading_dialog_layout)
                                    .setCancelable(false)
                                    .show();
                            alertDialog.<TextView>findViewById(R.id.loading_text)
                                    .setText("Please wait...");
                            // Copy the picked content to a local file off the UI thread
                            new Thread(() -> {
                                Activity activity = getActivity();
                                try {
                                    // handleNotExistsFile writes the uri's content to a file and
                                    // its path becomes filePath. On IOException the dialog is
                                    // dismissed and a toast shown, but the UI step below still
                                    // runs with whatever filePath then holds.
                                    filePath = AppUtils.handleNotExistsFile(getContext(), mAttachedFileUri).toString();
                                    if (activity != null)
                                        activity.runOnUiThread(() -> {
                                            alertDialog.dismiss();
                                        });
                                } catch (IOException e) {
                                    if (activity != null) {
                                        activity.runOnUiThread(() -> {
                                            alertDialog.dismiss();
                                            AppUtils.showToast(getContext(), "Error getting file", false);
                                        });
                                    }
                                    e.printStackTrace();
                                }
                                if (activity != null) {
                                    activity.runOnUiThread(() -> {
                                        // Runs on the UI thread after the copy. A non-null path is
                                        // previewed for the four supported wildcard types, while a
                                        // null one closes the dialog and shows an error.
                                        if (filePath != null) {
                                            switch (INTENT_TYPE) {
                                                case "image/*":
                                                case "audio/*":
                                                case "application/*":
                                                case "video/*":
                                                    setPreview(mAttachedFileUri, filePath, INTENT_TYPE);
                                                    break;
                                            }

                                        } else {
                                            alertDialog.dismiss();
                                            AppUtils.showToast(getContext(), "Error getting file", false);
                                        }

                                    });
                                }

                            }).start();

                        } else {

                            Log.d("calladex/fhchat", "onActivityResult: file exists");
                            setPreview(mAttachedFileUri, filePath, INTENT_TYPE);

                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                        AppUtils.showToast(getContext(), "Error getting file", false);
                    }
                } else {
                    Log.e("calladex/fhchat", "onActivityResult: error getting file , no data");
                }
            }
        }
    }

    /**
     * The parameters shadow the fields of the same names. Images load straight from the uri, and
     * videos get a thumbnail generated from the local path. Audio and documents show a title made
     * of the text after the last "/" of the path ("/a/b/report.pdf" gives "report.pdf") next to a
     * fixed icon. Each case logs its own analytics event.
     */
    private void setPreview(Uri mAttachedFileUri, String filePath, String TYPE) {
        RoundedImageView mAttachedImagePreview = root.findViewById(R.id.create_post_attached_file_preview);
        mAttachedImagePreview.setCorners(R.dimen.image_rounded_corner, R.dimen.image_rounded_corner,
                R.dimen.image_rounded_corner, R.dimen.image_rounded_corner);
        ImageView mAttachedFilePreview = root.findViewById(R.id.create_post_file_image_preview);
        TextView mAttachedFileTitle = root.findViewById(R.id.create_post_file_title);

        switch (TYPE) {
            case "image/*":
                mAttachedImageContainer.setVisibility(View.VISIBLE);
                mAttachedFileContainer.setVisibility(View.GONE);
                mAttachedImagePreview.setImageURI(mAttachedFileUri);

                Bundle bundle = new Bundle();
                bundle.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
                AnalyticsUtils.log("create_post_attach_image_selected", bundle);
                break;
            case "video/*":
                mAttachedImageContainer.setVisibility(View.VISIBLE);
                mAttachedFileContainer.setVisibility(View.GONE);
                mAttachedImagePreview.setImageBitmap(AppUtils.generateVideoPreview(filePath));

                Bundle bundleVideo = new Bundle();
                bundleVideo.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
                AnalyticsUtils.log("create_post_attach_video_selected", bundleVideo);
                break;
            case "audio/*":


                mAttachedImageContainer.setVisibility(View.GONE);
                mAttachedFileContainer.setVisibility(View.VISIBLE);
                mAttachedFileTitle.setText(filePath.substring(filePath.lastIndexOf("/") + 1));
                mAttachedFilePreview.setImageDrawable(getResources().getDrawable(R.drawable.ic_baseline_music));
                Bundle bundleAudio = new Bundle();
                bundleAudio.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
                AnalyticsUtils.log("create_post_attach_audio_selected", bundleAudio);
                break;
            case "application/*":


                mAttachedImageContainer.setVisibility(View.GONE);
                mAttachedFileContainer.setVisibility(View.VISIBLE);
                mAttachedFileTitle.setText(filePath.substring(filePath.lastIndexOf("/") + 1));
                mAttachedFilePreview.setImageDrawable(getResources().getDrawable(R.drawable.ic_baseline_file_24));
                Bundle bundleFile = new Bundle();
                bundleFile.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
                AnalyticsUtils.log("create_post_attach_document_selected", bundleFile);
                break;
            default:
                // Reached for any type other than the four wildcards; the exception propagates to
                // the caller.
                throw new IllegalArgumentException("Invalid file type");


        }

    }

    /**
     * Sends logged-out users to login as soon as the view exists, so no post can be composed
     * without an account.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        if (getActivity() != null) {
            if (!((MyApplication) getActivity().getApplication()).isUserLoggedIn()) {
                goToLogin();
                return;
            }
        }

    }

    /**
     * Navigation goes through the parent NavHostFragment's controller using the
     * create-post-to-login action.
     */
    public void goToLogin() {
        NavHostFragment.findNavController(getParentFragment())
                .navigate(R.id.action_navigation_create_post_to_navigation_login);
    }

    /**
     * Sends the post with the title, parseMode, the chosen community id, the rich editor's HTML
     * and the id of any uploaded or link-preview media. community must be non-null here; the post
     * button guarantees this by opening the sheet and returning when it is null. This method is
     * reached from socket handlers and, via runOnUiThread, from AttachMediaAsyncTask, so UI
     * changes go through runOnUiThread.
     */
    public void createPost() {
        changeUploadStatus("Posting...");
        String postText = mEditor.getHtml().toString();
        title = txtPostTitle.getText().toString();
        String mediaId = mediaObject != null ? mediaObject.getId() : null;
        // On failure the upload panel is hidden on the UI thread and the error message is logged
        // and shown as a toast. On success the returned post is parsed and the app navigates to
        // the community landing screen.
        socketConnection.createPost(title, parseMode, community.getId(), postText, mediaId, new SocketResponseHandler(getActivity()) {
            @Override
            public void onFailed() {
                super.onFailed();

                if (getActivity() != null)
                    getActivity().runOnUiThread(() -> {
                        hideUploadContainer();
                    });

                Bundle bundle = new Bundle();
                bundle.putString("error", getException().getMessage());
                if (getActivity() != null) {
                    bundle.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
                }
                AnalyticsUtils.log("create_post_failed", bundle);
                Log.e("calladex/fhchat", "Handle create_post request failed");

                AppUtils.showToast(getContext(), getException().getMessage(), false);
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                JSONObject response = getResponse();
                Log.e("calladex/fhchat", "onSuccess: create post success" + response.toString());
                try {
                    Post post = JSONUtils.parsePost(response.getJSONObject("post"));
                    if (getActivity() != null) {
                        Bundle bundle = new Bundle();
                        bundle.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
                        bundle.putString("postId", post.getId());
                        AnalyticsUtils.log("create_post_success", bundle);
                        Bundle bundle1 = new Bundle();
                        // The landing screen receives only communityId and newPostId; community
                        // and userCommunity are put explicitly as null.
                        bundle1.putSerializable("communityId", community.getId());
                        bundle1.putSerializable("community", null);
                        bundle1.putSerializable("userCommunity", null);
                        bundle1.putSerializable("newPostId", post.getId());
                        if (getParentFragment() != null) {
                            NavHostFragment.findNavController(getParentFragment()).
                                    navigate(R.id.action_navigation_create_post_to_community_landing, bundle1);
                        }
                        Log.e("calladex/fhchat", "Got new post: " + post.getPostText());
                        // The upload panel is hidden and the post button enabled only when the
                        // activity is still present; navigation has already been requested by this
                        // point.
                        getActivity().runOnUiThread(() -> {
                            hideUploadContainer();
                        });
                    }

                } catch (JSONException e) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            hideUploadContainer();
                        });
                    }
                    // A malformed "post" object is routed through onFailed with the JSON
                    // exception, so it gets the same toast and analytics logging as a server
                    // failure.
                    setException(e);
                    onFailed();
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();

        Log.d("calladex/fhchat", "onPause: pause at create post");
        if (getActivity() != null) {
            // Clearing MainActivity's community means the fallback in onCreateView only applies
            // when MainActivity sets it again before the next visit.
            if (((MainActivity) getActivity()).community != null) {
                ((MainActivity) getActivity()).community = null;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("calladex/fhchat", "onDestroy: called for create post");
        if (getActivity() != null) {
            // Reverses the ADJUST_RESIZE set in onCreateView so other screens get pan behavior for
            // the keyboard.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
    }

    /**
     * Looks up the MediaStore DATA column for the uri; when the resolver returns no cursor, it
     * falls back to the uri's own path. The cursor is closed in finally, so an exception from
     * reading the row still closes it before reaching onActivityResult's catch.
     */
    public String getPath(Uri uri) {
        if (uri == null) {
            return null;
        }
        String[] projection = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATA};
        Cursor cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null) {

            try {
                cursor.moveToFirst();
                return cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            } finally {
                cursor.close();
            }
        }

        return uri.getPath();
    }

    /**
     * Chooses which sheet container to show. An empty list shows the empty-search view to users
     * who have completed the "communityJoined" onboarding stage and the no-data view to the rest,
     * and always hides the list. A non-empty list shows the list and hides both empty views.
     */
    private void checkCommunities(List<Community> communities) {
        if (communities.size() == 0) {
            if (getActivity() != null) {
                if (((MyApplication) getActivity().getApplication()).getUser_2().isOnboardingStageComplete("communityJoined")) {
                    mEmptySearchContainer.setVisibility(View.VISIBLE);
                    mNoDataContainer.setVisibility(View.GONE);
                } else {
                    mNoDataContainer.setVisibility(View.VISIBLE);
                    mEmptySearchContainer.setVisibility(View.GONE);
                }


                mRecyclerView.setVisibility(View.GONE);

            }
        } else {
            mNoDataContainer.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
            mEmptySearchContainer.setVisibility(View.GONE);
        }
    }

    private void getUserCommunities() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                // Only the first page shows the loading state, so paging further appends items
                // without flashing the loading container.
                if (currentPage == 1) {
                    isScrollLoading = true;
                    mChooseTopicModel.setLoading(true);
                }
            });

        }

        // Requests joined communities that match searchQuery, Constants.PAGING_LIMIT at a time,
        // for currentPage.
        socketConnection.searchCommunitiesV2("joined", searchQuery, null, currentPage, Constants.PAGING_LIMIT,
                new SocketResponseHandler(getActivity()) {
                    @Override
                    public void onFailed() {
                        super.onFailed();
                        isScrollLoading = false;
                        // Rolls the page back so the next scroll asks for the same page again;
                        // page 1 is never lowered, because the check is currentPage > 1.
                        if (currentPage > 1) currentPage--;
                        mChooseTopicModel.setLoading(false);
                        Log.e("calladex/fhchat", "Handle search communities request failed");
                        AppUtils.showToast(getContext(), getException().getMessage(), false);
                    }

                    @Override
                    public void onSuccess() {
                        super.onSuccess();
                        isScrollLoading = false;
                        JSONObject response = getResponse();
                        Log.e("TAG", "onSuccess: " + response);
                        try {
                            List<Community> communities = JSONUtils.parseCommunities(response
                                    .getJSONArray("communities"));
                            // Page 1 replaces the list, which covers both a fresh search and the
                            // first open; later pages append to it.
                            if (currentPage == 1) {
                                mChooseTopicModel.setCommunities(communities);
                            } else {
                                mChooseTopicModel.addCommunities(communities);
                            }
                            // An empty page is taken as the end of the results, so one extra
                            // request is always made after the last full page.
                            if (communities.size() == 0) {
                                isLastPage = true;
                            }
                        } catch (JSONException e) {
                            // A missing or malformed "communities" array is handled like a network
                            // failure, so the page is rolled back and a toast shown.
                            setException(e);
                            onFailed();
                        }
                        mChooseTopicModel.setLoading(false);
                    }
                });
    }

    /**
     * A non-null selection becomes the target community, updates the "Posting in" label and closes
     * the sheet; a null one is only logged, and the sheet stays open.
     */
    @Override
    public void onTopicClick(Community community) {
        Log.d("calladex/fhchat", "onTopicClick: called");
        Bundle bundle = new Bundle();
        bundle.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
        AnalyticsUtils.log("create_post_choose_community_done", bundle);
        if (community != null) {
            this.community = community;
            txtCommunityName.setText(String.format("Posting in %s", community.getName()));
            closeTopicSheet();
        } else {
            Log.e("calladex/fhchat", "onActivityResult: error getting topic from chosen topic");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Disabling the post button while the panel is shown stops a second tap from starting another
     * upload or post.
     */
    public void showUploadContainer() {
        mPostBtn.setEnabled(false);
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.pop_up);
        mUploadStatusContainer.startAnimation(animation);
        mUploadStatusContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Visibility is set to GONE in onAnimationEnd so that the pop_down animation plays before the
     * panel disappears; the post button is enabled at once.
     */
    public void hideUploadContainer() {
        mPostBtn.setEnabled(true);
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.pop_down);
        mUploadStatusContainer.startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mUploadStatusContainer.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

    }

    /**
     * Swaps the status text with a pop_up animation. The text is set and hidden when the animation
     * starts, then revealed when it ends.
     */
    public void changeUploadStatus(String newText) {

        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.pop_up);
        mUploadStatusTxt.startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mUploadStatusTxt.setText(newText);
                mUploadStatusTxt.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mUploadStatusTxt.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });


    }

    /**
     * Uploads the attached file, then posts. The upload runs in doInBackground, and createPost
     * is posted to the UI thread once the upload succeeds. The result is
     * always null, so onPostExecute receives nothing to act on.
     */
    public class AttachMediaAsyncTask extends AsyncTask<String, Void, MediaObject> {


        @Override
        protected MediaObject doInBackground(String... strings) {
            // The single argument is the local filePath that the post button passes to execute.
            String filePath = strings[0];
            try {
                JSONObject data = new JSONObject();
                HashMap<String, String> filePaths = new HashMap<>();
                // The file is sent as the multipart field "file" with an empty JSON body, blocking
                // this background thread until the server replies.
                filePaths.put("file", filePath);
                String response = WebRequest.postWithFile(Constants.MEDIA_UPLOAD_URI, data, filePaths);
                JSONObject responseObject = new JSONObject(response);
                // The upload counts as successful only when the response has a "success" key that
                // JSONUtils reads as true; anything else goes to the error branch.
                if (responseObject.has("success") && JSONUtils.getBooleanFromJSON(responseObject, "success")) {
                    Log.e("calladex/fhchat", "onActivityResult: response" + response);
                    // mediaObject is assigned before createPost is posted to the UI thread, so
                    // createPost reads the new media id.
                    mediaObject = JSONUtils.parseMediaObject(responseObject.getJSONObject("mediaObject"));
                    Log.e("calladex/fhchat", "doInBackground: " + mediaObject.getId());
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(() -> createPost());
                    }
                } else {
                    // Shows the server's "error" text, or a generic message when that text is
                    // empty, after hiding the upload panel.
                    String error = JSONUtils.getStringFromJSON(responseObject, "error");
                    if (error.equals("")) {
                        error = "Failed to upload media.";
                    }
                    if (getActivity() != null) {
                        String finalError = error;
                        getActivity().runOnUiThread(() -> {
                            hideUploadContainer();
                            AppUtils.showToast(getContext(), finalError, true);
                        });
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().log(e.getMessage());
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        hideUploadContainer();
                        AppUtils.showToast(getContext(), "File not found, Try changing file location !", true);
                    });
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(MediaObject mediaObject) {
            super.onPostExecute(mediaObject);
        }
    }
}
