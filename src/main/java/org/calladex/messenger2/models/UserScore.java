/*
 * One user's rank and score in one tag, with the user and tag objects when loaded, written to JSON
 * for storage and parsing.
 */
package org.calladex.messenger2.models;

import org.calladex.messenger2.utils.DateUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user's score and rank within one tag.
 */
public class UserScore extends BaseModel {

    private String userId = "";
    private User user = null;
    private String tagId = "";
    private Tag tag = null;
    /**
     * rank and score are stored as set and default to 0, so an unset rank reads as 0.
     */
    private int rank = 0;
    private double score = 0;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void setTagId(String tagId) {
        this.tagId = tagId;
    }

    /**
     * Null when only tagId was set.
     */
    public Tag getTag() {
        return tag;
    }

    public void setTag(Tag tag) {
        this.tag = tag;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public void setScore(double score) {
        this.score = score;
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        JSONObject jData = new JSONObject();
        jData.put("_id", id);
        jData.put("userId", userId);
        // Nested user and tag appear only when loaded; userId and tagId are always written.
        if (user != null) {
            jData.put("user", user.toJSONObject());
        }
        jData.put("tagId", tagId);
        if (tag != null) {
            jData.put("tag", tag.toJSONObject());
        }
        jData.put("rank", rank);
        jData.put("score", score);
        // Dates are null until set and go through DateUtils.toString either way.
        jData.put("createdAt", DateUtils.toString(createdAt));
        jData.put("updatedAt", DateUtils.toString(updatedAt));
        return jData;
    }
}
