/*
 * Holds the state of a tag page: a loading flag, the tag shown, the user's tags, the listed items,
 * the user's reactions keyed by post id and then type, and an audio status per post. Reaction
 * changes update the reaction map and the reaction counts of items carrying that post, then
 * republish both values. Each mutator edits the stored collection in place and sets it back, so
 * observers fire; because setValue is used, these calls belong on the main thread.
 */
package org.calladex.messenger2.newUI.home.tag;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.calladex.messenger2.models.PostReaction;
import org.calladex.messenger2.models.Tag;
import org.calladex.messenger2.newUI.modals.TagItem;
import org.calladex.messenger2.utils.AudioStatus;

public class TagViewModel extends ViewModel {

    private MutableLiveData<Boolean> loading;

    private MutableLiveData<Tag> tag;
    private MutableLiveData<List<Tag>> userTags;
    private MutableLiveData<List<TagItem>> tagItems;
    private MutableLiveData<HashMap<String, HashMap<String, PostReaction>> > userReactions;
    private MutableLiveData<HashMap<String, AudioStatus>> audioStatus;


    /**
     * Unlike the reaction and audio maps, the tag, user tags and items start as null. addItems
     * therefore has nothing to append to until setItems stores a list.
     */
    public TagViewModel() {
        loading = new MutableLiveData<>();
        loading.setValue(false);

        tag = new MutableLiveData<>();
        tag.setValue(null);
        userTags = new MutableLiveData<>();
        userTags.setValue(null);
        tagItems = new MutableLiveData<>();
        tagItems.setValue(null);
        userReactions = new MutableLiveData<>();
        userReactions.setValue(new HashMap<>());
        audioStatus = new MutableLiveData<>();
        audioStatus.setValue(new HashMap<>());
    }

    public LiveData<Boolean> getLoading() {
        return loading;
    }

    public void setLoading(Boolean isLoading) {
        loading.setValue(isLoading);
    }

    public LiveData<Tag> getTag() {
        return tag;
    }

    public void setTag(Tag aTag) {

        tag.setValue(aTag);
    }

    public LiveData<List<TagItem>> getItems() {
        return tagItems;
    }

    public void setItems(List<TagItem> aItems) {
        tagItems.setValue(aItems);
    }

    /**
     * With no stored list, the new items are discarded and null is published again. Otherwise they
     * are appended with no duplicate check.
     */
    public void addItems(List<TagItem> aItems) {
        List<TagItem> items = tagItems.getValue();
        if(items != null){
            items.addAll(aItems);
        }
        tagItems.setValue(items);
    }

    public LiveData<HashMap<String, AudioStatus>> getAudioStatus() {
        return audioStatus;
    }

    /**
     * Replaces the whole map, so statuses of items not in allItems are lost. Every item with a
     * post starts as IDLE, stored as its ordinal, with 0.
     */
    public void setAudioStatus(List<TagItem> allItems) {
        HashMap<String, AudioStatus> audioStatusHashMap = new HashMap<>();
        for(int i=0; i < allItems.size(); i++){
            if(allItems.get(i).getPost() != null) {
                AudioStatus status = new AudioStatus(AudioStatus.AUDIO_STATE.IDLE.ordinal(), 0);
                audioStatusHashMap.put(allItems.get(i).getPost().getId(), status);
            }
        }
        audioStatus.setValue(audioStatusHashMap);
    }

    /**
     * Merges into the current map. A post id already present is reset to IDLE, so passing items
     * that overlap earlier ones restarts their status.
     */
    public void addAudioStatus(List<TagItem> homeFeedList) {
        HashMap<String, AudioStatus> audioStatusHashMap = audioStatus.getValue();
        if(audioStatusHashMap == null){
            audioStatusHashMap = new HashMap<>();
        }
        for(int i=0; i < homeFeedList.size(); i++){
            if(homeFeedList.get(i).getPost() != null) {
                AudioStatus status = new AudioStatus(AudioStatus.AUDIO_STATE.IDLE.ordinal(), 0);
                audioStatusHashMap.put(homeFeedList.get(i).getPost().getId(), status);
            }
        }
        audioStatus.setValue(audioStatusHashMap);
    }

    public LiveData<HashMap<String, HashMap<String, PostReaction>>> getUserReactions() {
        return userReactions;
    }

    public void setUserReactions(HashMap<String, HashMap<String, PostReaction>> allUserReactions) {
        userReactions.setValue(allUserReactions);
    }

