/*
 * A setup step in a ViewFlipper wizard where the user picks a WiFi network from a scan, sees its
 * security and types a password. Spinner positions line up with mScanResults indexes, with one
 * extra "scan again" entry appended last. next() adds the network through WiFiTools.connect, then
 * APOutCheckTask polls in the background until the phone is on that SSID. On success the SSID and
 * password go into the static fields and a new HintView step is added and shown.
 */
package com.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.ixtero.Seeing.AddCamActivity;
import com.ixtero.Seeing.R;
import com.utils.Dialog;
import com.utils.Tools;
import com.utils.WiFiTools;

import java.util.ArrayList;
import java.util.List;

public class APSettingView extends HintView implements AdapterView.OnItemSelectedListener {
	/**
	 * Static, so the chosen network outlives this view; set only in handleResult after the
	 * connection check succeeds.
	 */
	public static String SSID = "";
    public static String PSWD = "";
	private ArrayList<String> apData = new ArrayList<String>();
	private ArrayAdapter<String> adapter;
	private ConnectivityManager mConnectivityManager ; //monitor the connection
	private WifiManager mWifiManager;
	private InputMethodManager imm;
	/**
	 * Stays null until refreshData gets results; spinner position i shows mScanResults.get(i).
	 */
	private List<ScanResult> mScanResults;
	
	private AlertDialog mProgressDialog;
	
	private Spinner S_AP;
	private TextView TV_Security;
	private LinearLayout LL_Password;
	private EditText ET_APPassword;

	public APSettingView(Context context, ViewFlipper vf, Button next) {
		super(context, R.layout.view_ap_setting, 0,
				R.string.InternetAPSetting, vf, next);
		findViews();
	}

