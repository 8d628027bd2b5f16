/*
 * Hands screens the species names and the mapping between names and ids, passing each call
 * straight to the shared database's species DAO. Results are read fresh and synchronously on every
 * call; an unknown name or id gives null.
 */
package com.app.rusmammals.viewmodels;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;

import com.app.rusmammals.database.AppDatabase;
import com.app.rusmammals.database.SpecieDao;

import java.util.List;

public class SpecieViewModel extends AndroidViewModel {
    private final SpecieDao specieDao;

    public SpecieViewModel(@NonNull Application application) {
        super(application);
        specieDao = AppDatabase.getInstance(application).specieDao();
    }

    public List<String> getAllNames() {
        return specieDao.getAllNames();
    }

    public Long findIdByName(String name) {
        return specieDao.findIdByName(name);
    }

    public String findNameById(Long id) {
        return specieDao.findNameById(id);
    }
}
