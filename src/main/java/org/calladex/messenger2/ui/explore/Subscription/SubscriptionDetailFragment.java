/*
 * Shows one pricing plan of a community under a collapsing header and runs its checkout with
 * Razorpay. onCreateView reads the community and plan from the arguments, binds and fills the
 * views in init, then wires the header animation and the call-to-action button. A button press
 * goes to createOrder, which shows a blocking loading dialog and asks the socket server for a
 * payment record. On success it hands off to startRazorPay, which saves the payment context in
 * preferences and opens Checkout. The result comes back through onPaymentSuccess or
 * onPaymentFailed, which MainActivity calls because onAttach registered this fragment; both close
 * the dialog that createOrder stored in alertDialog.
 */
package org.calladex.messenger2.ui.explore.Subscription;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.razorpay.Checkout;

import org.calladex.messenger2.MainActivity;
import org.calladex.messenger2.MyApplication;
import org.calladex.messenger2.R;
import org.calladex.messenger2.models.Community;
import org.calladex.messenger2.models.PricingPlan;
import org.calladex.messenger2.models.UserCommunityPayment;
import org.calladex.messenger2.net.SocketConnection;
import org.calladex.messenger2.net.SocketResponseHandler;
import org.calladex.messenger2.utils.AppUtils;
import org.calladex.messenger2.utils.JSONUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be hosted by MainActivity: several methods cast getActivity() to it, and that activity
 * reports payment results through the implemented listener.
 */
public class SubscriptionDetailFragment extends Fragment implements MainActivity.OnPaymentEventListener {
    /**
     * Large cover image and community name in the expanded header; the offset listener fades the
     * cover and slides the name away as the header collapses.
     */
    private ImageView mCommunityCoverImage;
    private TextView mCommunityName;
    /**
     * Container of the large profile image; its alpha follows the header collapse slightly faster
     * than the cover's.
     */
    private CardView mProfileImageCard;
    private AppBarLayout mAppBarLayout;
    private SocketConnection socketConnection;
    /**
     * Loading dialog created by createOrder; the order callbacks, startRazorPay and the payment
     * callbacks all cancel or hide this same instance.
     */
    private AlertDialog alertDialog;
    private CollapsingToolbarLayout collapsingToolbarLayout;
    private Button mCtaBtn;
    private Toolbar mToolbar;
    /**
     * Both are read from the fragment arguments in onCreateView and must be set before init, which
     * reads them.
     */
    private Community community;
    private PricingPlan pricingPlan;
    /**
     * Small profile image and name in the toolbar, shown only while the header is collapsed.
     */
    private ImageView communityImage;
    private TextView communityName;

