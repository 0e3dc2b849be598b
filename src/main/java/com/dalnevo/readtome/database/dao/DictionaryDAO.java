package com.dalnevo.readtome.database.dao;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Delete;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;

import com.dalnevo.readtome.database.entities.Dictionary;

import java.util.List;

/**
 * Access for the Dictionary table.
 */
@Dao
public interface DictionaryDAO {

    @Insert(onConflict = OnConflictStrategy.ABORT)
    long[] insertAll(Dictionary... dictionarys);

    @Delete
    void delete(Dictionary... dictionarys);

    @Query("SELECT * FROM dictionary")
    List<Dictionary> getAll();

    @Query("SELECT * FROM dictionary WHERE DICTIONARY_ID IN (:dictionaryIds)")
    List<Dictionary> loadAllByIds(int[] dictionaryIds);

    /**
     * src_lang is matched against DICTIONARY_SOURCE, source_lang against SOURCE_LANG. Null when
     * nothing matches.
     */
    @Query("SELECT * FROM dictionary WHERE DICTIONARY_WORD =:dictionary_word and DICTIONARY_SOURCE = :src_lang  and SOURCE_LANG =:source_lang")
    Dictionary findByDictionayWord(String dictionary_word, String src_lang, String source_lang);
}
