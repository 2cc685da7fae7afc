/*
 * Holds the explore tab's state as LiveData: fetched tags, the community list, the user's
 * memberships keyed by community id, a loading flag, a suggested flag and the selected chip id.
 * Every value starts non-null, and chipTag starts at "joined" until the fragment sets it. The
 * fragment replaces or appends communities by page, and looks up a community's membership when the
 * community is opened.
 */
package org.calladex.messenger2.ui.explore.Tabs;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.calladex.messenger2.models.Community;
import org.calladex.messenger2.models.Tag;
import org.calladex.messenger2.models.UserCommunity;

public class CommunityExploreViewModel extends ViewModel {
    private MutableLiveData<List<Tag>> tags;
    private MutableLiveData<List<Community>> communities;
    private MutableLiveData<HashMap<String, UserCommunity>> userCommunities;
    private MutableLiveData<Boolean> loading;
    private MutableLiveData<Boolean> shouldShowSuggested;
    private MutableLiveData<String> chipTag;


    public CommunityExploreViewModel() {
        this.tags = new MutableLiveData<>();
        this.tags.setValue(new Vector<>());
        this.communities = new MutableLiveData<>();
        this.communities.setValue(new Vector<>());
        this.userCommunities = new MutableLiveData<>();
        this.userCommunities.setValue(new HashMap<>());
        this.loading = new MutableLiveData<>();
        this.loading.setValue(false);
        this.shouldShowSuggested = new MutableLiveData<>();
        this.shouldShowSuggested.setValue(false);
        this.chipTag = new MutableLiveData<>();
        this.chipTag.setValue("joined");
    }

    public LiveData<List<Tag>> getTags() {
        return tags;
    }

    public void setTags(List<Tag> tags) {
        this.tags.setValue(tags);
    }

    public LiveData<Boolean> getLoading() {
        return loading;
    }

    public void setLoading(Boolean loading) {
        this.loading.setValue(loading);
    }

    public LiveData<Boolean> getShouldShowSuggested() {
        return shouldShowSuggested;
    }

    public void setShouldShowSuggested(Boolean shouldShowSuggested) {
        this.shouldShowSuggested.setValue(shouldShowSuggested);
    }

    public LiveData<String> getChipTag() {
        return chipTag;
    }

    /**
     * Observers run even when the same id is set again, and the fragment relies on this to refetch
     * after a query change.
     */
    public void setChipTag(String chipTag) {
        this.chipTag.setValue(chipTag);
    }

    public LiveData<List<Community>> getCommunities() {
        return communities;
    }

    public void setCommunities(List<Community> communities) {
        this.communities.setValue(communities);
    }

    // HashMap<CommunityId, UserCommunity>
    public LiveData<HashMap<String, UserCommunity>> getUserCommunities() {
        return userCommunities;
    }

    /**
     * Merges into the existing map rather than replacing it, with incoming entries winning on
     * duplicate ids. No entries are removed, so an empty list leaves the map unchanged, and the
     * map is modified in place before being set again.
     */
    public void setUserCommunities(List<UserCommunity> userCommunities) {
        HashMap<String, UserCommunity> prev = this.userCommunities.getValue();
        for (UserCommunity uc : userCommunities) {
            prev.put(uc.getCommunityId(), uc);
        }
        this.userCommunities.setValue(prev);
    }

    /**
     * Returns null when no membership is stored for the community's id.
     */
    public UserCommunity getUserCommunity(Community community) {
        String communityId = community.getId();
        HashMap<String, UserCommunity> current = this.userCommunities.getValue();
        if (current.containsKey(communityId)) {
            return current.get(communityId);
        }
        return null;
    }

    /**
     * Appends to the current list in place and sets it again, so observers receive the same list
     * instance with the new rows at the end.
     */
    public void addCommunities(List<Community> communities) {
        List<Community> existing = this.communities.getValue();
        existing.addAll(communities);
        this.communities.setValue(existing);
    }

    /**
     * Builds a new map from the incoming entries and then copies the previous entries over them,
     * so existing entries win on duplicate ids. For example, if id "a" is stored as X and arrives
     * as Y, the map keeps X.
     */
    public void addUserCommunities(List<UserCommunity> userCommunities) {
        HashMap<String, UserCommunity> newUserCommunitiesMap = new HashMap<>();
        HashMap<String, UserCommunity> prev = this.userCommunities.getValue();
        for (UserCommunity uc : userCommunities) {
            newUserCommunitiesMap.put(uc.getCommunityId(), uc);
        }
        newUserCommunitiesMap.putAll(prev);
        this.userCommunities.setValue(newUserCommunitiesMap);
    }
}
