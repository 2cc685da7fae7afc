/*
 * Models a post inside a community, holding the ids of its author, community, pages and media and,
 * when loaded, the matching objects, plus per-reaction counters and a score. The reaction counts
 * live in one map keyed by reaction type. That map can be filled from a JSON object, read with a
 * default of zero, and adjusted in place by the increment, decrement and updateCount methods.
 * toJSONObject writes the ids and text fields every time but adds each nested object only when it
 * is set, so callers see whichever related objects were loaded.
 */
package org.calladex.messenger2.models;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.calladex.messenger2.utils.DateUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Post extends BaseModel {

    private String userId = "";
    private String communityId = "";
    private User user = null;
    private Community community = null;
    private String postType = "";
    private String postText = "";
    private String parseMode = "";
    private String postTitle = "";

    /**
     * Ids and loaded objects are kept in separate fields, and no setter here copies one into the
     * other.
     */
    private Vector<String> communityPageIds = new Vector<>();
    private Vector<CommunityPage> communityPages = new Vector<>();

    private String mediaObjectId = "";
    private MediaObject mediaObject = null;

    private String urlSlug = "";

    /**
     * Maps reaction type to count; the JSON setter, the getter and the three update methods all
     * read or replace this one map.
     */
    private Map<String, Integer> reactionCounts = new HashMap<>();


    private double score = 0;

    private Vector<Tag> tags = new Vector<>();

    public Vector<String> getCommunityPageIds() {
        return communityPageIds;
    }

    public void setCommunityPageIds(Vector<String> communityPageIds) {
        this.communityPageIds = communityPageIds;
    }

    public Vector<Tag> getTags() {
        return tags;
    }

    public void setTags(Vector<Tag> tags) {
        this.tags = tags;
    }

    public Vector<CommunityPage> getCommunityPages() {
        return communityPages;
    }

    public void setCommunityPages(Vector<CommunityPage> communityPages) {
        this.communityPages = communityPages;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getCommunityId() {
        return communityId;
    }

    public void setCommunityId(String communityId) {
        this.communityId = communityId;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Community getCommunity() {
        return community;
    }

    public void setCommunity(Community community) {
        this.community = community;
    }

    public String getPostType() {
        return postType;
    }

    public void setPostType(String postType) {
        this.postType = postType;
    }

    public String getPostText() {
        return postText;
    }

    public void setPostText(String postText) {
        this.postText = postText;
    }

    public String getParseMode() {
        return parseMode;
    }

    public void setParseMode(String parseMode) {
        this.parseMode = parseMode;
    }

    public String getPostTitle() {
        return postTitle;
    }

    public void setPostTitle(String postTitle) {
        this.postTitle = postTitle;
    }

    public String getMediaObjectId() {
        return mediaObjectId;
    }

    public void setMediaObjectId(String mediaObjectId) {
        this.mediaObjectId = mediaObjectId;
    }

    public MediaObject getMediaObject() {
        return mediaObject;
    }

    public void setMediaObject(MediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }

    public String getUrlSlug() {
        return urlSlug;
    }

    public void setUrlSlug(String urlSlug) {
        this.urlSlug = urlSlug;
    }

    public Map<String, Integer> getReactionCounts() {
        return reactionCounts;
    }

    public void setReactionCounts(Map<String, Integer> reactionCounts) {
        this.reactionCounts = reactionCounts;
    }

    /**
     * Always starts from a fresh empty map, so a null argument clears all counts. Any value that
     * getInt cannot read as an int is stored as 0 rather than dropped: {"like": 3, "wow": "x"}
     * gives like=3 and wow=0.
     */
    public void setReactionCounts(JSONObject jCounts) {
        this.reactionCounts = new HashMap<>();
        if (jCounts == null) return;
        Iterator<String> keys = jCounts.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                this.reactionCounts.put(key, jCounts.getInt(key));
            } catch (JSONException e) {
                this.reactionCounts.put(key, 0);
            }
        }
    }

    /**
     * Returns 0 both when the map is null and when the type has no entry, so callers need not tell
     * a missing reaction from a zero one.
     */
    public int getReactionCount(String reactionType) {
        if (reactionCounts == null) return 0;
        else if (reactionCounts.containsKey(reactionType)){
            return reactionCounts.get(reactionType);
        }
        else return 0;
    }

    public double getScore() {
        return score;
    }

    public void setScore(double score) {
        this.score = score;
    }

    /**
     * urlSlug and score are not among the keys written here.
     */
    @Override
    public JSONObject toJSONObject() throws JSONException {
        JSONObject jObj = new JSONObject();
        jObj.put("_id", this.id);
        jObj.put("userId", this.userId);
        jObj.put("communityId", this.communityId);
        // The page-id vector is put as is, while pages and tags go through toJSONArray.
        jObj.put("communityPageIds", this.communityPageIds);
        if (this.communityPages != null) {
            jObj.put("communityPages", toJSONArray(this.communityPages));
        }
        if (this.user != null) {
            jObj.put("user", this.user.toJSONObject());
        }
        if (this.tags != null) {
            jObj.put("tags", toJSONArray(this.tags));
        }
        if (this.community != null) {
            jObj.put("community", this.community.toJSONObject());
        }
        jObj.put("postType", this.postType);
        jObj.put("parseMode", this.parseMode);
        jObj.put("postTitle", this.postTitle);
        jObj.put("postText", this.postText);
        jObj.put("mediaObjectId", this.mediaObjectId);
        if (this.mediaObject != null) {
            jObj.put("mediaObject", this.mediaObject.toJSONObject());
        }
        // Wraps the map in a new JSONObject so each reaction type becomes a key.
        jObj.put("reactionCounts", new JSONObject(this.reactionCounts));
        jObj.put("createdAt", DateUtils.toString(this.createdAt));
        jObj.put("updatedAt", DateUtils.toString(this.updatedAt));
        return jObj;
    }

    /**
     * Only touches types already in the map and floors at zero, so a count of 1 becomes 0 and a
     * count of 0 stays 0. An unknown type is ignored rather than added.
     */
    public void decrementReactionCount(String reactionType) {
        if (reactionCounts == null) return;
        if (reactionCounts.containsKey(reactionType)){
            int count = reactionCounts.get(reactionType);
            count -= 1;
            if (count < 0) count = 0;
            reactionCounts.put(reactionType, count);
        }
    }

    /**
     * Adds an unknown type with a count of 1, otherwise adds one to the stored count; does nothing
     * if the map is null.
     */
    public void incrementReactionCount(String reactionType) {
        if (reactionCounts == null) return;
        if (!reactionCounts.containsKey(reactionType)) {
            reactionCounts.put(reactionType, 1);
        } else {
            int count = reactionCounts.get(reactionType);
            count += 1;
            reactionCounts.put(reactionType, count);
        }
    }

    /**
     * Adds one when selected and subtracts one otherwise, with no floor. An absent type that is
     * deselected is stored as -1, and a stored 0 that is deselected becomes -1.
     */
    public void updateCount(String reactionType, boolean selected) {
        if (reactionCounts == null) return;
        if (reactionCounts.containsKey(reactionType)) {
            int count = reactionCounts.get(reactionType);
            if (selected) count += 1; else count -= 1;
            reactionCounts.put(reactionType, count);
        } else {
            if (selected) reactionCounts.put(reactionType, 1);
            else reactionCounts.put(reactionType, -1);
        }
    }
}
