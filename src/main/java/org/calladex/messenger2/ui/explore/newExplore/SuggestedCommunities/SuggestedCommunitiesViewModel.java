/*
 * Keeps the suggested communities screen's state across view recreation: the community list, a map
 * from community id to the user's UserCommunity record, and a loading flag. Each is LiveData
 * seeded with an empty value, so observers and getters do not start from null. The fragment
 * replaces or extends these after each page load. It also reads the map to pair a tapped community
 * with its record.
 */
package org.calladex.messenger2.ui.explore.newExplore.SuggestedCommunities;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.calladex.messenger2.models.Community;
import org.calladex.messenger2.models.UserCommunity;

public class SuggestedCommunitiesViewModel extends ViewModel {
    private MutableLiveData<List<Community>> communities;
    private MutableLiveData<HashMap<String, UserCommunity>> userCommunities;
    private MutableLiveData<Boolean> loading;

    public SuggestedCommunitiesViewModel() {
        communities = new MutableLiveData<>();
        communities.setValue(new Vector<>());
        userCommunities = new MutableLiveData<>();
        userCommunities.setValue(new HashMap<>());
        loading = new MutableLiveData<>();
        loading.setValue(false);
    }

    public LiveData<Boolean> getLoading(){
        return loading;
    }

    public void setLoading(Boolean isLoading){
        this.loading.setValue(isLoading);
    }
    public LiveData<List<Community>> getCommunities() {
        return this.communities;
    }

    public void setCommunities(List<Community> communitiesList) {
        communities.setValue(communitiesList);
    }

    public LiveData<HashMap<String, UserCommunity>> getUserCommunities() {
        return this.userCommunities;
    }

    /**
     * Merges into the existing map instead of replacing it, so records from earlier loads survive
     * a page-1 refresh; an incoming record overwrites one with the same community id.
     */
    public void setUserCommunities(List<UserCommunity> userCommunities) {
        HashMap<String, UserCommunity> currentUserCommunities = this.userCommunities.getValue();
        for (int i = 0; i < userCommunities.size(); i++){
            UserCommunity userCommunity = userCommunities.get(i);
            currentUserCommunities.put(userCommunity.getCommunityId(), userCommunity);
        }
        this.userCommunities.setValue(currentUserCommunities);
    }

    public UserCommunity getUserCommunity(Community community){
        UserCommunity userCommunity = null;
        String id = community.getId();
        // Returns null when no record exists for the community's id.
        if(userCommunities.getValue().containsKey(id)){
            userCommunity = userCommunities.getValue().get(id);
        }
        return userCommunity;
    }

    public void addCommunities(List<Community> communities){
        List<Community> oldCommunities = this.communities.getValue();
        // Appends to the held list in place, then sets it again so that observers are notified of
        // the change.
        oldCommunities.addAll(communities);
        this.communities.setValue(oldCommunities);
    }

    public void addUserCommunities(List<UserCommunity> userCommunities){
        //Convert list to hashmap
        HashMap<String, UserCommunity> myCommunitiesHashMap = new HashMap<>();
        HashMap<String, UserCommunity> oldUserCommunities = this.userCommunities.getValue();
        for (UserCommunity userCommunity: userCommunities) {
            myCommunitiesHashMap.put(userCommunity.getCommunityId(), userCommunity);
        }
        // Old entries are copied last, so on a duplicate id the existing record wins: old "a"→X
        // plus incoming "a"→Y leaves "a"→X.
        myCommunitiesHashMap.putAll(oldUserCommunities);

        this.userCommunities.setValue(myCommunitiesHashMap);
    }
}
