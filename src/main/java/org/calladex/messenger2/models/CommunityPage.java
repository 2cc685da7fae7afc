/*
 * Models one page that belongs to a community: its type, title, description, icon, display order,
 * member count, resources link and an optional media object. Like Community, it keeps the parent
 * community and the media both as ids and as optional loaded objects. toJSONObject writes the page
 * fields and embeds the community when it is loaded, and getMediaObjectUri turns the media id into
 * an address, with a default image when the id is empty.
 */
package org.calladex.messenger2.models;

import org.calladex.messenger2.config.Constants;
import org.calladex.messenger2.utils.AppUtils;
import org.calladex.messenger2.utils.DateUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class CommunityPage extends BaseModel {

    private String communityId = "";
    private Community community = null;
    private String pageType = "";
    private String title = "";
    private String description = "";
    private String iconName = "";
    private int displayOrder = 0;
    /**
     * Starts at 1, whereas Community.membersCount starts at 0.
     */
    private int membersCount = 1;
    private String resourcesUrl = "";
    private String mediaObjectId = "";
    private MediaObject mediaObject = null;

    public CommunityPage() {}

    /**
     * Shallow copy: the community and mediaObject references are shared with the source page, so
     * changes made through one page's loaded objects show in the other. The argument must not be
     * null.
     */
    public CommunityPage(CommunityPage communityPage) {
        super();
        this.id = communityPage.getId();
        this.communityId = communityPage.getCommunityId();
        this.community = communityPage.getCommunity();
        this.pageType = communityPage.getPageType();
        this.title = communityPage.getTitle();
        this.description = communityPage.getDescription();
        this.membersCount = communityPage.getMembersCount();
        this.iconName = communityPage.getIconName();
        this.displayOrder = communityPage.getDisplayOrder();
        this.resourcesUrl = communityPage.getResourcesUrl();
        this.mediaObjectId = communityPage.getMediaObjectId();
        this.mediaObject = communityPage.getMediaObject();
    }

    public int getMembersCount() {
        return membersCount;
    }

    public void setMembersCount(int membersCount) {
        this.membersCount = membersCount;
    }

    public String getResourcesUrl() {
        return resourcesUrl;
    }

    public void setResourcesUrl(String resourcesUrl) {
        this.resourcesUrl = resourcesUrl;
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

    public String getPageType() {
        return pageType;
    }

    public void setPageType(String pageType) {
        this.pageType = pageType;
    }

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

    public String getIconName() {
        return iconName;
    }

    public void setIconName(String iconName) {
        this.iconName = iconName;
    }

    public int getDisplayOrder() {
        return displayOrder;
    }

    public void setDisplayOrder(int displayOrder) {
        this.displayOrder = displayOrder;
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        JSONObject jPage = new JSONObject();

        jPage.put("_id", this.id);
        jPage.put("communityId", this.communityId);
        // The community is embedded in full through Community.toJSONObject, which in turn embeds
        // its own owner and pictures when those are loaded.
        if ( this.community != null ) {
            jPage.put("community", this.community.toJSONObject());
        }
        jPage.put("pageType", this.pageType);
        jPage.put("title", this.title);
        jPage.put("description", this.description);
        jPage.put("iconName", this.iconName);
        // displayOrder and membersCount go out as JSON numbers, not strings.
        jPage.put("displayOrder", this.displayOrder);
        jPage.put("resourcesUrl", this.resourcesUrl);
        jPage.put("membersCount", this.membersCount);
        jPage.put("createdAt", DateUtils.toString(this.createdAt));
        jPage.put("updatedAt", DateUtils.toString(this.updatedAt));

        return jPage;
    }

    public String getMediaObjectUri() {
        // A non-empty mediaObjectId resolves to the full file URI, not a thumbnail; an empty one
        // falls back to the same default constant Community uses for a missing profile picture.
        // mediaObjectId must not be null, since length() is called on it.
        if ( this.mediaObjectId.length() > 0 ) {
            return AppUtils.getFileUri(this.mediaObjectId);
        } else {
            return Constants.COMMUNITY_DEFAULT_IMAGE;
        }
    }
}
