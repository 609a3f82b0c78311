package com.db.element;

/**
 * One stored camera as the screens use it. UUID is the UUID of the device's MyCamera, so a device
 * and its camera are matched on both UUID and UID.
 */
public class DeviceInfo {
	/**
	 * The _id of the device's row in the devices table.
	 */
	public long DBID;
	/**
	 * Not stored: it comes from a MyCamera made at load time, so it changes every time the list
	 * loads.
	 */
	public String UUID;
	public String UID;
	public String NickName;
	public String View_Account;
	public String View_Password;
	public String WiFi_SSID;
	public int ChannelIndex;
	public int EventNotification;
	public int ConnectMethod;

	public DeviceInfo(long db_id, String uuid, String nickname, String uid, String view_acc, String view_pwd, int event_notification, int channel, String wifi_ssid, int connect_method) {
		DBID = db_id;
		UUID = uuid;
		NickName = nickname;
		UID = uid;
		View_Account = view_acc;
		View_Password = view_pwd;
		EventNotification = event_notification;
		ChannelIndex = channel;
		WiFi_SSID = wifi_ssid;
		ConnectMethod = connect_method;
	}
}
