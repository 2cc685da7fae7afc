/*
 * Callbacks from notification rows and the options sheet; NotificationsFragment implements them
 * and passes itself to the list adapter and the sheet.
 */
package org.calladex.messenger2.ui.notifications;

import org.calladex.messenger2.models.MyNotification;

public interface OnNotificationClickListener {

    void onNotificationClicked(int index, MyNotification notification);

    void onOptionsClicked(int index, MyNotification notification);

    void onMarkAsReadClicked(MyNotification notification);

    void onProfileClicked(MyNotification notification);

}
