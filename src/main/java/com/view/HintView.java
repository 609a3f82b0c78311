/*
 * A wizard step that shows a hint image and text, and for some hint strings runs background tasks
 * that join the camera's or router's WiFi, send settings to the camera over a socket, log the
 * camera in and then save it. initial() and next() pick a task by strHint. A successful
 * SettingTask adds the InternetCamModeSwitch step, whose WaitRebootTask hands over to
 * ConnectCheckTask. IOTC callbacks are posted to IOTCHandler, and IOTCHandler.setResult passes a
 * result to handleResult only while isGetResult is false. handleResult either advances, shows the
 * failed state, or stores the device and finishes the activity. The static progress dialog and
 * ConnectMethod are shared by every instance, task and handler.
 */
package com.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.db.DatabaseManager;
import com.db.element.DeviceInfo;
import com.db.element.MyCamera;
import com.ixtero.Seeing.CamListActivity;
import com.ixtero.Seeing.R;
import com.socket.SocketClient;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.utils.Dialog;
import com.utils.WiFiTools;

import java.lang.ref.WeakReference;

/**
 * Receives IOTC callbacks for the camera it logs in and forwards the result codes to its own
 * handler, so they are handled on the handler's thread rather than the caller's.
 */
public class HintView extends StepView implements IRegisterIOTCListener {

	/**
	 * Static so the static IOTCHandler can reach it; every task overwrites it, and each dismiss
	 * acts on whichever dialog was shown last.
	 */
	private static AlertDialog mProgressDialog;

	/**
	 * Saved to the database and the result bundle on success. Before saving, 0 becomes 1 with a
	 * preference flag set for the UID, and 3 stays 3 only if the stored device also had 3.
	 */
	public static int ConnectMethod = 1;

	private AlertDialog mCompleteDialog;

	public MyCamera mMyCamera;
		
	/**
	 * strHint is both the text shown and the key that selects the behaviour in initial(), next()
	 * and the tasks.
	 */
	public int imgHint = 0, strHint = 0;

	/**
	 * After the first initial() of a checking step, later calls show the failed state instead of
	 * starting the task again.
	 */
	private boolean hasTry = false;

	/**
	 * Holds the last code IOTCHandler received; the tasks test it for 9 after login.
	 */
	public int mResultCode = 0;
	/**
	 * Cleared at the start of ConnectCheckTask and WaitRebootTask, and set once a result has been
	 * decided for that run.
	 */
	public boolean isGetResult = false;
	Context m_context;
	
	
	/**
	 * Created only by the constructor that takes a snapshot; the IOTC callbacks post to it.
	 */
	private IOTCHandler 	handler;
	/**
	 * Passed on to every step this view adds, into MyCamera and into the database row; SettingTask
	 * replaces it with the bitmap returned by the camera.
	 */
	byte[] m_snapshot;
	/**
	 * Takes a caller-supplied layout; it creates no handler and leaves m_snapshot null.
	 */
	public HintView(Context context, int layout, int img, int str,
			ViewFlipper vf, Button next) {
		super(context, layout, vf, next);
		imgHint = img;
		strHint = str;
		m_context = context;
	}

	/**
	 * Uses the view_hint layout and creates the IOTCHandler that receives the login results.
	 */
	public HintView(Context context, int img, int str, ViewFlipper vf,
			Button next, byte[] snapshot) {
		super(context, R.layout.view_hint, vf, next);
		imgHint = img;
		strHint = str;
		m_context = context;
		m_snapshot = snapshot;
		handler = new IOTCHandler(this);
	}

	/**
	 * Field initializers run after the StepView constructor and before the assignments in this
	 * class's constructor bodies, so these lookups see only what that constructor has set up.
	 */
	public ImageView IV_Hint = (ImageView) findViewById(R.id.IV_Hint);

	public TextView TV_Hint = (TextView) findViewById(R.id.TV_Hint);

