/*
 * Keeps the home feed's state in LiveData: the post list, community pages, per-post audio status,
 * the user's reactions per post and type, and two loading flags. The constructor seeds each holder
 * with an empty container or false, so getValue starts out non-null. Mutators read the current
 * value, change it in place and pass that same object back to setValue, which notifies observers
 * and must run on the main thread. addUserReaction and deleteUserReaction change both the reaction
 * map and the matching post's reaction counts to keep them in step, while the bulk reaction
 * setters change only the map.
 */
package org.calladex.messenger2.ui.home.feed;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.calladex.messenger2.models.Post;
import org.calladex.messenger2.models.PostReaction;
import org.calladex.messenger2.models.SelectableCommunityPage;
import org.calladex.messenger2.utils.AudioStatus;

public class HomeFeedViewModel extends ViewModel {
    private MutableLiveData<List<Post>> posts;
    private MutableLiveData<List<SelectableCommunityPage>> communityPages;
    /**
     * Keyed by post id.
     */
    private MutableLiveData<HashMap<String, AudioStatus>> audioStatus;
    /**
     * Outer key is the post id, inner key is the reaction type, so each post holds at most one
     * reaction per type.
     */
    private MutableLiveData<HashMap<String, HashMap<String, PostReaction>>> userReactions;
    private MutableLiveData<Boolean> loading;

    private MutableLiveData<Boolean> dialogLoading;

    public HomeFeedViewModel() {
        posts = new MutableLiveData<>();
        // Seeded with a mutable list so that addPosts can append to it before any list has been
        // set.
        posts.setValue(new Vector<>());
        communityPages = new MutableLiveData<>();
        communityPages.setValue(new Vector<>());
        loading = new MutableLiveData<>();
        loading.setValue(false);
        dialogLoading = new MutableLiveData<>();
        dialogLoading.setValue(false);
        userReactions = new MutableLiveData<>();
        userReactions.setValue(new HashMap<String, HashMap<String, PostReaction> >());
        audioStatus = new MutableLiveData<>();
        audioStatus.setValue(new HashMap<String, AudioStatus>());
    }

    public LiveData<Boolean> getLoading() {
        return loading;
    }

    public void setLoading(Boolean loading) {
        this.loading.setValue(loading);
    }

    public LiveData<Boolean> getDialogLoading() {
        return dialogLoading;
    }

    public void setDialogLoading(Boolean dialogLoading) {
        this.dialogLoading.setValue(dialogLoading);
    }

    public LiveData<List<Post>> getPosts() {
        return posts;
    }

    public void setPosts(List<Post> postsList) {
        this.posts.setValue(postsList);
    }

    public LiveData<List<SelectableCommunityPage>> getCommunityPages() {
        return communityPages;
    }

    public void setCommunityPages(List<SelectableCommunityPage> selectableCommunityPages) {
        this.communityPages.setValue(selectableCommunityPages);
    }

