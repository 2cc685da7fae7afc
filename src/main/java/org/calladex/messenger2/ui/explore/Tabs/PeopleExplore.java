/*
 * Shows a searchable, paged list of users in the explore screen. Each fetch goes through
 * getUsersData, which calls socketConnection.searchUsers with the current query, page and limit,
 * and on success replaces or appends users in PeopleExploreViewModel, whose LiveData the fragment
 * observes to feed PeopleAdapter and to switch between the loading, empty and list views. Paging
 * state (currentPage, isScrollLoading, isLastPage, query) lives in fragment fields and is reset to
 * page 1 by a new search query from the activity-scoped ExploreNewViewModel, by swipe-to-refresh,
 * and by view creation with an empty query; scrolling near the end advances the page. Tapping
 * another user's row opens their profile.
 */
package org.calladex.messenger2.ui.explore.Tabs;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Vector;

import org.calladex.messenger2.MainActivity;
import org.calladex.messenger2.MyApplication;
import org.calladex.messenger2.R;
import org.calladex.messenger2.models.User;
import org.calladex.messenger2.models.UserCommunity;
import org.calladex.messenger2.net.SocketConnection;
import org.calladex.messenger2.net.SocketResponseHandler;
import org.calladex.messenger2.ui.explore.newExplore.ExploreNewViewModel;
import org.calladex.messenger2.ui.explore.newExplore.OnMemberClickListener;
import org.calladex.messenger2.utils.JSONUtils;
import org.calladex.messenger2.utils.RVLoadMoreListener;
import org.json.JSONException;
import org.json.JSONObject;

public class PeopleExplore extends Fragment implements OnMemberClickListener {
    private ExploreNewViewModel exploreNewViewModel;
    private PeopleExploreViewModel peopleExploreViewModel;
    private SocketConnection socketConnection;

    private SwipeRefreshLayout mSwipeRefresh;
    private ConstraintLayout mLoadingContainer, mNoDataContainer;

