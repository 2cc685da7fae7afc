/*
 * Holds one phone number record with its country code, a verified flag and the time of the last
 * login attempt, on top of the id and timestamps inherited from BaseModel, and turns it into a
 * JSONObject through toJSONObject. The login-attempt time can be set either as a DateTime or as a
 * string that DateUtils.parseDateTime converts, and toJSONObject writes every date back out
 * through DateUtils.toString.
 */
package org.calladex.messenger2.models;

import org.calladex.messenger2.utils.DateUtils;
import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class PhoneNumber extends BaseModel {

    private String countryCode = "";
    private String phoneNumber = "";
    private boolean isVerified = false;
    /**
     * Stays null until one of the two setters assigns it, so toJSONObject may hand null to
     * DateUtils.toString.
     */
    private DateTime lastLoginAttemptDt = null;

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public boolean isVerified() {
        return isVerified;
    }

    public void setVerified(boolean verified) {
        isVerified = verified;
    }

    public DateTime getLastLoginAttemptDt() {
        return lastLoginAttemptDt;
    }

    public void setLastLoginAttemptDt(DateTime lastLoginAttemptDt) {
        this.lastLoginAttemptDt = lastLoginAttemptDt;
    }

    public void setLastLoginAttemptDt(String lastLoginAttemptDt) {
        this.lastLoginAttemptDt = DateUtils.parseDateTime(lastLoginAttemptDt);
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        JSONObject jObj = new JSONObject();
        jObj.put("_id", this.id);
        jObj.put("countryCode", this.countryCode);
        jObj.put("phoneNumber", this.phoneNumber);
        jObj.put("isVerified", this.isVerified);
        jObj.put("lastLoginAttemptDt", DateUtils.toString(this.lastLoginAttemptDt));
        jObj.put("createdAt", DateUtils.toString(this.createdAt));
        jObj.put("updatedAt", DateUtils.toString(this.updatedAt));
        return jObj;
    }

}
