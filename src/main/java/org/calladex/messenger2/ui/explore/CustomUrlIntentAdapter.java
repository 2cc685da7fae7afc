/*
 * Shows a list of apps in a RecyclerView, each row an icon and a title, and reports which one the
 * user taps. Rows are bound from the IntentItem list given at construction, and each row's tap
 * goes to the OnItemClick callback with that row's item.
 */
package org.calladex.messenger2.ui.explore;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.calladex.messenger2.R;

public class CustomUrlIntentAdapter extends RecyclerView.Adapter<CustomUrlIntentAdapter.ViewHolder1> {

  private final List<CustomUrlIntentBottomSheetFragment.IntentItem> values;
  private final Context context;

  /**
   * Callback that receives the IntentItem behind a tapped row.
   */
  public interface OnItemClick {
    void onAppClick(CustomUrlIntentBottomSheetFragment.IntentItem intentItem);
  }

  private OnItemClick onItemClick;

  /**
   * Keeps the given list reference itself, so later changes to it appear once the adapter is
   * notified.
   */
  public CustomUrlIntentAdapter(Context context, List<CustomUrlIntentBottomSheetFragment.IntentItem> values, OnItemClick onItemClick) {
    this.context = context;
    this.values = values;
    this.onItemClick = onItemClick;
  }

  @NonNull
  @Override
  public ViewHolder1 onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    View v1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_url_intent_bottom_sheet_options, parent, false);
    return new ViewHolder1(v1);
  }

  @Override
  public void onBindViewHolder(@NonNull ViewHolder1 holder, int position) {
    holder.mAppTitle.setText(values.get(position).getAppTitle());
    holder.mAppIcon.setImageDrawable(values.get(position).getAppIcon());
    // The whole row container takes the tap, not just the icon or the title.
    holder.mContainer.setOnClickListener(view -> onItemClick.onAppClick(values.get(position)));
  }

  @Override
  public int getItemCount() {
    return values.size();
  }

  /**
   * Finds the icon, title and container views once per inflated row so binding does not repeat the
   * lookups.
   */
  public class ViewHolder1 extends RecyclerView.ViewHolder {
    private ImageView mAppIcon;
    private TextView mAppTitle;
    private ConstraintLayout mContainer;

    public ViewHolder1(@NonNull View itemView) {
      super(itemView);
      mAppIcon = itemView.findViewById(R.id.custom_url_intent_icon);
      mAppTitle = itemView.findViewById(R.id.custom_url_intent_title);
      mContainer = itemView.findViewById(R.id.custom_url_intent_container);
    }
  }
}
