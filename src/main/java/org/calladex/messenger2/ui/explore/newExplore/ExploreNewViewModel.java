package org.calladex.messenger2.ui.explore.newExplore;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * Search query of the explore screen, shared with its tabs. It is scoped to the activity, so every
 * tab observes the same query. It starts as "" (never null), because the tabs read it as a String
 * as soon as they observe it.
 */
public class ExploreNewViewModel extends ViewModel {

    private MutableLiveData<String> searchQuery;

    public ExploreNewViewModel() {
        searchQuery = new MutableLiveData<>();
        searchQuery.setValue("");
    }

    public LiveData<String> getSearchQuery() {
        return searchQuery;
    }

    /**
     * setValue must be called on the main thread. Observers are notified even when the query is
     * unchanged, which the tabs use to reload.
     */
    public void setSearchQuery(String query) {
        searchQuery.setValue(query);
    }
}
