package org.calladex.messenger2.ui.post;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.calladex.messenger2.models.ChatMessage;
import org.calladex.messenger2.models.Community;
import org.calladex.messenger2.models.Post;
import org.calladex.messenger2.models.PostReaction;
import org.calladex.messenger2.models.SelectableCommunityPage;
import org.calladex.messenger2.models.UserCommunity;

/**
 * State of the single post screen: the post, its replies, the user's own reactions to it keyed by
 * reaction type, and the tag dialog's community pages. loading covers the post request and
 * isLoading the tag dialog. Every setter uses LiveData.setValue, so all calls must come from the
 * main thread.
 */
public class PostViewModel extends ViewModel {

    private MutableLiveData<Post> post;
    private MutableLiveData<Community> community;
    private MutableLiveData<UserCommunity> userCommunity;
    private MutableLiveData<List<ChatMessage>> replies;
    private MutableLiveData<HashMap<String, PostReaction>> userPostReactions;
    private MutableLiveData<List<SelectableCommunityPage>> communityPages;
    private MutableLiveData<Boolean> loading;
    private MutableLiveData<Boolean> isLoading;

    /**
     * Lists and maps start empty rather than null; post, community and userCommunity start null
     * until they are set.
     */
    public PostViewModel() {
        post = new MutableLiveData<>();
        post.setValue(null);
        community = new MutableLiveData<>();
        community.setValue(null);
        userCommunity = new MutableLiveData<>();
        userCommunity.setValue(null);
        replies = new MutableLiveData<>();
        replies.setValue(new Vector<>());
        userPostReactions = new MutableLiveData<>();
        userPostReactions.setValue(new HashMap<>());
        communityPages = new MutableLiveData<>();
        communityPages.setValue(new Vector<>());
        loading = new MutableLiveData<>();
        loading.setValue(false);
        isLoading = new MutableLiveData<>();
        isLoading.setValue(false);
    }

    public LiveData<Boolean> getLoading() {
        return loading;
    }

    public void setLoading(Boolean load) {
        loading.setValue(load);
    }

    public LiveData<Boolean> getIsLoading() {
        return isLoading;
    }

    public void setIsLoading(Boolean load) {
        isLoading.setValue(load);
    }

    public LiveData<Post> getPost() {
        return post;
    }

    public void setPost(Post p) {
        post.setValue(p);
    }

    /**
     * Replaces the shown post with the copy the server returned, for example after re-tagging, so
     * the post observer redraws it. A null post (no "post" in the reply) changes nothing.
     */
    public void updatePost(Post newPost) {
        if (newPost == null) {
            return;
        }
        post.setValue(newPost);
    }

    public void setCommunity(Community c) {
        community.setValue(c);
    }

    public LiveData<UserCommunity> getUserCommunity() {
        return userCommunity;
    }

    public void setUserCommunity(UserCommunity uc) {
        userCommunity.setValue(uc);
    }

    public LiveData<List<ChatMessage>> getReplies() {
        return replies;
    }

    public void setReplies(List<ChatMessage> replyList) {
        replies.setValue(replyList);
    }

    /**
     * Appends a later page in place and sets the same list again so observers are notified.
     */
    public void addReplies(List<ChatMessage> replyList) {
        List<ChatMessage> current = replies.getValue();
        if (current == null) {
            current = new Vector<>();
        }
        current.addAll(replyList);
        replies.setValue(current);
    }

    /**
     * A reply the user just posted goes first, where the list is scrolled to after posting.
     */
    public void addReply(ChatMessage reply) {
        List<ChatMessage> current = replies.getValue();
        if (current == null) {
            current = new Vector<>();
        }
        current.add(0, reply);
        replies.setValue(current);
    }

    public LiveData<HashMap<String, PostReaction>> getUserPostReactions() {
        return userPostReactions;
    }

    public void setUserPostReactions(HashMap<String, PostReaction> reactions) {
        userPostReactions.setValue(reactions);
    }

    /**
     * Stores the reaction under its type and, unless that type was already stored, raises that
     * count on the post. Only the reactions are set again: their observer redraws the counters
     * from the same post object, so the post observer (which reloads the media) does not run. A
     * null reaction changes nothing.
     */
    public void addUserReaction(Post p, PostReaction reaction) {
        if (reaction == null) {
            return;
        }
        HashMap<String, PostReaction> reactions = userPostReactions.getValue();
        if (reactions == null) {
            reactions = new HashMap<>();
        }
        String reactionType = reaction.getReactionType();
        boolean alreadyRecorded = reactions.containsKey(reactionType);
        reactions.put(reactionType, reaction);
        if (!alreadyRecorded) {
            p.incrementReactionCount(reactionType);
        }
        userPostReactions.setValue(reactions);
    }

    /**
     * Removes the reaction of that type and lowers its count on the post. Without a reactions map
     * or a stored reaction of that type nothing is changed.
     */
    public void deleteUserReaction(Post p, String reactionType) {
        HashMap<String, PostReaction> reactions = userPostReactions.getValue();
        if (reactions == null || !reactions.containsKey(reactionType)) {
            return;
        }
        reactions.remove(reactionType);
        p.decrementReactionCount(reactionType);
        userPostReactions.setValue(reactions);
    }

    public LiveData<List<SelectableCommunityPage>> getCommunityPages() {
        return communityPages;
    }

    public void setCommunityPages(List<SelectableCommunityPage> pages) {
        communityPages.setValue(pages);
    }
}
