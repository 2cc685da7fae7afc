/*
 * One highlight title with its id, written to JSON as "_id" and "title" only.
 */
package org.calladex.messenger2.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One highlight line, parsed by JSONUtils.parseHighlight.
 */
public class HighLights extends BaseModel {

    /**
     * No getter; the title is only read back through toJSONObject.
     */
    private String title = "";

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        JSONObject jData = new JSONObject();
        jData.put("_id", id);
        jData.put("title", title);
        return jData;
    }
}
