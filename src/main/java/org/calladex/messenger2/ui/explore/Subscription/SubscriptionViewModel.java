/*
 * Holds the subscription screen's plan list and loading flag as LiveData. The constructor gives
 * them an empty Vector and false, so observers never see null as a first value.
 */
package org.calladex.messenger2.ui.explore.Subscription;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.List;
import java.util.Vector;

import org.calladex.messenger2.models.PricingPlan;

public class SubscriptionViewModel extends ViewModel {
    private MutableLiveData<List<PricingPlan>> pricingPlans;
    private MutableLiveData<Boolean> loading;

    public SubscriptionViewModel() {
        pricingPlans = new MutableLiveData<>();
        pricingPlans.setValue(new Vector<>());
        loading = new MutableLiveData<>();
        loading.setValue(false);
    }

    public LiveData<Boolean> getLoading() {
        return loading;
    }

    public void setLoading(Boolean loading) {
        this.loading.setValue(loading);
    }

    public LiveData<List<PricingPlan>> getPricingPlans() {
        return pricingPlans;
    }

    /**
     * Stores the caller's list as the new value and notifies active observers; a null argument is
     * stored as given.
     */
    public void setPricingPlans(List<PricingPlan> pricingPlans) {
        this.pricingPlans.setValue(pricingPlans);
    }

}
