/*
 * Models a user account for the messenger: profile text, phone number, pictures, onboarding
 * progress, activity times, a score and community limits. It implements ChatKit's IUser so chat
 * views can show it, mapping getName to the display-name fallback chain and getAvatar to a
 * thumbnail URI built from the profile picture id. Onboarding progress is a map from stage name to
 * a completed flag. That map can be replaced from a generic map, queried per stage, or marked one
 * stage at a time. toJSONObject writes every field, nesting phone number and pictures only when
 * loaded.
 */
package org.calladex.messenger2.models;

import com.stfalcon.chatkit.commons.models.IUser;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.calladex.messenger2.config.Constants;
import org.calladex.messenger2.utils.AppUtils;
import org.calladex.messenger2.utils.DateUtils;
import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class User extends BaseModel implements IUser {

    /**
     * The id and the loaded PhoneNumber are separate fields; setting one does not update the
     * other.
     */
    private String phoneNumberId = "";
    private PhoneNumber phoneNumber = null;

    private String userName = "";
    private String email = "";
    private String firstName = "";
    private String middleName = "";
    private String lastName = "";
    private String fullName = "";
    private String displayName = "";
    private String bio = "";
    private String websiteUrl = "";
    private String locationStr = "";

    private String profilePicId = "";
    private String coverPicId = "";

    private MediaObject profilePic = null;
    private MediaObject coverPic = null;

    private boolean isProfileReady = false;
    /**
     * Stage name to completed flag; a stage missing from the map counts as not complete.
     */
    private Map<String, Boolean> onboardingStatus = new HashMap<>();

    private DateTime lastActiveDt = null;
    private DateTime lastLoginDt = null;
    private DateTime lastLogoutDt = null;

    private double score = 0;

    /**
     * Both counts start at 0 and are only stored and serialized here; nothing in this class
     * compares them.
     */
    private int numCommunitiesJoined = 0;
    private int numCommunitiesAllowed = 0;

    public String getPhoneNumberId() {
        return phoneNumberId;
    }

    public void setPhoneNumberId(String phoneNumberId) {
        this.phoneNumberId = phoneNumberId;
    }

    public PhoneNumber getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(PhoneNumber phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    /**
     * Falls back through displayName, then fullName, then first and last name joined with a space
     * only when both are present, then "Anonymous"; middleName is never used. For example, first
     * "Ana" and last "Lee" give "Ana Lee", and an empty first with last "Lee" gives "Lee". Each
     * field is read with length(), so all must be non-null.
     */
    public String getDisplayName() {
        if (displayName.length() > 0) return displayName;
        else if (fullName.length() > 0) return fullName;
        else if (firstName.length() > 0 || lastName.length() > 0) {
            String _fullName = firstName;
            if (lastName.length() > 0) _fullName = firstName + (firstName.length() > 0 ? " " : "") + lastName;
            return _fullName;
        }
        else return "Anonymous";
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getBio() {
        return bio;
    }

    public void setBio(String bio) {
        this.bio = bio;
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

    public boolean isProfileReady() {
        return isProfileReady;
    }

    public void setProfileReady(boolean profileReady) {
        isProfileReady = profileReady;
    }

    public Map<String, Boolean> getOnboardingStatus() {
        return onboardingStatus;
    }

    /**
     * Replaces the whole map. A value counts as complete only if it equals Boolean true, so a
     * string "true" or the number 1 is stored as false.
     */
    public void setOnboardingStatus(Map<String, Object> onboardingStatus) {
        this.onboardingStatus = new HashMap<>();
        Set<String> keys = onboardingStatus.keySet();
        for (String key: keys) {
            // equals(true) is called on the stored value, so every key needs a non-null value
            // here.
            boolean isComplete = onboardingStatus.get(key).equals(true);
            this.onboardingStatus.put(key, isComplete);
        }
    }

    public double getScore() {
        return score;
    }

    public void setScore(double score) {
        this.score = score;
    }

    public DateTime getLastActiveDt() {
        return lastActiveDt;
    }

    public void setLastActiveDt(DateTime lastActiveDt) {
        this.lastActiveDt = lastActiveDt;
    }

    /**
     * The string overloads parse with DateUtils.parseDateTime; the DateTime overloads store the
     * value as given.
     */
    public void setLastActiveDt(String dt) {
        this.lastActiveDt = DateUtils.parseDateTime(dt);
    }

    public DateTime getLastLoginDt() {
        return lastLoginDt;
    }

    public void setLastLoginDt(DateTime lastLoginDt) {
        this.lastLoginDt = lastLoginDt;
    }

    public void setLastLoginDt(String dt) {
        this.lastLoginDt = DateUtils.parseDateTime(dt);
    }

    public DateTime getLastLogoutDt() {
        return lastLogoutDt;
    }

    public void setLastLogoutDt(DateTime lastLogoutDt) {
        this.lastLogoutDt = lastLogoutDt;
    }

    public void setLastLogoutDt(String dt) {
        this.lastLogoutDt = DateUtils.parseDateTime(dt);
    }

    public int getNumCommunitiesJoined() {
        return numCommunitiesJoined;
    }

    public void setNumCommunitiesJoined(int numCommunitiesJoined) {
        this.numCommunitiesJoined = numCommunitiesJoined;
    }

    public int getNumCommunitiesAllowed() {
        return numCommunitiesAllowed;
    }

    public void setNumCommunitiesAllowed(int numCommunitiesAllowed) {
        this.numCommunitiesAllowed = numCommunitiesAllowed;
    }

    /**
     * ChatKit reads the name through this, so chat views show the same fallback as getDisplayName.
     */
    @Override
    public String getName() {
        return getDisplayName();
    }

    /**
     * ChatKit loads the avatar from this URI, which is the 100x100 thumbnail or the default image.
     */
    @Override
    public String getAvatar() {
        return getProfilePicUri();
    }

    public String getWebsiteUrl() {
        return websiteUrl;
    }

    public void setWebsiteUrl(String websiteUrl) {
        this.websiteUrl = websiteUrl;
    }

    public String getLocationStr() {
        return locationStr;
    }

    public void setLocationStr(String locationStr) {
        this.locationStr = locationStr;
    }

    /**
     * Date fields go through DateUtils.toString whether they are set or still null.
     */
    @Override
    public JSONObject toJSONObject() throws JSONException {
        JSONObject jObj = new JSONObject();
        jObj.put("_id", this.id);
        jObj.put("phoneNumberId", this.phoneNumberId);
        if (this.phoneNumber != null)
            jObj.put("phoneNumber", this.phoneNumber.toJSONObject());
        jObj.put("userName", this.userName);
        jObj.put("email", this.email);
        jObj.put("firstName", this.firstName);
        jObj.put("middleName", this.middleName);
        jObj.put("lastName", this.lastName);
        jObj.put("fullName", this.fullName);
        jObj.put("displayName", this.displayName);
        jObj.put("bio", this.bio);
        jObj.put("websiteUrl", this.websiteUrl);
        jObj.put("locationStr", this.locationStr);
        jObj.put("profilePicId", this.profilePicId);
        jObj.put("coverPicId", this.coverPicId);
        if (this.profilePic != null)
            jObj.put("profilePic", this.profilePic.toJSONObject());
        if (this.coverPic != null)
            jObj.put("coverPic", this.coverPic.toJSONObject());
        jObj.put("isProfileReady", this.isProfileReady);
        // The Boolean map becomes a JSONObject with one key per stage.
        jObj.put("onboardingStatus", new JSONObject(this.onboardingStatus));
        jObj.put("score", this.score);
        jObj.put("numCommunitiesJoined", this.numCommunitiesJoined);
        jObj.put("numCommunitiesAllowed", this.numCommunitiesAllowed);
        jObj.put("lastActiveDt", DateUtils.toString(this.lastActiveDt));
        jObj.put("lastLoginDt", DateUtils.toString(this.lastLoginDt));
        jObj.put("lastLogoutDt", DateUtils.toString(this.lastLogoutDt));
        jObj.put("createdAt", DateUtils.toString(this.createdAt));
        jObj.put("updatedAt", DateUtils.toString(this.updatedAt));
        return jObj;
    }

    /**
     * An empty profilePicId selects Constants.USER_DEFAULT_IMAGE; otherwise
     * AppUtils.getThumbnailUri builds a 100x100 thumbnail URI from the id.
     */
    public String getProfilePicUri() {
        return (this.profilePicId.length() > 0) ?
                AppUtils.getThumbnailUri(this.profilePicId, "100x100") : Constants.USER_DEFAULT_IMAGE;
    }

    /**
     * Fills the <mediaObjectId> placeholder in Constants.MEDIA_URI with the picture id and appends
     * /download for the full-size file. replaceAll treats the placeholder as a regular-expression
     * pattern. An empty id again gives the default image.
     */
    public String getProfilePicFullUri() {
        return (this.profilePicId.length() > 0) ?
                Constants.MEDIA_URI.replaceAll("<mediaObjectId>", this.profilePicId) + "/download"
                : Constants.USER_DEFAULT_IMAGE;
    }

    /**
     * Returns false for a null map or an unknown stage, and otherwise the stored flag.
     */
    public boolean isOnboardingStageComplete(String stageName) {
        if (this.onboardingStatus == null) return false;
        if (onboardingStatus.containsKey(stageName)) {
            return this.onboardingStatus.get(stageName);
        } else {
            return false;
        }
    }

    /**
     * Creates the map first if it is null, then records the stage as done; marking a stage twice
     * just writes true over true.
     */
    public void setOnboardingStageComplete(String stageName) {
        if (this.onboardingStatus == null)
            this.onboardingStatus = new HashMap<>();
        this.onboardingStatus.put(stageName, true);
    }
}
