/*
 * Holds the current user in LiveData for the drawer's observer. Increment and decrement change the
 * joined-community count on the same User object and set it again so observers run. Both do
 * nothing until a user is set, and setValue must run on the main thread.
 */
package org.calladex.messenger2;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import org.calladex.messenger2.models.User;

public class MainDrawerViewModel extends ViewModel {

    private MutableLiveData<User> userMutableLiveData = new MutableLiveData<>();

    public LiveData<User> getUserMutableLiveData() {
        return userMutableLiveData;
    }

    public void setUserMutableLiveData(User model) {
        this.userMutableLiveData.setValue(model);
    }

    public void incrementTownLimit() {
        User user = userMutableLiveData.getValue();

        if (user != null) {
            user.setNumCommunitiesJoined(user.getNumCommunitiesJoined() + 1);
            userMutableLiveData.setValue(user);
        }
    }

    public void decrementTownLimit() {
        User user = userMutableLiveData.getValue();

        if (user != null) {
            // No lower bound applies, so a count of 0 becomes -1.
            user.setNumCommunitiesJoined(user.getNumCommunitiesJoined() - 1);
            userMutableLiveData.setValue(user);
        }
    }
}
