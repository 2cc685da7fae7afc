/*
 * Shows community pages as a list of checkable rows, each with a circular image, and tracks which
 * pages are selected. The adapter passes itself to every row holder as its selection listener. On
 * a selection in single mode it clears every other selected page and redraws, and in both modes it
 * then forwards the item to the outer listener. Selection is stored on the SelectableCommunityPage
 * items themselves, so getSelectedCommunityPage reads it straight from the list.
 */
package org.calladex.messenger2.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;

import org.calladex.messenger2.R;
import org.calladex.messenger2.models.CommunityPage;
import org.calladex.messenger2.models.SelectableCommunityPage;

public class PostTagMultiSelectAdapter extends RecyclerView.Adapter implements MultiSelectViewHolder.OnItemSelectedListener{

    /**
     * The adapter reads and changes selection flags on these items in place, so any code sharing
     * this list sees the changes.
     */
    private List<SelectableCommunityPage> communityPageList;
    /**
     * When false, each selection clears the flag on every other page.
     */
    private boolean isMultiSelectionEnabled = false;
    private Context context;
    MultiSelectViewHolder.OnItemSelectedListener listener;

    public PostTagMultiSelectAdapter(Context context,
                                     MultiSelectViewHolder.OnItemSelectedListener listener,
                                     List<SelectableCommunityPage> communityPageList,
                                     boolean isMultiSelectionEnabled) {
        this.listener = listener;
        this.context = context;
        this.communityPageList = communityPageList;
        this.isMultiSelectionEnabled = isMultiSelectionEnabled;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = R.layout.dialog_post_tag_list_item;

        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        // Every holder gets this adapter as its listener and the same layout, whatever viewType
        // is.
        return new MultiSelectViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MultiSelectViewHolder viewHolder = (MultiSelectViewHolder) holder;

        SelectableCommunityPage communityPage = communityPageList.get(position);
        viewHolder.mItem = communityPage;
        viewHolder.textView.setText(communityPage.getTitle());
        Glide.with(context).load(communityPage.getMediaObjectUri())
                .apply(RequestOptions.circleCropTransform())
                .into(viewHolder.mImage);


        // Sets the checkbox from the item's flag; the setSelected calls store the same value back.
        if (viewHolder.mItem.isSelected()) {
            viewHolder.mItem.setSelected(true);
            viewHolder.textView.setChecked(true);
        } else {
            viewHolder.mItem.setSelected(false);
            viewHolder.textView.setChecked(false);
        }
    }

    @Override
    public int getItemCount() {
        return communityPageList.size();
    }

    /**
     * Replaces the list reference rather than copying it, then redraws every row.
     */
    public void setCommunityPages(List<SelectableCommunityPage> communityPages) {
        communityPageList = communityPages;
        notifyDataSetChanged();
    }

    public List<CommunityPage> getSelectedCommunityPage() {
        List<CommunityPage> selectedUserList = new ArrayList<>();
        for (SelectableCommunityPage communityPage : communityPageList) {
            if (communityPage.isSelected()) {
                // Each SelectableCommunityPage is added as a CommunityPage, so callers get the
                // same objects with their selection flags.
                selectedUserList.add(communityPage);
            }
        }

        return selectedUserList;
    }

    @Override
    public int getItemViewType(int position) {
        // Returns 2 in multi-selection mode and 1 otherwise, though onCreateViewHolder ignores the
        // type.
        if (isMultiSelectionEnabled) {
            return 2;
        } else {
            return 1;
        }
    }

    @Override
    public void onItemSelected(SelectableCommunityPage item) {
        // In single mode every other selected page is cleared, while the item itself keeps
        // whatever flag it has. So with pages A (selected) and B, selecting B clears A and leaves
        // B as it is.
        if (!isMultiSelectionEnabled) {
            for (SelectableCommunityPage communityPage : communityPageList) {
                if (!communityPage.equals(item) && communityPage.isSelected()) {
                    communityPage.setSelected(false);
                } else if (communityPage.equals(item)) {
                    if (item.isSelected()) {
                        communityPage.setSelected(true);
                    }
                }
            }
            notifyDataSetChanged();
        }
        // Forwarded in both modes, after any local update and redraw.
        listener.onItemSelected(item);
    }
}
