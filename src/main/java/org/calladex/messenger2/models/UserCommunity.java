/*
 * Records one user's membership in one community, with a flair text, payment, admin and owner
 * flags, and a link to the community's main chat dialog. Like the other models, it keeps ids next
 * to optional loaded objects. toJSONObject nests the user, community and chat dialog only when
 * they are set, while always writing the ids and flags.
 */
package org.calladex.messenger2.models;

import org.calladex.messenger2.utils.DateUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class UserCommunity extends BaseModel {

    private String userId = "";
    private User user = null;
    private String communityId = "";
    private Community community = null;
    private String flair = "";
    private boolean hasActivePayment = false;
    /**
     * isAdmin and isOwner are independent flags; nothing here makes an owner an admin or the
     * reverse.
     */
    private boolean isAdmin = false;
    private boolean isOwner = false;

    /**
     * Filled separately from mainChatDialogId; the id is serialized even when the dialog object is
     * absent.
     */
    private ChatDialog mainChatDialog = null;
    private String mainChatDialogId = "";

    public ChatDialog getMainChatDialog() {
        return mainChatDialog;
    }

    public void setMainChatDialog(ChatDialog mainChatDialog) {
        this.mainChatDialog = mainChatDialog;
    }

    public String getMainChatDialogId() {
        return mainChatDialogId;
    }

    public void setMainChatDialogId(String mainChatDialogId) {
        this.mainChatDialogId = mainChatDialogId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getCommunityId() {
        return communityId;
    }

    public void setCommunityId(String communityId) {
        this.communityId = communityId;
    }

    public Community getCommunity() {
        return community;
    }

    public void setCommunity(Community community) {
        this.community = community;
    }

    public String getFlair() {
        return flair;
    }

    public void setFlair(String flair) {
        this.flair = flair;
    }

    /**
     * True only for a non-null, non-empty flair, so an empty string set through setFlair counts as
     * no flair.
     */
    public boolean hasFlair() {
        return (this.flair != null && this.flair.length() > 0);
    }

    public boolean isHasActivePayment() {
        return hasActivePayment;
    }

    public void setHasActivePayment(boolean hasActivePayment) {
        this.hasActivePayment = hasActivePayment;
    }

    public boolean isAdmin() {
        return isAdmin;
    }

    public void setAdmin(boolean admin) {
        isAdmin = admin;
    }

    public boolean isOwner() {
        return isOwner;
    }

    public void setOwner(boolean owner) {
        isOwner = owner;
    }

    /**
     * Nested objects use their own toJSONObject, so a loaded user brings along its phone number
     * and pictures when those are set.
     */
    @Override
    public JSONObject toJSONObject() throws JSONException {
        JSONObject jObj = new JSONObject();
        jObj.put("_id", this.id);
        jObj.put("userId", this.userId);
        jObj.put("communityId", this.communityId);
        if (this.user != null) {
            jObj.put("user", this.user.toJSONObject());
        }
        if (this.community != null) {
            jObj.put("community", this.community.toJSONObject());
        }
        if (this.mainChatDialog != null) {
            jObj.put("mainChatDialog", this.mainChatDialog.toJSONObject());
        }
        jObj.put("mainChatDialogId", this.mainChatDialogId);
        jObj.put("flair", this.flair);
        jObj.put("hasActivePayment", this.hasActivePayment);
        jObj.put("isAdmin", this.isAdmin);
        jObj.put("isOwner", this.isOwner);
        // createdAt and updatedAt are inherited from BaseModel.
        jObj.put("createdAt", DateUtils.toString(this.createdAt));
        jObj.put("updatedAt", DateUtils.toString(this.updatedAt));
        return jObj;
    }
}
