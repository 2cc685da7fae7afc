/*
 * One user's reaction to a post, with a score, written to JSON with the nested user and post when
 * those were loaded.
 */
package org.calladex.messenger2.models;

import org.calladex.messenger2.utils.DateUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One user's reaction to a post. reactionType is "like", "dislike", "reply" or "share".
 */
public class PostReaction extends BaseModel {

    /**
     * userId and postId are kept apart from the nested user and post, so the ids still go out when
     * the objects are not loaded.
     */
    private String userId = "";
    private User user = null;
    private String postId = "";
    private Post post = null;
    private String reactionType = "";
    /**
     * Defaults to 0 when never set; it is written to JSON either way.
     */
    private double score = 0;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getPostId() {
        return postId;
    }

    public void setPostId(String postId) {
        this.postId = postId;
    }

    public void setPost(Post post) {
        this.post = post;
    }

    public String getReactionType() {
        return reactionType;
    }

    public void setReactionType(String reactionType) {
        this.reactionType = reactionType;
    }

    public void setScore(double score) {
        this.score = score;
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        JSONObject jData = new JSONObject();
        jData.put("_id", id);
        jData.put("userId", userId);
        if (user != null) {
            jData.put("user", user.toJSONObject());
        }
        jData.put("postId", postId);
        if (post != null) {
            jData.put("post", post.toJSONObject());
        }
        // Written exactly as set, "" by default.
        jData.put("reactionType", reactionType);
        jData.put("score", score);
        jData.put("createdAt", DateUtils.toString(createdAt));
        jData.put("updatedAt", DateUtils.toString(updatedAt));
        return jData;
    }
}
