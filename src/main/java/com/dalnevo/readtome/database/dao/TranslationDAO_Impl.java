/*
 * Fetches one translation_data row for a word and language, copying its five columns into a
 * TranslationData through setters, or returns null when none matches.
 */
package com.dalnevo.readtome.database.dao;

import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import com.dalnevo.readtome.database.entities.TranslationData;

@SuppressWarnings("unchecked")
public class TranslationDAO_Impl implements TranslationDAO {
  private final RoomDatabase __db;

  public TranslationDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
  }

  @Override
  public TranslationData findTranslationByWordAndLanguage(String cleanWord, String language) {
    // There is no ORDER BY or LIMIT here, so if several rows share the word and language, the one
    // returned is whichever the database yields first, which SQL does not fix. A null word or
    // language is bound as NULL and matches nothing.
    final String _sql = "SELECT * FROM translation_data WHERE word =?  and language =?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (cleanWord == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, cleanWord);
    }
    _argIndex = 2;
    if (language == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, language);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      // A missing column throws IllegalArgumentException here, before any row is read and even
      // when no row matches.
      final int _cursorIndexOfWordId = _cursor.getColumnIndexOrThrow("word_id");
      final int _cursorIndexOfWord = _cursor.getColumnIndexOrThrow("word");
      final int _cursorIndexOfTranslation = _cursor.getColumnIndexOrThrow("translation");
      final int _cursorIndexOfSource = _cursor.getColumnIndexOrThrow("source");
      final int _cursorIndexOfLanguage = _cursor.getColumnIndexOrThrow("language");
      final TranslationData _result;
      // The object is created only when a row exists; otherwise the method returns null.
      if(_cursor.moveToFirst()) {
        _result = new TranslationData();
        final int _tmpWord_id;
        _tmpWord_id = _cursor.getInt(_cursorIndexOfWordId);
        _result.setWord_id(_tmpWord_id);
        final String _tmpWord;
        _tmpWord = _cursor.getString(_cursorIndexOfWord);
        _result.setWord(_tmpWord);
        final String _tmpTranslation;
        _tmpTranslation = _cursor.getString(_cursorIndexOfTranslation);
        _result.setTranslation(_tmpTranslation);
        final String _tmpSource;
        _tmpSource = _cursor.getString(_cursorIndexOfSource);
        _result.setSource(_tmpSource);
        final String _tmpLanguage;
        _tmpLanguage = _cursor.getString(_cursorIndexOfLanguage);
        _result.setLanguage(_tmpLanguage);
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
