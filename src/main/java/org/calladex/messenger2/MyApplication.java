/*
 * Keeps the signed-in user and session for the whole process. Each one is saved as JSON in default
 * preferences and passed to SocketConnection whenever it changes, and the user is also passed to
 * AnalyticsUtils. onCreate restores both from preferences through setUserFromPreferences on a
 * background thread. The setters and the restore share the application's monitor, so a restore
 * never interleaves with a sign-in. isUserLoggedIn needs both values non-null, and the static
 * sessionHash mirrors the current session's hash without needing the instance.
 */
package org.calladex.messenger2;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import org.calladex.messenger2.config.Constants;
import org.calladex.messenger2.models.User;
import org.calladex.messenger2.models.UserSession;
import org.calladex.messenger2.net.SocketConnection;
import org.calladex.messenger2.utils.AnalyticsUtils;
import org.calladex.messenger2.utils.AppUtils;
import org.calladex.messenger2.utils.JSONUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MyApplication extends MultiDexApplication {

    /**
     * Both fields are volatile because the getters and isUserLoggedIn are not synchronized and
     * must still see values written by the startup thread.
     */
    private volatile UserSession userSession;
    private volatile User user;

    /**
     * Starts empty and is overwritten only when a non-null session is set or restored; setting a
     * null session leaves the old hash in place.
     */
    public static volatile String sessionHash = "";


    public User getUser_2() {
        return user;
    }

    /**
     * The new user reaches SocketConnection and AnalyticsUtils even when it is null. Only a
     * non-null user is written to preferences, so a null here leaves the stored copy for the next
     * restore to read.
     */
    public synchronized void setUser(User user) throws JSONException {
        Log.e(Constants.TAG, "setUser: called in myApplication");
        this.user = user;
        SocketConnection.setUser(this.user);
        AnalyticsUtils.setUser(this.user);
        if (this.user != null) {
            String strUser = this.user.toJSONString();
            AppUtils.saveToPreferences(getApplicationContext(), Constants.USER_DATA_KEY, strUser);
        }
    }

    public UserSession getUserSession() {
        return userSession;
    }

    /**
     * Works like setUser: a null session is passed on to SocketConnection, but it is neither saved
     * to preferences nor cleared from them, and sessionHash keeps its old value.
     */
    public synchronized void setUserSession(UserSession userSession) throws JSONException {
        this.userSession = userSession;
        SocketConnection.setUserSession(this.userSession);
        if(this.userSession != null){
            sessionHash = this.userSession.getSessionHash();
            String strUserSession = this.userSession.toJSONString();
            AppUtils.saveToPreferences(getApplicationContext(), Constants.USER_SESSION_DATA_KEY, strUserSession);
        }
    }

    public boolean isUserLoggedIn() {
        return (user != null && userSession != null);
    }

    /**
     * An empty string from preferences means nothing was saved, and the field keeps its current
     * value; unreadable JSON sets it to null instead. Both values then go to SocketConnection even
     * if they are null, while analytics and sessionHash are updated only for non-null values.
     */
    public synchronized void setUserFromPreferences() {
        Context context = this.getApplicationContext();
        String strUser = AppUtils.getFromDefaultPreferences(context, Constants.USER_DATA_KEY, "");
        String strUserSession = AppUtils.getFromDefaultPreferences(context, Constants.USER_SESSION_DATA_KEY, "");
        if (strUser.length() > 0) {
            try {
                JSONObject jsoUser = new JSONObject(strUser);
                this.user = JSONUtils.parseUser(jsoUser);
            } catch (JSONException e) {
                Log.e(Constants.TAG, "TODO Handle Error in parsing json from preferences??");
                this.user = null;
            }

        }
        if (strUserSession.length() > 0) {
            try {
                JSONObject jsoUserSession = new JSONObject(strUserSession);
                this.userSession = JSONUtils.parseUserSession(jsoUserSession);
            } catch (JSONException e) {
                Log.e(Constants.TAG, "TODO Handle Error in parsing json from preferences??");
                this.userSession = null;
            }
        }
        SocketConnection.setUser(this.user);
        SocketConnection.setUserSession(this.userSession);
        if(user != null) AnalyticsUtils.setUser(this.user);
        if(userSession != null) sessionHash = userSession.getSessionHash();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(Constants.TAG, "onCreate: application on create");
        // The saved login is read off the main thread. Until this finishes, user and userSession
        // stay null, so isUserLoggedIn can report false early in startup.
        // A sign-in made on the main thread meanwhile is kept, not overwritten by the saved one.
        Thread thread = new Thread() {

            @Override
            public void run() {
                super.run();
                synchronized (MyApplication.this) {
                    if (user == null && userSession == null) setUserFromPreferences();
                }
            }
        };
        thread.start();
    }

    /* Checks if external storage is available for read and write */
    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /* Checks Device is ready to read from external storage */
    public boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }
}
