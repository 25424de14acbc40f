/*
 * Touch listener that gives pressed feedback by swapping a view's background on press and
 * restoring it on release. Each known view id has its own pressed and released look. The action
 * bar tints its search icon and title, the mic, audio and page buttons switch between touched and
 * normal drawables, and the camera and album buttons toggle between orange and transparent colors.
 * Any other view, except an exact ScriptureEditText, is tinted orange and later gets its saved
 * background back. A cancel is replayed as a synthetic up event, and every path returns false, so
 * the view's own click and touch handling still runs.
 */
package com.welberia.ebible;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welberia.ebible.scripture.view.ScriptureEditText;
import com.welberia.ebible.utils.Utils;

public class BasicOnTouchListener implements View.OnTouchListener {

	private final String TAG = getClass().getSimpleName();

	/**
	 * Resources are fetched once when the listener is constructed, through the application
	 * context.
	 */
	private Resources resources = CustomApplication.getAppContext().getResources();
	/**
	 * These hold the backgrounds saved by the most recent ACTION_DOWN until the matching ACTION_UP
	 * puts them back.
	 */
	private Drawable titleTextDrawable;
	private Drawable searchIconDrawable;
	private Drawable originalBackground;
	public boolean onTouch(android.view.View view, MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// The bar's child views are tinted, not the bar itself; their original backgrounds
				// are saved first.
				if (view.getId() == R.id.barAction) {
					ImageView imageViewSearchIcon = ((ImageView) view
							.findViewById(R.id.imageViewSearchIcon));
					searchIconDrawable = imageViewSearchIcon.getBackground();
					// The color resource is read as a string and parsed by Color.parseColor, so it
					// must be in a form that method accepts, such as "#RRGGBB".
					imageViewSearchIcon
							.setBackgroundColor(Color.parseColor(resources.
									getString(
											R.color.selection_orange)));
					TextView textViewTitle = ((TextView) view
							.findViewById(R.id.textViewTitle));
					titleTextDrawable = textViewTitle.getBackground();
					textViewTitle
							.setBackgroundColor(Color.parseColor(resources.
									getString(
											R.color.selection_orange)));
					// Returning false leaves the event unconsumed, so the view's click listeners
					// still fire.
					return false;
				} else if (view.getId() == R.id.imageViewMicIcon) {
					view
							.setBackgroundDrawable(resources
									.getDrawable(R.drawable.button_middle_touched));
					return false;
				} else if (view.getId() == R.id.imageViewAudioIcon) {
					view
							.setBackgroundDrawable(resources
									.getDrawable(R.drawable.button_middle_touched));
					return false;
				} else if (view.getId() == R.id.imageViewPreviousPage) {
					view
							.setBackgroundDrawable(resources
									.getDrawable(R.drawable.button_left_touched));
					return false;
				} else if (view.getId() == R.id.imageViewNextPage) {
					view
							.setBackgroundDrawable(resources
									.getDrawable(R.drawable.button_right_touched));
					return false;
				}
				
				/* Camera and photo album buttons */
				else if(view.getId() == R.id.buttonCamera)
				{
					view.setBackgroundColor(Color.parseColor(resources.getString(R.color.selection_orange)));
					return false;
				}
				
				else if(view.getId() == R.id.buttonPhotoAlbum)
				{
					view.setBackgroundColor(Color.parseColor(resources.getString(R.color.selection_orange)));
					return false;
				}
				/*
				 * If the touched view is not a ScriptureEditText, set its background.
				 */
				else {
					// This is an exact class comparison, so subclasses of ScriptureEditText are
					// still tinted.
					if(view.getClass() != ScriptureEditText.class)
					{
						originalBackground = view.getBackground ();
						view
						.setBackgroundColor(Color.parseColor(resources.getString(
								R.color.selection_orange)));
					}
					return false;
				}
			case MotionEvent.ACTION_UP:
				if (view.getId() == R.id.barAction) {
					ImageView imageViewSearchIcon = ((ImageView) view
							.findViewById(R.id.imageViewSearchIcon));
					// Puts back the drawables saved on press; if no press was seen first, the
					// saved values are null and the backgrounds are cleared.
					imageViewSearchIcon.setBackgroundDrawable(searchIconDrawable);
					TextView textViewTitle = ((TextView) view
							.findViewById(R.id.textViewTitle));
					textViewTitle.setBackgroundDrawable(titleTextDrawable);
					return false;
				} else if (view.getId() == R.id.imageViewMicIcon) {
					view.setBackgroundDrawable(resources
							.getDrawable(R.drawable.button_middle));
					return false;
				} else if (view.getId() == R.id.imageViewAudioIcon) {
					view.setBackgroundDrawable(resources
							.getDrawable(R.drawable.button_middle));
					return false;
				} else if (view.getId() == R.id.imageViewPreviousPage) {
					view.setBackgroundDrawable(resources
							.getDrawable(R.drawable.button_left));
					return false;
				} else if (view.getId() == R.id.imageViewNextPage) {
					view.setBackgroundDrawable(resources
							.getDrawable(R.drawable.button_right));
					return false;
				}
				
				/* Camera and photo album buttons */
				else if(view.getId() == R.id.buttonCamera)
				{
					view.setBackgroundColor(Color.parseColor(resources.getString(R.color.transparency)));
					return false;
				}
				
				else if(view.getId() == R.id.buttonPhotoAlbum)
				{
					view.setBackgroundColor(Color.parseColor(resources.getString(R.color.transparency)));
					return false;
				}
				/*
				 * If the touched view is not a ScriptureEditText, reset its background.
				 */
				else {
					if(view.getClass() != ScriptureEditText.class){
						// Restores whatever the last ACTION_DOWN of the fallback branch saved.
						view.setBackgroundDrawable(originalBackground);
					}
					return false;
				}

			case MotionEvent.ACTION_CANCEL:
				Utils.LOGD(TAG, "touched cancelled");
				// A copy of the cancel event, with its action changed to UP, runs the same restore
				// branch; the copy is recycled afterwards.
				MotionEvent upEvent = MotionEvent.obtain(event);
				upEvent.setAction(MotionEvent.ACTION_UP);
				onTouch(view, upEvent);
				upEvent.recycle();
				// The view's tag holds its type; -1 when there is none
				int viewPosition = view.getTag() != null ? (Integer) view.getTag() : -1;
				// Tags 0 and 1 get a transparent color and tags 2 and 3 lose their background
				// entirely; any other value, including -1, keeps what the replayed up event set.
				switch (viewPosition) {
					case 0:
					case 1:
						view.setBackgroundColor(Color.parseColor(CustomApplication
								.getAppContext().getResources().
										getString(
												R.color.transparency)));
						break;
					case 2:
					case 3:
						view.setBackgroundDrawable(null);
						break;
				}
			default:
				break;
		}
		return false;
	}
}
