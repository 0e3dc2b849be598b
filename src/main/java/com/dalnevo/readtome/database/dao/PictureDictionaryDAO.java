package com.dalnevo.readtome.database.dao;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Query;

import com.dalnevo.readtome.database.entities.PictureDictionary;

import java.util.List;

/**
 * Access for picture_dictionary, directly by key word or through synonyms.
 */
@Dao
public interface PictureDictionaryDAO {

    @Query("SELECT p.KEY_WORD_ID,p.KEY_WORD,p.IMG_DATA,p.SOURCE FROM picture_dictionary p WHERE p.KEY_WORD =:keyWord and p.SOURCE = :source")
    List<PictureDictionary> getPictureDictionaryLisByWord(String keyWord, String source);

    @Query("SELECT s.KEY_WORD_ID ,pd.KEY_WORD,pd.IMG_DATA,pd.SOURCE FROM picture_dictionary pd,synonyms s where s.SYNONYMS_WORD=:synonymWord and  pd.KEY_WORD_ID=s.KEY_WORD_ID and pd.SOURCE = :source")
    List<PictureDictionary> getPictureDictionaryLisByWordFromSynonyms(String synonymWord, String source);
}