    /**
     * Pages are 1-based; page 1 replaces the list and shows the full loading view, later pages
     * append to it.
     */
    private int currentPage = 1;
    /**
     * Number of users requested per page.
     */
    private int limit = 10;
    private String query = "";
    /**
     * Reported to RVLoadMoreListener through isLoading() so a further page isn't requested while
     * one is in flight; set when a scroll load or a page-1 load starts and cleared on success or
     * failure.
     */
    private boolean isScrollLoading = false;
    /**
     * Set once a page comes back with no users and reported through isLastPage(); every reset to
     * page 1 clears it.
     */
    private boolean isLastPage = false;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        socketConnection = SocketConnection.getInstance();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        showBottomNav();
    }

    private void showBottomNav() {
        if(getActivity() != null) {
            // The host must be MainActivity, since the cast fails for any other activity.
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.navView.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        peopleExploreViewModel = new ViewModelProvider(this).get(PeopleExploreViewModel.class);
        // Scoped to the activity so the search query entered elsewhere in the explore screen is
        // shared with this tab.
        exploreNewViewModel = new ViewModelProvider(requireActivity()).get(ExploreNewViewModel.class);
        View v = inflater.inflate(R.layout.fragment_people_explore, container, false);

        RecyclerView mUsersRv = v.findViewById(R.id.explore_people_rv);
        mSwipeRefresh = v.findViewById(R.id.explore_people_swipe_refresh_layout);
        mLoadingContainer = v.findViewById(R.id.explore_people_loading_container);
        mNoDataContainer = v.findViewById(R.id.explore_people_no_data_container);

        // init adapter
        PeopleAdapter peopleAdapter = new PeopleAdapter(new Vector<User>(), new HashMap<String, UserCommunity>(), ((MyApplication) getActivity().getApplication()).getUser_2().getId(), this);

        // set adapter and layout
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        mUsersRv.setLayoutManager(layoutManager);
        mUsersRv.setItemAnimator(new DefaultItemAnimator());
        mUsersRv.setAdapter(peopleAdapter);

        mUsersRv.addOnScrollListener(new RVLoadMoreListener(layoutManager) {
            @Override
            protected void loadMoreItems() {
                // Marks the load as running before the request goes out so the listener doesn't
                // fire again meanwhile.
                isScrollLoading = true;
                // Advanced before the fetch; onFailed steps it back, e.g. a scroll from page 2
                // requests page 3 and a failure returns currentPage to 2 so the next scroll asks
                // for page 3 again.
                currentPage++;
                getUsersData();
            }

            @Override
            public boolean isLastPage() {
                return isLastPage;
            }

            @Override
            public boolean isLoading() {
                return isScrollLoading;
            }

            @Override
            protected void bindMotionLayout() {

            }

            @Override
            protected void releaseMotionLayout() {

            }

            @Override
            public void onItemViewed(int index) {

            }

            @Override
            public void onScrollUp() {

            }

            @Override
            public void onScrollDown() {

            }
        });

        // subscribe to searchQuery
        exploreNewViewModel.getSearchQuery().observe(getViewLifecycleOwner(), s -> {
            Log.d("calladex/fhchat", "onCreateView: this is query from posts explore" + s);
            query = s;
            // A new query always starts over from page 1 with paging re-enabled.
            currentPage = 1;
            isLastPage = false;
            getUsersData();
        });

        // subscribe to users data
        peopleExploreViewModel.getUsers().observe(getViewLifecycleOwner(), users -> {
            // The adapter copies the rows into its own list, so the view model's list object is
            // not shared with it.
            peopleAdapter.setUsers(users);
            peopleAdapter.notifyDataSetChanged();
        });

        mSwipeRefresh.setOnRefreshListener(() -> {
            isLastPage = false;
            currentPage = 1;
            getUsersData();
        });

        peopleExploreViewModel.getLoading().observe(getViewLifecycleOwner(), loading -> {
           // While page 1 is loading, the list and the empty view are both hidden behind the
           // loading container.
           if(loading) {
               mLoadingContainer.setVisibility(View.VISIBLE);
               mNoDataContainer.setVisibility(View.GONE);
               mSwipeRefresh.setVisibility(View.GONE);
           } else {
               mLoadingContainer.setVisibility(View.GONE);
               // Once loading ends, the current user list decides between the empty view and the
               // list.
               checkUsers(peopleExploreViewModel.getUsers().getValue());
           }
        });

        // With a non-empty query, as when the view is recreated after a search, the fetch is left
        // to the search query observer, which LiveData calls with its current value once the view
        // is active; fetching here as well would send a second request.
        if(query.isEmpty()) {
            currentPage = 1;
            isLastPage = false;
            getUsersData();
        }

        return v;
    }

    private void checkUsers(List<User> users) {
        // An empty result shows the no-data view and hides the swipe-refresh layout, so
        // pull-to-refresh is unavailable while nothing is listed.
        if(users.size() == 0) {
            mNoDataContainer.setVisibility(View.VISIBLE);
            mSwipeRefresh.setVisibility(View.GONE);
        } else {
            mNoDataContainer.setVisibility(View.GONE);
            mSwipeRefresh.setVisibility(View.VISIBLE);
        }
    }

    private void getUsersData() {
        if(getActivity() != null) {
            // The spinner and flags are set on the UI thread; only a page-1 request flips the view
            // model's loading state, so appended pages keep the list visible with just the refresh
            // spinner.
            getActivity().runOnUiThread(() -> {
                mSwipeRefresh.setRefreshing(true);
                if(currentPage == 1) {
                    isScrollLoading = true;
                    peopleExploreViewModel.setLoading(true);
                }
            });
        }

        // Captured at request time so onSuccess can tell whether the search text changed while the
        // request was in flight.
        final String requestQuery = query;
        socketConnection.searchUsers(query, currentPage, limit, new SocketResponseHandler(getActivity()) {
            @Override
            public void onFailed() {
                super.onFailed();
                Log.e("calladex/fhchat", "onFailed: get program feed failed");
                peopleExploreViewModel.setLoading(false);
                isScrollLoading = false;
                // Undoes the increment made by loadMoreItems; page 1 is never lowered.
                if (currentPage > 1) currentPage--;
                mSwipeRefresh.setRefreshing(false);
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                // A response for an earlier query is dropped; the request for the current query
                // updates the list and clears the loading state.
                if(!Objects.equals(requestQuery, query)) return;
                JSONObject resp = getResponse();
                isScrollLoading = false;
                try {
                    List<User> users = JSONUtils.parseUsers(resp.getJSONArray("users"));

                    // currentPage is read when the response arrives, so a page-1 response replaces
                    // the whole list and any later page appends.
                    if(currentPage == 1) {
                        peopleExploreViewModel.setUsers(users);
                    } else {
                        peopleExploreViewModel.addUsers(users);
                    }

                    // An empty page ends paging: the scroll listener sees isLastPage and stops
                    // asking for more.
                    if(users.size() == 0) isLastPage = true;
                    mSwipeRefresh.setRefreshing(false);
                } catch (JSONException e) {
                    setException(e);
                    // A malformed response is handled like a failed request, which also rolls back
                    // the page number.
                    onFailed();
                    mSwipeRefresh.setRefreshing(false);
                }
                // Runs after both the parsed and the parse-failure paths so the loading view
                // closes for any response to the current query.
                peopleExploreViewModel.setLoading(false);
            }
        });
    }

    @Override
    public void onProfileClicked(User u) {
        Bundle args = new Bundle();
        args.putSerializable("user", u);
        // Navigation goes through the parent fragment's controller, which holds the
        // explore-to-profile action; with no parent the tap does nothing.
        if(getParentFragment() != null) {
            NavHostFragment.findNavController(getParentFragment()).navigate(R.id.action_navigation_explore_new_to_profileFragment, args);
        }
    }
}
