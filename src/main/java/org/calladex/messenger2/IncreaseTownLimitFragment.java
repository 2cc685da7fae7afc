/*
 * Shows the screen for raising the limit. On view creation it asks the socket connection for
 * referral data, then fills in the invite text, the upgrade text and the upgrade button label from
 * the reply. Invite and copy stay disabled until that reply is parsed. Invite shares the text
 * through a chooser, copy puts it on the clipboard, and upgrade navigates to a web fragment with a
 * fixed url argument. While the view exists, back presses pop the host's navigation stack, and the
 * drawer is locked once the activity is created.
 */
package org.calladex.messenger2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import org.calladex.messenger2.net.SocketConnection;
import org.calladex.messenger2.net.SocketResponseHandler;
import org.calladex.messenger2.utils.AppUtils;
import org.calladex.messenger2.utils.JSONUtils;
import org.json.JSONException;

public class IncreaseTownLimitFragment extends Fragment {

    private TextView mInviteText, mInviteBtn, mUpgradeText, mUpgradeBtn, mCopyToClipboard;

    /**
     * Process-wide singleton fetched in onAttach, so it is already set when onCreateView calls
     * getPermalink.
     */
    private SocketConnection socketConnection;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        socketConnection = SocketConnection.getInstance();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The cast requires the host activity to be a MainActivity.
        if (getActivity() != null) {
            ((MainActivity) getActivity()).lockDrawer();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_increase_town_limit, container, false);

        mInviteText = (TextView) view.findViewById(R.id.increase_limit_sharing_content);
        mUpgradeBtn = (TextView) view.findViewById(R.id.increase_limit_upgrade_txt);
        mUpgradeText = (TextView) view.findViewById(R.id.upgrade_text);
        mInviteBtn = (TextView) view.findViewById(R.id.increase_limit_invite_cta);
        // Both actions need the referral text, so they start disabled and only getPermalink's
        // success path turns them on.
        mInviteBtn.setEnabled(false);
        mCopyToClipboard = (TextView) view.findViewById(R.id.increase_limit_copy_to_clipboard);
        mCopyToClipboard.setEnabled(false);

        // Because the callback is registered against the view lifecycle owner, it is removed when
        // the view is destroyed, and a re-created view does not stack duplicate callbacks.
        getActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).navController.popBackStack();
                }
            }
        });

        mInviteBtn.setOnClickListener(v -> {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, mInviteText.getText().toString());
            // The chooser makes the user pick an app that accepts plain text rather than going
            // straight to a default handler.
            Intent shareIntent = Intent.createChooser(sendIntent, "Invite Friends");
            startActivity(shareIntent);
        });

        mCopyToClipboard.setOnClickListener(v -> {
            AppUtils.saveToClipboard(getContext(), "Invite", mInviteText.getText().toString());
            AppUtils.showToast(getContext(), "Copied to clipboard", false);
        });

        mUpgradeBtn.setOnClickListener(v -> {
            Bundle bundle = new Bundle();
            bundle.putString("url", "https://app.example/rzp-upgrade.html");
            Navigation.findNavController(v)
                    .navigate(R.id.action_navigation_increase_limit_to_webFragment, bundle);
        });

        getPermalink();

        return view;
    }

    /**
     * Asks for the referral data, and the handler's onSuccess reads the reply through getResponse.
     */
    private void getPermalink() {
        socketConnection.getReferralLink(new SocketResponseHandler(getActivity()) {
            @Override
            public void onFailed() {
                // This only defers to the base handler, so on failure invite and copy stay
                // disabled and the layout's texts remain.
                super.onFailed();
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                // The screen may have been left before the reply arrived.
                if (getActivity() == null) return;

                try {
                    // getJSONObject throws JSONException when permalink is missing or not an
                    // object, which skips every text update below and leaves copy disabled.
                    JSONUtils.parsePermalink(getResponse().getJSONObject("permalink"));
                    // Absent fields fall back: the sharer text to an empty string, the upgrade
                    // text to the string resource, and the button label to Choose plan.
                    // getResources needs an attached fragment, which the null check above ensures.
                    String sharerTxt = JSONUtils.getStringFromJSON(getResponse(), "sharerText", "");
                    String upgradeTxt = JSONUtils.getStringFromJSON(getResponse(), "upgradeText",
                            IncreaseTownLimitFragment.this.getResources().getString(R.string.upgrade_text_increase_limit));
                    String upgradeCTA = JSONUtils.getStringFromJSON(getResponse(), "upgradeCtaText", "Choose plan");

                    mInviteText.setText(sharerTxt);
                    mUpgradeBtn.setText(upgradeCTA);
                    mUpgradeText.setText(upgradeTxt);
                    mInviteBtn.setEnabled(true);
                    mCopyToClipboard.setEnabled(true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // This runs after the try even when parsing threw, so invite becomes tappable
                // while copy does not, and invite then shares whatever text the view already held.
                mInviteBtn.setEnabled(true);
            }
        });
    }
}
