/*
 * Shows a community's programs as a paged list with pull-to-refresh. The community comes from the
 * activity-scoped TownLandingViewModel; its arrival, swipe refresh and scrolling near the end all
 * call getPrograms, which requests one page over SocketConnection and replaces or appends programs
 * and user-program maps in TownLiveViewModel, whose LiveData feeds the adapter. currentPage,
 * isLastPage and isScrollLoading are shared by these paths to number pages, stop paging and track
 * a pending load. Program clicks open a target URL and join the community or navigate to the
 * program screen; the call-to-action fetches the program's chat dialog behind a cancellable
 * loading dialog.
 */
package org.calladex.messenger2.newUI.town_landing.live;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.calladex.messenger2.MyApplication;
import org.calladex.messenger2.R;
import org.calladex.messenger2.config.Constants;
import org.calladex.messenger2.models.ChatDialog;
import org.calladex.messenger2.models.Community;
import org.calladex.messenger2.models.Program;
import org.calladex.messenger2.models.User;
import org.calladex.messenger2.models.UserProgram;
import org.calladex.messenger2.net.SocketConnection;
import org.calladex.messenger2.net.SocketResponseHandler;
import org.calladex.messenger2.newUI.town_landing.TownLandingViewModel;
import org.calladex.messenger2.ui.explore.community.programs.ProgramsRecyclerAdapter;
import org.calladex.messenger2.ui.home.programs.OnProgramClickListener;
import org.calladex.messenger2.utils.AppUtils;
import org.calladex.messenger2.utils.JSONUtils;
import org.calladex.messenger2.utils.RVLoadMoreListener;
import org.json.JSONException;
import org.json.JSONObject;

public class TownLiveFragment extends Fragment implements OnProgramClickListener {

    private TownLiveViewModel townLiveViewModel;

    /**
     * Last community delivered by the observer; getPrograms and joinTown do nothing while it is
     * null, and it is compared by reference to spot a change.
     */
    private Community community;
    private SwipeRefreshLayout mProgramSwipeRefresh;
    private RecyclerView recyclerView;
    private ConstraintLayout mLoadingContainer;
    private ConstraintLayout mNoDataContainer;

    /**
     * True while a page request is pending: set in getPrograms for page-1 loads and in
     * loadMoreItems for later pages, cleared by either response callback; the scroll listener
     * reads it through isLoading.
     */
    private boolean isScrollLoading = false;
    /**
     * 1-based page number sent with the request; raised before a load-more request and lowered
     * again if that request fails.
     */
    private int currentPage = 1;
    /**
     * Set once a page comes back with no programs; refresh and a new community clear it.
     */
    private boolean isLastPage = false;

    private SocketConnection socketConnection;
    /**
     * Loading dialog of the latest call-to-action click; each click replaces it, so a response can
     * tell whether its own dialog is still the current one.
     */
    private AlertDialog alertDialog;
    /**
     * Set when the user cancels the loading dialog; the pending request still completes, but its
     * result is then ignored.
     */
    private boolean isCancelled = false;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.socketConnection = SocketConnection.getInstance();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        townLiveViewModel = new ViewModelProvider(this).get(TownLiveViewModel.class);
        // Activity scope makes the provider return the instance shared with other fragments of the
        // same activity, which is where the community comes from; the live-list ViewModel above is
        // private to this fragment.
        TownLandingViewModel townLandingViewModel = new ViewModelProvider(getActivity()).get(TownLandingViewModel.class);

        View root = inflater.inflate(R.layout.fragment_town_live, container, false);

        init(root);

        ProgramsRecyclerAdapter programsRecyclerAdapter = new ProgramsRecyclerAdapter(getActivity(), getContext(), ((MyApplication)getActivity().getApplication()).getUser_2(), new Vector<>(), this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation());
        recyclerView.addItemDecoration(dividerItemDecoration);
        recyclerView.setAdapter(programsRecyclerAdapter);

