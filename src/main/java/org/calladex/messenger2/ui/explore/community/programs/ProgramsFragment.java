/*
 * Shows a community's programs in a paged list with pull-to-refresh, and opens a program's details
 * or its chat. A non-null community from the activity-scoped CommunityLandingViewModel starts a
 * page-1 load. getProgramsData requests one page over SocketConnection and parses programs plus a
 * user-program map. Page 1 replaces the data in the parent-scoped ProgramsViewModel and later
 * pages append to it. Observers feed that data to the adapter and switch between the loading,
 * empty and list views. The paging fields currentPage, isLastPage and isScrollLoading are shared
 * by the scroll listener, the refresh listener, the community observer and the response callbacks.
 */
package org.calladex.messenger2.ui.explore.community.programs;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.calladex.messenger2.MainActivity;
import org.calladex.messenger2.MyApplication;
import org.calladex.messenger2.R;
import org.calladex.messenger2.config.Constants;
import org.calladex.messenger2.models.ChatDialog;
import org.calladex.messenger2.models.Community;
import org.calladex.messenger2.models.Program;
import org.calladex.messenger2.models.UserProgram;
import org.calladex.messenger2.net.SocketConnection;
import org.calladex.messenger2.net.SocketResponseHandler;
import org.calladex.messenger2.ui.explore.community.CommunityLandingViewModel;
import org.calladex.messenger2.ui.home.programs.OnProgramClickListener;
import org.calladex.messenger2.utils.AnalyticsUtils;
import org.calladex.messenger2.utils.AppUtils;
import org.calladex.messenger2.utils.JSONUtils;
import org.calladex.messenger2.utils.RVLoadMoreListener;
import org.json.JSONException;
import org.json.JSONObject;

public class ProgramsFragment extends Fragment implements OnProgramClickListener {

    private ProgramsViewModel programsViewModel;
    private RecyclerView recyclerView;
    private View root;

    private SwipeRefreshLayout mProgramSwipeRefresh;
    private ConstraintLayout mLoadingContainer;
    private ConstraintLayout mNoDataContainer;

    /**
     * One-based page number sent to the server; reset to 1 when the community changes or the user
     * refreshes.
     */
    private int currentPage = 1;
    private final boolean isLoading = false;
    /**
     * Returned to the scroll listener through isLoading(); true while a request is in flight,
     * including the page-1 load.
     */
    private boolean isScrollLoading = false;
    /**
     * Set once a page comes back with no programs; returned to the scroll listener through
     * isLastPage().
     */
    private boolean isLastPage = false;
    /**
     * Set when the user cancels the "Opening Chat" dialog, and checked before navigating to the
     * chat.
     */
    private boolean isCancelled = false;
    /**
     * Last non-null community received; while it is null, getProgramsData does nothing.
     */
    private Community community;

    private SocketConnection socketConnection;
    private AlertDialog alertDialog;

    public ProgramsFragment() {

    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Obtained here, before onCreateView and the request methods use it.
        socketConnection = SocketConnection.getInstance();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        root = null;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Redirects to login when the application reports no logged-in user.
        if (getActivity() != null && !((MyApplication)getActivity().getApplication()).isUserLoggedIn()){
            //show login screen
            goToLogin();
        }
    }

