package com.dalnevo.readtome.database.entities;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * The version of the word-features database, as the update centre reports it.
 */
@Entity(tableName = "version")
public class WordFeatureDBVersion {

    @NonNull
    @PrimaryKey
    @ColumnInfo(name = "VERSION")
    private String version;

    public String getVersion() {
        return version;
    }

    public void setVersion(@NonNull String version) {
        this.version = version;
    }
}
