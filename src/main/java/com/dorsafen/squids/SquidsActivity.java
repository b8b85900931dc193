/*
 * Prepares and launches a cocos2d-x game whose media is fetched at runtime. First creation reads
 * localized strings, archive URLs and feature flags from bundled assets. It also restores the
 * install step and asset directory from two small files in internal storage. Unless everything is
 * installed, a SquidsResourcesManager thread downloads, decrypts in place and unzips four archives
 * in order, saving myInstallState after each so an interrupted install resumes at the next
 * archive. The worker only posts coded Messages to a main-thread Handler, under the
 * Cocos2dxRenderer.mState lock and only while that handler is set, so onDestroy can cut it off.
 */
package com.dorsafen.squids;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.StatFs;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.tapjoy.TapjoyConnect;
import com.dorsafen.squids.BillingService.RequestPurchase;
import com.dorsafen.squids.BillingService.RestoreTransactions;
import com.dorsafen.squids.Consts.PurchaseState;
import com.dorsafen.squids.Consts.ResponseCode;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;
import net.hockeyapp.android.UpdateManager;
import net.lingala.zip4j.core.ZipFile;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxRenderer;
import org.fmod.FMODAudioDevice;

/**
 * Most fields are static, so a recreated activity finds the install progress, handler, views and
 * services left by the previous instance; mAlreadyInit keeps the one-time setup in onCreate from
 * running twice.
 */
public class SquidsActivity extends Cocos2dxActivity{
	/**
	 * Static so a later HANDLER_LAUNCH or downloadAssets call can pause and drop the view built by
	 * an earlier instance before creating a new one.
	 */
	private static Cocos2dxGLSurfaceView mGLView = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		//hide status bar and title bar
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Window features and flags are set before setContentView further down, because Android
		// only accepts requestWindowFeature before content is set.
		getWindow().setFlags (WindowManager.LayoutParams.FLAG_FULLSCREEN, 
								WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// Cleared on every creation so a back press held during an old instance is not reported by
		// GetBackKeyState.
		myKeyBackPressed = false;
		//first init
		if(!mAlreadyInit){
			// context is only assigned while mAlreadyInit is false. Static helpers such as
			// readGmgFile and the game view constructor use it, so it must be set before the asset
			// readers below run.
			context = this;
		}
		
		// internalStorage must be set before SetSavePath and before the settings files are opened,
		// because both build paths from it.
		internalStorage = getFilesDir().getAbsolutePath();
		SetSavePath();
		
		//set control stream to media audio to control the device volume by hardware key 
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		//only init resource one time
		if(!mAlreadyInit){
			context = this;
			//init TapJoy connection
			TapjoyConnect.requestTapjoyConnect(this, "YOUR_TAPJOY_APP_ID", "YOUR_TAPJOY_SECRET_KEY");
			
			//define localization folder
			String languageFolder = getCurrentLanguage();
			// Only fr, es, de and it get their own folder; any other code falls back to English,
			// so "ja" gives English.lproj and "de" gives de.lproj. The strings file fills the
			// Consts labels used by the quit button, the Wi-Fi dialog and the progress text. The
			// URL file sets Consts.RESOURCES_SIZE, which getStoragePath needs, so these reads must
			// precede initAssets.
			languageFolder = (!languageFolder.equals("fr") && !languageFolder.equals("es") && 
												   !languageFolder.equals("de") && !languageFolder.equals("it")) ? 
								"English.lproj" : languageFolder.concat(".lproj");
			
			//load DownloadManager strings
			readLocalizationFile(languageFolder);
			//Update download urls from text file
			readDownloadUrls();
			//read the game's settings (GMG, social tab, Tapjoy button)
			readGmgFile();
			
			//init HockeyApp for updates
			if(checkWifi()){
				// Update checks only run when Wi-Fi is connected, the same gate checkForCrashes
				// uses in onResume.
				checkForUpdates();
			}
	
			//init in app billing
			mPurchaseHandler = new Handler();
			// The billing objects are static and built once; the observer is given
			// mPurchaseHandler, which is created here on the main thread.
			mSquidsPurchaseObserver = new SquidsPurchaseObserver(mPurchaseHandler);
			mBillingService = new BillingService();
			
			// init ResourcesManager class
			DLManager = new SquidsResourcesManager();
			
			// init TapJoy class
			mSquidsTapjoy = new SquidsTapJoy();
			
			// The billing service gets the application context, which is not tied to this activity
			// instance and so stays usable after recreation.
			mBillingService.setContext(getApplicationContext());
		}
		
		String packageName = getApplication().getPackageName();
		// Runs on every creation, unlike the block above, so each new instance hands its package
		// name to the base activity.
		super.setPackageName(packageName);
		
		//instantiate power manager public object
		myPowerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
		// A new wake lock is made on each creation. LockPowerManager holds it from initAssets
		// until the game view is set, and onPause, onStop and onDestroy release it.
		myNoSleepWakeLock = myPowerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "noSleep");
		
		// Both settings files share one try block. If anything throws, including a bad
		// install-state byte, the path file is not read and assetsPath keeps its previous value.
		try{
			// create the myInstallSettings file if yet inexistant (first install) with value "0"
			// else read the file content
	    	File destinationFile = new File(internalStorage, myInstallSettings);
	    	File parent = destinationFile.getParentFile();
	    	if (!parent.exists()) {
	    	    parent.mkdirs();
	    	}
	    	// createNewFile returns true only when the file did not exist, which marks a first
	    	// install; the state is then stored as the text "0".
	    	if(destinationFile.createNewFile()){
	    		FileOutputStream installOutStream = new FileOutputStream(destinationFile);
	    		String myInstallStateString = String.valueOf(NOT_INSTALLED);
	    		installOutStream.write(myInstallStateString.getBytes());
	    		installOutStream.close();
	    	}
	    	else{
	    		InputStream installStream = new BufferedInputStream(new FileInputStream(destinationFile));
	    		// Only one byte is read, so the state must be a single decimal digit;
	    		// commitSettings writes values 0 to 4 as one character. Example: a file holding
	    		// "2" resumes at the spritesheet step.
	    		byte[] readBuffer = new byte[1];
	            installStream.read(readBuffer, 0, 1);
	            myInstallState = Integer.valueOf(new String(readBuffer));
	            Log.i("Squids", "myInstallState from pref file: "+myInstallState);
	            installStream.close();
	    	}
				    	
	    	// create the myPathSettings file if yet inexistant (first install) with value ""
			// else read the file content
	    	File destinationFile1 = new File(internalStorage, myPathSettings);
	    	parent = destinationFile1.getParentFile();
	    	boolean fileCreated = false;
	    	if (!parent.exists()) {
	    	    parent.mkdirs();
	    	}
	    	// A newly created path file stays empty, so assetsPath remains empty and initAssets
	    	// will choose a storage location.
	    	if(destinationFile1.createNewFile()){
	    		fileCreated = true;		
	    	}
	    	if(!fileCreated){
	    		InputStream pathStream = new BufferedInputStream(new FileInputStream(destinationFile1));
	    		byte[] readBuffer = new byte[1];
	    		String pathRead = new String("");
	            // The whole file is read one byte at a time and concatenated, so assetsPath holds
	            // exactly what commitSettings last wrote.
	            while(pathStream.read(readBuffer, 0, 1) > 0){
	            	String pathReadTmp = new String(readBuffer);
	            	pathRead = pathRead.concat(pathReadTmp);
	            }
	            
	            assetsPath = pathRead;
	            Log.i("Squids", "assetsPath from pref file: "+assetsPath);
	            pathStream.close();
	    	}
	    	else{
	    		FileOutputStream pathOutStream = new FileOutputStream(destinationFile1);
	    		String empty = new String("");
	    		pathOutStream.write(empty.getBytes());
	    		pathOutStream.close();
	    	}
		} catch (Exception e) { 
			Log.e("Squids", "Error while getting preferences");
	        e.printStackTrace();
	    }
		
		// shouldRun is volatile because the worker thread polls it between download chunks and
		// between install steps.
		shouldRun = true;
		setContentView(R.layout.squids);
		mButtonQuit = (Button)findViewById(R.id.buttonQuit);
		// Consts.quit_button is only filled by readLocalizationFile, so the label is empty if that
		// read failed or has not run.
		mButtonQuit.setText(Consts.quit_button);
		// The listener acts on the press itself: ACTION_DOWN calls terminateProcess and returns
		// true so the gesture is consumed, and every other action is left unhandled.
		mButtonQuit.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean ret = false;

