/*
 * Scenario record mapped by Gson: @SerializedName ties each JSON key, including __createdAt and
 * __updatedAt, to its m-prefixed field, and @Expose marks it for Gson setups that serialize only
 * exposed fields. The accessors just read and write the fields.
 */
package com.belberex.faceinhole.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class AzureScenario {
	
	@Expose
	@SerializedName("id")
	private String mId;
	@Expose
	@SerializedName("filename")
	private String mFilename;
	/**
	 * dateadded stays a raw String, while the two underscore timestamps below are parsed into
	 * Date, so reading them depends on the date format the Gson instance is set up with.
	 */
	@Expose
	@SerializedName("dateadded")
	private String mDateAdded;
	@Expose
	@SerializedName("server")
	private String mServer;
	@Expose
	@SerializedName("nickname")
	private String mNickname;
	@Expose
	@SerializedName("scenarioholes")
	private int mScenarioHoles;
	@Expose
	@SerializedName("scenariotype")
	private int mScenarioType;
	@Expose
	@SerializedName("__createdAt")
	private Date mCreate;
	@Expose
	@SerializedName("__updatedAt")
	private Date mUpdate;
	
	public String getId() {
		return mId;
	}

	public void setId(String id) {
		this.mId = id;
	}

	public String getmFilename() {
		return mFilename;
	}

	public void setmFilename(String mFilename) {
		this.mFilename = mFilename;
	}

	public String getmDateAdded() {
		return mDateAdded;
	}

	public void setmDateAdded(String mDateAdded) {
		this.mDateAdded = mDateAdded;
	}

	public String getmServer() {
		return mServer;
	}

	public void setmServer(String mServer) {
		this.mServer = mServer;
	}

	public String getmNickname() {
		return mNickname;
	}

	public void setmNickname(String mNickname) {
		this.mNickname = mNickname;
	}

	public int getmScenarioHoles() {
		return mScenarioHoles;
	}

	public void setmScenarioHoles(int mScenarioHoles) {
		this.mScenarioHoles = mScenarioHoles;
	}

	public int getmScenarioType() {
		return mScenarioType;
	}

	public void setmScenarioType(int mScenarioType) {
		this.mScenarioType = mScenarioType;
	}

	public Date getmCreate() {
		return mCreate;
	}

	public void setmCreate(Date mCreate) {
		this.mCreate = mCreate;
	}

	public Date getmUpdate() {
		return mUpdate;
	}

	public void setmUpdate(Date mUpdate) {
		this.mUpdate = mUpdate;
	}
}