	/**
	 * Called each time the step is shown. The checking steps start their task here, and the plain
	 * steps only show their hint.
	 */
	public void initial() {
		super.initial();

		switch (strHint) {
		case R.string.InternetCamModeSettingCheck:
			if (!hasTry)
				new SettingTask().execute();
			else{
				handleResult(ResultType.FAIL);
			}
			removeAfterViews();
			hasTry = true;
			break;
		case R.string.InternetCamModeSwitch:
			if (!hasTry)
				new WaitRebootTask().execute();
			else{
				handleResult(ResultType.FAIL);
			}
			removeAfterViews();
			hasTry = true;
			break;
		// Has no hasTry guard, so every initial() of this step starts a new check.
		case R.string.InternetCamModeInternetCheck:
			new ConnectCheckTask().execute();
			break;
		// Shows the hint with a visible Next button; pressing it adds the range check step in
		// next().
		case R.string.IntranetCamCheck:
			IV_Hint.setImageResource(imgHint);
			TV_Hint.setText(strHint);
			B_Next.setVisibility(View.VISIBLE);
			B_Next.setText(R.string.Next);
			break;
		// Unlike the two cases above, this one does not remove later views.
		case R.string.IntranetRangeCheck:
			if (!hasTry)
				new ConnectCheckTask().execute();
			else
				handleResult(ResultType.FAIL);
			hasTry = true;
			break;
		default:
			IV_Hint.setImageResource(imgHint);
			TV_Hint.setText(strHint);
			break;
		}
	}

	/**
	 * After a FAIL the button reads TryConnect for some steps, and pressing it lands here, where
	 * the hint is cleared and the matching task runs again.
	 */
	public void next() {
		switch (strHint) {
		case R.string.InternetAPSetting:
			super.next();
			break;
		case R.string.InternetCamModeSettingCheck:
			IV_Hint.setImageResource(0);
			TV_Hint.setText("");
			new SettingTask().execute();
			break;
		// A retry of the switch step goes straight to ConnectCheckTask and does not repeat
		// WaitRebootTask.
		case R.string.InternetCamModeSwitch:
		case R.string.InternetCamModeInternetCheck:
			IV_Hint.setImageResource(0);
			TV_Hint.setText("");
			new ConnectCheckTask().execute();
			break;
		case R.string.IntranetCamCheck:
			// The range check is added only when the user moves on. It reuses m_snapshot, so the
			// snapshot from the setting step carries forward.
			VF_Step.addView(new HintView(getContext(),
					R.drawable.ic_check_range, R.string.IntranetRangeCheck,
					VF_Step, B_Next, m_snapshot), childLayoutParams);
			super.next();
			break;
		case R.string.IntranetRangeCheck:
			IV_Hint.setImageResource(0);
			TV_Hint.setText("");
			new ConnectCheckTask().execute();
			break;
		default:
			super.next();
			break;
		}
	}

