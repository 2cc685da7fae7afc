/*
 * Shows an OTP entry screen and verifies the code over the shared socket connection. Each edit
 * copies the field's text into an activity-scoped EnterOTPViewModel. The Verify button reads the
 * code back from that model, disables itself, and sends the code with the id of the phone number
 * passed in the fragment arguments. On success the returned user and session are parsed, written
 * to preferences and set on the application; the activity then refreshes its Firebase token and
 * the screen moves to the feed. A parse error or a failed request shows a toast and re-enables the
 * button.
 */
package org.calladex.messenger2.ui.auth;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.google.android.material.textfield.TextInputEditText;

import org.calladex.messenger2.MainActivity;
import org.calladex.messenger2.MyApplication;
import org.calladex.messenger2.R;
import org.calladex.messenger2.models.PhoneNumber;
import org.calladex.messenger2.models.User;
import org.calladex.messenger2.models.UserSession;
import org.calladex.messenger2.net.SocketConnection;
import org.calladex.messenger2.net.SocketResponseHandler;
import org.calladex.messenger2.utils.AppUtils;
import org.calladex.messenger2.utils.JSONUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class EnterOTPFragment extends Fragment {

    private MainActivity activity;
    private SocketConnection socketConnection;
    private PhoneNumber phoneNumber;
    private EnterOTPViewModel otpViewModel;
    private MyApplication application;

    public EnterOTPFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        activity = ((MainActivity) getActivity());
        if (activity != null) {
            application = (MyApplication) activity.getApplication();
        }
        // Requires a Serializable "phoneNumber" argument, whose id the verify request sends.
        phoneNumber = (PhoneNumber) getArguments().getSerializable("phoneNumber");
        socketConnection = SocketConnection.getInstance();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Scoped to the activity rather than this fragment, so the typed code lives as long as the
        // activity does.
        otpViewModel = new ViewModelProvider(activity).get(EnterOTPViewModel.class);
        // Inflate the layout for this fragment
        View otpLogin = inflater.inflate(R.layout.fragment_otp, container, false);
        // init
        Button btnVerify = otpLogin.findViewById(R.id.btnVerify);
        TextInputEditText txtOTP = otpLogin.findViewById(R.id.txtOTP);
        txtOTP.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Pushes the full field text on every edit, so the model always matches what the
                // field shows.
                otpViewModel.onOTPChanged(txtOTP.getText().toString());
            }
        });

        btnVerify.setOnClickListener(v -> {
            String otpStr = otpViewModel.getOTP().getValue();
            // Only a null value stops the request; whatever string the model holds, empty or not,
            // is sent.
            if (otpStr == null) {
                return;
            }
            // The button stays disabled until a reply arrives, so repeated taps cannot send
            // overlapping requests. onFailed restores it.
            btnVerify.setText("Please wait...");
            btnVerify.setEnabled(false);
            socketConnection.verifyOTP(phoneNumber.getId(), otpStr, new SocketResponseHandler (activity) {
                @Override
                public void onSuccess() {
                    super.onSuccess();
                    Log.e("calladex/fhchat", "Handle success with response");
                    // The response must carry "user" and "userSession" objects. If either is
                    // missing, a JSONException is thrown and handled below.
                    JSONObject dataObject = getResponse();
                    try {
                        User user = JSONUtils.parseUser(dataObject.getJSONObject("user"));
                        UserSession userSession = JSONUtils.parseUserSession(dataObject.getJSONObject("userSession"));

                        Log.e("calladex/fhchat", "User ID is: " + user.getId());

                        // Stored both in preferences, as JSON strings, and on the application
                        // object.
                        AppUtils.saveToPreferences(application, "user_data", user.toJSONString());
                        AppUtils.saveToPreferences(application, "user_session_data", userSession.toJSONString());

                        application.setUser(user);
                        application.setUserSession(userSession);

                        EnterOTPFragment.this.activity.refreshFirebaseToken();

                        // The view may be gone if the user left the screen while waiting, in which
                        // case navigation is skipped.
                        View view = getView();
                        if (view != null) {
                            NavController nav_ctrl = Navigation.findNavController(view);
                            nav_ctrl.navigate(R.id.action_navigation_otp_to_navigation_feed);
                        }

                    } catch (JSONException e) {
                        // Sends parse errors down the same failure path, so the user sees a toast
                        // and the button is re-enabled.
                        setException(e);
                        onFailed();
                    }
                }

                @Override
                public void onFailed() {
                    super.onFailed();
                    Log.e("calladex/fhchat", "Handle request otp failed");
                    AppUtils.showToast(getContext(), getException().getMessage(), false);
                    btnVerify.setText("Verify");
                    btnVerify.setEnabled(true);
                }
            });
        });
        return otpLogin;
    }

}
