/*
 * Reads the VERSION value from the version table as a string wrapped in a WordFeatureDBVersion, or
 * null when the table is empty.
 */
package com.dalnevo.readtome.database.dao;

import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import com.dalnevo.readtome.database.entities.WordFeatureDBVersion;

@SuppressWarnings("unchecked")
public class WordFeatureDBVersionDAO_Impl implements WordFeatureDBVersionDAO {
  private final RoomDatabase __db;

  public WordFeatureDBVersionDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
  }

  @Override
  public WordFeatureDBVersion getWordFeatureDBVersion() {
    final String _sql = "SELECT * FROM version";
    // The query has no placeholders, so the statement is acquired with zero arguments. Without
    // ORDER BY, if the table holds several rows only the first one returned is used.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfVersion = _cursor.getColumnIndexOrThrow("VERSION");
      final WordFeatureDBVersion _result;
      if(_cursor.moveToFirst()) {
        _result = new WordFeatureDBVersion();
        final String _tmpVersion;
        _tmpVersion = _cursor.getString(_cursorIndexOfVersion);
        _result.setVersion(_tmpVersion);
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
