/*
 * Implements MisSyncEventDAO on a RoomDatabase. insertAll sends its events through an insertion
 * adapter inside one transaction, and getLastMisData reads back at most one row as a MisSyncEvent
 * built from its entry time.
 */
package com.dalnevo.readtome.database.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import com.dalnevo.readtome.database.entities.MisSyncEvent;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public class MisSyncEventDAO_Impl implements MisSyncEventDAO {
    private final RoomDatabase __db;

    private final EntityInsertionAdapter __insertionAdapterOfMisSyncEvent;

    public MisSyncEventDAO_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfMisSyncEvent = new EntityInsertionAdapter<MisSyncEvent>(__db) {
            @Override
            public String createQuery() {
                // nullif(?, 0) makes an event with id 0 write NULL into SYNC_EVENT_ID instead of
                // 0. Any other id is stored as given.
                return "INSERT OR ABORT INTO `mis_sync_event`(`SYNC_EVENT_ID`,`ENTRY_TIME`) VALUES (nullif(?, 0),?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, MisSyncEvent value) {
                // The id is bound first because the SQL lists SYNC_EVENT_ID before ENTRY_TIME.
                stmt.bindLong(1, value.getSyncEventId());
                if (value.getEntryTime() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getEntryTime());
                }
            }
        };
    }

    @Override
    public long[] insertAll(final MisSyncEvent... misSyncEvents) {
        // A conflict on any event throws before setTransactionSuccessful. The finally block then
        // ends the transaction without committing any part of the batch.
        this.__db.beginTransaction();
        try {
            long[] _result = this.__insertionAdapterOfMisSyncEvent.insertAndReturnIdsArray(misSyncEvents);
            this.__db.setTransactionSuccessful();
            return _result;
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public List<MisSyncEvent> getLastMisData() {
        // Sorting by id in descending order with limit 1 picks the row with the highest id. The
        // list therefore holds one element, or none when the table is empty.
        final String _sql = "SELECT * FROM mis_sync_event ORDER BY SYNC_EVENT_ID desc limit 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        final Cursor _cursor = this.__db.query(_statement);
        try {
            final int _cursorIndexOfSyncEventId = _cursor.getColumnIndexOrThrow("SYNC_EVENT_ID");
            final int _cursorIndexOfEntryTime = _cursor.getColumnIndexOrThrow("ENTRY_TIME");
            final List<MisSyncEvent> _result = new ArrayList<MisSyncEvent>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                String _tmp;
                _tmp = _cursor.getString(_cursorIndexOfEntryTime);
                // The entry time goes into the constructor, and the id is set afterwards through
                // its setter.
                final MisSyncEvent _item = new MisSyncEvent(_tmp);
                final int _tmpSyncEventId;
                _tmpSyncEventId = _cursor.getInt(_cursorIndexOfSyncEventId);
                _item.setSyncEventId(_tmpSyncEventId);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
