/*
 * Main activity of the reader. onCreate builds the reading screen, action bar, sidebar panes,
 * journals and note editor. toggleScreen then switches between the main flipper and the login,
 * signup, profile, settings and forgot-password screens, creating each of those the first time it
 * is shown. A static online/offline mode is flipped by network callbacks in onStatus, and that
 * mode decides when an offline translation must be chosen and when unsynced highlights are pushed.
 * Several broadcast receivers share one IntentFilter and carry requests from elsewhere onto this
 * activity: show a passage, show an alert, a sync progress dialog, a reading plan start, toasts
 * and finished purchases. Child activity results are dispatched by request code in
 * onActivityResult, and background work goes to shared thread pools whose Runnables call back into
 * the screen.
 */
package com.welberia.ebible;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.android.vending.billing.helper.IabHelper;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.welberia.ebible.ad.ActivityHandler;
import com.welberia.ebible.ad.AdEngine;
import com.welberia.ebible.ad.InterstitialActivity;
import com.welberia.ebible.ad.ServerImageURL;
import com.welberia.ebible.database.BookmarksDatabase;
import com.welberia.ebible.database.ExplainDataBase;
import com.welberia.ebible.database.HighlightDataBase;
import com.welberia.ebible.database.PlanDetailsCursor;
import com.welberia.ebible.database.PlansDatabase;
import com.welberia.ebible.database.ProductsDatabase;
import com.welberia.ebible.httpclients.CustomHttpClient;
import com.welberia.ebible.journals.view.CreateNotesView;
import com.welberia.ebible.journals.view.JournalsView;
import com.welberia.ebible.network.NetworkStateReceiver;
import com.welberia.ebible.notification.NotificationService;
import com.welberia.ebible.plans.Plan;
import com.welberia.ebible.plans.PlanDetails;
import com.welberia.ebible.plans.PlanSyncEngine;
import com.welberia.ebible.scripture.data.JournalItem;
import com.welberia.ebible.scripture.data.Scripture;
import com.welberia.ebible.scripture.view.NotesView;
import com.welberia.ebible.scripture.view.QuestionsView;
import com.welberia.ebible.sidebar.NavigationPanel;
import com.welberia.ebible.sidebar.TranslationListView;
import com.welberia.ebible.usertasks.AddBookmarkTask;
import com.welberia.ebible.usertasks.BackgroundJobsThreadPool;
import com.welberia.ebible.usertasks.CheckTranslationZIPFileVersionTask;
import com.welberia.ebible.usertasks.CustomThreadPoolExecutor;
import com.welberia.ebible.usertasks.DeleteBookmarkTask;
import com.welberia.ebible.usertasks.GenerateTranslationZIPFileVersionTask;
import com.welberia.ebible.usertasks.JournalCreateTask;
import com.welberia.ebible.usertasks.JournalRemoveTask;
import com.welberia.ebible.usertasks.JournalUpdateTask;
import com.welberia.ebible.usertasks.MarkReadTask;
import com.welberia.ebible.usertasks.ResendWelcomelTask;
import com.welberia.ebible.usertasks.RestoreSessionTask;
import com.welberia.ebible.usertasks.Task;
import com.welberia.ebible.utils.InternetWatcher;
import com.welberia.ebible.utils.MainPopupMenu;
import com.welberia.ebible.utils.MainPopupMenuItem;
import com.welberia.ebible.utils.NetworkStatusRunnable;
import com.welberia.ebible.utils.PhoneStorage;
import com.welberia.ebible.utils.RPIEngine;
import com.welberia.ebible.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides its own UI, the activity is the callback target for note clicks, translation list clicks
 * (onItemClick), network status changes (onStatus), finished translation ZIP downloads
 * (onDownLoadFinshed) and question clicks.
 */
@SuppressLint({ "InflateParams", "DefaultLocale" })
public class App extends BaseActivity implements NotesView.NoteViewListener, OnItemClickListener, NetworkStatusRunnable.OnNetworkStatusListener, DownloadZippedFileTask.OnDownloadFinishedListener, QuestionsView.QuestionListener
{
	// These two values equal SIDEBAR_HIDE (1) and SIDEBAR_SHOW (2). toggleSideBar stores the
	// action straight into sideBarMode and compares it with the SIDEBAR_* constants, so the pairs
	// must keep the same numbers.
	public static final int ACTION_SIDEBAR = 1; 
	public static final int ACTION_SIDEBAR_MAINSCREEN = 2; 

	public static final int APP_MODE_UNKNOWN = -1;
	public static final int APP_MODE_ONLINE = 0; 
	public static final int APP_MODE_OFFLINE = 1;
	
	// Static and shared by every caller of getApplicationMode. onCreate resets it to ONLINE and
	// then drops it to OFFLINE when there is no connection, and onStatus flips it only on a real
	// change.
	public static int applicationMode = APP_MODE_ONLINE;
	
	public static final int BILLING_SERVICE_GOOGLE = 0; 
	public static final int BILLING_SERVICE_AMAZON = 1;

	public static final int EXPLAIN_SCREEN_REQUEST_CODE = 500;
	public static final int CAMERA_REQUEST_CODE = 200;
	public static final int PHOTO_ALBUM_REQUEST_CODE = 100;
	public static final int CROP_PHOTO_REQUEST_CODE = 300;
	public static final int NO_ACTION = 0; 
	public static final int SELECT_OFFLINE_TANSLATION_REQUEST_CODE = 400;
	public static final int INTERSTITIAL_REQUEST_CODE = 700;
	public static final int SELECT_TANSLATION_REQUEST_CODE = 600;

	public static final String SERVER_PRODUCTION = "reader-app.example"; 

	public static final String SERVER_STAGING = "staging.reader-app.example"; 
	public static final String SERVER_STAGING2 = "203.0.113.10"; 

	// Always returns the production host. This makes isProduction true and isStaging false, and
	// UpdateTranslationZIPFile builds its download URL from this value.
	public static String getServer()
	{
		return SERVER_PRODUCTION;		
	}

	public static boolean isProduction()
	{
		return getServer().equalsIgnoreCase(SERVER_PRODUCTION);
	}
	
	public static boolean isStaging()
	{
		return !isProduction();
	}

	public static int getBillingService()
	{
		return BILLING_SERVICE_GOOGLE;
	}
	
	public static final int SCREEN_MAIN = 3;
	public static final int SCREEN_LOGIN = 4;
	public static final int SCREEN_SIGNUP = 5;
	public static final int SCREEN_PROFILE = 6;
	public static final int SCREEN_SETTINGS = 7;
	public static final int SCREEN_FORGOT_PASSWORD = 8;

	public static final int SIDEBAR_HIDE = 1; 
	public static final int SIDEBAR_SHOW = 2; 
	
	// Despite its name it returns a boolean, true only while applicationMode is APP_MODE_ONLINE.
	// onCreate uses it to decide whether to ask an unverified user to confirm their email.
	public static boolean getApplicationMode()
	{
		return applicationMode == APP_MODE_ONLINE;
	}
	
	// Forwards session changes to onSessionStateChange only while the login screen is active, so a
	// session event on any other screen does nothing.
	private com.facebook.Session.StatusCallback callback = null;
	private UiLifecycleHelper uiHelper;
	
	// Started in onResume and stopped in onPause. It reports through a NetworkStatusRunnable whose
	// listener is this activity's onStatus.
	public InternetWatcher mInternetWatcher = null; 
	// Remembers which sidebar move the next back press should make. It is written through the
	// second argument of toggleSideBar and read in onBackPressed.
	public int mAppBackPressedState = NO_ACTION;
	
	public User user; 
	public int orientation; 
	
	public int screenMode;
	public float screenScale;
	public boolean audioAvailable;
	public boolean mVoiceNavigated;
	public View.OnTouchListener touchListener;
	public View remainderBar;
	
	public CreateNotesView createNoteView; 
	
	public LinearLayout searchBar;
	public RelativeLayout actionBar, mainScreen, rootView;
	public ImageView mainMenuIcon, newsFeedIcon, actionBarBookmarkIcon, textIcon, searchIcon, micIcon, audioIcon;
	public CheckBox markReadheckBox;
	public TextView titleView, signupView, scriptureTranslationView;
	public ImageView readingPlansIcon;
	public ImageView cancelIcon, refreshIcon, homeIcon, sideBarReadingPlan;
	public ImageView notesIcon, settingsIcon, profileIcon;
	public Menu optionsMenu;
	
	public MultiAutoCompleteTextView searchBox;
	public ViewFlipper mainScreenFlipper; 
	public LinearLayout sideBar;
	// Holds SIDEBAR_HIDE or SIDEBAR_SHOW. It starts as ACTION_SIDEBAR (equal to SIDEBAR_HIDE) in
	// onCreate.
	public int sideBarMode;
	public NavigationSelector navigationSelector;
	public BibleEventHandler eventHandler;
	
	public LoginScreen loginScreen;
	public SignupScreen signupScreen;
	public ProfileScreen profileScreen;
	public SettingsScreen settingsScreen;
	public ForgotPasswordScreen forgotPassScreen;
	public CustomAudioPlayer audioPlayer;
	public HomeScreen homeScreen = null;
	public BookmarkListView bookmarkPane;
	public BibleNavigation bibleNavigation;
	public TranslationListView translationPane;
	public NavigationPanel navigationPanel;
	public JournalsView journals;
	public SearchViewList searchPane;
	public BookListView bookPane;
	private AppBroadCastReceiver mAppBroadcasts = null; 
	private final IntentFilter intentFilter = new IntentFilter();
	public PhotoTool photoTool;
	
	// The dialogs are kept in fields so that their own button handlers, and EmailResendFinished,
	// can cancel or dismiss them after creation.
	public Dialog dlg;
	public Dialog suggestionDialog; 
	public Dialog redaingPlanDialog;
	public Dialog emailValidationDialog;

	PurchaseFinished mPurchaseFinishedReceiver = null;
	public ServerImageURL.ServerImageType mAdFree = ServerImageURL.ServerImageType.AD_FREE_FOR_LIFE;
	// Null until the audio service binding connects, and set back to null when it disconnects or
	// when stopAudioService unbinds.
	public AudioPlayerService mService = null; 
	
