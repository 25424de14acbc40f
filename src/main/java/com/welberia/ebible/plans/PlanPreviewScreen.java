/*
 * Shows one reading plan (header with title, description, image and reading progress, over a
 * pull-to-refresh list of its detail items from the plans database), or, instead, a list of
 * completed plans. The plan on show is kept in the PlanSyncEngine singleton, and the click
 * handlers and adapters read it from there each time. A single button either starts a background
 * download of the details or flips the subscription, chosen by the plan's downloading state.
 * startUpdating posts message 102 to the engine handler and queues a download task, whose runnable
 * posts 103 and lowers the engine's task count. A later onDownloadingFinished for the same plan
 * reloads the screen.
 */
package com.welberia.ebible.plans;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.welberia.ebible.CustomApplication;
import com.welberia.ebible.R;
import com.welberia.ebible.ScriptureLocation;
import com.welberia.ebible.database.PlanDetailsCursor;
import com.welberia.ebible.database.PlansDatabase;
import com.welberia.ebible.usertasks.BackgroundJobsThreadPool;
import com.welberia.ebible.usertasks.BackgroundMultiThreadPool;
import com.welberia.ebible.usertasks.ReadingPlanDetailDownloadingTask;
import com.welberia.ebible.usertasks.SubscribeTask;
import com.welberia.ebible.usertasks.TaskResults;
import com.welberia.ebible.usertasks.TaskRunnable;
import com.welberia.ebible.utils.Utils;

import java.util.ArrayList;

public class PlanPreviewScreen extends RelativeLayout implements PlanSyncEngine.PlanDetailsDownloadingListener {
		
	PullToRefreshListView planPreviewList = null;
	ListView listView = null;
	PlanDetailsListAdapter adapter = null;
	PlansListAdapter completedListAdapter = null;	
	TextView planTitle = null;	
	TextView planDescription = null;	
	TextView planPreviewSuggestedLength = null;	
	ImageView planImage = null;
	LinearLayout planPreviewLatestReading = null;
	ProgressBar planPreviewProgress = null;
	
	LinearLayout planPreviewLayout = null;
	
	Button buttonState = null;	
	ProgressBar progressDownloading = null;
	
	PlansActivity mActivity = null;
	
