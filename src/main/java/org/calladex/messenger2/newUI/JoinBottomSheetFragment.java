/*
 * Shows a bottom sheet offering to join one community. It renders an HTML message and a
 * call-to-action button. On press it either joins a free community over the shared socket
 * connection or navigates to the subscription screen for a paid one. A successful join writes the
 * returned membership and a member-count increment into the activity-scoped TownLandingViewModel,
 * marks the user's "communityJoined" onboarding stage, then cancels the dialog. Every cancel, by
 * the user or after a join, reaches the caller through onIntentSheetCancel.
 */
package org.calladex.messenger2.newUI;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.fragment.NavHostFragment;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.button.MaterialButton;

import org.calladex.messenger2.MyApplication;
import org.calladex.messenger2.R;
import org.calladex.messenger2.models.Community;
import org.calladex.messenger2.models.User;
import org.calladex.messenger2.models.UserCommunity;
import org.calladex.messenger2.net.SocketConnection;
import org.calladex.messenger2.net.SocketResponseHandler;
import org.calladex.messenger2.newUI.town_landing.TownLandingViewModel;
import org.calladex.messenger2.ui.explore.OnIntentSheetClicked;
import org.calladex.messenger2.utils.AppUtils;
import org.calladex.messenger2.utils.JSONUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class JoinBottomSheetFragment extends BottomSheetDialogFragment {
    private MaterialButton mJoinBtn;
    private TextView mJoinMessageTxt;

    private OnIntentSheetClicked onIntentSheetClicked;
    private TownLandingViewModel townLandingViewModel;
    /**
     * Button label and HTML message text, both fixed at construction and applied once in
     * onCreateView.
     */
    private String joinCta, joinMessage;
    private Community community;

    private SocketConnection socketConnection;
    public JoinBottomSheetFragment(@NonNull String joinMessage, @NonNull String joinCta, @NonNull Community community, @NonNull OnIntentSheetClicked onIntentSheetClicked) {
        this.joinCta = joinCta;
        this.joinMessage = joinMessage;
        this.community = community;
        this.onIntentSheetClicked = onIntentSheetClicked;
    }
    @Override
    public void onAttach(Context context) { // called once the fragment is associated with its activity
        super.onAttach(context);
        // The shared connection is set here, so it is in place before the button can be pressed;
        // joinCommunity relies on it.
        socketConnection = SocketConnection.getInstance();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Scoped to the host activity, so the membership and count updates made after joining
        // reach whatever else gets TownLandingViewModel from that activity.
        townLandingViewModel = new ViewModelProvider(getActivity()).get(TownLandingViewModel.class);
        View view = inflater.inflate(R.layout.fragment_join_bottom_sheet, container, false);

        init(view);

        // FROM_HTML_MODE_COMPACT needs API 24 (N); older devices fall back to the single-argument
        // fromHtml.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            mJoinMessageTxt.setText(Html.fromHtml(joinMessage,Html.FROM_HTML_MODE_COMPACT));
        else mJoinMessageTxt.setText(Html.fromHtml(joinMessage));

        mJoinBtn.setText(joinCta);
        mJoinBtn.setOnClickListener(buttonView -> {
            // Free communities are joined in place. Otherwise the community goes as a Serializable
            // under the key "community" to the subscription destination, and no join request is
            // sent from here.
            if(community.isFree()) joinCommunity();
            else {
                Bundle bundle = new Bundle();
                bundle.putSerializable("community", community);
                NavHostFragment.findNavController(this).navigate(R.id.action_navigation_town_to_navigation_subscription, bundle);
            }
        });

        return view;
    }

    private void init(View rootView) {
        mJoinBtn = rootView.findViewById(R.id.join_btn);
        mJoinMessageTxt = rootView.findViewById(R.id.join_message_txt);
    }

    // JOIN COMMUNITY
    private void joinCommunity() {
        if(community == null) {
            return;
        }
        // The button is disabled while the request is pending so it can't send a second join; both
        // callbacks enable it again.
        mJoinBtn.setText("Joining...");
        mJoinBtn.setEnabled(false);
        socketConnection.joinCommunity(community.getId(), new SocketResponseHandler(getActivity()) {
            @Override
            public void onFailed() {
                super.onFailed();
                // The label is restored from the community's getJoinCtaText, not from the joinCta
                // passed to the constructor.
                mJoinBtn.setText(community.getJoinCtaText());
                mJoinBtn.setEnabled(true);
                Log.e("calladex/fhchat", "Handle join community request failed "+getException().getMessage());
                AppUtils.showToast(JoinBottomSheetFragment.this.getContext(), getException().getMessage(), true);
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                JSONObject response = getResponse();
                // The label becomes "Joined" before the response is parsed; if parsing fails,
                // onFailed below resets it to the CTA text.
                mJoinBtn.setText("Joined");
                mJoinBtn.setEnabled(true);
                try {
                    // updating user community
                    UserCommunity userCommunity = JSONUtils.parseUserCommunity(response.getJSONObject("userCommunity"));
                    townLandingViewModel.setUserCommunity(userCommunity);
                    townLandingViewModel.incrementCommunityMembers();

                    // The response can arrive after the sheet has left its activity, so the user
                    // update is skipped when getActivity() returns null.
                    if(JoinBottomSheetFragment.this.getActivity() != null) {
                        User user = ((MyApplication) JoinBottomSheetFragment.this.getActivity().getApplication()).getUser_2();
                        // The stage is set and the user stored back only the first time, so later
                        // joins leave the stored user alone.
                        if(!user.isOnboardingStageComplete("communityJoined")) {
                            user.setOnboardingStageComplete("communityJoined");
                            ((MyApplication) JoinBottomSheetFragment.this.getActivity().getApplication()).setUser(user);
                        }
                    }
                    AppUtils.showToast(JoinBottomSheetFragment.this.getContext(), "You have joined the community.", false);
                    // Cancelling the dialog closes the sheet and gives the caller the same
                    // onIntentSheetCancel callback as a user cancel.
                    if(JoinBottomSheetFragment.this.getDialog() != null) JoinBottomSheetFragment.this.getDialog().cancel();
                } catch (JSONException e) {
                    // Passing the parse error through setException lets onFailed log and toast it
                    // the same way as a request failure.
                    setException(e);
                    onFailed();
                }
            }
        });
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        onIntentSheetClicked.onIntentSheetCancel();
    }

    @Override
    public int getTheme() {
        return R.style.CustomBottomSheetDialog;
    }
}
