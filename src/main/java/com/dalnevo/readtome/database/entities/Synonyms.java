package com.dalnevo.readtome.database.entities;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "Synonyms")
public class Synonyms {

    @PrimaryKey(autoGenerate = true)
    private int synonymsId;
    /**
     * Stored as a plain int with no foreign key or index declared.
     */
    private int keyWordId;
    private String synonymsWord;

    public int getSynonymsId() {
        return synonymsId;
    }

    public void setSynonymsId(int synonymsId) {
        this.synonymsId = synonymsId;
    }

    public int getKeyWordId() {
        return keyWordId;
    }

    public void setKeyWordId(int keyWordId) {
        this.keyWordId = keyWordId;
    }

    public String getSynonymsWord() {
        return synonymsWord;
    }

    public void setSynonymsWord(String synonymsWord) {
        this.synonymsWord = synonymsWord;
    }
}
