package com.dalnevo.readtome.database.entities;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One row of USER_ACTIVITY. Gson also builds it from the parameter map of
 * ReadToMeServer.saveUserActivity, so the field names are that map's keys.
 */
@Entity(tableName = "USER_ACTIVITY")
public class MisUserActivity {

    /**
     * Null before insert; SQLite then assigns the rowid.
     */
    @PrimaryKey
    @ColumnInfo(name = "ID")
    private Long id;
    @ColumnInfo(name = "APPL_SEQ_ID")
    private int appl_sql_id;
    @ColumnInfo(name = "USERNAME_SEQ_ID")
    private String userNameSeqId;
    @ColumnInfo(name = "SESSIONID")
    private String sessionId;
    @ColumnInfo(name = "USERNAME")
    private String userName;
    @ColumnInfo(name = "TIMESTAMP")
    private String timeStamp;
    @ColumnInfo(name = "OS")
    private String os;
    @ColumnInfo(name = "BROWSER")
    private String browser;
    @ColumnInfo(name = "IPADDRESS")
    private String ipAddress;
    @ColumnInfo(name = "ACTIVITY")
    private String activity;
    @ColumnInfo(name = "DETAILS")
    private String details;
    @ColumnInfo(name = "OTHER")
    private String other;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getAppl_sql_id() {
        return appl_sql_id;
    }

    public void setAppl_sql_id(int appl_sql_id) {
        this.appl_sql_id = appl_sql_id;
    }

    public String getUserNameSeqId() {
        return userNameSeqId;
    }

    public void setUserNameSeqId(String userNameSeqId) {
        this.userNameSeqId = userNameSeqId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public String getBrowser() {
        return browser;
    }

    public void setBrowser(String browser) {
        this.browser = browser;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getActivity() {
        return activity;
    }

    public void setActivity(String activity) {
        this.activity = activity;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public String getOther() {
        return other;
    }

    public void setOther(String other) {
        this.other = other;
    }
}
