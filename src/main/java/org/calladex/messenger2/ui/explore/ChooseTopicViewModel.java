/*
 * Holds screen state for picking a community: a loading flag and the community list, each exposed
 * read-only as LiveData and changed through its setters.
 */
package org.calladex.messenger2.ui.explore;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.List;
import java.util.Vector;

import org.calladex.messenger2.models.Community;

public class ChooseTopicViewModel extends ViewModel {

  /**
   * Used to showcase the loading state on screen
   */
  private MutableLiveData<Boolean> loading;

  /**
   * Holds the list of communities to be shown on load of the activity
   */
  private MutableLiveData<List<Community>> communities;

  /**
   * Starts as not loading with an empty list, so observers get a non-null first value before
   * anything is loaded.
   */
  public ChooseTopicViewModel() {
    loading = new MutableLiveData<>();
    loading.setValue(false);

    communities = new MutableLiveData<>();
    communities.setValue(new Vector<>());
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

  public void setCommunities(List<Community> communitiesList) {
    this.communities.setValue(communitiesList);
  }

  /**
   * Appends to the held list in place, then sets that same list back to notify observers; 3 held
   * plus 2 added gives one list of 5.
   */
  public void addCommunities(List<Community> communities) {
    List<Community> tempList = this.communities.getValue();
    tempList.addAll(communities);
    this.communities.setValue(tempList);
  }
}
