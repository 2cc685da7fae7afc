/*
 * Holds the about screen's state as LiveData: the loaded members, a loading flag, an admin list
 * and a map from user id to UserCommunity. Each value starts as an empty collection or false, so
 * observers receive a value at once. Set methods replace a value. The add methods merge into the
 * current value and set it again so that observers fire. setValue must be called on the main
 * thread.
 */
package org.calladex.messenger2.ui.explore.community.about;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.calladex.messenger2.models.User;
import org.calladex.messenger2.models.UserCommunity;

public class AboutViewModel extends ViewModel {

    private MutableLiveData<List<User>> users;
    private MutableLiveData<Boolean> loading;
    private MutableLiveData<List<User>> admins;
    private MutableLiveData<HashMap<String, UserCommunity>> userCommunity;

    public AboutViewModel() {
        users = new MutableLiveData<>();
        users.setValue(new Vector<User>());

        loading = new MutableLiveData<>();
        loading.setValue(false);

        admins = new MutableLiveData<>();
        admins.setValue(new Vector<User>());

        userCommunity = new MutableLiveData<>();
        userCommunity.setValue(new HashMap<String, UserCommunity>());
    }

    public LiveData<Boolean> getLoading() {
        return loading;
    }

    public void setLoading(Boolean loading) {
        this.loading.setValue(loading);
    }

    public LiveData<List<User>> getUsers() {
        return users;
    }

    public void setUsers(List<User> users) {
        this.users.setValue(users);
    }

    public LiveData<List<User>> getAdmins() {
        return admins;
    }

    public void setAdmins(List<User> admins) {
        this.admins.setValue(admins);
    }

    public LiveData<HashMap<String, UserCommunity>> getUserCommunities() {
        return userCommunity;
    }

    /**
     * Builds a new map keyed by user id. If two entries share an id, the later one wins: two
     * entries for "u1" leave only the second.
     */
    public void setUserCommunities(List<UserCommunity> userCommunities) {
        HashMap<String, UserCommunity> userCommunityMap = new HashMap<>();
        for (int i = 0; i < userCommunities.size(); i++) {
            userCommunityMap.put(userCommunities.get(i).getUserId(), userCommunities.get(i));
        }
        this.userCommunity.setValue(userCommunityMap);
    }

    /**
     * Appends to the current list object and sets that same object again so observers are
     * notified. The value is non-null from construction as long as setUsers never receives null.
     */
    public void addUsers(List<User> users) {
        List<User> userList = this.users.getValue();
        userList.addAll(users);
        this.users.setValue(userList);
    }

    /**
     * Merges into the current map, falling back to a new one if it is null. An entry for a user
     * already present overwrites the old one.
     */
    public void addUsersCommunity(List<UserCommunity> userCommunities) {
        HashMap<String, UserCommunity> userCommunityMap = userCommunity.getValue();

        if(userCommunityMap == null){
            userCommunityMap = new HashMap<>();
        }

        for (int i = 0; i < userCommunities.size(); i++) {
            userCommunityMap.put(userCommunities.get(i).getUserId(), userCommunities.get(i));
        }
        this.userCommunity.setValue(userCommunityMap);
    }
}
