/*
 * Shows a paged, searchable list of communities for the explore screen. The list is filtered by a
 * row of chips holding the fixed Suggested and Joined choices plus tags fetched from the socket.
 * Search-query changes and chip taps both go through CommunityExploreViewModel.setChipTag, and the
 * chipTag observer clears the list and requests page 1. The scroll listener's loadMoreItems hook
 * requests the following pages. Socket responses write communities and memberships into the
 * ViewModel, whose observers fill MyCommunitiesAdapter and switch the loading and empty views. A
 * generation counter throws away responses from first-page requests that have been superseded.
 */
package org.calladex.messenger2.ui.explore.Tabs;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.calladex.messenger2.MyApplication;
import org.calladex.messenger2.R;
import org.calladex.messenger2.config.Constants;
import org.calladex.messenger2.models.Community;
import org.calladex.messenger2.models.Tag;
import org.calladex.messenger2.models.UserCommunity;
import org.calladex.messenger2.net.SocketConnection;
import org.calladex.messenger2.net.SocketResponseHandler;
import org.calladex.messenger2.ui.explore.OnCommunityClickListener;
import org.calladex.messenger2.ui.explore.newExplore.ExploreNewViewModel;
import org.calladex.messenger2.ui.explore.newExplore.MyCommunities.MyCommunitiesAdapter;
import org.calladex.messenger2.utils.AppUtils;
import org.calladex.messenger2.utils.JSONUtils;
import org.calladex.messenger2.utils.NestedScrollLoadMoreListener;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommunityExplore extends Fragment implements OnCommunityClickListener {
    private CommunityExploreViewModel communityExploreViewModel;
    private ExploreNewViewModel exploreNewViewModel;
    private RecyclerView mCommunitiesRecyclerView;
    private MyCommunitiesAdapter mAdapter;
    private SwipeRefreshLayout mSwipeRefresh;
    /**
     * The current search text; an empty string means no search and is sent to the server as is.
     */
    private String query = "";
    /**
     * The filter id sent with each request, either "suggested", "joined" or a tag id; it is kept
     * in step with the ViewModel's chipTag.
     */
    private String filterBy = "suggested";
    private NestedScrollView exploreNestedScrollView;
    /**
     * One-based page number of the next or in-flight request; every reset sets it back to 1.
     */
    private int currentPage = 1, limit = Constants.PAGING_LIMIT;
    private ChipGroup chipGroup;
    private List<Tag> tagsList = new ArrayList<>();
    /**
     * True while a page request is pending, so the load-more listener does not start a second one.
     */
    private boolean isScrollLoading = false;
    /**
     * Set once a page comes back with no communities, which stops further load-more requests until
     * paging is reset.
     */
    private boolean isLastPage = false;
    /**
     * Bumped on every page-1 request and captured by its callbacks. A response whose captured
     * value no longer matches belongs to an older query or filter and is ignored.
     */
    private int requestGeneration = 0;
    private SocketConnection socketConnection;
    private ConstraintLayout noCommunitiesContainer, loadingContainer;
    private View mUniversityJoinBtnContainer;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The socket is fetched here, before onCreateView, because getTags and the first page
        // request in onCreateView both use it.
        this.socketConnection = SocketConnection.getInstance();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        communityExploreViewModel = new ViewModelProvider(requireActivity()).get(CommunityExploreViewModel.class);
        exploreNewViewModel = new ViewModelProvider(requireActivity()).get(ExploreNewViewModel.class);
        View root = inflater.inflate(R.layout.fragment_community_explore, container, false);
        init(root);
        addChips();
        // A new query resets paging and sets chipTag to the current filter again. Setting LiveData
        // notifies observers even when the value is unchanged, so the chipTag observer runs and
        // fetches page 1 for the new query.
        exploreNewViewModel.getSearchQuery().observe(getViewLifecycleOwner(), query -> {
            Log.d("calladex/fhchat", "onCreateView: this is query from community explore" + query + " filterBy " + filterBy);
            this.query = query;
            currentPage = 1;
            isLastPage = false;
            communityExploreViewModel.setChipTag(filterBy);
        });

        // The observers registered here only fire once the view lifecycle is started, which is
        // after mAdapter is assigned further down.
        communityExploreViewModel.getCommunities().observe(getViewLifecycleOwner(), communities -> {
            if (communities != null) {
                mAdapter.setCommunities(communities);
                checkUserCommunities(communities);
            }
        });

        communityExploreViewModel.getUserCommunities().observe(getViewLifecycleOwner(), userCommunities -> {
            if (userCommunities != null) {
                mAdapter.setUserCommunities(userCommunities);
            }
        });
        communityExploreViewModel.getLoading().observe(getViewLifecycleOwner(), isLoading -> {
            // The empty-state view is hidden while loading, so it does not flash before the first
            // page arrives.
            if (isLoading) {
                loadingContainer.setVisibility(View.VISIBLE);
                noCommunitiesContainer.setVisibility(View.GONE);
            } else {
                loadingContainer.setVisibility(View.GONE);
                // When loading ends, the list or the empty view is shown depending on whether any
                // communities are held.
                checkUserCommunities(communityExploreViewModel.getCommunities().getValue());
            }
        });

        // Pull-to-refresh keeps the current filter and query and reloads from page 1, which also
        // starts a new request generation.
        mSwipeRefresh.setOnRefreshListener(() -> {
            isLastPage = false;
            currentPage = 1;
            getCommunitiesData("from swipe refresh");
        });

        communityExploreViewModel.getChipTag().observe(getViewLifecycleOwner(), tag -> {
            Log.d("calladex/fhchat", "onCreateView: TAG_HERE chip tag " + tag + " shouldShow value " + communityExploreViewModel.getShouldShowSuggested().getValue());
            filterBy = tag;
            // The university join button appears only on the Suggested tab, and only while the
            // user has not completed the joinUniversityGroupsComplete onboarding stage.
            if (filterBy.equals("suggested") && !((MyApplication) getActivity().getApplication()).getUser_2().isOnboardingStageComplete("joinUniversityGroupsComplete")) {
                mUniversityJoinBtnContainer.setVisibility(View.VISIBLE);
            } else {
                mUniversityJoinBtnContainer.setVisibility(View.GONE);
            }
            // The old results are cleared before fetching, so the new filter never shows rows from
            // the previous one while page 1 loads.
            communityExploreViewModel.setCommunities(new Vector<>());
            communityExploreViewModel.setUserCommunities(new Vector<>());
            currentPage = 1;
            isLastPage = false;
            mAdapter.clear();
            getCommunitiesData("from chip selection");
        });

        // tagsList is rebuilt with the two fixed entries first, so chip titles still map to
        // "suggested" and "joined". Chips are inflated only for the fetched tags, because addChips
        // already added the two fixed chips.
        communityExploreViewModel.getTags().observe(getViewLifecycleOwner(), tags -> {
            tagsList.clear();
            Tag chip = new Tag();
            chip.setTitle("Suggested");
            chip.setId("suggested");
            Tag chip2 = new Tag();
            chip2.setTitle("Joined");
            chip2.setId("joined");
            tagsList.add(chip);
            tagsList.add(chip2);
            tagsList.addAll(tags);
            for (int i = 0; i < tags.size(); i++) {
                Chip tagChip = (Chip) getLayoutInflater().inflate(R.layout.chip_layout, null, false);
                tagChip.setText(tags.get(i).getTitle());
                chipGroup.addView(tagChip);
            }

        });
        // Page 1 starts with an empty adapter; the communities observer fills it.
        mAdapter = new MyCommunitiesAdapter(new Vector<>(), this);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        mCommunitiesRecyclerView.setLayoutManager(mLayoutManager);
        mCommunitiesRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mCommunitiesRecyclerView.setAdapter(mAdapter);

        exploreNestedScrollView.setOnScrollChangeListener(new NestedScrollLoadMoreListener() {
            @Override
            public void OnScrollDown() {

            }

            @Override
            public void onScrollUp() {

            }

            @Override
            protected void loadMoreItems() {
                // The flag is set before the request so the listener's isLoading check blocks a
                // second load. The page is advanced here and rolled back in onFailed if the
                // request fails.
                CommunityExplore.this.isScrollLoading = true;
                CommunityExplore.this.currentPage += 1;
                getCommunitiesData("from load more");
            }

            @Override
            public boolean isLastPage() {
                return CommunityExplore.this.isLastPage;
            }

            @Override
            public boolean isLoading() {
                return CommunityExplore.this.isScrollLoading;
            }
        });


        getTags();
        // On first creation the query is empty, so setting chipTag to "suggested" triggers the
        // initial page-1 fetch through the chipTag observer.
        if (query.isEmpty()) {
            isLastPage = false;
            currentPage = 1;
            communityExploreViewModel.setChipTag("suggested");
        } else {
            filterBy = "suggested";
        }
        // A checked chip is mapped to its tag id by matching its displayed title against tagsList.
        // If two tags share a title, each match calls setChipTag and the last one wins.
        chipGroup.setOnCheckedChangeListener((group, checkedId) -> {
            for (int i = 0; i < chipGroup.getChildCount(); i++) {
                Chip chip = (Chip) chipGroup.getChildAt(i);
                if (chip.isChecked()) {
                    for (int j = 0; j < tagsList.size(); j++) {
                        if (tagsList.get(j).getTitle().equals(chip.getText().toString())) {
                            Log.e("calladex/fhchat", "onCreateView: tag found " + tagsList.get(j).getId() + tagsList.get(j).getTitle());
                            communityExploreViewModel.setChipTag(tagsList.get(j).getId());
                        }
                    }
                }
            }
        });

        return root;
    }


    @Override
    public void onResume() {
        super.onResume();
        // This changes filterBy only, syncing it with chipTag. The shown list stays as it was until
        // the next fetch.
        filterBy = communityExploreViewModel.getChipTag().getValue();
    }

    private void init(View root) {
        tagsList.clear();
        chipGroup = root.findViewById(R.id.chip_group);
        mCommunitiesRecyclerView = root.findViewById(R.id.community_explore_rv);
        noCommunitiesContainer = root.findViewById(R.id.noCommunitiesContainer);
        loadingContainer = root.findViewById(R.id.loadingContainer);
        mSwipeRefresh = root.findViewById(R.id.community_explore_swipe_refresh);
        mUniversityJoinBtnContainer = root.findViewById(R.id.explore_community_university_join_container);
        mUniversityJoinBtnContainer.setEnabled(true);
        exploreNestedScrollView = root.findViewById(R.id.explore_community_nested_scroll_view);
        // The container disables itself on tap to block a second navigation; init enables it again
        // when the view is recreated.
        mUniversityJoinBtnContainer.setOnClickListener(view -> {
            mUniversityJoinBtnContainer.setEnabled(false);
            Navigation.findNavController(view).navigate(R.id.action_navigation_explore_new_to_joinUniversityFragment);
        });
    }


    private void getCommunitiesData(String where) {
        Log.e("calladex/fhchat", "getCommunitiesData: TAG_HERE " + where + " having current page " + currentPage + " having filterBy " + filterBy);
        // Only page-1 requests start a new generation. Load-more pages keep the current one, so
        // their responses are still accepted unless the query or filter is reset in the meantime.
        if (currentPage == 1) {
            requestGeneration += 1;
        }
        final int generation = requestGeneration;
        final int requestPage = currentPage;
        if (getActivity() != null) {
            // Spinner and loading updates are posted to the UI thread. Page 1 with a non-empty
            // query also sets isScrollLoading, so load-more stays blocked until the new search's
            // first page arrives.
            getActivity().runOnUiThread(() -> {
                mSwipeRefresh.setRefreshing(true);
                if (currentPage == 1) {
                    if (!query.isEmpty()) {
                        isScrollLoading = true;
                    }
                    communityExploreViewModel.setLoading(true);
                }
            });
        }
        // Sends the filter, query and page with a page size of 10; an empty page in the response
        // marks the end of paging.
        socketConnection.searchCommunitiesV2(filterBy, query, null, currentPage, 10, new SocketResponseHandler(getActivity()) {
            @Override
            public void onFailed() {
                super.onFailed();
                // For example, if the chip changes from generation 3 to 4 while page 2 of
                // generation 3 is pending, that page's result is dropped here.
                if (generation != requestGeneration) {
                    return;
                }
                // A failed load-more page is rolled back, so the next scroll asks for the same
                // page again. For example, a failed page 3 leaves currentPage at 2, and the next
                // load-more tries 3 again.
                if (requestPage > 1) {
                    currentPage = requestPage - 1;
                }
                communityExploreViewModel.setLoading(false);
                mSwipeRefresh.setRefreshing(false);
                isScrollLoading = false;
                AppUtils.showToast(CommunityExplore.this.getContext(), getException().getMessage(), false);
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                if (generation != requestGeneration) {
                    return;
                }
                isScrollLoading = false;
                JSONObject response = getResponse();
                try {
                    List<Community> parsedCommunities = JSONUtils.parseCommunities(response.getJSONArray("communities"));
                    List<UserCommunity> parsedUserCommunities = JSONUtils.parseUserCommunities(response.getJSONArray("userCommunities"));
                    // Page 1 replaces the communities, while later pages append. User communities
                    // are merged into the ViewModel's map in both cases.
                    if (requestPage == 1) {
                        communityExploreViewModel.setCommunities(parsedCommunities);
                        communityExploreViewModel.setUserCommunities(parsedUserCommunities);
                    } else {
                        communityExploreViewModel.addCommunities(parsedCommunities);
                        communityExploreViewModel.addUserCommunities(parsedUserCommunities);
                    }
                    mSwipeRefresh.setRefreshing(false);
                    if (parsedCommunities.size() == 0) {
                        isLastPage = true;
                    }

                } catch (JSONException e) {
                    // A malformed response is handled like a network failure: onFailed rolls back
                    // the page, clears the flags and shows the exception message.
                    setException(e);
                    onFailed();
                    mSwipeRefresh.setRefreshing(false);
                }
                communityExploreViewModel.setLoading(false);
            }
        });
    }

    private void addChips() {
        Tag chip = new Tag();
        chip.setTitle("Suggested");
        chip.setId("suggested");
        Tag chip2 = new Tag();
        chip2.setTitle("Joined");
        chip2.setId("joined");
        tagsList.add(chip);
        tagsList.add(chip2);
        for (int i = 0; i < tagsList.size(); i++) {
            Chip tagChip = (Chip) getLayoutInflater().inflate(R.layout.chip_layout, null, false);
            tagChip.setText(tagsList.get(i).getTitle());
            if (i == 0) {
                tagChip.setChecked(true);
            }
            chipGroup.addView(tagChip);
        }

    }


    private void checkUserCommunities(List<Community> communities) {
        // Switches between the list and the empty-state view; it expects a non-null list, which
        // the ViewModel's initial empty Vector provides.
        if (communities.size() == 0) {
            mCommunitiesRecyclerView.setVisibility(View.GONE);
            noCommunitiesContainer.setVisibility(View.VISIBLE);
        } else {
            mCommunitiesRecyclerView.setVisibility(View.VISIBLE);
            noCommunitiesContainer.setVisibility(View.GONE);
        }

    }

    private void getTags() {
        // Clearing the tags first resets tagsList to the two fixed entries until the fetched tags
        // arrive.
        communityExploreViewModel.setTags(new Vector<>());
        // Requests the first page of up to 10 tags with an empty search text. A failure or
        // malformed response is only logged, which leaves just the fixed chips.
        socketConnection.searchTags("", 1, 10, new SocketResponseHandler(getActivity()) {
            @Override
            public void onFailed() {
                super.onFailed();
                Log.e("calladex/fhchat", "onFailed: this is search tags exception" + getException().getMessage());
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                JSONObject response = getResponse();
                try {
                    JSONArray tagsJSONArray = response.getJSONArray("tags");
                    Vector<Tag> parsedTags = JSONUtils.parseTags(tagsJSONArray);
                    communityExploreViewModel.setTags(parsedTags);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    @Override
    public void onCommunityClicked(Community c) {


        // This is null when the ViewModel holds no membership record for the community, and the
        // null is passed on in the bundle.
        UserCommunity userCommunity = communityExploreViewModel.getUserCommunity(c);

        Bundle bundle = new Bundle();
        bundle.putSerializable("community", c);
        bundle.putSerializable("userCommunity", userCommunity);

        Navigation.findNavController(getView()).navigate(R.id.action_navigation_explore_new_to_communityLandingFragment, bundle);

    }
}
