/*
 * Converts org.json objects and arrays received as JSON into the app's model objects and into
 * plain Java maps and lists. At the base are typed getters that return a default when a key is
 * missing or holds JSON null, so the entity parsers can read every field without checking first
 * whether it is there. Each entity parser builds one model from one JSONObject and calls the other
 * parsers for nested objects, so one dialog or notification can pull in users, posts, pages,
 * communities and messages. Collection parsers loop over a JSONArray and apply an entity parser to
 * each element. All methods are static and keep no state between calls.
 */
package org.calladex.messenger2.utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.calladex.messenger2.models.ChatDialog;
import org.calladex.messenger2.models.ChatMessage;
import org.calladex.messenger2.models.Community;
import org.calladex.messenger2.models.CommunityPage;
import org.calladex.messenger2.models.DescriptionData;
import org.calladex.messenger2.models.HighLights;
import org.calladex.messenger2.models.MediaObject;
import org.calladex.messenger2.models.MyNotification;
import org.calladex.messenger2.models.Permalink;
import org.calladex.messenger2.models.PhoneNumber;
import org.calladex.messenger2.models.Post;
import org.calladex.messenger2.models.PostReaction;
import org.calladex.messenger2.models.PricingPlan;
import org.calladex.messenger2.models.Program;
import org.calladex.messenger2.models.Tag;
import org.calladex.messenger2.models.User;
import org.calladex.messenger2.models.UserCommunity;
import org.calladex.messenger2.models.UserCommunityPayment;
import org.calladex.messenger2.models.UserProgram;
import org.calladex.messenger2.models.UserScore;
import org.calladex.messenger2.models.UserSession;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static helpers; nothing is shared between calls, so the methods can be called in any
 * order from any thread that owns its JSONObject.
 */
public class JSONUtils {
    /**
     * Returns the string under key, or defaultValue in three cases: the key is absent, its value
     * is JSON null, or the stored string is empty. For example, with default "none", each of {},
     * {"bio":null} and {"bio":""} gives "none", while {"bio":"hi"} gives "hi".
     */
    static public String getStringFromJSON(JSONObject j, String key, String defaultValue) throws JSONException {

        if(!j.has(key)) {
            return defaultValue;
        }

        // A key holding JSON null still passes has(), so this separate check is needed to keep
        // null from reaching getString.
        if (j.isNull(key)) {
            return defaultValue;

        }

        String s = j.getString(key);

        // Empty text is treated the same as a missing value, so callers only get "" back when ""
        // is the default.
        if(s.length() == 0) {
            return defaultValue;
        }

        return s;
    }

    /**
     * Uses "" as the default, so the entity parsers store "" rather than null in string fields the
     * server leaves out or sends as null or empty.
     */
    static public String getStringFromJSON(JSONObject j, String key) throws JSONException {
        return  getStringFromJSON(j, key, "");
    }

    /**
     * Applies the same absent-or-null fallback as the string getter but has no empty-value rule;
     * reading a present value is left to JSONObject.getBoolean, whose JSONException is passed on
     * to the caller.
     */
    static public boolean getBooleanFromJSON(JSONObject j, String key, boolean defaultValue) throws JSONException {

        if(!j.has(key)) {
            return defaultValue;
        }

        if (j.isNull(key)) {
            return defaultValue;

        }

        return j.getBoolean(key);
    }

    /**
     * Defaults to false, so flags such as isVerified or isAdmin only become true when the JSON
     * holds a true value for them.
     */
    static public boolean getBooleanFromJSON(JSONObject j, String key) throws JSONException {
        return getBooleanFromJSON(j, key, false);
    }

    /**
     * Same absent-or-null fallback for doubles; reading a present value is left to
     * JSONObject.getDouble, and any JSONException it raises reaches the caller.
     */
    static public double getDoubleFromJSON(JSONObject j, String key, double defaultValue) throws JSONException {

        if(!j.has(key)) {
            return defaultValue;
        }

        if (j.isNull(key)) {
            return defaultValue;

        }

        return j.getDouble(key);
    }

    /**
     * Defaults to 0, which is what score, rating and price fields hold after parsing when the JSON
     * leaves them out.
     */
    static public double getDoubleFromJSON(JSONObject j, String key) throws JSONException {
        return getDoubleFromJSON(j, key, 0);
    }

    /**
     * Same absent-or-null fallback for long values; a present value is read by JSONObject.getLong.
     */
    static public long getLongFromJSON(JSONObject j, String key, long defaultValue) throws JSONException {

        if(!j.has(key)) {
            return defaultValue;
        }

        if (j.isNull(key)) {
            return defaultValue;

        }

        return j.getLong(key);
    }

    static public double getLongFromJSON(JSONObject j, String key) throws JSONException {
        return getLongFromJSON(j, key, 0);
    }

    /**
     * Same absent-or-null fallback for ints; a present value is read by JSONObject.getInt, and a
     * failure surfaces as JSONException.
     */
    static public int getIntFromJSON(JSONObject j, String key, int defaultValue) throws JSONException {

        if(!j.has(key)) {
            return defaultValue;
        }

        if (j.isNull(key)) {
            return defaultValue;

        }

        return j.getInt(key);
    }

    /**
     * Defaults to 0, so counts such as membersCount, unreadCount or viewCount read as 0 when
     * absent.
     */
    static public int getIntFromJSON(JSONObject j, String key) throws JSONException {
        return getIntFromJSON(j, key, 0);
    }

