/*
 * A button that slides in horizontally from its right edge when toggled open and slides out when
 * toggled closed, keeping an open flag. setOpenState sets the flag and visibility at once without
 * animating, which suits rebinding a reused list row.
 */
package com.welberia.ebible.journals.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;

/**
 * This class extends the Button class and adds functionality that allows
 * a view with the button the ability to slide out horizontally
 * 
 */
public class HighlightDeleteButton extends Button {
	
	private int speed = 300;
	private boolean isOpen=false; 
	
	public HighlightDeleteButton(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}
	
	public boolean isOpen()
	{
		return isOpen;
	}
	
	/**
	 * Closed here means INVISIBLE, which keeps its layout space, whereas a closing toggle ends in
	 * GONE.
	 */
	public void setOpenState(boolean isOpen)
	{
		this.isOpen = isOpen;
		if (isOpen)
			setVisibility(View.VISIBLE);
		else
			setVisibility(View.INVISIBLE);
	}
		
	public void toggle() 
	{
		AnimationSet set = new AnimationSet(true);

		isOpen = !isOpen;
		
		TranslateAnimation animation = null;
		if (isOpen)
		{
			setVisibility(View.VISIBLE);
			// Opening starts shifted right by the button's full width and moves to its resting
			// place; no end listener is needed because it was made visible first.
			animation = new TranslateAnimation(getWidth(), 0.0f, 0.0f, 0.0f);
		} 
		else 
		{
			animation= new TranslateAnimation(0.0f, getWidth(), 0.0f, 0.0f);
			animation.setAnimationListener(collapseListener);
		}
		
		
		set.addAnimation(animation);

		set.setDuration(speed);
		set.setInterpolator(new AccelerateInterpolator(1.0f));
		startAnimation(set);
	}

	Animation.AnimationListener collapseListener = new Animation.AnimationListener()
	{

		@Override
		public void onAnimationEnd(Animation a) 
		{
			// Hidden only after the slide-out ends so the motion stays visible.
			setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			
		}

		@Override
		public void onAnimationStart(Animation animation) {
			
		}
	};
}
