package org.calladex.messenger2.utils;

import androidx.recyclerview.widget.DiffUtil;

import java.util.List;

import org.calladex.messenger2.models.SelectableCommunity;
import org.json.JSONException;

/**
 * DiffUtil callback for lists of selectable communities: the same item has the same id, and its
 * contents are the same when its JSON form and its selection are.
 */
public class SelectableCommunitiesDiffUtil extends DiffUtil.Callback {

    private final List<SelectableCommunity> oldList;
    private final List<SelectableCommunity> newList;

    public SelectableCommunitiesDiffUtil(List<SelectableCommunity> oldList, List<SelectableCommunity> newList) {
        this.oldList = oldList;
        this.newList = newList;
    }

    @Override
    public int getOldListSize() {
        return oldList.size();
    }

    @Override
    public int getNewListSize() {
        return newList.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        return oldList.get(oldItemPosition).getId().equals(newList.get(newItemPosition).getId());
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        SelectableCommunity oldItem = oldList.get(oldItemPosition);
        SelectableCommunity newItem = newList.get(newItemPosition);
        try {
            return oldItem.isSelected() == newItem.isSelected()
                    && oldItem.toJSONObject().toString().equals(newItem.toJSONObject().toString());
        } catch (JSONException e) {
            return false;
        }
    }
}
