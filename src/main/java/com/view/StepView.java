/*
 * Base class for one page of the add-camera flow. It inflates its layout into itself as a
 * ScrollView and shares the ViewFlipper and Next button with every other step. Subclasses override
 * initial() and next(), appending the following step and then calling up to slide left. prev()
 * slides right and discards the steps after this one. The context is cast to Activity, so each
 * step must be built with one.
 */
package com.view;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.ViewFlipper;

import com.ixtero.Seeing.AddCamActivity;
import com.ixtero.Seeing.R;

public class StepView extends ScrollView
{
	public Context mContext;
	public ViewFlipper VF_Step;
	public Button B_Next;	
	/**
	 * Subclasses pass these when adding steps, so each step fills the flipper.
	 */
	public ViewGroup.LayoutParams childLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	
	public Animation slideLeftIn, slideLeftOut, slideRightIn, slideRightOut;
	
	public StepView(Context context, int targetLayoutId, ViewFlipper vfStep, Button bNext)
	{
		super(context);
		
		((Activity)context).getLayoutInflater().inflate(targetLayoutId, this);
		
		mContext = context;		
		VF_Step = vfStep;
		B_Next = bNext;

		slideLeftIn = AnimationUtils.loadAnimation(context, R.anim.slide_left_in);
		slideLeftOut = AnimationUtils.loadAnimation(context, R.anim.slide_left_out);
		slideRightIn = AnimationUtils.loadAnimation(context, R.anim.slide_right_in);
		slideRightOut = AnimationUtils.loadAnimation(context, R.anim.slide_right_out);
	}
	
	public void initial()
	{
		AddCamActivity.TV_Title.setText(AddCamActivity.isFromSetting ? R.string.ConnectMethod : R.string.AddCam);
		// Next starts hidden; subclasses that need it make it visible after calling this.
		B_Next.setVisibility(View.INVISIBLE);
	}
	
	public void next()
	{
		VF_Step.setInAnimation(slideLeftIn);
		VF_Step.setOutAnimation(slideLeftOut);
		VF_Step.showNext();
	}
	
	public void prev()
	{
		VF_Step.setInAnimation(slideRightIn);
		VF_Step.setOutAnimation(slideRightOut);
		VF_Step.showPrevious();
		// Drops only the views after this one; this view itself stays in the flipper.
		removeAfterViews();
	}
	
	public void removeAfterViews()
	{
		int childCount = VF_Step.getChildCount();
		// Example: with five children and this view at index 1, three views are removed starting
		// at index 2. When this view is the last child, nothing is removed.
		if(childCount>VF_Step.indexOfChild(this)+1)
		{
			VF_Step.removeViews(VF_Step.indexOfChild(this)+1, childCount-(VF_Step.indexOfChild(this)+1));
		}
	}
}
