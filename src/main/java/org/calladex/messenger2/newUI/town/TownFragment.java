/*
 * Shows a town screen with two lists: the user's joined towns in a vertical list and suggested or
 * tag-filtered towns in a two-column grid, both fetched through the shared socket connection. Each
 * server reply is written into TownViewModel LiveData, and observers registered in onCreateView
 * pass it to the adapters and switch between each list and its empty-state text. A chip row built
 * from fetched tags drives filtering: checking a chip sets the view model's chip tag, and that
 * observer resets both lists and their page counters and fetches again. Scrolling near the end
 * loads further suggested pages, while the "See all" callback pages the joined list.
 */
package org.calladex.messenger2.newUI.town;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.calladex.messenger2.ui.explore.newExplore.MyCommunities.MyCommunitiesAdapter;
import org.calladex.messenger2.MainActivity;
import org.calladex.messenger2.MyApplication;
import org.calladex.messenger2.R;
import org.calladex.messenger2.config.Constants;
import org.calladex.messenger2.models.Community;
import org.calladex.messenger2.models.Tag;
import org.calladex.messenger2.models.UserCommunity;
import org.calladex.messenger2.net.SocketConnection;
import org.calladex.messenger2.net.SocketResponseHandler;
import org.calladex.messenger2.newUI.listeners.MyTownClickListener;
import org.calladex.messenger2.newUI.modals.MyTown;
import org.calladex.messenger2.ui.explore.OnCommunityClickListener;
import org.calladex.messenger2.utils.JSONUtils;
import org.calladex.messenger2.utils.NestedScrollLoadMoreListener;
import org.json.JSONException;

public class TownFragment extends Fragment implements MyTownClickListener, OnCommunityClickListener {

    private TownViewModel townViewModel;

    private SocketConnection socketConnection;

    private RecyclerView suggestedTownRV;

    private RecyclerView myTownRV;

    private MyTownsAdapter myTownsAdapter;

    private List<MyTown> myTownList = new ArrayList<>();

    private Toolbar mToolbar;

    private NestedScrollView nestedScrollView;

    private ChipGroup mTownChipGrp;

    /**
     * Search text sent with both list requests; nothing in this class changes it, so it stays
     * empty.
     */
    private String query = "";

    /**
     * Current filter, either "suggested" for the All chip or a tag id; it is sent as the search
     * type for the grid and as the single tag for the joined list.
     */
    private String filterBy = "suggested";

    /**
     * 1-based page of the suggested grid; scroll loading raises it, a failed request rolls it
     * back, and a filter change resets it to 1.
     */
    private int currentPage = 1;

    /**
     * 1-based page of the joined list, raised by each "See all" click and reset to 1 on a filter
     * change.
     */
    private int myTownCurrentPage = 1;

    private int limit = Constants.PAGING_LIMIT;

    /**
     * Page size of the joined list; the observer's threshold of 5 for showing "See all" matches
     * it.
     */
    private int MY_TOWN_LIMIT = 5;

    /**
     * True while a suggested page is in flight, so the scroll listener does not request another
     * page on top of it.
     */
    private boolean isScrollLoading = false;

    /**
     * Set once a suggested page comes back empty; scroll loading stays off until a filter change
     * clears it.
     */
    private boolean isLastPage = false;

    private TextView mAddBtn;

    private ImageView mSearchBtn;

    private MaterialButton mCreateTownBtn;

    private MyCommunitiesAdapter suggestedAdapter;

    /**
     * Chips in display order, the synthetic All tag first and then the fetched tags; the check
     * listener maps a chip's text back to a tag id through this list.
     */
    private List<Tag> tagsList = new ArrayList<>();

    private List<Community> communities = new ArrayList<>();

    private List<Community> myCommunities = new ArrayList<>();

    private List<UserCommunity> myUserCommunities = new ArrayList<>();

    /**
     * Whether the joined list may show "See all"; cleared when a joined page is empty and restored
     * on a filter change.
     */
    private boolean isShowSeeAll = true;

    private TextView mMyTownNoDataContainer;

