/*
 * A three-panel signup form built as a view inside the App activity; toggleScreen shows one panel
 * at a time and records which in currentScreen. Leaving the first panel requires
 * screenOneValidate, which collects every problem into a single alert. createUser copies the
 * fields into a user object, wraps them as {"user": {...}} and runs a UserTask. Its callback shows
 * a connection error for code 2 or the server's "error" text for code 1. For a returned user with
 * a positive id, it installs that user in the activity, saves the session, uploads a stored
 * avatar, switches screens and confirms by dialog; otherwise it lists the field messages returned.
 * Pressing the keyboard action key on the confirm-password field steps through the same flow.
 */
package com.welberia.ebible;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.welberia.ebible.httpclients.CustomHttpClient;
import com.welberia.ebible.utils.Utils;

import java.io.File;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignupScreen extends LinearLayout implements View.OnClickListener, TextView.OnEditorActionListener {
	
	protected final String TAG = getClass().getSimpleName();
    private App activity;
    private User user;
    /**
     * The three panels; exactly one is VISIBLE after each toggleScreen call, and the others stay
     * INVISIBLE, so they keep their layout space.
     */
    public ScrollView screen1;
    public LinearLayout screen2;
    public RelativeLayout screen3;
    public EditText firstName;
    public EditText lastName;
    public EditText email;
    public EditText password;
    public EditText confirmPassword;
    public CheckBox emailOptIn;
    public Spinner genderSpinner;
    public Spinner birthYearSpinner;
    public Button screen1To2Button;
    public Button screen2To1Button;
    public Button screen2To3Button;
    public Button screen3To2Button;
    public Button signupButton;
    public ImageView profilePic;
    public TextView cameraLink;
    public TextView albumLink;
    public Uri selectedImage;

    /**
     * Holds SCREEN_1, SCREEN_2 or SCREEN_3 and decides what the keyboard action key does in
     * onEditorAction.
     */
    public int currentScreen;
    public static final int SCREEN_1 = 1;
    public static final int SCREEN_2 = 2;
    public static final int SCREEN_3 = 3;
    
	  public SignupScreen(Context context, AttributeSet attrs) {
	      super(context, attrs);
	      activity = (App) context;
	      LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);                
	      inflater.inflate(R.layout.signup_screen, this, true);
	      
	      screen1 = (ScrollView) findViewById(R.id.signupScreen1);
	      screen2 = (LinearLayout) findViewById(R.id.signupScreen2);
	      screen3 = (RelativeLayout) findViewById(R.id.signupScreen3);
	      
	      // Called before any other views are looked up, which works because showing panel 1
	      // touches only the three panel fields.
	      toggleScreen(SignupScreen.SCREEN_1);
	      
	      firstName = (EditText) findViewById(R.id.editFirstName);
	      lastName = (EditText) findViewById(R.id.editLastName);
	      email = (EditText) findViewById(R.id.editTextEmail);
	      password = (EditText) findViewById(R.id.editTextPassword);
	      confirmPassword = (EditText) findViewById(R.id.editTextConfirmPassword);
	      confirmPassword.setOnEditorActionListener(this); 
	      emailOptIn = (CheckBox) findViewById(R.id.checkBoxEmailOptIn);
	      
	      genderSpinner = (Spinner) findViewById(R.id.spinnerGender);
	      ArrayAdapter<CharSequence> genderTypes = ArrayAdapter.createFromResource(context, R.array.gender_types, android.R.layout.simple_spinner_item);
	      genderTypes.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	      genderSpinner.setAdapter(genderTypes);
	      
	      // the last 100 years, newest first
	      Date dt = new Date();
	      // Date.getYear counts years since 1900, so adding 1900 gives the full calendar year.
	      int year = dt.getYear() + 1900; 
	      String[] years = new String[100];
	      int j = 0;
	      // Fills exactly 100 entries: years[0] is the current year and years[99] is 99 years
	      // earlier.
	      for(int i = year; i > year-100; i--){
	    	  years[j] = ((Integer) i).toString();
	    	  j++;
	      }
	      
	      birthYearSpinner = (Spinner) findViewById(R.id.spinnerBirthYear);
	      ArrayAdapter<String> birthYears = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, years);
	      birthYears.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	      birthYearSpinner.setAdapter(birthYears);
	      // Index 30 preselects the year 30 years before the current one.
	      birthYearSpinner.setSelection(30);
	      
	      screen1To2Button = (Button) findViewById(R.id.buttonScreen1to2);
	      screen1To2Button.setOnClickListener(this);
	      
	      screen2To1Button = (Button) findViewById(R.id.buttonScreen2to1);
	      screen2To1Button.setOnClickListener(this);
	      
	      screen2To3Button = (Button) findViewById(R.id.buttonScreen2to3);
	      screen2To3Button.setOnClickListener(this);
	      
	      screen3To2Button = (Button) findViewById(R.id.buttonScreen3to2);
	      screen3To2Button.setOnClickListener(this);
	      
	      signupButton = (Button) findViewById(R.id.buttonSignup);
	      signupButton.setOnClickListener(this);
	      
	      profilePic = (ImageView) findViewById(R.id.imageViewProfilePic);
	      cameraLink = (TextView) findViewById(R.id.buttonCamera);
	      cameraLink.setOnClickListener(this);	      
	      cameraLink.setOnTouchListener(new BasicOnTouchListener());
	      
	      // On devices without camera hardware the camera link is removed from the layout, leaving
	      // only the album choice.
	      if(!BaseActivity.checkCameraHardware()) {
	    	  	    	  
	    	  cameraLink.setVisibility(View.GONE);
	    	  
	      }
	      
	      albumLink = (TextView) findViewById(R.id.buttonPhotoAlbum);
	      albumLink.setOnClickListener(this);
	      albumLink.setOnTouchListener(new BasicOnTouchListener());
  }
  
	  	/**
	  	 * Values other than the three constants change nothing, including currentScreen.
	  	 */
	  	public void toggleScreen(int mode){
		  	if(mode == SignupScreen.SCREEN_1){
				 Utils.LOGD(TAG, "switching to screen 1");
				 currentScreen = SignupScreen.SCREEN_1;
			     screen1.setVisibility(View.VISIBLE);
			     screen2.setVisibility(View.INVISIBLE);
			     screen3.setVisibility(View.INVISIBLE);
			  }
		     
		     if(mode == SignupScreen.SCREEN_2){
		    	 Utils.LOGD(TAG, "switching to screen 2");
		    	 currentScreen = SignupScreen.SCREEN_2;
			     screen1.setVisibility(View.INVISIBLE);
			     screen2.setVisibility(View.VISIBLE);
			     screen3.setVisibility(View.INVISIBLE);
		     }
		     
		     if(mode == SignupScreen.SCREEN_3){
		    	 Utils.LOGD(TAG, "switching to screen 3");
		    	 currentScreen = SignupScreen.SCREEN_3;
			     screen1.setVisibility(View.INVISIBLE);
			     screen2.setVisibility(View.INVISIBLE);
			     screen3.setVisibility(View.VISIBLE);
			     // Entering panel 3 hides the soft keyboard, using the window token of the
			     // activity's signupScreen view.
			     InputMethodManager imm = (InputMethodManager) activity.getSystemService(activity.INPUT_METHOD_SERVICE); 
			     imm.hideSoftInputFromWindow(activity.signupScreen.getWindowToken(), 0);
		     }
		}
	  
	  	/**
	  	 * Keeps the URI for later use and shows the placeholder drawable before loading the chosen
	  	 * image into the view.
	  	 */
	  	public void setImage(Uri image){
	  		selectedImage = image;
	  		profilePic.setImageDrawable(activity.getResources().getDrawable(R.drawable.android));
	  		profilePic.setImageURI(selectedImage);
	  	}
	  	
		/**
		 * Runs every check before reporting, so one alert lists all problems. The password is
		 * compared with its confirmation only when it is not blank, so a blank password gives just
		 * the blank message.
		 */
		public boolean screenOneValidate() {

		    StringBuilder builder = new StringBuilder();
		    String tFirstName = firstName.getText().toString();
		    String tLastName = lastName.getText().toString();
		    String tEmail = email.getText().toString();
		    String tPassword = password.getText().toString();
		    String tConfirmPassword = confirmPassword.getText().toString();
		    boolean pass = true;
		    
	    	if (tFirstName.equals("")){
	    		builder.append("First name is blank.\n");
	    		pass = false;
	    	}
	    	
	    	if (tLastName.equals("")){
	    		builder.append("Last name is blank.\n");
	    		pass = false;
	    	}
	    	
	    	   // Empty input also fails this pattern, so a blank email is reported as an invalid
	    	   // format.
	    	   if (!android.util.Patterns.EMAIL_ADDRESS.matcher(tEmail).matches()){
		    		builder.append("Invalid email format.\n");
		    		pass = false;
		    	}
		    	
		    	if (tPassword.equals("")){
		    		builder.append("Password is blank.\n");
		    		pass = false;
		    	}else if (!tPassword.equals(tConfirmPassword)){
		    		builder.append("Password is not the same.\n");
		    		pass = false;
		    	}
		    	
		    	if (!pass){
		    		Alert.showAlert("Error", builder.toString(), activity);
		    	}
		    	return pass;
		}
		
		/**
		 * Builds the request only from the form; the returned user is installed in the activity
		 * only after the server answers with a positive id.
		 */
		public void createUser(){
			user = CustomApplication.getUser_2(); 
			user.firstName = firstName.getText().toString();
			user.lastName = lastName.getText().toString();
			user.email = email.getText().toString();
			user.password = password.getText().toString();
			// The spinner entries are year strings, so the selected item parses straight to an
			// int.
			user.birthYear = Integer.valueOf((String)birthYearSpinner.getSelectedItem());
			user.gender = (String)genderSpinner.getSelectedItem();
			user.emailOptIn = emailOptIn.isChecked();
			
			JSONObject params = new JSONObject();
			JSONObject json = new JSONObject();
			try {
				
				params.put("first_name", user.firstName);
				params.put("last_name", user.lastName);
				params.put("email", user.email);
				params.put("password", user.password);
				// The confirmation is sent as typed, next to the password, in the JSON body.
				params.put("password_confirmation", confirmPassword.getText().toString());
				params.put("birth_year", user.birthYear);
				params.put("gender", user.gender);
				params.put("email_opt_in", user.emailOptIn);
				json.put("user", params);
			} catch (JSONException e) {
				// If the JSON body cannot be built, the error is logged and no request is sent.
				App.logError(TAG, null, e);
				return;
			}
			
			UserTask task = new UserTask(activity, true, UserTask.USER_CREATE, json, new SimpleDataTransferListener(activity) {

							public void onTaskComplete(JSONObject json_data, int errorCode) {
								try{
									
									if (errorCode == 2){
											String errorMsg = "unable to connect to scripture-reader.example. Check your internet connection.";
											Alert.showAlert("Connection error",errorMsg, this.activity);
									}else {
										// A code-1 answer without an "error" key falls through to
										// the field-message listing below, as does a code-0 answer
										// with no user or with an id of 0 or less.
										if (errorCode == 1){
											if (json_data.has("error")) {
												Alert.showAlert("Account Creation", json_data.getString("error"), this.activity);
												return;
											}
										}else if (json_data.has("user")) {
											JSONObject jsonProfile = json_data.getJSONObject("user");
											// A positive id is the only success test; a user
											// object without one is treated as validation errors.
											if (jsonProfile.has("id") && (jsonProfile.getInt("id") > 0)) {
												App a = (App)this.activity;
												a.user = user;
												a.user.syncProfile(jsonProfile);
												// The session is saved right after syncing, before
												// the translation labels are updated from the user's
												// translation.
												CustomHttpClient.saveSession();
												a.navigationSelector.buttonTranslation.setText(a.user.translation);
												a.scriptureTranslationView.setText(CustomApplication.getBible().translationMap.get(a.user.translation));
												//upload profile picture
												File destination = new File(activity.getExternalFilesDir(null),"final_avatar.jpg");
												// The avatar is uploaded only when the file exists
												// in the external files directory, and it is keyed
												// by the new user id.
												if (destination.exists()) {
													UploadUserPhotoTask uploadTask = new UploadUserPhotoTask(a, false, null);
													uploadTask.execute(Integer.valueOf(a.user.id).toString(), PhotoTool.getFinalImageFileLocation(a).getPath());
												}
												// This is the activity's own toggleScreen, not this
												// view's panel switch.
												a.toggleScreen(3);
												a.getWindow().getDecorView().invalidate();
												StringBuilder msg = new StringBuilder();
												msg.append("A verification email has been sent to \""+ user.email + "\". ");
												msg.append("Please check it to confirm your email address. ");
												msg.append("Check your SPAM folder if you do not see this email after a few minutes.");
												
												Alert.showAlertDialog("Account Created", msg.toString(), true, "Ok", false, "Not now", a, new Alert.OnPositiveButtonClickListener() {
													public void onButtonClickListener(){
														// Pressing the positive button starts the activity's
														// explain database download; pressing the negative
														// one skips it.
														SignupScreen.this.activity.startDownloadingExplainDB();
													}
												});
												return;				
											}
										}
										// each key holds an array of validation messages for that field
										StringBuilder errorMsg = new StringBuilder();
										// Each key is treated as a field name and each array entry
										// becomes one line, so {"email": ["has already been
										// taken"]} yields "email has already been taken".
										Iterator iterator = json_data.keys();
										 while (iterator.hasNext()) {
										        String key = (String) iterator.next();
										        // A key whose value is not an array is shown with
										        // its plain value.
										        JSONArray array = json_data.optJSONArray(key);
										        if (array == null) {
										        	errorMsg.append(key).append(" ").append(json_data.get(key).toString()).append("\n");
										        	continue;
										        }
										    	 for(int i = 0; i < array.length(); i++){
										    		 errorMsg.append(key).append(" ").append(array.get(i).toString()).append("\n");
										    	 }
										 }
										Alert.showAlert("Account Creation", errorMsg.toString(), activity);
									}
								}catch(JSONException e) {
									App.logError(TAG, null, e);
								}
							}
					});
		// The task gets all its input from its constructor, so an empty argument array is passed.
		task.execute(new String[] {});
		}
		
		@Override
		public void onClick(View view) {
			switch (view.getId()){
			
				case R.id.buttonCamera:
					activity.photoTool.startCamera();
				break;
				
				case R.id.buttonPhotoAlbum:
					activity.photoTool.selectPhoto();
				break;
				
				case R.id.buttonScreen1to2:
					// Panel 2 is reached only when validation passes; otherwise the alert from
					// screenOneValidate stays on screen.
					if (screenOneValidate()){

						toggleScreen(SignupScreen.SCREEN_2);
					}
				break;
				
				case R.id.buttonScreen2to1:
					toggleScreen(SignupScreen.SCREEN_1);
				break;
				
				case R.id.buttonScreen2to3:
					toggleScreen(SignupScreen.SCREEN_3);
				break;
				
				case R.id.buttonScreen3to2:
					toggleScreen(SignupScreen.SCREEN_2);
				break;
				
				case R.id.buttonSignup:					
					createUser();
					break;
			}
		}
		
		  /**
		   * Registered only on the confirm-password field, so this fires from its action key. It
		   * returns true to consume the event, and false when currentScreen holds no known panel.
		   */
		  @Override  
		  public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {  
			  if (currentScreen == SCREEN_1){
				  if (screenOneValidate()){
					  toggleScreen(SCREEN_2);
				  }
			  }else if (currentScreen == SCREEN_2){
				  toggleScreen(SCREEN_3);
			  }else if(currentScreen == SCREEN_3){
				  createUser();
			  }else{
				  return false;
			  }
			  return true;
		  }
}
