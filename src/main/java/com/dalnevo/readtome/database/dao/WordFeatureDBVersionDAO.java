package com.dalnevo.readtome.database.dao;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Query;

import com.dalnevo.readtome.database.entities.WordFeatureDBVersion;

/**
 * Access for the version table of the word-features database.
 */
@Dao
public interface WordFeatureDBVersionDAO {

    /**
     * Null when the table is empty.
     */
    @Query("SELECT * FROM version")
    WordFeatureDBVersion getWordFeatureDBVersion();
}
