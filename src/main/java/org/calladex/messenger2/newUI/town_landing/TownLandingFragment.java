/*
 * Shows a community landing screen and keeps it in step with the server. Community data comes
 * first from the fragment arguments, then from a details request over the shared socket
 * connection. Both go into an activity-scoped TownLandingViewModel, whose LiveData observers copy
 * them into the static fields and redraw the header, the join button and the options menu. A
 * tabbed pager hosts the community pages. Moving past the first tab without membership opens a
 * join sheet, and cancelling that sheet goes back to the first tab. The options menu pins a
 * home-screen shortcut, opens an edit link in a chosen app, leaves the community or shares an
 * invite.
 */
package org.calladex.messenger2.newUI.town_landing;

import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.tabs.TabLayout;

import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.calladex.messenger2.MainActivity;
import org.calladex.messenger2.MyApplication;
import org.calladex.messenger2.R;
import org.calladex.messenger2.models.Community;
import org.calladex.messenger2.models.User;
import org.calladex.messenger2.models.UserCommunity;
import org.calladex.messenger2.net.SocketConnection;
import org.calladex.messenger2.net.SocketResponseHandler;
import org.calladex.messenger2.newUI.JoinBottomSheetFragment;
import org.calladex.messenger2.ui.explore.CustomUrlIntentBottomSheetFragment;
import org.calladex.messenger2.ui.explore.OnIntentSheetClicked;
import org.calladex.messenger2.ui.explore.community.CommunityDynamicPagerAdapter;
import org.calladex.messenger2.utils.AnalyticsUtils;
import org.calladex.messenger2.utils.AppUtils;
import org.calladex.messenger2.utils.JSONUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passes itself as the listener to the bottom sheets it opens; onIntentSheetClick and
 * onIntentSheetCancel are the callbacks it receives from them.
 */
public class TownLandingFragment extends Fragment implements OnIntentSheetClicked {

    //View
    private TextView mJoinBtn;
    private ImageView mTownImage;
    private TextView mTownTitle;
    private ImageButton mBackBtn;

    private Toolbar mToolbar;
    private TabLayout tabLayout;
    private ViewPager viewPager;

    // Models
    public static Community community;
    public static UserCommunity userCommunity;

    // Socket
    private SocketConnection socketConnection;

    // ViewModel
    private TownLandingViewModel townLandingViewModel;

    // Dialog
    private AlertDialog alertDialog;
    private JoinBottomSheetFragment joinBottomSheetFragment;

    /**
     * Read from the arguments; when true the pager starts on the second page and the join sheet is
     * never opened from a tab change.
     */
    private boolean isChat = false;
    /**
     * The id and slug stay empty unless the community is missing from the arguments; the details
     * request sends both.
     */
    private String communityId = "";
    private String urlSlug = "";
    private CustomUrlIntentBottomSheetFragment customUrlIntentBottomSheetFragment;
    /**
     * Set to true once a pinned shortcut with this community's id is found and never set back, so
     * later taps on the menu item for this instance skip the pin flow.
     */
    private final AtomicBoolean isAlreadyPinned = new AtomicBoolean(false);
    private int currentTab = 0;

