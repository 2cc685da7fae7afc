/*
 * Lets the user write a post, attach at most one file, pick one or more tags, and send it through
 * the shared socket connection. onCreateView inflates the layout and calls init to bind views. It
 * then wires listeners and requests the tag lists, whose results go into CreatePostNewViewModel;
 * its LiveData observers rebuild the three chip groups. An attachment comes either from fragment
 * arguments or from a picker opened after a storage permission check; onActivityResult resolves a
 * local path, copying the content when needed, and setPreview shows it. Posting goes through
 * AttachMediaAsyncTask or getOgData, both of which end in createPost, with INTENT_TYPE, filePath,
 * mAttachedFileUri and mediaObject shared between these steps.
 */
package org.calladex.messenger2.newUI.create_post;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.fragment.NavHostFragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.stfalcon.chatkit.utils.RoundedImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.calladex.messenger2.MainActivity;
import org.calladex.messenger2.MyApplication;
import org.calladex.messenger2.R;
import org.calladex.messenger2.config.Constants;
import org.calladex.messenger2.helpers.PathHelper;
import org.calladex.messenger2.models.MediaObject;
import org.calladex.messenger2.models.Tag;
import org.calladex.messenger2.models.User;
import org.calladex.messenger2.net.SocketConnection;
import org.calladex.messenger2.net.SocketResponseHandler;
import org.calladex.messenger2.net.WebRequest;
import org.calladex.messenger2.utils.AnalyticsUtils;
import org.calladex.messenger2.utils.AppUtils;
import org.calladex.messenger2.utils.JSONUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects to run inside MainActivity and MyApplication: many handlers cast getActivity() and its
 * application to those types without checking.
 */
public class CreatePostNewFragment extends Fragment {

    private View root;
    private CreatePostNewViewModel createPostNewViewModel;
    private Toolbar mToolbar;
    /**
     * Bottom sheet holding the topic search and tag chips. The add-tag chip expands it; focusing
     * the text field, typing in it, or starting an upload collapses it.
     */
    private BottomSheetBehavior behavior;
    private ConstraintLayout mAttachedImageContainer, mAttachedFileContainer, mUploadStatusContainer;
    private EditText mPostEditTxt;
    private ImageView mImageBtn, mVideoBtn, mDocBtn, mAudioBtn;
    private String title = "";
    /**
     * Sent unchanged as the parse mode argument of createPost; nothing in this class assigns it
     * another value.
     */
    private String parseMode = "text";
    private ChipGroup mAddTagChipGrp, mTopicTagsChipGrp, mServiceChips;
    private Chip mAddTagChip;
    private EditText mSearch;
    private TextView mPostBtn;
    /**
     * Search text passed to getUserTags; set only by the search action, and an empty string when
     * the search box is blank.
     */
    private String query = "";

    private TextView userName;
    private ImageView userImg;
    private User user;
    private SocketConnection socketConnection;
    /**
     * A non-null value marks that a file is attached: the post button uses it to choose the upload
     * path over the text-only path, and both remove buttons reset it to null.
     */
    private Uri mAttachedFileUri = null;
    /**
     * Local filesystem path of the attachment, handed to AttachMediaAsyncTask. It comes from the
     * arguments, from a path lookup, or from the copied file made in onActivityResult.
     */
    String filePath;
    private String INTENT_TYPE = "";
    /**
     * Set either by the upload task or by a successful link lookup in getOgData; createPost sends
     * its id, or null when it is unset.
     */
    MediaObject mediaObject;
    private ProgressBar mUploadProgress;
    private TextView mUploadStatusTxt;
    /**
     * Non-cancelable loading dialog shown while onActivityResult copies picked content to a local
     * file.
     */
    private AlertDialog alertDialog;

    /**
     * Fetches the socket singleton at attach time, so it is ready before onCreateView issues its
     * feed and tag requests.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        socketConnection = SocketConnection.getInstance();
    }

    /**
     * Hides MainActivity's bottom bar and locks its drawer once the activity exists.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() != null) {
            ((MainActivity) getActivity()).hideBottomBar();
            ((MainActivity) getActivity()).lockDrawer();
        }
    }

    /**
     * Counters used only in log lines; each tag request pre-increments its own counter.
     */
    int callCountGlobal = 0;
    int callCountMain = 0;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Scoped to this fragment, so the tag lists survive configuration changes and live as long
        // as the fragment does.
        createPostNewViewModel =
                new ViewModelProvider(this).get(CreatePostNewViewModel.class);
        root = inflater.inflate(R.layout.create_post_new_fragment, container, false);