	public PlanPreviewScreen(Context context, AttributeSet attrs) {		
		super(context, attrs);
		
		// The context must be a PlansActivity, or this cast throws while the view is being built.
		mActivity = (PlansActivity) context;
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService
		      (Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with attach set to true makes the layout's views children of this view, which
		// every findViewById below relies on.
		inflater.inflate(R.layout.plans_preview, this, true);
		
		ImageView imageState = (ImageView) this.findViewById(R.id.imageState);
		// The layout may not contain this view, hence the null check.
		if (imageState != null) {
			imageState.setVisibility(View.GONE);
		}
		
		
		planPreviewList = (PullToRefreshListView) findViewById(R.id.planPreviewList);		
		// The inner ListView is kept so getItem can subtract its header rows from click positions.
		listView = planPreviewList.getRefreshableView();
		
		planTitle = (TextView) findViewById(R.id.planPreviewTitle);		
		planDescription = (TextView) findViewById(R.id.planPreviewDescription);
		planPreviewSuggestedLength = (TextView) findViewById(R.id.planPreviewSuggestedLength);
		planImage = (ImageView) findViewById(R.id.planPreviewImage);		
		planPreviewLatestReading = (LinearLayout) findViewById(R.id.planPreviewLatestReading);
		planPreviewProgress = (ProgressBar) findViewById(R.id.planPreviewReadingProgress);
		planPreviewLayout = (LinearLayout) findViewById(R.id.planPreviewLayout);
		
		buttonState = (Button) findViewById (R.id.buttonDownload);	
		progressDownloading = (ProgressBar) findViewById (R.id.progressDownloading);		
		
		planPreviewList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				
				// The pull indicator is closed at once. Progress is shown through the button state
				// that startUpdating redraws, and no forced download is requested.
				refreshView.onRefreshComplete();
				startUpdating(false);
			}
		});
				
			
		planPreviewList.onRefreshComplete();		
		planPreviewList.setOnItemClickListener(new AdapterView.OnItemClickListener() {			
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,long id) {
				// Taps act only in plan-details mode, because the lookup below reads the details
				// adapter's cursor.
				if (PlanSyncEngine.getInstance().getScreenMode() == PlanConstants.ScreenMode.SCREEN_TYPE_PLAN_DETAILS) {
					
					// The position counts the list's header rows, and getItem converts it to a
					// cursor row.
					PlanDetails preview = adapter.getItem(pos);				
					
						
					// The location is built in the user's current translation.
					ScriptureLocation location = new ScriptureLocation(CustomApplication.getUser_2().translation, preview.start_book, Integer.valueOf(preview.start_chapter));
					location.setVerse(preview.start_verse);
					
					Utils.sendShowScriptureBroadcast(location);					
					mActivity.finishActivity();
					
					Plan plan = PlanSyncEngine.getInstance().getPlan();
					// Reading mode starts only when the tapped item is the next unread one of a
					// subscribed, non-daily plan. For example, with nextSeqId 5, tapping item 5
					// starts it, while tapping item 3 only opens the passage.
					if (!plan.isDailyVerse() && plan.isPlanSubscribed() && ( adapter.getNextSeqId() == preview.sequence_id ) ) {
						CustomApplication.setPlan(plan);
						CustomApplication.setPlanPreview(preview);					
						CustomApplication.setUserReadingPlanStatus(true);
						Utils.sendStartReadingPlanBroadcast(getContext());
					}
				}
			}});
		
		buttonState.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Plan plan = PlanSyncEngine.getInstance().getPlan();
				// The states match the labels drawn in updatePlanDetails: 0 downloads, 1 toggles
				// the subscription, and 2 ("Downloading...") has no case, so taps are ignored.
				switch(plan.detailsDownloadingState()) {
				case 0:
					startUpdating(false);
					break;
				case 1:					
					// The pending mark is saved and drawn before the task is queued, so the screen
					// reflects it while SubscribeTask runs. The task receives the negation of the
					// current subscription state.
					plan.setPending();
					PlansDatabase.getInstance().updatePlan(plan);
					updatePlanDetails();										
					
					BackgroundJobsThreadPool threadPool = CustomApplication.getBackgroundThreadPool();
					SubscribeTask task = new SubscribeTask(plan, plan.subscription_id, (plan.isPlanSubscribed()) ? false : true, PlanSyncEngine.getHandler());
					threadPool.submitTask(task);
					
					break;
				}
			}

			
		});
	}

	public void downloadingFinished() {
		
	}
	
	/* starts downloading the plan details when the network is available */
	public void startUpdating(boolean bForceDownloading) {
		// Without a network this does nothing, and no message is shown.
		if (CustomApplication.isNetworkAvailable()) {
			Plan plan = PlanSyncEngine.getInstance().getPlan();
			
			Handler handler = PlanSyncEngine.getHandler();
			// arg1 carries the plan id and arg2 is -1.
			handler.obtainMessage(102, plan.plan_id, -1).sendToTarget();
			
			// The plan is marked before updatePlanDetails redraws the button from
			// detailsDownloadingState.
			plan.setDownloading();
			
			updatePlanDetails();
			
			// The task is told whether details already exist and whether to force the download.
			// Its result is handled by ReadingPlanItemDownloadRunnable.
			ReadingPlanDetailDownloadingTask dataTask = new ReadingPlanDetailDownloadingTask(plan.plan_id, plan.isDetailsDownloaded(), bForceDownloading, new ReadingPlanItemDownloadRunnable());
			BackgroundMultiThreadPool threadPool = CustomApplication.getBackgroundMultiThreadPool();
			threadPool.submitTask(dataTask);
		}
	}
	
	/**
	 * This shows the header again, which showCompletedPlans hides. When updateView is false, the
	 * views keep the previous plan's content until updatePlanDetails runs.
	 */
	public void setPlan(Plan plan, boolean updateView) {
		planPreviewLayout.setVisibility(View.VISIBLE);
		PlanSyncEngine.getInstance().setPlan(plan);
		planPreviewList.onRefreshComplete();
		if (updateView) {
			updatePlanDetails();
		}
	}
	
	public void updatePlanDetails() {
		
		planPreviewLatestReading.setVisibility(View.GONE);
		Plan plan = PlanSyncEngine.getInstance().getPlan();
		
		if (plan.isPlanSubscribed() && !plan.isDailyVerse()) {
			planPreviewLatestReading.setVisibility(View.VISIBLE);
		}
		
		// For example, with 30 total items and 12 read, the bar is 12/30 full.
		planPreviewProgress.setMax(plan.total_items);
		planPreviewProgress.setProgress(plan.read_items_count);
		planTitle.setText(plan.title);
		planDescription.setText(plan.description);
		planPreviewSuggestedLength.setText(plan.getReadingPercentageString());
		
		planImage.setImageBitmap(mActivity.getPlanImage(plan.plan_id));		
		
		// The adapter is made once and reused. Later calls swap its cursor, and changeCursor
		// closes the old one.
		if (adapter == null) {
			adapter = new PlanDetailsListAdapter(getContext(), null);
		}
		
		PlanDetailsCursor cursor;
		if (plan.isDailyVerse()) {
			// Daily-verse plans use a separate query that takes the current run-now string.
			cursor = PlansDatabase.getInstance().getDailyVersesPlanDetails(plan.plan_id, Utils.getRunNowString());
		}
		else {
			cursor = PlansDatabase.getInstance().getPlanDetails(plan.plan_id);
		}
		
		
		// The next sequence id is derived from the last one read. It is set before changeCursor so
		// that rows bound on the rebind compare against the new value.
		int nextSeqId = PlansDatabase.getInstance().getPlanDetailsNextSeqId(plan.plan_id, plan.last_sequence_id);
		// Setting the adapter here also replaces the completed-plans adapter if that list was
		// showing.
		this.planPreviewList.setAdapter(adapter);
		adapter.setNextSeqId(nextSeqId);
		adapter.changeCursor(cursor);
		// This scrolls near the first unread entry. For example, with 12 read, selection goes to
		// list position 13.
		planPreviewList.getRefreshableView().setSelection(plan.read_items_count + 1);
		
		// Any other state leaves the button as it was last drawn.
		switch (plan.detailsDownloadingState()) {
		case 0:
			buttonState.setBackgroundResource(R.drawable.red_button_background);
			buttonState.setText("  Download  ");			
			planPreviewProgress.setVisibility(View.GONE);	
			planPreviewSuggestedLength.setVisibility(View.GONE);
			progressDownloading.setVisibility(View.GONE);			
			break;
		case 1:
			if (plan.isPlanSubscribed())
				buttonState.setText("Unsubscribe");
			else
				buttonState.setText(" Subscribe ");
			buttonState.setVisibility(View.VISIBLE);
			progressDownloading.setVisibility(View.GONE);			
			planPreviewProgress.setVisibility(View.VISIBLE);
			planPreviewSuggestedLength.setVisibility(View.VISIBLE);
			buttonState.setBackgroundResource(R.drawable.red_button_background);
			break;			
		case 2:
			buttonState.setText("Downloading...");
			// A transparent background makes the button read as a label while the spinner is
			// shown.
			buttonState.setBackgroundColor(Color.TRANSPARENT);
			planPreviewProgress.setVisibility(View.GONE);
			planPreviewSuggestedLength.setVisibility(View.GONE);
			progressDownloading.setVisibility(View.VISIBLE);	
			break;
		}		
	}
	
	/**
	 * The adapter is made once. Later calls reload the completed plans from the database through
	 * refreshView.
	 */
	public void showCompletedPlans() {
		planPreviewLayout.setVisibility(View.GONE);
		if (completedListAdapter == null)
			completedListAdapter = new PlansListAdapter();
		
		this.planPreviewList.setAdapter(completedListAdapter);
		completedListAdapter.refreshView();		
	}
	
	//List Adapter for showing plan details
	public class PlanDetailsListAdapter extends CursorAdapter {
		
		/**
		 * Rows with a lower sequence id are drawn as read (checked), higher ones as locked (grey
		 * and disabled), and an equal one keeps the defaults as the current reading.
		 */
		int nextSeqId = 0;

		public PlanDetailsListAdapter(Context context, Cursor c) {
			super(context, c);
			
		}
		
		public int getNextSeqId() {
			return nextSeqId;
		}

		public void setNextSeqId(int nextSeqId) {
			this.nextSeqId = nextSeqId;
		}

		@Override
		public PlanDetails getItem(int position) {
			PlanDetailsCursor c = (PlanDetailsCursor) this.getCursor();
			// Cursor rows exclude header rows. For example, with one header, list position 1 maps
			// to row 0.
			c.moveToPosition(position - listView.getHeaderViewsCount());			
			PlanDetails item = c.getPlanPreview();
			return item;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			
			TextView planPreviewTitle = (TextView) view.findViewById(R.id.planPreviewItemTitle);
			TextView planPreviewLocation = (TextView) view.findViewById(R.id.planPreviewItemLocation);
			CheckBox planPreviewCheckBox = (CheckBox) view.findViewById(R.id.planPreviewCheckBox);
			
			PlanDetailsCursor c = (PlanDetailsCursor) cursor;
			PlanDetails item = c.getPlanPreview();
			planPreviewTitle.setText(item.title);
			planPreviewLocation.setText(item.getLocationString());
			
			/* reset the default options */
			view.setFocusable(false);
			planPreviewLocation.setTextColor(Color.parseColor(CustomApplication.getAppContext().getString(R.color.gray_6)));
			planPreviewTitle.setTextColor(Color.parseColor(CustomApplication.getAppContext().getString(R.color.black)));
			planPreviewCheckBox.setVisibility(View.VISIBLE);
			planPreviewCheckBox.setChecked(false);
			planPreviewCheckBox.setEnabled(true);
			
			Plan plan = PlanSyncEngine.getInstance().getPlan();
			
			/* if daily verse mode, then just display item nevertheless */
			if (plan.isDailyVerse()) {
				planPreviewCheckBox.setVisibility(View.GONE);
			}
			else if (plan.isPlanSubscribed()) {
				// With nextSeqId 5, item 3 is checked, item 7 is greyed and disabled, and item 5
				// is left unchecked and enabled.
				if ( c.getSequenceId() < nextSeqId ) {
					planPreviewLocation.setTextColor(Color.parseColor(CustomApplication.getAppContext().getString(R.color.gray_6)));
					planPreviewTitle.setTextColor(Color.parseColor(CustomApplication.getAppContext().getString(R.color.black)));				
					planPreviewCheckBox.setChecked(true);
					planPreviewCheckBox.setEnabled(true);
					view.setFocusable(false);
				}
				else if (c.getSequenceId() > nextSeqId) {
					planPreviewLocation.setTextColor(Color.parseColor(CustomApplication.getAppContext().getString(R.color.gray_11)));
					planPreviewTitle.setTextColor(Color.parseColor(CustomApplication.getAppContext().getString(R.color.gray_11)));				
					planPreviewCheckBox.setChecked(false);
					planPreviewCheckBox.setEnabled(false);
					view.setFocusable(true);
				}
			}
		}

		@SuppressLint("InflateParams")
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) CustomApplication.getAppContext().getSystemService (Context.LAYOUT_INFLATER_SERVICE);
		
			// The row is inflated with no parent, so the root's layout params from the XML are not
			// applied.
			RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.planpreview_list_item, null);
			
			TextView planPreviewTitle = (TextView) view.findViewById(R.id.planPreviewItemTitle);
			TextView planPreviewLocation = (TextView) view.findViewById(R.id.planPreviewItemLocation);
			
			PlanDetailsCursor c = (PlanDetailsCursor) cursor;
			// bindView fills the same texts again right after, so this only sets their first
			// values.
			PlanDetails item = c.getPlanPreview();
			planPreviewTitle.setText(item.title);
			planPreviewLocation.setText(item.getLocationString());
			
			return view;
		}
		
		@Override
		public int getCount() {
			// The list is empty until the plan's details are downloaded, even if the cursor has
			// rows.
			Plan plan = PlanSyncEngine.getInstance().getPlan();
			if (plan.isDetailsDownloaded() == false)
				return 0;
			return super.getCount();
		}
		
	}
	
	public class PlansListAdapter extends BaseAdapter {
		
		ArrayList<Plan> completedPlans = null;

		public PlansListAdapter() {
			completedPlans = PlansDatabase.getInstance().getCompletedPlans();
		}
		
		public void refreshView() {
			completedPlans = PlansDatabase.getInstance().getCompletedPlans();			
			this.notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return completedPlans.size();
		}

		@Override
		public Object getItem(int pos) {
			// Returns the position itself, not the Plan.
			return pos;
		}

		@Override
		public long getItemId(int id) {
			return id;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View currentView, ViewGroup parent) {
			LinearLayout view;
			// A recycled row is reused, and only a missing one is inflated.
			if (currentView == null) {
				LayoutInflater inflater = (LayoutInflater) PlanPreviewScreen.this.getContext().getSystemService (Context.LAYOUT_INFLATER_SERVICE);
			
				view = (LinearLayout) inflater.inflate(R.layout.planpreview_completed_list_item, null);
			}
			else {
				view = (LinearLayout ) currentView;
			}
			
			ImageView planImage = (ImageView) view.findViewById(R.id.planCompletedImage);					
			TextView planTitle = (TextView) view.findViewById(R.id.planCompletedTitle);
			TextView planDesc = (TextView) view.findViewById(R.id.planCompletedDescription);
			TextView planCompletedCount = (TextView) view.findViewById(R.id.planCompletedCount);
			
			Plan plan = completedPlans.get(position);
			
			planImage.setImageBitmap(mActivity.getPlanImage(plan.plan_id));
			planTitle.setText(plan.title);
			planDesc.setText(plan.description);
			// For example, a plan completed 3 times reads "3 times".
			planCompletedCount.setText(plan.completed + " times");
			
			return view;
		}
	}
	
	@Override
	public void onSubscribeClicked(Plan plan, boolean subscribed,
			String resultString) {		
	}


	@Override
	public void onDownloadingStarted(Plan plan) {		
	}


	@Override
	public void onDownloadingFinished(Plan plan, boolean result) {
		
		// Only a result for the plan on show reloads this screen, and the engine's copy is
		// replaced by the plan passed in.
		if (plan.plan_id == PlanSyncEngine.getInstance().getPlan().plan_id) {
			PlanSyncEngine.getInstance().setPlan(plan);
			updatePlanDetails();			
			planPreviewList.onRefreshComplete();			
			adapter.notifyDataSetChanged();
		}
		// The activity's plan list is refreshed for every finished download, whatever plan is
		// shown.
		mActivity.adapter.refreshView();
		
	}
	

	@Override
	public void onMessage(String message) {		
	}
	
	// Implementation of TaskRunnable for downloading plan item details
	private class ReadingPlanItemDownloadRunnable extends TaskRunnable {
		
		public ReadingPlanItemDownloadRunnable() {			
		}

		@Override
		public void run() {
			// The task result is expected to be a Point, whose x and y go out as the arguments of
			// message 103.
			TaskResults<?> result = (TaskResults<?>) getTaskResult();
			Point pointResult = (Point) result.getResult();					
			PlanSyncEngine.getHandler().obtainMessage(103, pointResult.x, pointResult.y).sendToTarget();
			
			// The engine's task count is lowered before the background downloading service is
			// stopped.
			PlanSyncEngine.getInstance().decreaseTaskCount();
			
			CustomApplication.stopBackgroundDownloadingService();
		}		
	}
}