    /**
     * Returns the nested object under key, or null when the key is absent, holds JSON null, or
     * holds a value that is not an object. In that last case the JSONException is caught, its
     * stack trace printed and null returned, so the call itself does not fail. The entity parsers
     * return null for null input, so passing this result straight to them gives a null nested
     * model instead of an error.
     */
    static public JSONObject getJSONObject(JSONObject j, String key) throws JSONException {

        if (j.isNull(key)) {

            return null;

        }

        if(!j.has(key)) {
            return null;
        }

        if(j.has(key)) {
            try {
                return j.getJSONObject(key);
            }
            catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

        return null;


    }

    /**
     * Array counterpart of getJSONObject with the same null results; parsePost uses a non-null
     * result as its test for whether communityPageIds is present.
     */
    static public JSONArray getJSONArray(JSONObject j, String key) throws JSONException {

        if (j.isNull(key)) {

            return null;

        }

        if(!j.has(key)) {
            return null;
        }

        if(j.has(key)) {
            try {
                return j.getJSONArray(key);
            }
            catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

        return null;


    }

    /**
     * Flattens one level of a JSONObject into a key-to-string map, and returns an empty map for
     * null input. Each value is read through getStringFromJSON, so a null or empty value is stored
     * as "". A JSONException while reading one key is caught inside the loop, so only that entry
     * is skipped and the remaining keys are still copied.
     */
    static public Map<String, String> getSimpleMap(JSONObject j) throws JSONException {

        Map<String, String> m = new HashMap<>();

        if(j == null) return m;

        Iterator<String> iter = j.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            try {
                String value = getStringFromJSON(j, key);
                m.put(key, value);
            } catch (JSONException e) {
                // Something went wrong!
            }
        }

        return m;
    }

    /**
     * Null-safe entry point to toMap. Null input gives an empty mutable HashMap, so model fields
     * set from it, such as onboardingStatus and chatConfig, hold an empty map rather than null
     * when the JSON leaves the object out.
     */
    public static Map<String, Object> jsonToMap(JSONObject jsonObject) throws JSONException {
        Map<String, Object> map = new HashMap<String, Object>();

        if(jsonObject == null)
        {
            return map;
        }

        if (jsonObject != JSONObject.NULL) {
            map = toMap(jsonObject);
        }
        return map;
    }

    /**
     * Deep-converts a JSONObject into nested Java collections. For example,
     * {"a":[1,{"b":2}],"c":"x"} becomes a map with a set to a list [1, {b=2}] and c set to "x".
     * Key order follows the HashMap, not the JSON text.
     */
    public static Map<String, Object> toMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<String, Object>();

        Iterator<String> keysItr = object.keys();
        while (keysItr.hasNext()) {
            String key = keysItr.next();
            Object value = object.get(key);

            // Nested arrays go through toList and nested objects through toMap, so the recursion
            // depth matches the JSON nesting. Scalars and the library's JSON null value are stored
            // exactly as get returns them.
            if (value instanceof JSONArray) {
                value = toList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            map.put(key, value);
        }
        return map;
    }

    /**
     * Array side of the mutual recursion with toMap. It keeps element order, returns a Vector, and
     * gives an empty list for an empty array.
     */
    public static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new Vector<Object>();
        for (int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            if (value instanceof JSONArray) {
                value = toList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            list.add(value);
        }
        return list;
    }

    /**
     * Builds a PhoneNumber, or returns null for null input so parseUser can pass the result of
     * getJSONObject straight in. Absent string fields become "" and isVerified becomes false.
     */
    static public PhoneNumber parsePhoneNumber(JSONObject j) throws JSONException {

        if(j == null)
        {
            return null;
        }

        PhoneNumber p = new PhoneNumber();

        p.setId(getStringFromJSON(j, "_id"));
        p.setCountryCode(getStringFromJSON(j, "countryCode"));
        p.setPhoneNumber(getStringFromJSON(j, "phoneNumber"));
        p.setVerified(getBooleanFromJSON(j, "isVerified"));
        p.setLastLoginAttemptDt(getStringFromJSON(j, "lastLoginAttemptDt"));
        p.setCreatedAt(getStringFromJSON(j, "createdAt"));
        p.setUpdatedAt(getStringFromJSON(j, "updatedAt"));

        return p;
    }

    /**
     * Builds a MediaObject. ogData, storageDetails and metaData are kept as raw JSONObjects, or
     * null when absent or not objects, rather than being converted to maps.
     */
    static public MediaObject parseMediaObject(JSONObject m) throws JSONException {

        if(m == null)
        {
            return null;
        }

        MediaObject mo = new MediaObject();

        mo.setId(getStringFromJSON(m, "_id"));
        mo.setOriginalFileName(getStringFromJSON(m, "originalFileName"));
        mo.setMediaType(getStringFromJSON(m, "mediaType"));
        mo.setMimeType(getStringFromJSON(m, "mimeType"));
        mo.setLink(getStringFromJSON(m, "link"));
        mo.setOgData(getJSONObject(m, "ogData"));
        mo.setStorageDetails(getJSONObject(m, "storageDetails"));
        mo.setMetaData(getJSONObject(m, "metaData"));
        // The has() test and getIntFromJSON's own fallback both produce 0 for a missing fileSize,
        // so an absent size reads as 0 bytes.
        mo.setFileSize(m.has("fileSize")? getIntFromJSON(m, "fileSize"): 0);
        mo.setSha1File(getStringFromJSON(m, "sha1File"));
        mo.setCreatedAt(getStringFromJSON(m, "createdAt"));
        mo.setUpdatedAt(getStringFromJSON(m, "updatedAt"));

        return mo;
    }

    /**
     * Builds a UserSession from flat string fields; expiresAt and the timestamps stay as the raw
     * strings from the JSON and are not parsed into dates.
     */
    static public UserSession parseUserSession(JSONObject us) throws JSONException {

        if(us == null)
        {
            return null;
        }

        UserSession u = new UserSession();

        u.setId(getStringFromJSON(us, "_id"));
        u.setUserId(getStringFromJSON(us, "userId"));
        u.setSessionHash(getStringFromJSON(us, "sessionHash"));
        u.setIpAddress(getStringFromJSON(us, "ipAddress"));
        u.setDeviceDetails(getStringFromJSON(us, "deviceDetails"));
        u.setExpiresAt(getStringFromJSON(us, "expiresAt"));
        u.setCreatedAt(getStringFromJSON(us, "createdAt"));
        u.setUpdatedAt(getStringFromJSON(us, "updatedAt"));

        return u;
    }

    /**
     * Builds a User. The ids (phoneNumberId, profilePicId, coverPicId) and the matching embedded
     * objects are read independently, so an id can be non-empty while its object is null when the
     * server does not expand it.
     */
    static public User parseUser(JSONObject u) throws JSONException {

        if(u == null)
        {
            return null;
        }

        User u1 = new User();

        u1.setId(getStringFromJSON(u, "_id"));
        u1.setPhoneNumberId(getStringFromJSON(u, "phoneNumberId"));
        // The phone number is a nested object parsed by parsePhoneNumber; when absent, the user's
        // phone number is null rather than an empty model.
        u1.setPhoneNumber(parsePhoneNumber(getJSONObject(u, "phoneNumber")));
        u1.setUserName(getStringFromJSON(u, "userName"));
        u1.setEmail(getStringFromJSON(u, "email"));
        u1.setFirstName(getStringFromJSON(u, "firstName"));
        u1.setMiddleName(getStringFromJSON(u, "middleName"));
        u1.setLastName(getStringFromJSON(u, "lastName"));
        u1.setFullName(getStringFromJSON(u, "fullName"));
        u1.setDisplayName(getStringFromJSON(u, "displayName"));
        u1.setBio(getStringFromJSON(u, "bio"));
        u1.setWebsiteUrl(getStringFromJSON(u, "websiteUrl"));
        u1.setLocationStr(getStringFromJSON(u, "locationStr"));
        // score goes through the double getter and the community counts through the int getter, so
        // each reads as 0 when missing.
        u1.setScore(getDoubleFromJSON(u, "score"));
        u1.setNumCommunitiesJoined(getIntFromJSON(u, "numCommunitiesJoined"));
        u1.setNumCommunitiesAllowed(getIntFromJSON(u, "numCommunitiesAllowed"));
        u1.setProfilePicId(getStringFromJSON(u, "profilePicId"));
        u1.setCoverPicId(getStringFromJSON(u, "coverPicId"));
        u1.setProfilePic(parseMediaObject(getJSONObject(u, "profilePic")));
        u1.setCoverPic(parseMediaObject(getJSONObject(u, "coverPic")));
        u1.setProfileReady(getBooleanFromJSON(u, "isProfileReady"));
        // onboardingStatus becomes a generic map through jsonToMap, so it is an empty map, not
        // null, when the JSON leaves it out.
        u1.setOnboardingStatus(jsonToMap(getJSONObject(u, "onboardingStatus")));
        u1.setLastActiveDt(getStringFromJSON(u, "lastActiveDt"));
        u1.setLastLoginDt(getStringFromJSON(u, "lastLoginDt"));
        u1.setLastLogoutDt(getStringFromJSON(u, "lastLogoutDt"));
        u1.setCreatedAt(getStringFromJSON(u, "createdAt"));
        u1.setUpdatedAt(getStringFromJSON(u, "updatedAt"));


        return u1;
    }

    /**
     * Builds a Community and may recurse into parseUser for the owner, which may in turn parse
     * that user's phone number and pictures.
     */
    static public Community parseCommunity(JSONObject c) throws JSONException {

        if(c == null)
        {
            return null;
        }

        Community c1 = new Community();

        c1.setId(getStringFromJSON(c, "_id"));
        c1.setName(getStringFromJSON(c, "name"));
        c1.setIntro(getStringFromJSON(c, "intro"));
        c1.setDescription(getStringFromJSON(c, "description"));
        c1.setUrlSlug(getStringFromJSON(c, "urlSlug"));
        c1.setPublic(getBooleanFromJSON(c, "isPublic"));
        c1.setInviteOnly(getBooleanFromJSON(c, "isInviteOnly"));
        c1.setPrivate(getBooleanFromJSON(c, "isPrivate"));
        c1.setFree(getBooleanFromJSON(c, "isFree"));
        c1.setMembersCount(getIntFromJSON(c, "membersCount"));
        c1.setCompanyId(getStringFromJSON(c, "companyId"));
        c1.setLocationStr(getStringFromJSON(c, "locationStr"));
        c1.setWebsite(getStringFromJSON(c, "website"));
        c1.setJoinCtaText(getStringFromJSON(c, "joinCtaText"));
        c1.setJoinMessage(getStringFromJSON(c, "joinMessage"));
        c1.setPrimaryColor(getStringFromJSON(c, "primaryColor"));
        c1.setSecondaryColor(getStringFromJSON(c, "secondaryColor"));

        // tagIds become a list of plain strings and tags become full Tag models through parseTags,
        // which may follow parent tags recursively.
        c1.setTagIds(parseStringArray(c.getJSONArray("tagIds")));
        c1.setTags(parseTags(c.getJSONArray("tags")));

        c1.setProfilePicId(getStringFromJSON(c, "profilePicId"));
        c1.setCoverPicId(getStringFromJSON(c, "coverPicId"));
        c1.setProfilePic(parseMediaObject(getJSONObject(c, "profilePic")));
        c1.setCoverPic(parseMediaObject(getJSONObject(c, "coverPic")));

        c1.setOwnerId(getStringFromJSON(c, "ownerId"));
        // The embedded owner comes out null when "owner" is absent, while ownerId may still hold
        // the id.
        c1.setOwner(parseUser(getJSONObject(c, "owner")));
        c1.setCreatedAt(getStringFromJSON(c, "createdAt"));
        c1.setUpdatedAt(getStringFromJSON(c, "updatedAt"));

        return c1;
    }

    /**
     * Builds a CommunityPage and embeds its Community and MediaObject when present; displayOrder
     * and membersCount default to 0.
     */
    static public CommunityPage parseCommunityPage(JSONObject c) throws JSONException {

        if(c == null)
        {
            return null;
        }

        CommunityPage c1 = new CommunityPage();

        c1.setId(getStringFromJSON(c, "_id"));
        c1.setCommunityId(getStringFromJSON(c, "communityId"));
        c1.setCommunity(parseCommunity(getJSONObject(c, "community")));
        c1.setPageType(getStringFromJSON(c, "pageType"));
        c1.setTitle(getStringFromJSON(c, "title"));
        c1.setDescription(getStringFromJSON(c, "description"));
        c1.setIconName(getStringFromJSON(c, "iconName"));
        c1.setResourcesUrl(getStringFromJSON(c, "resourcesUrl"));
        c1.setMediaObjectId(getStringFromJSON(c, "mediaObjectId"));
        c1.setMediaObject(parseMediaObject(getJSONObject(c, "mediaObject")));
        c1.setDisplayOrder(getIntFromJSON(c, "displayOrder"));
        c1.setMembersCount(getIntFromJSON(c, "membersCount"));

        c1.setCreatedAt(getStringFromJSON(c, "createdAt"));
        c1.setUpdatedAt(getStringFromJSON(c, "updatedAt"));

        return c1;
    }

    /**
     * Builds a ChatDialog, the widest fan-out in the file: it may parse two users, a page with its
     * community, a post, and up to three chat messages, each of which can nest further.
     */
    static public ChatDialog parseChatDialog(JSONObject d) throws JSONException {

        if(d == null)
        {
            return null;
        }

        ChatDialog d1 = new ChatDialog();

        d1.setId(getStringFromJSON(d, "_id"));
        d1.setUserId(getStringFromJSON(d, "userId"));
        d1.setUser(parseUser(getJSONObject(d, "user")));
        // The three flags isUserDirectMessage, isCommunityPage and isPost are each read
        // independently with a false default; nothing here requires exactly one of them to be
        // true.
        d1.setUserDirectMessage(getBooleanFromJSON(d, "isUserDirectMessage"));
        d1.setCommunityPage(getBooleanFromJSON(d, "isCommunityPage"));
        d1.setPost(getBooleanFromJSON(d, "isPost"));
        d1.setOtherUserId(getStringFromJSON(d, "otherUserId"));
        d1.setCommunityPageId(getStringFromJSON(d, "communityPageId"));
        d1.setPostId(getStringFromJSON(d, "postId"));
        d1.setOtherUser(parseUser(getJSONObject(d, "otherUser")));
        d1.setCommunityPage(parseCommunityPage(getJSONObject(d, "communityPage")));
        d1.setPost(parsePost(getJSONObject(d, "post")));
        d1.setUnread(getBooleanFromJSON(d, "isUnread"));
        d1.setUnreadCount(getIntFromJSON(d, "unreadCount"));
        d1.setTopMessageId(getStringFromJSON(d, "topMessageId"));
        d1.setLastReadMessageId(getStringFromJSON(d, "lastReadMessageId"));
        d1.setLastSentMessageId(getStringFromJSON(d, "lastSentMessageId"));
        // Top, last-read and last-sent messages are parsed separately, so the same message
        // embedded under two keys yields two distinct ChatMessage objects.
        d1.setTopMessage(parseChatMessage(getJSONObject(d, "topMessage")));
        d1.setLastReadMessage(parseChatMessage(getJSONObject(d, "lastReadMessage")));
        d1.setLastSentMessage(parseChatMessage(getJSONObject(d, "lastSentMessage")));
        d1.setCreatedAt(getStringFromJSON(d, "createdAt"));
        d1.setUpdatedAt(getStringFromJSON(d, "updatedAt"));

        return d1;
    }

    /**
     * Builds a Post, embedding its user, community and media object when present. reactionCounts
     * is kept as a raw JSONObject.
     */
    static public Post parsePost(JSONObject p) throws JSONException {

        if(p == null)
        {
            return null;
        }

        Post p1 = new Post();

        p1.setId(getStringFromJSON(p, "_id"));
        p1.setUserId(getStringFromJSON(p, "userId"));
        p1.setCommunityId(getStringFromJSON(p, "communityId"));
        p1.setUser(parseUser(getJSONObject(p, "user")));
        p1.setCommunity(parseCommunity(getJSONObject(p, "community")));
        p1.setPostType(getStringFromJSON(p, "postType"));
        p1.setPostText(getStringFromJSON(p, "postText"));
        p1.setParseMode(getStringFromJSON(p, "parseMode"));
        p1.setPostTitle(getStringFromJSON(p, "postTitle"));
        p1.setMediaObjectId(getStringFromJSON(p, "mediaObjectId"));
        p1.setMediaObject(parseMediaObject(getJSONObject(p, "mediaObject")));
        p1.setReactionCounts(getJSONObject(p, "reactionCounts"));
        p1.setScore(getDoubleFromJSON(p, "score"));

        p1.setTags(parseTags(p.getJSONArray("tags")));
        // getJSONArray returns null for a missing, null or non-array value, so the setter only
        // runs when a real array is present; otherwise the Post keeps whatever the model starts
        // with.
        if (getJSONArray(p, "communityPageIds") != null)
            p1.setCommunityPageIds(parseStringArray(p.getJSONArray("communityPageIds")));

        p1.setCreatedAt(getStringFromJSON(p, "createdAt"));
        p1.setUpdatedAt(getStringFromJSON(p, "updatedAt"));

        return p1;
    }

    /**
     * Builds a Program, embedding its user, community, media object and cover picture when
     * present. highlights is read as a plain string here, not through parseHighlights.
     */
    static public Program parseProgram(JSONObject p) throws JSONException {

        if(p == null)
        {
            return null;
        }

        Program p1 = new Program();

        p1.setId(getStringFromJSON(p, "_id"));
        p1.setUserId(getStringFromJSON(p, "userId"));
        p1.setCommunityId(getStringFromJSON(p, "communityId"));
        p1.setUser(parseUser(getJSONObject(p, "user")));
        p1.setCommunity(parseCommunity(getJSONObject(p, "community")));
        p1.setProgramType(getStringFromJSON(p, "programType"));
        p1.setTitle(getStringFromJSON(p, "title"));
        p1.setSubTitle(getStringFromJSON(p, "subTitle"));
        p1.setDescription(getStringFromJSON(p, "description"));
        // parseDescriptions returns null for a null array, so descriptionData stays null when
        // absent instead of becoming an empty list.
        p1.setDescriptionData(parseDescriptions(getJSONArray(p, "descriptionData")));
        p1.setHighlights(getStringFromJSON(p, "highlights"));
        p1.setCtaText(getStringFromJSON(p, "ctaText"));
        p1.setOfferText(getStringFromJSON(p, "offerText"));
        p1.setMembersCount(getIntFromJSON(p, "membersCount"));

        p1.setRating(getDoubleFromJSON(p, "rating"));
        p1.setCurrency(getStringFromJSON(p, "currency"));
        p1.setOriginalPrice(getDoubleFromJSON(p, "originalPrice"));
        p1.setDiscountPrice(getDoubleFromJSON(p, "discountPrice"));
        p1.setMediaObjectId(getStringFromJSON(p, "mediaObjectId"));
        p1.setMediaObject(parseMediaObject(getJSONObject(p, "mediaObject")));
        p1.setCoverPicId(getStringFromJSON(p, "coverPicId"));
        p1.setCoverPic(parseMediaObject(getJSONObject(p, "coverPic")));
        // chatConfig goes through jsonToMap, so an absent config becomes an empty map.
        p1.setChatConfig(jsonToMap(getJSONObject(p, "chatConfig")));
        p1.setScore(getDoubleFromJSON(p, "score"));

        p1.setTargetUrl(getStringFromJSON(p, "targetUrl"));


        p1.setCreatedAt(getStringFromJSON(p, "createdAt"));
        p1.setUpdatedAt(getStringFromJSON(p, "updatedAt"));

        return p1;
    }

    /**
     * Builds a PostReaction. postId and reactionType are the two values parsePostReactions uses to
     * group reactions.
     */
    static public PostReaction parsePostReaction(JSONObject p) throws JSONException {

        if(p == null)
        {
            return null;
        }

        PostReaction p1 = new PostReaction();

        p1.setId(getStringFromJSON(p, "_id"));
        p1.setUserId(getStringFromJSON(p, "userId"));
        p1.setPostId(getStringFromJSON(p, "postId"));
        p1.setUser(parseUser(getJSONObject(p, "user")));
        p1.setPost(parsePost(getJSONObject(p, "post")));

        p1.setReactionType(getStringFromJSON(p, "reactionType"));
        p1.setScore(getDoubleFromJSON(p, "score"));

        p1.setCreatedAt(getStringFromJSON(p, "createdAt"));
        p1.setUpdatedAt(getStringFromJSON(p, "updatedAt"));

        return p1;
    }

    /**
     * Builds one DescriptionData entry with an id, a heading and a text, each defaulting to "".
     */
    static public DescriptionData parseDescriptionData(JSONObject p) throws JSONException {

        if(p == null)
        {
            return null;
        }

        DescriptionData p1 = new DescriptionData();

        p1.setId(getStringFromJSON(p, "_id"));
        p1.setHeading(getStringFromJSON(p, "heading"));
        p1.setText(getStringFromJSON(p, "text"));

        return p1;
    }

    /**
     * Builds one HighLights entry holding only an id and a title.
     */
    static public HighLights parseHighlight(JSONObject p) throws JSONException {

        if(p == null)
        {
            return null;
        }

        HighLights p1 = new HighLights();

        p1.setId(getStringFromJSON(p, "_id"));
        p1.setTitle(getStringFromJSON(p, "title"));

        return p1;
    }

    /**
     * Builds a Permalink; user, post, program and community are each parsed when present, so the
     * linked entity is the one whose key holds an object.
     */
    static public Permalink parsePermalink(JSONObject p) throws JSONException {

        if(p == null)
        {
            return null;
        }

        Permalink p1 = new Permalink();

        p1.setId(getStringFromJSON(p, "_id"));
        p1.setShortCode(getStringFromJSON(p, "shortCode"));
        p1.setLink(getStringFromJSON(p, "link"));
        p1.setLinkType(getStringFromJSON(p, "linkType"));

        p1.setUser(parseUser(getJSONObject(p, "user")));
        p1.setPost(parsePost(getJSONObject(p, "post")));
        p1.setProgram(parseProgram(getJSONObject(p, "program")));
        p1.setCommunity(parseCommunity(getJSONObject(p, "community")));

        p1.setCreatedAt(getStringFromJSON(p, "createdAt"));
        p1.setUpdatedAt(getStringFromJSON(p, "updatedAt"));

        return p1;
    }

    /**
     * Builds a notification by reading each id alongside its optional embedded object, for the
     * user, other user, community, post, program and chat dialog.
     */
    static public MyNotification parseNotification(JSONObject n) throws JSONException {

        if(n == null)
        {
            return null;
        }

        MyNotification n1 = new MyNotification();

        n1.setId(getStringFromJSON(n, "_id"));
        n1.setUserId(getStringFromJSON(n, "userId"));
        n1.setUser(parseUser(getJSONObject(n, "user")));

        n1.setOtherUserId(getStringFromJSON(n, "otherUserId"));
        n1.setOtherUser(parseUser(getJSONObject(n, "otherUser")));

        n1.setCommunityId(getStringFromJSON(n, "communityId"));
        n1.setCommunity(parseCommunity(getJSONObject(n, "community")));

        n1.setPostId(getStringFromJSON(n, "postId"));
        n1.setPost(parsePost(getJSONObject(n, "post")));

        n1.setProgramId(getStringFromJSON(n, "programId"));
        n1.setProgram(parseProgram(getJSONObject(n, "program")));

        n1.setChatDialogId(getStringFromJSON(n, "chatDialogId"));
        n1.setChatDialog(parseChatDialog(getJSONObject(n, "chatDialog")));

        n1.setType(getStringFromJSON(n, "type"));
        n1.setTitle(getStringFromJSON(n, "title"));
        n1.setShortText(getStringFromJSON(n, "shortText"));
        n1.setFullText(getStringFromJSON(n, "fullText"));
        n1.setTargetUrl(getStringFromJSON(n, "targetUrl"));
        // Delivery, read and ongoing flags default to false, and their timestamps default to "",
        // when the JSON omits them.
        n1.setDelivered(getBooleanFromJSON(n, "isDelivered"));
        n1.setRead(getBooleanFromJSON(n, "isRead"));
        n1.setOngoing(getBooleanFromJSON(n, "isOngoing"));

        n1.setDeliveredAt(getStringFromJSON(n, "deliveredAt"));
        n1.setReadAt(getStringFromJSON(n, "readAt"));
        n1.setEndsAt(getStringFromJSON(n, "endsAt"));

        n1.setCreatedAt(getStringFromJSON(n, "createdAt"));
        n1.setUpdatedAt(getStringFromJSON(n, "updatedAt"));

        return n1;
    }

    /**
     * Builds a ChatMessage, embedding sender, recipient, referenced user, target page, target post
     * and media object when present.
     */
    static public ChatMessage parseChatMessage(JSONObject m) throws JSONException {

        if(m == null)
        {
            return null;
        }

        ChatMessage m1 = new ChatMessage();

        m1.setId(getStringFromJSON(m, "_id"));
        m1.setFromUserId(getStringFromJSON(m, "fromUserId"));
        m1.setFromUser(parseUser(getJSONObject(m, "fromUser")));
        m1.setToUserId(getStringFromJSON(m, "toUserId"));
        m1.setToUser(parseUser(getJSONObject(m, "toUser")));
        m1.setRefUserId(getStringFromJSON(m, "refUserId"));
        m1.setRefUser(parseUser(getJSONObject(m, "refUser")));

        m1.setToCommunityPageId(getStringFromJSON(m, "toCommunityPageId"));
        m1.setToCommunityPage(parseCommunityPage(getJSONObject(m, "toCommunityPage")));
        m1.setToPostId(getStringFromJSON(m, "toPostId"));
        m1.setToPost(parsePost(getJSONObject(m, "toPost")));
        // messageData, forwardDetails and messageEntities are flattened through getSimpleMap, so
        // each holds string values only and is an empty map when absent.
        m1.setMessageData(getSimpleMap(getJSONObject(m, "messageData")));

        m1.setMessageText(getStringFromJSON(m, "messageText"));
        m1.setMessageType(getStringFromJSON(m, "messageType"));
        m1.setParseMode(getStringFromJSON(m, "parseMode"));
        m1.setMediaObjectId(getStringFromJSON(m, "mediaObjectId"));
        m1.setMediaObject(parseMediaObject(getJSONObject(m, "mediaObject")));
        m1.setForwardDetails(getSimpleMap(getJSONObject(m, "forwardDetails")));
        m1.setMessageEntities(getSimpleMap(getJSONObject(m, "messageEntities")));
        m1.setReplyToMessageId(getStringFromJSON(m, "replyToMessageId"));
        // A reply target goes back through this same method, so a chain of replies nested in the
        // JSON is parsed to its full depth.
        m1.setReplyToMessage(parseChatMessage(getJSONObject(m, "replyToMessage")));
        m1.setSilent(getBooleanFromJSON(m, "isSilent"));
        m1.setViewCount(getIntFromJSON(m, "viewCount"));

        // The JSON key is lastEditDt while the model field is set through setLastEditedAt;
        // matching on the JSON side uses this exact key.
        m1.setLastEditedAt(getStringFromJSON(m, "lastEditDt"));
        m1.setReceivedAt(getStringFromJSON(m, "receivedAt"));
        m1.setSeenAt(getStringFromJSON(m, "seenAt"));

        m1.setCreatedAt(getStringFromJSON(m, "createdAt"));
        m1.setUpdatedAt(getStringFromJSON(m, "updatedAt"));

        return m1;
    }

    /**
     * Parses each array element as a Community in order. The array must not be null, and an
     * element that is not an object makes getJSONObject throw, which aborts the whole list.
     */
    static public Vector<Community> parseCommunities(JSONArray cs) throws JSONException {

        Vector<Community> communities = new Vector<>();

        for(int i=0; i < cs.length(); i++)
        {
            communities.add(parseCommunity(cs.getJSONObject(i)));
        }

        return communities;
    }

    /**
     * Parses each element as a CommunityPage in array order, with the same non-null array and
     * object-element rules as parseCommunities.
     */
    static public Vector<CommunityPage> parseCommunityPages(JSONArray cs) throws JSONException {

        Vector<CommunityPage> communityPages = new Vector<>();

        for(int i=0; i < cs.length(); i++)
        {
            communityPages.add(parseCommunityPage(cs.getJSONObject(i)));
        }

        return communityPages;
    }

    /**
     * Unlike most list parsers here, this one accepts a null array and returns null, which is how
     * parseProgram handles a missing descriptionData.
     */
    static public Vector<DescriptionData> parseDescriptions(JSONArray cs) throws JSONException {

        if(cs == null)
        {
            return null;
        }

        Vector<DescriptionData> descriptions = new Vector<>();

        for(int i=0; i < cs.length(); i++)
        {
            descriptions.add(parseDescriptionData(cs.getJSONObject(i)));
        }

        return descriptions;
    }

    /**
     * Null-tolerant list parser for HighLights: null in gives null out, and an empty array gives
     * an empty Vector.
     */
    static public Vector<HighLights> parseHighlights(JSONArray cs) throws JSONException {

        if(cs == null)
        {
            return null;
        }

        Vector<HighLights> highlights = new Vector<>();

        for(int i=0; i < cs.length(); i++)
        {
            highlights.add(parseHighlight(cs.getJSONObject(i)));
        }

        return highlights;
    }

    /**
     * Copies each element through getString in order; a JSON null or non-string element is handled
     * by the library's getString, not by the default rules of getStringFromJSON.
     */
    static public Vector<String> parseStringArray(JSONArray arr) throws JSONException {

        Vector<String> strings = new Vector<>();

        for(int i=0; i < arr.length(); i++)
        {
            String s = arr.getString(i);
            strings.add(s);
        }

        return strings;
    }

    /**
     * Parses each element as a ChatDialog in order; each element can itself expand into users,
     * posts and messages.
     */
    static public Vector<ChatDialog> parseChatDialogs(JSONArray cs) throws JSONException {

        Vector<ChatDialog> dialogs = new Vector<>();

        for(int i=0; i < cs.length(); i++)
        {
            dialogs.add(parseChatDialog(cs.getJSONObject(i)));
        }

        return dialogs;
    }

    /**
     * Parses each element as a ChatMessage in order, keeping the array order of the JSON.
     */
    static public Vector<ChatMessage> parseChatMessages(JSONArray ms) throws JSONException {

        Vector<ChatMessage> messages = new Vector<>();

        for(int i=0; i < ms.length(); i++)
        {
            messages.add(parseChatMessage(ms.getJSONObject(i)));
        }

        return messages;
    }

    /**
     * Parses each element as a Post in array order; the array must not be null.
     */
    static public Vector<Post> parsePosts(JSONArray ms) throws JSONException {

        Vector<Post> posts = new Vector<>();

        for(int i=0; i < ms.length(); i++)
        {
            posts.add(parsePost(ms.getJSONObject(i)));
        }

        return posts;
    }

    /**
     * Parses each element as a Program in array order; the array must not be null.
     */
    static public Vector<Program> parsePrograms(JSONArray ms) throws JSONException {

        Vector<Program> programs = new Vector<>();

        for(int i=0; i < ms.length(); i++)
        {
            programs.add(parseProgram(ms.getJSONObject(i)));
        }

        return programs;
    }

    /**
     * Indexes user programs by programId instead of keeping a list. A later entry with the same
     * programId replaces the earlier one, and entries without a programId all share the key "", so
     * only the last of them survives.
     */
    static public HashMap<String,UserProgram> parseUserPrograms(JSONArray ms) throws JSONException {

        HashMap<String,UserProgram> programs = new HashMap<>();

        for(int i=0; i < ms.length(); i++)
        {
            UserProgram up = parseUserProgram(ms.getJSONObject(i));
            programs.put(up.getProgramId(), up);
        }

        return programs;
    }

    /**
     * Parses each element as a UserCommunity and returns them as a Vector typed as a List, in
     * array order.
     */
    static public List<UserCommunity> parseUserCommunities(JSONArray cs) throws JSONException {

        Vector<UserCommunity> userCommunities = new Vector<>();

        for(int i=0; i < cs.length(); i++)
        {
            userCommunities.add(parseUserCommunity(cs.getJSONObject(i)));
        }

        return userCommunities;
    }

    /**
     * Builds the link between a user and a community, embedding the user, the community and the
     * main chat dialog when present.
     */
    static public UserCommunity parseUserCommunity(JSONObject c) throws JSONException {

        if(c == null)
        {
            return null;
        }

        UserCommunity uc1 = new UserCommunity();

        uc1.setId(getStringFromJSON(c,"_id"));

        uc1.setUserId (getStringFromJSON(c,"userId"));
        uc1.setUser (parseUser (getJSONObject(c,"user")));

        uc1.setCommunityId (getStringFromJSON(c,"communityId"));
        uc1.setCommunity (parseCommunity (getJSONObject(c,"community")));

        uc1.setMainChatDialogId (getStringFromJSON(c,"mainChatDialogId"));
        uc1.setMainChatDialog (parseChatDialog (getJSONObject(c,"mainChatDialog")));

        uc1.setFlair(getStringFromJSON(c,"flair"));

        // hasActivePayment is read with the library's getBoolean directly rather than the
        // defaulting getter, so here a missing key raises JSONException instead of giving false.
        uc1.setHasActivePayment(c.getBoolean("hasActivePayment"));

        uc1.setAdmin ( getBooleanFromJSON(c,"isAdmin"));
        uc1.setOwner ( getBooleanFromJSON(c,"isOwner"));

        uc1.setCreatedAt ( getStringFromJSON(c,"createdAt"));
        uc1.setUpdatedAt ( getStringFromJSON(c,"updatedAt"));

        return uc1;
    }

    /**
     * Groups reactions into a two-level map, postId to reactionType to reaction. For example,
     * reactions (p1, like), (p1, love) and (p2, like) give p1 mapped to like and love, and p2
     * mapped to like. A second reaction with the same post and type replaces the first.
     */
    static public HashMap<String, HashMap<String, PostReaction>> parsePostReactions(JSONArray ms) throws JSONException {

        HashMap<String, HashMap<String, PostReaction>> reactions_map = new HashMap<>();

        for(int i=0; i < ms.length(); i++)
        {
            PostReaction currentReaction = parsePostReaction(ms.getJSONObject(i));
            String postId = currentReaction.getPostId();

            HashMap<String, PostReaction> current_map;
            // A key can be present with a null value, so the containsKey test is followed by a
            // null check before the inner map is reused.
            if(reactions_map.containsKey(postId)) {

                current_map = reactions_map.get(postId);
                if(current_map == null)
                {
                    current_map = new HashMap<>();
                }
            }
            else
            {
                current_map = new HashMap<>();
            }

            current_map.put(currentReaction.getReactionType(), currentReaction);
            // Putting the inner map back is required when it was just created; for an existing map
            // it only stores the same reference again.
            reactions_map.put(postId, current_map);
        }

        return reactions_map;
    }

    /**
     * Parses each element as a User in array order; the array must not be null.
     */
    static public Vector<User> parseUsers(JSONArray ms) throws JSONException {

        Vector<User> users = new Vector<>();

        for(int i=0; i < ms.length(); i++)
        {
            users.add(parseUser(ms.getJSONObject(i)));
        }

        return users;
    }

    /**
     * Parses each element as a notification in array order; one malformed element aborts the whole
     * list through the JSONException.
     */
    static public Vector<MyNotification> parseNotifications(JSONArray ns) throws JSONException {

        Vector<MyNotification> notifications = new Vector<>();

        for(int i=0; i < ns.length(); i++)
        {
            notifications.add(parseNotification(ns.getJSONObject(i)));
        }

        return notifications;
    }

    /**
     * Builds a UserProgram. rzpPaymentData is read as a string, while rzpOrderData is kept as a
     * raw JSONObject; both flags default to false.
     */
    static public UserProgram parseUserProgram(JSONObject p) throws JSONException {

        if(p == null)
        {
            return null;
        }

        UserProgram p1 = new UserProgram();

        p1.setId(getStringFromJSON(p, "_id"));
        p1.setUserId(getStringFromJSON(p, "userId"));
        p1.setUser(parseUser(getJSONObject(p, "user")));
        p1.setProgramId(getStringFromJSON(p, "programId"));
        p1.setProgram(parseProgram(getJSONObject(p, "program")));
        p1.setRzpOrderCreated(getBooleanFromJSON(p, "rzpOrderCreated"));
        p1.setRzpPaymentSuccess(getBooleanFromJSON(p, "rzpPaymentSuccess"));
        p1.setRzpPaymentData(getStringFromJSON(p, "rzpPaymentData"));

        p1.setRzpOrderData(getJSONObject(p, "rzpOrderData"));
        p1.setActive(getBooleanFromJSON(p, "isActive"));
        p1.setCreatedAt(getStringFromJSON(p, "createdAt"));
        p1.setUpdatedAt(getStringFromJSON(p, "updatedAt"));

        return p1;
    }

    /**
     * Builds a PricingPlan. interval defaults to 0, and both prices default to 0.0 when absent.
     */
    static public PricingPlan parsePricingPlan(JSONObject p) throws JSONException {

        if(p == null)
        {
            return null;
        }

        PricingPlan p1 = new PricingPlan();

        p1.setId(getStringFromJSON(p, "_id"));
        p1.setCommunity(parseCommunity(getJSONObject(p, "community")));
        p1.setCommunityId(getStringFromJSON(p, "communityId"));

        p1.setTitle(getStringFromJSON(p, "title"));
        p1.setSubTitle(getStringFromJSON(p, "subTitle"));
        p1.setDescription(getStringFromJSON(p, "description"));

        p1.setSubscription( getBooleanFromJSON(p, "isSubscription"));
        p1.setFrequency(getStringFromJSON(p, "frequency"));
        p1.setInterval(getIntFromJSON(p, "interval"));

        p1.setCurrency(getStringFromJSON(p, "currency"));
        p1.setOriginalPrice(getDoubleFromJSON(p, "originalPrice"));
        p1.setDiscountPrice(getDoubleFromJSON(p, "discountPrice"));

        p1.setOfferText(getStringFromJSON(p, "offerText"));
        p1.setCtaText(getStringFromJSON(p, "ctaText"));

        p1.setRzpPlanId(getStringFromJSON(p, "rzpPlanId"));

        p1.setCreatedAt(getStringFromJSON(p, "createdAt"));
        p1.setUpdatedAt(getStringFromJSON(p, "updatedAt"));

        return p1;
    }

    /**
     * Parses each element as a PricingPlan in array order; the array must not be null.
     */
    static public Vector<PricingPlan> parsePricingPlans(JSONArray ms) throws JSONException {

        Vector<PricingPlan> plans = new Vector<>();

        for(int i=0; i < ms.length(); i++)
        {
            plans.add(parsePricingPlan(ms.getJSONObject(i)));
        }

        return plans;
    }

    /**
     * Builds a UserCommunityPayment with its user and pricing plan. The order, subscription and
     * payment data are kept as raw JSONObjects, or null when absent, and the three flags default
     * to false.
     */
    static public UserCommunityPayment parseUserCommunityPayment(JSONObject p) throws JSONException {

        if(p == null)
        {
            return null;
        }

        UserCommunityPayment p1 = new UserCommunityPayment();

        p1.setId(getStringFromJSON(p, "_id"));

        p1.setUserId(getStringFromJSON(p, "userId"));
        p1.setUser(parseUser(getJSONObject(p, "user")));

        p1.setPricingPlanId(getStringFromJSON(p, "pricingPlanId"));
        p1.setPricingPlan(parsePricingPlan(getJSONObject(p, "pricingPlan")));

        p1.setRzpOrderCreated ( getBooleanFromJSON(p, "rzpOrderCreated"));
        p1.setRzpOrderData( getJSONObject(p, "rzpOrderData"));
        p1.setRzpPlanId(getStringFromJSON(p, "rzpPlanId"));

        p1.setRzpSubscriptionCreated ( getBooleanFromJSON(p, "rzpSubscriptionCreated"));
        p1.setRzpSubscriptionData( getJSONObject(p, "rzpSubscriptionData"));

        p1.setRzpPaymentSuccess ( getBooleanFromJSON(p, "rzpPaymentSuccess"));
        p1.setRzpPaymentData( getJSONObject(p, "rzpPaymentData"));

        p1.setCreatedAt(getStringFromJSON(p, "createdAt"));
        p1.setUpdatedAt(getStringFromJSON(p, "updatedAt"));

        return p1;
    }

    /**
     * Builds a Tag, including its picture objects and counts.
     */
    static public Tag parseTag(JSONObject p) throws JSONException {

        if(p == null)
        {
            return null;
        }

        Tag p1 = new Tag();

        p1.setId(getStringFromJSON(p, "_id"));
        p1.setTitle(getStringFromJSON(p, "title"));
        p1.setDescription(getStringFromJSON(p, "description"));
        p1.setParentTagId(getStringFromJSON(p, "parentTagId"));
        // Parent tags are parsed through this same method, so a chain of parent tags nested in the
        // JSON is followed until a tag has no parentTag object.
        p1.setParentTag(parseTag(getJSONObject(p, "parentTag")));
        p1.setProfilePicId(getStringFromJSON(p, "profilePicId"));
        p1.setProfilePic(parseMediaObject(getJSONObject(p, "profilePic")));
        p1.setCoverPic(parseMediaObject(getJSONObject(p, "coverPic")));
        p1.setCoverPicId(getStringFromJSON(p, "coverPicId"));

        p1.setFeatured ( getBooleanFromJSON(p, "isFeatured"));
        p1.setService( getBooleanFromJSON(p, "isService"));
        p1.setScore(getDoubleFromJSON(p, "score"));
        p1.setMembersCount(getIntFromJSON(p, "membersCount"));

        p1.setCreatedAt(getStringFromJSON(p, "createdAt"));
        p1.setUpdatedAt(getStringFromJSON(p, "updatedAt"));

        return p1;
    }

    /**
     * Builds a UserScore tying a user to a tag; rank defaults to 0 and score to 0.0 when absent.
     */
    static public UserScore parseUserScore(JSONObject us) throws JSONException {

        if(us == null)
        {
            return null;
        }

        UserScore s = new UserScore();

        s.setId(getStringFromJSON(us,"_id" ));
        s.setUserId(getStringFromJSON(us,"userId" ));
        s.setUser(parseUser(getJSONObject(us,"user" )));

        s.setTagId(getStringFromJSON(us,"tagId" ));
        s.setTag(parseTag(getJSONObject(us,"tag" )));

        s.setRank(getIntFromJSON(us, "rank"));
        s.setScore(getDoubleFromJSON(us,"score" ));

        s.setCreatedAt(getStringFromJSON(us,"createdAt" ));
        s.setUpdatedAt(getStringFromJSON(us,"updatedAt" ));

        return s;
    }

    /**
     * Parses each element as a Tag in order. Unlike parseDescriptions, a null array is not
     * accepted here.
     */
    static public Vector<Tag> parseTags(JSONArray cs) throws JSONException {

        Vector<Tag> tags = new Vector<>();

        for(int i=0; i < cs.length(); i++)
        {
            tags.add(parseTag (cs.getJSONObject(i)));
        }

        return tags;
    }

    /**
     * Parses each element as a UserScore in array order, keeping the ranking order the JSON
     * delivers.
     */
    static public Vector<UserScore> parseUserScores(JSONArray cs) throws JSONException {

        Vector<UserScore> tscores = new Vector<>();

        for(int i=0; i < cs.length(); i++)
        {
            tscores.add(parseUserScore(cs.getJSONObject(i)));
        }

        return tscores;
    }
}