    /**
     * Stores the reaction under post id then reaction type, replacing one of the same type. Unless
     * that type was already stored, the count of each matching item is raised, and both values are
     * set again so both observers fire.
     * Member and town rows have no post and are skipped.
     */
    public void addUserReaction(String postId, PostReaction postReaction){
        if(postReaction == null){
            return;
        }
        HashMap<String, HashMap<String, PostReaction>> _userReactions = userReactions.getValue();
        if(_userReactions ==null){
            _userReactions = new HashMap<>();
        }
        if(!_userReactions.containsKey(postId)){
            _userReactions.put(postId, new HashMap<>() );
        }
        String type = postReaction.getReactionType();
        // Read before the put, since the put makes the type present and a later check would never
        // raise a count. Example: post "p1" holds "like"; adding "like" again changes no count,
        // while adding "love" calls incrementReactionCount("love") on each item whose post id is
        // "p1".
        boolean alreadyRecorded = _userReactions.get(postId).containsKey(type);
        _userReactions.get(postId).put(type, postReaction);

        // tagitems
        List<TagItem> _tagItems = tagItems.getValue();
        if(_tagItems != null && !alreadyRecorded){
            for(TagItem hashtagItems : _tagItems){
                if(hashtagItems.getPost() != null && hashtagItems.getPost().getId().equals(postId)){
                    hashtagItems.getPost().incrementReactionCount(type);
                }
            }
        }
        // Both values are set even when no count changed, so observers of the items list also fire
        // when a reaction is only replaced.
        userReactions.setValue(_userReactions);
        tagItems.setValue(_tagItems);
    }

    /**
     * Each incoming per-post map replaces the stored one for its post id; post ids not in the
     * argument are left as they are.
     */
    public void addUserReactions(HashMap<String, HashMap<String, PostReaction>> allUserReactions){
        HashMap<String, HashMap<String, PostReaction>> _userReactions = userReactions.getValue();
        if(_userReactions == null){
            _userReactions = new HashMap<>();
        }
        for (Map.Entry<String, HashMap<String, PostReaction>> entry : allUserReactions.entrySet()) {
            _userReactions.put(entry.getKey(), entry.getValue());
        }
        userReactions.setValue(_userReactions);
    }

    /**
     * Returns early, leaving counts as they are, when there is no map, no entry for the post, or
     * no reaction of this type for it. Otherwise each matching item's count for this type is
     * lowered.
     */
    public void deleteUserReaction(String postId, String type){
        HashMap<String, HashMap<String, PostReaction>> _userReactions = userReactions.getValue();
        if(_userReactions == null || !_userReactions.containsKey(postId)){
            return;
        }
        HashMap<String, PostReaction> reactions = _userReactions.get(postId);
        if(reactions == null || !reactions.containsKey(type)){
            return;
        }
        // Removing before counting down keeps add and delete paired. A type is counted down only
        // if it was stored, and adding it again later will count it up again.
        reactions.remove(type);
        // tagitems
        List<TagItem> _tagItems = tagItems.getValue();
        if(_tagItems != null){
            for(TagItem hashtagItems : _tagItems){
                if(hashtagItems.getPost() != null && hashtagItems.getPost().getId().equals(postId)){
                    hashtagItems.getPost().decrementReactionCount(type);
                }
            }
        }
        userReactions.setValue(_userReactions);
        tagItems.setValue(_tagItems);
    }

    /**
     * List.remove matches by TagItem's equals, and the list is republished before the reaction map
     * is looked at. After that, the post's reactions are dropped as a whole.
     */
    public void deletePost(TagItem tagItem){
        List<TagItem> _tagItemList = tagItems.getValue();
        _tagItemList.remove(tagItem);
        tagItems.setValue(_tagItemList);

        HashMap<String, HashMap<String, PostReaction>> _userReactions = userReactions.getValue();
        if(_userReactions == null){
            return;
        }
        String postId = tagItem.getPost().getId();
        if(_userReactions != null){
            _userReactions.remove(postId);
        }
        userReactions.setValue(_userReactions);
    }

    public LiveData<List<Tag>> getUserTags() {
        return userTags;
    }

    /**
     * Stores the list as given, null included. The constructor also starts this value as null.
     */
    public void setUserTags(List<Tag> aUserTags) {
        userTags.setValue(aUserTags);
    }
}
