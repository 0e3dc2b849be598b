/*
 * Bridges JavaScript running in the app's WebView to native code: each @JavascriptInterface method
 * can be called from page scripts, and results that are not returned directly go back by loading
 * "javascript:" URLs into the activity's EHWebView. Bridge calls arrive off the main thread, so
 * every view or window change is wrapped in runOnUiThread or View.post. Calls share state through
 * three fields: ehdm and ehDownloadApplyUpdates, which the progress getters and cancel methods
 * read after downloadExtractEssentialContent or applyUpdates created them, and postLoginDetails,
 * which licenseRTM sets for cancelLogin. The constructor used decides which of readToMe, tts and
 * ehWebView are set, and most methods dereference readToMe without a null check.
 */
package com.dalnevo.readtome.utility;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;

import com.dalnevo.licensing.licensingui.PostLoginDetails;
import com.dalnevo.licensing.licensor.SerialStringGenerator;
import com.dalnevo.readtome.R;
import com.dalnevo.readtome.database.DatabaseUtility;
import com.dalnevo.readtome.server.ReadToMeServer;
import com.dalnevo.readtome.tts.TTS;
import com.dalnevo.readtome.ui.ReadToMe;
import com.dalnevo.readtome.utility.updatecenter.EHDownloadApplyUpdates;
import com.dalnevo.readtome.utility.updatecenter.EHUpdateCenter;
import com.dalnevo.utilities.EHDownloadManager;
import com.dalnevo.utilities.SharedPreferencesEditor;
import com.dalnevo.utilities.crypto.RSAEncryptDecrypt;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EHJSInterface {
	
	/**
	 * Disabling HTML escaping keeps characters such as < > & = literal in any serialized output;
	 * within this class it is only used to parse.
	 */
	public static final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
	
	/**
	 * Null until downloadExtractEssentialContent runs, and each later run replaces it, so progress
	 * and cancel calls always act on the newest manager.
	 */
	private EHDownloadManager ehdm;
	/**
	 * Null until applyUpdates passes its space check; cancelDownload uses its nullness to decide
	 * whether an update download exists.
	 */
	private EHDownloadApplyUpdates ehDownloadApplyUpdates;
	/**
	 * Set by licenseRTM just before the request starts, so cancelLogin does nothing until a login
	 * has been attempted.
	 */
	private PostLoginDetails postLoginDetails = null;
	private Context context;
	private ReadToMe readToMe;
	private TTS tts;
	private EHWebView ehWebView;
	
	private SharedPreferencesEditor sharedPreferencesEditor = null;
	
	/**
	 * Every other constructor chains here, so sharedPreferencesEditor is set on every path while
	 * readToMe, tts and ehWebView start as null.
	 */
	EHJSInterface(Context context){
		this.context = context;
		
		
		/*		Shared preference initialization. */
		sharedPreferencesEditor = new SharedPreferencesEditor(
				this.context, this.context.getString(R.string.app_namespace), Context.MODE_PRIVATE);
	}
	
	EHJSInterface(Context context, TTS tts) {
		this(context);				
		this.tts = tts;
	}
	
	/**
	 * The only constructor that sets readToMe, which licenseRTM, downloadEhBook, the cancel
	 * methods and the lazy TTS lookups all dereference.
	 */
	public EHJSInterface(Context context, ReadToMe readToMe) {
		this(context);				
		this.readToMe = readToMe;
	}

	/**
	 * With tts and ehWebView preset the TTS methods skip their lazy lookup, and applyUpdates can
	 * post to ehWebView even when the request is empty.
	 */
	EHJSInterface(Context context, TTS tts, EHWebView ehWebView) {
		this(context, tts);				
		this.ehWebView = ehWebView;
	}
	
	@JavascriptInterface
	public void cancelLogin() {
		if (postLoginDetails != null)
			postLoginDetails.cancel(true);
	}
	
	@JavascriptInterface
	public boolean isEmailValid(String email) {		
		return Utility.isEmailValid(email);
	}
	
	@JavascriptInterface
	public boolean isPasswordValid(String password) {
		return Utility.isPasswordValid(password);
	}

	@JavascriptInterface
	public String getLinkForLoginPage(String linkShortCode) {
		// Matching ignores case, any other code returns an empty string, and a null code throws a
		// NullPointerException.
		if (linkShortCode.equalsIgnoreCase("termsAndConditions")) {
			return context.getString(R.string.termsConditionsLink);
		} else if (linkShortCode.equalsIgnoreCase("forgotPassword")) {
			return context.getString(R.string.forgotPasswordLink);
		} else {
			return "";
		}		
	}
	
	@JavascriptInterface
	public String getLicenceKey() {
		if (sharedPreferencesEditor == null) {
			sharedPreferencesEditor = new SharedPreferencesEditor(
					this.context, this.context.getString(R.string.app_name), Context.MODE_PRIVATE);
		}
		return sharedPreferencesEditor.getParameter(context.getString(R.string.licenceKey));
	}
	
	@JavascriptInterface
	public void licenseRTM(final String mailId, String password) {
		Log.v(toString(), "Email: " + mailId);
		SharedPreferencesEditor sharedPreferencesEditor = new SharedPreferencesEditor(
				this.context, this.context.getString(R.string.app_namespace), Context.MODE_PRIVATE);
		
		// When offline, no key loading or request happens and the page's noInternet handler is
		// called instead; postLoginDetails keeps its previous value.
		if (!Utility.isInternetAvailable(context)) {
			Log.e(toString(), context.getString(R.string.noInternetAvailable));
			readToMe.runOnUiThread(new Runnable() {								
				@Override
				public void run() {
					readToMe.getEHWebView().loadUrl("javascript:ReadToMeApp.noInternet();");
				}
			});
			return;
		}
		
		final RSAEncryptDecrypt encryptDecrypt = new RSAEncryptDecrypt(context);
		encryptDecrypt.setPublicKeyFromFile();
		// The password is trimmed before RSA encryption with the public key loaded just above, so
		// stray whitespace from the form is not encrypted.
		String encPassword = encryptDecrypt.encryptRSA(password.trim());
		
		Map<String, String> params = new HashMap<String, String>();
		// Every request key comes from a string resource, so the field names sent to the licensing
		// service are defined there.
		SerialStringGenerator serialStringGenerator = new SerialStringGenerator(context.getContentResolver());
		params.put(context.getString(R.string.serialString), serialStringGenerator.generateSerialString());
		params.put(context.getString(R.string.userMailId), mailId.trim());
		params.put(context.getString(R.string.password), encPassword);
		
		Calendar instance = Calendar.getInstance(); // creates calendar
		instance.set(Calendar.HOUR_OF_DAY, 0); // sets hour in the day
		instance.set(Calendar.MINUTE, 0); // sets minutes in the hour
		instance.set(Calendar.SECOND, 0); // sets seconds in the minute
		// Today's date at local midnight, formatted with Locale.US so the digits and month names
		// do not depend on the device language.
		params.put(context.getString(R.string.startDate), new SimpleDateFormat(context.getString(R.string.dateFormat), Locale.US).format(instance.getTime()));
		
		Log.v(toString(), "Start date: " + new SimpleDateFormat(context.getString(R.string.dateFormat), Locale.US).format(instance.getTime()));
		
		// 36 meaning 3 years
		params.put(context.getString(R.string.durationMonths), "36");
		params.put(context.getString(R.string.osName), "Android");
		// These keys carry the device model and the Android SDK level, not values named by the
		// resource keys themselves.
		params.put(context.getString(R.string.osArch), Build.MODEL);
		params.put(context.getString(R.string.javaVersion), String.valueOf(Build.VERSION.SDK_INT));
		
		// The task is stored before execute so that cancelLogin can reach it while the request is
		// running.
		postLoginDetails = new PostLoginDetails(readToMe, context.getString(R.string.rtmServiceLicensingURL), params);
		
		postLoginDetails.execute();
	}

	@JavascriptInterface
	public void nullifyLicence() {
		
		StringBuilder sb = new StringBuilder();
		sb.append("nullifying licence.");
		
		Log.v(toString(), sb.toString());

		
		// Built from readToMe rather than context, so this method needs the ReadToMe constructor.
		SharedPreferencesEditor sharedPreferencesEditor = new SharedPreferencesEditor(
				this.readToMe, this.readToMe.getString(R.string.app_namespace), Context.MODE_PRIVATE);
		
		// nullify the licence key stored in shared preferences.
		sharedPreferencesEditor.setParameter(readToMe.getString(R.string.licenceKey), null);
		
		// Nullify the timerKeeper
		sharedPreferencesEditor.setParameter(readToMe.getString(R.string.timerKeeper), "");
	}
	
	@JavascriptInterface
	public void downloadEhBook(final String ehBookDetails) {
		// One log map records the available and needed space and is sent before the space decision
		// is made.
		Map<String, String> log = new HashMap<String, String>();
		log.put("activity", "DiskDetails");
		if (readToMe != null) {
			// Gson parses into a raw Map and turns JSON numbers into Double, so a numeric filesize
			// 12 yields "12.0"; Double.valueOf accepts that as well as a quoted "12".
			Map ehBookDetailsMap = gson.fromJson(ehBookDetails, Map.class);
			// The string "null" or an empty object parses to null or an empty map, and then
			// nothing happens and no alert is shown.
			if (ehBookDetailsMap != null && !ehBookDetailsMap.isEmpty()) {
				if (ehBookDetailsMap.get("filesize") != null && !"".equals(ehBookDetailsMap.get("filesize").toString())) {
					Double fileSize = Double.valueOf(ehBookDetailsMap.get("filesize").toString());
					// The size is in megabytes: a filesize of 12.5 gives 12.5 * 1024 * 1024 =
					// 13107200 bytes, and the cast drops any fraction of a byte.
					Long size = (long) (fileSize * 1024 * 1024);
					Long availableMemory = Utility.totalMemorySizeOfStorage("internal");
					
					// Integer division shows the free space in whole megabytes: 1500000000 bytes
					// logs as 1430 MB.
					log.put("details", "{\"Available Space\":\"" + availableMemory / 1024 /1024 + " MB\",\"Total Needed Space\":\"" + fileSize + " MB\"}");
					
					ReadToMeServer.saveUserActivity(log);
					
					// The multiplier 1 adds no headroom beyond the book's own size.
					if (availableMemory >= size * 1) {
						// Enough space available.
						readToMe.download(ehBookDetails);
					} else {
						// Insufficient memory.
						readToMe.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								// The message text is placed inside a JavaScript string literal as
								// it is, so the resource has to avoid double quotes and
								// backslashes.
								readToMe.getEHWebView()
								.loadUrl("javascript:ReadToMeApp.displayAlert(\"warning\", \"" + context.getString(R.string.notEnoughSpaceOnEhBooks) + "\", \"" + "" + "\");");		
							}
						});
					}
				}
			}
		} else {
			Log.e(toString(), "ReadToMe is null.");
		}
	}
	
	@JavascriptInterface
	public int getEHWebViewWidth() {
		// Stays -1 when readToMe is null; otherwise the larger side is returned, so a 1080 by 1920
		// view reports 1920 in either orientation.
		int width = -1;
		if (readToMe != null) {
			Log.v(toString(), "Width of webview: " + readToMe.getEHWebView().getWidth() + " and height: " + readToMe.getEHWebView().getHeight());
			width = Math.max(readToMe.getEHWebView().getWidth(), readToMe.getEHWebView().getHeight());
		}
		
		return width;
	}
	
	@JavascriptInterface
	public long getBytesDownloaded() {
		// Retrieve the progress
		long progress = 0;
		// Returns 0 before any essential download was started; after one ends it keeps reporting
		// that manager's count.
		if (ehdm != null) {
			progress = ehdm.getBytesDownloaded();
		}
		return progress;
	}
	
	@JavascriptInterface
	public long getUpdateBytesDownloaded() {
		// Retrieve the progress
		long updateProgress = 0;
		if (ehDownloadApplyUpdates != null) {			
			updateProgress = ehDownloadApplyUpdates.getBytesDownloaded();
		}
		return updateProgress;		
	}
	
	@JavascriptInterface
	public void downloadExtractEssentialContent() {
		// First check if there is internet connection or not.
		if (!Utility.isInternetAvailable(readToMe)) {
			readToMe.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					readToMe.getEHWebView()
					.loadUrl("javascript:ReadToMeApp.displayAlert(\"warning\", \"" + context.getString(R.string.noInternet) + "\", \"" + context.getString(R.string.pleaseConnectToInternet) + "\");");
					
				}
			});
			return;
		}
		// Read the product key from shared preferences (the value is not used).
		sharedPreferencesEditor.getParameter(context.getString(R.string.productKey));
		String url = context.getString(R.string.ESSENTIALCONTENT_DOWNLOAD_URL);
		// A new manager replaces any previous one, so only this download can be tracked or
		// cancelled from now on.
		ehdm = new EHDownloadManager(readToMe, url);
		// Retrieve all the components.
		JSONArray components = null;
		String jsonString = ehdm.getDownloadJson();
		JSONObject jsonObject;
		JSONObject component;
		long totalDownloadSize = 0l;		
		long spaceRequired = 0l;
		
		// If the JSON does not parse, both totals stay 0 and no download size is set, yet the flow
		// still reaches the checks below with 0 bytes required.
		try {
			jsonObject = new JSONObject(jsonString);
			components = jsonObject.getJSONArray("components");
			
			Log.v(toString(), "Components array has: " + components.length() + " components");
			
			// Each component counts once toward the download and twice toward the disk: components
			// of 100 MB and 50 MB give 150 MB to download and 300 MB required.
			for (int i = 0; i < components.length(); i++) {
				component = components.getJSONObject(i);
				// Also calculate the space required. Download size + decompressing files.
				spaceRequired += component.getLong("combinedFileSizeBytes") * 2;
				totalDownloadSize += component.getLong("combinedFileSizeBytes");
			}
			
			Log.v(toString(), "Total download size: " + totalDownloadSize);
			Log.v(toString(), "Total space required: " + spaceRequired);
			
			ehdm.setDownloadSize(totalDownloadSize);
		} catch (JSONException e) {
			Log.e(toString(), context.getString(R.string.genericJSONException));
			e.printStackTrace();
		}
		
		
		// Connectivity is checked again because the manifest was fetched in between; the
		// multiplier is 1 because spaceRequired is already doubled.
		if (Utility.isInternetAvailable(readToMe) && Utility.isEnoughMemoryAvailable(spaceRequired, 1, "internal")) {
			// Connection and disk space are fine, so show the progress bar and start the download.
			((Activity) context).runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					Log.v(toString(), "Running on UI thread.");
					// The bar is drawn with the manager's current bytes and the total set above,
					// before execute starts the transfer.
					readToMe.getEHWebView().loadUrl("javascript:ReadToMeApp.updateProgressBar(" + ehdm.getBytesDownloaded() + ", " + "0" + ", " + ehdm.getDownloadSize() + ");");
				}
			});
			ehdm.execute();
		} else {
			// If not internet connection available, display an error message.
			if (!Utility.isInternetAvailable(readToMe)) {
				readToMe.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						readToMe.getEHWebView()
						.loadUrl("javascript:ReadToMeApp.displayAlert(\"error\", \"" + context.getString(R.string.noInternet) + "\", \"" + context.getString(R.string.pleaseConnectToInternet) + "\");");
						
					}
				});
			} else if (!Utility.isEnoughMemoryAvailable(spaceRequired, 1, "internal")) {
				// If not enough disk space available, display warning message.
				readToMe.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						readToMe.getEHWebView()
						.loadUrl("javascript:ReadToMeApp.displayAlert(\"warning\", \"" + context.getString(R.string.notEnoughSpace) + "\", \"" + context.getString(R.string.minSpaceRequirements) + "\");");
						
					}
				});
			}
		}
	}
	
	@JavascriptInterface
	public void confirmCancelDownload() {
		// Only a pending or running manager leads to the confirmation dialog; with no manager or a
		// finished one, the install button is re-enabled at once.
		if (ehdm == null || ehdm.getStatus() == AsyncTask.Status.FINISHED) {
			Log.v(toString(), "Async task is not running.");
			// Logs "true" when no download manager was ever created.
			Log.v(toString(), String.valueOf(ehdm == null));
			readToMe.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					readToMe.getEHWebView()
					.loadUrl("javascript:ReadToMeApp.activateInstallButton();");
				}
			});
		} else {
			readToMe.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					readToMe.getEHWebView()
					.loadUrl("javascript:ReadToMeApp.confirmCancelDownload(\"" + context.getString(R.string.cancelDownload) + "\", \"" + context.getString(R.string.areYouSureCancelDownload) + "\");");
					
				}
			});
		}
	}
	
	@JavascriptInterface
	public void cancelDownload() {
		Log.v(toString(), "Cancelling download.");
		// Check to see if download manager is running or not.
		if (ehdm == null || ehdm.getStatus() == AsyncTask.Status.FINISHED) {
			// Prompt proper message and make install button clickable again.
			if (ehDownloadApplyUpdates == null) {
				// The branch depends on whether applyUpdates ever created an update task, not on
				// that task's status.
				Log.v(toString(), "AsyncTask is not running.");
				readToMe.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// If still in the download view.
						if (readToMe.getEHWebView().getUrl().equalsIgnoreCase(context.getString(R.string.downloadScreenURL))) {
							// The button is re-enabled only when the WebView still shows the
							// download screen URL, compared without case.
							readToMe.getEHWebView().loadUrl("javascript:ReadToMeApp.activateInstallButton();");
						}
					}
				});
			} else {
				// Update download in progress.
				ehDownloadApplyUpdates.cancel(true);
				readToMe.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						Log.v(toString(), "Cancelling download updates.");
						// The update UI is reset in order: disable the button, stop page timers,
						// zero the percentage, hide the bar, show the hint with an error text,
						// reset the title, and reset oldProgressPercent so the next progress
						// starts from zero.
						readToMe.getEHWebView()
						.loadUrl("javascript:$(\".download_btn\").attr(\"disabled\", true);");
						readToMe.getEHWebView()
						.loadUrl("javascript:ReadToMeApp.clearTimeOuts();");
						readToMe.getEHWebView()
						.loadUrl("javascript:$(\"#downloaderPer\").text(\"0%\");");
						readToMe.getEHWebView()
						.loadUrl("javascript:$(\".updateDonwnload_progress_bar\").hide();");
						readToMe.getEHWebView()
						.loadUrl("javascript:$(\"#updateHintText\").show();");
						readToMe.getEHWebView()
						.loadUrl("javascript:$(\"#closeupdateCenterPopup\").attr(\"disabled\", false);");
						readToMe.getEHWebView()
						.loadUrl("javascript:ReadToMeApp.variables.oldProgressPercent = 0;");
						readToMe.getEHWebView()
						.loadUrl("javascript:$(\"#updateHintText\").text(\"Error! ReadToMe could not be updated successfully. Please try again.\");");
						readToMe.getEHWebView()
						.loadUrl("javascript:$(\".update-cennter-title\").text(\"Update Center\");");
						
					}
				});
			}
		} else {		
			// cancel(true) may interrupt the worker thread; ehdm keeps the cancelled manager, so
			// the progress getters still read its count.
			ehdm.cancel(true);
			readToMe.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// The page shows the cancel message, re-enables install, stops its timers and
					// sets the bar and label back to 0%.
					readToMe.getEHWebView()
					.loadUrl("javascript:ReadToMeApp.setDisplayMessage(\"Cancel download?\");");
					readToMe.getEHWebView()
					.loadUrl("javascript:ReadToMeApp.activateInstallButton();");
					readToMe.getEHWebView()
					.loadUrl("javascript:ReadToMeApp.clearTimeOuts();");
					readToMe.getEHWebView()
					.loadUrl("javascript:$(\".progress-bar\").css(\"width\", \"0%\");");
					readToMe.getEHWebView()
					.loadUrl("javascript:$(\".percentage\").text(\"0%\");");
				}
			});
		}
	}
	
	@JavascriptInterface
	public void setWindowFullScreen(boolean status) {		
		Log.v(toString(), "Setting window full screen: " + status);
		// Each branch clears the opposite flag before adding its own, so FLAG_FULLSCREEN and
		// FLAG_FORCE_NOT_FULLSCREEN are never set together; window flags must change on the UI
		// thread.
		if (status == true) {
			readToMe.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					readToMe.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
					readToMe.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				}
			});
		} else {
			readToMe.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
				    readToMe.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);        
				    readToMe.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);    
				}
			});
		}
	}
	
	@JavascriptInterface
	public void speak (String textToSpeak, int currentTabId, boolean pronounce) {
		// The TTS is fetched from the activity on first use and bound to its WebView so it can
		// call back into the page; later calls reuse the field.
		if (tts == null) {
			Log.e(toString(), "TTS is uninitialized?");
			tts = readToMe.getTTS();
			ehWebView = readToMe.getEHWebView();
			tts.setEhWebView(ehWebView);
		}
			
		// The spell-or-pronounce flag is set before speak so that it applies to this text; the tab
		// id is passed through unchanged.
		tts.setSpellOrPronounce(pronounce);
		tts.speak(textToSpeak, currentTabId);
	}
	
	@JavascriptInterface
	public void pause () {
		// The button has been pressed, so it should be paused.
		
		Log.v(toString(), "Pausing TTS.");
		if (tts == null) {
			Log.e(toString(), "TTS is uninitialized?");
			tts = readToMe.getTTS();
			ehWebView = readToMe.getEHWebView();
			tts.setEhWebView(ehWebView);
		}
		
		// Pausing is skipped while idle, so an extra button press has no effect.
		if (tts.isSpeaking()) {
			tts.pause();
		}
	}
		
	@JavascriptInterface
	public boolean isSpeaking() {
		if (tts == null) {
			Log.e(toString(), "TTS is uninitialized?");
			tts = readToMe.getTTS();
			ehWebView = readToMe.getEHWebView();
			tts.setEhWebView(ehWebView);
		}
		
		return tts.isSpeaking();
	}
	
	@JavascriptInterface
	public void stop() {
		if (tts == null) {			
			tts = readToMe.getTTS();
			ehWebView = readToMe.getEHWebView();
			tts.setEhWebView(ehWebView);
		}
		
		tts.stop();
	}
	
	@JavascriptInterface
	public void setSpeakingRate(String speakingRatePropertyId) {
		if (tts == null) {			
			tts = readToMe.getTTS();
			ehWebView = readToMe.getEHWebView();
			tts.setEhWebView(ehWebView);
		}		
		
		tts.setSpeechRate(speakingRatePropertyId);
		// The rate and the pause duration are both derived inside TTS from the property id, and
		// this log shows the result.
		Log.v(toString(), "Set speech rate = " + tts.getSpeakingRate() + " and pause: " + tts.getPauseDuration());
	}
	
	@JavascriptInterface
	public void printVoiceInfo() {
		Log.v(toString(), "Printing voice information.");
		if (tts == null) {
			tts = readToMe.getTTS();
			ehWebView = readToMe.getEHWebView();
			tts.setEhWebView(ehWebView);
		}
		// TODO Change the hard-coded "Deepa" voice name.
		tts.printVoiceDetails("Deepa");
	}
	
	@JavascriptInterface
	public void refreshActivity() {
		readToMe.refreshActivity();
	}
	
	@JavascriptInterface
	public void deleteEHBook(String[] ehBookIds) {
		// Delete the eh book permanently from storage.
		File contentDir = new File(readToMe.getInternalStoragePath(), "content");
		File ehBookFile;
		
		Map<String, String> activityLog = new HashMap<String, String>();
		activityLog.put("activity", "EHBook Delete Start");
		// The id list is recorded once at the start; the completion entry reuses the same map, so
		// it carries the same details.
		activityLog.put("details", Arrays.toString(ehBookIds));
		ReadToMeServer.saveUserActivity(activityLog);
		
		for (String ehBookId : ehBookIds) {
			ehBookFile = new File(contentDir, ehBookId + ".eh");
			// A file is deleted only if its path stays inside contentDir: "abc" maps to
			// content/abc.eh, while "../x" resolves outside and is skipped. The list entry is
			// removed only after a successful delete, so a missing file leaves its entry in place.
			if (isInsideDirectory(contentDir, ehBookFile) && ehBookFile.exists() && ehBookFile.delete()) {
				// remove it from the list.
				readToMe.removeEHBookFromList(ehBookId);
			}
		}
		
		activityLog.put("activity", "EHBook Delete Complete");
		ReadToMeServer.saveUserActivity(activityLog);
		
	}
	
	/**
	 * Canonical paths resolve ".." and symbolic links, and the appended separator stops a sibling
	 * folder such as "content2" from passing the prefix test for "content". An IOException counts
	 * as outside.
	 */
	private static boolean isInsideDirectory(File baseDir, File file) {
		try {
			String basePath = baseDir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}
	
	@JavascriptInterface
	public boolean isInternetAvailable(){
		return Utility.isInternetAvailable(context);
	}
	
	@JavascriptInterface
	public boolean isBooksAvailable() { 
		return readToMe.isBooksAvailable();
	}
	
	@JavascriptInterface
	public void saveCredentials(String username_key,String email, String password_key,String password) {
		if (sharedPreferencesEditor == null) {
			sharedPreferencesEditor = new SharedPreferencesEditor(
					this.context, this.context.getString(R.string.app_namespace), Context.MODE_PRIVATE);
		}
		// Both values are stored as given under keys the page chooses, in the same namespace
		// getCredentials reads from.
		sharedPreferencesEditor.setParameter(username_key, email);
		sharedPreferencesEditor.setParameter(password_key, password);
	}
	
	@JavascriptInterface
	public String getCredentials(String key) {
		if (sharedPreferencesEditor == null) {
			sharedPreferencesEditor = new SharedPreferencesEditor(
					this.context, this.context.getString(R.string.app_namespace), Context.MODE_PRIVATE);
		}
		return sharedPreferencesEditor.getParameter(key);
	}
	
	@JavascriptInterface
	public void checkForUpdates(String modeOfCheckingUpdate) {
		
		// The mode is only logged here; EHUpdateCenter gets it unchanged, including null or an
		// empty string.
		if (modeOfCheckingUpdate != null && modeOfCheckingUpdate.length() > 0) {
			Log.v(toString(), "Checking for updates in " + modeOfCheckingUpdate + " mode.");
		}
		
		// Log this activity
		Map<String, String> log = new HashMap<String, String>();
		log.put("activity", "Checking Update");
		ReadToMeServer.saveUserActivity(log);
		
		new EHUpdateCenter(context, modeOfCheckingUpdate).execute();		
	}
	
	@JavascriptInterface
	public void applyUpdates(String updatesJSONArrayString, String indices) {
		// An empty request only re-enables the download button, and only when ehWebView was set by
		// the three-argument constructor; otherwise the page gets no reply.
		if (updatesJSONArrayString == null || updatesJSONArrayString.length() == 0 || indices == null || indices.length() == 0) {
			if (context != null) {	
				Log.v(toString(), "All OK.");
				if (ehWebView != null) {
					ehWebView.post(new Runnable() {
						@Override
						public void run() {
							ehWebView.loadUrl("javascript:$('.download_btn').attr('disabled', false);");
							
						}
					});
				}			
			}
			Log.v(toString(), "No updates to apply.");
			return;
		}
		
		Log.v(toString(), "Update json array: " + updatesJSONArrayString);
    	Log.v(toString(), "Update indices: " + indices);			    	
    	JSONArray jsonArray;
		try {
			jsonArray = new JSONArray(updatesJSONArrayString);
			long totalSizeInBytes = 0l;
	    	// The indices are comma-separated positions in the array: "0,2" with sizeBytes 1000
	    	// and 3000 totals 4000. A non-numeric entry throws NumberFormatException, which is not
	    	// caught, while an index out of range throws JSONException and ends the method with no
	    	// page reply.
	    	String[] updateIndices = indices.split(",");	    	
	    	for (String updateIndex : updateIndices) {
				int index = Integer.valueOf(updateIndex);
				totalSizeInBytes += jsonArray.getJSONObject(index).getLong("sizeBytes");
				Log.v(toString(), "Size of component: " + jsonArray.getJSONObject(index).getString("componentName") + " is: " + jsonArray.getJSONObject(index).getLong("sizeBytes"));
			}	    	
	    	Log.v(toString(), "Total update size: " + totalSizeInBytes);
	    	
	    	// The multiplier here is 2, whereas downloadExtractEssentialContent doubles its own
	    	// total and passes 1.
	    	if (!Utility.isEnoughMemoryAvailable(totalSizeInBytes, 2, "internal")) {
	    		if (readToMe != null) {
	    			Log.v(toString(), "Not enough memory available.");
	    			readToMe.runOnUiThread(new Runnable() {								
						@Override
						public void run() {
							readToMe.getEHWebView().loadUrl("javascript:ReadToMeApp.displayAlert(\"warning\", \"" + context.getString(R.string.notEnoughSpace) + "\", \"" + context.getString(R.string.minSpaceRequirementsUpdate) + "\");");
							readToMe.getEHWebView().loadUrl("javascript:$(\".download_btn\").attr(\"disabled\", false);");
						}
					});		    			
	    		} else {
	    			Log.v(toString(), "ReadToMe is null.");
	    		}
	    	} else {
	    		Log.v(toString(), "Updates can be downloaded.");	    		
	    		// The database is disconnected before the update task is created, even when
	    		// context turns out to be null below.
	    		DatabaseUtility.disconnectDatabase();	    		
	    		if (context != null) {
	    			// Download the updates.
		    		ehDownloadApplyUpdates = new EHDownloadApplyUpdates(context, jsonArray, indices);
		    		ehDownloadApplyUpdates.setDownloadSize(totalSizeInBytes);
		    		
		    		((Activity) context).runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							// This path casts context to ReadToMe, so it needs the context to be
							// that activity.
							Log.v(toString(), "Running on UI thread.");										
				    			((ReadToMe) context).getEHWebView().loadUrl("javascript:ReadToMeApp.updateProgressBar(" + ehDownloadApplyUpdates.getBytesDownloaded() + ", " + "0" + ", " + ehDownloadApplyUpdates.getDownloadSize() + ");");								
						}
					});
					
					Map<String, String> log = new HashMap<String, String>();
					log.put("activity", "Download Update Start");
					ReadToMeServer.saveUserActivity(log);
					
					// The start is logged before the task runs.
					ehDownloadApplyUpdates.execute();	
	    		}
	    		
	    	}
		} catch (JSONException e) {			
			// JSON errors are written through CustomStackTrace's writer, and the page gets no
			// message.
			e.printStackTrace(CustomStackTrace.getStackTraceWriter(e));
		}
	}
}
