package com.dalnevo.readtome.database.entities;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.google.gson.Gson;

@Entity(tableName = "ModulePageUserResponse")
public class ModulePageUserResponse {

    @PrimaryKey(autoGenerate = true)
    int responseId;
    private int userSeqId;
    private int applSeqId;
    private String answerJson;
    /**
     * A plain int column with no foreign key declared, so Room does not check it against
     * ModulePageQuestions.pageTestId.
     */
    private int pageTestId;
    private String sessionId;
    private int pageResult;
    private String entryTime;
    /**
     * Kept as a String, so any text is accepted; nothing here limits it to a flag value.
     */
    private String isDeleted;

    public int getResponseId() {
        return responseId;
    }

    public void setResponseId(int responseId) {
        this.responseId = responseId;
    }

    public int getUserSeqId() {
        return userSeqId;
    }

    public void setUserSeqId(int userSeqId) {
        this.userSeqId = userSeqId;
    }

    public int getApplSeqId() {
        return applSeqId;
    }

    public void setApplSeqId(int applSeqId) {
        this.applSeqId = applSeqId;
    }

    public String getAnswerJson() {
        return answerJson;
    }

    public void setAnswerJson(String answerJson) {
        this.answerJson = answerJson;
    }

    public int getPageTestId() {
        return pageTestId;
    }

    public void setPageTestId(int pageTestId) {
        this.pageTestId = pageTestId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public int getPageResult() {
        return pageResult;
    }

    public void setPageResult(int pageResult) {
        this.pageResult = pageResult;
    }

    public String getEntryTime() {
        return entryTime;
    }

    public void setEntryTime(String entryTime) {
        this.entryTime = entryTime;
    }

    public String getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(String isDeleted) {
        this.isDeleted = isDeleted;
    }

    @NonNull
    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
