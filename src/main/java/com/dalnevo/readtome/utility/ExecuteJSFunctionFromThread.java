/*
 * Runnable, posted to the UI thread by DownloadContentThread, that calls the page's
 * updateDownloadStatus with a quoted id and a boolean flag.
 */
package com.dalnevo.readtome.utility;

import android.webkit.WebView;

public class ExecuteJSFunctionFromThread implements Runnable
{
	WebView webView;
	String downloadCompleteId;
	boolean isNextDownloadStart;
	
	public ExecuteJSFunctionFromThread(WebView webView, String downloadCompleteId, boolean isNextDownloadStart)
	{
		this.webView = webView;
		this.downloadCompleteId = downloadCompleteId;
		this.isNextDownloadStart = isNextDownloadStart;
	}
	
	@Override
	public void run()
	{
		// For id abc and false this loads
		// javascript:ReadToMeApp.updateDownloadStatus('abc',false).
		webView.loadUrl("javascript:ReadToMeApp.updateDownloadStatus(" + "'" + downloadCompleteId + "'" + "," + isNextDownloadStart + ")");
	}
}
