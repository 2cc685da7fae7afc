/*
 * Holds one user's enrolment in a program together with its order and payment state, and turns it
 * into JSON. The user and program are each kept as an id and an optional loaded object. A second
 * Program reference, programData, is serialized under its own key, and every nested object is
 * written only when non-null. Order data is a string map that can be set either from a map or from
 * a JSONObject, while payment data is a single string.
 */
package org.calladex.messenger2.models;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.calladex.messenger2.utils.DateUtils;
import org.calladex.messenger2.utils.JSONUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class UserProgram extends BaseModel {
    private String userId = "";
    private User user = null;
    
    private String programId = "";
    private Program program = null;
    private Program programData = null;

    /**
     * Unlike the fresh map built by the JSON setter, this can become null or be shared with a
     * caller through the map setter, which is why the key getter checks for null.
     */
    private Map<String, String> rzpOrderData = new HashMap<>();
    private boolean rzpOrderCreated = false;

    private boolean rzpPaymentSuccess = false;
    private String rzpPaymentData = "";

    private boolean isActive = false;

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

    public Program getProgramData() {
        return programData;
    }

    public void setProgramData(Program programData) {
        this.programData = programData;
    }

    /**
     * Returns the live map, not a copy, so changes the caller makes change this object's order
     * data.
     */
    public Map<String, String> getRzpOrderData() {
        return rzpOrderData;
    }

    /**
     * Stores the reference as given. Null is accepted and makes getRzpOrderData(key) return "" for
     * every key.
     */
    public void setRzpOrderData(Map<String, String> rzpOrderData) {
        this.rzpOrderData = rzpOrderData;
    }

    public String getRzpOrderData (final String key) {
        if (rzpOrderData != null && rzpOrderData.containsKey(key)) {
            return rzpOrderData.get(key);
        } else {
            return "";
        }
    }

    public void setRzpOrderData(JSONObject jData) {
        // A fresh map replaces whatever the map setter stored, so the caller's earlier map is no
        // longer touched. Null input leaves the new map empty.
        rzpOrderData = new HashMap<>();
        if (jData == null) return;
        Iterator<String> keys = jData.keys();
        while(keys.hasNext()) {
            String key = keys.next();
            // A key whose read throws JSONException is dropped, and the remaining keys are still
            // read.
            try {
                rzpOrderData.put(key, JSONUtils.getStringFromJSON(jData, key));
            } catch (JSONException e) {}
        }
    }

    public boolean isRzpOrderCreated() {
        return rzpOrderCreated;
    }

    public void setRzpOrderCreated(boolean rzpOrderCreated) {
        this.rzpOrderCreated = rzpOrderCreated;
    }

    public boolean isRzpPaymentSuccess() {
        return rzpPaymentSuccess;
    }

    public void setRzpPaymentSuccess(boolean rzpPaymentSuccess) {
        this.rzpPaymentSuccess = rzpPaymentSuccess;
    }

    public String getRzpPaymentData() {
        return rzpPaymentData;
    }

    public void setRzpPaymentData(String rzpPaymentData) {
        this.rzpPaymentData = rzpPaymentData;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        JSONObject jData = new JSONObject();
        jData.put("_id", id);
        jData.put("userId", userId);
        if(user != null) {
            jData.put("user", user.toJSONObject());
        }
        jData.put("programId", programId);
        if(program != null) {
            jData.put("program", program.toJSONObject());
        }
        if(programData != null) {
            jData.put("programData", programData.toJSONObject());
        }
        // The order data map is not written, and rzpPaymentData goes out as the raw string.
        jData.put("rzpOrderCreated", rzpOrderCreated);
        jData.put("rzpPaymentData", rzpPaymentData);
        jData.put("rzpPaymentSuccess", rzpPaymentSuccess);
        jData.put("isActive", isActive);
        jData.put("createdAt", DateUtils.toString(createdAt));
        jData.put("updatedAt", DateUtils.toString(updatedAt));
        return jData;
    }
}
