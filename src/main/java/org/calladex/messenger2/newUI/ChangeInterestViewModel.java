/*
 * Holds the followed and unfollowed tag lists for the interest screen as LiveData, each starting
 * as an empty Vector. Add and remove methods change the current list in place and then set the
 * same list again, which is what notifies observers. The add methods skip a tag whose id is
 * already present. Because setValue is used, every mutator must be called on the main thread.
 */
package org.calladex.messenger2.newUI;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.List;
import java.util.Vector;

import org.calladex.messenger2.models.Tag;

public class ChangeInterestViewModel extends ViewModel {

    private MutableLiveData<List<Tag>> followedTags = new MutableLiveData<>();
    private MutableLiveData<List<Tag>> unFollowedTags;

    public ChangeInterestViewModel() {
        followedTags.setValue(new Vector<>());
        unFollowedTags = new MutableLiveData<>();
        unFollowedTags.setValue(new Vector<>());
    }

    public LiveData<List<Tag>> getFollowedTags() {
        return followedTags;
    }

    public void setFollowedTags(List<Tag> followedTags) {
        this.followedTags.setValue(followedTags);
    }

    /**
     * Removal goes through List.remove and so Tag.equals, while the add methods compare getId()
     * values.
     */
    public void removeFollowedTag(Tag tag) {
        List<Tag> currentFollowedTags = followedTags.getValue();
        if (currentFollowedTags != null)
            currentFollowedTags.remove(tag);
        followedTags.setValue(currentFollowedTags);
    }

    public void addFollowedTag(Tag tag) {
        List<Tag> currentFollowedTags = followedTags.getValue();
        // An empty list takes the tag directly; otherwise the list is scanned by id, e.g. [A(id
        // "1")] plus a tag with id "1" stays unchanged, and with id "2" it becomes [A, B].
        if (currentFollowedTags != null && currentFollowedTags.size() == 0) {
            currentFollowedTags.add(tag);
        }
        else if (currentFollowedTags != null) {
            boolean isAlreadyFollowed = false;
            for(Tag tag1  : currentFollowedTags) {
                if (tag.getId().equals(tag1.getId())) {
                    isAlreadyFollowed = true;
                    break;
                }
            }
            if (!isAlreadyFollowed)
                currentFollowedTags.add(tag);
        }
        // Re-setting the same list instance is what notifies observers; a null list stays null.
        followedTags.setValue(currentFollowedTags);
    }


    public LiveData<List<Tag>> getUnFollowedTags() {
        return unFollowedTags;
    }

    public void setUnFollowedTags(List<Tag> unfollowedTags) {
        this.unFollowedTags.setValue(unfollowedTags);
    }

    /**
     * Mirrors addFollowedTag for the unfollowed list, skipping a tag whose id is already present.
     */
    public void addUnfollowedTag(Tag tag) {
        List<Tag> currentUnFollowedTags = unFollowedTags.getValue();
        if (currentUnFollowedTags != null && currentUnFollowedTags.size() == 0) {
            currentUnFollowedTags.add(tag);
        } else if (currentUnFollowedTags != null) {
            boolean isAlreadyPresent = false;
            for(Tag tag1 : currentUnFollowedTags) {
                if (tag.getId().equals(tag1.getId())) {
                    isAlreadyPresent = true;
                    break;
                }
            }

            if (!isAlreadyPresent)
                currentUnFollowedTags.add(tag);
        }
        unFollowedTags.setValue(currentUnFollowedTags);
    }

    public void removeUnfollowedTags(Tag tag) {
        List<Tag> currentUnFollowedTags = unFollowedTags.getValue();
        if (currentUnFollowedTags != null)
            currentUnFollowedTags.remove(tag);
        unFollowedTags.setValue(currentUnFollowedTags);
    }
}
