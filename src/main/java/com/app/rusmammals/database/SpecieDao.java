/*
 * Lists every species name in order and maps names to ids and back; an unknown name or id gives
 * null.
 */
package com.app.rusmammals.database;

import androidx.room.Dao;
import androidx.room.Query;

import java.util.List;

@Dao
public interface SpecieDao {
    @Query("SELECT name FROM species ORDER BY name")
    List<String> getAllNames();

    @Query("SELECT id FROM species WHERE name = :name")
    Long findIdByName(String name);

    @Query("SELECT name FROM species WHERE id = :id")
    String findNameById(Long id);
}
