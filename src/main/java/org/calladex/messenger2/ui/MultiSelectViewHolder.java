/*
 * Row holder for a selectable community page. Tapping the checkable text flips the bound item's
 * selected flag and the check mark together, then hands the item to the listener. mItem is never
 * assigned in this class, so package code must set it before any tap or setChecked call.
 */
package org.calladex.messenger2.ui;

import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import org.calladex.messenger2.R;
import org.calladex.messenger2.models.SelectableCommunityPage;

public class MultiSelectViewHolder extends RecyclerView.ViewHolder {
    public static final int SINGLE_SELECTION = 1;
    public static final int MULTI_SELECTION = 2;

    CheckedTextView textView;
    ImageView mImage;
    /**
     * Package-private and set from outside; both the click handler and setChecked read it.
     */
    SelectableCommunityPage mItem;
    public interface OnItemSelectedListener {
        void onItemSelected(SelectableCommunityPage item);
    }

    OnItemSelectedListener itemSelectedListener;

    public MultiSelectViewHolder(@NonNull View itemView, OnItemSelectedListener itemSelectedListener) {
        super(itemView);
        this.itemSelectedListener = itemSelectedListener;
        mImage = itemView.findViewById(R.id.dialog_post_item_image);
        textView = (CheckedTextView) itemView.findViewById(R.id.dialog_post_item_text);
        textView.setOnClickListener(view -> {
            // The toggle follows the model's flag rather than the view's checked state, so the
            // model decides what the next tap does.
            if (mItem.isSelected()) {
                setChecked(false);
            } else {
                setChecked(true);
            }
            this.itemSelectedListener.onItemSelected(mItem);
        });
    }

    /**
     * Updates the model and the view together so the two never disagree.
     */
    public void setChecked(boolean check) {
        mItem.setSelected(check);
        textView.setChecked(check);
    }

}
