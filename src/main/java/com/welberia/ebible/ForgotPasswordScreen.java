/*
 * Inflates a forgot-password form into this LinearLayout and sends a ForgotPasswordTask for the
 * typed address to the shared journal thread pool. Both the keyboard Done action and the send
 * button go through the same validate-then-send path. An address that fails Android's email
 * pattern shows an error alert and sends nothing. The context must be an App, because the
 * constructor casts it.
 */
package com.welberia.ebible;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welberia.ebible.usertasks.CustomThreadPoolExecutor;
import com.welberia.ebible.usertasks.ForgotPasswordTask;

/**
 * Handles the Forgot password functionality
 *
 */
public class ForgotPasswordScreen extends LinearLayout{

	protected final String TAG = this.getClass().getSimpleName();

	private App activity;

	public EditText editForgotPassEmail;
	public Button sendInstruction;

	public ForgotPasswordScreen(Context context, AttributeSet attr) {
		super(context, attr);
		// Casting fails with ClassCastException if this view is inflated with any context that is
		// not an App.
		this.activity = (App) context;

		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mInflater.inflate(R.layout.forgot_password, this, true);

		editForgotPassEmail = (EditText)findViewById(R.id.editForgotPassEmail);
		sendInstruction = (Button)findViewById(R.id.sendInstruction);

		editForgotPassEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Done is consumed only when the address is valid and the task is sent. An invalid
				// address or any other action returns false, leaving the default editor handling
				// in place.
				if(actionId == EditorInfo.IME_ACTION_DONE) {
				    if(isEmailValid()){
				    	// Now send instruction
				    	sendInstruction();
				    	return true;
				    }
				}
				return false;
			}
		});

		sendInstruction.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
			    if(isEmailValid()){
			    	// Now send instruction
			    	sendInstruction();
			    }
			}
		});
	}

	private void sendInstruction() {
		final String email_id = editForgotPassEmail.getText().toString();
		// The task gets an InstructionSentRunnable, whose run body is empty, so this screen itself
		// shows nothing after submission.
		CustomThreadPoolExecutor journalThreadPool = CustomApplication.getJournalThreadPool();
		ForgotPasswordTask forgotPass = new ForgotPasswordTask(
				email_id, new InstructionSentRunnable());
		journalThreadPool.submitTask(forgotPass);
	}

	private boolean isEmailValid() {
		final String email_id = editForgotPassEmail.getText().toString();

		boolean ret = true;
		// The pattern must match the whole text, so empty input or text with surrounding spaces
		// fails and shows the alert.
		if (!Patterns.EMAIL_ADDRESS.matcher(email_id).matches()) {
			Alert.showAlert("Error", "Invalid email format." + "\n", this.activity);
			ret = false;
		}
		return ret;
	}

	class InstructionSentRunnable implements Runnable {

		@Override
		public void run() {

		}

	}
}
