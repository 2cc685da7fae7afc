package org.calladex.messenger2.utils;

import androidx.recyclerview.widget.DiffUtil;

import java.util.List;

import org.calladex.messenger2.models.Program;
import org.json.JSONException;

/**
 * DiffUtil callback for lists of programs: the same item has the same id, and its contents are
 * the same when its JSON form is.
 */
public class ProgramDiffUtil extends DiffUtil.Callback {

    private final List<Program> oldList;
    private final List<Program> newList;

    public ProgramDiffUtil(List<Program> oldList, List<Program> newList) {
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
