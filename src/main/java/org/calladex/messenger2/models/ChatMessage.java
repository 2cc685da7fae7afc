/*
 * Chat message model that also exposes itself through the chatkit message and content-type
 * interfaces. Plain fields mirror the stored message: sender, recipient user, page or post, text,
 * media, reply target and timestamps. Transient holder objects serve the chatkit getters.
 * setMediaObject fills the image, voice, video, document or link holder from the media type, and
 * setMessageType builds a service-message holder from messageData, refUser and the text. These
 * holders are derived rather than stored: toJSONObject writes only the plain fields, with nested
 * objects included when present.
 */
package org.calladex.messenger2.models;

import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.commons.models.MessageContentType;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.calladex.messenger2.utils.AppUtils;
import org.calladex.messenger2.utils.DateUtils;
import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Chat Message Model
 */

public class ChatMessage implements IMessage,
        Serializable,
        MessageContentType.Image,
        MessageContentType.Voice,
        MessageContentType.Document,
        MessageContentType.Link,
        MessageContentType.Video,
        MessageContentType.ServiceMessage{

    /**
     * Null from the no-argument constructor until setId is called.
     */
    private String id;
    /**
     * String ids default to "" and related objects to null, so an empty id means "not set".
     */
    private String fromUserId = "";
    private User fromUser = null;
    private String toUserId = "";
    private User toUser = null;
    private String refUserId = "";
    private User refUser = null;
    private String toCommunityPageId = "";
    private CommunityPage toCommunityPage = null;
    private String toPostId = "";
    private Post toPost = null;
    private String messageType = "";
    private String messageText = "";

    private String mediaObjectId = "";
    private MediaObject mediaObject = null;

    private String parseMode = "";
    /**
     * Starts as an empty map and is always serialized. forwardDetails and messageEntities start
     * null and are written only once assigned.
     */
    private Map<String, String> messageData = new HashMap<>();
    private Map<String, String> forwardDetails = null;
    private Map<String, String> messageEntities = null;

    private String replyToMessageId = "";
    private ChatMessage replyToMessage = null;
    private int viewCount = 0;
    private boolean isSilent = false;
    private boolean isContinous;
    private DateTime lastEditedAt = null;
    private DateTime receivedAt = null;
    private DateTime seenAt = null;
    /**
     * Held as a Joda DateTime. The Date-based constructor and setter wrap the value, and the
     * String setters parse it with DateUtils.
     */
    private DateTime createdAt = null;
    private DateTime updatedAt = null;

    /**
     * Transient, so Java serialization skips them. Each stays null until setMediaObject or
     * setMessageType (or its own setter) assigns it, and the chatkit URL getters return null for a
     * missing holder.
     */
    private transient Image image;
    private transient Voice voice;
    private transient Document document;
    private transient Video video;
    private transient Link link;
    private transient ServiceMessage serviceMessage;

    public ChatMessage() {
    }
    /**
     * Fills only id, sender, text and creation time; all other fields keep their defaults.
     */
    public ChatMessage(String id, User user, String text, Date createdAt) {
        this.id = id;
        this.messageText = text;
        this.fromUser = user;
        this.createdAt = new DateTime(createdAt);
    }

    /**
     * Stamps the message with the current time.
     */
    public ChatMessage(String id, User user, String text) {
        this(id, user, text, new Date());
    }



    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getText() {
        return messageText;
    }

    @Override
    public Date getCreatedAt() {
        return createdAt.toDate();
    }

    @Override
    public User getUser() {
        return fromUser;
    }

    @Override
    public String getImageUrl() {
        return image == null ? null : image.url;
    }

    @Override
    public String getVoiceUrl() {
        return voice == null ? null : voice.url;
    }

    @Override
    public String getVideoUrl() {
        return video == null ? null : video.url; }

    @Override
    public String getDocumentUrl() {
        return document == null ? null : document.url;
    }

    @Override
    public String getDocumentFileName() {
        return document == null ? null : document.fileName;
    }

    @Override
    public String getLinkUrl() {
        return link == null ? null : link.url;
    }

    @Override
    public String getLinkTitle() {
        return link == null ? null : link.title;
    }

    @Override
    public String getLinkDesc() {
        return link == null ? null : link.desc;
    }

    @Override
    public String getLinkImageUrl() {
        return link == null ? null : link.imageUrl;
    }

    @Override
    public String getServiceMessageText() {
        return serviceMessage == null ? null : serviceMessage.messageTxt;
    }

    @Override
    public String getUserName() {
        return serviceMessage == null ? null : serviceMessage.userName;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = new DateTime(createdAt);
    }

    public void setImage(ChatMessage.Image image) {
        this.image = image;
    }

    public void setVoice(ChatMessage.Voice voice) {
        this.voice = voice;
    }

    public void setVideo(Video video) {
        this.video = video;
    }


    public void setDocument(ChatMessage.Document document) {
        this.document = document;
    }

    public void setLink(ChatMessage.Link link) {
        this.link = link;
    }

    public void setServiceMessage(ChatMessage.ServiceMessage serviceMessage) {
        this.serviceMessage = serviceMessage;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFromUserId() {
        return fromUserId;
    }

    public void setFromUserId(String fromUserId) {
        this.fromUserId = fromUserId;
    }

    public String getToUserId() {
        return toUserId;
    }

    public void setToUserId(String toUserId) {
        this.toUserId = toUserId;
    }

    public String getToCommunityPageId() {
        return toCommunityPageId;
    }

    public void setToCommunityPageId(String toCommunityPageId) {
        this.toCommunityPageId = toCommunityPageId;
    }

    public String getToPostId() {
        return toPostId;
    }

    public void setToPostId(String toPostId) {
        this.toPostId = toPostId;
    }

    public User getFromUser() {
        return fromUser;
    }

    public void setFromUser(User fromUser) {
        this.fromUser = fromUser;
    }

    public User getToUser() {
        return toUser;
    }

    public void setToUser(User toUser) {
        this.toUser = toUser;
    }

    public CommunityPage getToCommunityPage() {
        return toCommunityPage;
    }

    public void setToCommunityPage(CommunityPage toCommunityPage) {
        this.toCommunityPage = toCommunityPage;
    }

    public Post getToPost() {
        return toPost;
    }

    public void setToPost(Post toPost) {
        this.toPost = toPost;
    }

    public String getMessageType() {
        return messageType;
    }

    public Map<String, String> getMessageData() {
        return messageData;
    }

    /**
     * Copies every entry into a fresh HashMap, so later changes to the caller's map do not reach
     * this message. Each value is cast to String.
     */
    public void setMessageData(Map<String, String> messageData) {
        this.messageData = new HashMap<String, String>();
        for(String key: messageData.keySet()) {
            Object objVal = messageData.get(key);
            String strVal = (String)objVal;
            this.messageData.put(key, strVal);
        }
    }

    public String getMessageText() {
        return messageText;
    }

    public void setMessageText(String messageText) {
        this.messageText = messageText;
    }

    public boolean hasMessageText() {
        // True only for non-null, non-empty text; getMessagePreview relies on this to prefer text
        // over media.
        return messageText!=null && messageText.length()>0;
    }

    /**
     * For type "service" the holder is built at call time, so messageData, refUser and messageText
     * must already be set. Only the presence of an "eventType" entry matters, not its value. With
     * refUser first name "Ana" the text becomes "Ana enrolled for this program" with userName
     * "Ana". Without both, the message text is used with a null user name. Other types leave
     * serviceMessage as it was.
     */
    public void setMessageType(String messageType) {
        this.messageType = messageType;
        if(messageType!=null && messageType.equals("service")){
            String eventTypeStr = hasEventType("eventType");
            if(eventTypeStr!=null && this.refUser!=null){
                eventTypeStr = this.refUser.getFirstName() + " enrolled for this program";
                setServiceMessage(new ServiceMessage(eventTypeStr, this.refUser.getFirstName()));
            }else{
                setServiceMessage(new ServiceMessage(getMessageText(), null));
            }

        }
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

    /**
     * Chooses a holder by media type. Photo, audio, video and document use the file URI built from
     * the media object's id, and document also uses its original file name. Link uses the stored
     * link plus the title, description and image from the og data. Null or any other type sets no
     * holder, and holders from earlier calls are not cleared.
     */
    public void setMediaObject(MediaObject mediaObject) {
        this.mediaObject = mediaObject;
        if(mediaObject!=null && mediaObject.getMediaType().equals("photo")){
            String imageUri = AppUtils.getFileUri(mediaObject.getId());
            setImage(new Image(imageUri));
        }else if(mediaObject!=null && mediaObject.getMediaType().equals("audio")) {
            String oggUri = AppUtils.getFileUri(mediaObject.getId());
            setVoice(new ChatMessage.Voice(oggUri));
        }else if(mediaObject!=null && mediaObject.getMediaType().equals("video")) {
            String vidUri = AppUtils.getFileUri(mediaObject.getId());
            setVideo(new Video(vidUri));
        }else if(mediaObject!=null && mediaObject.getMediaType().equals("document")){
            String docUri = AppUtils.getFileUri(mediaObject.getId());
            setDocument(new Document(docUri, mediaObject.getOriginalFileName()));
        }else if(mediaObject!=null && mediaObject.getMediaType().equals("link")) {
            String linkUrl = mediaObject.getLink();
            String linkTitle = mediaObject.getOgData("title");
            String linkDesc = mediaObject.getOgData("description");
            String linkImageUrl = mediaObject.getOgData("image");
            setLink(new Link(linkUrl, linkTitle, linkDesc, linkImageUrl));
        }
    }

    public boolean hasMediaType() {
        // Requires a media object that itself reports a media type.
        return this.mediaObject!=null && this.mediaObject.hasMediaType();
    }



    @Override
    public String getParseMode() {
        return parseMode;
    }

    public void setParseMode(String parseMode) {
        this.parseMode = parseMode;
    }

    public Map<String, String> getForwardDetails() {
        return forwardDetails;
    }

    public void setForwardDetails(Map<String, String> forwardDetails) {
        this.forwardDetails = forwardDetails;
    }

    public Map<String, String> getMessageEntities() {
        return messageEntities;
    }

    public void setMessageEntities(Map<String, String> messageEntities) {
        this.messageEntities = messageEntities;
    }

    public String getReplyToMessageId() {
        return replyToMessageId;
    }

    public void setReplyToMessageId(String replyToMessageId) {
        this.replyToMessageId = replyToMessageId;
    }

    public ChatMessage getReplyToMessage() {
        return replyToMessage;
    }

    public void setReplyToMessage(ChatMessage replyToMessage) {
        this.replyToMessage = replyToMessage;
    }

    public int getViewCount() {
        return viewCount;
    }

    public void setViewCount(int viewCount) {
        this.viewCount = viewCount;
    }

    public boolean isSilent() {
        return isSilent;
    }

    public void setSilent(boolean silent) {
        isSilent = silent;
    }

    public String getRefUserId() {
        return refUserId;
    }

    public void setRefUserId(String refUserId) {
        this.refUserId = refUserId;
    }

    public User getRefUser() {
        return refUser;
    }

    public void setRefUser(User refUser) {
        this.refUser = refUser;
    }

    public DateTime getLastEditedAt() {
        return lastEditedAt;
    }

    public void setLastEditedAt(DateTime lastEditedAt) {
        this.lastEditedAt = lastEditedAt;
    }

    public void setLastEditedAt(String lastEditedAtStr) {
        // Parses the string with DateUtils.parseDateTime; the other String-based date setters
        // below follow the same pattern.
        this.lastEditedAt = DateUtils.parseDateTime(lastEditedAtStr);
    }

    public DateTime getReceivedAt() {
        return receivedAt;
    }

    public void setReceivedAt(DateTime receivedAt) {
        this.receivedAt = receivedAt;
    }

    public void setReceivedAt(String receivedAtStr) {
        this.receivedAt = DateUtils.parseDateTime(receivedAtStr);
    }

    public DateTime getSeenAt() {
        return seenAt;
    }

    public void setSeenAt(DateTime seenAt) {
        this.seenAt = seenAt;
    }

    public void setSeenAt(String seenAtStr) {
        this.seenAt = DateUtils.parseDateTime(seenAtStr);
    }

    public void setCreatedAt(DateTime createdAt) {
        this.createdAt = createdAt;
    }

    public void setCreatedAt(String createdAtStr) {
        this.createdAt = DateUtils.parseDateTime(createdAtStr);
    }

    public DateTime getCreatedAtDt() {
        // Returns the raw DateTime, which may be null, unlike getCreatedAt which converts it.
        return createdAt;
    }

    public DateTime getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(DateTime updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setUpdatedAt(String updatedAtStr) {
        this.updatedAt = DateUtils.parseDateTime(updatedAtStr);
    }

    public Image getImage() {
        return image;
    }

    public Voice getVoice() {
        return voice;
    }

    public Video getVideo() {
        return video;
    }

    public Document getDocument() {
        return document;
    }

    public Link getLink() {
        return link;
    }

    public ServiceMessage getServiceMessage() {
        return serviceMessage;
    }

    /**
     * Writes "_id", every id and scalar field, and messageData always. Related users, page, post
     * and media object are nested only when loaded. replyToMessage is serialized recursively, so a
     * reply chain nests one level per reply. All five timestamps go through DateUtils.toString
     * even when null. The transient holders are not written.
     */
    public JSONObject toJSONObject() throws JSONException {
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("_id", this.id);
        jsonObj.put("fromUserId", this.fromUserId);
        if(this.fromUser!=null) {
            jsonObj.put("fromUser", this.fromUser.toJSONObject());
        }
        jsonObj.put("toUserId", this.toUserId);
        if(this.toUser!=null) {
            jsonObj.put("toUser", this.toUser.toJSONObject());
        }
        jsonObj.put("refUserId", this.refUserId);
        if(this.refUser!=null) {
            jsonObj.put("refUser", this.refUser.toJSONObject());
        }
        jsonObj.put("toCommunityPageId", this.toCommunityPageId);
        if(this.toCommunityPage!=null) {
            jsonObj.put("toCommunityPage", this.toCommunityPage.toJSONObject());
        }
        jsonObj.put("toPostId", this.toPostId);
        if(this.toPost!=null) {
            jsonObj.put("toPost", this.toPost.toJSONObject());
        }
        jsonObj.put("messageType", this.messageType);
        jsonObj.put("messageText", this.messageText);

        jsonObj.put("mediaObjectId", this.mediaObjectId);
        if(this.mediaObject!=null) {
            jsonObj.put("mediaObject", this.mediaObject.toJSONObject());
        }
        jsonObj.put("parseMode", this.parseMode);
        jsonObj.put("messageData", new JSONObject(messageData));
        if(this.forwardDetails!=null) {
            jsonObj.put("forwardDetails", new JSONObject(forwardDetails));
        }
        if(this.messageEntities!=null) {
            jsonObj.put("messageEntities", new JSONObject(messageEntities));
        }

        jsonObj.put("replyToMessageId", this.replyToMessageId);
        if(this.replyToMessage!=null) {
            jsonObj.put("replyToMessage", this.replyToMessage.toJSONObject());
        }
        jsonObj.put("viewCount", this.viewCount);
        jsonObj.put("isSilent", this.isSilent);
        jsonObj.put("lastEditedAt", DateUtils.toString(this.lastEditedAt));
        jsonObj.put("receivedAt", DateUtils.toString(this.receivedAt));
        jsonObj.put("seenAt", DateUtils.toString(this.seenAt));
        jsonObj.put("createdAt", DateUtils.toString(this.createdAt));
        jsonObj.put("updatedAt", DateUtils.toString(this.updatedAt));
        return jsonObj;
    }

    public String toJSONString() throws JSONException {
        return this.toJSONObject().toString();
    }

    @Override
    public String getMediaType() {
        if(hasMediaType()) {
            return getMediaObject().getMediaType();
        }
        return "";
    }

    @Override
    public String getMediaFileName() {
        if(this.mediaObject!=null) {
            return this.mediaObject.getOriginalFileName();
        }
        return "";
    }

    /**
     * Priority is text, then an icon string for the media type from AppUtils, then the literal
     * "New Message".
     */
    public String getMessagePreview(){
        if(hasMessageText()){
            return getMessageText();
        }else if(hasMediaType()){
            String mediaType = this.mediaObject.getMediaType();
            return AppUtils.getMessageIconByMediaType(mediaType);
        }else {
            return "New Message";
        }
    }

    /**
     * Returns the messageData value stored under the given key, or null when the map is null or
     * the key is absent; setMessageType only checks the result for null.
     */
    public String hasEventType(String eventType){
        if (messageData==null){
            return null;
        }else if(messageData.containsKey(eventType)){
            return messageData.get(eventType);
        }
        return null;
    }


    /**
     * Has no getter; ChatMessage reads the url field directly through getImageUrl.
     */
    public static class Image {

        private String url;

        public Image(String url) {
            this.url = url;
        }
    }

    public static class Voice {

        private String url;

        public Voice(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }

    public static class Video {

        private String url;

        public Video(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }

    public static class Document {

        private String url;
        private String fileName;

        public Document(String url, String fileName){
            this.url = url;
            this.fileName = fileName;
        }

        public String getDocumentFileName(){
            return fileName;
        }

        public String getUrl() {
            return url;
        }

    }

    public static class Link {

        private String url;
        private String title;
        private String desc;
        private String imageUrl;


        public Link(String url, String title, String desc, String imageUrl){
            this.url = url;
            this.title = title;
            this.desc = desc;
            this.imageUrl = imageUrl;
        }

        public String getUrl() {
            return url;
        }

        public String getTitle(){
            return title;
        }

        public String getDesc(){
            return desc;
        }

        public String getImageUrl(){
            return imageUrl;
        }
    }

    public static class ServiceMessage {
        /**
         * Text and optional user name shown for service messages; userName is null when no
         * referenced user was applied.
         */
        private String messageTxt;
        private String userName;

        public ServiceMessage(String messageTxt, String userName){
            this.messageTxt = messageTxt;
            this.userName = userName;
        }

        public String getMessageTxt(){
            return messageTxt;
        }

        public String getUsername() {
            return userName;
        }
    }


    /**
     * Always returns "Sent", regardless of receivedAt or seenAt.
     */
    public String getStatus(){
        return "Sent";
    }

}
