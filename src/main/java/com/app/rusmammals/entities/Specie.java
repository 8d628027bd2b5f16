package com.app.rusmammals.entities;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A species of the local catalogue.
 */
@Entity(tableName = "species")
public class Specie {
    @PrimaryKey
    public long id;
    public String name;
}
