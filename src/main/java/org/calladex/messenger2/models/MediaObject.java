/*
 * Describes one stored file or link: name, media and MIME type, link, hash and size, plus three
 * string-to-string maps for og data, storage details and metadata. Each map can be set directly or
 * filled from a JSON object, in which case the values are read as strings through JSONUtils.
 * Single-entry lookups return a fallback when the key is absent. toJSONObject writes the scalar
 * fields and the three maps back out, and the URI helpers build file or thumbnail addresses from
 * the object's id.
 */
package org.calladex.messenger2.models;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.calladex.messenger2.utils.AppUtils;
import org.calladex.messenger2.utils.DateUtils;
import org.calladex.messenger2.utils.JSONUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaObject extends BaseModel {

    private String originalFileName = "";
    private String mediaType = "";
    private String mimeType = "";
    private String link = "";
    private Map<String, String> ogData = new HashMap<>();
    private String sha1File = "";
    private int fileSize = 0;
    private Map<String, String> storageDetails = new HashMap<>();
    private Map<String, String> metaData = new HashMap<>();

    public MediaObject() {
        super();
    }

    public String getOriginalFileName() {
        return originalFileName;
    }

    public void setOriginalFileName(String originalFileName) {
        this.originalFileName = originalFileName;
    }

    public String getMediaType() {
        return mediaType;
    }

    public boolean hasMediaType() {
        // Null-safe: both null and "" count as having no media type.
        return this.mediaType != null && this.mediaType.length() > 0;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    /**
     * Returns the live map, so changes the caller makes to it alter this object.
     */
    public Map<String, String> getOgData() {
        return ogData;
    }

    /**
     * Returns "" both when the map is null and when the key is absent, so a caller cannot tell a
     * missing key from an empty value.
     */
    public String getOgData( String name ) {
        String sVal = "";
        if ( this.ogData != null ) {
            if ( this.ogData.containsKey(name) ) {
                sVal = this.ogData.get(name);
            }
        }
        return sVal;
    }

    public void setOgData(Map<String, String> ogData) {
        this.ogData = ogData;
    }

    /**
     * The map is replaced before the null check, so passing null clears any earlier data instead
     * of keeping it. If reading a key's value as a string throws JSONException, the exception is
     * swallowed and only that key is left out; the remaining keys are still copied.
     */
    public void setOgData(JSONObject jData) {
        this.ogData = new HashMap<>();

        if ( jData == null ) {
            return;
        }

        for ( Iterator<String> jKeys=jData.keys(); jKeys.hasNext(); ) {
            String keyname = jKeys.next();
            try {
                this.ogData.put(keyname, JSONUtils.getStringFromJSON(jData, keyname));
            } catch (JSONException e) {}
        }
    }

    public String getSha1File() {
        return sha1File;
    }

    public void setSha1File(String sha1File) {
        this.sha1File = sha1File;
    }

    public int getFileSize() {
        return fileSize;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    public Map<String, String> getStorageDetails() {
        return storageDetails;
    }

    /**
     * Same lookup rule as getOgData(name): a null map or a missing key gives "".
     */
    public String getStorageDetail( String name ) {
        String sVal = "";
        if ( this.storageDetails != null ) {
            if ( this.storageDetails.containsKey(name) ) {
                sVal = this.storageDetails.get(name);
            }
        }
        return sVal;
    }

    public void setStorageDetails(Map<String, String> storageDetails) {
        this.storageDetails = storageDetails;
    }

    /**
     * Same replace-then-fill rule as setOgData(JSONObject): null clears the map, and unreadable
     * keys are skipped.
     */
    public void setStorageDetails(JSONObject jData) {
        this.storageDetails = new HashMap<>();

        if ( jData == null ) {
            return;
        }

        for ( Iterator<String> jKeys=jData.keys(); jKeys.hasNext(); ) {
            String keyname = jKeys.next();
            try {
                this.storageDetails.put(keyname, JSONUtils.getStringFromJSON(jData, keyname));
            } catch (JSONException e) {}
        }
    }

    /**
     * Ignores this object's fields and builds the URI from the given path alone; getMediaLink()
     * without arguments uses the id instead.
     */
    public String getMediaLink( String alt_s3path ) {
        return AppUtils.getFileUri(alt_s3path);
    }

    public Map<String, String> getMetaData() {
        return metaData;
    }

    public void setMetaData(Map<String, String> metaData) {
        this.metaData = metaData;
    }

    /**
     * Same replace-then-fill rule as the other JSON setters: null clears the map, and keys that
     * throw JSONException are skipped.
     */
    public void setMetaData(JSONObject jData) {
        this.metaData = new HashMap<>();

        if ( jData == null ) {
            return;
        }

        for ( Iterator<String> jKeys=jData.keys(); jKeys.hasNext(); ) {
            String keyname = jKeys.next();
            try {
                this.metaData.put(keyname, JSONUtils.getStringFromJSON(jData, keyname));
            } catch ( JSONException e ) {}
        }
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        JSONObject jMedia = new JSONObject();

        jMedia.put("_id", this.id);
        jMedia.put("originalFileName", this.originalFileName);
        jMedia.put("mediaType", this.mediaType);
        jMedia.put("mimeType", this.mimeType);
        jMedia.put("link", this.link);
        // Each map is wrapped in a new JSONObject, so ogData, storageDetails and metaData hold
        // nested objects, not strings.
        jMedia.put("ogData", new JSONObject(this.ogData));
        jMedia.put("sha1File", this.sha1File);
        jMedia.put("fileSize", this.fileSize);
        jMedia.put("storageDetails", new JSONObject(this.storageDetails));
        jMedia.put("metaData", new JSONObject(this.metaData));
        jMedia.put("createdAt", DateUtils.toString(this.createdAt));
        jMedia.put("updatedAt", DateUtils.toString(this.updatedAt));

        return jMedia;
    }

    public String getMediaLink() {
        return AppUtils.getFileUri(this.id);
    }

    public String getMediaImageUri() {
        // An empty id gives "" rather than a default image; otherwise the URI is a 360x200
        // thumbnail of the id. The id must not be null, since length() is called on it.
        if ( getId().length() > 0 ) {
            return AppUtils.getThumbnailUri(this.getId(), "360x200");
        } else {
            return "";
        }
    }

    public String getMetaData(String item) {
        // Unlike getOgData(name) and getStorageDetail, this returns null rather than "" for a null
        // map or a missing key.
        if ( metaData == null ) {
            return null;
        }
        if ( metaData.containsKey(item) ) {
            return metaData.get(item);
        } else {
            return null;
        }
    }
}
