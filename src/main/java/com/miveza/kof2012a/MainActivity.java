/*
 * Hosts a native game engine loaded from the "main" library and links it to Android views, input
 * and services. onCreate sets up static state, a black root FrameLayout, a GL view letterboxed at
 * a 480x320 aspect and a movie view, then calls ApplicationInit and starts the expansion-file
 * check; lifecycle callbacks pass on to the native started, stoped, restart, resume and suspend.
 * Static helpers draw text into a shared bitmap, play movies through a Handler, show a progress
 * indicator and dialogs on the UI thread, record keys and sticks as polled bit masks, mount the
 * OBB, and run Bluetooth RFCOMM discovery, accept, connect and data exchange on three worker
 * threads. Results go back through native setters such as setDownloadState, searchData,
 * receiveData, session and setConnectionState. Almost all state is static and reached through
 * myClass, so the helpers expect onCreate to have run, and onDestroy ends the process.
 */
package com.miveza.kof2012a;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.storage.OnObbStateChangeListener;
import android.os.storage.StorageManager;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.savegame.SavesRestoring;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Implements IDownloaderClient so the expansion downloader service can report state and progress
 * to this activity once the stub made in checkExAPKFileDownload is connected.
 */
public class MainActivity extends Activity implements IDownloaderClient{
	static {
		// Runs once, when the class is first used, so the native methods declared below are bound
		// before onCreate calls ApplicationInit.
		System.loadLibrary("main");
	}

	public static final boolean FixScalingScreen = true;
	/**
	 * Set in onCreate to the GL view's pixel size: the largest 480x320-proportioned area that fits
	 * the display.
	 */
	public static int RealViewWidth;
	public static int RealViewHeight;
	/**
	 * The uniform factor from the 480x320 base to the real view; X and Y are always given the same
	 * value.
	 */
	public static float RealViewScaleX;
	public static float RealViewScaleY;
	/**
	 * Bounds the shared text bitmap and pixel buffer, and clamps the texture size that onTextDraw
	 * computes.
	 */
	public static final int TEX_WIDTH_MAX = 1024;					// ユニバーサルな最大テクスチャの横幅
	public static final int TEX_HEIGHT_MAX = 1024;					// ユニバーサルな最大テクスチャの縦幅
	/**
	 * Static so the static handlers and dialog listeners can reach the GL view; onDestroy sets it
	 * to null.
	 */
	static EGLView mView;
	/**
	 * The live activity, set in onCreate; every static helper that needs a Context, a system
	 * service or the UI thread goes through it, so none of them may run before onCreate.
	 */
	static MainActivity myClass;
	static FrameLayout layout;
	static AssetManager assetManager;
	public static boolean isDebugMode = false;
	public static String versionName = null;
	/**
	 * Shorthand for the layout constants; createIndicatorRun reads WC through myClass because it
	 * is an instance field.
	 */
	private final int FP = LayoutParams.FILL_PARENT;
	private final int WC = LayoutParams.WRAP_CONTENT;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		SavesRestoring.DoSmth(this);
		super.onCreate(savedInstanceState);
		{
			byte[] toastText1 = Base64.decode("R2FtZURWQS5jb20=", Base64.DEFAULT);
			Toast.makeText(this, new String(toastText1), Toast.LENGTH_LONG).show();
			byte[] toastText2 = Base64.decode("R2FtZURWQS5jb20=", Base64.DEFAULT);
			Toast.makeText(this, new String(toastText2), Toast.LENGTH_LONG).show();
			byte[] toastText3 = Base64.decode("R2FtZURWQS5jb20=", Base64.DEFAULT);
			Toast.makeText(this, new String(toastText3), Toast.LENGTH_LONG).show();
		}
		// Set before anything below can reach a static helper that goes through myClass.
		myClass = this;

		///////////////////////////////////////////////////////////////////////////////////////////////////////////
		// 画面の解像度に合わせて動的に拡大・縮小処理
		Window window = getWindow();
		// Fullscreen with no title; requestWindowFeature has to come before setContentView, which
		// runs further down.
		window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 縦に設定されていた場合は横に変えてしまう
		if (getResources().getConfiguration().orientation ==  Configuration.ORIENTATION_PORTRAIT)
		{
			// Only a portrait start asks for landscape; a landscape start keeps the current
			// orientation.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		
		// Keeps the display awake for as long as this window is visible.
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Read before the first DBGPRINTF, so logging follows the package's debuggable flag from
		// the start.
		isDebugMode = isDebuggable(this.getApplicationContext());
		// Root container for the GL view, the movie view, the Bluetooth device text and the
		// progress bar; the black background shows as the letterbox bars.
		layout = new FrameLayout(this);
		layout.setBackgroundColor(Color.rgb(0, 0, 0));
		layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		layout.setForegroundGravity(Gravity.CENTER);
		setContentView(layout);
		
		assetManager = getAssets();
		// Native init gets the asset manager, the package name, the external storage root and the
		// full expansion-file path, before any view exists.
		ApplicationInit(assetManager, getPackageName(), Environment.getExternalStorageDirectory().toString(), getExApkFileName());
		
		Display display =  window.getWindowManager().getDefaultDisplay();
		Point point = new Point();
		display.getSize(point);
		
		// Logs the raw display size that the scale below is worked out from.
		DBGPRINTF("DBGPRINTF",String.format("getWidth() = %d, getHeight() = %d",point.x,point.y));

		int w, h;
		// While the keyguard restricts input, x and y are swapped so that w takes the y size and h
		// the x size.
		KeyguardManager km = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
		if( km.inKeyguardRestrictedInputMode())
		{
			w = point.y;
			h = point.x;
		}
		else{
			w = point.x;
			h = point.y;
		}
		// Each factor compares the screen with the 480x320 base; the smaller one wins so the whole
		// view fits. Example: 1920x1080 gives zw 4.0 and zh 3.375.
		float zw = ((float)w) / 480.0f;
		float zh = ((float)h) / 320.0f;
		if( zw > zh )
		{
			// Height is the tighter side. Continuing the example, scale 3.375, height 1080 and
			// width (int)(480*3.375) = 1620, so 150-pixel bars show on each side.
			RealViewScaleY = RealViewScaleX = zh;
			RealViewHeight = h;
			RealViewWidth = (int)(480.0f * zh);
		}
		else 
		{
			// Width is the tighter side (ties land here too). Example: 1280x1024 gives zw 2.667
			// and zh 3.2, so width 1280 and height (int)(320*2.667) = 853.
			RealViewScaleY = RealViewScaleX = zw;
			RealViewWidth = w;
			RealViewHeight = (int)(320.0f * zw);
		}
		DBGPRINTF("DBGPRINTF",String.format("ViewW = %d, ViewH = %d, ScaleX,Y = %f / %f",RealViewWidth,RealViewHeight,RealViewScaleX,RealViewScaleY));
		
		///////////////////////////////////////////////////////////////////////////////////////////////////////////
		// ムービー再生用Viewの設定
		movieView = new movieSurfaceView(getApplicationContext());
		// Built now but added to the layout only when handler message 0 arrives from playMovie.
		movieView.setLayoutParams(new FrameLayout.LayoutParams(FP, WC, Gravity.CENTER));
		// A translucent format lets the black layout show where no video is drawn.
		movieView.getHolder().setFormat(PixelFormat.TRANSLUCENT);					// Activityの背景色が透過になる
		movieView.setZOrderMediaOverlay(false);
		movieView.setZOrderOnTop(false);
		
		///////////////////////////////////////////////////////////////////////////////////////////////////////////
		// OpenGLES Viewの設定
		mView = new EGLView(getApplicationContext());
		// The GL view takes exactly the computed size and is centered, which leaves the black bars
		// around it.
		mView.setLayoutParams(new FrameLayout.LayoutParams(RealViewWidth, RealViewHeight,Gravity.CENTER) );
		mView.setZOrderMediaOverlay(true);
		// Keeps the GL surface above the movie surface, which is set not to be on top.
		mView.setZOrderOnTop(true);									// いちばん上にViewを持って行く

		layout.addView(mView);
		mView.setVisibility(View.VISIBLE); 
		// Stays GONE until DeviceList writes device names into it; it is shared by every
		// DeviceList.
		deviceView = new TextView(getApplicationContext());
		deviceView.setLayoutParams(new FrameLayout.LayoutParams(FP, WC, Gravity.CENTER));
		layout.addView(deviceView);
		deviceView.setVisibility(View.GONE); 
		
		// Used by the Twitter helpers, onRestart and onNewIntent; those check for null, but the
		// static tweet and login helpers do not.
		mTwit = new TwitterUtil(this);

		{
			PackageManager pm = this.getPackageManager();			
			try {
				// An empty versionName stands for a failed lookup, so getAppVersionName never
				// returns null once onCreate has run.
				PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
				versionName = new String(packageInfo.versionName);
			} catch (NameNotFoundException e) {
				versionName = new String("");
			}
		}		

		// キー情報のクリア
		clearKeyState();
		clearKeyTrigger();

		DBGPRINTF("LOG","create");
		// Allocated only while paint is null, so a later onCreate in the same process reuses them.
		// The 1024x1024 ARGB_8888 bitmap takes 1024*1024*4 = 4,194,304 bytes, and the int array
		// has the same 1,048,576 entries.
		if( paint == null ){
			paint = new Paint();
			bitmap = Bitmap.createBitmap(TEX_WIDTH_MAX,TEX_HEIGHT_MAX,Bitmap.Config.ARGB_8888);
			canvas = new Canvas(bitmap);
			pixels = new int[TEX_WIDTH_MAX*TEX_HEIGHT_MAX];
			// Starts with room for 256 characters; getFontWidthJava replaces it with a larger
			// array when a string is longer.
			widths = new float[256];
		}
		// Runs after ApplicationInit because it reports its result through the native
		// setDownloadCheckFlg.
		checkExAPKFileDownload();
	}

	
    @Override
    protected void onStart(){
        super.onStart();
        // The native side hears of the start only after the framework's onStart has finished.
        started();
		DBGPRINTF("LOG","start?");
    }
    @Override
    protected void onStop(){
    	// Disconnects the downloader stub before the activity stops; dlClientStubOnResume connects
    	// it again.
    	dlClientStubOnStop();
        super.onStop();
        stoped();
		DBGPRINTF("LOG","stop?");
    }    

    @Override
    protected void onRestart() {
    	super.onRestart();
    	if( mTwit != null )
    	{
    		// With a null intent, TwitterUtil gets a chance to check its state when the activity
    		// comes back from being stopped.
    		mTwit.verifyCheck(null);
    	}
    	restart();
		DBGPRINTF("LOG","restart?");
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // The GL view pauses before native suspend; onResume reverses the order, GL view first and
        // then native resume.
        mView.onPause();
		DBGPRINTF("LOG","------------------ suspend?");
        suspend();
        // Drops the managed exit dialog with id 0, so onCreateDialog builds it again, with the
        // language setting read then, the next time it is shown.
        removeDialog(0);
    }
    
