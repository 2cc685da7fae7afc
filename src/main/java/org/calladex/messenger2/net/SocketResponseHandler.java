/*
 * Handles the acknowledgement of one Socket.IO request and turns it into a success or failure
 * callback. A timer started by every constructor races the server's reply, and finish() lets only
 * the first of the two act. A reply whose success flag is true leads to onSuccess; anything else
 * sets exception and leads to onFailed. Both callbacks stop the timer. Callbacks run on the UI
 * thread when an Activity was given, otherwise on a new thread, so subclasses that override them
 * can touch views only in the Activity case.
 */
package org.calladex.messenger2.net;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import io.socket.client.Ack;

import java.util.Timer;
import java.util.TimerTask;

import org.calladex.messenger2.R;
import org.calladex.messenger2.utils.JSONUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SocketResponseHandler implements Ack {

    private Activity activity = null;
    private Context context = null;
    private JSONObject response = new JSONObject();
    private Exception exception = null;
    private boolean isFinished = false;
    /**
     * Timeout in milliseconds; the default 10 * 1000 is 10 seconds.
     */
    private long responseWaitTime = 10 * 1000;
    private Timer responseTimer = null;

    /**
     * Set only when the reply carried a payload, before its success flag is read.
     */
    public boolean isHandled = false;

    public void onFailed() {
        Log.e("calladex/fhchat", "Request failed", exception);
        clearTimer();
    }

    public void onSuccess() {
        Log.e("calladex/fhchat", "Request successful, response: " + response.toString());
        clearTimer();
    }

    public void clearTimer() {
        if (responseTimer != null) {
            responseTimer.cancel();
            responseTimer = null;
        }
    }

    /**
     * Synchronized so the timer thread and the socket thread cannot both see false; it returns
     * true at most once per handler.
     */
    private synchronized boolean finish() {
        if (isFinished) {
            return false;
        }
        isFinished = true;
        return true;
    }
    /**
     * Runs on the Timer's own thread after responseWaitTime. If no reply came first, a default
     * exception is stored only when none was set before.
     */
    private void setTimer() {
        SocketResponseHandler socketResponseHandler = this;
        responseTimer = new Timer();
        responseTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (finish()) {
                    if (exception == null) {
                        exception = new ServerError("We are unable to reach your device. Please check internet connection.");
                    }
                    socketResponseHandler.run(socketResponseHandler::onFailed);
                }
            }
        }, responseWaitTime);
    }

    public JSONObject getResponse() {
        return response;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    /**
     * Without an Activity, each call starts a fresh Thread instead of using the main thread.
     */
    public void run(Runnable r){
        if (activity != null) {
            activity.runOnUiThread(r);
        } else {
            Thread t = new Thread(r);
            t.start();
        }
    }

    @Override
    public void call(Object... args) {
        if (!finish()) {
            return;
        }
        // An acknowledgement without arguments is treated as unreachable, with the message taken
        // from resources when an Activity or Context is available.
        if (args.length == 0) {
            Context resourceContext = activity != null ? activity : context;
            String message = resourceContext != null
                    ? resourceContext.getResources().getString(R.string.we_are_unable_to_reach_your_device)
                    : "We are unable to reach your device. Please check internet connection.";
            exception = new ServerError(message);
            run(this::onFailed);
            return;
        }
        isHandled = true;
         // Assumes the first argument is a JSONObject; any other type raises ClassCastException
         // here.
         response = (JSONObject)args[0];
        try {
            if (response.has("success") && JSONUtils.getBooleanFromJSON(response, "success")) {
                run( this::onSuccess);
            } else {
                // A missing or non-true success flag counts as failure, e.g.
                // {"success":false,"error":"x"} gives ServerError("x"), and without an error key
                // the message is "Unknown server error".
                String error = response.has("error") ? response.getString("error") : "Unknown server error";
                exception = new ServerError(error);
                run( this::onFailed);
            }
        } catch (JSONException e) {
            exception = e;
            run(this::onFailed);
        }
    }

    public SocketResponseHandler(Activity activity) {
        this.activity = activity;
        setTimer();
    }
    public SocketResponseHandler(Activity activity, long responseWaitTime) {
        this.activity = activity;
        this.responseWaitTime = responseWaitTime;
        setTimer();
    }
    public SocketResponseHandler(Context context) {
        this.context = context;
        setTimer();
    }
}
