/*
 * Hosts the main screen, a custom WebView whose page onCreate picks from a locally verified
 * licence key and from whether essential content exists: login, content download or the reader.
 * onCreate also starts an install-referrer query, builds the local ReadToMeServer over the app
 * assets and internal storage, and registers one broadcast receiver for time, timezone, Wi-Fi and
 * connectivity changes. loadReadToMe adds Firebase token and topic setup, the TimeKeeper, a
 * call-state listener and the TTS engine. These objects are held in fields so that refreshActivity
 * and onDestroy can stop them. A nested WebChromeClient swaps the whole content view for a
 * full-screen custom view and back, and onBackPressed leaves that view first.
 */
package com.dalnevo.readtome.ui;

import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.dalnevo.licensing.licensor.VerifyLicense;
import com.dalnevo.mis.utils.MisUtils;
import com.dalnevo.readtome.R;
import com.dalnevo.readtome.server.ReadToMeServer;
import com.dalnevo.readtome.tts.TTS;
import com.dalnevo.readtome.utility.CustomStackTrace;
import com.dalnevo.readtome.utility.DownloadContentThread;
import com.dalnevo.readtome.utility.EHBroadcastReceiver;
import com.dalnevo.readtome.utility.EHFileFilter;
import com.dalnevo.readtome.utility.EHJSInterface;
import com.dalnevo.readtome.utility.EHPhoneReceiver;
import com.dalnevo.readtome.utility.EHWebView;
import com.dalnevo.readtome.utility.TimeKeeper;
import com.dalnevo.readtome.utility.Utility;
import com.dalnevo.utilities.SharedPreferencesEditor;
import com.dalnevo.utilities.firebase.EHFirebaseTokenSync;
import com.dalnevo.utilities.firebase.notifications.EHFirebaseMessagingService;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Map;

public class ReadToMe extends AppCompatActivity {

	private ReadToMeServer readToMeServer = null;
	private EHBroadcastReceiver ehBroadcastReceiver = null;
	private EHPhoneReceiver ehPhoneReceiver = null;
	private TimeKeeper timeKeeper = null;

	private SharedPreferencesEditor sharedPreferencesEditor = null;

	private EHWebChromeClient mWebChromeClient = null;

	private InstallReferrerClient installReferrerClient;

	private EHFirebaseMessagingService ehFirebaseMessagingService;

	private EHWebView ehWebView;
	/**
	 * Static, so it outlives this instance; onCreate sets it to the WebView's user-agent string,
	 * and it is empty until then.
	 */
	public static String ehwebviewVersion="";
	private String internalStoragePath;
	/**
	 * Dialog of the most recent download; each download call replaces it and hands it to
	 * DownloadContentThread together with the parsed book map.
	 */
	ProgressDialog progress;
	/**
	 * Set by onShowCustomView and cleared by onHideCustomView; a non-null value is the sign that a
	 * full-screen custom view is showing.
	 */
	private View mCustomView;
	private FrameLayout mCustomViewContainer;
	private WebChromeClient.CustomViewCallback mCustomViewCallback;
	/**
	 * The readToMeLayout view that is hidden while a custom view shows and set back as the content
	 * view when that view is hidden.
	 */
	private RelativeLayout mContentView;
	/**
	 * Static, so it counts licensed onCreate runs across every instance in the process, including
	 * those relaunched by refreshActivity; the login record and the MisUtils scheduler start only
	 * while it is 0.
	 */
	private static int count = 0;

	/**
	 * Null until loadReadToMe creates it, which is why onPause and onDestroy check it first.
	 */
	private TTS tts;

	public EHWebView getEHWebView() {
		return this.ehWebView;
	}

	public void setWebView(EHWebView ehWebView) {
		this.ehWebView = ehWebView;
	}

	/**
	 * The steps run in order: start the referrer query, read the licence, build the WebView and
	 * its clients, start the server and the receiver, then load one of three pages. Example: with
	 * no stored key, licenceVerified stays false and the login page loads; with a verified key and
	 * essential content missing, the download page loads in portrait and the TimeKeeper runs.
	 */
	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d(this.toString(), "Creating.");