    /**
     * Registers this fragment with MainActivity as the payment event listener, so the Checkout
     * result reaches onPaymentSuccess or onPaymentFailed; onDetach removes the registration.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Shared socket instance that createOrder uses for the order request.
        socketConnection = SocketConnection.getInstance();
        ((MainActivity) getActivity()).registerPaymentEventListener(this);
    }

    /**
     * Drops the registration made in onAttach so payment results are no longer sent to this
     * fragment once it is detached.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        ((MainActivity) getActivity()).unregisterPaymentEventListener();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_subscription_detail, container, false);
        // Back pops MainActivity's navigation stack while this screen's view lives.
        getActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Handle the back button event
                Log.e("demoapp/demochat", "Back button was pressed");
                // getActivity() is null once the fragment is detached, so the pop is skipped then.
                if (((MainActivity) getActivity()) != null) {
                    ((MainActivity) getActivity()).navController.popBackStack();
                }
            }
        });

        // SubscriptionFragment.onPlanClicked puts both values as Serializable; init dereferences
        // both, so the arguments must carry them.
        community = (Community) getArguments().getSerializable("community");
        pricingPlan = (PricingPlan) getArguments().getSerializable("pricingPlan");

        // init must run before the listeners below, because they use the views it binds; it also
        // makes the toolbar the action bar with the up arrow whose icon the listener tints.
        init(root);

        mAppBarLayout.addOnOffsetChangedListener((AppBarLayout.OnOffsetChangedListener) (appBarLayout, verticalOffset) -> {

            // The ratio runs from 0 toward -1 as the bar moves up; for example a Y of -200 with a
            // scroll range of 400 gives -0.5, so cover alpha is 0.5 and card alpha 0.45.
            float offset = appBarLayout.getY() / mAppBarLayout.getTotalScrollRange();

            mCommunityCoverImage.setAlpha(1 + offset);
            // The 1.1 factor makes the card reach zero alpha at an offset of about -0.91, before
            // the cover does at -1.
            mProfileImageCard.setAlpha(1 + offset * 1.1f);

            // Counts as collapsed once the visible header height falls below 1.2 times its minimum
            // height; for example height 600, minimum 100 and offset -490 leave 110, which is
            // below 120.
            if (collapsingToolbarLayout.getHeight() + verticalOffset < ViewCompat.getMinimumHeight(collapsingToolbarLayout)*1.2) {
                mToolbar.getNavigationIcon().setColorFilter(getResources().getColor(R.color.black), PorterDuff.Mode.SRC_ATOP);

                // Slides the large name up 50 pixels and removes it only after the 300 ms
                // animation ends.
                mCommunityName.animate().translationY(-50).alpha(1.0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        mCommunityName.setVisibility(View.GONE);
                    }
                });

                // In the collapsed state the small image and name show in the toolbar in place of
                // the large name.
                communityImage.setVisibility(View.VISIBLE);
                communityName.setVisibility(View.VISIBLE);
            } else {
                // Expanded state: the up arrow turns white, the large name returns to its resting
                // position and becomes visible when the animation ends, and the toolbar image and
                // name are hidden.
                mToolbar.getNavigationIcon().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);

                mCommunityName.animate().translationY(0).alpha(1.0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        mCommunityName.setVisibility(View.VISIBLE);
                    }
                });


                communityImage.setVisibility(View.GONE);
                communityName.setVisibility(View.GONE);
            }

        });

        // Each press starts a new order request and opens a new loading dialog.
        mCtaBtn.setOnClickListener((v) -> {
            createOrder();
        });

        return root;
    }

    /**
     * Opens a non-cancelable loading dialog and requests an order for this plan. The dialog stays
     * up until a failure here or in startRazorPay, or a payment callback, closes it.
     */
    private void createOrder() {
        alertDialog = new MaterialAlertDialogBuilder(getContext(), R.style.MyThemeOverlay_MaterialComponents_MaterialAlertDialog)
                .setView(R.layout.loading_dialog_layout)
                .setCancelable(false)
                .show();

        // The request is keyed by the plan's own community id and plan id, not by the community
        // argument.
        socketConnection.createCommunityOrder(pricingPlan.getCommunityId(), pricingPlan.getId(), new SocketResponseHandler(getActivity()) {
            @Override
            public void onFailed() {
                super.onFailed();
                // Dialog changes are posted to the UI thread and skipped when the fragment is no
                // longer attached.
                Log.e("demoapp/demochat", "onFailed: "+getException().getMessage());
                if (getActivity() != null)
                    getActivity().runOnUiThread(() -> {
                        alertDialog.cancel();
                    });

            }

            @Override
            public void onSuccess() {
                super.onSuccess();

                try {
                    // The reply must hold a userCommunityPayment object; a missing or malformed
                    // one lands in the catch, which only closes the dialog.
                    UserCommunityPayment userCommunityPayment = JSONUtils.parseUserCommunityPayment(getResponse().getJSONObject("userCommunityPayment"));
                    startRazorPay(pricingPlan, userCommunityPayment);
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (getActivity() != null)
                        getActivity().runOnUiThread(() -> {
                            alertDialog.cancel();
                        });
                }
            }
        });
    }

