/*
 * Lets the user join university groups by phone number. The proceed button joins the picked
 * country code to the typed number, disables itself, and sends the result over the shared socket
 * connection. The response handler shows a toast when the request fails, a red "Oops!" dialog when
 * the server's "added" flag is false, and a success dialog otherwise. The success path also marks
 * two onboarding stages complete on the application's user; one of them is the stage that hides
 * the join banner on the suggested communities screen. The failure callback, the success callback
 * and the empty-input case all end by re-enabling the button through endLoading.
 */
package org.calladex.messenger2.ui.explore.newExplore.SuggestedCommunities.JoinUniversity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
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

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.fragment.NavHostFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.rilixtech.widget.countrycodepicker.CountryCodePicker;

import org.calladex.messenger2.MainActivity;
import org.calladex.messenger2.MyApplication;
import org.calladex.messenger2.R;
import org.calladex.messenger2.models.User;
import org.calladex.messenger2.net.SocketConnection;
import org.calladex.messenger2.net.SocketResponseHandler;
import org.calladex.messenger2.utils.AppUtils;
import org.calladex.messenger2.utils.JSONUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class JoinUniversityFragment extends Fragment {

    private JoinUniversityViewModel mJoinViewModel;
    /**
     * Host activity, cast in onAttach; setupToolbar installs the toolbar on it, and its
     * application object supplies the user.
     */
    private MainActivity activity;
    private Context context;
    private Button mProceedBtn;
    private EditText mPhoneTxt;
    private ImageButton mBackBtn;
    /**
     * Shared socket instance fetched in onAttach and used to send the join request.
     */
    private SocketConnection socketConnection;
    private CountryCodePicker countryCodePicker;
    private Toolbar mToolbar;

    private MyApplication application;



    public JoinUniversityFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        this.context = context;
        // The cast assumes the host is MainActivity. If getActivity returns null, the early return
        // below leaves application and socketConnection unset.
        this.activity = (MainActivity) getActivity();

        if (activity==null){
            return;
        }
        this.application = (MyApplication) this.activity.getApplication();

        this.socketConnection = SocketConnection.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mJoinViewModel = new ViewModelProvider(this).get(JoinUniversityViewModel.class);
        View root = inflater.inflate(R.layout.join_university_fragment, container, false);

        // setupToolbar and init must both run before the listeners below, because they assign
        // mBackBtn and mProceedBtn, which are dereferenced there.
        setupToolbar(root);

        init(root);

        mProceedBtn.setOnClickListener((View view)-> {
            MainActivity.KeyBoard.hideForced(this.activity);
            // Disabling the button before the request stops repeated taps from sending more
            // requests while one is pending.
            startLoading();
            String typed = mPhoneTxt.getText().toString();
            // Plain concatenation with no separator: country code "44" and typed "7000" give
            // "447000".
            String phone = countryCodePicker.getSelectedCountryCode() + typed;
            // This tests the typed field alone, not the combined string with the country code.
            if (!TextUtils.isEmpty(typed)){
                joinUniversity(phone);
            } else {
                // Nothing typed: undo startLoading at once so the button is usable again.
                endLoading();
            }
        });

        mBackBtn.setOnClickListener((v) -> {
            // Uses the nav controller found from the clicked view; the same action leads back to
            // the explore screen as after a successful join.
            NavController navController = Navigation.findNavController(v);
            navController.navigate(R.id.action_joinUniversityFragment_to_navigation_explore_new);
        });


        return root;
    }

    /**
     * Disables the proceed button and shows a waiting label; endLoading is the only code in this
     * class that restores it.
     */
    private void startLoading(){
        mProceedBtn.setEnabled(false);
        mProceedBtn.setText("Please wait...");
    }

    private void endLoading(){
        mProceedBtn.setEnabled(true);
        mProceedBtn.setText("Proceed");
    }

    /**
     * The handler reads the reply through getResponse after super.onSuccess, and the "added"
     * boolean picks which dialog is shown.
     */
    private void joinUniversity(String phone){
        socketConnection.joinUniversityFromTg(phone, new SocketResponseHandler(this.activity) {
            @Override
            public void onFailed() {
                super.onFailed();
                Log.e("calladex/fhchat", "onFailed: join university groups failed");
                // The toast uses the context saved in onAttach rather than getContext.
                AppUtils.showToast(JoinUniversityFragment.this.context, "Failed to join university groups", false);
                endLoading();
            }

            @Override
            public void onSuccess() {
                super.onSuccess();

                JSONObject obj = getResponse();

                try {
                    // A false "added" value leads to the error dialog below, and the user stays on
                    // this screen with the button re-enabled.
                    if (!JSONUtils.getBooleanFromJSON(obj, "added")){
                        //Joining failed

                        AlertDialog alertDialog = new MaterialAlertDialogBuilder(JoinUniversityFragment.this.context, R.style.MyThemeOverlay_MaterialComponents_MaterialAlertDialog)
                                .setView(R.layout.success_dialog_layout)
                                .setCancelable(false)
                                .show();

                        // Both outcomes reuse success_dialog_layout; the error path recolors its
                        // heading, body and button red instead of using a separate layout.
                        TextView heading = alertDialog.findViewById(R.id.dialog_heading);
                        TextView data = alertDialog.findViewById(R.id.dialog_data);
                        ImageView image = alertDialog.findViewById(R.id.dialog_image);
                        Button button = alertDialog.findViewById(R.id.dialog_ok_btn);

                        heading.setTextColor(JoinUniversityFragment.this.getResources().getColor(android.R.color.holo_red_dark));
                        data.setTextColor(JoinUniversityFragment.this.getResources().getColor(android.R.color.holo_red_light));
                        button.setTextColor(Color.RED);
                        heading.setText("Oops!");
                        data.setText(R.string.join_university_error_message);
                        button.setOnClickListener((v)->{
                            // Dismissing keeps the user here so another number can be tried.
                            alertDialog.dismiss();
                        });

                    }else{

                        AlertDialog alertDialog = new MaterialAlertDialogBuilder(JoinUniversityFragment.this.context, R.style.MyThemeOverlay_MaterialComponents_MaterialAlertDialog)
                                .setView(R.layout.success_dialog_layout)
                                .setCancelable(false)
                                .show();

                        TextView heading = alertDialog.findViewById(R.id.dialog_heading);
                        TextView data = alertDialog.findViewById(R.id.dialog_data);
                        ImageView image = alertDialog.findViewById(R.id.dialog_image);
                        Button button = alertDialog.findViewById(R.id.dialog_ok_btn);

                        heading.setText("Success!");
                        data.setText("You are now a member in your university group.");
                        button.setOnClickListener((v)->{
                            alertDialog.dismiss();
                            // Navigation waits until OK is pressed and goes through the parent
                            // fragment's nav controller.
                            NavHostFragment.findNavController(JoinUniversityFragment.this.getParentFragment()).navigate(R.id.action_joinUniversityFragment_to_navigation_explore_new);
                        });
                        //Mark the onboarding stages as complete
                        User user = application.getUser_2();
                        // joinUniversityGroupsComplete is the stage SuggestedCommunitiesFragment
                        // checks to hide its join banner; setUser then stores the updated user on
                        // the application.
                        user.setOnboardingStageComplete("joinUniversityGroupsComplete");
                        user.setOnboardingStageComplete("communityJoined");
                        application.setUser(user);
                    }
                } catch (JSONException e) {
                    // If reading "added" throws, only the trace is printed and no dialog appears,
                    // but endLoading below still runs.
                    e.printStackTrace();
                }

                //Stop loading
                endLoading();
            }
        });
    }

    /**
     * Looks up the phone input, proceed button and country picker; onCreateView needs these set
     * before it wires the click listener.
     */
    private void init(View root) {
        mPhoneTxt = root.findViewById(R.id.join_phone_edit_txt);
        mProceedBtn = root.findViewById(R.id.join_proceed_btn);
        countryCodePicker = root.findViewById(R.id.join_phone_country_code);
    }

    /**
     * Besides finding the back button, installs this fragment's toolbar as the activity's action
     * bar, which needs activity to have been set in onAttach.
     */
    private void setupToolbar(View root) {
        mToolbar = root.findViewById(R.id.join_university_toolbar);
        mBackBtn = root.findViewById(R.id.toolbar_back_btn);
        TextView mTitle = root.findViewById(R.id.ttitle_with_back);
        mTitle.setText("Join university groups");
        activity.setSupportActionBar(mToolbar);
    }
}
