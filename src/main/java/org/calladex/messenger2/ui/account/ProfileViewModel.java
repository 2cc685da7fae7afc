/*
 * Holds the profile screen's state as LiveData. The state is the user, a feed list, a loading
 * flag, the user's reactions keyed by post id and then reaction type, an audio status map keyed by
 * post id, and the user's communities keyed by community id. The constructor seeds each collection
 * with an empty container, so the add methods can extend the current value in place and then call
 * setValue to notify observers. Adding or deleting a reaction also changes the count on matching
 * feed posts, and both the reaction map and the feed list are then re-published. LiveData.setValue
 * must run on the main thread, so each mutator here must too.
 */
package org.calladex.messenger2.ui.account;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.calladex.messenger2.models.HomeFeed;
import org.calladex.messenger2.models.PostReaction;
import org.calladex.messenger2.models.User;
import org.calladex.messenger2.models.UserCommunity;
import org.calladex.messenger2.utils.AudioStatus;

public class ProfileViewModel extends ViewModel {

    private MutableLiveData<User> user;
    private MutableLiveData<List<HomeFeed>> homeFeedList;
    private MutableLiveData<Boolean> loading;
    /**
     * The outer key is a post id and the inner key is a reaction type, so each inner map holds at
     * most one reaction per type for that post.
     */
    private MutableLiveData<HashMap<String, HashMap<String, PostReaction>>> userReactions;
    /**
     * Entries are created with the IDLE state's ordinal and a second value of 0 whenever posts are
     * set or added.
     */
    private MutableLiveData<HashMap<String, AudioStatus>> audioStatus;
    private MutableLiveData<HashMap<String, UserCommunity>> userCommunities;

    public ProfileViewModel() {
        user = new MutableLiveData<>();
        homeFeedList = new MutableLiveData<>();
        // Starts as an empty Vector, so addHomeFeedList normally finds a list to append to.
        homeFeedList.setValue(new Vector<>());
        loading = new MutableLiveData<>();
        loading.setValue(false);
        userReactions = new MutableLiveData<>();
        userReactions.setValue(new HashMap<>());
        audioStatus = new MutableLiveData<>();
        audioStatus.setValue(new HashMap<>());
        userCommunities = new MutableLiveData<>();
        userCommunities.setValue(new HashMap<>());
    }

    public LiveData<Boolean> getLoading() {
        return loading;
    }

    public void setLoading(Boolean loading_bool) {
        this.loading.setValue(loading_bool);
    }

    public LiveData<User> getUser() {
        return user;
    }

    public void setUser(User userObj) {
        this.user.setValue(userObj);
    }

    public LiveData<List<HomeFeed>> getHomeFeedList() {
        return homeFeedList;
    }

    public void setHomeFeedList(List<HomeFeed> homeFeed) {
        this.homeFeedList.setValue(homeFeed);
    }

    /**
     * Appends to the list object already held and re-publishes that same reference, so observers
     * are handed the same list instance with more items in it.
     */
    public void addHomeFeedList(List<HomeFeed> homeFeed) {
        List<HomeFeed> feedList = homeFeedList.getValue();
        if (feedList != null) {
            feedList.addAll(homeFeed);
        }
        this.homeFeedList.setValue(feedList);
    }

    public LiveData<HashMap<String, AudioStatus>> getAudioStatus() {
        return audioStatus;
    }

    /**
     * Replaces the whole map, so statuses for posts not in the given list are dropped. Items
     * without a post are skipped. For example, three feed items where one has a null post give a
     * map with two IDLE entries.
     */
    public void setAudioStatus(List<HomeFeed> homeFeedList) {
        HashMap<String, AudioStatus> auStatusMap = new HashMap<>();
        for (int i = 0; i < homeFeedList.size(); i++) {
            if (homeFeedList.get(i).getPost() != null) {
                auStatusMap.put(homeFeedList.get(i).getPost().getId(), new AudioStatus(AudioStatus.AUDIO_STATE.IDLE.ordinal(), 0));
            }
        }
        audioStatus.setValue(auStatusMap);
    }

    /**
     * Merges into the existing map instead of replacing it, unlike setAudioStatus. A post id that
     * is already present is reset to IDLE with 0.
     */
    public void addAudioStatus(List<HomeFeed> homeFeedList1) {
        HashMap<String, AudioStatus> auStatusMap = audioStatus.getValue();
        if (auStatusMap == null) {
            auStatusMap = new HashMap<>();
        }
        for (int i = 0; i < homeFeedList1.size(); i++) {
            if (homeFeedList1.get(i).getPost() != null) {
                auStatusMap.put(homeFeedList1.get(i).getPost().getId(), new AudioStatus(AudioStatus.AUDIO_STATE.IDLE.ordinal(), 0));
            }
        }
        audioStatus.setValue(auStatusMap);
    }

    public LiveData<HashMap<String, HashMap<String, PostReaction>>> getUserReactions() {
        return userReactions;
    }

    public void setUserReactions(HashMap<String, HashMap<String, PostReaction>> userReactionsMap) {
        this.userReactions.setValue(userReactionsMap);
    }

    /**
     * Merges at the post-id level. Each incoming post's whole inner map replaces the stored one,
     * so reaction types held only in the old inner map for that post are lost. Posts absent from
     * the argument keep their reactions, and feed counts are not touched here.
     */
    public void addUserReactions(HashMap<String, HashMap<String, PostReaction>> userReactionsMap) {
        HashMap<String, HashMap<String, PostReaction>> userReactions = this.userReactions.getValue();
        if (userReactions == null) {
            userReactions = new HashMap<>();
        }
        for(Map.Entry<String, HashMap<String, PostReaction>> entry : userReactionsMap.entrySet()){
            userReactions.put(entry.getKey(), entry.getValue());
        }
        this.userReactions.setValue(userReactions);
    }