    /**
     * Saves the payment context under payment_prefs, then builds the Checkout options from the
     * plan, the community and the server payment record, and opens Checkout on the activity.
     * Subscription plans pass a subscription id with recurring set; other plans pass an order id.
     */
    private void startRazorPay(PricingPlan pricingPlan, UserCommunityPayment userCommunityPayment) {
        if (pricingPlan.isSubscription()) {
            // The saved mode and ids describe the payment now in progress; rzpOrderId is written
            // as null in this branch so that only the subscription id is recorded for this flow.
            AppUtils.saveToCustomStringPreferences(getContext(), "payment_prefs", "mode", "subscription_plan");
            AppUtils.saveToCustomStringPreferences(getContext(), "payment_prefs", "communityId", community.getId());
            AppUtils.saveToCustomStringPreferences(getContext(), "payment_prefs", "pricingPlanId", pricingPlan.getId());
            AppUtils.saveToCustomStringPreferences(getContext(), "payment_prefs", "rzpSubscriptionId", userCommunityPayment.getRzpSubscriptionData("id"));
            AppUtils.saveToCustomStringPreferences(getContext(), "payment_prefs", "rzpOrderId", null);


            try {
                Checkout checkout = new Checkout();
                /**
                 * Set the key and logo
                 */
                checkout.setKeyID("YOUR_RAZORPAY_KEY_ID");
                // Sets the logo shown in Checkout and turns full-screen mode off.
                checkout.setImage(R.drawable.ic_launcher_dr);
                checkout.setFullScreenDisable(true);

                /**
                 * Pass your payment options to the Razorpay Checkout as a JSONObject
                 */

                JSONObject options = new JSONObject();
                options.put("name", "DemoApp");
                options.put("description", pricingPlan.getTitle());
                // The image option is added only when the profile URI is non-empty.
                if (community.getProfilePicUri().length() > 0) {
                    options.put("image", community.getProfilePicUri());
                }

                // The subscription flow identifies the payment by the server record's subscription
                // id, the same value saved in preferences above.
                options.put("subscription_id", userCommunityPayment.getRzpSubscriptionData("id"));

                options.put("theme.color", getResources().getColor(R.color.colorPrimary));

                // The plan's currency is used when present; a null or empty value falls back to
                // INR.
                if (pricingPlan.getCurrency() != null && pricingPlan.getCurrency().length() > 0) {
                    options.put("currency", pricingPlan.getCurrency());
                } else {
                    options.put("currency", "INR");
                }

                // Marks the payment as recurring; the amount comes from the record's order data,
                // not from the plan.
                options.put("recurring", true);
                options.put("amount", userCommunityPayment.getRzpOrderData("amount"));

                /**
                 * Set prefill parameters
                 */

                options.put("prefill.email", ((MyApplication) getActivity().getApplication()).getUser_2().getEmail());

                /**
                 * Open the RazorPay Checkout
                 */
                checkout.open(getActivity(), options);
                // After Checkout opens, the dialog is hidden rather than cancelled, so the same
                // instance remains for the payment callbacks to cancel.
                if (getActivity() != null)
                    getActivity().runOnUiThread(() -> {
                        alertDialog.hide();
                    });
            } catch (Exception e) {
                // Any exception while building the options or opening Checkout, including a
                // JSONException from put, is logged, shown to the user as a toast and closes the
                // dialog.
                Log.e("demoapp/demochat", "Error in starting RazorPay Checkout", e);
                AppUtils.showToast(getContext(), "Error creating your payment", false);
                if (getActivity() != null)
                    getActivity().runOnUiThread(() -> {
                        alertDialog.cancel();
                    });
            }

        } else {
            // One-time plans save the order id and write null for the subscription id, the reverse
            // of the subscription branch.
            AppUtils.saveToCustomStringPreferences(getContext(), "payment_prefs", "mode", "subscription_one_time");
            AppUtils.saveToCustomStringPreferences(getContext(), "payment_prefs", "communityId", community.getId());
            AppUtils.saveToCustomStringPreferences(getContext(), "payment_prefs", "pricingPlanId", pricingPlan.getId());
            AppUtils.saveToCustomStringPreferences(getContext(), "payment_prefs", "rzpSubscriptionId", null);
            AppUtils.saveToCustomStringPreferences(getContext(), "payment_prefs", "rzpOrderId", userCommunityPayment.getRzpOrderData("id"));

            try {
                Checkout checkout = new Checkout();
                /**
                 * Set the key and logo
                 */
                checkout.setKeyID("YOUR_RAZORPAY_KEY_ID");
                checkout.setImage(R.drawable.ic_launcher_dr);
                checkout.setFullScreenDisable(true);

                /**
                 * Pass your payment options to the Razorpay Checkout as a JSONObject
                 */

                JSONObject options = new JSONObject();
                options.put("name", "DemoApp");
                options.put("description", pricingPlan.getTitle());
                if (community.getProfilePicUri().length() > 0) {
                    options.put("image", community.getProfilePicUri());
                }

                // The one-time flow identifies the payment by the server order id saved above.
                options.put("order_id", userCommunityPayment.getRzpOrderData("id"));

                options.put("theme.color", getResources().getColor(R.color.colorPrimary));

                if (pricingPlan.getCurrency() != null && pricingPlan.getCurrency().length() > 0) {
                    options.put("currency", pricingPlan.getCurrency());
                } else {
                    options.put("currency", "INR");
                }

                options.put("amount", userCommunityPayment.getRzpOrderData("amount"));

                /**
                 * Set prefill parameters
                 */

                options.put("prefill.email", ((MyApplication) getActivity().getApplication()).getUser_2().getEmail());

                /**
                 * Open the RazorPay Checkout
                 */
                checkout.open(getActivity(), options);

            } catch (Exception e) {
                // In this branch failures are logged and close the dialog, with no toast.
                Log.e("demoapp/demochat", "Error in starting RazorPay Checkout", e);
                if (getActivity() != null)
                    getActivity().runOnUiThread(() -> {
                        alertDialog.cancel();
                    });
            }
        }
    }

