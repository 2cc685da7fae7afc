/*
 * Represents one notification for a user: the recipient and the optional related user, community,
 * post, program and chat dialog, each kept as an id and an optional loaded object, plus type,
 * texts, a target URL, and delivery and read state with their times. The String setters for
 * deliveredAt, readAt and endsAt parse through DateUtils, so these times can be filled from text.
 * toJSONObject writes all six ids, embeds each related object only when it is loaded, and turns
 * each date into a string. getPicture and hasTargetUrl are small display helpers built on
 * otherUser and targetUrl.
 */
package org.calladex.messenger2.models;

import org.calladex.messenger2.utils.DateUtils;
import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class MyNotification extends BaseModel {

    private String userId = "";
    private User user = null;
    private String otherUserId = "";
    private User otherUser = null;
    private String communityId = "";
    private Community community = null;
    private String postId = "";
    private Post post = null;
    private String programId = "";
    private Program program = null;
    private String chatDialogId = "";
    private ChatDialog chatDialog = null;
    private String type = "";
    private String title = "";
    private String shortText = "";
    private String fullText = "";
    private String targetUrl = "";
    /**
     * The delivered and read flags are stored apart from deliveredAt and readAt; setting a flag
     * leaves its time unchanged, and setting a time leaves its flag unchanged.
     */
    private boolean isDelivered = false;
    private boolean isRead = false;
    private boolean isOngoing = false;
    /**
     * These times stay null until set, unlike the string fields, which start empty.
     */
    private DateTime deliveredAt = null;
    private DateTime readAt = null;
    private DateTime endsAt = null;

    public MyNotification() {}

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

    public String getOtherUserId() {
        return otherUserId;
    }

    public void setOtherUserId(String otherUserId) {
        this.otherUserId = otherUserId;
    }

    public User getOtherUser() {
        return otherUser;
    }

    public void setOtherUser(User otherUser) {
        this.otherUser = otherUser;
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

    public String getPostId() {
        return postId;
    }

    public void setPostId(String postId) {
        this.postId = postId;
    }

    public Post getPost() {
        return post;
    }

    public void setPost(Post post) {
        this.post = post;
    }

    public String getProgramId() {
        return programId;
    }

    public void setProgramId(String programId) {
        this.programId = programId;
    }

    public Program getProgram() {
        return program;
    }

    public void setProgram(Program program) {
        this.program = program;
    }

    public String getChatDialogId() {
        return chatDialogId;
    }

    public void setChatDialogId(String chatDialogId) {
        this.chatDialogId = chatDialogId;
    }

    public ChatDialog getChatDialog() {
        return chatDialog;
    }

    public void setChatDialog(ChatDialog chatDialog) {
        this.chatDialog = chatDialog;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getShortText() {
        return shortText;
    }

    public void setShortText(String shortText) {
        this.shortText = shortText;
    }

    public String getFullText() {
        return fullText;
    }

    public void setFullText(String fullText) {
        this.fullText = fullText;
    }

    public String getTargetUrl() {
        return targetUrl;
    }

    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }

    public boolean isDelivered() {
        return isDelivered;
    }

    public void setDelivered(boolean delivered) {
        isDelivered = delivered;
    }

    public boolean isRead() {
        return isRead;
    }

    public void setRead(boolean read) {
        isRead = read;
    }

    public DateTime getDeliveredAt() {
        return deliveredAt;
    }

    public void setDeliveredAt(DateTime deliveredAt) {
        this.deliveredAt = deliveredAt;
    }

    /**
     * The String and DateTime overloads both accept a null literal, so setDeliveredAt(null) does
     * not compile; pass a typed variable or cast. This overload parses the text through
     * DateUtils.parseDateTime.
     */
    public void setDeliveredAt(String deliveredAt) {
        this.deliveredAt = DateUtils.parseDateTime(deliveredAt);
    }

    /**
     * Same overload rule as setDeliveredAt: a bare null is ambiguous between the String and the
     * DateTime form.
     */
    public void setReadAt(String readAt) {
        this.readAt = DateUtils.parseDateTime(readAt);
    }

    public DateTime getReadAt() {
        return readAt;
    }

    public void setReadAt(DateTime readAt) {
        this.readAt = readAt;
    }

    public boolean isOngoing() {
        return isOngoing;
    }

    public void setOngoing(boolean ongoing) {
        isOngoing = ongoing;
    }

    public DateTime getEndsAt() {
        return endsAt;
    }

    /**
     * Only a String setter is present for endsAt; the text is parsed through
     * DateUtils.parseDateTime.
     */
    public void setEndsAt(String endsAt) {
        this.endsAt = DateUtils.parseDateTime(endsAt);
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        JSONObject jNotif = new JSONObject();

        jNotif.put("_id", this.id);
        jNotif.put("userId", this.userId);
        // Each related object is embedded only when loaded, so a notification that holds only ids
        // serializes to ids without nested objects.
        if ( this.user != null ) {
            jNotif.put("user", this.user.toJSONObject());
        }
        jNotif.put("otherUserId", this.otherUserId);
        if ( this.otherUser != null ) {
            jNotif.put("otherUser", this.otherUser.toJSONObject());
        }
        jNotif.put("communityId", this.communityId);
        if ( this.community != null ) {
            jNotif.put("community", this.community.toJSONObject());
        }
        jNotif.put("postId", this.postId);
        if ( this.post != null ) {
            jNotif.put("post", this.post.toJSONObject());
        }
        jNotif.put("programId", this.programId);
        if ( this.program != null ) {
            jNotif.put("program", this.program.toJSONObject());
        }
        jNotif.put("chatDialogId", this.chatDialogId);
        if ( this.chatDialog != null ) {
            jNotif.put("chatDialog", this.chatDialog.toJSONObject());
        }
        jNotif.put("type", this.type);
        jNotif.put("title", this.title);
        jNotif.put("shortText", this.shortText);
        jNotif.put("fullText", this.fullText);
        jNotif.put("targetUrl", this.targetUrl);
        jNotif.put("isDelivered", this.isDelivered);
        jNotif.put("isRead", this.isRead);
        jNotif.put("isOngoing", this.isOngoing);
        // Dates are written through DateUtils.toString, including deliveredAt, readAt and endsAt,
        // which stay null until they are set.
        jNotif.put("deliveredAt", DateUtils.toString(this.deliveredAt));
        jNotif.put("readAt", DateUtils.toString(this.readAt));
        jNotif.put("endsAt", DateUtils.toString(this.endsAt));
        jNotif.put("createdAt", DateUtils.toString(this.createdAt));
        jNotif.put("updatedAt", DateUtils.toString(this.updatedAt));

        return jNotif;
    }

    public String getPicture() {
        // Returns the other user's profile picture only when that user is loaded and has a
        // non-empty profilePicId; otherwise it returns "" rather than a default image. For
        // example, a null otherUser gives "", and an otherUser whose profilePicId is "" also gives
        // "".
        if ( this.otherUser != null && this.otherUser.getProfilePicId().length() > 0 ) {
            return this.otherUser.getProfilePicUri();
        } else {
            return "";
        }
    }

    public boolean hasTargetUrl() {
        // Null-safe: both null and "" mean there is no target URL.
        return this.targetUrl != null && this.targetUrl.length() > 0;
    }
}