		this.installReferrerClient = InstallReferrerClient.newBuilder(this).build();
		// The listener is called back asynchronously; on OK it only logs the referrer URL and the
		// two timestamps, then ends the connection.
		this.installReferrerClient.startConnection(new InstallReferrerStateListener() {

			@Override
			public void onInstallReferrerSetupFinished(int responseCode) {
				Log.v(this.toString(), "Inside on install finished.");
				switch (responseCode) {
					case InstallReferrerClient.InstallReferrerResponse.OK:
						Log.v(this.toString(), "OK install.");
						// Connection established.
						ReferrerDetails referrerDetails;
						try {
							referrerDetails = installReferrerClient.getInstallReferrer();

							Log.v(this.toString(), "Printing referrer details:");
							String referrerUrl = referrerDetails.getInstallReferrer();
							Log.v(this.toString(), "Referrer: " + referrerUrl);

							long referrerClickTime = referrerDetails.getReferrerClickTimestampSeconds();
							Log.v(this.toString(), "Referrer click timestamp: " + referrerClickTime);

							long appInstallTime = referrerDetails.getInstallBeginTimestampSeconds();
							Log.v(this.toString(), "Referrer install begin timestamp: " + appInstallTime);

							installReferrerClient.endConnection();

						} catch (RemoteException e) {
							Log.e(this.toString(), "Remote exception in Install referrer OK.");
							e.printStackTrace();
						}
						break;
					case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
						Log.v(this.toString(), "Feature unsupported.");
						// API not available on the current Play Store app.
						break;
					case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
						Log.v(this.toString(), "Service unavailable.");
						// Connection couldn't be established.
						break;
					case InstallReferrerClient.InstallReferrerResponse.SERVICE_DISCONNECTED:
						Log.v(this.toString(), "Service disconnected.");
						// Connection couldn't be established.
						break;
					case InstallReferrerClient.InstallReferrerResponse.DEVELOPER_ERROR:
						Log.v(this.toString(), "Developer error.");
						break;
					default:
						Log.v(this.toString(), "Some other option seen.");
				}
			}

			@Override
			public void onInstallReferrerServiceDisconnected() {
				// Here this is the listener itself, so the same callbacks are passed back when the
				// connection restarts.
				Log.v(this.toString(), "Service disconnected. Will restart connection.");
				if (installReferrerClient != null) {
					// Restart installreferrer connection.
					installReferrerClient.startConnection (this);
				}
			}

		});

		// Stays false unless a stored key that is non-empty and not expired passes local
		// verification.
		boolean licenceVerified = false;

		String licenceKey = new SharedPreferencesEditor(this, this.getString(R.string.app_namespace), Context.MODE_PRIVATE)
				.getParameter(this.getString(R.string.licenceKey));

		// A null key, an empty key, or one equal (ignoring case) to the expired-licence string
		// skips verification.
		if ((licenceKey == null)
				|| licenceKey.isEmpty()
				|| (licenceKey.equalsIgnoreCase(this.getString(R.string.expiredLicenceString)))) {
			Log.v(this.toString(), "Licence key unavailable or expired.");
		} else {

			// Verify licence
			VerifyLicense verifyLicense = new VerifyLicense(new WeakReference<ReadToMe>(this), "local");
			licenceVerified = verifyLicense.verifyLicenceLocally();
		}

		// App-private files directory, used as the root by the server, downloads, isBooksAvailable
		// and TTS.
		internalStoragePath = this.getApplicationContext().getFilesDir().getAbsolutePath();

		Log.v(this.toString(), "Internal storage path: " + internalStoragePath);

		setContentView(R.layout.read_to_me);

		// Must follow setContentView, because findViewById searches the layout that has just been
		// set.
		ehWebView = findViewById(R.id.ehWebView);

		mWebChromeClient = new EHWebChromeClient();

		// Setting the custom chrome client.
		ehWebView.setWebChromeClient(mWebChromeClient);
		
		// Runs before any page loads; a non-empty goToURL extra in the launching intent opens in
		// an external app.
		this.loadNotificationsURL();

