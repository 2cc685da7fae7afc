/*
 * Shows one community's landing screen. The community is identified either by a serialized object
 * in the arguments or by an id or URL slug, and its details are fetched over the socket
 * connection. The fetched community and the user's membership go into an activity-scoped view
 * model, whose observers copy them into static fields, then redraw the header and join button and
 * rebuild the options menu. The pager starts with the adapter's own pages, and community pages are
 * appended once the id is known. The selected tab is saved to preferences on stop and reset to 1
 * on destroy. Menu actions pin a home-screen shortcut, open an edit link, leave the community or
 * share an invite.
 */
package org.calladex.messenger2.ui.explore.community;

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
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;
import androidx.navigation.fragment.NavHostFragment;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.tabs.TabLayout;

import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.calladex.messenger2.MainActivity;
import org.calladex.messenger2.MainDrawerViewModel;
import org.calladex.messenger2.MyApplication;
import org.calladex.messenger2.R;
import org.calladex.messenger2.models.Community;
import org.calladex.messenger2.models.CommunityPage;
import org.calladex.messenger2.models.User;
import org.calladex.messenger2.models.UserCommunity;
import org.calladex.messenger2.net.SocketConnection;
import org.calladex.messenger2.net.SocketResponseHandler;
import org.calladex.messenger2.newUI.town_landing.TownLandingViewModel;
import org.calladex.messenger2.ui.explore.CustomUrlIntentBottomSheetFragment;
import org.calladex.messenger2.ui.explore.OnIntentSheetClicked;
import org.calladex.messenger2.utils.AnalyticsUtils;
import org.calladex.messenger2.utils.AppUtils;
import org.calladex.messenger2.utils.JSONUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnIntentSheetClicked so the edit bottom sheet can report which package the user
 * picked, through onIntentSheetClick.
 */
public class CommunityLandingFragment extends Fragment implements OnIntentSheetClicked {

