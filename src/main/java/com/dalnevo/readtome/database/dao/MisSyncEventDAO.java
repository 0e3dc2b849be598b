/*
 * Declares the Room queries for mis_sync_event: one fetches the event with the highest
 * SYNC_EVENT_ID, and one batch-inserts events and aborts on conflict.
 */
package com.dalnevo.readtome.database.dao;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;

import com.dalnevo.readtome.database.entities.MisSyncEvent;

import java.util.List;

@Dao
public interface MisSyncEventDAO {
    @Query("SELECT * FROM mis_sync_event ORDER BY SYNC_EVENT_ID desc limit 1")
    List<MisSyncEvent> getLastMisData();

    @Insert(onConflict = OnConflictStrategy.ABORT)
    long[] insertAll(MisSyncEvent... misSyncEvents);
}
