/*
 * Lists the pricing plans of the community passed in the arguments and opens a plan's detail
 * screen when one is tapped. onCreateView builds a RecyclerView adapter on pricingPlans, then
 * observes two LiveData values of SubscriptionViewModel. New plans go to the adapter, and the
 * loading flag switches between the loading view and either the list or the empty view. getPlans
 * raises the loading flag, asks the socket server for the community's plans, stores the parsed
 * list on success and then clears the flag. A tapped plan reaches onPlanClicked, which passes the
 * community and plan on to the detail screen.
 */
package org.calladex.messenger2.ui.explore.Subscription;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Vector;

import org.calladex.messenger2.MainActivity;
import org.calladex.messenger2.R;
import org.calladex.messenger2.models.Community;
import org.calladex.messenger2.models.PricingPlan;
import org.calladex.messenger2.net.SocketConnection;
import org.calladex.messenger2.net.SocketResponseHandler;
import org.calladex.messenger2.utils.AppUtils;
import org.calladex.messenger2.utils.JSONUtils;
import org.json.JSONException;

public class SubscriptionFragment extends Fragment implements OnPlanClickListener {
    private ConstraintLayout mLoadingContainer, mNoDataContainer;
    private Toolbar mToolbar;
    private RecyclerView recyclerView;
    private SubscriptionItemAdapter subscriptionItemAdapter;
    /**
     * Starting list handed to the adapter, empty at first; observed plans later reach the adapter
     * through setPricingPlans.
     */
    private Vector<PricingPlan> pricingPlans = new Vector<>();
    private SubscriptionViewModel subscriptionViewModel;
    private SocketConnection socketConnection;
    /**
     * Read from the arguments in onCreateView; both getPlans and onPlanClicked use it.
     */
    private Community community = null;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        socketConnection = SocketConnection.getInstance();
        // Back pops MainActivity's navigation stack while this fragment lives.
        getActivity().getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Handle the back button event
                Log.e("demoapp/demochat", "Back button was pressed");
                if (((MainActivity) getActivity()) != null) {
                    ((MainActivity) getActivity()).navController.popBackStack();
                }
            }
        });
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // The ViewModel is scoped to this fragment and holds the plan list and the loading flag.
        subscriptionViewModel = new ViewModelProvider(this).get(SubscriptionViewModel.class);

        View root = inflater.inflate(R.layout.fragment_subscription, container, false);
        // getPlans calls community.getId(), so the arguments must carry this value.
        community = (Community) getArguments().getSerializable("community");

        init(root);

        // Clicks from the adapter are routed to this fragment's onPlanClicked.
        subscriptionItemAdapter = new SubscriptionItemAdapter(getContext(), pricingPlans, this::onPlanClicked);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(subscriptionItemAdapter);

        subscriptionViewModel.getPricingPlans().observe(getViewLifecycleOwner(), (pricingPlans) -> {
            subscriptionItemAdapter.setPricingPlans(pricingPlans);
        });
        // When loading is true only the loading container shows; when false that container is
        // hidden and checkPlans chooses between the list and the empty view from the current
        // plans.
        subscriptionViewModel.getLoading().observe(getViewLifecycleOwner(), (loading) -> {
            if (loading) {
                mLoadingContainer.setVisibility(View.VISIBLE);
                mNoDataContainer.setVisibility(View.GONE);
                recyclerView.setVisibility(View.GONE);
            } else {
                mLoadingContainer.setVisibility(View.GONE);
                checkPlans(subscriptionViewModel.getPricingPlans().getValue());
            }
        });

        // Runs after both observers are attached, so the loading state it sets is rendered.
        getPlans();

        return root;
    }

    /**
     * A non-empty list shows the RecyclerView; zero plans show the no-data container instead.
     */
    private void checkPlans(List<PricingPlan> pricingPlans) {
        if (pricingPlans.size() > 0) {
            mNoDataContainer.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            mNoDataContainer.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    private void init(View root) {
        mLoadingContainer = root.findViewById(R.id.subscription_loading_container);
        mNoDataContainer = root.findViewById(R.id.subscription_no_data_container);

        recyclerView = root.findViewById(R.id.subscription_recycler_view);

    }

    private void getPlans() {
        // Loading is set before the request so the loading view appears; each callback clears it.
        subscriptionViewModel.setLoading(true);
        socketConnection.getPricingPlans(community.getId(), new SocketResponseHandler(getActivity()) {
            @Override
            public void onFailed() {
                super.onFailed();
                Log.d("demoapp/demochat", "onFailed: "+getException().getMessage());
                // A failed request only clears loading, leaving the plans the ViewModel already
                // holds to decide between the list and the empty view.
                subscriptionViewModel.setLoading(false);
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                try {
                    // Expects a pricingPlans array in the reply; a JSON error leaves the previous
                    // plans in place.
                    subscriptionViewModel.setPricingPlans(JSONUtils.parsePricingPlans(getResponse().getJSONArray("pricingPlans")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Outside the try, so the loading view clears even when parsing fails.
                subscriptionViewModel.setLoading(false);
            }
        });
    }

    /**
     * Navigates to the detail screen with the community and plan as Serializable arguments,
     * through the parent fragment's NavController. A null community shows an error toast; a
     * missing parent fragment means nothing happens.
     */
    @SuppressLint("RestrictedApi")
    @Override
    public void onPlanClicked(PricingPlan pricingPlan) {
        if (community != null) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("community", community);
            bundle.putSerializable("pricingPlan", pricingPlan);
            if (getParentFragment() != null)
                NavHostFragment.findNavController(getParentFragment()).navigate(R.id.action_navigation_subscription_to_navigation_subscription_detail, bundle);
        } else {
            AppUtils.showToast(getContext(), "Error selecting plan", false);
        }

    }
}
