/*
 * Holds one community's profile as a mutable model: text fields, visibility flags, owner and
 * picture references kept both as ids and as optional loaded objects, tag ids and tags, and
 * timestamps from BaseModel. The copy constructor duplicates another instance field by field, and
 * toJSONObject turns the instance back into a JSON object whose keys follow the field names. The
 * two URI helpers turn picture ids into image addresses, with a default image when an id is empty.
 * String fields start as empty strings so that the length checks in getJoinCtaText and the URI
 * helpers work on a fresh object; intro and urlSlug instead start as null.
 */
package org.calladex.messenger2.models;

import java.util.Vector;

import org.calladex.messenger2.config.Constants;
import org.calladex.messenger2.utils.AppUtils;
import org.calladex.messenger2.utils.DateUtils;
import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class Community extends BaseModel {

    private String name = "";
    private String description = "";
    private String profilePicId = "";
    /**
     * Optional loaded picture; getProfilePicUri reads only profilePicId, so setting this object
     * alone leaves the URI at the default image.
     */
    private MediaObject profilePic = null;
    private String coverPicId = "";
    private MediaObject coverPic = null;
    private String ownerId = "";
    /**
     * Optional loaded owner; toJSONObject embeds it under owner only when it is non-null, while
     * ownerId is always written.
     */
    private User owner = null;
    private boolean isPublic = false;
    private boolean isInviteOnly = false;
    /**
     * A new community starts private and free, and neither public nor invite-only; each flag has
     * its own setter and no setter changes another flag.
     */
    private boolean isPrivate = true;
    private boolean isFree = true;
    private int membersCount = 0;
    private String companyId = "";
    private String locationStr = "";
    private String website = "";
    private String joinCtaText = "";
    private String joinMessage = "";
    private String primaryColor = "";
    private String secondaryColor = "";
    /**
     * Tag ids and loaded Tag objects are separate vectors; setting one leaves the other as it was.
     */
    private Vector<String> tagIds = new Vector<>();
    private Vector<Tag> tags = new Vector<>();
    private boolean isActive = false;

    /**
     * Unlike the other strings, intro and urlSlug default to null, so toJSONObject leaves their
     * keys out until they are set, because org.json drops a key whose put value is null.
     */
    private String intro;

    private String urlSlug;

    public Community() {}

    /**
     * Makes a shallow copy: strings and flags are copied, but profilePic, coverPic, owner and both
     * tag vectors are the same objects as in the source, so adding a tag to the copy's vector also
     * changes the source. The argument must not be null.
     */
    public Community( Community community ) {
        super();
        this.id = community.getId();
        this.name = community.getName();
        this.intro = community.getIntro();
        this.description = community.getDescription();
        this.urlSlug = community.getUrlSlug();
        this.profilePicId = community.getProfilePicId();
        this.profilePic = community.getProfilePic();
        this.coverPicId = community.getCoverPicId();
        this.coverPic = community.getCoverPic();
        this.ownerId = community.getOwnerId();
        this.owner = community.getOwner();
        this.isPrivate = community.isPrivate();
        this.isFree = community.isFree();
        this.isInviteOnly = community.isInviteOnly();
        this.isPublic = community.isPublic();
        this.isFree = community.isFree();
        this.membersCount = community.getMembersCount();
        this.companyId = community.getCompanyId();
        this.locationStr = community.getLocationStr();
        this.website = community.getWebsite();
        // Reads the field directly rather than calling getJoinCtaText, so an empty text stays
        // empty in the copy instead of being replaced by the default label.
        this.joinCtaText = community.joinCtaText;
        this.joinMessage = community.getJoinMessage();
        this.primaryColor = community.getPrimaryColor();
        this.secondaryColor = community.getSecondaryColor();
        this.tagIds = community.getTagIds();
        this.tags = community.getTags();
        this.isActive = community.isActive();
        this.createdAt = community.getCreatedAt();
        this.updatedAt = community.getUpdatedAt();
    }

    public String getUrlSlug() {
        return urlSlug;
    }

    public void setUrlSlug(String urlSlug) {
        this.urlSlug = urlSlug;
    }

    public String getIntro() {
        return intro;
    }

    public void setIntro(String intro) {
        this.intro = intro;
    }

    public Vector<Tag> getTags() {
        return tags;
    }

    public void setTags(Vector<Tag> tags) {
        this.tags = tags;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName( String name ) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getProfilePicId() {
        return profilePicId;
    }

    public void setProfilePicId(String profilePicId) {
        this.profilePicId = profilePicId;
    }

    public String getCoverPicId() {
        return coverPicId;
    }

    public void setCoverPicId(String coverPicId) {
        this.coverPicId = coverPicId;
    }

    public MediaObject getProfilePic() {
        return profilePic;
    }

    public void setProfilePic(MediaObject profilePic) {
        this.profilePic = profilePic;
    }

    public MediaObject getCoverPic() {
        return coverPic;
    }

    public void setCoverPic(MediaObject coverPic) {
        this.coverPic = coverPic;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public User getOwner() {
        return owner;
    }

    public void setOwner(User owner) {
        this.owner = owner;
    }

    public boolean isPublic() {
        return isPublic;
    }

    public void setPublic(boolean aPublic) {
        isPublic = aPublic;
    }

    public boolean isInviteOnly() {
        return isInviteOnly;
    }

    public void setInviteOnly(boolean inviteOnly) {
        isInviteOnly = inviteOnly;
    }

    public boolean isPrivate() {
        return isPrivate;
    }

    public void setPrivate(boolean aPrivate) {
        isPrivate = aPrivate;
    }

    public String getJoinCtaText() {
        // Falls back to a fixed label when the stored text is empty, e.g. joinCtaText "" returns
        // "Join Town" while "Sign up" is returned unchanged; the field must not be null, since
        // length() is called on it.
        if ( joinCtaText.length() > 0 ) {
            return joinCtaText;
        }
        return "Join Town";
    }

    public void setJoinCtaText(String joinCtaText) {
        this.joinCtaText = joinCtaText;
    }

    public int getMembersCount() {
        return membersCount;
    }

    public void setMembersCount(int membersCount) {
        this.membersCount = membersCount;
    }

    public String getCompanyId() {
        return companyId;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public String getLocationStr() {
        return locationStr;
    }

    public void setLocationStr(String locationStr) {
        this.locationStr = locationStr;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public boolean isFree() {
        return isFree;
    }

    public void setFree(boolean free) {
        isFree = free;
    }

    public String getJoinMessage() {
        return joinMessage;
    }

    public void setJoinMessage(String joinMessage) {
        this.joinMessage = joinMessage;
    }

    public String getPrimaryColor() {
        return primaryColor;
    }

    public void setPrimaryColor(String primaryColor) {
        this.primaryColor = primaryColor;
    }

    public String getSecondaryColor() {
        return secondaryColor;
    }

    public void setSecondaryColor(String secondaryColor) {
        this.secondaryColor = secondaryColor;
    }

    public Vector<String> getTagIds() {
        return tagIds;
    }

    public void setTagIds(Vector<String> tagIds) {
        this.tagIds = tagIds;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    @Override
    public DateTime getCreatedAt() {
        return createdAt;
    }

    @Override
    public void setCreatedAt(DateTime createdAt) {
        this.createdAt = createdAt;
    }

    @Override
    public DateTime getUpdatedAt() {
        return updatedAt;
    }

    @Override
    public void setUpdatedAt(DateTime updatedAt) {
        this.updatedAt = updatedAt;
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        JSONObject jCommunity = new JSONObject();

        // Keys match the field names except the id, which is stored under _id.
        jCommunity.put("_id", this.id);
        jCommunity.put("name", this.name);
        jCommunity.put("intro", this.intro);
        jCommunity.put("description", this.description);
        jCommunity.put("urlSlug", this.urlSlug);
        jCommunity.put("profilePicId", this.profilePicId);
        // Nested objects are embedded through their own toJSONObject only when loaded; the
        // matching id keys are written either way.
        if ( this.profilePic != null ) {
            jCommunity.put("profilePic", this.profilePic.toJSONObject());
        }
        jCommunity.put("coverPicId", this.coverPicId);
        if ( this.coverPic != null ) {
            jCommunity.put("coverPic", this.coverPic.toJSONObject());
        }
        jCommunity.put("ownerId", this.ownerId);
        if ( this.owner != null ) {
            jCommunity.put("owner", this.owner.toJSONObject());
        }
        jCommunity.put("isPublic", this.isPublic);
        jCommunity.put("isInviteOnly", this.isInviteOnly);
        jCommunity.put("isPrivate", this.isPrivate);
        jCommunity.put("isFree", this.isFree);
        jCommunity.put("membersCount", this.membersCount);
        jCommunity.put("companyId", this.companyId);
        jCommunity.put("joinCtaText", this.joinCtaText);
        jCommunity.put("joinMessage", this.joinMessage);
        jCommunity.put("primaryColor", this.primaryColor);
        jCommunity.put("secondaryColor", this.secondaryColor);
        // The Tag elements go through their own toJSONObject. tagIds is stored as an object.
        if (this.tags != null) {
            jCommunity.put("tags", toJSONArray(this.tags));
        }
        jCommunity.put("tagIds", (Object) this.tagIds);
        // Timestamps are turned into strings by DateUtils before they are stored.
        jCommunity.put("createdAt", DateUtils.toString(this.createdAt));
        jCommunity.put("updatedAt", DateUtils.toString(this.updatedAt));

        return jCommunity;
    }

    public String getProfilePicUri() {
        // An empty profilePicId gives the default community image; otherwise a 100x100 thumbnail
        // URI is built from the id. The field must not be null, since length() is called on it.
        if ( this.profilePicId.length() > 0 ) {
            return AppUtils.getThumbnailUri(this.profilePicId, "100x100");
        } else {
            return Constants.COMMUNITY_DEFAULT_IMAGE;
        }
    }

    public String getCoverPicUri() {
        // Unlike the profile picture, the cover resolves to the full file URI rather than a sized
        // thumbnail, and an empty coverPicId falls back to a separate default cover image.
        if ( this.coverPicId.length() > 0 ) {
            return AppUtils.getFileUri(this.coverPicId);
        } else {
            return Constants.COMMUNITY_DEFAULT_COVER_IMAGE;
        }
    }
}
