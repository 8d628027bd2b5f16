/*
 * Opens one shared Room database with the species and entries tables and hands out their DAOs;
 * queries may run on the main thread. getInstance builds it on first use, or again after it was
 * closed, from the application context so that no activity is held.
 */
package com.app.rusmammals.database;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverter;
import androidx.room.TypeConverters;

import com.app.rusmammals.entities.Entry;
import com.app.rusmammals.entities.Specie;

import org.joda.time.LocalDate;

/**
 * The app's local database: the species catalogue and the entries.
 */
@Database(entities = {Specie.class, Entry.class}, version = 1, exportSchema = false)
@TypeConverters(AppDatabase.Converters.class)
public abstract class AppDatabase extends RoomDatabase {
    private static AppDatabase instance;

    public abstract SpecieDao specieDao();

    public abstract EntryDao entryDao();

    // synchronized so that two threads can't each build an instance.
    public static synchronized AppDatabase getInstance(Context context) {
        if (instance == null || !instance.isOpen()) {
            // The form reads the database in onCreate.
            instance = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class,
                    "rusmammals.db").allowMainThreadQueries().build();
        }
        return instance;
    }

    // Store Joda LocalDate columns as yyyy-MM-dd text and parse them back; null stays null both
    // ways.
    public static class Converters {
        @TypeConverter
        public static String fromDate(LocalDate date) {
            return date == null ? null : date.toString();
        }

        @TypeConverter
        public static LocalDate toDate(String date) {
            return date == null ? null : LocalDate.parse(date);
        }
    }
}
