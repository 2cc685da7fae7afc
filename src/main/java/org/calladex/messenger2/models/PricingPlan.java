/*
 * Describes one community price plan: titles and texts for display, one-time or subscription
 * billing with its frequency and interval, currency, original and discount price, and the Razorpay
 * plan id. Getters cover what screens read; community, frequency, interval and rzpPlanId have only
 * setters and are read back through toJSONObject, which writes every field so the plan can be
 * stored and parsed again.
 */
package org.calladex.messenger2.models;

import org.calladex.messenger2.utils.DateUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A community's price plan: a one-time payment, or a subscription billed every interval
 * frequency units (rzpPlanId is the Razorpay plan behind it).
 */
public class PricingPlan extends BaseModel {

    private String communityId = "";
    private Community community = null;
    private String title = "";
    private String subTitle = "";
    private String description = "";
    private boolean isSubscription = false;
    private String frequency = "";
    /**
     * Counts frequency units between charges: with interval 3, a subscription is billed every
     * third unit; it stays 0 until set.
     */
    private int interval = 0;
    private String currency = "";
    /**
     * Both prices are doubles in the unit named by currency, and both default to 0 until set.
     */
    private double originalPrice = 0;
    private double discountPrice = 0;
    private String offerText = "";
    private String ctaText = "";
    private String rzpPlanId = "";

    public String getCommunityId() {
        return communityId;
    }

    public void setCommunityId(String communityId) {
        this.communityId = communityId;
    }

    public void setCommunity(Community community) {
        this.community = community;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isSubscription() {
        return isSubscription;
    }

    /**
     * The setter drops the is prefix, so bean-style tools see a property named subscription, read
     * through isSubscription().
     */
    public void setSubscription(boolean subscription) {
        isSubscription = subscription;
    }

    public void setFrequency(String frequency) {
        this.frequency = frequency;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public double getOriginalPrice() {
        return originalPrice;
    }

    public void setOriginalPrice(double originalPrice) {
        this.originalPrice = originalPrice;
    }

    public double getDiscountPrice() {
        return discountPrice;
    }

    public void setDiscountPrice(double discountPrice) {
        this.discountPrice = discountPrice;
    }

    public String getOfferText() {
        return offerText;
    }

    public void setOfferText(String offerText) {
        this.offerText = offerText;
    }

    public String getCtaText() {
        return ctaText;
    }

    public void setCtaText(String ctaText) {
        this.ctaText = ctaText;
    }

    public void setRzpPlanId(String rzpPlanId) {
        this.rzpPlanId = rzpPlanId;
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        JSONObject jData = new JSONObject();
        jData.put("_id", id);
        jData.put("communityId", communityId);
        // community is written only when loaded; communityId always is.
        if (community != null) {
            jData.put("community", community.toJSONObject());
        }
        jData.put("title", title);
        jData.put("subTitle", subTitle);
        jData.put("description", description);
        // The JSON key keeps the is prefix of the field, unlike the setter.
        jData.put("isSubscription", isSubscription);
        jData.put("frequency", frequency);
        jData.put("interval", interval);
        jData.put("currency", currency);
        jData.put("originalPrice", originalPrice);
        jData.put("discountPrice", discountPrice);
        jData.put("offerText", offerText);
        jData.put("ctaText", ctaText);
        // rzpPlanId has no getter, so this JSON is where it is read back.
        jData.put("rzpPlanId", rzpPlanId);
        // Dates are null until set and pass through DateUtils.toString either way.
        jData.put("createdAt", DateUtils.toString(createdAt));
        jData.put("updatedAt", DateUtils.toString(updatedAt));
        return jData;
    }
}
