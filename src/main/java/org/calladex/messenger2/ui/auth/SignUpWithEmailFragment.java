/*
 * Collects an email, optionally filled in from a Google account picker, and requests a sign-in
 * code for it. Once the server reports the code as sent, it moves to the OTP screen with that
 * email. The Continue button follows the terms checkbox, whose label carries a clickable span that
 * opens the terms page in a web fragment. onAttach must find a MainActivity host, because
 * onCreateView uses its navView and the SocketConnection set there.
 */
package org.calladex.messenger2.ui.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;
import androidx.navigation.fragment.NavHostFragment;

import com.google.android.material.button.MaterialButton;

import org.calladex.messenger2.MainActivity;
import org.calladex.messenger2.R;
import org.calladex.messenger2.net.SocketConnection;
import org.calladex.messenger2.net.SocketResponseHandler;
import org.calladex.messenger2.utils.AnalyticsUtils;
import org.calladex.messenger2.utils.AppUtils;
import org.calladex.messenger2.utils.JSONUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SignUpWithEmailFragment extends Fragment {
    private EditText mEmailTxt;
    private MaterialButton mNextBtn;
    private CheckBox mChkAgree;
    private SocketConnection socketConnection;

    /**
     * Host activity cast in onAttach; onCreateView uses it without a null check.
     */
    private MainActivity activity;
    private Context context;
    /**
     * Makes the account picker open only on the first touch of the email field for this fragment
     * instance.
     */
    private boolean isCalled = false;
    /**
     * Request code sent with the picker intent and matched again in onActivityResult.
     */
    public static final int PICK_ACCOUNT_REQUEST = 1011;
    private ImageButton mBackBtn;

    public SignUpWithEmailFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        // With no activity, returns before socketConnection is set, leaving it null.
        if ((activity = (MainActivity) getActivity()) == null) return;
        socketConnection = SocketConnection.getInstance();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sign_up_with_email, container, false);
        // Hides the activity's bottom navigation view while this screen is shown.
        activity.navView.setVisibility(View.GONE);
        AnalyticsUtils.logScreenView("login-using-email", "SignUp Email");
        init(view);

        mNextBtn.setOnClickListener(v -> {
            // Only an empty field is rejected; the text is not otherwise checked as an address.
            if (!TextUtils.isEmpty(mEmailTxt.getText().toString())){
                AnalyticsUtils.log("request_otp_click");
                // Disabled while waiting; the failure, success and parse-error paths each
                // re-enable it.
                mNextBtn.setEnabled(false);
                mNextBtn.setText("Please wait...");
                socketConnection.requestEmailOTP(mEmailTxt.getText().toString(), new SocketResponseHandler(activity) {
                    @Override
                    public void onFailed() {
                        super.onFailed();
                        Log.d("calladex/fhchat", "onFailed: request email failed");
                        String error = "";
                        try {
                            // A non-empty server "error" is shown; otherwise, or on a JSON error,
                            // a generic message appears; analytics records whatever was read,
                            // possibly empty.
                            error = JSONUtils.getStringFromJSON(getResponse(), "error");
                            if (error.length() > 0)
                                AppUtils.showToast(context, error, false);
                            else
                                AppUtils.showToast(context, "Failed to send OTP, please try later!", false);
                        }catch (JSONException e){
                            AppUtils.showToast(context, "Failed to send OTP, please try later!", false);
                        }

                        mNextBtn.setEnabled(true);
                        mNextBtn.setText("Continue");

                        Bundle bundle = new Bundle();
                        bundle.putString("errorMessage", error);
                        AnalyticsUtils.log("request_otp_failed", bundle);
                    }

                    @Override
                    public void onSuccess() {
                        super.onSuccess();
                        AnalyticsUtils.log("request_otp_success");
                        try {
                            JSONObject response = getResponse();
                            Log.d("calladex/fhchat", "onSuccess: "+response+" "+getResponse());
                            // Only "otpSent" true moves on; false just restores the button with no
                            // message.
                            if (JSONUtils.getBooleanFromJSON(response, "otpSent")){

                                Bundle bundle = new Bundle();
                                // Key "email" is the argument the OTP screen reads back.
                                bundle.putString("email", mEmailTxt.getText().toString());

                                mNextBtn.setEnabled(true);
                                mNextBtn.setText("Continue");
                                if (getActivity() != null){
                                    // Navigation goes through the parent fragment's NavController
                                    // and is skipped when detached or without a parent.
                                    if (getParentFragment() != null)
                                        NavHostFragment.findNavController(getParentFragment()).navigate(R.id.action_signUpWithEmailFragment_to_signUpOTPFragment, bundle);
                                }
                            } else {
                                mNextBtn.setEnabled(true);
                                mNextBtn.setText("Continue");
                            }
                        }catch (JSONException e){
                            e.printStackTrace();
                            mNextBtn.setEnabled(true);
                            mNextBtn.setText("Continue");
                        }
                    }
                });
            }else mEmailTxt.setError("Incorrect Email");
        });
        mEmailTxt.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Opens the chooser, limited to "com.google" accounts, on the first touch only;
                // returning false lets the touch still reach the field, so typing works.
                if (!isCalled){
                    Intent intent = AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"},
                            false, null, null, null, null);
                    startActivityForResult(intent, PICK_ACCOUNT_REQUEST);
                    isCalled = true;
                }
                return false;
            }
        });

        // Continue follows the checkbox: unticking disables it and ticking enables it.
        mChkAgree.setOnCheckedChangeListener((compoundButton, b) -> {
            mNextBtn.setEnabled(b);
        });

        mBackBtn.setOnClickListener(view1 -> {
            if (getParentFragment() != null)
                NavHostFragment.findNavController(getParentFragment()).popBackStack();
        });

        return view;
    }

    private void init(View root){
        Toolbar toolbar = root.findViewById(R.id.otp_toolbar);
        mBackBtn = root.findViewById(R.id.toolbar_back_btn);
        if (getActivity() != null)
            ((MainActivity)getActivity()).setSupportActionBar(toolbar);
        mEmailTxt = root.findViewById(R.id.sign_up_email);
        mNextBtn = root.findViewById(R.id.sign_up_email_next_btn);
        mChkAgree = root.findViewById(R.id.chkAgree);

        // Characters 17 to 33 of agree_with_terms become the link (end index 34 is exclusive); a
        // string shorter than 34 makes setSpan throw.
        SpannableString text = new SpannableString(getResources().getString(R.string.agree_with_terms));
        text.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                Bundle bundle = new Bundle();
                bundle.putString("url", "https://app.example/terms");
                Navigation.findNavController(view).navigate(R.id.action_signUpWithEmailFragment_to_webFragment, bundle);
            }
        }, 17, 34, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mChkAgree.setText(text);
        // LinkMovementMethod lets the span's onClick receive taps inside the checkbox label.
        mChkAgree.setMovementMethod(LinkMovementMethod.getInstance());
        mChkAgree.setHighlightColor(getResources().getColor(R.color.colorPrimary));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs only for this picker's request code and a confirmed choice; a cancelled chooser
        // leaves the field unchanged.
        if (requestCode == PICK_ACCOUNT_REQUEST && resultCode == Activity.RESULT_OK) {
            Log.d("calladex/fhchat", "Account Name=" + data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
            Log.d("calladex/fhchat", "Account type=" + data.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE));
            // Every account visible to the app is only logged; the field takes the picked name
            // below.
            Account[] accounts = AccountManager.get(getContext()).getAccounts();
            for (Account account : accounts) {
                Log.d("calladex/fhchat", "type--- " + account.type + " ---- name---- " + account.name);
            }
            // use the account the user picked
            mEmailTxt.setText(data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
        }
    }
}