	/**
	 * Runs from task callbacks on the UI thread or from IOTCHandler, and turns one decided result
	 * into the next screen state.
	 */
	private void handleResult(ResultType result) {
		switch (result) {
		case SUCCESS:
			// The new step gets the snapshot that SettingTask has just replaced. Calling initial()
			// on it starts its WaitRebootTask, because its own hasTry is still false.
			if (strHint == R.string.InternetCamModeSettingCheck) {
				VF_Step.addView(new HintView(getContext(),
						R.drawable.ic_check_clientmode,
						R.string.InternetCamModeSwitch, VF_Step, B_Next, m_snapshot),
						childLayoutParams);
				super.next();
				((StepView) VF_Step.getCurrentView()).initial();
			} else {
				// Any other successful step means the camera logged in, so the device is saved.
				// The UID is taken from mMyCamera, which log_verify set.
				DatabaseManager mDatabaseManager = new DatabaseManager(mContext);
				DeviceInfo mDeviceInfo = null;
				// Looks for a stored device with the same UID, ignoring case; with none found, the
				// camera is added as new below.
				for (DeviceInfo device : CamListActivity.DeviceList) {
					if (mMyCamera.getUID().equalsIgnoreCase(device.UID)) {
						mDeviceInfo = device;
						break;
					}
				}

				if (ConnectMethod == 0) {
					ConnectMethod = 1;
					mContext.getSharedPreferences("seeing", Context.MODE_PRIVATE)
							.edit().putBoolean(mMyCamera.getUID(), true)
							.commit();
				}

				Bundle bParms = new Bundle();
				// For a known device, the in-memory camera list entry, the DeviceInfo fields and
				// the database row all get the new name and password.
				if (mDeviceInfo != null) {
					for (MyCamera camera : CamListActivity.CameraList)
						if (mMyCamera.getUID().equalsIgnoreCase(
								camera.getUID())) {
							camera.setName(mMyCamera.getName());
							camera.setPassword(mMyCamera.getPassword());
							break;
						}
					
					// Example: if ConnectMethod is 3 and the stored device has 2, then 2 is
					// written to the device, the database and the bundle.
					if(ConnectMethod == 3)
					{
						if(mDeviceInfo.ConnectMethod==3)
							ConnectMethod = 3;					
						else
							ConnectMethod = 2;	
					}
						

					mDeviceInfo.UID = mMyCamera.getUID();
					mDeviceInfo.NickName = mMyCamera.getName();
					mDeviceInfo.View_Password = mMyCamera.getPassword();
					mDeviceInfo.WiFi_SSID = QRCodeResultView.CAM_SSID;
					mDeviceInfo.ConnectMethod = ConnectMethod;
					mDatabaseManager.updateDeviceInfoByDBID(mDeviceInfo.DBID,
							mMyCamera.getUID(), mMyCamera.getName(),
							"", "", "admin",
							mMyCamera.getPassword(), mDeviceInfo.EventNotification, 0, QRCodeResultView.CAM_SSID,
							ConnectMethod);
					// The bundle keys mirror the values just written, with is_add false marking an
					// update.
					bParms.putLong("db_id", mDeviceInfo.DBID);
					bParms.putString("dev_nickname", mMyCamera.getName());
					bParms.putString("dev_uid", mMyCamera.getUID());
					bParms.putString("dev_name", "");
					bParms.putString("dev_pwd", "");
					bParms.putString("view_acc", "admin");
					bParms.putString("view_pwd", mMyCamera.getPassword());
					bParms.putInt("video_quality", 0);
					bParms.putInt("camera_channel", 0);
					bParms.putString("wifi_ssid", QRCodeResultView.CAM_SSID);
					bParms.putInt("connect_method", ConnectMethod);
					bParms.putInt("event_notification", mDeviceInfo.EventNotification);
					bParms.putBoolean("is_add", false);

				} else {
					// A new device is stored with event notification 3 and m_snapshot.
					// The bundle below carries the same 3.
					mMyCamera.mDB_ID = mDatabaseManager.addDevice(mMyCamera.getName(), mMyCamera.getUID(),
									   					 		  "", "",
									   					 		  "admin", mMyCamera.getPassword(),
									   					 		  3, 0, QRCodeResultView.CAM_SSID, m_snapshot,
							   					                  ConnectMethod);

					bParms.putLong("db_id", mMyCamera.mDB_ID);
					bParms.putString("dev_nickname", mMyCamera.getName());
					bParms.putString("dev_uid", mMyCamera.getUID());
					bParms.putString("dev_name", "");
					bParms.putString("dev_pwd", "");
					bParms.putString("view_acc", "admin");
					bParms.putString("view_pwd", mMyCamera.getPassword());
					bParms.putInt("video_quality", 0);
					bParms.putInt("camera_channel", 0);
					bParms.putString("wifi_ssid", QRCodeResultView.CAM_SSID);
					bParms.putInt("connect_method", ConnectMethod);
					bParms.putInt("event_notification", 3);
					bParms.putByteArray("snapshot", m_snapshot);
					bParms.putBoolean("is_add", true);
				}

				// The dialog stays up for 1000 ms, after which completeHandler returns the bundle
				// to the caller and finishes the activity.
				mCompleteDialog = new AlertDialog.Builder(mContext)
						.setIcon(android.R.drawable.ic_dialog_info)
						.setTitle(R.string.AddComplete)
						.setMessage(R.string.AddSuccess).show();

				Message mMessage = new Message();
				mMessage.setData(bParms);
				completeHandler.sendMessageDelayed(mMessage, 1000);
				
			}
			break;
		// Restores this step's hint and button. The setting check also shows an alert, and the
		// setting and range checks relabel the button TryConnect.
		case FAIL:
			IV_Hint.setImageResource(imgHint);
			TV_Hint.setText(strHint);
			B_Next.setVisibility(View.VISIBLE);

			switch (strHint) {
			case R.string.InternetCamModeSettingCheck:
				Dialog.showAlertDialog(mContext,
						android.R.string.dialog_alert_title,
						R.string.InternetCamModeSettingCheckError);
				B_Next.setText(R.string.TryConnect);
				break;
			case R.string.IntranetRangeCheck:
				B_Next.setText(R.string.TryConnect);
				break;
			}
			break;
		// Reached from IOTCHandler code 5.
		case WRONGPASSWORD:
			alertAndBackToQRCodeResult(R.string.connstus_wrong_password);
			break;
		case UNKNOWDEVICE:
			alertAndBackToQRCodeResult(R.string.connstus_unknown_device);
			break;
		}
	}