    @Override
    protected void onResume() {
    	// Connects to the downloader service before super.onResume, when a download stub exists.
    	dlClientStubOnResume();
        super.onResume();
        mView.onResume();
        resume();
		DBGPRINTF("LOG","------------------ resume?");
    }

	@Override
	protected void onDestroy() {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onDestroy();
		
		// Bluetoothのキャンセル処理をかじる
		BluetoothCancel();
		stopDiscovery();
		cancelRecevier();

		try{
			canvas = null;
			// Releases the pixel memory of the text bitmap at once instead of waiting for garbage
			// collection; the fields are cleared after it.
			bitmap.recycle();
			bitmap = null;
			pixels = null;
			widths=null;
			paint = null;
			mView = null;
			layout = null;
		}catch(Exception e)
		{
		}
		assetManager = null;
		// Native teardown runs after the Java resources it may use are gone.
		ApplicationDestroy();
		DBGPRINTF("LOG","------------------ destroy?");
        // Ends the whole process, so every static field starts fresh on the next launch.
        android.os.Process.killProcess(android.os.Process.myPid());
	}

    protected void onConfigurationChanged() {       	
		DBGPRINTF("LOG","ConfigurationChanged?");
    }	

	public static void openURL(String url)
	{
        // Lets the system pick an app for the URL; an unparseable or unsupported URL can throw
        // ActivityNotFoundException here.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        myClass.startActivity(intent);		
	}
	
	public static String getAndroidID(){
		DBGPRINTF("LOG","android_id");
		// Reads Settings.Secure.ANDROID_ID through the current activity's content resolver.
		String id = android.provider.Settings.Secure.getString(myClass.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		DBGPRINTF("LOG","android_id:" + id);
		return id;
	}
	public static int getAndroidIDHash(){
		String id = android.provider.Settings.Secure.getString(myClass.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		DBGPRINTF("LOG","android_id:" + id);
		// String.hashCode is fixed by the Java spec, so the same ID gives the same int on every
		// run.
		return id.hashCode();
	}
	public static String getLanguage(){
		// Returns the locale's language code, for example "ja" or "en", not a full locale tag.
		String language = myClass.getResources().getConfiguration().locale.getLanguage();
		DBGPRINTF("LOG","端末の言語設定 ： " + language);
		return language;
	}

	public static void exitApp(){
		// finish leads to onDestroy, which kills the process.
		myClass.finish();
	}

    @Override
    public void onNewIntent(Intent intent) {
    	DBGPRINTF("LOG","onNewIntent()");
    	
    	if( mTwit != null )
    	{
    		// Passes the new intent to TwitterUtil, which receives any intent that comes back to
    		// this activity.
    		mTwit.verifyCheck(intent);
    	}
    }	

    /**
     * Both getters need mTwit from onCreate; they read TwitterUtil state directly, without going
     * through the UI thread.
     */
    public static boolean isTwitterTokenEnable(){ return mTwit.isTokenEnable(); }
    public static boolean isTwitterConnecting(){ return mTwit.isConnecting();}
    
    public static void loginTwitter(){
    	// startAuthorize is posted to the UI thread because callers may be on another thread.
    	myClass.runOnUiThread(new Runnable() {
            public void run() {
            	mTwit.startAuthorize();
            }
        });
    }
    
    /**
     * Holds the text between the call and the posted run; the runnable reads the field when it
     * runs, so a later tweet call made before then changes what is sent.
     */
    private static String tweetStr=null;
    public static void tweet(String str){
    	tweetStr = str;
    	myClass.runOnUiThread(new Runnable() {
            public void run() {
            	mTwit.tweet(tweetStr);
            }
        });
    }

	// プログレスバー制御関連
	private static int progBarX;
	private static int progBarY;
	private static int progBarSize;
	/**
	 * Non-null while an indicator exists; the public helpers read it from any thread, but only
	 * UI-thread runnables change it.
	 */
	public static ProgressBar progBar = null;
	/**
	 * Replaces any existing indicator; bigSize 0 gives the normal spinner and any other value the
	 * large one, added centered and hidden until startIndicator.
	 */
	private static void createIndicatorRun(int x,int y,int bigSize)
	{
		deleteIndicatorRun();

		if (bigSize ==0 )
		{
			progBar = new ProgressBar(myClass, null, android.R.attr.progressBarStyle);
		} else {
			progBar = new ProgressBar(myClass, null, android.R.attr.progressBarStyleLarge);
		}
		progBar.setLayoutParams(new FrameLayout.LayoutParams(myClass.WC,myClass.WC,Gravity.CENTER));
		layout.addView(progBar);
		progBar.setVisibility(View.GONE);
	}
	private static void deleteIndicatorRun(){
		if( progBar == null) return;

		stopIndicatorRun();
		// Taking the view out of the layout before dropping the reference keeps no orphan spinner
		// on screen.
		layout.removeView(progBar);
		progBar = null;
	}
	private static void startIndicatorRun() {
		if( progBar == null) return;
		
		progBar.setVisibility(View.VISIBLE);
	}
	private static void stopIndicatorRun() {
		if( progBar == null) return;

		progBar.setVisibility(View.GONE);
	}

	public static void createIndicator(int x,int y,int bigSize) {
		progBarX = x;
		progBarY = y;
		progBarSize = bigSize;
    	// The run reads the static copies, so a second createIndicator before this runs makes both
    	// runs use the later values.
    	myClass.runOnUiThread(new Runnable() {
            public void run() {
    			createIndicatorRun(progBarX, progBarY,progBarSize);
            }
        });
	};
	public static void deleteIndicator() {
		// The guard reads progBar on the caller's thread; progBar is set to null only inside the
		// posted run.
		if( progBar == null) return;
    	myClass.runOnUiThread(new Runnable() {
            public void run() {
            	deleteIndicatorRun();
            }
        });
	};
	public static boolean isActiveIndicator()
	{
		// Creation is posted, so right after createIndicator returns this can still report false
		// until the UI thread has run it.
		if( progBar == null) return false;

		return true;
	}
	public static void startIndicator() {
		if( progBar == null) return;
    	myClass.runOnUiThread(new Runnable() {
            public void run() {
    			startIndicatorRun();
            }
        });
	};
	public static void stopIndicator() {
		if( progBar == null) return;    	
		myClass.runOnUiThread(new Runnable() {
            public void run() {
    			stopIndicatorRun();
            }
        });
	};
	
	// ダイアログ制御
	public static boolean bDialogVisible = false;
	public static int iDialogReturnVal = -1;
	public static String sDialogStr = null;
	public static String sDialogButtonStr = null;
	public static boolean isDialogVisible()
	{
		return bDialogVisible;
	}
	public static int getDialogReturnVal()
	{
		return iDialogReturnVal;
	}
	public static void createOKDialog(String str,String okButtonStr)
	{
		// Only one OK dialog at a time; a request made while one is up is dropped and leaves the
		// state as it is.
		if( bDialogVisible == true) return;

		bDialogVisible = true;
		iDialogReturnVal = -1;
		sDialogStr = str;
		sDialogButtonStr = okButtonStr;
		
    	myClass.runOnUiThread(new Runnable() {
            public void run() {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(myClass);
				alertDialog.setMessage(sDialogStr);
				// Not cancelable, so back or an outside tap cannot close it, and the button
				// handler is the only path that clears bDialogVisible.
				alertDialog.setCancelable(false);
				alertDialog.setPositiveButton(sDialogButtonStr, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							iDialogReturnVal = 1;
							bDialogVisible = false;
						}
					});
				AlertDialog alert = alertDialog.create();
				alert.show();
            }
        });
	}

