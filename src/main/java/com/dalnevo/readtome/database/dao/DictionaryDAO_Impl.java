/*
 * Implements DictionaryDAO on a RoomDatabase by mapping the eight columns of the Dictionary table
 * to and from Dictionary objects. The constructor builds two adapters and keeps them. One binds
 * all eight fields into an INSERT OR ABORT. The other binds only the id into a DELETE. insertAll
 * and delete each run their whole batch inside one transaction on the shared database. Every read
 * builds a RoomSQLiteQuery, binds arguments by 1-based position, looks up column indices by name,
 * copies each row into a new Dictionary, and then closes the cursor and releases the query in a
 * finally block.
 */
package com.dalnevo.readtome.database.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.util.StringUtil;
import android.database.Cursor;

import com.dalnevo.readtome.database.entities.Dictionary;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public class DictionaryDAO_Impl implements DictionaryDAO {
    /**
     * Every method uses this one instance: the adapters write through it, insertAll and delete
     * open and end their transactions on it, and each read queries through it.
     */
    private final RoomDatabase __db;

    /**
     * Built once in the constructor and reused by every insertAll call.
     */
    private final EntityInsertionAdapter __insertionAdapterOfDictionary;

    /**
     * Holds a DELETE keyed on DICTIONARY_ID alone and is used only by delete.
     */
    private final EntityDeletionOrUpdateAdapter __deletionAdapterOfDictionary;

    public DictionaryDAO_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfDictionary = new EntityInsertionAdapter<Dictionary>(__db) {
            @Override
            public String createQuery() {
                // ABORT makes a constraint violation fail the statement, for example a second row
                // with an existing DICTIONARY_ID. The id is bound exactly as given, so an id of 0
                // is written as 0. The order of the column list must match the bind indices below.
                return "INSERT OR ABORT INTO `Dictionary`(`DICTIONARY_ID`,`DICTIONARY_WORD`,`VERB`,`NOUN`,`ADVERB`,`ADJECTIVE`,`DICTIONARY_SOURCE`,`SOURCE_LANG`) VALUES (?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Dictionary value) {
                // Indices are 1-based and follow the column list of the INSERT, so 1 is the id and
                // 8 is the source language.
                stmt.bindLong(1, value.getDictionaryId());
                // Each nullable string binds SQL NULL instead of going through bindString, because
                // Android's bindString rejects a null value.
                if (value.getDictionary_word() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getDictionary_word());
                }
                if (value.getVerb() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getVerb());
                }
                if (value.getNoun() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getNoun());
                }
                if (value.getAdverb() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getAdverb());
                }
                if (value.getAdjective() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getAdjective());
                }
                if (value.getDictionarySource() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.getDictionarySource());
                }
                if (value.getSourceLang() == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.getSourceLang());
                }
            }
        };
        this.__deletionAdapterOfDictionary = new EntityDeletionOrUpdateAdapter<Dictionary>(__db) {
            @Override
            public String createQuery() {
                // Only the id chooses the row. A Dictionary whose other fields differ from the
                // stored row still deletes that row, and an id with no row deletes nothing.
                return "DELETE FROM `Dictionary` WHERE `DICTIONARY_ID` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Dictionary value) {
                stmt.bindLong(1, value.getDictionaryId());
            }
        };
    }

    @Override
    public long[] insertAll(final Dictionary... dictionarys) {
        // The finally block pairs every beginTransaction with endTransaction.
        // setTransactionSuccessful is reached only after every entity has been inserted. If any
        // row aborts, the whole batch rolls back and the exception reaches the caller.
        this.__db.beginTransaction();
        try {
            // Returns one row id per entity, in argument order.
            long[] _result = this.__insertionAdapterOfDictionary.insertAndReturnIdsArray(dictionarys);
            this.__db.setTransactionSuccessful();
            return _result;
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public void delete(final Dictionary... dictionarys) {
        // Uses the same transaction pattern as insertAll, so a failure partway through leaves none
        // of the batch deleted.
        this.__db.beginTransaction();
        try {
            // Runs the id-only DELETE once for each argument.
            this.__deletionAdapterOfDictionary.handleMultiple(dictionarys);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public List<Dictionary> getAll() {
        // There is no WHERE and no ORDER BY, so every row comes back in whatever order SQLite
        // yields.
        final String _sql = "SELECT * FROM dictionary";
        // The second argument of acquire is the number of bound parameters, which is 0 here. The
        // query must be released after use, and the finally block does that.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        final Cursor _cursor = this.__db.query(_statement);
        try {
            // Indices are resolved by name once, before the loop, so the mapping does not depend
            // on column order. getColumnIndexOrThrow throws IllegalArgumentException if a column
            // is absent.
            final int _cursorIndexOfDictionaryId = _cursor.getColumnIndexOrThrow("DICTIONARY_ID");
            final int _cursorIndexOfDictionaryWord = _cursor.getColumnIndexOrThrow("DICTIONARY_WORD");
            final int _cursorIndexOfVerb = _cursor.getColumnIndexOrThrow("VERB");
            final int _cursorIndexOfNoun = _cursor.getColumnIndexOrThrow("NOUN");
            final int _cursorIndexOfAdverb = _cursor.getColumnIndexOrThrow("ADVERB");
            final int _cursorIndexOfAdjective = _cursor.getColumnIndexOrThrow("ADJECTIVE");
            final int _cursorIndexOfDictionarySource = _cursor.getColumnIndexOrThrow("DICTIONARY_SOURCE");
            final int _cursorIndexOfSourceLang = _cursor.getColumnIndexOrThrow("SOURCE_LANG");
            // The list is sized from the row count, so an empty table gives an empty list and
            // never null.
            final List<Dictionary> _result = new ArrayList<Dictionary>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final Dictionary _item;
                _item = new Dictionary();
                final int _tmpDictionaryId;
                _tmpDictionaryId = _cursor.getInt(_cursorIndexOfDictionaryId);
                _item.setDictionaryId(_tmpDictionaryId);
                final String _tmpDictionary_word;
                _tmpDictionary_word = _cursor.getString(_cursorIndexOfDictionaryWord);
                _item.setDictionary_word(_tmpDictionary_word);
                final String _tmpVerb;
                _tmpVerb = _cursor.getString(_cursorIndexOfVerb);
                _item.setVerb(_tmpVerb);
                final String _tmpNoun;
                _tmpNoun = _cursor.getString(_cursorIndexOfNoun);
                _item.setNoun(_tmpNoun);
                final String _tmpAdverb;
                _tmpAdverb = _cursor.getString(_cursorIndexOfAdverb);
                _item.setAdverb(_tmpAdverb);
                final String _tmpAdjective;
                _tmpAdjective = _cursor.getString(_cursorIndexOfAdjective);
                _item.setAdjective(_tmpAdjective);
                final String _tmpDictionarySource;
                _tmpDictionarySource = _cursor.getString(_cursorIndexOfDictionarySource);
                _item.setDictionarySource(_tmpDictionarySource);
                final String _tmpSourceLang;
                _tmpSourceLang = _cursor.getString(_cursorIndexOfSourceLang);
                _item.setSourceLang(_tmpSourceLang);
                _result.add(_item);
            }
            return _result;
        } finally {
            // The cursor is closed and the query released even when mapping a row throws.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<Dictionary> loadAllByIds(final int[] dictionaryIds) {
        // The length of the IN list depends on the input, so the SQL is built on each call instead
        // of being a constant.
        StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("SELECT * FROM dictionary WHERE DICTIONARY_ID IN (");
        // A null array throws NullPointerException here, before any query runs.
        final int _inputSize = dictionaryIds.length;
        // Appends one comma-separated placeholder per id. For ids {3, 7} the SQL ends in IN (?,?),
        // and 3 and 7 are bound at positions 1 and 2. An empty array gives IN (), which matches no
        // row.
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final int _argCount = 0 + _inputSize;
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
        int _argIndex = 1;
        // Each id is bound as a long at the next position. A repeated id only repeats a
        // placeholder, and the matching row still comes back once, because IN tests membership.
        for (int _item : dictionaryIds) {
            _statement.bindLong(_argIndex, _item);
            _argIndex++;
        }
        final Cursor _cursor = this.__db.query(_statement);
        try {
            final int _cursorIndexOfDictionaryId = _cursor.getColumnIndexOrThrow("DICTIONARY_ID");
            final int _cursorIndexOfDictionaryWord = _cursor.getColumnIndexOrThrow("DICTIONARY_WORD");
            final int _cursorIndexOfVerb = _cursor.getColumnIndexOrThrow("VERB");
            final int _cursorIndexOfNoun = _cursor.getColumnIndexOrThrow("NOUN");
            final int _cursorIndexOfAdverb = _cursor.getColumnIndexOrThrow("ADVERB");
            final int _cursorIndexOfAdjective = _cursor.getColumnIndexOrThrow("ADJECTIVE");
            final int _cursorIndexOfDictionarySource = _cursor.getColumnIndexOrThrow("DICTIONARY_SOURCE");
            final int _cursorIndexOfSourceLang = _cursor.getColumnIndexOrThrow("SOURCE_LANG");
            // Rows come back in SQLite's order, not in the order in which the ids were passed.
            final List<Dictionary> _result = new ArrayList<Dictionary>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final Dictionary _item_1;
                _item_1 = new Dictionary();
                final int _tmpDictionaryId;
                _tmpDictionaryId = _cursor.getInt(_cursorIndexOfDictionaryId);
                _item_1.setDictionaryId(_tmpDictionaryId);
                final String _tmpDictionary_word;
                _tmpDictionary_word = _cursor.getString(_cursorIndexOfDictionaryWord);
                _item_1.setDictionary_word(_tmpDictionary_word);
                final String _tmpVerb;
                _tmpVerb = _cursor.getString(_cursorIndexOfVerb);
                _item_1.setVerb(_tmpVerb);
                final String _tmpNoun;
                _tmpNoun = _cursor.getString(_cursorIndexOfNoun);
                _item_1.setNoun(_tmpNoun);
                final String _tmpAdverb;
                _tmpAdverb = _cursor.getString(_cursorIndexOfAdverb);
                _item_1.setAdverb(_tmpAdverb);
                final String _tmpAdjective;
                _tmpAdjective = _cursor.getString(_cursorIndexOfAdjective);
                _item_1.setAdjective(_tmpAdjective);
                final String _tmpDictionarySource;
                _tmpDictionarySource = _cursor.getString(_cursorIndexOfDictionarySource);
                _item_1.setDictionarySource(_tmpDictionarySource);
                final String _tmpSourceLang;
                _tmpSourceLang = _cursor.getString(_cursorIndexOfSourceLang);
                _item_1.setSourceLang(_tmpSourceLang);
                _result.add(_item_1);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public Dictionary findByDictionayWord(final String dictionary_word, final String src_lang,
            final String source_lang) {
        // The second parameter is compared with DICTIONARY_SOURCE and the third with SOURCE_LANG.
        // All three values must match exactly.
        final String _sql = "SELECT * FROM dictionary WHERE DICTIONARY_WORD =? and DICTIONARY_SOURCE = ?  and SOURCE_LANG =?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
        int _argIndex = 1;
        // A null argument binds SQL NULL. A comparison with NULL is never true, so any null
        // argument makes the method return null.
        if (dictionary_word == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, dictionary_word);
        }
        _argIndex = 2;
        if (src_lang == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, src_lang);
        }
        _argIndex = 3;
        if (source_lang == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, source_lang);
        }
        final Cursor _cursor = this.__db.query(_statement);
        try {
            final int _cursorIndexOfDictionaryId = _cursor.getColumnIndexOrThrow("DICTIONARY_ID");
            final int _cursorIndexOfDictionaryWord = _cursor.getColumnIndexOrThrow("DICTIONARY_WORD");
            final int _cursorIndexOfVerb = _cursor.getColumnIndexOrThrow("VERB");
            final int _cursorIndexOfNoun = _cursor.getColumnIndexOrThrow("NOUN");
            final int _cursorIndexOfAdverb = _cursor.getColumnIndexOrThrow("ADVERB");
            final int _cursorIndexOfAdjective = _cursor.getColumnIndexOrThrow("ADJECTIVE");
            final int _cursorIndexOfDictionarySource = _cursor.getColumnIndexOrThrow("DICTIONARY_SOURCE");
            final int _cursorIndexOfSourceLang = _cursor.getColumnIndexOrThrow("SOURCE_LANG");
            final Dictionary _result;
            // Only the first matching row is read. With several matches and no ORDER BY, which row
            // is returned is not fixed.
            if (_cursor.moveToFirst()) {
                _result = new Dictionary();
                final int _tmpDictionaryId;
                _tmpDictionaryId = _cursor.getInt(_cursorIndexOfDictionaryId);
                _result.setDictionaryId(_tmpDictionaryId);
                final String _tmpDictionary_word;
                _tmpDictionary_word = _cursor.getString(_cursorIndexOfDictionaryWord);
                _result.setDictionary_word(_tmpDictionary_word);
                final String _tmpVerb;
                _tmpVerb = _cursor.getString(_cursorIndexOfVerb);
                _result.setVerb(_tmpVerb);
                final String _tmpNoun;
                _tmpNoun = _cursor.getString(_cursorIndexOfNoun);
                _result.setNoun(_tmpNoun);
                final String _tmpAdverb;
                _tmpAdverb = _cursor.getString(_cursorIndexOfAdverb);
                _result.setAdverb(_tmpAdverb);
                final String _tmpAdjective;
                _tmpAdjective = _cursor.getString(_cursorIndexOfAdjective);
                _result.setAdjective(_tmpAdjective);
                final String _tmpDictionarySource;
                _tmpDictionarySource = _cursor.getString(_cursorIndexOfDictionarySource);
                _result.setDictionarySource(_tmpDictionarySource);
                final String _tmpSourceLang;
                _tmpSourceLang = _cursor.getString(_cursorIndexOfSourceLang);
                _result.setSourceLang(_tmpSourceLang);
            } else {
                // When no row matches, the method returns null rather than throwing, so callers
                // must check the result.
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
