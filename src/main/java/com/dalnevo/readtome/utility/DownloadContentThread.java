/*
 * Runnable that downloads one item off the UI thread. It then reports the result to the web page
 * through ExecuteJSFunctionFromThread on the UI thread, and finally dismisses the progress dialog.
 */
package com.dalnevo.readtome.utility;

import android.app.Activity;
import android.app.ProgressDialog;
import android.webkit.WebView;

import java.util.Map;

public class DownloadContentThread implements Runnable
{
	private ProgressDialog progress;
	private Map<String,String> downloadMap;
	private String internalStoragePath;
	private Activity activity;
	private WebView webView;
	
	public DownloadContentThread(ProgressDialog progress, Map<String,String> downloadMap, String internalStoragePath,
			Activity activity, WebView webView)
	{
		this.progress = progress;
		this.downloadMap = downloadMap;
		this.internalStoragePath = internalStoragePath;
		this.activity = activity;
		this.webView = webView;
	}
	
	@Override
	public void run()
	{
		Boolean downloaded = Utility.downloadFile(downloadMap, progress, internalStoragePath);
		// WebView calls must run on the UI thread, so the status update is posted there with the
		// map's "id" entry.
		activity.runOnUiThread(new ExecuteJSFunctionFromThread(webView, downloadMap.get("id"), downloaded));
		progress.dismiss();
	}
}
