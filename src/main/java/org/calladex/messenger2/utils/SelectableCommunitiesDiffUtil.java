package org.calladex.messenger2.utils;

import java.util.List;

import org.calladex.messenger2.models.SelectableCommunity;

/**
 * DiffUtil callback for lists of selectable communities (see ModelDiffUtil): the contents are the
 * same when the JSON form and the selection are.
 */
public class SelectableCommunitiesDiffUtil extends ModelDiffUtil<SelectableCommunity> {

    public SelectableCommunitiesDiffUtil(List<SelectableCommunity> oldList, List<SelectableCommunity> newList) {
        super(oldList, newList);
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        return oldList.get(oldItemPosition).isSelected() == newList.get(newItemPosition).isSelected()
                && super.areContentsTheSame(oldItemPosition, newItemPosition);
    }
}
