package com.dalnevo.readtome.database.dao;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Query;

import com.dalnevo.readtome.database.entities.Syllabify;

/**
 * Access for the syllabify table.
 */
@Dao
public interface SyllabifyDAO {

    /**
     * The row with the highest id for that word and source, or null.
     */
    @Query("SELECT * FROM syllabify WHERE word =:cleanWord  and source =:source order by SYLLABLIFY_ID desc limit 1")
    Syllabify findSyllabifyByWordAndSource(String cleanWord, String source);
}
