/*
 * Shows the signed-in user's profile (name, bio, points and a round profile picture) and lets the
 * user edit name and bio, change the picture, or log out. The user object is cached in a field
 * from the application at attach time and re-read by updateUI when that field is null. Every
 * successful profile save replaces the user both here and in the application, then redraws the
 * views. A picture change runs as a chain: storage permission check, gallery pick, an optional
 * copy of the picked content to a local file, a background HTTP upload, then a socket call that
 * stores the returned media id on the profile. Logout goes through the socket and clears the local
 * session on both success and failure before navigating to login.
 */
package org.calladex.messenger2.ui.account;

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
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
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

public class AccountFragment extends Fragment {
    /**
     * Profile shown on screen. It is read from the application in onAttach and updateUI, and
     * overwritten from each successful save_user_profile response.
     */
    private User user;
    private ImageButton mEditBtn;
    private ImageView mCoverImg, mProfileImg;
    private ConstraintLayout mProfileImageContainer;
    private TextView mName, mBio, mPointsTxt;
    /**
     * Shared socket connection used for profile saves and logout. It is only assigned when
     * onAttach finds an activity.
     */
    private SocketConnection socketConnection;
    /**
     * Loading dialog shown while a picked image is copied to a local file. The background thread
     * dismisses it through this field.
     */
    private androidx.appcompat.app.AlertDialog alertDialog;
    private Button btnLogout;
    /**
     * Assigned on each logout so that both socket callbacks sign out of Google with the same
     * client.
     */
    private GoogleSignInClient mGoogleSignInClient;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // With no activity both fields stay null, and updateUI later retries the user lookup on
        // its own.
        if (getActivity() != null) {
            user = ((MyApplication) getActivity().getApplication()).getUser_2();
            socketConnection = SocketConnection.getInstance();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() != null) {
            //Disabling drawer and bottom bar for this screen
            ((MainActivity) getActivity()).lockDrawer();
            ((MainActivity) getActivity()).hideBottomBar();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account, container, false);
        // Logged each time the view is created, so a return from the back stack counts as another
        // screen view.
        AnalyticsUtils.logScreenView("account", "User Profile");
        init(view);

