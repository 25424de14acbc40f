/*
 * Shows up to four Bible translations of the same verse range side by side, each in a text slot
 * with a button naming its translation. The initial JSON, the verse range and the location title
 * arrive as intent extras and fill every slot through updateView. Pressing a slot's button opens a
 * translation picker, using the slot index as the request code. The picked translation is then
 * fetched on the journal thread pool, and its result is fed back through updateView.
 */
package com.welberia.ebible;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.welberia.ebible.usertasks.CompareToolTask;
import com.welberia.ebible.usertasks.CustomThreadPoolExecutor;
import com.welberia.ebible.usertasks.TaskResults;
import com.welberia.ebible.usertasks.TaskRunnable;
import com.welberia.ebible.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompareToolActivity extends CommonActivity 
{
	/**
	 * Slot index and request code are the same value, so onActivityResult can use the request code
	 * directly as an index into button and verse.
	 */
	public static final int[] BUTTON_REQUEST_CODE = {0, 1, 2, 3};
	
	TextView[] verse = null;
	Button[] button = null;
	
    Header mHeader;
    BroadcastReceiver mPurchaseFinishedReceiver = null;
	
    int startVerseId;
    int endVerseId;
    String locationStr;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.compare_tool_layout);
		
		verse = new TextView[4];
		button = new Button[4];
		
		mPurchaseFinishedReceiver = new PurchaseFinished();
		
		verse[0] = (TextView)findViewById(R.id.verse1);
		verse[1] = (TextView)findViewById(R.id.verse2);
		verse[2] = (TextView)findViewById(R.id.verse3);
		verse[3] = (TextView)findViewById(R.id.verse4);
		
		button[0] = (Button)findViewById(R.id.button1);
		button[1] = (Button)findViewById(R.id.button2);
		button[2] = (Button)findViewById(R.id.button3);
		button[3] = (Button)findViewById(R.id.button4);
		
		for (int i = 0; i < button.length; i++)
		{
			// The tag stores the slot index as an Integer, which the click handler casts back to
			// find the slot.
			button[i].setTag(i);
			button[i].setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) 
				{
					Button button = (Button)v;
					
					startSelectTranslationActivity((Integer)button.getTag(), button.getText().toString());
				}
			});
		}
			
        mHeader = (Header)findViewById(R.id.compareToolHeaderId);
        mHeader.setVisibility(0, 4);
        mHeader.setRightButtonText("Close");
        
        mHeader.setHeaderListener
        (new Header.HeaderListener()
        {
            @Override
            public void onSearchButtonClicked()
            {
            }
            
            @Override
            public void onRightButtonClicked() 
            {
            	finishActivity();
            }
            
            @Override
            public void onLeftButtonClicked()
            {
            }
        });
        
		Intent in = getIntent();
		String jsonString = in.getStringExtra("COMPARE_TOOL_STRING");
		// Both ids fall back to -1 when the extra is absent and are later passed unchanged to the
		// fetch task.
		startVerseId = in.getIntExtra("START_VERSE_ID", -1);
		endVerseId = in.getIntExtra("END_VERSE_ID", -1);
		locationStr = in.getStringExtra("LOCATION_STRING");
		
		mHeader.setHeaderTitle(locationStr);

		updateView(jsonString);
	}

	@Override
	protected void onResume() 
	{
		/**
		 * This receiver listens to the PURCHASE_FINISHED broadcast.
		 */
		IntentFilter intentFilter = new IntentFilter();
				
		intentFilter.addAction(Utils.BROADCAST_PURCHASE_FINISHED);
				
		// Registered in onResume and unregistered in onPause, so the calls stay paired;
		// unregistering a receiver that was never registered throws.
		registerReceiver(mPurchaseFinishedReceiver, intentFilter);
		
		super.onResume();
	}

	@Override
	protected void onPause() 
	{		
		unregisterReceiver(mPurchaseFinishedReceiver);
		
		super.onPause();
	}
    
    /**
     * This broadcast receiver is used to receive PURCHASE_FINISHED notifications
     */
    private class PurchaseFinished extends PurchaseFinishedReceiver
    {
        @Override
        public void onReceive(
                              Context context, 
                              Intent intent
                              )
        {
            String action = intent.getAction();
			
            // The matching branch is empty; all handling is done by the superclass's onReceive.
            if (action.equals(
                              Utils.BROADCAST_PURCHASE_FINISHED
                              ))
            {
            }
            
            super.onReceive(
                            context, 
                            intent
                            );
        }
    }

	@SuppressLint("DefaultLocale")
	private void updateView(String jsonString)
	{
		try 
		{
			// Outer element i fills slot i, so the outer array must hold at most four entries; its
			// inner array lists that translation's verse objects.
			JSONArray jsonArray = new JSONArray(jsonString);

			for (int i = 0; i < jsonArray.length(); i++)
			{
				JSONArray translationArray = (JSONArray)jsonArray.get(i);

				String verseString = "";
				for (int j = 0; j < translationArray.length(); j++)
				{
					JSONObject json = ((JSONObject)(translationArray.get(j)));
					JSONObject scriptureJSON = json.getJSONObject("scripture");
					// The verses' contents are concatenated in order, and the button label is
					// overwritten on each verse, so the last verse's translation name wins.
					verseString += scriptureJSON.getString("content");

					button[i].setText(scriptureJSON.getString("translation").toUpperCase());
				}
				
				// strip markup tags from the verse text
				verseString = verseString.replaceAll("<(.*?)>","");
				// The non-greedy pattern removes each tag on its own, for example "<b>In</b> the"
				// becomes "In the".
				verse[i].setText(verseString);
			}
		} 
		catch (JSONException e) 
		{
			// On malformed JSON the slots already filled keep their new text, and the rest keep
			// their old text.
			e.printStackTrace();
		}
	}

	private void startSelectTranslationActivity(int buttonIndex, String translation) 
	{
		Intent intent = new Intent(getApplicationContext(),	SelectTranslationActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		
		// The button's current label is sent so the picker knows the current choice.
		intent.putExtra("TRANSLATION", translation);
		
		startActivityForResult(intent, BUTTON_REQUEST_CODE[buttonIndex]);
	}
	
	@Override
	public void onBackPressed() 
	{
		finishActivity();
	}
	
	public void finishActivity()
	{
		finish();
		// The same fade-out animation is used for both entering and exiting.
		overridePendingTransition(R.anim.fade_out, R.anim.fade_out);		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Accepts only request codes 0 to 3, so results from any other request code are passed
		// straight to super.
		if (requestCode >= 0 && BUTTON_REQUEST_CODE.length > requestCode)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				String selectedTranslationCode = data.getStringExtra("SELECTED_TRANSLATIN");

				// The label updates at once, before the fetch finishes, and the verse text follows
				// when the task completes.
				button[requestCode].setText(selectedTranslationCode);

				CustomThreadPoolExecutor threadPool = CustomApplication.getJournalThreadPool();

				CompareToolTask task = new CompareToolTask(startVerseId, endVerseId, requestCode, selectedTranslationCode, new CompareToolRunnable());
				
				threadPool.submitTask(task);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

    private class CompareToolRunnable extends TaskRunnable
    {
        @Override
        public void run()
        {
            TaskResults<?> result = getTaskResult();
            
            // The task result is expected to be a JSONArray in the same shape updateView parses.
            JSONArray json = (JSONArray)result.getResult();
            
            updateView(json.toString());
        }
    }

}
