/*
 * Holds one program as the server describes it: owner and community ids with their optional loaded
 * objects, display texts, a list of description sections, members count, rating, prices, media and
 * cover picture ids, chat settings as a free map, score and a target URL. Screens read it through
 * getters, and isFree derives the free case from the two prices. toJSONObject writes it back in
 * the key layout JSONUtils.parseProgram reads, nesting loaded objects through their own
 * toJSONObject, so a program can be stored as text and parsed again.
 */
package org.calladex.messenger2.models;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.calladex.messenger2.utils.DateUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A program run by a user in a community, with its texts, prices, images and chat settings.
 */
public class Program extends BaseModel {

    private String userId = "";
    private User user = null;
    private String communityId = "";
    private Community community = null;
    private String programType = "";
    private String title = "";
    private String subTitle = "";
    /**
     * description is the plain text; the headed sections live apart in descriptionData.
     */
    private String description = "";
    /**
     * Stays null when the server sends no descriptionData (parseDescriptions passes null through).
     */
    private Vector<DescriptionData> descriptionData = null;
    /**
     * highlights is one String, not a list of HighLights.
     */
    private String highlights = "";
    private String ctaText = "";
    private String offerText = "";
    /**
     * Count and rating are stored as sent and stay 0 until set.
     */
    private int membersCount = 0;
    private double rating = 0;
    private String currency = "";
    /**
     * Both prices default to 0, which on its own makes a program count as free in isFree.
     */
    private double originalPrice = 0;
    private double discountPrice = 0;
    /**
     * Each media id is kept next to its object, which is null until loaded; the id is always
     * written to JSON, the object only when set.
     */
    private String mediaObjectId = "";
    private MediaObject mediaObject = null;
    private String coverPicId = "";
    private MediaObject coverPic = null;
    /**
     * Starts as an empty map, so getChatConfig returns a usable map until setChatConfig replaces
     * it, possibly with null.
     */
    private Map<String, Object> chatConfig = new HashMap<>();
    /**
     * score is written to JSON but has no getter.
     */
    private double score = 0;
    private String targetUrl = "";

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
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

    public void setProgramType(String programType) {
        this.programType = programType;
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

    public Vector<DescriptionData> getDescriptionData() {
        return descriptionData;
    }

    public void setDescriptionData(Vector<DescriptionData> descriptionData) {
        this.descriptionData = descriptionData;
    }

    public String getHighlights() {
        return highlights;
    }

    public void setHighlights(String highlights) {
        this.highlights = highlights;
    }

    public String getCtaText() {
        return ctaText;
    }

    public void setCtaText(String ctaText) {
        this.ctaText = ctaText;
    }

    public String getOfferText() {
        return offerText;
    }

    public void setOfferText(String offerText) {
        this.offerText = offerText;
    }

    public int getMembersCount() {
        return membersCount;
    }

    public void setMembersCount(int membersCount) {
        this.membersCount = membersCount;
    }

    public double getRating() {
        return rating;
    }

    public void setRating(double rating) {
        this.rating = rating;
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

    /**
     * The server sends no free flag for programs: a program is free when it has no price at all,
     * the same case in which the screens hide the price.
     */
    public boolean isFree() {
        // Exact double comparison: 0 and 0 gives true; originalPrice 499 with discountPrice 0
        // gives false, and so do 0 with 299 and 0 with 0.01.
        return originalPrice == 0 && discountPrice == 0;
    }

    public String getMediaObjectId() {
        return mediaObjectId;
    }

    public void setMediaObjectId(String mediaObjectId) {
        this.mediaObjectId = mediaObjectId;
    }

    public void setMediaObject(MediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }

    public String getCoverPicId() {
        return coverPicId;
    }

    public void setCoverPicId(String coverPicId) {
        this.coverPicId = coverPicId;
    }

    public void setCoverPic(MediaObject coverPic) {
        this.coverPic = coverPic;
    }

    public Map<String, Object> getChatConfig() {
        // Returns the held map itself; putting into it changes this program's config.
        return chatConfig;
    }

    /**
     * Stores the reference as given; null is allowed and only leaves chatConfig out of the JSON.
     */
    public void setChatConfig(Map<String, Object> chatConfig) {
        this.chatConfig = chatConfig;
    }

    public void setScore(double score) {
        this.score = score;
    }

    public String getTargetUrl() {
        return targetUrl;
    }

    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }

    /**
     * Uses the keys JSONUtils.parseProgram reads. user, community, mediaObject and coverPic are
     * nested only when loaded; descriptionData only when present.
     */
    @Override
    public JSONObject toJSONObject() throws JSONException {
        JSONObject jProgram = new JSONObject();

        jProgram.put("_id", this.id);
        jProgram.put("userId", this.userId);
        // user and community nest their own JSON only when loaded; their ids are written
        // regardless.
        if ( this.user != null ) {
            jProgram.put("user", this.user.toJSONObject());
        }
        jProgram.put("communityId", this.communityId);
        if ( this.community != null ) {
            jProgram.put("community", this.community.toJSONObject());
        }
        jProgram.put("programType", this.programType);
        jProgram.put("title", this.title);
        jProgram.put("subTitle", this.subTitle);
        jProgram.put("description", this.description);
        // A null list leaves the key out, while an empty list writes an empty array, so the JSON
        // tells the two apart.
        if ( this.descriptionData != null ) {
            JSONArray jDescriptions = new JSONArray();
            // Each section is nested as its own "_id", "heading" and "text" object.
            for (DescriptionData dd : this.descriptionData) {
                jDescriptions.put(dd.toJSONObject());
            }
            jProgram.put("descriptionData", jDescriptions);
        }
        jProgram.put("highlights", this.highlights);
        jProgram.put("ctaText", this.ctaText);
        jProgram.put("offerText", this.offerText);
        jProgram.put("membersCount", this.membersCount);
        jProgram.put("rating", this.rating);
        jProgram.put("currency", this.currency);
        jProgram.put("originalPrice", this.originalPrice);
        jProgram.put("discountPrice", this.discountPrice);
        jProgram.put("mediaObjectId", this.mediaObjectId);
        if ( this.mediaObject != null ) {
            jProgram.put("mediaObject", this.mediaObject.toJSONObject());
        }
        jProgram.put("coverPicId", this.coverPicId);
        if ( this.coverPic != null ) {
            jProgram.put("coverPic", this.coverPic.toJSONObject());
        }
        if ( this.chatConfig != null ) {
            // new JSONObject(Map) copies the entries at this moment, so later changes to the map
            // do not reach this JSON.
            jProgram.put("chatConfig", new JSONObject(this.chatConfig));
        }
        jProgram.put("score", this.score);
        jProgram.put("targetUrl", this.targetUrl);
        // Null dates pass through DateUtils.toString the same as set ones.
        jProgram.put("createdAt", DateUtils.toString(this.createdAt));
        jProgram.put("updatedAt", DateUtils.toString(this.updatedAt));

        return jProgram;
    }
}
