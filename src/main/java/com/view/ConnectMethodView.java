/*
 * Lets the user pick one of three ways to connect the camera. On Next, it appends the matching
 * follow-up step to the shared flipper and slides to it. The three radio buttons are kept mutually
 * exclusive by onClick, not by a group. next() checks preconditions before advancing:
 * Tools.haveInternet for the setting and Internet choices, WiFi being on for the intranet choice,
 * and the isDuplicated flag from QRCodeResultView for the Internet choice. When WiFi has to be
 * switched on, checkWiFiHandler polls its state and taps Next again once it reports enabled.
 */
package com.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.ViewFlipper;

import com.ixtero.Seeing.AddCamActivity;
import com.ixtero.Seeing.R;
import com.utils.Dialog;
import com.utils.Tools;

public class ConnectMethodView extends HintView implements View.OnClickListener
{
	private RadioButton RB_Setting, RB_Intranet, RB_Internet;
	/**
	 * Assigned only in the intranet branch of next(), before checkWiFiHandler is started, so the
	 * handler always finds it set.
	 */
	private WifiManager mWifiManager;
	
	public ConnectMethodView(Context context, ViewFlipper vfStep, Button bNext)
	{
		super(context, R.layout.view_connect_method, 0, R.string.ConnectMethod, vfStep, bNext);
		
		findViews();
		setViews();
		setListeners();
	}
	
	private void findViews()
	{
		RB_Setting = (RadioButton) findViewById(R.id.RB_Setting);
		RB_Intranet = (RadioButton) findViewById(R.id.RB_Intranet);
		RB_Internet = (RadioButton) findViewById(R.id.RB_Internet);
	}
	
	private void setViews()
	{
		RB_Setting.setText(Html.fromHtml(getContext().getString(R.string.ConnectMethod_Setting_Intro_Title) + getContext().getString(R.string.ConnectMethod_Setting_Intro)));
		RB_Intranet.setText(Html.fromHtml(getContext().getString(R.string.ConnectMethod_Intranet_Intro_Title) + getContext().getString(R.string.ConnectMethod_Intranet_Intro)));
		RB_Internet.setText(Html.fromHtml(getContext().getString(R.string.ConnectMethod_Internet_Intro_Title) + getContext().getString(R.string.ConnectMethod_Internet_Intro)));
	}
	
	private void setListeners()
	{
		RB_Setting.setOnClickListener(this);
		RB_Intranet.setOnClickListener(this);
		RB_Internet.setOnClickListener(this);
	}

	@Override
	public void initial()
	{
		super.initial();
		
		AddCamActivity.TV_Title.setText(R.string.SetupOptions);
		
		// Drops any steps appended after this one by an earlier choice, so the step added on the
		// next Next is the only one that follows.
		removeAfterViews();
		
		B_Next.setVisibility(View.VISIBLE);
		B_Next.setText(R.string.Next);
		
		// Shared cameras skip the choice: the Internet option is forced and a tap on Next is
		// simulated, with no user input.
		if(QRCodeResultView.IS_SHARED)
		{
			RB_Setting.setChecked(false);
			RB_Intranet.setChecked(false);
			RB_Internet.setChecked(true);
			
			B_Next.performClick();
		}
	}
	
	@Override
	public void next()
	{
		// Only one branch runs per call; if no option is checked, nothing happens.
		if(RB_Setting.isChecked())
		{
			if(!Tools.haveInternet(mContext))
			{
				new AlertDialog.Builder(getContext())
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(android.R.string.dialog_alert_title)
						.setMessage(R.string.NoInternet)
						.setPositiveButton(android.R.string.ok, null)
						.show();
			}
			else
			{
				// ConnectMethod is set to 0 here, 3 in the intranet branch and 1 in the Internet
				// branch.
				ConnectMethod = 0;
				removeAfterViews();
				VF_Step.addView(new APSettingView(getContext(),VF_Step,B_Next),childLayoutParams);
				super.next();
			}
		}
		else if(RB_Intranet.isChecked())
		{
			
			mWifiManager = (WifiManager)getContext().getSystemService(Context.WIFI_SERVICE);
			if(!mWifiManager.isWifiEnabled())
			{
				// Turning WiFi on does not finish at once, so the step does not advance here. A
				// progress dialog is shown and polling starts with a message whose what and arg1
				// are both 0; the handler taps Next again once WiFi is enabled.
				mWifiManager.setWifiEnabled(true);
				Tools.showProgressDialog(mContext, R.string.TurningOnWiFi);
				checkWiFiHandler.sendEmptyMessage(0);
			}
			else
			{
				ConnectMethod = 3;
				removeAfterViews();
				VF_Step.addView(new HintView(
						getContext(), 
						R.drawable.ic_check_range, 
						R.string.IntranetRangeCheck, 
						VF_Step, 
						B_Next,null),childLayoutParams);	
				super.next();
			}
		}
		else if(RB_Internet.isChecked())
		{
			if(!Tools.haveInternet(mContext))
			{
				new AlertDialog.Builder(getContext())
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(android.R.string.dialog_alert_title)
				.setMessage(R.string.NoInternet)
				.setPositiveButton(android.R.string.ok, null)
				.show();
			}
			else if(QRCodeResultView.isDuplicated)
			{
				// The dialog's button either returns the flipper to its first child, re-runs that
				// child's initial() and drops the steps after this one, or, for a shared camera,
				// finishes the activity.
				Dialog.showAlertDialog(mContext, R.string.AddCam, R.string.Exist, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						if(!QRCodeResultView.IS_SHARED)
						{
							VF_Step.setDisplayedChild(0);
							((StepView)VF_Step.getCurrentView()).initial();
							removeAfterViews();
						}
						else
							((Activity)getContext()).finish();
					}
				});
			}
			else
			{
				ConnectMethod = 1;
				VF_Step.addView(new HintView(
						getContext(), 
						R.drawable.ic_check_clientmode, 
						R.string.InternetCamModeInternetCheck, 
						VF_Step, 
						B_Next,null),childLayoutParams);	
				super.next();
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		// Each click checks only the tapped button and clears the other two.
		RB_Setting.setChecked(v.getId()==R.id.RB_Setting);
		RB_Intranet.setChecked(v.getId()==R.id.RB_Intranet);
		RB_Internet.setChecked(v.getId()==R.id.RB_Internet);
	}
	
	// Polls the WiFi state after turning it on, then continues to the next step once enabled
	private Handler checkWiFiHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// arg1 0 means WiFi has not yet been seen enabled; arg1 1 marks the last message,
			// queued after it was.
			if(msg.arg1==0)
			{
				Message m=new Message();
				// Example: if WiFi reports enabled on the first check, a message with what 1 and
				// arg1 1 is sent after 1000 ms, and it closes the dialog and taps Next. If WiFi
				// never reports enabled, follow-ups every 500 ms stop after about 4.5 s.
				if(mWifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED)//Turned On
				{
					m.arg1=1;
				}
				m.what=msg.what+1;
				// The first message has what 0, so messages with what 1 to 9 can follow. A
				// follow-up whose what reaches 10 is not queued; the progress dialog closes
				// instead, and Next tries again.
				if(m.what<10)
				{
					checkWiFiHandler.sendMessageDelayed(m,m.arg1==0?500:1000);
				}
				else
				{
					Tools.closeProgressDialog();
				}
			}
			else
			{
				// Tapping Next again, now with WiFi on, lets the intranet branch reach its else
				// path and advance.
				Tools.closeProgressDialog();
				B_Next.performClick();
			}
		}
	};
	
}
