package org.calladex.messenger2.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

import org.calladex.messenger2.models.Search;

/**
 * Recent search queries (table search_table).
 */
@Dao
public interface SearchDao {

    /**
     * Most recent first. Inserting a query again replaces its row, which moves it to the front.
     */
    @Query("SELECT * FROM search_table ORDER BY rowid DESC")
    LiveData<List<Search>> getSearches();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertSearch(Search search);
}
