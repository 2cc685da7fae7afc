package org.calladex.messenger2.ui.home;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * Pages of the home screen, in the order HomeFragment builds them: index 0 is the feed and index 1
 * the programs. The tab labels come from getPageTitle, by the same index.
 */
public class HomePagerAdapter extends FragmentPagerAdapter {

    private static final String[] TITLES = {"Feed", "Programs"};

    private final ArrayList<Fragment> fragments;

    public HomePagerAdapter(@NonNull FragmentManager fm, ArrayList<Fragment> fragments) {
        // Only the visible page is resumed; the other stays at STARTED.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.fragments = fragments;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        return position < TITLES.length ? TITLES[position] : null;
    }
}
