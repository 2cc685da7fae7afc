/*
 * Holds the observable state of a community feed: the posts, the selectable pages, the current
 * user's reactions keyed by post id and then by reaction type, two loading flags and an audio
 * status for each post. The constructor seeds every value with an empty collection or false, so
 * readers never start from null. addUserReaction and deleteUserReaction first change the reaction
 * map, then adjust the matching post's count, then republish both values so observers redraw.
 * Lists and maps are mutated in place and then set again, and setValue requires the main thread.
 */
package org.calladex.messenger2.ui.explore.community;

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

public class DynamicViewModel extends ViewModel {
    private MutableLiveData<List<SelectableCommunityPage>> communityPages;
    private MutableLiveData<List<Post>> posts = new MutableLiveData<>();
    private MutableLiveData<HashMap<String, HashMap<String, PostReaction>>> userReactions;
    private MutableLiveData<Boolean> loading;
    private MutableLiveData<Boolean> dialogLoading;
    private MutableLiveData<HashMap<String, AudioStatus>> audioStatus;

    /**
     * Mutable Vectors and HashMaps are stored here, and later methods add to and remove from these
     * same instances.
     */
    public DynamicViewModel(){
        posts.setValue(new Vector<>());
        communityPages = new MutableLiveData<>();
        communityPages.setValue(new Vector<>());
        userReactions = new MutableLiveData<>();
        userReactions.setValue(new HashMap<>());
        loading = new MutableLiveData<>();
        loading.setValue(false);
        dialogLoading = new MutableLiveData<>();
        dialogLoading.setValue(false);
        audioStatus = new MutableLiveData<>();
        audioStatus.setValue(new HashMap<>());
    }

    public LiveData<Boolean> getLoading() {return loading;}
    public void setLoading(Boolean l){ loading.setValue(l);}
    public LiveData<Boolean> getDialogLoading() {return dialogLoading;}
    public void setDialogLoading(Boolean l){ dialogLoading.setValue(l);}
    public LiveData<HashMap<String, AudioStatus>> getAudioStatus(){ return audioStatus; }
    /**
     * Replaces the whole status map, so earlier entries are dropped. Each given post starts with
     * the IDLE ordinal and 0 as its second value, and posts that share an id end up as one entry.
     */
    public void setAudioStatus(List<Post> posts) {
        HashMap<String, AudioStatus> statusHashMap = new HashMap<>();

        for (int i = 0; i < posts.size(); i++) {
            statusHashMap.put(posts.get(i).getId(),
                    new AudioStatus(AudioStatus.AUDIO_STATE.IDLE.ordinal(), 0));
        }

        this.audioStatus.setValue(statusHashMap);
    }
    /**
     * Merges into the existing map instead, so statuses of posts already held are kept unless an
     * incoming post has the same id, which resets that post to IDLE.
     */
    public void addAudioStatus(List<Post> posts) {
        HashMap<String, AudioStatus> statusHashMap = audioStatus.getValue();

        if (statusHashMap == null) {
            statusHashMap = new HashMap<>();
        }
        for (int i = 0; i < posts.size(); i++) {
            statusHashMap.put(posts.get(i).getId(),
                    new AudioStatus(AudioStatus.AUDIO_STATE.IDLE.ordinal(), 0));
        }

        audioStatus.setValue(statusHashMap);
    }



