/*
 * Holds the landing screen's community, the user's membership and the community id as LiveData.
 * The setters use setValue, so they must run on the main thread, and each call notifies active
 * observers.
 */
package org.calladex.messenger2.newUI.town_landing;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import org.calladex.messenger2.models.Community;
import org.calladex.messenger2.models.UserCommunity;

public class TownLandingViewModel extends ViewModel {

    private MutableLiveData<Community> community = new MutableLiveData<>();
    private MutableLiveData<UserCommunity> userCommunity = new MutableLiveData<>();
    private MutableLiveData<String> communityId = new MutableLiveData<>();

    public LiveData<Community> getCommunity() {
        return community;
    }

    public void setCommunity(Community newCommunity) {
        community.setValue(newCommunity);
    }

    public LiveData<UserCommunity> getUserCommunity() {
        return userCommunity;
    }

    public void setUserCommunity(UserCommunity newUserCommunity) {
        userCommunity.setValue(newUserCommunity);
    }

    public LiveData<String> getCommunityId() {
        return communityId;
    }

    public void setCommunityId(String communityId) {
        this.communityId.setValue(communityId);
    }

    /**
     * Changes the stored community in place and sets it again so observers fire; for example, 10
     * members becomes 11. Does nothing when no community is held.
     */
    public void incrementCommunityMembers() {
        Community c = community.getValue();
        if (c != null) {
            c.setMembersCount(c.getMembersCount() + 1);
            community.setValue(c);
        }
    }
}
