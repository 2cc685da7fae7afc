/*
 * Keeps the latest status string per user id in one static map shared by every caller, filled from
 * JSON messages and read back by id.
 */
package org.calladex.messenger2.models;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.calladex.messenger2.utils.JSONUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * User status details, kept in a map by user id
 */
public class UserStatus {
    private static Map<String, String> userStatus = new HashMap<>();

    @Nullable
    public static String getUserStatus (final String uid) {
        // Returns null, not "", when no status has arrived for the id.
        if (userStatus.containsKey(uid)) {
            return userStatus.get(uid);
        } else {
            return null;
        }
    }

    public static void setUserStatus(JSONObject jUserStatus) {
        if (jUserStatus == null) return;
        Log.d("calladex/fhchat", "setUserStatus: " + jUserStatus);
        try {
            String uid = JSONUtils.getStringFromJSON(jUserStatus, "userId");
            String status = JSONUtils.getStringFromJSON(jUserStatus, "status");
            // A later status for the same user overwrites the earlier one. Both reads come before
            // this put, so if either throws, nothing is stored.
            userStatus.put(uid, status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