	/**
	 * When the alert's button is pressed, the flipper returns to its first step, initializes it
	 * again and removes the steps after it.
	 */
	private void alertAndBackToQRCodeResult(int mes) {
		Dialog.showAlertDialog(mContext, R.string.AddCam, mes,
				new DialogInterface.OnClickListener() {			
					@Override
					public void onClick(DialogInterface dialog, int which) {
						VF_Step.setDisplayedChild(0);
						((StepView) VF_Step.getCurrentView()).initial();
						removeAfterViews();
					}
				});
	}

	/**
	 * Built with the no-argument Handler constructor, so it is bound to the looper of the thread
	 * that creates this view. It finishes the activity with RESULT_OK and the bundle as extras,
	 * then dismisses the completion dialog.
	 */
	private Handler completeHandler = new Handler() {
		public void handleMessage(Message msg) {
			Bundle bParms = msg.getData();
			Intent intent = new Intent();
			intent.putExtras(bParms);
			((Activity) mContext).setResult(Activity.RESULT_OK, intent);
			((Activity) mContext).finish();
			mCompleteDialog.dismiss();
		}
	};

	/**
	 * Joins a WiFi network when the step needs one, then logs the camera in. A progress value of
	 * false starts the animation; true reports FAIL.
	 */
	class ConnectCheckTask extends AsyncTask<Void, Boolean, Boolean> {
		private ImageView IV_Icon;

		protected void onPreExecute() {
			int sec;

			// The seconds only feed the message text: 40 for the switch and range steps, otherwise
			// 30.
			if (strHint == R.string.InternetCamModeSwitch)
				sec = 40;
			else if (strHint == R.string.IntranetRangeCheck)
				sec = 40;
			else
				sec = 30;

			Context context = getContext();
			View content = ((Activity) context).getLayoutInflater().inflate(
					R.layout.dialog_progress, null);
			IV_Icon = (ImageView) content.findViewById(R.id.IV_Icon);
			TextView TV_Hint = (TextView) content.findViewById(R.id.TV_Hint);
			IV_Icon.setImageResource((strHint == R.string.IntranetRangeCheck) ? R.anim.anim_phone_to_cam
					: R.anim.anim_phone_internet_cam);
			// "(4/4)" continues the "(2/4)" of SettingTask and the "(3/4)" of WaitRebootTask.
			String progress = "(1/1)";
			if (strHint == R.string.InternetCamModeSwitch)
				progress = "(4/4)";
			TV_Hint.setText(context.getString(R.string.Connecting, progress,
					String.valueOf(sec)));
			mProgressDialog = new AlertDialog.Builder(context).setView(content)
					.setCancelable(false).show();
		}

