/*
 * Holds the state of a community posts screen as LiveData: the selected community and the user's
 * membership in it, page list, post list, two loading flags, a per-post audio status map and the
 * current user's reactions. The reaction, post and member-count methods change the stored lists,
 * maps and Post objects in place, then call setValue again so that observers are notified.
 * Reaction changes also adjust the matching Post's reaction counts, keeping the two LiveData
 * values in step. Every update uses setValue, so callers must be on the main thread, as LiveData
 * requires.
 */
package org.calladex.messenger2.ui.explore.community.posts;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.calladex.messenger2.models.Community;
import org.calladex.messenger2.models.Post;
import org.calladex.messenger2.models.PostReaction;
import org.calladex.messenger2.models.SelectableCommunityPage;
import org.calladex.messenger2.models.UserCommunity;
import org.calladex.messenger2.utils.AudioStatus;

public class PostsViewModel extends ViewModel {

    private MutableLiveData<Boolean> loading;
    private MutableLiveData<Boolean> dialogLoading;
    private MutableLiveData<List<SelectableCommunityPage>> communityPages;
    private MutableLiveData<UserCommunity> userCommunity;
    private MutableLiveData<Community> community;
    private MutableLiveData<List<Post>> posts;
    private MutableLiveData<HashMap<String, AudioStatus>> audioStatus;

    /**
     * Outer key is a post id and inner key is a reaction type, so at most one PostReaction is held
     * per type per post.
     */
    private MutableLiveData<HashMap<String,HashMap<String, PostReaction>>> userReactions;

    /**
     * Lists and maps start empty and flags start false, so the merge methods below find non-null
     * values unless a setter later stores null.
     */
    public PostsViewModel() {
        community = new MutableLiveData<>();
        community.setValue(null);
        posts = new MutableLiveData<>();
        posts.setValue(new Vector<>());
        communityPages = new MutableLiveData<>();
        communityPages.setValue(new Vector<>());
        userReactions = new MutableLiveData<>();
        userReactions.setValue(new HashMap<>());
        userCommunity = new MutableLiveData<>();
        userCommunity.setValue(null);
        loading = new MutableLiveData<>();
        loading.setValue(false);
        dialogLoading = new MutableLiveData<>();
        dialogLoading.setValue(false);
        audioStatus = new MutableLiveData<>();
        audioStatus.setValue(new HashMap<>());
    }

    public LiveData<HashMap<String, AudioStatus>> getAudioStatus() {
        return audioStatus;
    }

    /**
     * Replaces the whole map, so posts missing from postList lose their entry; each listed post
     * starts in the IDLE state, stored as the enum ordinal.
     */
    public void setAudioStatus(List<Post> postList) {
        HashMap<String, AudioStatus> audioStatusHashMap = new HashMap<>();
        for (int i=0; i < postList.size(); i++){
            audioStatusHashMap.put(postList.get(i).getId(), new AudioStatus(AudioStatus.AUDIO_STATE.IDLE.ordinal(), 0));
        }
        audioStatus.setValue(audioStatusHashMap);
    }

    /**
     * Merges into the existing map: a post already present is reset to IDLE, and other entries are
     * kept.
     */
    public void addAudioStatus(List<Post> postList){
        HashMap<String, AudioStatus>  currentAudioStatus = audioStatus.getValue();
        if (currentAudioStatus == null){
            currentAudioStatus = new HashMap<>();
        }

        for (int i=0; i < postList.size(); i++){
            currentAudioStatus.put(postList.get(i).getId(), new AudioStatus(AudioStatus.AUDIO_STATE.IDLE.ordinal(), 0));
        }

        audioStatus.setValue(currentAudioStatus);
    }

    public LiveData<Boolean> getLoading() {
        return loading;
    }

    public void setLoading(Boolean load) {
        loading.setValue(load);
    }

    public LiveData<Boolean> getDialogLoading() {
        return dialogLoading;
    }

    public void setDialogLoading(Boolean load) {
        dialogLoading.setValue(load);
    }

    public LiveData<List<SelectableCommunityPage>> getCommunityPages() {
        return communityPages;
    }

    public void setCommunityPages(List<SelectableCommunityPage> pages){
        communityPages.setValue(pages);
    }

    public LiveData<Community> getCommunity(){
        return community;
    }

    public void setCommunity(Community c){
        community.setValue(c);
    }

    public LiveData<List<Post>> getPosts(){
        return posts;
    }

    public void setPosts(List<Post> pos){
        posts.setValue(pos);
    }

    public LiveData<HashMap<String,HashMap<String, PostReaction>>> getUserReactions() {
        return userReactions;
    }

    public void setUserReactions(HashMap<String,HashMap<String, PostReaction>> reactions) {
        userReactions.setValue(reactions);
    }