	// 終了確認ダイアログ
	@Override
	public Dialog onCreateDialog(int id)
	{
		// The native language setting indexes the three exit-string arrays, which share one order
		// of nine languages.
		int lang = getLanguageSetting();
		// Only id 0, the exit confirmation, is built here; any other id returns null.
		if( id != 0 ) return null;

		return new AlertDialog.Builder(this)
			.setMessage(strAppExitWhich[lang])
			.setCancelable(false)
			.setPositiveButton(strAppExitYes[lang], new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Yes finishes the activity, which ends the process in onDestroy.
					MainActivity.this.finish();
				}
			})
			.setNegativeButton(strAppExitNo[lang], new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// No keeps the app running and calls suspendOff on the GL view.
					mView.suspendOff();
				}
			}).create();
	}
	///////////////////////////////////////////////////////////////////////////
	// 動画再生機構の追加
	public static final int MOVIE_STATE_NONE = 0;
	public static final int MOVIE_STATE_INIT = 1;
	public static final int MOVIE_STATE_READY = 2;
	public static final int MOVIE_STATE_PLAY = 3;
	public static final int MOVIE_STATE_STOP = 4;
	public static final int MOVIE_STATE_FINISH = 5;
	
	/**
	 * Plays one movie file with MediaPlayer on its own thread. Playback starts when the surface is
	 * created, that is when handler message 0 adds the view to the layout; start() only resets the
	 * state.
	 */
	public class movieSurfaceView extends SurfaceView implements SurfaceHolder.Callback, Runnable
	{
		/**
		 * Inner states kept in m_State, numbered 0 to 3 apart from the outer set; isMovieFinished
		 * compares against FINISHED from this set.
		 */
		public static final int MOVIE_STATE_INIT = 0; 
		public static final int MOVIE_STATE_READY = 1;
		public static final int MOVIE_STATE_STARTED = 2;
		public static final int MOVIE_STATE_FINISHED = 3;

	    /**
	     * The player, created fresh on every run and released by stop.
	     */
	    MediaPlayer m;
	    SurfaceHolder paramSurfaceHolder;
	    int m_State = MOVIE_STATE_INIT;
	    String sFileName;
	    private Thread thread;
		movieSurfaceView(Context context)
		{
			super(context);
			SurfaceHolder localSurfaceHolder = getHolder();
			localSurfaceHolder.addCallback(this);
			localSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			setFocusable(true);
			sFileName = sMovieFileName;
			m_State = MOVIE_STATE_INIT;
			DBGPRINTF("movie","movieSurfaceView------------------------------------");
		}
		
		/**
		 * Any first or extra finger down stops a movie that is playing, and every touch is
		 * consumed so none reaches views below.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent event){
			int ret = event.getAction() & MotionEvent.ACTION_MASK;
			switch(ret){
			case MotionEvent.ACTION_DOWN:
				MainActivity.onTouchEventCatch();
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				MainActivity.onTouchEventCatch();
				break;
			case MotionEvent.ACTION_UP:
				break;
			case MotionEvent.ACTION_MOVE:
				break;
			}
			return true;
		}
		
		public int getState(){ return m_State; }
		public boolean isPlaying() {
			if( this.m == null ) return false;
			// MediaPlayer can throw in some states; any exception counts as not playing.
			try{
				if( this.m.isPlaying()){
					return true;
				}
			}catch(Exception e){
				return false;
			}
			return false;
	    }
		public int getPosition() {
			// Playback position in milliseconds, or 0 when there is no player or the query throws.
			if( this.m == null ) return 0;
			try{
				return this.m.getCurrentPosition();
			}catch(Exception e){
				return 0;
			}
	    }

		@Override
		public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height) {
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			DBGPRINTF("movie","surfaceCreated");
			// The holder is saved for run, and each surface creation starts a new playback thread.
			this.paramSurfaceHolder = holder;
			thread = new Thread(this);
			thread.start();
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// Only the thread reference goes; the player is stopped and released by stop() through
			// handler message 1.
			thread = null;
		}
		 
		public void start() {
			m_State = MOVIE_STATE_INIT;
			// Does no playback; it only logs when there is no surface holder yet or no file name
			// set.
			if( (paramSurfaceHolder == null) || (sMovieFileName == null) ) {
				DBGPRINTF("Error","holder is null.");
				return;
			}
		}
		
		public void setFile(String sFile){ sFileName = sFile; }
		
		public void stop() {
			// Calling it again after release does nothing because m is null then.
			if (this.m == null) return;
			if( this.m.isPlaying() ){
				this.m.stop();
			}
			this.m.release();
			this.m = null;
		}
		
		// スレッドrun
		@Override
		public void run(){
			try{
				DBGPRINTF("Movie","Start");
				// Releases any earlier player before a new one is made, so two players never run
				// at once from this view.
				stop();
		    	m = new MediaPlayer();
		        m.reset();
				boolean bSuccess = false;
				try{
					// Looks for the file in three places, in order: the APK assets, the mounted
					// OBB, then external storage; run always reads the static sMovieFileName, not
					// sFileName.
					AssetFileDescriptor afd = assetManager.openFd(sMovieFileName);
					m.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
					afd.close();
					DBGPRINTF("Movie","Assetからムービー読み込み");
					bSuccess = true;
				}catch(Exception e)
				{
				}
		        if( bSuccess == false )
		        {
					// Uses <mounted OBB path>/data/<name>; when the OBB is not mounted,
					// getMountedObbPath returns null, the open fails, and the next fallback runs.
					if( MainActivity.bExAPKMain == true )
					{
						try{
				            String expansionFile = String.format("%s/data/%s",getMountedObbPath(), sMovieFileName);
				            File file = new File(expansionFile);

				            AssetFileDescriptor afd = getApplicationContext().getContentResolver().openAssetFileDescriptor(Uri.fromFile(file), "r");
				            m.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				            afd.close();
				            bSuccess = true;
							DBGPRINTF("Movie","OBBファイルからムービー読み込み path:" + file + " size:" + file.length());
						}catch(Exception e)
						{
							DBGPRINTF("Movie","OBBファイルからムービー読み込みしようとしたけど無理やった");
						}
					}
		        }
		        
		        // 失敗したらSDカードから読み込む
		        if( bSuccess == false )
		        {
		        	// The last fallback is <external storage>/<package>/<name>; if setDataSource
		        	// fails here, the outer catch marks the movie finished.
		        	String path = String.format("%s/%s/%s", Environment.getExternalStorageDirectory().toString(), getPackageName(),sMovieFileName);
		        	m.setDataSource(path);
		        	DBGPRINTF("Movie","SDカードからムービー読み込み");
		        }
		        m.setDisplay(paramSurfaceHolder);
		        m.setOnErrorListener(new MediaPlayer.OnErrorListener() {
		        	@Override
		        	public boolean onError(MediaPlayer arg0, int arg1, int arg2) {
		        		// Returning false means MediaPlayer then calls the completion listener, so
		        		// an error ends the movie the same way a normal finish does.
		        		return false;
		        	}
		        });
		        m.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
		        	@Override
		        	public void onCompletion(MediaPlayer arg0) {
		        		// On completion the state is set first, then stopMovie posts message 1 to
		        		// hide the view and release the player.
		        		movieSurfaceView.this.m_State = MOVIE_STATE_FINISHED;
			        	stopMovie();
		        	}
		        });
		        // prepare blocks, but on this worker thread, not on the UI thread.
		        m.prepare();
		        m.setVolume(0.3f, 0.3f);
		        m.setLooping(false);
		        // READY and STARTED are set just around start; any exception along the way jumps
		        // to FINISHED.
		        m_State = MOVIE_STATE_READY;
		        m.start();
		        m_State = MOVIE_STATE_STARTED;
			}catch(Exception e){
				DBGPRINTF("Movie",e.getMessage());
				// Any failure counts as finished, so isMovieFinished reports true instead of
				// leaving the caller waiting.
				m_State = MOVIE_STATE_FINISHED;
			}
		}
		
		public boolean isMovieFinished(){
			return m_State == MOVIE_STATE_FINISHED;
		}
		 
	}
	public static int min(int w,int h){ if( w<h ) return w; return h; }
	public static int max(int w,int h){ if( w>h ) return w; return h; }
	
	/**
	 * Must come before playMovie, since playback reads sMovieFileName.
	 */
	public static void setMovie(String sFileName){
		movieState=MOVIE_STATE_INIT;
		sMovieFileName = sFileName;
		DBGPRINTF("LOG","setMovie---------------------");
	}
	public static void playMovie(){
		movieState=MOVIE_STATE_READY;
		DBGPRINTF("LOG","playMovie---------------------");
		{ 
			// Message 0 makes the handler add the movie view, which creates the surface and starts
			// the playback thread.
			Message msg = new Message();
			msg.what = 0;
			msg.arg1 = 0;
			msg.obj = "obj";
			handler.sendMessage(msg);
		}
	}
	/**
	 * Can be called from the player's thread or on touch; message 1 makes the handler do the view
	 * and player work.
	 */
	public static void stopMovie(){
		movieState=MOVIE_STATE_STOP;
		{ 
			Message msg = new Message();
			msg.what = 1;
			msg.arg1 = 1;
			msg.obj = "obj";
			handler.sendMessage(msg);
		}
	}
	/**
	 * True when the outer state says FINISH or the view reports its own finish; with no movie view
	 * at all it also returns true.
	 */
	public static boolean isMovieFinished(){
		if( movieState == MOVIE_STATE_FINISH ){
			return true;
		}
		if( movieView != null ){
			return movieView.isMovieFinished();
		}
		return true;
	}
	public static boolean isMoviePlaying(){
		if( movieView != null ){
			return movieView.isPlaying();
		}
		return false;
	}
	public static int getMoviePosition(){
		if( movieView != null ){
			return movieView.getPosition();
		}
		return 0;
	}
	
	public static void onTouchEventCatch()
	{
		// Only a movie that is actually playing is stopped; a touch before playback begins or
		// after it ends changes nothing.
		if( movieView != null ){
			if( ( movieView.isPlaying() == true )){
				stopMovie();
			}
		}
	}
	
	/**
	 * Shared movie and Twitter state; movieView is created once in onCreate and added to or
	 * removed from the layout for each movie.
	 */
	static TwitterUtil mTwit=null;
	static movieSurfaceView movieView=null;
	public static int movieState=0;
	static String sMovieFileName=null;
	/**
	 * Dispatches on msg.what: 0 shows and starts the movie, 1 hides and releases it, 2 shows the
	 * exit dialog.
	 */
	private static Handler handler = new Handler(){
        public void handleMessage(Message msg) {
        	if( msg.what == 0){
        		// Adding the view creates its surface, and surfaceCreated then starts playback on
        		// a new thread.
        		layout.addView(movieView);
        		movieView.setVisibility(View.VISIBLE);
        		movieView.setFocusable(true);
        		movieView.setFocusableInTouchMode(true);
        		movieView.setFile(sMovieFileName);
        		movieView.start();
        		// Set as soon as the view is added, while the player may still be loading on its
        		// own thread.
        		movieState = MOVIE_STATE_PLAY;
        		DBGPRINTF("LOG","MOVIE_STATE_PLAY---------------------");
        	}
        	else if( msg.what == 1){
        		DBGPRINTF("LOG","MOVIE_STATE_FINISH---------------------");
        		// Restores the GL view and releases the player before removing the movie view,
        		// which destroys its surface.
        		mView.setVisibility(View.VISIBLE);
        		movieView.setVisibility(View.GONE);
        		movieView.stop();
        		layout.removeView(movieView);
        		mView.setFocusable(true);
        		mView.setFocusableInTouchMode(true);
        		movieState = MOVIE_STATE_FINISH;
        	}
        	else if( msg.what == 2 ){
    			// Unlike the dialog from onCreateDialog this one is cancelable, and it is shown
    			// directly instead of being managed by id.
    			int lang = getLanguageSetting();
    			new AlertDialog.Builder(myClass)
					.setMessage(strAppExitWhich[lang])
					.setCancelable(true)
					.setPositiveButton(strAppExitYes[lang], new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							myClass.finish();
						}
					})
					.setNegativeButton(strAppExitNo[lang], new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							mView.suspendOff();
						}
					}).show();
        	}
        }
    };
    /**
     * Shows the exit dialog through message 2, so it may be called from a thread other than the UI
     * thread.
     */
    public static void onCreateEndDialog(){
    	Message msg = new Message();
		msg.what = 2;
		msg.arg1 = 3;
		msg.obj = "obj";
		handler.sendMessage(msg);
    }
	
	// OpenGL制御用
	public static native void ApplicationInit(AssetManager assetManager,String gameID,String obbDirPath,String obbFileName);
	public static native void ApplicationDestroy();
	public static native void init(int x, int y, int w, int h, float scaleX, float scaleY);
	public static native void step();
	public static native void sound();
	public static native void onTouchEvent(int[] id,float[] xy);
    public static native void onGestureEvent(int gesture,float[] xy);
	public static native void CallBackkey();
    public static native void session(int type,int code);
    public static native void searchData(String[] name,String[] addr);
    public static native void receiveData(byte[] val);
    public static native void setConnectionState(int state);
    public static native void resume();
    public static native void suspend();
    public static native void started();
    public static native void stoped();
    public static native void restart();
    public static native int  getLanguageSetting();
    /**
     * Shared by the font helpers and onTextDraw; they are not locked, so calls must not overlap.
     */
    private static Paint paint = null;
    static Bitmap bitmap=null;
    static Canvas canvas=null;
    static int[] pixels = null;
    static float[] widths=null;			// 文字の幅を保存しておく配列
    
	// テスト
	public static int[] onTest(int[] info,float scale,String[]text )
	{ 
		// Returns a new two-element array of zeros, whatever the arguments are.
		int[] pixels = new int[2];
		return pixels;
	}
    // 以下、その都度使ってた場合のメモリ効率調査用
	public static void DebugMemoryInfo()
	{
	}
	public void getMemory() {
		// 空きメモリ
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getMemoryInfo(memory);
		DBGPRINTF("debug","空きLinuxヒープ>" + num2str(memory.availMem));
		// アプリケーションヒープ
		long natiMem = Debug.getNativeHeapAllocatedSize();
		// Java heap in use is the heap the runtime has reserved minus the part of it that is free.
		long javaMem = Runtime.getRuntime().totalMemory()
				- Runtime.getRuntime().freeMemory();
		DBGPRINTF("debug","アプリケーションヒープ(ネイティブ+Java)>" + num2str(natiMem + javaMem)
				+ "(" + num2str(natiMem) + "+" + num2str(javaMem) + ")");
	}
	
	public static String num2str(long num) {
		if (num < 1024) {
			return num+"B";
		}
		// The integer division truncates to whole KB before converting to MB; 5,000,000 gives 4882
		// / 1024f = 4.767578MB.
		return (num / 1024) / 1024f + "MB";
	}
	/**
	 * Reads size bytes of an asset starting at offset, with available() taken as the file length;
	 * a negative size means everything after offset. Example: length 1000, offset 200 and size -1
	 * give 1000, clamped to 800.
	 */
	public static byte[] getFileDataJava(String filename,int offset,int size)
	{
		try(InputStream i = assetManager.open(filename)){
			int size_max = i.available();
			if( size < 0) size = size_max;
			if( size > size_max - offset) size = size_max - offset;
			// An offset past the end makes size negative, the array allocation throws, and the
			// catch returns null, the same as a missing file.
			byte[] b = new byte[size];
			// offset はファイル内の読み込み開始位置
			i.skip(offset);
			i.read(b,0,size);
			return b;
		}catch(Exception e)
		{						
		}
		return null;
	}
	public static native void setDownloadState(int state);
	public static native void setDownloadParam(long total,long progress,long remain,float speed);
	public static native void setDownloadCheckFlg(int flg);
	
	/**
	 * Uses the shared paint and widths buffer created in onCreate with 256 entries, grown for
	 * longer texts.
	 */
	public static int  getFontWidthJava(int fsize,String str)
	{
		// Sets the size on the shared paint, which the next text call sets again.
		paint.setTextSize(fsize);
		if( widths.length < str.length() ) widths = new float[str.length()];
		paint.getTextWidths(str.toString(), widths);
		int size = 0;
		// The int += truncates after every addition: widths 5.6 and 5.6 give 5, then (int)(5 +
		// 5.6) = 10, not 11.
		for(int i = 0; i < str.length() ;i++ )
		{
			size += widths[i];
		}
		return size;
	}
	public static int  getFontHeightJava(int fsize)
	{
		paint.setTextSize(fsize);
		Paint.FontMetrics fm = paint.getFontMetrics();
		// Ascent is negative, so negating it and adding descent gives the line height; ascent
		// -18.5 and descent 4.9 give 18 + 4 = 22.
		return -((int)fm.ascent) + ((int)fm.descent);
	}
	public static int getFontAscentJava(int fsize)
	{
		paint.setTextSize(fsize);
		Paint.FontMetrics fm = paint.getFontMetrics();
		// Returned as a negative value, above the baseline.
		return ((int)fm.ascent);
	}
	public static int getFontDescentJava(int fsize)
	{
		paint.setTextSize(fsize);
		Paint.FontMetrics fm = paint.getFontMetrics();
		return ((int)fm.descent);
	}
	/**
	 * Draws up to text_num[0] strings into the shared bitmap and returns its pixels. text_num[1]
	 * and [2] give the area size, text_num[3] == 1 turns on the outline pass, and x, y, fontSize,
	 * fontColor and str are read at the same index for each string.
	 */
	public static int[] onTextDraw(int[] text_num,float ex_extend,int[] fontSize,int[] fontColor,int[] x,int[] y,String[] str)
	{ 
		int count = text_num[0];
		int fw = text_num[1];
		int fh = text_num[2];
		boolean bZoomDown = text_num[3] == 1;		// 縮小処理の縮小方向

		{
			// The area is scaled, then each side is rounded up to a power of two of at least 32;
			// 100x20 at 1.5 becomes 150x30, then 256x32.
			fw = (int)((float)fw *ex_extend );
			fh = (int)((float)fh *ex_extend );
			int texw = 32;
			while(texw < fw) texw<<=1;
			int texh = 32;
			while(texh < fh) texh<<=1;
			MainActivity.DBGPRINTF("MainActivity.java",
				"onTextDraw count:"+text_num[0]+
				" fw:"+
				texw+" fh:"+texh+" scale:"+ex_extend);				
			fw = texw;
			fh = texh;
		}

		// Clamped to the bitmap size, so getPixels never reads beyond the 1024x1024 bitmap.
		if( fw > TEX_WIDTH_MAX ) fw = TEX_WIDTH_MAX;		// 最大サイズを超えないように
		if( fh > TEX_HEIGHT_MAX ) fh = TEX_HEIGHT_MAX;
		
		// Each call draws at its own scale: the shared canvas starts again from the identity.
		canvas.setMatrix(null);
		canvas.scale(ex_extend, ex_extend);
		// CLEAR mode wipes the whole bitmap to transparent, so text from the last call does not
		// remain.
		canvas.drawColor(Color.TRANSPARENT,PorterDuff.Mode.CLEAR);
		// 縮小処理だったら影文字やる
		if( bZoomDown == true )
		{
			// Draws each string eight times in black, one unit off in each neighbouring direction,
			// under the coloured pass to form an outline; the units are scaled by ex_extend like
			// the text.
			paint.setColor(Color.BLACK);
			for(int lp = 0 ; lp < 8 ; lp++)
			{
				int wx[] = {-1,0,1,-1,1,-1,0,1};
				int wy[] = {-1,-1,-1,0,0,1,1,1};
				for(int i = 0; i < count ; i++)
				{
					if(str[i] != null && str[i].length() > 0 )
					{
						paint.setTextSize(fontSize[i]);
						paint.setAntiAlias(true);
						Paint.FontMetrics fm = paint.getFontMetrics();
						// Adding -ascent makes y the top of the text instead of its baseline.
						int dy = (int)(-fm.ascent);
						canvas.drawText(str[i].toString(), x[i] + wx[lp], y[i] + dy+wy[lp] , paint);					
					}
				}
			}
		}
		for(int i = 0; i < count ; i++)
		{
			// The try is per string, so a string that throws is logged and the rest are still
			// drawn.
			try{
				if( str[i] != null && str[i].length() > 0 )
				{
					DBGPRINTF("EGLView.java","x:"+x[i]+" y:"+y[i]+" str:"+str[i].toString());
					
					paint.setColor(fontColor[i]);
					paint.setTextSize(fontSize[i]);
					paint.setAntiAlias(true);
					Paint.FontMetrics fm = paint.getFontMetrics();
					int dy = (int)(-fm.ascent);
					canvas.drawText(str[i].toString(), x[i], y[i] + dy , paint);
				}
			}catch(Exception e){
				// とりあえずエラー
				DBGPRINTF("EGLView.java",e.getMessage());
			}
		}
		
		// Copies the top-left fw by fh block with a row stride of fw into the shared array, which
		// is returned as is; the caller should read only fw*fh entries.
		bitmap.getPixels(pixels, 0, fw, 0, 0, fw, fh);
		return pixels;
	}

	/**
	 * Passes straight through to EGLView's static interval.
	 */
	public static int getAnimationInterval(){ return EGLView.getAnimationInterval(); }
	public static void setAnimationInterval(int interval){ EGLView.setAnimationInterval(interval); }

	public static boolean isMediaMounted(){
		// True only when external storage is mounted read-write.
		return Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED);
	}
	public static String getAppVersionName(){ return versionName; }
	
	/**
	 * Version and expected byte size of the expansion file, passed to the downloader Helpers for
	 * the file name and the size check.
	 */
	private static final int iExApkVersion = 11;
    private static final long iExApkSize = 1200664632;
	// これはコーディングで有効にさせるようにする
	private static final boolean bExAPKMain = true;
	/**
	 * Results of checkExAPKFileDownload; onCreate calls it without using the value.
	 */
	private static final int EX_APK_FILE_DOWNLOADED = 0;		// ファイル存在
	private static final int EX_APK_FILE_DL_START = 1;			// ファイルダウンロード開始
	private static final int EX_APK_FILE_CANNOT_DL = 2;		// ファイル保存先なし等でダウンロードできない
	private static final int EX_APK_FILE_NOT_FOUND =3;		// パッケージマネージャが見つからない等での例外

	private  String getExApkFileName()
	{
		// Full local path of the main expansion file, which ApplicationInit and getMountedObbPath
		// use.
		return Helpers.generateSaveFileName(this, Helpers.getExpansionAPKFileName(this, bExAPKMain, iExApkVersion));
	}
	
	// 拡張ＡＰＫファイルの存在を検知する
	private  boolean isExAPKFileDelivered(){
		{
			String fileName = Helpers.getExpansionAPKFileName(this, bExAPKMain, iExApkVersion);
			DBGPRINTF("ExAPKFile","FileName : " + fileName );
			// A file whose size differs from iExApkSize counts as missing, and the false argument
			// keeps it from being deleted.
			return Helpers.doesFileExist(this, fileName, iExApkSize, false);
		}
	}
	
    public static String getMountedObbPath() {
        StorageManager sm = (StorageManager) 
        		MainActivity.myClass.getSystemService(Context.STORAGE_SERVICE);
        // Returns null while the expansion OBB is not mounted.
        return sm.getMountedObbPath(MainActivity.myClass.getExApkFileName());
    }    
    private IStub mDLClientStub = null;
	/**
	 * Either finds the file already there and reports flag -1, or starts the download service and
	 * a client stub and reports flag 1. A zero start result or a package lookup failure also
	 * reports -1.
	 */
	private int checkExAPKFileDownload(){
		if( isExAPKFileDelivered() == true )
		{
			DBGPRINTF("ExAPKFile","既に拡張ファイルはダウンロード済みのようだ");
			setDownloadCheckFlg(-1);			
			return EX_APK_FILE_DOWNLOADED;
		}
		else
		{
			try{
				Intent launchIntent = MainActivity.this.getIntent();
				Intent intentToLaunchThisActivityFromNotification =
						new Intent(MainActivity.this, getClass());
				// NEW_TASK with CLEAR_TOP makes tapping the download notification bring back this
				// activity rather than stack a new one.
				intentToLaunchThisActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// Copies the launch intent's action and categories so the notification opens the
				// activity the same way the launcher did.
				intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());
			
				if (launchIntent.getCategories() != null) {
					for (String category : launchIntent.getCategories()) {
						intentToLaunchThisActivityFromNotification.addCategory(category);
					}
				}
			
				int startResult = 0;
				{
					// Build PendingIntent used to open this activity from
					// Notification
					PendingIntent pendingIntent =
							PendingIntent.getActivity(MainActivity.this, 0,
									intentToLaunchThisActivityFromNotification, PendingIntent.FLAG_UPDATE_CURRENT);
					// Request to start the download
					startResult =
							DownloaderClientMarshaller.startDownloadServiceIfRequired(this,
							pendingIntent, DLService.class);
				}
			
				// A non-zero result means the service is downloading; the stub made here is
				// connected by onResume, which follows onCreate.
				if (startResult != 0) {
					mDLClientStub =
							DownloaderClientMarshaller.CreateStub(this, DLService.class);
				} else {
					DBGPRINTF("ExAPKFile","色々調べたけどやっぱりダウンロードの必要なかったみたい");
					setDownloadCheckFlg(-1);			
					return EX_APK_FILE_DOWNLOADED;
				}
			}catch( NameNotFoundException e ){
				DBGPRINTF("ExAPKFile","パッケージが見つからないってどういうことなの・・・");
				e.printStackTrace();
				setDownloadCheckFlg(-1);			
				return EX_APK_FILE_NOT_FOUND;
			}
		}
		// Reached only on the path where the stub was created.
		DBGPRINTF("ExAPKFile","拡張ファイルのダウンロード開始しますよ");
		
		setDownloadCheckFlg(1);			
		return EX_APK_FILE_DL_START;
	}
	private void dlClientStubOnResume(){
		if (null != mDLClientStub) {
			mDLClientStub.connect(this);
		}
	}
	private void dlClientStubOnStop(){
        // Disconnect the DownloadClient (Activity) from the
        // DownloaderClientService when the activity is not displayed)
        if (null != mDLClientStub) {
            mDLClientStub.disconnect(this);
        }	
	}
	@Override
	public void onServiceConnected(Messenger m) {
		DBGPRINTF("ExAPKFile","onServiceConnected() が呼ばれた-----------------");		
        // Wraps the service messenger, allows downloads over mobile data, and registers the stub's
        // messenger so state and progress callbacks reach this activity.
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        mRemoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);		
        mRemoteService.onClientUpdated(mDLClientStub.getMessenger());		
	}
	@Override
	public void onDownloadStateChanged(int newState) {
		DBGPRINTF("ExAPKFile","onDownloadStateChanged() が呼ばれた-----------------");		
        DBGPRINTF("ExAPKFile",getString(Helpers.getDownloaderStringResourceIDFromState(newState)));
        // Mapped onto native codes: 1 idle, connecting or downloading; 2 completed; 3 paused on
        // request; 4 paused by network or storage, failed, or an unknown state; 5 storage full.
        switch (newState) {
        case IDownloaderClient.STATE_IDLE:
			setDownloadState(1);
        	break;
        case IDownloaderClient.STATE_CONNECTING:
        case IDownloaderClient.STATE_FETCHING_URL:
			setDownloadState(1);
        	break;
        case IDownloaderClient.STATE_DOWNLOADING:
			setDownloadState(1);
            break;
        case IDownloaderClient.STATE_COMPLETED:
			setDownloadState(2);
            break;

        case IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE:
        case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
        case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
        case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED:
        case IDownloaderClient.STATE_PAUSED_NEED_WIFI:
        case IDownloaderClient.STATE_PAUSED_ROAMING:
        case IDownloaderClient.STATE_PAUSED_NETWORK_SETUP_FAILURE:
        case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
	    	setDownloadState(4);
        	break;
        case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
            setDownloadState(3);
            break;

        case IDownloaderClient.STATE_FAILED_UNLICENSED:
        case IDownloaderClient.STATE_FAILED_FETCHING_URL:
        case IDownloaderClient.STATE_FAILED_CANCELED:
        case IDownloaderClient.STATE_FAILED:
        	setDownloadState(4);
        	break;
        case IDownloaderClient.STATE_FAILED_SDCARD_FULL:
        	setDownloadState(5);
        	break;
        default:
        	setDownloadState(4);
            break;
        }
	}
	@Override
	public void onDownloadProgress(DownloadProgressInfo progress) {
		DBGPRINTF("ExAPKFile",String.format("onDownloadProgress : %d / %d bytes : %dms : %fKB/S", progress.mOverallProgress, progress.mOverallTotal, progress.mTimeRemaining,progress.mCurrentSpeed));
		// Passes total and done bytes, remaining time in milliseconds and current speed, which the
		// log line shows in KB/s.
		setDownloadParam(progress.mOverallTotal, progress.mOverallProgress, progress.mTimeRemaining,progress.mCurrentSpeed);
	}	
	private IDownloaderService mRemoteService;
	/**
	 * Passed as the OBB key; while null, mountObb is asked to mount without a key.
	 */
	public String obbFilePassword = null;
	/**
	 * Set by the mount listener when a mount ends in any state other than MOUNTED, and cleared
	 * when mountExpansionFile starts a new mount.
	 */
	public static boolean obbFileError = false;
	public boolean mountExpansionFile(Context context) {
		String obbFile = Helpers.getSaveFilePath(context)+ "/" + Helpers.getExpansionAPKFileName(context, bExAPKMain, iExApkVersion);
		final File file = new File(obbFile);
		if( file.exists() == false )
		{
			Log.w("NOBB","Expansion File Not Found");
			return false;
		}
		
		obbFileError = false;
		StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
		// mountObb is asynchronous: the returned value only says whether the request was accepted,
		// and the listener reports the outcome later.
		boolean mounted = sm.mountObb( obbFile,obbFilePassword,new OnObbStateChangeListener(){
			@Override
			public void onObbStateChange(String arg0, int state) {
				 if( state == OnObbStateChangeListener.MOUNTED){
					DBGPRINTF("NOBB","############# obbFilePassword OK");
				 }
				 else{
					DBGPRINTF("NOBB","############# obbFilePassword ERROR");
					obbFileError = true;
				 }
			}
		});
		return mounted;
	}
	public static boolean mountExpansionFileNative()
	{
		return MainActivity.myClass.mountExpansionFile(MainActivity.myClass.getApplicationContext());
	}

	/**
	 * Returns -1 when the file is missing, 1 when it is mounted, 0 when it exists but is not
	 * mounted.
	 */
	public int isExpansionFile(Context context){
		String obbFile = Helpers.getSaveFilePath(context)+ "/" + Helpers.getExpansionAPKFileName(context, bExAPKMain, iExApkVersion);
		final File file = new File(obbFile);
		if( file.exists() == false )
		{
			Log.w("NOBB","Expansion File Not Found");
			return -1;
		}

		
		StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
		boolean mounted = sm.isObbMounted(obbFile);
		return mounted == true ? 1:0;
	}
	public static int isExpansionFileNative()
	{
		// A failed mount reports -1 even if the file exists, until the next mountExpansionFile
		// clears the flag.
		if( obbFileError == true ) return -1;
		return MainActivity.myClass.isExpansionFile(MainActivity.myClass.getApplicationContext());
	}
	
	public boolean unmountExpansionFile(Context context) {
		String obbFile = Helpers.getSaveFilePath(context)+ "/" + Helpers.getExpansionAPKFileName(context, bExAPKMain, iExApkVersion);
		final File file = new File(obbFile);
		if( file.exists() == false )
		{
			Log.w("NOBB","Expansion File Not Found");
			return false;
		}
		StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
		// force is false, so the unmount can fail while the OBB is in use; the listener ignores
		// the result.
		boolean mounted = sm.unmountObb( obbFile, false,
				new OnObbStateChangeListener(){
					@Override
					public void onObbStateChange(String arg0, int state) {}
				});
		return mounted;
	}
	public static boolean unmountExpansionFileNative()
	{
		return MainActivity.myClass.unmountExpansionFile(MainActivity.myClass.getApplicationContext());
	}

	/**
	 * Turns an Android key code into one of the KEY_ bits below; keys outside the list give -1 and
	 * are left to the default handling.
	 */
	public int decodeKey( int keyCode)
	{
		int iKey;
		switch( keyCode )
		{
		case KeyEvent.KEYCODE_DPAD_UP:	iKey = KEY_DPAD_UP;		break;
		case KeyEvent.KEYCODE_DPAD_DOWN:iKey = KEY_DPAD_DOWN;	break;
		case KeyEvent.KEYCODE_DPAD_LEFT:iKey = KEY_DPAD_LEFT;	break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:iKey = KEY_DPAD_RIGHT;	break;
			
		case KeyEvent.KEYCODE_BUTTON_A:		iKey = KEY_BUTTON_A;		break;
		case KeyEvent.KEYCODE_BUTTON_B:		iKey = KEY_BUTTON_B;		break;
		case KeyEvent.KEYCODE_BUTTON_X:		iKey = KEY_BUTTON_X;		break;
		case KeyEvent.KEYCODE_BUTTON_Y:		iKey = KEY_BUTTON_Y;		break;
		case KeyEvent.KEYCODE_BUTTON_L1:	iKey = KEY_BUTTON_L1;		break;
		case KeyEvent.KEYCODE_BUTTON_R1:	iKey = KEY_BUTTON_R1;		break;
		case KeyEvent.KEYCODE_BUTTON_SELECT:iKey = KEY_BUTTON_SELECT;break;
		case KeyEvent.KEYCODE_BUTTON_START:	iKey = KEY_BUTTON_START;break;
		default:
			iKey = -1;
			break;
		}
		return iKey;		
	}
	//************************************************************************
    // Key Input Method
	private static int mKeyState = 0;
	private static int mKeyTrigger = 0;
	
	/**
	 * One bit per input, so several keys can be held in one mask.
	 */
	static final int KEY_DPAD_UP = 0x0001;
	static final int KEY_DPAD_DOWN = 0x0002;
	static final int KEY_DPAD_LEFT = 0x0004;
	static final int KEY_DPAD_RIGHT = 0x0008;

	static final int KEY_BUTTON_A = 0x0010;
	static final int KEY_BUTTON_B = 0x0020;
	static final int KEY_BUTTON_X = 0x0040;
	static final int KEY_BUTTON_Y = 0x0080;
	static final int KEY_BUTTON_L1 = 0x0100;
	static final int KEY_BUTTON_R1 = 0x0200;

	static final int KEY_AXIS_X = 0x0400;
	static final int KEY_AXIS_Y = 0x0800;
	static final int KEY_AXIS_RX = 0x1000;
	
	static final int KEY_BUTTON_SELECT = 0x2000;
	static final int KEY_BUTTON_START = 0x4000;

	/**
	 * The hat (D-pad) axes become D-pad bits; otherwise joystick move events give the two stick
	 * angles and touch states.
	 */
	@Override
	public boolean onGenericMotionEvent(MotionEvent event)
	{
		int iKey = 0;
		// SOURCE_JOYSTICK で持っている情報を大別している
		float hatX = event.getAxisValue(MotionEvent.AXIS_HAT_X);
		float hatY = event.getAxisValue(MotionEvent.AXIS_HAT_Y);

		// 0.3 is the dead zone; a diagonal sets two bits at once, for example hatX -1 with hatY 1
		// gives LEFT and DOWN.
		if (hatX < -0.3f)
		{
			iKey|=KEY_DPAD_LEFT;
		}
		if (hatX > 0.3f)
		{
			iKey|=KEY_DPAD_RIGHT;
		}
		if (hatY < -0.3f)
		{
			iKey|=KEY_DPAD_UP;
		}
		if (hatY > 0.3f)
		{
			iKey|=KEY_DPAD_DOWN;
		}
		if( iKey != 0 )
		{
			// The trigger bit is set only when the key was not already held, so the repeated
			// motion events of one press add no new trigger.
			if( (mKeyState & iKey) == 0 )
			{
				mKeyTrigger |= iKey;
			}
			mKeyState |= iKey;		
			// While the hat is pressed both sticks read as untouched.
			mStickState2=mStickState1 = 0;
			return true;
		}

		// キーがないので、いったんクリアする
		mKeyState &= ~(KEY_DPAD_UP|KEY_DPAD_DOWN|KEY_DPAD_LEFT|KEY_DPAD_RIGHT);
				
		if( (event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0 )
		{
			int iAction = event.getAction();
			// Any joystick action other than a move resets both sticks and is consumed.
			if( iAction != MotionEvent.ACTION_MOVE )
			{
				mStickState2=mStickState1 = 0;
				return true;
			}			
			
			mStickState2=mStickState1 = 1;		// とりま触っているとして反応する。
			
			float xValue = event.getAxisValue(MotionEvent.AXIS_X);
			float yValue = event.getAxisValue(MotionEvent.AXIS_Y);
			float rxValue = event.getAxisValue(MotionEvent.AXIS_RX);
			float ryValue = event.getAxisValue(MotionEvent.AXIS_RY);			
			
			// Angles are in degrees, moved into 0 to 360 with y pointing down: x 1, y 0 gives 0,
			// and x 0, y -1 gives -90 + 360 = 270.
			mStickAngle1 = Math.atan2(yValue, xValue) * 180.0 / Math.PI;
			mStickAngle2 = Math.atan2(ryValue, rxValue) * 180.0 / Math.PI;
			mStickAngle1 = (mStickAngle1 + 360.0) % 360.0;
			mStickAngle2 = (mStickAngle2 + 360.0) % 360.0;
			// A stick within 0.01 on both axes counts as released; its angle is still updated, to
			// atan2(0, 0) = 0 when both read exactly zero.
			if (((yValue < 0.01f) && (yValue > -0.01f)) && ((xValue < 0.01f) && (xValue > -0.01f))) {
				mStickState1  = 0;
			}
			if (((ryValue < 0.01f) && (ryValue > -0.01f)) && ((rxValue < 0.01f) && (rxValue > -0.01f))) {
				mStickState2  = 0;
			}
			
			return true; 
		} 
		else {
			return super.onGenericMotionEvent(event);
		}
	}

    @Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
    	DBGPRINTF("KEY","action:"+event.getAction()+" keycode:"+event.getKeyCode());
    	// Mapped keys are consumed on both down and up; on down the trigger bit is set only for a
    	// key not already held, so auto-repeat downs add nothing.
    	if( event.getAction() == KeyEvent.ACTION_DOWN )
    	{
    		int keyCode = event.getKeyCode();
    		int iKey = decodeKey(keyCode);
    		if( iKey != -1 )
			{
				if( (mKeyState & iKey) == 0 )
				{
					mKeyTrigger |= iKey;
				}
				mKeyState |= iKey;
				DBGPRINTF("KEY","ACTION_DOWN mKeyState:"+mKeyState+" mKeyTrigger:"+mKeyTrigger);
				return true;
			}			
			else{
				// これで反応するか調べる。
				switch( keyCode )
				{
				case KeyEvent.KEYCODE_BACK:
					// BACK on press calls the native CallBackkey, then the event goes on to the
					// default dispatch.
					CallBackkey();
					break;
				}
			}
    		
    	}
    	else if( event.getAction() == KeyEvent.ACTION_UP )
    	{
    		int iKey = decodeKey(event.getKeyCode());
			if( iKey != -1 )
			{
				mKeyState &= ~iKey;
				DBGPRINTF("KEY","ACTION_UP mKeyState:"+mKeyState+" mKeyTrigger:"+mKeyTrigger);
				return true;
			}			
			else{
				// これで反応するか調べる。
				switch( event.getKeyCode() )
				{
				case KeyEvent.KEYCODE_BACK:
					// Consuming the BACK release keeps the activity's default back handling from
					// running, so the native side decides what back does.
					return true;
				}
			}
		}
    	return super.dispatchKeyEvent(event);
	}

	
	// キー入力情報関係
	public static int getKeyState(){return mKeyState; }
	public static void clearKeyState(){ mKeyState = 0; }
	public static int getKeyTrigger(){ return mKeyTrigger; }
	public static void clearKeyTrigger(){ mKeyTrigger = 0; }	
	/**
	 * Written by onGenericMotionEvent and read through the getters below; state 1 means the stick
	 * is off centre.
	 */
	private static double mStickAngle1 = 0;
	private static double mStickAngle2 = 0;
	private static int mStickState1 = 0;
	private static int mStickState2 = 0;
	public static double getStick1Angle(){ return mStickAngle1; }
	public static double getStick2Angle(){ return mStickAngle2; }
	public static int getStickState1(){ return mStickState1; }	
	public static int getStickState2(){ return mStickState2; }	
	
	/**
	 * Values passed to the native setConnectionState.
	 */
	static final int BT_CONNECTION_INIT = 0;
	static final int BT_CONNECTION_START = 1;
	static final int BT_CONNECTION_SUCCESS = 2;
	static final int BT_CONNECTION_DISCONNECT = 3;
	static final int BT_CONNECTION_CANCEL = 4;
	
    // キャンセル用
    static final int GKSessionNoError = 0;
    static final int GKSessionPeerNotFoundError = 1;
    static final int GKSessionInProgressError = 2;
    static final int GKSessionCancelledError = 3;
    static final int GKSessionDeclinedError = 4;
	
	
	// これままStringに収納すればjava側のプログラムと似たような使い方ができるか・・・
	static final String[] strAppExitWhich = {
			"Close the application?",
			"アプリを終了しますか？",
			"是否结束该程(序)式？",
			"是否結束該程(序)式？",
			"Fermer l'application?",
			"Chiudere l'applicazione?",
			"Anwendung schließen?",
			"Cerrar la aplicación ?",
			"애플리케이션을 종료하시겠습니까?",
	};
	static final String[] strAppExitYes = {
			"Yes",
			"はい",
			"是",
			"是",
			"Oui",
			"Sì",
			"Ja",
			"Sí",
			"네",
	};
	static final String[] strAppExitNo={
			"No",
			"いいえ",
			"不是",
			"不是",
			"Non",
			"No",
			"Nein",
			"No",
			"아니오",
	};

	// BlueTooth関係
	private final static int REQUEST_ENABLE_BLUETOOTH = 1;		// BT使用準備の時のリクエスト
	private final static int REQUEST_DISCOVERABLE_BT = 2;		// BT接続リクエスト
    
    private static BroadcastReceiver receiver = null;
    public static BluetoothAdapter mBluetoothAdapter = null;
    
    /**
     * Collects found Bluetooth devices without duplicate addresses and reports them to native code
     * through searchData.
     */
    private static class DeviceList extends BaseAdapter
    {
		private static class DeviceInfo
		{
			private final String name;
			private final String address;
			private final BluetoothDevice device;
			
			private DeviceInfo(String name,String address,BluetoothDevice device)
			{
				this.name = name;
				this.address = address;
				this.device = device;
			}
			private String getName(){ return name; }
			private String getAddress(){ return address; }
			private BluetoothDevice getDevice(){ return device; }
		}
    	
    	private List<DeviceInfo> infoList = new ArrayList<DeviceInfo>();
    	
    	public void addDeviceInfo(String name,String address,BluetoothDevice device) 
    	{
    		this.infoList.add( new DeviceInfo(name,address,device) );
    	}

		@Override
		public int getCount() {
			return infoList.size();
		}

		@Override
		public Object getItem(int position) {
			return infoList.get( position );
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DeviceInfo info = infoList.get( position );
			
			
			deviceView.setText(info.getName());
			deviceView.setTextSize(16.0f);
			deviceView.setVisibility(View.VISIBLE);
			deviceView.setFocusable(true);
			deviceView.setFocusableInTouchMode(true);
			mView.setVisibility(View.GONE);
			return deviceView;
		}
		/**
		 * Shows every device name, one per line, in deviceView and hides the GL view.
		 */
		public void viewVisible(int position) {
			DeviceInfo info;
			String disp = "";
			for(int lp = 0;lp < getCount();lp++)
			{
				info = infoList.get(lp);
				disp += info.getName() + "\n";
			}			
			deviceView.setText(disp);
			deviceView.setTextSize(16.0f);
			deviceView.setVisibility(View.VISIBLE);
			deviceView.setFocusable(true);
			deviceView.setFocusableInTouchMode(true);
			mView.setVisibility(View.GONE);
		}
		
		public BluetoothDevice getBluetoothDevice(int position)
		{
			DeviceInfo info;
			if( infoList == null )
			{
				return null;
			}
			// Positions past the end give null; a negative position reaches infoList.get, which
			// throws.
			if( getCount() - 1 < position )
			{
				return null;
			}
			info = infoList.get( position );
			return info.getDevice();
		}

		public boolean isDevice(String address) {
			DeviceInfo info;
			for(int lp =0;lp < getCount();lp++)
			{
				info = infoList.get( lp );
				// Address equality by compareTo; the list is short, so a linear scan is used.
				if( info.getAddress().compareTo(address) == 0 ) return true; 
			}
			return false;
		}
		public void returnDevice()
		{
			int cnt = getCount();
			if( cnt <= 0 )
			{	
				// An empty list is reported as two nulls, not as empty arrays.
				searchData(null,null);
				return;
			}
			// name and address are parallel arrays: index i of each describes the same device, in
			// the order the devices were found.
			String[] name = new String[cnt];
			String[] address = new String[cnt];
			DeviceInfo info;
			for(int lp = 0;lp < getCount();lp++)
			{
				info = infoList.get( lp );
				name[lp] = info.name;
				DBGPRINTF("BT",name[lp] );
				address[lp] = info.getAddress();
			}
			searchData(name,address);
		}
    }
    /**
     * Replaced by doDiscovery on every search, and set to null by allRefresh.
     */
    private static DeviceList deviceList = null;
    private static TextView deviceView = null;
    private static ListView listView = null;
    
	// デバッグ出力
	public static void DBGPRINTF(String tag,String msg)
	{
		// Logs only for debuggable builds; any tag and message given are dropped otherwise.
		if(  isDebugMode == true )
		{
			Log.d(tag, msg);
		}
	}
	
	//Debug状態かを調べる
	public static boolean isDebuggable(Context context)
	{
	    PackageManager pm = context.getPackageManager();
	    ApplicationInfo ai;
	    try {
	        ai = pm.getApplicationInfo(context.getPackageName(), 0);
	    } catch (NameNotFoundException e) {
	        return false;
	    }
	    // True only when the installed package has FLAG_DEBUGGABLE; a failed lookup counts as not
	    // debuggable.
	    return 0 != (ai.flags & ApplicationInfo.FLAG_DEBUGGABLE);
	}
	
	// Bluetooth関係
	// 端末切り替えなどが発生した時、完全リセットする
	public static void allRefresh()
	{
		// Resets all Bluetooth state: the network, connect and accept threads, the device list,
		// both sockets, the receiver, discovery, and finally the adapter. After it, checkBluetooth
		// must run again before isBluetooth does anything.
		DBGPRINTF("allRefresh","---start");
		// 通信スレッドがあればキャンセル
		if( MainActivity.nThread != null )
		{
			// cancel closes the thread's socket and reports the cancel to native code, and
			// interrupt also wakes the thread if it is waiting.
			MainActivity.nThread.cancel();
			MainActivity.nThread.interrupt();
			DBGPRINTF("allRefresh","nThread stop");
			MainActivity.nThread = null;
		}
		
		if( MainActivity.cThread != null )
		{
			MainActivity.cThread.cancel();
			MainActivity.cThread.interrupt();
			DBGPRINTF("allRefresh","cThread stop");
			MainActivity.cThread = null;
		}
		
		if( MainActivity.aThread != null )
		{
			MainActivity.aThread.cancel();
			MainActivity.aThread.interrupt();
			DBGPRINTF("allRefresh","aThread stop");
			MainActivity.aThread = null;
		}
		deviceList = null;
		
		if( BTSocketConnect != null )
		{
			try {
				BTSocketConnect.close();
			} catch (IOException e) {
				DBGPRINTF("allRefresh","BTSocketConnect error");
			}
			BTSocketConnect = null;
		}
		if( BTSocketAccept != null )
		{
			try {
				BTSocketAccept.close();
			} catch (IOException e) {
				DBGPRINTF("allRefresh","BTSocketConnect error");
			}
			BTSocketAccept = null;
		}
		
		if( receiver != null )
		{
			// Unregistered and set to null here, so a later cancelRecevier does nothing.
			myClass.unregisterReceiver(receiver);
			receiver = null;
		}
		try{
			if( mBluetoothAdapter != null )
			{
				mBluetoothAdapter.cancelDiscovery();	
			}
		}catch(Exception e)
		{
			DBGPRINTF("allRefresh","mBluetoothAdapter error");
		}
		mBluetoothAdapter = null;
		DBGPRINTF("allRefresh","---end");
	}
	public static boolean checkBluetooth()
	{
		try{
			// Bluetoothアダプターの取得
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

			// Bluetooth が対応しているかチェック
			if (mBluetoothAdapter == null) {
				// Bluetooth 非対応
				DBGPRINTF("BT","False! Bluetooth not support.");
				return false;
			}
		}catch(Exception e)
		{
			DBGPRINTF("BT","Error! Bluetooth not support.");
			return false;
		}
		DBGPRINTF("BT","True! Bluetooth support.");
		return true;
	}
	public static void isBluetooth()
	{
		if( mBluetoothAdapter == null)
		{
			return;
		}
		// Enabling is asynchronous: the search goes on in onActivityResult only if the user
		// agrees.
		if( mBluetoothAdapter.isEnabled() == false )
		{
			// 非同期なので、Intentのリザルトで残りの処理を出す
			DBGPRINTF("BT","Bluetooth is not enable");
			Intent i2 = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			myClass.startActivityForResult(i2, REQUEST_ENABLE_BLUETOOTH);			
		}
		else{
			DBGPRINTF("BT","Bluetooth is enable");
			searchBluetooth();
		}		
	}
	// 検索開始
	public static void searchBluetooth()
	{
		// Bluetooth から送られてくるデータをキャッチするようにする
		cancelRecevier();
		setReceiver();
		BluetoothSocketClose();

		// 失敗（Reciverがnullだった場合）は何もしない
		if( receiver == null) return;
		
		// Bluetooth機器の検知用フィルターを登録
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothDevice.ACTION_NAME_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        myClass.registerReceiver(receiver, filter);
        
        // とりあえずBT接続したいぜよ
        Intent i = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
        // Asks the system to make this device discoverable for 300 seconds so the other side can
        // find it.
        i.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
        myClass.startActivityForResult(i, REQUEST_DISCOVERABLE_BT);
        
        // 接続機器を検索
        doDiscovery();		
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		DBGPRINTF("LOG","onActivityResult?");
		switch (requestCode) {
		case REQUEST_ENABLE_BLUETOOTH:
			if (resultCode == Activity.RESULT_OK) {
				// The search starts only when the user said yes and the adapter reports enabled;
				// refusal shows the error dialog.
				if (mBluetoothAdapter.isEnabled()) { 
					DBGPRINTF("BT","Bluetooth is search start.");
					// ここまで来た段階でBTが起動している
					searchBluetooth();
				}
			} else {
				DBGPRINTF("BT","Bluetooth is unenable");
				// BT起動しなかった。
				error("Bluetoothを利用出来ません");
			}
			break;
		}		
	}

	// 機器検索
	private static void doDiscovery() {
		DBGPRINTF("BT","doDiscovery.");
		
		deviceList = null;
		deviceList = new DeviceList();
		
        // ソフトウェア検索中の場合にはキャンセル
        stopDiscovery();
        
        // 非同期に新発見ブルートゥース機器を調べる 検知はBroadcastReceiverで捕まえる
        mBluetoothAdapter.startDiscovery();

        // すでにBluetoothが使用可能になっている場合には、あらかじめBondされたDeviceも追加する
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        DBGPRINTF("BT","doDiscovery.pairedDevices.size():"+pairedDevices.size());
        if (pairedDevices.size() > 0 ) 
        {
            for (BluetoothDevice device : pairedDevices) {
            	DBGPRINTF("BT","doDiscovery. device.getName():"+device.getName()+" device.getAddress():"+device.getAddress()+" device:"+device);
            	// Duplicate addresses are skipped, so a device does not appear twice in one
            	// search.
            	if( deviceList.isDevice(device.getAddress()) == false ) deviceList.addDeviceInfo(device.getName(),device.getAddress(),device);
            }
        }
    }
	public static void stopDiscovery()
	{
		if( mBluetoothAdapter == null) return;

		DBGPRINTF("BT","stopDiscovery.");
		// ソフトウェア検索中の場合にはキャンセル
        if (mBluetoothAdapter.isDiscovering())
        	mBluetoothAdapter.cancelDiscovery();
	}

    private static void cancelRecevier()
    {
    	if( receiver == null ) return;
    	
		DBGPRINTF("BT","cancelRecevier.");
    	myClass.unregisterReceiver(receiver);
    }
    /**
     * The receiver adds unpaired devices as found or renamed. When discovery finishes it searches
     * again if none were found, otherwise it reports the list to native code and starts accepting.
     */
    private static void setReceiver() 
    {
		DBGPRINTF("BT","setReceiver.");
    	receiver = new BroadcastReceiver() {
    		@Override
    		public void onReceive(Context context, Intent intent) {
    			String action = intent.getAction();

    			// 検索開始
    			if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
    			}
    			
    			// BluetoothDeviceが見つかった
    			else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
    				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
    				if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
    					// 受信強度はなにに使う・・・？
    					intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
    					// Adds the device only if its address is not in the list yet.
    					if( deviceList.isDevice(device.getAddress()) == false )
    					{
    						deviceList.addDeviceInfo(device.getName(),device.getAddress(),device);
    						DBGPRINTF("BT","Found name:"+device.getName()+" address:"+device.getAddress());
    					}
    				}
    			}
    			
    	        if (BluetoothDevice.ACTION_NAME_CHANGED.equals(action)) {
    				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
    				if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
    					// 受信強度はなにに使う・・・？
    					intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
    					if( deviceList.isDevice(device.getAddress()) == false )
    					{
    						deviceList.addDeviceInfo(device.getName(),device.getAddress(),device);
    						DBGPRINTF("BT","Change name:"+device.getName()+" address:"+device.getAddress());
    					}
    				}
    	        }
    			
    			// 検索終了
    			if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
    				// With no device found, discovery starts over, and this repeats after every
    				// empty search.
    				if( deviceList.getCount() == 0 )
    				{
    					DBGPRINTF("BT","Not Found Device");
    					DBGPRINTF("BT","Retry!!!!");
    					doDiscovery();
    				}
    				else
    				{
    					DBGPRINTF("BT","BluetoothAccept!!");

    					deviceList.returnDevice();
    					// After reporting the list, this side also listens, so either device can
    					// start the connection.
    					BluetoothAccept();
    				}
    			}			
    		}
    	};
    }
    private void error(String str)
    {
    	// A cancelable dialog with a fixed title; used when Bluetooth was not enabled.
    	AlertDialog.Builder dialog = new AlertDialog.Builder(this);
    	dialog.setTitle( "エラー" );
    	dialog.setMessage( str );
    	dialog.setCancelable(true);
    	dialog.create().show();
    }
    /**
     * The standard Serial Port Profile UUID; the listening side and the connecting side both use
     * it, so they meet on the same service.
     */
    public static final UUID APP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * One socket from an accepted connection and one from an outgoing connect; the worker threads
     * treat a non-null socket as already connected.
     */
    static BluetoothSocket BTSocketAccept = null;
    static BluetoothSocket BTSocketConnect = null; 

	/**
	 * Closes both sockets and ignores close errors, so a new search starts with no connection.
	 */
	private static void BluetoothSocketClose() {
		DBGPRINTF("_network","BluetoothCancel");
		if( BTSocketConnect != null )
		{
			try{
				BTSocketConnect.close();
			} catch (IOException e) {	// ここでエラーになったとしても、特に何もしない。
			}
			BTSocketConnect = null;
		}
		if( BTSocketAccept != null )
		{
			try{
				BTSocketAccept.close();
			} catch (IOException e) {	// ここでエラーになったとしても、特に何もしない。
			}
			BTSocketAccept = null;
		}
	}
    /**
     * Cancels each thread that exists; each cancel reports GKSessionCancelledError to native code,
     * and the network thread's cancel also sends BT_CONNECTION_CANCEL.
     */
    public static void BluetoothCancel()
    {
		DBGPRINTF("_network","BluetoothCancel");
    	if( aThread != null )
    	{
    		aThread.cancel();
    		aThread = null;
    	}
    	if( cThread != null )
    	{
    		cThread.cancel();
    		cThread = null;
    	}
    	if( nThread != null )
    	{
    		nThread.cancel();
    		nThread = null;
    	}    	
    }
    
    // つなぐソケット準備
    public static void BluetoothAccept()
    {
    	// Any listener already running is cancelled first, so only one accept thread exists.
    	if( aThread != null )
    	{
    		aThread.cancel();
    		aThread = null;
    	}		
    	aThread = new AcceptThread();
    	aThread.start();    	
    }
    
    // つなぐ準備：送信側
    public static void BluetoothConnect(int no)
    {
		DBGPRINTF("_network",String.format("BluetoothConnect no:%d", no));
    	// no indexes the list from the last searchData report; a negative index or an empty list
    	// is ignored, and an index past the end gives a null device and is ignored too.
    	if( (deviceList.getCount() > 0) && ( no >= 0 ) )
    	{
			if( cThread != null )
			{
				cThread.cancel();
				cThread = null;
			}

			DBGPRINTF("_network", "device:"+(deviceList.getBluetoothDevice(no)));
			if( deviceList.getBluetoothDevice(no) != null )
			{
				cThread = new ConnectThread(deviceList.getBluetoothDevice(no));
				cThread.start();
			}
    	}
    }

    // 接続済みのソケットで通信スレッドを開始する
    public static void BluetoothConnected(BluetoothSocket s)
    {
		// Any earlier data thread is cancelled first, so only one socket is read at a time.
		if( nThread != null )
		{
			nThread.cancel();
			nThread = null;
		}
		DBGPRINTF("_network","socket:"+s);
    	nThread = new NetworkThread(s);
    	nThread.start();
    	
    	// すぐにエンジン側に接続できた通知をする
    	setConnectionState(BT_CONNECTION_SUCCESS);
    }
    public static void BluetoothSendMessage(byte[] b)
    {
    	// Without a connection the bytes are dropped, and the caller is not told.
    	if( nThread == null) return;
    	nThread.write(b);
    }
    static ConnectThread cThread = null;
    /**
     * Opens an outgoing RFCOMM connection to one device; the socket is made on the caller's thread
     * and the blocking connect runs in run.
     */
    public static class ConnectThread extends Thread
    {
        private final BluetoothDevice mmDevice;
        public ConnectThread(BluetoothDevice device)
        {
        	mmDevice = device;
        	BluetoothSocket tmp = null;
        	try {
				tmp = mmDevice.createRfcommSocketToServiceRecord(APP_UUID);
			} catch (IOException e) {
	    		DBGPRINTF("connect","error create device");
			}
        	// Stored in the shared static so cancel, the accept thread and allRefresh can see it;
        	// it stays null when creation failed.
        	BTSocketConnect = tmp;
        }
        public void run() {
        	// An accepted socket already exists, so this attempt stops and reports peer-not-found.
        	if( BTSocketAccept != null )
        	{
        		// すでに接続すみ
	        	MainActivity.session(MainActivity.GKSessionPeerNotFoundError,0);
	        	return;
        	}
        	// No socket could be made for the device.
        	if( BTSocketConnect == null )
        	{
	        	MainActivity.session(MainActivity.GKSessionPeerNotFoundError,0);
	        	return;
        	}
        	
            // Cancel discovery
        	mBluetoothAdapter.cancelDiscovery();
        	try {
	    		DBGPRINTF("connect","connect");
        		// 繋いでしまい、しばらく終わらないのだが・・・
				BTSocketConnect.connect();
			} catch (IOException e) {
	    		DBGPRINTF("connect","error");
				try {
					BTSocketConnect.close();
					BTSocketConnect = null;
				} catch (IOException e2) {					
				}
	        	MainActivity.session(MainActivity.GKSessionPeerNotFoundError,0);
				return;
			}
        	BluetoothConnected(BTSocketConnect);
        }
        /**
         * Closes and clears the connect socket and reports a cancel; a connect still blocking in
         * run then fails as well.
         */
        public void cancel() {
        	DBGPRINTF("connect","cancel");
			try {
				if( BTSocketConnect != null )
				{
					BTSocketConnect.close();
				}
				BTSocketConnect = null;
	        	MainActivity.session(MainActivity.GKSessionCancelledError,0);
			} catch (IOException e) {
			}
        }
    }
    static AcceptThread aThread = null;
    /**
     * Listens for one incoming RFCOMM connection under the package name and the shared UUID, and
     * hands the first accepted socket to BluetoothConnected.
     */
    public static class AcceptThread extends Thread
    {
    	private boolean alive = false;
        private BluetoothServerSocket mmServerSocket;
        public AcceptThread()
        {
    		DBGPRINTF("accept","init");
            // Use a temporary object that is later assigned to mmServerSocket
            BluetoothServerSocket tmp = null;
            try {
                // APP_UUID is also used by the client code
            	tmp = mBluetoothAdapter.listenUsingRfcommWithServiceRecord(myClass.getPackageName(), APP_UUID);
            	if( tmp == null)
            	{
            		DBGPRINTF("accept","null");
            		return;
            	}
            } catch (IOException e) { return; }
            mmServerSocket = tmp;
            alive = true;
        }
        
        public void run() {
        	// A socket already open on either side means a connection exists, so listening stops
        	// at once.
        	if( BTSocketAccept != null )
        	{
	        	// すでに接続すみ
	        	MainActivity.session(MainActivity.GKSessionPeerNotFoundError,0);
				return;
        	}
        	if( BTSocketConnect != null )
        	{
	        	// すでに接続すみ
	        	MainActivity.session(MainActivity.GKSessionPeerNotFoundError,0);
				return;
        	}
            // Keep listening until exception occurs or a socket is returned
            while (alive) {
                try {
                	if( mmServerSocket != null )
                	{
                		DBGPRINTF("accept","accept");
                		// Blocks until a peer connects; cancel closes the server socket, which
                		// ends this with an IOException and leaves the loop.
                		BTSocketAccept = mmServerSocket.accept();
                	}
                } catch (IOException e) {
                	break;
                }
                // If a connection was accepted
                if( (BTSocketAccept != null) || (BTSocketConnect != null) )
                {
                	// A connection was accepted. Perform work associated with
                	// the connection in a separate thread.
                	DBGPRINTF("accept","connected");
                	// The server socket is closed once a connection exists, so no further peers
                	// are accepted.
                	try {
        	        	if( mmServerSocket !=null ){
        	        		mmServerSocket.close();
        	        	}
        	        	mmServerSocket = null;
    				} catch (IOException e) {
    				}
                	BluetoothConnected(BTSocketAccept);
                	return;
                }
            }
			// 接続に関するエラー
        	MainActivity.session(MainActivity.GKSessionPeerNotFoundError,0);
        }
        
        /** Will cancel the listening socket, and cause the thread to finish */
        public void cancel() {
			DBGPRINTF("accept","cancel");
            try {
            	if( mmServerSocket != null ){
            		mmServerSocket.close();
            	}
            	mmServerSocket = null;
            	// 接続に関するキャンセル
	        	MainActivity.session(MainActivity.GKSessionCancelledError,0);
            } catch (IOException e) { }
            // Cleared last so the loop does not try accept again on the closed socket.
            alive = false;
        }
    }
    static NetworkThread nThread = null;
    /**
     * Owns one connected socket: run reads it and forwards the bytes to native code, while write
     * sends on the caller's thread.
     */
    public static class NetworkThread extends Thread {
    	BluetoothSocket socket = null;
        boolean alive = false;
        InputStream in;
        OutputStream out;
        public NetworkThread(BluetoothSocket socket)
        {
        	this.socket = socket;
			DBGPRINTF("_network","socket:"+socket);
            try{
            	in = socket.getInputStream();
            	out = socket.getOutputStream();
            }
            catch(Exception e)
            {
        		DBGPRINTF("_network","fault_io");
                try {
					socket.close();
				} catch (IOException e1) {
				}
            	// If the streams cannot be opened, the socket is closed and the failure reported;
            	// alive is still set, so run finds in null and reports it again.
            	session(GKSessionPeerNotFoundError,0);
            }
        	alive = true;
        }
    	public void write(byte[] b) {
			try {
				// Runs on the sender's thread; an IOException is reported to native code as
				// peer-not-found.
				out.write(b);
			} catch (IOException e) {
	    		// エラー通知
	    		DBGPRINTF("_network","write_error");
				e.printStackTrace();
				
	        	MainActivity.session(MainActivity.GKSessionPeerNotFoundError,0);
			}
		}
        public void run(){
        	while(alive)
        	{
				try {
					if (in == null) {
						MainActivity.session(MainActivity.GKSessionPeerNotFoundError,0);
						return;
					}
					
					// Reads up to 8192 bytes per call. Each read gets a new buffer, and native code
					// gets the bytes read; the end of the stream is a lost connection.
					byte[] b = new byte[8192];
					// Blocks until bytes arrive; closing the stream in cancel ends the read with
					// an IOException.
					int count = in.read(b);
					if( count < 0 ){
						MainActivity.session(MainActivity.GKSessionPeerNotFoundError,0);
						return;
					}
					if( count != 0 ){
						// Only the bytes read are copied out, so native code never sees the unused
						// end of the buffer.
						MainActivity.receiveData(Arrays.copyOf(b, count));
					}
				} catch (IOException e) {
					// データ受信時のエラー
					DBGPRINTF("_network","read_error");
					e.printStackTrace();
					MainActivity.session(GKSessionPeerNotFoundError,0);
					return;
				}
        	}
        }
    	/**
    	 * Closes both streams, clears alive, then reports BT_CONNECTION_CANCEL and a cancelled
    	 * session; a read still blocking in run then fails and reports peer-not-found too.
    	 */
    	public void cancel() {
			DBGPRINTF("_network","cancel");
			try {
				if (in != null) {
					in.close();
					in = null;
				}
				if (out != null) {
					out.close();
					out = null;
				}
				if (socket != null) {
					socket = null;
				}
				alive = false;
				setConnectionState(BT_CONNECTION_CANCEL);
				// 接続に関するキャンセル
				MainActivity.session(GKSessionCancelledError, 0);
			} catch (IOException e) {
				DBGPRINTF("_network","cancel error");
			}
    	}
    }
}
