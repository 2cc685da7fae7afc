/*
 * Holds the community shown on a landing screen, its id and the user's membership record as
 * observable values that screens read and update through getters and setters. Every setter uses
 * setValue, so it must be called on the main thread.
 */
package org.calladex.messenger2.ui.explore.community;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import org.calladex.messenger2.models.Community;
import org.calladex.messenger2.models.UserCommunity;

public class CommunityLandingViewModel extends ViewModel {
    private MutableLiveData<Community> community = new MutableLiveData<>();
    private MutableLiveData<String> communityId = new MutableLiveData<>();

    private MutableLiveData<UserCommunity> userCommunity = new MutableLiveData<>();

    public LiveData<Community> getCommunity(){
        return community;
    }

    public void setCommunity(Community c){
        community.setValue(c);
    }

    public LiveData<UserCommunity> getUserCommunity(){
        return userCommunity;
    }

    public void setUserCommunity(UserCommunity c){
        userCommunity.setValue(c);
    }

    public LiveData<String> getCommunityId(){
        return communityId;
    }

    public void setCommunityId(String id){
        communityId.setValue(id);
    }

    /**
     * Changes the stored Community in place, then sets it again so observers are notified; a count
     * of 41 becomes 42. With no community loaded, nothing happens.
     */
    public void incrementCommunityMembers() {
        Community c = community.getValue();
        if (c != null) {
            c.setMembersCount(c.getMembersCount() + 1);
            community.setValue(c);
        }
    }

}
