/*
 * Lists the stored cameras in two-line rows. In onCreate it loads them from the database and
 * connects channel 0 of each camera. The Add button, or a pending shared link, opens the add
 * wizard for a result. On return the result either appends a new camera or reconnects the listed
 * camera that has the same UID. Tapping a row offers Settings or Share. When Settings reports a
 * deletion, the camera is stopped and removed from both static lists at one index, then deleted
 * from the database. The static lists change only through addCamera and that deletion, and setList
 * rebuilds the rows after each result.
 */
package com.ixtero.Seeing;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.actionbarsherlock.app.SherlockListActivity;
import com.db.DatabaseManager;
import com.db.element.DeviceInfo;
import com.db.element.MyCamera;
import com.view.QRCodeResultView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The camera list, the main screen. DeviceList and CameraList hold the stored cameras for the
 * other screens; entry i of one belongs to entry i of the other.
 */
public class CamListActivity extends SherlockListActivity implements View.OnClickListener {
	/** The JSON of a shared link that IndexActivity hands on; the wizard is started with it once. */
	public static String sharelink = null;
	/**
	 * These lists are static, so they outlive this activity. They stay paired because addCamera
	 * appends to both, and a deletion removes the same index from both.
	 */
	public static List<DeviceInfo> DeviceList = new ArrayList<DeviceInfo>();
	public static List<MyCamera> CameraList = new ArrayList<MyCamera>();

	public static final int REQUEST_ADD = 0;
	public static final int REQUEST_SETTINGS = 1;