    private TextView mSuggestedTownNoDataContainer;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The shared connection is fetched here so it is ready before onCreateView starts any
        // request.
        socketConnection = SocketConnection.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Scoped to this fragment, so the view model outlives a recreated view while the fragment
        // itself remains.
        townViewModel = new ViewModelProvider(this).get(TownViewModel.class);
        View root = inflater.inflate(R.layout.fragment_town, container, false);
        // init must run before the observers below are registered, so they first see the empty
        // lists it stores.
        init(root);
        // Also binds mSearchBtn and mAddBtn, which the click listeners set below rely on.
        setUpToolbar(root);
        // The adapter starts with the fragment's local lists and the application's current user;
        // later pages reach it through the observers.
        myTownsAdapter = new MyTownsAdapter(myUserCommunities, myCommunities, false, this,
                ((MyApplication) getActivity().getApplication()).getUser_2());
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        myTownRV.setLayoutManager(linearLayoutManager);
        myTownRV.setAdapter(myTownsAdapter);
        suggestedAdapter = new MyCommunitiesAdapter(communities, this);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 2);
        suggestedTownRV.setLayoutManager(gridLayoutManager);
        suggestedTownRV.setAdapter(suggestedAdapter);
        mSearchBtn.setOnClickListener(v -> {
            // Search is only opened when this fragment sits inside a parent fragment.
            Fragment parentFragment = getParentFragment();
            if (parentFragment != null)
                Navigation.findNavController(v).navigate(R.id.action_navigation_town_to_navigation_search);
        });
        mAddBtn.setOnClickListener(v -> Navigation.findNavController(v).navigate(R.id.action_navigation_town_to_navigation_change_interest));
        // Opens the create page in whatever app handles ACTION_VIEW for that address.
        mCreateTownBtn.setOnClickListener(v -> startActivity(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://communityapp.example/create-community"))));
        // Rebuilds the whole chip row whenever the tag list changes; the view model starts with an
        // empty list, so no chips appear until getTags replies.
        townViewModel.getTags().observe(getViewLifecycleOwner(), tags -> {
            if (tags != null) {
                if (tags.size() > 0) {
                    // The first chip is a synthetic "All" tag that maps to the suggested filter
                    Tag allTags = new Tag();
                    allTags.setTitle("All");
                    allTags.setId("suggested");
                    tagsList.clear();
                    tagsList.add(allTags);
                    tagsList.addAll(tags);
                    mTownChipGrp.removeAllViews();
                    for (int i = 0; i < tagsList.size(); i++) {
                        // Inflated without a parent; the ChipGroup gives it layout params when it
                        // is added.
                        Chip chip = (Chip) getLayoutInflater().inflate(R.layout.chip_choice_layout, null, false);
                        chip.setText(tagsList.get(i).getTitle());
                        if (filterBy.equals(tagsList.get(i).getId())) {
                            // The chip of the current filter starts checked, so a recreated view
                            // matches the lists it shows.
                            chip.setChecked(true);
                        }
                        mTownChipGrp.addView(chip);
                    }
                }
            }
        });
        // Single reset point for a filter change; it also receives the stored value when the view
        // becomes active, so the first showing triggers a page-1 fetch as well.
        townViewModel.getChipTag().observe(getViewLifecycleOwner(), s -> {
            Log.d("messenger/chat", "onCreateView: getChipTag " + s);
            // Only the view model's initial value is "All"; the check listener sends tag ids, so
            // the All chip arrives here already as "suggested".
            filterBy = s.equals("All") ? "suggested" : s;
            // New empty lists are stored rather than the old ones cleared, because the view
            // model's add methods append to whatever list it holds.
            townViewModel.setCommunities(new Vector<>());
            townViewModel.setMyCommunitiesList(new Vector<>());
            townViewModel.setMyUserCommunitiesList(new Vector<>());
            myTownCurrentPage = 1;
            currentPage = 1;
            isLastPage = false;
            isShowSeeAll = true;
            // The adapters are cleared as well, since the joined adapter is fed by additions and
            // would otherwise keep the old filter's rows.
            suggestedAdapter.clear();
            myTownsAdapter.clear();
            getCommunities();
            getUserCommunities();
        });
        // The grid's list is replaced on each update, and the empty-state check then reads the
        // same value back from the view model.
        townViewModel.getCommunities().observe(getViewLifecycleOwner(), communities -> {
            if (communities != null) {
                this.communities = communities;
                suggestedAdapter.setCommunities(communities);
                checkCommunities(townViewModel.getCommunities().getValue());
            }
        });
        townViewModel.getMyCommunitiesList().observe(getViewLifecycleOwner(), myCommunities -> {
            if (myCommunities != null) {
                Log.e("messenger/chat", "onCreateView: onBind " + myCommunities.size());
                this.myCommunities = myCommunities;
                myTownsAdapter.addCommunities(myCommunities);
                // "See all" is only offered once at least 5 joined towns are loaded; for example,
                // with 3 towns the adapter is not told anything and keeps its own default.
                if (myCommunities.size() >= 5) {
                    myTownsAdapter.showSeeAll(isShowSeeAll);
                }
                checkMyCommunities(townViewModel.getMyCommunitiesList().getValue());
            }
        });
        townViewModel.getMyUserCommunitiesList().observe(getViewLifecycleOwner(), myUserCommunities -> {
            if (myUserCommunities != null) {
                this.myUserCommunities = myUserCommunities;
                myTownsAdapter.addUserCommunities(myUserCommunities);
            }
        });
        // First load: the tag list plus page 1 of both town lists.
        getTags();
        getCommunities();
        getUserCommunities();
        // loadMoreItems fetches the next suggested page, isLoading and isLastPage expose this
        // fragment's flags to the listener, and scrolling up or down hides or shows the activity's
        // bottom bar.
        nestedScrollView.setOnScrollChangeListener(new NestedScrollLoadMoreListener() {

            @Override
            protected void loadMoreItems() {
                // The flag is set before the page is raised so a further scroll event does not
                // request the same page again.
                TownFragment.this.isScrollLoading = true;
                TownFragment.this.currentPage += 1;
                TownFragment.this.getCommunities();
            }

            @Override
            public boolean isLastPage() {
                return TownFragment.this.isLastPage;
            }

            @Override
            public boolean isLoading() {
                return TownFragment.this.isScrollLoading;
            }

            @Override
            public void onScrollUp() {
                if (TownFragment.this.getActivity() != null) {
                    ((MainActivity) TownFragment.this.getActivity()).hideBottomBar();
                }
            }

            @Override
            public void OnScrollDown() {
                if (TownFragment.this.getActivity() != null) {
                    ((MainActivity) TownFragment.this.getActivity()).showBottomBar();
                }
            }
        });

        // Finds each checked chip and looks up its tag by matching titles; if two tags share a
        // title, each match calls setChipTag and the last one wins.
        mTownChipGrp.setOnCheckedChangeListener((chipGroup, id) -> {
            for (int i = 0; i < mTownChipGrp.getChildCount(); i++) {
                Chip chip = (Chip) mTownChipGrp.getChildAt(i);
                if (chip.isChecked()) {
                    for (int j = 0; j < tagsList.size(); j++) {
                        if (tagsList.get(j).getTitle().equals(chip.getText().toString())) {
                            Log.e("messenger/chat", "onCreateView: tag found "
                                    + tagsList.get(j).getId() + tagsList.get(j).getTitle());
                            townViewModel.setChipTag(tagsList.get(j).getId());
                        }
                    }
                }
            }
        });

        return root;
    }

    /**
     * Toggles between the grid and its no-data text; the list must not be null.
     */
    private void checkCommunities(List<Community> communities) {
        if (communities.size() == 0) {
            suggestedTownRV.setVisibility(View.GONE);
            mSuggestedTownNoDataContainer.setVisibility(View.VISIBLE);
        } else {
            suggestedTownRV.setVisibility(View.VISIBLE);
            mSuggestedTownNoDataContainer.setVisibility(View.GONE);
        }
    }

    private void checkMyCommunities(List<Community> myCommunities) {
        Log.e("messenger/chat", "checkMyCommunities: " + myCommunities.size());
        // A null list falls to the else branch and leaves the list visible.
        if (myCommunities != null && myCommunities.size() == 0) {
            myTownRV.setVisibility(View.GONE);
            mMyTownNoDataContainer.setVisibility(View.VISIBLE);
        } else {
            myTownRV.setVisibility(View.VISIBLE);
            mMyTownNoDataContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Requests one page of joined towns; with the All filter it passes null in place of a tag
     * list, otherwise a one-element list holding the tag id.
     */
    private void getUserCommunities() {
        List<String> tags = new ArrayList<>();
        if (!filterBy.equals("suggested")) {
            tags.add(filterBy);
        } else {
            tags = null;
        }
        socketConnection.searchCommunitiesV2("joined", query, tags, myTownCurrentPage, MY_TOWN_LIMIT,
                new SocketResponseHandler(getActivity()) {
                    @Override
                    public void onFailed() {
                        super.onFailed();
                    }

                    @Override
                    public void onSuccess() {
                        super.onSuccess();
                        try {
                            List<Community> communities = JSONUtils.parseCommunities(getResponse().getJSONArray("communities"));
                            List<UserCommunity> userCommunities = JSONUtils.parseUserCommunities(getResponse().getJSONArray("userCommunities"));
                            Log.e("messenger/chat", "onSuccess: my towns response " + communities.size() + " " + userCommunities.size());
                            // An empty page means there are no more joined towns, so "See all" is
                            // not shown on later updates until the filter changes.
                            if (communities.size() == 0) {
                                isShowSeeAll = false;
                            }
                            // Page 1 replaces the stored lists; later pages are appended to them.
                            if (myTownCurrentPage == 1) {
                                townViewModel.setMyCommunitiesList(communities);
                                townViewModel.setMyUserCommunitiesList(userCommunities);
                            } else {
                                townViewModel.addMyCommunitiesList(communities);
                                townViewModel.addMyUserCommunitiesList(userCommunities);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Requests one page of suggested or tag-filtered towns for the grid, using the current filter
     * as the search type.
     */
    private void getCommunities() {
        if (getActivity() != null) {
            // For page 1 the loading flag is set here, on the UI thread; for later pages
            // loadMoreItems has already set it.
            getActivity().runOnUiThread(() -> {
                if (currentPage == 1) {
                    isScrollLoading = true;
                }
            });
        }
        socketConnection.searchCommunitiesV2(filterBy, query, null, currentPage, limit,
                new SocketResponseHandler(getActivity()) {
                    @Override
                    public void onFailed() {
                        super.onFailed();
                        isScrollLoading = false;
                        // Rolling the page back lets the next scroll retry it; for example, if
                        // page 3 fails the counter returns to 2 and the next load asks for 3
                        // again.
                        if (currentPage > 1) currentPage--;
                        Log.d("messenger/chat", "onFailed: " + getException().getMessage());
                    }

                    @Override
                    public void onSuccess() {
                        super.onSuccess();
                        isScrollLoading = false;
                        try {
                            List<Community> communities = JSONUtils.parseCommunities(getResponse().getJSONArray("communities"));
                            // An empty page marks the end, so no further pages are requested for
                            // this filter.
                            if (communities.size() == 0) {
                                isLastPage = true;
                            }
                            // Page 1 replaces the grid's list; later pages are appended to it.
                            if (currentPage == 1) {
                                townViewModel.setCommunities(communities);
                            } else {
                                townViewModel.addCommunities(communities);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }
        );
    }

    private void getTags() {
        // Fetches the first page of up to 10 tags with an empty query; storing them in the view
        // model triggers the chip rebuild.
        socketConnection.searchTags("", 1, 10, new SocketResponseHandler(getActivity()) {
            @Override
            public void onFailed() {
                super.onFailed();
                Log.e("messenger/chat", "onFailed: this is search tags exception" +
                        getException().getMessage());
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                try {
                    Vector<Tag> tags = JSONUtils.parseTags(getResponse().getJSONArray("tags"));
                    townViewModel.setTags(tags);
                } catch (JSONException je) {
                    je.printStackTrace();
                }
            }
        });
    }

    private void setUpToolbar(View root) {
        if (getActivity() != null) {
            TextView toolbarTitle = (TextView) root.findViewById(R.id.town_toolbar_title);
            toolbarTitle.setText("Towns");
            // The search and add buttons live in the toolbar and are bound here rather than in
            // init.
            mSearchBtn = (ImageView) root.findViewById(R.id.town_toolbar_search_btn);
            mAddBtn = (TextView) root.findViewById(R.id.town_toolbar_add_btn);
            ((MainActivity) getActivity()).setSupportActionBar(mToolbar);
        }
    }

    /**
     * Empties the three view model lists on every view creation, while filterBy and the page
     * fields keep their values.
     */
    private void init(View root) {
        townViewModel.setCommunities(new Vector<>());
        townViewModel.setMyUserCommunitiesList(new Vector<>());
        townViewModel.setMyCommunitiesList(new Vector<>());
        myTownRV = (RecyclerView) root.findViewById(R.id.town_rv_my);
        suggestedTownRV = (RecyclerView) root.findViewById(R.id.town_rv);
        mToolbar = root.findViewById(R.id.town_toolbar);
        mTownChipGrp = root.findViewById(R.id.town_chip_grp);
        nestedScrollView = root.findViewById(R.id.towns_nested_scroll_view);
        mCreateTownBtn = root.findViewById(R.id.create_town_button);
        mMyTownNoDataContainer = root.findViewById(R.id.town_no_my_town_container);
        mSuggestedTownNoDataContainer = root.findViewById(R.id.town_no_suggested_town_container);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Shows the bottom bar again, since scrolling may have hidden it.
        if (getActivity() != null) {
            ((MainActivity) getActivity()).showBottomBar();
        }
    }

    @Override
    public void onMyTownClickListener(Community community) {
        Log.d("messenger/chat", "onMyTownClickListener: " + community.getName());
        // Both click handlers open the same landing screen through the parent's nav controller;
        // isChat is true for a joined town and false for a suggested one.
        if (getParentFragment() != null) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("isChat", true);
            bundle.putSerializable("community", community);
            NavHostFragment.findNavController(getParentFragment())
                    .navigate(R.id.action_navigation_town_to_navigation_town_landing, bundle);
        }
    }

    @Override
    public void onSeeAllClickListener() {
        // A page above 1 makes getUserCommunities append the result instead of replacing the list.
        myTownCurrentPage += 1;
        getUserCommunities();
    }

    @Override
    public void onCommunityClicked(Community c) {
        if (getParentFragment() != null) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("isChat", false);
            bundle.putSerializable("community", c);
            NavHostFragment.findNavController(getParentFragment())
                    .navigate(R.id.action_navigation_town_to_navigation_town_landing, bundle);
        }
    }
}
