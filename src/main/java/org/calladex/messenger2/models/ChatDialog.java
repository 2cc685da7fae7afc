/*
 * Models one conversation in a chat list, which can be a direct message with another user, a
 * thread on a post or a community page, and adapts it to the chatkit dialog interface. Three
 * boolean flags pick the kind. getDialogPhoto and getDialogName test them in the same order to
 * choose an image URI and a title from the related user or community objects. The newest message
 * lives in topMessage, and the interface's last-message accessors read and write that same field.
 * toJSONObject writes the ids, flags, read state and timestamps, and nests the related objects and
 * messages only when they are set.
 */
package org.calladex.messenger2.models;

import com.stfalcon.chatkit.commons.models.IDialog;

import java.util.ArrayList;

import org.calladex.messenger2.config.Constants;
import org.calladex.messenger2.utils.AppUtils;
import org.calladex.messenger2.utils.DateUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatDialog extends BaseModel implements IDialog<ChatMessage> {

    /**
     * Count shown by the list; kept apart from isUnread, so neither setter updates the other.
     */
    private int unreadCount;

    private String userId = "";
    private User user = null;
    /**
     * getDialogPhoto and getDialogName check these flags in the order direct message, post,
     * community page. The setters never clear one another, so if several are true the first in
     * that order wins. If none is true, the fallback values are used.
     */
    private boolean isUserDirectMessage = false;
    private boolean isCommunityPage = false;
    private boolean isPost = false;
    /**
     * Each related entity is kept both as an id and as an optional loaded object; the ids are
     * always serialized, the objects only when non-null.
     */
    private String otherUserId = "";
    private String communityPageId = "";
    private String postId = "";
    private User otherUser = null;
    private CommunityPage communityPage = null;
    private Post post = null;
    private boolean isUnread = false;

    private boolean isOnline = false;

    private String topMessageId = "";
    private String lastReadMessageId = "";
    private String lastSentMessageId = "";
    /**
     * Shared by getTopMessage/setTopMessage and the interface's getLastMessage/setLastMessage.
     */
    private ChatMessage topMessage = null;
    private ChatMessage lastReadMessage = null;
    private ChatMessage lastSentMessage = null;

    /**
     * Starts empty; setUsers replaces the list rather than copying into it.
     */
    private ArrayList<User> users = new ArrayList<>();
    /**
     * Returns a 100x100 thumbnail URI when the other user (direct message) or the page's community
     * (community page) has a non-empty profile picture id. Otherwise it returns the matching
     * default image constant. Posts, and dialogs with no kind flag set, get an empty string.
     */
    @Override
    public String getDialogPhoto() {
        if(this.isUserDirectMessage){
            if(this.otherUser!=null) {
                String profilePicId = this.otherUser.getProfilePicId();
                if (profilePicId.length()>0) {
                    return AppUtils.getThumbnailUri(profilePicId, "100x100");
                }
            }
            return Constants.USER_DEFAULT_IMAGE;
        }else if(this.isPost){
            return "";
        }else if(isCommunityPage){
            String communityImg =  Constants.COMMUNITY_DEFAULT_IMAGE;
            if(this.communityPage!=null){
                Community community = this.communityPage.getCommunity();
                if(community!=null) {
                    String profilePicId = community.getProfilePicId();
                    if (profilePicId.length() > 0) {
                        return AppUtils.getThumbnailUri(profilePicId, "100x100");
                    }
                }
            }
            return communityImg;
        }
        return "";
    }

    /**
     * Builds the title from the dialog kind. A community page titled "Events" in community
     * "Runners" gives "Events - Runners", and a page titled exactly "Chat" gives just "Runners". A
     * page with no community gives its own title. A missing other user or page gives "Anonymous"
     * or "Unnamed Community".
     */
    @Override
    public String getDialogName() {
        if(this.isUserDirectMessage){
            if(this.otherUser!=null) {
                return this.otherUser.getDisplayName();
            }
            return "Anonymous";
        }else if(this.isPost){
            return "Post";
        }else if(isCommunityPage){
            if(this.communityPage!=null){
                Community community = this.communityPage.getCommunity();
                if(community!=null) {
                    if(!this.communityPage.getTitle().equals("Chat")) {
                        return this.communityPage.getTitle() + " - " + community.getName();
                    }else{
                        return community.getName();
                    }
                }else{
                    return this.communityPage.getTitle();
                }
            }
            return "Unnamed Community";
        }
        return "Unnamed";
    }

    @Override
    public ArrayList<User> getUsers() {
        return this.users;
    }

    @Override
    public ChatMessage getLastMessage() {
        return this.topMessage;
    }

    @Override
    public void setLastMessage(ChatMessage chatMessage) {
        this.topMessage = chatMessage;
    }

    @Override
    public int getUnreadCount() {
        return this.unreadCount;
    }

    public boolean isOnline() {
        return isOnline;
    }

    public void setOnline(boolean online) {
        isOnline = online;
    }

    public void setUnreadCount(int unreadCount){
        this.unreadCount = unreadCount;
    }

    public User getUser() {
        return user;
    }


    public void setUser(User user) {
        this.user = user;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public boolean isUserDirectMessage() {
        return isUserDirectMessage;
    }

    public void setUserDirectMessage(boolean userDirectMessage) {
        isUserDirectMessage = userDirectMessage;
    }

    public boolean isCommunityPage() {
        return isCommunityPage;
    }

    /**
     * Sets only the kind flag; the overload taking a CommunityPage sets only the object, so a
     * caller needs both for getDialogName to show the page title.
     */
    public void setCommunityPage(boolean communityPage) {
        isCommunityPage = communityPage;
    }

    public boolean isPost() {
        return isPost;
    }

    /**
     * Like setCommunityPage, this flag and the Post object overload are independent.
     */
    public void setPost(boolean post) {
        isPost = post;
    }

    public String getOtherUserId() {
        return otherUserId;
    }

    public void setOtherUserId(String otherUserId) {
        this.otherUserId = otherUserId;
    }

    public String getCommunityPageId() {
        return communityPageId;
    }

    public void setCommunityPageId(String communityPageId) {
        this.communityPageId = communityPageId;
    }

    public String getPostId() {
        return postId;
    }

    public void setPostId(String postId) {
        this.postId = postId;
    }

    public User getOtherUser() {
        return otherUser;
    }

    public void setOtherUser(User otherUser) {
        this.otherUser = otherUser;
    }

    public CommunityPage getCommunityPage() {
        return communityPage;
    }

    public void setCommunityPage(CommunityPage communityPage) {
        this.communityPage = communityPage;
    }

    public Post getPost() {
        return post;
    }

    public void setPost(Post post) {
        this.post = post;
    }

    public boolean isUnread() {
        return isUnread;
    }

    public void setUnread(boolean unread) {
        isUnread = unread;
    }

    public String getTopMessageId() {
        return topMessageId;
    }

    public void setTopMessageId(String topMessageId) {
        this.topMessageId = topMessageId;
    }

    public String getLastReadMessageId() {
        return lastReadMessageId;
    }

    public void setLastReadMessageId(String lastReadMessageId) {
        this.lastReadMessageId = lastReadMessageId;
    }

    public String getLastSentMessageId() {
        return lastSentMessageId;
    }

    public void setLastSentMessageId(String lastSentMessageId) {
        this.lastSentMessageId = lastSentMessageId;
    }

    public ChatMessage getTopMessage() {
        return topMessage;
    }

    public void setTopMessage(ChatMessage topMessage) {
        this.topMessage = topMessage;
    }

    public ChatMessage getLastReadMessage() {
        return lastReadMessage;
    }

    public void setLastReadMessage(ChatMessage lastReadMessage) {
        this.lastReadMessage = lastReadMessage;
    }

    public ChatMessage getLastSentMessage() {
        return lastSentMessage;
    }

    public void setLastSentMessage(ChatMessage lastSentMessage) {
        this.lastSentMessage = lastSentMessage;
    }

    public void setUsers(ArrayList<User> users) {
        this.users = users;
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("_id", this.id);
        jsonObj.put("userId", this.userId);
        jsonObj.put("isUserDirectMessage", this.isUserDirectMessage);
        jsonObj.put("isCommunityPage", this.isCommunityPage);
        jsonObj.put("isPost", this.isPost);
        jsonObj.put("otherUserId", this.otherUserId);
        jsonObj.put("communityPageId", this.communityPageId);
        jsonObj.put("postId", this.postId);
        if(this.otherUser!=null) {
            jsonObj.put("otherUser", this.otherUser.toJSONObject());
        }
        if(this.communityPage!=null) {
            jsonObj.put("communityPage", this.communityPage.toJSONObject());
        }
        if(this.post!=null) {
            jsonObj.put("post", this.post.toJSONObject());
        }
        jsonObj.put("topMessageId", this.topMessageId);
        jsonObj.put("lastReadMessageId", this.lastReadMessageId);
        jsonObj.put("lastSentMessageId", this.lastSentMessageId);
        if(this.topMessage!=null) {
            jsonObj.put("topMessage", this.topMessage.toJSONObject());
        }
        if(this.lastReadMessage!=null) {
            jsonObj.put("lastReadMessage", this.lastReadMessage.toJSONObject());
        }
        if(this.lastSentMessage!=null) {
            jsonObj.put("lastSentMessage", this.lastSentMessage.toJSONObject());
        }
        jsonObj.put("isUnread", this.isUnread);
        jsonObj.put("unreadCount", this.unreadCount);
        jsonObj.put("createdAt", DateUtils.toString(this.createdAt));
        jsonObj.put("updatedAt", DateUtils.toString(this.updatedAt));
        return jsonObj;
    }

}
