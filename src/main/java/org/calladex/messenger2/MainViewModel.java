/*
 * Holds the latest version info as a JSON object in LiveData, so observers see each change, and
 * decides from it whether an update exists. The initial value is null, so hasNewUpdate stays false
 * until setVersionInfo supplies an object.
 */
package org.calladex.messenger2;

import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import org.calladex.messenger2.config.Constants;
import org.json.JSONException;
import org.json.JSONObject;

public class MainViewModel extends ViewModel {

    private MutableLiveData<JSONObject> versionInfo = new MutableLiveData<>();

    public MainViewModel() {
        versionInfo.setValue(null);
    }

    public LiveData<JSONObject> getVersionInfo() {
        return versionInfo;
    }

    public void setVersionInfo(JSONObject versionInfo) {
        this.versionInfo.setValue(versionInfo);
    }

    /**
     * Reads the integer under "android", and a missing key leaves 0. For example {"android":1824}
     * gives true, while {} or {"android":1823} gives false.
     */
    public boolean hasNewUpdate() {
        JSONObject jsoVersionInfo = this.versionInfo.getValue();
        if (jsoVersionInfo != null) {
            int latestVersion = 0;
            try {
                if (jsoVersionInfo.has("android")) {
                    latestVersion = jsoVersionInfo.getInt("android");
                }
                Log.e(Constants.TAG, "Inside hasNewUpdate: Latest version is:" + latestVersion);
            } catch (JSONException jsoEx) {
                // unreadable version info counts as no update
            }
            // 1823 is the version code of this build
            return latestVersion > 1823;
        }
        return false;
    }
}
