/*
 * Builds a modal drop-down menu for an Activity with a blank first row followed by six entries.
 * The constructor fills two maps keyed by row position, one with the item enum and one with its
 * title, and hands the titles to an inner ArrayAdapter. When each row is drawn, the adapter sets
 * its text, swapping in login or logout by the current user's state, and tags the view with the
 * item's enum value as its id.
 */
package com.welberia.ebible.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.welberia.ebible.CustomApplication;
import com.welberia.ebible.R;

import java.util.HashMap;
import java.util.Map;

public class MainPopupMenu extends ListPopupWindow 
{
	private Activity mActivity = null;
	
	/**
	 * Position of the login/logout row, set to 1 in the constructor; getView compares against it.
	 */
	private int indexLogin = -1;
	
	@SuppressLint("UseSparseArrays")
	private Map<Integer, MainPopupMenuItem> mapIDs = new HashMap<Integer, MainPopupMenuItem>();
	
	@SuppressLint("UseSparseArrays")
	private Map<Integer, String> mapTitles = new HashMap<Integer, String>();


	
	
	public MainPopupMenu(Activity oActivity) 
	{
		super(oActivity);
		
		mActivity = oActivity;
		
		int i = 0;
	
		// Position 0 is a blank placeholder row mapped to Null; getView gives it no padding.
		mapIDs.put(i, MainPopupMenuItem.Null);
		mapTitles.put(i, " ");
		++i;

		indexLogin = i;
		
		mapIDs.put(i, MainPopupMenuItem.LogInOut);
		mapTitles.put(i, mActivity.getResources().getString(R.string.login));
		++i;
		
		mapIDs.put(i, MainPopupMenuItem.Settings);
		mapTitles.put(i, mActivity.getResources().getString(R.string.settings));
		++i;

		mapIDs.put(i, MainPopupMenuItem.Profile);
		mapTitles.put(i, mActivity.getResources().getString(R.string.profile));
		++i;
		
		mapIDs.put(i, MainPopupMenuItem.RestorePurchasedItems);
		mapTitles.put(i, mActivity.getResources().getString(R.string.purchases));
		++i;		
				
		mapIDs.put(i, MainPopupMenuItem.Feedback);
		mapTitles.put(i, mActivity.getResources().getString(R.string.feedback));
		++i;
		
		mapIDs.put(i, MainPopupMenuItem.Notes);
		mapTitles.put(i, mActivity.getResources().getString(R.string.notes));
			
		setAdapter(new TheAdapter(mActivity, 
				R.layout.main_menu_item, 
				mapTitles.values().toArray()));
		
		setModal(true);
		
		setBackgroundDrawable(new ColorDrawable(mActivity.getResources().getColor(R.color.dark_red)));

		// Converts 150 sp to pixels for the current display; with a scaledDensity of 2 it gives
		// 300.
		int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 
				150, 
				mActivity.getResources().getDisplayMetrics());
		
		setWidth(-2); // wrap content
		setContentWidth(width);
		setHeight(-2); // wrap content
	}

	public class TheAdapter extends ArrayAdapter<Object>
	{
		public TheAdapter(Context context, int resource,
				Object[] objects) {
			super(context, resource, objects);
		}
		
		@Override
			public View getView(int position, View convertView, ViewGroup parent) 
			{	
				View oView = super.getView(position, convertView, parent);

				if (oView != null)
				{	
					TextView oTextView = (TextView) oView; 
				
					if (position == indexLogin)
					{						
						// Decided at draw time, so the label follows the login state each time the
						// row is rebound rather than the title stored at construction.
						oTextView.setText(CustomApplication.getUser_2().isLoggedIn() ? 
								mActivity.getResources().getString(R.string.logout) : 
									mActivity.getResources().getString(R.string.login));
					}
					else
					{
						oTextView.setText(mapTitles.get(position));
					}
					
					// The id is the enum value, which MainPopupMenuItem.fromInt maps back to the
					// item.
					oTextView.setId(mapIDs.get(position).getValue());
				
					if (position != 0)
					{
						oTextView.setPadding(10, 10, 10, 10);
					}
					else
					{
						oTextView.setPadding(0, 0, 0, 0);						
					}
				}
				
				return oView;
			}
	}
}
