/*
 * Keeps a single Room database, search_database, for the recent Search rows and hands out its
 * SearchDao.
 */
package org.calladex.messenger2.db;

import android.app.Application;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import org.calladex.messenger2.dao.SearchDao;
import org.calladex.messenger2.models.Search;

/**
 * Version 1 with no migrations, so a change to Search's fields needs a new version and a
 * migration.
 */
@Database(entities = Search.class, version = 1, exportSchema = false)
public abstract class SearchRoomDatabase extends RoomDatabase {

    private static volatile SearchRoomDatabase INSTANCE;

    public abstract SearchDao searchDao();

    public static SearchRoomDatabase getDatabase(Application application) {
        if (INSTANCE == null) {
            synchronized (SearchRoomDatabase.class) {
                // The second null check, under the lock, keeps two threads that both saw null from
                // each building a database.
                if (INSTANCE == null) {
                    INSTANCE = Room.databaseBuilder(application.getApplicationContext(),
                            SearchRoomDatabase.class, "search_database")
                            .build();
                }
            }
        }
        return INSTANCE;
    }
}
