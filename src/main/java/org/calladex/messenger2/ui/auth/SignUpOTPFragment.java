/*
 * Collects a six-character emailed code across six single-character boxes and sends it, along with
 * the email and the activity's shortCode, for verification. On success it routes the user by
 * onboarding stage. onCreateView builds the views through init, reads the email argument, wires
 * Continue to verifyOTP and starts a 30-second timer that unlocks the resend button. A
 * GenericTextWatcher on each box moves focus forward and back and rebuilds mFinalOtptext after
 * every edit, and verifyOTP checks that value. Both network calls go through the SocketConnection
 * obtained in onAttach, which runs before onCreateView attaches the click listeners that use it.
 */
package org.calladex.messenger2.ui.auth;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavDeepLinkBuilder;
import androidx.navigation.fragment.NavHostFragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.calladex.messenger2.MainActivity;
import org.calladex.messenger2.MyApplication;
import org.calladex.messenger2.R;
import org.calladex.messenger2.models.User;
import org.calladex.messenger2.models.UserSession;
import org.calladex.messenger2.net.SocketConnection;
import org.calladex.messenger2.net.SocketResponseHandler;
import org.calladex.messenger2.utils.AnalyticsUtils;
import org.calladex.messenger2.utils.AppUtils;
import org.calladex.messenger2.utils.JSONUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SignUpOTPFragment extends Fragment {
    private EditText mOTPTxt;
    /**
     * Concatenation of the six boxes' trimmed text, rebuilt after every edit by
     * GenericTextWatcher; verifyOTP accepts it only when it is exactly 6 characters long.
     */
    private String mFinalOtptext;
    private Button mNextBtn;
    private TextView mResendBtn;
    private SocketConnection socketConnection;

    /**
     * Address the code was sent to, read from the "email" argument; verification is refused while
     * it is null or empty, and resend sends it as is.
     */
    private String email;
    /**
     * Whole seconds left on the resend countdown, recomputed on each tick.
     */
    private long second;

    private EditText mEmailTxt;
    private ImageButton mBackBtn;

    private EditText otp1, otp2, otp3, otp4, otp5, otp6;

    /**
     * Kept so onDestroyView can cancel it; a running timer would otherwise go on writing to
     * mResendBtn after the view is destroyed.
     */
    private CountDownTimer countDownTimer;

    public SignUpOTPFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Connection used by both verifyOTP and resendOTP.
        socketConnection = SocketConnection.getInstance();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        if (countDownTimer != null)
            countDownTimer.cancel();
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Hides the activity's bottom bar while this screen is shown; the cast assumes the host is
        // a MainActivity.
        if (getActivity() != null)
            ((MainActivity)getActivity()).hideBottomBar();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sign_up_o_t_p, container, false);
        AnalyticsUtils.logScreenView("sing_up_otp", "Sign Up OTP");
        // init must run before getArgument, because getArgument writes the email into mEmailTxt,
        // which init looks up.
        init(view);
        getArgument();

        mNextBtn.setOnClickListener(v -> verifyOTP());
        // Counts down 30 s in 1 s steps; mResendBtn stays disabled (set in init) until onFinish
        // enables it.
        countDownTimer = new CountDownTimer(30000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Example: with 29,400 ms left this gives 29, and the +1 below shows 30, so the
                // first tick reads 30 and a tick under 1,000 ms reads 01 rather than 00.
                second = (millisUntilFinished / 1000) % 60;
                mResendBtn.setText("Resend OTP in "+String.format("%02d",second+1)+" seconds");
            }

            @Override
            public void onFinish() {
                mResendBtn.setText("Resend OTP");
                mResendBtn.setEnabled(true);
            }
        }.start();
        // Hiding rather than disabling allows one resend per view; the countdown is not restarted
        // and the reply handlers show nothing.
        mResendBtn.setOnClickListener(view1 -> {
            mResendBtn.setVisibility(View.GONE);
            resendOTP(email);
        });
        // Back pops the activity's NavController stack to the previous destination.
        mBackBtn.setOnClickListener(view1 -> ((MainActivity)getActivity()).navController.popBackStack());

        return view;
    }

    private void verifyOTP() {
        // Requires a non-empty email and all six boxes filled; a shorter code only shows a toast
        // and sends nothing.
        if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(mFinalOtptext) && mFinalOtptext.length() == 6){
            AnalyticsUtils.log("verify_otp_click");
            // Disabling stops duplicate submissions while the request is pending; the failure,
            // success and parse-error paths below each re-enable it.
            mNextBtn.setEnabled(false);

            mNextBtn.setText("Please wait...");
            // shortCode stays null when the fragment has no activity; it is sent along with the
            // email and the code.
            String shortCode= null;
            if (getActivity() != null)
                shortCode = ((MainActivity)getActivity()).shortCode;
            socketConnection.verifyEmailOTP(email, shortCode, mFinalOtptext, new SocketResponseHandler(getActivity()) {
                @Override
                public void onFailed() {
                    super.onFailed();
                    Log.e("calladex/fhchat", "onFailed: verify OTP failed");

                    // Stays empty when the reply has no readable "error", so the analytics event
                    // then records an empty message.
                    String error = "";
                    try {
                        // A non-empty server message is shown as is; an empty one, or a JSON
                        // error, falls back to the generic text.
                        error = JSONUtils.getStringFromJSON(getResponse(), "error");
                        if (error.length() > 0)
                            AppUtils.showToast(getContext(), error, false);
                        else
                            AppUtils.showToast(getContext(), "Verification failed", false);
                    }catch (JSONException e) {
                        AppUtils.showToast(getContext(), "Verification failed", false);
                    }

                    mNextBtn.setEnabled(true);
                    mNextBtn.setText("Continue");

                    Bundle bundle = new Bundle();
                    bundle.putString("errorMessage", error);
                    AnalyticsUtils.log("verify_otp_failed", bundle);
                }

                @Override
                public void onSuccess() {
                    super.onSuccess();
                    AnalyticsUtils.log("verify_otp_success");
                    Log.d("calladex/fhchat", "onSuccess: verify OTP succeeded");
                    try {
                        // Both "user" and "userSession" must be present; a missing one throws
                        // JSONException, which restores the button and skips navigation.
                        JSONObject jsonObject = getResponse();
                        User user = JSONUtils.parseUser(jsonObject.getJSONObject("user"));
                        UserSession userSession = JSONUtils.parseUserSession(jsonObject.getJSONObject("userSession"));

                        Log.e("calladex/fhchat", "User ID is: "+user.getId());

                        // Stores the user and session on the application object and refreshes the
                        // Firebase token; skipped when the fragment is detached.
                        if (getActivity() != null){
                            ((MyApplication)getActivity().getApplication()).setUser(user);
                            ((MyApplication)getActivity().getApplication()).setUserSession(userSession);
                            ((MainActivity)getActivity()).refreshFirebaseToken();
                        }
                        mNextBtn.setEnabled(true);
                        mNextBtn.setText("Continue");

                        FirebaseCrashlytics.getInstance().setCustomKey("userId", user.getId());

                        // Routing: if the name stage is not done, go to the name screen; otherwise
                        // a non-empty activity shortCode opens the permalink screen, else a
                        // completed userInterest stage goes home, else the user goes to the
                        // interest screen.
                        if (user.isOnboardingStageComplete("nameFilled")){
                            if (getActivity() != null && ((MainActivity)getActivity()).shortCode != null && ((MainActivity)getActivity()).shortCode.length() > 0) {
                                try {
                                    String referralCode = ((MainActivity) getActivity()).shortCode;
                                    if (referralCode != null && referralCode.length() > 0) {
                                        // Marks the referral as handled in the "referrer_pref"
                                        // preferences before leaving this flow.
                                        AppUtils.saveToCustomStringPreferences(getContext(), "referrer_pref", "isDone", "done");

                                        Bundle bundle = new Bundle();
                                        bundle.putString("shortCode", referralCode);
                                        // Sends a deep-link PendingIntent to permalinkFragment
                                        // carrying the shortCode; finishAffinity then closes this
                                        // activity and those below it in its task.
                                        NavDeepLinkBuilder navDeepLinkBuilder = new NavDeepLinkBuilder(getContext())
                                                .setGraph(R.navigation.mobile_navigation)
                                                .setDestination(R.id.permalinkFragment)
                                                .setArguments(bundle);
                                        PendingIntent pendingIntent = navDeepLinkBuilder.createPendingIntent();
                                        pendingIntent.send();

                                        getActivity().finishAffinity();
                                    }else Log.d("calladex/fhchat", "onInstallReferrerSetupFinished: referralCode not available");
                                }catch (PendingIntent.CanceledException e2){
                                    e2.printStackTrace();
                                }
                            }else if (user.isOnboardingStageComplete("userInterest")){
                                // Navigation goes through the parent fragment's NavController;
                                // when there is no parent, nothing happens.
                                if (getParentFragment() != null)
                                    NavHostFragment.findNavController(getParentFragment())
                                            .navigate(R.id.action_navigation_signup_otp_fragment_to_navigation_home_new);
                            }else {
                                if (getParentFragment() != null)
                                    NavHostFragment.findNavController(getParentFragment())
                                        .navigate(R.id.action_navigation_signup_otp_fragment_to_navigation_user_interest);
                            }
                        }else {
                            if (getParentFragment() != null)
                                NavHostFragment.findNavController(getParentFragment())
                                    .navigate(R.id.action_navigation_signup_otp_fragment_to_navigation_signup_name_fragment);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        mNextBtn.setEnabled(true);
                        mNextBtn.setText("Continue");
                    }
                }
            });
        }else AppUtils.showToast(getContext(), "Incorrect OTP", false);
    }

    /**
     * Requests a new code for the given email; both handlers only call their super methods, so
     * this screen shows no result.
     */
    private void resendOTP(String email) {
        socketConnection.requestEmailOTP(email, new SocketResponseHandler(getActivity()) {
            @Override
            public void onFailed() {
                super.onFailed();
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
            }
        });
    }

    /**
     * One instance per box; view tells afterTextChanged which box changed.
     */
    public class GenericTextWatcher implements TextWatcher {
        private View view;

        private GenericTextWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // setText below re-enters this method for the box being set; with one character it
            // does nothing but rebuild the code at the end.
            String text = editable.toString();
            switch (view.getId()) {
                case R.id.otp_1:
                    // Typing into a full box keeps the first character and moves the second to the
                    // next box, which takes focus. Example: otp_1 holding "37" becomes "3" and
                    // otp_2 gets "7". Characters past the second are dropped.
                    if (text.length() > 1) {
                        otp1.setText(String.valueOf(text.charAt(0)));
                        otp2.setText(String.valueOf(text.charAt(1)));

                        otp2.requestFocus();
                        otp2.setSelection(otp2.getText().length());
                    }
                    break;
                case R.id.otp_2:
                    if (text.length() > 1) {
                        otp2.setText(String.valueOf(text.charAt(0)));
                        otp3.setText(String.valueOf(text.charAt(1)));

                        otp3.requestFocus();
                        otp3.setSelection(otp3.getText().length());
                    }

                    // An emptied box sends focus back to the previous one with the cursor at its
                    // end, so repeated backspace walks leftwards.
                    if (text.length() == 0) {
                        otp1.requestFocus();
                        otp1.setSelection(otp1.getText().length());
                    }
                    break;
                case R.id.otp_3:
                    if (text.length() > 1) {
                        otp3.setText(String.valueOf(text.charAt(0)));
                        otp4.setText(String.valueOf(text.charAt(1)));

                        otp4.requestFocus();
                        otp4.setSelection(otp4.getText().length());
                    }

                    if (text.length() == 0) {
                        otp2.requestFocus();
                        otp2.setSelection(otp2.getText().length());
                    }
                    break;
                case R.id.otp_4:
                    if (text.length() > 1) {
                        otp4.setText(String.valueOf(text.charAt(0)));
                        otp5.setText(String.valueOf(text.charAt(1)));

                        otp5.requestFocus();
                        otp5.setSelection(otp5.getText().length());
                    }

                    if (text.length() == 0) {
                        otp3.requestFocus();
                        otp3.setSelection(otp3.getText().length());
                    }
                    break;
                case R.id.otp_5:
                    if (text.length() > 1) {
                        otp5.setText(String.valueOf(text.charAt(0)));
                        otp6.setText(String.valueOf(text.charAt(1)));

                        otp6.requestFocus();
                        otp6.setSelection(otp6.getText().length());
                    }

                    if (text.length() == 0) {
                        otp4.requestFocus();
                        otp4.setSelection(otp4.getText().length());
                    }
                    break;
                // The last box has no next box, so only the step back on empty applies.
                case R.id.otp_6:
                    if (text.length() == 0) {
                        otp5.requestFocus();
                        otp5.setSelection(otp5.getText().length());
                    }
                    break;
            }
            // Trimming drops whitespace, so the length reaches 6 only when each box holds one
            // non-space character.
            mFinalOtptext = otp1.getText().toString().trim()+otp2.getText().toString().trim()
                    +otp3.getText().toString().trim()+otp4.getText().toString().trim()
                    +otp5.getText().toString().trim()+otp6.getText().toString().trim();
            // Once all six boxes are filled, the keyboard is hidden.
            if (mFinalOtptext.length() == 6 && getActivity() != null){
                MainActivity.KeyBoard.hide(getActivity());
            }
        }
    }

    /**
     * The "email" key matches the bundle built by the email screen; with no arguments, email stays
     * null and verifyOTP refuses.
     */
    private void getArgument() {
        if (getArguments() != null)
            email = getArguments().getString("email");

        if (email != null)
            mEmailTxt.setText(email);
    }

    private void init(View root) {
        mEmailTxt = root.findViewById(R.id.sign_up_otp_email);
        // Read-only here; the field only displays the address.
        mEmailTxt.setEnabled(false);
        if (getActivity() != null)
            MainActivity.KeyBoard.show(getActivity());
        mNextBtn = root.findViewById(R.id.sign_up_otp_next_btn);
        mResendBtn = root.findViewById(R.id.sign_up_otp_resend_btn);
        // Stays disabled until the countdown started in onCreateView finishes.
        mResendBtn.setEnabled(false);

        Toolbar toolbar = root.findViewById(R.id.otp_toolbar);
        mBackBtn = root.findViewById(R.id.toolbar_back_btn);
        if (getActivity() != null)
            ((MainActivity)getActivity()).setSupportActionBar(toolbar);

        otp1 = root.findViewById(R.id.otp_1);
        otp2 = root.findViewById(R.id.otp_2);
        otp3 = root.findViewById(R.id.otp_3);
        otp4 = root.findViewById(R.id.otp_4);
        otp5 = root.findViewById(R.id.otp_5);
        otp6 = root.findViewById(R.id.otp_6);

        // Each watcher is bound to its own box so afterTextChanged can tell the boxes apart by id.
        otp1.addTextChangedListener(new GenericTextWatcher(otp1));
        otp2.addTextChangedListener(new GenericTextWatcher(otp2));
        otp3.addTextChangedListener(new GenericTextWatcher(otp3));
        otp4.addTextChangedListener(new GenericTextWatcher(otp4));
        otp5.addTextChangedListener(new GenericTextWatcher(otp5));
        otp6.addTextChangedListener(new GenericTextWatcher(otp6));

        otp1.requestFocus();
    }
}
