/*
 * Shows the home screen: a toolbar, a pager with feed and programs tabs, and the activity's
 * navigation drawer, and redirects to login or name sign-up when the user's state calls for it.
 * onCreateView inflates the layout, lets init set the toolbar and the static motion layout, and
 * builds the pager. onActivityCreated then hands that toolbar to the drawer and registers this
 * fragment as its click listener, so it relies on onCreateView running first. Drawer callbacks
 * navigate through the parent fragment's NavController, then close the drawer. The create-town
 * sheet is kept in a field so onIntentSheetClick can dismiss it after opening the link.
 */
package org.calladex.messenger2.ui.home;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

import org.calladex.messenger2.MainActivity;
import org.calladex.messenger2.MainDrawerFragment;
import org.calladex.messenger2.MainDrawerViewModel;
import org.calladex.messenger2.MyApplication;
import org.calladex.messenger2.R;
import org.calladex.messenger2.ui.explore.CustomUrlIntentBottomSheetFragment;
import org.calladex.messenger2.ui.explore.OnIntentSheetClicked;
import org.calladex.messenger2.ui.home.feed.HomeFeedFragment;
import org.calladex.messenger2.ui.home.programs.HomeProgramsFragment;
import org.calladex.messenger2.utils.AnalyticsUtils;

public class HomeFragment extends Fragment implements MainDrawerFragment.NavDrawerItemClickListener, OnIntentSheetClicked {
    private View root;
    private Toolbar mToolbar;
    private MainDrawerViewModel mainDrawerViewModel;
    public MainDrawerFragment drawerFragment;
    private DrawerLayout drawerLayout;
    public static MotionLayout motionLayout;
    private CustomUrlIntentBottomSheetFragment customUrlIntentBottomSheetFragment;

    public HomeFragment() {}

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment instance across activity recreation, so fields such as
        // drawerFragment survive while the views are still rebuilt.
        setRetainInstance(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Checks the login state on every view creation, so a logged-out user is sent to login
        // even when the home view was restored.
        if(getActivity()!=null) {
            boolean loggedIn = ((MyApplication) getActivity().getApplication()).isUserLoggedIn();
            if (!loggedIn) goToLogin();
        }
    }

    public void goToLogin() {
        // Navigation goes through the parent fragment's controller, and with no parent the call
        // does nothing.
        if(getParentFragment() != null) {
            NavController navController = NavHostFragment.findNavController(getParentFragment());
            navController.navigate(R.id.action_navigation_home_to_navigation_login);}
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if(getActivity() != null){
            ((MainActivity) getActivity()).showBottomBar();
            ((MainActivity) getActivity()).unlockDrawer();
        }
        // mToolbar was set by init during onCreateView, which the lifecycle runs before this
        // method, so the drawer gets the toolbar of the current view.
        drawerFragment = ((MainActivity)getActivity()).drawerFragment;
        drawerLayout = ((MainActivity)getActivity()).drawerLayout;
        drawerFragment.setUpDrawer(drawerLayout, mToolbar);
        // After this registration the drawer's clicks arrive in onProfileClick, onCreateTownClick
        // and onFollowTopicClicked below.
        drawerFragment.registerNavDrawerClickListener(this);
    }

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Scoped to the activity, so this view model instance is shared with any other fragment of
        // the same activity that requests it.
        mainDrawerViewModel = new ViewModelProvider(requireActivity()).get(MainDrawerViewModel.class);