    public LiveData<List<SelectableCommunityPage>> getCommunityPages() {
        return communityPages;
    }
    public void setCommunityPages(List<SelectableCommunityPage> list){
        communityPages.setValue(list);
    }
    public LiveData<List<Post>> getPosts(){
        return posts;
    }
    public void setPosts(List<Post> posts){
        this.posts.setValue(posts);
    }
    public LiveData<HashMap<String, HashMap<String, PostReaction>>> getUserReactions(){
        return userReactions;
    }
    public void setUserReactions(HashMap<String, HashMap<String, PostReaction>> reactions){
        userReactions.setValue(reactions);
    }
    /**
     * Reactions are stored by postId, then reactionType, so a post holds one reaction per type and
     * a new one replaces the old. The count for that type is incremented only when no reaction of
     * that type was stored. A null reaction changes nothing.
     */
    public void addUserReaction(String postId, PostReaction reaction){
        if (reaction == null) {
            return;
        }
        HashMap<String, HashMap<String, PostReaction>> postReactions = userReactions.getValue();
        if (postReactions == null){
            postReactions = new HashMap<>();
        }
        if (!postReactions.containsKey(postId)){ postReactions.put(postId, new HashMap<>()); }
        String reactionType = reaction.getReactionType();
        // Checked before the put, because afterwards the key always exists; this is what stops a
        // repeated reaction of one type from being counted twice.
        boolean alreadyRecorded = postReactions.get(postId).containsKey(reactionType);
        postReactions.get(postId).put(reactionType, reaction);

        // update the reactionCount for the post
        List<Post> posts = this.posts.getValue();
        if (posts != null && !alreadyRecorded) {
            // Every post with a matching id is incremented, not only the first.
            for (Post post : posts) {
                if (post.getId().equals(postId)) {
                    post.incrementReactionCount(reactionType);
                }
            }
        }
        // Both values are set again after the in-place changes, since observers are notified only
        // through setValue.
        userReactions.setValue(postReactions);
        this.posts.setValue(posts);

    }
    /**
     * Returns without touching counts when no reactions are recorded for postId or none of type
     * was stored. Otherwise the count for type is decremented.
     */
    public void deleteUserReaction(String postId, String type){
        HashMap<String, HashMap<String, PostReaction>> postReactions = userReactions.getValue();
        if (postReactions == null || !postReactions.containsKey(postId)) { return; }
        HashMap<String, PostReaction> reactionHashMap = postReactions.get(postId);
        if (reactionHashMap == null || !reactionHashMap.containsKey(type)) { return; }
        // Removing before the counts change means a second delete of the same type returns at the
        // check above and never decrements twice.
        reactionHashMap.remove(type);
        // update the reactionCount for the post
        List<Post> posts = this.posts.getValue();
        if (posts != null) {
            for (Post post : posts) {
                if (post.getId().equals(postId)) {
                    post.decrementReactionCount(type);
                }
            }
        }
        userReactions.setValue(postReactions);
        this.posts.setValue(posts);
    }

    public void deletePost(Post p) {
        List<Post> posts = this.posts.getValue();
        int index = -1;
        int i = -1;
        // Finds the first post with the same id and removes it by index. A post not in the list
        // leaves it unchanged, but the list is still republished.
        for (Post post: posts) {
            i++;
            if (post.getId().equals(p.getId())) {
                index = i;
                break;
            }
        }
        if (index != -1) {
            posts.remove(index);
        }
        this.posts.setValue(posts);

        // also remove reactions
        HashMap<String, HashMap<String, PostReaction>> postReactions = userReactions.getValue();
        if (postReactions == null) {
            return;
        }
        String id = p.getId();
        if (postReactions != null) {
            postReactions.remove(id);
        }
        userReactions.setValue(postReactions);
    }

    /**
     * Appends the new posts after the current ones, in order, with no check for ids already
     * present.
     */
    public void addPosts(List<Post> posts) {
        List<Post> currentPosts = this.posts.getValue();
        currentPosts.addAll(posts);
        this.posts.setValue(currentPosts);
    }
    /**
     * Each incoming post's type map replaces the stored one for that id as a whole, without
     * merging reaction types. Ids absent from reactions keep their stored maps, and post counts
     * are not touched.
     */
    public void addUserReactions(HashMap<String, HashMap<String, PostReaction>> reactions) {
        HashMap<String, HashMap<String, PostReaction>> currentReactions = userReactions.getValue();
        if (currentReactions == null) {currentReactions = new HashMap<>();}
        for (Map.Entry<String, HashMap<String, PostReaction>> entry : reactions.entrySet()) {
            currentReactions.put(entry.getKey(), entry.getValue());
        }
        userReactions.setValue(currentReactions);
    }
    /**
     * Copies fields from p onto each stored post with the same id, keeping the stored object
     * itself, so anything already holding it sees the new values. A post not in the list is not
     * added.
     */
    public void updatePost(Post p) {
        List<Post> posts = this.posts.getValue();
        if (posts != null) {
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
                    post.setId(p.getId());
                }
            }
        }
        this.posts.setValue(posts);
    }
}
