/*
 * Builds the profile form inside a LinearLayout, fills it from the activity's user, and sends
 * edits to the server. The constructor inflates the layout, fills the gender and birth-year
 * spinners, and wires the camera, album and update controls. initialize then copies the current
 * user into the fields. The update button and an editor action on the confirm-password field both
 * run updateProfile. It validates the form, copies it into a user object and posts it through a
 * UserTask; on success it stores the user and session, may upload the new photo, and switches
 * screens.
 */
package com.welberia.ebible;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.welberia.ebible.httpclients.CustomHttpClient;

import java.io.File;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/* Controller and Model for profile screen. */
public class ProfileScreen extends LinearLayout implements View.OnClickListener, TextView.OnEditorActionListener {
	protected final String TAG = getClass().getSimpleName();
	/**
	 * Cast from the constructor's context, so this view must be inflated inside an App. It also
	 * owns the alerts and tasks started here.
	 */
	private App activity;
	public TextView userProfile;
	public EditText firstName;
	public EditText lastName;
	public EditText email;
	public EditText password;
	public EditText confirmPassword;
	public Spinner genderSpinner;
	public Spinner birthYearSpinner;
	public ImageView profilePic;
	/**
	 * Read when an update succeeds: when true, the saved final avatar is uploaded. It goes back to
	 * false only when that upload task completes.
	 */
	public boolean pictureChanged;
	public Uri selectedImage;
	public TextView cameraLink;
	public TextView albumLink;
	public CheckBox emailOptIn;
	public Button updateButton;
	private User user;
	
