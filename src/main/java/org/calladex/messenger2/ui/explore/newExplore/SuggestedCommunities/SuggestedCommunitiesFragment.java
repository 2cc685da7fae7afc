/*
 * Shows a paged list of communities, fetched with searchCommunities over the shared socket
 * connection and held in the view model's LiveData, which observers forward to the adapter.
 * getCommunitiesData loads currentPage: page 1 replaces the list and later pages append.
 * Swipe-to-refresh resets to page 1, and the nested scroll listener moves on to the next page.
 * isScrollLoading keeps scroll loads from overlapping, and isLastPage stops them once a page comes
 * back empty. The view model's loading flag switches between a loading panel, an empty-state panel
 * and the list. Tapping a community opens its landing page, and the join-university banner is
 * hidden once that onboarding stage is complete.
 */
package org.calladex.messenger2.ui.explore.newExplore.SuggestedCommunities;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.List;
import java.util.Timer;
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
import org.calladex.messenger2.ui.explore.newExplore.MyCommunities.MyCommunitiesAdapter;
import org.calladex.messenger2.utils.AppUtils;
import org.calladex.messenger2.utils.JSONUtils;
import org.calladex.messenger2.utils.NestedScrollLoadMoreListener;
import org.json.JSONException;
import org.json.JSONObject;

public class SuggestedCommunitiesFragment extends Fragment implements OnCommunityClickListener {
    private MyCommunitiesAdapter mAdapter;
    private RecyclerView mRecyclerView;
    /**
     * Initial backing list handed to the adapter; after the first load the observers pass the view
     * model's lists instead.
     */
    private List<Community> communitiesList;
    private SuggestedCommunitiesViewModel suggestedCommunitiesViewModel;
    /**
     * User captured once in onAttach; only its onboarding stage is read, when the view is built.
     */
    private User user;
    private View root;
    /**
     * Sent as the search text on every request; nothing in this class changes it.
     */
    private String searchQuery = "";
    private SocketConnection socketConnection;
    /**
     * 1-based page index sent to the server; page 1 means replace, any higher page means append.
     */
    private int currentPage = 1;
    private int limit = Constants.PAGING_LIMIT;
    private Timer loadPageTimer = null;
    /**
     * isScrollLoading blocks the scroll listener while a request is in flight; isLastPage is set
     * when a page returns no communities and is cleared on refresh.
     */
    private boolean isLoading = false,isScrollLoading = false, isLastPage = false;
    private SwipeRefreshLayout mSwipeRefresh;
    private ConstraintLayout mLoadingContainer, mNoCommunityContainer;
    private View mUniversityJoinBtnContainer;
    private NestedScrollView mSuggestedScrollView;

    public SuggestedCommunitiesFragment() {
        communitiesList = new Vector<>();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        user = ((MyApplication) getActivity().getApplication()).getUser_2();
        socketConnection = SocketConnection.getInstance();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the view reference so the fragment does not hold the destroyed view hierarchy.
        root = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        suggestedCommunitiesViewModel = new ViewModelProvider(this).get(SuggestedCommunitiesViewModel.class);
        root = inflater.inflate(R.layout.fragment_suggested_communities,container,false);
        mRecyclerView = root.findViewById(R.id.suggested_communities_recycler_view);
        mSwipeRefresh = root.findViewById(R.id.suggested_communities_swipe_refresh);
        mLoadingContainer = root.findViewById(R.id.suggested_loading_container);
        mNoCommunityContainer = root.findViewById(R.id.suggested_no_data_container);
        mUniversityJoinBtnContainer = root.findViewById(R.id.suggested_communities_university_join_container);
        mSuggestedScrollView = root.findViewById(R.id.suggested_communities_nested_scroll_view);

        // The join banner stays visible until the join-university flow marks this stage complete
        // on the user.
        if (user.isOnboardingStageComplete("joinUniversityGroupsComplete")){
            mUniversityJoinBtnContainer.setVisibility(View.GONE);
        }

        //Populate community list
        mAdapter = new MyCommunitiesAdapter(communitiesList,this);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setAdapter(mAdapter);

        // The observers are bound to the view lifecycle, so a recreated view receives the view
        // model's current lists straight away.
        suggestedCommunitiesViewModel.getCommunities().observe(getViewLifecycleOwner(), community -> {
            mAdapter.setCommunities(community);
        });

        suggestedCommunitiesViewModel.getUserCommunities().observe(getViewLifecycleOwner(), userCommunity -> {
            mAdapter.setUserCommunities(userCommunity);
        });

        // While loading, only the loading panel shows. When loading ends, checkCommunities chooses
        // between the empty panel and the list, using the list held at that moment.
        suggestedCommunitiesViewModel.getLoading().observe(getViewLifecycleOwner(), loading -> {
            if (loading){
                mLoadingContainer.setVisibility(View.VISIBLE);
                mNoCommunityContainer.setVisibility(View.GONE);
                mSwipeRefresh.setVisibility(View.GONE);
            }else{
                mLoadingContainer.setVisibility(View.GONE);
                checkCommunities(suggestedCommunitiesViewModel.getCommunities().getValue());
            }
        });

        mUniversityJoinBtnContainer.setOnClickListener(view -> {
            NavController navController = Navigation.findNavController(view);
            navController.navigate(R.id.action_navigation_explore_new_to_joinUniversityFragment);
        });

        mSwipeRefresh.setOnRefreshListener(() -> {
            //Reload from the first page
            currentPage = 1;
            // Clearing isLastPage lets scrolling load more pages again after a refresh.
            isLastPage = false;
            getCommunitiesData();
        });

        mSuggestedScrollView.setOnScrollChangeListener(new NestedScrollLoadMoreListener() {
            @Override
            public void OnScrollDown() {

            }

            @Override
            public void onScrollUp() {

            }

            @Override
            protected void loadMoreItems() {
                // Set before the request so isLoading reports true until a callback clears it,
                // which stops the listener from asking for the next page again meanwhile.
                isScrollLoading = true;
                // The page is advanced before the request; onFailed steps it back.
                currentPage += 1;
                getCommunitiesData();
            }

            @Override
            public boolean isLastPage() {
                return isLastPage;
            }

            @Override
            public boolean isLoading() {
                return isScrollLoading;
            }
        });

        // Starts again from page 1, which replaces the list held by the view model.
        currentPage = 1;
        getCommunitiesData();

        return root;
    }

