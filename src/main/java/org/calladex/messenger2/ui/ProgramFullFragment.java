/*
 * Shows one program's details and drives its enrollment button. The program and the user's program
 * record come from fragment arguments or from a socket request. Both are pushed into an
 * activity-scoped ProgramFullViewModel, whose observers redraw the screen through updateUI. A CTA
 * click either opens the program's target URL, joins a free program over the socket, or creates an
 * order and opens Razorpay Checkout. A status banner is raised by showStatus, relabeled by
 * changeStatus and dropped by hideStatus, which gives the CTA back only on failure. Between
 * onAttach and onDetach the fragment is MainActivity's payment event listener.
 */
package org.calladex.messenger2.ui;

import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.razorpay.Checkout;

import org.calladex.messenger2.MainActivity;
import org.calladex.messenger2.MyApplication;
import org.calladex.messenger2.R;
import org.calladex.messenger2.config.Constants;
import org.calladex.messenger2.models.Program;
import org.calladex.messenger2.models.User;
import org.calladex.messenger2.models.UserProgram;
import org.calladex.messenger2.net.SocketConnection;
import org.calladex.messenger2.net.SocketResponseHandler;
import org.calladex.messenger2.utils.AnalyticsUtils;
import org.calladex.messenger2.utils.AppUtils;
import org.calladex.messenger2.utils.JSONUtils;
import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MainActivity reports checkout results through OnPaymentEventListener; only the failure callback
 * changes anything here.
 */
public class ProgramFullFragment extends Fragment implements MainActivity.OnPaymentEventListener {

    private MainActivity activity;
    private Context context;
    private MyApplication application;
    private ProgramFullViewModel programFullViewModel;
    private SocketConnection socketConnection;

    /**
     * program and userProgram mirror the latest values the view model delivered, and every click
     * handler and request reads them from here.
     */
    private Program program;
    private UserProgram userProgram;
    /**
     * programId is set only from a program passed in the arguments; it keys the analytics bundles
     * and the fetch in getProgramDetails.
     */
    private String programId;

