package com.welberia.ebible;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

/**
 * Landing screen over the reader: shown at start when the user's setting asks for it and after
 * logout, and hidden once a chapter is shown.
 */
public class HomeScreen extends LinearLayout {

	public HomeScreen(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.home_screen, this, true);
	}
}
