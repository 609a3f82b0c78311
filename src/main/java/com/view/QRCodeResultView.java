/*
 * Shows the camera details decoded from a scanned JSON string and lets the user edit them. On
 * Next, it validates them and appends the connection-method step. The results are kept in public
 * static fields, so later steps can still read them after this view is gone; ConnectMethodView
 * reads IS_SHARED and isDuplicated. A shared camera hides or locks most fields and taps Next
 * automatically. Going back from this step finishes the activity instead of sliding the flipper.
 */
package com.view;

import android.app.Activity;
import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ViewFlipper;

import com.db.element.DeviceInfo;
import com.ixtero.Seeing.AddCamActivity;
import com.ixtero.Seeing.CamListActivity;
import com.ixtero.Seeing.R;
import com.utils.Dialog;

import org.json.JSONObject;

public class QRCodeResultView extends StepView
{
	public static String CAM_SSID = "";
	public static String CAM_PASSWORD = "1234567890";
	public static String IOTC_ID = "";
	public static String IOTC_PASSWORD = "";
	public static String CAM_NAME = "";
	/**
	 * IS_SHARED and isDuplicated are reassigned only by a non-empty parse, so an empty result
	 * keeps their previous values.
	 */
	public static boolean IS_SHARED = false;
	public static boolean isDuplicated = false;
	
	private EditText ET_CamName, ET_CamSSID, ET_IOTCID, ET_IOTCPassword;
	private InputMethodManager imm;
	
	public QRCodeResultView(Context context, ViewFlipper vfStep, Button bNext, String result)
	{
		super(context, R.layout.view_qrcode_result, vfStep, bNext);
		
		findViews();
		setViews(result);
	}
	
	private void findViews()
	{
		imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		
		ET_CamName = (EditText) findViewById(R.id.ET_CamName);
		ET_CamSSID = (EditText) findViewById(R.id.ET_CamSSID);
		ET_IOTCID = (EditText) findViewById(R.id.ET_IOTCID);
		ET_IOTCPassword = (EditText) findViewById(R.id.ET_IOTCPassword);
	}
	
	private void setViews(String s)
	{
		try
		{
			if(!"".equals(s))
			{
				// Each getInt or getString below throws if its key is missing or has the wrong
				// type. The catch then keeps whatever was set so far and skips the rest, including
				// the duplicate check.
				JSONObject jsonData = new JSONObject(s);
				// Only an is_shared value of exactly 1 counts as shared.
				IS_SHARED = jsonData.getInt("is_shared")==1?true:false;
				ET_CamSSID.setText(jsonData.getString("cam_ssid").trim());
				ET_IOTCID.setText(jsonData.getString("iotc_id").trim());
				ET_IOTCPassword.setText(jsonData.getString("iotc_pswd").trim());
				
				if(IS_SHARED)
				{
					findViewById(R.id.TV_CamName).setEnabled(false);
					findViewById(R.id.TV_CamSSID).setVisibility(View.GONE);
					findViewById(R.id.TV_CamPassword).setVisibility(View.GONE);
					ET_CamSSID.setVisibility(View.GONE);
					ET_IOTCID.setEnabled(false);
					ET_IOTCPassword.setEnabled(false);
					ET_IOTCPassword.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
				}
				
				
				// UIDs are matched ignoring case. A match fills in the existing nickname and marks
				// the camera as a duplicate; with no match it is not one.
				isDuplicated = false;
				for(DeviceInfo myDevice:CamListActivity.DeviceList)
				{
					if(jsonData.getString("iotc_id").trim().equalsIgnoreCase(myDevice.UID))
					{
						ET_CamName.setText(myDevice.NickName);
						isDuplicated = true;
						break;
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void initial()
	{
		super.initial();
		
		AddCamActivity.TV_Title.setText(R.string.CamInfo);
		B_Next.setVisibility(View.VISIBLE);
		B_Next.setText(R.string.Next);
		
		if(IS_SHARED)
			B_Next.performClick();
	}

	@Override
	public void next()
	{
		imm.hideSoftInputFromWindow(this.getWindowToken(), 0);
		// The trimmed values are copied into the statics before validation, so they change even
		// when a check fails.
		CAM_NAME = ET_CamName.getText().toString().trim();
		CAM_SSID = ET_CamSSID.getText().toString().trim();
		IOTC_ID = ET_IOTCID.getText().toString().trim();
		IOTC_PASSWORD = ET_IOTCPassword.getText().toString().trim();
		// The checks run in this order and only the first empty field is reported; the SSID is not
		// required for a shared camera.
		if(CAM_NAME.length()==0)
		{
			Dialog.showAlertDialog(mContext, mContext.getString(R.string.Fill) + mContext.getString(R.string.CamName));
		}
		else
			if(!IS_SHARED&&CAM_SSID.length()==0)
			{
				Dialog.showAlertDialog(mContext, mContext.getString(R.string.Fill) + mContext.getString(R.string.CamSSID));
			}
			else if(IOTC_ID.length()==0)
			{
				Dialog.showAlertDialog(mContext, mContext.getString(R.string.Fill) + mContext.getString(R.string.IOTCID));
			}
			else if(IOTC_PASSWORD.length()==0)
			{
				Dialog.showAlertDialog(mContext, mContext.getString(R.string.Fill) + mContext.getString(R.string.IOTCPassword));
			}
			else
			{
				// With four or more cameras listed, a camera whose UID is not among them, compared
				// ignoring case, is refused. Example: four cameras and an unknown UID shows Full
				// and returns, while the same four with a matching UID continue.
				if(CamListActivity.CameraList.size() >= 4)
				{
					boolean isFull = true;
					for(int i = 0 ; i < CamListActivity.CameraList.size() ; i++)
					{
						if(IOTC_ID.equalsIgnoreCase((CamListActivity.CameraList.get(i)).getUID()))
						{
							isFull = false;
							break;
						}
					}
					if(isFull)
					{
						Dialog.showAlertDialog(mContext, R.string.Full);
						return;
					}
				}
				// Appends ConnectMethodView after this step, then slides to it.
				VF_Step.addView(new ConnectMethodView(getContext(),VF_Step,B_Next),childLayoutParams);
				super.next();
			}
	}
	
	/**
	 * Backing out of this step ends the activity with RESULT_CANCELED instead of showing a
	 * previous flipper child.
	 */
	@Override
	public void prev()
	{
		((Activity)getContext()).setResult(Activity.RESULT_CANCELED);
		((Activity)getContext()).finish();
	}
}
