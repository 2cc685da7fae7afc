/*
 * Shows the full detail screen for one program and handles enrolling in it, either by a free join
 * or by a paid order. The Program and UserProgram passed as arguments are written into an
 * activity-scoped view model. Its two observers copy each new value into the fields and redraw, so
 * both the arguments and the later server refresh reach the screen the same way. The
 * call-to-action button opens the program's target URL, joins a free program, or creates an order
 * and opens Razorpay Checkout. The activity reports the payment result back through the
 * OnPaymentEventListener callbacks, which this fragment registers in onAttach and removes in
 * onDetach. The loading dialog held in alertDialog is opened by createOrder and closed by the
 * failure paths or by those payment callbacks.
 */
package org.calladex.messenger2.ui;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.utils.widget.ImageFilterView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.fragment.NavHostFragment;

import com.bumptech.glide.Glide;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.imageview.ShapeableImageView;
import com.razorpay.Checkout;

import io.noties.markwon.AbstractMarkwonPlugin;
import io.noties.markwon.Markwon;
import io.noties.markwon.core.MarkwonTheme;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.calladex.messenger2.MainActivity;
import org.calladex.messenger2.MyApplication;
import org.calladex.messenger2.R;
import org.calladex.messenger2.models.DescriptionData;
import org.calladex.messenger2.models.Program;
import org.calladex.messenger2.models.UserProgram;
import org.calladex.messenger2.net.SocketConnection;
import org.calladex.messenger2.net.SocketResponseHandler;
import org.calladex.messenger2.utils.AnalyticsUtils;
import org.calladex.messenger2.utils.AppUtils;
import org.calladex.messenger2.utils.JSONUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the activity's payment listener, so payment results for an order started here are
 * delivered to onPaymentSuccess and onPaymentFailed.
 */
public class ProgramFullNewFragment extends Fragment implements MainActivity.OnPaymentEventListener{

    private static final String TAG = "exampleapp/chat";

    /**
     * Obtained from the activity's ViewModelProvider, so its values outlive this fragment's view
     * and are shared with any other fragment of the same activity that asks for this class.
     */
    private NewProgramFullViewModel programFullViewModel;
    /**
     * The program shown. It comes from the arguments and is then replaced by every value the view
     * model emits, including values from the server refresh.
     */
    private Program program;
    private UserProgram userProgram;

    private TextView mTitle, mOriginalPrice, mDiscountPrice, mMemberCount, mSubtext, mHighlights;
    private RatingBar mRating;
    private MaterialButton mCtaBtn;
    private Toolbar mToolbar;
    private ConstraintLayout rootLayout;
    private ImageButton mBackBtn;
    private String programId;
    private ImageFilterView profileImage;
    private ShapeableImageView coverImage;
    private SocketConnection socketConnection;
    /**
     * Non-cancelable loading dialog opened by createOrder. It stays open through checkout until a
     * failure path or a payment callback cancels it, and it is null until createOrder has run.
     */
    private AlertDialog alertDialog;
    private ExpandableListView expandableListView;
    private ExpandableListAdapter expandableListAdapter;
    /**
     * Section headings in server order, and each heading mapped to its text. Both are refilled on
     * every redraw. A repeated heading appears twice in the list, but the map keeps only the last
     * text for it.
     */
    private List<String> headers = new ArrayList<>();
    private HashMap<String, String> expandableItems = new HashMap<>();

