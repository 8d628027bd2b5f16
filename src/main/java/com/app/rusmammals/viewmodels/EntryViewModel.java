/*
 * Hands screens the stored place descriptions and authors by asking the shared database on each
 * call. The queries run synchronously on the calling thread, with no caching here.
 */
package com.app.rusmammals.viewmodels;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;

import com.app.rusmammals.database.AppDatabase;
import com.app.rusmammals.database.EntryDao;

import java.util.List;

public class EntryViewModel extends AndroidViewModel {
    private final EntryDao entryDao;

    public EntryViewModel(@NonNull Application application) {
        super(application);
        entryDao = AppDatabase.getInstance(application).entryDao();
    }

    public List<String> getPlaceDescriptions() {
        return entryDao.getPlaceDescriptions();
    }

    public List<String> getAuthors() {
        return entryDao.getAuthors();
    }
}
