/*
 * Implements MisUserActivityDAO over a Room database for the USER_ACTIVITY table. An insertion
 * adapter binds the twelve columns of a MisUserActivity into an INSERT. A shared UPDATE statement
 * adds an offset to every row's ID. Four read methods each run a SELECT and copy every cursor row
 * into a new MisUserActivity. Both write methods commit only if setTransactionSuccessful runs
 * before endTransaction, while every read closes its cursor and releases its pooled query in a
 * finally block.
 */
package com.dalnevo.readtome.database.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import com.dalnevo.readtome.database.entities.MisUserActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The insertion adapter field is a raw EntityInsertionAdapter, so passing the typed entity array
 * to it raises unchecked warnings that this annotation silences.
 */
@SuppressWarnings("unchecked")
public class MisUserActivityDAO_Impl implements MisUserActivityDAO {
  /**
   * Every transaction and query in this class goes through this one database handle.
   */
  private final RoomDatabase __db;

  /**
   * Holds the compiled INSERT statement and its bind logic, reused across all insertAll calls.
   */
  private final EntityInsertionAdapter __insertionAdapterOfMisUserActivity;

  /**
   * One compiled UPDATE statement shared across calls; each use must pair acquire with release so
   * the statement goes back to the pool.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdateIds;

  public MisUserActivityDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    // The column order in createQuery fixes the placeholder indices 1 to 12 that bind fills below,
    // so a column added or moved here must be mirrored in bind.
    this.__insertionAdapterOfMisUserActivity = new EntityInsertionAdapter<MisUserActivity>(__db) {
      public String createQuery() {
        // OR ABORT makes a constraint violation throw instead of replacing or skipping the row,
        // which in turn rolls back the whole batch in insertAll.
        return "INSERT OR ABORT INTO `USER_ACTIVITY`(`ID`,`APPL_SEQ_ID`,`USERNAME_SEQ_ID`,`SESSIONID`,`USERNAME`,`TIMESTAMP`,`OS`,`BROWSER`,`IPADDRESS`,`ACTIVITY`,`DETAILS`,`OTHER`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Each nullable getter is tested first, so a Java null becomes SQL NULL rather than failing
      // in bindString or bindLong.
      public void bind(SupportSQLiteStatement stmt, MisUserActivity value) {
        // A null id is bound as NULL, not as 0.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
        // The appl value is a primitive with no null case, so it is always bound and is widened to
        // long for bindLong.
        stmt.bindLong(2, value.getAppl_sql_id());
        if (value.getUserNameSeqId() == null) {
          stmt.bindNull(3);
        } else {
          // USERNAME_SEQ_ID is stored as text, not as a number, because the getter returns a
          // String.
          stmt.bindString(3, value.getUserNameSeqId());
        }
        if (value.getSessionId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getSessionId());
        }
        if (value.getUserName() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getUserName());
        }
        if (value.getTimeStamp() == null) {
          stmt.bindNull(6);
        } else {
          // TIMESTAMP is bound as whatever string the entity holds; no date parsing or formatting
          // happens here.
          stmt.bindString(6, value.getTimeStamp());
        }
        if (value.getOs() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getOs());
        }
        if (value.getBrowser() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getBrowser());
        }
        if (value.getIpAddress() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getIpAddress());
        }
        if (value.getActivity() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getActivity());
        }
        if (value.getDetails() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getDetails());
        }
        if (value.getOther() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getOther());
        }
      }
    };
    // The single placeholder is the offset passed to updateIds.
    this.__preparedStmtOfUpdateIds = new SharedSQLiteStatement(__db) {
      public String createQuery() {
        // There is no WHERE clause, so every row is shifted: with an offset of 5, IDs 1, 2, 3
        // become 6, 7, 8, and a negative offset shifts them down.
        return "UPDATE USER_ACTIVITY SET ID = ID+?";
      }
    };
  }

  @Override
  public long[] insertAll(final MisUserActivity... userActivities) {
    // The batch is all or nothing: if any insert throws, setTransactionSuccessful is skipped and
    // endTransaction rolls back the rows already written.
    __db.beginTransaction();
    try {
      // Yields one rowid per entity, in the order the entities were passed.
      long[] _result = __insertionAdapterOfMisUserActivity.insertAndReturnIdsArray(userActivities);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateIds(final long number_to_add) {
    // The statement is acquired before the transaction starts and released in the finally block
    // after endTransaction, so it returns to the pool even if the update throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateIds.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      _stmt.bindLong(_argIndex, number_to_add);
      // executeUpdateDelete returns the number of rows changed; that count is discarded here.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateIds.release(_stmt);
    }
  }

  @Override
  public List<MisUserActivity> getAllMisData() {
    // There is no ORDER BY, so the rows come back in whatever order SQLite returns them.
    final String _sql = "SELECT * FROM USER_ACTIVITY";
    // The second argument is the number of bind arguments, zero because this query has no
    // placeholders.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column positions are looked up once, before the loop. getColumnIndexOrThrow fails fast if
      // the table lacks any of these twelve column names.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("ID");
      final int _cursorIndexOfApplSeqId = _cursor.getColumnIndexOrThrow("APPL_SEQ_ID");
      final int _cursorIndexOfUserNameSeqId = _cursor.getColumnIndexOrThrow("USERNAME_SEQ_ID");
      final int _cursorIndexOfSessionId = _cursor.getColumnIndexOrThrow("SESSIONID");
      final int _cursorIndexOfUserName = _cursor.getColumnIndexOrThrow("USERNAME");
      final int _cursorIndexOfTimeStamp = _cursor.getColumnIndexOrThrow("TIMESTAMP");
      final int _cursorIndexOfOs = _cursor.getColumnIndexOrThrow("OS");
      final int _cursorIndexOfBrowser = _cursor.getColumnIndexOrThrow("BROWSER");
      final int _cursorIndexOfIpAddress = _cursor.getColumnIndexOrThrow("IPADDRESS");
      final int _cursorIndexOfActivity = _cursor.getColumnIndexOrThrow("ACTIVITY");
      final int _cursorIndexOfDetails = _cursor.getColumnIndexOrThrow("DETAILS");
      final int _cursorIndexOfOther = _cursor.getColumnIndexOrThrow("OTHER");
      // The list is presized to the cursor's row count so it never has to grow.
      final List<MisUserActivity> _result = new ArrayList<MisUserActivity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final MisUserActivity _item;
        final Long _tmpId;
        // ID goes through isNull into a Long, so a NULL ID reaches the entity as null instead of
        // through getLong.
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        _item = new MisUserActivity();
        _item.setId(_tmpId);
        final int _tmpAppl_sql_id;
        // APPL_SEQ_ID is read with getInt and no null check, matching the primitive setter.
        _tmpAppl_sql_id = _cursor.getInt(_cursorIndexOfApplSeqId);
        _item.setAppl_sql_id(_tmpAppl_sql_id);
        final String _tmpUserNameSeqId;
        // The text columns use getString, which returns null for SQL NULL, so nulls pass straight
        // through to the setters.
        _tmpUserNameSeqId = _cursor.getString(_cursorIndexOfUserNameSeqId);
        _item.setUserNameSeqId(_tmpUserNameSeqId);
        final String _tmpSessionId;
        _tmpSessionId = _cursor.getString(_cursorIndexOfSessionId);
        _item.setSessionId(_tmpSessionId);
        final String _tmpUserName;
        _tmpUserName = _cursor.getString(_cursorIndexOfUserName);
        _item.setUserName(_tmpUserName);
        final String _tmpTimeStamp;
        _tmpTimeStamp = _cursor.getString(_cursorIndexOfTimeStamp);
        _item.setTimeStamp(_tmpTimeStamp);
        final String _tmpOs;
        _tmpOs = _cursor.getString(_cursorIndexOfOs);
        _item.setOs(_tmpOs);
        final String _tmpBrowser;
        _tmpBrowser = _cursor.getString(_cursorIndexOfBrowser);
        _item.setBrowser(_tmpBrowser);
        final String _tmpIpAddress;
        _tmpIpAddress = _cursor.getString(_cursorIndexOfIpAddress);
        _item.setIpAddress(_tmpIpAddress);
        final String _tmpActivity;
        _tmpActivity = _cursor.getString(_cursorIndexOfActivity);
        _item.setActivity(_tmpActivity);
        final String _tmpDetails;
        _tmpDetails = _cursor.getString(_cursorIndexOfDetails);
        _item.setDetails(_tmpDetails);
        final String _tmpOther;
        _tmpOther = _cursor.getString(_cursorIndexOfOther);
        _item.setOther(_tmpOther);
        _result.add(_item);
      }
      // If the table is empty, the result is an empty list, not null.
      return _result;
    } finally {
      // The cursor is closed before the query is released, so the RoomSQLiteQuery goes back to its
      // pool only after its results are no longer in use.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<MisUserActivity> getRecordesFromNOnwards(final Long limit) {
    // The parameter named limit is an inclusive lower bound on ID, not a row count. For example,
    // with IDs 2, 4 and 7, a value of 4 returns rows 4 and 7.
    final String _sql = "SELECT * FROM USER_ACTIVITY WHERE ID>=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null argument binds NULL, and in SQL ID>=NULL is never true, so the method then returns an
    // empty list.
    if (limit == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, limit);
    }
    // The query runs only after its one argument is bound; the column mapping below repeats
    // getAllMisData's.
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("ID");
      final int _cursorIndexOfApplSeqId = _cursor.getColumnIndexOrThrow("APPL_SEQ_ID");
      final int _cursorIndexOfUserNameSeqId = _cursor.getColumnIndexOrThrow("USERNAME_SEQ_ID");
      final int _cursorIndexOfSessionId = _cursor.getColumnIndexOrThrow("SESSIONID");
      final int _cursorIndexOfUserName = _cursor.getColumnIndexOrThrow("USERNAME");
      final int _cursorIndexOfTimeStamp = _cursor.getColumnIndexOrThrow("TIMESTAMP");
      final int _cursorIndexOfOs = _cursor.getColumnIndexOrThrow("OS");
      final int _cursorIndexOfBrowser = _cursor.getColumnIndexOrThrow("BROWSER");
      final int _cursorIndexOfIpAddress = _cursor.getColumnIndexOrThrow("IPADDRESS");
      final int _cursorIndexOfActivity = _cursor.getColumnIndexOrThrow("ACTIVITY");
      final int _cursorIndexOfDetails = _cursor.getColumnIndexOrThrow("DETAILS");
      final int _cursorIndexOfOther = _cursor.getColumnIndexOrThrow("OTHER");
      // The list is presized to the number of rows matched by the ID bound.
      final List<MisUserActivity> _result = new ArrayList<MisUserActivity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final MisUserActivity _item;
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        _item = new MisUserActivity();
        _item.setId(_tmpId);
        final int _tmpAppl_sql_id;
        _tmpAppl_sql_id = _cursor.getInt(_cursorIndexOfApplSeqId);
        _item.setAppl_sql_id(_tmpAppl_sql_id);
        final String _tmpUserNameSeqId;
        _tmpUserNameSeqId = _cursor.getString(_cursorIndexOfUserNameSeqId);
        _item.setUserNameSeqId(_tmpUserNameSeqId);
        final String _tmpSessionId;
        _tmpSessionId = _cursor.getString(_cursorIndexOfSessionId);
        _item.setSessionId(_tmpSessionId);
        final String _tmpUserName;
        _tmpUserName = _cursor.getString(_cursorIndexOfUserName);
        _item.setUserName(_tmpUserName);
        final String _tmpTimeStamp;
        _tmpTimeStamp = _cursor.getString(_cursorIndexOfTimeStamp);
        _item.setTimeStamp(_tmpTimeStamp);
        final String _tmpOs;
        _tmpOs = _cursor.getString(_cursorIndexOfOs);
        _item.setOs(_tmpOs);
        final String _tmpBrowser;
        _tmpBrowser = _cursor.getString(_cursorIndexOfBrowser);
        _item.setBrowser(_tmpBrowser);
        final String _tmpIpAddress;
        _tmpIpAddress = _cursor.getString(_cursorIndexOfIpAddress);
        _item.setIpAddress(_tmpIpAddress);
        final String _tmpActivity;
        _tmpActivity = _cursor.getString(_cursorIndexOfActivity);
        _item.setActivity(_tmpActivity);
        final String _tmpDetails;
        _tmpDetails = _cursor.getString(_cursorIndexOfDetails);
        _item.setDetails(_tmpDetails);
        final String _tmpOther;
        _tmpOther = _cursor.getString(_cursorIndexOfOther);
        _item.setOther(_tmpOther);
        _result.add(_item);
      }
      // If no ID reaches the bound, the result is an empty list.
      return _result;
    } finally {
      _cursor.close();
      // The pooled query is released only after its cursor is closed, as in the other reads.
      _statement.release();
    }
  }

  @Override
  public List<MisUserActivity> getFirstRecord() {
    // This matches rows whose ID is exactly 1, not the lowest ID. Once updateIds has shifted IDs,
    // for example by 5, no row has ID 1 and the list is empty.
    final String _sql = "SELECT * FROM USER_ACTIVITY WHERE ID=1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The method returns a list rather than a single entity, so every row with ID 1 is included.
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("ID");
      final int _cursorIndexOfApplSeqId = _cursor.getColumnIndexOrThrow("APPL_SEQ_ID");
      final int _cursorIndexOfUserNameSeqId = _cursor.getColumnIndexOrThrow("USERNAME_SEQ_ID");
      final int _cursorIndexOfSessionId = _cursor.getColumnIndexOrThrow("SESSIONID");
      final int _cursorIndexOfUserName = _cursor.getColumnIndexOrThrow("USERNAME");
      final int _cursorIndexOfTimeStamp = _cursor.getColumnIndexOrThrow("TIMESTAMP");
      final int _cursorIndexOfOs = _cursor.getColumnIndexOrThrow("OS");
      final int _cursorIndexOfBrowser = _cursor.getColumnIndexOrThrow("BROWSER");
      final int _cursorIndexOfIpAddress = _cursor.getColumnIndexOrThrow("IPADDRESS");
      final int _cursorIndexOfActivity = _cursor.getColumnIndexOrThrow("ACTIVITY");
      final int _cursorIndexOfDetails = _cursor.getColumnIndexOrThrow("DETAILS");
      final int _cursorIndexOfOther = _cursor.getColumnIndexOrThrow("OTHER");
      // The list is presized to the cursor's count, normally zero or one row here.
      final List<MisUserActivity> _result = new ArrayList<MisUserActivity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final MisUserActivity _item;
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        _item = new MisUserActivity();
        _item.setId(_tmpId);
        final int _tmpAppl_sql_id;
        _tmpAppl_sql_id = _cursor.getInt(_cursorIndexOfApplSeqId);
        _item.setAppl_sql_id(_tmpAppl_sql_id);
        final String _tmpUserNameSeqId;
        _tmpUserNameSeqId = _cursor.getString(_cursorIndexOfUserNameSeqId);
        _item.setUserNameSeqId(_tmpUserNameSeqId);
        final String _tmpSessionId;
        _tmpSessionId = _cursor.getString(_cursorIndexOfSessionId);
        _item.setSessionId(_tmpSessionId);
        final String _tmpUserName;
        _tmpUserName = _cursor.getString(_cursorIndexOfUserName);
        _item.setUserName(_tmpUserName);
        final String _tmpTimeStamp;
        _tmpTimeStamp = _cursor.getString(_cursorIndexOfTimeStamp);
        _item.setTimeStamp(_tmpTimeStamp);
        final String _tmpOs;
        _tmpOs = _cursor.getString(_cursorIndexOfOs);
        _item.setOs(_tmpOs);
        final String _tmpBrowser;
        _tmpBrowser = _cursor.getString(_cursorIndexOfBrowser);
        _item.setBrowser(_tmpBrowser);
        final String _tmpIpAddress;
        _tmpIpAddress = _cursor.getString(_cursorIndexOfIpAddress);
        _item.setIpAddress(_tmpIpAddress);
        final String _tmpActivity;
        _tmpActivity = _cursor.getString(_cursorIndexOfActivity);
        _item.setActivity(_tmpActivity);
        final String _tmpDetails;
        _tmpDetails = _cursor.getString(_cursorIndexOfDetails);
        _item.setDetails(_tmpDetails);
        final String _tmpOther;
        _tmpOther = _cursor.getString(_cursorIndexOfOther);
        _item.setOther(_tmpOther);
        _result.add(_item);
      }
      // The result is empty when no row has ID 1.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<MisUserActivity> getFirstRowById() {
    // This returns the row with the smallest ID wherever the IDs start. For example, with IDs 6,
    // 7, 8 it returns row 6 where getFirstRecord finds nothing. SQLite sorts NULL first in
    // ascending order, so a row with a NULL ID would come ahead of the others.
    final String _sql = "SELECT * FROM USER_ACTIVITY ORDER BY ID ASC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // LIMIT 1 caps the cursor at one row, so the list below holds zero or one entity.
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("ID");
      final int _cursorIndexOfApplSeqId = _cursor.getColumnIndexOrThrow("APPL_SEQ_ID");
      final int _cursorIndexOfUserNameSeqId = _cursor.getColumnIndexOrThrow("USERNAME_SEQ_ID");
      final int _cursorIndexOfSessionId = _cursor.getColumnIndexOrThrow("SESSIONID");
      final int _cursorIndexOfUserName = _cursor.getColumnIndexOrThrow("USERNAME");
      final int _cursorIndexOfTimeStamp = _cursor.getColumnIndexOrThrow("TIMESTAMP");
      final int _cursorIndexOfOs = _cursor.getColumnIndexOrThrow("OS");
      final int _cursorIndexOfBrowser = _cursor.getColumnIndexOrThrow("BROWSER");
      final int _cursorIndexOfIpAddress = _cursor.getColumnIndexOrThrow("IPADDRESS");
      final int _cursorIndexOfActivity = _cursor.getColumnIndexOrThrow("ACTIVITY");
      final int _cursorIndexOfDetails = _cursor.getColumnIndexOrThrow("DETAILS");
      final int _cursorIndexOfOther = _cursor.getColumnIndexOrThrow("OTHER");
      // Presized to the cursor count of zero or one.
      final List<MisUserActivity> _result = new ArrayList<MisUserActivity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final MisUserActivity _item;
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        _item = new MisUserActivity();
        _item.setId(_tmpId);
        final int _tmpAppl_sql_id;
        _tmpAppl_sql_id = _cursor.getInt(_cursorIndexOfApplSeqId);
        _item.setAppl_sql_id(_tmpAppl_sql_id);
        final String _tmpUserNameSeqId;
        _tmpUserNameSeqId = _cursor.getString(_cursorIndexOfUserNameSeqId);
        _item.setUserNameSeqId(_tmpUserNameSeqId);
        final String _tmpSessionId;
        _tmpSessionId = _cursor.getString(_cursorIndexOfSessionId);
        _item.setSessionId(_tmpSessionId);
        final String _tmpUserName;
        _tmpUserName = _cursor.getString(_cursorIndexOfUserName);
        _item.setUserName(_tmpUserName);
        final String _tmpTimeStamp;
        _tmpTimeStamp = _cursor.getString(_cursorIndexOfTimeStamp);
        _item.setTimeStamp(_tmpTimeStamp);
        final String _tmpOs;
        _tmpOs = _cursor.getString(_cursorIndexOfOs);
        _item.setOs(_tmpOs);
        final String _tmpBrowser;
        _tmpBrowser = _cursor.getString(_cursorIndexOfBrowser);
        _item.setBrowser(_tmpBrowser);
        final String _tmpIpAddress;
        _tmpIpAddress = _cursor.getString(_cursorIndexOfIpAddress);
        _item.setIpAddress(_tmpIpAddress);
        final String _tmpActivity;
        _tmpActivity = _cursor.getString(_cursorIndexOfActivity);
        _item.setActivity(_tmpActivity);
        final String _tmpDetails;
        _tmpDetails = _cursor.getString(_cursorIndexOfDetails);
        _item.setDetails(_tmpDetails);
        final String _tmpOther;
        _tmpOther = _cursor.getString(_cursorIndexOfOther);
        _item.setOther(_tmpOther);
        _result.add(_item);
      }
      // The list is empty only when the table has no rows.
      return _result;
    } finally {
      _cursor.close();
      // The statement is released last, after the cursor, as in every other read method.
      _statement.release();
    }
  }
}
