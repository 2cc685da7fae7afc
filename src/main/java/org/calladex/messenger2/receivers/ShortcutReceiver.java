/*
 * Shows a short toast when the shortcut-added broadcast arrives; every call is logged, and other
 * actions do nothing more.
 */
package org.calladex.messenger2.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.calladex.messenger2.utils.AppUtils;

public class ShortcutReceiver extends BroadcastReceiver {

    public static final String shortcutAdded = "fhapp.intent.action.SHORTCUT_ADDED";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("calladex/fhchat", "onReceive: got shortcut receiver called");
        // Calling equals on the constant keeps a null action from throwing.
        if (shortcutAdded.equals(intent.getAction())) {
            AppUtils.showToast(context, "Shortcut created successfully", false);
        }
    }
}
