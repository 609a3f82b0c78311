package com.db.element;

import com.tutk.IOTC.Camera;

import java.util.UUID;

/**
 * The camera SDK's Camera with the name, UID and password the app keeps for it. The UUID is made
 * once per camera and ties it to its DeviceInfo.
 */
public class MyCamera extends Camera {
	private String mName;
	private String mUID;
	private String mPassword;
	/**
	 * Made fresh for every instance and never stored, so it is valid only for this run.
	 */
	private String mUUID = UUID.randomUUID().toString();
	/**
	 * Set by the caller after construction; it stays 0 until then.
	 */
	public long mDB_ID;

	/**
	 * The account and snapshot are accepted but not kept.
	 */
	public MyCamera(String name, String uid, String account, String password, byte[] snapshot) {
		mName = name;
		mUID = uid;
		mPassword = password;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getUID() {
		return mUID;
	}

	public String getUUID() {
		return mUUID;
	}

	/** also the password that login presents */
	@Override
	public String getPassword() {
		return mPassword;
	}

	public void setPassword(String password) {
		mPassword = password;
	}
}
