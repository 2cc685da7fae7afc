package org.calladex.messenger2.models;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One recent search query, stored by SearchDao. The query text is the key, so searching the same
 * text again does not add a second row.
 */
@Entity(tableName = "search_table")
public class Search {

    @PrimaryKey
    @NonNull
    private String searchString;

    public Search(@NonNull String searchString) {
        this.searchString = searchString;
    }

    @NonNull
    public String getSearchString() {
        return searchString;
    }
}
