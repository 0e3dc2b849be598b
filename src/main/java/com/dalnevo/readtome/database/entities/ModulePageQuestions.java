package com.dalnevo.readtome.database.entities;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.google.gson.Gson;

@Entity(tableName = "ModulePageQuestions")
public class ModulePageQuestions {

    @PrimaryKey(autoGenerate = true)
    int pageTestId;
    private String bookName;
    private String systemPath;
    private String questionJson;
    private int pageNo;
    private String buttonEventType;
    private String resultPages;
    private String entryTime;
    private String isGated;

    public int getPageTestId() {
        return pageTestId;
    }

    public void setPageTestId(int pageTestId) {
        this.pageTestId = pageTestId;
    }

    public String getBookName() {
        return bookName;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public String getSystemPath() {
        return systemPath;
    }

    public void setSystemPath(String systemPath) {
        this.systemPath = systemPath;
    }

    public String getQuestionJson() {
        return questionJson;
    }

    public void setQuestionJson(String questionJson) {
        this.questionJson = questionJson;
    }

    public int getPageNo() {
        return pageNo;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    public String getButtonEventType() {
        return buttonEventType;
    }

    public void setButtonEventType(String buttonEventType) {
        this.buttonEventType = buttonEventType;
    }

    public String getResultPages() {
        return resultPages;
    }

    public void setResultPages(String resultPages) {
        this.resultPages = resultPages;
    }

    public String getEntryTime() {
        return entryTime;
    }

    public void setEntryTime(String entryTime) {
        this.entryTime = entryTime;
    }

    public String getIsGated() {
        return isGated;
    }

    public void setIsGated(String isGated) {
        this.isGated = isGated;
    }

    @NonNull
    @Override
    public String toString() {
        // A new Gson instance is made on each call. Gson leaves out null fields by default, so
        // unset columns are missing from the output rather than printed as null.
        return new Gson().toJson(this);
    }

}
