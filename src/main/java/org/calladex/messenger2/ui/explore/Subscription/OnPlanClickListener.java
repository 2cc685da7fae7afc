/*
 * Declares the callback through which a tapped pricing plan is passed on.
 */
package org.calladex.messenger2.ui.explore.Subscription;

import org.calladex.messenger2.models.PricingPlan;

public interface OnPlanClickListener {
    void onPlanClicked(PricingPlan pricingPlan);
}
