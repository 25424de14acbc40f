/*
 * Binds five settings checkboxes and their surrounding rows to fields of the activity's user
 * object, saving preferences whenever one changes. Ticking a box goes straight to
 * onCheckedChanged, while clicking a row flips the user field and calls setChecked, which reaches
 * the same handler whenever the box's state changes. The home-screen box is inverted: ticked means
 * the home screen is hidden. The notification row opens a 24-hour time picker dialog, and its OK
 * button stores the time, saves, refreshes the status label and updates the notification alarm.
 * The bUpdate flag keeps the initial load from writing preferences.
 */
package com.welberia.ebible;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Date;

public class SettingsScreen extends LinearLayout implements CompoundButton.OnCheckedChangeListener{

    protected final String TAG = getClass().getSimpleName();
	/**
	 * The context passed in must be an App, because the constructor casts it and later calls its
	 * notification service methods.
	 */
	App mActivity;
	
	/**
	 * Time last reported by the picker; it is copied into the user only when OK is pressed, so
	 * Cancel leaves the saved time unchanged.
	 */
	int hour, minute;
	/**
	 * While false, checkbox and row events change nothing and save nothing.
	 */
	boolean bUpdate = true;
	
	User user;
	public CheckBox checkBoxAudioOnVoice;
	public CheckBox checkBoxHomeScreenVisibility;
	public CheckBox checkBoxShadowHighlights;
	public CheckBox checkBoxQuestionAnswares;
	public CheckBox checkBoxNotifications;
	
	public LinearLayout rowAudioOnVoice;
	public LinearLayout rowHomeScreenVisibility;
	public LinearLayout rowShadowHighlights;
	public LinearLayout rowQuestionAnswers;
	public LinearLayout rowNotification;
	
	TextView textNotificationStatus;
	
	Dialog mTimePickerDialog;
	TimePicker mTimePicker;

	public SettingsScreen(Context context, AttributeSet attrs) {
		super(context, attrs);
		mActivity = (App) context;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);                
		inflater.inflate(R.layout.settings_screen, this, true);
		
		user = ((App)context).user;
		
		checkBoxAudioOnVoice = (CheckBox)findViewById(R.id.checkBoxAudioOnVoice);
		checkBoxHomeScreenVisibility = (CheckBox)findViewById(R.id.checkBoxHomeScreenVisible);
		checkBoxShadowHighlights = (CheckBox)findViewById(R.id.checkBoxShadowHighlight);
		checkBoxQuestionAnswares = (CheckBox)findViewById(R.id.checkBoxQuestions);
		checkBoxNotifications = (CheckBox)findViewById(R.id.checkBoxNotification);
		
		checkBoxAudioOnVoice.setOnCheckedChangeListener(this);
		checkBoxHomeScreenVisibility.setOnCheckedChangeListener(this);
		checkBoxShadowHighlights.setOnCheckedChangeListener(this);
		checkBoxQuestionAnswares.setOnCheckedChangeListener(this);
		checkBoxNotifications.setOnCheckedChangeListener(this);
		
		rowAudioOnVoice = (LinearLayout) findViewById(R.id.rowAudioOnVoice);
		rowHomeScreenVisibility = (LinearLayout) findViewById(R.id.rowHomeScreenVisible);
		rowShadowHighlights = (LinearLayout) findViewById(R.id.rowShadowHighlight);
		rowQuestionAnswers = (LinearLayout) findViewById(R.id.rowQuestionAnswers);
		rowNotification = (LinearLayout)findViewById(R.id.rowNotifications);
	
		// suppress preference writes while the initial state is applied
		bUpdate = false;
		checkBoxAudioOnVoice.setChecked(user.audioAutoStartOnVoice);
		// Inverted on purpose: the box is ticked when the home screen is not visible, and
		// onCheckedChanged reverses it back.
		checkBoxHomeScreenVisibility.setChecked(!user.homeScreenVisible);
		checkBoxShadowHighlights.setChecked(user.shadowHighlights);
		checkBoxQuestionAnswares.setChecked(user.questionAnswares);
		checkBoxNotifications.setChecked(user.notification);
		bUpdate = true;
		
		textNotificationStatus = (TextView)findViewById(R.id.textNotificationStatus);
		
