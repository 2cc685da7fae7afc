/*
 * Lists the communities the logged-in user belongs to, a page at a time, over the shared socket
 * connection. Each response is written into MyCommunitiesViewModel. Page 1 replaces the list and
 * later pages append to it. The fragment observes the view model's LiveData and pushes the results
 * to MyCommunitiesAdapter, and also switches between the loading, empty and list views. Paging is
 * driven by currentPage, isLastPage and isScrollLoading. Pull-to-refresh resets to page 1,
 * scrolling to the end asks for the next page, and a failed request steps the page back so the
 * same page is requested next time.
 */
package org.calladex.messenger2.ui.explore.newExplore.MyCommunities;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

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

import java.util.List;
import java.util.Vector;

import org.calladex.messenger2.MyApplication;
import org.calladex.messenger2.R;
import org.calladex.messenger2.config.Constants;
import org.calladex.messenger2.models.Community;
import org.calladex.messenger2.models.User;
import org.calladex.messenger2.models.UserCommunity;
import org.calladex.messenger2.net.SocketConnection;
import org.calladex.messenger2.net.SocketResponseHandler;
import org.calladex.messenger2.ui.explore.OnCommunityClickListener;
import org.calladex.messenger2.ui.explore.newExplore.ExploreNewFragment;
import org.calladex.messenger2.utils.AnalyticsUtils;
import org.calladex.messenger2.utils.AppUtils;
import org.calladex.messenger2.utils.JSONUtils;
import org.calladex.messenger2.utils.RVLoadMoreListener;
import org.json.JSONException;
import org.json.JSONObject;

public class MyCommunitiesFragment extends Fragment implements OnCommunityClickListener {

    private String searchQuery = "";
    /**
     * currentPage counts from 1 and is the page number sent to the server; limit is the page size
     * taken from Constants.
     */
    private int currentPage = 1, limit = Constants.PAGING_LIMIT;
    /**
     * isScrollLoading is what the scroll listener reads to hold back further page requests while
     * one is in flight, and isLastPage stops paging once an empty page comes back.
     */
    private boolean isScrollLoading = false, isLastPage = false, isLoading = false;

    private SocketConnection socketConnection;

    private MyCommunitiesViewModel mViewModel;
    private RecyclerView mCommunitiesRecyclerView;
    private MyCommunitiesAdapter mAdapter;

    private ConstraintLayout noCommunitiesContainer, loadingContainer;
    private Button btnGoToExplore;
    private SwipeRefreshLayout mSwipeRefresh;

    private View root;
    /**
     * Handed to the adapter by reference, so the adapter's in-place clear and refill keep this
     * Vector equal to the rows on screen.
     */
    private List<Community> communitiesList = new Vector<>();

    private ExploreNewFragment parentFragment;


    public MyCommunitiesFragment() {}

    /**
     * The no-argument constructor leaves parentFragment null, and the explore button handler later
     * fills it from getParentFragment().
     */
    public MyCommunitiesFragment(ExploreNewFragment parentFragment) {
        this.parentFragment = parentFragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // The socket singleton is fetched here, before onCreateView, because getCommunitiesData
        // uses it for the first request made while the view is built.
        socketConnection = SocketConnection.getInstance();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Drops the root view reference so the fragment does not keep the destroyed view hierarchy
        // alive.
        root = null;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mViewModel =
                new ViewModelProvider(this).get(MyCommunitiesViewModel.class);

        root = inflater.inflate(R.layout.fragment_my_communities, container, false);

        init(root);

        // These observers are registered before mAdapter is created further down. LiveData
        // delivers values only once the view lifecycle is started, which happens after
        // onCreateView returns, so by then the adapter exists.
        mViewModel.getCommunities().observe(getViewLifecycleOwner(), list -> {
            mAdapter.setCommunities(list);
            checkUserCommunities(list);
        });

        mViewModel.getUserCommunities().observe(getViewLifecycleOwner(), map -> {
            mAdapter.setUserCommunities(map);
        });

        mViewModel.getLoading().observe(getViewLifecycleOwner(), isLoading -> {
            if(isLoading) {
                loadingContainer.setVisibility(View.VISIBLE);
                noCommunitiesContainer.setVisibility(View.GONE);
            } else {
                loadingContainer.setVisibility(View.GONE);
                // Once loading ends, the current list decides between showing the list and the
                // no-communities message; while loading, that message is kept hidden.
                checkUserCommunities(mViewModel.getCommunities().getValue());
            }
        });

        btnGoToExplore.setOnClickListener(view -> {
            Bundle params = new Bundle();
            if(getActivity() != null) {
                User user = ((MyApplication) getActivity().getApplication()).getUser_2();
                params.putString("userId", user.getId());
            }
            AnalyticsUtils.log("explore_joined_btn_explore_click", params);
            // Resolves the parent lazily when the fragment was built without one, for example when
            // the framework recreates it through the no-argument constructor.
            if(parentFragment == null && getParentFragment() instanceof ExploreNewFragment) {
                parentFragment = (ExploreNewFragment) getParentFragment();
            }
            if(parentFragment != null) {
                parentFragment.showSuggestedCommunities();
            }
        });

        mSwipeRefresh.setOnRefreshListener(() -> {
            // A refresh restarts paging from the first page, and that page's response replaces the
            // stored list instead of appending to it.
            currentPage = 1;
            isLastPage = false;
            getCommunitiesData();
        });

        mAdapter = new MyCommunitiesAdapter(communitiesList, this);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);

