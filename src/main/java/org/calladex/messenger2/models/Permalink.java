/*
 * Carries a short code, the link it stands for and the link type, plus whichever of the linked
 * user, post, program or community was loaded, and writes all of it to JSON. The nested objects
 * serialize through their own toJSONObject, so the JSON keeps the server's nested shape.
 */
package org.calladex.messenger2.models;

import org.calladex.messenger2.utils.DateUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A short link (shortCode -> link) to a post, program, community or user. linkType "referral"
 * marks an invite link.
 */
public class Permalink extends BaseModel {

    private String shortCode = "";
    private String link = "";
    private String linkType = "";
    /**
     * The four linked objects stay null until set; only the set ones appear in the JSON.
     */
    private User user = null;
    private Post post = null;
    private Program program = null;
    private Community community = null;

    public String getShortCode() {
        return shortCode;
    }

    public void setShortCode(String shortCode) {
        this.shortCode = shortCode;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getLinkType() {
        return linkType;
    }

    public void setLinkType(String linkType) {
        this.linkType = linkType;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Post getPost() {
        return post;
    }

    public void setPost(Post post) {
        this.post = post;
    }

    public Program getProgram() {
        return program;
    }

    public void setProgram(Program program) {
        this.program = program;
    }

    public Community getCommunity() {
        return community;
    }

    public void setCommunity(Community community) {
        this.community = community;
    }

    /**
     * The linked user, post, program and community are nested only when loaded.
     */
    @Override
    public JSONObject toJSONObject() throws JSONException {
        JSONObject jData = new JSONObject();
        // The plain fields are always written, as "" when unset, so their keys are present even
        // for an empty permalink.
        jData.put("_id", id);
        jData.put("shortCode", shortCode);
        jData.put("link", link);
        jData.put("linkType", linkType);
        // The key is left out, not written as null, when the user is not loaded.
        if (user != null) {
            jData.put("user", user.toJSONObject());
        }
        if (post != null) {
            jData.put("post", post.toJSONObject());
        }
        if (program != null) {
            jData.put("program", program.toJSONObject());
        }
        if (community != null) {
            jData.put("community", community.toJSONObject());
        }
        // Dates go through DateUtils.toString; they are null until a BaseModel date setter runs.
        jData.put("createdAt", DateUtils.toString(createdAt));
        jData.put("updatedAt", DateUtils.toString(updatedAt));
        return jData;
    }
}