    /**
     * Uses the parent fragment's NavController, because the action starts from the community
     * landing destination that hosts this fragment.
     */
    public void goToLogin(){
        NavController navController
                = NavHostFragment.findNavController(getParentFragment());
        navController.navigate(R.id.action_navigation_community_landing_to_navigation_login);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Scoped to the parent fragment, so the program list is shared with that parent; the
        // community model is scoped to the activity.
        programsViewModel = new ViewModelProvider(requireParentFragment()).get(ProgramsViewModel.class);
        CommunityLandingViewModel communityLandingViewModel = new ViewModelProvider(requireActivity()).get(CommunityLandingViewModel.class);
        root = inflater.inflate(R.layout.fragment_community_programs, container, false);

        // Tied to the view lifecycle, so the callback is removed when this view is destroyed; back
        // pops the main activity's nav stack.
        if (getActivity() != null)
            getActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    Log.e("calladex/fhchat", "Back button was pressed");
                    if ((MainActivity)getActivity() != null)
                        ((MainActivity)getActivity()).navController.popBackStack();
                }
            });
        

        // Must run before the observers and listeners below, which use the views it looks up.
        init();

        recyclerView = root.findViewById(R.id.programs_recycler_view);
        // The adapter starts with an empty list and is filled by the ViewModel observers;
        // getActivity() is cast without a null check here.
        ProgramsRecyclerAdapter programsRecyclerAdapter = new ProgramsRecyclerAdapter(getActivity(), getContext(), ((MyApplication) getActivity().getApplication()).getUser_2(), new Vector<>(), this);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(programsRecyclerAdapter);

        // When the listener asks for more items, it sets the loading flag at once, so repeated
        // scroll events cannot request the same page twice.
        recyclerView.addOnScrollListener(new RVLoadMoreListener(mLayoutManager) {
            @Override
            protected void loadMoreItems() {
                isScrollLoading = true;
                // The page advances before the request. A failed request steps currentPage
                // back.
                currentPage += 1;
                getProgramsData("from load more");
            }

            @Override
            public void onScrollDown() {

            }

            @Override
            public void onScrollUp() {

            }

            @Override
            protected void releaseMotionLayout() {

            }

            @Override
            protected void bindMotionLayout() {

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
            public void onItemViewed(int position) {

            }
        });

        programsViewModel.getPrograms().observe(getViewLifecycleOwner(), pList -> programsRecyclerAdapter.setPrograms(pList));

        programsViewModel.getUserPrograms().observe(getViewLifecycleOwner(), uProgramMap -> programsRecyclerAdapter.setUserPrograms(uProgramMap));

        // True hides both the list and the empty view; false shows the empty view or the list,
        // depending on the program list now held.
        programsViewModel.getLoading().observe(getViewLifecycleOwner(), isLoading -> {

            if (isLoading){
                mLoadingContainer.setVisibility(View.VISIBLE);
                mProgramSwipeRefresh.setVisibility(View.GONE);
                mNoDataContainer.setVisibility(View.GONE);
            }
            else {
                mLoadingContainer.setVisibility(View.GONE);
                checkPrograms(programsViewModel.getPrograms().getValue());
            }

        });

        // Each non-null community resets paging and loads page 1. LiveData also delivers an
        // already-set value when observing starts, so this fires for a community chosen before the
        // view was created.
        communityLandingViewModel.getCommunity().observe(getViewLifecycleOwner(), c ->{
            if (c != null){
                community = c;
                isLastPage = false;
                currentPage = 1;
                getProgramsData("from getCommunity observer");
            }
        });


        // A refresh restarts at page 1, so the success handler replaces the data instead of
        // appending to it.
        mProgramSwipeRefresh.setOnRefreshListener(() -> {
            //clear data and reload
            isLastPage = false;
            currentPage = 1;
            getProgramsData("from program swipe refresh");
        });

        // community is non-null here only when this fragment instance kept it from an earlier
        // view.
        if (community != null){
            //we know there is a community, set data now
            getProgramsData("from onCreate");
        }

        return root;
    }

    /**
     * pList must be non-null; the ViewModel starts it as an empty list.
     */
    private void checkPrograms(List<Program> pList){
        if (pList.size() == 0){
            mNoDataContainer.setVisibility(View.VISIBLE);
            mProgramSwipeRefresh.setVisibility(View.GONE);
        }
        else {
            mNoDataContainer.setVisibility(View.GONE);
            mProgramSwipeRefresh.setVisibility(View.VISIBLE);
        }
    }

    private void init(){
        mProgramSwipeRefresh = root.findViewById(R.id.programs_swipe_refresh_layout);
        mLoadingContainer = root.findViewById(R.id.landing_program_loading_container);
        mNoDataContainer = root.findViewById(R.id.landing_program_no_data_container);

    }

    /**
     * UI changes are posted with runOnUiThread. Page 1 shows the full loading screen and blocks
     * scroll loading; later pages show only the refresh spinner. The where argument is not used in
     * the body.
     */
    private void getProgramsData(String where){

        if (community == null){
            return;
        }

        if (getActivity() != null){
            getActivity().runOnUiThread(()->{
                mProgramSwipeRefresh.setRefreshing(true);

                if (currentPage == 1){
                    isScrollLoading = true;
                    programsViewModel.setLoading(true);
                }
            });
        }

        //get getCommunityPrograms from server.
        socketConnection.getCommunityPrograms(community.getId(), currentPage, Constants.PAGING_LIMIT, new SocketResponseHandler(getActivity()) {
            @Override
            public void onSuccess() {
                super.onSuccess();

                JSONObject response = getResponse();

                // Cleared first, so the next load-more can start whether the parse succeeds or
                // fails.
                isScrollLoading = false;
                try {

                    // get programs
                    List<Program> programsList = JSONUtils.parsePrograms(response.getJSONArray("programs"));
                    HashMap<String, UserProgram> userPrograms = JSONUtils.parseUserPrograms(response.getJSONArray("userPrograms"));

                    // Reads currentPage when the response arrives, so a page-1 request replaces
                    // the list and any later page appends to it.
                    if (currentPage == 1){
                        programsViewModel.setPrograms(programsList);
                        programsViewModel.setUserPrograms(userPrograms);
                    }
                    else {
                        programsViewModel.addPrograms(programsList);
                        programsViewModel.addUserPrograms(userPrograms);
                    }

                    mProgramSwipeRefresh.setRefreshing(false);
                    // Paging ends only on an empty page. For example, if page 3 returns 4 items,
                    // isLastPage stays false; the next scroll requests page 4, which returns 0
                    // items and sets it.
                    if (programsList.size() == 0){
                        isLastPage = true;
                    }

                } catch (JSONException e) {
                    // A parse error goes through onFailed, so it gets the same page rollback and
                    // toast as a failed request.
                    setException(e);

                    onFailed();

                    mProgramSwipeRefresh.setRefreshing(false);
                }

                // Runs after success or a parse error; the loading observer then shows the list or
                // the empty view.
                programsViewModel.setLoading(false);
            }

            @Override
            public void onFailed() {
                super.onFailed();

                isScrollLoading = false;
                programsViewModel.setLoading(false);
                // Undoes the early increment made by load-more. For example, a failed request for
                // page 3 goes back to 2, so the next scroll asks for page 3 again; page 1 never
                // drops below 1.
                if (currentPage > 1) currentPage -= 1;
                Log.e("calladex/fhchat", "Handle get community programs request failed");
                AppUtils.showToast(ProgramsFragment.this.getContext(), getException().getMessage(), false);
                mProgramSwipeRefresh.setRefreshing(false);
            }
        });

    }

    @Override
    public void onProgramClicked(Program p, UserProgram up) {
        Bundle bundle = new Bundle();
        if (getActivity() != null)
            bundle.putString("userId", ((MyApplication)getActivity().getApplication()).getUser_2().getId());
        bundle.putString("programId", p.getId());
        AnalyticsUtils.log("community_feed_program_click", bundle);

        Bundle programBundle = new Bundle();
        programBundle.putSerializable("program", p);
        programBundle.putSerializable("userProgram", up);

        if (getParentFragment() != null){
            NavController navController
                    = NavHostFragment.findNavController(getParentFragment());

            navController.navigate(R.id.action_navigation_community_landing_to_navigation_program_full_new, programBundle);
        }

    }

    @Override
    public void onCTAClicked(Program p) {
        // Each tap resets the flag and builds a new dialog that the user can cancel.
        isCancelled = false;
        alertDialog = new MaterialAlertDialogBuilder(getContext(), R.style.MyThemeOverlay_MaterialComponents_MaterialAlertDialog)
                .setView(R.layout.loading_dialog_layout)
                .setCancelable(true)
                .show();

        TextView textView = alertDialog.findViewById(R.id.loading_text);
        textView.setText("Opening Chat...");
        // Captures this tap's dialog. If the user taps again before a response arrives,
        // alertDialog points at the newer dialog, and the older response does not navigate.
        final AlertDialog openingDialog = alertDialog;

        alertDialog.setOnCancelListener(dialogInterface -> {

            // Cancelling only sets the flag; the request keeps running and its result is then
            // ignored.
            isCancelled = true;

        });


        socketConnection.getProgramDialog(p.getId(), new SocketResponseHandler(getActivity()) {
            @Override
            public void onFailed() {
                super.onFailed();
                openingDialog.dismiss();
                AppUtils.showToast(ProgramsFragment.this.getContext(), "Failed to open chat", false);
            }

            @Override
            public void onSuccess() {
                super.onSuccess();

                Log.d("calladex/fhchat", "onSuccess: got dialog ");

                try {
                    JSONObject response = getResponse();
                    JSONObject dialog = JSONUtils.getJSONObject(response, "dialog");
                    ChatDialog cDialog = JSONUtils.parseChatDialog(dialog);

                    Log.d("calladex/fhchat", "onSuccess: dialog id is " + cDialog.getId());

                    // Navigates only for the latest, uncancelled request; in every other case this
                    // handler leaves the chat screen closed.
                    if (!isCancelled && openingDialog == alertDialog){
                        //go to chat screen
                        Bundle chatDialog = new Bundle();
                        chatDialog.putSerializable("dialog", cDialog);

                        NavController navController
                                = NavHostFragment.findNavController(getParentFragment());

                        navController.navigate(R.id.action_navigation_community_landing_to_navigation_chatDialog, chatDialog);

                        openingDialog.dismiss();
                    }

                } catch (JSONException e) {
                    // On a malformed response, the dialog is closed without a toast.
                    e.printStackTrace();
                    openingDialog.dismiss();
                }
            }
        });

    }

    @Override
    public void onCommunityClick(Program p) {
        //not needed in program screen
    }
}
