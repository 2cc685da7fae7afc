/*
 * Onboarding screen where a new user picks suggested communities to join. When the view is
 * created, it fetches suggestions over the socket, wraps each in an unselected
 * SelectableCommunity, and publishes the list through a fragment-scoped JoinGroupViewModel whose
 * observer hands it to the adapter. The Done button sends the selected ids to join. On success it
 * records the "joinGroup" onboarding stage on the server, then on the application's user, and
 * navigates to the home screen. A failed fetch is only logged, while a failed join or status save
 * shows a toast.
 */
package org.calladex.messenger2.ui.auth;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import java.util.List;
import java.util.Vector;

import org.calladex.messenger2.MainActivity;
import org.calladex.messenger2.MyApplication;
import org.calladex.messenger2.R;
import org.calladex.messenger2.models.Community;
import org.calladex.messenger2.models.SelectableCommunity;
import org.calladex.messenger2.models.User;
import org.calladex.messenger2.net.SocketConnection;
import org.calladex.messenger2.net.SocketResponseHandler;
import org.calladex.messenger2.ui.explore.OnCommunityClickListener;
import org.calladex.messenger2.utils.AppUtils;
import org.calladex.messenger2.utils.JSONUtils;
import org.json.JSONException;

public class JoinGroupFragment extends Fragment implements OnCommunityClickListener{

    private RecyclerView recyclerView;
    private MaterialButton mDoneBtn;
    private JoinGroupAdapter adapter;
    private JoinGroupViewModel joinGroupViewModel;
    private ImageView mBackBtn;
    /**
     * Given to the adapter, which keeps this same list, and refilled by getCommunities. The
     * observer may later point this field at the published list.
     */
    private List<SelectableCommunity> communities = new Vector<>();
    private SocketConnection socketConnection;

    public JoinGroupFragment() {

    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        socketConnection = SocketConnection.getInstance();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The bottom bar is hidden once the activity exists, so onboarding has no bottom
        // navigation.
        if (getActivity() != null) {
            ((MainActivity) getActivity()).hideBottomBar();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Scoped to this fragment, unlike the OTP screen's activity-scoped model.
        joinGroupViewModel = new ViewModelProvider(this).get(JoinGroupViewModel.class);
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_join_group, container, false);
        init(root);
        adapter = new JoinGroupAdapter(communities, this);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(adapter);

        // The selection is read from the adapter at tap time. An empty selection is still sent.
        mDoneBtn.setOnClickListener(v -> {
            List<SelectableCommunity> selected = adapter.getSelectedCards();
            for (SelectableCommunity community : selected) {
                Log.d("calladex/fhchat", "onCreateView: " + community.getName() + " " + community.getId());
            }
            joinCommunities(selected);
        });

        // Tied to the view's lifecycle, so the observer is dropped when the view is destroyed. The
        // ViewModel's initial empty Vector reaches it straight away.
        joinGroupViewModel.getCommunities().observe(getViewLifecycleOwner(), selectableCommunities -> {
            if (selectableCommunities != null) {
                this.communities = selectableCommunities;
                adapter.setCommunities(selectableCommunities);
            }
        });

        mBackBtn.setOnClickListener(v -> {
            NavController navController = Navigation.findNavController(v);
            navController.popBackStack();
        });

        // The fetch starts after the observer is attached, so its result reaches the adapter when
        // published.
        getCommunities();
        return root;
    }

    private void joinCommunities(List<SelectableCommunity> selectableCommunities) {
        List<String> ids = new Vector<>();
        for (SelectableCommunity community : selectableCommunities) {
            ids.add(community.getId());
            Log.d("calladex/fhchat", "joinCommunities: " + community.getId());
        }
        socketConnection.joinCommunities(ids, new SocketResponseHandler(getActivity()) {
            @Override
            public void onFailed() {
                super.onFailed();
                Log.d("calladex/fhchat", "onFailed: joinCommunities failed " + getException().getMessage());
                AppUtils.showToast(getContext(), getException().getMessage(), false);
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                // The onboarding status is saved only after the join succeeds, so a failed join
                // leaves the stage unrecorded and the user on this screen.
                saveOnBoardJoinGrp();
            }
        });
    }

    private void saveOnBoardJoinGrp() {
        socketConnection.saveOnBoardingStatus("joinGroup", true, new SocketResponseHandler(getActivity()) {
            @Override
            public void onFailed() {
                super.onFailed();
                AppUtils.showToast(getContext(), "Something went wrong. Please try again", false);
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                try {
                    if (getActivity() != null) {

                        // Updates the application's copy of the user so the completed stage is
                        // seen locally. A JSONException from these calls is only printed, and no
                        // navigation happens.
                        User user = ((MyApplication) getActivity().getApplication()).getUser_2();
                        user.setOnboardingStageComplete("joinGroup");
                        ((MyApplication) getActivity().getApplication()).setUser(user);

                        // Posted to the UI thread so navigation runs there whichever thread calls
                        // onSuccess.
                        getActivity().runOnUiThread(() -> {
                            if (getParentFragment() != null) {
                                // The NavController is found from the parent fragment; with no
                                // parent fragment nothing happens.
                                NavHostFragment.findNavController(getParentFragment()).navigate(R.id.action_navigation_join_grp_to_navigation_home_new);
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void getCommunities() {
        socketConnection.getSuggestedTowns(new SocketResponseHandler(getActivity()) {
            @Override
            public void onFailed() {
                super.onFailed();
                Log.d("calladex/fhchat", "onFailed: " + getException().getMessage());
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                Log.d("calladex/fhchat", "onSuccess: getSuggestedTowns " + getResponse());
                try {
                    // Expects a "communities" array. The shared list is emptied, then each entry
                    // is added to it unselected.
                    List<Community> communityList = JSONUtils.parseCommunities(getResponse().getJSONArray("communities"));
                    communities.clear();
                    for (Community c : communityList){
                        communities.add(new SelectableCommunity(c, false));
                    }
                    // Publishing triggers the observer in onCreateView, which passes the list on
                    // to the adapter.
                    joinGroupViewModel.setCommunities(communities);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void init(View root) {
        recyclerView = root.findViewById(R.id.join_grp_rv);
        mDoneBtn = root.findViewById(R.id.join_grp_done_btn);
        mBackBtn = root.findViewById(R.id.join_grp_back_btn);
    }

    @Override
    public void onCommunityClicked(Community c) {
        Log.d("calladex/fhchat", "onCommunityClicked: " + c.getName());
    }
}
