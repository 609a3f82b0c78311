/*
 * Shows a splash screen with the app's version name, then after two seconds opens CamListActivity
 * and finishes itself. onResume posts a delayed message to IndexHandler and onPause removes it, so
 * leaving the screen cancels the switch and returning restarts the full two-second wait. If the
 * launching intent carries a URI, toActivity turns one path segment into a shared-camera JSON
 * string in CamListActivity.sharelink before starting the list.
 */
package com.ixtero.Seeing;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class IndexActivity extends Activity{
	
	/**
	 * Holds the activity only weakly, so a pending delayed message does not keep a finished
	 * activity alive; once the reference is cleared, the message does nothing.
	 */
	static class IndexHandler extends Handler{
		WeakReference<IndexActivity> mActivity;
		
		IndexHandler(IndexActivity indexActivity){
			mActivity = new WeakReference<IndexActivity>(indexActivity);
		}
		
		@Override
		public void handleMessage(Message msg) {			
			IndexActivity indexActivity = mActivity.get();
			if(indexActivity != null){
				indexActivity.toActivity();
			}
		}
	}


	private IndexHandler mIndexHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_index);
		setView();
		mIndexHandler = new IndexHandler(IndexActivity.this);
	}

	@Override		
	public void onResume() {
		super.onResume();			
		mIndexHandler.sendEmptyMessageDelayed(0, 2000);
	}

	@Override
	public void onPause() {
		super.onPause();
		mIndexHandler.removeMessages(0);
	}

	/**
	 * set view
	 */
	private void setView() {
		TextView TV_Ver = (TextView) findViewById(R.id.TV_Ver);
          String name = getPackageName();
          String versionName = "";
          try {
              PackageInfo pInfo = getPackageManager().getPackageInfo(name,
                      PackageManager.GET_META_DATA);
              // On NameNotFoundException versionName stays "", so the version label is left empty.
              versionName = pInfo.versionName;
          } catch (PackageManager.NameNotFoundException e) {
              e.printStackTrace();
              
          }
		TV_Ver.setText(versionName);
	}

	public void toActivity() {
		Uri uri = getIntent().getData();
		if(uri != null) {
			// A link without a "<UID>_<password>" segment shares nothing, and the list opens as it is.
			try {
				String[] url_array = uri.toString().split("/")[3].split("_");
				JSONObject obj = new JSONObject();
				obj.put("is_shared", 1);
				obj.put("cam_ssid", "");					
				obj.put("iotc_id", url_array[0]);
				obj.put("iotc_pswd", url_array[1]);
				CamListActivity.sharelink = obj.toString();
			} catch (JSONException | ArrayIndexOutOfBoundsException e) {
				e.printStackTrace();
			}
		}
		Intent i = new Intent(IndexActivity.this, CamListActivity.class);
		startActivity(i);
		overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
		// Finishing removes the splash screen from the back stack, so Back from the list does not
		// return here.
		finish();
	}

}
