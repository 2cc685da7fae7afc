/*
 * Holds the town screen's state as LiveData: the tag list, the selected chip tag, the suggested
 * communities, and the joined communities with their matching user-community records. Each list
 * starts as an empty Vector and the chip tag as "All", so observers get a non-null value as soon
 * as they are registered. The set methods replace a value, while the add methods append to the
 * list already held and then store that same list again so observers are notified. All updates go
 * through setValue, so callers must be on the main thread.
 */
package org.calladex.messenger2.newUI.town;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.List;
import java.util.Vector;

import org.calladex.messenger2.models.Community;
import org.calladex.messenger2.models.Tag;
import org.calladex.messenger2.models.UserCommunity;

public class TownViewModel extends ViewModel {

    private MutableLiveData<List<Tag>> tags = new MutableLiveData<>();

    private MutableLiveData<List<Community>> communities;

    private MutableLiveData<List<Community>> myCommunitiesList;

    private MutableLiveData<List<UserCommunity>> myUserCommunitiesList;

    private MutableLiveData<String> chipTag;

    public TownViewModel() {
        tags.setValue(new Vector<>());
        communities = new MutableLiveData<>();
        communities.setValue(new Vector<>());
        myCommunitiesList = new MutableLiveData<>();
        myCommunitiesList.setValue(new Vector<>());
        myUserCommunitiesList = new MutableLiveData<>();
        myUserCommunitiesList.setValue(new Vector<>());
        chipTag = new MutableLiveData<>();
        // "All" is the initial chip; the fragment reads it as the "suggested" filter.
        chipTag.setValue("All");
    }

    public LiveData<List<Tag>> getTags() {
        return tags;
    }

    public void setTags(List<Tag> tags) {
        this.tags.setValue(tags);
    }

    public LiveData<String> getChipTag() {
        return chipTag;
    }

    public void setChipTag(String chipTag) {
        this.chipTag.setValue(chipTag);
    }

    public LiveData<List<Community>> getCommunities() {
        return communities;
    }

    public void setCommunities(List<Community> communitiesList) {
        this.communities.setValue(communitiesList);
    }

    /**
     * Appends to the list already held, so whatever list an earlier setCommunities stored is the
     * one that grows; if the value is null, nothing is appended and null is stored again.
     */
    public void addCommunities(List<Community> communities) {
        List<Community> currCommunities = this.communities.getValue();
        if (currCommunities != null) {
            currCommunities.addAll(communities);
        }
        this.communities.setValue(currCommunities);
    }

    public LiveData<List<Community>> getMyCommunitiesList() {
        return myCommunitiesList;
    }

    public void setMyCommunitiesList(List<Community> myCommunitiesList) {
        this.myCommunitiesList.setValue(myCommunitiesList);
    }

    /**
     * Same in-place append as addCommunities, for the joined communities.
     */
    public void addMyCommunitiesList(List<Community> myCommunities) {
        List<Community> currMyCommunities = this.myCommunitiesList.getValue();
        if (currMyCommunities != null) {
            currMyCommunities.addAll(myCommunities);
        }
        this.myCommunitiesList.setValue(currMyCommunities);
    }

    public LiveData<List<UserCommunity>> getMyUserCommunitiesList() {
        return myUserCommunitiesList;
    }

    public void setMyUserCommunitiesList(List<UserCommunity> myUserCommunitiesList) {
        this.myUserCommunitiesList.setValue(myUserCommunitiesList);
    }

    /**
     * Same in-place append, for the user-community records paired with the joined communities.
     */
    public void addMyUserCommunitiesList(List<UserCommunity> myUserCommunities) {
        List<UserCommunity> currMyUserCommunities = this.myUserCommunitiesList.getValue();
        if (currMyUserCommunities != null) {
            currMyUserCommunities.addAll(myUserCommunities);
        }
        this.myUserCommunitiesList.setValue(currMyUserCommunities);
    }
}
