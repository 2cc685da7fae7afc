/*
 * Holds a heading and its text for one section of a program description, and writes them to JSON
 * with the id.
 */
package org.calladex.messenger2.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One heading and its text in a program's descriptionData.
 */
public class DescriptionData extends BaseModel {

    private String heading = "";
    private String text = "";

    public String getHeading() {
        return heading;
    }

    public void setHeading(String heading) {
        this.heading = heading;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Writes no createdAt or updatedAt, so dates set through BaseModel are not in this JSON.
     */
    @Override
    public JSONObject toJSONObject() throws JSONException {
        JSONObject jData = new JSONObject();
        jData.put("_id", id);
        jData.put("heading", heading);
        jData.put("text", text);
        return jData;
    }
}
