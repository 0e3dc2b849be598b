/*
 * Looks up picture dictionary rows for a word within one SOURCE, either by the word itself or
 * through the synonyms table. Both methods bind two string arguments to a pooled RoomSQLiteQuery,
 * read the four selected columns by name into new PictureDictionary objects, and close the cursor
 * and release the statement in finally. Neither method writes to the database.
 */
package com.dalnevo.readtome.database.dao;

import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import com.dalnevo.readtome.database.entities.PictureDictionary;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public class PictureDictionaryDAO_Impl implements PictureDictionaryDAO {
  /**
   * Used only for read queries in this class.
   */
  private final RoomDatabase __db;

  public PictureDictionaryDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
  }

  @Override
  public List<PictureDictionary> getPictureDictionaryLisByWord(String keyWord, String source) {
    // Selects four named columns rather than *, so the cursor holds exactly the columns the loop
    // reads. Matching is by equality on both KEY_WORD and SOURCE, so a null keyWord or source,
    // bound as NULL, matches nothing and yields an empty list.
    final String _sql = "SELECT p.KEY_WORD_ID,p.KEY_WORD,p.IMG_DATA,p.SOURCE FROM picture_dictionary p WHERE p.KEY_WORD =? and p.SOURCE = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (keyWord == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, keyWord);
    }
    _argIndex = 2;
    if (source == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, source);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfKeyWordId = _cursor.getColumnIndexOrThrow("KEY_WORD_ID");
      final int _cursorIndexOfKeyWord = _cursor.getColumnIndexOrThrow("KEY_WORD");
      final int _cursorIndexOfImgData = _cursor.getColumnIndexOrThrow("IMG_DATA");
      final int _cursorIndexOfSource = _cursor.getColumnIndexOrThrow("SOURCE");
      // Each matching row becomes one object; with no match the list is empty, never null.
      final List<PictureDictionary> _result = new ArrayList<PictureDictionary>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final PictureDictionary _item;
        _item = new PictureDictionary();
        final int _tmpKeyWordId;
        _tmpKeyWordId = _cursor.getInt(_cursorIndexOfKeyWordId);
        _item.setKeyWordId(_tmpKeyWordId);
        final String _tmpKeyWord;
        _tmpKeyWord = _cursor.getString(_cursorIndexOfKeyWord);
        _item.setKeyWord(_tmpKeyWord);
        final String _tmpImgData;
        _tmpImgData = _cursor.getString(_cursorIndexOfImgData);
        _item.setImgData(_tmpImgData);
        final String _tmpSource;
        _tmpSource = _cursor.getString(_cursorIndexOfSource);
        _item.setSource(_tmpSource);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<PictureDictionary> getPictureDictionaryLisByWordFromSynonyms(String synonymWord,
      String source) {
    // Joins each synonyms row whose SYNONYMS_WORD equals the argument to the picture rows sharing
    // its KEY_WORD_ID and having the given SOURCE. KEY_WORD_ID is read from s but equals pd's by
    // the join, and KEY_WORD is the dictionary's own word, not the synonym passed in, e.g. a
    // synonym row pointing at id 7 returns picture 7's keyword. If several synonym rows link the
    // same word to one id, that picture appears once per such row.
    final String _sql = "SELECT s.KEY_WORD_ID ,pd.KEY_WORD,pd.IMG_DATA,pd.SOURCE FROM picture_dictionary pd,synonyms s where s.SYNONYMS_WORD=? and  pd.KEY_WORD_ID=s.KEY_WORD_ID and pd.SOURCE = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (synonymWord == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, synonymWord);
    }
    _argIndex = 2;
    if (source == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, source);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfKeyWordId = _cursor.getColumnIndexOrThrow("KEY_WORD_ID");
      final int _cursorIndexOfKeyWord = _cursor.getColumnIndexOrThrow("KEY_WORD");
      final int _cursorIndexOfImgData = _cursor.getColumnIndexOrThrow("IMG_DATA");
      final int _cursorIndexOfSource = _cursor.getColumnIndexOrThrow("SOURCE");
      final List<PictureDictionary> _result = new ArrayList<PictureDictionary>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final PictureDictionary _item;
        _item = new PictureDictionary();
        final int _tmpKeyWordId;
        _tmpKeyWordId = _cursor.getInt(_cursorIndexOfKeyWordId);
        _item.setKeyWordId(_tmpKeyWordId);
        final String _tmpKeyWord;
        _tmpKeyWord = _cursor.getString(_cursorIndexOfKeyWord);
        _item.setKeyWord(_tmpKeyWord);
        final String _tmpImgData;
        _tmpImgData = _cursor.getString(_cursorIndexOfImgData);
        _item.setImgData(_tmpImgData);
        final String _tmpSource;
        _tmpSource = _cursor.getString(_cursorIndexOfSource);
        _item.setSource(_tmpSource);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
