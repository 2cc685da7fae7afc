/*
 * Models a tag that can sit under a parent tag and carry a profile and cover picture, a featured
 * flag, a service flag, a score and a member count. Each related object is kept twice, as an id
 * string and as an optional loaded object. toJSONObject always writes the ids but nests a loaded
 * object only when it is not null. Because the parent is serialized with its own toJSONObject, a
 * chain of parents comes out as nested JSON objects.
 */
package org.calladex.messenger2.models;

import org.calladex.messenger2.utils.DateUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Tag extends BaseModel {

    private String title = "";
    private String description = "";
    /**
     * Empty string means no parent id was set; parentTag below is filled separately and is not
     * derived from it.
     */
    private String parentTagId = "";
    private Tag parentTag = null;

    private String profilePicId = "";
    private MediaObject profilePic = null;
    private String coverPicId = "";
    private MediaObject coverPic = null;

    /**
     * Both flags default to false and change only through their setters.
     */
    private boolean isFeatured = false;
    private boolean isService = false;

    private double score = 0.0;
    private int membersCount = 0;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getParentTagId() {
        return parentTagId;
    }

    public void setParentTagId(String parentTagId) {
        this.parentTagId = parentTagId;
    }

    public Tag getParentTag() {
        return parentTag;
    }

    public void setParentTag(Tag parentTag) {
        this.parentTag = parentTag;
    }

    public String getProfilePicId() {
        return profilePicId;
    }

    public void setProfilePicId(String profilePicId) {
        this.profilePicId = profilePicId;
    }

    public MediaObject getProfilePic() {
        return profilePic;
    }

    public void setProfilePic(MediaObject profilePic) {
        this.profilePic = profilePic;
    }

    public String getCoverPicId() {
        return coverPicId;
    }

    public void setCoverPicId(String coverPicId) {
        this.coverPicId = coverPicId;
    }

    public MediaObject getCoverPic() {
        return coverPic;
    }

    public void setCoverPic(MediaObject coverPic) {
        this.coverPic = coverPic;
    }

    public boolean isFeatured() {
        return isFeatured;
    }

    public void setFeatured(boolean featured) {
        isFeatured = featured;
    }

    public double getScore() {
        return score;
    }

    public void setScore(double score) {
        this.score = score;
    }

    public int getMembersCount() {
        return membersCount;
    }

    public void setMembersCount(int membersCount) {
        this.membersCount = membersCount;
    }

    public boolean isService() {
        return isService;
    }

    public void setService(boolean service) {
        isService = service;
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        JSONObject jObj = new JSONObject();
        jObj.put("_id", this.id);
        jObj.put("title", this.title);
        jObj.put("description", this.description);
        jObj.put("parentTagId", this.parentTagId);
        // Recursive: a parent that has its own parentTag set nests one level deeper, so child,
        // parent and grandparent give three nested objects.
        if (this.parentTag != null)
            jObj.put("parentTag", this.parentTag.toJSONObject());
        jObj.put("profilePicId", this.profilePicId);
        if (this.profilePic != null)
            jObj.put("profilePic", this.profilePic.toJSONObject());
        jObj.put("coverPicId", this.coverPicId);
        if (this.coverPic != null)
            jObj.put("coverPic", this.coverPic.toJSONObject());
        // Flags and numbers are written on every call, with their defaults of false and 0 when
        // never set.
        jObj.put("isFeatured", this.isFeatured);
        jObj.put("isService", this.isService);
        jObj.put("score", this.score);
        jObj.put("membersCount", this.membersCount);
        // Timestamps come from BaseModel and are formatted by DateUtils.toString, as in the other
        // models.
        jObj.put("createdAt", DateUtils.toString(this.createdAt));
        jObj.put("updatedAt", DateUtils.toString(this.updatedAt));
        return jObj;
    }
}