        if (getActivity() != null) {
            // Registered against the view lifecycle owner, so the callback is removed when this
            // view is destroyed and does not outlive the screen.
            getActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    ((MainActivity) getActivity()).navController.popBackStack();
                }
            });
        }

        mEditBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsUtils.log("account_edit_click");
                if (getActivity() != null) {
                    // The dialog is not cancelable, so it closes only through Cancel or once the
                    // server reports success. After a failed save it stays open with the typed
                    // values, so the user can retry.
                    final AlertDialog dialog = new MaterialAlertDialogBuilder(getActivity(), R.style.MyThemeOverlay_MaterialComponents_MaterialAlertDialog)
                            .setView(R.layout.account_custom_dialog)
                            .setCancelable(false)
                            .show();
                    final EditText mFirstName = (EditText) dialog.findViewById(R.id.account_dialog_first_name);
                    final EditText mLastName = (EditText) dialog.findViewById(R.id.account_dialog_last_name);
                    final EditText mBioTxt = (EditText) dialog.findViewById(R.id.account_dialog_bio_txt);
                    Button btnCancel = (Button) dialog.findViewById(R.id.account_dialog_cancel_btn);
                    Button btnDone = (Button) dialog.findViewById(R.id.account_dialog_done_btn);

                    // Pre-fills the fields from the cached user. With no user the fields start
                    // empty.
                    if (user != null) {
                        mFirstName.setText(user.getFirstName());
                        mLastName.setText(user.getLastName());
                        mBioTxt.setText(user.getBio());
                    }

                    // Cancel only closes the dialog; nothing is sent.
                    btnCancel.setOnClickListener(dialogView -> dialog.dismiss());

                    btnDone.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // First name and bio are required, while last name may be empty. The
                            // checks run in order, so when both are empty only the first name
                            // shows an error on this press.
                            if (AppUtils.isEmptyString(mFirstName.getText().toString())) {
                                mFirstName.setError("Required");
                            } else if (AppUtils.isEmptyString(mBioTxt.getText().toString())) {
                                mBioTxt.setError("Required");
                            } else {
                                // The picture argument is left null here. The upload path does the
                                // reverse: it sends only the media id, with names and bio null.
                                socketConnection.saveUserProfile(mFirstName.getText().toString(), mLastName.getText().toString(),
                                        null, mBioTxt.getText().toString(), new SocketResponseHandler(getActivity()) {
                                            @Override
                                            public void onFailed() {
                                                super.onFailed();
                                                Log.e("messenger/chat", "Handle save_user_profile failed");
                                                AnalyticsUtils.log("account_edit_failed");
                                                AppUtils.showToast(AccountFragment.this.getContext(), this.getException().getMessage(), false);
                                            }

                                            @Override
                                            public void onSuccess() {
                                                super.onSuccess();
                                                AnalyticsUtils.log("account_edit_success");
                                                try {
                                                    Log.e("messenger/chat", "Handle save_user_profile success");
                                                    JSONObject response = this.getResponse();
                                                    // The response carries the full updated user, which
                                                    // replaces the local copy instead of patching only
                                                    // the edited fields.
                                                    user = JSONUtils.parseUser(response.getJSONObject("user"));
                                                    // When the fragment is detached, the local field is
                                                    // still updated but the application copy and the
                                                    // views are not.
                                                    if (AccountFragment.this.getActivity() != null) {
                                                        ((MyApplication) AccountFragment.this.getActivity().getApplication()).setUser(user);
                                                        updateUI();
                                                    }
                                                } catch (JSONException e) {
                                                    // A malformed response is routed through the failure
                                                    // path, so the user sees the parse error as a toast.
                                                    this.setException(e);
                                                    this.onFailed();
                                                }
                                                // Runs after the try/catch, so the dialog closes on
                                                // any success response, even one whose parsing
                                                // failed.
                                                dialog.dismiss();
                                            }
                                        });
                            }
                        }
                    });
                }
            }
        });

        // Tapping the picture starts the permission, pick and upload chain.
        mProfileImageContainer.setOnClickListener(containerView -> {
            AnalyticsUtils.log("account_profile_picture_upload_click");
            checkStoragePermission();
        });

        btnLogout.setOnClickListener(logoutView -> {
            AnalyticsUtils.log("logout_click");
            logoutUser();
        });

        return view;
    }

    /**
     * Has three outcomes. If the permission is held, the gallery picker opens directly. If the
     * permission was denied before, the rationale dialog is shown. Otherwise the system prompt is
     * raised, and its answer arrives in onRequestPermissionsResult.
     */
    private void checkStoragePermission() {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            Log.d("messenger/chat", "checkStoragePermission: we have required permissions");
            Intent gallery = new Intent(Intent.ACTION_PICK);
            gallery.setType("image/*");
            startActivityForResult(gallery, Constants.FILE_PICKER_REQUEST_CODE);
        } else if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            showPermissionRationaleDialog();
        } else {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, Constants.STORAGE_PERMISSION_REQUEST_CODE);
        }
    }

    private void showPermissionRationaleDialog() {
        android.app.AlertDialog.Builder howToEnableLocationBuilder = new android.app.AlertDialog.Builder(getContext())
                .setTitle("Permission Required")
                .setMessage("Give permission to access media");

        // Yes opens this app's system settings page, where the user grants access by hand. Nothing
        // here re-checks the permission when the user comes back.
        howToEnableLocationBuilder.setPositiveButton("Yes", (dialog, which) -> {
            if (getActivity() != null) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
            }
        });
        howToEnableLocationBuilder.setNegativeButton("Cancel", (dialog, which) -> {
            dialog.dismiss();
        });
        howToEnableLocationBuilder.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == Constants.STORAGE_PERMISSION_REQUEST_CODE) {
            // An empty grantResults array, which comes from an interrupted request, is treated as
            // a denial and only logged.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent gallery = new Intent(Intent.ACTION_PICK);
                gallery.setType("image/*");
                startActivityForResult(gallery, Constants.FILE_PICKER_REQUEST_CODE);
            } else {
                AnalyticsUtils.log("account_storage_permission_denied");
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes, cancelled picks and results without an intent are ignored.
        if (requestCode == Constants.FILE_PICKER_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
            Uri fileUri = data.getData();
            // Resolved before the branch but used only when the URI string names an existing file.
            final String path = getPath(fileUri);
            File file = new File(fileUri.toString());
            if (!file.exists()) {
                if (alertDialog != null) {
                    // Any earlier dialog reference is dropped, not dismissed, before the new
                    // dialog is shown.
                    alertDialog = null;
                }
                alertDialog = new MaterialAlertDialogBuilder(getContext(), R.style.MyThemeOverlay_MaterialComponents_MaterialAlertDialog)
                        .setView(R.layout.loading_dialog_layout)
                        .setCancelable(false)
                        .show();
                TextView text = alertDialog.findViewById(R.id.loading_text);
                text.setText("Please wait...");
                // Copy the picked content to a local file off the UI thread, then upload it
                new Thread(() -> {
                    // The activity is captured once when the thread starts. If the fragment is
                    // already detached, neither result is posted back.
                    Activity activity = getActivity();
                    try {
                        // Both outcomes return to the UI thread, because dismissing dialogs,
                        // showing toasts and AsyncTask.execute must happen there.
                        File mediaFile = AppUtils.handleNotExistsFile(getContext(), fileUri);
                        String mediaFilePath = mediaFile.toString();
                        if (activity != null) {
                            activity.runOnUiThread(() -> {
                                alertDialog.dismiss();
                                // The upload starts only after the copy has finished and the
                                // loading dialog has closed.
                                new UploadAsyncTask().execute(mediaFilePath);
                            });
                        }
                    } catch (IOException e) {
                        if (activity != null) {
                            activity.runOnUiThread(() -> {
                                alertDialog.dismiss();
                                AppUtils.showToast(getContext(), "Error getting file", false);
                            });
                        }
                        e.printStackTrace();
                    }
                }).start();
            } else {
                new UploadAsyncTask().execute(path);
            }
        }
    }

    /**
     * Uploads the file at the given path as the multipart field "file", then links the returned
     * media object to the profile through the socket. It reads exactly one path from strings[0]
     * and produces no result.
     */
    public class UploadAsyncTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... strings) {
            String path = strings[0];
            try {
                JSONObject params = new JSONObject();
                HashMap<String, String> fileVars = new HashMap<>();
                fileVars.put("file", path);
                // Returns the response body directly, so this background thread blocks until the
                // upload finishes.
                String response = WebRequest.postWithFile(Constants.MEDIA_UPLOAD_URI, params, fileVars);
                JSONObject jsonResponse = new JSONObject(response);
                // A missing or false "success" counts as failure. The task logs it and ends
                // without telling the user.
                if (!jsonResponse.has("success") || !JSONUtils.getBooleanFromJSON(jsonResponse, "success")) {
                    Log.d("messenger/chat", "doInBackground: " + jsonResponse);
                    AnalyticsUtils.log("account_profile_picture_upload_failed");
                    return null;
                } else {
                    AnalyticsUtils.log("account_profile_picture_upload_success");
                }
                Log.e("messenger/chat", "onActivityResult: response" + response);
                Log.e("messenger/chat", "doInBackground: " + jsonResponse);
                // The profile stores this media id. The thumbnail shown later is built from the
                // profile picture id in updateUI.
                final MediaObject mediaObject = JSONUtils.parseMediaObject(JSONUtils.getJSONObject(jsonResponse, "mediaObject"));
                // Only the picture id is supplied; names and bio are passed as null.
                socketConnection.saveUserProfile(null, null, mediaObject.getId(), null, new SocketResponseHandler(getActivity()) {
                    @Override
                    public void onFailed() {
                        super.onFailed();
                        Log.e("messenger/chat", "Handle save_user_profile failed");
                        AppUtils.showToast(AccountFragment.this.getContext(), this.getException().getMessage(), false);
                    }

                    @Override
                    public void onSuccess() {
                        super.onSuccess();
                        try {
                            Log.e("messenger/chat", "Handle save_user_profile success" + mediaObject.getId());
                            JSONObject response = this.getResponse();
                            // As in the edit dialog, the returned user replaces the cached one
                            // wholesale.
                            user = JSONUtils.parseUser(response.getJSONObject("user"));
                            if (AccountFragment.this.getActivity() != null) {
                                ((MyApplication) AccountFragment.this.getActivity().getApplication()).setUser(user);
                                updateUI();
                            }
                        } catch (JSONException e) {
                            this.setException(e);
                            this.onFailed();
                        }
                    }
                });
            } catch (Exception e) {
                Bundle bundle = new Bundle();
                bundle.putString("error", e.getMessage());
                AnalyticsUtils.log("account_profile_picture_upload_failed", bundle);
                Log.e("messenger/chat", "onActivityResult: result" + e.getMessage());
                e.printStackTrace();
            }

            return null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Checked on every start, so returning to this screen after the session has ended sends
        // the user to login.
        if (getActivity() != null && !((MyApplication) getActivity().getApplication()).isUserLoggedIn()) {
            goToLogin();
        }
    }

    public void goToLogin() {
        // Navigation goes through the parent fragment's controller. With no parent fragment this
        // call does nothing and the screen stays put.
        if (getParentFragment() != null) {
            NavHostFragment.findNavController(getParentFragment()).navigate(R.id.action_navigation_account_to_navigation_login);
        }
    }

    /**
     * Binds the views and fills them at once. It must run before onCreateView attaches listeners
     * to these fields.
     */
    private void init(View root) {
        mEditBtn = root.findViewById(R.id.account_edit_btn);
        mName = root.findViewById(R.id.account_name_txt);
        mBio = root.findViewById(R.id.account_bio_txt);
        mPointsTxt = root.findViewById(R.id.account_points_txt);
        mProfileImageContainer = root.findViewById(R.id.account_profile_image_container);
        mProfileImg = root.findViewById(R.id.account_profile_image);
        btnLogout = root.findViewById(R.id.btnLogout);

        updateUI();
    }


    /**
     * Fills name, picture, bio and points from the cached user, first reloading the user from the
     * application if the field is null. If the application has no user either, the views keep
     * their layout defaults.
     */
    private void updateUI() {
        if (user != null) {
            Log.d("TAG", "init: " + user.getProfilePicUri());
            mName.setText(String.format("%s %s", user.getFirstName(), user.getLastName()));
            // Requests a 100x100 thumbnail for the profile picture id and crops it to a circle.
            Glide.with(getContext()).load(AppUtils.getThumbnailUri(user.getProfilePicId(), "100x100"))
                    .apply(RequestOptions.circleCropTransform())
                    .into(mProfileImg);
            // A null or empty bio hides the bio view instead of leaving a blank line.
            if (!TextUtils.isEmpty(user.getBio())) {
                mBio.setVisibility(View.VISIBLE);
                mBio.setText(user.getBio());
            } else {
                mBio.setVisibility(View.GONE);
            }
            // A fractional score is truncated, not rounded: 12.9 shows as 12.
            mPointsTxt.setText(String.valueOf((int) user.getScore()));
        } else {
            // Same steps as the branch above after a reload from the application. This branch is
            // reached when onAttach found no activity or the application had no user at that time.
            user = ((MyApplication) getActivity().getApplication()).getUser_2();
            if (user == null) {
                return;
            }
            mName.setText(String.format("%s %s", user.getFirstName(), user.getLastName()));
            Glide.with(getContext()).load(AppUtils.getThumbnailUri(user.getProfilePicId(), "100x100"))
                    .apply(RequestOptions.circleCropTransform())
                    .into(mProfileImg);
            if (!TextUtils.isEmpty(user.getBio())) {
                mBio.setVisibility(View.VISIBLE);
                mBio.setText(user.getBio());
            } else {
                mBio.setVisibility(View.GONE);
            }
            mPointsTxt.setText(String.valueOf((int) user.getScore()));
        }

    }

    /**
     * Maps a picked URI to a filesystem path through the content resolver's DATA column. It
     * returns null for a null URI and the URI's own path when the query yields no cursor. It
     * returns an empty string when there is no activity, no row or no DATA column.
     */
    public String getPath(final Uri uri) {

        if (null == uri) return null;

        String result = "";
        if (getActivity() != null) {
            Cursor cursor = getActivity().getContentResolver().query(uri, null, null, null, null);

            if (cursor == null) {
                result = uri.getPath();
            } else {
                if (cursor.moveToFirst()) {
                    int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                    if (idx >= 0) {
                        result = cursor.getString(idx);
                    }
                }
                // The cursor is closed whether or not a row was found.
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Builds a Google sign-in client that requests an id token for the configured web client id
     * and the email, then asks the server over the socket to end the session.
     */
    private void logoutUser() {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getResources().getString(R.string.google_web_client_id))
                .requestEmail()
                .build();

        mGoogleSignInClient = GoogleSignIn.getClient(getContext(), gso);
        // Both outcomes run the same local cleanup: Google sign-out, clearing the activity's
        // shortCode, deleting the stored user and session preferences, nulling the application's
        // user and session, and going to login. Failure only adds a toast, so a failed server
        // logout still leaves the device logged out.
        socketConnection.logoutUser(new SocketResponseHandler(getActivity()) {
            @Override
            public void onSuccess() {
                super.onSuccess();
                mGoogleSignInClient.signOut();
                if (AccountFragment.this.getActivity() != null) {
                    ((MainActivity) AccountFragment.this.getActivity()).shortCode = null;
                }
                AppUtils.deleteInPreferences(AccountFragment.this.getContext(), "user_data");
                AppUtils.deleteInPreferences(AccountFragment.this.getContext(), "user_session_data");
                // setUser and setUserSession declare JSONException. It is only printed, and
                // navigation to login still happens.
                try {
                    if (AccountFragment.this.getActivity() != null) {
                        ((MyApplication) AccountFragment.this.getActivity().getApplication()).setUser(null);
                        ((MyApplication) AccountFragment.this.getActivity().getApplication()).setUserSession(null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                goToLogin();

            }

            @Override
            public void onFailed() {
                super.onFailed();
                AppUtils.showToast(AccountFragment.this.getContext(), "Logout failed", false);
                mGoogleSignInClient.signOut();
                if (AccountFragment.this.getActivity() != null) {
                    ((MainActivity) AccountFragment.this.getActivity()).shortCode = null;
                }
                AppUtils.deleteInPreferences(AccountFragment.this.getContext(), "user_data");
                AppUtils.deleteInPreferences(AccountFragment.this.getContext(), "user_session_data");
                try {
                    if (AccountFragment.this.getActivity() != null) {
                        ((MyApplication) AccountFragment.this.getActivity().getApplication()).setUser(null);
                        ((MyApplication) AccountFragment.this.getActivity().getApplication()).setUserSession(null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                goToLogin();
            }
        });
    }


}
