/*
 * Gson-mapped record pairing a query string with a stored result string and a total count; unlike
 * AzureScenario, it keeps the __createdAt and __updatedAt timestamps as plain Strings. The
 * accessors only read and write the fields.
 */
package com.belberex.faceinhole.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CacheRemote {

	@Expose
	@SerializedName("id")
	private String mId;
	@Expose
	@SerializedName("query")
	private String mQuery;
	@Expose
	@SerializedName("result")
	private String mResult;
	/**
	 * Kept apart from the result text, so the count can be read without parsing mResult.
	 */
	@Expose
	@SerializedName("totalCount")
	private int mTotalCount;
	@Expose
	@SerializedName("__createdAt")
	private String mCreate;
	@Expose
	@SerializedName("__updatedAt")
	private String mUpdate;
	
	public String getId() {
		return mId;
	}

	public void setId(String id) {
		this.mId = id;
	}
	
	public String getmQuery() {
		return mQuery;
	}

	public void setmQuery(String mQuery) {
		this.mQuery = mQuery;
	}

	public String getmResult() {
		return mResult;
	}

	public void setmResult(String mResult) {
		this.mResult = mResult;
	}

	public int getmTotalCount() {
		return mTotalCount;
	}

	public void setmTotalCount(int mTotalCount) {
		this.mTotalCount = mTotalCount;
	}

	public String getmCreate() {
		return mCreate;
	}

	public void setmCreate(String mCreate) {
		this.mCreate = mCreate;
	}

	public String getmUpdate() {
		return mUpdate;
	}

	public void setmUpdate(String mUpdate) {
		this.mUpdate = mUpdate;
	}
}