		// Overriding web client with custom web client
		ehWebView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading (WebView view, String url) {
				// The match ignores case: any URL containing righttoread goes to an external
				// viewer, and returning true stops the WebView from loading it; every other URL
				// returns false and loads in place.
				if (url.toLowerCase().contains(("righttoread"))) {
					Log.v(this.toString(), "Open " + url + " in browser.");
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));

					return true;

				} else {

					return false;
				}
			}
		});
		Log.v(this.toString(), "Initializing EHJS interface.");
		// Adding interface to the object of the activity.
		EHJSInterface ehjsi = new EHJSInterface(this, this);
		// Adding the interface to the webView.
		ehWebView.addJSInterface(ehjsi, this.getString(R.string.app_name));
		// Initializing the webview.
		ehWebView.init();

		// Setting values for variables in custom webview.

		ehwebviewVersion = ehWebView.getSettings().getUserAgentString();
		// A server is built only if this instance has none. On IOException the field stays null
		// and the activity carries on; a BindException, meaning the socket address could not be
		// bound, is logged on its own line.
		if (this.readToMeServer == null) {
			Log.v(this.toString(), "Instantiating new server.");
			try {
				// Starting the servlet
				this.readToMeServer = new ReadToMeServer(this.getAssets(), internalStoragePath, this);

			} catch (IOException ex) {
				Log.e(this.toString(), "Could not instantiate ReadToMe.");

				if (ex.getClass().getCanonicalName().contains("BindException")) {
					Log.e(this.toString(), "Seeing a bind exception here.");
				}

				ex.printStackTrace(CustomStackTrace.getStackTraceWriter(ex));
			}
		}

		// Guards against registering a second receiver in the same instance.
		if (this.ehBroadcastReceiver == null) {
			this.registerBroadcastReceivers();
		}

		if (!licenceVerified) {
			Log.v(this.toString(), "Licence could not be verified. Starting login screen.");
			this.loadLoginScreen();
		} else {
			System.out.println("count : " + count);
			// Only the first licensed start in the process records the login and starts the
			// scheduler; later starts only increase the count.
			if(count ==0){
				insertLoginActivity();
				new MisUtils(this).scheduler();
			}
			count ++;


			// When essential content is missing, the download page is shown instead of the reader.
			if (!Utility.checkEssentialContent(new WeakReference<Context>(this))) {
				// Start the time keeper only when the content is not available.
				if (this.timeKeeper == null) {
					// Created once and started only if it is not already running; refreshActivity
					// and onDestroy stop it.
					this.timeKeeper = new TimeKeeper(new WeakReference<ReadToMe>(this));
				}

				Log.d(this.toString(), "Timekeeper: " + this.timeKeeper.isStarted());

				if (!this.timeKeeper.isStarted()) {
					this.timeKeeper.start();
				}

				// Change orientation
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

				ehWebView.loadUrl(this.getString(R.string.downloadScreenURL));

			} else {
				this.loadReadToMe();
			}
		}
	}

	/**
	 * Pauses speech whenever the activity leaves the foreground; tts is still null if loadReadToMe
	 * never ran.
	 */
	@Override
	public void onPause() {
		super.onPause();
		Log.d(this.toString(), "Pausing application.");

		if (this.getTTS() != null) {
			this.getTTS().pause();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(this.toString(), "Resuming activity.");
	}

	private void loadNotificationsURL() {
		// A null or empty extra does nothing.
		String goToURL = getIntent().getStringExtra("goToURL");

		if (goToURL != null) {
			if (goToURL.length() > 0) {
				Log.v(this.toString(), "Open " + goToURL + " in browser.");
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(goToURL)));
				// Opened once: refreshActivity restarts with this same intent.
				getIntent().removeExtra("goToURL");
			}
		}
	}

	public TTS getTTS() {
		return this.tts;
	}

	public String getInternalStoragePath() {
		return this.internalStoragePath;
	}

	public void setInternalStoragePath(String internalStoragePath) {
		this.internalStoragePath = internalStoragePath;
	}

	/**
	 * On the UI thread when offline, it calls the page's ReadToMeApp.internetNotAvailable instead,
	 * since WebView calls belong on that thread. Otherwise the book JSON is parsed into a raw Map,
	 * a non-cancelable horizontal progress dialog named after filedisplayname is shown, and the
	 * download runs on a new thread.
	 */
	public void download(final String bookJson) {

		if(!Utility.isInternetAvailable(this)){
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					getEHWebView().loadUrl("javascript:ReadToMeApp.internetNotAvailable()");
				}
			});
		}else {
			Gson gson = new Gson();
			// A JSON null yields a null map, which leads to the else branch below.
			Map downloadMap = gson.fromJson(bookJson, Map.class);
			System.out.println("downloadMap " + downloadMap);
			if (downloadMap != null) {
				progress = new ProgressDialog(this);
				progress.setMessage("Downloading.. " + (String) downloadMap.get("filedisplayname"));
				progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progress.setIndeterminate(false);
				progress.setCancelable(false);
				progress.setProgress(0);
				progress.show();

				DownloadContentThread downloadContentThread = new DownloadContentThread(progress, downloadMap, internalStoragePath, this, ehWebView);
				new Thread(downloadContentThread).start();
			} else {
				System.out.println("bookJson Is Null");
			}
		}
	}

	/**
	 * Stops what this instance started (server connections and server, broadcast receiver,
	 * TimeKeeper, call-state listener), then relaunches with the same intent and finishes. The new
	 * instance runs onCreate from scratch, while the static count and ehwebviewVersion carry over.
	 */
	public void refreshActivity () {
		Log.v(this.toString(), "refreshActivity Stopping RTM server.");
		// Stop the server.
		if (this.readToMeServer != null) {
			// Attempting to close all socket connections.
			this.readToMeServer.closeAllConnections();
			// Stopping the server.
			this.readToMeServer.stop();
		}

		this.readToMeServer = null;

		try {
			if (this.ehBroadcastReceiver != null) {
				this.unregisterReceiver(this.ehBroadcastReceiver);
			}
		} catch (IllegalArgumentException iaex) {
			Log.e(this.toString(), "Unable to unregister receiver.");
		}

		if (this.timeKeeper != null) {
			Log.d(this.toString(), "Timekeeper: " + this.timeKeeper.isStarted());
			if (this.timeKeeper.isStarted()) {
				timeKeeper.stop();
			}
		}

		if (this.ehPhoneReceiver != null) {
			// Deregistering phone receiver
			TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

			try {
				telephonyManager.listen(this.ehPhoneReceiver, PhoneStateListener.LISTEN_NONE);
			} catch (NullPointerException npex) {
				Log.e(this.toString(), "Unable to deregister phone state listener.");
			}
		}
		// The relaunch is started before finish, so the replacement instance is already queued
		// when this one closes.
		startActivity(getIntent());
		finish();
	}

	/**
	 * Posted to the WebView's thread so it can be called from any thread; the id is placed as-is
	 * between single quotes in ReadToMeApp.removeBookFromList('id').
	 */
	public void removeEHBookFromList (final String id) {
		this.ehWebView.post(new Runnable() {
			@Override
			public void run() {
				ehWebView.loadUrl("javascript:ReadToMeApp.removeBookFromList" + "('" + id + "')");
			}
		});
	}

	/**
	 * A single receiver covers time set, timezone, Wi-Fi state and connectivity changes; it is
	 * kept in the field so that refreshActivity and onDestroy can unregister it.
	 */
	private void registerBroadcastReceivers() {
		// Initializing ClockChecker
		this.ehBroadcastReceiver = new EHBroadcastReceiver();
		IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_CHANGED);
		filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

		// Registering the receiver.
		this.registerReceiver(this.ehBroadcastReceiver, filter);
	}

	/**
	 * Sets up Firebase, loads the reader URL in landscape, ensures the receiver and the
	 * TimeKeeper, registers the call-state listener, creates TTS and pauses it if the screen is
	 * locked. If the stored key now equals the expired string, refreshActivity relaunches, and the
	 * new onCreate then skips verification and shows login.
	 */
	public void loadReadToMe() {

		ehFirebaseMessagingService = new EHFirebaseMessagingService();
		ehFirebaseMessagingService.addFirebaseTokenToSharedPreferences(ReadToMe.this);
		ehFirebaseMessagingService.subscribeToFirebaseTopics();

		new EHFirebaseTokenSync(new WeakReference<ReadToMe>(this)).execute();

		Log.e(this.toString(), "Loading RTM.");

		this.ehWebView.loadUrl(this.getString(R.string.readToMeURL));

		// Change orientation
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		// Same guard as in onCreate, so a receiver already registered there is not registered
		// twice.
		if (this.ehBroadcastReceiver == null) {
			this.registerBroadcastReceivers();
		}

		if (this.timeKeeper == null) {
			this.timeKeeper = new TimeKeeper(new WeakReference<ReadToMe>(this));
		}

		Log.d(this.toString(), "Timekeeper: " + this.timeKeeper.isStarted());

		if (!this.timeKeeper.isStarted()) {
			this.timeKeeper.start();
		}

		// Initializing phone listener
		this.ehPhoneReceiver = new EHPhoneReceiver(this);

		// Registering phone receiver
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		// If listen throws, the field is reset to null so that teardown skips deregistering.
		try {
			telephonyManager.listen(this.ehPhoneReceiver, PhoneStateListener.LISTEN_CALL_STATE);
		} catch (NullPointerException npex) {
			Log.e(this.toString(), "Could not register phone receiver.");
			this.ehPhoneReceiver = null;
		}

		this.tts = new TTS(this, this.getApplicationContext(), this.ehWebView, this.getString(R.string.acapela_tts_vendor),
				"Deepa", this.internalStoragePath);

		// A non-zero result is only logged; the reader stays loaded without working speech.
		if (tts.initTTS() != 0) {
			Log.e(this.toString(), "Unable to init TTS.");
		}

		KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);

		if (keyguardManager != null) {
			try {
				// If the reader loads while the screen is locked, speech is paused at once.
				if (keyguardManager.inKeyguardRestrictedInputMode()) {
					Log.v(this.toString(), "Screen is locked.");
					if (this.getTTS() != null) {
						this.getTTS().pause();
					}
				}
			} catch (NullPointerException npex) {
				Log.e(this.toString(), "Unable to detect screen locks.");
				npex.printStackTrace(CustomStackTrace.getStackTraceWriter(npex));
			}
		}

		sharedPreferencesEditor = new SharedPreferencesEditor(this, this.getString(R.string.app_namespace), Context.MODE_PRIVATE);
		String licenceKey = sharedPreferencesEditor.getParameter(this.getString(R.string.licenceKey));

		// Check if the licence has been expired.
		if (licenceKey.equalsIgnoreCase(this.getString(R.string.expiredLicenceString))) {
			this.refreshActivity();
		}

		Log.v(this.toString(), "Loading rtm url.");
		this.ehWebView.loadUrl(this.getString(R.string.readToMeURL));
	}

	/**
	 * Portrait orientation is requested before the login page loads.
	 */
	public void loadLoginScreen() {
		Log.v(this.toString(), "Loading login screen.");
		// Change orientation to portrait for login screen
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		this.ehWebView.loadUrl(this.getString(R.string.loginScreenLink));
	}

	/**
	 * Releases the same resources as refreshActivity, and also stops TTS if it is speaking and
	 * removes the JS interface. Each step checks for null, because on the login path no phone
	 * listener or TTS was ever created.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		Log.v(this.toString(), "Calling onDestroy.");

		try {
			if (this.ehBroadcastReceiver != null) {
				Log.v(this.toString(), "Unregistering clockchecker receiver.");
				this.unregisterReceiver(this.ehBroadcastReceiver);
			}
		} catch (IllegalArgumentException iaex) {
			Log.e(this.toString(), "Unable to unregister receiver.");
			iaex.printStackTrace(CustomStackTrace.getStackTraceWriter(iaex));
		}

		if (this.ehPhoneReceiver != null) {
			// Deregistering phone receiver
			TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			if (telephonyManager != null) {
				try {
					telephonyManager.listen(this.ehPhoneReceiver, PhoneStateListener.LISTEN_NONE);
				} catch (NullPointerException npex) {
					Log.e(this.toString(), "Unable to deregister phone state listener.");
					npex.printStackTrace(CustomStackTrace.getStackTraceWriter(npex));
				}
			}
		}

		if ((this.tts != null) && this.tts.isSpeaking()) {
			Log.v(this.toString(), "Stopping TTS.");
			this.tts.stop();
		}

		if (this.timeKeeper != null) {
			Log.d(this.toString(), "Timekeeper: " + this.timeKeeper.isStarted());
			if (this.timeKeeper.isStarted()) {
				this.timeKeeper.stop();
			}
		}

		Log.v(this.toString(), "Shutting down RTM server.");

		// Stop the server.
		if (this.readToMeServer != null) {
			// Attempting to close all socket connections.
			this.readToMeServer.closeAllConnections();
			// Stopping the server.
			this.readToMeServer.stop();
		}

		this.readToMeServer = null;

		Log.v(this.toString(), "Nullify EHWebView.");

		if (this.ehWebView != null) {
			this.ehWebView.removeJavascriptInterface(this.getString(R.string.app_name));
		}
	}

	/**
	 * True only when internalStoragePath/content exists and EHFileFilter accepts at least one
	 * entry; an existing directory with zero accepted entries gives length 0, so false.
	 */
	public boolean isBooksAvailable () {
		File contentDownloadDirectory = new File(this.internalStoragePath, "content");

		if (contentDownloadDirectory.exists()) {
			return contentDownloadDirectory.listFiles(new EHFileFilter()).length == 0 ? false : true;
		}

		return false;
	}

	/**
	 * Back first closes a full-screen custom view, then steps back through WebView history, and
	 * only when neither applies uses the default behaviour.
	 */
	@Override
	public void onBackPressed () {
		if (mCustomView != null) {
			mWebChromeClient.onHideCustomView();
		}
		else if (ehWebView.canGoBack()){
			ehWebView.goBack();
		}
		else {
			super.onBackPressed();
		}
	}

	/**
	 * An inner class, so it reads and writes the activity's custom-view fields directly.
	 */
	public class EHWebChromeClient extends WebChromeClient {
		/**
		 * Match-parent parameters shared by the container and the custom view.
		 */
		FrameLayout.LayoutParams LayoutParameters = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT
		);


		@Override
		public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
			// A second request while a view is showing is refused at once through its callback.
			if (mCustomView != null) {
				callback.onCustomViewHidden();
				return;
			}

			mContentView = findViewById(R.id.readToMeLayout);
			mContentView.setVisibility(View.GONE);
			mCustomViewContainer = new FrameLayout(ReadToMe.this);
			mCustomViewContainer.setLayoutParams(LayoutParameters);
			view.setLayoutParams(LayoutParameters);
			mCustomViewContainer.addView(view);
			mCustomView = view;
			mCustomViewCallback = callback;
			mCustomViewContainer.setVisibility(View.VISIBLE);
			// The content view is replaced rather than overlaid, so readToMeLayout is detached
			// until the custom view is hidden.
			setContentView(mCustomViewContainer);
		}

		@Override
		public void onHideCustomView() {
			// Does nothing when no custom view is showing, so repeated calls are harmless.
			if (mCustomView == null) {
				return;

			} else {
	            mCustomView.setVisibility(View.GONE);

	            mCustomViewContainer.removeView(mCustomView);
	            mCustomView = null;
	            mCustomViewContainer.setVisibility(View.GONE);
	            // Tells the WebView that its custom view has gone.
	            mCustomViewCallback.onCustomViewHidden();

	            mContentView.setVisibility(View.VISIBLE);
	            setContentView(mContentView);
	        }
		}
	}

	/**
	 * Runs ReadToMeServer.loginActivity on a new thread; the catch covers only creating and
	 * starting that thread, not failures inside loginActivity itself.
	 */
	private void insertLoginActivity() {
		Log.v("insertLoginActivity", "inital load");
		try {
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					ReadToMeServer.loginActivity();
				}
			};
			new Thread(runnable).start();
			Log.v("insertLoginActivity", "success");
		} catch (Exception e) {
			Log.v("insertLoginActivity", "error");
			e.printStackTrace(CustomStackTrace.getStackTraceWriter(e));
		}
	}
}
