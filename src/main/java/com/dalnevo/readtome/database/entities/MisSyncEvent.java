package com.dalnevo.readtome.database.entities;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "MisSyncEvent")
public class MisSyncEvent {

    @PrimaryKey(autoGenerate = true)
    private int syncEventId;
    private String entryTime;

    /**
     * syncEventId stays 0 here, which Room treats as unset and replaces with a generated key on
     * insert.
     */
    public MisSyncEvent(String entryTime) {
        this.entryTime = entryTime;
    }

    public int getSyncEventId() {
        return syncEventId;
    }

    public void setSyncEventId(int syncEventId) {
        this.syncEventId = syncEventId;
    }

    public String getEntryTime() {
        return entryTime;
    }

    public void setEntryTime(String entryTime) {
        this.entryTime = entryTime;
    }
}