    /**
     * Reactions are keyed by post id, then by reaction type, so a post holds at most one reaction
     * of each type. A null reaction is ignored. Unless that type was already stored, matching feed
     * posts get their count for that type raised.
     */
    public void addUserReaction(String postId, PostReaction userReaction) {
        if (userReaction == null) {
            return;
        }
        HashMap<String, HashMap<String, PostReaction>> userReactions = this.userReactions.getValue();
        if (userReactions == null) {
            userReactions = new HashMap<>();
        }
        if (!userReactions.containsKey(postId)) {
            userReactions.put(postId, new HashMap<String, PostReaction>());
        }
        String reactionType = userReaction.getReactionType();
        // Checked before the put, so a repeat of the same type replaces the stored reaction
        // without counting it twice. For example, adding "like" to post p1 twice raises p1's like
        // count only once.
        boolean alreadyRecorded = userReactions.get(postId).containsKey(reactionType);
        userReactions.get(postId).put(reactionType, userReaction);
        List<HomeFeed> homeFeedList = this.homeFeedList.getValue();
        if (homeFeedList != null && !alreadyRecorded) {
            for (HomeFeed homeFeed : homeFeedList) {
                if (homeFeed.getPost() != null) {
                    // Every feed item whose post has this id is updated, so duplicates of a post
                    // in the feed each get the increment.
                    if (homeFeed.getPost().getId().equals(postId)) {
                        homeFeed.getPost().updateCount(reactionType, true);
                    }
                }
            }
        }
        // Both values are re-published so observers of either one see the change. The feed is
        // re-published even when no count changed.
        this.userReactions.setValue(userReactions);
        this.homeFeedList.setValue(homeFeedList);
    }

    /**
     * Only acts when the post already has a reaction of that type. Matching feed posts then get
     * their count for that type lowered.
     */
    public void deleteUserReaction(String postId, String reactionType) {
        HashMap<String, HashMap<String, PostReaction>> userReactions = this.userReactions.getValue();
        if (userReactions != null) {
            if (userReactions.containsKey(postId)) {
                HashMap<String, PostReaction> postReactionMap = userReactions.get(postId);
                // A missing reaction makes the call a no-op, so a count is never lowered for a
                // reaction that was not recorded.
                if (postReactionMap == null || !postReactionMap.containsKey(reactionType)) {
                    return;
                }
                postReactionMap.remove(reactionType);
                List<HomeFeed> homeFeedList = this.homeFeedList.getValue();
                if (homeFeedList != null) {
                    for (HomeFeed homeFeed : homeFeedList) {
                        if (homeFeed.getPost() != null) {
                            if (homeFeed.getPost().getId().equals(postId)) {
                                homeFeed.getPost().updateCount(reactionType, false);
                            }
                        }
                    }
                }
                // Publishing happens only when a reaction was actually removed; all other paths
                // return without notifying observers.
                this.userReactions.setValue(userReactions);
                this.homeFeedList.setValue(homeFeedList);
            }
        }
    }

    /**
     * Removes the item from the feed by equals and publishes the feed, then drops every reaction
     * recorded for the item's post id.
     */
    public void deletePost(HomeFeed hf) {
        List<HomeFeed> homeFeeds = this.homeFeedList.getValue();
        homeFeeds.remove(hf);
        this.homeFeedList.setValue(homeFeeds);

        HashMap<String, HashMap<String, PostReaction>> userReactions = this.userReactions.getValue();
        // With no reaction map, the feed change above has already been published and only the
        // reaction cleanup is skipped.
        if (userReactions == null) {
            return;
        }
        // The reaction entry is looked up by the post's id, so hf must carry a post at this point.
        String postId = hf.getPost().getId();
        if (userReactions != null) {
            userReactions.remove(postId);
        }
        this.userReactions.setValue(userReactions);
    }

    public LiveData<HashMap<String, UserCommunity>> getUserCommunities() {
        return userCommunities;
    }

    /**
     * Merges into the current map rather than starting afresh. Each community is stored under its
     * community id, and a later entry with the same id overwrites an earlier one. It relies on the
     * map seeded in the constructor being present.
     */
    public void setUserCommunities(List<UserCommunity> userCommunityMap) {
        HashMap<String, UserCommunity> ucMap = this.userCommunities.getValue();
        for (int i = 0; i < userCommunityMap.size(); i++) {
            UserCommunity uc = userCommunityMap.get(i);
            ucMap.put(uc.getCommunityId(), uc);
        }
        this.userCommunities.setValue(ucMap);
    }

    /**
     * Builds a new map from the incoming list, then lays the stored map over it, so the stored
     * entry wins for an id present in both. For example, stored {c1:A} and incoming [c1:B, c2:C]
     * give {c1:A, c2:C}. A new map object is then published.
     */
    public void addUserCommunities(List<UserCommunity> userCommunities) {
        HashMap<String, UserCommunity> tempUC = new HashMap<>();
        HashMap<String, UserCommunity> mapUC = this.userCommunities.getValue();
        for (UserCommunity userCommunity : userCommunities) {
            tempUC.put(userCommunity.getCommunityId(), userCommunity);
        }
        tempUC.putAll(mapUC);
        this.userCommunities.setValue(tempUC);
    }
}