        recyclerView.addOnScrollListener(new RVLoadMoreListener(layoutManager) {
            // Loading is marked and the page advanced before the request, so isLoading reports
            // true while that page is in flight and the next call asks for the page after it.
            @Override
            protected void loadMoreItems() {
                isScrollLoading = true;
                currentPage = currentPage + 1;
                getPrograms("load more");
            }

            @Override
            public boolean isLastPage() {
                return TownLiveFragment.this.isLastPage;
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
            public void onItemViewed(int pos) {
            }

            @Override
            public void onScrollUp() {
            }

            @Override
            public void onScrollDown() {
            }
        });

        townLiveViewModel.getPrograms().observe(getViewLifecycleOwner(), programsRecyclerAdapter::setPrograms);

        townLiveViewModel.getUserPrograms().observe(getViewLifecycleOwner(), programsRecyclerAdapter::setUserPrograms);

        // While loading, only the loading container is visible; when loading ends, checkPrograms
        // chooses between the empty-state view and the list from the current programs value.
        townLiveViewModel.getLoading().observe(getViewLifecycleOwner(), aBoolean -> {
            if(aBoolean) {
                mLoadingContainer.setVisibility(View.VISIBLE);
                mProgramSwipeRefresh.setVisibility(View.GONE);
                mNoDataContainer.setVisibility(View.GONE);
            } else {
                mLoadingContainer.setVisibility(View.GONE);
                checkPrograms(townLiveViewModel.getPrograms().getValue());
            }
        });

        // LiveData also delivers the current community when observing starts. A fetch is skipped
        // while a load is already in progress, unless the community changed.
        townLandingViewModel.getCommunity().observe(getViewLifecycleOwner(), community -> {
            if(community != null) {
                // Reference comparison: the same object delivered again, as when the view is
                // recreated, counts as unchanged. So during a scroll load a redelivery is ignored,
                // while a different community restarts at page 1 and the old response is later
                // dropped by the requestCommunity check.
                boolean changed = community != this.community;
                this.community = community;
                if(!isScrollLoading || changed) {
                    currentPage = 1;
                    isLastPage = false;
                    getPrograms("getCommunity observer");
                }
            }
        });

        // A refresh always restarts at page 1 and clears the last-page mark, even while another
        // request is pending.
        mProgramSwipeRefresh.setOnRefreshListener(() -> {
            isLastPage = false;
            currentPage = 1;
            getPrograms("swipe refresh");
        });

        // Only true when the view is recreated for a fragment that already received a community;
        // on first creation the field is null and the observer starts the first load.
        if(community != null) {
            currentPage = 1;
            getPrograms("on create");
        }
        return root;
    }

    /**
     * Expects a non-null list: an empty one shows the empty-state view in place of the list, any
     * other size shows the list.
     */
    private void checkPrograms(List<Program> value) {
        if(value.size() == 0) {
            mNoDataContainer.setVisibility(View.VISIBLE);
            mProgramSwipeRefresh.setVisibility(View.GONE);
        } else {
            mNoDataContainer.setVisibility(View.GONE);
            mProgramSwipeRefresh.setVisibility(View.VISIBLE);
        }
    }

    /**
     * s only labels the log line with the caller. Page 1 loads show the full-screen loading state;
     * later pages only show the refresh spinner, keeping the list visible.
     */
    private void getPrograms(String s) {
        Log.e("calladex/fhchat", "getPrograms: LIVE " + s + " currentpage " + currentPage );
        if(community == null) {
            Log.d("calladex/fhchat", "getPrograms: community null");
            return;
        }

        if(getActivity() != null) {
            // View and flag updates are posted to the UI thread; the runnable reads currentPage
            // when it runs, not when getPrograms was called.
            getActivity().runOnUiThread(() -> {
                mProgramSwipeRefresh.setRefreshing(true);
                if(currentPage == 1) {
                    isScrollLoading = true;
                    townLiveViewModel.setLoading(true);
                }
            });
        }

        // Captured per request so the callbacks can tell whether state has moved on. Example: a
        // page 3 request fails while currentPage is still 3, so it drops back to 2 and the next
        // scroll asks for 3 again; if a refresh reset currentPage to 1 meanwhile, nothing is
        // rolled back. A failed page 1 is never rolled back.
        final int requestPage = currentPage;
        final Community requestCommunity = community;
        socketConnection.getCommunityPrograms(community.getId(), currentPage, Constants.PAGING_LIMIT,new SocketResponseHandler(getActivity()) {
            @Override
            public void onFailed() {
                super.onFailed();
                if(requestPage > 1 && requestPage == currentPage) {
                    currentPage = requestPage - 1;
                }
                isScrollLoading = false;
                townLiveViewModel.setLoading(false);
                Log.e("calladex/fhchat", "Handle get community programs request failed");
                AppUtils.showToast(TownLiveFragment.this.getContext(), getException().getMessage(), false);
                mProgramSwipeRefresh.setRefreshing(false);
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                // Responses for a community that is no longer current are discarded without
                // touching the flags, which the newer request's callbacks will clear.
                if(requestCommunity != community) {
                    return;
                }
                JSONObject responseData = getResponse();
                isScrollLoading = false;
                try {
                    List<Program> programs = JSONUtils.parsePrograms(responseData.getJSONArray("programs"));
                    HashMap<String, UserProgram> userPrograms = JSONUtils.parseUserPrograms(responseData.getJSONArray("userPrograms"));

                    // Decided from currentPage at response time: page 1 replaces both the program
                    // list and the user-program map, any later page appends to them.
                    if(currentPage == 1) {
                        townLiveViewModel.setPrograms(programs);
                        townLiveViewModel.setUserPrograms(userPrograms);
                    } else {
                        townLiveViewModel.addPrograms(programs);
                        townLiveViewModel.addUserPrograms(userPrograms);
                    }
                    mProgramSwipeRefresh.setRefreshing(false);

                    // Only an empty page ends paging: a last page shorter than PAGING_LIMIT leaves
                    // isLastPage false, so one more request returning nothing is needed.
                    if(programs.size() == 0) {
                        isLastPage = true;
                    }

                } catch (JSONException e) {
                    // The parse error is stored first so onFailed, which reads getException for
                    // its toast, reports it and applies the same page rollback.
                    setException(e);
                    onFailed();
                    mProgramSwipeRefresh.setRefreshing(false);
                }
                // Runs after success and after a parse failure alike; the loading observer then
                // calls checkPrograms.
                townLiveViewModel.setLoading(false);
            }
        });

    }

