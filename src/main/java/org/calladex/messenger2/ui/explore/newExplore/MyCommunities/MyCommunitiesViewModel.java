/*
 * Keeps the screen's state in three LiveData holders: the community list, membership records keyed
 * by community id, and a loading flag. The constructor fills them with an empty Vector, an empty
 * HashMap and false, so getValue() returns a usable value from the start. The set and add methods
 * change the current value in place or merge into a new one, then publish it so observers run.
 */
package org.calladex.messenger2.ui.explore.newExplore.MyCommunities;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.calladex.messenger2.models.Community;
import org.calladex.messenger2.models.UserCommunity;

public class MyCommunitiesViewModel extends ViewModel {
    private MutableLiveData<List<Community>> communities = new MutableLiveData<>();
    private MutableLiveData<HashMap<String, UserCommunity>> userCommunities;
    private MutableLiveData<Boolean> loading;

    public MyCommunitiesViewModel() {
        communities.setValue(new Vector<>());
        userCommunities = new MutableLiveData<>();
        userCommunities.setValue(new HashMap<>());
        loading = new MutableLiveData<>();
        loading.setValue(false);
    }

    public LiveData<Boolean> getLoading() {
        return loading;
    }

    public void setLoading(Boolean loading) {
        this.loading.setValue(loading);
    }

    public LiveData<List<Community>> getCommunities() {
        return communities;
    }

    public void setCommunities(List<Community> communities) {
        this.communities.setValue(communities);
    }

    public LiveData<HashMap<String, UserCommunity>> getUserCommunities() {
        return userCommunities;
    }

    /**
     * Merges into the existing map rather than replacing it, and a repeated id is overwritten by
     * the new record: {c1:A} plus [c1:B] gives {c1:B}.
     */
    public void setUserCommunities(List<UserCommunity> userCommunities) {
        HashMap<String, UserCommunity> ucMap = this.userCommunities.getValue();
        for(UserCommunity uc : userCommunities) {
            ucMap.put(uc.getCommunityId(), uc);
        }
        this.userCommunities.setValue(ucMap);
    }

    public UserCommunity getUserCommunity(Community c) {
        String cId = c.getId();
        UserCommunity uc = null;
        HashMap<String, UserCommunity> ucMap = userCommunities.getValue();
        // Returns null when no record exists for the community's id.
        if(ucMap.containsKey(cId)) {
            uc = ucMap.get(cId);
        }
        return uc;
    }

    public void addCommunities(List<Community> communities) {
        List<Community> cList = this.communities.getValue();
        // Appends to the list already held and publishes the same instance again, which the
        // adapter copies into its own list.
        cList.addAll(communities);
        this.communities.setValue(cList);
    }

    public void addUserCommunities(List<UserCommunity> newUserCommunities) {
        HashMap<String, UserCommunity> newUCMap = new HashMap<>();
        HashMap<String, UserCommunity> ucMap = this.userCommunities.getValue();
        for(UserCommunity uc : newUserCommunities) {
            newUCMap.put(uc.getCommunityId(), uc);
        }
        // The existing entries are copied in after the new ones, so on a repeated id the older
        // record wins: {c1:A} plus [c1:B, c2:C] gives {c1:A, c2:C}.
        newUCMap.putAll(ucMap);
        this.userCommunities.setValue(newUCMap);
    }
}
