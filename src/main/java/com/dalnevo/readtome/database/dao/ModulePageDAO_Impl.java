/*
 * Stores and reads rows of two tables through one RoomDatabase: module_page_questions, fetched by
 * book name and page number, and module_page_user_response, from which only the newest row for a
 * page test id is read. The constructor builds two insertion adapters whose SQL and bind methods
 * map each entity's getters to numbered placeholders, and the two insert methods run those
 * adapters inside a transaction. The two query methods acquire a pooled RoomSQLiteQuery and bind
 * the arguments. They read every column by name into new entity objects through setters, and close
 * the cursor and release the statement in a finally block even when mapping throws.
 */
package com.dalnevo.readtome.database.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import com.dalnevo.readtome.database.entities.ModulePageQuestions;
import com.dalnevo.readtome.database.entities.ModulePageUserResponse;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public class ModulePageDAO_Impl implements ModulePageDAO {
  /**
   * Shared by both insertion adapters and both queries; every transaction and cursor in this class
   * goes through it.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfModulePageQuestions;

  private final EntityInsertionAdapter __insertionAdapterOfModulePageUserResponse;

  public ModulePageDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Holds the insert SQL and the mapping from a ModulePageQuestions onto it; insertQuestion is
    // its only caller here.
    this.__insertionAdapterOfModulePageQuestions = new EntityInsertionAdapter<ModulePageQuestions>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns a PAGE_TEST_ID of 0 into NULL, so a new entity built with id 0 lets
        // the database choose its key; any other id is stored as given, and under OR ABORT a clash
        // on a unique column aborts the statement with an exception.
        return "INSERT OR ABORT INTO `module_page_questions`(`PAGE_TEST_ID`,`BOOK_NAME`,`SYSTEM_PATH`,`QUESTION_JSON`,`PAGE_NUMBER`,`BUTTON_EVENT_TYPE`,`RESULTS_PAGES`,`ENTRY_TIME`,`IS_GATED`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ModulePageQuestions value) {
        // Placeholder numbers follow the column list in createQuery: 1 is PAGE_TEST_ID, 5 is
        // PAGE_NUMBER, and so on, so reordering one side without the other stores values in the
        // wrong columns. The id and page number come from primitive getters and are bound with
        // bindLong without a null check, while each string column is bound as NULL when its getter
        // returns null.
        stmt.bindLong(1, value.getPageTestId());
        if (value.getBookName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getBookName());
        }
        if (value.getSystemPath() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getSystemPath());
        }
        if (value.getQuestionJson() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getQuestionJson());
        }
        stmt.bindLong(5, value.getPageNo());
        if (value.getButtonEventType() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getButtonEventType());
        }
        if (value.getResultPages() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getResultPages());
        }
        if (value.getEntryTime() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getEntryTime());
        }
        if (value.getIsGated() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getIsGated());
        }
      }
    };
    // Same pattern for responses: RESPONSE_ID goes through nullif so 0 asks for a new key, the
    // four numeric values (the three ids and PAGE_RESULT) are bound directly, and the four strings
    // may be NULL.
    this.__insertionAdapterOfModulePageUserResponse = new EntityInsertionAdapter<ModulePageUserResponse>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `module_page_user_response`(`RESPONSE_ID`,`USER_SEQ_ID`,`APP_SEQ_ID`,`ANSWER_JSON`,`PAGE_TEST_ID`,`SESSION_ID`,`PAGE_RESULT`,`ENTRY_TIME`,`IS_DELETED`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ModulePageUserResponse value) {
        stmt.bindLong(1, value.getResponseId());
        stmt.bindLong(2, value.getUserSeqId());
        stmt.bindLong(3, value.getApplSeqId());
        if (value.getAnswerJson() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getAnswerJson());
        }
        stmt.bindLong(5, value.getPageTestId());
        if (value.getSessionId() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getSessionId());
        }
        stmt.bindLong(7, value.getPageResult());
        if (value.getEntryTime() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getEntryTime());
        }
        if (value.getIsDeleted() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getIsDeleted());
        }
      }
    };
  }

  @Override
  public long[] insertQuestion(ModulePageQuestions... question) {
    __db.beginTransaction();
    try {
      // Returns one row id per argument, in argument order; with no arguments the array is empty.
      // If any insert throws, setTransactionSuccessful is skipped and endTransaction rolls back
      // the whole call, e.g. a failure on the third of three questions leaves none of them stored.
      long[] _result = __insertionAdapterOfModulePageQuestions.insertAndReturnIdsArray(question);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long[] insertResponse(ModulePageUserResponse... response) {
    __db.beginTransaction();
    try {
      // Same all-or-nothing rule as insertQuestion: ids come back in argument order, and one
      // failing response undoes the whole batch.
      long[] _result = __insertionAdapterOfModulePageUserResponse.insertAndReturnIdsArray(response);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<ModulePageQuestions> getModulePageQuestion(String bookName, int pageNo) {
    final String _sql = "SELECT * FROM module_page_questions where BOOK_NAME = ? and PAGE_NUMBER = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // A null bookName is bound as NULL, and since BOOK_NAME = NULL is never true in SQL, the
    // result is then an empty list rather than the rows that have no book name.
    if (bookName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, bookName);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, pageNo);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Columns are found by name, so their order in the table does not matter, but
      // getColumnIndexOrThrow throws IllegalArgumentException if one is missing, even when no row
      // matches.
      final int _cursorIndexOfPageTestId = _cursor.getColumnIndexOrThrow("PAGE_TEST_ID");
      final int _cursorIndexOfBookName = _cursor.getColumnIndexOrThrow("BOOK_NAME");
      final int _cursorIndexOfSystemPath = _cursor.getColumnIndexOrThrow("SYSTEM_PATH");
      final int _cursorIndexOfQuestionJson = _cursor.getColumnIndexOrThrow("QUESTION_JSON");
      final int _cursorIndexOfPageNo = _cursor.getColumnIndexOrThrow("PAGE_NUMBER");
      final int _cursorIndexOfButtonEventType = _cursor.getColumnIndexOrThrow("BUTTON_EVENT_TYPE");
      final int _cursorIndexOfResultPages = _cursor.getColumnIndexOrThrow("RESULTS_PAGES");
      final int _cursorIndexOfEntryTime = _cursor.getColumnIndexOrThrow("ENTRY_TIME");
      final int _cursorIndexOfIsGated = _cursor.getColumnIndexOrThrow("IS_GATED");
      // Sized from the row count so the list need not grow; an empty cursor gives an empty,
      // non-null list.
      final List<ModulePageQuestions> _result = new ArrayList<ModulePageQuestions>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ModulePageQuestions _item;
        _item = new ModulePageQuestions();
        final int _tmpPageTestId;
        _tmpPageTestId = _cursor.getInt(_cursorIndexOfPageTestId);
        _item.setPageTestId(_tmpPageTestId);
        final String _tmpBookName;
        _tmpBookName = _cursor.getString(_cursorIndexOfBookName);
        _item.setBookName(_tmpBookName);
        final String _tmpSystemPath;
        _tmpSystemPath = _cursor.getString(_cursorIndexOfSystemPath);
        _item.setSystemPath(_tmpSystemPath);
        final String _tmpQuestionJson;
        _tmpQuestionJson = _cursor.getString(_cursorIndexOfQuestionJson);
        _item.setQuestionJson(_tmpQuestionJson);
        final int _tmpPageNo;
        _tmpPageNo = _cursor.getInt(_cursorIndexOfPageNo);
        _item.setPageNo(_tmpPageNo);
        final String _tmpButtonEventType;
        _tmpButtonEventType = _cursor.getString(_cursorIndexOfButtonEventType);
        _item.setButtonEventType(_tmpButtonEventType);
        final String _tmpResultPages;
        _tmpResultPages = _cursor.getString(_cursorIndexOfResultPages);
        _item.setResultPages(_tmpResultPages);
        final String _tmpEntryTime;
        _tmpEntryTime = _cursor.getString(_cursorIndexOfEntryTime);
        _item.setEntryTime(_tmpEntryTime);
        final String _tmpIsGated;
        _tmpIsGated = _cursor.getString(_cursorIndexOfIsGated);
        _item.setIsGated(_tmpIsGated);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<ModulePageUserResponse> getLastModulePageUserResponse(int type) {
    // The parameter named type is matched against PAGE_TEST_ID. Sorting by ENTRY_TIME descending
    // and taking one row keeps the row whose ENTRY_TIME sorts highest; because ENTRY_TIME is bound
    // as a string, this is text order, so it is the latest entry only if the stored format sorts
    // in time order. Rows with equal ENTRY_TIME leave the choice to the database.
    final String _sql = "SELECT * FROM module_page_user_response where PAGE_TEST_ID = ? order by ENTRY_TIME desc limit 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, type);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfResponseId = _cursor.getColumnIndexOrThrow("RESPONSE_ID");
      final int _cursorIndexOfUserSeqId = _cursor.getColumnIndexOrThrow("USER_SEQ_ID");
      final int _cursorIndexOfApplSeqId = _cursor.getColumnIndexOrThrow("APP_SEQ_ID");
      final int _cursorIndexOfAnswerJson = _cursor.getColumnIndexOrThrow("ANSWER_JSON");
      final int _cursorIndexOfPageTestId = _cursor.getColumnIndexOrThrow("PAGE_TEST_ID");
      final int _cursorIndexOfSessionId = _cursor.getColumnIndexOrThrow("SESSION_ID");
      final int _cursorIndexOfPageResult = _cursor.getColumnIndexOrThrow("PAGE_RESULT");
      final int _cursorIndexOfEntryTime = _cursor.getColumnIndexOrThrow("ENTRY_TIME");
      final int _cursorIndexOfIsDeleted = _cursor.getColumnIndexOrThrow("IS_DELETED");
      // LIMIT 1 keeps this list at zero or one element, so a caller must check for empty before
      // reading index 0.
      final List<ModulePageUserResponse> _result = new ArrayList<ModulePageUserResponse>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ModulePageUserResponse _item;
        _item = new ModulePageUserResponse();
        final int _tmpResponseId;
        _tmpResponseId = _cursor.getInt(_cursorIndexOfResponseId);
        _item.setResponseId(_tmpResponseId);
        final int _tmpUserSeqId;
        _tmpUserSeqId = _cursor.getInt(_cursorIndexOfUserSeqId);
        _item.setUserSeqId(_tmpUserSeqId);
        final int _tmpApplSeqId;
        _tmpApplSeqId = _cursor.getInt(_cursorIndexOfApplSeqId);
        _item.setApplSeqId(_tmpApplSeqId);
        final String _tmpAnswerJson;
        _tmpAnswerJson = _cursor.getString(_cursorIndexOfAnswerJson);
        _item.setAnswerJson(_tmpAnswerJson);
        final int _tmpPageTestId;
        _tmpPageTestId = _cursor.getInt(_cursorIndexOfPageTestId);
        _item.setPageTestId(_tmpPageTestId);
        final String _tmpSessionId;
        _tmpSessionId = _cursor.getString(_cursorIndexOfSessionId);
        _item.setSessionId(_tmpSessionId);
        final int _tmpPageResult;
        _tmpPageResult = _cursor.getInt(_cursorIndexOfPageResult);
        _item.setPageResult(_tmpPageResult);
        final String _tmpEntryTime;
        _tmpEntryTime = _cursor.getString(_cursorIndexOfEntryTime);
        _item.setEntryTime(_tmpEntryTime);
        final String _tmpIsDeleted;
        _tmpIsDeleted = _cursor.getString(_cursorIndexOfIsDeleted);
        _item.setIsDeleted(_tmpIsDeleted);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
