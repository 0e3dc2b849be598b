package com.dalnevo.readtome.database.entities;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * A key word and its picture. The server hands a list of these to the page through Gson, keyed by
 * the field names.
 */
@Entity(tableName = "picture_dictionary", indices = {@Index("KEY_WORD")})
public class PictureDictionary {

    @PrimaryKey
    @ColumnInfo(name = "KEY_WORD_ID")
    private int keyWordId;
    @ColumnInfo(name = "IMG_DATA")
    private String imgData;
    @ColumnInfo(name = "KEY_WORD")
    private String keyWord;
    @ColumnInfo(name = "SOURCE")
    private String source;

    public void setKeyWordId(int keyWordId) {
        this.keyWordId = keyWordId;
    }

    public void setImgData(String imgData) {
        this.imgData = imgData;
    }

    public void setKeyWord(String keyWord) {
        this.keyWord = keyWord;
    }

    public void setSource(String source) {
        this.source = source;
    }
}
