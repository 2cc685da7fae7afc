/*
 * Drives the navigation drawer header. It shows the signed-in user's name, email, picture and the
 * app version, and forwards taps to whichever listeners the host registered. The user comes first
 * from the application at attach time, then from the activity-scoped MainDrawerViewModel, whose
 * LiveData re-runs updateUI on each change. Each of the three listener slots holds one listener:
 * register replaces it and unregister clears it. The host must call setUpDrawer with its
 * DrawerLayout and Toolbar to connect the hamburger toggle.
 */
package org.calladex.messenger2;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import org.calladex.messenger2.models.User;
import org.calladex.messenger2.utils.AnalyticsUtils;

public class MainDrawerFragment extends Fragment {

    private TextView mUserName, mUserEmail, mProfileBtn, mExploreBtn, mCreatePostBtn, mNotificationBtn,
            mChatsBtn, mVersion, mFollowBtn, mTownText, mCreateMyTownTxt;
    private ImageView mFollowTxt, mUserImg, mFHGroupLogo;
    private ProgressBar mProgressBar;

    private TextView mIncreaseLimitCTA;

    private ActionBarDrawerToggle mDrawerToggle;

    private MainDrawerViewModel mViewModel;

    private MyApplication application;

    /**
     * Receives the explore, create-post, notification and chats taps. init's handlers call it
     * without a null check, so it must be registered before those buttons are tapped.
     */
    private NavBarItemClickListener navBarItemClickListener;

    /**
     * Profile, create-town and follow taps go to whichever of the two drawer slots are set. A
     * follow tap means follow-topic to this slot and increase-limit to the second.
     */
    private NavDrawerItemClickListener navDrawerItemClickListener;

    private NavDrawerItemClickListener2 navDrawerItemClickListener2;

    /**
     * Kept from onAttach so updateUI can hand it to Glide.
     */
    private Context context;
    private MainActivity activity;

    private User user;

    public void registerNavItemClickListener(NavBarItemClickListener nFragment) {
        this.navBarItemClickListener = nFragment;
    }

    public void registerNavDrawerClickListener(NavDrawerItemClickListener nFragment) {
        this.navDrawerItemClickListener = nFragment;
    }

    public void registerNavDrawerClickListener2(NavDrawerItemClickListener2 nFragment) {
        this.navDrawerItemClickListener2 = nFragment;
    }

    /**
     * The argument is not compared, so the slot is cleared whichever listener currently fills it.
     */
    public void unregisterNavItemClickListener(NavBarItemClickListener nFragment) {
        this.navBarItemClickListener = null;
    }

    public void unregisterNavDrawerClickListener(NavDrawerItemClickListener nFragment) {
        this.navDrawerItemClickListener = null;
    }