		protected Boolean doInBackground(Void... arg0) {
			publishProgress(false);
			try {
				isGetResult = false;
				// The switch step must join the router named in APSettingView, and the range step
				// the camera's own access point, before logging in.
				if (strHint == R.string.InternetCamModeSwitch
						|| strHint == R.string.IntranetRangeCheck) {
					String[] list = null;
					String pswd = "";
					if (strHint == R.string.InternetCamModeSwitch) {
						list = new String[] { APSettingView.SSID };
						pswd = APSettingView.PSWD;
					} else if (strHint == R.string.IntranetRangeCheck) {
						list = new String[] { QRCodeResultView.CAM_SSID };
						pswd = QRCodeResultView.CAM_PASSWORD;
					}

					WifiManager mWifiManager = (WifiManager) getContext()
							.getSystemService(Context.WIFI_SERVICE);
					WifiInfo sWifiInfo = mWifiManager.getConnectionInfo();
					// The current SSID, without the quotes it is reported in, is compared with the
					// plain name in list[0], so a phone already joined is not connected again.
					if (sWifiInfo == null || sWifiInfo.getSSID() == null
							|| !sWifiInfo.getSSID().replaceAll("[\"]", "").equals(list[0])) {
						// If the network is not found or cannot be joined, the result is marked as
						// decided and FAIL is shown through onProgressUpdate.
						ScanResult targetWiFi = WiFiTools.find(mWifiManager, list);
						if (targetWiFi == null
								|| !WiFiTools.connect(mWifiManager, targetWiFi, pswd)) {
							isGetResult = true;
							publishProgress(true);
							return false;
						}
					}
				}

				log_verify();
				// log_verify waits only one second. If nothing has set a result by then, the check
				// is counted as failed, so a slower login reports FAIL; only a code 9 with its
				// session up is still left to the handler, which sets SUCCESS for it. The flag is
				// tested and set under the view's lock, as the handler does, so one result wins.
				synchronized (HintView.this) {
					if (!isGetResult && !(mResultCode == 9 && mMyCamera.isSessionConnected())) {
						isGetResult = true;
						publishProgress(true);
						disconnect();
						return false;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		}
		
		
		private void connect() throws InterruptedException
		{			
			String dev_nickname = QRCodeResultView.CAM_NAME;
			String dev_uid = QRCodeResultView.IOTC_ID;
			String view_acc = "admin";
			String view_pwd = QRCodeResultView.IOTC_PASSWORD;
			Log.e("connect", view_acc + " " + dev_uid);
			mMyCamera = new MyCamera(dev_nickname, dev_uid, view_acc, view_pwd, m_snapshot);
			mMyCamera.registerIOTCListener(HintView.this);
			mMyCamera.connect(dev_uid);
			mMyCamera.start(0, view_acc, view_pwd);
			Thread.sleep(30000);
		}
		
		/**
		 * Builds a fresh MyCamera from the QR code values, so the handler and disconnect() act on
		 * the newest camera. It registers this view for callbacks, logs in, then waits one second.
		 */
		private void log_verify() throws InterruptedException
		{			
			String dev_nickname = QRCodeResultView.CAM_NAME;
			String dev_uid = QRCodeResultView.IOTC_ID;
			String view_acc = "admin";
			String view_pwd = QRCodeResultView.IOTC_PASSWORD;
			Log.e("connect", view_acc + " " + dev_uid);

			mMyCamera = new MyCamera(dev_nickname, dev_uid, view_acc, view_pwd, m_snapshot);
			mMyCamera.registerIOTCListener(HintView.this);
			
			mMyCamera.login(dev_uid,false);
			Thread.sleep(1000);
		}
		
		/**
		 * The icon's drawable comes from an R.anim resource and is cast to AnimationDrawable so it
		 * can be started.
		 */
		protected void onProgressUpdate(Boolean... isResult) {
			if (!isResult[0]) {
				AnimationDrawable animIcon = (AnimationDrawable) IV_Icon
						.getDrawable();
				animIcon.start();
			} else {
				mProgressDialog.dismiss();
				handleResult(ResultType.FAIL);
			}
		}

		protected void onPostExecute(Boolean result) {
		}
	}

	/**
	 * Static and holding the view weakly, so queued messages do not keep a discarded view alive;
	 * if the view is gone, a message is dropped.
	 */
	static class IOTCHandler extends Handler {
		WeakReference<HintView> mHintView;
		
		IOTCHandler(HintView HintView) {
			mHintView = new WeakReference<HintView>(HintView);
		}

		/**
		 * Maps IOTC codes to results: 2 succeeds only once the session and channel 0 are both
		 * connected, 3, 4, 6 and 8 fail, 5 means a wrong password, and 9 succeeds once the session
		 * is connected. Any other code is only recorded in mResultCode. Example: a 2 that arrives
		 * before channel 0 connects decides nothing, and a later callback must.
		 */
		public void handleMessage(Message msg) {
			HintView HintViewObj = mHintView.get();
			if (HintViewObj != null) {
				Log.e("IOTCHandler", "result code "+msg.what);
				HintViewObj.mResultCode = msg.what;
				switch (msg.what) {
				case 2:
					if (HintViewObj.mMyCamera.isSessionConnected() && HintViewObj.mMyCamera.isChannelConnected(0)) {
						setResult(HintViewObj, ResultType.SUCCESS);						
					}
					break;
				case 3:
				case 4:
				case 6:
				case 8:
					setResult(HintViewObj, ResultType.FAIL);
					break;
				case 5:
					setResult(HintViewObj, ResultType.WRONGPASSWORD);
					break;
				case 9:
					if (HintViewObj.mMyCamera.isSessionConnected())
						setResult(HintViewObj, ResultType.SUCCESS);
					break;
				}
				
				
				super.handleMessage(msg);
			}
		}

		/**
		 * Disconnects on every call, but only the first result while isGetResult is false
		 * dismisses the dialog and reaches handleResult. Example: a 9 followed by a 2 handles the
		 * 9 and only disconnects on the 2.
		 */
		private void setResult(HintView HintViewObj, ResultType result) {
			HintViewObj.disconnect();
			synchronized (HintViewObj) {
				if (!HintViewObj.isGetResult) {
					HintViewObj.isGetResult = true;
					HintView.mProgressDialog.dismiss();
					HintViewObj.handleResult(result);
				}
			}
		}
	}

	public enum ResultType {
		SUCCESS, FAIL, WRONGPASSWORD, UNKNOWDEVICE
	}

	/**
	 * Joins the camera's access point, waits until the phone is on it, then sends the settings
	 * over a socket. The boolean decides between SUCCESS and FAIL.
	 */
	class SettingTask extends AsyncTask<Void, Void, Boolean> {
		private ImageView IV_Icon;

		protected void onPreExecute() {
			Context context = getContext();
			View content = ((Activity) context).getLayoutInflater().inflate(
					R.layout.dialog_progress, null);
			IV_Icon = (ImageView) content.findViewById(R.id.IV_Icon);
			TextView TV_Hint = (TextView) content.findViewById(R.id.TV_Hint);
			IV_Icon.setImageResource(R.anim.anim_phone_to_cam);
			TV_Hint.setText(context.getString(R.string.Connecting, "(2/4)",
					String.valueOf(20)));
			mProgressDialog = new AlertDialog.Builder(context).setView(content)
					.setCancelable(false).show();
		}

		protected Boolean doInBackground(Void... arg0) {
			// Publishing with no values only starts the dialog's animation.
			publishProgress();
			try {
				int sec_flag = 0;

				ScanResult targetWiFi = null;
				WifiManager mWifiManager = (WifiManager) getContext()
						.getSystemService(Context.WIFI_SERVICE);
				if (!mWifiManager.isWifiEnabled()) {
					mWifiManager.setWifiEnabled(true);
				}
				// Turning WiFi on takes a while: up to 40 checks, 500 ms apart.
				for (int i = 0; i < 40 && mWifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED; i++)
					Thread.sleep(500);
				if (mWifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
					// Scans up to five times for the camera's SSID and stops at the first match;
					// for example, a hit on the third scan ends the loop.
					while (targetWiFi == null && ++sec_flag <= 5) {
						targetWiFi = WiFiTools.find(mWifiManager,
								new String[] { QRCodeResultView.CAM_SSID });
					}

					if (targetWiFi == null
							|| !WiFiTools.connect(mWifiManager, targetWiFi,
									QRCodeResultView.CAM_PASSWORD)) {
						return false;
					}
				 } else 
					 return false;
				
				 // wait until the phone is connected to the camera's access point
				 int count = 0;
				 WifiInfo mWifiInfo = null;
				 boolean isConnected = false;
				 // If no check matches within 40 tries, isConnected stays false and the task
				 // returns false.
				 while (count < 40) {
				 ConnectivityManager mConnectivityManager = (ConnectivityManager)
				 mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
				 if (mConnectivityManager == null) {
				 continue;
				 }
					 mWifiManager.getConnectionInfo();
					 try {
					 Log.e("SettingTask", "isConnected "+isConnected+" mWifiInfo.getSSID() "+mWifiInfo.getSSID()+" targetWiFi.SSID "+targetWiFi.SSID);
					 isConnected =
					 mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();																												
					 } catch (Exception e) {
					 e.printStackTrace();
					}													
				 mWifiInfo = mWifiManager.getConnectionInfo();
				 ++count;															
				 if(mWifiInfo.getSSID() == null)
				 continue;
				
				 String tmp_ssid = mWifiInfo.getSSID().replaceAll("[\"]","");
				 if (isConnected && targetWiFi.SSID.equals(tmp_ssid))
				 break;
				 // Connected to another network is not joined to the camera's.
				 isConnected = false;
				 Thread.sleep(500);
				 }
				
				 Log.e("連線成功  連線成功 ", "連線成功  連線成功  連線成功  連線成功  連線成功  連線成功  連線成功  連線成功  連線成功");										
				 Log.e("連線成功  連線成功 ", "連線成功  連線成功  連線成功  連線成功  連線成功  連線成功  連線成功  連線成功  連線成功");
				 Log.e("連線成功  連線成功 ", "連線成功  連線成功  連線成功  連線成功  連線成功  連線成功  連線成功  連線成功  連線成功");
				 Log.e("連線成功  連線成功 ", "連線成功  連線成功  連線成功  連線成功  連線成功  連線成功  連線成功  連線成功  連線成功");
				 Log.e("連線成功  連線成功 ", "連線成功  連線成功  連線成功  連線成功  連線成功  連線成功  連線成功  連線成功  連線成功");
				Log.e("SettingTask", "isConnected "+isConnected+" mWifiInfo.getSSID() "+mWifiInfo.getSSID()+" targetWiFi.SSID "+targetWiFi.SSID);
				if (isConnected) {
					// The camera is reached at this address on its own access point (the setting
					// seeing.setup_ip, 192.168.42.1 unless set). The snapshot it returns replaces
					// m_snapshot before the task reports its result.
					SocketClient mSocketClient = new SocketClient(System.getProperty("seeing.setup_ip", "192.168.42.1"), 1000, m_context);
					// The snapshot is read whether or not start() reports success.
					boolean isSettingSuccess = mSocketClient.start();
					m_snapshot = mSocketClient.get_bitmap();
					return isSettingSuccess;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}

		protected void onProgressUpdate(Void... isResult) {
			AnimationDrawable animIcon = (AnimationDrawable) IV_Icon
					.getDrawable();
			animIcon.start();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			mProgressDialog.dismiss();
			handleResult(result ? ResultType.SUCCESS : ResultType.FAIL);
		}

	}

	/**
	 * Follows SettingTask in the switch step. Its dialog text gives 70 seconds (40 + 30). It joins
	 * the router, logs in without waiting, and when no result has arrived and the code is not 9,
	 * closes that session. After it finishes, onPostExecute starts ConnectCheckTask, which clears
	 * isGetResult and logs in again, so that task decides the outcome.
	 */
	class WaitRebootTask extends AsyncTask<Void, Void, Void> {
		private ImageView IV_Icon;

		protected void onPreExecute() {
			Context context = getContext();
			View content = ((Activity) context).getLayoutInflater().inflate(
					R.layout.dialog_progress, null);
			IV_Icon = (ImageView) content.findViewById(R.id.IV_Icon);
			TextView TV_Hint = (TextView) content.findViewById(R.id.TV_Hint);
			IV_Icon.setImageResource(R.anim.anim_cam_to_router);
			TV_Hint.setText(context.getString(R.string.Connecting, "(3/4)",
					String.valueOf((40 + 30))));
			mProgressDialog = new AlertDialog.Builder(context).setView(content)
					.setCancelable(false).show();
		}

		@Override
		protected Void doInBackground(Void... arg) {
			publishProgress();

			try {
				isGetResult = false;
				if (strHint == R.string.InternetCamModeSwitch
						|| strHint == R.string.IntranetRangeCheck) {
					String[] list = null;
					String pswd = "";
					if (strHint == R.string.InternetCamModeSwitch) {
						list = new String[] { APSettingView.SSID };
						pswd = APSettingView.PSWD;
					} else if (strHint == R.string.IntranetRangeCheck) {
						list = new String[] { QRCodeResultView.CAM_SSID };
						pswd = QRCodeResultView.CAM_PASSWORD;
					}

					WifiManager mWifiManager = (WifiManager) getContext()
							.getSystemService(Context.WIFI_SERVICE);
					WifiInfo sWifiInfo = mWifiManager.getConnectionInfo();
					if (sWifiInfo == null || sWifiInfo.getSSID() == null
							|| !sWifiInfo.getSSID().replaceAll("[\"]", "").equals(list[0])) {
						ScanResult targetWiFi = WiFiTools.find(mWifiManager, list);
						if (targetWiFi == null
								|| !WiFiTools.connect(mWifiManager, targetWiFi, pswd)) {
							isGetResult = true;
							publishProgress();
							return null;
						}
					}
				}
				log_verify();
				if (!isGetResult && mResultCode != 9) {
					isGetResult = true;
					publishProgress();
					disconnect();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		/**
		 * Same setup as ConnectCheckTask.log_verify, but the login passes true and there is no
		 * wait afterwards, so the check after it runs at once.
		 */
		private void log_verify() throws InterruptedException
		{			
			String dev_nickname = QRCodeResultView.CAM_NAME;
			String dev_uid = QRCodeResultView.IOTC_ID;
			String view_acc = "admin";
			String view_pwd = QRCodeResultView.IOTC_PASSWORD;
			Log.e("connect", view_acc + " " + dev_uid);

			mMyCamera = new MyCamera(dev_nickname, dev_uid, view_acc, view_pwd, m_snapshot);
			mMyCamera.registerIOTCListener(HintView.this);
			mMyCamera.login(dev_uid,true);
		}
		
		protected void onProgressUpdate(Void... arg) {
			AnimationDrawable animIcon = (AnimationDrawable) IV_Icon
					.getDrawable();
			animIcon.start();
		}

		@Override
		protected void onPostExecute(Void arg) {
			mProgressDialog.dismiss();
			new ConnectCheckTask().execute();
		}
	}
	

	/**
	 * May be called off the UI thread; the code goes out as msg.what. The bundle is attached, but
	 * IOTCHandler reads only msg.what.
	 */
	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {		
		Bundle bundle = new Bundle();
		bundle.putString("requestDevice", ((MyCamera)camera).getUUID());

		Message msg = handler.obtainMessage();
		msg.what = resultCode;
		msg.setData(bundle);
		handler.sendMessage(msg);
	}
	
	/**
	 * Channel codes share one handler and one switch with the session codes, so a channel 2 is
	 * treated like a session 2.
	 */
	@Override
	public void receiveChannelInfo(Camera camera, int sessionChannel,
			int resultCode) {
		
		Bundle bundle = new Bundle();
		bundle.putString("requestDevice", ((MyCamera)camera).getUUID());
		bundle.putInt("sessionChannel", sessionChannel);

		Message msg = handler.obtainMessage();
		msg.what = resultCode;
		msg.setData(bundle);
		handler.sendMessage(msg);

	}
	
	@Override
	public void receiveIOCtrlData(Camera camera, int sessionChannel,
			int avIOCtrlMsgType, byte[] data) {
		
	}
	@Override
	public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {
		
	}

	@Override
	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate,
			int frameRate, int onlineNm, int frameCount,
			int incompleteFrameCount) {

	}

	/**
	 * Unregisters the listener first, so no further callbacks arrive, then stops channel 0 and
	 * disconnects. Errors are printed and ignored, so callers can call it more than once.
	 */
	public void disconnect() {

		 if (mMyCamera != null) {
		 try {
		 mMyCamera.unregisterIOTCListener(this);
		 mMyCamera.stop(0);
		 mMyCamera.disconnect();
		 } catch (Exception e) {
		 e.printStackTrace();
		 }
		 }
	}
}