    private void checkCommunities(List<Community> communityList){
        // An empty list hides the swipe-refresh container along with the list, leaving only the
        // empty-state panel.
        if (communityList.size() == 0){
            mNoCommunityContainer.setVisibility(View.VISIBLE);
            mSwipeRefresh.setVisibility(View.GONE);
        }else{
            mNoCommunityContainer.setVisibility(View.GONE);
            mSwipeRefresh.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        ((MyApplication)getActivity().getApplication()).isUserLoggedIn();

    }

    @Override
    public void onCommunityClicked(Community community) {
        //Redirect to a page with info about the community clicked
        Bundle arguments = new Bundle();
        arguments.putSerializable("community", community);
        // getUserCommunity returns null when the map has no entry for this community's id, so the
        // landing page may receive a null userCommunity.
        arguments.putSerializable("userCommunity", suggestedCommunitiesViewModel.getUserCommunity(community));

        // Navigates through the parent fragment's nav controller.
        NavHostFragment.findNavController(getParentFragment()).navigate(R.id.action_navigation_explore_new_to_communityLandingFragment,arguments);
    }

    /**
     *  Fetch a page of communities that the user can join and populate the recycler view
     */
    private void getCommunitiesData(){

        // The UI changes are posted to the main thread, but the request below is sent either way;
        // with no activity, only the request goes out.
        if (getActivity() != null)
            getActivity().runOnUiThread(() -> {
                mSwipeRefresh.setRefreshing(true);
                // Only a first-page load shows the full loading panel, and later pages rely on the
                // refresh spinner. isScrollLoading is also set here, so scrolling cannot start a
                // second load during it.
                if (currentPage == 1){
                    isScrollLoading = true;
                    suggestedCommunitiesViewModel.setLoading(true);
                }
            });
        socketConnection.searchCommunities(searchQuery, currentPage, limit, new SocketResponseHandler(getActivity()) {
            @Override
            public void onFailed() {
                super.onFailed();
                isScrollLoading = false;
                // Stepping back means the next scroll retries the failed page: page 3 fails,
                // currentPage returns to 2, and the next loadMoreItems asks for 3 again. Page 1 is
                // never decremented.
                if (currentPage > 1) currentPage--;
                suggestedCommunitiesViewModel.setLoading(false);
                mSwipeRefresh.setRefreshing(false);
                Log.e("calladex/fhchat", "Handle search communities request failed");
                // The toast text comes from the handler's stored exception, including one set by
                // the JSON parse path below.
                AppUtils.showToast(SuggestedCommunitiesFragment.this.getContext(), getException().getMessage(), false);
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                isScrollLoading = false;
                JSONObject obj = getResponse();
                try {
                    // Both arrays must be present; getJSONArray throws JSONException for a missing
                    // key, which goes to the catch.
                    List<Community> communityList = JSONUtils.parseCommunities(obj.getJSONArray("communities"));
                    List<UserCommunity> userCommunityList = JSONUtils.parseUserCommunities(obj.getJSONArray("userCommunities"));

                    if (currentPage == 1) {
                        suggestedCommunitiesViewModel.setCommunities(communityList);
                        suggestedCommunitiesViewModel.setUserCommunities(userCommunityList);
                    }
                    else {
                        suggestedCommunitiesViewModel.addCommunities(communityList);
                        suggestedCommunitiesViewModel.addUserCommunities(userCommunityList);
                    }

                    mSwipeRefresh.setRefreshing(false);

                    // Only an empty page ends paging, so a partly filled last page still costs one
                    // more request: with a limit of 10 and 25 communities, pages 1 to 3 return 10,
                    // 10 and 5, and page 4 returns none and sets isLastPage.
                    if (communityList.size() == 0){
                        isLastPage = true;
                    }

                }catch (JSONException e){
                    setException(e);
                    // Reuses the failure path: a toast with the parse error, the page step-back
                    // and the loading reset.
                    onFailed();
                    mSwipeRefresh.setRefreshing(false);
                }
                // Runs on both paths; the loading observer then redoes the empty-state check
                // against the updated list.
                suggestedCommunitiesViewModel.setLoading(false);
            }
        });
    }
}
