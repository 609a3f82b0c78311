/*
 * Runs the add-camera wizard: a ViewFlipper shows one StepView at a time, and the Prev and Next
 * buttons forward to that view's prev() and next(). When the isFromSetting extra is set, the
 * camera name, SSID, ID and password extras are copied into QRCodeResultView's static fields and
 * the wizard starts at APSettingView. Otherwise it starts at a QRCodeResultView built from the
 * result extra. TV_Title and isFromSetting are static, so step views can reach them, and the
 * screen is kept on while the wizard is open.
 */
package com.ixtero.Seeing;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.actionbarsherlock.app.SherlockActivity;
import com.view.APSettingView;
import com.view.HintView;
import com.view.QRCodeResultView;
import com.view.StepView;

public class AddCamActivity extends SherlockActivity implements View.OnClickListener {	
	
	public enum Step {
		QRcodeResult,
		InternetOrIntranet		
	}
	
	
	private ViewFlipper VF_Step;
	
	private Button B_Prev, B_Next;
	
	public static TextView TV_Title;
	
	public static boolean isFromSetting = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_add_cam);
		super.onCreate(savedInstanceState);
		
		// Read before findViews and setViews, which both branch on this flag to pick the title and
		// first step; being static, each launch overwrites the value left by the previous one.
		isFromSetting = getIntent().getBooleanExtra("isFromSetting", false);				
		
		if(isFromSetting){			
			QRCodeResultView.CAM_NAME = getIntent().getStringExtra("CAM_NAME");
			QRCodeResultView.CAM_SSID = getIntent().getStringExtra("CAM_SSID");			
			
			QRCodeResultView.IOTC_ID = getIntent().getStringExtra("IOTC_ID");
			QRCodeResultView.IOTC_PASSWORD = getIntent().getStringExtra("IOTC_PASSWORD");
		}
		     	
		findViews();
		
		setListeners();
		
		setViews();

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	private void findViews(){
		TV_Title = (TextView) findViewById(R.id.TV_Title);
		if(!isFromSetting){
			TV_Title.setText(R.string.AddCam);
		}
		else{
			TV_Title.setText(R.string.ConnectMethod);
		}
			
		VF_Step = (ViewFlipper) findViewById(R.id.VF_Step);	
		
		B_Prev = (Button) findViewById(R.id.B_Prev);
		B_Next = (Button) findViewById(R.id.B_Next);		
	}
	
	private void setListeners(){
		B_Prev.setOnClickListener(this);
		B_Next.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.B_Prev:
			goPrev();
			break;

		case R.id.B_Next:
			goNext();
			break;

		default:
			break;
		}		
	}
	
	
	/**
	 * initial() runs on whatever view is shown after prev(), even when prev() leaves the same step
	 * in place.
	 */
	private void goPrev(){
		 ((StepView) VF_Step.getCurrentView()).prev();		 	
		((StepView) VF_Step.getCurrentView()).initial();		
	}

	private void goNext() {
		StepView v = (StepView) VF_Step.getCurrentView();		
		v.next();
		
		// only initialise when the step actually changed
		if(!v.equals(VF_Step.getCurrentView())){
				
			((StepView) VF_Step.getCurrentView()).initial();
		}
	}	
	
	
	/**
	 * The first step is initialised here because goPrev and goNext only initialise views reached
	 * by a button press.
	 */
	private void setViews(){		 
		if(!isFromSetting){
			VF_Step.addView(new QRCodeResultView(this, VF_Step, B_Next, getIntent().getStringExtra("result")));
		}
		else{
			HintView.ConnectMethod = 0;
			VF_Step.addView(new APSettingView(this, VF_Step, B_Next));
		}

		((StepView) VF_Step.getCurrentView()).initial();
	}	
}
