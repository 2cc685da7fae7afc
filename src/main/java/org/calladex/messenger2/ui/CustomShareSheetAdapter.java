/*
 * Shows share targets (an app title and icon URL each) as rows in a RecyclerView, inflating one
 * row per item and loading its icon with Glide. Tapping a row's container passes that row's item
 * to the OnItemClick given at construction, so the owner decides what sharing with that app means.
 */
package org.calladex.messenger2.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

import org.calladex.messenger2.R;
import org.calladex.messenger2.ui.explore.CustomUrlIntentBottomSheetFragment;

public class CustomShareSheetAdapter extends RecyclerView.Adapter<CustomShareSheetAdapter.ViewHolder1> {
    /**
     * Kept as the reference passed to the constructor; onBindViewHolder indexes into it directly
     * by adapter position.
     */
    private final List<CustomUrlIntentBottomSheetFragment.IntentItem> values;
    private OnItemClick onItemClick;

    public interface OnItemClick {
        void onAppClick(CustomUrlIntentBottomSheetFragment.IntentItem intentItem);
    }

    public CustomShareSheetAdapter(List<CustomUrlIntentBottomSheetFragment.IntentItem> values,
                                   OnItemClick onItemClick) {
        this.values = values;
        this.onItemClick = onItemClick;
    }

    @Override
    public ViewHolder1 onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; passing true would
        // add the view to the parent a second time.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.custom_share_sheet_options_item, parent, false);
        ViewHolder1 vh = new ViewHolder1(v);
        return vh;

    }

    @Override
    public void onBindViewHolder(ViewHolder1 holder, int position) {
        holder.onBind(values.get(position));
    }

    @Override
    public int getItemCount() {
        // the list is null when the app list could not be parsed
        return values == null ? 0 : values.size();
    }

    public class ViewHolder1 extends RecyclerView.ViewHolder {

        private ImageView mAppIcon;
        private TextView mAppTitle;
        private ConstraintLayout mContainer;


        public ViewHolder1(View v) {
            super(v);
            mAppIcon = v.findViewById(R.id.custom_url_intent_icon);
            mAppTitle = v.findViewById(R.id.custom_url_intent_title);
            mContainer = v.findViewById(R.id.custom_url_intent_container);
        }

        public void onBind(CustomUrlIntentBottomSheetFragment.IntentItem intentItem) {
            mAppTitle.setText(intentItem.getAppTitle());
            // Only titles exactly equal to one of these two strings get a circular crop; the
            // comparison is case-sensitive, so a title like "whatsapp" takes the plain branch.
            if (intentItem.getAppTitle().equals("WhatsApp") || intentItem.getAppTitle().equals("Pinterest")) {
                Glide.with(itemView.getContext()).load(intentItem.getIconUrl()).apply(RequestOptions.circleCropTransform()).into(mAppIcon);
            } else {
                Glide.with(itemView.getContext()).load(intentItem.getIconUrl()).into(mAppIcon);
            }
            // Set again on every bind, replacing the previous listener, so a recycled holder
            // reports the item it currently shows rather than an earlier one.
            mContainer.setOnClickListener(v -> onItemClick.onAppClick(intentItem));

        }


    }

}
