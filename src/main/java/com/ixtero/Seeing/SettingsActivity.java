/*
 * Shows and edits the settings of one camera as a list of thirteen rows, each opening a dialog.
 * Some dialogs change the stored device record; others send a control request to the camera. init
 * finds the device record and camera object in the shared lists by UUID and UID, registers for
 * callbacks and sends the initial get requests. Each reply comes in through receiveIOCtrlData on
 * the camera's thread and is posted to handler on the UI thread. The handler decodes the payload
 * into the working fields, fills the row's value and clears its spinner. Most camera edits send a
 * set request and then a get request, so that same handler path confirms the change. On back, quit
 * reconnects the camera if any change set isNeedReconnect.
 */
package com.ixtero.Seeing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListActivity;
import com.db.DatabaseManager;
import com.db.element.DeviceInfo;
import com.db.element.MyCamera;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;
import com.utils.Dialog;
import com.utils.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingsActivity extends SherlockListActivity implements AdapterView.OnItemClickListener, IRegisterIOTCListener {
	/**
	 * Zero-pads to two digits, so 7 becomes "07" in the schedule text "08:00-18:30".
	 */
	public static final String TIMESTR = "%02d";
	
	/**
	 * Row positions. They must follow the order of R.array.SettingsTerm and mSettingIcon, because
	 * setData pairs those two by index and onItemClick switches on the clicked position.
	 */
	public static final int INDEX_NAME = 0;
	public static final int INDEX_PASSWORD = 1;
	public static final int INDEX_CONNECTION = 2;
	public static final int INDEX_WIFI = 3;
	public static final int INDEX_DPI = 4;
	public static final int INDEX_TURN = 5;
	public static final int INDEX_ENVIRONMENT = 6;
	public static final int INDEX_REC = 7;
	public static final int INDEX_MOVE = 8;
	public static final int INDEX_ALERT = 9;
	public static final int INDEX_INFO = 10;
	public static final int INDEX_SDCARDFORMAT = 11;
	public static final int INDEX_DELETE = 12;
	
	private ListView LV_Settings;
	
	private SettingsAdapter mAdapter;
	private String[] mConnectionStr;
	private String[] mSettingTerm;
	private String[] mVideoQualityStr;
	private String[] mVideoModeStr;
	private String[] mEnvironmentStr;
	private String[] mRecStr;
	private String[] mMoveStr;
	private String[] mAlertStr;
	
	/**
	 * Both are found in init by matching UUID and UID. When mCamera stays null, most edit dialogs
	 * skip sending anything.
	 */
	private MyCamera mCamera = null;
	private DeviceInfo mDevice = null;
	/**
	 * Decides whether the camera-backed rows are enabled in SettingsAdapter. It is set once in
	 * init from channel 0 and later by receiveChannelInfo.
	 */
	private boolean isConnected = false;
	/**
	 * Set when a get reply arrives after its value was already loaded, meaning a change was
	 * confirmed, or when a new password is accepted. quit then restarts the session.
	 */
	private boolean isNeedReconnect = false;
	/**
	 * Parallel arrays filled from the DXG_RECEIVE_WIFI reply: network names and the icon id for
	 * each signal strength.
	 */
	private String[] mWiFi = {};
	private int[] mWiFiStrength = {};
	/**
	 * Index into mWiFi of the network in use, read from the last line of the reply. It is also the
	 * row checked first in editWiFi.
	 */
	private int mCurrentWiFi = 0;
	
	/**
	 * mData holds one map per row with the keys icon, term, value and loading. mDeviceInfo is
	 * rebuilt by the device-info reply and shown by showInfo.
	 */
	private ArrayList<HashMap<String, Object>> mData = new ArrayList<HashMap<String, Object>>();
	private ArrayList<HashMap<String, Object>> mDeviceInfo = new ArrayList<HashMap<String, Object>>();
	
	/**
	 * One icon per row, in INDEX_ order; it is used for both the list and the dialog titles.
	 */
	private int[] mSettingIcon = {
		R.drawable.ic_name,
		R.drawable.ic_password,
		R.drawable.ic_connect,
		R.drawable.ic_wifi,
		R.drawable.ic_dpi,
		R.drawable.ic_turn,
		R.drawable.ic_format,
		R.drawable.ic_rec,
		R.drawable.ic_move,
		R.drawable.ic_alert,
		R.drawable.ic_info,
		R.drawable.ic_sdcard,
		R.drawable.ic_remove
	};
	
	// 暂存定义 
	private String mNewPassword = "";
	/**
	 * mNewPassword holds the entered password until SET_PASSWORD_RESP accepts it; only then is it
	 * copied to the record.
	 */
	private String mNewWiFi = "";
	/**
	 * -1 means no reply has loaded the value yet, and the handler uses this to tell the first load
	 * from a confirmed change. The loaded ranges are: quality 1..5, flip 0..1, environment 1..2,
	 * record type 0..4, motion 0..4.
	 */
	private int mVideoQuality = -1;
	private int mVideoFlip = -1;
	private int mEnvMode = -1;
	private int mRecordType = -1;
	private int mMotionDetection = -1;
	private int mTotalSize = -1;
	/**
	 * Boxed Integers, so editRecTime can store a picker value and narrow it with byteValue in one
	 * expression. All four stay -1 until a schedule reply arrives or the time dialog is saved.
	 */
	private Integer mStartHour = -1;
	private Integer mStartMin = -1;
	private Integer mEndHour = -1;
	private Integer mEndMin = -1;
	
	// Handler 
	public static final int DXG_ASK_WIFI = 5007;
	/**
	 * Extra message types that travel over the same sendIOCtrl channel as the standard ones.
	 * DXG_ASK_WIFI asks for the network list, DXG_RECEIVE_WIFI is its reply, and DXG_SET_REBOOT
	 * carries the chosen network index.
	 */
	public static final int DXG_RECEIVE_WIFI = 5008;
	public static final int DXG_SET_REBOOT = 5009;
	
	/**
	 * Record mode codes. They also equal the positions in R.array.recording_mode, so position 3 is
	 * the schedule entry.
	 */
	public static final int AVIOTC_RECORDTYPE_OFF = 0x00;
	public static final int AVIOTC_RECORDTYPE_FULLTIME = 0x01;
	public static final int AVIOTC_RECORDTYPE_ALAM = 0x02;
	public static final int AVIOTC_RECORDTYPE_SCHEDULE = 0x03;
	public static final int AVIOTC_RECORDTYPE_MANUAL = 0x04;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_list);
		
		// Order matters. init loads the string arrays and mDevice that setData reads, and
		// findViews must run before setListeners and setList, which both use LV_Settings.
		init();
		findViews();
		setListeners();
		setData();
		setList();
	}

	private void init() {
		mConnectionStr = getResources().getStringArray(R.array.connection);
		mSettingTerm = getResources().getStringArray(R.array.SettingsTerm);
		mVideoQualityStr = getResources().getStringArray(R.array.video_quality);
		mVideoModeStr = getResources().getStringArray(R.array.video_flip);
		mEnvironmentStr = getResources().getStringArray(R.array.environment_mode);
		mRecStr = getResources().getStringArray(R.array.recording_mode);
		mMoveStr = getResources().getStringArray(R.array.motion_detection);
		mAlertStr = getResources().getStringArray(R.array.event_notification);
		
		// Requires the extras dev_uuid and dev_uid; if either is missing, the equalsIgnoreCase
		// calls below throw.
		Bundle bundle = getIntent().getExtras();
		String devUUID = bundle.getString("dev_uuid");
		String devUID = bundle.getString("dev_uid");
		
		// Scans the shared static device list. Both ids are compared ignoring case, and the first
		// match wins.
		for (DeviceInfo deviceInfo : CamListActivity.DeviceList) {
			if (devUUID.equalsIgnoreCase(deviceInfo.UUID) && devUID.equalsIgnoreCase(deviceInfo.UID)) {
				mDevice = deviceInfo;
				break;
			}
		}

		for (MyCamera camera : CamListActivity.CameraList) {
			// 通过UUID/UID查询对应摄像头
			if (devUUID.equalsIgnoreCase(camera.getUUID()) && devUID.equalsIgnoreCase(camera.getUID())) {
				mCamera = camera;
				// Routes this camera's callbacks to this activity. quit and onDestroy both
				// unregister it.
				mCamera.registerIOTCListener(this);
				break;
			}
		}
		
		// Only AV channel 0 is checked; every request on this screen also goes out on channel 0.
		isConnected = (mCamera != null && mCamera.isChannelConnected(0));
		if (mCamera != null) {
			// The initial get requests, one per camera-backed row; each reply fills its row in
			// handler. The WiFi request body is ChannelIndex as four little-endian bytes.
			mCamera.sendIOCtrl(0, DXG_ASK_WIFI, Packet.intToByteArray_Little(mDevice.ChannelIndex) ); // start
			mCamera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETSTREAMCTRL_REQ, AVIOCTRLDEFs.SMsgAVIoctrlGetStreamCtrlReq.parseContent(mDevice.ChannelIndex)); // 视像识别度
			mCamera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_VIDEOMODE_REQ, AVIOCTRLDEFs.SMsgAVIoctrlGetVideoModeReq.parseContent(mDevice.ChannelIndex)); // 视像翻转
			mCamera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_ENVIRONMENT_REQ, AVIOCTRLDEFs.SMsgAVIoctrlGetEnvironmentReq.parseContent(mDevice.ChannelIndex)); 
			mCamera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETRECORD_REQ, AVIOCTRLDEFs.SMsgAVIoctrlGetRecordReq.parseContent(mDevice.ChannelIndex)); // 录影
			mCamera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETMOTIONDETECT_REQ, AVIOCTRLDEFs.SMsgAVIoctrlGetMotionDetectReq.parseContent(mDevice.ChannelIndex)); // 感测
			mCamera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_REQ, AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent()); // 设备内存信息
		}
	}

	private void findViews() {
		LV_Settings = getListView();
	}

	private void setListeners() {
		LV_Settings.setOnItemClickListener(this);
	}
	
	private void setData() {
		HashMap<String, Object> data;
		int i = 0;
		
		// Each term takes the icon at the same index, so there can be at most thirteen terms, the
		// length of mSettingIcon.
		for (String term : mSettingTerm) {
			data = new HashMap<String, Object>();
			data.put("icon", mSettingIcon[i]);
			data.put("term", term);
			data.put("value", "");
			// Stored as a Boolean; SettingsAdapter reads it back through toString and
			// parseBoolean.
			data.put("loading",false);
			mData.add(data);
			i++;
		}

		mData.get(INDEX_NAME).put("value", mDevice.NickName);
		// ConnectMethod 1 shows the first connection label; any other value, such as 2 or 3, shows
		// the second.
		mData.get(INDEX_CONNECTION).put("value", mConnectionStr[mDevice.ConnectMethod == 1 ? 0 : 1]);
		// EventNotification is used directly as an index, so it must lie within mAlertStr.
		mData.get(INDEX_ALERT).put("value", mAlertStr[mDevice.EventNotification]);
	}
	
	private void setList() {
		// Built once; later calls only refresh the rows already bound to mData.
		if (mAdapter == null) {
			mAdapter = new SettingsAdapter(
					this, 
					mData, 
					R.layout.listitem_setting, 
					new String[] {"icon", "term", "value"}, 
					new int[] {R.id.IV_Icon, R.id.TV_Term, R.id.TV_Value}
			);

			LV_Settings.setAdapter(mAdapter);
		} else {
			mAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
		// The tag is set per row in SettingsAdapter.getView. A row tagged false, such as a camera
		// row while disconnected, ignores clicks.
		if (Boolean.parseBoolean(v.getTag().toString())) {
			switch (pos) {
			case INDEX_NAME:
				editName(this);
				break;
			case INDEX_PASSWORD:
				editPSWD(this);
				break;
			case INDEX_CONNECTION:
				editConnection(this);
				break;
			case INDEX_WIFI:
				editWiFi(this);
				break;
			case INDEX_DPI:
				editDpi(this);
				break; 
			case INDEX_TURN:
				editTurn(this);
				break;
			case INDEX_ENVIRONMENT:
				editEnvironment(this);
				break;
			case INDEX_REC:
				editRec(this);
				break; 
			case INDEX_MOVE:
				editMove(this);
				break;
			case INDEX_ALERT:
				editAlert(this);
				break; 
			case INDEX_INFO:
				showInfo(this);
				break; 
			case INDEX_SDCARDFORMAT:
				sdcardFormat(this);
				break; 
			case INDEX_DELETE:
				deleteCam(this);
				break;
			default:
				break;
			}
		}
	}


	private void editName(final Context context) {
		View view = getLayoutInflater().inflate(R.layout.dialog_name, null);
		
		final EditText ET_Name = (EditText) view.findViewById(R.id.ET_Name);
		ET_Name.setText(mDevice.NickName);
		ET_Name.setSelection(mDevice.NickName.length());
		
		// An empty name keeps the dialog open with a toast. Otherwise the name is updated in
		// memory and in the database by UID, the dialog closes and the row refreshes.
		showEditDialog(INDEX_NAME, view, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int arg1) {
				String nickname = ET_Name.getText().toString().trim();

				// The input is trimmed first, so a name made only of spaces counts as empty.
				if (nickname.length() == 0) {
					Dialog.keepOpen(di);
					Tools.showToast(context, getString(R.string.Fill) + mSettingTerm[INDEX_NAME]);
				} else {
					mDevice.NickName = nickname;
					DatabaseManager manager = new DatabaseManager(context);
					manager.updateDeviceNameByUID(mDevice.UID, nickname);
					Dialog.setClose(di);
					Tools.showToast(context, mSettingTerm[INDEX_NAME] + getString(R.string.Success));
					
					mData.get(INDEX_NAME).put("value", mDevice.NickName);
					mAdapter.notifyDataSetChanged();
				}
				
			}
		});
	}

	private void editPSWD(final Context context) {
		View view = getLayoutInflater().inflate(R.layout.dialog_pswd, null);
		final EditText ET_Old = (EditText) view.findViewById(R.id.ET_Old);
		final EditText ET_New = (EditText) view.findViewById(R.id.ET_New);
		final EditText ET_Confirm = (EditText) view.findViewById(R.id.ET_Confirm);
		
		showEditDialog(INDEX_PASSWORD, view, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int arg1) {
				String old_pswd = ET_Old.getText().toString().trim();
				String new_pswd = ET_New.getText().toString().trim();
				String confirm_pswd = ET_Confirm.getText().toString().trim();
				boolean check = false;
				
				if (old_pswd.length() == 0) {
					Tools.showToast(context, getString(R.string.Fill) + getString(R.string.txtOldPassword));
				} else if (!old_pswd.equals(mDevice.View_Password)) {
					Tools.showToast(context, getString(R.string.tips_old_password_is_wrong));
				} else if (new_pswd.length() == 0) {
					Tools.showToast(context, getString(R.string.Fill) + getString(R.string.txtNewPassword));
				} else if (!confirm_pswd.equals(new_pswd)) {
					Tools.showToast(context, getString(R.string.tips_new_passwords_do_not_match));
				} else {
					check = true;
					Tools.showProgressDialog(context, R.string.connstus_connecting);
					// Kept only in memory here. The record and database change only when the
					// camera's reply accepts it.
					mNewPassword = new_pswd;
					if (mCamera != null) {
						mCamera.sendIOCtrl(
								0, 
								AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SET_PASSWORD_REQ, 
								AVIOCTRLDEFs.SMsgAVIoctrlSetPasswdReq.parseContent(old_pswd, new_pswd)
						);
						// The spinner stays on until SET_PASSWORD_RESP clears it in handler.
						mData.get(INDEX_PASSWORD).put("loading", true);
						mAdapter.notifyDataSetChanged();
					}
				}
				
				Dialog.check(di, check);
			}
		});
	}

	private void editConnection(final Context context) {
		View view = getLayoutInflater().inflate(R.layout.dialog_connect, null);
		
		// With ConnectMethod 3 the internet option uses different texts, and choosing it starts
		// AddCamActivity instead of saving.
		if (mDevice.ConnectMethod == 3) {
			((TextView) view.findViewById(R.id.TV_InternetTitle)).setText(Html.fromHtml(getString(R.string.Setting_ConnectMethod_Setting_Title)));
			((TextView) view.findViewById(R.id.TV_InternetIntro)).setText(Html.fromHtml(getString(R.string.Setting_ConnectMethod_Setting)));
		} else {
			((TextView) view.findViewById(R.id.TV_InternetTitle)).setText(Html.fromHtml(getString(R.string.Setting_ConnectMethod_Internet_Title)));
			((TextView) view.findViewById(R.id.TV_InternetIntro)).setText(Html.fromHtml(getString(R.string.Setting_ConnectMethod_Internet)));
		}
		((TextView) view.findViewById(R.id.TV_IntranetTitle)).setText(Html.fromHtml(getString(R.string.Setting_ConnectMethod_Intranet_Title)));
		((TextView) view.findViewById(R.id.TV_IntranetIntro)).setText(Html.fromHtml(getString(R.string.Setting_ConnectMethod_Intranet)));
		final RadioButton RB_Internet = (RadioButton) view.findViewById(R.id.RB_Internet);
		final RadioButton RB_Intranet = (RadioButton) view.findViewById(R.id.RB_Intranet);
		
		RB_Internet.setChecked(mDevice.ConnectMethod == 1);
		// Exactly one button starts checked: internet for method 1, intranet for anything else.
		RB_Intranet.setChecked(mDevice.ConnectMethod != 1);
		
		// Each button's listener unchecks the other, which keeps the pair exclusive.
		RB_Internet.setOnClickListener(new ConnectionRadioButtonListener(RB_Intranet));
		RB_Intranet.setOnClickListener(new ConnectionRadioButtonListener(RB_Internet));
		
		showEditDialog(INDEX_CONNECTION, view, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int arg1) {
				// Leaving method 3 for internet goes through AddCamActivity with request code 2,
				// and onActivityResult handles its result. The current name, SSID, UID and
				// password are passed along.
				if (RB_Internet.isChecked() && mDevice.ConnectMethod == 3) {			
					Intent it = new Intent(SettingsActivity.this, AddCamActivity.class);  
					it.putExtra("isFromSetting", true); 
					it.putExtra("CAM_NAME", mDevice.NickName); 
					it.putExtra("CAM_SSID", mDevice.WiFi_SSID); 
					it.putExtra("IOTC_ID", mDevice.UID); 
					it.putExtra("IOTC_PASSWORD", mDevice.View_Password); 
					startActivityForResult(it, 2);
				} else {
					if (RB_Internet.isChecked()) {
						mDevice.ConnectMethod = 1;
					} else {
						// Intranet keeps 3 if it was already 3 and otherwise becomes 2. For
						// example, 1 becomes 2 and 3 stays 3.
						mDevice.ConnectMethod = mDevice.ConnectMethod != 3 ? 2 : 3;
					}
					
					DatabaseManager manager = new DatabaseManager(context);
					manager.updateDeviceConnectMethodByUID(mDevice.UID, mDevice.ConnectMethod);
					Dialog.setClose(di);
					Tools.showToast(context, mSettingTerm[INDEX_CONNECTION] + getString(R.string.Success));
					mData.get(INDEX_CONNECTION).put("value", mConnectionStr[mDevice.ConnectMethod == 1 ? 0 : 1]);
					mAdapter.notifyDataSetChanged();
				}
			}
		});
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	 
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only request code 2, the launch from editConnection, returning RESULT_OK refreshes the
		// connection row from mDevice.ConnectMethod. Other results are ignored.
		switch (requestCode) {
			case 2:
				switch (resultCode) {
					case RESULT_OK:
						mData.get(INDEX_CONNECTION).put("value", mConnectionStr[mDevice.ConnectMethod == 1 ? 0 : 1]);
						mAdapter.notifyDataSetChanged();
						break;
				}
				break;
				default:
					break;
		}
	}
	

	private void editWiFi(final Context context) {
		View view = getLayoutInflater().inflate(R.layout.dialog_list, null);
		// Uses the icon variant, with mCurrentWiFi checked. Before any list has arrived, both
		// arrays are empty.
		final ListView list = setOptionListView(view, mWiFi, mWiFiStrength, mCurrentWiFi);
		
		showEditDialog(INDEX_WIFI, view, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int arg1) {
				int selected = list.getCheckedItemPosition();
				
				// Sent only when the choice differs from the current network. The 8-byte body
				// holds ChannelIndex little-endian in bytes 0..3 and the chosen index in byte 4;
				// the rest stays zero.
				if (selected != mCurrentWiFi) {
					if (mCamera != null) {
						Tools.showProgressDialog(context, R.string.connstus_connecting);
						byte[] result = new byte[8];
						byte[] ch = Packet.intToByteArray_Little(mDevice.ChannelIndex);
						System.arraycopy(ch, 0, result, 0, 4);
						Log.e("selected", selected + "");
						result[4] = (byte) selected;
						mCamera.sendIOCtrl(0, DXG_SET_REBOOT, result);
					}
				}
			}
		});
	}

	private void editDpi(final Context context) {
		View view = getLayoutInflater().inflate(R.layout.dialog_list, null);
		// mVideoQuality is 1-based while list positions are 0-based, so quality 3 checks position
		// 2. Before any reply, position 2 is checked.
		final ListView list = setOptionListView(view, mVideoQualityStr, mVideoQuality == -1 ? 2 : mVideoQuality - 1);
		
		showEditDialog(INDEX_DPI, view, new DialogInterface.OnClickListener() { 
			@Override
			public void onClick(DialogInterface di, int arg1) {
				// Turns the position back into a 1-based quality: position 0 becomes quality 1.
				int selected = list.getCheckedItemPosition() + 1;
				
				if (selected != mVideoQuality) {
					if (mCamera != null) {
						Tools.showProgressDialog(context, R.string.connstus_connecting);
						// Set, then get. The get reply clears the spinner, and because
						// mVideoQuality is no longer -1 it also flags a reconnect and shows the
						// success toast.
						mCamera.sendIOCtrl(
								0, 
								AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETSTREAMCTRL_REQ, 
								AVIOCTRLDEFs.SMsgAVIoctrlSetStreamCtrlReq.parseContent(mDevice.ChannelIndex, (byte) selected)
						);
						mCamera.sendIOCtrl(
								0, 
								AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETSTREAMCTRL_REQ, 
								AVIOCTRLDEFs.SMsgAVIoctrlGetStreamCtrlReq.parseContent(mDevice.ChannelIndex)
						);
						mData.get(INDEX_DPI).put("loading", true);
						mAdapter.notifyDataSetChanged();
					}
				}
			}
		});
	}
	
	private void editTurn(final Context context) {
		View view = getLayoutInflater().inflate(R.layout.dialog_list, null);
		// mVideoFlip is 0 or 1. A -1 is turned into position 0 by setOptionListView.
		final ListView list = setOptionListView(view, mVideoModeStr, mVideoFlip);
		
		showEditDialog(INDEX_TURN, view, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int arg1) {
				int selected = list.getCheckedItemPosition();
				
				if (selected != mVideoFlip) {
					if (mCamera != null) {
						Tools.showProgressDialog(context, R.string.connstus_connecting);
						// 翻转时发送模式3
						if (selected > 0) {
							selected = 3;
						}
						mCamera.sendIOCtrl(
								0, 
								AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SET_VIDEOMODE_REQ, 
								AVIOCTRLDEFs.SMsgAVIoctrlSetVideoModeReq.parseContent(mDevice.ChannelIndex, (byte) selected)
						);
						mCamera.sendIOCtrl(
								0, 
								AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_VIDEOMODE_REQ, 
								AVIOCTRLDEFs.SMsgAVIoctrlGetVideoModeReq.parseContent(mDevice.ChannelIndex)
						);
						mData.get(INDEX_TURN).put("loading", true);
						mAdapter.notifyDataSetChanged();
					}
				}
			}
		});
		
	}
	
	private void editEnvironment(final Context context) {
		View view = getLayoutInflater().inflate(R.layout.dialog_list, null);
		// The environment options each carry an icon. mEnvMode is 1-based, so mode 2 checks
		// position 1.
		final ListView list = setOptionListView(
				view, 
				mEnvironmentStr, 
				new int[] {R.drawable.ic_voiceon_, R.drawable.ic_voiceoff_}, 
				mEnvMode - 1
		);
		
		showEditDialog(INDEX_ENVIRONMENT, view, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int arg1) {
				int selected = list.getCheckedItemPosition();
				
				if (selected != mEnvMode - 1) {
					if (mCamera != null) {
						Tools.showProgressDialog(context, R.string.connstus_connecting);
						// Turns the position back into the 1-based mode before sending.
						selected += 1;
						mCamera.sendIOCtrl(
								0, 
								AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SET_ENVIRONMENT_REQ, 
								AVIOCTRLDEFs.SMsgAVIoctrlSetEnvironmentReq.parseContent(mDevice.ChannelIndex, (byte) selected)
						);
						mCamera.sendIOCtrl(
								0, 
								AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_ENVIRONMENT_REQ, 
								AVIOCTRLDEFs.SMsgAVIoctrlGetEnvironmentReq.parseContent(mDevice.ChannelIndex)
						);
						mData.get(INDEX_ENVIRONMENT).put("loading", true);
						mAdapter.notifyDataSetChanged();
					}
				}
			}
		});
	}
	
	private void editRec(final Context context) {
		View view = getLayoutInflater().inflate(R.layout.dialog_list, null);
		final ListView list = setOptionListView(view, mRecStr, mRecordType);
		
		showEditDialog(INDEX_REC, view, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int arg1) {
				int selected = list.getCheckedItemPosition();
				
				// The schedule position always opens the time dialog, even when schedule is
				// already set, so the times can be edited. Other positions are sent only when they
				// change.
				if (selected == AVIOTC_RECORDTYPE_SCHEDULE && mCamera != null) {
					editRecTime(context);
				} else if (selected !=  mRecordType) {
					if (mCamera != null) {
						Tools.showProgressDialog(context, R.string.connstus_connecting);
						
						// Each position maps to the record code of the same value, for example
						// position 4 to MANUAL. Schedule was handled above.
						int rd = 0;
						if (selected ==  AVIOTC_RECORDTYPE_OFF) {
							rd = AVIOTC_RECORDTYPE_OFF;
						} else if (selected ==  AVIOTC_RECORDTYPE_FULLTIME) {
							rd = AVIOTC_RECORDTYPE_FULLTIME;
						} else if (selected ==  AVIOTC_RECORDTYPE_ALAM) {
							rd = AVIOTC_RECORDTYPE_ALAM;
						} else if (selected ==  AVIOTC_RECORDTYPE_MANUAL) {
							rd = AVIOTC_RECORDTYPE_MANUAL;
						}
						
						mCamera.sendIOCtrl(
								0, 
								AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETRECORD_REQ, 
								AVIOCTRLDEFs.SMsgAVIoctrlSetRecordReq.parseContent(mDevice.ChannelIndex, rd)
						);
						mCamera.sendIOCtrl(
								0, 
								AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETRECORD_REQ, 
								AVIOCTRLDEFs.SMsgAVIoctrlGetRecordReq.parseContent(mDevice.ChannelIndex)
						);
						mData.get(INDEX_REC).put("loading", true);
						mAdapter.notifyDataSetChanged();
					}
				}
			}
		});
	}
	
	private void editRecTime(final Context context) {
		View view = getLayoutInflater().inflate(R.layout.dialog_time, null);
		final TimePicker TP_Start = (TimePicker) view.findViewById(R.id.TP_Start);
		final TimePicker TP_End = (TimePicker) view.findViewById(R.id.TP_End);
		
		// Initialize TimePickers data if time already defined
		if (mStartHour != -1) {
			TP_Start.setCurrentHour(mStartHour);
			TP_Start.setCurrentMinute(mStartMin);
			TP_End.setCurrentHour(mEndHour);
			TP_End.setCurrentMinute(mEndMin);
		}
		
		showEditDialog(INDEX_REC, view, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int arg1) {
				Tools.showProgressDialog(context, R.string.connstus_connecting);
				// Each picker value is stored back into its field before being narrowed to a byte,
				// so the next opening of the dialog starts from these times.
				int rd = AVIOTC_RECORDTYPE_SCHEDULE;
				byte startHour = (mStartHour = TP_Start.getCurrentHour()).byteValue();
				byte startMin = (mStartMin = TP_Start.getCurrentMinute()).byteValue();
				byte endHour = (mEndHour = TP_End.getCurrentHour()).byteValue();
				byte endMin = (mEndMin = TP_End.getCurrentMinute()).byteValue();
				
				// Sends the schedule type with the start and end times as hour and minute bytes,
				// then a get request whose reply confirms the change and shows the times.
				mCamera.sendIOCtrl(
						0, 
						AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETRECORD_REQ, 
						AVIOCTRLDEFs.SMsgAVIoctrlSetRecordReq.parseContent(mDevice.ChannelIndex, rd, startHour, startMin, endHour, endMin)
				);
				mCamera.sendIOCtrl(
						0, 
						AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETRECORD_REQ, 
						AVIOCTRLDEFs.SMsgAVIoctrlGetRecordReq.parseContent(mDevice.ChannelIndex)
				);
				mData.get(INDEX_REC).put("loading", true);
				mAdapter.notifyDataSetChanged();
			}
		});
	}
	
	private void editMove(final Context context) {
		View view = getLayoutInflater().inflate(R.layout.dialog_list, null);
		final ListView list = setOptionListView(view, mMoveStr, mMotionDetection);
		
		showEditDialog(INDEX_MOVE, view, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int arg1) {
				int selected = list.getCheckedItemPosition();

				// Positions 0..4 map to sensitivities 0, 25, 50, 75 and 100. The reply bands map
				// them back: for example, 50 falls in 36..65 and returns to position 2.
				if (mMotionDetection != selected) {
					if (mCamera != null) {
						Tools.showProgressDialog(context, R.string.connstus_connecting);
						
						int md = 0;
						if (selected == 0) {
							md = 0;
						} else if (selected == 1) {
							md = 0x19;
						} else if (selected == 2) {
							md = 0x32;
						} else if (selected == 3) {
							md = 0x4B;
						} else if (selected == 4) {
							md = 0x64;
						}
						
						mCamera.sendIOCtrl(
								0, 
								AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETMOTIONDETECT_REQ, 
								AVIOCTRLDEFs.SMsgAVIoctrlSetMotionDetectReq.parseContent(mDevice.ChannelIndex, md)
						);
						mCamera.sendIOCtrl(
								0, 
								AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETMOTIONDETECT_REQ, 
								AVIOCTRLDEFs.SMsgAVIoctrlGetMotionDetectReq.parseContent(mDevice.ChannelIndex)
						);
						mData.get(INDEX_MOVE).put("loading", true);
						mAdapter.notifyDataSetChanged();
					}
				}
			}
		});
	}

	private void editAlert(final Context context) {
		View view = getLayoutInflater().inflate(R.layout.dialog_list, null);
		final ListView list = setOptionListView(view, mAlertStr, mDevice.EventNotification);
		
		showEditDialog(INDEX_ALERT, view, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int arg1) {
				int selected = list.getCheckedItemPosition();
						
				// Changes only the stored record, with a fixed "admin" account and two empty
				// fields. No control request is sent, yet the code still requires a camera object.
				if (mDevice.EventNotification != selected) {
					if (mCamera != null) {
						Tools.showProgressDialog(context, R.string.connstus_connecting);
						mDevice.EventNotification = selected;
						DatabaseManager manager = new DatabaseManager(context);
						manager.updateDeviceInfoByDBID(
								mDevice.DBID, 
								mDevice.UID, 
								mDevice.NickName, "", "", 
								"admin", 
								mDevice.View_Password, 
								mDevice.EventNotification, 
								mDevice.ChannelIndex, 
								mDevice.WiFi_SSID, 
								mDevice.ConnectMethod
						);
						mData.get(INDEX_ALERT).put("value", mAlertStr[mDevice.EventNotification]);
						mAdapter.notifyDataSetChanged();
						Tools.showToast(SettingsActivity.this, 
								getString(R.string.txtEventNotification) + getString(R.string.Success)
						);
					}
				}
			}
		});
	}
	
	/**
	 * Shows mDeviceInfo as the last DEVINFO_RESP built it. Before that reply the list is empty.
	 */
	private void showInfo(Context context) {
		View view = getLayoutInflater().inflate(R.layout.dialog_list, null);
		final ListView list = (ListView) view.findViewById(R.id.list);
		
		list.setAdapter(new SimpleAdapter(
				this,
				mDeviceInfo,
				R.layout.listitem_info,
				new String[] {"term", "value"},
				new int[] {R.id.TV_Term, R.id.TV_Value}
		));
		
		new AlertDialog.Builder(this).setIcon(mSettingIcon[INDEX_INFO])
			.setTitle(mSettingTerm[INDEX_INFO])
			.setView(view)
			.setPositiveButton(android.R.string.ok, null)
			.show();
	}
	
	private void sdcardFormat(final Context context) {
		
		// Asks for confirmation first. OK sends a format request for storage 0 and shows the row
		// spinner until FORMATEXTSTORAGE_RESP arrives.
		new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle(mSettingTerm[INDEX_SDCARDFORMAT])
		.setMessage(getText(R.string.tips_format_sdcard_confirm))
		.setPositiveButton(getText(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Tools.showProgressDialog(context, R.string.connstus_connecting);
				mCamera.sendIOCtrl(
						0,
						AVIOCTRLDEFs.IOTYPE_USER_IPCAM_FORMATEXTSTORAGE_REQ,
						AVIOCTRLDEFs.SMsgAVIoctrlFormatExtStorageReq.parseContent(0)
				);
				mData.get(INDEX_SDCARDFORMAT).put("loading", true);
				mAdapter.notifyDataSetChanged();
			}
		})
		.setNegativeButton(getText(R.string.cancel), null)
		.show();
	}
	
	private void deleteCam(final Context context) {
		// On confirm, the screen finishes with RESULT_OK and is_delete set to true. It deletes
		// nothing itself and only reports the request through its result.
		Dialog.showAlertDialog(this, mSettingTerm[INDEX_DELETE] + "[" + mDevice.NickName + "]", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent data = new Intent();  
				Bundle extras = new Bundle();
				extras.putBoolean("is_delete", true);
				data.putExtras(extras);  
				((Activity) context).setResult(Activity.RESULT_OK, data);  
				((Activity) context).finish();  
			}
		}, null);
	}
	
	/**
	 * The icon and title come from the row index. Cancel closes through Dialog.setClose, and the
	 * OK listener decides for itself whether the dialog closes.
	 */
	private AlertDialog showEditDialog(int index, View view, DialogInterface.OnClickListener listener) {
		return new AlertDialog.Builder(this)
		.setIcon(mSettingIcon[index])
		.setTitle(mSettingTerm[index])
		.setView(view)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Dialog.setClose(dialog);
			}
		})
		.show();
	}

	/**
	 * A -1, meaning not yet loaded, checks position 0. The list is returned so the OK handler can
	 * read getCheckedItemPosition.
	 */
	private ListView setOptionListView(View view, String[] options, int value) {
		final ListView list = (ListView) view.findViewById(R.id.list);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, options);

		list.setAdapter(adapter);
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		list.setItemChecked(value == -1 ? 0 : value, true);
		
		return list;
	}

	/**
	 * Same as above, but rows show the icon at the same index, so icons must be at least as long
	 * as options.
	 */
	private ListView setOptionListView(View view, String[] options, int[] icons, int value) {
		final ListView list = (ListView) view.findViewById(R.id.list);
		OptionsAdapter adapter = new OptionsAdapter(this, options, icons);

		list.setAdapter(adapter);
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		list.setItemChecked(value == -1 ? 0 : value, true);
		
		return list;
	}
	
	/**
	 * This screen shows no video, so the frame and session callbacks need no handling.
	 */
	@Override
	public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {

	}

	@Override
	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {

	}

	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {

	}

	@Override
	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
		// Result code 2 is taken as the channel being connected. That enables the camera-backed
		// rows, which the adapter greys out while isConnected is false. The callback comes on the
		// camera's thread, so the list is refreshed on the UI thread.
		if (mCamera == camera && resultCode == 2) {
			isConnected = true;
			runOnUiThread(new Runnable() {
				public void run() {
					mAdapter.notifyDataSetChanged();
				}
			});
		}
	}
	
	@Override
	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
		// Only this screen's camera is handled. The message type becomes msg.what, which handler
		// switches on, and the raw payload travels in the bundle. Posting moves the work to the UI
		// thread, where views may be changed.
		if (mCamera == camera) {
			Bundle bundle = new Bundle();
			bundle.putInt("sessionChannel", avChannel);
			bundle.putByteArray("data", data);
			Message msg = new Message();
			msg.what = avIOCtrlMsgType;
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
	}
	
	private void quit() {
		// Unregistering first keeps the reconnect's callbacks away from this closing screen.
		if (mCamera != null) {
			mCamera.unregisterIOTCListener(this);
		}
		
		if (isNeedReconnect) {
			// Restarts the session with the stored password: stop channel 0, disconnect, connect
			// by UID, start channel 0 with the stored account, then ask again for device info,
			// supported streams and audio format.
			if (mCamera != null) {
				mCamera.setPassword(mDevice.View_Password);
				mCamera.stop(0);
				mCamera.disconnect();
				mCamera.connect(mDevice.UID);
				mCamera.start(0, mDevice.View_Account, mDevice.View_Password);
				
				mCamera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_REQ, AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent());
				mCamera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETSUPPORTSTREAM_REQ, AVIOCTRLDEFs.SMsgAVIoctrlGetSupportStreamReq.parseContent()); 
				mCamera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_AUDIOOUTFORMAT_REQ, AVIOCTRLDEFs.SMsgAVIoctrlGetAudioOutFormatReq.parseContent()); 
			}
		}
		
		// The result is always RESULT_OK with an empty intent, whether or not anything changed.
		Intent intent = new Intent();
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back runs quit, which finishes the activity; the key is still passed to super
		// afterwards.
		case KeyEvent.KEYCODE_BACK:
			quit();
			break;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// However the screen closes, the camera stops calling into it.
		if (mCamera != null) {
			mCamera.unregisterIOTCListener(this);
		}
		super.onDestroy();
	}

	/**
	 * Built when the activity is created on the UI thread, so messages from receiveIOCtrlData run
	 * there. Every message first closes any progress dialog, whatever its type.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			byte[] data = bundle.getByteArray("data");
			Log.e("test", msg.what + "");
			Tools.closeProgressDialog();
			
			switch (msg.what) {
			// 感测
			case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETMOTIONDETECT_RESP: {
				// -1 means this reply is the initial load. A later reply follows a set request, so
				// it counts as a confirmed change.
				if (mMotionDetection != -1) {
					isNeedReconnect = true;
					Tools.showToast(SettingsActivity.this, mSettingTerm[INDEX_MOVE] + getString(R.string.Success));
				}
				
				// Sensitivity is a little-endian int at offset 4. The bands are 0, 1..35, 36..65,
				// 66..95 and above 95; a negative value leaves the previous position.
				int sensitivity = Packet.byteArrayToInt_Little(data, 4);
				
				if (sensitivity == 0) {
					mMotionDetection = 0;
				} else if (sensitivity > 0 && sensitivity <= 35) {
					mMotionDetection = 1;
				} else if (sensitivity > 35 && sensitivity <= 65) {
					mMotionDetection = 2;
				} else if (sensitivity > 65 && sensitivity <= 95) {
					mMotionDetection = 3;
				} else if (sensitivity > 95) {
					mMotionDetection = 4;
				}
				
				mData.get(INDEX_MOVE).put("value", mMoveStr[mMotionDetection]);
				mData.get(INDEX_MOVE).put("loading", false);
				mAdapter.notifyDataSetChanged();
				break;
			} 
			
			// 录影
			case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETRECORD_RESP: {
				if (mRecordType != -1) {
					isNeedReconnect = true;
					Tools.showToast(SettingsActivity.this, mSettingTerm[INDEX_REC] + getString(R.string.Success));
				}
				
				// The record type is a little-endian int at offset 4. Values outside 0..4 are
				// ignored, and the previous type is kept.
				int recordType = Packet.byteArrayToInt_Little(data, 4);
				
				if (recordType >= AVIOTC_RECORDTYPE_OFF && recordType <= AVIOTC_RECORDTYPE_MANUAL)
					mRecordType = recordType;
				
				if (mRecordType != AVIOTC_RECORDTYPE_SCHEDULE) 
					mData.get(INDEX_REC).put("value", mRecStr[mRecordType]);	
				else {
					// The schedule times are single bytes 8..11. For example, 8, 0, 18 and 30
					// display as "08:00-18:30" after the mode name.
					mStartHour = (int) data[8];
					mStartMin = (int) data[9];
					mEndHour = (int) data[10];
					mEndMin = (int) data[11];
					mData.get(INDEX_REC).put(
							"value",
							mRecStr[mRecordType] + " " +
							String.format(TIMESTR, mStartHour) + ":" +
							String.format(TIMESTR, mStartMin) + "-" +
							String.format(TIMESTR, mEndHour) + ":" +
							String.format(TIMESTR, mEndMin)
					);
				}
				
				mData.get(INDEX_REC).put("loading", false);
				mAdapter.notifyDataSetChanged();
				break;
			}
			
			// 视像识别度
			case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETSTREAMCTRL_RESP: {
				// Read from byte 4 and accepted only in 1..5. Any other value is ignored and the
				// row spinner stays on.
				int videoQuality = data[4];
				
				if (videoQuality >= 1 && videoQuality <= 5) {

					if (mVideoQuality != -1) {
						isNeedReconnect = true;
						Tools.showToast(SettingsActivity.this, mSettingTerm[INDEX_DPI] + getString(R.string.Success));
					}
					
					mVideoQuality = videoQuality;
					mData.get(INDEX_DPI).put("value", mVideoQualityStr[mVideoQuality - 1]);	
					mData.get(INDEX_DPI).put("loading", false);
					mAdapter.notifyDataSetChanged();
				}
			
				break;
			}
			
			case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_VIDEOMODE_RESP: {
				int videoMode = data[4];
				
				if (videoMode >= 0 && videoMode <= 3) {
					if (mVideoFlip != -1) {
						isNeedReconnect = true;
						Tools.showToast(SettingsActivity.this, mSettingTerm[INDEX_TURN] + getString(R.string.Success));
					}
					
					// Mode 0 shows the normal row; modes 1..3 all show the flipped row.
					mVideoFlip = videoMode == 0 ? 0 : 1;
					mData.get(INDEX_TURN).put("value", mVideoModeStr[mVideoFlip]);	
					mData.get(INDEX_TURN).put("loading", false);
					mAdapter.notifyDataSetChanged();
				}
				break;
			}
			
			case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_ENVIRONMENT_RESP: {
				// Read from byte 4. Only 1 and 2 are accepted, and they map to options 0 and 1.
				int envMode = data[4];
				
				if (envMode >= 1 && envMode <= 2) {
					if (mEnvMode != -1) {
						isNeedReconnect = true;
						Tools.showToast(SettingsActivity.this, mSettingTerm[INDEX_ENVIRONMENT] + getString(R.string.Success));
					}
					
					mEnvMode = envMode;
					mData.get(INDEX_ENVIRONMENT).put("value", mEnvironmentStr[mEnvMode - 1]);	
					mData.get(INDEX_ENVIRONMENT).put("loading", false);
					mAdapter.notifyDataSetChanged();
				}
				
				break;
			}
			
			// 更新设备密码 
			case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SET_PASSWORD_RESP: {
				// A zero in the first byte means the camera accepted the new password. Only then
				// is it copied to the device record and saved, and a reconnect is flagged so
				// quit() logs in again with it. Any other value is reported as a failure.
				if (data[0] == 0) {
					isNeedReconnect = true;
					mDevice.View_Password = mNewPassword;
					DatabaseManager manager = new DatabaseManager(SettingsActivity.this);
					manager.updateDeviceInfoByDBID(
							mDevice.DBID, 
							mDevice.UID, 
							mDevice.NickName, "", "", 
							"admin",  
							mDevice.View_Password, 
							mDevice.EventNotification, 
							mDevice.ChannelIndex, 
							mDevice.WiFi_SSID, 
							mDevice.ConnectMethod
					);
					mData.get(INDEX_PASSWORD).put("loading", false);
					mAdapter.notifyDataSetChanged();
					Tools.showToast(SettingsActivity.this, getString(R.string.tips_modify_security_code_ok));
				} else {
					mData.get(INDEX_PASSWORD).put("loading", false);
					mAdapter.notifyDataSetChanged();
					Tools.showToast(SettingsActivity.this, getString(R.string.tips_modify_security_code_failed));
				}
				break;
			}
		
			// 设备内存信息 
			case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_RESP: {
				// The payload holds the model in bytes 0..15 and the vendor in 16..31, then
				// little-endian ints: version at 32, total size at 40, free size at 44 and the
				// format flag at 48.
				byte[] bytModel = new byte[16];
				byte[] bytVender = new byte[16];
				
				System.arraycopy(data, 0, bytModel, 0, 16);
				System.arraycopy(data, 16, bytVender, 0, 16);
				String model = getString(bytModel);
				String vender = getString(bytVender);

				// The version int is shown as four dotted bytes by getVersion.
				int version = Packet.byteArrayToInt_Little(data, 32);
				int free = Packet.byteArrayToInt_Little(data, 44);
				mTotalSize = Packet.byteArrayToInt_Little(data, 40);
				// 是否自定义格式化SD卡
				int checkSDcard = Packet.byteArrayToInt_Little(data, 48);
				String[] terms = new String[] {
					getString(R.string.txtDeviceModel), 
					getString(R.string.txtDeviceVersion), 
					getString(R.string.txtVenderName), 
					getString(R.string.txtStorageTotalSize), 
					getString(R.string.txtStorageFreeSize)
				};
				String[] values = new String[] {
					model, 
					getVersion(version), 
					vender, 
					String.valueOf(mTotalSize) + " MB", 
					String.valueOf(free) + " MB"
				};
				int i = 0;
				HashMap<String, Object> info = null;
				
				// Rebuilt from scratch; each of the five terms is paired with the value at the
				// same index.
				mDeviceInfo.clear();
				for (String term : terms) {
					info = new HashMap<String, Object>();
					info.put("term", term);
					info.put("value", values[i++]);
					mDeviceInfo.add(info);
				}
				
				// A flag of 1 prompts a format. OK sends the same request as sdcardFormat and
				// shows the row spinner.
				if (checkSDcard == 1) {
				
					Dialog.showAlertDialog(SettingsActivity.this, getString(R.string.txtFormatSDCardDesc), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface view, int which) {
							mCamera.sendIOCtrl(
									0,
									AVIOCTRLDEFs.IOTYPE_USER_IPCAM_FORMATEXTSTORAGE_REQ,
									AVIOCTRLDEFs.SMsgAVIoctrlFormatExtStorageReq.parseContent(0)
							);
							mData.get(INDEX_SDCARDFORMAT).put("loading", true);
							mAdapter.notifyDataSetChanged();
						}
					}, null);
					
				}
				break;
			}
			
			case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_FORMATEXTSTORAGE_RESP: {
				// The spinner is cleared before the outcome is checked, so it goes off on success
				// and on failure alike.
				mData.get(INDEX_SDCARDFORMAT).put("loading", false);
				mAdapter.notifyDataSetChanged();

				// A zero in byte 4 is reported as success; anything else is reported as failure.
				if(data[4] == 0x00){
  					Toast.makeText(SettingsActivity.this, getText(R.string.tips_format_sdcard_success).toString(),
  							 Toast.LENGTH_SHORT).show();
  				}else {
  					Toast.makeText(SettingsActivity.this, getText(R.string.tips_format_sdcard_failed).toString(),
  							Toast.LENGTH_SHORT).show();
  				}
				
				break;
			}
			
			case DXG_RECEIVE_WIFI: {
				try {
					// The payload is read as text lines: "name,strength" entries and then a final
					// line. Replacing "\n," with "\n" drops a comma at the start of a line.
					String listStr = new String(data).trim();
					Log.e("DXG_RECEIVE_WIFI", listStr);
					String[] tmp = listStr.replace("\n,", "\n").split("\n");
					
					// 有时wifi查询回复的字串包含乱码? 
					int num = 0;
					// Counts the entries before the final line, leaving out any line that starts
					// with "?????". For example, "A,70\nB,30\n1" gives two entries.
					for (int i = 0; i < tmp.length - 1; i++) {
						if (!tmp[i].startsWith("?????"))
							num++;
					}
					
					mWiFi = new String[num];
					mWiFiStrength = new int[num];
					
					// 最后一行为当前WiFi的序号
					mCurrentWiFi = tmp.length >= 2 ? Integer.parseInt(tmp[tmp.length - 1]) : 0;
					
					// Entries are read in order from the lines that were counted, skipping the
					// "?????" ones. Each line is
					// "name,strength" with strength in 0..100, mapped to five icons in steps of
					// 20. A malformed line, a non-numeric field, or an index past the end throws
					// and falls into the catch, which empties the list.
					for (int i = 0, j = 0; i < mWiFi.length; i++, j++) {
						while (tmp[j].startsWith("?????"))
							j++;
						String[] wifiinfo = tmp[j].split(",");
						mWiFi[i] = wifiinfo[0];
						
						int strength = Integer.parseInt(wifiinfo[1]);
						// Worked example: 70 falls in 61..80 and gets ic_wifi_3, and 30 gets
						// ic_wifi_1. A value of 20 or less, including a negative one, gets
						// ic_wifi_0.
						if (strength <= 20) {
							mWiFiStrength[i] = R.drawable.ic_wifi_0;
						} else if (strength > 20 && strength <= 40) {
							mWiFiStrength[i] = R.drawable.ic_wifi_1;
						} else if (strength > 40 && strength <= 60) {
							mWiFiStrength[i] = R.drawable.ic_wifi_2;
						} else if (strength > 60 && strength <= 80) {
							mWiFiStrength[i] = R.drawable.ic_wifi_3;
						} else if (strength > 80 && strength <= 100) {
							mWiFiStrength[i] = R.drawable.ic_wifi_4;
						}
					}

					// An index beyond the list, or an empty list, throws here and ends in the
					// catch.
					mData.get(INDEX_WIFI).put("value", mWiFi[mCurrentWiFi]);
					mAdapter.notifyDataSetChanged();
				} catch(Exception e) {
					// After any parse failure the WiFi dialog shows an empty list; the row value
					// is left as it was.
					mWiFi = new String[0];
					mWiFiStrength = new int[0];
					e.printStackTrace();
				}
				
				break;
			}
			
			default:
				break;
			} // end of switch() 

			super.handleMessage(msg);
		}
	};

	/**
	 * Each byte becomes one char directly, so only single-byte text comes out whole. Reading stops
	 * at the first zero byte or at the end of the array.
	 */
	private static String getString(byte[] data) {
		StringBuilder sBuilder = new StringBuilder();
		
		for (int i = 0; i < data.length; i++) {
			if (data[i] == 0x00)
				break;
			sBuilder.append((char) data[i]);
		}

		return sBuilder.toString();
	}
	
	private String getVersion(int version) {
		byte[] bytVer = new byte[4];
		StringBuffer sb = new StringBuffer();

		bytVer[3] = (byte) version;
		bytVer[2] = (byte) (version >>> 8);
		bytVer[1] = (byte) (version >>> 16);
		bytVer[0] = (byte) (version >>> 24);

		sb.append(bytVer[0] & 0xFF);
		sb.append('.');
		sb.append(bytVer[1] & 0xFF);
		sb.append('.');
		sb.append(bytVer[2] & 0xFF);
		sb.append('.');
		sb.append(bytVer[3] & 0xFF);

		return sb.toString();
	}

	/**
	 * Lists text options with an icon on the right of each row. The checked state comes from the
	 * ListView's single-choice mode, so getItem and getItemId are not used.
	 */
	class OptionsAdapter extends BaseAdapter {
		private Context mContext;
		private String[] mOptions;
		private int[] mIcons;
		
		public OptionsAdapter(Context context, String[] options, int[] icons) {
			mContext = context;
			mOptions = options;
			mIcons = icons;
		}
		
		@Override
		public int getCount() {
			return mOptions.length;
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int pos, View v, ViewGroup vg) {
			// A new row is inflated on every call, because convertView is not reused.
			View view = ((Activity)mContext).getLayoutInflater().inflate(android.R.layout.simple_list_item_single_choice, null);
			TextView tv = (TextView) view.findViewById(android.R.id.text1);
			
			tv.setText(mOptions[pos]);
			tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, mIcons[pos], 0);
			
			return view;
		}
		
	}
	
	/**
	 * Binds icon, term and value like SimpleAdapter, then adds the spinner and the enabled state.
	 * It keeps the list so it can read each row's loading flag.
	 */
	class SettingsAdapter extends SimpleAdapter {
		private List<? extends Map<String, ?>> mData;
		
		public SettingsAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource, String[] from,
				int[] to) {
			super(context, data, resource, from, to);
			mData = data;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			View v = super.getView(pos, convertView, parent);
			TextView TV_Term = (TextView) v.findViewById(R.id.TV_Term);
			TextView TV_Value = (TextView) v.findViewById(R.id.TV_Value);
			ProgressBar PB_Loading = (ProgressBar) v.findViewById(R.id.PB_Loading);
			// The row's loading flag shows or hides its spinner.
			PB_Loading.setVisibility(Boolean.parseBoolean(mData.get(pos).get("loading").toString()) ? View.VISIBLE : View.GONE);

			switch (pos) {
			case INDEX_NAME:
			case INDEX_CONNECTION: 
			case INDEX_DELETE: 
				// Name, connection and delete touch only local data, so they are always enabled.
				v.setTag(true);
				TV_Term.setTextColor(Color.WHITE);
				TV_Value.setTextColor(Color.WHITE);
				break;
			
			case INDEX_PASSWORD: 
				// The password row is enabled only when the "seeing" preferences hold true under
				// this camera's UID. The read needs mCamera to be non-null.
				boolean isSetup = getSharedPreferences("seeing", Context.MODE_PRIVATE).getBoolean(mCamera.getUID(), false);
				
				if (isSetup) {
					v.setTag(true);
					TV_Term.setTextColor(Color.WHITE);
					TV_Value.setTextColor(Color.WHITE);
				} else {
					v.setTag(false);
					TV_Term.setTextColor(Color.LTGRAY);
					TV_Value.setTextColor(Color.LTGRAY);
				}
				break;
				
			default:
				// All other rows depend on the camera, so they follow isConnected. The tag set
				// here is what onItemClick checks.
				v.setTag(isConnected);
				TV_Term.setTextColor(isConnected ? Color.WHITE : Color.LTGRAY);
				TV_Value.setTextColor(isConnected ? Color.WHITE : Color.LTGRAY);
				break;
			}
			
			return v;
		}
		
	}
	
	/**
	 * Unchecks its target button when the button it is attached to is clicked. editConnection
	 * cross-wires two of these so the radio pair stays exclusive.
	 */
	class ConnectionRadioButtonListener implements View.OnClickListener {
		private RadioButton target;
		
		public ConnectionRadioButtonListener(RadioButton rb) {
			target = rb;
		}
		
		@Override
		public void onClick(View v) {
			target.setChecked(false);
		}
	}
}
