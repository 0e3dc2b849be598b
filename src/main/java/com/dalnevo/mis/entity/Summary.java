/*
 * Holds one sync checkpoint: a product key, a record id, a status, a hash string, a sync-by value,
 * a creation time and an optional force-update flag. It has plain getters, setters and a toString
 * used for logging. Instances are stored as JSON lines in the summary file and read back from it.
 */
package com.dalnevo.mis.entity;

import java.io.Serializable;
import java.util.Date;

public class Summary implements Serializable{
	private String productKey;
	private long recordId;
	private String status;
	private String md5String;
	private String syncBy;
	private Date createdDate;
	/**
	 * Boxed, so it stays null unless the six-argument constructor or the setter assigns it.
	 */
	private Boolean forceUpdate;
	
	/**
	 * Fills every field except forceUpdate with a non-null default: empty strings, record id -1
	 * and the current time.
	 */
	public Summary(){
		productKey="";
		recordId=-1;
		status="";
		md5String="";
		syncBy="";
		createdDate=new Date();
	}
	/**
	 * Sets only the key, so status, md5String, syncBy and createdDate stay null and recordId is 0.
	 */
	public Summary(String productKey) {
		this.productKey=productKey;
	}

	/**
	 * Stamps createdDate with the construction time and leaves forceUpdate null.
	 */
	public Summary(String productKey, String status,String md5String,String syncBy, long recordId) {
		this.productKey=productKey;
		this.status = status;
		this.md5String=md5String;
		this.syncBy=syncBy;
		this.recordId = recordId;
		createdDate=new Date();
	}
	public Summary(String productKey, String status,String md5String,String syncBy, long recordId,Boolean forceUpdate) {
		this.productKey=productKey;
		this.status = status;
		this.md5String=md5String;
		this.syncBy=syncBy;
		this.recordId = recordId;
		createdDate=new Date();
		this.forceUpdate=forceUpdate;
	}

	public long getRecordId() {
		return recordId;
	}

	public void setRecordId(long recordId) {
		this.recordId = recordId;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public Date getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(Date createdDate) {
		this.createdDate = createdDate;
	}

	public String getProductKey() {
		return productKey;
	}

	public void setProductKey(String productKey) {
		this.productKey = productKey;
	}


	public String getMd5String() {
		return md5String;
	}
	public void setMd5String(String md5String) {
		this.md5String = md5String;
	}
	public String getSyncBy() {
		return syncBy;
	}
	public void setSyncBy(String syncBy) {
		this.syncBy = syncBy;
	}
	/**
	 * Can return null, so callers must check before unboxing, as ServerConnector does before
	 * reading the flag.
	 */
	public Boolean isForceUpdate() {
		return forceUpdate;
	}
	public void setForceUpdate(Boolean forceUpdate) {
		this.forceUpdate = forceUpdate;
	}
	
	
	@Override
	public String toString() {
		return "Summary{" +
				"productKey=" + productKey+
				", status=" + status +
				", md5String=" + md5String +
				", syncBy=" + syncBy +
				", recordId=" + recordId +
				", createdDate=" + createdDate +
				", forceUpdate=" + forceUpdate +
				'}';
	}

}
