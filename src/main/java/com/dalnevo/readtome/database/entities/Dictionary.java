package com.dalnevo.readtome.database.entities;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.google.gson.Gson;

/**
 * One dictionary entry: the word and its meanings by part of speech.
 */
@Entity(tableName = "Dictionary")
public class Dictionary {

    @PrimaryKey
    @ColumnInfo(name = "DICTIONARY_ID")
    private int dictionaryId;
    @ColumnInfo(name = "DICTIONARY_WORD")
    private String dictionary_word;
    @ColumnInfo(name = "VERB")
    private String verb;
    @ColumnInfo(name = "NOUN")
    private String noun;
    @ColumnInfo(name = "ADVERB")
    private String adverb;
    @ColumnInfo(name = "ADJECTIVE")
    private String adjective;
    @ColumnInfo(name = "DICTIONARY_SOURCE")
    private String dictionarySource;
    @ColumnInfo(name = "SOURCE_LANG")
    private String sourceLang;

    public int getDictionaryId() {
        return dictionaryId;
    }

    public void setDictionaryId(int dictionaryId) {
        this.dictionaryId = dictionaryId;
    }

    public String getDictionary_word() {
        return dictionary_word;
    }

    public void setDictionary_word(String dictionary_word) {
        this.dictionary_word = dictionary_word;
    }

    public String getVerb() {
        return verb;
    }

    public void setVerb(String verb) {
        this.verb = verb;
    }

    public String getNoun() {
        return noun;
    }

    public void setNoun(String noun) {
        this.noun = noun;
    }

    public String getAdverb() {
        return adverb;
    }

    public void setAdverb(String adverb) {
        this.adverb = adverb;
    }

    public String getAdjective() {
        return adjective;
    }

    public void setAdjective(String adjective) {
        this.adjective = adjective;
    }

    public String getDictionarySource() {
        return dictionarySource;
    }

    public void setDictionarySource(String dictionarySource) {
        this.dictionarySource = dictionarySource;
    }

    public String getSourceLang() {
        return sourceLang;
    }

    public void setSourceLang(String sourceLang) {
        this.sourceLang = sourceLang;
    }

    @NonNull
    @Override
    public String toString() {
        // The server sends this text to the page as the look-up result.
        return new Gson().toJson(this);
    }
}