	/**
	 * One map per row, holding "name" and "uid" for text1 and text2, in the same order as
	 * DeviceList.
	 */
	private ArrayList<HashMap<String, String>> mData = new ArrayList<HashMap<String, String>>();
	private SimpleAdapter mAdapter;
	// the device whose settings are open
	private DeviceInfo mSelected;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cam_list);

		findViewById(R.id.B_Add).setOnClickListener(this);
		mAdapter = new SimpleAdapter(this, mData, android.R.layout.simple_list_item_2,
				new String[] {"name", "uid"}, new int[] {android.R.id.text1, android.R.id.text2});
		setListAdapter(mAdapter);

		// The lists are loaded before setList builds the rows. The shared link is handled after
		// that, so the wizard's result is added to a list that is already filled.
		initCameras();
		setList();

		if (sharelink != null) {
			addCam(sharelink);
			// Cleared so that a later onCreate does not open the wizard a second time for the same
			// link.
			sharelink = null;
		}
	}

	/**
	 * Loads the stored devices and connects a camera for each.
	 */
	private void initCameras() {
		// Because the lists are static, a recreated activity would otherwise add each stored
		// camera again and connect it twice.
		DeviceList.clear();
		CameraList.clear();

		DatabaseManager manager = new DatabaseManager(this);
		Cursor cursor = manager.getAllDevices();
		while (cursor.moveToNext()) {
			// The view account and view password fill MyCamera's account and password.
			// getPassword() below therefore returns view_pwd.
			MyCamera camera = new MyCamera(
					cursor.getString(cursor.getColumnIndexOrThrow("dev_nickname")),
					cursor.getString(cursor.getColumnIndexOrThrow("dev_uid")),
					cursor.getString(cursor.getColumnIndexOrThrow("view_acc")),
					cursor.getString(cursor.getColumnIndexOrThrow("view_pwd")),
					cursor.getBlob(cursor.getColumnIndexOrThrow("snapshot")));
			camera.mDB_ID = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
			// The camera's random UUID is copied into DeviceInfo. This is the link that settings
			// receives as dev_uuid.
			DeviceInfo device = new DeviceInfo(
					camera.mDB_ID,
					camera.getUUID(),
					camera.getName(),
					camera.getUID(),
					cursor.getString(cursor.getColumnIndexOrThrow("view_acc")),
					camera.getPassword(),
					cursor.getInt(cursor.getColumnIndexOrThrow("event_notification")),
					cursor.getInt(cursor.getColumnIndexOrThrow("camera_channel")),
					cursor.getString(cursor.getColumnIndexOrThrow("wifi_ssid")),
					cursor.getInt(cursor.getColumnIndexOrThrow("connect_method")));
			addCamera(device, camera);
		}
		// The cursor is closed before the manager, as getAllDevices requires.
		cursor.close();
		manager.close();
	}

	private void addCamera(DeviceInfo device, MyCamera camera) {
		DeviceList.add(device);
		CameraList.add(camera);
		// Connect by UID first, then start channel 0 with the view account and password.
		camera.connect(device.UID);
		camera.start(0, device.View_Account, device.View_Password);
	}

	private void setList() {
		mData.clear();
		for (DeviceInfo device : DeviceList) {
			HashMap<String, String> row = new HashMap<String, String>();
			row.put("name", device.NickName);
			row.put("uid", device.UID);
			mData.add(row);
		}
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		// An empty string opens the wizard with nothing filled in.
		addCam("");
	}

	/**
	 * Starts the add wizard with a scanned or shared JSON, or "" to type the fields in. The flags a
	 * previous run of the wizard left set are cleared first, since an empty result leaves them.
	 */
	private void addCam(String result) {
		QRCodeResultView.IS_SHARED = false;
		QRCodeResultView.isDuplicated = false;
		Intent it = new Intent(this, AddCamActivity.class);
		it.putExtra("result", result);
		startActivityForResult(it, REQUEST_ADD);
	}

	@Override
	protected void onListItemClick(ListView l, View v, final int pos, long id) {
		// pos is also an index into DeviceList, because setList builds the rows in DeviceList
		// order.
		final DeviceInfo device = DeviceList.get(pos);
		new AlertDialog.Builder(this)
				.setTitle(device.NickName)
				.setItems(new String[] {getString(R.string.Settings), getString(R.string.Camera_Share)}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							// Kept so the delete branch of onActivityResult can find this device
							// after SettingsActivity returns.
							mSelected = device;
							Intent it = new Intent(CamListActivity.this, SettingsActivity.class);
							it.putExtra("dev_uuid", device.UUID);
							it.putExtra("dev_uid", device.UID);
							startActivityForResult(it, REQUEST_SETTINGS);
						} else {
							Intent it = new Intent(CamListActivity.this, ShareActivity.class);
							it.putExtra("id", device.UID);
							it.putExtra("pswd", device.View_Password);
							startActivity(it);
						}
					}
				})
				.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// extras is null unless the result is RESULT_OK and carries data. In that case no branch
		// runs, but setList still rebuilds the rows.
		Bundle extras = (resultCode == RESULT_OK && data != null) ? data.getExtras() : null;

		if (extras != null && requestCode == REQUEST_ADD) {
			String uid = extras.getString("dev_uid");
			// When is_add is true, the wizard has inserted a new row, and db_id carries that row's
			// _id.
			if (extras.getBoolean("is_add")) {
				MyCamera camera = new MyCamera(extras.getString("dev_nickname"), uid,
						extras.getString("view_acc"), extras.getString("view_pwd"), extras.getByteArray("snapshot"));
				camera.mDB_ID = extras.getLong("db_id");
				addCamera(new DeviceInfo(camera.mDB_ID, camera.getUUID(), camera.getName(), uid,
						extras.getString("view_acc"), extras.getString("view_pwd"),
						extras.getInt("event_notification"), extras.getInt("camera_channel"),
						extras.getString("wifi_ssid"), extras.getInt("connect_method")), camera);
			} else {
				// the wizard has updated the device and its camera already: reconnect with the password
				for (MyCamera camera : CameraList) {
					// Matching ignores case, so "seeingcam0000000002b" finds
					// "SEEINGCAM0000000002B". Only the first match is reconnected.
					if (camera.getUID().equalsIgnoreCase(uid)) {
						// The channel is stopped and the session dropped before connecting again,
						// so the new start uses the fresh password.
						camera.stop(0);
						camera.disconnect();
						camera.connect(camera.getUID());
						camera.start(0, extras.getString("view_acc"), camera.getPassword());
						break;
					}
				}
			}
		} else if (extras != null && requestCode == REQUEST_SETTINGS && extras.getBoolean("is_delete")) {
			// DeviceInfo does not override equals, so this finds the same object that was tapped.
			// The index found also applies to CameraList because the two lists are paired.
			int index = DeviceList.indexOf(mSelected);
			MyCamera camera = CameraList.get(index);
			camera.stop(0);
			camera.disconnect();
			DeviceList.remove(index);
			CameraList.remove(index);
			DatabaseManager manager = new DatabaseManager(this);
			// Every stored row with this UID is removed, not only the row of the tapped device.
			manager.removeDeviceByUID(mSelected.UID);
			manager.close();
		}

		// Runs after every result, including a cancelled one.
		setList();
	}
}