    /**
     * Binds the header, plan text and button views and fills them from community and pricingPlan,
     * which must already be set.
     */
    private void init(View root) {
        mAppBarLayout = root.findViewById(R.id.subscription_app_bar);
        collapsingToolbarLayout = root.findViewById(R.id.collapsing_toolbar);
        mCommunityName = root.findViewById(R.id.subscription_detail_community_name);
        TextView mTitle = root.findViewById(R.id.subscription_detail_title);
        TextView mSubtitle = root.findViewById(R.id.subscription_detail_subtitle);
        mCommunityCoverImage = root.findViewById(R.id.subscription_detail_cover_image);
        ImageView mProfileImage = root.findViewById(R.id.subscription_profile_image);
        mProfileImageCard = root.findViewById(R.id.subscription_profile_container);
        TextView mDescription = root.findViewById(R.id.subscription_detail_description_txt);

        communityImage = root.findViewById(R.id.subscription_detail_profile_image);
        // The profile picture is loaded twice, circle-cropped, into the small toolbar image and
        // the large header image; the cover picture below loads without cropping.
        Glide.with(getContext())
                .load(community.getProfilePicUri())
                .apply(RequestOptions.circleCropTransform())
                .into(communityImage);
        communityName = root.findViewById(R.id.subscription_detail_title_txt);
        communityName.setText(community.getName());
        // The name goes into both the toolbar label and the large header label, because the offset
        // listener switches between them.
        mCommunityName.setText(community.getName());

        Glide.with(getContext())
                .load(community.getProfilePicUri())
                .apply(RequestOptions.circleCropTransform())
                .into(mProfileImage);
        Glide.with(getContext())
                .load(community.getCoverPicUri())
                .into(mCommunityCoverImage);

        mCtaBtn = root.findViewById(R.id.subscription_detail_cta_btn);

        mToolbar = root.findViewById(R.id.subscription_detail_toolbar);
        // An empty title keeps the toolbar from showing its own text, leaving the name labels to
        // the offset listener.
        mToolbar.setTitle("");
        ((MainActivity) getActivity()).setSupportActionBar(mToolbar);
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        mTitle.setText(pricingPlan.getTitle());
        mSubtitle.setText(pricingPlan.getSubTitle());
        mDescription.setText(pricingPlan.getDescription());

        // The button label comes from the plan.
        mCtaBtn.setText(pricingPlan.getCtaText());

    }

    /**
     * Opens the community landing screen for the given id with isChat set and an explicit null
     * community, using the NavController of the parent fragment that hosts this one.
     */
    @SuppressLint("RestrictedApi")
    public void sendToCommunityLanding(String communityId) {
        Bundle bundle = new Bundle();
        bundle.putString("communityId", communityId);
        bundle.putBoolean("isChat", true);
        bundle.putString("community", null);
        NavHostFragment.findNavController(getParentFragment()).navigate(R.id.action_navigation_subscription_detail_to_navigation_town_landing, bundle);
    }

    /**
     * MainActivity calls this after a completed Checkout. It navigates to the community landing
     * screen, shows a success toast and closes the loading dialog created by createOrder.
     */
    @Override
    public void onPaymentSuccess(String communityId) {
        Log.d("demoapp/demochat", "onPaymentSuccess: "+communityId);
        sendToCommunityLanding(communityId);
        AppUtils.showToast(getContext(), "Your payment has been successfully received", true);

        if (getActivity() != null)
            getActivity().runOnUiThread(() -> {
                alertDialog.cancel();
            });

    }

    /**
     * MainActivity calls this after a failed Checkout. It shows a toast and closes the loading
     * dialog, leaving the user on this screen.
     */
    @Override
    public void onPaymentFailed(String communityId) {
        Log.d("demoapp/demochat", "onPaymentFailed: "+communityId);
        AppUtils.showToast(getContext(), "Your payment has been failed", true);

        if (getActivity() != null)
            getActivity().runOnUiThread(() -> {
                alertDialog.cancel();
            });

    }
}