    // =================================================================================================================================================
    //
    //          FRAGMENT LIFECYCLE
    //
    // =================================================================================================================================================

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Taken on attach so the socket is ready before onCreateView starts the details request in
        // getArgumentData.
        socketConnection = SocketConnection.getInstance();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and so fields such as isAlreadyPinned, across configuration
        // changes; the options-menu flag makes the host call onCreateOptionsMenu.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The casts here and elsewhere assume the host activity is MainActivity.
        if (getActivity() != null) {
            ((MainActivity) getActivity()).lockDrawer();
            ((MainActivity) getActivity()).hideBottomBar();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Scoped to the activity, so other fragments using the same ViewModel class see the same
        // values; init clears them first for that reason.
        townLandingViewModel = new ViewModelProvider(getActivity()).get(TownLandingViewModel.class);

        View view = inflater.inflate(R.layout.fragment_town_landing, container, false);
        // Order matters: init resets the ViewModel and binds the views before getArgumentData
        // starts the request whose results update those views.
        init(view);
        getArgumentData();

        if (getActivity() != null) {

            // Tied to the view lifecycle, so the callback is removed when the view is destroyed
            // and back presses then fall through to other handlers.
            getActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    ((MainActivity) getActivity()).navController.popBackStack();
                }
            });

            MainActivity.KeyBoard.hideForced(getActivity());
        }

        // A null community is ignored so the header is not cleared, but the membership observer
        // below accepts null, which marks the user as not a member.
        townLandingViewModel.getCommunity().observe(getViewLifecycleOwner(), newCommunity -> {
            if (newCommunity == null) return;
            TownLandingFragment.community = newCommunity;
            updateUI();
            getActivity().invalidateOptionsMenu();
        });

        townLandingViewModel.getUserCommunity().observe(getViewLifecycleOwner(), newUserCommunity -> {
            TownLandingFragment.userCommunity = newUserCommunity;
            updateUI();
            getActivity().invalidateOptionsMenu();
        });

        // Only the visible page is resumed; the offscreen limit of one keeps the neighbouring page
        // alive.
        CommunityDynamicPagerAdapter dynamicPagerAdapter = new CommunityDynamicPagerAdapter(getChildFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        viewPager.setAdapter(dynamicPagerAdapter);
        viewPager.setOffscreenPageLimit(1);
        tabLayout.setupWithViewPager(viewPager);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                currentTab = tab.getPosition();
                Log.e("townapp/chat", "onTabSelected: current tab " + currentTab +" userCommunity "+ userCommunity);
                // For example, a non-member who opened the screen without isChat and selects the
                // tab at index 1 gets the join sheet; index 0 never triggers it.
                if (currentTab > 0 && !isChat && userCommunity == null) {
                    openJoinSheet();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // Set after the adapter and tabs are wired, so the pager opens on the second page.
        if (isChat) {
            viewPager.setCurrentItem(1);
        }

        // A free community is joined in place; otherwise the community is passed, serialized, to
        // the subscription screen.
        mJoinBtn.setOnClickListener(button -> {
            if (community.isFree()) {
                joinCommunity();
            } else {
                Bundle bundle = new Bundle();
                bundle.putSerializable("community", community);
                Navigation.findNavController(button).navigate(R.id.action_navigation_town_to_navigation_subscription, bundle);
            }
        });

        return view;
    }

    private void openJoinSheet() {
        // The sheet opens only when there is a non-empty join message; otherwise the user simply
        // stays on the selected tab.
        if (community != null && community.getJoinMessage() != null && community.getJoinMessage().length() > 0) {
            joinBottomSheetFragment = new JoinBottomSheetFragment(
                    community.getJoinMessage(),
                    community.getJoinCtaText(),
                    community,
                    this
            );
            joinBottomSheetFragment.show(getChildFragmentManager(), joinBottomSheetFragment.getTag());
        }
    }

    private void joinCommunity() {
        if (community == null) return;

        // The button is disabled while the request runs to block repeated joins; a failure puts
        // back the community's call-to-action text.
        mJoinBtn.setText("Joining...");
        mJoinBtn.setEnabled(false);

        socketConnection.joinCommunity(community.getId(), new SocketResponseHandler(getActivity()) {
            @Override
            public void onFailed() {
                super.onFailed();

                mJoinBtn.setText(community.getJoinCtaText());
                mJoinBtn.setEnabled(true);
                Log.e("townapp/chat", "Handle join community request failed " + getException().getMessage());
                AppUtils.showToast(TownLandingFragment.this.getContext(), getException().getMessage(), true);

            }

            @Override
            public void onSuccess() {
                super.onSuccess();

                JSONObject response = getResponse();
                mJoinBtn.setText("Joined");
                mJoinBtn.setEnabled(true);

                try {
                    // Setting the membership in the ViewModel fires the observer, whose updateUI
                    // hides the button for a free community or a paid one with an active payment;
                    // the member count is raised locally rather than fetched again.
                    UserCommunity userCommunity = JSONUtils.parseUserCommunity(response.getJSONObject("userCommunity"));
                    townLandingViewModel.setUserCommunity(userCommunity);
                    townLandingViewModel.incrementCommunityMembers();

                    if (TownLandingFragment.this.getActivity() != null) {
                        User user = ((MyApplication) TownLandingFragment.this.getActivity().getApplication()).getUser_2();
                        // The onboarding stage is marked only once, and the user is saved back to
                        // the application only when it changed.
                        if (!user.isOnboardingStageComplete("communityJoined")) {
                            user.setOnboardingStageComplete("communityJoined");
                            ((MyApplication) TownLandingFragment.this.getActivity().getApplication()).setUser(user);
                        }
                    }

                    AppUtils.showToast(TownLandingFragment.this.getContext(), "You have joined the community.", false);
                } catch (JSONException e) {
                    // A parse failure takes the failure path, which restores the button and shows
                    // the exception message.
                    setException(e);
                    onFailed();
                }
            }
        });
    }

    /**
     * Arguments replace the static values; when no community was passed, the id or URL slug from
     * the arguments identifies it for the request.
     */
    private void getArgumentData() {
        if (getArguments() != null) {
            community = (Community) getArguments().getSerializable("community");
            userCommunity = (UserCommunity) getArguments().getSerializable("userCommunity");
            townLandingViewModel.setCommunity(community);
            townLandingViewModel.setUserCommunity(userCommunity);
        }
        // When a community object is available, its id drives the request and MainActivity gets
        // the same community and membership.
        if (community == null) {
            communityId = getArguments().getString("communityId", "");
            urlSlug = getArguments().getString("urlSlug", "");
        } else {
            communityId = community.getId();
            if (getActivity() != null) {
                ((MainActivity) getActivity()).community = community;
                ((MainActivity) getActivity()).userCommunity = userCommunity;
            }
        }
        // Fresh details are always requested, even when a community object came in the arguments.
        getCommunityDetail();
        // Logs the screen under the id. The slug is logged only when the id is empty.
        if (communityId != null && !communityId.isEmpty()) {
            AnalyticsUtils.logScreenView("community/" + communityId, "Community Landing ");
        } else if (urlSlug != null) {
            AnalyticsUtils.logScreenView(urlSlug, "Community Landing ");
        }

    }

    private void getCommunityDetail() {
        // Either the id or the slug may be empty; both are sent and the server response decides
        // which community is returned.
        socketConnection.getCommunityDetails(communityId, urlSlug, new SocketResponseHandler(getActivity()) {
            @Override
            public void onFailed() {
                super.onFailed();
                Log.e("townapp/chat", "onFailed: get community details failed to get data");
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                getResponse();
                try {
                    Log.d("townapp/chat", "onSuccess: comm view model called success");
                    // Each set call below fires the matching observer, so the header, button and
                    // menu are redrawn on the main thread with the server's data.
                    Community community = JSONUtils.parseCommunity(JSONUtils.getJSONObject(getResponse(), "community"));
                    UserCommunity userCommunity = JSONUtils.parseUserCommunity(JSONUtils.getJSONObject(getResponse(), "userCommunity"));

                    // sending community details to vm to update ui.
                    townLandingViewModel.setCommunity(community);
                    townLandingViewModel.setCommunityId(community.getId());
                    townLandingViewModel.setUserCommunity(userCommunity);

                    if (TownLandingFragment.this.getActivity() != null) {
                        ((MainActivity) TownLandingFragment.this.getActivity()).community = community;
                        ((MainActivity) TownLandingFragment.this.getActivity()).userCommunity = userCommunity;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Three cases for the join button. With no membership it is shown in the primary colour with
     * the community's call-to-action text when that is non-empty. For a member of a paid community
     * without an active payment it turns red with an action dialog. For any other member it is
     * hidden.
     */
    private void updateUI() {
        if (community != null) {
            mTownTitle.setText(community.getName());
            Glide
                    .with(getContext())
                    .load(community.getProfilePicUri())
                    .apply(RequestOptions.circleCropTransform())
                    .into(mTownImage);
            if (userCommunity == null) {
                mJoinBtn.setVisibility(View.VISIBLE);
                mJoinBtn.setBackgroundColor(getResources().getColor(R.color.colorPrimary));

                if (community.getJoinCtaText() != null && community.getJoinCtaText().length() > 0) {
                    mJoinBtn.setText(community.getJoinCtaText());
                }
            } else if (!community.isFree() && !userCommunity.isHasActivePayment()) { // if community is not free and user does not have active payment
                mJoinBtn.setVisibility(View.VISIBLE);
                mJoinBtn.setBackgroundColor(Color.RED);
                mJoinBtn.setText("Action Required");
                showActionDialog();
            } else {
                mJoinBtn.setVisibility(View.GONE);
            }
        }
    }

    private void showActionDialog() {
        Log.d("townapp/chat", "showActionDialog: shown dialog");
        // Both observers call updateUI, so one response can reach this method twice; the earlier
        // dialog is dismissed so dialogs do not stack.
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }

        // The dialog is shown first because its child views can be looked up only after its
        // content view is set.
        alertDialog = new MaterialAlertDialogBuilder(getContext(), R.style.MyThemeOverlay_MaterialComponents_MaterialAlertDialog)
                .setView(R.layout.success_dialog_layout)
                .setCancelable(false)
                .show();

        TextView dialogTitle = alertDialog.findViewById(R.id.dialog_heading);
        TextView dialogData = alertDialog.findViewById(R.id.dialog_data);
        dialogTitle.setText("Action Required");
        dialogData.setTextColor(Color.RED);
        dialogData.setText("Your community plan has been expired. Subscribe again to continue");

        Button dialogBtn = alertDialog.findViewById(R.id.dialog_ok_btn);

        dialogBtn.setOnClickListener(view -> alertDialog.dismiss());

    }

    /**
     * Clears the activity-scoped ViewModel so a community left from an earlier screen is not
     * shown, then loads the community from the arguments.
     */
    private void init(View view) {
        // Initiation
        townLandingViewModel.setCommunity(null);
        townLandingViewModel.setUserCommunity(null);

        if (getArguments() != null) {
            isChat = getArguments().getBoolean("isChat");
            community = (Community) getArguments().getSerializable("community");
            townLandingViewModel.setCommunity(community);
        }

        mToolbar = view.findViewById(R.id.town_landing_toolbar);
        mBackBtn = view.findViewById(R.id.toolbar_back_btn);
        tabLayout = view.findViewById(R.id.town_landing_tabs);
        viewPager = view.findViewById(R.id.town_landing_pager);
        mJoinBtn = view.findViewById(R.id.town_landing_join_btn);

        // Makes the toolbar the action bar so the options menu below appears in it.
        if (getActivity() != null) {
            ((MainActivity) getActivity()).setSupportActionBar(mToolbar);
        }

        mTownImage = (ImageView) view.findViewById(R.id.imgChat);
        mTownTitle = (TextView) view.findViewById(R.id.txtTitle);

        mBackBtn.setOnClickListener(button -> {
            Navigation.findNavController(button).popBackStack();
        });

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Cleared first so that invalidateOptionsMenu calls from the observers do not add the
        // items twice.
        menu.clear();
        menuInflater.inflate(R.menu.community_actions_menu, menu);

        if (community != null && userCommunity != null) {
            // Edit is shown for admins and owners, and leave for members who are not the owner.
            // Invite is shown whenever a community is known. Otherwise each group keeps the
            // visibility set in the menu resource.
            menu.setGroupVisible(R.id.community_edit_group, userCommunity.isAdmin() || userCommunity.isOwner());
        }

        if (community != null && userCommunity != null) {
            if (!userCommunity.isOwner())
                menu.setGroupVisible(R.id.community_leave_group, true);
        }

        if (community != null) {
            menu.setGroupVisible(R.id.community_invite_group, true);
        }

        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.menu_community_add_to_home) {
            Log.d("townapp/chat", "onOptionsItemSelected: menu clicked");
            // Pinned shortcuts need API level 26 (O).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (community != null) {
                    ShortcutManager shortcutManager = getContext().getSystemService(ShortcutManager.class);
                    List<ShortcutInfo> currentShortcut = shortcutManager.getPinnedShortcuts();
                    Log.d("townapp/chat", "onOptionsItemSelected: " + currentShortcut);
                    if (currentShortcut != null && !currentShortcut.isEmpty()) {
                        Log.d("townapp/chat", "onOptionsItemSelected: current shortcut is not null");
                        // A pinned shortcut counts as existing when its id equals the community
                        // id, the same id used when the shortcut is built below.
                        for (ShortcutInfo shortcutInfo : currentShortcut) {
                            if (shortcutInfo.getId().equals(community.getId())) {
                                Log.d("townapp/chat", "onOptionsItemSelected: shortcut with this id already exists " + isAlreadyPinned.get());
                                isAlreadyPinned.compareAndSet(false, true);
                                Log.d("townapp/chat", "onOptionsItemSelected: shortcut already pinned changed " + isAlreadyPinned.get());
                                AppUtils.showToast(getContext(), "Shortcut already exist for " + community.getName(), false);
                                break;
                            }
                        }
                    }

                    if (!isAlreadyPinned.get()) {
                        // A loading dialog covers the icon download, which runs on a background
                        // thread because network access is not allowed on the main thread.
                        final AlertDialog alertDialog1 = new MaterialAlertDialogBuilder(getContext(), R.style.MyThemeOverlay_MaterialComponents_MaterialAlertDialog)
                                .setView(R.layout.loading_dialog_layout)
                                .setCancelable(false)
                                .show();

                        // A one-element array lets the lambda assign the decoded bitmap, since
                        // captured locals must be effectively final.
                        Bitmap[] bitmap = {null};

                        Thread thread = new Thread(() -> {
                            try {
                                URL url = new URL(community.getProfilePicUri());
                                try (InputStream inputStream = url.openConnection().getInputStream()) {
                                    bitmap[0] = BitmapFactory.decodeStream(inputStream);
                                }
                                if (shortcutManager.isRequestPinShortcutSupported()) {
                                    Log.d("townapp/chat", "onOptionsItemSelected: " + isAlreadyPinned.get());
                                    if (!isAlreadyPinned.get()) {
                                        alertDialog1.dismiss();
                                        Log.d("townapp/chat", "onOptionsItemSelected: need to create shortcut" + community.getId());
                                        // The shortcut id is the community id, and its intent
                                        // opens an app link ending in that id.
                                        ShortcutInfo shortcutInfo = new ShortcutInfo.Builder(getContext(), community.getId())
                                                .setShortLabel(community.getName())
                                                .setIcon(Icon.createWithBitmap(bitmap[0]))
                                                .setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("ptapp://communityLanding/" + community.getId())))
                                                .build();

                                        // The broadcast PendingIntent is handed to the system,
                                        // which sends it if the user confirms pinning the
                                        // shortcut.
                                        Intent pinnedShortcutCallbackIntent = new Intent("fhapp.intent.action.SHORTCUT_ADDED");
                                        pinnedShortcutCallbackIntent.setPackage(getContext().getPackageName());
                                        PendingIntent successCallback = PendingIntent.getBroadcast(getContext(), /* request code */ 0,
                                                pinnedShortcutCallbackIntent, /* flags */ 0);

                                        shortcutManager.requestPinShortcut(shortcutInfo, successCallback.getIntentSender());

                                    }
                                } else {
                                    Log.d("townapp/chat", "onOptionsItemSelected: launcher does not support shortcut");
                                    alertDialog1.dismiss();
                                    if (getActivity() != null) {
                                        getActivity().runOnUiThread(() -> {
                                            AppUtils.showToast(getContext(), "Your device does not support App Shortcuts", false);
                                        });
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                if (getActivity() != null) {
                                    getActivity().runOnUiThread(() -> {
                                        AppUtils.showToast(getContext(), "An error while creating App Shortcut", false);
                                        alertDialog1.dismiss();
                                    });
                                }

                            }
                        });

                        thread.start();
                    }


                } else {
                    AppUtils.showToast(getContext(), "Unable to create shortcut", false);
                }
            } else {
                AppUtils.showToast(getContext(), "App shortcuts is not supported in your device", false);
            }

        } else if (item.getItemId() == R.id.menu_community_edit) {
            // Editing needs both a community and a membership; the sheet lets the user choose an
            // app to open the edit page with.
            if (community == null || userCommunity == null) {
                AppUtils.showToast(getContext(), "Unable to edit community", false);
            } else {
                customUrlIntentBottomSheetFragment = new CustomUrlIntentBottomSheetFragment(this);
                customUrlIntentBottomSheetFragment.show(getChildFragmentManager(), customUrlIntentBottomSheetFragment.getTag());
            }

        } else if (item.getItemId() == R.id.menu_community_leave) {
            if (community != null) {
                // The leave request runs from the button labelled "Yes" (the negative button); the
                // other button is labelled with the platform "no" string and does nothing.
                new android.app.AlertDialog.Builder(getContext()).setTitle("Leave Town")
                        .setMessage("You are going to leave \"" + community.getName() + "\". You won't get any new updates from this Town.\n\nYou will lose access to any programs & chat groups you have joined from this town. \n\nDo you really want to proceed?")
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setNegativeButton("Yes", (dialogInterface, i) -> socketConnection.leaveCommunity(community.getId(), new SocketResponseHandler(getActivity()) {
                            @Override
                            public void onFailed() {
                                super.onFailed();
                            }

                            @Override
                            public void onSuccess() {
                                // After leaving, the screen is popped off the back stack.
                                super.onSuccess();
                                Log.d("townapp/chat", "onSuccess: " + this.getResponse());
                                if (TownLandingFragment.this.getActivity() != null) {
                                    ((MainActivity) TownLandingFragment.this.getActivity()).navController.popBackStack();
                                }
                            }
                        })).setPositiveButton(android.R.string.no, null).show();
            }
        } else if (item.getItemId() == R.id.menu_community_invite) {
            // The server returns share text for the community, which is sent through the system
            // share chooser.
            socketConnection.inviteToCommunity(community.getId(), new SocketResponseHandler(getActivity()) {
                @Override
                public void onFailed() {
                    super.onFailed();
                    Log.e("townapp/chat", "onFailed: Failed invite to community");
                    AppUtils.showToast(TownLandingFragment.this.getContext(), "Failed to invite", false);

                }

                @Override
                public void onSuccess() {
                    super.onSuccess();
                    JSONObject response = this.getResponse();
                    try {
                        String sharerText = JSONUtils.getStringFromJSON(response, "sharerText");
                        Intent sendIntent = new Intent();

                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.putExtra(Intent.EXTRA_TEXT, sharerText);
                        sendIntent.setType("text/plain");

                        Intent shareIntent = Intent.createChooser(sendIntent, null);

                        TownLandingFragment.this.startActivity(shareIntent);

                    } catch (JSONException e) {
                        e.printStackTrace();
                        AppUtils.showToast(TownLandingFragment.this.getContext(), "Failed to invite", false);
                    }
                }
            });
        }
        // Returns the superclass result in every case.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onIntentSheetClick(String packageName) {
        // Opens the community's edit page in the app chosen on the sheet. If that package has no
        // matching activity, the package is cleared and the link is opened by any app that handles
        // it.
        String url = "https://towns.example/community/edit/" + community.getId();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setPackage(packageName);
        try {
            getContext().startActivity(intent);
            customUrlIntentBottomSheetFragment.dismiss();
        } catch (ActivityNotFoundException activityNotFoundException) {
            customUrlIntentBottomSheetFragment.dismiss();
            intent.setPackage(null);
            getContext().startActivity(intent);
        }

    }

    @Override
    public void onIntentSheetCancel() {
        Log.e("townapp/chat", "onIntentSheetCancel: current tab "+ currentTab +" userCommunity "+ userCommunity);
        // Cancelling the sheet moves a non-member back to the first tab, undoing the tab change
        // that opened it.
        if (currentTab > 0 && !isChat && userCommunity == null) {
            viewPager.setCurrentItem(0);
        }
    }
}
