/*
 * Shows the reading plans in a pull-to-refresh list inside a view flipper, and slides over to a
 * plan preview screen or to the completed-plans view when a row is tapped. The activity registers
 * itself and the preview screen with the PlanSyncEngine singleton and keeps the engine's screen
 * mode in step with the visible page. The engine's download callbacks reload the adapter and end
 * the refresh spinner. Row images are fetched by a background ImageLoader, then cached in
 * planBitmaps on the UI thread, which triggers a redraw. When the activity ends, cached bitmaps
 * are recycled and the loader thread is stopped.
 */
package com.welberia.ebible.plans;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.welberia.ebible.CommonActivity;
import com.welberia.ebible.CustomApplication;
import com.welberia.ebible.Header;
import com.welberia.ebible.ImageLoader;
import com.welberia.ebible.R;
import com.welberia.ebible.SlideAnimator;
import com.welberia.ebible.database.PlansDatabase;

import java.util.ArrayList;
import java.util.HashMap;

public class PlansActivity extends CommonActivity implements ImageLoader.ImageLoadListener,
		PlanSyncEngine.PlanListDownloadingListener {

	PullToRefreshListView mPullRefreshListView;
	PlanPreviewScreen planView = null;
	ListView listView = null;
	PlansListAdapter adapter = null;
	Header plans_header = null;
	ImageLoader mImageLoader = null;
	ViewFlipper readingPlansFlipper = null;
	Animation rightAnimation = null;
	Animation leftAnimation = null;
	View.OnClickListener listenerDownloadItem = null;
	View.OnClickListener listenerSelectItem = null;
	
	/**
	 * One animation instance is shared by every row whose plan details are downloading, so all
	 * spinning icons turn in step.
	 */
	RotateAnimation mRotationAnimation = null;

	@SuppressLint("UseSparseArrays") 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		setContentView(R.layout.plans_layout);

		// Create the rotation animation.
		mRotationAnimation = 
			new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		// The pivot is the centre of the view, at 0.5 of its own width and height. The linear
		// interpolator keeps the speed even, so each 700 ms turn runs into the next without
		// easing. It repeats until stopRotation clears it from the view.
		mRotationAnimation.setInterpolator(new LinearInterpolator());
		mRotationAnimation.setRepeatCount(Animation.INFINITE);
		mRotationAnimation.setDuration(700);
		
		plans_header = (Header)findViewById(R.id.plans_header);
		planView = (PlanPreviewScreen)findViewById(R.id.plan_view);
		
		mPullRefreshListView = (PullToRefreshListView)findViewById(R.id.plansPullToRefreshList);
        listView = mPullRefreshListView.getRefreshableView();
        readingPlansFlipper = (ViewFlipper)findViewById(R.id.readingPlansFlipper);
        rightAnimation = SlideAnimator.inFromRightAnimation(this, 300);
        leftAnimation = SlideAnimator.inFromLeftAnimation(this, 300);
        // Registration has to be repeated in onResume, because onPause removes every listener from
        // the engine.
        PlanSyncEngine.getInstance().registerOwnerCallback(this, planView);
        PlanSyncEngine.getInstance().setScreenMode(PlanConstants.ScreenMode.SCREEN_TYPE_PLANS);
		
        setAllPlansHeader();
        
        // The cache must exist before the adapter is attached, because getView looks up each row's
        // image in it.
        planBitmaps = new HashMap<Integer, Bitmap>();
        adapter = new PlansListAdapter();
        listView.setAdapter(adapter);
        
        mImageLoader = new ImageLoader();
        mImageLoader.setImageLoadListener(this);
        // The loader thread keeps running until finishActivity or onDestroy calls stopThread.
        mImageLoader.start();
        
        // Set a listener to be invoked when the list should be refreshed.
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// With no network the refresh is completed at once, so the spinner does not hang.
				// Otherwise the next update is forced and message code 100 is posted to the
				// engine's handler. The spinner is ended later by onDownloadingFinished.
				if (!CustomApplication.isNetworkAvailable()) {
					mPullRefreshListView.onRefreshComplete();
				} else {
					PlanSyncEngine.getInstance().runNextUpdateWithoutChecking();	
					PlanSyncEngine.getHandler().obtainMessage(100).sendToTarget();
				}
			}
		});
		
		// If a list download started earlier is still running, the spinner is shown now so that
		// the finish callback can close it.
		if (PlanSyncEngine.getInstance().isListDownloadRunning()) {
			mPullRefreshListView.setRefreshing();
		}
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				ArrayList<Plan> allPlans = PlansActivity.this.adapter.getReadingPlans();
				
				readingPlansFlipper.setInAnimation(rightAnimation);
				readingPlansFlipper.setOutAnimation(SlideAnimator.outToLeftAnimation(PlansActivity.this, 300));
				readingPlansFlipper.showNext();
				
				// The position counts the list's header views, so the header count is subtracted
				// to get an index into plans. For example, with one header view and three plans,
				// tapping position 4 gives index 3, which is not less than 3, so the trailing
				// completed-plans row opens. The flipper has already advanced to the same page in
				// both branches.
				if (allPlans.size() > (position - listView.getHeaderViewsCount())) {
					Plan p = allPlans.get(position - listView.getHeaderViewsCount());
					planView.setPlan(p, true);
					setSubscribedPlanHeader(p);
					PlanSyncEngine.getInstance().setScreenMode(PlanConstants.ScreenMode.SCREEN_TYPE_PLAN_DETAILS);
				} else {
					planView.showCompletedPlans();
					setCompletedPlansHeader();
					PlanSyncEngine.getInstance().setScreenMode(PlanConstants.ScreenMode.SCREEN_TYPE_COMPLETED_PLANS);
				}
			}
		});
		
	}
	
	
	private void setAllPlansHeader() {
		// The list header hides header element 0 and shows element 1. Both detail headers reverse
		// this.
		plans_header.setVisibility(0, View.INVISIBLE);
    	plans_header.setVisibility(1, View.VISIBLE);
    	plans_header.setRightButtonBackgroundRes(R.drawable.button_background);
    	plans_header.setRightButtonText("Close");
    	plans_header.setHeaderTitle("Reading Plans");
    	// Each header setter replaces the previous listener. On this page only the right button
    	// acts, and it closes the activity.
    	plans_header.setHeaderListener(new Header.HeaderListener() {
			
			@Override
			public void onSearchButtonClicked() {}
			
			@Override
			public void onRightButtonClicked() {
				finishActivity();	
			}
			
			@Override
			public void onLeftButtonClicked() {}
		});
	}
	
	private void setCompletedPlansHeader() {
		plans_header.setVisibility(0, View.VISIBLE);
		plans_header.setVisibility(1, View.INVISIBLE);
    	plans_header.setLeftButtonText("Plans");
    	plans_header.setHeaderTitle("Completed Plans");
    	// The left button slides back to the list, restores the list header and reloads the
    	// adapter. Unlike moveToPlansList, it leaves the engine's screen mode unchanged.
    	plans_header.setHeaderListener(new Header.HeaderListener() {
			
			@Override
			public void onSearchButtonClicked() {}
			
			@Override
			public void onRightButtonClicked() {}
			
			@Override
			public void onLeftButtonClicked() {
		        readingPlansFlipper.setInAnimation(leftAnimation);
		        readingPlansFlipper.setOutAnimation(SlideAnimator.outToRightAnimation(PlansActivity.this, 300));
		        readingPlansFlipper.showPrevious();
		        setAllPlansHeader();
		        adapter.refreshView();
			}
		});
	}
	
	/**
	 * Rows are the database plans in their stored order, plus one trailing "Completed Plans" row
	 * when any plan is completed.
	 */
	public class PlansListAdapter extends BaseAdapter {
		
		ArrayList<Plan> plans = null;
		/**
		 * Index of the first subscribed plan, or -1 when there is none. The section label is drawn
		 * only on that row, and the same applies to new_plans_first.
		 */
		int subscribed_first = -1;
		int new_plans_first = -1;
		boolean hasCompleted = false;
		
		public PlansListAdapter() {
			plans = PlansDatabase.getInstance().getReadingPlans();
			hasCompleted = PlansDatabase.getInstance().hasCompletedPlans();
			findPlansFirstPositions();
		}
		
		public ArrayList<Plan> getReadingPlans() {
			return plans;
		}
		
		/**
		 * Only the first match of each kind is recorded, so both markers must be -1 before the
		 * scan. For example, subscribed flags true, true, false give subscribed_first 0 and
		 * new_plans_first 2.
		 */
		private void findPlansFirstPositions() {
			for (int pos = 0; pos < plans.size(); pos++) {
				Plan p = plans.get(pos);
				if (p.isPlanSubscribed() && subscribed_first == -1) {
					subscribed_first = pos;
				}
				if (!p.isPlanSubscribed() && new_plans_first == -1) {
					new_plans_first = pos;
				}
			}
		}
		
		/**
		 * Reloads plans and the completed flag from the database, then resets the markers so that
		 * the rescan can find new first positions.
		 */
		public void refreshView() {
			plans = PlansDatabase.getInstance().getReadingPlans();
			hasCompleted = PlansDatabase.getInstance().hasCompletedPlans();
			
			subscribed_first = -1;
			new_plans_first = -1;
			findPlansFirstPositions();
			
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			int size = plans.size();
			// For example, five plans with completed plans present give six rows.
			return (hasCompleted) ? size + 1 : size;
		}

		@Override
		public Object getItem(int pos) {
			// Returns the position itself rather than a plan. Callers read plans through
			// getReadingPlans.
			return pos;
		}

		@Override
		public long getItemId(int id) {
			return id;
		}

		private void startRotation(ImageView view) {
			view.startAnimation(mRotationAnimation);
		}
		
		private void stopRotation(ImageView view) {
			// Clearing the animation keeps a recycled row from spinning after its plan leaves the
			// downloading state.
			view.setAnimation(null);
		}
		
		@SuppressLint("InflateParams") @Override
		public View getView(int pos, View currentView, ViewGroup parent) {
			
			RelativeLayout view;
			
			// Row views are recycled. Each branch below therefore resets the visibility of the
			// parts it uses, so a reused row shows no stale content.
			if (currentView == null) {
				LayoutInflater inflater = (LayoutInflater) PlansActivity.this
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				view = (RelativeLayout)inflater.inflate(R.layout.plans_list_item, null);
			}
			else {
				view = (RelativeLayout)currentView;
			}
			
			ImageView imageState = (ImageView)view.findViewById(R.id.imageState);
			ImageView planImage = (ImageView)view.findViewById(R.id.planImage);
			TextView planTitle = (TextView)view.findViewById(R.id.planTitle);
			TextView planDesc = (TextView)view.findViewById(R.id.planDescription);
			TextView planSubscriptionStatusText = (TextView)view.findViewById(R.id.planSubscribedStateText);
			TextView planSuggestedLength = (TextView)view.findViewById(R.id.planSuggestedLength);
			TextView plansCompleted = (TextView)view.findViewById(R.id.plansCompleted);
			
			RelativeLayout plansDetails = (RelativeLayout)view.findViewById(R.id.plansDetails);
			LinearLayout planLatestReading = (LinearLayout)view.findViewById(R.id.planLatestReading);
			ProgressBar planReadingProgress = (ProgressBar)view.findViewById(R.id.planReadingProgress);
			
			// Positions below plans.size() are plan rows. The single position beyond them is the
			// completed-plans row.
			if (pos < plans.size()) {
			
				plansDetails.setVisibility(View.VISIBLE);
				plansCompleted.setVisibility(View.GONE);
				
				Plan plan = plans.get(pos);
				
				// state icon by details downloading state
				switch (plan.detailsDownloadingState()) {
					case 0:
						stopRotation(imageState);
						imageState.setBackgroundResource(R.drawable.plan_item_state_offline);
						imageState.setVisibility(View.VISIBLE);
						break;
					case 1:
						stopRotation(imageState);
						imageState.setBackgroundResource(R.drawable.plan_item_state_online);
						imageState.setVisibility(View.VISIBLE);
						break;
					case 2:
						imageState.setBackgroundResource(R.drawable.plan_item_state_downloading);
						imageState.setVisibility(View.VISIBLE);
						// Rotation starts only after the downloading background is set, so the new
						// icon is the one that spins.
						startRotation(imageState);
						break;
				}
				
				// hide current status
				planSubscriptionStatusText.setVisibility(View.GONE);
				// Both labels are hidden first and shown again only where they apply, so a
				// recycled row never keeps a section label or reading line that is not its own.
				planLatestReading.setVisibility(View.GONE);
				
				if (plan.isPlanSubscribed()) {
					if (!plan.isDailyVerse()) {
						planLatestReading.setVisibility(View.VISIBLE);
					}
					
					// Subscribed plans
					if (pos == subscribed_first) {
						planSubscriptionStatusText.setVisibility(View.VISIBLE);
						planSubscriptionStatusText.setText("Subscribed Plans");
					}
				} else {
					// Not subscribed - new plans
					if (pos == new_plans_first) {
						planSubscriptionStatusText.setVisibility(View.VISIBLE);
						planSubscriptionStatusText.setText("New Plans");
					}
				}
				
				// current progress
				if (!plan.isDailyVerse()) {
					// The bar's maximum is the plan's total item count and its progress is the
					// number read. Daily-verse plans skip this block.
					planReadingProgress.setMax(plan.total_items);
					planReadingProgress.setProgress(plan.read_items_count);
					planSuggestedLength.setText(plan.getReadingPercentageString());
				}
				
				planTitle.setText(plan.title);
				planDesc.setText(plan.description);
				
				// On a cache miss, the image is cleared so the recycled row does not show another
				// plan's picture. A load is then queued, keyed by plan_id, with the file name set
				// to the id plus ".jpg". When it arrives, handleImageLoaded caches it and the next
				// getView finds it.
				if (planBitmaps.containsKey(plan.plan_id)) {
					planImage.setImageBitmap(planBitmaps.get(plan.plan_id));
				} else {
					planImage.setImageBitmap(null);
					mImageLoader.queueImageLoad(plan.plan_id, plan.getImageUrl(), 
												Integer.toString(plan.plan_id) + ".jpg");
				}
			} else {
				// The completed row hides the plan details and the state icon and shows only its
				// label.
				imageState.setVisibility(View.GONE);
				planSubscriptionStatusText.setVisibility(View.VISIBLE);
				planSubscriptionStatusText.setText("Completed Plans");
				plansDetails.setVisibility(View.GONE);
				plansCompleted.setVisibility(View.VISIBLE);
			}
			
			return view;
		}
	}
	
	public Bitmap getPlanImage(int plan_id) {
		// Returns null for a plan whose image has not loaded.
		return planBitmaps.get(plan_id);
	}
	
	HashMap<Integer, Bitmap> planBitmaps = null;
	
	/**
	 * Puts the engine back into list mode, slides the list in from the left, restores the list
	 * header and reloads the adapter so that subscription changes appear.
	 */
	private void moveToPlansList() {
		PlanSyncEngine.getInstance().setScreenMode(PlanConstants.ScreenMode.SCREEN_TYPE_PLANS);
        readingPlansFlipper.setInAnimation(leftAnimation);
        readingPlansFlipper.setOutAnimation(SlideAnimator.outToRightAnimation(this, 300));
        readingPlansFlipper.showPrevious();
        setAllPlansHeader();
        adapter.refreshView();
	}
	
	private void setSubscribedPlanHeader(final Plan plan) {
		
		// The title is left empty and the left button returns to the list.
		plans_header.setVisibility(0, View.VISIBLE);
		plans_header.setVisibility(1, View.INVISIBLE);
    	plans_header.setLeftButtonText("Plans");
    	plans_header.setHeaderTitle("");
    	
    	plans_header.setHeaderListener(new Header.HeaderListener() {
			@Override
			public void onSearchButtonClicked() {}
			
			@Override
			public void onRightButtonClicked() {}
			
			@Override
			public void onLeftButtonClicked() {
				moveToPlansList();
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		finishActivity();
	}
	
	public void finishActivity() {
		finish();
		// The fade transition is applied right after finish so it replaces the default exit
		// animation.
		overridePendingTransition(R.anim.fade_out, R.anim.fade_out);
		mImageLoader.stopThread();
	}
	
	@Override
	protected void onDestroy() {
		// Null and already recycled bitmaps are skipped. stopThread runs here as well, because the
		// activity can be destroyed without finishActivity.
		for (Bitmap bmp : planBitmaps.values()) {
			if (bmp != null && !bmp.isRecycled()) {
				bmp.recycle();
			}
		}
		planBitmaps.clear();

		mImageLoader.stopThread();
		super.onDestroy();
	}

	@Override
	public void handleImageLoaded(final int imageId, final Bitmap aBitmap) {
		// A null bitmap is ignored. The id stays out of the cache, so the row queues the load
		// again on its next getView.
		if (aBitmap != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// This runs on the UI thread, the same thread as getView, so the map is only
					// touched from one thread. The first bitmap cached for an id is kept and later
					// ones are dropped.
					if (!planBitmaps.containsKey(imageId))
						planBitmaps.put(imageId, aBitmap);
					adapter.notifyDataSetChanged();
				}
			});
		}
	}

	@Override
	public void onSyncStarted() {}

	@Override
	public void onSyncFinished() {}

	@Override
	public void onDownloadingStarted() {
		mPullRefreshListView.setRefreshing();
	}

	@Override
	public void onDownloadingFinished(boolean result) {
		// Reloading before ending the refresh makes the new list visible as the spinner
		// disappears.
		adapter.refreshView();
		mPullRefreshListView.onRefreshComplete();
	}

	@Override
	public void onSubscribeClicked(Plan plan, boolean subscribe, final String resultString) {
		// The preview is given the same plan again so it can redraw its new subscription state.
		adapter.refreshView();
		planView.setPlan(plan, true);
	}

	@Override
	public void onMessage(final String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}
	
	@Override
	protected void onPause() {
		// While paused, the activity receives no engine callbacks. A download can finish unseen in
		// that time, and onResume handles that case.
		PlanSyncEngine.getInstance().removeListeners();
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		PlanSyncEngine.getInstance().registerOwnerCallback(this, planView);
		// If the spinner is still showing but no download is running, the finish callback was
		// missed while paused. The list is reloaded and the refresh is ended here.
		if (mPullRefreshListView.isRefreshing() && !PlanSyncEngine.getInstance().isListDownloadRunning()) {
			adapter.refreshView();
			mPullRefreshListView.onRefreshComplete();
		}
		super.onResume();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Back from the plan details returns to the list and consumes the key. In every other
		// mode, including the completed-plans view, the default handling applies.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (PlanSyncEngine.getInstance().getScreenMode() == PlanConstants.ScreenMode.SCREEN_TYPE_PLAN_DETAILS)) {
			moveToPlansList();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
}
