/*
 * Runs a sign-up screen with two routes: an email route that animates the panel away and then
 * navigates on, and a Google route. The agreement checkbox turns both route buttons on and off
 * together. The Google route disables its button and shows progress, launches the sign-in
 * activity, and receives the account in onActivityResult. handleGoogleSignIn then sends the
 * account details over the socket connection. A successful reply stores the user and session on
 * the application and opens the referral permalink, the home screen or the interest screen. A
 * looping intro video plays behind the panel, resumed in onResume and suspended in onStop.
 */
package org.calladex.messenger2.ui.auth;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.NavDeepLinkBuilder;
import androidx.navigation.Navigation;
import androidx.navigation.fragment.NavHostFragment;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.Task;

import org.calladex.messenger2.MainActivity;
import org.calladex.messenger2.MyApplication;
import org.calladex.messenger2.R;
import org.calladex.messenger2.config.Constants;
import org.calladex.messenger2.models.User;
import org.calladex.messenger2.models.UserSession;
import org.calladex.messenger2.net.SocketConnection;
import org.calladex.messenger2.net.SocketResponseHandler;
import org.calladex.messenger2.utils.AnalyticsUtils;
import org.calladex.messenger2.utils.AppUtils;
import org.calladex.messenger2.utils.JSONUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SignUpHomeFragment extends Fragment {


    /**
     * Built in onCreateView, so signIn only works once the view has been created.
     */
    private GoogleSignInClient mGoogleSignInClient;


    private Button mEmailOTPTxt;
    private CheckBox chkAgree;
    private TextView mGoogleSignInBtn;
    private ProgressBar mSignupProgress;
    private VideoView mSignUpIntroVideo;
    private ConstraintLayout mErrorContainer, mSignUpContainer;
    private RelativeLayout mLogoContainer;
    /**
     * Taken from the SocketConnection singleton in onAttach, which runs before onCreateView wires
     * any button that uses it.
     */
    private SocketConnection socketConnection;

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
        // Both casts require the host activity to be a MainActivity; any other host throws
        // ClassCastException here.
        super.onActivityCreated(savedInstanceState);

        if (getActivity() != null) {
            ((MainActivity) getActivity()).hideBottomBar();
            ((MainActivity) getActivity()).lockDrawer();
        }
    }

    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // init must run next, because every view field used below is assigned inside it.
        View root = inflater.inflate(R.layout.fragment_signup_home, container, false);

        AnalyticsUtils.logScreenView("login", "SignUp Home");

        init(root);

        // Hiding the panel first and then starting pop_up before making it visible makes it
        // animate in rather than appear already in place.
        mSignUpContainer.setVisibility(View.GONE);

        Animation popUpAnim = AnimationUtils.loadAnimation(getContext(), R.anim.pop_up);
        mSignUpContainer.startAnimation(popUpAnim);
        mSignUpContainer.setVisibility(View.VISIBLE);

        mEmailOTPTxt.setOnClickListener(clickedView -> {

            AnalyticsUtils.log("email_sign_in clicked", new Bundle());
            // Navigation waits for the end of the pop_down animation, so the panel finishes
            // leaving and is set to GONE before the next destination is shown.
            Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.pop_down);
            mSignUpContainer.startAnimation(anim);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    mSignUpContainer.setVisibility(View.GONE);
                    goToNextPage();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }
            });
        });

        // signup with Google
        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getResources().getString(R.string.google_web_client_id))
                .requestEmail()
                .build();
        // getContext() is non-null here because onCreateView runs only while the fragment is
        // attached.
        mGoogleSignInClient = GoogleSignIn.getClient(getContext(), gso);

        mGoogleSignInBtn.setOnClickListener(clickedView -> {

            // Button clicked to perform sign in, disable button until finished with signin!
            mGoogleSignInBtn.setEnabled(false);

            // Show progress bar, until the signin process is done
            mSignupProgress.setVisibility(View.VISIBLE);

            AnalyticsUtils.log("google_sign_in clicked", new Bundle());

            signIn();
        });

        // Only this listener changes the buttons' enabled state on checkbox changes; their state
        // before the first change comes from the layout.
        chkAgree.setOnCheckedChangeListener((buttonView, isChecked) -> {

            if (isChecked) {
                mEmailOTPTxt.setEnabled(true);
                mGoogleSignInBtn.setEnabled(true);
            } else {
                mGoogleSignInBtn.setEnabled(false);
                mEmailOTPTxt.setEnabled(false);
            }
        });


        return root;
    }

    /**
     * Navigation goes through the parent fragment's NavController; with no parent fragment nothing
     * happens and the panel stays hidden.
     */
    private void goToNextPage() {
        if (getParentFragment() != null) {
            NavController navController = NavHostFragment.findNavController(getParentFragment());
            navController.navigate(R.id.action_navigation_login_to_signUpWithEmailFragment);
        }
    }

    /**
     * Looks up the views, sets up the looping intro video and its error fallback, and turns part
     * of the agreement text into a link to the terms page.
     */
    private void init(View root) {
        mEmailOTPTxt = root.findViewById(R.id.txtSignUpWithEmail);
        chkAgree = root.findViewById(R.id.chkAgree);
        mGoogleSignInBtn = root.findViewById(R.id.sign_in_button);
        mSignupProgress = root.findViewById(R.id.signup_progress);

        mSignUpIntroVideo = root.findViewById(R.id.signup_intro_video_player);
        mErrorContainer = root.findViewById(R.id.signup_error_container);
        mLogoContainer = root.findViewById(R.id.logo_container);
        mSignUpContainer = root.findViewById(R.id.signup_container);

        // Looping is set once the player is prepared, so the intro repeats for as long as the
        // fragment stays visible.
        mSignUpIntroVideo.setOnPreparedListener(mp -> mp.setLooping(true));
        // Returning true marks the error as handled, so VideoView shows no error dialog of its
        // own. The video and logo are swapped for the error container instead.
        mSignUpIntroVideo.setOnErrorListener((mp, what, extra) -> {
            // set video error controls...
            mSignUpIntroVideo.setVisibility(View.GONE);
            mErrorContainer.setVisibility(View.VISIBLE);
            mLogoContainer.setVisibility(View.GONE);
            return true;
        });

        // The video is started only while attached. A failed playback goes to the error listener
        // above.
        if (getActivity() != null) {
            String videoPath = "android.resource://" + getActivity().getPackageName() + "/" + R.raw.signup_intro_video;
            mSignUpIntroVideo.setVideoURI(Uri.parse(videoPath));
            mSignUpIntroVideo.start();
        }

        SpannableString ss = new SpannableString(getResources().getString(R.string.agree_with_terms));
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                Bundle bundle = new Bundle();
                // The web fragment reads the page to open from the "url" argument.
                bundle.putString("url", "https://app-legal.example/terms");
                Navigation
                        .findNavController(widget)
                        .navigate(R.id.action_navigation_login_to_webFragment, bundle);
            }
        };

        // The link covers characters 17 up to, but not including, 34 of agree_with_terms. Any
        // change to that string must keep these offsets on the link words, and a string shorter
        // than 34 characters makes setSpan throw.
        ss.setSpan(clickableSpan, 17, 34, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        chkAgree.setText(ss);
        // Without LinkMovementMethod, touches on the text are not passed to the ClickableSpan and
        // the link does nothing.
        chkAgree.setMovementMethod(LinkMovementMethod.getInstance());
        chkAgree.setHighlightColor(getResources().getColor(R.color.colorPrimary));
    }

    private void signIn() {
        try {
            Intent signInIntent = mGoogleSignInClient.getSignInIntent();
            // The result comes back to onActivityResult under SIGNUP_GOOGLE_REQUEST_CODE; that
            // code is how the result is matched to this launch.
            startActivityForResult(signInIntent, Constants.SIGNUP_GOOGLE_REQUEST_CODE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Results with any other request code pass through untouched.
        super.onActivityResult(requestCode, resultCode, data);
        // Result returned from launching the Intent from GoogleSignInClient.getSignInIntent(...);
        if (requestCode == Constants.SIGNUP_GOOGLE_REQUEST_CODE) {

            // The Task returned from this call is always completed, no need to attach
            // a listener.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // getResult throws ApiException when sign-in failed or was cancelled, and the
                // status code is logged below as its readable name.
                GoogleSignInAccount account = task.getResult(ApiException.class);
                handleGoogleSignIn(account);
            } catch (ApiException e) {
                Log.e("msgapp/chat", "Google sign in failed", e);
                Log.e("msgapp/chat", CommonStatusCodes.getStatusCodeString(e.getStatusCode()));
                AppUtils.showToast(getContext(), "Google Sign In Failed", false);
                // Re-enabling the button and hiding progress lets the user retry after a failed
                // sign-in.
                mGoogleSignInBtn.setEnabled(true);
                mSignupProgress.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Builds the sign-in payload from the Google account and sends it over the socket. Android's
     * JSONObject drops a key whose value is null, so mediaObject and any missing account fields
     * are left out rather than sent as null.
     */
    private void handleGoogleSignIn(GoogleSignInAccount acct) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("firstName", acct.getGivenName());
            jsonObject.put("lastName", acct.getFamilyName());
            jsonObject.put("fullName", acct.getDisplayName());
            jsonObject.put("email", acct.getEmail());
            jsonObject.put("googleUserId", acct.getId());
            jsonObject.put("idToken", acct.getIdToken());
            jsonObject.put("mediaObject", (Object) null);

            if (getActivity() != null) {
                // The referral short code is read from the host activity and sent only while the
                // fragment is attached.
                jsonObject.put("referralCode", ((MainActivity) getActivity()).shortCode);
            }

            jsonObject.put("photoUri", acct.getPhotoUrl());
            jsonObject.put("serverAuthCode", acct.getServerAuthCode());

            Log.e("msgapp/chat", "Ready to post json object");

            // The handler reports through onFailed or onSuccess, and each path resets the button
            // and progress bar.
            socketConnection.verifyGoogleLogin(jsonObject, new SocketResponseHandler(getActivity()) {

                @Override
                public void onFailed() {
                    super.onFailed();
                    Log.e("msgapp/chat", "Google login failed");
                    mGoogleSignInBtn.setEnabled(true);
                    mSignupProgress.setVisibility(View.GONE);
                }

                @Override
                public void onSuccess() {
                    super.onSuccess();

                    Log.e("msgapp/chat", "Google login success ");

                    // The reply must hold "user" and "userSession" objects; if either is missing,
                    // getJSONObject throws, nothing is stored and no navigation happens, but the
                    // UI is still reset below.
                    JSONObject res = getResponse();
                    // The response carries the user session, so its content is not logged
                    Log.e("msgapp/chat", "Response received");

                    User user;
                    UserSession session;

                    try {
                        user = JSONUtils.parseUser(res.getJSONObject("user"));
                        session = JSONUtils.parseUserSession(res.getJSONObject("userSession"));

                        // The reply can arrive after the fragment has detached; in that case the
                        // session is not stored and the screen does not move on.
                        if (SignUpHomeFragment.this.getActivity() != null) {
                            ((MyApplication) SignUpHomeFragment.this.getActivity().getApplication()).setUser(user);
                            ((MyApplication) SignUpHomeFragment.this.getActivity().getApplication()).setUserSession(session);
                            ((MainActivity) SignUpHomeFragment.this.getActivity()).refreshFirebaseToken();

                            // Check if referrer exists
                            if (((MainActivity) SignUpHomeFragment.this.getActivity()).shortCode != null && ((MainActivity) SignUpHomeFragment.this.getActivity()).shortCode.length() > 0) {
                                try {
                                    Bundle bundle = new Bundle();
                                    String shortCode = ((MainActivity) SignUpHomeFragment.this.getActivity()).shortCode;
                                    if (shortCode != null && shortCode.length() > 0) {
                                        bundle.putString("shortCode", shortCode);
                                        // Saving the "isDone" flag under referrer_pref marks the
                                        // referral as handled before the permalink screen opens.
                                        AppUtils.saveToCustomStringPreferences(SignUpHomeFragment.this.getContext(), "referrer_pref", "isDone", "done");
                                        // The deep link rebuilds the back stack of
                                        // mobile_navigation down to permalinkFragment and passes
                                        // shortCode as its argument. send() throws
                                        // CanceledException if the pending intent was cancelled.
                                        new NavDeepLinkBuilder(SignUpHomeFragment.this.getActivity())
                                                .setGraph(R.navigation.mobile_navigation)
                                                .setDestination(R.id.permalinkFragment)
                                                .setArguments(bundle)
                                                .createPendingIntent()
                                                .send();
                                        // finishAffinity closes this activity and the ones below
                                        // it in the task, so the deep-linked screen is not left on
                                        // top of the login stack.
                                        SignUpHomeFragment.this.getActivity().finishAffinity();
                                    } else {
                                        Log.d("msgapp/chat", "onInstallReferrerSetupFinished: shortCode not available");
                                    }
                                } catch (PendingIntent.CanceledException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                if (SignUpHomeFragment.this.getActivity() != null && SignUpHomeFragment.this.getParentFragment() != null) {
                                    // Without a referral, users who have completed the
                                    // "userInterest" onboarding stage go to home; everyone else
                                    // goes to the interest picker.
                                    if (user.isOnboardingStageComplete("userInterest")) {
                                        NavController navController = NavHostFragment.findNavController(SignUpHomeFragment.this.getParentFragment());
                                        navController.navigate(R.id.action_navigation_login_to_navigation_home_new);
                                    } else {
                                        NavController navController = NavHostFragment.findNavController(SignUpHomeFragment.this.getParentFragment());
                                        navController.navigate(R.id.action_navigation_login_to_navigation_user_interest);
                                    }
                                }
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // These run after every successful reply, including one whose parsing failed,
                    // so the button and progress bar never stay stuck there.
                    mSignupProgress.setVisibility(View.GONE);
                    mGoogleSignInBtn.setEnabled(true);

                }
            });

        } catch (JSONException e) {
            Log.e("msgapp/chat", "Failed to encode json while handling google sign in");
            // A failure while building the payload means nothing was sent, so the UI is reset
            // straight away.
            mSignupProgress.setVisibility(View.GONE);
            mGoogleSignInBtn.setEnabled(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mSignUpIntroVideo != null) {
            // resume reopens the player released by suspend in onStop, and the null check skips it
            // if the video view was never assigned.
            mSignUpIntroVideo.resume();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mSignUpIntroVideo != null) {
            // suspend releases the media player while the screen is not visible; onResume brings
            // it back.
            mSignUpIntroVideo.suspend();
        }
    }
}