    private MainDrawerViewModel mainDrawerViewModel;
    /**
     * The current user's membership in the shown community. Null means not a member, which makes
     * updateUI show the join button. Being static, it is shared by every instance and outlives
     * this fragment's view.
     */
    public static UserCommunity userCommunity;
    /**
     * The community being shown, also static. It is set from the arguments and from the view-model
     * observer, and read by updateUI, the join click and the menu handlers.
     */
    public static Community community;
    /**
     * Activity-scoped view model that receives results from getCommunityDetail and joinCommunity.
     * Its LiveData observers in onCreateView are the only path that copies those results into the
     * static fields.
     */
    private TownLandingViewModel communityLandingViewModel;
    private ImageView mCommunityCoverImage;
    private TabLayout mCommunityTabs;
    public ViewPager mViewPager;
    private TextView mJoinBtn;
    private CommunityDynamicPagerAdapter mTabAdapter;
    private SocketConnection socketConnection;
    private View root;
    /**
     * Index of the selected tab. It starts at 1, the same default used when reading the saved tab
     * from preferences.
     */
    public int currentTab = 1;
    private AlertDialog alertDialog;
    /**
     * Empty until known. While it is empty, getTabs is deferred until getCommunityDetail resolves
     * the id from the slug.
     */
    private String communityId = "";
    /**
     * Alternative key for getCommunityDetail when the screen is opened with a slug instead of a
     * community object or id.
     */
    private String urlSlug = "";
    /**
     * Set to true once a pinned shortcut with this community's id is found. This class never sets
     * it back to false, so later add-to-home taps skip the pin flow while this instance lives.
     */
    private final AtomicBoolean isAlreadyPinned = new AtomicBoolean(false);
    /**
     * This counter and the next one only number log messages, showing how many times the observer
     * and the detail request run.
     */
    private int callCount = 0;
    private int callCount2 = 0;
    /**
     * Kept in a field so onIntentSheetClick can dismiss the sheet after launching the chosen app.
     */
    private CustomUrlIntentBottomSheetFragment customUrlIntentBottomSheetFragment;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The connection is taken at attach time so it is ready before onCreateView issues any
        // request.
        socketConnection = SocketConnection.getInstance();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The inflated root is dropped on detach. updateUI reads views through it, so it must only
        // run while a view exists.
        root = null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps fields such as currentTab across configuration changes. The
        // options-menu flag is needed for onCreateOptionsMenu and onOptionsItemSelected to be
        // called at all.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the view exists and checks the application's login state on each view
        // creation.
        if (getActivity() != null && !((MyApplication) getActivity().getApplication()).isUserLoggedIn()) {
            goToLogin();
        }
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // Casts the host to MainActivity, so this fragment assumes that activity hosts it, as do
        // setupToolbar and the later MainActivity field writes.
        if (getActivity() != null) {
            ((MainActivity) getActivity()).lockDrawer();
        }
    }

    public void goToLogin() {

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Activity-scoped, so these view models are shared with other screens hosted by
        // MainActivity, the ABOUT, CHAT and RESOURCES tabs among them.
        mainDrawerViewModel = new ViewModelProvider(requireActivity()).get(MainDrawerViewModel.class);
        communityLandingViewModel = new ViewModelProvider(requireActivity()).get(TownLandingViewModel.class);
        // The membership may still be another community's, so it is cleared before the tabs read it.
        communityLandingViewModel.setUserCommunity(null);
        root = inflater.inflate(R.layout.fragment_community_landing_new, container, false);
        // Sets up the toolbar before any observer can call invalidateOptionsMenu, so the menu is
        // inflated into this toolbar.
        setupToolbar(root);
        // Must run before the getTabs check below because it sets communityId. It also starts the
        // asynchronous detail request.
        getArgumentData();

        // Binds the view fields that the adapter setup, the observers and the listeners below all
        // dereference.
        init(root);

        MainActivity.KeyBoard.hideForced(getActivity());

        // With this behaviour only the visible page reaches the resumed state. An offscreen limit
        // of 1 keeps one neighbouring page on each side created.
        mTabAdapter = new CommunityDynamicPagerAdapter(getChildFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        mViewPager.setAdapter(mTabAdapter);
        mViewPager.setOffscreenPageLimit(1);
        mCommunityTabs.setupWithViewPager(mViewPager);
        // Restores the tab saved in onStop, defaulting to 1. getTabs applies it again after
        // appending pages, since a saved index may only exist once those pages are added.
        mViewPager.setCurrentItem(AppUtils.getFromCustomIntPreferences(getContext(), "tab_pref", "activeTab", 1));

        // Null values are ignored. onStop pushes null into the view model, and without this check
        // the static community would be wiped and the header and join logic would stop working on
        // return.
        communityLandingViewModel.getCommunity().observe(getViewLifecycleOwner(), community -> {
            if (community == null) {
                return;
            }

            Log.e("appcorp/chat", "onCreateView: TAG_HERE this is community landing getCommunity observer " + ++callCount + " with community name " + community.getName());

            CommunityLandingFragment.community = community;

            updateUI();
            getActivity().invalidateOptionsMenu();
        });

        // Null is accepted here, because onCreateView resets the membership to null. That makes
        // updateUI treat the user as a non-member until the detail response arrives.
        communityLandingViewModel.getUserCommunity().observe(getViewLifecycleOwner(), userCommunity -> {
            CommunityLandingFragment.userCommunity = userCommunity;

            updateUI();
            getActivity().invalidateOptionsMenu();
        });

        // A free community is joined directly. For a paid one, the community is passed in a bundle
        // to the subscription screen.
        mJoinBtn.setOnClickListener(view -> {
            if (community.isFree()) {
                joinCommunity();

            } else {
                Bundle bundle = new Bundle();
                bundle.putSerializable("community", community);
                Navigation.findNavController(view).navigate(R.id.action_navigation_community_landing_to_navigation_subscription, bundle);
            }
        });

        mCommunityTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Log.d("appcorp/chat", "onTabSelected: current tab position updated " + tab.getPosition());
                // The index is saved in onStop, so the last selected tab is restored the next time
                // this screen is created.
                currentTab = tab.getPosition();

                Bundle bundle = new Bundle();
                if (getActivity() != null) {
                    // The user id is added only while attached. The tab's visible title is sent as
                    // the selected tab.
                    bundle.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
                }
                bundle.putString("selectedTab", tab.getText().toString());

                AnalyticsUtils.log("community_landing_tab_change", bundle);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        final AppBarLayout appBarLayout = (AppBarLayout) root.findViewById(R.id.app_bar);
        // Fade the cover image as the app bar collapses
        appBarLayout.addOnOffsetChangedListener((AppBarLayout.OnOffsetChangedListener) (appBarLayout1, verticalOffset) -> {
            // The alpha is 1 minus the ratio of the bar's offset to its total scroll range. For
            // example, with a range of 400 and a y of -100, the ratio is 0.25 and the alpha is
            // 0.75. A fully collapsed bar has a ratio of 1, so the image becomes fully
            // transparent.
            final float currentTranslation = Math.abs(appBarLayout1.getY());
            final int totalScrollRange = appBarLayout1.getTotalScrollRange();
            final float currentTranslationRatio = currentTranslation / totalScrollRange;
            mCommunityCoverImage.setAlpha(1.0f + (-1) * currentTranslationRatio);
        });

        // Loads tabs now only if the id came from the arguments. Otherwise the detail response
        // calls getTabs after learning the id.
        if (communityId != null && !communityId.isEmpty()) {
            getTabs();
        }

        return root;
    }

    /**
     * Requests the community's pages of type "feed" and appends one DynamicTabFragment per page,
     * titled with the page title in upper case.
     */
    private void getTabs() {

        socketConnection.getCommunityPages(communityId, "feed", new SocketResponseHandler(getActivity()) {
            @Override
            public void onFailed() {
                super.onFailed();
                Log.e("appcorp/chat", "onFailed: Get Community Pages Failed");
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                try {
                    List<CommunityPage> communityPages = JSONUtils.parseCommunityPages(
                            getResponse().getJSONArray("communityPages")
                    );
                    Log.d("appcorp/chat", "onSuccess: " + mTabAdapter.fragmentList.size());
                    for (CommunityPage communityPage : communityPages) {
                        // Using the current list size as the position appends each page at the
                        // end, so tabs follow the server's order. Notifying after each addition
                        // makes the TabLayout rebuild its tabs.
                        mTabAdapter.addFragment(DynamicTabFragment.newInstance(communityPage.getId()), communityPage.getTitle().toUpperCase(), mTabAdapter.fragmentList.size());
                        mTabAdapter.notifyDataSetChanged();
                    }
                    if (communityPages.size() > 0) {
                        // Scrollable mode lets the extra tabs overflow horizontally instead of
                        // being squeezed into fixed widths.
                        mCommunityTabs.setTabMode(TabLayout.MODE_SCROLLABLE);
                    }
                    // The saved index is applied only if it does not exceed the new tab count. For
                    // example, a saved 3 with 5 tabs is applied, while a saved 6 with 5 tabs is
                    // ignored.
                    if (AppUtils.getFromCustomIntPreferences(getContext(), "tab_pref", "activeTab", 1) <= mCommunityTabs.getTabCount()) {
                        mViewPager.setCurrentItem(AppUtils.getFromCustomIntPreferences(getContext(), "tab_pref", "activeTab", 1));
                    }
                } catch (JSONException exception) {
                    exception.printStackTrace();
                }
            }
        });
    }

    private void setupToolbar(View root) {
        // The toolbar becomes the activity's action bar with an up arrow, which is where this
        // fragment's options menu appears.
        Toolbar toolbar = root.findViewById(R.id.community_landing_toolbar);
        if (getActivity() != null) {
            ((MainActivity) getActivity()).setSupportActionBar(toolbar);
            ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    private void joinCommunity() {
        if (community == null) return;
        // The button is disabled while the request is pending so repeated taps cannot send several
        // join requests.
        mJoinBtn.setText("Joining...");
        mJoinBtn.setEnabled(false);
        socketConnection.joinCommunity(community.getId(), new SocketResponseHandler(getActivity()) {
            @Override
            public void onFailed() {
                super.onFailed();

                // On failure the button goes back to the community's own call-to-action text and
                // becomes tappable again.
                mJoinBtn.setText(community.getJoinCtaText());
                mJoinBtn.setEnabled(true);
                Log.e("appcorp/chat", "Handle join community request failed " + getResponse().toString());
                JSONObject response = getResponse();
                try {
                    // A true limitError means the user has hit a join limit. The parent fragment's
                    // nav controller then moves to the screen for raising it.
                    boolean limitError = JSONUtils.getBooleanFromJSON(response, "limitError");

                    Log.d("appcorp/chat", "onFailed: limitError " + limitError);

                    if (limitError && getParentFragment() != null) {
                        NavHostFragment.findNavController(getParentFragment()).navigate(
                                R.id.action_navigation_community_landing_to_navigation_increase_limit
                        );
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The exception message is shown whether or not the limit navigation happened.
                AppUtils.showToast(getContext(), getException().getMessage(), true);
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                JSONObject response = getResponse();

                // The label changes at once. The join container itself is hidden or kept by
                // updateUI once the membership observer fires.
                mJoinBtn.setText("Joined");
                mJoinBtn.setEnabled(true);

                UserCommunity userCommunity;
                try {
                    userCommunity = JSONUtils.parseUserCommunity(response.getJSONObject("userCommunity"));
                    // Setting the membership triggers the observer, which stores it statically,
                    // redraws the join area and rebuilds the menu with the leave and edit groups.
                    // The member count and the drawer's town limit are then increased by one.
                    communityLandingViewModel.setUserCommunity(userCommunity);
                    communityLandingViewModel.incrementCommunityMembers();
                    mainDrawerViewModel.incrementTownLimit();

                    if (getActivity() != null) {
                        User user_2 = ((MyApplication) getActivity().getApplication()).getUser_2();
                        // The onboarding stage is marked and the user saved only the first time,
                        // so later joins do not rewrite the user.
                        if (!user_2.isOnboardingStageComplete("communityJoined")) {
                            user_2.setOnboardingStageComplete("communityJoined");
                            ((MyApplication) getActivity().getApplication()).setUser(user_2);
                        }
                    }

                    AppUtils.showToast(getContext(), "You have joined the community.", false);
                } catch (JSONException e) {
                    // A parse failure is routed into onFailed with the exception attached, so the
                    // button is restored and the error toast is shown.
                    setException(e);
                    onFailed();
                }
            }
        });
    }

    private void getArgumentData() {
        if (getArguments() != null) {
            // Both values are optional serialized arguments. A missing community falls through to
            // the id and slug lookup below.
            community = (Community) getArguments().getSerializable("community");
            userCommunity = (UserCommunity) getArguments().getSerializable("userCommunity");
        }

        if (community == null) {
            communityId = getArguments().getString("communityId", "");
            urlSlug = getArguments().getString("urlSlug", "");
            Log.d("appcorp/chat", "getArgumentData: communityID: " + communityId + " urlSlug: " + urlSlug);
        } else {
            // With a known community, its id is used directly and both objects are mirrored onto
            // MainActivity for other screens that read them there.
            communityId = community.getId();
            if (getActivity() != null) {
                ((MainActivity) getActivity()).community = community;
                ((MainActivity) getActivity()).userCommunity = userCommunity;
            }
        }

        // Details are always fetched, even when a community came in the arguments, so the view
        // model gets fresh data and the current membership.
        getCommunityDetail();

        // The analytics screen name uses the id when it is known and falls back to the slug.
        if (communityId != null && !communityId.isEmpty()) {
            AnalyticsUtils.logScreenView("community/" + communityId, "Community Landing ");
        } else if (urlSlug != null && !urlSlug.isEmpty()) {
            AnalyticsUtils.logScreenView(urlSlug, "Community Landing ");
        }

    }

    private void getCommunityDetail() {
        Log.e("appcorp/chat", "getCommunityDetail: TAG_HERE this is community landing getCommunityDetails " + ++callCount2 + " times");
        // Either the id or the slug can identify the community. On success the community, its id
        // and the membership are pushed into the view model, which drives the observers in
        // onCreateView.
        socketConnection.getCommunityDetails(communityId, urlSlug, new SocketResponseHandler(getActivity()) {
            @Override
            public void onFailed() {
                super.onFailed();
                Log.e("appcorp/chat", "onFailed: get community details failed to get data");
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                JSONObject response = getResponse();
                try {
                    Log.d("appcorp/chat", "onSuccess: comm view model called success");
                    Community community = JSONUtils.parseCommunity(JSONUtils.getJSONObject(response, "community"));
                    UserCommunity userCommunity = JSONUtils.parseUserCommunity(
                            JSONUtils.getJSONObject(response, "userCommunity")
                    );
                    communityLandingViewModel.setCommunity(community);
                    communityLandingViewModel.setCommunityId(community.getId());
                    communityLandingViewModel.setUserCommunity(userCommunity);

                    // When the screen was opened by slug, the id is learned here and the tabs are
                    // loaded then. If the id was already known, getTabs already ran from
                    // onCreateView and is not repeated.
                    if (communityId == null || communityId.isEmpty()) {
                        communityId = community.getId();
                        getTabs();
                    }

                    // Mirrors the fetched objects onto MainActivity, as getArgumentData does for
                    // argument-supplied ones.
                    if (getActivity() != null) {
                        ((MainActivity) getActivity()).community = community;
                        ((MainActivity) getActivity()).userCommunity = userCommunity;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    AppUtils.showToast(getContext(), "Unable to load community details", false);
                }
            }
        });
    }

    private void init(View root) {

        mCommunityCoverImage = root.findViewById(R.id.community_cover_image);
        mCommunityTabs = root.findViewById(R.id.community_tabs);
        mViewPager = root.findViewById(R.id.community_pager);
        mJoinBtn = root.findViewById(R.id.community_landing_join_btn);
    }

    /**
     * Reads only the static fields and looks up its views through root on each call. The join
     * container has three states: visible with the primary colour for a non-member, visible in red
     * for a member of a paid community without an active payment, and hidden otherwise.
     */
    private void updateUI() {
        ConstraintLayout joinBtnLayout = root.findViewById(R.id.community_landing_join_container);
        ImageView communityImage = root.findViewById(R.id.community_profile_image);
        TextView communityTitle = root.findViewById(R.id.community_title_txt);
        if (community != null) {
            communityTitle.setText(community.getName());
            // Without a cover URI, the cover view is set to GONE and the header shows no image.
            if (community.getCoverPicUri() != null) {
                mCommunityCoverImage.setVisibility(View.VISIBLE);
                Glide.with(getContext())
                        .load(community.getCoverPicUri())
                        .apply(RequestOptions.centerCropTransform())
                        .into(mCommunityCoverImage);
            } else {
                mCommunityCoverImage.setVisibility(View.GONE);
            }
            Glide.with(getContext())
                    .load(community.getProfilePicUri())
                    .apply(RequestOptions.circleCropTransform())
                    .into(communityImage);

            if (userCommunity == null) {
                joinBtnLayout.setVisibility(View.VISIBLE);
                mJoinBtn.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                // A missing or empty call-to-action leaves the button's current text unchanged.
                if (community.getJoinCtaText() != null && community.getJoinCtaText().length() > 0) {
                    mJoinBtn.setText(community.getJoinCtaText());
                }
            } else if (!community.isFree() && !userCommunity.isHasActivePayment()) {
                joinBtnLayout.setVisibility(View.VISIBLE);
                mJoinBtn.setBackgroundColor(Color.RED);
                mJoinBtn.setText("Action Required");
                // Both observers call updateUI, so this state can be reached several times in a
                // row. showActionDialog replaces any open dialog rather than stacking new ones.
                showActionDialog();
            } else {
                joinBtnLayout.setVisibility(View.GONE);
            }
        }
    }

    private void showActionDialog() {
        Log.d("appcorp/chat", "showActionDialog: shown dialog");
        // Dismisses an earlier dialog first, so at most one action dialog is held in the field at
        // a time.
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
        MaterialAlertDialogBuilder materialAlertDialogBuilder = new MaterialAlertDialogBuilder(getContext(), R.style.MyThemeOverlay_MaterialComponents_MaterialAlertDialog);

        // The dialog is shown before its views are looked up, since the custom layout's views are
        // found through the shown dialog.
        alertDialog = materialAlertDialogBuilder
                .setView(R.layout.success_dialog_layout)
                .setCancelable(false)
                .show();

        TextView title = alertDialog.findViewById(R.id.dialog_heading);
        TextView message = alertDialog.findViewById(R.id.dialog_data);
        title.setText("Action Required");
        message.setTextColor(Color.RED);
        message.setText("Your community plan has been expired. Subscribe again to continue");

        Button okBtn = alertDialog.findViewById(R.id.dialog_ok_btn);
        okBtn.setOnClickListener(view -> {
            alertDialog.dismiss();
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("appcorp/chat", "onStart: current tab " + currentTab);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("appcorp/chat", "onResume: current tab " + currentTab);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("appcorp/chat", "onPause: current tab " + currentTab);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves the current tab for the next onCreateView. Clearing the community in the view
        // model is ignored by this fragment's null check, so the static copy remains.
        AppUtils.saveToCustomIntPreferences(getContext(), "tab_pref", "activeTab", currentTab);
        communityLandingViewModel.setCommunity(null);
        Log.d("appcorp/chat", "onStop: current tab " + currentTab);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("appcorp/chat", "onDestroy: called at landing");
        if (getActivity() != null) {
            ((MainActivity) getActivity()).community = null;
            ((MainActivity) getActivity()).userCommunity = null;
        }
        // Resets the saved tab to 1 so a newly created landing screen opens on the default tab,
        // and clears the MainActivity references set earlier.
        AppUtils.saveToCustomIntPreferences(getContext(), "tab_pref", "activeTab", 1);
        Log.d("appcorp/chat", "onDestroy: current tab " + currentTab);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears items left by other menu owners before inflating, so only this screen's actions
        // appear.
        menu.clear();
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.community_actions_menu, menu);
        // Edit is shown to admins and owners, leave to any member who is not the owner, and invite
        // whenever a community is loaded. In any other case each group keeps its visibility as
        // inflated.
        if (community != null && userCommunity != null) {
            menu.setGroupVisible(R.id.community_edit_group,
                    userCommunity.isAdmin() || userCommunity.isOwner());
        }
        if (community != null && userCommunity != null && !userCommunity.isOwner()) {
            menu.setGroupVisible(R.id.community_leave_group, true);
        }
        if (community != null) {
            menu.setGroupVisible(R.id.community_invite_group, true);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_community_add_to_home) {
            Log.d("appcorp/chat", "onOptionsItemSelected: menu clicked");
            // Pinned shortcuts need ShortcutManager, available from API 26. Older devices only get
            // a toast.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (community != null) {

                    ShortcutManager shortcutManager = getContext().getSystemService(ShortcutManager.class);

                    // Looks through pinned shortcuts for one whose id equals the community id, the
                    // same id given to the shortcut created below.
                    List<ShortcutInfo> shortcutInfoList = shortcutManager.getPinnedShortcuts();

                    Log.d("appcorp/chat", "onOptionsItemSelected: " + shortcutInfoList);

                    if (shortcutInfoList != null && !shortcutInfoList.isEmpty()) {
                        Log.d("appcorp/chat", "onOptionsItemSelected: current shortcut is not null");
                        for (ShortcutInfo shortcutInfo : shortcutInfoList) {
                            if (shortcutInfo.getId().equals(community.getId())) {
                                Log.d("appcorp/chat", "onOptionsItemSelected: shortcut with this id already exists " + isAlreadyPinned.get());
                                isAlreadyPinned.compareAndSet(false, true);
                                Log.d("appcorp/chat", "onOptionsItemSelected: shortcut already pinned changed " + isAlreadyPinned.get());
                                AppUtils.showToast(getContext(), "Shortcut already exist for " + community.getName(), false);
                                break;
                            }
                        }
                    }

                    if (!isAlreadyPinned.get()) {
                        // A non-cancelable loading dialog covers the icon download, which runs on
                        // a new thread so network access stays off the main thread.
                        AlertDialog dialog = new MaterialAlertDialogBuilder(getContext(), R.style.MyThemeOverlay_MaterialComponents_MaterialAlertDialog)
                                .setView(R.layout.loading_dialog_layout)
                                .setCancelable(false)
                                .show();
                        // Fetch bitmap from network
                        Bitmap[] iconBitmap = {null};
                        Thread thread = new Thread(() -> {
                            try {
                                // The stream is closed by try-with-resources once the bitmap has
                                // been decoded.
                                try (InputStream iconStream = new URL(community.getProfilePicUri()).openConnection().getInputStream()) {
                                    iconBitmap[0] = BitmapFactory.decodeStream(iconStream);
                                }

                                if (shortcutManager.isRequestPinShortcutSupported()) {
                                    Log.d("appcorp/chat", "onOptionsItemSelected: " + isAlreadyPinned.get());
                                    if (!isAlreadyPinned.get()) {
                                        dialog.dismiss();
                                        Log.d("appcorp/chat", "onOptionsItemSelected: need to create shortcut" + community.getId());
                                        // The shortcut id is the community id, which is what the
                                        // pinned-shortcut check compares against. Its intent opens
                                        // a VIEW URI ending in that id.
                                        ShortcutInfo shortcutInfo = new ShortcutInfo.Builder(getContext(), community.getId())
                                                .setShortLabel(community.getName())
                                                .setIcon(Icon.createWithBitmap(iconBitmap[0]))
                                                .setIntent(new Intent("android.intent.action.VIEW",
                                                        Uri.parse("ptapp://communityLanding/" + community.getId())))
                                                .build();

                                        Intent pinnedShortcutCallbackIntent = new Intent("fhapp.intent.action.SHORTCUT_ADDED");
                                        // Limiting the callback intent to this app's package keeps
                                        // the success broadcast inside the app.
                                        pinnedShortcutCallbackIntent.setPackage(getContext().getPackageName());

                                        PendingIntent successCallback = PendingIntent.getBroadcast(getContext(),
                                                0, pinnedShortcutCallbackIntent, 0);

                                        // Asks the launcher to pin the shortcut. The IntentSender
                                        // is fired only if the user confirms the pin.
                                        shortcutManager.requestPinShortcut(shortcutInfo,
                                                successCallback.getIntentSender());
                                    }
                                } else {
                                    Log.d("appcorp/chat", "onOptionsItemSelected: launcher does not support shortcut");
                                    dialog.dismiss();
                                    if (getActivity() != null) {
                                        getActivity().runOnUiThread(() -> AppUtils.showToast(getContext(), "Your device does not support App Shortcuts", false));
                                    }
                                }
                            } catch (Exception e) {
                                // Any failure during the download or shortcut building ends here,
                                // and the toast and dismissal are posted to the UI thread.
                                e.printStackTrace();

                                if (getActivity() != null) {
                                    getActivity().runOnUiThread(() -> {
                                        AppUtils.showToast(getContext(), "An error while creating App Shortcut", false);

                                        dialog.dismiss();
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
            if (community != null && userCommunity != null) {
                // The sheet receives this fragment as its listener, so a tap comes back through
                // onIntentSheetClick or onIntentSheetCancel.
                customUrlIntentBottomSheetFragment = new CustomUrlIntentBottomSheetFragment(this);
                customUrlIntentBottomSheetFragment.show(getChildFragmentManager(), customUrlIntentBottomSheetFragment.getTag());

            } else {
                AppUtils.showToast(getContext(), "Unable to edit community", false);
            }

        } else if (item.getItemId() == R.id.menu_community_leave) {

            if (community != null) {
                // In this dialog "Yes" is the negative button and triggers the leave request,
                // while the positive button shows the platform's "No" and only closes the dialog.
                new android.app.AlertDialog.Builder(getContext())
                        .setTitle("Leave Town")
                        .setMessage("You are going to leave \"" + community.getName() + "\". You won't get any new updates from this Town.\n\nYou will lose access to any programs & chat groups you have joined from this town. \n\nDo you really want to proceed?")
                        .setIcon(android.R.drawable.ic_dialog_info)
                        // Specifying a listener allows you to take an action before dismissing the dialog.
                        // The dialog is automatically dismissed when a dialog button is clicked.
                        .setNegativeButton("Yes", (dialog, which) -> {
                            socketConnection.leaveCommunity(community.getId(), new SocketResponseHandler(getActivity()) {
                                @Override
                                public void onFailed() {
                                    super.onFailed();
                                }

                                @Override
                                public void onSuccess() {
                                    super.onSuccess();
                                    Log.d("appcorp/chat", "onSuccess: " + getResponse());
                                    // After a successful leave, the drawer's town count is
                                    // decreased by one and this screen is popped from
                                    // MainActivity's navigation stack.
                                    mainDrawerViewModel.decrementTownLimit();
                                    if (getActivity() != null) {
                                        ((MainActivity) getActivity()).navController.popBackStack();
                                    }
                                }
                            });

                        })
                        // A null listener allows the button to dismiss the dialog and take no further action.
                        .setPositiveButton(android.R.string.no, null)
                        .show();
            }

        } else if (item.getItemId() == R.id.menu_community_invite) {
            // The server returns the share text, which is handed to the system chooser as a
            // plain-text send intent.
            socketConnection.inviteToCommunity(community.getId(), new SocketResponseHandler(getActivity()) {
                @Override
                public void onFailed() {
                    super.onFailed();

                    Log.e("appcorp/chat", "onFailed: Failed invite to community");

                    AppUtils.showToast(getContext(), "Failed to invite", false);
                }

                @Override
                public void onSuccess() {
                    super.onSuccess();
                    JSONObject response = getResponse();

                    try {
                        String sharerText = JSONUtils.getStringFromJSON(response, "sharerText");
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.putExtra(Intent.EXTRA_TEXT, sharerText);
                        sendIntent.setType("text/plain");

                        Intent shareIntent = Intent.createChooser(sendIntent, null);
                        startActivity(shareIntent);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            });
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onIntentSheetClick(String packageName) {
        // Builds the edit page URL from the community id and restricts the VIEW intent to the
        // package chosen in the bottom sheet. The new-task flag allows it to start from the
        // application context returned by getContext.
        String editUrl = "https://towns.example/community/edit/" + community.getId();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(editUrl));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        intent.setPackage(packageName);
        try {
            getContext().startActivity(intent);
            customUrlIntentBottomSheetFragment.dismiss();
        } catch (ActivityNotFoundException ex) {
            // Fall back to the default browser
            customUrlIntentBottomSheetFragment.dismiss();
            // Clearing the package removes the restriction, so any app that handles the URL can
            // open it. The sheet is dismissed before this retry.
            intent.setPackage(null);
            getContext().startActivity(intent);
        }
    }

    @Override
    public void onIntentSheetCancel() {

    }
}