	private void findViews() {
		imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		mConnectivityManager = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

		S_AP = (Spinner)findViewById(R.id.S_AP);
		ET_APPassword = (EditText)findViewById(R.id.ET_APPassword);
		LL_Password = (LinearLayout)findViewById(R.id.LL_Password);
		TV_Security = (TextView)findViewById(R.id.TV_Security);
		
		adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, apData);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		S_AP.setAdapter(adapter);
		S_AP.setOnItemSelectedListener(this);
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view,
			int pos, long id) {
		// pos equal to the list size is the "scan again" entry: with 3 networks, pos 3 rescans.
		if(pos < mScanResults.size()) {
			ScanResult sr = mScanResults.get(pos);
			setSecurity(sr);
		}
		else{ //Press at the bottom of Spinner
			refreshData();
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}

	@Override
	public void initial() {
		super.initial();

		AddCamActivity.TV_Title.setText(R.string.InternetSetup);
		
		removeAfterViews();
		
		B_Next.setVisibility(View.VISIBLE);
		B_Next.setText(R.string.Next);

		setViews();
	}
	
	private void setViews() {
		mWifiManager = (WifiManager)getContext().getSystemService(Context.WIFI_SERVICE);
		// With WiFi off, it is switched on and scanning waits until checkWiFiHandler sees it
		// enabled or gives up.
		if(!mWifiManager.isWifiEnabled()) {
			mWifiManager.setWifiEnabled(true);
			Tools.showProgressDialog(mContext, R.string.TurningOnWiFi);
			checkWiFiHandler.sendEmptyMessage(0);
		}
		else
			refreshData();
	}
	
	private Handler checkWiFiHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// arg1 0 means WiFi is not yet enabled, so the handler checks again after 500 ms. Once
			// enabled it sends arg1 1 after 1 s to finish. what counts the attempts, and the 10th
			// finishes too, so the dialog closes and the list offers to scan again.
			if(msg.arg1 == 0) {
				Message m = new Message();
				// Worst case: messages with what 0 to 8 each wait 500 ms, then what 10 is sent
				// after 1 s, about 5.5 s in all.
				if(mWifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED || msg.what + 1 >= 10)
	 				m.arg1 = 1;
				m.what = msg.what + 1;
				checkWiFiHandler.sendMessageDelayed(m, (m.arg1 == 0)? 500:1000);
			}
			else {
				Tools.closeProgressDialog();
				refreshData();
			}
		}
	};
	
	private void refreshData() {
		mWifiManager.startScan();
		mScanResults = mWifiManager.getScanResults();
		if(mScanResults != null) {
			WifiInfo mWifiInfo = mWifiManager.getConnectionInfo();
			String currentSSID = "";
			// getSSID returns the name in quotes, which are stripped to compare with the raw scan
			// SSID.
			if(mWifiInfo != null)
				currentSSID = mWifiInfo.getSSID().replaceAll("[\"]", ""); 
			
			int i = 0, current = 0;
			apData.clear();
			for(ScanResult sr : mScanResults) {
				apData.add(sr.SSID);
				// The network the phone is on now is preselected and its security shown; with no
				// match, current stays 0.
				if(sr.SSID.equals(currentSSID)) {
					current = i;
					setSecurity(sr);
				}
				i++;
			}
			
			apData.add(getContext().getString(R.string.ScanAgain));

			// The selection is set before the adapter is notified, so it refers to the list just
			// rebuilt. A selection is set only among networks found.
			if(mScanResults.size() > 0)
				S_AP.setSelection(current);
			adapter.notifyDataSetChanged();
		}
	}
	
	private void setSecurity(ScanResult sr) {
		String security = "";

		// A "WPA2" capability string also contains "WPA", so "[WPA2-PSK-CCMP]" becomes "WPA / WPA2
		// ".
		if( sr.capabilities.contains("WPA") )
			security += ("".equals(security) ? "WPA ": "/ WPA ");
	    if( sr.capabilities.contains("WPA2"))
			security += ("".equals(security) ? "WPA2 ": "/ WPA2 ");
		
	    if( sr.capabilities.contains("WEP"))
			security += ("".equals(security) ? "WEP ": "/ WEP ");
		
	    if("".equals(security)) {
			security = "NONE";
			
			LL_Password.setVisibility(View.GONE);
			ET_APPassword.setText("");
		}
		else {
			LL_Password.setVisibility(View.VISIBLE);
			// The password is cleared on every selection, so one network's password is not carried
			// over to another.
			ET_APPassword.setText("");
}
		
	    TV_Security.setText(security);
	}

	@Override
	public void next() {
		imm.hideSoftInputFromWindow(this.getWindowToken(), 0);
		
		try {
			// With no scan results, next() does nothing.
			if(mScanResults != null) {
				// A selection on the "scan again" item is past the end of the list and throws
				// here. The catch below tells the user that no network could be joined.
				ScanResult sr = mScanResults.get(S_AP.getSelectedItemPosition());
				String password = ET_APPassword.getText().toString();
				
				// true here only means the network was added and enabled; APOutCheckTask then
				// checks that the phone actually joined it.
				if(WiFiTools.connect(mWifiManager, sr, password))
					new APOutCheckTask().execute(sr.SSID);
				else
					Dialog.showAlertDialog(getContext(), R.string.InternetAPConnectCheck);
			}
		}
		catch(Exception e) {
				e.printStackTrace();
				Dialog.showAlertDialog(getContext(), R.string.InternetAPConnectCheck);
		}
	}
	
	@Override
	public void prev() {
		// When opened from settings, backing out ends the activity with RESULT_CANCELED instead of
		// moving to the previous step.
		if(AddCamActivity.isFromSetting) {
			((Activity)mContext).setResult(Activity.RESULT_CANCELED, new Intent());
	 	    ((Activity)mContext).finish();
		}
		else
			super.prev();
	}

	/**
	 * Shows a dialog that can't be cancelled, with an animation, while the background check runs,
	 * and dismisses it when the check ends.
	 */
	class APOutCheckTask extends AsyncTask<String, Void, Boolean> {
		private ImageView IV_Icon;
		private boolean isConnected=false;
		
		@Override
		protected void onPreExecute() {
			Context context = getContext();
	        View view = ((Activity)context).getLayoutInflater().inflate(R.layout.dialog_progress, null);
	        
	        IV_Icon = (ImageView)view.findViewById(R.id.IV_Icon);
	    	TextView TV_Hint = (TextView)view.findViewById(R.id.TV_Hint);
	        IV_Icon.setImageResource(R.anim.anim_phone_to_router);
	        TV_Hint.setText(context.getString(R.string.Connecting, "(1/4)", String.valueOf(15)));
	        
	        mProgressDialog = new AlertDialog.Builder(context)
	        		.setView(view)
	        		.setCancelable(false)
	        		.show();
		}
		
		@Override
		protected Boolean doInBackground(String... targetSSID) {
			// Called with no values only so onProgressUpdate starts the animation on the UI
			// thread, using IV_Icon set in onPreExecute.
			publishProgress();
			int connected_flag = 0;
			try {
            /*wait for positive response from check for 6 times
            * if we do not get it let me know there might be a problem
            */
				while(!isConnected && connected_flag <= 5) {
					isConnected = WiFiTools.check(mContext, mWifiManager, targetSSID[0]);
					connected_flag++;
				}
				if(!isConnected)
					return false;
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			
			// After an exception this returns true while isConnected stays false; onPostExecute
			// goes by isConnected, so the alert is shown.
			return true;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			AnimationDrawable animIcon = (AnimationDrawable)IV_Icon.getDrawable();
	    	animIcon.start();
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			Log.e("APOutCheckTask", "onPostExecute "+ result);
			mProgressDialog.dismiss();
			// isConnected, not result, chooses the branch; result can be false only when
			// isConnected is false.
			if(isConnected)
		    	handleResult(result);
			else
				Dialog.showAlertDialog(getContext(), R.string.InternetAPConnectCheck);
		}
	}
	
	private void handleResult(boolean result) {
		if(result) {
            imm.hideSoftInputFromWindow(this.getWindowToken(), 0);
			// The spinner position is read again; the dialog could not be cancelled, so the
			// selection is the one next() connected to.
			ScanResult sr = mScanResults.get(S_AP.getSelectedItemPosition());
		    SSID = sr.SSID;
		    PSWD = ET_APPassword.getText().toString();

			// The next step is built here and appended, then the flipper moves to it and initial()
			// sets it up.
			VF_Step.addView(new HintView(getContext(), R.drawable.ic_check_apmode,
					R.string.InternetCamModeSettingCheck, VF_Step, B_Next, null), childLayoutParams);
			
		    super.next();
			((HintView)VF_Step.getCurrentView()).initial();
		}
		else {
			Dialog.showAlertDialog(getContext(), R.string.InternetAPOutCheck);
		}
	}
	
}
