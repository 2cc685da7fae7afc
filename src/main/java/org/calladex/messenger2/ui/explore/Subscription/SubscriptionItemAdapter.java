/*
 * Shows a list of PricingPlan rows, each with a title, subtitle, call-to-action text, an optional
 * offer label and prices, and passes the chosen plan to an OnPlanClickListener. A tap on a row
 * reports that row's plan. When the list holds exactly one plan, binding that row also reports it,
 * so the only plan is picked without a tap. setPricingPlans swaps the whole list and redraws every
 * row.
 */
package org.calladex.messenger2.ui.explore.Subscription;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.calladex.messenger2.R;
import org.calladex.messenger2.models.PricingPlan;
import org.calladex.messenger2.utils.AppUtils;

public class SubscriptionItemAdapter extends RecyclerView.Adapter<SubscriptionItemAdapter.PlanViewHolder> {
    /**
     * Holds the caller's list reference as given; getItemCount and onBindViewHolder both read from
     * it, so it must not be null when the RecyclerView asks for rows.
     */
    private List<PricingPlan> mPlans;
    private OnPlanClickListener planClickListener;
    private Context context;

    public SubscriptionItemAdapter(Context context, List<PricingPlan> appliedPlans, OnPlanClickListener listener) {
        this.context = context;
        this.mPlans = appliedPlans;
        this.planClickListener = listener;
    }

    /**
     * Looks up each child view once per inflated row, so onBindViewHolder can reuse the references
     * every time the row is recycled.
     */
    public class PlanViewHolder extends RecyclerView.ViewHolder {

        private ConstraintLayout mMainContainer;
        private TextView mPlanTitle, mPlanOriginalPrice, mPlanDiscountPrice, mPlanSubtitle, mPlanOffer, mPlanCtaText;


        public PlanViewHolder(@NonNull View itemView) {
            super(itemView);
            mMainContainer = itemView.findViewById(R.id.subscription_container);
            mPlanTitle = itemView.findViewById(R.id.subscription_title_txt);
            mPlanOriginalPrice = itemView.findViewById(R.id.subscription_original_price_txt);
            mPlanDiscountPrice = itemView.findViewById(R.id.subscription_discount_price_txt);
            mPlanSubtitle = itemView.findViewById(R.id.subscription_subtitle_txt);
            mPlanOffer = itemView.findViewById(R.id.subscription_offer_txt);
            mPlanCtaText = itemView.findViewById(R.id.subscription_cta_txt);
        }
    }

    @NonNull
    @Override
    public SubscriptionItemAdapter.PlanViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_subscription_layout, parent, false);
        return new PlanViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SubscriptionItemAdapter.PlanViewHolder holder, int position) {
        PricingPlan plan = mPlans.get(position);
        holder.mPlanTitle.setText(plan.getTitle());
        holder.mPlanSubtitle.setText(plan.getSubTitle());
        holder.mPlanCtaText.setText(plan.getCtaText());

        // The offer label takes no space when there is no offer text, so a null or empty string
        // both collapse it with GONE rather than showing a blank label.
        if (plan.getOfferText() != null && !plan.getOfferText().isEmpty()) {
            holder.mPlanOffer.setVisibility(View.VISIBLE);
            holder.mPlanOffer.setText(plan.getOfferText());
        } else {
            holder.mPlanOffer.setVisibility(View.GONE);
        }

        // Picks one of three price layouts. Both prices zero hides both labels. A non-zero
        // discount below the original shows the original struck through beside the discount. Any
        // other case shows only the original price.
        if (plan.getDiscountPrice() == 0 && plan.getOriginalPrice() == 0) {
            holder.mPlanOriginalPrice.setVisibility(View.GONE);
            holder.mPlanDiscountPrice.setVisibility(View.GONE);
        } else if (plan.getDiscountPrice() < plan.getOriginalPrice() && plan.getDiscountPrice() != 0) {
            holder.mPlanOriginalPrice.setVisibility(View.VISIBLE);
            holder.mPlanDiscountPrice.setVisibility(View.VISIBLE);
            holder.mPlanOriginalPrice.setText(AppUtils.getCurrencySymbol(plan.getCurrency()) + " " + Math.round(plan.getOriginalPrice()));
            holder.mPlanOriginalPrice.setPaintFlags(holder.mPlanOriginalPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            holder.mPlanDiscountPrice.setText(AppUtils.getCurrencySymbol(plan.getCurrency()) + " " + Math.round(plan.getDiscountPrice()));
        } else {
            holder.mPlanOriginalPrice.setVisibility(View.VISIBLE);
            holder.mPlanDiscountPrice.setVisibility(View.GONE);
            holder.mPlanOriginalPrice.setText(AppUtils.getCurrencySymbol(plan.getCurrency()) + " " + Math.round(plan.getOriginalPrice()));
        }


        // With a single plan, the plan is reported as chosen each time its row is bound, with no
        // tap needed.
        if (mPlans != null && mPlans.size() == 1) {
            planClickListener.onPlanClicked(plan);
        }

        // The lambda captures this position's plan, so a recycled holder gets a fresh listener
        // that points at its current plan.
        holder.mMainContainer.setOnClickListener(view -> {
            planClickListener.onPlanClicked(plan);
        });
    }

    /**
     * Replaces the list reference and redraws all rows, because no per-item change information is
     * kept.
     */
    public void setPricingPlans(List<PricingPlan> pricingPlans) {
        mPlans = pricingPlans;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mPlans.size();
    }

}
