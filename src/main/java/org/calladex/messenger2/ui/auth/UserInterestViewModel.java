/*
 * Holds the suggestion list, the selected list and a loading flag as LiveData, each starting as an
 * empty Vector or false. Mutators change the current list in place and then call setValue with
 * that same object, which notifies observers even though the reference has not changed. setValue
 * must be called on the main thread. The add methods compare tags by id, while the remove methods
 * use List.remove, which compares with Tag.equals.
 */
package org.calladex.messenger2.ui.auth;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.List;
import java.util.Vector;

import org.calladex.messenger2.models.Tag;

public class UserInterestViewModel extends ViewModel {
    private MutableLiveData<List<Tag>> tags;
    private MutableLiveData<List<Tag>> selectedTags;
    /**
     * Not used by the fragment shown here; it starts as false.
     */
    private MutableLiveData<Boolean> loading;
    public UserInterestViewModel() {
        tags = new MutableLiveData<>();
        tags.setValue(new Vector<>());
        selectedTags = new MutableLiveData<>();
        selectedTags.setValue(new Vector<>());
        loading = new MutableLiveData<>();
        loading.setValue(false);
    }

    public LiveData<Boolean> getLoading (){
        return loading;
    }

    public void setLoading(Boolean value){
        loading.setValue(value);
    }

    public LiveData<List<Tag>> getTags() {
        return tags;
    }

    public void setTags(List<Tag> tags) {
        this.tags.setValue(tags);
    }

    public void removeTag(Tag tag){
        List<Tag> tags1 = tags.getValue();
        if (tags1 != null) {
            tags1.remove(tag);
        }
        // Runs even when nothing was removed, so the observers still rebuild the chips.
        tags.setValue(tags1);
    }

    public void addTag(Tag tag){
        List<Tag> tags1 = tags.getValue();
        // The empty-list branch gives the same result as the loop finding no match. For example,
        // with [A(id "1")], adding B(id "1") leaves the list unchanged.
        if (tags1 != null && tags1.size() == 0) {
            tags1.add(tag);
        }else if (tags1!=null){
            boolean hasElement = false;
            for (Tag t:tags1) {
                if (tag.getId().equals(t.getId())) {
                    hasElement = true;
                    break;
                }
            }
            if (!hasElement) {
                tags1.add(tag);
            }
        }

        tags.setValue(tags1);
    }

    public void addTags(List<Tag> tags0){
        List<Tag> tags1 = this.tags.getValue();
        if (tags1!=null)
            if (tags0!=null)
                tags1.addAll(tags0);
        // If the current list is null, the incoming list itself becomes the value; no id check is
        // made, so duplicates can appear.
        tags.setValue(tags1 != null ? tags1 : tags0);
    }

    public LiveData<List<Tag>> getSelectedTags() {
        return selectedTags;
    }

    public void setSelectedTags(List<Tag> selectedTags) {
        this.selectedTags.setValue(selectedTags);
    }

    /**
     * Uses the same id-based duplicate check as addTag, so tapping the same suggestion twice
     * selects it only once.
     */
    public void addSelectedTags(Tag tag){
        List<Tag> tags = selectedTags.getValue();
        if (tags != null && tags.size() == 0) {
            tags.add(tag);
        }else if (tags!=null){
            boolean hasElement = false;
            for (Tag t:tags) {
                if (tag.getId().equals(t.getId())) {
                    hasElement = true;
                    break;
                }
            }
            if (!hasElement)
                tags.add(tag);
        }

        selectedTags.setValue(tags);
    }

    public void removeSelectedTags(Tag tag){
        List<Tag> tags1 = selectedTags.getValue();
        if (tags1 != null) {
            // Removal uses Tag.equals and not the id, so a tag equal by id but not by equals stays
            // in the list.
            tags1.remove(tag);
        }
        selectedTags.setValue(tags1);
    }
}
