/*
 * Logs broadcasts about notifications. When extras are present and the action is "delete_action",
 * it reads the "endsAt" DateTime and the "notification" object from the extras into fields; with
 * no extras it only logs, telling an "alarm_action" broadcast apart from others.
 */
package org.calladex.messenger2.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.calladex.messenger2.models.MyNotification;
import org.joda.time.DateTime;

public class NotificationDeleteReceiver extends BroadcastReceiver {

    private DateTime endDate;
    private MyNotification notification;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getExtras() != null) {
            if (intent.getAction().equals("delete_action")) {
                Log.d("calladex/fhchat", "onReceive: getting delete action");
                // Both extras are read as Serializable and cast, so the sender must put a DateTime
                // and a MyNotification under these keys or the cast throws.
                endDate = (DateTime) intent.getSerializableExtra("endsAt");
                notification = (MyNotification) intent.getSerializableExtra("notification");
                Log.d("calladex/fhchat", "onReceive: end date " + endDate);
                endDate.isBeforeNow();
            }
        } else if (intent.getAction().equals("alarm_action")) {
            Log.d("calladex/fhchat", "onReceive: got action alarm");
        } else {
            Log.d("calladex/fhchat", "onReceive: called delete receiver ends At null");
        }
    }
}
