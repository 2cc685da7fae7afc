/*
 * Shows a paged "explore" feed of programs in a recycler view and lets the user open a program,
 * its community or its chat. A search query from the activity-scoped ExploreNewViewModel, a
 * swipe-to-refresh or a scroll near the end sets currentPage and calls getProgramsData. That
 * method asks the socket connection for one page and writes the result into
 * ProgramsExploreViewModel, which is shared through the parent fragment. That view model's
 * LiveData then drives the adapter and the choice between the loading, no-data and list views.
 * Item clicks navigate through the parent fragment's nav controller. A CTA click first fetches a
 * chat dialog behind a loading dialog that the user can cancel.
 */
package org.calladex.messenger2.ui.explore.Tabs;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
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
import org.calladex.messenger2.ui.explore.newExplore.ExploreNewViewModel;
import org.calladex.messenger2.ui.home.programs.HomeProgramsRecyclerAdapter;
import org.calladex.messenger2.ui.home.programs.OnProgramClickListener;
import org.calladex.messenger2.utils.AppUtils;
import org.calladex.messenger2.utils.JSONUtils;
import org.calladex.messenger2.utils.RVLoadMoreListener;
import org.json.JSONException;
import org.json.JSONObject;

public class ProgramsExplore extends Fragment implements OnProgramClickListener {

    /**
     * Scoped to the parent fragment in onCreateView, so the loaded list and loading flag outlive
     * this tab's view.
     */
    private ProgramsExploreViewModel programsExploreViewModel;
    private ExploreNewViewModel exploreNewViewModel;
    private SocketConnection socketConnection;

    /**
     * One-based page number. Page 1 replaces the list, later pages append to it, and a failed
     * next-page request steps it back.
     */
    private int currentPage=1;
    /**
     * Page size sent with each request. The end is detected only by an empty page: with 25
     * programs, pages 1 to 3 return 10, 10 and 5, and page 4 returns 0 and sets isLastPage.
     */
    private int limit=10;
    private String query="";

    /**
     * Returned by isLoading() to the scroll listener, so no further page is requested while a
     * response is pending. Responses clear it.
     */
    private boolean isScrollLoading=false;
    private boolean isLastPage=false;

    // components
    private ConstraintLayout mNoDataContainer;
    private ConstraintLayout mLoadingContainer;
    private SwipeRefreshLayout mSwipeRefresh;

    private AlertDialog alertDialog;
    /**
     * Set when the user cancels the loading dialog, so a late chat-dialog response does not
     * navigate.
     */
    private boolean isCancelled=false;

