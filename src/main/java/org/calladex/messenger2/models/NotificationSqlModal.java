package org.calladex.messenger2.models;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * Local row for each system notification the app shows, so it can be found (by chat dialog or
 * post) and cancelled later. notificationId is the id given to NotificationManager.notify.
 */
@Entity(tableName = "notification_table")
public class NotificationSqlModal {

    @PrimaryKey
    private int notificationId;
    private String channelType;
    private String chatDialogId;
    private String postId;
    /**
     * When the notification was received, in milliseconds since the epoch.
     */
    private long time;

    public NotificationSqlModal(int notificationId, String channelType, String chatDialogId, String postId, long time) {
        this.notificationId = notificationId;
        this.channelType = channelType;
        this.chatDialogId = chatDialogId;
        this.postId = postId;
        this.time = time;
    }

    public int getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(int notificationId) {
        this.notificationId = notificationId;
    }

    public String getChannelType() {
        return channelType;
    }

    public void setChannelType(String channelType) {
        this.channelType = channelType;
    }

    public String getChatDialogId() {
        return chatDialogId;
    }

    public void setChatDialogId(String chatDialogId) {
        this.chatDialogId = chatDialogId;
    }

    public String getPostId() {
        return postId;
    }

    public void setPostId(String postId) {
        this.postId = postId;
    }

    public long getTime() {
        return time;
    }
}
