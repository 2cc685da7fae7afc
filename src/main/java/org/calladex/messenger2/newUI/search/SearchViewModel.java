/*
 * Holds the search screen's state as LiveData: the query, a loading flag, the result list, the
 * user's reactions keyed by post id and then by reaction type, and audio status keyed by post id.
 * The constructor seeds the list and both maps with empty collections, so their first observed
 * values are not null. The add and delete methods change the current collections in place and then
 * call setValue again to notify observers. Changes to reactions also adjust the counts on matching
 * posts. Every write goes through setValue, which LiveData requires to run on the main thread.
 */
package org.calladex.messenger2.newUI.search;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.calladex.messenger2.models.PostReaction;
import org.calladex.messenger2.models.SearchItem;
import org.calladex.messenger2.utils.AudioStatus;

public class SearchViewModel extends ViewModel {

    private MutableLiveData<String> searchQuery;
    private MutableLiveData<List<SearchItem>> items;
    private MutableLiveData<Boolean> loading = new MutableLiveData<>();
    private MutableLiveData<HashMap<String, HashMap<String, PostReaction>>> userReactions;
    private MutableLiveData<HashMap<String, AudioStatus>> audioStatus;

    public SearchViewModel() {
        loading.setValue(false);
        items = new MutableLiveData<>();
        items.setValue(new Vector<>());
        searchQuery = new MutableLiveData<>();
        userReactions = new MutableLiveData<>();
        userReactions.setValue(new HashMap<String, HashMap<String, PostReaction>>());
        audioStatus = new MutableLiveData<>();
        audioStatus.setValue(new HashMap<>());
    }

    public LiveData<String> getSearchQuery() {
        return searchQuery;
    }

    public void setSearchQuery(String s) {
        searchQuery.setValue(s);
    }

    public LiveData<Boolean> getLoading() {
        return loading;
    }

    public void setLoading(Boolean b) {
        loading.setValue(b);
    }

    public LiveData<List<SearchItem>> getItems() {
        return items;
    }

    public void setItems(List<SearchItem> items) {
        this.items.setValue(items);
    }

    /**
     * Appends into the list object that is already published and publishes it again. If the
     * current value were null, null is set again and searchItems is dropped.
     */
    public void addItems(List<SearchItem> searchItems) {
        List<SearchItem> temp = items.getValue();
        if (temp != null)
            temp.addAll(searchItems);
        items.setValue(temp);
    }

    public LiveData<HashMap<String, AudioStatus>> getAudioStatus() {
        return audioStatus;
    }

    /**
     * Replaces the whole map. Each result with a post gets a new IDLE status with a second
     * argument of 0, and results without a post are skipped. Repeated post ids end up as a single
     * entry.
     */
    public void setAudioStatus(List<SearchItem> searchItemList) {
        HashMap<String, AudioStatus> _m = new HashMap<>();
        for (int i = 0; i < searchItemList.size(); i++) {
            if (searchItemList.get(i).getPost() != null)
                _m.put(
                        searchItemList.get(i).getPost().getId(),
                        new AudioStatus(AudioStatus.AUDIO_STATE.IDLE.ordinal(), 0)
                );
        }
        audioStatus.setValue(_m);
    }

    /**
     * Unlike setAudioStatus, this keeps the existing entries. A post that already has an entry is
     * reset to IDLE.
     */
    public void addAudioStatus(List<SearchItem> searchItems) {
        HashMap<String, AudioStatus> _m = audioStatus.getValue();
        if (_m == null)
            _m = new HashMap<>();

        for (int i = 0; i < searchItems.size(); i++) {
            if (searchItems.get(i).getPost() != null)
                _m.put(
                        searchItems.get(i).getPost().getId(),
                        new AudioStatus(AudioStatus.AUDIO_STATE.IDLE.ordinal(), 0)
                );
        }
        audioStatus.setValue(_m);
    }

    public LiveData<HashMap<String, HashMap<String, PostReaction>>> getUserReactions() {
        return userReactions;
    }

    public void setUserReactions(HashMap<String, HashMap<String, PostReaction>> reactions) {
        userReactions.setValue(reactions);
    }

    /**
     * Merges by post id. An incoming post's reaction map replaces any existing map for that id as
     * a whole, and item counts are not adjusted here.
     */
    public void addUserReactions(HashMap<String, HashMap<String, PostReaction>> urs) {
        HashMap<String, HashMap<String, PostReaction>> t = userReactions.getValue();
        if (t == null)
            t = new HashMap<>();
        for (Map.Entry<String, HashMap<String, PostReaction>> entry : urs.entrySet()) {
            t.put(entry.getKey(), entry.getValue());
        }
        userReactions.setValue(t);
    }

    public void addUserReaction(String postId, PostReaction userReaction) {
        if (userReaction == null)
            return;
        HashMap<String, HashMap<String, PostReaction>> val = userReactions.getValue();
        if (val == null)
            val = new HashMap<>();
        if (!val.containsKey(postId))
            val.put(postId, new HashMap<>());
        String rType = userReaction.getReactionType();
        // The check happens before the put. A repeated reaction type therefore replaces the stored
        // object without counting twice: an upvote arriving twice for one post raises its count
        // only once.
        boolean alreadyRecorded = val.get(postId).containsKey(rType);
        val.get(postId).put(rType, userReaction);
        List<SearchItem> newConvList = items.getValue();
        if (newConvList != null && !alreadyRecorded) {
            for (SearchItem item: newConvList) {
                // Every result whose post id matches is updated, so if a post appears more than
                // once, each copy changes.
                if (item.getPost() != null && item.getPost().getId().equals(postId))
                    item.getPost().updateCount(rType, true);
            }
        }
        userReactions.setValue(val);
        // Both LiveData are published again even when no count changed.
        items.setValue(newConvList);
    }

    public void deleteUserReaction(String postId, String rType) {
        HashMap<String, HashMap<String, PostReaction>> val = userReactions.getValue();

        // Returns without changes unless this post and reaction type were recorded. As a result, a
        // count is only decremented for a reaction that was added earlier.
        if (val == null || !val.containsKey(postId))
            return;

        HashMap<String, PostReaction> m = val.get(postId);
        if (m == null || !m.containsKey(rType))
            return;
        m.remove(rType);
        List<SearchItem> newConvList = items.getValue();
        if (newConvList != null) {
            for (SearchItem item: newConvList) {
                if (item.getPost() != null && item.getPost().getId().equals(postId))
                    item.getPost().updateCount(rType, false);
            }
        }
        userReactions.setValue(val);
        items.setValue(newConvList);
    }

    /**
     * Removes the item from the current list by equals, then drops the reactions stored for its
     * post. This needs a non-null item list and a non-null post on searchItem.
     */
    public void deletePost(SearchItem searchItem) {
        List<SearchItem> convs = items.getValue();
        convs.remove(searchItem);
        items.setValue(convs);

        HashMap<String, HashMap<String, PostReaction>> newUR = userReactions.getValue();
        if (newUR == null)
            return;

        String postId = searchItem.getPost().getId();
        if (newUR != null) {
            newUR.remove(postId);
        }
        userReactions.setValue(newUR);
    }
}
