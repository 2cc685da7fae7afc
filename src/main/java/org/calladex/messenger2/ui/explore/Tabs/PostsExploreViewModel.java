/*
 * Holds the explore tab's post list and its per-post side data as LiveData: community pages, the
 * current user's reactions keyed by post id then reaction type, two loading flags, and an audio
 * status per post id. The constructor gives every holder a non-null empty value. Most mutators
 * fetch the held collection, change it in place, then set it back so observers are notified even
 * though the object is the same. addUserReaction and deleteUserReaction keep the reaction map and
 * each Post's reaction counts in step, changing a count only when the map actually gains or loses
 * that reaction type.
 */
package org.calladex.messenger2.ui.explore.Tabs;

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

public class PostsExploreViewModel extends ViewModel {
    /**
     * Starts as an empty Vector; addPosts and deletePost change this list in place and need it
     * non-null.
     */
    private MutableLiveData<List<Post>> posts;
    private MutableLiveData<List<SelectableCommunityPage>> communityPages;
    /**
     * Outer key is the post id, inner key the reaction type, so at most one reaction per type per
     * post is recorded.
     */
    private MutableLiveData<HashMap<String, HashMap<String, PostReaction>>> userReactions;
    private MutableLiveData<Boolean> loading;
    private MutableLiveData<Boolean> dialogLoading;
    /**
     * Keyed by post id.
     */
    private MutableLiveData<HashMap<String, AudioStatus>> audioStatus;

    public PostsExploreViewModel() {
        posts = new MutableLiveData<>();
        posts.setValue(new Vector<Post>());

        communityPages = new MutableLiveData<>();
        communityPages.setValue(new Vector<SelectableCommunityPage>());

        userReactions = new MutableLiveData<>();
        userReactions.setValue(new HashMap<String, HashMap<String, PostReaction>>());

        loading = new MutableLiveData<>();
        loading.setValue(false);

        dialogLoading = new MutableLiveData<>();
        dialogLoading.setValue(false);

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

    public void setPosts(List<Post> posts) {
        this.posts.setValue(posts);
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

    public void setAudioStatus(List<Post> posts) {
        HashMap<String, AudioStatus> audioStatusHashMap = new HashMap<>();
        for(int i = 0; i < posts.size(); i++) {
            // Every post starts in the IDLE state with 0; the new map replaces the old one,
            // dropping statuses of posts no longer listed.
            audioStatusHashMap.put(posts.get(i).getId(), new AudioStatus(AudioStatus.AUDIO_STATE.IDLE.ordinal(), 0));
        }
        this.audioStatus.setValue(audioStatusHashMap);
    }

    public void addAudioStatus(List<Post> newPosts) {
        HashMap<String, AudioStatus> audioStatusHashMap = audioStatus.getValue();
        if(audioStatusHashMap == null) audioStatusHashMap = new HashMap<>();

        for(int i = 0; i < newPosts.size(); i++) {
            // Adds to the existing map; an id already present is reset to IDLE and loses whatever
            // status it held.
            audioStatusHashMap.put(newPosts.get(i).getId(), new AudioStatus(AudioStatus.AUDIO_STATE.IDLE.ordinal(), 0));
        }

        this.audioStatus.setValue(audioStatusHashMap);
    }

    public LiveData<HashMap<String, HashMap<String, PostReaction>>> getUserReactions() {
        return userReactions;
    }

    public void setUserReactions(HashMap<String, HashMap<String, PostReaction>> userReactions) {
        this.userReactions.setValue(userReactions);
    }

    public void addPosts(List<Post> newPosts) {
        List<Post> temp = posts.getValue();
        // Appends to the held list without checking for posts already present, so duplicates are
        // kept.
        temp.addAll(newPosts);
        posts.setValue(temp);
    }

    public void addUserReaction(String postId, PostReaction pr) {
        if(pr == null) return;
        HashMap<String, HashMap<String, PostReaction>> userReactionHashMap = userReactions.getValue();
        if(userReactionHashMap == null) {
            userReactionHashMap = new HashMap<>();
        }

        if(!userReactionHashMap.containsKey(postId)) {
            userReactionHashMap.put(postId, new HashMap<String, PostReaction>());
        }

        String reactionType = pr.getReactionType();
        // Checked before the put so a repeated reaction of the same type replaces the stored
        // PostReaction without counting twice, e.g. reacting "like" twice on one post raises its
        // like count by 1.
        boolean alreadyRecorded = userReactionHashMap.get(postId).containsKey(reactionType);
        userReactionHashMap.get(postId).put(reactionType, pr);

        List<Post> postsList = posts.getValue();
        if(postsList != null && !alreadyRecorded) {
            // Every post with a matching id is incremented, not just the first.
            for(Post p : postsList) {
                if(p.getId().equals(postId)) {
                    p.incrementReactionCount(reactionType);
                }
            }
        }

        // Both holders are re-set so observers of reactions and of posts each see the change.
        userReactions.setValue(userReactionHashMap);
        posts.setValue(postsList);
    }

    public void addUserReactions(HashMap<String, HashMap<String, PostReaction>> newUserReactions) {
        HashMap<String, HashMap<String, PostReaction>> userReactionHashMap = userReactions.getValue();
        if(userReactionHashMap == null) userReactionHashMap = new HashMap<>();

        for(Map.Entry<String, HashMap<String, PostReaction>> entry : newUserReactions.entrySet()) {
            // Each incoming post's reaction map replaces the stored one whole; reaction types
            // absent from the new map are dropped for that post.
            userReactionHashMap.put(entry.getKey(), entry.getValue());
        }

        userReactions.setValue(userReactionHashMap);
    }

    public void deleteUserReaction(String postId, String reactionType) {
        HashMap<String, HashMap<String, PostReaction>> userReactionHashMap = userReactions.getValue();

        if(userReactionHashMap == null) return;

        if(userReactionHashMap.containsKey(postId)) {
            HashMap<String, PostReaction> postReactionHashMap = userReactionHashMap.get(postId);

            // Nothing changes, counts included, when the post or reaction type was never recorded,
            // so a count is only decremented for a reaction previously added.
            if(postReactionHashMap == null || !postReactionHashMap.containsKey(reactionType)) return;
            postReactionHashMap.remove(reactionType);

            List<Post> postsList = posts.getValue();
            if(postsList != null) {
                for(Post p : postsList) {
                    if(p.getId().equals(postId)) {
                        p.decrementReactionCount(reactionType);
                    }
                }
            }

            userReactions.setValue(userReactionHashMap);
            posts.setValue(postsList);
        }
    }

    public void deletePost(Post p) {
        List<Post> temp = posts.getValue();
        // Removal uses Post.equals, and only the first equal element is removed.
        temp.remove(p);
        posts.setValue(temp);

        HashMap<String, HashMap<String, PostReaction>> httemp = userReactions.getValue();
        if(httemp == null) return;

        String id = p.getId();
        if(httemp != null) {
            // The post's recorded reactions are removed with it.
            httemp.remove(id);
        }
        userReactions.setValue(httemp);
    }

    public void updatePost(Post p) {
        List<Post> postList = posts.getValue();

        if(postList != null) {
            for(Post post : postList) {
                // Fields are copied onto the existing instance instead of swapping in p, so
                // anything holding a reference to the listed post sees the new values; if no id
                // matches, the list is re-set unchanged.
                if(post.getId().equals(p.getId())) {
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

        posts.setValue(postList);
    }
}