    /**
     * Preloads Razorpay Checkout as soon as the fragment attaches, and registers for payment
     * results before any order can start.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        socketConnection = SocketConnection.getInstance();
        Checkout.preload(context);
        if (getActivity() != null) {
            ((MainActivity)getActivity()).registerPaymentEventListener(this);
        }
    }

    /**
     * Removes the payment registration made in onAttach, so a detached fragment receives no
     * payment callbacks.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (getActivity() != null) {
            ((MainActivity)getActivity()).unregisterPaymentEventListener();

        }
    }

    /**
     * Locks the navigation drawer and hides the bottom bar while this detail screen is shown.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() != null) {
            ((MainActivity)getActivity()).lockDrawer();
            ((MainActivity)getActivity()).hideBottomBar();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        programFullViewModel = new ViewModelProvider(requireActivity()).get(NewProgramFullViewModel.class);

        View view = inflater.inflate(R.layout.new_program_full_fragment, container, false);

        if (getActivity() != null) {
            // While this screen's view lives, back pops one destination from the activity's
            // NavController instead of running the default back handling.
            getActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    Log.e(TAG, "Back button was pressed");
                    if (getActivity() != null) {
                        ((MainActivity)getActivity()).navController.popBackStack();
                    }
                }
            });
        }

        // Must run before the program null checks and the view model setters below, because it
        // fills program and userProgram from the arguments.
        getArgument();
        // Binds every view before any observer can call updateUI, which writes to those views.
        init(view);

        setHasOptionsMenu(true);

        if (program != null) {
            programId = program.getId();
        }

        // Each emission replaces the field and triggers a redraw. updateUI returns early while
        // program is null, so a userProgram that arrives first has no visible effect until a
        // program arrives.
        programFullViewModel.getProgram().observe(getViewLifecycleOwner(), program -> {
            this.program = program;
            if (this.program != null) {
                updateUI();
            }
        });

        programFullViewModel.getUserProgram().observe(getViewLifecycleOwner(), userProgram -> {
            this.userProgram = userProgram;
            if (this.userProgram != null) {
                updateUI();
            }
        });

        // Pops this screen through the parent's NavController. This differs from the system back
        // callback above, which uses the activity's controller.
        mBackBtn.setOnClickListener(v -> {
            if (getParentFragment() != null) {
                NavController navController = NavHostFragment.findNavController(getParentFragment());
                navController.popBackStack();
            }
        });

        // Pushes the argument values into the shared view model, where the observers pick them up.
        // A missing argument stores null here, and the observers ignore null.
        programFullViewModel.setProgram(program);
        programFullViewModel.setUserProgram(userProgram);

        // This check and the one before the return exclude each other, so details are requested
        // at most once per view creation. Program cannot change between them, because the
        // observers above only deliver once the view lifecycle has started.
        if (program == null) {
            getProgramDetails();
        }


        // Screen views are logged under the path "programs/<id>"; for example, id abc gives
        // "programs/abc".
        if (programId != null) {
            AnalyticsUtils.logScreenView("programs/" + programId, "Program Details");
        } else if (program != null) {
            AnalyticsUtils.logScreenView("programs/" + program.getId(), "Program Details");
        }


        // The button disables itself first so repeated taps start nothing twice. When the user has
        // already paid and there is no target URL, no branch runs and the button stays disabled.
        mCtaBtn.setOnClickListener(v -> {
            mCtaBtn.setEnabled(false);
            // A non-empty target URL takes precedence over payment state; the URL is passed under
            // "url" to the web fragment.
            if (!TextUtils.isEmpty(program.getTargetUrl())) {
                Bundle argument = new Bundle();
                argument.putString("programId", programId);
                AnalyticsUtils.log("program_cta_click_open_target_url", argument);
                Bundle fragmentData = new Bundle();
                fragmentData.putString("url", program.getTargetUrl());
                NavController navController = Navigation.findNavController(v);
                navController.navigate(R.id.action_navigation_full_program_to_webFragment, fragmentData);
            } else {
                // Enrollment is decided only by isRzpPaymentSuccess. A free program joins
                // directly, and any other program goes through order creation and checkout.
                if (userProgram == null
                        || !userProgram.isRzpPaymentSuccess()) {
                    if (program.isFree()) {
                        Bundle argument = new Bundle();
                        argument.putString("programId", programId);
                        AnalyticsUtils.log("program_cta_click_join_free_program", argument);
                        showStatus("Joining");
                        joinFreeProgram();
                    } else {
                        Bundle argument = new Bundle();
                        argument.putString("programId", programId);
                        AnalyticsUtils.log("program_cta_click_payment_click", argument);
                        showStatus("Please wait ... ");
                        try {
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        createOrder();
                    }

                }
            }

        });


        // Requests fresh details once the observers are in place. The response reaches the screen
        // through the view model setters, not through a direct redraw.
        if (program != null) {
            getProgramDetails();
        }

        return view;
    }

    /**
     * Asks the server to join the current program. On success the returned UserProgram goes into
     * the view model, which redraws through the observer, and a non-cancelable success dialog is
     * shown.
     */
    private void joinFreeProgram() {
        socketConnection.joinFreeProgram(program.getId(), new SocketResponseHandler(getActivity()){
            @Override
            public void onFailed() {
                super.onFailed();
                Log.e(TAG, "onFailed: Join free program failed");
                // The toast text is the handler's exception message.
                AppUtils.showToast(ProgramFullNewFragment.this.getContext(), getException().getMessage(), false);
                mCtaBtn.setEnabled(true);
                if (ProgramFullNewFragment.this.getActivity() != null) {
                    ProgramFullNewFragment.this.getActivity().runOnUiThread(() -> hideStatus("failed"));
                }
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                JSONObject response = getResponse();
                try {
                    // The response must contain a "userProgram" object. A JSONException only
                    // prints a stack trace, and the button text is still restored by the block
                    // below.
                    UserProgram up = JSONUtils.parseUserProgram(response.getJSONObject("userProgram"));
                    programFullViewModel.setUserProgram(up);
                    if (ProgramFullNewFragment.this.getActivity() != null) {
                        ProgramFullNewFragment.this.getActivity().runOnUiThread(() -> {
                            AlertDialog alertDialog = new MaterialAlertDialogBuilder(ProgramFullNewFragment.this.getContext(), R.style.MyThemeOverlay_MaterialComponents_MaterialAlertDialog)
                                    .setView(R.layout.success_dialog_layout)
                                    .setCancelable(false)
                                    .show();
                            TextView heading = alertDialog.findViewById(R.id.dialog_heading);
                            TextView data = alertDialog.findViewById(R.id.dialog_data);
                            Button okBtn = alertDialog.findViewById(R.id.dialog_ok_btn);
                            heading.setText("Success");
                            data.setText(ProgramFullNewFragment.this.getResources().getString(R.string.program_success_description));
                            okBtn.setOnClickListener(v -> { alertDialog.dismiss(); });
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (ProgramFullNewFragment.this.getActivity() != null) {
                    ProgramFullNewFragment.this.getActivity().runOnUiThread(() -> hideStatus("success"));
                }
                mCtaBtn.setEnabled(true);
            }
        });
    }

    /**
     * Disables the button and replaces its label with the given text, such as "Joining".
     */
    private void showStatus(String joining) {
        mCtaBtn.setEnabled(false);
        mCtaBtn.setText(joining);
    }

    /**
     * Both "failed" and "success" re-enable the button and restore the program's CTA text as is,
     * not upper-cased as updateUI does. Any other string changes nothing.
     */
    private void hideStatus(String status) {
            if (status.equals("failed")) {
                mCtaBtn.setEnabled(true);
                mCtaBtn.setText(program.getCtaText());
            } else if (status.equals("success")) {
                mCtaBtn.setEnabled(true);
                mCtaBtn.setText(program.getCtaText());
            }
    }

    /**
     * Same effect as showStatus; it is used for the "Starting Payment" label once the order
     * exists.
     */
    private void changeStatus(String starting_payment) {
        mCtaBtn.setEnabled(false);
        mCtaBtn.setText(starting_payment);
    }

    /**
     * Opens the loading dialog, then asks the server for an order for the current program. The
     * UserProgram in the reply carries the Razorpay order id and amount that startPayment uses.
     */
    private void createOrder() {
        alertDialog = new MaterialAlertDialogBuilder(getContext(), R.style.MyThemeOverlay_MaterialComponents_MaterialAlertDialog)
                .setView(R.layout.loading_dialog_layout)
                .setCancelable(false)
                .show();
        // The failure path logs the error message to analytics, shows it in a toast, restores the
        // button and closes the loading dialog.
        socketConnection.createProgramOrder(program.getId(), new SocketResponseHandler(getActivity()){
            @Override
            public void onFailed() {
                super.onFailed();
                Log.e(TAG, "onFailed: Create program order failed");
                Bundle argument = new Bundle();
                argument.putString("programId", programId);
                argument.putString("error", getException().getMessage());
                AnalyticsUtils.log("program_start_payment_flow_failed", argument);
                AppUtils.showToast(ProgramFullNewFragment.this.getContext(), getException().getMessage(), false);
                if (ProgramFullNewFragment.this.getActivity() != null) {
                    ProgramFullNewFragment.this.getActivity().runOnUiThread(() -> {
                        hideStatus("failed");
                        alertDialog.cancel();
                    });
                }
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                try {
                    // This local program is a UserProgram and hides the field inside this block.
                    // startPayment still reads the field Program for the title, image and
                    // currency.
                    UserProgram program = JSONUtils.parseUserProgram(getResponse().getJSONObject("userProgram"));
                    Bundle argument = new Bundle();
                    argument.putString("programId", programId);
                    AnalyticsUtils.log("program_start_payment_flow_success", argument);

                    Log.d(TAG, "onSuccess: rzp id " + program.getRzpOrderData("id"));
                    changeStatus("Starting Payment");
                    startPayment(program.getRzpOrderData("id"), program);
                } catch (Exception exception) {
                    exception.printStackTrace();
                    if (ProgramFullNewFragment.this.getActivity() != null) {
                        ProgramFullNewFragment.this.getActivity().runOnUiThread(() -> {
                            hideStatus("failed");
                            alertDialog.cancel();
                        });
                    }
                }
            }
        });
    }

    /**
     * s is the Razorpay order id and up is the UserProgram holding the order data. The
     * payment_prefs store is set to mode "program_order", and the community, pricing plan,
     * subscription and order id keys are cleared.
     */
    private void startPayment(String s, UserProgram up) {
        if (getActivity() != null) {
            AppUtils.saveToCustomStringPreferences(getContext(), "payment_prefs", "mode", "program_order");
            AppUtils.saveToCustomStringPreferences(getContext(), "payment_prefs", "communityId", null);
            AppUtils.saveToCustomStringPreferences(getContext(), "payment_prefs", "pricingPlanId", null);
            AppUtils.saveToCustomStringPreferences(getContext(), "payment_prefs", "rzpSubscriptionId", null);
            AppUtils.saveToCustomStringPreferences(getContext(), "payment_prefs", "rzpOrderId", null);

            try {
                String live = "YOUR_RAZORPAY_KEY_ID";
                final Checkout checkout = new Checkout();
                checkout.setKeyID(live);
                checkout.setImage(R.drawable.ic_launcher_dr);
                checkout.setFullScreenDisable(true);

                JSONObject options = new JSONObject();
                options.put("name", "Example App");
                options.put("description", program.getTitle());
                // The program image is sent only when the media object id is non-empty.
                if (program.getMediaObjectId().length() > 0) {
                    options.put("image", AppUtils.getFileUri(program.getMediaObjectId()));
                }
                options.put("order_id", s);
                options.put("theme.color", getResources().getColor(R.color.colorPrimary));
                // A null or empty program currency falls back to "INR".
                if (program.getCurrency() != null && program.getCurrency().length() > 0) {
                    options.put("currency", program.getCurrency());
                } else {
                    options.put("currency", "INR");
                }
                // The charged amount comes from the server's order data, not from the program's
                // displayed prices.
                options.put("amount", up.getRzpOrderData("amount"));
                options.put("prefill.email", ((MyApplication)getActivity().getApplication()).getUser_2().getEmail());
                Thread.sleep(300);
                // Restores the CTA text before checkout opens, while the loading dialog stays up
                // until a payment callback closes it.
                hideStatus("success");
                checkout.open(getActivity(), options);

            } catch (Exception e) {
                Log.e(TAG, "Error in starting RazorPay Checkout", e);
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        hideStatus("failed");
                        alertDialog.cancel();
                    });
                }
            }
        } else {
            AppUtils.showToast(getContext(), "Error creating your order. Try after sometime", false);
        }

        // Reached on every path, so the button is re-enabled whether or not checkout opened.
        mCtaBtn.setEnabled(true);
    }


    /**
     * Sets the toolbar as the activity's support action bar, so the options menu from
     * onCreateOptionsMenu appears in it.
     */
    private void init(View view) {
        rootLayout = view.findViewById(R.id.constraintLayout3);
        mToolbar = view.findViewById(R.id.program_full_toolbar);
        mBackBtn = view.findViewById(R.id.toolbar_back_btn);
        if (getActivity() != null) {
            ((MainActivity)getActivity()).setSupportActionBar(mToolbar);
        }

        mTitle = view.findViewById(R.id.program_full_title);
        mOriginalPrice = view.findViewById(R.id.program_full_actual_price);
        mDiscountPrice = view.findViewById(R.id.program_full_discount_price);
        mMemberCount = view.findViewById(R.id.program_full_member_count);
        mRating = view.findViewById(R.id.program_full_rating);
        mSubtext = view.findViewById(R.id.program_full_subtitle);
        mCtaBtn = view.findViewById(R.id.program_full_cta_btn);
        expandableListView = view.findViewById(R.id.program_full_elv);
        // Hides the child indicator and gives groups and children 2-pixel white dividers.
        expandableListView.setChildIndicator(null);
        expandableListView.setChildDivider(getResources().getDrawable(R.color.white));
        expandableListView.setDivider(getResources().getDrawable(R.color.white));
        expandableListView.setDividerHeight(2);
        coverImage = view.findViewById(R.id.trail_cover_image);
        profileImage = view.findViewById(R.id.program_full_profile_image);
    }

    /**
     * Rebuilds the whole screen from the current program and userProgram fields. Both observers
     * call it, so it must be able to run more than once.
     */
    private void updateUI(){
        if (program == null) return;

        mTitle.setText(program.getTitle());
        // Renders headings without the extra break height that Markwon adds beneath them by
        // default.
        Markwon markwon = Markwon.builder(getContext())
                .usePlugin(new AbstractMarkwonPlugin() {
                    @Override
                    public void configureTheme(MarkwonTheme.Builder builder) {
                        builder.headingBreakHeight(0);
                    }
                })
                .build();

        // The subtitle, a newline, the description and any highlights are joined into one markdown
        // text shown in mSubtext.
        String description = "";

        description += program.getSubTitle() + "\n";
        description += program.getDescription();
        if (program.getHighlights() != null) {
            description += program.getHighlights();
        }
        markwon.setMarkdown(mSubtext, description);

        Glide.with(getContext())
                .load(AppUtils.getThumbnailUri(program.getMediaObjectId(), "150x150"))
                .into(profileImage);

        // A count of 12 shows "12 members"; a count of zero or less removes the view from the
        // layout.
        if (program.getMembersCount() > 0) {
            mMemberCount.setVisibility(View.VISIBLE);
            mMemberCount.setText(String.format("%s members", String.valueOf(program.getMembersCount())));
        } else {
            mMemberCount.setVisibility(View.GONE);
        }
        // The rating is cut to an integer progress value, so 4.7 becomes 4. INVISIBLE keeps the
        // bar's space in the layout.
        if (program.getRating() > 0) {
            mRating.setVisibility(View.VISIBLE);
            mRating.setProgress((int) program.getRating());
        } else {
            mRating.setVisibility(View.INVISIBLE);
        }
        // When both prices are zero, both price views are hidden. With original 999.0 and discount
        // 499.5, "₹ 999" is struck through and "₹ 500" is shown. A zero discount, or a discount
        // not below the original, shows only the original price.
        if (program.getDiscountPrice() == 0 && program.getOriginalPrice() == 0) {
            mOriginalPrice.setVisibility(View.GONE);
            mDiscountPrice.setVisibility(View.GONE);
        } else if (program.getDiscountPrice() < program.getOriginalPrice() && program.getDiscountPrice() != 0) {
            mOriginalPrice.setVisibility(View.VISIBLE);
            mDiscountPrice.setVisibility(View.VISIBLE);
            mOriginalPrice.setText(String.format("₹ %d", Math.round(program.getOriginalPrice())));
            mOriginalPrice.setPaintFlags(mOriginalPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            mDiscountPrice.setText(String.format("₹ %d", Math.round(program.getDiscountPrice())));
        } else {
            mOriginalPrice.setVisibility(View.VISIBLE);
            mDiscountPrice.setVisibility(View.GONE);
            mOriginalPrice.setText(String.format("₹ %d", Math.round(program.getOriginalPrice())));
        }

        // A paid user program shows a disabled "Enrolled" button. Otherwise the button is enabled
        // with the program's CTA text.
        if (userProgram != null && userProgram.isRzpPaymentSuccess()) {
            mCtaBtn.setVisibility(View.VISIBLE);
            mCtaBtn.setEnabled(false);
            mCtaBtn.setText("Enrolled");
        } else {

            // The next layout change of the button plays a circular reveal from its centre once. For
            // a 300 × 100 button the circle grows from (150, 50) to a radius of 150.
            mCtaBtn.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    v.removeOnLayoutChangeListener(this);
                    // get the center for the clipping circle
                    int cx = mCtaBtn.getMeasuredWidth() / 2;
                    int cy = mCtaBtn.getMeasuredHeight() / 2;

                    // get the final radius for the clipping circle
                    int finalRadius = Math.max(mCtaBtn.getWidth(), mCtaBtn.getHeight()) / 2;

                    // create the animator for this view (the start radius is zero)
                    Animator anim = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        anim = ViewAnimationUtils.createCircularReveal(mCtaBtn, cx, cy, 0, finalRadius);
                        anim.start();
                    }
                }
            });

