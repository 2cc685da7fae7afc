package org.calladex.messenger2.ui.explore.newExplore;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.calladex.messenger2.MainActivity;
import org.calladex.messenger2.R;
import org.calladex.messenger2.ui.explore.Tabs.CommunityExplore;
import org.calladex.messenger2.ui.explore.Tabs.CommunityExploreViewModel;
import org.calladex.messenger2.ui.explore.Tabs.PeopleExplore;
import org.calladex.messenger2.ui.explore.Tabs.PostsExplore;
import org.calladex.messenger2.ui.explore.Tabs.ProgramsExplore;
import org.calladex.messenger2.ui.explore.newExplore.MyCommunities.MyCommunitiesFragment;
import org.calladex.messenger2.ui.explore.newExplore.SuggestedCommunities.SuggestedCommunitiesFragment;
import org.calladex.messenger2.utils.AnalyticsUtils;

/**
 * Explore screen: a search field over the tabs communities, posts, programs and people, which
 * observe the query through the activity-scoped ExploreNewViewModel, then the user's own
 * communities and the suggested ones. The argument "showSuggested" opens the suggested tab.
 */
public class ExploreNewFragment extends Fragment {

    private static final int SUGGESTED_TAB = 5;

    private ExploreNewViewModel exploreNewViewModel;
    private CommunityExploreViewModel communityExploreViewModel;
    private ViewPager mViewPager;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both view models are scoped to the activity, the same instances the tabs get.
        exploreNewViewModel = new ViewModelProvider(requireActivity()).get(ExploreNewViewModel.class);
        communityExploreViewModel = new ViewModelProvider(requireActivity()).get(CommunityExploreViewModel.class);
        View root = inflater.inflate(R.layout.fragment_explore_new, container, false);
        AnalyticsUtils.logScreenView("explore", "Explore");

        Toolbar toolbar = root.findViewById(R.id.explore_new_toolbar);
        if (getActivity() != null) {
            ((MainActivity) getActivity()).setSupportActionBar(toolbar);
        }

        // The field starts with the query kept in the view model, so coming back to this screen
        // shows what the tabs are filtered by.
        EditText searchEditTxt = root.findViewById(R.id.explore_new_search_txt);
        searchEditTxt.setText(exploreNewViewModel.getSearchQuery().getValue());
        // Only the IME search action is handled. An empty field resets the tabs to no query.
        searchEditTxt.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                if (getActivity() != null) {
                    MainActivity.KeyBoard.hideForced(getActivity());
                }
                exploreNewViewModel.setSearchQuery(searchEditTxt.getText().toString().trim());
                return true;
            }
            return false;
        });

        TabLayout tabLayout = root.findViewById(R.id.explore_new_tabs);
        mViewPager = root.findViewById(R.id.explore_new_pager);
        // The child fragment manager keeps the tabs nested in this fragment, so they reach the
        // navigation controller through getParentFragment().
        mViewPager.setAdapter(new ExplorePagerAdapter(getChildFragmentManager(), this));
        tabLayout.setupWithViewPager(mViewPager);

        Bundle args = getArguments();
        if (args != null && args.getBoolean("showSuggested", false)) {
            communityExploreViewModel.setShouldShowSuggested(true);
            showSuggestedCommunities();
        }
        return root;
    }

    /**
     * Switches to the suggested communities tab, for example from the explore button of an empty
     * joined-communities list.
     */
    public void showSuggestedCommunities() {
        if (mViewPager != null) {
            mViewPager.setCurrentItem(SUGGESTED_TAB);
        }
    }

    /**
     * The explore tabs. Only the visible one is resumed; a new tab fragment is made each time the
     * pager asks for one. The user's communities get the host, whose suggested tab their explore
     * button opens.
     */
    private static class ExplorePagerAdapter extends FragmentStatePagerAdapter {

        private static final String[] TITLES = {"Communities", "Posts", "Programs", "People", "My Communities", "Suggested"};

        private final ExploreNewFragment host;

        ExplorePagerAdapter(@NonNull FragmentManager fm, ExploreNewFragment host) {
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            this.host = host;
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 1:
                    return new PostsExplore();
                case 2:
                    return new ProgramsExplore();
                case 3:
                    return new PeopleExplore();
                case 4:
                    return new MyCommunitiesFragment(host);
                case SUGGESTED_TAB:
                    return new SuggestedCommunitiesFragment();
                default:
                    return new CommunityExplore();
            }
        }

        @Override
        public int getCount() {
            return TITLES.length;
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            return TITLES[position];
        }
    }
}
