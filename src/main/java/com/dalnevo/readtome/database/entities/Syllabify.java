package com.dalnevo.readtome.database.entities;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.google.gson.Gson;

/**
 * A word split into syllables for one source.
 */
@Entity(tableName = "syllabify")
public class Syllabify {

    @PrimaryKey
    @ColumnInfo(name = "SYLLABLIFY_ID")
    private int syllabifyId;
    @ColumnInfo(name = "WORD")
    private String word;
    @ColumnInfo(name = "SYLLABLE")
    private String syllable;
    @ColumnInfo(name = "SOURCE")
    private String source;

    public Syllabify(int syllabifyId, String word, String syllable, String source) {
        this.syllabifyId = syllabifyId;
        this.word = word;
        this.syllable = syllable;
        this.source = source;
    }

    @NonNull
    @Override
    public String toString() {
        // The server returns this text and reads "syllable" back from it.
        return new Gson().toJson(this);
    }
}