    private Toolbar mToolbar;
    private ImageButton mBackBtn;
    public TextView mTitle, mSubtitle, mUserName, mMembersCount, mRating, mOriginalPrice, mDiscountPrice, mCtaEnrolled;
    public TextView mCommunityName;
    public ImageView mImage;
    private TextView mProgramDesc, mStatusText;
    private Button mCtaBtn;
    private ConstraintLayout mStatusContainer;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        activity = (MainActivity) getActivity();
        // Without a MainActivity the rest of setup is skipped, including back handling, checkout
        // preload and listener registration.
        if (activity == null)
            return;
        application = (MyApplication) activity.getApplication();
        socketConnection = SocketConnection.getInstance();
        // The callback is registered with this fragment as lifecycle owner, so it is active only
        // while the fragment is, and back pops the activity's nav stack.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                Log.e("acme/chat", "Back button was pressed");
                activity.navController.popBackStack();
            }
        };
        activity.getOnBackPressedDispatcher().addCallback(this, callback);
        // Preloading Checkout prepares Razorpay before the user taps a paid CTA.
        Checkout.preload(context);
        if(getActivity() != null)
            ((MainActivity)getActivity()).registerPaymentEventListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Unregistering here pairs with the registration in onAttach, so a detached fragment gets
        // no payment callbacks.
        if(getActivity() != null)
            ((MainActivity)getActivity()).unregisterPaymentEventListener();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if(getActivity() != null)
            ((MainActivity) getActivity()).lockDrawer();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps field values across configuration changes, and the
        // options-menu flag makes onCreateOptionsMenu run.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Scoping the view model to the activity means values set earlier in the same activity
        // stay in it until replaced; the setProgram and setUserProgram calls below replace them.
        programFullViewModel = new ViewModelProvider(requireActivity()).get(ProgramFullViewModel.class);
        View view = inflater.inflate(R.layout.program_full_fragment, container, false);
        // Arguments are read before setupToolbar, because the toolbar title comes from the passed
        // program.
        getArgument();
        setupToolbar(view);
        init(view);
        if(program != null)
            programId = program.getId();
        // These observers are bound to the view lifecycle, and each one stores its value and
        // redraws, so one fetch that sets both values runs updateUI twice.
        programFullViewModel.getProgram().observe(getViewLifecycleOwner(), program -> {
            this.program = program;
            updateUI();
        });
        programFullViewModel.getUserProgram().observe(getViewLifecycleOwner(), userProgram -> {
            this.userProgram = userProgram;
            updateUI();
        });
        mCtaBtn.setOnClickListener(view1 -> {
            // Disabling at once blocks a second tap while a request is in flight. The button is
            // enabled again by hideStatus("failed"), by the join callbacks, by startPayment or by
            // updateUI.
            mCtaBtn.setEnabled(false);
            // A non-empty target URL wins over every other branch, so such a program opens in the
            // web fragment whether it is free or paid.
            if(!TextUtils.isEmpty(program.getTargetUrl())) {
                Bundle bundle = new Bundle();
                bundle.putString("programId", programId);
                AnalyticsUtils.log("program_cta_click_open_target_url", bundle);
                Bundle args = new Bundle();
                args.putString("url", program.getTargetUrl());
                Navigation.findNavController(view1).navigate(R.id.action_navigation_full_program_to_webFragment, args);
            } else {
                // A record with a successful Razorpay payment makes the click do nothing, but
                // updateUI already hides the button in that state.
                if(userProgram != null && userProgram.isRzpPaymentSuccess()){
                } else {
                    if (program.isFree()) {
                        Bundle bundle = new Bundle();
                        bundle.putString("programId", programId);
                        AnalyticsUtils.log("program_cta_click_join_free_program", bundle);
                        showStatus("Joining");
                        joinFreeProgram();
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putString("programId", programId);
                        AnalyticsUtils.log("program_cta_click_payment_click", bundle);
                        showStatus("Creating your order");
                        try {
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // Paid path: createOrder asks the server for an order and continues into
                        // startPayment on success.
                        createOrder();
                    }
                }
            }
        });
        mBackBtn.setOnClickListener(view12 -> {
            Bundle params = new Bundle();
            params.putString("programId", programId);
            AnalyticsUtils.log("program_nav_back_click", params);
            Navigation.findNavController(view12).popBackStack();
        });
        // Pushing the argument values fires the observers above. A null program makes updateUI
        // return without drawing.
        programFullViewModel.setProgram(program);
        programFullViewModel.setUserProgram(userProgram);
        // The server is asked for details only when no program was passed.
        if(program == null)
            getProgramDetails();
        // The screen-view path is "programs/" plus the id, taken from programId or else from the
        // program.
        if(programId != null)
            AnalyticsUtils.logScreenView("programs/" + programId, "Program Details");
        else if(program != null) {
            AnalyticsUtils.logScreenView("programs/" + program.getId(), "Program Details");
        }
        return view;
    }

    /**
     * The request needs a non-empty programId. On success both the "program" and "userProgram"
     * objects are parsed and set on the view model, and its observers redraw the screen.
     */
    private void getProgramDetails() {
        if(programId == null || programId.length() == 0) {
            Log.e("acme/chat", "Program ID not sent in request");
            return;
        }
        socketConnection.getProgramById(programId, new SocketResponseHandler(activity) {
            @Override
            public void onFailed() {
                super.onFailed();
                Log.e("acme/chat", "Handle get program data request failed");
                AppUtils.showToast(ProgramFullFragment.this.context, getException().getMessage(), false);
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                JSONObject responseData = getResponse();
                try {
                    JSONObject programObj = JSONUtils.getJSONObject(responseData, "program");
                    Program program = JSONUtils.parseProgram(programObj);
                    JSONObject userProgramObj = JSONUtils.getJSONObject(responseData, "userProgram");
                    UserProgram userProgram = JSONUtils.parseUserProgram(userProgramObj);
                    programFullViewModel.setProgram(program);
                    programFullViewModel.setUserProgram(userProgram);
                } catch (JSONException e) {
                    // A parse error is stored and sent through onFailed, so the toast shows that
                    // exception's message.
                    setException(e);
                    onFailed();
                }
            }
        });
    }

    /**
     * This returns early while program is null, so a userProgram that arrives alone draws nothing
     * until a program is set.
     */
    private void updateUI() {
        if(program == null)
            return;
        mTitle.setText(program.getTitle());
        mSubtitle.setText(program.getSubTitle());
        User user = program.getUser();
        if(user != null) {
            String leaderName = user.getFirstName();
            if (!TextUtils.isEmpty(leaderName)) {
                mUserName.setVisibility(View.VISIBLE);
                SpannableString str = new SpannableString("by " + leaderName);
                // The span starts at index 3 to skip the three characters of "by ", so only the
                // leader's name takes the primary color.
                str.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.colorPrimary)), 3, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                mUserName.setText(str);
            } else {
                mUserName.setVisibility(View.GONE);
            }
        } else {
            mUserName.setVisibility(View.GONE);
        }
        // Tapping the name opens that user's profile, but only when the leader is not the
        // signed-in user from the application.
        mUserName.setOnClickListener(view -> {
            if(!user.getId().equals(application.getUser_2().getId())) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("user", user);
                Navigation.findNavController(view).navigate(R.id.action_navigation_full_program_to_profileFragment, bundle);
            }
        });
        if(program.getMembersCount() > 0) {
            mMembersCount.setVisibility(View.VISIBLE);
            mMembersCount.setText(String.valueOf(program.getMembersCount()) + " members");
        } else {
            mMembersCount.setVisibility(View.GONE);
        }
        if(program.getRating() > 0) {
            mRating.setVisibility(View.VISIBLE);
            mRating.setText(String.valueOf(program.getRating()));
        } else {
            mRating.setVisibility(View.GONE);
        }
        // Both prices at zero hide both labels. A non-zero discount below the original shows the
        // original struck through next to the discount, e.g. 999 and 499 give "999" struck and
        // "499". Any other case shows only the original, e.g. discount 0 with original 500, or
        // discount 600 with original 500, both give "500".
        if(program.getDiscountPrice() == 0 && program.getOriginalPrice() == 0) {
            mOriginalPrice.setVisibility(View.GONE);
            mDiscountPrice.setVisibility(View.GONE);
        } else if(program.getDiscountPrice() < program.getOriginalPrice() && program.getDiscountPrice() != 0) {
            mOriginalPrice.setVisibility(View.VISIBLE);
            mDiscountPrice.setVisibility(View.VISIBLE);
            // Math.round drops the fraction, so 499.5 is shown as 500.
            mOriginalPrice.setText("\u20B9 " + Math.round(program.getOriginalPrice()));
            mOriginalPrice.setPaintFlags(mOriginalPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            mDiscountPrice.setText("\u20B9 " + Math.round(program.getDiscountPrice()));
        } else {
            mOriginalPrice.setVisibility(View.VISIBLE);
            mDiscountPrice.setVisibility(View.GONE);
            mOriginalPrice.setText("\u20B9 " + Math.round(program.getOriginalPrice()));
        }
        mProgramDesc.setText(program.getDescription());
        String mediaObjectId = program.getMediaObjectId();
        String profileUrl;
        // A non-empty media object id is turned into a file URI. Otherwise the default program
        // image is loaded, and both are circle-cropped into mImage.
        if(mediaObjectId.length() > 0){
            profileUrl = AppUtils.getFileUri(mediaObjectId);
            Glide.with(context)
                    .load(profileUrl)
                    .apply(RequestOptions.circleCropTransform())
                    .into(mImage);
        } else {
            String defaultUrl = Constants.PROGRAM_DEFAULT_IMAGE;
            Glide.with(context)
                    .load(defaultUrl)
                    .apply(RequestOptions.circleCropTransform())
                    .into(mImage);
        }
        // Only a successful Razorpay payment counts as enrolled. A joined free program that lacks
        // that flag still shows the CTA, with the program's CTA text upper-cased or "ENROLL NOW".
        if(userProgram != null && userProgram.isRzpPaymentSuccess()){
            mCtaEnrolled.setVisibility(View.VISIBLE);
            mCtaBtn.setVisibility(View.GONE);
            mCtaBtn.setEnabled(false);
        } else {
            mCtaEnrolled.setVisibility(View.GONE);
            mCtaBtn.setVisibility(View.VISIBLE);
            if(program.getCtaText() != null && program.getCtaText().length() > 0)
                mCtaBtn.setText(program.getCtaText().toUpperCase());
            else
                mCtaBtn.setText("ENROLL NOW");
            mCtaBtn.setEnabled(true);
        }
    }

    /**
     * The server creates an order for this program and returns a userProgram whose Razorpay order
     * data gives the order id. Both failure paths post hideStatus("failed") to the UI thread,
     * which brings the CTA back.
     */
    private void createOrder() {
        socketConnection.createProgramOrder(program.getId(), new SocketResponseHandler(activity) {
            @Override
            public void onFailed() {
                super.onFailed();
                Log.e("acme/chat", "onFailed: Create program order failed");
                Bundle params = new Bundle();
                params.putString("programId", programId);
                // The failure's exception message goes into both the analytics event and the
                // toast.
                params.putString("error", getException().getMessage());
                AnalyticsUtils.log("program_start_payment_flow_failed", params);
                AppUtils.showToast(ProgramFullFragment.this.context, getException().getMessage(), false);
                if(ProgramFullFragment.this.getActivity()!=null)
                    ProgramFullFragment.this.getActivity().runOnUiThread(() -> hideStatus("failed"));
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                try {
                    JSONObject responseData = getResponse();
                    JSONObject userProgramObj = responseData.getJSONObject("userProgram");
                    UserProgram up = JSONUtils.parseUserProgram(userProgramObj);
                    Bundle params = new Bundle();
                    params.putString("programId", programId);
                    AnalyticsUtils.log("program_start_payment_flow_success", params);
                    Log.d("acme/chat", "onSuccess: rzp id " + up.getRzpOrderData("id"));
                    // The banner is relabeled before checkout begins, and startPayment then runs
                    // inside this same callback.
                    changeStatus("Starting Payment");
                    startPayment(up.getRzpOrderData("id"), up);
                } catch (Exception e) {
                    e.printStackTrace();
                    if(ProgramFullFragment.this.getActivity()!=null)
                        ProgramFullFragment.this.getActivity().runOnUiThread(() -> hideStatus("failed"));
                }
            }
        });
    }

    /**
     * On success the returned userProgram goes to the view model, which redraws, and a success
     * dialog is shown on the UI thread.
     */
    private void joinFreeProgram() {
        socketConnection.joinFreeProgram(program.getId(), new SocketResponseHandler(activity) {
            @Override
            public void onFailed() {
                super.onFailed();
                Log.e("acme/chat", "onFailed: Join free program failed");
                AppUtils.showToast(ProgramFullFragment.this.context, getException().getMessage(), false);
                mCtaBtn.setEnabled(true);
                if(ProgramFullFragment.this.getActivity()!=null)
                    ProgramFullFragment.this.getActivity().runOnUiThread(() -> hideStatus("failed"));
            }

            @Override
            public void onSuccess() {
                super.onSuccess();

                try {
                    JSONObject responseData = getResponse();
                    JSONObject userProgramObj = responseData.getJSONObject("userProgram");
                    UserProgram up = JSONUtils.parseUserProgram(userProgramObj);
                    programFullViewModel.setUserProgram(up);
                    ProgramFullFragment.this.activity.runOnUiThread(() -> {
                        // The dialog cannot be cancelled, so it closes only through its OK button.
                        AlertDialog customAlertDialog = new MaterialAlertDialogBuilder(ProgramFullFragment.this.context, R.style.MyThemeOverlay_MaterialComponents_MaterialAlertDialog)
                                .setView(R.layout.success_dialog_layout)
                                .setCancelable(false)
                                .show();
                        TextView title = customAlertDialog.findViewById(R.id.dialog_heading);
                        TextView data = customAlertDialog.findViewById(R.id.dialog_data);
                        Button okBtn = customAlertDialog.findViewById(R.id.dialog_ok_btn);
                        title.setText("Success");
                        data.setText(ProgramFullFragment.this.getResources().getString(R.string.program_success_description));
                        okBtn.setOnClickListener(view -> customAlertDialog.dismiss());
                    });
                } catch (JSONException e) {
                    // A parse error skips the view-model update and the dialog, but the banner is
                    // still dismissed below.
                    e.printStackTrace();
                }
                if(ProgramFullFragment.this.getActivity() != null)
                    ProgramFullFragment.this.getActivity().runOnUiThread(() -> hideStatus("success"));
                mCtaBtn.setEnabled(true);
            }
        });
    }

    /**
     * The payment preferences are written first: the mode becomes "program_order" and the
     * community, pricing plan, subscription and order keys are set to null.
     */
    private void startPayment(String rzpOrderId, UserProgram up) {
        AppUtils.saveToCustomStringPreferences(context, "payment_prefs", "mode", "program_order");
        AppUtils.saveToCustomStringPreferences(context, "payment_prefs", "communityId", null);
        AppUtils.saveToCustomStringPreferences(context, "payment_prefs", "pricingPlanId",null);
        AppUtils.saveToCustomStringPreferences(context, "payment_prefs", "rzpSubscriptionId",null);
        AppUtils.saveToCustomStringPreferences(context, "payment_prefs", "rzpOrderId", null);

        // Checkout gets the title, optional image, order id, theme color, currency and order
        // amount, and the signed-in user's email is prefilled. Any exception is logged and hides
        // the banner with "failed".
        try {
            final Checkout co = new Checkout();
            co.setKeyID("YOUR_RAZORPAY_KEY_ID");
            co.setImage(R.drawable.ic_launcher_dr);
            co.setFullScreenDisable(true);
            JSONObject options = new JSONObject();
            options.put("name", "Acme");
            options.put("description", program.getTitle());
            if(program.getMediaObjectId().length() > 0)
                options.put("image", AppUtils.getFileUri(program.getMediaObjectId()));
            options.put("order_id", rzpOrderId);
            options.put("theme.color", getResources().getColor(R.color.colorPrimary));
            // The program's currency is used when present; otherwise it falls back to "INR".
            if(program.getCurrency() != null && program.getCurrency().length() > 0)
                options.put("currency", program.getCurrency());
            else
                options.put("currency", "INR");
            // The amount comes from the server's order data, not from the prices shown on screen.
            options.put("amount", up.getRzpOrderData("amount"));
            options.put("prefill.email", application.getUser_2().getEmail());
            Thread.sleep(300);
            // The banner is dropped with "success" just before checkout opens. A later failure
            // report arrives through onPaymentFailed.
            hideStatus("success");
            co.open(activity, options);
        } catch (Exception e) {
            Log.e("acme/chat", "Error in starting RazorPay Checkout", e);
            hideStatus("failed");
        }
        // This runs whether checkout opened or failed.
        mCtaBtn.setEnabled(true);
    }

    private void getArgument() {
        if(getArguments() != null) {
            // Both values are Serializable extras. Without arguments the fields keep whatever they
            // held before.
            program = (Program) getArguments().getSerializable("program");
            userProgram = (UserProgram) getArguments().getSerializable("userProgram");
        }
    }

    private void setupToolbar(View view) {
        mToolbar = view.findViewById(R.id.program_full_toolbar);
        TextView mToolbarTitle = view.findViewById(R.id.ttitle_with_back);
        mToolbarTitle.setMaxLines(1);
        mBackBtn = view.findViewById(R.id.toolbar_back_btn);
        // The title is filled only from an argument program, since fetched data reaches updateUI
        // and not the toolbar.
        if(program != null)
            mToolbarTitle.setText(program.getTitle());
        if(getActivity() != null)
            ((MainActivity)getActivity()).setSupportActionBar(mToolbar);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        // Clearing first removes items added by the activity or other fragments, so only
        // program_menu is shown.
        menu.clear();
        inflater.inflate(R.menu.program_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // No item is handled here, so every selection goes to the default handling.
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    private void init(View view) {
        mTitle = view.findViewById(R.id.program_full_title);
        mSubtitle = view.findViewById(R.id.program_full_subtitle);
        mUserName = view.findViewById(R.id.program_full_username);
        mMembersCount = view.findViewById(R.id.program_full_member_count);
        mRating = view.findViewById(R.id.program_full_rating);
        mProgramDesc = view.findViewById(R.id.program_full_description);
        mCtaBtn = view.findViewById(R.id.program_full_cta_btn);
        // The CTA starts enabled for each new view, whatever the state before.
        mCtaBtn.setEnabled(true);
        mImage = view.findViewById(R.id.program_full_user_image);
        mCommunityName = view.findViewById(R.id.program_full_community_name);
        mOriginalPrice = view.findViewById(R.id.program_full_original_price);
        mDiscountPrice = view.findViewById(R.id.program_full_discount_price);
        mCtaEnrolled = view.findViewById(R.id.program_full_cta_enrolled);

        // Status handling layout
        mStatusContainer = view.findViewById(R.id.program_full_status_container);
        mStatusText = view.findViewById(R.id.program_full_status_text);
    }

    // UI method; call it on the main thread.
    private void showStatus(String startStatus) {
        // The CTA is hidden and the status container pops up with the given text. The calling
        // thread is then blocked for 300 ms.
        Log.d("acme/chat", "showStatus: called " + DateTime.now());
        mCtaBtn.setVisibility(View.GONE);
        mStatusText.setText(startStatus);

        Animation popUp = AnimationUtils.loadAnimation(getContext(), R.anim.pop_up);
        mStatusContainer.setVisibility(View.VISIBLE);
        mStatusContainer.startAnimation(popUp);
        // The listener is attached right after startAnimation. Its end callback only confirms that
        // the container is visible.
        popUp.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mStatusContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * pop_down plays on the container, and the end callback hides it. Only the action "failed"
     * brings the CTA back, visible and enabled; "success" leaves the button as it is.
     */
    public void hideStatus(String action) {
        Log.d("acme/chat", "hideStatus: called " + DateTime.now());
        Animation popDown = AnimationUtils.loadAnimation(getContext(), R.anim.pop_down);
        mStatusContainer.startAnimation(popDown);

        popDown.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mStatusContainer.setVisibility(View.GONE);
                Log.d("acme/chat", "onAnimationEnd: end");
                if(action.equals("failed")) {
                    Log.d("acme/chat", "onAnimationEnd: end with failed");
                    mCtaBtn.setVisibility(View.VISIBLE);
                    mCtaBtn.setEnabled(true);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * The animation starts on the status text. The new text is set at the start but kept
     * invisible, and it shows once the pop_up ends. The caller is then blocked for 500 ms.
     */
    public void changeStatus(final String newText) {
        Log.d("acme/chat", "changeStatus: called " + DateTime.now());
        Animation popUp = AnimationUtils.loadAnimation(getContext(), R.anim.pop_up);
        mStatusText.startAnimation(popUp);
        popUp.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mStatusText.setText(newText);
                mStatusText.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mStatusText.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPaymentFailed(String communityId) {
        Log.d("acme/chat", "onPaymentFailed: called failed payment");
        hideStatus("failed");
    }

    @Override
    public void onPaymentSuccess(String communityId) {

    }
}