	// On connect, the local binder's service is handed to audioPlayer, so playback controls work
	// only after the bind started in startAudioService completes.
	private ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.  Because we have bound to a explicit
            // service that we know is running in our own process, we can
            // cast its IBinder to a concrete class and directly access it.
            mService = ((AudioPlayerService.LocalBinder)service).getService();
            audioPlayer.setAudioService(mService);
        }

        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            // Because it is running in our same process, we should never
            // see this happen.
        	mService = null;
        }
    };    
    
	// Registered for CONNECTIVITY_ACTION at the end of onCreate and unregistered as the last step
	// of onDestroy.
	private final NetworkStateReceiver mConnectivityGuard = new NetworkStateReceiver();

	// Registered in onResume and unregistered in onPause, so alert broadcasts become dialogs only
	// while this activity is in front. Alert.showAlert needs this activity as its window context.
	private final BroadcastReceiver mShowAlertReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			if (action.equals(Utils.BROADCAST_SHOW_ALERT))
			{
				String sTitle = intent.getStringExtra("TITLE");
				String sMessage = intent.getStringExtra("MESSAGE");
				intent.putExtra("TITLE", sTitle);
				intent.putExtra("MESSAGE", sMessage);
				Alert.showAlert(sTitle, sMessage, App.this);
			}
		}
	};

	// Expects a ScriptureLocation parcelable under "VERSE_LOCATION" and opens it in the reading
	// view. handleNotification reaches this receiver through Utils.sendShowScriptureBroadcast.
	private final BroadcastReceiver mShowScriptureReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Make sure we're getting the right intent
			String action = intent.getAction();
			if (action.equals(Utils.BROADCAST_SHOW_SCRIPTURE))
			{
				ScriptureLocation location = (ScriptureLocation) intent.getParcelableExtra("VERSE_LOCATION");
				bibleNavigation.displayScripture(location);
			}
		}
	};

	
	
	// At most one sync progress dialog exists at a time. The receiver below replaces or clears it.
	private ProgressDialog mDialogProgressBar = null;

	private final BroadcastReceiver mShowProgressDialogReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Make sure we're getting the right intent
			String action = intent.getAction();
			if (action.equals(RPIEngine.ID_PROGRESS_DIALOG))
			{
				String sStatus = intent.getExtras().getString(RPIEngine.ID_DIALOG_STATUS);
				// On a show request, any dialog still on screen is dismissed before a new one is
				// built, so repeated show broadcasts never stack dialogs. The dialog is not
				// cancelable, so it stays up until a hide broadcast arrives.
				if (sStatus.equals(RPIEngine.ID_SHOW_DIALOG))
				{
					if (mDialogProgressBar != null)
					{
						if (mDialogProgressBar.isShowing())
							mDialogProgressBar.dismiss();
						mDialogProgressBar = null;
					}

					// show dialog
					mDialogProgressBar = new ProgressDialog(App.this);
					mDialogProgressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					mDialogProgressBar.setCancelable(false);
					mDialogProgressBar.setMessage(getResources().getString(R.string.syncing));
					mDialogProgressBar.show();
				}
				else if (sStatus.equals(RPIEngine.ID_HIDE_DIALOG))
				{
					// hide dialog if present
					if (mDialogProgressBar != null)
					{
						if (mDialogProgressBar.isShowing())
							mDialogProgressBar.dismiss();
						mDialogProgressBar = null;
					}
				}
			}
		}
	};
	
    
	// Tracks only whether the notification service binding is live. updateNotificationService
	// binds with it and unbindNotificationService releases it.
	private ServiceConnection mNotificationServiceConnection = new ServiceConnection() {
        private boolean isConnected = false;

        public void onServiceDisconnected(ComponentName name) {
            isConnected = false;
        }

        public void onServiceConnected(ComponentName name, IBinder service) {
            isConnected = true;
        }

        public boolean isConnected() {
            return isConnected;
        }
    };    
    
	
	SpeechRecognizer mSpeechRecognizer = null;

	
	RecognitionListener mRecListener = null;
	
	// Created in onCreate and handed to the AdEngine singleton. Message what == 10 opens the
	// interstitial activity.
	private Handler mHandler = null;

	// The constructor runs before onCreate, so the outside-message receiver (slot 0), the purchase
	// request code and the two Alert and billing callbacks are already set when the base class
	// starts using them.
	public App()
	{
		registerActivityInActivityHandler(0, new CommonActivity.RecieveMessageFromOutside()
		{
			@Override
			public void runMessage(Message msg)
			{
				// A what of -1 carries a status string. For ID_AD_FREE_NOT_PURCHASED the ad-free
				// flag and promotion status are cleared and ads are shown again.
				if (msg.what == -1)
				{
					// The class check guards the String cast. Any other kind of obj is ignored.
					if ((msg.obj != null) && (msg.obj.getClass() == String.class))
					{
						String sObj = (String) msg.obj;
						if (!sObj.equals(ActivityHandler.ID_PURCHASE_LIST_DOWNLOADING_IS_FINISHED) && sObj.equals(ActivityHandler.ID_AD_FREE_NOT_PURCHASED))
						{
							mAdEngine.updateAdFreePurchasedStatus(false);
							mAdEngine.updatePromotionStatus("NotPurchased");
							showAdView();
						}
					}
				}
				else if (msg.what == CustomApplication.getAdFreeForLifeProductID())
				{
					mAdEngine.updateAdFreePurchasedStatus(true);
					mAdEngine.updatePromotionStatus((String) msg.obj);
					showAdView();
					showPromotionInterstitialDialog();
				}
			}
		});

		// This matches the request code passed to launchPurchaseFlow in purchaseProduct and in the
		// interstitial buy path of onActivityResult.
		mRequestCode = 20001;

		// When the billing helper asks for a restore, every purchase is restored with the same
		// true flag used by the menu's Restore item.
		mOnIabRestorePurchases = new IabHelper.OnIabRestorePurchases()
		{
			public void onIabRestoreGooglePurchases()
			{
				restoreAllPurchases(true);
			}
		};

		// The alert's positive button leads to the signup screen and releases the audio player
		// fully.
		mOnPositiveButtonClickListener = new Alert.OnPositiveButtonClickListener()
		{
			public void onButtonClickListener()
			{
				toggleScreen(App.SCREEN_SIGNUP);
				audioPlayer.release(true);
			}
		};
	}

	@SuppressLint("HandlerLeak")
	@Override
	public void onCreate(Bundle savedState)
	{
		super.onCreate(savedState);

		// Only what == 10 does anything. It starts InterstitialActivity, flagged as a promotion
		// when the engine's interstitial type is PROMOTION, and the result returns under
		// INTERSTITIAL_REQUEST_CODE.
		mHandler = new Handler() {
	         @Override
	         public void handleMessage(Message msg) {
	             int msgWhat = msg.what;

	             switch (msgWhat)
	             {
	             	case 10:
	             	{
                         Intent theIntent = new Intent(CustomApplication.getAppContext(), InterstitialActivity.class);
                         theIntent.putExtra("EXTRA_PROMOTION_FLAG", mAdEngine.getInterstitialType() == ServerImageURL.ServerImageType.PROMOTION);
                         startActivityForResult(theIntent, INTERSTITIAL_REQUEST_CODE);
                         
                         break;
	             	}
	             	default:
	             		break;
	             }
	             
	             super.handleMessage(msg);
	         }
		};
		
        // The handler is given to the AdEngine singleton before onNewLaunch runs, so interstitial
        // requests made from then on can reach this activity.
        AdEngine.getInstance().setAppHandler(mHandler);
        mAdEngine.onNewLaunch();
        
		//---- Facebook Login Start 1 ---- 
		callback = new com.facebook.Session.StatusCallback()
		{
			@Override
			public void call(com.facebook.Session session, SessionState state, Exception exception)
			{
				if (App.this.screenMode == App.SCREEN_LOGIN)
					onSessionStateChange(session, state, exception);
			}
		};

		// UiLifecycleHelper must see every lifecycle step. This activity forwards onCreate here
		// and onResume, onPause, onActivityResult and onDestroy in their own methods.
		uiHelper = new UiLifecycleHelper(this, callback);
		uiHelper.onCreate(savedState);
		//---- Facebook Login End 1 ---- 

        mReceiveVariation = new Handler() 
        {
   	         @Override
   	         public void handleMessage(Message msg) 
   	         {
               // A what of -1 is ignored. A what of 2 selects the ultimate value pack
               // interstitial, and any other value selects the ad-free-for-life one; ads are
               // refreshed in both cases.
               int msgWhat = msg.what;

               switch (msgWhat)
               {
	           		case -1:
	           			break;
	           		default:
	           		{
	           			ServerImageURL.ServerImageType interstitialType = ServerImageURL.ServerImageType.AD_FREE_FOR_LIFE;
	               		
	               		if (msg.what == 2)
	               			interstitialType = ServerImageURL.ServerImageType.ULTIMATE_VALUE_PACK;
	               		
	           			showInterstitialDialog(interstitialType);
	    				showAdView();
	           			break;
	           		}
	             }
	             
	             super.handleMessage(msg);
   	         }
   		};
        
		// Keeps the display awake while this activity's window is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

	    CustomApplication.setUserReadingPlanStatus(false);
		
		user = CustomApplication.getUser_2();

		mPurchaseFinishedReceiver = new PurchaseFinished();
		
		// A purchase that was still pending for this user is surfaced as a notification at launch.
		if( user.purchasePending )
		{
			Utils.purchasePendingNotification();
		}

		// Example: with a connection and user.id 42, offline highlights are synced, then bookmarks
		// are synced and the explain database is fetched if missing. With a connection and id 0,
		// only the highlight sync runs. Without a connection the mode becomes OFFLINE.
		applicationMode = APP_MODE_ONLINE;
		if (isConnected())
		{
			syncOfflineHighlights(); 

			if (user.id != 0) 
			{
				BibleEngine.syncUserBookmarks();
				startDownloadingExplainDB ();
			}
		}
		else
			applicationMode = APP_MODE_OFFLINE;
		
		// Phones are locked to portrait; tablets keep free rotation.
		if (!isTablet())
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	
		
		NetworkStatusRunnable nRunnable = new NetworkStatusRunnable();
		nRunnable.setOnNetworkStatusListener(this);

		// The watcher posts to the public handler field. That field's initializer runs at
		// construction, so it is already non-null here.
		mInternetWatcher = new InternetWatcher(getApplicationContext(), handler, nRunnable);
		photoTool = new PhotoTool(this);

		// The layout must be set before any findViewById call below, or every lookup would return
		// null.
		setContentView(R.layout.main);
		rootView = (RelativeLayout) findViewById(R.id.rootView);

		// The retained object is non-null only after onRetainNonConfigurationInstance ran, that is
		// when the activity is recreated by a configuration change. The launch event is therefore
		// tracked only on a fresh start.
		@SuppressWarnings("deprecation")
		Session session = (Session)getLastNonConfigurationInstance();
		if (session == null)
		{
			Utils.LOGD(TAG, "tracking activities via Google Analytics");
			tracker.trackEvent("Application Android", "Launch", deviceType, 0);
			tracker.dispatch();
		}

		eventHandler = new BibleEventHandler(this);
		mAppBroadcasts = new AppBroadCastReceiver();

		// This single filter lists every action the activity listens for. It is reused by all
		// receivers registered here and in onResume.
		intentFilter.addAction(Utils.BROADCAST_SHOW_ALERT);
		intentFilter.addAction(Utils.BROADCAST_START_READING_PLAN);
		intentFilter.addAction(Utils.BROADCAST_VOICE_RECOGNITION);
		intentFilter.addAction(Utils.BROADCAST_SHOW_TOAST_MESSAGE);
		intentFilter.addAction(Utils.BROADCAST_SHOW_AD_VIEW_AND_INTERSTITIAL);
		intentFilter.addAction(Utils.BROADCAST_PURCHASE_FINISHED);
		intentFilter.addAction(Utils.BROADCAST_SHOW_SCRIPTURE);
		
		intentFilter.addAction(RPIEngine.ID_PROGRESS_DIALOG);

		// Registered once, so each broadcast is handled once; a passage sent while another screen
		// is in front (plans, explain) still arrives. onDestroy unregisters them.
		registerReceiver(mAppBroadcasts, intentFilter);
		registerReceiver(mShowScriptureReceiver, intentFilter);
		registerReceiver(mShowProgressDialogReceiver, intentFilter);
		orientation = getResources().getConfiguration().orientation;
		
		mainScreenFlipper = (ViewFlipper)findViewById(R.id.mainScreenFlipper);
		screenScale = getResources().getDisplayMetrics().density;

		journals = (JournalsView)findViewById(R.id.notes_view);
		
        // Long-pressing a journal row opens the context menu built in onCreateContextMenu, whose
        // item deletes that row in onContextItemSelected.
        registerForContextMenu(journals.journalListView);
		
		journals.setJournalsViewListener(new JournalsView.JournalsViewListener() 
		{
			@Override
			public void onJournalsWindowVisible() 
			{
				bibleNavigation.setScriptureViewVisibility(View.INVISIBLE);
			}
			
			@Override
			public void onJournalsWindowClosing() 
			{
				bibleNavigation.setScriptureViewVisibility(View.VISIBLE);
			}

			@Override
			public void onJournalsRefreshFinished() 
			{
			}

			@Override
			public void onJournalsItemDeleted(JournalItem item) {
				
				// The scripture view is refreshed only when a page is displayed, so that a deleted
				// note's marks disappear.
				if (bibleNavigation.mainPageLocation != null) 
					bibleNavigation.updateScriptureView();
			}
			
			@Override
			public void onJournalsItemClicked(JournalItem item) {
				
            	// The passage opens only if the bible has the translation and it is either
            	// accessible or the app is not online. Example: offline, with the note in a
            	// translation not held offline, the location is rewritten to user.translation
            	// before display.
            	ScriptureLocation location = item.getHighlightLocation();
            	String translationCode = location.getTranslation();
            	
            	boolean bOffline = ProductsDatabase.getInstance().isOfflineTranslation(translationCode);
            	if (CustomApplication.getBible().isTranslationExist(location.getTranslation()) && 
            		(com.welberia.ebible.scripture.data.Translation.isTranslationAccessible(translationCode) || (applicationMode != App.APP_MODE_ONLINE)))
            	{
            		if ((applicationMode == APP_MODE_OFFLINE) && !bOffline)
            			location.setTranslation(user.translation);

            		toggleScreen(App.SCREEN_MAIN);
    	            bibleNavigation.displayScripture(location);
    				
    				// Switching to the note's translation also updates the selector button, the
    				// title text and the stored preferences, so these stay in step with the shown
    				// page.
    				user.translation = location.getTranslation();
    				navigationSelector.buttonTranslation.setText(user.translation);
    				scriptureTranslationView.setText(CustomApplication.getBible().translationMap.get(user.translation));
    				user.savePreferences();
    				translationPane.invalidateViews();
    				journals.toggle();
            	}
			}
		});

		
		
		createNoteView = (CreateNotesView)findViewById(R.id.create_notes_view);
		createNoteView.setNoteCreatedListener(new CreateNotesView.CreateNoteListener()
		{
			@Override
			public void onNoteCreated(JournalItem note) {
				
				// Nothing is refreshed when no page is displayed. Otherwise the page is redrawn,
				// the editor closes and an open journals list reloads.
				if (bibleNavigation.mainPageLocation != null)
				{
					bibleNavigation.updateScriptureView();
					
					if (createNoteView.isOpen())
						createNoteView.toggle();
					
					if (journals.isOpen())
						journals.refreshView();
					
				}
			}

			@Override
			public void onNoteIconClicked(JournalItem note) {
            	// Unlike a journals click, this path does no accessibility check. It only falls
            	// back to the current translation when offline and the note's translation is not
            	// held offline.
            	ScriptureLocation location = note.getHighlightLocation();
            	boolean bOffline = ProductsDatabase.getInstance().isOfflineTranslation(location.getTranslation());
            	if ((applicationMode == APP_MODE_OFFLINE) && !bOffline)
            		location.setTranslation(user.translation);

            	toggleScreen(App.SCREEN_MAIN);
	            bibleNavigation.displayScripture(location);

				user.translation = location.getTranslation();
				navigationSelector.buttonTranslation.setText(user.translation);
				scriptureTranslationView.setText(CustomApplication.getBible().translationMap.get(user.translation));
				user.savePreferences();			
				translationPane.invalidateViews();
				
				createNoteView.hideKeyboard();
				createNoteView.toggle();
			}

			@Override
			public void onNoteIsNotCreated(CreateNotesView.ResultStatus data) {
				
				// A failed note save closes the keyboard and shows the server message in a dialog.
				if (data.bResult == false)
				{
					createNoteView.hideKeyboard();
					showAlertNote(data.sMessage);
				}
			}
		});

		touchListener = new BasicOnTouchListener();

		// action bar elements
		actionBar = (RelativeLayout)findViewById(R.id.barAction);
		actionBar.setOnTouchListener(touchListener);
		actionBar.setOnClickListener(eventHandler);

		searchIcon = (ImageView)findViewById(R.id.imageViewSearchIcon);

		markReadheckBox = (CheckBox) findViewById(R.id.markReadheckBox);
		// Below API 17 the check box gets 40 extra pixels of left padding.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
			markReadheckBox.setPadding(markReadheckBox.getPaddingLeft()+40,markReadheckBox.getPaddingTop(),markReadheckBox.getPaddingRight(),markReadheckBox.getPaddingBottom());
		
		markReadheckBox.setOnClickListener(new OnClickListener()
        {
			@Override
			public void onClick(View v) 
			{
				// Ticking the box marks the current reading plan item as read.
				planItemReaded();
			}
        });

		
		titleView = (TextView)findViewById(R.id.textViewTitle);

		micIcon = (ImageView)findViewById(R.id.imageViewMicIcon);
		micIcon.setOnTouchListener(touchListener);

		audioIcon = (ImageView)findViewById(R.id.imageViewAudioIcon);
		audioIcon.setOnClickListener(eventHandler);
		audioIcon.setOnTouchListener(touchListener);

		readingPlansIcon = (ImageView)findViewById(R.id.imageViewReadingPlan);
		readingPlansIcon.setOnClickListener(eventHandler);
		readingPlansIcon.setOnTouchListener(touchListener);

		refreshIcon = (ImageView)findViewById(R.id.refreshIcon);
		refreshIcon.setOnClickListener(eventHandler);
		refreshIcon.setOnTouchListener(touchListener);

		OnClickListener mainMenuListener = new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				try
				{
					// A new popup is built on every tap. The tapped row's view ID is mapped to a
					// menu item through MainPopupMenuItem.fromInt, then the popup closes. Any
					// failure while building it is logged and the tap is dropped.
					MainPopupMenu menu = new MainPopupMenu(App.this);
					
					menu.setAnchorView(mainMenuIcon);
					menu.setModal(true);
					menu.setOnItemClickListener(new OnItemClickListener() 
					{
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
						{
							runMenu(MainPopupMenuItem.fromInt(view.getId()));
							menu.dismiss();
						}
					});

					menu.show();
				}
				catch (Exception e)
				{
					Log.e("App", "Main Menu Exception");
				}
			}
		};
		mainMenuIcon = (ImageView)findViewById(R.id.mainMenuIcon);
		mainMenuIcon.setOnClickListener(mainMenuListener);
		mainMenuIcon.setOnTouchListener(touchListener);

		newsFeedIcon = (ImageView)findViewById(R.id.newsFeedIcon);
		newsFeedIcon.setOnClickListener(eventHandler);
		newsFeedIcon.setOnTouchListener(touchListener);
		
		actionBarBookmarkIcon = (ImageView)findViewById(R.id.actionBarBookmarkIcon);
		actionBarBookmarkIcon.setOnClickListener(eventHandler);
		actionBarBookmarkIcon.setOnTouchListener(touchListener);
		
		// The player stays hidden until audio is requested.
		audioPlayer = (CustomAudioPlayer)findViewById(R.id.customAudioPlayer); 
		audioPlayer.setVisibility(View.GONE);
		
		scriptureTranslationView = (TextView)findViewById(R.id.textViewScriptureTranslation);
		scriptureTranslationView.setText(CustomApplication.getBible().translationMap.get(user.translation));

		homeScreen = (HomeScreen)findViewById(R.id.homeScreen);

		// The banner ad view is looked up before the first request, and the subscription banner's
		// buy button is wired right after.
		mPublisherAdView = (PublisherAdView) findViewById(R.id.ad_view);
		makeAdRequest();		

		registerIAPSubscriptionLayout();
		
		btnCloseAdView = (ImageButton) findViewById(R.id.buttonCloseAdView);
		// Closing the banner records the closed state in the ad engine, refreshes ad visibility
		// and shows the subscription offer instead.
		if (btnCloseAdView != null)
			btnCloseAdView.setOnClickListener(new View.OnClickListener()
	        {
				@Override
				public void onClick(View v) 
				{
					AdEngine.getInstance().updateAdViewClosedStatus();
					showAdView();
			    	showIAPSubscriptionLayout();
				}
	        });
		
		// BibleNavigation is created before the panes and selector it drives, and its scripture
		// screen is initialized only after those views are looked up.
		bibleNavigation = new BibleNavigation(this);
		
		sideBar = (LinearLayout)findViewById(R.id.sidebar);
		sideBarMode = ACTION_SIDEBAR;
		
		bookPane = (BookListView)findViewById(R.id.listViewBibleBooks);
		searchPane = (SearchViewList)findViewById(R.id.listViewSearchResult);
		navigationPanel = (NavigationPanel)findViewById(R.id.navigationPanel);
		
		translationPane = (TranslationListView)findViewById(R.id.listViewBibleTranslations);
		translationPane.initialize();
		
		bookmarkPane = (BookmarkListView) findViewById(R.id.listViewBibleBookmarks);
		
		searchBar = (LinearLayout)findViewById(R.id.searchbar);

		navigationSelector = (NavigationSelector)findViewById(R.id.navigationSelector);
		navigationSelector.toggleMode(2);

		bibleNavigation.initializeScriptureScreen();
		
		searchBox = (MultiAutoCompleteTextView)findViewById(R.id.multiAutoCompleteTextViewQuery);
		
		searchBox.setOnClickListener(eventHandler);
		// Suggestions start after the first typed character.
		searchBox.setThreshold(1);
        
		bibleNavigation.initializeSearchAutoComplete();
		
		// If the saved translation is no longer accessible, the app switches to the default
		// translation at the saved book and chapter through selectTranslation.
		if (!com.welberia.ebible.scripture.data.Translation.isTranslationAccessible(user.translation))
		{
			String translationCode = Bible.getDefaultTranslation();
			
			ScriptureLocation location = new ScriptureLocation(translationCode, user.book, user.chapter);
			selectTranslation(location);
		}

		if (App.getApplicationMode() && user.isLoggedIn() && !user.verified)
		{
			verifyEmailDialog();
		}

		// The last read page opens directly unless the home screen is meant to show or the user
		// has just logged in.
		if (!user.homeScreenVisible && !user.justLoggedIn)
		{
			bibleNavigation.showLastReadPage();
		}

		
		
		cancelIcon = (ImageView)findViewById(R.id.imageViewQueryCancelIcon);
		cancelIcon.setOnClickListener(eventHandler);
		// The clear icon is hidden with alpha 0 rather than visibility, so it keeps its layout
		// space. The watcher below shows it when the query has text and switches the navigation
		// back to mode 1 when the query is emptied.
		cancelIcon.setAlpha(0);

		searchBox.addTextChangedListener(new TextWatcher() 
		{
			public void afterTextChanged(Editable s) 
			{
				if (searchBox.getText().length() > 0)
				{
					cancelIcon.setAlpha(255);
				}					
				else
				{
					bibleNavigation.toggleMode(1);
					cancelIcon.setAlpha(0);
				}					
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) 
			{
			}

			public void onTextChanged(CharSequence s, int start, int before,int count) 
			{
			}
		});

		homeIcon = (ImageView)findViewById(R.id.imageViewHomeIcon);
		homeIcon.setOnClickListener(eventHandler);
		homeIcon.setOnTouchListener(touchListener);
        
		sideBarReadingPlan = (ImageView)findViewById(R.id.sideBarImageViewReadingPlan);
		sideBarReadingPlan.setOnClickListener(eventHandler);
		sideBarReadingPlan.setOnTouchListener(touchListener);

		notesIcon = (ImageView)findViewById(R.id.imageViewNoteIcon);
		notesIcon.setOnClickListener(eventHandler);
		notesIcon.setOnTouchListener(touchListener);

		profileIcon = (ImageView)findViewById(R.id.imageViewProfileIcon);
		profileIcon.setOnClickListener(eventHandler);
		profileIcon.setOnTouchListener(touchListener);
		
		settingsIcon = (ImageView)findViewById(R.id.imageViewSettingsIcon);
		settingsIcon.setOnClickListener(eventHandler);
		settingsIcon.setOnTouchListener(touchListener);
		
		remainderBar = findViewById(R.id.remainderBar);
		remainderBar.setOnClickListener(eventHandler);
		remainderBar.setOnTouchListener(touchListener);
		
		// if not items can be found, disable speech recognition
		PackageManager pm = getPackageManager();
		// When no installed activity handles speech recognition, the mic is shown as off and
		// disabled. Otherwise its clicks go to eventHandler.
		List<ResolveInfo> activities = 
				pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		if (activities.size() != 0)
		{
			Utils.LOGD(TAG, "voice recognition available");
			micIcon.setOnClickListener(eventHandler);
		}
		else
		{
			Utils.LOGD(TAG, "voice recognition not available");
			micIcon.setImageResource(R.drawable.icon_micoff);
			micIcon.setEnabled(false);
		}

		mVoiceNavigated = false;
		
		// A user with id 0 who has just logged in gets the login screen, and local highlights are
		// cleared first. Everyone else gets the main screen, and while offline the offline
		// translation check runs.
		if (user.id == 0 && user.justLoggedIn)
		{
			HighlightDataBase.getInstance().deleteAll();
			toggleScreen(SCREEN_LOGIN);						
		}
		else
		{
			toggleScreen(SCREEN_MAIN);
			if (applicationMode == APP_MODE_OFFLINE)
				startOfflienTranslationSelectorIfNeeded();
		}
			
		
		registerReceiver (mConnectivityGuard, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		
		// Starting the service before binding keeps it running independently of this binding.
		// stopAudioService reverses both steps.
		startAudioService();
	}

	// Shared handler given to InternetWatcher in onCreate.
	public Handler handler = new Handler();
    
    // The finish and restore listeners are set on the billing helper before every purchase. 20001
    // is the same request code stored in mRequestCode.
    public void purchaseProduct(Product product)
    {
    	mIabHelper.setOnIabPurchaseFinishedListener(mOnIabPurchaseFinishedListener, mOnIabRestorePurchases);
    	mIabHelper.launchPurchaseFlow(this, product, 20001);
    }
    
    public void showAlertNote(String sText)
    {
    	Alert.OnPositiveButtonClickListener listener = null;
    	
    	Alert.showAlertDialog ("Server error", sText, true,  "Close",false,"", this, listener);
    }

    // Every context menu choice deletes the long-pressed journal row at the adapter position,
    // because onCreateContextMenu adds only one item.
    @Override
    public boolean onContextItemSelected(MenuItem item) {
       
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        
        journals.removeItemAtPosition(info.position);
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle("Context Menu");
        menu.add(0, v.getId(), 0, "Delete Item");
    }
    
    void startAudioService() 
    {
    	startService(new Intent(getApplicationContext(), AudioPlayerService.class));
        bindService(new Intent(getApplicationContext(), AudioPlayerService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    // Unbinding and releasing the player happen only while a service reference is held. The stop
    // request is sent in every case.
    private void stopAudioService() {
    	if (mService != null)
		{
    		audioPlayer.release(true);
    		unbindService(mConnection);
    		mService = null;
		}

        stopService(new Intent(getApplicationContext(), AudioPlayerService.class));
    }
    
   // Acts only when the current translation is not held offline. With exactly one offline
   // translation it switches straight to it at the current book, chapter and verse, left unset
   // when no page is open. With none or several it opens the selector, whose
   // answer arrives under SELECT_OFFLINE_TANSLATION_REQUEST_CODE.
   private void startOfflienTranslationSelectorIfNeeded()
   {
		if (!ProductsDatabase.getInstance().isOfflineTranslation(user.translation))
		{
        	ArrayList<Product> aList = ProductsDatabase.getInstance().getOfflineTranslations();
        	if (aList.size() == 1)  // only one offline translation
        	{
				ScriptureLocation mainLocation = bibleNavigation.mainPageLocation;
				ScriptureLocation location = new ScriptureLocation(aList.get(0).mName,
						(mainLocation == null) ? null : mainLocation.getBook(),
						(mainLocation == null) ? null : mainLocation.getChapter());
				location.setVerse((mainLocation == null) ? null : mainLocation.getVerse());
				
            	selectTranslation(location);
        	}
        	else
        	{
    			Intent intent = new Intent(getApplicationContext(), SelectOfflieTranslationActivity.class);
    			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    			startActivityForResult(intent, SELECT_OFFLINE_TANSLATION_REQUEST_CODE);
        	}
		}
   }
    
    public void setVoiceNavigated(boolean bFlag)
    {
    	mVoiceNavigated = bFlag;
    }
    
    public boolean getVoiceNavigated()
    {
    	return mVoiceNavigated;
    }
    
	// The explain screen returns a cross-reference under "CROSSREF_LOCATION", which
	// onActivityResult opens when the result is OK.
	public void showExplainView(ScriptureLocation explainVerse, Scripture scr)
	{
		Intent intent = new Intent(getApplicationContext(), ExplainActivity.class);
		intent.putExtra("VERSE_LOCATION", explainVerse);

		startActivityForResult(intent, App.EXPLAIN_SCREEN_REQUEST_CODE);
		overridePendingTransition(R.anim.fade_in, 0);
	}
	
	public void showCreateNoteView (JournalItem note, int mode)
	{
		createNoteView.setMode(mode);
		createNoteView.setNote(note);
		createNoteView.toggle();
	}
	
	// Opens the editor in edit mode for the highlight stored under noteDefaultId. The lookup
	// passes an empty string as its first argument.
	public void showCreateNoteView (String noteDefaultId)
	{
		createNoteView.setMode(CreateNotesView.EDIT_NOTE);
		JournalItem note = HighlightDataBase.getInstance().getHighlightByID("", noteDefaultId);
		createNoteView.setNote(note);
		createNoteView.toggle();
	}
	
	// The screen mode is stored first. Each branch records a page view, and every branch other
	// than main hides the flipper, creates its own screen on first use and hides the other
	// screens. Example: SCREEN_PROFILE, the first time, builds a full-size ProfileScreen, inserts
	// it at child index 1 of rootView, shows it and closes an open journals window. An unknown
	// mode only invalidates the window.
	public void toggleScreen(int appMode) 
	{
		this.screenMode = appMode;

		if (appMode == SCREEN_MAIN)
		{
            tracker.trackPageView(gaPathPrefix+"main");
            tracker.dispatch ();
            
			// Returning to main reloads the panes and redraws the current page before the flipper
			// is shown again.
			refreshView();
			bibleNavigation.updateScriptureView();
			mainScreenFlipper.setVisibility(View.VISIBLE);
			
			if (loginScreen != null)
				loginScreen.setVisibility(View.INVISIBLE);
			if (signupScreen != null)
				signupScreen.setVisibility(View.INVISIBLE);
			if (profileScreen != null)
				profileScreen.setVisibility(View.INVISIBLE);
			if (settingsScreen != null)
				settingsScreen.setVisibility(View.INVISIBLE);
			if (forgotPassScreen != null)
				forgotPassScreen.setVisibility(View.INVISIBLE);
		}

		if (appMode == SCREEN_LOGIN)
		{
			// The subscription banner is closed only on the way to login.
			closeIAPSubscriptionLayout();
			
	        tracker.trackPageView(gaPathPrefix+"login");
	        tracker.dispatch ();

			mainScreenFlipper.setVisibility(View.INVISIBLE);
			
			if (loginScreen == null)
			{
				loginScreen = new LoginScreen(this, null);
				rootView.addView(loginScreen);
			}

			if (loginScreen != null)
				loginScreen.setVisibility(View.VISIBLE);
			if (signupScreen != null)
				signupScreen.setVisibility(View.INVISIBLE);
			if (profileScreen != null)
				profileScreen.setVisibility(View.INVISIBLE);
			if (settingsScreen != null)
				settingsScreen.setVisibility(View.INVISIBLE);
			if (forgotPassScreen != null)
				forgotPassScreen.setVisibility(View.INVISIBLE);
			
			if ((journals != null) && journals.isOpen())
				journals.toggle();
		}

		if (appMode == SCREEN_FORGOT_PASSWORD)
		{
	        tracker.trackPageView(gaPathPrefix+"forgot_password");
	        tracker.dispatch ();

			mainScreenFlipper.setVisibility(View.INVISIBLE);
			
			if (forgotPassScreen == null)
			{
				forgotPassScreen = new ForgotPasswordScreen(this, null); 
				rootView.addView(forgotPassScreen);
			}
			if (forgotPassScreen != null)
				forgotPassScreen.setVisibility(View.VISIBLE);
			
			if (loginScreen != null)
				loginScreen.setVisibility(View.INVISIBLE);
			if (signupScreen != null)
				signupScreen.setVisibility(View.INVISIBLE);
			if (profileScreen != null)
				profileScreen.setVisibility(View.INVISIBLE);
			if (settingsScreen != null)
				settingsScreen.setVisibility(View.INVISIBLE);
			
			if ((journals != null) && journals.isOpen())
				journals.toggle();
		}
		
		if (appMode == SCREEN_SIGNUP)
		{
	        tracker.trackPageView(gaPathPrefix+"signup");
	        tracker.dispatch ();

			mainScreenFlipper.setVisibility(View.INVISIBLE);
			
			if (signupScreen == null)
			{
				signupScreen = new SignupScreen(this, null); 
				rootView.addView(signupScreen);
			}
			
			if (loginScreen != null)
				loginScreen.setVisibility(View.INVISIBLE);
			if (signupScreen != null)
				signupScreen.setVisibility(View.VISIBLE);
			if (profileScreen != null)
				profileScreen.setVisibility(View.INVISIBLE);
			if (settingsScreen != null)
				settingsScreen.setVisibility(View.INVISIBLE);
			if (forgotPassScreen != null)
				forgotPassScreen.setVisibility(View.INVISIBLE);
			
			if ((journals != null) && journals.isOpen())
				journals.toggle();
		}

		if (appMode == SCREEN_PROFILE)
		{
	        tracker.trackPageView(gaPathPrefix+"profile");
	        tracker.dispatch ();
	        
			mainScreenFlipper.setVisibility(View.INVISIBLE);
			
			if (profileScreen == null)
			{
				profileScreen = new ProfileScreen(this, null);
				
				// The profile and settings screens go in at child index 1 rather than on top of
				// rootView. Login, signup and forgot-password screens are appended last.
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				profileScreen.setLayoutParams(params);
				rootView.addView(profileScreen, 1);
			}
			
			if (loginScreen != null)
				loginScreen.setVisibility(View.INVISIBLE);
			if (signupScreen != null)
				signupScreen.setVisibility(View.INVISIBLE);
			if (profileScreen != null)
				profileScreen.setVisibility(View.VISIBLE);
			if (settingsScreen != null)
				settingsScreen.setVisibility(View.INVISIBLE);
			if (forgotPassScreen != null)
				forgotPassScreen.setVisibility(View.INVISIBLE);

			if ((journals != null) && journals.isOpen())
				journals.toggle();

		}

		if (appMode == SCREEN_SETTINGS)
		{
	        tracker.trackPageView(gaPathPrefix+"setting");
	        tracker.dispatch ();
	        
			mainScreenFlipper.setVisibility(View.INVISIBLE);

			if (settingsScreen == null)
			{
				settingsScreen = new SettingsScreen(this, null); 
				rootView.addView(settingsScreen, 1);
			}

			if (loginScreen != null)
				loginScreen.setVisibility(View.INVISIBLE);
			if (signupScreen != null)
				signupScreen.setVisibility(View.INVISIBLE);
			if (profileScreen != null)
				profileScreen.setVisibility(View.INVISIBLE);
			if (settingsScreen != null)
				settingsScreen.setVisibility(View.VISIBLE);
			if (forgotPassScreen != null)
				forgotPassScreen.setVisibility(View.INVISIBLE);
			
			if ((journals != null) && journals.isOpen())
				journals.toggle();
		}
		
		getWindow().getDecorView().invalidate();
	}

	// The back state is stored first. Example: back on the main screen with the sidebar hidden
	// calls toggleSideBar(2, 1). sideBarMode becomes 2 (show), the flipper slides to the next
	// child over 350 ms, and the next back press, seeing state 1, calls toggleSideBar(1, 2) to
	// slide back.
	public void toggleSideBar(int action, int backPressedState)
	{
		mAppBackPressedState = backPressedState; 
		bibleNavigation.hideSelectionControllers();

		if (action == ACTION_SIDEBAR_MAINSCREEN)
		{
			// Each direction is skipped when the sidebar is already in that state, so a repeated
			// call never flips the ViewFlipper twice.
			if (sideBarMode != SIDEBAR_SHOW)
			{
				tracker.trackPageView(gaPathPrefix+"sidebar");
				tracker.dispatch ();
				
				sideBarMode = action;
				mainScreenFlipper.setInAnimation(SlideAnimator.inFromLeftAnimation(this, 350));
				mainScreenFlipper.setOutAnimation(SlideAnimator.outToRightAnimation(this, 350));
				mainScreenFlipper.showNext();
				getWindow().getDecorView().invalidate();
			}
		}
		if (action == ACTION_SIDEBAR) // = SIDEBAR_HIDE
		{
			if (sideBarMode != SIDEBAR_HIDE)
			{
				sideBarMode = action;
				mainScreenFlipper.setInAnimation(SlideAnimator.inFromRightAnimation(this, 350));
				mainScreenFlipper.setOutAnimation(SlideAnimator.outToLeftAnimation(this, 350));
				mainScreenFlipper.showPrevious();
				getWindow().getDecorView().invalidate();
			}
		}
	}
	
	// Shows the recognizer's candidate phrases in a list dialog. The chosen row goes to
	// VoiceSelectionHandler together with the search mode the caller passed.
	public void askWhichQueryOption(ArrayList<String> matches, int searchMode)
	{

		
		ArrayAdapter<String> suggestionAdapter = new ArrayAdapter<String>(this, R.layout.voice_suggestion, matches);
		Utils.LOGD(TAG, "top result : " + matches.toString());
   		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Select one");

		LayoutInflater li = (LayoutInflater)getSystemService
		      (Context.LAYOUT_INFLATER_SERVICE);
		
		ListView suggestionListView = (ListView)li.inflate(R.layout.voice_suggestion_list, null);
		suggestionListView.setAdapter(suggestionAdapter);
		suggestionListView.setOnItemClickListener(new VoiceSelectionHandler(this, searchMode));
		builder.setView(suggestionListView);
		
		suggestionDialog = builder.create();
		suggestionDialog.show();
	}
	
	// One filter serves all five receivers, so each receiver checks the action itself and ignores
	// the rest. These two are unregistered in onPause; the other three live from onCreate to
	// onDestroy.
	@Override
	protected void onResume() 
	{
		// The session helper resumes first. The two receivers registered here are unregistered in
		// onPause.
		uiHelper.onResume();
		
		registerReceiver(mShowAlertReceiver, intentFilter);
		registerReceiver(mPurchaseFinishedReceiver, intentFilter);

		mInternetWatcher.start();
		refreshView();
		audioPlayer.onResum();

		// When the intent comes from a notification, the main screen is shown and the plan passage
		// for that notification opens.
		if(getNotificationInformation(getIntent())){
			toggleScreen(SCREEN_MAIN);
			handleNotification();
		}
		
		// Each resume counts as a used free session before ad visibility is worked out.
		mAdEngine.addUsedFreeSessionsCount();
		showAdView();
		
		// Logged-out users on the main screen are offered the ad-free interstitial on every
		// resume.
		if (user.isLoggedIn() == false)
			if (screenMode == SCREEN_MAIN)
				showAdFreeInterstitialDialog();

		closeIAPSubscriptionLayout();

		makeAdRequest();

		super.onResume();
	}

	@Override
	protected void onPause()
	{
		// The two receivers and the network watcher started in onResume are stopped here, keeping
		// the register and unregister calls paired.
		super.onPause();

		uiHelper.onPause();
		unregisterReceiver(mShowAlertReceiver);
		unregisterReceiver(mPurchaseFinishedReceiver);

		mInternetWatcher.stop();
		audioPlayer.onPause();

		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		Utils.LOGD (TAG, "got activity result");

		// The session helper gets the result first, so a Facebook login result is handled whatever
		// the request code.
		uiHelper.onActivityResult(requestCode, resultCode, data);

		if (requestCode == INTERSTITIAL_REQUEST_CODE)
		{
     		switch (resultCode)
        	{
        		// Result 100 from the interstitial is a buy request. Logged-out users get the free
        		// account dialog. Otherwise the product that matches the interstitial type gets
        		// its Play Store ID from resources and the purchase flow starts with code 20001.
        		case 100:
        		{
        			if (user.isLoggedIn() == false)
        				freeAccountRequiredDialog ();
        			else 
        			{
        				Product prod;
        				
                		switch (mAdEngine.getInterstitialType())
                		{
		        			case ULTIMATE_VALUE_PACK:
		        			{
		    		            final int id_product = CustomApplication.getUltimateValuePackProductID();
		    		            prod = ProductsDatabase.getInstance().getProductById(id_product);
		    		            
		    		            prod.mPlayStoreId = getResources().getString(R.string.play_store_id_ultimate_pack); 
		        				
		        				break;
		        			}
		        			default:
		        			{
		    		            final int id_product = CustomApplication.getAdFreeForLifeProductID();
		    		            prod = ProductsDatabase.getInstance().getProductById(id_product);
		    		            
		    		            prod.mPlayStoreId = getResources().getString(R.string.play_store_id_ad_free_for_life);
		        				break;
		        			}
                		}
                		
                		mIabHelper.setOnIabPurchaseFinishedListener(mOnIabPurchaseFinishedListener, mOnIabRestorePurchases);
                    	mIabHelper.launchPurchaseFlow(this, prod, 20001);
        			}
        			
					break;
        		}
        	}
		}		
		
		if ((requestCode == EXPLAIN_SCREEN_REQUEST_CODE) && (resultCode == RESULT_OK))
		{
			Utils.LOGD (TAG, "CrossRef Item Selected");
			ScriptureLocation location = (ScriptureLocation) data.getParcelableExtra("CROSSREF_LOCATION");
			if (location != null)
				bibleNavigation.displayScripture(location);
		}

		// The picked offline translation opens at the book, chapter and verse of the current page
		// through selectTranslation.
		if ((requestCode == SELECT_OFFLINE_TANSLATION_REQUEST_CODE) && (resultCode == RESULT_OK))
		{
			Utils.LOGD (TAG, "Offline translation selected");

			String sTransCode = data.getStringExtra("TRANSLATION_CODE");
			if (sTransCode != null)
			{
				ScriptureLocation location = new ScriptureLocation(sTransCode, bibleNavigation.mainPageLocation.getBook(), bibleNavigation.mainPageLocation.getChapter());

				location.setVerse(bibleNavigation.mainPageLocation.getVerse());
            	selectTranslation(location);
			}
		}

		// voice recognition
		if (requestCode == 1000)
		{
			if (resultCode == RESULT_OK)
			{
				Utils.LOGD (TAG, "voice recognition results came back");
				
				BibleEngine.handleVoiceRecognition(this, data);
			}
			
			cleanupSpeechRecognitionParameters();
		}
		
		// A camera shot is cropped with a null source, while an album pick is cropped from the
		// returned URI. A finished crop goes to whichever of signup or profile is visible, and the
		// profile also marks its picture as changed.
		if (requestCode == App.CAMERA_REQUEST_CODE)
		{
			if (resultCode == RESULT_OK)
			{
				Utils.LOGD (TAG, "user took a picture with camera");
				photoTool.crop(null);
			}
			else
				Utils.LOGD (TAG, "user cancelled picture taking from camera");
		}
		
		if (requestCode == App.PHOTO_ALBUM_REQUEST_CODE)
		{
			if (resultCode == RESULT_OK)
			{
				Utils.LOGD (TAG, "user selected a photo from album");
				photoTool.crop(data.getData());
			}
			else
				Utils.LOGD (TAG, "user cancelled photo selection from album");
		}

		if (requestCode == App.CROP_PHOTO_REQUEST_CODE)
		{
			if (resultCode == RESULT_OK)
			{
				Utils.LOGD (TAG, "user cropped a photo");
				
				photoTool.setFinalImage(null);
				if (signupScreen != null)
					if (signupScreen.getVisibility() == View.VISIBLE)
					{
						signupScreen.setImage(photoTool.getFinalImageFileLocation());
					}
				
				if (profileScreen != null)
					if (profileScreen.getVisibility() == View.VISIBLE)
					{
						profileScreen.setImage(photoTool.getFinalImageFileLocation());
						profileScreen.pictureChanged = true;
					}
			}
			else
				Utils.LOGD (TAG, "user cancelled photo crop");
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	// Back is handled in priority order. Logged out, forgot-password and signup return to login.
	// Logged in, login and profile return to main, open journals close and return to main, and an
	// open note editor closes. Settings return to main, and then the sidebar rules below apply.
	// Only when nothing matches does the default handling run.
	@Override
	public void onBackPressed() 
	{
		if (user.id == 0)
		{
			if ((forgotPassScreen != null) && (forgotPassScreen.getVisibility() == View.VISIBLE))  // screen is forgot password
			{
				toggleScreen(SCREEN_LOGIN); 
				return;
			}

			if ((signupScreen != null) && (signupScreen.getVisibility() == View.VISIBLE))  // screen is signup
			{
				toggleScreen(SCREEN_LOGIN); 
				return;
			}
		}
		
		if (user.id > 0)
		{
			if ((loginScreen != null) && (loginScreen.getVisibility() == View.VISIBLE))  // screen is login
			{
				toggleScreen(SCREEN_MAIN); 
				return;
			}

			if ((profileScreen != null) && (profileScreen.getVisibility() == View.VISIBLE))
			{
				toggleScreen(SCREEN_MAIN); 
				return;
			}

			if ((journals != null) && (journals.isOpen())) 
			{
				journals.toggle();
				toggleScreen(SCREEN_MAIN);
				return;
			}
			
			if ((createNoteView != null) && (createNoteView.isOpen())) 
			{
				createNoteView.toggle();
				return;
			}
		}
		
		if ((settingsScreen != null) && (settingsScreen.getVisibility() == View.VISIBLE))
		{
			toggleScreen(SCREEN_MAIN);
		}
		else if (mainScreenFlipper.getVisibility() == View.VISIBLE && sideBarMode == SIDEBAR_HIDE  && mAppBackPressedState == NO_ACTION) // normal case
		{
			// Normal case: with the sidebar hidden and no pending back action, back opens the
			// sidebar and records ACTION_SIDEBAR so that the next back closes it.
			toggleSideBar(ACTION_SIDEBAR_MAINSCREEN, ACTION_SIDEBAR);
		}
		else if (mainScreenFlipper.getVisibility() == View.VISIBLE && sideBarMode == SIDEBAR_SHOW)
		{
			// With the sidebar open, a pending ACTION_SIDEBAR closes it and leaves
			// ACTION_SIDEBAR_MAINSCREEN behind. Otherwise it closes with NO_ACTION.
			if( mAppBackPressedState == ACTION_SIDEBAR )
				toggleSideBar(ACTION_SIDEBAR, ACTION_SIDEBAR_MAINSCREEN);
			else
				toggleSideBar(ACTION_SIDEBAR, NO_ACTION);
		}
		else
		{
			super.onBackPressed();
		}
	}

	@Override
	public void onDestroy()
	{
		// Receivers registered in onCreate are released here: the three on the shared filter and,
		// at the very end, the connectivity receiver.
		super.onDestroy();

		uiHelper.onDestroy();
		
		Utils.clearAllNotifications();

		unbindDrawables(findViewById(R.id.rootView));

		CustomApplication.releaseAppContext();

		unregisterReceiver(mShowScriptureReceiver);
		unregisterReceiver(mAppBroadcasts);
		
		unregisterReceiver(mShowProgressDialogReceiver);
		
		// Release not closed and not saved Bitmaps
		
		ArrayList<Product> products = ProductsDatabase.getInstance().getAllProducts();
    	
    	// Product bitmaps still held are recycled and cleared so that their pixel memory is
    	// released when the activity ends.
    	for (Product p: products)
    	{
    		if ( p.bmp != null )
    		{
    			p.bmp.recycle();
    			p.bmp = null;
    		}
    	}                    	
		
		stopAudioService();
		cleanupSpeechRecognitionParameters();

		unregisterReceiver(mConnectivityGuard);
	}

	// Walks the view tree depth-first, detaching background drawables and emptying each ViewGroup.
	// AdapterView subclasses are skipped because AdapterView throws UnsupportedOperationException
	// from removeAllViews.
	public void unbindDrawables(View view)
	{
		if (view.getBackground() != null)
		{
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) 
		{
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
			{
				unbindDrawables(((ViewGroup)view).getChildAt(i));
			}
			if (AdapterView.class.isInstance(view) == false)
				((ViewGroup)view).removeAllViews();
		}
	}

	private boolean runMenu(MainPopupMenuItem itemID) 
	{
		boolean res = false;
		
		bibleNavigation.hideSelectionControllers();
		
		// Logging out closes and clears the Facebook session, resets ad state, the user and the
		// HTTP session, then shows login. toggleScreen must run before its boxes are cleared
		// because it creates loginScreen when it is null. Local files, products, highlights,
		// bookmarks, plans and the explain database are then wiped, and the highlight sync time is
		// reset to 0.
		if (itemID == MainPopupMenuItem.LogInOut) 
		{
			audioPlayer.release(true);
			homeScreen.setVisibility(View.VISIBLE);

			if (user.isLoggedIn()) 
			{
				com.facebook.Session.getActiveSession().closeAndClearTokenInformation();
				
				mAdEngine.onLogout();
				mAdEngine.savePreferences();

				showAdView();
				
				user.reset();
				
				CustomHttpClient.deleteSession();
				
				homeScreen.setVisibility(View.VISIBLE);
				
				toggleScreen(SCREEN_LOGIN);
				loginScreen.emailBox.setText("");
				loginScreen.passwordBox.setText("");
				
				navigationSelector.buttonTranslation.setText(user.translation);
				scriptureTranslationView.setText(CustomApplication.getBible().translationMap.get(user.translation));

				if (profileScreen != null) {
					profileScreen.setImage(null);
				}
				
				if (PhoneStorage.isExternaleStorageAvailable())// cleaning files
				{ 
					File dir = new File(this.getExternalFilesDir(null)
							.getAbsolutePath()); 
					File[] files = dir.listFiles();
					// Every file in the app's external files directory is deleted except an entry
					// named "explain".
					for (File child : files) 
					{
						if (child.exists()) 
						{
							if (child.getName().compareTo("explain") != 0)
								child.delete();
						}
					}
				}
				
				ProductsDatabase.getInstance().resetProductsDatabase();
				HighlightDataBase.getInstance().deleteAll();
				BookmarksDatabase.getInstance().deleteAll();

				if ((journals != null) && (journals.isOpen()))
					journals.toggle();
				
				PlanSyncEngine.getInstance().reset();
				PlansDatabase.removeDatabase();
				PlansDatabase.releaseObject();
				
				ExplainDataBase.removeDatabase();
				HighlightDataBase.getInstance().setLastUpdateTime(this, 0);
			} 
			else 
			{
				user.reset();
				toggleScreen(SCREEN_LOGIN);
			}
			res = true;
		} 
		else if (itemID == MainPopupMenuItem.Settings) 
		{
			toggleScreen(SCREEN_SETTINGS);
			res = true;
		}
		else if (itemID == MainPopupMenuItem.Profile) 
		{
			if (user.isLoggedIn()) 
			{
		        tracker.trackPageView(gaPathPrefix+"profile");
		        tracker.dispatch ();
		        
				// toggleScreen creates profileScreen on first use, so initialize must come after
				// it.
				toggleScreen(SCREEN_PROFILE);
				profileScreen.initialize();
			} 
			else
				freeAccountRequiredDialog (); 
				
			res = true;
		}
		else if(itemID == MainPopupMenuItem.RestorePurchasedItems)
		{
	        restoreAllPurchases(true);
			res = true;
		}
		else if(itemID == MainPopupMenuItem.Feedback)
		{
			showFeedback();
			res = true;
		}
		else if( itemID == MainPopupMenuItem.Notes)
		{
			if (user.isLoggedIn()) 
			{
				journals.toggle();
				toggleScreen(SCREEN_MAIN);
			}
			else
				freeAccountRequiredDialog (); 
			res = true;
		}

		return res;
	}

	// The returned Session carries the shared HTTP client across a configuration change. Its
	// presence in onCreate marks a recreation rather than a new launch.
	@Override
	public Object onRetainNonConfigurationInstance() {
		Session session = new Session();
        session.httpClient = CustomHttpClient.getInstance();
		return session;
	}

	// Each key written here is read back in onRestoreInstanceState. Locations and query results
	// are stored as their backing Bundles.
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		Utils.LOGD(TAG, "onSaveInstanceState");
		// Main
		outState.putString("query", bibleNavigation.query);
		if (bibleNavigation.queryResult != null)
			outState.putBundle("query_result", bibleNavigation.queryResult.data);
		outState.putCharSequence("scripture_text", bibleNavigation.scriptureText);
		CharSequence[] cs = bibleNavigation.searchTexts.toArray(new CharSequence[bibleNavigation.searchTexts.size()]);
		System.out.println(Arrays.toString(cs));
		outState.putCharSequenceArray("search_texts", cs);
		outState.putInt("sidebar_mode", sideBarMode);
		if (bibleNavigation.mainPageLocation != null)
			outState.putBundle("main_page_location", bibleNavigation.mainPageLocation.data);

		if (bibleNavigation.navigationLocation != null)
			outState.putBundle("navigation_location", bibleNavigation.navigationLocation.data);
		outState.putInt("booklist_display_mode",	bibleNavigation.bookListView.displayMode);

		outState.putInt("navigation_mode", navigationSelector.currentMode);
		outState.putInt("screen_mode", screenMode);
	}

	// When the scripture screen is ready, a configuration change reloads the user's current
	// chapter through DownloadQueryResultTask, with an empty fourth argument.
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		if (bibleNavigation.scriptureScreenInitialized)
		{
			DownloadQueryResultTask task = new DownloadQueryResultTask(this, false);
			task.execute(user.translation, user.book,	user.chapter.toString(), "");
		}
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState)
	{
		super.onRestoreInstanceState(savedState);

		Utils.LOGD(TAG, "onRestoreInstanceState");

		if (savedState.getBundle("main_page_location") != null)
		{
			// A fresh location is built with the user's translation, then its whole data bundle is
			// replaced by the saved one.
			bibleNavigation.mainPageLocation = new ScriptureLocation(user.translation);
			bibleNavigation.mainPageLocation.data =	savedState.getBundle("main_page_location");
			Utils.LOGD(TAG, "restoring main page "	+ bibleNavigation.mainPageLocation);
		}

		if (savedState.getBundle("navigation_location") != null)
		{
			bibleNavigation.navigationLocation = new ScriptureLocation(user.translation);
			bibleNavigation.navigationLocation.data = savedState.getBundle("navigation_location");
			Utils.LOGD(TAG, "restoring navigation at "	+ bibleNavigation.navigationLocation);
		}

		navigationSelector.toggleMode(savedState.getInt("navigation_mode"));
		bibleNavigation.bookListView.displayMode = savedState.getInt("booklist_display_mode");

		bibleNavigation.query = savedState.getString("query");
		if (bibleNavigation.query != null)
			searchBox.setText(bibleNavigation.query);
		if (savedState.getBundle("query_result") != null)
			bibleNavigation.queryResult = new QueryResult(savedState.getBundle("query_result"));

		bibleNavigation.scriptureText = savedState.getCharSequence("scripture_text");
		if (bibleNavigation.scriptureText != null)
		{
			Utils.LOGD(TAG, "restoring scripture view");
			bibleNavigation.showLastReadPage();
		}

		// The saved search lines are rebuilt into a list and reattached to the search view with
		// its click listener, and navigation switches to mode 2.
		bibleNavigation.searchTexts = new ArrayList<CharSequence>(Arrays.asList(savedState.getCharSequenceArray("search_texts")));
		if (bibleNavigation.searchTexts != null)
		{
			Utils.LOGD(TAG, "restoring search view");

			SearchResultAdapter searchResultAdapter = new SearchResultAdapter(this, R.layout.search_item, bibleNavigation.searchTexts);
			bibleNavigation.searchView.setAdapter(searchResultAdapter);
			bibleNavigation.searchView.setOnSearchViewItemClickListener(bibleNavigation.mSearchViewItemClickListener);

			bibleNavigation.toggleMode(2);
		}

		// The saved screen and sidebar modes are reapplied last, with the back state reset to 0
		// (NO_ACTION).
		toggleScreen(savedState.getInt("screen_mode"));
		toggleSideBar(savedState.getInt("sidebar_mode"), 0);
	}


	@Override
	public void onNoteItemClicked(String itemDefaultId) {
		
		bibleNavigation.hideSelectionControllers();
		showCreateNoteView (itemDefaultId);
	}

	@Override
	public void onQuestionItemClicked(String itemDefaultId) {
	}

	// Pushes locally changed highlights. A RestoreSessionTask is queued ahead of them on the same
	// pool. Sync status 1 queues a create, 3 an update and 2 a remove.
	public void syncOfflineHighlights()
	{
		ArrayList<JournalItem> aList = null;

		aList = HighlightDataBase.getInstance().getHighlightsToSync();
		if (aList != null)
		{
			CustomThreadPoolExecutor threadPool = CustomApplication.getJournalThreadPool();
			Task task = null;
			
			RestoreSessionTask restor = new RestoreSessionTask();
			threadPool.submitTask(restor);
					
			for (JournalItem item : aList)
			{
				if (item.getItemSyncStatus() == 1)
					task = new JournalCreateTask(0, item, null, null);
				if (item.getItemSyncStatus() == 3)
					task = new JournalUpdateTask(2, item, null, null);
				if (item.getItemSyncStatus() == 2)
					task = new JournalRemoveTask(3,item, null);
				
				threadPool.submitTask(task);
			}
		}
	}

	// Acts only on a change of state. Example: offline then networkStatus true sets ONLINE,
	// refreshes the translation pane and syncs highlights for a logged-in user. Online then false
	// sets OFFLINE, refreshes, and may ask for an offline translation.
	@Override
	public void onStatus(boolean networkStatus) {

		if (networkStatus == true)
		{
			if (applicationMode == APP_MODE_OFFLINE)
			{
				applicationMode = APP_MODE_ONLINE;
				navigationPanel.translationPane.refreshView();
		
				if (user.isLoggedIn())
					syncOfflineHighlights();
			}
		}
		else
		{
			if (applicationMode == APP_MODE_ONLINE)
			{
				applicationMode = APP_MODE_OFFLINE;
				navigationPanel.translationPane.refreshView();
				
				startOfflienTranslationSelectorIfNeeded();
			}
		}
	}
	
	public void refreshView()
	{
		navigationPanel.refreshView();
		translationPane.refreshView();
	}

	// Runs only while the explain database is absent. The zipped database is fetched in a
	// background task, and a failed download is reported in an alert.
	public void startDownloadingExplainDB ()
	{
		if (!ExplainDataBase.isDatabaseExist())
		{
    		String fileUrl = "https://c.reader-app.example/db/explain.zip";
    		DownloadZippedFileTask task = new DownloadZippedFileTask (this, fileUrl, "explain", 0, 2, new DownloadZippedFileTask.OnDownloadFinishedListener()
	        {
				@Override
				public void onDownLoadFinshed(boolean sResult, String sMessage) 
				{
					if (sResult == false)
					{
						Alert.showAlert("Explain", sMessage, App.this);
					}
				}
	        });
    		
    		task.execute();
		}
	}
	
	// Offers the download only to logged-in users (id not 0) who lack the explain database.
	// Choosing Download starts startDownloadingExplainDB.
	public void showDownloadExplainDBDlg ()
	{
		User user = CustomApplication.getUser_2();
		if (user.id != 0)
			if (!ExplainDataBase.isDatabaseExist())
	            Alert.showAlertDialog("ReaderApp", "You must download study resources to your DC Card before you can use the feature.", true, "Download", true, "Not now", this, new Alert.OnPositiveButtonClickListener()
	            {
                	@Override
        			public void onButtonClickListener() 
                	{
                		startDownloadingExplainDB();
        			}
	            });
	}
		
	// Reading plan dialog. Mark as read records the plan item, later clears the plan flag, returns
	// to the scripture view and hides the check box, and return reopens readingPlanLastLocation.
	public void readingPlansDialog(){
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Reading Plan");
		
		LayoutInflater li = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout readingPlanView = (LinearLayout) li.inflate(R.layout.reading_plan_dialog, null);
		Button readingMarkAsRead = (Button) readingPlanView.findViewById(R.id.readingMarkAsRead);
		Button readingItLater = (Button) readingPlanView.findViewById(R.id.readingItLater);
		Button readingReturnToPassage = (Button) readingPlanView.findViewById(R.id.readingReturnToPassage);
		
		readingMarkAsRead.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) 
			{
				planItemReaded();
				redaingPlanDialog.cancel();
			}
			
		});
		
		readingItLater.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) 
			{
	    	    CustomApplication.setUserReadingPlanStatus(false);
				
				bibleNavigation.showScriptureView();
				
				redaingPlanDialog.cancel();
				markReadheckBox.setVisibility(View.GONE);
			}
			
		});
		
		readingReturnToPassage.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) 
			{
				bibleNavigation.displayScripture(bibleNavigation.readingPlanLastLocation);
				redaingPlanDialog.cancel();
			}
			
		});
		
		builder.setView(readingPlanView);
		redaingPlanDialog = builder.create();
		redaingPlanDialog.show();
	}
	
	// The dialog text names the user's email. Resend queues ResendWelcomelTask, whose
	// EmailResendFinished callback closes the dialog if it is still up. Change email opens the
	// profile after the dialog closes.
	public void verifyEmailDialog(){
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Email Validation");
		
		LayoutInflater li = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout emailValidationView = (LinearLayout) li.inflate(R.layout.email_validation_dialog, null);
		Button resendEmail = (Button) emailValidationView.findViewById(R.id.resendEmail);
		Button remindLater = (Button) emailValidationView.findViewById(R.id.remindLater);
		Button changeEmailAddress = (Button) emailValidationView.findViewById(R.id.changeEmailAddress);
		
		TextView emailValidationContent = (TextView)emailValidationView.findViewById(R.id.emailValidationContent);
		emailValidationContent.setText("Check your "+user.email +" inbox to complete the signup process.");
		resendEmail.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) 
			{
				CustomThreadPoolExecutor threadPool = CustomApplication.getJournalThreadPool();
				ResendWelcomelTask task = new ResendWelcomelTask(new App.EmailResendFinished ());
				threadPool.submitTask(task);
				emailValidationDialog.cancel();
			}
			
		});
		
		changeEmailAddress.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) 
			{
				emailValidationDialog.cancel();
				toggleScreen(SCREEN_PROFILE);
				profileScreen.initialize();
			}
			
		});
		
		remindLater.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) 
			{
				emailValidationDialog.cancel();
			}
			
		});
		
		builder.setView(emailValidationView);
		emailValidationDialog = builder.create();
		emailValidationDialog.show();
	}
	
	// Closes the email dialog only if it exists and is still showing, so a late callback after the
	// user has dismissed it does nothing.
	private class EmailResendFinished implements Runnable
	{
		@Override
		public void run() 
		{
			if ((emailValidationDialog != null) && emailValidationDialog.isShowing())
				emailValidationDialog.cancel();
		}
	}
	
	// The message is formatted with the translation code. dlg is assigned before show, so the
	// upgrade link can dismiss it after starting SupporterActivity.
	void showBecomeSupporterDialog(final String sTransCode, String sTransTitle)
	{
		
		String sMessage = String.format(this.getString(R.string.only_supporter_message), sTransCode);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(sTransTitle);

		LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout trialLayout = (LinearLayout) li.inflate(R.layout.trial_dialog, null);

		TextView trialMessage = (TextView) trialLayout.findViewById(R.id.trialMessage);
		TextView upgradeToSupporter = (TextView) trialLayout.findViewById(R.id.upgradeToSupporter);

		trialMessage.setText(sMessage);
		upgradeToSupporter.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				Intent intent = new Intent(App.this, SupporterActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				App.this.startActivity(intent);
				overridePendingTransition(R.anim.fade_in, 0);
				dlg.dismiss();
			}
		});
		builder.setView(trialLayout);
		dlg = builder.create();
		dlg.show();
	}
	
	// Does nothing when the requested translation is already current. Otherwise it saves the new
	// code, updates the selector, title, list, bible type, autocomplete and book list. If the home
	// screen is hidden it opens the location, or that translation's first chapter when its bible
	// type lacks the book.
	public void selectTranslation(ScriptureLocation location)
	{
		String translationCode = location.getTranslation();

		if (user.translation.equals(translationCode) == false)
		{
			user.translation = translationCode;
    		user.savePreferences();
    		
			navigationSelector.buttonTranslation.setText(translationCode);
			
			scriptureTranslationView.setText(CustomApplication.getBible().translationMap.get(translationCode));

			translationPane.invalidateViews();
			
			String bibleType = CustomApplication.getBible().getBibleType(translationCode);
			user.setBibleType(bibleType);
			
			bibleNavigation.initializeSearchAutoComplete();

			bookPane.refreshBookList();

			if ((location != null) && (!isHomeScreenVisible()))
			{
				boolean bookExists = CustomApplication.getBible().containsBook(bibleType, location.getBook());
				
				if (bookExists)
				{
					location.setBook(location.getBook());
					location.setChapter(location.getChapter());
					location.setVerse(location.getVerse());
				}
				else
					location = ScriptureLocation.getFirstChapterLocation(user.translation);

				bibleNavigation.displayScripture(location);
				
				sendToast(user.translation + " " + getString(R.string.translation).toLowerCase());

			}
		}
	}

	// The translation code is read from the row layout: child 1 is a LinearLayout whose first
	// TextView holds the code. Logged-out users picking a supporter translation are asked for an
	// account, and known but inaccessible translations open the purchase screen. Otherwise the
	// translation is selected at the current page.
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		
		RelativeLayout ll = ((RelativeLayout)view);
		LinearLayout ll2 = ((LinearLayout)ll.getChildAt(1));
		TextView textViewCode = ((TextView)ll2.getChildAt(0));
		
		String translationCode = ((TextView)ll2.getChildAt(0)).getText().toString();
		
		if((user.id == 0) && com.welberia.ebible.scripture.data.Translation.isSupporterTranslation(translationCode))
        {
			freeAccountRequiredDialog ();
        }
        else if (ProductsDatabase.getInstance().getTranslation(translationCode) != null && (com.welberia.ebible.scripture.data.Translation.isTranslationAccessible(translationCode) == false)) 
        {
        	Translation translation = CustomApplication.getBible().translations[position];
        	navigationPanel.showPurchaseTranslationScreen(translation);
        }
        else 
        {
			ScriptureLocation location = new ScriptureLocation(translationCode,	
					(bibleNavigation.mainPageLocation == null) ? null : bibleNavigation.mainPageLocation.getBook(), 
					(bibleNavigation.mainPageLocation == null) ? null : bibleNavigation.mainPageLocation.getChapter());
			
			location.setVerse((bibleNavigation.mainPageLocation == null) ? null : bibleNavigation.mainPageLocation.getVerse());
			selectTranslation(location);

			// While online, choosing a non-KJV offline translation queues a check of its ZIP
			// version. A newer file is fetched by UpdateTranslationZIPFile.
			if (applicationMode == App.APP_MODE_ONLINE)
			{
				Product prod = ProductsDatabase.getInstance().getTranslation(translationCode);
				if ((prod != null) && (prod.isKJV() == false) && (prod.isOfflineTranslation()))
				{
					BackgroundJobsThreadPool threadPool = CustomApplication.getBackgroundThreadPool();
					Task task = new CheckTranslationZIPFileVersionTask(textViewCode.getText().toString(), new UpdateTranslationZIPFile ());
					threadPool.submitTask(task);
				}
			}
        }
	}
	
	// Reads the current translation when it runs rather than when queued. The download reports
	// back to onDownLoadFinshed on this activity.
	private class UpdateTranslationZIPFile implements Runnable 
	{
		@Override
		public void run() 
		{
    		String sTransCode = CustomApplication.getUser_2().translation;
			String fileUrl = "https://"+App.getServer()+"/versions/latest.zip?translation="+sTransCode;
    		DownloadZippedFileTask task = new DownloadZippedFileTask (App.this, fileUrl, sTransCode, 1, 1, App.this);
    		task.execute();
		}
	}
	
	@Override
	public void refreshAfterDBUpdate() 
	{
		navigationPanel.refreshView();
	}
	
	// After a successful ZIP download, a task is queued to generate the version record for the
	// current translation. Failures are dropped.
	@Override
	public void onDownLoadFinshed(boolean sResult, String sMessage) 
	{
		if (sResult == true)
		{
			BackgroundJobsThreadPool threadPool = CustomApplication.getBackgroundThreadPool();
			Task task = new GenerateTranslationZIPFileVersionTask(CustomApplication.getUser_2().translation);
			threadPool.submitTask(task);
		}
	}
    // Refreshes the panes on a purchase-finished action, and passes every intent on to the base
    // receiver.
    private class PurchaseFinished extends PurchaseFinishedReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Make sure we're getting the right intent
			String action = intent.getAction();
			if (action.equals(Utils.BROADCAST_PURCHASE_FINISHED))
			{
				refreshView ();
			}
			super.onReceive(context, intent);
		}
	}
	
	// Each action is matched separately; actions in the shared filter that are not listed here
	// fall through silently. A reading plan start shows the unchecked mark-read box labelled with
	// the plan preview's location.
	private class AppBroadCastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Make sure we're getting the right intent
			String action = intent.getAction();
			if (action.equals(Utils.BROADCAST_START_READING_PLAN))
			{
				markReadheckBox.setVisibility(View.VISIBLE);
				markReadheckBox.setChecked(false);
				
				String detailsString = CustomApplication.getPlanPreview().getLocationString();
				markReadheckBox.setText(detailsString);
			}
			else if(action.equals(Utils.BROADCAST_SHOW_AD_VIEW_AND_INTERSTITIAL))
			{
				// The interstitial block is cleared before the promotion interstitial is asked
				// for, so it can appear at once.
				mAdEngine.cleanBlockInterstitialStatus();
				showPromotionInterstitialDialog();
				showAdView();
			}
			else if(action.equals(Utils.BROADCAST_VOICE_RECOGNITION))
			{
				startVoiceRecognition();
			}
			else if(action.equals(Utils.BROADCAST_SHOW_TOAST_MESSAGE))
			{
				String message = intent.getStringExtra(Utils.PARAM_MESSAGE);
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	// A cancelled or refused Facebook permission shows a dialog. An opened session fetches the
	// user's profile. Other states are ignored.
	private void onSessionStateChange(com.facebook.Session session, SessionState state, Exception exception) 
	{
		if ( (exception instanceof FacebookOperationCanceledException) || (exception instanceof FacebookAuthorizationException)) 
		{
			new AlertDialog.Builder(this)
					.setTitle("Canceled")
					.setMessage("Permissions non granted")
					.setPositiveButton("Ok", null)
					.show();
		} 
		else if (state.equals(SessionState.OPENED)) 
		{
			// GET ME
			makeMeRequest();
		}
	}

	// Requests the current user asynchronously. On success without an error, the raw JSON is
	// passed to the login screen and validated, and a non-empty validation error closes the
	// session. Data copied into the user triggers a Facebook login, and a copy failure closes the
	// session with an error.
	private void makeMeRequest() 
	{
		com.facebook.Session session = com.facebook.Session.getActiveSession();
		if (!session.isClosed())
		{
			Request.GraphUserCallback callback = new Request.GraphUserCallback() 
			{
				@Override
				public void onCompleted(GraphUser user, Response response)
				{
					String s = response.getRawResponse();
					if (s != null) 
					{
						if (response.getError() == null) 
						{
							loginScreen.cleanFBData();
							
							try
							{
								JSONObject json;
								json = new JSONObject(s);
								Log.i(TAG, "FB JSON:" + json.toString());
				
								loginScreen.addFBData(json);
							} 
							catch (JSONException e)
							{
								com.facebook.Session.getActiveSession().closeAndClearTokenInformation();
								Alert.showAlertDialog("Permission Error", "Permission Problem", true, 
													  "Close", false, "", App.this, 
													 null);
								
								e.printStackTrace();
							}
							
				
							String sError = loginScreen.validateFacebookResponce();
							if ((sError != null) && (sError.length() > 0))
							{
								com.facebook.Session.getActiveSession().closeAndClearTokenInformation();
								Alert.showAlertDialog("Permission Error", sError, true, "Close", false, "", App.this, null);
							}
							else
							{
								// Perform Login
								if (loginScreen.updateFacebookUserData(App.this.user))
									loginScreen.loginFB();
								else
								{
									com.facebook.Session.getActiveSession().closeAndClearTokenInformation();
									Alert.showAlertDialog("Error", "Unknown Error: unable to read the data", true, "Close", false, "", App.this, null);
								}
							}
						}
					}
				}
			};

			Request request = Request.newMeRequest(session, callback);
			request.executeAsync();
		}
	}
	
	public void startNotificationService(Intent notificationIntent) 
	{
		startService(notificationIntent);
	}
	
	public void updateNotificationService() 
	{
		Intent notificationIntent = new Intent(this, NotificationService.class);
		// If binding fails, the service is started directly with the same intent instead.
		if (!bindService(notificationIntent, mNotificationServiceConnection, Context.BIND_AUTO_CREATE)) 
		{
			startNotificationService(notificationIntent);
		}
	}
	
	public void unbindNotificationService() 
	{
		unbindService(mNotificationServiceConnection);
	}
	
	// Opens the daily verses of plan 1 for the notification date, at the preview's start book,
	// chapter and verse. The cursor is closed as soon as the preview is read, and the location is
	// sent as a show-scripture broadcast.
	private void handleNotification() {

		Plan plan = PlansDatabase.getInstance().getPlanById(1);
		PlanDetailsCursor cursor = PlansDatabase.getInstance().getDailyVersesPlanDetails(plan.plan_id, mNotificationDate);
		PlanDetails preview = cursor.getPlanPreview();
		cursor.close();

		ScriptureLocation location = new ScriptureLocation(CustomApplication.getUser_2().translation, 
				preview.start_book, Integer.valueOf(preview.start_chapter));
		
		location.setVerse(preview.start_verse);
		
		Utils.sendShowScriptureBroadcast(location);
	}
	

	@Override
	protected void onNewIntent (Intent intent)
	{
		super.onNewIntent(intent); 

		// setIntent runs only for notification intents, so a later getIntent in onResume sees that
		// notification.
		if(getNotificationInformation(intent)){
			toggleScreen(SCREEN_MAIN);
			handleNotification();
			setIntent(intent);
		}
	}
	
	public void closeIAPSubscriptionLayout()
	{
		LinearLayout layout = (LinearLayout) findViewById(R.id.layoutIAPSubscription);
		layout.setVisibility(View.GONE);
	}


	public void showIAPSubscriptionLayout()
	{
		LinearLayout layout = (LinearLayout) findViewById(R.id.layoutIAPSubscription);
		layout.setVisibility(View.VISIBLE);
	}


	// Buying from the banner requires login. The banner is hidden, the ad-free product gets its
	// Play Store ID from resources, and purchaseProduct starts the flow.
	public void registerIAPSubscriptionLayout()
	{
		final LinearLayout layout = (LinearLayout) findViewById(R.id.layoutIAPSubscription);
		Button buttonBuy = (Button) findViewById(R.id.buttonBuy);

		if (buttonBuy != null)
			buttonBuy.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					if (!user.isLoggedIn())
						freeAccountRequiredDialog();
					else 
					{
						layout.setVisibility(View.GONE);
		
						Product prod;
						final int id_product = CustomApplication.getAdFreeForLifeProductID();
			            prod = ProductsDatabase.getInstance().getProductById(id_product);
			            
			            prod.mPlayStoreId = getResources().getString(R.string.play_store_id_ad_free_for_life);
		        				
		        		purchaseProduct(prod);
						closeIAPSubscriptionLayout();
					}
				}
	        });
	}
	
	// Asks for up to five web-search-model results under request code 1000, which onActivityResult
	// handles. The phone vibrates for 100 ms even when no recognizer activity is found.
	public void startVoiceRecognition() 
	{
		tracker.trackEvent("Application Android", "Voice navigate", deviceType, 0);
		tracker.dispatch ();
		
		try
		{
			Utils.LOGD(TAG, "starting voice recognition IME");
			Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, "com.ospirit.ebible");
			intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.voice_hint));
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
			intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
			startActivityForResult(intent, 1000);
		}
		catch (ActivityNotFoundException ex)
		{
			Toast.makeText(getApplicationContext(), "Activity not found", Toast.LENGTH_LONG).show();
		}

		Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		v.vibrate(100);
	}
	

	public void cleanupSpeechRecognitionParameters() 
	{
	}
	// The plan's last sequence ID is advanced to the next item and saved, and the previewed item
	// is stored as pending before MarkReadTask is queued. On success MarkReadTaskPassed marks it
	// synced, and MarkReadTaskFinished closes the plan UI.
	private void planItemReaded() 
	{
		PlansDatabase pd = PlansDatabase.getInstance();
		Plan plan = CustomApplication.getPlan();
		plan.last_sequence_id = pd.getPlanDetailsNextSeqId(plan.plan_id, plan.last_sequence_id);
		pd.updatePlan(plan);
		PlanDetails planDetail = CustomApplication.getPlanPreview();
		planDetail.setPending();
		pd.updatePlanDetail(planDetail);
		
		CustomThreadPoolExecutor threadPool = CustomApplication.getJournalThreadPool();
		
		MarkReadTask task = new MarkReadTask(plan.subscription_id, planDetail.sequence_id, new MarkReadTaskFinished(plan.plan_id), new MarkReadTaskPassed(), plan);
		threadPool.submitTask(task);
	}

	private class MarkReadTaskPassed implements Runnable
	{
		@Override
		public void run() 
		{
			PlanDetails planDetail = CustomApplication.getPlanPreview();
			planDetail.setSynced();
			PlansDatabase.getInstance().updatePlanDetail(planDetail);
		}
	}

	private class UpdateScreenTaskFinished implements Runnable
	{
		@Override
		public void run()
		{
			bibleNavigation.updateScriptureView();
		}
	}
	
	// Hides the mark-read box, clears the plan flag and returns to the scripture view. It reloads
	// the plan by ID and increments completed when read_items_count equals total_items.
	private class MarkReadTaskFinished implements Runnable
	{
		int plan_id = -1;
		
		public MarkReadTaskFinished(int id)
		{
			plan_id = id;
		}
		
		@Override
		public void run() 
		{
    	    CustomApplication.setUserReadingPlanStatus(false);
			
			markReadheckBox.setVisibility(View.GONE);
			bibleNavigation.showScriptureView();
			
			Plan plan = PlansDatabase.getInstance().getPlanById(plan_id);
			if (plan.read_items_count == plan.total_items)
			{
				plan.completed ++;
				PlansDatabase.getInstance().updatePlan(plan);
			}
		}
	}
	// Toggles the bookmark on the scripture's book and chapter: deletes an existing one, otherwise
	// adds one. The page is redrawn after the task finishes.
	public void createDeleteScriptureBookMark (Scripture scripture)
	{
		BackgroundJobsThreadPool threadPool = CustomApplication.getBackgroundThreadPool();
		Task task = null;

		if (BookmarksDatabase.getInstance().isBookMarked(scripture.getBook(), scripture.getChapter().intValue()))
		{
			task = new DeleteBookmarkTask(scripture.getBook(), scripture.getChapter(), new UpdateScreenTaskFinished());
		}
		else
		{
			task = new AddBookmarkTask(scripture.getBook(), scripture.getChapter(), new UpdateScreenTaskFinished());
		}
		threadPool.submitTask(task);
	}
	
	public boolean isHomeScreenVisible()
	{
		return (homeScreen.getVisibility() == View.VISIBLE);
	}
}