            mCtaBtn.setVisibility(View.VISIBLE);

            // The CTA text is upper-cased, so "Join now" shows "JOIN NOW". A null or empty CTA
            // shows "ENROLL NOW".
            if (program.getCtaText() != null && program.getCtaText().length() > 0) {
                mCtaBtn.setText(program.getCtaText().toUpperCase());
            } else {
                mCtaBtn.setText("ENROLL NOW");
            }
            mCtaBtn.setEnabled(true);
        }


        // Sections are rebuilt only when description data exists, and the first group is expanded.
        // Without description data, the previous adapter and lists stay as they were.
        if (program.getDescriptionData() != null) {
            headers.clear();
            expandableItems.clear();
            for (DescriptionData dd: program.getDescriptionData()
                 ) {
                headers.add(dd.getHeading());
                expandableItems.put(dd.getHeading(), dd.getText());
            }

            for (Map.Entry<String, String> entry : expandableItems.entrySet()) {

                Log.d(TAG, "updateUI: value " + entry.getValue() + " key " + entry.getKey());
            }

            expandableListAdapter = new ExpandableListAdapter(getContext(), headers, expandableItems);
            expandableListView.setAdapter(expandableListAdapter);
            expandableListView.expandGroup(0);
        }

        // With a cover picture, a 360x200 thumbnail is loaded into the cover image. Without one,
        // the cover is removed, the profile image and title are anchored below the toolbar, the
        // profile image gets a 30-pixel start margin, and the subtitle is placed below the rating.
        if (program.getCoverPicId() != null && program.getCoverPicId().length() > 0) {
            coverImage.setVisibility(View.VISIBLE);
            Glide.with(getContext())
                    .load(AppUtils.getThumbnailUri(program.getCoverPicId(), "360x200"))
                    .into(coverImage);
        } else {
            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(rootLayout);
            constraintSet.clear(R.id.program_full_profile_image, ConstraintSet.TOP);
            constraintSet.clear(R.id.program_full_profile_image, ConstraintSet.BOTTOM);
            constraintSet.clear(R.id.program_full_profile_image, ConstraintSet.START);
            constraintSet.clear(R.id.program_full_title, ConstraintSet.END);
            constraintSet.clear(R.id.program_full_title, ConstraintSet.TOP);

            constraintSet.connect(R.id.program_full_profile_image, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, 30);
            constraintSet.connect(R.id.program_full_profile_image, ConstraintSet.TOP, R.id.program_full_toolbar, ConstraintSet.BOTTOM);
            constraintSet.connect(R.id.program_full_title, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END);
            constraintSet.connect(R.id.program_full_title, ConstraintSet.TOP, R.id.program_full_toolbar, ConstraintSet.BOTTOM);
            constraintSet.connect(R.id.program_full_subtitle, ConstraintSet.TOP, R.id.program_full_rating, ConstraintSet.BOTTOM);
            constraintSet.applyTo(rootLayout);

            coverImage.setVisibility(View.GONE);
        }

    }

    /**
     * Does nothing while program is null. On success, both parsed objects go through the view
     * model, so the observers redraw with server data.
     */
    private void getProgramDetails() {
        if (program == null) return;
        socketConnection.getProgramById(program.getId(), new SocketResponseHandler(getActivity()){
            @Override
            public void onFailed() {
                super.onFailed();
                Log.e(TAG, "Handle get program data request failed");
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                JSONObject responseObj = getResponse();
                try {
                    JSONObject programObj = JSONUtils.getJSONObject(responseObj, "program");
                    Program program = JSONUtils.parseProgram(programObj);
                    JSONObject userProgramObj = JSONUtils.getJSONObject(responseObj, "userProgram");
                    UserProgram userProgram = JSONUtils.parseUserProgram(userProgramObj);
                    programFullViewModel.setProgram(program);
                    programFullViewModel.setUserProgram(userProgram);
                } catch (JSONException e) {
                    // Routes a parse error into the failure path, which only logs it.
                    setException(e);
                    this.onFailed();
                }
            }
        });
    }

    /**
     * Reads the serializable "program" and "userProgram" arguments. Without arguments, both fields
     * keep their current values.
     */
    private void getArgument() {
        if (getArguments() != null) {
            program = (Program) getArguments().getSerializable("program");
            userProgram = (UserProgram) getArguments().getSerializable("userProgram");
        }
    }

    /**
     * communityId is not used here. The loading dialog is closed and the app moves to the landing
     * screen of the program's town.
     */
    @Override
    public void onPaymentSuccess(String communityId) {

        // Closes the loading dialog that createOrder opened and that stayed up during checkout.
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                alertDialog.cancel();
            });
        }

        // Moves to the town landing screen, passing the program's community under the key
        // "community".
        if (getParentFragment() != null) {
            NavController navController = NavHostFragment.findNavController(getParentFragment());
            Bundle bundle = new Bundle();
            bundle.putSerializable("community", program.getCommunity());
            navController.navigate(R.id.action_navigation_program_full_to_navigation_town_landing, bundle);
        }
    }

    @Override
    public void onPaymentFailed(String communityId) {
        Log.d(TAG, "onPaymentFailed: called failed payment");
        hideStatus("failed");
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                alertDialog.cancel();
            });
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Clearing first means only the program menu's items show, whatever the activity or
        // earlier screens added.
        menu.clear();
        inflater.inflate(R.menu.program_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            // Asks the server for the share text and offers it through the system chooser as plain
            // text. A failed request or a missing "sharerText" only ends in the handler's default
            // failure handling or a printed stack trace.
            case R.id.action_share:
                if (program != null) {
                    socketConnection.shareProgram(program.getId(), new SocketResponseHandler(getActivity()){
                        @Override
                        public void onFailed() {
                            super.onFailed();
                        }

                        @Override
                        public void onSuccess() {
                            super.onSuccess();
                            try {
                                String shareableText = JSONUtils.getStringFromJSON(getResponse(), "sharerText");
                                Intent sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareableText);
                                sendIntent.setType("text/plain");

                                Intent shareIntent = Intent.createChooser(sendIntent, null);
                                ProgramFullNewFragment.this.startActivity(shareIntent);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                break;

            default:
                break;

        }
        // The superclass result is returned for every item, including share, so the click is never
        // reported as consumed here.
        return super.onOptionsItemSelected(item);
    }
}