		        // Masking strips the pointer index bits so the switch compares only the action
		        // code.
		        switch (event.getAction() & MotionEvent.ACTION_MASK) {
		        case MotionEvent.ACTION_DOWN:
		        	terminateProcess();
		            ret = true;
		            break;
		        case MotionEvent.ACTION_CANCEL:
		        case MotionEvent.ACTION_UP:
		        case MotionEvent.ACTION_OUTSIDE:
		        case MotionEvent.ACTION_MOVE:
		            break;
		        }
		        return ret;
			}
		});
		// The button stays hidden and disabled until the handler shows it for a download, copy,
		// storage or install-state error.
		mButtonQuit.setEnabled(false);
		mButtonQuit.setVisibility(View.INVISIBLE);
		mProgressBar = (ProgressBar)findViewById(R.id.progressBar);
		mProgressBar.setEnabled(true);
		mTextInfoProgress = (TextView)findViewById(R.id.textInfoProgress);
		
		//create dialog for WiFi connection
		noWiFiDialog = new AlertDialog.Builder(SquidsActivity.this);
		noWiFiDialog.setTitle(Consts.no_wifi_download_title);
		noWiFiDialog.setMessage(Consts.no_wifi_download_desc);
		noWiFiDialog.setIcon(android.R.drawable.ic_dialog_alert);
		noWiFiDialog.setPositiveButton(Consts.wifisettings_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {   		      
			      Intent intent = new Intent(Intent.ACTION_MAIN, null);                      
			      ComponentName cn = new ComponentName("com.android.settings","com.android.settings.wifi.WifiSettings");
			      intent.setComponent(cn);
			      startActivity(intent);
			      // create() builds a fresh dialog that carries the builder's cancel listener, so
			      // cancelling it runs terminateProcess below; opening the settings screen
			      // therefore also ends in terminateProcess.
			      AlertDialog ad = noWiFiDialog.create();
			      ad.cancel();
				} 
           });  
		noWiFiDialog.setNegativeButton(Consts.cancel_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {   		      
			      	// Same pattern as the positive button: the new dialog's cancel fires the
			      	// cancel listener.
			      	AlertDialog ad = noWiFiDialog.create();
					ad.cancel();	
				}                      			      
           });  
		noWiFiDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

			@Override
			public void onCancel(DialogInterface dialog) {
				// Reached by back on the shown dialog or through either button. Without Wi-Fi no
				// download is started, so the process ends instead of waiting.
				terminateProcess();
			}
		});
		
		//synchronize with the renderer state
		synchronized(Cocos2dxRenderer.mState){
			// This is the same lock the worker holds around every message send, so replacing the
			// static handler inside initAssets cannot interleave with a send from a running
			// worker.
			mAlreadyInit = true; 
			initAssets();
		}
	}
	
	/**
	 * Back never reaches the base class here, so the activity is not finished by default handling.
	 */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event){
		boolean return_value = true;
	  // While a worker thread exists, back sets exitAsked and finishes the activity held in
	  // context, and onDestroy then unbinds billing and exits the process. Otherwise back only
	  // raises the flag that GetBackKeyState reports.
	  if(keyCode == KeyEvent.KEYCODE_BACK){
		  if(resourcesThread!=null){
			  exitAsked = true;
			  context.finish();
	      }
		  myKeyBackPressed = true;
	  }
	  else{
		  return_value = super.onKeyDown(keyCode, event);
	  }
	  return return_value;
	 }
	
	/**
	 * Clears the back flag on release, so GetBackKeyState reports true only while the key is held.
	 */
	@Override
	public boolean onKeyUp(final int keyCode, final KeyEvent event){
		boolean return_value = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			myKeyBackPressed = false;
		} else{
		    return_value = super.onKeyUp(keyCode, event);
		}
		return return_value;
	}
	
	/**
	 * Static so callers without an activity reference can poll the back key; onKeyDown sets the
	 * value and onKeyUp clears it.
	 */
	public static boolean GetBackKeyState(){
		return myKeyBackPressed;
	}
    
	private static SquidsActivity context;
	private static boolean mAlreadyInit = false;
	private static boolean mViewAlreadyInit = false;
	/**
	 * Set only by a back press while a worker exists; onDestroy then tears down billing and calls
	 * System.exit.
	 */
	private static boolean exitAsked = false;
	private static boolean myKeyBackPressed = false;
	/**
	 * Filled from the game view's size once its posted runnable runs; zero until then.
	 */
	private static int screenWidth = 0;
	private static int screenHeight = 0;
	private static SquidsResourcesManager DLManager;
	/**
	 * Bound to the main thread. Worker code sends to it under Cocos2dxRenderer.mState and skips
	 * sending when it is null, which onDestroy sets.
	 */
	private static Handler mResourcesDownloadHandler;
	private static AlertDialog.Builder noWiFiDialog;
	/**
	 * Relative file names inside internalStorage for the install-step file and the asset-directory
	 * file.
	 */
	private static String myInstallSettings = new String("myInstallSettings");
	private static String myPathSettings = new String("myPathSettings");
	private static boolean AMAActivated = false;
	private static String AMAUrl = new String("");
	private static boolean socialTabActivated = false;
	private static boolean tapjoyButtonActivated = false;
	private String internalStorage = "";
	private static final String DB_INITIALIZED = "db_initialized";
	/**
	 * Install steps in order; myInstallState counts completed archives, and run() falls through
	 * from the stored step to ALL_INSTALLED.
	 */
	private static final int NOT_INSTALLED = 0; 	//nothing installed yet
	private static final int SOUNDS_INSTALLED = 1;	//sounds installed
	private static final int MAPS_INSTALLED = 2;	//sounds and maps installed
	private static final int SPRITES_INSTALLED = 3;	//sounds, maps and sprites installed
	private static final int ALL_INSTALLED = 4;		//all files installed
	/**
	 * Kept as one decimal digit on disk; values outside 0 to 4 make run() post
	 * HANDLER_INSTALL_STATE_ERROR.
	 */
	private static int myInstallState = NOT_INSTALLED;
	/**
	 * Directory that receives the archives and their extracted files; empty means no storage has
	 * been chosen yet.
	 */
	private static String assetsPath = new String("");
	/**
	 * Message codes sent to the handler by the worker and by the storage and Wi-Fi checks; the two
	 * progress codes carry a percentage as a String in obj.
	 */
	private static final int HANDLER_DL_FINISHED = 1;
	private static final int HANDLER_DL_ERROR = 2;
	private static final int HANDLER_DL_UPDATE_PROGRESS = 0;
	private static final int HANDLER_COPY_FINISHED = 4;
	private static final int HANDLER_COPY_UPDATE = 3;
	private static final int HANDLER_COPY_ERROR = 5;
	private static final int HANDLER_LAUNCH = 6;
	private static final int HANDLER_STORAGE_PATH_ERROR = 7;
	private static final int HANDLER_WIFI_ERROR = 8;
	private static final int HANDLER_INSTALL_STATE_ERROR = 9;
	
	/**
	 * These resolve against the libraries loaded in the static block at the end of the class,
	 * which runs before any of them can be called.
	 */
	public static native void nativeSetSavePath(String pSavePath);
	public static native void nativeSetMediaPath(String pMediaPath);
	public static native void nativePauseSound();
	public static native void nativeResumeSound();
	/**
	 * Used by decrypter on each block. input holds one preceding byte plus the block, output
	 * receives blocksize minus one bytes, and currentPos is the file offset of the block's last
	 * byte.
	 */
	public static native void nativeUncrypt(byte[] input, byte[] output, int blocksize, int currentPos);
	
	private String mPayloadContents = null;
	private volatile boolean shouldRun = true;
	private static BillingService mBillingService;
	private static SquidsPurchaseObserver mSquidsPurchaseObserver;
	private static SquidsTapJoy mSquidsTapjoy;
	private String mItemName;
	private String mSku;
	private static CatalogAdapter mCatalogAdapter;
	private static ProgressBar mProgressBar;
	private static TextView mTextInfoProgress;
	private static Button mButtonQuit;
	private static Button mButtonContinue;
	private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;
	private static final int DIALOG_CANNOT_CONNECT_ID = 1;
	/**
	 * Set by the purchase observer callbacks and read-and-cleared by getFinalStateChanged;
	 * FinalState holds the matching response code.
	 */
	boolean FinalStateChanged;
	private Consts.ResponseCode FinalState;
	/**
	 * One audio device for the whole process, started in onStart.
	 */
	private static FMODAudioDevice mFMODAudioDevice = new FMODAudioDevice();
	private static Handler mPurchaseHandler = null;
	/**
	 * Non-null while a worker exists. The worker clears it at the end of run, and onKeyDown uses
	 * it to tell whether a download is in progress.
	 */
	private static Thread resourcesThread = null;
	private static PowerManager myPowerManager = null;
	private static WakeLock myNoSleepWakeLock = null;
	
	/**
	 * Positions matter: updateItemWithCatalog picks entries by index, with index 10 as the
	 * fallback for any unmatched item.
	 */
	private static final CatalogEntry[] CATALOG = new CatalogEntry[] {
		new CatalogEntry("pearl.fish", R.string.pearlfish,		Managed.MANAGED),
		new CatalogEntry("pack.of.pearl",R.string.Pack_of_pearl, 	Managed.UNMANAGED),
		new CatalogEntry("chest.of.pearl",R.string.Chest_of_pearls, Managed.UNMANAGED),
		new CatalogEntry("sea.of.pearls",R.string.Sea_of_pearls, 	Managed.UNMANAGED),
		new CatalogEntry("jammer.pack",R.string.jammer_pack, 		Managed.MANAGED),
		new CatalogEntry("venus.pack",R.string.venus_pack, 		Managed.MANAGED),
		new CatalogEntry("vesper.pack",R.string.vesper_pack, 		Managed.MANAGED),
		new CatalogEntry("kapono.pack",R.string.kapono_pack, 		Managed.MANAGED),
		new CatalogEntry("legendary.treasure",R.string.legendary_treasure,Managed.MANAGED),
		new CatalogEntry("miracle.unmanaged.pack",R.string.miracle_pack, Managed.UNMANAGED),
		new CatalogEntry("android.test.item_unavailable", R.string.android_test_item_unavailable, Managed.UNMANAGED),
    };
	
	private static final String LOG_TEXT_KEY = "SQUIDS_LOG_TEXT";
	
	/**
	 * Gives outside callers the single observer, whose public methods carry the billing, analytics
	 * and offer-wall calls.
	 */
	public static SquidsPurchaseObserver getSquidsPurchaseObserver(){
		return mSquidsPurchaseObserver;
	}
	
	/**
	 * Called from onResume, and only when Wi-Fi is connected.
	 */
	private void checkForCrashes() {
        CrashManager.register(this, "YOUR_HOCKEYAPP_APP_ID", new squidsCrashManagerListener());
    }

    private class squidsCrashManagerListener extends CrashManagerListener {
        @Override
        public Boolean onCrashesFound() {
        	// automatically send crashes in all cases
        	return true;
        }
 
        @Override
        public Boolean ignoreDefaultHandler() {
        	return false;
        }
    }
	    
    private void checkForUpdates() {
         UpdateManager.register(this, "YOUR_HOCKEYAPP_APP_ID");
    }
    
	/**
	 * Only regaining focus is handled here; losing focus does not pause sound, because onPause and
	 * onStop do that.
	 */
	public void onWindowFocusChanged(boolean pFocus){
	    if(pFocus){
	    	nativeResumeSound();
	    }
	}

	// set the download file path
	private void SetSavePath(){			
	    	// Hands native code the internal files directory with a trailing separator appended.
	    	nativeSetSavePath(internalStorage+"/");
	 }	
		
	/**
	 * Overwrites both settings files with the current step and asset directory. It is called from
	 * onStop and from the worker thread after each finished archive, so a kill between steps loses
	 * at most the step in progress. Failures are only printed.
	 */
	public void commitSettings(){
	   	Log.e("Squids", "commitSettings()");
		try {
	    	// write the install state to the myInstallSettings file
	    	File destinationFile = new File(internalStorage, myInstallSettings);				    	
    		FileOutputStream installOutStream = new FileOutputStream(destinationFile);
    		// Written as decimal text; states 0 to 4 take one character, which matches the
    		// one-byte read in onCreate.
    		String myInstallStateString = String.valueOf(myInstallState);
    		installOutStream.write(myInstallStateString.getBytes());
    		installOutStream.close();
			
    		// write the assets path to the myPathSettings file
	    	File destinationFile1 = new File(internalStorage, myPathSettings);				    	
    		FileOutputStream pathOutStream = new FileOutputStream(destinationFile1);
    		pathOutStream.write(assetsPath.getBytes());
    		pathOutStream.close();
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if(mGLView != null){
			mGLView.onPause();
		}
		nativePauseSound();
		// Releasing here lets the screen sleep while paused. The lock is only taken again by
		// initAssets, which runs from onCreate, not from onResume.
		ReleasePowerManager();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// A session is started from both onStart and onResume; onStop ends it.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		
		// check if crashes
		if(checkWifi()){
			checkForCrashes();
		}
		
		// check TapJoy currencies awarded
		if(mSquidsTapjoy != null){
			// mSquidsTapjoy is null until first-init setup has run, and it is passed as the
			// listener for the points result.
			TapjoyConnect.getTapjoyConnectInstance().getTapPoints(mSquidsTapjoy);
		}
		
		if(mGLView != null){
			mGLView.onResume();
		}
	}
	
	public void onStart(){
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		mFMODAudioDevice.start();
		nativeResumeSound();
	}
	
	 @Override
	public void onStop()
	 {
		 // Saved first in onStop so the install step and path persist even if the process is
		 // killed afterwards.
		 commitSettings();
		 FlurryAgent.onEndSession(this);
		 ReleasePowerManager();
		 nativePauseSound();
		 if(mGLView != null){
			mGLView.onStop();
		 }
 		super.onStop();
	  }
	 
	 public void onDestroy(){
		 super.onDestroy();
		 ReleasePowerManager();
		 // Done under the same lock the worker uses for sends: pending messages are dropped and
		 // the handler is nulled, so a still-running worker stops reporting to this activity's
		 // views.
		 synchronized(Cocos2dxRenderer.mState){
			if(mResourcesDownloadHandler != null){
				mResourcesDownloadHandler.removeCallbacksAndMessages(null);
				mResourcesDownloadHandler = null;
			}
		 }
		if(mGLView != null)
	     {
			mGLView.onDestroy();
	     }
		// Only a back press during a download sets exitAsked; the process then exits, which also
		// ends the worker thread.
		if(exitAsked){
			// Free up resources used by the service.
			mBillingService.unbind();
			ResponseHandler.unregister();
			System.runFinalizersOnExit(true);
			System.exit(0);
		}
	 }
	 
	 public void LockPowerManager(){
		 // isHeld guards the acquire because wake locks are reference counted by default, so a
		 // second acquire would need two releases.
		 if(myNoSleepWakeLock != null && !myNoSleepWakeLock.isHeld()){
			 try{
				 myNoSleepWakeLock.acquire();
			 } catch(Exception e){
				 e.printStackTrace();
			 }
		 }
	 }
	 
	 public void ReleasePowerManager(){
		 // Releases only when held, so pause, stop, destroy and launch can all call this in any
		 // order without an unmatched release.
		 if(myNoSleepWakeLock != null && myNoSleepWakeLock.isHeld()){
			 try{
				 myNoSleepWakeLock.release();
			 } catch(Exception e){
				 e.printStackTrace();
			 } 
		 }
	 }
	 	 		
    /**
     * Reads five lines of downloadSDUrls.txt in a fixed order, each as "KEY = value"; the value is
     * everything after the first "= ". Example: "TOTAL_SIZE = 120" sets RESOURCES_SIZE to 120,
     * which getStoragePath treats as 120,000,000 bytes. A line with the wrong key gets "" or 80. A
     * missing line makes readLine return null, the next contains call throws, and the remaining
     * values keep what they had.
     */
    private void readDownloadUrls() {
    	try{
    		String resolutionUrlsPath= "downloadSDUrls.txt";
    		BufferedReader readFile = new BufferedReader(new InputStreamReader(context.getAssets().open(resolutionUrlsPath)));
    		String line = readFile.readLine();
    		if(line.contains("SOUNDS_SD_URL =")){
    			Consts.ASSETS_SOUNDS_URL = line.substring(line.indexOf("= ") + 2, line.length());
    		}
    		else{
    			Consts.ASSETS_SOUNDS_URL = "";
    			Log.e("Squids", "Error readDownloadUrls(): Consts.ASSETS_SOUNDS_URL = \"\"!");
    		}
    		line = readFile.readLine();
    		if(line.contains("MAPS_SD_URL =")){
    			Consts.ASSETS_MAPS_URL = line.substring(line.indexOf("= ") + 2, line.length());
    		}
    		else{
    			Consts.ASSETS_MAPS_URL = "";
    			Log.e("Squids", "Error readDownloadUrls(): Consts.ASSETS_MAPS_URL = \"\"!");
    		}
    		line = readFile.readLine();
    		if(line.contains("SPRITES_SD_URL =")){
    			Consts.ASSETS_SPRITES_URL = line.substring(line.indexOf("= ") + 2, line.length());
    		}
    		else{
    			Consts.ASSETS_SPRITES_URL = "";
    			Log.e("Squids", "Error readDownloadUrls(): Consts.ASSETS_SPRITES_URL = \"\"!");
    		}
    		line = readFile.readLine();
    		if(line.contains("CHATTERS_SD_URL =")){
    			Consts.ASSETS_CHATTERS_URL = line.substring(line.indexOf("= ") + 2, line.length());
    		}
    		else{
    			Consts.ASSETS_CHATTERS_URL = "";
    			Log.e("Squids", "Error readDownloadUrls(): Consts.ASSETS_CHATTERS_URL = \"\"!");
    		}
    		line = readFile.readLine();
    		if(line.contains("TOTAL_SIZE =")){
    			String mStr = line.substring(line.indexOf("= ") + 2, line.length());
    			// Integer.valueOf throws on anything but digits, such as a trailing space; that
    			// lands in the catch and leaves RESOURCES_SIZE unchanged.
    			Consts.RESOURCES_SIZE = Integer.valueOf(mStr);
    		}
    		else{
    			Consts.RESOURCES_SIZE = 80;
    			Log.e("Squids", "Error readDownloadUrls(): Consts.RESOURCES_SIZE = 80! (default random value)");
    		}
    		readFile.close();
    	} catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    /**
     * Reads fourteen "key = value" lines from the chosen .lproj folder in exactly the order below.
     * A key out of place sets that label to "" and logs. A short or missing file stops at the
     * exception, leaving later labels as they were.
     */
    private void readLocalizationFile(String pFolder) {
    	try{
    		BufferedReader readFile = new BufferedReader(new InputStreamReader(context.getAssets().open(pFolder+"/downloadmanager.strings")));
    		String line = readFile.readLine();
    		if(line.contains("download_update =")){
    			Consts.download_update = line.substring(line.indexOf("= ") + 2, line.length());
    		}
    		else{
    			Consts.download_update = "";
    			Log.e("Squids", "Error readLocalizationFile(): Consts.download_update = \"\"!");
    		}
    		line = readFile.readLine();
    		if(line.contains("download_error =")){
    			Consts.download_error = line.substring(line.indexOf("= ") + 2, line.length());
    		}
    		else{
    			Consts.download_error = "";
    			Log.e("Squids", "Error readLocalizationFile(): Consts.download_error = \"\"!");
    		}
    		line = readFile.readLine();
    		if(line.contains("download_complete =")){
    			Consts.download_complete = line.substring(line.indexOf("= ") + 2, line.length());
    		}
    		else{
    			Consts.download_complete = "";
    			Log.e("Squids", "Error readLocalizationFile(): Consts.download_complete = \"\"!");
    		}
    		line = readFile.readLine();
    		if(line.contains("copy_update =")){
    			Consts.copy_update = line.substring(line.indexOf("= ") + 2, line.length());
    		}
    		else{
    			Consts.copy_update = "";
    			Log.e("Squids", "Error readLocalizationFile(): Consts.copy_update = \"\"!");
    		}
    		line = readFile.readLine();
    		if(line.contains("copy_error =")){
    			Consts.copy_error = line.substring(line.indexOf("= ") + 2, line.length());
    		}
    		else{
    			Consts.copy_error = "";
    			Log.e("Squids", "Error readLocalizationFile(): Consts.copy_error = \"\"!");
    		}
    		line = readFile.readLine();
    		if(line.contains("copy_complete =")){
    			Consts.copy_complete = line.substring(line.indexOf("= ") + 2, line.length());
    		}
    		else{
    			Consts.copy_complete = "";
    			Log.e("Squids", "Error readLocalizationFile(): Consts.copy_complete = \"\"!");
    		}
    		line = readFile.readLine();
    		if(line.contains("storage_path_error =")){
    			Consts.storage_path_error = line.substring(line.indexOf("= ") + 2, line.length());
    		}
    		else{
    			Consts.storage_path_error = "";
    			Log.e("Squids", "Error readLocalizationFile(): Consts.storage_path_error = \"\"!");
    		}
    		line = readFile.readLine();
    		if(line.contains("network_error =")){
    			Consts.network_error = line.substring(line.indexOf("= ") + 2, line.length());
    		}
    		else{
    			Consts.network_error = "";
    			Log.e("Squids", "Error readLocalizationFile(): Consts.network_error = \"\"!");
    		}
    		line = readFile.readLine();
    		if(line.contains("install_state_error =")){
    			Consts.install_state_error = line.substring(line.indexOf("= ") + 2, line.length());
    		}
    		else{
    			Consts.install_state_error = "";
    			Log.e("Squids", "Error readLocalizationFile(): Consts.install_state_error = \"\"!");
    		}
    		line = readFile.readLine();
    		if(line.contains("no_wifi_download_title =")){
    			Consts.no_wifi_download_title = line.substring(line.indexOf("= ") + 2, line.length());
    		}
    		else{
    			Consts.no_wifi_download_title = "";
    			Log.e("Squids", "Error readLocalizationFile(): Consts.no_wifi_download_title = \"\"!");
    		}
    		line = readFile.readLine();
    		if(line.contains("no_wifi_download_desc =")){
    			Consts.no_wifi_download_desc = line.substring(line.indexOf("= ") + 2, line.length());
    		}
    		else{
    			Consts.no_wifi_download_desc = "";
    			Log.e("Squids", "Error readLocalizationFile(): Consts.no_wifi_download_desc = \"\"!");
    		}
    		line = readFile.readLine();
    		if(line.contains("cancel_button =")){
    			Consts.cancel_button = line.substring(line.indexOf("= ") + 2, line.length());
    		}
    		else{
    			Consts.cancel_button = "";
    			Log.e("Squids", "Error readLocalizationFile(): Consts.cancel_button = \"\"!");
    		}
    		line = readFile.readLine();
    		if(line.contains("quit_button =")){
    			Consts.quit_button = line.substring(line.indexOf("= ") + 2, line.length());
    		}
    		else{
    			Consts.quit_button = "";
    			Log.e("Squids", "Error readLocalizationFile(): Consts.quit_button = \"\"!");
    		}
    		line = readFile.readLine();
    		if(line.contains("wifisettings_button =")){
    			Consts.wifisettings_button = line.substring(line.indexOf("= ") + 2, line.length());
    		}
    		else{
    			Consts.wifisettings_button = "";
    			Log.e("Squids", "Error readLocalizationFile(): Consts.wifisettings_button = \"\"!");
    		}
    		readFile.close();
    	} catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    /**
     * gmg.txt uses "KEY=value" with no spaces, and only the exact value "ON" enables a flag.
     * "SOCIAL_TAB=ON" gives true, while "SOCIAL_TAB = ON" leaves " ON" after the first "=" and
     * gives false. Lines are read in a fixed order: GMG, Url, SOCIAL_TAB, TAPJOY. The method is
     * static and relies on onCreate having set context.
     */
    private static void readGmgFile() {
    	try{
    		BufferedReader readFile = new BufferedReader(new InputStreamReader(context.getAssets().open("gmg.txt")));
    		String line = readFile.readLine();
    		if(line.contains("GMG")){
    			String str = line.substring(line.indexOf("=") + 1, line.length());
    			if(str.equals("ON")){
    				AMAActivated = true;
    			}
    			else{
    				AMAActivated = false;
    			}
    		}
    		else{
    			AMAActivated = false;
    		}
    		line = readFile.readLine();
    		// The URL is everything after the first "=", so any later "=" characters in it are
    		// kept.
    		if(line.contains("Url=")){
    			AMAUrl = line.substring(line.indexOf("=") + 1, line.length());
    		}
    		else{
    			AMAUrl = "";
    			Log.e("Squids", "Error readGmgFile(): AMAUrl = \"\"!");
    		}
    		line = readFile.readLine();
    		if(line.contains("SOCIAL_TAB")){
    			String str = line.substring(line.indexOf("=") + 1, line.length());
    			if(str.equals("ON")){
    				socialTabActivated = true;
    			}
    			else{
    				socialTabActivated = false;
    			}
    		}
    		else{
    			socialTabActivated = false;
    		}
    		line = readFile.readLine();
    		if(line.contains("TAPJOY")){
    			String str = line.substring(line.indexOf("=") + 1, line.length());
    			if(str.equals("ON")){
    				tapjoyButtonActivated = true;
    			}
    			else{
    				tapjoyButtonActivated = false;
    			}
    		}
    		else{
    			tapjoyButtonActivated = false;
    		}
    		readFile.close();
    	} catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    /**
     * Static getters for the values read by readGmgFile; they return false or an empty string
     * until first init has read gmg.txt.
     */
    public static boolean getAMAActivated(){
		return AMAActivated;
	}
    
    public static String getAMAUrl(){
		return AMAUrl;
	}
    
    public static boolean getSocialTabState(){
		return socialTabActivated;
	}
    
    public static boolean getTapjoyButtonState(){
    	return tapjoyButtonActivated;
    }
	
	/**
	 * Divides by 1024 at most twice with integer division, so the number is truncated and never
	 * goes past MB. Examples: 500 gives "500" with no suffix, 1536 gives "1KB", and 3 GiB gives
	 * "3072MB".
	 */
	public static String formatSize(long size){
        String suffix = null;

        if (size >= 1024) {
            suffix = "KB";
            size /= 1024;
            if (size >= 1024) {
                suffix = "MB";
                size /= 1024;
            }
        }

        StringBuilder resultBuffer = new StringBuilder(Long.toString(size));

        if (suffix != null) resultBuffer.append(suffix);
        
        return resultBuffer.toString();
    }
    	
	/**
	 * Debug-log helper used by the purchase observer callbacks.
	 */
	private void logProductActivity(String product, String activity) {
        Log.d("Squids billing", "product: " + product + ", activity: " + activity);
    }
    
    /**
     * Runs on every onCreate and first replaces the static handler so messages reach this
     * instance's views. A stored path is reused; otherwise getStoragePath picks one, and if
     * neither storage has room it has already posted the storage error and nothing else starts. An
     * unfinished install needs Wi-Fi, while a complete one goes straight to downloadAssets, which
     * launches the game.
     */
    public void initAssets(){
		// instantiate the downloadhandler and DownloadManager class for user download
		createHandler();
		
		if(assetsPath.equals("")){
			assetsPath = getStoragePath();
		}
		
		if(!assetsPath.equals("")){
			// Lock power manager
			LockPowerManager();
			// launch download on the good storage available (internal or external) 
			if (myInstallState < ALL_INSTALLED){
				checkConnection();
			}
			else{
				downloadAssets();
			}
		}
    }
	
	/**
	 * Prefers mounted external storage with more than RESOURCES_SIZE × 1,000,000 free bytes, using
	 * the app's Android/data/<package>/files folder there. Otherwise it applies the same size test
	 * to the internal files directory. Example: with RESOURCES_SIZE 80, a card with 79,000,000
	 * free bytes is skipped. If neither qualifies, it posts HANDLER_STORAGE_PATH_ERROR and returns
	 * an empty string.
	 */
	private String getStoragePath(){
		String PATH = new String("");
		boolean SDCardPresence = false;
		boolean SDCardEnoughMemory = false;
		boolean InternalEnoughMemory = false;
		try{
			String state = Environment.getExternalStorageState();
			if ( Environment.MEDIA_MOUNTED.equals(state) ) {
				SDCardPresence = true;
				Log.d("SquidsActivity", "external storage mounted. ");
			}
		} catch (Exception e)
			{
			SDCardPresence = false;
			e.printStackTrace();
			} 
		if(SDCardPresence){
			try{
				PATH = Environment.getExternalStorageDirectory().getAbsolutePath(); 
				StatFs stats = new StatFs(PATH);
				// Both factors are widened to long before multiplying; 600,000 blocks of 4,096
				// bytes is 2,457,600,000, beyond the int range.
				long AvailableSize = (long)stats.getAvailableBlocks() * (long)stats.getBlockSize();
				if(AvailableSize > Consts.RESOURCES_SIZE * 1000000L){
					Log.d("Storage", "AvailableSize "+Consts.RESOURCES_SIZE+" MiB. Copy on external storage");
					SDCardEnoughMemory = true;
					
					// create the folder in the SD card: /Android/data/<package>/files
					String packageName = context.getPackageName();
					File appFiles = new File(PATH+"/Android/data/"+packageName+"/files");
					appFiles.mkdirs();
					// PATH becomes the app folder only when the size test passes. Otherwise it
					// still holds the card root, and the internal check below overwrites it.
					PATH = PATH+"/Android/data/"+packageName+"/files";
				}
			} catch (Exception e)
			{
				SDCardEnoughMemory = false;
				e.printStackTrace();
			} 
		}
		
		if(!SDCardEnoughMemory){
			try{
				PATH = getFilesDir().getAbsolutePath();
				StatFs stats = new StatFs(PATH);
				long AvailableSize = (long)stats.getAvailableBlocks() * (long)stats.getBlockSize();
				if(AvailableSize > Consts.RESOURCES_SIZE * 1000000L){
					Log.d("Storage", "AvailableSize > "+Consts.RESOURCES_SIZE+" MiB. Copy on internal storage");
					InternalEnoughMemory = true;
				}
			} catch (Exception e)
			{
				InternalEnoughMemory = false;
				e.printStackTrace();
			} 
		}
		
		// Only a failed size test on both sides gives an empty path; an exception on the card side
		// falls back to internal storage.
		if(!SDCardEnoughMemory && !InternalEnoughMemory){
			PATH = "";
		}
		
		if(PATH.equals("")){
			synchronized(Cocos2dxRenderer.mState){
				if(mResourcesDownloadHandler != null){
					Message msg = new Message();
	    			msg.what = HANDLER_STORAGE_PATH_ERROR;
	    			mResourcesDownloadHandler.sendMessage(msg);
				}
			}
		}
		
		return PATH;
	}
	
	/**
	 * True only for a connected Wi-Fi network; mobile data does not count.
	 */
	public boolean checkWifi(){
		ConnectivityManager connManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return mWifi != null && mWifi.isConnected();
	}
		
	/**
	 * Same Wi-Fi test as checkWifi. Without Wi-Fi it posts HANDLER_WIFI_ERROR, whose dialog ends
	 * in terminateProcess, so there is no retry here.
	 */
	public void checkConnection(){
		ConnectivityManager connManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if(mWifi != null && mWifi.isConnected()){
			downloadAssets();
		}
		else{
			synchronized(Cocos2dxRenderer.mState){
				if(mResourcesDownloadHandler != null){
					Message msg = new Message();
	    			msg.what = HANDLER_WIFI_ERROR;
	    			mResourcesDownloadHandler.sendMessage(msg);
				}
			}
		}
	}
	
        /**
         * Created on the main thread during onCreate, so handleMessage runs there and may touch
         * views, while senders on other threads only post messages. Assigning the static field
         * drops the reference to any earlier handler.
         */
        public void createHandler(){
        	mResourcesDownloadHandler = new Handler(){
        		@Override
        		public void handleMessage(final Message msg) {
	        		switch(msg.what){
	        		case HANDLER_DL_UPDATE_PROGRESS:
	        			// obj must be a String holding a number, and the percentage is truncated,
	        			// so "57.9" shows as 57. The step label is myInstallState+1 of
	        			// ALL_INSTALLED: state 2 (maps done) reads 3/4 while spritesheets
	        			// download.
	        			int progress = (int)Double.parseDouble((String)msg.obj);
	                	String message = new String(Consts.download_update+" "+(myInstallState+1)+"/"+ALL_INSTALLED+" "+progress+"%");
	                	mTextInfoProgress.setText(message);
	                	mProgressBar.setProgress(progress);
	                	break;
	        		case HANDLER_DL_FINISHED:
	                	mTextInfoProgress.setText(Consts.download_complete+" ("+(myInstallState+1)+"/"+ALL_INSTALLED+")");
	                    break;
	    			case HANDLER_DL_ERROR:
	    				mTextInfoProgress.setText(Consts.download_error+" ("+(myInstallState+1)+"/"+ALL_INSTALLED+")");
	    				mButtonQuit.setEnabled(true);
	    				mButtonQuit.setVisibility(View.VISIBLE);						
	    				break;
	    			case HANDLER_STORAGE_PATH_ERROR:
	    				mTextInfoProgress.setText(Consts.storage_path_error);
	    				mButtonQuit.setEnabled(true);
	    				mButtonQuit.setVisibility(View.VISIBLE);
	    				break;
	    			case HANDLER_WIFI_ERROR:
	    				noWiFiDialog.show();
	    				break;
	    			case HANDLER_INSTALL_STATE_ERROR:	
	    				mTextInfoProgress.setText(Consts.install_state_error);
	    				mButtonQuit.setEnabled(true);
	    				mButtonQuit.setVisibility(View.VISIBLE);
	    				break;
	    			case HANDLER_COPY_UPDATE:
	                	// A negative value drops the percentage and shows only the step; decrypter
	                	// sends values from 0 upward.
	                	int progressDecryp = (int)Double.parseDouble((String)msg.obj);
	                	String messageDecryp;
	                	if(progressDecryp >= 0){
	                		messageDecryp = new String(Consts.copy_update+" "+(myInstallState+1)+"/"+ALL_INSTALLED+"..."+progressDecryp+"%");
	                	}
	                	else{
	                		messageDecryp = new String(Consts.copy_update+" "+(myInstallState+1)+"/"+ALL_INSTALLED+"...");
	                	}
	    				mTextInfoProgress.setText(messageDecryp);
	    				break;
	    			case HANDLER_COPY_FINISHED:
	    				mTextInfoProgress.setText(Consts.copy_complete+" ("+(myInstallState+1)+"/"+ALL_INSTALLED+")");
	    				break;
	    			case HANDLER_COPY_ERROR:
	    				mTextInfoProgress.setText(Consts.copy_error+" ("+(myInstallState+1)+"/"+ALL_INSTALLED+")");
	    				mButtonQuit.setEnabled(true);
	    				mButtonQuit.setVisibility(View.VISIBLE);
	    				break;
	                // Same launch steps as the else branch of downloadAssets: set the media path,
	                // replace any earlier game view, release the wake lock and show the new view.
	                // The worker sends this once all steps are done, so the game starts on the
	                // main thread.
	                case HANDLER_LAUNCH: 
	                	// Start game
	                	SquidsActivity.nativeSetMediaPath(assetsPath+"/");
	                	// A view from an earlier launch is paused and dropped before the new one
	                	// is built.
	                	if(mViewAlreadyInit){
	                		if(mGLView != null){
	                			mGLView.onPause();
	                		}
	                		mGLView = null;
	                	}
	                	mViewAlreadyInit = true;
	                	mGLView = new Cocos2dxGLSurfaceView(context);
	                	ReleasePowerManager();
	    				setView(mGLView);
		                // store the screen size once the view is laid out
		                mGLView.post(new Runnable() {                     
		                public void run() {
		                         screenHeight = mGLView.getHeight();
		                         screenWidth = mGLView.getWidth();
		                 }
		                 });      
	                	break;
	        		}
	        		super.handleMessage(msg);
	        	}
        	};
        }
        
	/**
	 * Below ALL_INSTALLED it starts a worker thread. A thread object that has finished is
	 * replaced, and a live one is left running, so a second worker is not started while one runs.
	 * At ALL_INSTALLED it launches the game directly on the calling thread.
	 */
	public void downloadAssets(){
		if(myInstallState != ALL_INSTALLED){
			// start the resources thread unless one is still running
			if(resourcesThread != null){
				if(!resourcesThread.isAlive()){
					resourcesThread = new Thread(new SquidsResourcesManager());
					resourcesThread.start();
				}
			}
			else{
				resourcesThread = new Thread(new SquidsResourcesManager());
				resourcesThread.start();
			}
		}
		else{
			// Start game
			nativeSetMediaPath(assetsPath+"/");
			if(mViewAlreadyInit){
				if(mGLView != null){
					mGLView.onPause();
				}
				mGLView = null;
			}
			mViewAlreadyInit = true;
			mGLView = new Cocos2dxGLSurfaceView(context);
			ReleasePowerManager();
			setView(mGLView);
			// store the screen size once the view is laid out
			mGLView.post(new Runnable() {
				public void run() {
					screenHeight = mGLView.getHeight();
					screenWidth = mGLView.getWidth();
				}
			});
		}
	}
         
	 /**
	  * Runnable executed on resourcesThread. run() walks the install steps from the stored
	  * myInstallState. Each step downloads one archive, decrypts it in place and extracts it, and
	  * only advances and saves the state when both the download and extract flags are set. Being
	  * an inner class, it reads the shouldRun flag of the activity instance that created it.
	  */
	 public class SquidsResourcesManager implements Runnable{
		 
    	private URL url;
    	private File archive;
    	private String outputDir;
    	private File destinationFile;
    	/**
    	 * Set by the helper methods on success and checked by run after each step; run resets them
    	 * before the next archive.
    	 */
    	boolean download = false;
    	boolean unzip = false;
    	
    	/**
    	 * Streams the archive for pType into assetsPath/pDestFile in 1 MiB reads, sending a
    	 * progress message per read. The server must report a positive content length; otherwise,
    	 * or on any exception, HANDLER_DL_ERROR is sent and download stays false. If shouldRun
    	 * turns false mid-stream, the partial file is kept and no finished message is sent.
    	 */
    	private void downloadAssets(Consts.ASSETS_TYPE pType, String pDestFile){
    		String myURL = new String();
    		switch(pType){
    		case SOUNDS:
    			myURL = Consts.ASSETS_SOUNDS_URL;
    			break;
    		case MAPS:
    			myURL = Consts.ASSETS_MAPS_URL;
    			break;
    		case SPRITES:
    			myURL = Consts.ASSETS_SPRITES_URL;
    			break;
    		case CHATTERS:
    			myURL = Consts.ASSETS_CHATTERS_URL;
    			break;
    		}
    		InputStream inputStream = null;
    		FileOutputStream fos = null;
    		try{
        		url = new URL(myURL);
                URLConnection ucon = url.openConnection();
                // getContentLength returns -1 when the length is unknown, which takes the error
                // branch below.
                int fileSize = ucon.getContentLength();
                int readSize = 0;
                if(fileSize > 0){
                	inputStream = ucon.getInputStream();

                	destinationFile = new File(assetsPath, pDestFile);
                	File parent = destinationFile.getParentFile();
                	if (!parent.exists()){
                		parent.mkdirs();
                	}
                	destinationFile.createNewFile();
                	fos = new FileOutputStream(destinationFile);
                	
    	            int len1 = 0;
    	            int buffersize = 1024 * 1024;
    	            byte[] buffer = new byte[buffersize];
    	            while ((len1 = inputStream.read(buffer,0,buffersize)) > 0) {
    	                Message msg = new Message();
    	                msg.what = HANDLER_DL_UPDATE_PROGRESS;
    	                readSize += len1;
    	                // The /10000 scaling cancels out, leaving readSize*100/fileSize; 5,000,000
    	                // of 20,000,000 bytes gives 25.0. Doing it in float keeps readSize*100
    	                // from overflowing int once more than about 21 MB have been read.
    	                double perc = (double)((float)readSize/10000.00f*100.0f)/((float)fileSize/10000.00f);
    	                msg.obj = String.valueOf(perc);
    	                synchronized (Cocos2dxRenderer.mState) {
    	                	if(mResourcesDownloadHandler != null){
    	                		mResourcesDownloadHandler.sendMessage(msg);
    	                	}
    	                }
    	                // The progress message goes out before the chunk is written, so the shown
    	                // percentage can run one chunk ahead of the file.
    	                fos.write(buffer,0, len1);
    	                if(!shouldRun){
    	                	break;
    	                }
    	            }
    	            if(shouldRun){
	    	            Message msg = new Message();
	    	            msg.what = HANDLER_DL_FINISHED;
	    	            synchronized (Cocos2dxRenderer.mState) {
                	    	if(mResourcesDownloadHandler != null){
                	    		mResourcesDownloadHandler.sendMessage(msg);
                	    	}
	                    }
	    	            download = true;
    	            }
    	            fos.close();
                }
                else{
                	Message msg = new Message();
                	msg.what = HANDLER_DL_ERROR;
                	synchronized(Cocos2dxRenderer.mState){
						if(mResourcesDownloadHandler != null){
							mResourcesDownloadHandler.sendMessage(msg);
						}
                	}
                }
    		}
    		catch(Exception e){
        		// Only reports when a handler exists; the check is repeated under the lock because
        		// onDestroy may null the handler in between.
        		if(mResourcesDownloadHandler != null){
    				Message msg = new Message();
	    			msg.what = HANDLER_DL_ERROR;
	    			synchronized(Cocos2dxRenderer.mState){
						if(mResourcesDownloadHandler != null){
							mResourcesDownloadHandler.sendMessage(msg);
						}
					}
    				e.printStackTrace();
    			}
    		}
    		finally{
    			// release the connection and the file, whether the download ended or failed
    			try{
    				if(fos != null){
    					fos.close();
    				}
    				if(inputStream != null){
    					inputStream.close();
    				}
    			} catch(Exception e){
    				e.printStackTrace();
    			}
    		}
    	}
    	
    	/**
    	 * Fixed archive names; the same name is the download target, the file decrypter rewrites
    	 * and the zip unzipAssets opens.
    	 */
    	private String getZipName(Consts.ASSETS_TYPE pType){
    		String myZipFile = new String("");
    		switch(pType){
    		case SOUNDS:
    			myZipFile = "Audio.zip";
    			break;
    		case MAPS:
    			myZipFile = "Maps.zip";
    			break;
    		case SPRITES:
    			myZipFile = "spritesheets.zip";
    			break;
    		case CHATTERS:
    			myZipFile = "Chatter.zip";
    			break;
    		}
    		return myZipFile;
    	}
    	
    	/**
    	 * Extracts the decrypted archive with zip4j into assetsPath itself, then deletes the
    	 * archive. If shouldRun is false, nothing is extracted and the archive is still deleted.
    	 * If extraction throws, the delete is skipped and HANDLER_COPY_ERROR is sent.
    	 */
    	private void unzipAssets(String pZipFile){
    		try{
    			archive = new File(assetsPath, pZipFile);
    			outputDir = assetsPath;
    			if (shouldRun){
		    		ZipFile zipFile = new ZipFile(archive);
		    		zipFile.extractAll(outputDir);
    	            Message msg = new Message();
    	            msg.what = HANDLER_COPY_FINISHED;
    	            synchronized (Cocos2dxRenderer.mState) {
                	    	if(mResourcesDownloadHandler != null){
                	    		mResourcesDownloadHandler.sendMessage(msg);
                	    	}
                    }
    	            unzip = true;
    			}
    			archive.delete();
    		} catch (Exception e){
    			synchronized(Cocos2dxRenderer.mState){
    				if(mResourcesDownloadHandler != null){
	    				e.printStackTrace();
	    				Message msg = new Message();
		    			msg.what = HANDLER_COPY_ERROR;
		    			mResourcesDownloadHandler.sendMessage(msg);
    				}
    			}
    		}
    	}
    	
		@Override
		public void run(){
			download = false;
			unzip = false;
			// each install step falls through to the next one
			switch(myInstallState){
			// No successful step ends in break, so starting at the stored state runs every
			// remaining step. For example, state 1 downloads maps, spritesheets and chatter, then
			// reaches ALL_INSTALLED and sends HANDLER_LAUNCH.
			case NOT_INSTALLED:
				String zipFile = getZipName(Consts.ASSETS_TYPE.SOUNDS);
		    	downloadAssets(Consts.ASSETS_TYPE.SOUNDS, zipFile);
		    	// A stop request ends the walk before a partial file is decrypted, and the step's
		    	// state is not advanced.
		    	if(!shouldRun){
		    		break;
		    	}
		    	// Decrypt and extract run even after a failed download. The checks below test
		    	// download before unzip, so that case is reported as HANDLER_DL_ERROR after any
		    	// copy errors those calls sent.
		    	decrypter(zipFile);
		    	unzipAssets(zipFile);
				if(!shouldRun){
					break;
				}
				if(!download){
					Message msg = new Message();
	    			msg.what = HANDLER_DL_ERROR;
	    			synchronized(Cocos2dxRenderer.mState){
						if(mResourcesDownloadHandler != null){
							mResourcesDownloadHandler.sendMessage(msg);
						}
	    			}
	    			break;
				}
				if(!unzip){
					Message msg = new Message();
					msg.what = HANDLER_COPY_ERROR;
	    			synchronized(Cocos2dxRenderer.mState){
						if(mResourcesDownloadHandler != null){
							mResourcesDownloadHandler.sendMessage(msg);
						}
	    			}
	    			break;
				}
				download = false;
				unzip = false;
				// The state is bumped and written only after a successful extract, so a crash
				// before this point repeats the whole step on the next start.
				myInstallState++;
				commitSettings();
			case SOUNDS_INSTALLED:
				zipFile = getZipName(Consts.ASSETS_TYPE.MAPS);
		    	downloadAssets(Consts.ASSETS_TYPE.MAPS, zipFile);
		    	if(!shouldRun){
		    		break;
		    	}
		    	decrypter(zipFile);
		    	unzipAssets(zipFile);
				if(!shouldRun){
					break;
				}
				if(!download){
					Message msg = new Message();
	    			msg.what = HANDLER_DL_ERROR;
	    			synchronized(Cocos2dxRenderer.mState){
						if(mResourcesDownloadHandler != null){
							mResourcesDownloadHandler.sendMessage(msg);
						}
		    		}
	    			break;
				}
				if(!unzip){
					Message msg = new Message();
					msg.what = HANDLER_COPY_ERROR;
		    		synchronized(Cocos2dxRenderer.mState){
						if(mResourcesDownloadHandler != null){
							mResourcesDownloadHandler.sendMessage(msg);
						}
		    		}
	    			break;
				}
				download = false;
				unzip = false;
				myInstallState++;
				commitSettings();
			case MAPS_INSTALLED:
				zipFile = getZipName(Consts.ASSETS_TYPE.SPRITES);
				downloadAssets(Consts.ASSETS_TYPE.SPRITES, zipFile);
		    	if(!shouldRun){
		    		break;
		    	}	
		    	decrypter(zipFile);
				unzipAssets(zipFile);
				if(!shouldRun){
					break;
				}
				if(!download){
					Message msg = new Message();
	    			msg.what = HANDLER_DL_ERROR;
	    			synchronized(Cocos2dxRenderer.mState){
						if(mResourcesDownloadHandler != null){
							mResourcesDownloadHandler.sendMessage(msg);
						}
	    			}
	    			break;
				}
				if(!unzip){
					Message msg = new Message();
	    			msg.what = HANDLER_COPY_ERROR;
		    		synchronized(Cocos2dxRenderer.mState){
						if(mResourcesDownloadHandler != null){
							mResourcesDownloadHandler.sendMessage(msg);
						}
		    		}
	    			break;
				}
				download = false;
				unzip = false;
				myInstallState++;
				commitSettings();				
			case SPRITES_INSTALLED:
				zipFile = getZipName(Consts.ASSETS_TYPE.CHATTERS);
				downloadAssets(Consts.ASSETS_TYPE.CHATTERS, zipFile);
		    	if(!shouldRun){
		    		break;
		    	}
		    	decrypter(zipFile);
				unzipAssets(zipFile);
				if(!shouldRun){
					break;
				}
				if(!download){
					Message msg = new Message();
	    			msg.what = HANDLER_DL_ERROR;
	    			synchronized(Cocos2dxRenderer.mState){
						if(mResourcesDownloadHandler != null){
							mResourcesDownloadHandler.sendMessage(msg);
						}
	    			}
	    			break;
				}
				if(!unzip){
					Message msg = new Message();
	    			msg.what = HANDLER_COPY_ERROR;
	    			synchronized(Cocos2dxRenderer.mState){
						if(mResourcesDownloadHandler != null){
							mResourcesDownloadHandler.sendMessage(msg);
						}
	    			}
	    			break;
				}
				download = false;
				unzip = false;
				myInstallState++;
				commitSettings();
			// Reached by falling through the last step, or directly when the stored state is
			// already 4.
			case ALL_INSTALLED:
				Message msg = new Message();
    			msg.what = HANDLER_LAUNCH;
    			synchronized (Cocos2dxRenderer.mState) {
                	if(mResourcesDownloadHandler != null){
                		mResourcesDownloadHandler.sendMessage(msg);
                	}
    			}
				break;
			// Any stored value outside 0 to 4 lands here, for example a settings file holding "7".
			default:
				Message msg2 = new Message();
    			msg2.what = HANDLER_INSTALL_STATE_ERROR;
    			synchronized (Cocos2dxRenderer.mState) {
                	if(mResourcesDownloadHandler != null){
                		mResourcesDownloadHandler.sendMessage(msg2);
                	}
    			}
				break;
			}
			// Cleared on every exit path (success, error or stop), so downloadAssets can start a
			// new worker and onKeyDown no longer treats back as an exit.
			resourcesThread = null;
		}
     }
	 
	 	/**
	 	 * Rewrites the archive in place, starting at the end of the file. The head loop below
	 	 * shows the chaining: each output byte combines its own byte, the preceding
	 	 * still-encrypted byte and a key byte. Working backwards in 1 MiB blocks, each read with
	 	 * one extra leading byte, leaves every predecessor unmodified until it is used. Full
	 	 * blocks go to nativeUncrypt; the remaining head of at most 1 MiB + 1 bytes is done in
	 	 * Java. Any exception sends HANDLER_COPY_ERROR.
	 	 */
	 	private void decrypter(String pZipFile)
		{
			try{
				
            	File decryptedFile = new File(assetsPath, pZipFile);
            	RandomAccessFile zipStream = new RandomAccessFile(decryptedFile, "rw");
				int readingOffset = 1024 * 1024;
				byte[] readBuffer = new byte[readingOffset + 1];
				long streamSize = zipStream.length();
				// descriptor is the offset of the first byte read for the last block: the block
				// spans descriptor+1 to streamSize-1, and descriptor itself is the predecessor. A
				// 2,500,000-byte file starts at 1,451,423. A file under 1 MiB + 1 bytes starts at
				// or below zero and skips the loop.
				long descriptor = streamSize - 1 - readingOffset;
				int byteRead = 0;
				byte[] key = new String("YOUR_KEY").getBytes();
				// currentPos is the offset of the last byte not yet decrypted; it selects the key
				// byte and drops by each block's output length.
				int currentPos =  (int)streamSize - 1;
					
				Message msg = new Message();
	            msg.what = HANDLER_COPY_UPDATE;
				double currentDecrypt = 0;
				double perc = 100.00*currentDecrypt / streamSize;
				msg.obj = String.valueOf(perc);
				synchronized (Cocos2dxRenderer.mState) {
					if(mResourcesDownloadHandler != null){
						mResourcesDownloadHandler.sendMessage(msg);
					}
				}
				// decrypt the file from its end, block by block, in native code
				while(descriptor > 0)
				{
					
					zipStream.seek(descriptor);
					byteRead = zipStream.read(readBuffer, 0,readingOffset + 1);
					if(byteRead > 0){
						byte[] writeBuffer = new byte[byteRead - 1];
						nativeUncrypt(readBuffer,writeBuffer,byteRead,currentPos);
						// Only byteRead-1 bytes are new output. The first byte read is the
						// predecessor, which is written later as the last byte of the next block.
						currentPos -= (byteRead - 1);
						zipStream.seek(descriptor+1);
						zipStream.write(writeBuffer);
						// Steps back by the block length so the next read ends exactly at the old
						// predecessor byte. Continuing the 2,500,000-byte example, 1,451,423
						// becomes 402,847 and then -645,729, which ends the loop.
						descriptor = descriptor - byteRead + 1;
					}
					Message msg1 = new Message();
					currentDecrypt += byteRead;
		            msg1.what = HANDLER_COPY_UPDATE;
					perc = 100.00*currentDecrypt / streamSize;
					msg1.obj = String.valueOf(perc);
					synchronized (Cocos2dxRenderer.mState) {
						if(mResourcesDownloadHandler != null){
							mResourcesDownloadHandler.sendMessage(msg1);
						}
		            }
					
				}
				// decrypt the remaining head of the file
				descriptor += readingOffset + 1;
				// Adding back one read size turns descriptor into the count of head bytes still
				// encrypted: -645,729 + 1,048,577 = 402,848, covering offsets 0 to 402,847. A
				// 1,000-byte file gives 1,000.
				zipStream.seek(0);
				byteRead = zipStream.read(readBuffer, 0, (int)descriptor);
				if(byteRead > 0){
					// Runs from the highest head offset down to 1, so each byte is combined with a
					// predecessor that is still encrypted; the low three bits of currentPos choose
					// the key byte.
					for(int i = byteRead -1 ; i > 0;i--){
						readBuffer[i] = (byte)(readBuffer[i] ^ readBuffer[i - 1] ^ key[currentPos & 0x0000007]);
						--currentPos;
					}
					// Byte 0 has no predecessor and is combined with the first key byte only.
					readBuffer[0] = (byte)(readBuffer[0] ^ key[0]);
					// Only the byteRead decrypted bytes are copied, so the write does not spill
					// past the head into data that is already decrypted.
					byte[] writeBuffer = new byte[byteRead];
					for(int i = 0 ; i < byteRead ; ++i){
						writeBuffer[i] = readBuffer[i];
					}
					zipStream.seek(0);
					zipStream.write(writeBuffer);
					Message msg1 = new Message();
					currentDecrypt += byteRead;
		            msg1.what = HANDLER_COPY_UPDATE;
					perc = 100.00*currentDecrypt / streamSize;
					msg1.obj = String.valueOf(perc);
					synchronized (Cocos2dxRenderer.mState) {
						if(mResourcesDownloadHandler != null){
							mResourcesDownloadHandler.sendMessage(msg1);
						}
		            }
				}
				zipStream.close();
			} catch (Exception e){
				synchronized(Cocos2dxRenderer.mState){
					if(mResourcesDownloadHandler != null){
						Message msg = new Message();
						msg.what = HANDLER_COPY_ERROR;
						mResourcesDownloadHandler.sendMessage(msg);
						e.printStackTrace();
					}
				}
			}
		}
	
	/**
	 * Ties a billing SKU to its display-name string resource and to whether it is managed.
	 */
	private static class CatalogEntry {
    	public String sku;
    	public int nameId;
    	public Managed managed;
    	public CatalogEntry(String sku, int nameId, Managed managed) {
    		this.sku = sku;
    		this.nameId = nameId;
    		this.managed = managed;
    	}
    }
	
	/**
	 * Spinner adapter over the catalog names in CATALOG order, so list positions match array
	 * indexes.
	 */
	private static class CatalogAdapter extends ArrayAdapter<String> {
    	private CatalogEntry[] mCatalog;
    	/**
    	 * Replaced wholesale by setOwnedItems, which then refreshes the list.
    	 */
    	private Set<String> mOwnedItems = new HashSet<String>();
    	public CatalogAdapter(Context context, CatalogEntry[] catalog) {
    		super(context, android.R.layout.simple_spinner_item);
    		mCatalog = catalog;
    		for (CatalogEntry element : catalog) {
    			add(context.getString(element.nameId));
    		}
    		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	}
    	
    	public void setOwnedItems(Set<String> ownedItems) {
    		mOwnedItems = ownedItems;
    		notifyDataSetChanged();
    	}

    	@Override
    	public boolean areAllItemsEnabled() {
    		// Return false to have the adapter call isEnabled()
    		return false;
    	}

    	@Override
    	public boolean isEnabled(int position) {
    		// If the item at the given list position is not purchasable,
    		// then prevent the list item from being selected.
    		CatalogEntry entry = mCatalog[position];
    		// Only MANAGED entries can be disabled; UNMANAGED ones stay selectable even when their
    		// SKU is in the owned set.
    		if (entry.managed == Managed.MANAGED && mOwnedItems.contains(entry.sku)) {
    			return false;
    		}
    		return true;
    	}
    }
    
    private enum Managed { MANAGED, UNMANAGED }
	
	/**
	 * Receives billing callbacks and turns them into FinalState and FinalStateChanged, which
	 * callers poll. It also carries public helpers for analytics, the offer wall, purchases, links
	 * and mail.
	 */
	private class SquidsPurchaseObserver extends PurchaseObserver {
	    public SquidsPurchaseObserver(Handler handler) {
	    	super(SquidsActivity.this, handler);
	    }

	    @Override
	    public void onBillingSupported(boolean supported) {
	    	// Only the unsupported case shows a dialog; a supported result needs no action.
	    	if (!supported) {
	            showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
	        } 
	    }

	    @Override
	    public void onPurchaseStateChange(PurchaseState purchaseState, String itemId,
	                int quantity, long purchaseTime, String developerPayload) {	    		    	    		    
	    	// PURCHASED maps to RESULT_OK and CANCELED to RESULT_USER_CANCELED; any other state is
	    	// only logged and leaves the flag alone.
	    	if (purchaseState == PurchaseState.PURCHASED) {	    		
	    		FinalStateChanged = true;
	    		FinalState = Consts.ResponseCode.RESULT_OK;
	    	}
	    	
	    	if (purchaseState == PurchaseState.CANCELED) {	    		
	    		FinalStateChanged = true;
	    		FinalState = Consts.ResponseCode.RESULT_USER_CANCELED;
	    	}
	    		    		    	
	        if (developerPayload == null) {
	            logProductActivity(itemId, purchaseState.toString());
	        } else {
	            logProductActivity(itemId, purchaseState + "\n\t" + developerPayload);
	        }           
	    }

	    @Override
	    public void onRequestPurchaseResponse(RequestPurchase request,
	            ResponseCode responseCode) {	    	
	        // A non-OK reply is final at once. An OK reply only means the request was sent, and
	        // the outcome waits for onPurchaseStateChange.
	        if (responseCode !=  Consts.ResponseCode.RESULT_OK) {
	        	FinalStateChanged =true;
	        	FinalState = responseCode;
	        } 
	        
	        if(responseCode == Consts.ResponseCode.RESULT_OK){
	        	logProductActivity(request.mProductId, "sending purchase request");	
	        }else if(responseCode == Consts.ResponseCode.RESULT_USER_CANCELED){
	        	logProductActivity(request.mProductId, "dismissed purchase dialog");    
	        } else {
	            // Errors other than a user cancel also trigger a restore of past transactions.
	            mBillingService.restoreTransactions();	
	        }        	        	        	        
	    }

	    @Override
	    public void onRestoreTransactionsResponse(RestoreTransactions request,
	            ResponseCode responseCode) {
	        if (responseCode ==  Consts.ResponseCode.RESULT_OK) {	          
	        }
	    }
	    
	    /**
		 * Log event in Flurry Analytics
		 * @param String pEvent
		 * @return void
		 */
	    public void FlurryLogEvent(String pEvent){
			FlurryAgent.logEvent(pEvent);
		}
	    
	    /**
		 * Log Key-Value event in Flurry Analytics
		 * @param String pEvent
		 * @param HashMap<String,String> pValue
		 * @param boolean timed
		 * @return void
		 */
	    public void FlurryLogEvent(String pEvent, HashMap pValue, boolean pFlag){
			FlurryAgent.logEvent(pEvent, pValue, pFlag);
		}
	    
	    /**
		 * Call Tapjoy Wall
		 * @param void
		 * @return void
		 */
	    public void callTapjoyOfferWall(){
	    	TapjoyConnect.getTapjoyConnectInstance().showOffers();
		}
	    
	    
	    /**
		 * Launch TapJoy get tap points
		 * @param void
		 * @return void
		 */
	    public void launchTapjoy(){
	    	// Same call onResume makes; mSquidsTapjoy receives the result.
	    	TapjoyConnect.getTapjoyConnectInstance().getTapPoints(mSquidsTapjoy);
		}
	    
	    /**
		 * Initiate a InApp Billing request
		 * @param String pItem
		 * @param String pTitle
		 * @return boolean true if the request was sent
		 */
	    public boolean startInAppBilling(String pItem, String pTitle){
	    	boolean LocalReturn = true;
	    	FinalStateChanged = false;
	    	// Both result fields are reset before each request so an outcome from an earlier
	    	// purchase is not read as this one's; RESULT_ERROR stays the answer until a callback
	    	// changes it.
	    	FinalState = Consts.ResponseCode.RESULT_ERROR;
	    	
	    	// Check for InApp Billing service
	    	ResponseHandler.register(mSquidsPurchaseObserver);
	    	// The observer is registered on every call before support is checked. If billing is
	    	// unsupported, the cannot-connect dialog is shown and no purchase is requested, though
	    	// the item lookup below still runs.
	    	if (!mBillingService.checkBillingSupported()) {
	    		LocalReturn = false;
	    		showDialog(DIALOG_CANNOT_CONNECT_ID);
	    		Log.e("Squids billing", "checkBillingSupported Error");
	    	}

	    	updateItemWithCatalog(pItem, pTitle);
            if(LocalReturn){           
	    	    // mSku comes from updateItemWithCatalog just above, and mPayloadContents is passed
	    	    // as the developer payload.
	    	    if (!mBillingService.requestPurchase(mSku, mPayloadContents)) {
	    		   LocalReturn = false;
	    		   showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
	    		   Log.e("Squids billing", "requestPurchase Error");
	    	    }
	        }
	    	
	    	// True only when support was confirmed and the request was accepted for sending; the
	    	// purchase outcome arrives later through the flags.
	    	return LocalReturn;
	    }
	    
	    /**
		 * get Final state Respond
		 * @return int value of the final response code
		 */
		public int getFinalState(){
			return Consts.ResponseCode.valueOf(FinalState);
		}
		
		/**
		 * Check if a final state happen
		 * @param void
		 * @return boolean
		 */
		public boolean getFinalStateChanged(){
			// Read-and-clear: after one PURCHASED callback, the first call returns true and the
			// next returns false, so each result is seen once.
			boolean mFinal = FinalStateChanged;
			if(FinalStateChanged){
				FinalStateChanged = false;
			}
			return mFinal; 
		}
		
		/**
		 * Open URL request
		 * @param String
		 * @return boolean
		 */
		public boolean openURL(String pURL){
			Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(pURL));
			
			startActivity(myIntent);
			// Always returns true.
			return true;
		}
		
		public boolean sendMail(String pEMail, String pFailTitle, String pFailMessage){

			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("text/plain");
			 // The second setType replaces the first, so the intent goes out as message/rfc822.
			 i.setType("message/rfc822") ;

			 i.putExtra(Intent.EXTRA_EMAIL, new String[] {pEMail});
			 i.putExtra(Intent.EXTRA_SUBJECT,"");
			 i.putExtra(Intent.EXTRA_TEXT,"");
			  try {
			   startActivity(Intent.createChooser(i, "Send mail..."));
			  } catch(ActivityNotFoundException ex) {

			   // Reached when no app can handle the chooser; the caller's strings are shown
			   // instead, and the method still returns true.
			   showMessageBox(pFailTitle, pFailMessage);
			  }
	       return true;
       }
		
		/**
		 * Maps the game's item and title strings to a CATALOG entry by exact, case-sensitive
		 * match. pItem matters only for "pearlfish" and "pearl"; every other item is matched by
		 * its title. Example: ("pack", "Venus Pack") selects index 5, sku "venus.pack". An unknown
		 * title, including a pearl with an unknown title, selects index 10.
		 */
		private void updateItemWithCatalog(String pItem, String pTitle){			
			if(pItem.equals(new String("pearlfish"))){
				mItemName =  getString(CATALOG[0].nameId);
				mSku = CATALOG[0].sku;				
			}else if(pItem.equals(new String("pearl"))){
				if(pTitle.equals(new String("Pack of pearl"))){
					mItemName =  getString(CATALOG[1].nameId);
					mSku = CATALOG[1].sku;
				}else if(pTitle.equals(new String("Chest of pearls"))){
					mItemName = getString(CATALOG[2].nameId);
					mSku = CATALOG[2].sku;
				}else if(pTitle.equals(new String("Sea of pearls"))){
					mItemName =  getString(CATALOG[3].nameId);
					mSku = CATALOG[3].sku;
				}else{
					mItemName =  getString(CATALOG[10].nameId);
					mSku = CATALOG[10].sku;
				}				
			}else if(pTitle.equals(new String("Jammer Pack"))){
				mItemName =  getString(CATALOG[4].nameId);
				mSku = CATALOG[4].sku;
			}else if(pTitle.equals(new String("Venus Pack"))){
				mItemName =  getString(CATALOG[5].nameId);
				mSku = CATALOG[5].sku;
			}else if(pTitle.equals(new String("Vesper Pack"))){
				mItemName =  getString(CATALOG[6].nameId);
				mSku = CATALOG[6].sku;
			}else if(pTitle.equals(new String("Kapono Pack"))){
				mItemName =  getString(CATALOG[7].nameId);
				mSku = CATALOG[7].sku;
			}else if(pTitle.equals(new String("Legendary Treasure"))){
				mItemName =  getString(CATALOG[8].nameId);
				mSku = CATALOG[8].sku;
			}else if(pTitle.equals(new String("Miracle Pack"))){
				mItemName =  getString(CATALOG[9].nameId);
				mSku = CATALOG[9].sku;
			}else{
				mItemName =  getString(CATALOG[10].nameId);
				mSku = CATALOG[10].sku;
			}
			
			Log.d("Squids billing", "updateItemWithCatalog: " + mItemName + ", " + mSku);
		}
	}
	
	/**
	 * Called by the framework for ids passed to showDialog; an unknown id returns null.
	 */
	@Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_CANNOT_CONNECT_ID:
                dialog = createDialog(R.string.cannot_connect_title,
                        R.string.cannot_connect_message);
                break;
            case DIALOG_BILLING_NOT_SUPPORTED_ID:
                dialog = createDialog(R.string.billing_not_supported_title,
                        R.string.billing_not_supported_message);
                break;
            default:
                dialog = null;
                break;
        }

        return dialog;
    }
	
	/**
	 * Builds a non-cancelable warning dialog. OK only dismisses it, and the second button opens
	 * help_url after locale substitution.
	 */
	private Dialog createDialog(int titleId, int messageId) {
        String helpUrl = replaceLanguageAndRegion(getString(R.string.help_url));
        final Uri helpUri = Uri.parse(helpUrl);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(titleId)
                .setIcon(android.R.drawable.stat_sys_warning)
                .setMessage(messageId)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(R.string.learn_more, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, helpUri);
                        startActivity(intent);
                    }
                });
        return builder.create();
    }
	
	/**
	 * Lowercases both parts of the default locale, so with fr_CA the string
	 * "?hl=%lang%&gl=%region%" becomes "?hl=fr&gl=ca". Strings without either token are returned
	 * unchanged.
	 */
	private String replaceLanguageAndRegion(String str) {
        // Substitute language and or region if present in string
        if (str.contains("%lang%") || str.contains("%region%")) {
            Locale locale = Locale.getDefault();
            str = str.replace("%lang%", locale.getLanguage().toLowerCase());
            str = str.replace("%region%", locale.getCountry().toLowerCase());
        }
        return str;
    }
	
	static {
			// Runs when the class loads, before any native method can be called. The audio and
			// engine libraries come first and squids2 last; keep that order when adding libraries.
			System.loadLibrary("fmodex");
			System.loadLibrary("fmodevent");
			System.loadLibrary("cocos2d");
			System.loadLibrary("box2d");
			System.loadLibrary("squids2");
	}
}
