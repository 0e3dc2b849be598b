/*
 * Reads the syllable split stored for one word and source from the syllabify table, returning a
 * single Syllabify or null.
 */
package com.dalnevo.readtome.database.dao;

import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import com.dalnevo.readtome.database.entities.Syllabify;

@SuppressWarnings("unchecked")
public class SyllabifyDAO_Impl implements SyllabifyDAO {
  private final RoomDatabase __db;

  public SyllabifyDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
  }

  @Override
  public Syllabify findSyllabifyByWordAndSource(String cleanWord, String source) {
    // When several rows share the word and source, ordering by SYLLABLIFY_ID descending with LIMIT
    // 1 picks the one with the highest id, e.g. ids 3 and 8 give row 8. Null arguments are bound
    // as NULL and never match.
    final String _sql = "SELECT * FROM syllabify WHERE word =?  and source =? order by SYLLABLIFY_ID desc limit 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (cleanWord == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, cleanWord);
    }
    _argIndex = 2;
    if (source == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, source);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfSyllabifyId = _cursor.getColumnIndexOrThrow("SYLLABLIFY_ID");
      final int _cursorIndexOfWord = _cursor.getColumnIndexOrThrow("WORD");
      final int _cursorIndexOfSyllable = _cursor.getColumnIndexOrThrow("SYLLABLE");
      final int _cursorIndexOfSource = _cursor.getColumnIndexOrThrow("SOURCE");
      final Syllabify _result;
      // Only the first row is read; an empty cursor yields null instead of throwing, so callers
      // must handle null.
      if(_cursor.moveToFirst()) {
        final int _tmpSyllabifyId;
        _tmpSyllabifyId = _cursor.getInt(_cursorIndexOfSyllabifyId);
        final String _tmpWord;
        _tmpWord = _cursor.getString(_cursorIndexOfWord);
        final String _tmpSyllable;
        _tmpSyllable = _cursor.getString(_cursorIndexOfSyllable);
        final String _tmpSource;
        _tmpSource = _cursor.getString(_cursorIndexOfSource);
        _result = new Syllabify(_tmpSyllabifyId,_tmpWord,_tmpSyllable,_tmpSource);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
