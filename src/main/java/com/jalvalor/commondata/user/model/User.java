package com.jalvalor.commondata.user.model;

/**
 * A user as read from the Redis hash u_<uid> or the Mongo user document merged with its
 * location_status document.
 */
public class User {

	private String uid;
	private long lastlogintime;

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public long getLastlogintime() {
		return lastlogintime;
	}

	public void setLastlogintime(long lastlogintime) {
		this.lastlogintime = lastlogintime;
	}
}
