/*
 * Room queries for notification_table: insert with replace on the same notificationId, delete rows
 * by notificationId, chat dialog or post, look one row up, count all rows, and list the
 * notification ids of a dialog or post. A caller that needs the ids of a dialog's or post's rows
 * must read them with the list queries before the matching delete, which leaves nothing to find.
 */
package org.calladex.messenger2.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

import org.calladex.messenger2.models.NotificationSqlModal;

/**
 * The shown system notifications (table notification_table). Called from background threads
 * only (NotificationRepository's AsyncTasks).
 */
@Dao
public interface NotificationDao {

    /**
     * A row with the same notificationId is replaced.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertNotification(NotificationSqlModal notificationSqlModal);

    @Query("DELETE FROM notification_table WHERE notificationId = :notificationId")
    void deleteNotificationById(Integer notificationId);

    @Query("DELETE FROM notification_table WHERE chatDialogId = :dialogId")
    void deleteNotificationByDialogId(String dialogId);

    @Query("DELETE FROM notification_table WHERE postId = :postId")
    void deleteNotificationByPostId(String postId);

    /**
     * Null when no row has that id.
     */
    @Query("SELECT * FROM notification_table WHERE notificationId = :notificationId")
    NotificationSqlModal getNotificationById(Integer notificationId);

    @Query("SELECT COUNT(*) FROM notification_table")
    Integer getNotificationCount();

    /**
     * An empty list, not null, when the dialog has no rows.
     */
    @Query("SELECT notificationId FROM notification_table WHERE chatDialogId = :dialogId")
    List<Integer> getNotificationIdByDialogId(String dialogId);

    @Query("SELECT notificationId FROM notification_table WHERE postId = :postId")
    List<Integer> getNotificationIdByPostId(String postId);
}
