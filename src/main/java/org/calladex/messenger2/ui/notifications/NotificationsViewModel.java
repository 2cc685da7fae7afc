/*
 * Holds the notifications screen's state as LiveData: the notification list, the unread count and
 * a loading flag, each given a non-null starting value. The fragment writes through these methods
 * and its observers redraw; list changes edit the current list in place and then setValue the same
 * list, which is what makes observers fire.
 */
package org.calladex.messenger2.ui.notifications;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.List;
import java.util.Vector;

import org.calladex.messenger2.models.MyNotification;
import org.joda.time.DateTime;

public class NotificationsViewModel extends ViewModel {

    private final MutableLiveData<List<MyNotification>> notifications;
    private final MutableLiveData <Integer> unreadCount;

    private MutableLiveData<Boolean> loading;

    public NotificationsViewModel() {
        notifications = new MutableLiveData<>();
        notifications.setValue(new Vector<>());

        unreadCount = new MutableLiveData<>();
        unreadCount.setValue(0);

        loading = new MutableLiveData<>();
        loading.setValue(false);
    }

    public LiveData<Boolean> getLoading() {
        return loading;
    }

    public void setLoading(Boolean loading) {
        this.loading.setValue(loading);
    }

    public LiveData<List<MyNotification>> getNotifications() {
        return notifications;
    }

    public void setNotifications(List<MyNotification> notificationsList) {
        this.notifications.setValue(notificationsList);
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount.setValue(unreadCount);
    }

    public LiveData <Integer> getUnreadCount() {
        return unreadCount;
    }

    /**
     * Falls back to 0 so callers such as onPause never unbox a null.
     */
    public int getUnreadCountValue() {
        Integer unreadCount = this.unreadCount.getValue();

        return unreadCount == null ? 0 : unreadCount;
    }

    /**
     * Appends in place and adds the batch's unread items to the current count: a count of 2 and a
     * page of 10 with 3 unread gives 5.
     */
    public void addNotifications(List<MyNotification> notificationsList) {
        List<MyNotification> notifications = this.notifications.getValue();
        notifications.addAll(notificationsList);
        int unreadCount = getUnreadCount().getValue();
        for (MyNotification notification: notificationsList) {
            if (!notification.isRead()) {
                unreadCount += 1;
            }
        }
        this.unreadCount.setValue(unreadCount);
        this.notifications.setValue(notifications);
    }

    public void markNotificationRead(int index, MyNotification notification) {
        // Update local data
        List<MyNotification> notifications = this.notifications.getValue();
        MyNotification curr = notifications.get(index);

        // The id check confirms the item at index is the tapped notification; on a mismatch, such
        // as the list having been replaced since, nothing changes.
        if (notification.getId().equals(curr.getId())) {
            curr.setReadAt(new DateTime());
            curr.setRead(true);
            this.notifications.setValue(notifications);
            this.setUnreadCount(this.unreadCount.getValue() - 1);
        }
    }

    // Used when invoked from notification Options, not from clicking notification
    public void markNotificationRead(MyNotification notification) {
        // Update local notification data
        List<MyNotification> notifications = this.notifications.getValue();
        // Matches by id across the whole list, lowering the count once per matching entry.
        for (MyNotification curr: notifications) {
            if (notification.getId().equals(curr.getId())) {
                curr.setReadAt(new DateTime());
                curr.setRead(true);
                this.setUnreadCount(this.unreadCount.getValue() - 1);
            }
        }
        this.notifications.setValue(notifications);
    }

    public void setAllNotificationsRead() {
        List<MyNotification> notifications = this.notifications.getValue();
        for (MyNotification notification: notifications) {
            // Only unread items get a new readAt, so existing read times are kept; the count then
            // goes straight to 0.
            if (!notification.isRead()) {
                notification.setRead(true);
                notification.setReadAt(new DateTime());
            }
        }

        this.notifications.setValue(notifications);
        this.setUnreadCount(0);
    }
}