    public ProgramsExplore() {
        // Required empty public constructor
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        socketConnection=SocketConnection.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        programsExploreViewModel = new ViewModelProvider(requireParentFragment()).get(ProgramsExploreViewModel.class);
        exploreNewViewModel = new ViewModelProvider(requireActivity()).get(ExploreNewViewModel.class);

        View root=inflater.inflate(R.layout.fragment_programs_explore, container, false);

        // get components
        RecyclerView mRecyclerView=root.findViewById(R.id.explore_program_recycler_view);
        mSwipeRefresh=root.findViewById(R.id.explore_program_swipe_refresh_layout);
        mLoadingContainer=root.findViewById(R.id.explore_program_loading_container);
        mNoDataContainer=root.findViewById(R.id.explore_program_no_data_container);

        // init adapter
        HomeProgramsRecyclerAdapter mAdapter=new HomeProgramsRecyclerAdapter(getActivity(),getContext(),((MyApplication)getActivity().getApplication()).getUser_2(),new Vector<>(),this);

        // init recycler view
        LinearLayoutManager mLinearLayoutManager=new LinearLayoutManager(getContext(),LinearLayoutManager.VERTICAL,false);
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setAdapter(mAdapter);

        // Only loadMoreItems, isLastPage and isLoading act here. The other overrides are empty
        // hooks.
        mRecyclerView.addOnScrollListener(new RVLoadMoreListener(mLinearLayoutManager) {
            @Override
            public void onScrollUp() {

            }

            @Override
            public void onScrollDown() {

            }

            @Override
            public void onItemViewed(int position) {
            }

            @Override
            protected void bindMotionLayout() {

            }

            @Override
            protected void releaseMotionLayout() {

            }

            @Override
            protected void loadMoreItems() {
                // Raised before the increment so the listener does not fire again for the same
                // page while it loads.
                isScrollLoading=true;
                currentPage++;
                getProgramsData();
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

        // init observers
        exploreNewViewModel.getSearchQuery().observe(getViewLifecycleOwner(),query->{
            // A new query restarts at page 1. onSuccess drops responses whose captured query no
            // longer matches this field.
            this.query=query;

            // try to get results
            currentPage=1;
            isLastPage=false;
            getProgramsData();
        });

        // Both observers hand the whole current value to the adapter. addPrograms re-sets the same
        // list, so appended pages also reach it.
        programsExploreViewModel.getPrograms().observe(getViewLifecycleOwner(),mAdapter::setPrograms);
        programsExploreViewModel.getUserPrograms().observe(getViewLifecycleOwner(),mAdapter::setUserPrograms);

        // init components
        mSwipeRefresh.setOnRefreshListener(()->{
            isLastPage=false;
            currentPage=1;

            getProgramsData();
        });

        // apply loading
        programsExploreViewModel.getLoading().observe(getViewLifecycleOwner(),isLoading->{
           // While loading, only the loading container shows. Afterwards, checkPrograms chooses
           // between the no-data view and the list from the current programs value.
           if (isLoading) {
               mLoadingContainer.setVisibility(View.VISIBLE);
               mNoDataContainer.setVisibility(View.GONE);
               mSwipeRefresh.setVisibility(View.GONE);
           } else {
               mLoadingContainer.setVisibility(View.GONE);
               checkPrograms(programsExploreViewModel.getPrograms().getValue());
           }
        });

        // get data
        if (query.isEmpty()) {
            getProgramsData();
        }

        return root;
    }

    /**
     * The list must be non-null. The view model starts with an empty Vector, so it holds unless
     * null was set.
     */
    private void checkPrograms(List<Program>dataPrograms) {
        if (dataPrograms.size()==0)  {
            // open no data container
            mNoDataContainer.setVisibility(View.VISIBLE);
            mSwipeRefresh.setVisibility(View.GONE);
        } else {
            mNoDataContainer.setVisibility(View.GONE);
            mSwipeRefresh.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The UI part runs on the main thread: it shows the refresh spinner, and for page 1 it also
     * raises the full loading overlay. The request is sent with the values read now.
     */
    private void getProgramsData() {
        if (getActivity()!=null) {
            getActivity().runOnUiThread(()->{
                mSwipeRefresh.setRefreshing(true);
                if (currentPage==1) {
                    // First-page loads also block scroll loading until a response clears the flag.
                    isScrollLoading=true;
                    programsExploreViewModel.setLoading(true);
                }
            });
        }

        // get programs
        final int requestPage=currentPage;
        final String requestQuery=query;
        socketConnection.getProgramsFeed("explore",query,currentPage,limit,new SocketResponseHandler(getActivity()) {
            @Override
            public void onFailed() {
                super.onFailed();

                Log.e("calladex/fhchat", "onFailed: get program feed failed");
                // The rollback happens only for a next-page request that is still the current one.
                // For example, page 3 fails while currentPage is 3, so it returns to 2 and the
                // next scroll retries page 3.
                if (requestPage>1 && requestPage==currentPage) {
                    currentPage--;
                }
                programsExploreViewModel.setLoading(false);
                isScrollLoading=false;
                mSwipeRefresh.setRefreshing(false);
            }

            @Override
            public void onSuccess() {
                super.onSuccess();

                // Stale responses are ignored. If page 1 for "a" is pending when the query becomes
                // "ab", its response has requestQuery "a" and is dropped.
                if (requestPage!=currentPage || !requestQuery.equals(query)) {
                    return;
                }

                JSONObject mData=getResponse();

                isScrollLoading=false;
                try {
                    // The response must hold a "programs" array and a "userPrograms" array. A
                    // missing key throws JSONException and goes to the catch block.
                    List<Program>Dataprograms=JSONUtils.parsePrograms(mData.getJSONArray("programs"));
                    HashMap<String, UserProgram>UserDataPrograms=JSONUtils.parseUserPrograms(mData.getJSONArray("userPrograms"));

                    // currentPage equals requestPage here because of the stale check above.
                    if (currentPage==1) {
                        programsExploreViewModel.setPrograms(Dataprograms);
                        programsExploreViewModel.setUserPrograms(UserDataPrograms);
                    } else {
                        programsExploreViewModel.addPrograms(Dataprograms);
                        programsExploreViewModel.addUserPrograms(UserDataPrograms);
                    }

                    // An empty page ends paging. From then on the listener's isLastPage() returns
                    // true and loadMoreItems stops being called.
                    if (Dataprograms.size()==0) {
                        isLastPage=true;
                    }

                    mSwipeRefresh.setRefreshing(false);

                } catch (JSONException e) {
                    // A parse error is handled like a network failure: onFailed may step the page
                    // back, and it clears the loading state.
                    setException(e);
                    onFailed();
                    mSwipeRefresh.setRefreshing(false);
                }
                programsExploreViewModel.setLoading(false);
            }
        });
    }

    @Override
    public void onProgramClicked(Program p, UserProgram up) {
        Bundle bundle=new Bundle();
        // The destination reads the program and its user program as Serializable arguments under
        // these keys.
        bundle.putSerializable("program",p);
        bundle.putSerializable("userProgram",up);

        // view program
        if (getParentFragment() != null) {
            NavHostFragment.findNavController(getParentFragment()).navigate(R.id.action_navigation_explore_new_to_navigation_program_full_new,bundle);
        }
    }

    @Override
    public void onCommunityClick(Program p) {
        Bundle bundle=new Bundle();
        bundle.putSerializable("community",p.getCommunity());
        // The community opens without a user-community entry.
        bundle.putSerializable("userCommunity",null);

        // open community view
        if (getParentFragment() != null) {
            NavHostFragment.findNavController(getParentFragment()).navigate(R.id.action_navigation_explore_new_to_communityLandingFragment,bundle);
        }
    }

    @Override
    public void onCTAClicked(Program p) {
        // init loading dialog
        isCancelled=false;
        alertDialog = new MaterialAlertDialogBuilder(getContext(),R.style.MyThemeOverlay_MaterialComponents_MaterialAlertDialog)
                .setView(R.layout.loading_dialog_layout)
                .setCancelable(true)
                .show();

        ((TextView)alertDialog.findViewById(R.id.loading_text)).setText("Opening Chat...");
        // Captured for this request. If another CTA click replaces alertDialog, this request's
        // response no longer navigates.
        final AlertDialog openingDialog=alertDialog;
        alertDialog.setOnCancelListener(dialog -> {
            isCancelled=true;
        });

        socketConnection.getProgramDialog(p.getId(), new SocketResponseHandler(getActivity()) {
            @Override
            public void onFailed() {
                super.onFailed();
                openingDialog.dismiss();
                AppUtils.showToast(getContext(),"Failed to open chat",false);
            }

            @Override
            public void onSuccess() {
                super.onSuccess();

                Log.d("calladex/fhchat", "onSuccess: got dialog ");

                try {
                    ChatDialog dialog=JSONUtils.parseChatDialog(JSONUtils.getJSONObject(getResponse(),"dialog"));

                    Log.d("calladex/fhchat", "onSuccess: dialog id is " + dialog.getId());

                    // Navigation happens only if the user has not cancelled and no newer CTA click
                    // has replaced the dialog.
                    if (!isCancelled && openingDialog==alertDialog) {
                        Bundle bundle=new Bundle();
                        bundle.putSerializable("dialog",dialog);
                        NavHostFragment.findNavController(getParentFragment()).navigate(R.id.action_navigation_explore_new_to_chatDialogFragment,bundle);
                        openingDialog.dismiss();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    openingDialog.dismiss();
                    AppUtils.showToast(getContext(),"Failed to open chat",false);
                }
            }
        });
    }
}
