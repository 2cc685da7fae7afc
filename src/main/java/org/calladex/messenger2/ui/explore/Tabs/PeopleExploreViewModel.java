package org.calladex.messenger2.ui.explore.Tabs;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.List;
import java.util.Vector;

import org.calladex.messenger2.models.User;

/**
 * Users found for the explore search. Both values start non-null (an empty Vector and false), so
 * observers and checkUsers can read them straight away. setValue must be called on the main
 * thread.
 */
public class PeopleExploreViewModel extends ViewModel {

    private MutableLiveData<List<User>> users;
    private MutableLiveData<Boolean> loading;

    public PeopleExploreViewModel() {
        users = new MutableLiveData<>();
        users.setValue(new Vector<>());

        loading = new MutableLiveData<>();
        loading.setValue(false);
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

    /**
     * Appends a later page in place and sets the same list again so observers are notified.
     */
    public void addUsers(List<User> newUsers) {
        List<User> userList = users.getValue();
        if (userList == null) {
            userList = new Vector<>();
        }
        userList.addAll(newUsers);
        users.setValue(userList);
    }
}
