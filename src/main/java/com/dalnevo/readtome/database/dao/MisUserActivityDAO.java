package com.dalnevo.readtome.database.dao;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;

import com.dalnevo.readtome.database.entities.MisUserActivity;

import java.util.List;

/**
 * Access for the USER_ACTIVITY table.
 */
@Dao
public interface MisUserActivityDAO {

    @Insert(onConflict = OnConflictStrategy.ABORT)
    long[] insertAll(MisUserActivity... userActivities);

    /**
     * Shifts every row's ID by number_to_add.
     */
    @Query("UPDATE USER_ACTIVITY SET ID = ID+:number_to_add")
    void updateIds(long number_to_add);

    @Query("SELECT * FROM USER_ACTIVITY")
    List<MisUserActivity> getAllMisData();

    /**
     * Rows whose ID is at least limit.
     */
    @Query("SELECT * FROM USER_ACTIVITY WHERE ID>=:limit")
    List<MisUserActivity> getRecordesFromNOnwards(Long limit);

    @Query("SELECT * FROM USER_ACTIVITY WHERE ID=1")
    List<MisUserActivity> getFirstRecord();

    @Query("SELECT * FROM USER_ACTIVITY ORDER BY ID ASC LIMIT 1")
    List<MisUserActivity> getFirstRowById();
}
