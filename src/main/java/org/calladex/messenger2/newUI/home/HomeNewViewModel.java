/*
 * Keeps the home feed state: the feed items, the current user's reactions keyed by post id and
 * then reaction type, and an audio status per post. Reaction changes update the reaction map and
 * the matching feed posts together, then set both LiveData values again so observers of each are
 * notified. Each method edits the stored collection in place and republishes it, so calls belong
 * on the main thread.
 */
package org.calladex.messenger2.newUI.home;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.calladex.messenger2.models.HomeFeed;
import org.calladex.messenger2.models.PostReaction;
import org.calladex.messenger2.utils.AudioStatus;

public class HomeNewViewModel extends ViewModel {

 private MutableLiveData<List<HomeFeed>> homeFeedList;
 private MutableLiveData<HashMap<String, HashMap<String, PostReaction>> > userReactions;
 private MutableLiveData<HashMap<String, AudioStatus>> audioStatus;

 public HomeNewViewModel() {
  homeFeedList = new MutableLiveData<>();
  homeFeedList.setValue(new Vector<HomeFeed>());
  userReactions = new MutableLiveData<>();
  userReactions.setValue(new HashMap<>());
  audioStatus = new MutableLiveData<>();
  audioStatus.setValue(new HashMap<>());
 }

 public LiveData<List<HomeFeed>> getHomeFeedList() {
  return homeFeedList;
 }

 public void setHomeFeedList(List<HomeFeed> homeFeedList) {
  this.homeFeedList.setValue(homeFeedList);
 }

 /**
  * Appends in place and republishes the same list. When no list is stored, the items are dropped
  * and null is set again.
  */
 public void addHomeFeedList(List<HomeFeed> homeFeed){
  List<HomeFeed> _homeFeed = homeFeedList.getValue();
  if(_homeFeed != null)
   _homeFeed.addAll(homeFeed);
  homeFeedList.setValue(_homeFeed);
 }

 public LiveData<HashMap<String, AudioStatus>> getAudioStatus() {
  return audioStatus;
 }

 /**
  * Builds a fresh map, so statuses of posts not in the given list are discarded. Every post id
  * starts as IDLE, stored as its ordinal, with a second value of 0.
  */
 public void setAudioStatus(List<HomeFeed> homeFeedList) {
  HashMap<String, AudioStatus> audioStatusHashMap = new HashMap<>();
  for(int i=0; i < homeFeedList.size(); i++){
   if(homeFeedList.get(i).getPost() != null) {
    AudioStatus status = new AudioStatus(AudioStatus.AUDIO_STATE.IDLE.ordinal(), 0);
    audioStatusHashMap.put(homeFeedList.get(i).getPost().getId(), status);
   }
  }
  audioStatus.setValue(audioStatusHashMap);
 }

 /**
  * Merges into the stored map. A post id already present is reset to IDLE with 0 rather than kept.
  */
 public void addAudioStatus(List<HomeFeed> homeFeedList) {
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
  * Each entry replaces the whole per-post map for its key, so reactions of other types already
  * held for that post are dropped rather than merged.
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
  // Must be read before the put below, because the put makes the type present. A second reaction
  // of the same type replaces the first without another count change. Example: post "p1" holds
  // "like"; adding "like" again leaves counts alone, while adding "love" calls updateCount("love",
  // true) on every feed item whose post id is "p1".
  boolean alreadyRecorded = _userReactions.get(postId).containsKey(type);
  _userReactions.get(postId).put(type, postReaction);

  // homefeedlist
  List<HomeFeed> _homeFeedList = homeFeedList.getValue();
  if(_homeFeedList != null && !alreadyRecorded){
   for(HomeFeed homeFeed : _homeFeedList){
    if(homeFeed.getPost() != null && homeFeed.getPost().getId().equals(postId)){
     homeFeed.getPost().updateCount(type, true);
    }
   }
  }
  // The map is published before the feed list, so observers of the map see the new reaction first.
  // Both values are set even when no count changed.
  userReactions.setValue(_userReactions);
  homeFeedList.setValue(_homeFeedList);
 }

 public void deleteUserReaction(String postId, String type){
  HashMap<String, HashMap<String, PostReaction>> _userReactions = userReactions.getValue();
  if(_userReactions == null || !_userReactions.containsKey(postId)){
   return;
  }
  HashMap<String, PostReaction> reactions = _userReactions.get(postId);
  if(reactions == null || !reactions.containsKey(type)){
   return;
  }
  // Counts change only after a stored reaction is actually removed. This pairs with the
  // alreadyRecorded guard in addUserReaction, which passes true where this passes false.
  reactions.remove(type);

  // homefeedlist
  List<HomeFeed> _homeFeedList = homeFeedList.getValue();
  if(_homeFeedList != null){
   for(HomeFeed homeFeed : _homeFeedList){
    if(homeFeed.getPost() != null && homeFeed.getPost().getId().equals(postId)){
     homeFeed.getPost().updateCount(type, false);
    }
   }
  }
  userReactions.setValue(_userReactions);
  homeFeedList.setValue(_homeFeedList);
 }

 /**
  * The feed list is republished before the reaction map is checked, so the item leaves the feed
  * even when no map exists. After that, the post's whole reaction entry is dropped.
  */
 public void deletePost(HomeFeed homeFeed){
  List<HomeFeed> _homeFeedList = homeFeedList.getValue();
  _homeFeedList.remove(homeFeed);
  homeFeedList.setValue(_homeFeedList);

  HashMap<String, HashMap<String, PostReaction>> _userReactions = userReactions.getValue();
  if(_userReactions == null){
   return;
  }
  String postId = homeFeed.getPost().getId();
  if(_userReactions != null){
   _userReactions.remove(postId);
  }
  userReactions.setValue(_userReactions);
 }
}
