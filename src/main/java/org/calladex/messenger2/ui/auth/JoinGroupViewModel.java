/*
 * Keeps the onboarding screen's list of selectable communities in LiveData. It starts from an
 * empty Vector, so observers first get a non-null list, and each set replaces the whole list
 * reference.
 */
package org.calladex.messenger2.ui.auth;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.List;
import java.util.Vector;

import org.calladex.messenger2.models.SelectableCommunity;

public class JoinGroupViewModel extends ViewModel {

    private MutableLiveData<List<SelectableCommunity>> communities;

    public JoinGroupViewModel() {
        communities = new MutableLiveData<>();
        communities.setValue(new Vector<>());
    }

    public LiveData<List<SelectableCommunity>> getCommunities() {
        return communities;
    }

    public void setCommunities(List<SelectableCommunity> c) {
        // Publishes the given list object itself. Later edits to that list by its owner show
        // through, but they do not notify observers without another set.
        communities.setValue(c);
    }
}
