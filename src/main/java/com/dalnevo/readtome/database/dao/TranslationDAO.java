package com.dalnevo.readtome.database.dao;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Query;

import com.dalnevo.readtome.database.entities.TranslationData;

/**
 * Access for the translation_data table.
 */
@Dao
public interface TranslationDAO {

    /**
     * Null when the word has no translation in that language.
     */
    @Query("SELECT * FROM translation_data WHERE word =:cleanWord  and language =:language")
    TranslationData findTranslationByWordAndLanguage(String cleanWord, String language);
}
