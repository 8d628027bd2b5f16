/*
 * Lists the distinct non-null place descriptions and authors of stored entries, sorted, for the
 * form's suggestion lists.
 */
package com.app.rusmammals.database;

import androidx.room.Dao;
import androidx.room.Query;

import java.util.List;

@Dao
public interface EntryDao {
    @Query("SELECT DISTINCT placeDescription FROM entries WHERE placeDescription IS NOT NULL ORDER BY placeDescription")
    List<String> getPlaceDescriptions();

    @Query("SELECT DISTINCT author FROM entries WHERE author IS NOT NULL ORDER BY author")
    List<String> getAuthors();
}
