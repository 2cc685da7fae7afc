package org.calladex.messenger2.models;

import java.io.Serializable;
import java.util.List;

import org.calladex.messenger2.utils.DateUtils;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Common base of the server models: the "_id" and the createdAt/updatedAt timestamps. The String
 * date setters parse the ISO text the server sends with DateUtils.parseDateTime.
 */
public abstract class BaseModel implements Serializable {

    protected String id = "";
    protected DateTime createdAt = null;
    protected DateTime updatedAt = null;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public DateTime getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(DateTime createdAt) {
        this.createdAt = createdAt;
    }

    public void setCreatedAt(String createdAtStr) {
        this.createdAt = DateUtils.parseDateTime(createdAtStr);
    }

    public DateTime getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(DateTime updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setUpdatedAt(String updatedAtStr) {
        this.updatedAt = DateUtils.parseDateTime(updatedAtStr);
    }

    public abstract JSONObject toJSONObject() throws JSONException;

    /** Each model in its own toJSONObject form, so JSONUtils can parse the array back. */
    protected static JSONArray toJSONArray(List<? extends BaseModel> models) throws JSONException {
        JSONArray array = new JSONArray();
        for (BaseModel model : models) {
            array.put(model.toJSONObject());
        }
        return array;
    }

    /**
     * The same JSON the server sends (keys "_id", "createdAt", ...), so JSONUtils can parse the
     * string back.
     */
    public String toJSONString() throws JSONException {
        return this.toJSONObject().toString();
    }
}
