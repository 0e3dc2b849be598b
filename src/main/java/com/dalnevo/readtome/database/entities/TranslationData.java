package com.dalnevo.readtome.database.entities;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.google.gson.Gson;

/**
 * Translation of one word into one language. Columns keep the field names.
 */
@Entity(tableName = "translation_data")
public class TranslationData {

    @PrimaryKey
    private int word_id;
    private String word;
    private String translation;
    private String source;
    private String language;

    public void setWord_id(int word_id) {
        this.word_id = word_id;
    }

    public void setWord(String word) {
        this.word = word;
    }

    public void setTranslation(String translation) {
        this.translation = translation;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    @NonNull
    @Override
    public String toString() {
        // The server returns this text and reads "translation" back from it.
        return new Gson().toJson(this);
    }
}