    /**
     * A null reaction is ignored. For example, if post "p1" already holds "like", adding another
     * "like" replaces the stored object but leaves the count alone; adding "love" raises the love
     * count on each Post whose id is "p1".
     */
    public void addUserReaction(String postId, PostReaction reaction){
        if (reaction == null){
            return;
        }
        HashMap<String,HashMap<String, PostReaction>> currentReactions = userReactions.getValue();

        if (currentReactions == null){
            currentReactions = new HashMap<>();
        }

        if (!currentReactions.containsKey(postId)){
            currentReactions.put(postId, new HashMap<>());
        }

        String reactionType = reaction.getReactionType();
        boolean alreadyRecorded = currentReactions.get(postId).containsKey(reactionType);
        currentReactions.get(postId).put(reactionType, reaction);

        //increment reaction count
        List<Post> postList = posts.getValue();
        if (postList != null && !alreadyRecorded) {
            for (Post post : postList) {
                if (post.getId().equals(postId)) {
                    // The count is incremented only when that type was not already stored for the
                    // post.
                    post.incrementReactionCount(reactionType);
                }
            }
        }

        // Re-setting the same map and list objects still fires observers, which is how the changed
        // counts reach the UI.
        userReactions.setValue(currentReactions);
        posts.setValue(postList);
    }

    /**
     * Returns without touching counts if there is no entry for the post or that type was not
     * stored. Otherwise the count is decremented.
     */
    public void deleteUserReaction(String postId, String reactionType){
        HashMap<String,HashMap<String, PostReaction>> currentReactions = userReactions.getValue();

        if (currentReactions == null){
            return;
        }

        if (!currentReactions.containsKey(postId)){
            return;
        }

        HashMap<String, PostReaction> postReactions = currentReactions.get(postId);
        if (postReactions == null || !postReactions.containsKey(reactionType))
            return;
        // The type is removed from the map before counts are touched, so a second delete for the
        // same type returns early and cannot decrement twice.
        postReactions.remove(reactionType);

        //decrement reaction count
        List<Post> postList = posts.getValue();
        if (postList != null) {
            for (Post post : postList) {
                if (post.getId().equals(postId)) {
                    post.decrementReactionCount(reactionType);
                }
            }
        }

        userReactions.setValue(currentReactions);
        posts.setValue(postList);
    }

    public LiveData<UserCommunity> getUserCommunity(){
        return userCommunity;
    }

    public void setUserCommunity(UserCommunity uc){
        userCommunity.setValue(uc);
    }

    /**
     * Raises the count on the held Community object in place; nothing happens when no community is
     * set.
     */
    public void incrementCommunityMembers(){
        Community cm = community.getValue();
        if (cm != null){
            cm.setMembersCount(cm.getMembersCount() + 1);
            community.setValue(cm);
        }
    }

    /**
     * Removes the post from the list by equals, then drops every stored reaction for its id; the
     * post list must be non-null here.
     */
    public void deletePost(Post p){
        List<Post> postsList = posts.getValue();
        postsList.remove(p);
        posts.setValue(postsList);

        HashMap<String, HashMap<String, PostReaction>> postReactions = userReactions.getValue();
        if (postReactions == null) return;

        String postId = p.getId();
        if (postReactions != null)
            postReactions.remove(postId);
        userReactions.setValue(postReactions);
    }

    /**
     * Appends to the list already held rather than replacing it; the post list must be non-null.
     */
    public void addPosts(List<Post> newPosts){
        List<Post> postList = posts.getValue();
        postList.addAll(newPosts);
        posts.setValue(postList);
    }

    /**
     * Replaces the inner map for each post id rather than merging it: existing p1 {like} plus new
     * p1 {love} leaves p1 with only {love}.
     */
    public void addUserReactions( HashMap<String, HashMap<String, PostReaction>> newReactions){
        HashMap<String, HashMap<String, PostReaction>> reactions = userReactions.getValue();
        if (reactions == null){
            reactions = new HashMap<>();
        }
        for (Map.Entry<String, HashMap<String, PostReaction>> pr:
        newReactions.entrySet()){
            reactions.put(pr.getKey(), pr.getValue());
        }

        userReactions.setValue(reactions);
    }

    /**
     * Copies each field into the Post already in the list, so the list keeps the same instance;
     * the list is re-set even when no id matches.
     */
    public void updatePost(Post newPost){
        List<Post> postList = posts.getValue();
        if (postList != null){ //update current post in the list
            for (Post p: postList){
                if (p.getId().equals(newPost.getId())){
                    p.setCommunityPages(newPost.getCommunityPages());
                    p.setCommunityPageIds(newPost.getCommunityPageIds());
                    p.setCommunity(newPost.getCommunity());
                    p.setCommunityId(newPost.getCommunityId());
                    p.setMediaObject(newPost.getMediaObject());
                    p.setMediaObjectId(newPost.getMediaObjectId());
                    p.setPostText(newPost.getPostText());
                    p.setPostType(newPost.getPostType());
                    p.setReactionCounts(newPost.getReactionCounts());
                    p.setScore(newPost.getScore());
                    p.setUrlSlug(newPost.getUrlSlug());
                    p.setUser(newPost.getUser());
                    p.setUserId(newPost.getUserId());
                    p.setId(newPost.getId());
                }
            }
        }
        posts.setValue(postList);
    }
}
