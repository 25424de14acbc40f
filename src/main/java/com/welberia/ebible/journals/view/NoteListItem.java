/*
 * Row view for one note, showing its verse reference, last-updated date and intro text. Deletion
 * takes two steps: the delete icon reveals a confirm button, and the confirm button reports the
 * note and the row's tag to the listener. The adapter sets the note, the tag and the listener each
 * time it binds the row.
 */
package com.welberia.ebible.journals.view;

import android.content.Context;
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

public class NoteListItem extends RelativeLayout {
	
	TextView txtDate=null;	
	TextView txtNotedVerse=null;
	TextView txtNotedText=null;
	JournalItemDetails note=null;
	HighlightDeleteButton approveDeletion;
	ImageButton deleteButton;
	OnItemEditingListener listener=null;
	
	public NoteListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflator=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflator.inflate(R.layout.note_list_item, this, true);

		// The row neither takes focus nor handles clicks itself, leaving taps to the list's item
		// handling.
		this.setFocusable(false);
		this.setClickable(false);
		this.setPadding(0, 1, 0, 1);
		
		txtDate=(TextView)findViewById(R.id.note_date);		
		txtNotedVerse=(TextView)findViewById(R.id.note_verse);
		txtNotedText=(TextView)findViewById(R.id.note_text);
		approveDeletion=(HighlightDeleteButton)findViewById(R.id.approve_deletion);
		deleteButton=(ImageButton)findViewById(R.id.delete_note);
		
		deleteButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View view) {
				// The first tap on the icon only toggles the confirm button; nothing is deleted
				// until the confirm button is tapped.
				approveDeletion.toggle();			
			}			
		});
		approveDeletion.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if(listener!=null){
					// getTag must hold the Integer cursor position that the adapter stores on each
					// bind.
					listener.onItemDeleted(note,(Integer)getTag());
				}
			}			
		});
	}
	
	public void setOnItemDeleteListener(OnItemEditingListener listener){
		this.listener=listener;
	}
	
	public void showDeleteButton(boolean show) {
		if(show){
			deleteButton.setVisibility(VISIBLE);
		}else{
			deleteButton.setVisibility(GONE);
		}
	}
	
	
	public JournalItemDetails getNote(){
		return note;
	}
	public void setNote(JournalItemDetails details){
		// Kept so the reuse check below can compare it with the new note.
		JournalItemDetails previousNote=note;
		note=details;
		
		String notedVerse=details.getVerseLocationAbbreviationString();
		txtNotedVerse.setText(notedVerse);
		
		// Stored time is in seconds; multiplying by the long 1000L gives milliseconds without int
		// overflow, so 1,000 s becomes 1,000,000 ms.
		Date d= new Date(details.getUpdatedAtUnixTime()*1000L);

        Calendar cal = Calendar.getInstance();
        cal.setTime(d);        
        SimpleDateFormat month_date = new SimpleDateFormat("MMM");
        String month_name = month_date.format(cal.getTime());
               
        // Shows the default locale's short month name, then the day of month and year, as "month
        // day, year".
        txtDate.setText(month_name+" "+cal.get(Calendar.DAY_OF_MONTH)+", "+cal.get(Calendar.YEAR));
               
        // Rows are reused, so the confirm button is closed unless delete icons are showing
        // and the row still shows the same note.
        boolean isDeleting=(deleteButton.getVisibility()==VISIBLE);
        if(!isDeleting || previousNote!=details){
        	approveDeletion.setOpenState(false);
        }

		txtNotedText.setText(details.getIntro());		
	}
}