        root = inflater.inflate(R.layout.home_fragment, container, false);
        AnalyticsUtils.logScreenView("home", "Home");
        MainActivity.KeyBoard.hideForced(getActivity());
        init(root);
        // The list order is the order handed to the pager adapter: feed first, programs second.
        ArrayList<Fragment> fragments = new ArrayList<Fragment>() {{
            add(new HomeFeedFragment());
            add(new HomeProgramsFragment());
        }};
        // Pushes the stored user into the shared drawer view model only when one is present.
        if(((MyApplication) getActivity().getApplication()).getUser_2() != null){
            mainDrawerViewModel.setUserMutableLiveData(((MyApplication) getActivity().getApplication()).getUser_2());
        }
        TabLayout tabLayout = root.findViewById(R.id.home_tabs);
        ViewPager tabsViewPager = root.findViewById(R.id.home_pager);
        // Uses the child fragment manager, so the page fragments belong to this fragment rather
        // than to the activity.
        HomePagerAdapter homePagerAdapter = new HomePagerAdapter(getChildFragmentManager(), fragments);
        tabsViewPager.setAdapter(homePagerAdapter);
        // Creates the tabs from the adapter's pages and keeps the tab selection and the visible
        // page in sync.
        tabLayout.setupWithViewPager(tabsViewPager);
        // A user who exists but has not completed the "nameFilled" onboarding stage is sent to the
        // name sign-up screen; this uses this fragment's own controller, unlike the other
        // navigations.
        if (getActivity() != null && ((MyApplication) getActivity().getApplication()).getUser_2() != null && !((MyApplication) getActivity().getApplication()).getUser_2().isOnboardingStageComplete("nameFilled")) {
            NavController navController = NavHostFragment.findNavController(this);
            navController.navigate(R.id.action_navigation_home_to_signUpNameFragment);
        }
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Logs the current user's id and the selected tab's label as a "home_tab_change"
                // event.
                Bundle bundle = new Bundle();
                bundle.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
                bundle.putString("selectedTab", tab.getText().toString());
                AnalyticsUtils.log("home_tab_change", bundle);

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        return root;
    }
    private void init(View root) {
        mToolbar = (Toolbar) root.findViewById(R.id.toolbar_home);
        ((MainActivity)getActivity()).setSupportActionBar(mToolbar);
        // This field is static, so it points at the most recently inflated home layout until that view is destroyed.
        motionLayout = (MotionLayout) root.findViewById(R.id.home_motion_layout);
        // Tapping the toolbar opens the user interest screen.
        mToolbar.setOnClickListener(view -> {
            if(getParentFragment() != null) {
                NavController navController = NavHostFragment.findNavController(getParentFragment());
                navController.navigate(R.id.action_navigation_home_to_navigation_user_interest);
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Clears the static reference only while it still points at this fragment's layout, so a
        // newer home layout that has already replaced it is left in place.
        if (root != null && motionLayout == root.findViewById(R.id.home_motion_layout)) {
            motionLayout = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onProfileClick() {
        // Navigation failures are caught and printed so that the drawer still closes below.
        try{
            if(getParentFragment() != null) {
                NavController navController = NavHostFragment.findNavController(getParentFragment());
                navController.navigate(R.id.action_navigation_home_to_accountFragment);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        drawerLayout.close();
    }
    @Override
    public void onCreateTownClick() {
        try{
            // Passes this fragment as the sheet's callback and keeps the sheet in a field so
            // onIntentSheetClick can dismiss it later.
            customUrlIntentBottomSheetFragment = new CustomUrlIntentBottomSheetFragment(this);
            customUrlIntentBottomSheetFragment.show(getChildFragmentManager(), customUrlIntentBottomSheetFragment.getTag());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        drawerLayout.close();
    }
    @Override
    public void onFollowTopicClicked() {
        try{
            if(getParentFragment() != null) {
                NavController navController = NavHostFragment.findNavController(getParentFragment());
                // Follow-topic opens the increase-limit screen.
                navController.navigate(R.id.action_navigation_home_to_increaseLimitFragment);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        drawerLayout.close();
    }
    @Override
    public void onIntentSheetClick(String packageName) {
        // Builds a view intent for a fixed link and restricts it with setPackage to the app the
        // user picked in the sheet; NEW_TASK is added because it is started from a context.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/create-community"));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setPackage(packageName);
        try {
            getContext().startActivity(intent);
            // The sheet is dismissed only after the activity has started.
            customUrlIntentBottomSheetFragment.dismiss();
        }catch (ActivityNotFoundException e) {
            // chosen app can't open the link, fall back to any handler
            customUrlIntentBottomSheetFragment.dismiss();
            intent.setPackage(null);
            getContext().startActivity(intent);

        }
    }
    @Override
    public void onIntentSheetCancel() {

    }
}
