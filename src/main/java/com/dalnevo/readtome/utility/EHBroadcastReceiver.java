/*
 * Reacts to system broadcasts. Time and time-zone changes are only logged, while connectivity
 * changes drive the app's web UI. When connectivity is lost, it checks which of three known pages
 * the WebView shows and runs that page's JavaScript on the UI thread to cancel work and show a
 * no-internet alert. When connectivity returns, it syncs the Firebase token; if the main page is
 * shown, it also asks the page to check for updates and re-enables its download buttons. The
 * context is cast straight to ReadToMe, so the broadcast must arrive with that activity as
 * context.
 */
package com.dalnevo.readtome.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dalnevo.readtome.R;
import com.dalnevo.readtome.ui.ReadToMe;
import com.dalnevo.utilities.firebase.EHFirebaseTokenSync;

import java.lang.ref.WeakReference;

public class EHBroadcastReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		try
		{
			if(intent.getAction() != null)
			{
				if(intent.getAction().equalsIgnoreCase("android.intent.action.TIME_SET"))
				{
					Log.v(this.toString(), "Time changed!!!!!");
				}
				else if(intent.getAction().equalsIgnoreCase("android.intent.action.TIMEZONE_CHANGED"))
				{
					Log.v(this.toString(), "Time zone has changed!!!!!");
				}
				else if(intent.getAction().equalsIgnoreCase("android.net.conn.CONNECTIVITY_CHANGE"))
				{
					// Utility.isInternetAvailable picks between the disconnect branch and the
					// reconnect branch below.
					if(!Utility.isInternetAvailable(context))
					{
						Log.e(this.toString(), "Internet is disconnected.");
						EHWebView ehWebView = ((ReadToMe)context).getEHWebView();
						// The URL is captured once in a final local, so the UI-thread runnable
						// acts on the page shown when the broadcast arrived, even if the WebView
						// navigates before the runnable runs.
						final String loadedURL = ehWebView == null ? null : ehWebView.getUrl();
						if(ehWebView != null)
						{
							Log.v(this.toString(), "URL: " + ehWebView.getUrl());
							// Only these three pages react; any other page ignores the disconnect.
							if(loadedURL.equalsIgnoreCase(context.getString(R.string.downloadScreenURL)) || loadedURL.equalsIgnoreCase(context.getString(R.string.loginScreenLink))
									|| loadedURL.equalsIgnoreCase(context.getString(R.string.readToMeURL)))
							{
								Log.v(this.toString(), "Will activate internet disconnected.");
								
								((ReadToMe)context).runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										if(loadedURL.equalsIgnoreCase(context.getString(R.string.downloadScreenURL)))
										{
											Log.e(this.toString(), "Cancelling download for download additional content.");
											// Each javascript: URL calls into the page's
											// ReadToMeApp object; the cancel call is issued before
											// the alert, and both alert texts come from string
											// resources.
											ehWebView.loadUrl("javascript:ReadToMeApp.cancelDownload();");
											ehWebView.loadUrl("javascript:ReadToMeApp.displayAlert(\"warning\", \"" + context.getString(R.string.noInternet) + "\", " 
													+ "\"" + context.getString(R.string.pleaseConnectToInternet) + "\");");
										}
										else if(loadedURL.equalsIgnoreCase(context.getString(R.string.loginScreenLink)))
										{
											ehWebView.loadUrl("javascript:ReadToMeApp.cancelLogin();");
											ehWebView.loadUrl("javascript:ReadToMeApp.displayAlert(\"warning\", \"" + context.getString(R.string.noInternet) + "\", "
													+ "\"" + context.getString(R.string.noInternet_login) + "\");");
										}
										else if(loadedURL.equalsIgnoreCase(context.getString(R.string.readToMeURL)))
										{
											Log.v(this.toString(), "Cancelling download for: " + loadedURL);
											ehWebView.loadUrl("javascript:ReadToMeApp.displayNoInternetAlertOnSubRTMPage();");
										}
									}
								});
							}
						}
					}
					//Internet is back!
					else
					{
						Log.v(this.toString(), "Internet is back!");
						Log.v(this.toString(), "Syncing firebase token.");
						// The token sync gets a weak reference, so the task does not hold the
						// activity in memory.
						new EHFirebaseTokenSync(new WeakReference<ReadToMe>((ReadToMe)context)).execute();
						final EHWebView ehWebView = ((ReadToMe)context).getEHWebView();
						// The update check runs only when the main page is loaded.
						if(ehWebView != null && ehWebView.getUrl().equalsIgnoreCase(context.getString(R.string.readToMeURL)))
						{
							Log.v(this.toString(), "Checking for updates.");
							((ReadToMe)context).runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									ehWebView.loadUrl("javascript:ReadToMeApp.checkForUpdates(\"check\");");
									// Re-enables the page's download buttons by clearing their
									// disabled attribute with jQuery.
									ehWebView.loadUrl("javascript:$(\".download_btn\").attr(\"disabled\", false);");
								}
							});
						}
					}
				}
			}
		}
		catch(NullPointerException npe)
		{
			// NullPointerExceptions from the handling above are printed and swallowed; other
			// exception types still propagate.
			npe.printStackTrace();
		}
	}
}
