/*
 * Holds one login session of a user (its hash, the client IP, device text and an expiry time) and
 * turns it into JSON under the _id key plus the field names. The expiry can be set as a DateTime
 * or as a string that DateUtils parses, and it stays null until either setter runs.
 */
package org.calladex.messenger2.models;

import org.calladex.messenger2.utils.DateUtils;
import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class UserSession extends BaseModel {
    private String userId = "";
    private String sessionHash = "";
    private String ipAddress = "";
    private String deviceDetails = "";
    private DateTime expiresAt = null;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getSessionHash() {
        return sessionHash;
    }

    public void setSessionHash(String sessionHash) {
        this.sessionHash = sessionHash;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getDeviceDetails() {
        return deviceDetails;
    }

    public void setDeviceDetails(String deviceDetails) {
        this.deviceDetails = deviceDetails;
    }

    public DateTime getExpiresAt() {
        return expiresAt;
    }

    public void setExpiresAt(DateTime expiresAt) {
        this.expiresAt = expiresAt;
    }

    /**
     * Lets the expiry come straight from a stored string. The parse result replaces any earlier
     * value, whatever DateUtils.parseDateTime returns.
     */
    public void setExpiresAt(final String expiresAt) {
        this.expiresAt = DateUtils.parseDateTime(expiresAt);
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        JSONObject jData = new JSONObject();
        jData.put("_id", id);
        jData.put("userId", userId);
        jData.put("sessionHash", sessionHash);
        jData.put("ipAddress", ipAddress);
        jData.put("deviceDetails", deviceDetails);
        // expiresAt, like createdAt and updatedAt from BaseModel, is turned into a string by
        // DateUtils before it is written.
        jData.put("expiresAt", DateUtils.toString(expiresAt));
        jData.put("createdAt", DateUtils.toString(createdAt));
        jData.put("updatedAt", DateUtils.toString(updatedAt));
        return jData;
    }
}