        mCommunitiesRecyclerView.addOnScrollListener(new RVLoadMoreListener(layoutManager) {
            @Override
            protected void loadMoreItems() {
                // Set before the request so that isLoading() below returns true and the listener
                // does not ask for the same page again while it loads.
                isScrollLoading = true;

                //indicates about loading more results after reaching the end of existing result list
                currentPage += 1;
                getCommunitiesData();
            }

            @Override
            public boolean isLastPage() {
                return isLastPage;
            }

            @Override
            public boolean isLoading() {
                // Reports the scroll-triggered flag, which the request callbacks clear on success
                // and on failure.
                return isScrollLoading;
            }

            @Override
            protected void bindMotionLayout() {

            }

            @Override
            protected void releaseMotionLayout() {

            }

            @Override
            public void onScrollUp() {

            }

            @Override
            public void onScrollDown() {

            }

            @Override
            public void onItemViewed(int position) {

            }
        });
        mCommunitiesRecyclerView.setLayoutManager(layoutManager);
        mCommunitiesRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mCommunitiesRecyclerView.setAdapter(mAdapter);


        // Each new view starts from page 1, so the first response replaces whatever list the view
        // model kept from before.
        currentPage = 1;
        getCommunitiesData();

        return root;
    }

    private void init(View root) {
        mCommunitiesRecyclerView = root.findViewById(R.id.my_communities_recycler_view);

        noCommunitiesContainer = root.findViewById(R.id.noCommunitiesContainer);
        loadingContainer = root.findViewById(R.id.loadingContainer);
        btnGoToExplore = root.findViewById(R.id.btnGoToExplore);
        mSwipeRefresh = root.findViewById(R.id.my_communities_swipe_refresh_layout);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        if(getActivity() != null) {
            if(!((MyApplication) getActivity().getApplication()).isUserLoggedIn()) {
                goToLogin();
            }
        }
    }

    private void checkUserCommunities(List<Community> mList) {
        // An empty list hides the whole swipe-refresh area, recycler view included, and shows the
        // no-communities container instead.
        if(mList.size() == 0) {
            mSwipeRefresh.setVisibility(View.GONE);
            noCommunitiesContainer.setVisibility(View.VISIBLE);
        } else {
            mSwipeRefresh.setVisibility(View.VISIBLE);
            noCommunitiesContainer.setVisibility(View.GONE);
        }
    }

    public void goToLogin() {}

    //Get communities list from the server
    private void getCommunitiesData() {
        if(getActivity() != null) {
            // The spinner and the loading flag are posted to the UI thread. Only a page-1 request
            // shows the full loading view; a next-page request shows just the refresh indicator.
            getActivity().runOnUiThread(() -> {
                mSwipeRefresh.setRefreshing(true);
                if(currentPage == 1) {
                    isScrollLoading = false;
                    mViewModel.setLoading(true);
                }
            });
        }
        socketConnection.getUserCommunities(searchQuery, currentPage, limit, new SocketResponseHandler(getActivity()) {
            @Override
            public void onFailed() {
                super.onFailed();

                mViewModel.setLoading(false);
                mSwipeRefresh.setRefreshing(false);
                isScrollLoading = false;
                // Steps back the page that loadMoreItems advanced, so the next scroll retries that
                // page; page 1 is never lowered.
                if(currentPage > 1) {
                    currentPage -= 1;
                }

                Log.e("calladex/fhchat", "Handle search communities request failed");
                AppUtils.showToast(MyCommunitiesFragment.this.getContext(), getException().getMessage(), false);
            }

            @Override
            public void onSuccess() {
                super.onSuccess();

                isScrollLoading = false;
                JSONObject response = getResponse();
                try {
                    // Both arrays must be present in the response; if either is missing, the
                    // JSONException handler below treats the whole response as failed.
                    List<Community> cList = JSONUtils.parseCommunities(response.getJSONArray("communities"));
                    List<UserCommunity> userCommunities = JSONUtils.parseUserCommunities(response.getJSONArray("userCommunities"));
                    // Page 1 overwrites the community list; later pages append to it. For
                    // membership records, the view model keeps the existing entry when an appended
                    // page repeats a community id.
                    if (currentPage == 1) {
                        mViewModel.setCommunities(cList);
                        mViewModel.setUserCommunities(userCommunities);
                    } else {
                        mViewModel.addCommunities(cList);
                        mViewModel.addUserCommunities(userCommunities);
                    }
                    mSwipeRefresh.setRefreshing(false);
                    // An empty page marks the end, after which the scroll listener stops calling
                    // loadMoreItems until a refresh clears isLastPage.
                    if(cList.size() == 0) {
                        isLastPage = true;
                    }
                } catch (JSONException e) {
                    setException(e);
                    // A parse error goes through the same failure path as a network error, so the
                    // loading state, refresh indicator and page counter are all reset the same
                    // way.
                    this.onFailed();

                    mSwipeRefresh.setRefreshing(false);
                }
                mViewModel.setLoading(false);
            }
        });
    }

    @Override
    public void onCommunityClicked(Community c) {
        // The membership record is looked up by the community's id and is null when the user has
        // none for this community; both values travel to the landing screen as serializable
        // arguments.
        UserCommunity uc = mViewModel.getUserCommunity(c);
        Bundle params = new Bundle();
        params.putSerializable("community", c);
        params.putSerializable("userCommunity", uc);

        if(getParentFragment() != null) {
            // Navigation goes through the parent fragment's NavController, because the action
            // starts from the explore screen that hosts this fragment, and it is skipped when
            // there is no parent.
            NavHostFragment.findNavController(getParentFragment()).navigate(R.id.action_navigation_explore_new_to_communityLandingFragment, params);
        }
    }
}
