package org.calladex.messenger2.utils;

import androidx.recyclerview.widget.DiffUtil;

import java.util.List;

import org.calladex.messenger2.models.BaseModel;
import org.json.JSONException;

/**
 * DiffUtil callback for lists of models, which the app's named callbacks (PostDiffUtil and its
 * siblings) share: the same item has the same id, and its contents are the same when its JSON form is.
 */
public class ModelDiffUtil<T extends BaseModel> extends DiffUtil.Callback {

    protected final List<T> oldList;
    protected final List<T> newList;

    public ModelDiffUtil(List<T> oldList, List<T> newList) {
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
        try {
            return oldList.get(oldItemPosition).toJSONObject().toString()
                    .equals(newList.get(newItemPosition).toJSONObject().toString());
        } catch (JSONException e) {
            return false;
        }
    }
}
