/*
 * A list row for a highlight or note entry showing the verse reference, a date badge and the
 * highlighted phrase, with a delete icon that toggles a slide-in confirm button. Both clicks
 * report to an OnItemEditingListener with the row position, read from the view tag, which must be
 * an Integer. Highlight badge backgrounds are built once per color name and kept in a static map
 * shared by every row.
 */
package com.welberia.ebible.journals.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.PaintDrawable;
import android.text.SpannableStringBuilder;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welberia.ebible.R;
import com.welberia.ebible.scripture.data.JournalItemDetails;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class HighlightListItem extends RelativeLayout 
{
	TextView txtDate = null;
	TextView txtHighlightedVerse = null;
	TextView txtHighlightedText = null;
	JournalItemDetails highlight = null;
	HighlightDeleteButton approveDeletion = null;
	ImageButton deleteButton = null;
	OnItemEditingListener listener = null;
	/**
	 * Static, so one drawable per color name is reused by every row.
	 */
	static HashMap<String,Drawable> colors = null;

	public HighlightListItem(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		
		LayoutInflater inflate =  (LayoutInflater)context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
		inflate.inflate(R.layout.highlight_list_item, this, true);
		
		this.setFocusable(false);
		this.setClickable(false);
		this.setPadding(0, 1, 0, 1);
		
		txtDate = (TextView)findViewById(R.id.highlighted_date);
		txtHighlightedVerse = (TextView)findViewById(R.id.highlighted_verse);
		txtHighlightedText = (TextView)findViewById(R.id.highlighted_text);
		approveDeletion = (HighlightDeleteButton)findViewById(R.id.approve_deletion);
		deleteButton = (ImageButton)findViewById(R.id.delete_highlight);
		deleteButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				// Toggling first means isOpen already holds the new state when reported; the
				// listener is called without a null check here, so it must be set before the icon
				// can be clicked.
				approveDeletion.toggle();
				listener.onItemDeletionStateChanged(approveDeletion.isOpen(),(Integer)getTag());
			}
		});
		
		approveDeletion.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if( listener != null )
					listener.onItemDeleted(highlight,(Integer)getTag());
			}
		});
		
		if( colors == null )
			colors = new HashMap<String,Drawable>();
	}
	
	public void setOnItemDeleteListener(OnItemEditingListener listener)
	{
		this.listener = listener;
	}
	
	public void showDeleteButton(boolean show)
	{
		if( show )
		{
			deleteButton.setVisibility(View.VISIBLE);
		}
		else
		{
			deleteButton.setVisibility(View.GONE);
		}
	}
	
	public JournalItemDetails getHighlight()
	{
		return this.highlight;
	}
	
	/**
	 * Categories other than 1 and 4 leave the previous badge background and date text in place,
	 * which on a reused row are those of an earlier item.
	 */
	public void setHighlight(JournalItemDetails h)
	{
		highlight = h;
		txtHighlightedVerse.setText(h.getVerseLocationAbbreviationString());
		// Set the color: 1 is a highlight, 4 is a note
		if( h.getCategoryInt() == 1 )
			txtDate.setBackgroundDrawable(getDrawable(h.getOption()));
		else if( h.getCategoryInt() == 4 )
		{
			// A color value of 0 is fully transparent, so notes get no badge color.
			PaintDrawable colors = new PaintDrawable(0);
			txtDate.setBackgroundDrawable(colors);
		}
		
		// The timestamp is taken as seconds; multiplying by 1000L turns it into milliseconds in
		// long arithmetic.
		Date d = new Date(h.getUpdatedAtUnixTime() * 1000L);
		Calendar cal = Calendar.getInstance();
		cal.setTime(d);
		// Produces an abbreviated month in the default locale, then a space and the unpadded day,
		// then a comma and the year.
		SimpleDateFormat month_date = new SimpleDateFormat("MMM");
		String month_name = month_date.format(cal.getTime());
		String day_of_month = " " + cal.get(Calendar.DAY_OF_MONTH);
		String year = ", " + cal.get(Calendar.YEAR);
		if( h.getCategoryInt()==1)
			txtDate.setText(month_name + day_of_month + year);
		else if( h.getCategoryInt()==4 )
		{
			UnderlineSpan underline_span = new UnderlineSpan();
			SpannableStringBuilder s = new SpannableStringBuilder();
			// Notes get three leading spaces and the whole date underlined.
			s.append("   ");
			s.append(month_name);
			s.append((day_of_month));
			s.append((year));
			
			s.setSpan(underline_span, 0, s.length(), 0);
			
			txtDate.setText(s);
		}
	
		// When the delete icon is hidden the confirm button is forced closed without animation.
		boolean show_delete = deleteButton.getVisibility() ==View.VISIBLE;
		if( !show_delete )
			approveDeletion.setOpenState(false);
		
		txtHighlightedText.setText(h.getHighlightedPhrase());
	}
	
	public void setDeleteButtonState(boolean state)
	{
		approveDeletion.setOpenState(state);
	}
	
	/**
	 * Known names map to their color; "none" is cached under "yellow"; any other name falls back
	 * to the yellow color but is cached under its own name.
	 */
	private Drawable getDrawable(String color)
	{
		int colorId = R.color.highlight_yellow;
		if( color.compareTo("yellow") == 0 )
			colorId = R.color.highlight_yellow;
		else if( color.compareTo("green") == 0 )
			colorId = R.color.highlight_green;
		else if( color.compareTo("red") == 0 )
			colorId = R.color.highlight_red;
		else if( color.compareTo("blue") == 0 )
			colorId = R.color.highlight_blue;
		else if( color.compareTo("pink") == 0 )
			colorId = R.color.highlight_pink;
		else if( color.compareTo("purple") == 0 )
			colorId = R.color.highlight_purple;
		else if( color.compareTo("none") == 0 )
		{
			color = "yellow";
			colorId = R.color.highlight_yellow;
		}
		
		Drawable shape = null;
		
		if( colors.containsKey(color) )
			shape = colors.get(color);
		else
		{
			shape = new GradientDrawable();
			((GradientDrawable)shape).setCornerRadii(new float[] { 7, 7, 0, 0, 0, 0, 15, 10 });
			((GradientDrawable)shape).setColor(Color.parseColor(getContext().getResources().getString(colorId)));
			
			colors.put(color,shape);
		}
		return shape;
	}
}
