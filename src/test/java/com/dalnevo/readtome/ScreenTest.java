package com.dalnevo.readtome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;

import com.dalnevo.readtome.ui.EHDeepLinkHandler;
import com.dalnevo.readtome.ui.ReadToMe;
import com.dalnevo.readtome.utility.EHJSInterface;
import com.dalnevo.readtome.utility.EHWebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/** Connectivity broadcasts, the deep link, screen handling. */
public class ScreenTest extends AppTest {

	/**
	 * Sets the shadow network to connected Wi-Fi or to none, and clears the recorded scripts so
	 * that only those this change causes remain.
	 */
	private void network(boolean on) {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(on
				? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
				: null);
		RecordingWebView.urls.clear();
		// Robolectric hands a registered receiver the activity's ContextImpl; a device hands it the
		// activity it was registered on (ContextImpl.getOuterContext()), as EHBroadcastReceiver expects.
		Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		List<BroadcastReceiver> receivers = shadowOf(app.getApplication()).getReceiversForIntent(change);
		// Exactly one receiver must be registered for the action; the test calls that one directly
		// and synchronously.
		assertEquals(1, receivers.size());
		receivers.get(0).onReceive(app, change);
	}

	@Test
	public void connectivityChangesReachTheShownPage() throws Exception {
		start();
		// Offline on the login page: the login is cancelled, and an alert asks the user to connect
		// to log in.
		network(false);
		js("ReadToMeApp.cancelLogin();");
		js("ReadToMeApp.displayAlert(\"warning\", \"No internet\", \"Please connect to the internet to log in.\");");

		app.getEHWebView().loadUrl("http://localhost:8080/downloadAdditionalContent");
		// On the download page, the same event cancels the download and shows a different message.
		network(false);
		js("ReadToMeApp.cancelDownload();");
		js("ReadToMeApp.displayAlert(\"warning\", \"No internet\", \"Please connect to the internet and try again.\");");

		// Back online on the reading screen: update check and the push token sent again.
		startStub();
		// A stored token and serial, which the app must resend once connectivity returns.
		context().getSharedPreferences(context().getString(R.string.app_namespace), 0).edit()
				.putString("firebaseRegistrationToken", "token-kept-by-the-app").putString("serialString", "1234").commit();
		app.getEHWebView().loadUrl("http://localhost:8080/readtome");
		network(true);
		js("ReadToMeApp.checkForUpdates(\"check\");");
		// The upload happens asynchronously, so the stub is polled until it holds the token for
		// serial 1234.
		waitFor(() -> "token-kept-by-the-app".equals(stub.tokenFor("1234")));
	}

	@Test
	public void readtomeLinkOpensTheDeepLinkScreen() {
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("readtome://open/book?id=1"));
		// Resolving through the package manager checks the manifest's intent filter for the
		// readtome scheme.
		ResolveInfo target = context().getPackageManager().resolveActivity(view, 0);
		assertEquals(EHDeepLinkHandler.class.getName(), target.activityInfo.name);
		EHDeepLinkHandler screen = Robolectric.buildActivity(EHDeepLinkHandler.class, view).setup().get();
		assertNotNull(screen.findViewById(R.id.ehWebView));
	}

	@Test
	public void fullScreenWidthBackAndCustomView() {
		EHJSInterface bridge = new EHJSInterface(start(), app);
		bridge.setWindowFullScreen(true);
		int flags = app.getWindow().getAttributes().flags;
		assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		// Entering full screen sets FLAG_FULLSCREEN and clears FLAG_FORCE_NOT_FULLSCREEN; leaving
		// it reverses both.
		assertEquals(0, flags & WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		bridge.setWindowFullScreen(false);
		flags = app.getWindow().getAttributes().flags;
		assertEquals(0, flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		assertTrue((flags & WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN) != 0);

		EHWebView webView = app.getEHWebView();
		webView.setRight(480); // Robolectric's web view takes no layout pass
		webView.setBottom(800);
		// For a view 480 wide and 800 high, the bridge reports 800.
		assertEquals(800, bridge.getEHWebViewWidth());

		// A full-screen video: Back closes it and brings the page back; the next Back goes back in the page.
		AtomicBoolean hidden = new AtomicBoolean();
		View video = new View(app);
		View layout = app.findViewById(R.id.readToMeLayout);
		// Showing a custom view hides the layout and takes it out of the hierarchy, so
		// findViewById returns null; the video is attached in its place.
		shadowOf(webView).getWebChromeClient().onShowCustomView(video, () -> hidden.set(true));
		assertEquals(View.GONE, layout.getVisibility());
		assertNull(app.findViewById(R.id.readToMeLayout));
		assertNotNull(video.getParent());
		ShadowWebView page = shadowOf(webView);
		page.setCanGoBack(true);
		// The first Back only closes the custom view: the callback fires, the layout returns, the
		// video is detached, and the page does not navigate.
		app.onBackPressed();
		assertTrue(hidden.get());
		assertEquals(View.VISIBLE, layout.getVisibility());
		assertEquals(layout, app.findViewById(R.id.readToMeLayout));
		assertNull(video.getParent());
		assertEquals(0, page.getGoBackInvocations());
		// With the custom view gone and canGoBack true, Back navigates the page and does not
		// finish the activity.
		app.onBackPressed();
		assertEquals(1, page.getGoBackInvocations());
		assertFalse(app.isFinishing());
	}

	@Test
	public void notificationUrlOpensOnceAndRefreshRestartsWithTheSameIntent() {
		Intent launch = new Intent(context(), ReadToMe.class).putExtra("goToURL", "http://localhost:8081/files/news.html");
		controller = Robolectric.buildActivity(ReadToMe.class, launch).setup();
		app = controller.get();
		// At start-up, the goToURL extra becomes an ACTION_VIEW intent for that URL.
		Intent browser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://localhost:8081/files/news.html", browser.getDataString());

		// refreshActivity finishes the activity and starts an intent equal to the launch one under
		// filterEquals, which ignores extras.
		new EHJSInterface(app, app).refreshActivity();
		assertTrue(app.isFinishing());
		Intent again = shadowOf(app).peekNextStartedActivity();
		assertTrue(again.filterEquals(launch));
		// After the restart the login page shows, and no browser intent is started again, so the
		// URL opens only once.
		assertEquals("http://localhost:8080/loginScreen", restarted().getEHWebView().getUrl());
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