    public LiveData<HashMap<String, AudioStatus>> getAudioStatus() {
        return audioStatus;
    }
    /**
     * Replaces the whole map with one IDLE entry at position 0 per given post, dropping entries
     * for any other post; for posts a and b the map becomes {a: IDLE 0, b: IDLE 0}, and duplicate
     * ids collapse into one entry.
     */
    public void setAudioStatus(List<Post> postsList) {
        HashMap<String, AudioStatus> audioStatusHashMap = new HashMap<>();
        for(int i = 0; i < postsList.size(); i++) {
            audioStatusHashMap.put(postsList.get(i).getId(), new AudioStatus(AudioStatus.AUDIO_STATE.IDLE.ordinal(), 0));
        }
        this.audioStatus.setValue(audioStatusHashMap);
    }
    /**
     * Merges into the existing map instead: other posts keep their status, and a post that is
     * passed again is reset to IDLE at 0.
     */
    public void addAudioStatus(List<Post> postsList) {
        HashMap<String, AudioStatus> audioStatusHashMap = this.audioStatus.getValue();
        if(audioStatusHashMap == null) {
            audioStatusHashMap = new HashMap<>();
        }
        for(int i = 0; i < postsList.size(); i++) {
            audioStatusHashMap.put(postsList.get(i).getId(), new AudioStatus(AudioStatus.AUDIO_STATE.IDLE.ordinal(), 0));
        }
        this.audioStatus.setValue(audioStatusHashMap);
    }
    public LiveData<HashMap<String, HashMap<String, PostReaction>>> getUserReactions() {
        return userReactions;
    }
    public void setUserReactions(HashMap<String, HashMap<String, PostReaction>> userReactions) {
        this.userReactions.setValue(userReactions);
    }
    /**
     * Appends to the current list in place, and setValue with the same reference still notifies
     * observers.
     */
    public void addPosts(List<Post> posts) {
        List<Post> currentPosts = this.posts.getValue();
        currentPosts.addAll(posts);
        this.posts.setValue(currentPosts);
    }
    /**
     * A null reaction is ignored. A post holds one reaction per type, so a second reaction of the
     * same type replaces the first. The post's count only goes up when that type was not stored.
     */
    public void addUserReaction(String postId, PostReaction reaction) {
        if(reaction == null) return;
        HashMap<String, HashMap<String, PostReaction>> currentUserReactions = this.userReactions.getValue();
        if (currentUserReactions == null) {
            currentUserReactions = new HashMap<>();
        }
        //adds new reaction
        if(!currentUserReactions.containsKey(postId)) {
            currentUserReactions.put(postId, new HashMap<>());
        }
        String type = reaction.getReactionType();
        // Checked before the put, because after the put the type is always present.
        boolean alreadyRecorded = currentUserReactions.get(postId).containsKey(type);
        currentUserReactions.get(postId).put(type, reaction);

        //adds to post
        List<Post> posts = this.posts.getValue();
        // Example: reacting "like" to post p increments p's like count once; a second "like" only
        // replaces the stored reaction and leaves the count unchanged.
        if(posts != null && !alreadyRecorded) {
            // Every post in the list whose id matches is incremented, not only the first.
            for(Post p : posts) {
                if(p.getId().equals(postId)) {
                    p.incrementReactionCount(type);
                }
            }
        }
        // Both holders are re-emitted even when the post counts did not change.
        this.userReactions.setValue(currentUserReactions);
        this.posts.setValue(posts);
    }
    /**
     * Each incoming post id replaces that post's whole inner map instead of merging types: {p:
     * {like}} plus incoming {p: {love}} gives {p: {love}}. Post counts are not touched.
     */
    public void addUserReactions(HashMap<String, HashMap<String, PostReaction>> userReactions) {
        HashMap<String, HashMap<String, PostReaction>> currentUserReactions = this.userReactions.getValue();
        if (currentUserReactions == null) {
            currentUserReactions = new HashMap<>();
        }
        for(Map.Entry<String, HashMap<String, PostReaction>> entry : userReactions.entrySet()) {
            currentUserReactions.put(entry.getKey(), entry.getValue());
        }
        this.userReactions.setValue(currentUserReactions);
    }
    public void deleteUserReaction(String postId, String reactionType) {
        HashMap<String, HashMap<String, PostReaction>> currentUserReactions = this.userReactions.getValue();
        // Returns without emitting anything when the reaction was never stored, so post counts
        // also stay unchanged.
        if (currentUserReactions == null || !currentUserReactions.containsKey(postId)) return;
        HashMap<String, PostReaction> postReactions = currentUserReactions.get(postId);
        if(postReactions == null || !postReactions.containsKey(reactionType)) return;
        postReactions.remove(reactionType);
        //remove reaction from post
        List<Post> posts = this.posts.getValue();
        if(posts != null) {
            for (Post p : posts) {
                if (p.getId().equals(postId)) {
                    // The count is lowered only when the type was in the post's reaction map.
                    p.decrementReactionCount(reactionType);
                }
            }
        }
        this.userReactions.setValue(currentUserReactions);
        this.posts.setValue(posts);
    }

    /**
     * Removes the post from the list by equality and then drops that post's reaction entry.
     */
    public void deletePost(Post p) {
        List<Post> posts = this.posts.getValue();
        posts.remove(p);
        this.posts.setValue(posts);
        HashMap<String, HashMap<String, PostReaction>> currentUserReactions = this.userReactions.getValue();
        // The list has already been updated and emitted at this point, so returning here skips
        // only the reaction map.
        if(currentUserReactions == null) return;
        String key = p.getId();
        if(currentUserReactions != null) {
            currentUserReactions.remove(key);
        }
        this.userReactions.setValue(currentUserReactions);
    }
    /**
     * Copies the given post's fields onto each matching instance in place, so the list keeps the
     * same objects and anyone holding them sees the new data. When no post matches, the list is
     * still re-emitted unchanged.
     */
    public void updatePost(Post p) {
        List<Post> posts = this.posts.getValue();
        if(posts != null) {
            for (Post post : posts) {
                if (post.getId().equals(p.getId())) {
                    post.setCommunityPages(p.getCommunityPages());
                    post.setCommunityPageIds(p.getCommunityPageIds());
                    post.setCommunity(p.getCommunity());
                    post.setCommunityId(p.getCommunityId());
                    post.setMediaObject(p.getMediaObject());
                    post.setMediaObjectId(p.getMediaObjectId());
                    post.setPostText(p.getPostText());
                    post.setPostType(p.getPostType());
                    post.setReactionCounts(p.getReactionCounts());
                    post.setScore(p.getScore());
                    post.setUrlSlug(p.getUrlSlug());
                    post.setUser(p.getUser());
                    post.setUserId(p.getUserId());
                    // Writes back the id that already matched, so the value stays the same.
                    post.setId(p.getId());
                }
            }
        }
        this.posts.setValue(posts);
    }
}
