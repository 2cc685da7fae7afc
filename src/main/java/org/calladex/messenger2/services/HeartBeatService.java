package org.calladex.messenger2.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.calladex.messenger2.MyApplication;
import org.calladex.messenger2.net.SocketConnection;
import org.calladex.messenger2.net.SocketResponseHandler;
import org.calladex.messenger2.utils.AppUtils;
import org.calladex.messenger2.utils.DateUtils;
import org.calladex.messenger2.utils.JSONUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONException;
import org.json.JSONObject;

public class HeartBeatService extends Service {

    private final SocketConnection socketConnection = SocketConnection.getInstance();
    private final IBinder mBinder = new LocalBinder();
    private Handler handler;
    private Runnable runnable;
    private static final String TAG = "HeartBeatService";

    public HeartBeatService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        Log.e(TAG, "onStartCommand: service has been started");

        // send a heartbeat after one second, then every five seconds
        handler = new Handler();

        runnable = () -> {
            sendHeartBeat();
            handler.postDelayed(runnable, 5000);
        };

        handler.postDelayed(runnable, 1000);

        return START_STICKY;

    }

    private void sendHeartBeat(){

        MyApplication mApplication = (MyApplication) getApplication();

        if (!mApplication.isUserLoggedIn()){
            Log.d(TAG, "sendHeartBeat: no user found");
            return;
        }

        socketConnection.sendHeartbeat(new SocketResponseHandler(HeartBeatService.this){
            @Override
            public void onFailed() {
                super.onFailed();
            }

            @Override
            public void onSuccess() {
                super.onSuccess();

                JSONObject response = getResponse();
                try {
                    int unreadNotifications = JSONUtils.getIntFromJSON(response, "unreadNotifications");
                    int unreadChats = JSONUtils.getIntFromJSON(response, "unreadChats");

                    Intent intent = new Intent("heartbeat_filter");

                    intent.putExtra("unreadNotifications", unreadNotifications);
                    intent.putExtra("unreadChats", unreadChats);

                    LocalBroadcastManager.getInstance(HeartBeatService.this.getApplicationContext())
                            .sendBroadcast(intent);

                    DateTime lastRefreshDt = new DateTime().withZone(DateTimeZone.UTC);

                    AppUtils.saveToPreferences(HeartBeatService.this.getApplicationContext(), "last_notifications_refresh_dt", DateUtils.toString(lastRefreshDt));


                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        AppUtils.saveToCustomIntPreferences(getApplicationContext(), "tab_pref", "activeTab", 1);

        Log.e(TAG, "onDestroy: service has been stopped");

        if (handler != null) {
            handler.removeCallbacks(runnable);
        }
        socketConnection.disconnect();
    }



    public class LocalBinder extends Binder {
        public HeartBeatService getService() {
            return HeartBeatService.this;
        }
    }
}