		OnClickListener listenerRowClick = new OnClickListener() {
			public void onClick(View v) {
				if(!bUpdate) return;
				switch(v.getId()) {
				case R.id.rowAudioOnVoice:
					// Flipping the field first and then setting the box makes the box's state
					// change, so onCheckedChanged stores the same value and saves preferences.
					user.audioAutoStartOnVoice = !user.audioAutoStartOnVoice ? true : false;
					checkBoxAudioOnVoice.setChecked(user.audioAutoStartOnVoice);
					break;
				case R.id.rowHomeScreenVisible:
					user.homeScreenVisible = !user.homeScreenVisible;
					// The box shows the inverse of the new visibility, matching the inversion used
					// in the constructor and in onCheckedChanged.
					checkBoxHomeScreenVisibility.setChecked(!user.homeScreenVisible ? true : false);
					break;
				case R.id.rowShadowHighlight:
					user.shadowHighlights = !user.shadowHighlights ? true : false;
					checkBoxShadowHighlights.setChecked(user.shadowHighlights);
					break;
				case R.id.rowQuestionAnswers:
					user.questionAnswares = !user.questionAnswares ? true : false;
					checkBoxQuestionAnswares.setChecked(user.questionAnswares);
					break;
				case R.id.rowNotifications:
					// The picker starts at the saved notification time, not at the last value it
					// reported.
					mTimePicker.setCurrentHour(user.notification_hour);
					mTimePicker.setCurrentMinute(user.notification_minute);
					mTimePickerDialog.show();
					break;
				}
			}
		};
		
		// The ContextThemeWrapper applies the picker style to the inflated dialog content as well
		// as to the dialog window.
		mTimePickerDialog = new Dialog(new ContextThemeWrapper(mActivity, R.style.TimePickerStyle), R.style.TimePickerStyle);
        mTimePickerDialog.setContentView(R.layout.custom_time_picker_dialog);
        	    
        mTimePicker = (TimePicker) mTimePickerDialog.findViewById(R.id.timePicker);
        mTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			
			public void onTimeChanged(TimePicker view, int hourOfDay, int minuteOfHour) {
				hour = hourOfDay;
				minute = minuteOfHour;
			}
		});
        Button buttonCancel = (Button) mTimePickerDialog.findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mTimePickerDialog.dismiss();
			}
		});
        Button buttonOk = (Button) mTimePickerDialog.findViewById(R.id.buttonOk);
        buttonOk.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				user.notification_hour = hour;
				user.notification_minute = minute;
				// Records when the notification time was last changed, alongside the new hour and
				// minute.
				user.notification_setting_changed = new Date();
				user.savePreferences();
				updateNotificationGUIStatus();
				updateNotificationAlarm();
				mTimePickerDialog.dismiss();
			}
		});
        mTimePickerDialog.setCancelable(true);
		
		rowAudioOnVoice.setOnClickListener(listenerRowClick);
		rowHomeScreenVisibility.setOnClickListener(listenerRowClick);
		rowShadowHighlights.setOnClickListener(listenerRowClick);
		rowQuestionAnswers.setOnClickListener(listenerRowClick);
		rowNotification.setOnClickListener(listenerRowClick);
		
		mTimePicker.setIs24HourView(true);
		
		// Sets the status label once at construction; afterwards only the notification checkbox
		// and the OK button refresh it.
		updateNotificationGUIStatus();
	}

	/**
	 * Asks the activity to refresh the notification service and then unbind from it, in that
	 * order; it runs after each notification on/off change and after each new time.
	 */
	private void updateNotificationAlarm() {
		mActivity.updateNotificationService(); 
		mActivity.unbindNotificationService();
	}



	/**
	 * Ignores events while bUpdate is false. Otherwise it copies the new state into the user and
	 * saves preferences, even when the id matches none of the cases.
	 */
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if(bUpdate) {
			switch(buttonView.getId()) {
			case R.id.checkBoxAudioOnVoice:
				user.audioAutoStartOnVoice = isChecked;
				break;
			case R.id.checkBoxHomeScreenVisible:
				// Inverted mapping: a ticked box means the home screen is hidden.
				user.homeScreenVisible = !isChecked;
				break;
			case R.id.checkBoxShadowHighlight:
				user.shadowHighlights = isChecked;
				break;
			case R.id.checkBoxQuestions:
				user.questionAnswares = isChecked;
				break;
			case R.id.checkBoxNotification:
				user.notification = isChecked;
				// Only the notification box also refreshes the status label and the alarm, so
				// turning notifications off or on takes effect right away.
				updateNotificationGUIStatus();
				updateNotificationAlarm();
				break;
			}
			user.savePreferences();
		}
	}


	
	/**
	 * When notifications are on, the label shows the time with two digits each (hour 7, minute 5
	 * gives "07 : 05"); when they are off, it shows the notification_status string resource.
	 */
	@SuppressLint("DefaultLocale")
	private void updateNotificationGUIStatus() {
		String sText;
		
		if(user.notification) {
			sText=String.format("%02d : %02d", user.notification_hour, user.notification_minute);
		} else {
			sText=mActivity.getApplicationContext().getResources().getString(R.string.notification_status);
		}
		textNotificationStatus.setText(sText);
	}
}