        if (getActivity() != null) {
            // Bound to the view lifecycle owner, so the callback is removed together with the
            // view; back presses pop MainActivity's navController instead of the default
            // behaviour.
            getActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    ((MainActivity) getActivity()).navController.popBackStack();
                }
            });
        }

        if (getActivity() != null) {
            // Opens the keyboard and resizes the layout around it; onDestroy switches the window
            // back to adjust-pan.
            getActivity().getWindow()
                    .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        // Must run before the listener setup below, because it binds every view field those
        // listeners use and preselects the tag passed in the arguments.
        init(root);

        // Requests page 1 of the feed with a fixed id and Constants.PAGING_LIMIT; a failure is
        // only logged, and onSuccess adds nothing to the base handler.
        socketConnection.getFeed("", "", "", "", "6087ba072bffc3517fa9d0a8", 1, Constants.PAGING_LIMIT, new SocketResponseHandler(getActivity()) {
            @Override
            public void onFailed() {
                super.onFailed();
                Log.e("calladex/fhchat", "onFailed: getFeed failed");
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
            }
        });

        if (getArguments() != null && getArguments().size() > 0) {
            filePath = getArguments().getString("filePath");
            mPostEditTxt.setText(getArguments().getString("text"));

            String type = getArguments().getString("type");
            if (type != null && type.length() > 0)
                INTENT_TYPE = type.split("/")[0] + "/*";
            Log.d("calladex/fhchat", "onCreateView: fileType " + INTENT_TYPE + " filePath " + filePath);

            // A URI is built only for a non-empty path, and the preview is shown only when that
            // URI exists; a path with no "type" argument leaves INTENT_TYPE empty, which
            // setPreview rejects.
            if (filePath != null && filePath.length() > 0)
                mAttachedFileUri = Uri.fromFile(new File(filePath));
            if (mAttachedFileUri != null)
                setPreview(mAttachedFileUri, filePath, INTENT_TYPE);
        }

        // Posting needs either an attachment or non-empty text, and at least one selected tag.
        // With an attachment the file is uploaded first; otherwise the text is checked for a link
        // preview. Both routes end in createPost.
        mPostBtn.setOnClickListener(v -> {
            if (mAttachedFileUri != null || !TextUtils.isEmpty(mPostEditTxt.getText().toString())) {

                List<Tag> value = createPostNewViewModel.getSelectedTags().getValue();
                if (value != null && value.size() > 0) {

                    //upload loading
                    showUploadContainer();

                    // The catch only covers failures while starting the task; failures during the
                    // upload are handled inside doInBackground.
                    if (mAttachedFileUri != null) {
                        try {
                            new AttachMediaAsyncTask().execute(filePath);
                        } catch (Exception e) {
                            hideUploadContainer();
                            FirebaseCrashlytics.getInstance().log(e.getMessage());
                            AppUtils.showToast(getContext(), "Error getting the file", false);
                        }
                    } else {
                        getOgData();
                    }
                } else {
                    AppUtils.showToast(getContext(), "Select tags to post to", false);
                }
            } else {
                AppUtils.showToast(getContext(), "Post Text Cannot be empty", false);
            }
        });

        // Hides the keyboard before expanding the sheet, so the keyboard does not cover the tag
        // chips.
        mAddTagChip.setOnClickListener(v -> {
            if (getActivity() != null)
                MainActivity.KeyBoard.hideForced(getActivity());
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        });

        // Rebuilds the service chips only for a non-empty list, so an empty result keeps the old
        // chips. A tap adds the tag to the selection but, unlike the topic chips, leaves it in
        // this list.
        createPostNewViewModel.getServiceTags().observe(getViewLifecycleOwner(), tags -> {
            Log.e("calladex/fhchat", "onCreateView:  global tags are" + tags.size());

            if (tags.size() > 0) {
                mServiceChips.removeAllViews();
                for (Tag tag : tags) {
                    Chip chip = (Chip) getLayoutInflater().inflate(R.layout.create_post_global_chip_layout, null, false);
                    chip.setText(tag.getTitle());
                    mServiceChips.addView(chip);
                    chip.setOnClickListener(v -> createPostNewViewModel.addSelectedTags(tag));
                }
            }
        });


        // Redraws every selected tag as a closable chip. Closing a chip removes it from the view,
        // then moves the tag back to the topic list through removeSelectedTags followed by addTag;
        // the selected-tags observer then redraws the group.
        createPostNewViewModel.getSelectedTags().observe(getViewLifecycleOwner(), tags -> {
            if (tags != null) {
                mAddTagChipGrp.removeAllViews();
                for (Tag tag : tags) {
                    Chip c = (Chip) getLayoutInflater().inflate(R.layout.chip_create_post_layout, null, false);
                    c.setText(tag.getTitle());
                    c.setOnCloseIconClickListener(v -> {
                        mAddTagChipGrp.removeView(v);
                        try {
                            createPostNewViewModel.removeSelectedTags(tag);
                            createPostNewViewModel.addTag(tag);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                    mAddTagChipGrp.addView(c);
                }
            }
        });

        // Topic chips move a tag from the topic list into the selection on tap; like the service
        // chips, an empty list leaves the existing chips in place.
        createPostNewViewModel.getTags().observe(getViewLifecycleOwner(), tags -> {
            Log.e("calladex/fhchat", "onCreateView: main tags size " + tags.size());
            if (tags.size() > 0) {
                mTopicTagsChipGrp.removeAllViews();
                for (Tag tag : tags) {
                    Chip c = (Chip) getLayoutInflater().inflate(R.layout.chip_user_interest_layout, null, false);
                    c.setText(tag.getTitle());
                    mTopicTagsChipGrp.addView(c);
                    c.setOnClickListener(v -> {
                        createPostNewViewModel.addSelectedTags(tag);
                        createPostNewViewModel.removeTag(tag);
                    });
                }
            }
        });

        // Any edit to the post text collapses the tag sheet, giving the text field the space.
        mPostEditTxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mPostEditTxt.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        });

        // Each attach button sets INTENT_TYPE before asking for permission, because the picker
        // choice and the later results read it. It then logs an analytics event carrying the user
        // id.
        mImageBtn.setOnClickListener(v -> {
            //show only gallery to select from
            INTENT_TYPE = "image/*";
            checkStoragePermission();
            Bundle b = new Bundle();
            b.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
            AnalyticsUtils.log("create_post_attach_image_click", b);
        });

        mVideoBtn.setOnClickListener(v -> {
            //show video gallery
            INTENT_TYPE = "video/*";
            checkStoragePermission();
            Bundle b = new Bundle();
            b.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
            AnalyticsUtils.log("create_post_attach_video_click", b);
        });

        mDocBtn.setOnClickListener(v -> {
            INTENT_TYPE = "application/*";
            checkStoragePermission();
            Bundle b = new Bundle();
            b.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
            AnalyticsUtils.log("create_post_attach_document_click", b);
        });

        mAudioBtn.setOnClickListener(v -> {
            INTENT_TYPE = "audio/*";
            checkStoragePermission();
            Bundle b = new Bundle();
            b.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
            AnalyticsUtils.log("create_post_attach_audio_click", b);
        });

        // Both remove buttons clear only the URI, which is enough to make the post button take the
        // text-only route; filePath keeps its old value but is read only when a URI is set.
        ImageView attachedImageRemoveBtn = root.findViewById(R.id.create_post_new_attached_remove_btn);
        attachedImageRemoveBtn.setOnClickListener(v -> {
            if (mAttachedFileUri != null) {
                mAttachedImageContainer.setVisibility(View.GONE);
                mAttachedFileUri = null;
            }
        });

        ImageView fileCloseBtn = root.findViewById(R.id.create_post_new_file_close_btn);
        fileCloseBtn.setOnClickListener(v -> {
            if (mAttachedFileUri != null) {
                mAttachedFileContainer.setVisibility(View.GONE);
                mAttachedFileUri = null;
            }
        });

        // Initial load of both tag lists; the string argument appears only in the log line.
        getUserTags("from create view");
        getGlobalTags("from create view");

        // On the keyboard's search action, stores the trimmed-to-empty query and reloads the user
        // tags, returning true so the action is consumed. Any other action returns false and gets
        // default handling.
        mSearch.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                if (getActivity() != null) {
                    MainActivity.KeyBoard.hideForced(getActivity());

                    if (!TextUtils.isEmpty(mSearch.getText().toString()))
                        query = mSearch.getText().toString();
                    else
                        query = "";

                    getUserTags("");
                }
                return true;
            }
            return false;
        });

        return root;
    }

    /**
     * Asks searchTagsv2 for page 1 of tags of kind "service" with an empty search string. When the
     * "tags" array cannot be parsed, tags stays null and null is passed to setServiceTags.
     */
    private void getGlobalTags(String s) {
        Log.e("calladex/fhchat", "getGlobalTags: " + s + " " + ++callCountGlobal);

        socketConnection.searchTagsv2(false, "", "service", 1, Constants.PAGING_LIMIT, new SocketResponseHandler(getActivity()) {
            @Override
            public void onFailed() {
                super.onFailed();
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                Vector<Tag> tags = null;
                try {
                    tags = JSONUtils.parseTags(getResponse().getJSONArray("tags"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                createPostNewViewModel.setServiceTags(tags);
            }
        });
    }

    /**
     * Looks only at the first link found in the post text. The server's link preview, when it
     * parses, becomes mediaObject; a failed request or a parse error still calls createPost, so a
     * bad link never blocks posting. Text without links posts at once.
     */
    private void getOgData() {

        ArrayList<String> links = AppUtils.getLinks(mPostEditTxt.getText().toString());
        if (links.size() > 0) {
            String s = links.get(0);
            Bundle b = new Bundle();
            b.putString("url", s);
            if (getActivity() != null)
                b.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
            AnalyticsUtils.log("create_post_get_link_og_data", b);
            Log.e("calladex/fhchat", "getOgData: " + s);
            socketConnection.getLinkOgData(s, new SocketResponseHandler(getActivity()) {
                        @Override
                        public void onFailed() {
                            super.onFailed();
                            Log.d("calladex/fhchat", "onFailed: called onFailed of getOgData " + getException().getMessage());
                            createPost();
                        }

                        @Override
                        public void onSuccess() {
                            super.onSuccess();
                            Log.d("calladex/fhchat", "onSuccess: called onSuccess for getOgData");
                            //on success parse mediaObj

                            try {
                                JSONObject response = getResponse();

                                mediaObject = JSONUtils.parseMediaObject(response.getJSONObject("mediaObject"));
                                createPost();

                            } catch (JSONException e) {
                                e.printStackTrace();
                                createPost();
                            }
                        }
                    }
            );
        } else {
            createPost();
        }
    }

    /**
     * Disables the post button while the upload runs, so a second tap cannot start another post,
     * and collapses the sheet before showing the status panel.
     */
    public void showUploadContainer() {
        behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        mPostBtn.setEnabled(false);
        mUploadStatusContainer.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.pop_up));
        mUploadStatusContainer.setVisibility(View.VISIBLE);
    }

    /**
     * The button is re-enabled at once, but the panel is set to GONE only when the pop-down
     * animation ends, so it stays visible while animating out.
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
     * The text is swapped and hidden when the pop-up animation starts, then shown again when it
     * ends, so the new text appears only after the animation.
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
     * Builds the request from the post text, the ids of the selected tags in selection order, and
     * mediaObject's id when one was set. Only a null tag list stops it here; the post button has
     * already required a non-empty list.
     */
    private void createPost() {

        changeUploadStatus("Posting...");
        List<String> list = new Vector<>();

        List<Tag> value = createPostNewViewModel.getSelectedTags().getValue();
        if (value == null) {
            AppUtils.showToast(getContext(), "Please select atleast one tag", false);
            hideUploadContainer();
            return;
        }

        for (Tag tag : value) {
            list.add(tag.getId());
        }

        String mediaId = null;
        if (mediaObject != null) {
            mediaId = mediaObject.getId();
            Log.d("calladex/fhchat", "createPost: getting media object " + mediaId);
        }
        // The handler callbacks post the UI changes through runOnUiThread and check that the
        // fragment still has an activity before touching it.
        socketConnection.createPost(mPostEditTxt.getText().toString(), "",
                parseMode, mediaId, list, new SocketResponseHandler(getActivity()) {
                    @Override
                    public void onFailed() {
                        super.onFailed();

                        if (CreatePostNewFragment.this.getActivity() != null)
                            CreatePostNewFragment.this.getActivity().runOnUiThread(() -> {
                                hideUploadContainer();
                            });


                        // Logs the failure to analytics with the exception message, and adds the
                        // user id only while an activity is attached.
                        Bundle b = new Bundle();
                        b.putString("error", getException().getMessage());
                        if (CreatePostNewFragment.this.getActivity() != null)
                            b.putString("userId", ((MyApplication) CreatePostNewFragment.this.getActivity().getApplication()).getUser_2().getId());
                        AnalyticsUtils.log("create_post_failed", b);
                        Log.e("calladex/fhchat", "Handle create_post request failed");
                        AppUtils.showToast(CreatePostNewFragment.this.getContext(), getException().getMessage(), false);
                        Log.d("calladex/fhchat", "onFailed: " + getException().getMessage());
                    }

                    @Override
                    public void onSuccess() {
                        super.onSuccess();
                        JSONObject response = getResponse();
                        Log.e("calladex/fhchat", "onSuccess: create post success" + response.toString());

                        try {
                            // The parsed post is not kept; parsing only checks that the response
                            // holds a "post" object. A JSONException turns the success into a
                            // failure through setException and onFailed.
                            JSONUtils.parsePost(response.getJSONObject("post"));

                            if (CreatePostNewFragment.this.getActivity() != null)
                                CreatePostNewFragment.this.getActivity().runOnUiThread(() -> {
                                    hideUploadContainer();
                                });

                            // After a successful post, navigates from the parent fragment's nav
                            // controller to the home screen.
                            if (CreatePostNewFragment.this.getParentFragment() != null)
                                NavHostFragment.findNavController(CreatePostNewFragment.this.getParentFragment()).navigate(R.id.action_navigation_create_post_new_to_navigation_home_new);

                        } catch (JSONException e) {
                            if (CreatePostNewFragment.this.getActivity() != null)
                                CreatePostNewFragment.this.getActivity().runOnUiThread(() -> {
                                    hideUploadContainer();
                                });
                            setException(e);
                            onFailed();
                        }
                    }
                });
    }


    /**
     * Loads page 1 of the user's tags, 30 at a time, filtered by query; parse errors are only
     * printed, and the topic list keeps its previous contents.
     */
    private void getUserTags(String s) {
        Log.e("calladex/fhchat", "getUserTags: " + s + " " + ++callCountMain);

        socketConnection.getUserTags(query, 1, 30, new SocketResponseHandler(getActivity()) {
            @Override
            public void onFailed() {
                super.onFailed();
                Log.d("calladex/fhchat", "onFailed: " + getException().getMessage());
            }

            @Override
            public void onSuccess() {
                super.onSuccess();

                try {
                    Vector<Tag> tags = JSONUtils.parseTags(getResponse().getJSONArray("tags"));
                    createPostNewViewModel.setTags(tags);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Restores the adjust-pan input mode that onCreateView replaced with resize plus visible
     * keyboard.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("calladex/fhchat", "onDestroy: called for create post");

        if (getActivity() != null)
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }


    /**
     * Preselects the tag from the arguments, installs the toolbar as the support action bar, binds
     * the view fields, fills in the signed-in user's name and avatar, and attaches the bottom
     * sheet behaviour.
     */
    private void init(View v) {
        if (getArguments() != null) {
            Log.e("calladex/fhchat", "init: got args");
            // The tag this screen was opened with, if any, is preselected.
            Tag tag = (Tag) getArguments().getSerializable("tag");
            if (tag != null)
                createPostNewViewModel.addSelectedTags(tag);
        } else
            Log.e("calladex/fhchat", "init: no args");

        Toolbar toolbar = v.findViewById(R.id.toolbar_create_post_new);
        TextView title = v.findViewById(R.id.create_post_toolbar_title_txt);
        mPostBtn = v.findViewById(R.id.create_post_toolbar_post_btn);
        title.setText("Create Post");

        if (getActivity() != null)
            ((MainActivity) getActivity()).setSupportActionBar(toolbar);

        ImageButton mBackBtn = v.findViewById(R.id.create_post_toolbar_back_btn);
        // Logs the tap, then pops the back stack of the parent fragment's nav controller, the same
        // effect as the system back handler.
        mBackBtn.setOnClickListener(v1 -> {
            Bundle b = new Bundle();
            b.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
            AnalyticsUtils.log("create_post_nav_back_click", b);
            NavHostFragment.findNavController(getParentFragment()).popBackStack();
        });


        //binds
        mAttachedImageContainer = v.findViewById(R.id.create_post_new_attached_image_container);
        mAttachedFileContainer = v.findViewById(R.id.create_post_new_attached_file_container);
        mUploadStatusContainer = v.findViewById(R.id.create_post_new_upload_status_container);
        mUploadProgress = v.findViewById(R.id.create_post_new_upload_progress);
        mUploadStatusTxt = v.findViewById(R.id.create_post_new_upload_status_text);
        mSearch = v.findViewById(R.id.create_post_bottom_container_search);
        userName = v.findViewById(R.id.create_post_new_user_name);
        userImg = v.findViewById(R.id.create_post_new_profile_img);
        mAddTagChipGrp = v.findViewById(R.id.create_post_new_chip_grp);
        mAddTagChip = v.findViewById(R.id.create_post_new_chip_add_tag);
        mTopicTagsChipGrp = v.findViewById(R.id.choose_topic_chip_grp);
        mServiceChips = v.findViewById(R.id.global_chips_list);
        mPostEditTxt = v.findViewById(R.id.create_post_new_edit_txt);
        mImageBtn = v.findViewById(R.id.create_post_new_gallery_btn);
        mVideoBtn = v.findViewById(R.id.create_post_new_video_btn);
        mDocBtn = v.findViewById(R.id.create_post_new_document_btn);
        mAudioBtn = v.findViewById(R.id.create_post_new_audio_btn);


        // The name and circle-cropped avatar are filled in only for a signed-in user; otherwise
        // the views keep their layout defaults.
        if (((MyApplication) getActivity().getApplication()).isUserLoggedIn()) {
            user = ((MyApplication) getActivity().getApplication()).getUser_2();
            userName.setText(user.getDisplayName());
            Glide.with(getActivity()).load(user.getProfilePicUri())
                    .apply(RequestOptions.circleCropTransform()).into(userImg);
        }

        // Finds the bottom sheet behaviour of the topic panel; the callback reacts to no state
        // change or slide.
        behavior = BottomSheetBehavior.from(v.findViewById(R.id.choose_topic_bottom_sheet));
        behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            }

        });

    }

    /**
     * With READ_EXTERNAL_STORAGE granted, opens a picker for INTENT_TYPE: ACTION_GET_CONTENT for
     * documents and audio, and ACTION_PICK inside a chooser for images and videos. An empty
     * INTENT_TYPE matches no case and opens nothing. Without the permission it shows the rationale
     * dialog or requests it; the answer arrives in onRequestPermissionsResult.
     */
    private void checkStoragePermission() {
        if (ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {

            Log.d("calladex/fhchat", "checkStoragePermission: we have required permissions");
            try {
                switch (INTENT_TYPE) {
                    case "application/*":
                    case "audio/*": {
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.setType(INTENT_TYPE);
                        startActivityForResult(intent, Constants.FILE_PICKER_REQUEST_CODE);
                        break;
                    }
                    case "image/*": {
                        Intent intent = new Intent(Intent.ACTION_PICK);
                        intent.setType(INTENT_TYPE);
                        startActivityForResult(Intent.createChooser(intent, "Pick an image"), Constants.FILE_PICKER_REQUEST_CODE);
                        break;
                    }
                    case "video/*": {
                        Intent intent = new Intent(Intent.ACTION_PICK);
                        intent.setType(INTENT_TYPE);
                        startActivityForResult(Intent.createChooser(intent, "Pick a video"), Constants.FILE_PICKER_REQUEST_CODE);
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                AppUtils.showToast(getContext(), "No App found", false);
            }
        } else {
            if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                showPermissionRationaleDialog();
            } else {
                requestPermissions(
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        Constants.STORAGE_PERMISSION_REQUEST_CODE);
            }
        }
    }

    /**
     * The positive button opens this app's details page in system settings, where the permission
     * can be granted; the picker is not opened from there.
     */
    private void showPermissionRationaleDialog() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getContext())
                .setTitle("Permission Required")
                .setMessage("Give permission to access media");
        builder.setPositiveButton("Yes", (dialog, which) -> {
            Log.d("calladex/fhchat", "showPermissionRationaleDialog: YES Click");
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", (getActivity().getPackageName()), null);
            intent.setData(uri);
            startActivity(intent);
        });
        builder.setNegativeButton("Cancel", (dialog, which) -> {
            dialog.dismiss();
        });
        builder.show();
    }

    /**
     * Repeats the picker choice of checkStoragePermission once the request is granted, judged by
     * the first result only. A denial or an empty result (for example an interrupted request) is
     * logged to analytics.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == Constants.STORAGE_PERMISSION_REQUEST_CODE) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                try {
                    if (INTENT_TYPE.equals("application/*")) {
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.setType(INTENT_TYPE);
                        startActivityForResult(intent, Constants.FILE_PICKER_REQUEST_CODE);
                    } else if (INTENT_TYPE.equals("audio/*")) {
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.setType(INTENT_TYPE);
                        startActivityForResult(intent, Constants.FILE_PICKER_REQUEST_CODE);
                    } else if (INTENT_TYPE.equals("image/*")) {
                        Intent intent = new Intent(Intent.ACTION_PICK);
                        intent.setType(INTENT_TYPE);
                        startActivityForResult(Intent.createChooser(intent, "Pick an image"), Constants.FILE_PICKER_REQUEST_CODE);
                    } else if (INTENT_TYPE.equals("video/*")) {
                        Intent intent = new Intent(Intent.ACTION_PICK);
                        intent.setType(INTENT_TYPE);
                        startActivityForResult(Intent.createChooser(intent, "Pick a video"), Constants.FILE_PICKER_REQUEST_CODE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    AppUtils.showToast(getContext(), "No App found", false);
                }
            } else {
                Bundle b = new Bundle();
                if (getActivity() != null)
                    b.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
                AnalyticsUtils.log("create_post_storage_permission_denied", b);
            }
        }
    }

    /**
     * Uploads the file at the given path as multipart field "file", with an empty JSON body, to
     * Constants.MEDIA_UPLOAD_URI. A response with "success" true fills mediaObject and calls
     * createPost on the UI thread. Otherwise the server's "error" text, or a default message when
     * it is empty, is shown and the status panel hidden.
     */
    public class AttachMediaAsyncTask extends AsyncTask<String, Void, MediaObject> {

        @Override
        protected MediaObject doInBackground(String... strings) {
            String s = strings[0];
            try {
                JSONObject jsonObject = new JSONObject();
                HashMap<String, String> params = new HashMap<>();
                params.put("file", s);
                String resp = WebRequest.postWithFile(Constants.MEDIA_UPLOAD_URI, jsonObject, params);
                JSONObject jsonResponse = new JSONObject(resp);
                if (jsonResponse.has("success") && JSONUtils.getBooleanFromJSON(jsonResponse, "success")) {
                    Log.e("calladex/fhchat", "onActivityResult: response" + resp);
                    mediaObject = JSONUtils.parseMediaObject(jsonResponse.getJSONObject("mediaObject"));
                    Log.e("calladex/fhchat", "doInBackground: " + mediaObject.getId());
                    if (getActivity() != null)
                        getActivity().runOnUiThread(() -> createPost());
                } else {
                    String error = JSONUtils.getStringFromJSON(jsonResponse, "error");
                    if (error.equals(""))
                        error = "Failed to upload media.";

                    String finalError = error;
                    if (getActivity() != null)
                        getActivity().runOnUiThread(() -> {
                            hideUploadContainer();
                            AppUtils.showToast(getContext(), finalError, true);
                        });
                }

            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().log(e.getMessage());
                if (getActivity() != null)
                    getActivity().runOnUiThread(() -> {
                        hideUploadContainer();
                        AppUtils.showToast(getContext(), "File not found, Try changing file location !", true);
                    });
            }
            // The result is delivered through the mediaObject field and createPost, not through
            // the task result, so onPostExecute receives null.
            return null;
        }

        @Override
        protected void onPostExecute(MediaObject mediaObject) {
            super.onPostExecute(mediaObject);
        }
    }

    /**
     * Keeps the picked URI, then resolves a local path. Documents and audio use PathHelper;
     * images, videos and any other type use getPath.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Constants.FILE_PICKER_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    mAttachedFileUri = data.getData();
                    try {

                        String path = null;
                        switch (INTENT_TYPE) {
                            case "application/*":
                            case "audio/*":
                                path = PathHelper.getPath(getContext(), mAttachedFileUri);
                                filePath = path;
                                Log.d("calladex/fhchat", "onActivityResult:filepath " + filePath);
                                break;
                            default:
                                path = getPath(mAttachedFileUri);
                                filePath = path;
                                Log.d("calladex/fhchat", "onActivityResult:filepath " + filePath);
                        }

                        // When the resolved path is missing or not an existing file, the content
                        // is copied by handleNotExistsFile on a background thread. A
                        // non-cancelable dialog blocks the screen meanwhile, and the preview is
                        // set only after the copy finishes.
                        if (filePath == null || !new File(filePath).exists()) {

                            // Drops the reference to an earlier loading dialog before a new one is
                            // built.
                            if (alertDialog != null) {
                                alertDialog = null;
                            }

                            MaterialAlertDialogBuilder loadingDialogBuilder = new MaterialAlertDialogBuilder(getContext(), R.style.MyThemeOverlay_MaterialComponents_MaterialAlertDialog);
                            loadingDialogBuilder.setView(R.layout.loading_dialog_layout);
                            loadingDialogBuilder.setCancelable(false);
                            alertDialog = loadingDialogBuilder.show();

                            TextView loadingText = alertDialog.findViewById(R.id.loading_text);
                            loadingText.setText("Please wait...");

                            // Copies the content on a worker thread using the activity captured at
                            // its start. On IOException, filePath keeps the value resolved above,
                            // so a null path reaches the error branch of the final UI step.
                            new Thread(() -> {
                                Activity activity = getActivity();
                                try {
                                    filePath = AppUtils.handleNotExistsFile(getContext(), mAttachedFileUri).toString();
                                    if (activity != null)
                                        activity.runOnUiThread(() -> {
                                            //Dismiss Progress
                                            alertDialog.dismiss();
                                        });
                                } catch (IOException e) {

                                    if (activity != null)
                                        activity.runOnUiThread(() -> {
                                            //Dismiss Progress
                                            alertDialog.dismiss();
                                            AppUtils.showToast(getContext(), "Error getting file", false);
                                        });

                                    e.printStackTrace();
                                }

                                // The final UI step previews only the four known types; a non-null
                                // path of another type gets no preview.
                                if (activity != null) {
                                    activity.runOnUiThread(() -> {
                                        if (filePath != null) {
                                            switch (INTENT_TYPE) {
                                                case "audio/*":
                                                case "video/*":
                                                case "image/*":
                                                case "application/*": {
                                                    setPreview(mAttachedFileUri, filePath, INTENT_TYPE);
                                                    break;
                                                }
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
     * Asks the content resolver for the DATA column; the image, video and file constants used here
     * all name that same column. A null cursor falls back to the URI's own path. A missing row or
     * column gives null, and the cursor is closed in finally even when reading fails.
     */
    public String getPath(Uri uri) {
        if (uri == null) {
            return null;
        }
        String[] projection = {MediaStore.Images.Media.DATA, MediaStore.Video.Media.DATA};

        Cursor cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);
        String path = null;
        if (cursor == null) {
            path = uri.getPath();
        } else {
            try {
                int column_index = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
                if (cursor.moveToFirst() && column_index >= 0)
                    path = cursor.getString(column_index);
            } finally {
                cursor.close();
            }
        }

        return path;
    }


    /**
     * Shows the attached file: images and videos in the rounded preview image,
     * documents and audio as an icon with the file name.
     *
     * @param uri
     */
    private void setPreview(Uri uri, String filePath, String TYPE) {

        // The preview views are looked up on root at each call instead of being kept in fields.
        RoundedImageView preview_image = root.findViewById(R.id.create_post_new_attached_file_preview);
        preview_image.setCorners(R.dimen.image_rounded_corner, R.dimen.image_rounded_corner,
                R.dimen.image_rounded_corner, R.dimen.image_rounded_corner);

        ImageView fileIcon = root.findViewById(R.id.create_post_new_file_image_preview);
        TextView fileTitleTxt = root.findViewById(R.id.create_post_new_file_title);

        // Documents and audio show the file container with an icon and name; images load straight
        // from the URI; videos show a bitmap built from the file path by
        // AppUtils.generateVideoPreview. Any other TYPE, such as an empty one, throws
        // IllegalArgumentException.
        switch (TYPE) {
            case "application/*": {
                mAttachedImageContainer.setVisibility(View.GONE);
                mAttachedFileContainer.setVisibility(View.VISIBLE);
                // Shows only the last path segment, for example "/storage/docs/a.pdf" gives
                // "a.pdf"; a path with no "/" is shown whole, since lastIndexOf returns -1 and the
                // substring starts at 0.
                fileTitleTxt.setText(filePath.substring(filePath.lastIndexOf("/") + 1));
                fileIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_baseline_file_24));
                Bundle b = new Bundle();
                b.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
                AnalyticsUtils.log("create_post_attach_document_selected", b);
                break;
            }
            case "audio/*": {
                mAttachedImageContainer.setVisibility(View.GONE);
                mAttachedFileContainer.setVisibility(View.VISIBLE);
                fileTitleTxt.setText(filePath.substring(filePath.lastIndexOf("/") + 1));
                fileIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_baseline_music));
                Bundle b = new Bundle();
                b.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
                AnalyticsUtils.log("create_post_attach_audio_selected", b);
                break;
            }
            case "image/*": {
                mAttachedImageContainer.setVisibility(View.VISIBLE);
                mAttachedFileContainer.setVisibility(View.GONE);
                preview_image.setImageURI(uri);
                Bundle b = new Bundle();
                b.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
                AnalyticsUtils.log("create_post_attach_image_selected", b);
                break;
            }
            case "video/*": {
                mAttachedImageContainer.setVisibility(View.VISIBLE);
                mAttachedFileContainer.setVisibility(View.GONE);
                preview_image.setImageBitmap(AppUtils.generateVideoPreview(filePath));
                Bundle b = new Bundle();
                b.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
                AnalyticsUtils.log("create_post_attach_video_selected", b);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid file type");
            }
        }
    }

}
