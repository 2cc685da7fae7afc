/*
 * Builds one Room database, notification_database, holding the NotificationSqlModal table, on the
 * first getDatabase call and returns that same instance to every later caller, which reaches the
 * table through notificationDao.
 */
package org.calladex.messenger2.db;

import android.app.Application;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import org.calladex.messenger2.dao.NotificationDao;
import org.calladex.messenger2.models.NotificationSqlModal;

@Database(entities = NotificationSqlModal.class, version = 1, exportSchema = false)
public abstract class NotificationRoomDatabase extends RoomDatabase {

    /**
     * volatile, so a thread reading it outside the lock sees a fully built database.
     */
    private static volatile NotificationRoomDatabase INSTANCE;

    public abstract NotificationDao notificationDao();

    public static NotificationRoomDatabase getDatabase(Application application) {
        if (INSTANCE == null) {
            synchronized (NotificationRoomDatabase.class) {
                if (INSTANCE == null) {
                    INSTANCE = Room.databaseBuilder(application.getApplicationContext(),
                            NotificationRoomDatabase.class, "notification_database")
                            .build();
                }
            }
        }
        return INSTANCE;
    }
}