	public ProfileScreen(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.activity = (App)context;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.profile_screen, this, true);
		userProfile = (TextView)findViewById(R.id.userProfile);
		firstName = (EditText)findViewById(R.id.editFirstName);
		lastName = (EditText)findViewById(R.id.editLastName);
		email = (EditText)findViewById(R.id.editTextEmail);
		password = (EditText)findViewById(R.id.editTextPassword);
		confirmPassword = (EditText)findViewById(R.id.editTextConfirmPassword);
		// Editor actions on the last field submit the form; see onEditorAction.
		confirmPassword.setOnEditorActionListener(this);
		genderSpinner = (Spinner)findViewById(R.id.spinnerGender);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context, R.array.gender_types, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		genderSpinner.setAdapter(adapter);
		Date dt = new Date();
		// Date.getYear counts from 1900, so adding 1900 gives the calendar year.
		int start = dt.getYear() + 1900;
		int ii = 0;
		String[] years = new String[100];
		// Index 0 holds the current year and each following index one year earlier, 100 years in
		// all; initialize walks the same order to find a user's year.
		for (int i=start; i>(start-100); i--) {
			years[ii] = Integer.valueOf(i).toString();
			ii++;
		}
		birthYearSpinner = (Spinner)findViewById(R.id.spinnerBirthYear);
		ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, years);
		adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		birthYearSpinner.setAdapter(adapter2);
		// Default selection: with current year Y, index 30 holds Y-30.
		birthYearSpinner.setSelection(30);
		profilePic = (ImageView)findViewById(R.id.imageViewProfilePic);
		pictureChanged = false;
		cameraLink = (TextView)findViewById(R.id.buttonCamera);
		cameraLink.setTag(0);
		cameraLink.setOnClickListener(this);
		cameraLink.setOnTouchListener(new BasicOnTouchListener());
		// The camera option is hidden when the camera hardware check fails; the album option
		// always stays.
		if (!BaseActivity.checkCameraHardware()) {
			cameraLink.setVisibility(View.GONE);
		}
		albumLink = (TextView)findViewById(R.id.buttonPhotoAlbum);
		albumLink.setTag(1);
		albumLink.setOnClickListener(this);
		albumLink.setOnTouchListener(new BasicOnTouchListener());
		emailOptIn = (CheckBox)findViewById(R.id.checkBoxEmailOptIn);
		updateButton = (Button)findViewById(R.id.buttonUpdate);
		updateButton.setOnClickListener(this);
		// Changes only the heading text, and only when the configured server name matches the
		// staging host, ignoring case.
		if (App.getServer().equalsIgnoreCase("staging-server.example")) {
			userProfile.setText("Profile(staging)");
		}
	}
	
	/**
	 * Must run after activity.user is set, since every field reads from it.
	 */
	public void initialize()  {
		User user = activity.user;
		firstName.setText(user.firstName);
		lastName.setText(user.lastName);
		email.setText(user.email);
		emailOptIn.setChecked(user.emailOptIn);
		Date dt = new Date();
		int start = dt.getYear() + 1900;
		int i = start;
		int selectedIndex = 0;
		// Counts down from the current year exactly as the constructor built the list, so
		// selectedIndex equals the spinner position. A birth year in the future or 100 or more
		// years back matches nothing, and the earlier selection stays.
		while (i > (start -100)) {
			if (i == user.birthYear) {
				birthYearSpinner.setSelection(selectedIndex);
			}
			selectedIndex++;
			i--;
		}
		// A null or "male" gender selects the first entry; any other value selects the second.
		if (user.gender == null || user.gender.equals("male")) {
			genderSpinner.setSelection(0);
		} else {
			genderSpinner.setSelection(1);
		}
		// Shows the locally cached avatar only if its file already exists; otherwise the layout's
		// own image stays.
		Uri finalUri = activity.photoTool.getFinalImageFileLocation();
		File finalImageFile = new File(finalUri.getPath());
		if (finalImageFile.exists()) {
			setImage(finalUri);  // show cached image as profile pic
		}
	}
	
	/**
	 * Checks every rule before returning, so one alert lists all problems at once. Two empty
	 * password fields are equal, so leaving both blank passes and keeps the password unchanged.
	 */
	public boolean validate() {
		StringBuilder errorMsg = new StringBuilder();
		boolean valid = true;
		String first = firstName.getText().toString();
		String last = lastName.getText().toString();
		String emailAddress = email.getText().toString();
		String pass = password.getText().toString();
		String passConfirm = confirmPassword.getText().toString();
		if (first.equals("")) {
			valid = false;
			errorMsg.append("First name is blank.\n");
		}
		if (last.equals("")) {
			valid = false;
			errorMsg.append("Last name is blank.\n");
		}
		if (!Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches()) {
			valid = false;
			errorMsg.append("Invalid email format.\n");
		}
		if (!pass.equals(passConfirm)) {
			valid = false;
			errorMsg.append("Password is not the same.\n");
		}
		if (!valid) {
			Alert.showAlert(
					"Error", 
    				errorMsg.toString(), 
    				activity
    				);
		}
		return valid;
	}

	public void updateProfile() {
		if (validate()) {
			// Edits the object returned by CustomApplication.getUser_2; it becomes the activity's
			// user only after the server confirms the update.
			user = CustomApplication.getUser_2();
			user.firstName = firstName.getText().toString();
			user.lastName = lastName.getText().toString();
			user.email = email.getText().toString();
			// The spinner items are the year strings built in the constructor, so this parse
			// yields the chosen year.
			user.birthYear = Integer.valueOf((String)birthYearSpinner.getSelectedItem());
			user.gender = (String)genderSpinner.getSelectedItem();
			user.emailOptIn = emailOptIn.isChecked();
			// A blank password field leaves the stored password as it was and keeps both password
			// keys out of the request below.
			if (!password.getText().toString().equals("")) {
				user.password = password.getText().toString();
			}
			JSONObject userJson = new JSONObject();
			JSONObject bodyJson = new JSONObject();
			try {
				userJson.put("first_name", user.firstName);
				userJson.put("last_name", user.lastName);
				userJson.put("email", user.email);
				userJson.put("birth_year", user.birthYear);
				userJson.put("gender", user.gender);
				userJson.put("email_opt_in", user.emailOptIn);
				if (!password.getText().toString().equals("")) {
					userJson.put("password", user.password);
					userJson.put("password_confirmation", confirmPassword.getText().toString());
				}
				// The request body nests every field under a single "user" key.
				bodyJson.put("user", userJson);
			} catch (JSONException e) {
				// A JSON failure is only logged: no request is sent and no alert is shown.
				App.logError(TAG, null, e);
				return;
			}
	
			UserTask userTask = new UserTask(activity,
					true, 
					UserTask.USER_UPDATE, 
					bodyJson, 
					new SimpleDataTransferListener(activity) {
						public void onTaskComplete(final JSONObject data, final int statusCode) {
							try {
								// A null body or any nonzero status code counts as failure.
								if (data == null || statusCode != 0) {
									Alert.showAlert(
											"Profile Update",
											"unable to update user profile on eBible.com",
											activity
											);
									return;
								} else  if (data.has("user")) {
									JSONObject u = data.getJSONObject("user");
									// Success needs a positive user id in the reply. A "user"
									// object without one falls through to the key loop below,
									// where reading "user" as an array throws and the generic
									// failure alert appears.
									if (u.has("id") && u.getInt("id") > 0) {
										App a = (App)activity;
										// Preferences are saved and the activity's user replaced
										// before the session is saved and before the photo upload
										// reads a.user.id.
										user.savePreferences();
										a.user = user;
										CustomHttpClient.saveSession();
										if (pictureChanged) {
											// The upload starts only if the final avatar file
											// exists in the app's external files directory;
											// without it pictureChanged stays true.
											File uploadFile = new File(a.getExternalFilesDir(null), "final_avatar.jpg");
											if (uploadFile.exists()) {
												UploadUserPhotoTask uploadUserPhotoTask = new UploadUserPhotoTask(
														a, 
														false, 
														new SimpleDataTransferListener(a) {
															public void onTaskComplete() {
																pictureChanged = false;
															}
														});
												uploadUserPhotoTask.execute(
														((Integer)a.user.id).toString(),
														PhotoTool.getFinalImageFileLocation(a).getPath()
														);
											}
										}
										// Reached after every successful update, whether or not a
										// photo upload started; the decor view is invalidated to
										// force a redraw.
										a.toggleScreen(3);
										a.getWindow().getDecorView().invalidate();
										return;
									}
								} else if (data.has("error")) {
									Alert.showAlert(
											"Account Update",
											data.getString("error"),
											activity
											);
									return;
								}
								// Every remaining key is read as an array of messages and shown as
								// "key message", one per line. A key whose value is not an array
								// throws, which is logged and shown as the generic failure alert.
								StringBuilder message = new StringBuilder();
								Iterator keys = data.keys();
								while (keys.hasNext()) {
									String key = (String)keys.next();
									JSONArray jsonArray = data.getJSONArray(key);
									for (int i=0; i<jsonArray.length(); i++) {
										message.append(key).append(" ").append(jsonArray.get(i).toString()).append("\n");
									}
								}
								Alert.showAlert(
										"Account Update",
										message.toString(),
										activity
										);
							} catch (JSONException e) {
								App.logError(TAG, null, e);
								Alert.showAlert(
										"Profile Update",
										"unable to update user profile on eBible.com",
										activity
										);
							}
						}
					}
				);
			userTask.execute();
		}
	}

	/**
	 * Resets to the built-in placeholder first, so a null uri leaves the placeholder shown.
	 */
	public void setImage(Uri selectedImage) {
		this.selectedImage = selectedImage;
		profilePic.setImageDrawable(activity.getResources().getDrawable(R.drawable.android));
		if (selectedImage != null) {
			profilePic.setImageURI(this.selectedImage);  // this is the screen display
		}
	}
	
	@Override
	public void onClick(View v) {
		// Dispatches by view id, not by the tags set in the constructor.
		switch (v.getId()) {
		case R.id.buttonCamera:
			activity.photoTool.startCamera();
			break;
		case R.id.buttonPhotoAlbum:
			activity.photoTool.selectPhoto();
			break;
		case R.id.buttonUpdate:
			updateProfile();
			break;
		}
	}

	/**
	 * Any editor action submits, whatever its action id or key event, and is reported as handled.
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		updateProfile(); // enter on confirm password field triggers the same action as the update button
		return true;  
	}
}
