/*
 * Supplies a pager with three starting pages, each paired by index with an upper-case tab title
 * kept in a parallel list. addFragment inserts a page and its title at the same index in both
 * lists so they stay aligned. getItem, getPageTitle and getCount all read those lists by position.
 */
package org.calladex.messenger2.ui.explore.community;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

import org.calladex.messenger2.newUI.town_landing.chat.TownChatFragment;
import org.calladex.messenger2.newUI.town_landing.live.TownLiveFragment;
import org.calladex.messenger2.ui.explore.community.about.AboutFragment;

public class CommunityDynamicPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Fragments are created once, when the adapter is built, and handed out by position, so the
     * pager gets the same instance each time it asks for a page.
     */
    public ArrayList<Fragment> fragmentList = new ArrayList<Fragment>() {{
        add(new AboutFragment());
        add(new TownChatFragment());
        add(new TownLiveFragment());
    }};
    /**
     * Must match fragmentList in order and size: the title at index 1 labels the fragment at index
     * 1.
     */
    private ArrayList<String> fragmentListTitle = new ArrayList<String>() {{
        add("ABOUT");
        add("CHAT");
        add("RESOURCES");
    }};

    public CommunityDynamicPagerAdapter(@NonNull FragmentManager fm, int behavior) {
        super(fm, behavior);
    }

    /**
     * Inserting shifts later pages and titles right by one. For example, adding at 1 to the three
     * defaults gives four pages, and the CHAT page moves to 2.
     */
    public void addFragment(Fragment fragment, String title, int position) {
        fragmentList.add(position, fragment);
        fragmentListTitle.add(position, title);
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        return fragmentListTitle.get(position);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return fragmentList.get(position);
    }

    @Override
    public int getCount() {
        return fragmentList.size();
    }
}