    public void unregisterNavDrawerClickListener2(NavDrawerItemClickListener2 nFragment) {
        this.navDrawerItemClickListener2 = null;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        this.context = context;

        activity = (MainActivity) getActivity();

        // Without an activity the method returns early, leaving application and user unset.
        if (activity == null) {
            return;
        }

        application = (MyApplication) activity.getApplication();

        // user stays null when signed out, so onCreateView skips the first updateUI.
        if (application.isUserLoggedIn()) {
            user = application.getUser_2();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Scoped to the activity, so the same instance is shared with other fragments of
        // MainActivity that set or change the user.
        mViewModel = new ViewModelProvider(requireActivity()).get(MainDrawerViewModel.class);

        View view = inflater.inflate(R.layout.main_drawer_fragment, container, false);

        init(view);

        // Fills the header at once from the application's copy. The observer below may run
        // updateUI again, since LiveData delivers its latest value to a newly active observer.
        if (user != null) {
            Log.d("app/chat", "onCreateView: TAG_HERE is called");
            updateUI(user);
        }

        mViewModel.getUserMutableLiveData().observe(getViewLifecycleOwner(), new Observer<User>() {
            @Override
            public void onChanged(User user) {
                if (user != null) {
                    Log.d("app/chat", "onCreateView: TAG_HERE  called from observer");
                    updateUI(user);
                }
            }
        });

        mProfileBtn.setOnClickListener(v -> {
            Log.e("app/chat", "Click happened on btnOpenAccount");

            // Profile taps do nothing when signed out. When signed in, the second listener is
            // called before the first.
            if (application.isUserLoggedIn()) {
                AnalyticsUtils.log("sidenav_profile_click");

                if (navDrawerItemClickListener2 != null) {
                    navDrawerItemClickListener2.onProfileClick();
                }

                if (navDrawerItemClickListener != null) {
                    navDrawerItemClickListener.onProfileClick();
                }
            }
        });

        return view;
    }

    public void updateUI(User user) {
        this.mUserName.setText(user.getDisplayName());
        this.mUserEmail.setText(user.getEmail());
        // Built from the build constant, for example "Version 5.14.17".
        this.mVersion.setText("Version " + BuildConfig.VERSION_NAME);

        // Glide is bound to the context stored in onAttach and circle-crops the profile picture
        // into mUserImg.
        Glide.with(context)
                .load(user.getProfilePicUri())
                .apply(RequestOptions.circleCropTransform())
                .into(mUserImg);

        int numCommRemaining = Math.min(
                user.getNumCommunitiesJoined(),
                user.getNumCommunitiesAllowed());

        numCommRemaining = user.getNumCommunitiesAllowed();

    }

    private void init(View root) {
        mUserName = root.findViewById(R.id.drawer_user_name);
        mUserEmail = root.findViewById(R.id.drawer_user_email);
        mProfileBtn = root.findViewById(R.id.drawer_profile_btn);
        mExploreBtn = root.findViewById(R.id.drawer_explore_btn);
        mCreatePostBtn = root.findViewById(R.id.drawer_create_post_btn);
        mNotificationBtn = root.findViewById(R.id.drawer_notifications_btn);
        mChatsBtn = root.findViewById(R.id.drawer_chats_btn);
        mUserImg = root.findViewById(R.id.drawer_user_image);
        mVersion = root.findViewById(R.id.drawer_version);
        mFollowTxt = root.findViewById(R.id.drawer_follow_icon);
        mFollowBtn = root.findViewById(R.id.drawer_follow_button);
        mFHGroupLogo = root.findViewById(R.id.drawer_fh_feedback_group_logo);
        mCreateMyTownTxt = root.findViewById(R.id.drawer_create_my_town_text);

        // These four taps go straight to navBarItemClickListener with no null check.
        mExploreBtn.setOnClickListener(v -> navBarItemClickListener.onExploreClick());

        mCreatePostBtn.setOnClickListener(v -> navBarItemClickListener.onCreatePostClick());

        mNotificationBtn.setOnClickListener(v -> navBarItemClickListener.onNotificationClick());

        mChatsBtn.setOnClickListener(v -> navBarItemClickListener.onChatsClick());

        // The logo and the create-my-town text trigger the same action on both drawer listeners,
        // the first and then the second.
        mFHGroupLogo.setOnClickListener(v -> {
            if (navDrawerItemClickListener != null) {
                navDrawerItemClickListener.onCreateTownClick();
            }

            if (navDrawerItemClickListener2 != null) {
                navDrawerItemClickListener2.onCreateTownClick();
            }
        });

        mCreateMyTownTxt.setOnClickListener(v -> {
            if (navDrawerItemClickListener != null) {
                navDrawerItemClickListener.onCreateTownClick();
            }

            if (navDrawerItemClickListener2 != null) {
                navDrawerItemClickListener2.onCreateTownClick();
            }
        });

        // One tap reaches both listeners with different meanings: follow-topic on the first and
        // increase-limit on the second.
        mFollowBtn.setOnClickListener(v -> {
            if (navDrawerItemClickListener != null) {
                navDrawerItemClickListener.onFollowTopicClicked();
            }

            if (navDrawerItemClickListener2 != null) {
                navDrawerItemClickListener2.onIncreaseLimitClicked();
            }

        });
    }

    public void setUpDrawer(DrawerLayout drawerLayout, Toolbar toolbar) {
        // The toggle ties the toolbar's hamburger icon to the drawer, and the two strings serve as
        // the open and close accessibility descriptions.
        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Analytics is logged only on open, while slide and close just defer to the base
                // toggle.
                AnalyticsUtils.log("hamburger_menu_open");
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }
        };

        // Without this listener the icon would not follow slide progress or open and close state.
        drawerLayout.addDrawerListener(mDrawerToggle);

        // Posted so syncState runs after the current message, once the layout has settled and the
        // drawer's state is known.
        drawerLayout.post(() -> mDrawerToggle.syncState());
    }

    public interface NavBarItemClickListener {

        void onExploreClick();

        void onCreatePostClick();

        void onNotificationClick();

        void onChatsClick();
    }

    public interface NavDrawerItemClickListener {

        void onProfileClick();

        void onFollowTopicClicked();

        void onCreateTownClick();

    }

    public interface NavDrawerItemClickListener2 {

        void onProfileClick();

        void onCreateTownClick();

        void onIncreaseLimitClicked();

    }

}
