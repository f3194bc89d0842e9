/*
 * Holds one signature verification record as plain fields with getters and setters: id, plaintext,
 * signature, verify date, serial number and user id.
 */
package com.obrenor.kingdee.util;

public class VerifyLogInfo {

	/**
	 * An int, so it reads 0 until set.
	 */
	private int id;
	private String plaintext;
	private String signature;
	/**
	 * Stored as text; no date parsing is done here.
	 */
	private String verifyDate;
	private String serialNumber; 
	private String userID;  //用户ID
	
	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public void setPlaintext(String plaintext) {

		this.plaintext = plaintext;
	}

	public String getPlaintext() {
		return plaintext;
	}

	public void setSignature(String signature) {

		this.signature = signature;
	}

	public String getSignature() {
		return signature;
	}
	
	public void setVerifyDate(String verifyDate) {
		this.verifyDate = verifyDate;
	}

	public String getVerifyDate() {
		return verifyDate;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public String getSerialNumber() {
		return serialNumber;
	}




}
