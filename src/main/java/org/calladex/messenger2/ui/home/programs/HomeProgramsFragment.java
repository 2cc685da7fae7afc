/*
 * Shows a paged feed of programs in a RecyclerView whose data lives in HomeProgramsViewModel and
 * reaches the adapter through LiveData observers. getProgramsData asks the socket connection for
 * the page in currentPage, ten items at a time. The first page replaces the ViewModel's program
 * list and user-program map, and later pages append to them. View creation, swipe-to-refresh and
 * the scroll listener all drive requests through the shared fields currentPage, isLastPage and
 * isScrollLoading. The loading LiveData switches between the loading container and either the list
 * or the empty-state container. Row taps come back through OnProgramClickListener, log analytics
 * and navigate, and the chat button first fetches a chat dialog behind a cancellable loading
 * popup.
 */
package org.calladex.messenger2.ui.home.programs;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.calladex.messenger2.MyApplication;
import org.calladex.messenger2.R;
import org.calladex.messenger2.models.ChatDialog;
import org.calladex.messenger2.models.Program;
import org.calladex.messenger2.models.UserProgram;
import org.calladex.messenger2.net.SocketConnection;
import org.calladex.messenger2.net.SocketResponseHandler;
import org.calladex.messenger2.utils.AnalyticsUtils;
import org.calladex.messenger2.utils.AppUtils;
import org.calladex.messenger2.utils.JSONUtils;
import org.calladex.messenger2.utils.RVLoadMoreListener;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeProgramsFragment extends Fragment implements OnProgramClickListener {

    private HomeProgramsViewModel homeProgramsViewModel;

    private View root;
    private SwipeRefreshLayout mProgramSwipeRefresh;
    private ConstraintLayout mLoadingContainer;
    private ConstraintLayout mNoDataContainer;
    /**
     * True while a request started by scrolling or for page 1 is in flight; the scroll listener
     * reads it through isLoading and makes no new request while it is set.
     */
    private boolean isScrollLoading = false;
    /**
     * Set when a page comes back with no programs, which stops the scroll listener; refresh and
     * view creation clear it again.
     */
    private boolean isLastPage = false;
    /**
     * One-based page number sent with each feed request; page 1 means replace, any higher page
     * means append.
     */
    private int currentPage = 1;
    /**
     * Fetched in onAttach, so it exists before onCreateView sends the first request.
     */
    private SocketConnection socketConnection;
    /**
     * The most recent chat loading popup; a chat response navigates only while its own popup is
     * still this one.
     */
    private AlertDialog alertDialog;
    /**
     * Set by the popup's cancel listener and cleared at the start of each chat button tap.
     */
    private boolean isCancelled = false;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        socketConnection = SocketConnection.getInstance();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference to the inflated layout once the fragment is detached.
        root = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Scoping to this fragment keeps the same ViewModel, and its lists, across view
        // recreation.
        homeProgramsViewModel =
                new ViewModelProvider(this).get(HomeProgramsViewModel.class);

        root = inflater.inflate(R.layout.home_program_fragment, container, false);

        final RecyclerView recyclerView = (RecyclerView) root.findViewById(R.id.home_program_recycler_view);
        mProgramSwipeRefresh = root.findViewById(R.id.home_program_swipe_refresh_layout);
        mLoadingContainer = root.findViewById(R.id.home_program_loading_container);
        mNoDataContainer = root.findViewById(R.id.home_program_no_data_container);
        Button btnGoToExplore = root.findViewById(R.id.btnGoToExplore);

        // The adapter starts with its own empty Vector and copies ViewModel data into it whenever
        // the programs LiveData changes.
        HomeProgramsRecyclerAdapter homeFeedRecyclerAdapter = new HomeProgramsRecyclerAdapter(getActivity(), getContext(), ((MyApplication) getActivity().getApplication()).getUser_2(), new Vector<Program>(), this);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(homeFeedRecyclerAdapter);

        // currentPage is advanced before the request. The response handler compares the page it
        // requested with currentPage when the response arrives.
        recyclerView.addOnScrollListener(new RVLoadMoreListener(linearLayoutManager) {
            @Override
            protected void loadMoreItems() {
                isScrollLoading = true;
                currentPage++;
                getProgramsData();
            }

            @Override
            public boolean isLastPage() {
                return HomeProgramsFragment.this.isLastPage;
            }

            @Override
            public boolean isLoading() {
                return isScrollLoading;
            }

            @Override
            public void onItemViewed(int position) {

            }

            @Override
            public void onScrollUp() {

            }

            @Override
            public void onScrollDown() {

            }

            @Override
            protected void bindMotionLayout() {

            }

            @Override
            protected void releaseMotionLayout() {

            }
        });

        // The adapter diffs the new list against its copy, and then all rows are redrawn.
        homeProgramsViewModel.getPrograms().observe(getViewLifecycleOwner(), new Observer<List<Program>>() {
            @Override
            public void onChanged(List<Program> programsModels) {
                homeFeedRecyclerAdapter.setPrograms(programsModels);
                homeFeedRecyclerAdapter.notifyDataSetChanged();
            }
        });

        // The map decides which button each row shows, so every row is rebound when it changes.
        homeProgramsViewModel.getUserPrograms().observe(getViewLifecycleOwner(), new Observer<HashMap<String, UserProgram>>() {
            @Override
            public void onChanged(HashMap<String, UserProgram> stringUserProgramHashMap) {
                homeFeedRecyclerAdapter.setUserPrograms(stringUserProgramHashMap);
                homeFeedRecyclerAdapter.notifyDataSetChanged();
            }
        });

        // Resetting to page 1 makes the response replace the list instead of appending to it.
        mProgramSwipeRefresh.setOnRefreshListener(() -> {
            isLastPage = false;
            currentPage = 1;
            getProgramsData();
        });

        // While loading, only the loading container is visible; once loading ends, checkPrograms
        // picks the list or the empty state from the current program list.
        homeProgramsViewModel.getLoading().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean aBoolean) {
                if (aBoolean) {
                    mLoadingContainer.setVisibility(View.VISIBLE);
                    mNoDataContainer.setVisibility(View.GONE);
                    mProgramSwipeRefresh.setVisibility(View.GONE);
                } else {
                    mLoadingContainer.setVisibility(View.GONE);
                    checkPrograms(homeProgramsViewModel.getPrograms().getValue());
                }
            }
        });

        // Opens the explore destination with showSuggested set to true.
        btnGoToExplore.setOnClickListener(view -> {
            Bundle showSuggestionsBundle = new Bundle();
            showSuggestionsBundle.putSerializable("showSuggested", true);
            Navigation.findNavController(view).navigate(R.id.action_navigation_home_to_navigation_explore, showSuggestionsBundle);
        });

        // Every new view starts paging again from page 1 with an empty ViewModel list and an empty
        // adapter, so the first response fills them from scratch.
        currentPage = 1;
        isLastPage = false;
        homeProgramsViewModel.setPrograms(new Vector<Program>());
        homeFeedRecyclerAdapter.clear();
        getProgramsData();

        return root;
    }

    /**
     * Expects a non-null list; an empty list hides the swipe layout, and the list inside it,
     * behind the empty-state container.
     */
    private void checkPrograms(List<Program> programs) {
        if (programs.size() == 0) {
            mNoDataContainer.setVisibility(View.VISIBLE);
            mProgramSwipeRefresh.setVisibility(View.GONE);
        } else {
            mNoDataContainer.setVisibility(View.GONE);
            mProgramSwipeRefresh.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Logs the user id and program id, then navigates through the parent fragment's NavController,
     * passing the program and its user entry, which may be null; nothing happens if there is no
     * parent fragment.
     */
    @Override
    public void onProgramClicked(Program program, UserProgram userProgram) {
        Bundle feedNavigationBundle = new Bundle();
        feedNavigationBundle.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
        feedNavigationBundle.putString("programId", program.getId());
        AnalyticsUtils.log("home_feed_program_click", feedNavigationBundle);

        Bundle navigationBundle = new Bundle();
        navigationBundle.putSerializable("program", program);
        navigationBundle.putSerializable("userProgram", userProgram);
        if (getParentFragment() != null)
            NavHostFragment.findNavController(getParentFragment()).navigate(R.id.action_navigation_home_to_navigation_program_full_new, navigationBundle);
    }

    /**
     * Logs the tap like a program tap, then opens the community page with the program's community
     * and no user community.
     */
    @Override
    public void onCommunityClick(Program p) {
        Bundle feedNavigationBundle = new Bundle();
        feedNavigationBundle.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
        feedNavigationBundle.putString("programId", p.getId());
        AnalyticsUtils.log("home_feed_program_community_click", feedNavigationBundle);

        Bundle communityBundle = new Bundle();
        communityBundle.putSerializable("community", p.getCommunity());
        communityBundle.putSerializable("userCommunity", null);

        if (getParentFragment() != null)
            NavHostFragment.findNavController(getParentFragment()).navigate(R.id.action_navigation_home_to_communityLandingFragment, communityBundle);
    }

    /**
     * Opens a cancellable loading popup and asks for the program's chat dialog. The response
     * navigates only if the popup was not cancelled and no newer tap has replaced it. For example,
     * if program A is tapped and cancelled and then B is tapped, B resets isCancelled, but A's
     * late response fails loadingDialog == alertDialog and is ignored.
     */
    @Override
    public void onCTAClicked(Program p) {
        isCancelled = false;
        MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(getContext(), R.style.MyThemeOverlay_MaterialComponents_MaterialAlertDialog).setView(R.layout.loading_dialog_layout).setCancelable(true);
        final AlertDialog loadingDialog = dialogBuilder.show();
        alertDialog = loadingDialog;
        TextView loadingText = alertDialog.findViewById(R.id.loading_text);
        loadingText.setText("Opening Chat...");
        // Cancelling does not stop the request; it only makes the response skip navigation.
        alertDialog.setOnCancelListener(dialogInterface -> {
            isCancelled = true;
        });
        socketConnection.getProgramDialog(p.getId(), new SocketResponseHandler(getActivity()) {
            @Override
            public void onFailed() {
                super.onFailed();
                loadingDialog.dismiss();
                AppUtils.showToast(HomeProgramsFragment.this.getContext(), "Failed to open chat", false);
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                Log.d("messenger/chat", "onSuccess: got dialog ");
                try {
                    // The response's "dialog" object becomes the ChatDialog handed to the chat
                    // screen.
                    ChatDialog dialog = JSONUtils.parseChatDialog(JSONUtils.getJSONObject(getResponse(), "dialog"));
                    Log.d("messenger/chat", "onSuccess: dialog id is "+dialog.getId());
                    if (!isCancelled && loadingDialog == alertDialog) {
                        Bundle dialogBundle = new Bundle();
                        dialogBundle.putSerializable("dialog", dialog);
                        NavHostFragment.findNavController(HomeProgramsFragment.this.getParentFragment()).navigate(R.id.action_navigation_home_to_navigation_chatDialog, dialogBundle);
                        loadingDialog.dismiss();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    loadingDialog.dismiss();
                }
            }
        });
    }

    /**
     * Shows the refresh spinner on the UI thread and, for page 1 only, the full loading state;
     * later pages show only the spinner.
     */
    private void getProgramsData() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                mProgramSwipeRefresh.setRefreshing(true);
                if (currentPage == 1) {
                    isScrollLoading = true;
                    homeProgramsViewModel.setLoading(true);
                }
            });
        }
        // Captures the page so a late response can be recognised. For example, page 2 is
        // requested, then a refresh sets currentPage to 1; the page-2 response sees 2 != 1 and is
        // dropped.
        final int requestedPage = currentPage;
        socketConnection.getProgramsFeed("", "", currentPage, 10, new SocketResponseHandler(getActivity()) {
            @Override
            public void onFailed() {
                super.onFailed();
                Log.e("messenger/chat", "onFailed: get program feed failed");
                // Clearing the loading flag triggers checkPrograms through the loading observer.
                // The refresh spinner is stopped and a failed later page can be requested again.
                homeProgramsViewModel.setLoading(false);
                isScrollLoading = false;
                mProgramSwipeRefresh.setRefreshing(false);
                // Steps back only when the failed page is still current and above 1, so the next
                // scroll asks for the same page. For example, page 3 fails, currentPage returns to
                // 2, and the next load-more asks for 3 again.
                if (requestedPage == currentPage && currentPage > 1) {
                    currentPage--;
                }
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                // A response for a page that is no longer current changes no list or map.
                if (requestedPage != currentPage) {
                    return;
                }
                JSONObject response = getResponse();
                isScrollLoading = false;
                try {
                    List<Program> allPrograms = JSONUtils.parsePrograms(response.getJSONArray("programs"));
                    HashMap<String, UserProgram> userPrograms = JSONUtils.parseUserPrograms(response.getJSONArray("userPrograms"));
                    // Page 1 replaces both the program list and the user-program map; later pages
                    // add to them, and a later page's map entries overwrite earlier ones with the
                    // same id.
                    if (currentPage == 1) {
                        homeProgramsViewModel.setPrograms(allPrograms);
                        homeProgramsViewModel.setUserPrograms(userPrograms);
                    } else {
                        homeProgramsViewModel.addPrograms(allPrograms);
                        homeProgramsViewModel.addUserPrograms(userPrograms);
                    }
                    // An empty page marks the end, so scrolling asks for no more pages.
                    if (allPrograms.size() == 0) {
                        isLastPage = true;
                    }
                    mProgramSwipeRefresh.setRefreshing(false);
                } catch (JSONException e) {
                    // Records the parse error and runs the failure path, which clears loading and
                    // may step currentPage back.
                    setException(e);
                    onFailed();
                    mProgramSwipeRefresh.setRefreshing(false);
                }
                // Clearing loading makes the observer show either the list or the empty state.
                homeProgramsViewModel.setLoading(false);
            }
        });
    }
}
