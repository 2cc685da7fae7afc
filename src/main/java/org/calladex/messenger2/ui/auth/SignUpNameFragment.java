/*
 * Runs the onboarding step where a new user types a display name and may pick a profile picture.
 * The Done button sends the name over the socket connection. On success the returned user replaces
 * the one stored in the application, and the nameFilled onboarding stage is saved. The flow then
 * either fires a deep link to the permalink screen, when the host activity holds a short code, or
 * navigates to the interests screen. Tapping the picture or the add icon runs a storage permission
 * check that opens an image picker. The chosen image is uploaded on a background task, and the
 * returned media id is saved as the profile picture before the image view is refreshed from the
 * user field.
 */
package org.calladex.messenger2.ui.auth;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavDeepLinkBuilder;
import androidx.navigation.fragment.NavHostFragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.calladex.messenger2.MainActivity;
import org.calladex.messenger2.MyApplication;
import org.calladex.messenger2.R;
import org.calladex.messenger2.config.Constants;
import org.calladex.messenger2.models.MediaObject;
import org.calladex.messenger2.models.User;
import org.calladex.messenger2.net.SocketConnection;
import org.calladex.messenger2.net.SocketResponseHandler;
import org.calladex.messenger2.net.WebRequest;
import org.calladex.messenger2.utils.AnalyticsUtils;
import org.calladex.messenger2.utils.AppUtils;
import org.calladex.messenger2.utils.JSONUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SignUpNameFragment extends Fragment {
    private EditText mNameTxt;
    private Button mDoneBtn;
    private ImageView mProfileImg;
    private ImageView mProfileAddBtn;
    /**
     * Assigned in onAttach, before onCreateView wires the click handlers, and used for every
     * profile and onboarding save in this fragment.
     */
    private SocketConnection socketConnection;
    /**
     * Loading dialog shown while picked content is copied to a local file; it is dismissed on the
     * UI thread when the copy ends.
     */
    private AlertDialog alertDialog;
    /**
     * Set only by the upload's save handler and read by updateUI to load the new profile picture.
     */
    private User user;

    public SignUpNameFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        socketConnection = SocketConnection.getInstance();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Casts the host to MainActivity and hides its bottom bar while this onboarding screen is
        // shown.
        if (getActivity() != null)
            ((MainActivity) getActivity()).hideBottomBar();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_sign_up_name, container, false);
        AnalyticsUtils.logScreenView("welcome", "Enter Name");
        init(view);
        mDoneBtn.setOnClickListener((View clickedView) -> {
            // Only a zero-length name is rejected, so a name of two spaces has length 2 and is
            // still sent.
            if (!TextUtils.isEmpty(mNameTxt.getText().toString())) {
                Bundle bundle = new Bundle();
                bundle.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
                AnalyticsUtils.log("onboarding_name_done", bundle);
                // Disabling the button blocks a second save while one is pending; both handlers
                // below turn it back on.
                mDoneBtn.setEnabled(false);
                mDoneBtn.setText("Please wait...");
                // Only the name is sent here and the other three arguments are null; the upload
                // handler reuses this call with the media id in the third slot.
                socketConnection.saveUserProfile(mNameTxt.getText().toString(), null, null, null, new SocketResponseHandler(getActivity()) {
                    @Override
                    public void onFailed() {
                        super.onFailed();
                        Log.d("messenger/chat", "onFailed: save user profile failed");
                        try {
                            // A non-empty server "error" message is shown as is; an empty one, or
                            // a response that cannot be read, falls back to the generic message.
                            String error = JSONUtils.getStringFromJSON(getResponse(), "error");
                            if (error.length() > 0) {
                                AppUtils.showToast(SignUpNameFragment.this.getContext(), error, false);
                            } else {
                                AppUtils.showToast(SignUpNameFragment.this.getContext(), "Failed to save your profile, please try again!", false);
                            }
                        } catch (JSONException exception) {
                            AppUtils.showToast(SignUpNameFragment.this.getContext(), "Failed to save your profile, please try again!", false);
                        }
                        mDoneBtn.setEnabled(true);
                        mDoneBtn.setText("Done");
                    }

                    @Override
                    public void onSuccess() {
                        super.onSuccess();
                        try {
                            JSONObject response = getResponse();
                            // A missing "user" object throws JSONException, which only restores
                            // the button, so the onboarding stage is not saved in that case.
                            User user = JSONUtils.parseUser(response.getJSONObject("user"));
                            if (SignUpNameFragment.this.getActivity() != null)
                                ((MyApplication) SignUpNameFragment.this.getActivity().getApplication()).setUser(user);
                            // Called after the new user is stored, so setNameFilled reads the
                            // updated user from the application.
                            setNameFilled();
                            mDoneBtn.setEnabled(true);
                            mDoneBtn.setText("Done");
                        } catch (JSONException exception) {
                            exception.printStackTrace();
                            mDoneBtn.setEnabled(true);
                            mDoneBtn.setText("Done");
                        }
                    }
                });
            } else {
                mNameTxt.setError("Please type your name");
            }

        });

        // The picture and the add icon do the same thing: log the click with the user id and start
        // the permission check.
        mProfileImg.setOnClickListener(clickedView -> {
            Bundle bundle = new Bundle();
            if (getActivity() != null)
                bundle.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
            AnalyticsUtils.log("onboarding_profile_picture_upload_click", bundle);
            checkStoragePermission();
        });

        mProfileAddBtn.setOnClickListener(clickedView -> {
            Bundle bundle = new Bundle();
            if (getActivity() != null)
                bundle.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
            AnalyticsUtils.log("onboarding_profile_picture_upload_click", bundle);
            checkStoragePermission();
        });

        return view;
    }

    private void init(View root) {
        mNameTxt = (EditText) root.findViewById(R.id.sign_up_name_txt);

        mDoneBtn = (Button) root.findViewById(R.id.sign_up_name_done_btn);

        mProfileImg = (ImageView) root.findViewById(R.id.signup_profile_image);

        mProfileAddBtn = (ImageView) root.findViewById(R.id.signup_profile_add_btn);
    }

    private void setNameFilled() {
        // On failure only a toast is shown; the caller has already re-enabled Done, so tapping it
        // again retries the whole save.
        socketConnection.saveOnBoardingStatus("nameFilled", true, new SocketResponseHandler(getActivity()) {
            @Override
            public void onFailed() {
                super.onFailed();
                Log.e("messenger/chat", "onFailed: save on boarding status failed");
                AppUtils.showToast(SignUpNameFragment.this.getContext(), "Failed to save onboarding status", false);
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                try {
                    Log.e("messenger/chat", "onSuccess: " + getResponse());
                    if (SignUpNameFragment.this.getActivity() != null) {
                        User currentUser = ((MyApplication) SignUpNameFragment.this.getActivity().getApplication()).getUser_2();
                        // Marks the stage on the locally held user too, so the stored user agrees
                        // with what the server just accepted.
                        currentUser.setOnboardingStageComplete("nameFilled");
                        ((MyApplication) SignUpNameFragment.this.getActivity().getApplication()).setUser(currentUser);
                        // A non-null, non-empty short code takes the deep-link path; otherwise the
                        // normal onboarding navigation runs.
                        if (((MainActivity) SignUpNameFragment.this.getActivity()).shortCode != null && ((MainActivity) SignUpNameFragment.this.getActivity()).shortCode.length() > 0) {
                            try {
                                String shortCode = ((MainActivity) SignUpNameFragment.this.getActivity()).shortCode;
                                if (shortCode != null && shortCode.length() > 0) {
                                    AppUtils.saveToCustomStringPreferences(SignUpNameFragment.this.getContext(), "referrer_pref", "isDone", "done");
                                    Bundle bundle = new Bundle();
                                    bundle.putString("shortCode", shortCode);
                                    // Builds a pending intent for permalinkFragment in the main
                                    // navigation graph, passing the short code as an argument, and
                                    // sends it. finishAffinity then finishes this activity and the
                                    // activities below it in the task that share its affinity.
                                    new NavDeepLinkBuilder(SignUpNameFragment.this.getContext())
                                            .setGraph(R.navigation.mobile_navigation)
                                            .setDestination(R.id.permalinkFragment)
                                            .setArguments(bundle)
                                            .createPendingIntent()
                                            .send();
                                    SignUpNameFragment.this.getActivity().finishAffinity();
                                } else {
                                    Log.d("messenger/chat", "onInstallReferrerSetupFinished: shortCode not available");
                                }
                            } catch (PendingIntent.CanceledException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // The navigation controller is found through the parent fragment; if
                            // there is no parent, nothing navigates.
                            if (getParentFragment() != null)
                                NavHostFragment.findNavController(getParentFragment()).navigate(R.id.action_signUpNameFragment_to_navigation_user_interest);
                        }

                    }
                } catch (JSONException exception) {
                    exception.printStackTrace();
                }
            }
        });
    }

    private void checkStoragePermission() {
        // With the permission held, the picker opens at once. Otherwise, after an earlier denial
        // the rationale dialog is shown, and if not, the system request is made and its answer
        // arrives in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            Log.d("messenger/chat", "checkStoragePermission: we have required permissions");
            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
            photoPickerIntent.setType("image/*");
            startActivityForResult(photoPickerIntent, Constants.FILE_PICKER_REQUEST_CODE);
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
     * Sends the user to this app's settings page instead of asking again; coming back from
     * settings does not reopen the picker by itself.
     */
    private void showPermissionRationaleDialog() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getContext()).
                setTitle("Permission Required").
                setMessage("Give permission to access media");
        builder.setPositiveButton("Yes", (dialog, which) -> {
            Log.d("messenger/chat", "showPermissionRationaleDialog: YES Click");
            Intent intent = new Intent();
            intent.setAction(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            if (getActivity() != null) {
                Uri uri = Uri.fromParts("package",
                        getActivity().getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
            }
        });
        builder.setNegativeButton("Cancel", (dialogInterface, i) -> dialogInterface.dismiss());
        builder.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case Constants.STORAGE_PERMISSION_REQUEST_CODE:
                // An empty result array, which occurs when the request is interrupted, is handled
                // as a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                    photoPickerIntent.setType("image/*");
                    startActivityForResult(photoPickerIntent, Constants.FILE_PICKER_REQUEST_CODE);
                } else {
                    Bundle bundle = new Bundle();
                    if (getActivity() != null)
                        bundle.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
                    AnalyticsUtils.log("onboarding_storage_permission_denied", bundle);
                }
                return;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the picker request code is handled; results for any other code are ignored.
        switch (requestCode) {
            case Constants.FILE_PICKER_REQUEST_CODE:
                // -1 is Activity.RESULT_OK, so a cancelled pick or a missing intent does nothing.
                if (resultCode == -1 && data != null) {
                    final Uri selectedMediaUri = data.getData();
                    String selectedPath = getPath(selectedMediaUri);
                    File file = new File(selectedMediaUri.toString());
                    if (!file.exists()) {
                        if (alertDialog != null) {
                            alertDialog = null;
                        }
                        // Copy the picked content into a local file on a background thread before uploading
                        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext(), R.style.MyThemeOverlay_MaterialComponents_MaterialAlertDialog);
                        // Non-cancelable, so the user cannot interact while the copy runs.
                        alertDialog = builder.setView(R.layout.loading_dialog_layout).setCancelable(false)
                                .show();
                        TextView loadingText = (TextView) alertDialog.findViewById(R.id.loading_text);
                        loadingText.setText("Please wait...");
                        new Thread(() -> {
                            // The activity is captured when the thread starts; if the fragment is
                            // already detached by then, no result is posted back.
                            Activity activity = getActivity();
                            try {
                                String newPath = AppUtils.handleNotExistsFile(getContext(), selectedMediaUri).toString();
                                if(activity != null) {
                                    activity.runOnUiThread(() -> {
                                        alertDialog.dismiss();
                                        // Run inside runOnUiThread because an AsyncTask must be
                                        // executed from the UI thread.
                                        new UploadAsyncTask().execute(newPath);
                                    });
                                }
                            } catch (IOException e) {
                                if(activity != null) {
                                    activity.runOnUiThread(() -> {
                                        alertDialog.dismiss();
                                        AppUtils.showToast(getContext(), "Error getting file", false);
                                    });
                                }
                                e.printStackTrace();
                            }
                        }).start();
                    } else {
                        final String path = selectedPath;
                        new UploadAsyncTask().execute(path);
                    }


                }

        }

    }

    /**
     * Loads the stored profile picture with a circular crop; does nothing until an upload has set
     * the user.
     */
    private void updateUI() {
        if (user != null) {
            Glide.with(getContext()).
                    load(user.getProfilePicUri()).
                    apply(RequestOptions.circleCropTransform()).
                    into(mProfileImg);
        }
    }

    /**
     * Resolves a URI to a path through the content resolver. It returns null for a null URI and an
     * empty string when the fragment is detached or no row or column is found. When the query
     * returns no cursor, it falls back to the URI's own path.
     */
    public String getPath(Uri uri) {
        if (uri == null) {
            return null;
        }
        String path = "";
        if (getActivity() != null) {

            Cursor cursor = getActivity().getContentResolver().query(uri, null, null, null, null);
            if (cursor == null) {

                path = uri.getPath();
            } else {

                try {
                    if (cursor.moveToFirst()) {
                        // getColumnIndex gives -1 when the provider has no DATA column, leaving
                        // the path empty.
                        int idx = cursor.getColumnIndex(ImageColumns.DATA);
                        if (idx >= 0)
                            path = cursor.getString(idx);
                    }
                } finally {
                    // Closed in finally so the cursor is released even if reading the row throws.
                    cursor.close();
                }
            }
        }
        return path;
    }

    /**
     * Uploads the file whose path is the first argument. It returns nothing; all follow-up happens
     * in the socket callbacks it registers.
     */
    public class UploadAsyncTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... strings) {
            String filePath = strings[0];
            try {
                JSONObject requestJson = new JSONObject();
                HashMap<String, String> fileMap = new HashMap<>();
                // The single map entry pairs the key "file" with the local path; the request JSON
                // itself is empty.
                fileMap.put("file", filePath);
                String result = WebRequest.postWithFile(Constants.MEDIA_UPLOAD_URI, requestJson, fileMap);
                JSONObject jsonObject = new JSONObject(result);
                // The upload counts as successful only when "success" is present and true; any
                // other reply logs the failed-upload event and stops.
                if (jsonObject.has("success") && JSONUtils.getBooleanFromJSON(jsonObject, "success")) {
                    Bundle bundle = new Bundle();
                    if (getActivity() != null)
                        bundle.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
                    AnalyticsUtils.log("onboarding_profile_picture_upload_success", bundle);
                    Log.e("messenger/chat", "onActivityResult: response" + result);

                    Log.e("messenger/chat", "doInBackground: " + jsonObject);
                    MediaObject mediaObject = JSONUtils.parseMediaObject(JSONUtils.getJSONObject(jsonObject, "mediaObject"));
                    // Saves the profile with only the new media id in the third argument and the
                    // name left null.
                    socketConnection.saveUserProfile(null, null, mediaObject.getId(), null, new SocketResponseHandler(getActivity()) {
                        @Override
                        public void onFailed() {
                            super.onFailed();
                            Log.e("messenger/chat", "Handle save_user_profile failed");
                            AppUtils.showToast(SignUpNameFragment.this.getContext(), getException().getMessage(), false);
                        }

                        @Override
                        public void onSuccess() {
                            super.onSuccess();
                            try {
                                Log.e("messenger/chat", "Handle save_user_profile success" + mediaObject.getId());
                                JSONObject response = getResponse();
                                // Writes the fragment's user field, which updateUI then reads to
                                // show the new picture.
                                user = JSONUtils.parseUser(response.getJSONObject("user"));
                                if (SignUpNameFragment.this.getActivity() != null) {
                                    ((MyApplication) SignUpNameFragment.this.getActivity().getApplication()).setUser(user);
                                    updateUI();
                                }
                            } catch (JSONException parseException) {
                                // Parse errors are stored and routed into onFailed, so they
                                // produce the same toast as a server failure.
                                setException(parseException);
                                onFailed();
                            }
                        }
                    });

                } else {
                    Log.d("messenger/chat", "doInBackground: " + jsonObject);
                    Bundle bundle = new Bundle();
                    if (getActivity() != null)
                        bundle.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
                    AnalyticsUtils.log("onboarding_profile_picture_upload_failed", bundle);
                }
            } catch (Exception exception) {
                Log.e("messenger/chat", "onActivityResult: result" + exception.getMessage());
                exception.printStackTrace();
            }
            return null;
        }
    }

}