    private void init(View root) {
        recyclerView = (RecyclerView)root.findViewById(R.id.town_live_rv);
        mProgramSwipeRefresh = (SwipeRefreshLayout) root.findViewById(R.id.programs_swipe_refresh_layout);
        mLoadingContainer = (ConstraintLayout) root.findViewById(R.id.landing_program_loading_container);
        mNoDataContainer = (ConstraintLayout) root.findViewById(R.id.landing_program_no_data_container);
    }

    @Override
    public void onProgramClicked(Program program, UserProgram userProgram) {
        Log.d("calladex/fhchat", "onProgramClicked: " + program.getTargetUrl());
        // A non-empty target URL is opened by whichever app handles ACTION_VIEW and the user joins
        // the community; otherwise the program and its user-program go to the program screen
        // through the parent fragment's NavController, and without a parent fragment the click
        // does nothing.
        if(program.getTargetUrl() != null && program.getTargetUrl().length() > 0) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(program.getTargetUrl()));
            startActivity(browserIntent);

            joinTown();

        } else {
            if(getParentFragment() != null) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("program", program);
                bundle.putSerializable("userProgram", userProgram);
                NavHostFragment.findNavController(getParentFragment()).navigate(R.id.action_navigation_town_to_navigation_program_full_new, bundle);
            }
        }
    }

    /**
     * Sends a join request for the current community. On success the userCommunity object is
     * parsed and, while the fragment still has an activity, the communityJoined onboarding stage
     * is set and the user stored back in MyApplication; JSON errors go through onFailed for a
     * toast.
     */
    private void joinTown() {
        if(community == null) {
            return;
        }
        socketConnection.joinCommunity(community.getId(),new SocketResponseHandler(getActivity()) {
            @Override
            public void onFailed() {
                super.onFailed();
                Log.e("calladex/fhchat", "Handle join community request failed " + getException().getMessage());
                AppUtils.showToast(TownLiveFragment.this.getContext(), getException().getMessage(), true);
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                JSONObject responseData = getResponse();
                try {
                    JSONUtils.parseUserCommunity(responseData.getJSONObject("userCommunity"));

                    if(TownLiveFragment.this.getActivity() != null) {
                        User user_2 = ((MyApplication)TownLiveFragment.this.getActivity().getApplication()).getUser_2();
                        // The stage is marked and saved only the first time; later joins leave the
                        // stored user unchanged.
                        if(!user_2.isOnboardingStageComplete("communityJoined")) {
                            user_2.setOnboardingStageComplete("communityJoined");
                            ((MyApplication) TownLiveFragment.this.getActivity().getApplication()).setUser(user_2);
                        }
                    }
                    AppUtils.showToast(TownLiveFragment.this.getContext(), "You have joined the community.", false);
                } catch (JSONException e) {
                    setException(e);
                    onFailed();
                }
            }
        });
    }

    @Override
    public void onCTAClicked(Program program) {
        isCancelled = false;
        alertDialog = new MaterialAlertDialogBuilder(getContext(), R.style.MyThemeOverlay_MaterialComponents_MaterialAlertDialog)
                .setView(R.layout.loading_dialog_layout)
                .setCancelable(true)
                .show();

        TextView txt = (TextView) alertDialog.findViewById(R.id.loading_text);
        txt.setText("Opening Chat...");
        // Holds this click's dialog: if the user taps again before the response, alertDialog
        // points at the newer dialog and this response does not navigate.
        final AlertDialog openingDialog = alertDialog;

        alertDialog.setOnCancelListener(dialogInterface -> {
            isCancelled = true;
        });

        socketConnection.getProgramDialog(program.getId(), new SocketResponseHandler(getActivity()) {
            @Override
            public void onFailed() {
                super.onFailed();
                openingDialog.dismiss();
                AppUtils.showToast(TownLiveFragment.this.getContext(), "Failed to open chat", false);
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                Log.d("calladex/fhchat", "onSuccess: got dialog ");
                try {
                    JSONObject responseData = getResponse();
                    ChatDialog dialog = JSONUtils.parseChatDialog(JSONUtils.getJSONObject(responseData, "dialog"));
                    Log.d("calladex/fhchat", "onSuccess: dialog id is " + dialog.getId());
                    // Navigation happens only for the latest click that was not cancelled; the
                    // dialog is dismissed even when there is no parent fragment to navigate from.
                    if(!isCancelled && openingDialog == alertDialog) {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("dialog", dialog);
                        if(TownLiveFragment.this.getParentFragment() != null) {
                            NavHostFragment.findNavController(TownLiveFragment.this.getParentFragment()).navigate(R.id.action_navigation_town_to_navigation_chat_dialog, bundle);
                        }
                        openingDialog.dismiss();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    openingDialog.dismiss();
                }
            }
        });
    }

    @Override
    public void onCommunityClick(Program program) {

    }
}
