package com.dalnevo.readtome.utility;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * The web view showing the app's pages (served by ReadToMeServer) with the JavaScript bridge.
 */
public class EHWebView extends WebView {

	public EHWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@SuppressLint({"JavascriptInterface", "AddJavascriptInterface"})
	public void addJSInterface(Object jsInterface, String name) {
		Log.v(toString(), "Adding JavaScript interface: " + name);
		addJavascriptInterface(jsInterface, name);
	}

	@SuppressLint("SetJavaScriptEnabled")
	public void init() {
		WebSettings settings = getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
	}
}
