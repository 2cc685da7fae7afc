/*
 * Holds the state of one user's payment for a community under a pricing plan, and turns it into
 * JSON. The user, community and plan are each kept both as an id string and as an optional loaded
 * object. toJSONObject always writes the ids and adds a nested object only when it is non-null.
 * Three boolean flags record the order, subscription and payment steps. Each step also has a
 * string map, filled from a JSONObject by its setter and read one key at a time by its getter.
 */
package org.calladex.messenger2.models;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.calladex.messenger2.utils.DateUtils;
import org.calladex.messenger2.utils.JSONUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class UserCommunityPayment extends BaseModel {
    private User user = null;
    private String userId = "";
    
    private Community community = null;
    private String communityId = "";

    private PricingPlan pricingPlan = null;
    private String pricingPlanId = "";

    private boolean rzpOrderCreated = false;
    /**
     * This is never null in this class, since every assignment creates a new HashMap. Its values
     * are the strings read key by key from the JSON given to setRzpOrderData.
     */
    private Map<String, String> rzpOrderData = new HashMap<>();

    private String rzpPlanId = "";

    private boolean rzpSubscriptionCreated = false;
    private Map<String, String> rzpSubscriptionData = new HashMap<>();

    private boolean rzpPaymentSuccess = false;
    private Map<String, String> rzpPaymentData = new HashMap<>();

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

    public Community getCommunity() {
        return community;
    }

    public void setCommunity(Community community) {
        this.community = community;
    }

    public String getCommunityId() {
        return communityId;
    }

    public void setCommunityId(String communityId) {
        this.communityId = communityId;
    }

    public PricingPlan getPricingPlan() {
        return pricingPlan;
    }

    public void setPricingPlan(PricingPlan pricingPlan) {
        this.pricingPlan = pricingPlan;
    }

    public String getPricingPlanId() {
        return pricingPlanId;
    }

    public void setPricingPlanId(String pricingPlanId) {
        this.pricingPlanId = pricingPlanId;
    }

    public boolean isRzpOrderCreated() {
        return rzpOrderCreated;
    }

    public void setRzpOrderCreated(boolean rzpOrderCreated) {
        this.rzpOrderCreated = rzpOrderCreated;
    }

    /**
     * Returns the stored string for key, or "" when the key was never stored, so callers test for
     * an empty string rather than null. For example, after setRzpOrderData with {"id":"x"}, a
     * lookup of "status" gives "".
     */
    public String getRzpOrderData (final String key) {
        if (rzpOrderData != null && rzpOrderData.containsKey(key)) {
            return rzpOrderData.get(key);
        } else {
            return "";
        }
    }

    public void setRzpOrderData(JSONObject jData) {
        // The map is replaced before the null check, so passing null clears any data from an
        // earlier call instead of keeping it.
        rzpOrderData = new HashMap<>();
        if (jData == null) return;
        Iterator<String> keys = jData.keys();
        while(keys.hasNext()) {
            String key = keys.next();
            // A key whose read throws JSONException is skipped and the loop moves on, so one bad
            // value drops only that entry.
            try {
                rzpOrderData.put(key, JSONUtils.getStringFromJSON(jData, key));
            } catch (JSONException e) {}
        }
    }

    public String getRzpPlanId() {
        return rzpPlanId;
    }

    public void setRzpPlanId(String rzpPlanId) {
        this.rzpPlanId = rzpPlanId;
    }

    public boolean isRzpSubscriptionCreated() {
        return rzpSubscriptionCreated;
    }

    public void setRzpSubscriptionCreated(boolean rzpSubscriptionCreated) {
        this.rzpSubscriptionCreated = rzpSubscriptionCreated;
    }

    public String getRzpSubscriptionData (final String key) {
        if (rzpSubscriptionData != null && rzpSubscriptionData.containsKey(key)) {
            return rzpSubscriptionData.get(key);
        } else {
            return "";
        }
    }

    public void setRzpSubscriptionData(JSONObject jData) {
        // This uses the same replace-then-fill steps as setRzpOrderData: null clears the map, and
        // each key is read on its own.
        rzpSubscriptionData = new HashMap<>();
        if (jData == null) return;
        Iterator<String> keys = jData.keys();
        while(keys.hasNext()) {
            String key = keys.next();
            try {
                rzpSubscriptionData.put(key, JSONUtils.getStringFromJSON(jData, key));
            } catch (JSONException e) {}
        }
    }

    public boolean isRzpPaymentSuccess() {
        return rzpPaymentSuccess;
    }

    public void setRzpPaymentSuccess(boolean rzpPaymentSuccess) {
        this.rzpPaymentSuccess = rzpPaymentSuccess;
    }

    public String getRzpPaymentData (final String key) {
        if (rzpPaymentData != null && rzpPaymentData.containsKey(key)) {
            return rzpPaymentData.get(key);
        } else {
            return "";
        }
    }

    public void setRzpPaymentData(JSONObject jData) {
        // As with the other two setters, the payment map starts empty on every call, so data never
        // merges across calls.
        rzpPaymentData = new HashMap<>();
        if (jData == null) return;
        Iterator<String> keys = jData.keys();
        while(keys.hasNext()) {
            String key = keys.next();
            try {
                rzpPaymentData.put(key, JSONUtils.getStringFromJSON(jData, key));
            } catch (JSONException e) {}
        }
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        JSONObject jData = new JSONObject();
        // id, createdAt and updatedAt are declared in BaseModel, not here.
        jData.put("_id", id);
        jData.put("userId", userId);
        if (user != null) {
            jData.put("user", user.toJSONObject());
        }
        jData.put("communityId", communityId);
        if (community != null) {
            jData.put("community", community.toJSONObject());
        }
        jData.put("pricingPlanId", pricingPlanId);
        if (pricingPlan != null) {
            jData.put("pricingPlan", pricingPlan.toJSONObject());
        }
        // The three flags and rzpPlanId are written as plain values, and the three maps are left
        // out.
        jData.put("rzpOrderCreated", rzpOrderCreated);
        jData.put("rzpSubscriptionCreated", rzpSubscriptionCreated);
        jData.put("rzpPaymentSuccess", rzpPaymentSuccess);
        jData.put("rzpPlanId", rzpPlanId);
        jData.put("createdAt", DateUtils.toString(createdAt));
        jData.put("updatedAt", DateUtils.toString(updatedAt));
        return jData;
    }
}
