/*
 * Exercises the licence gate from the Java side. Preferences under the app namespace decide
 * whether the main screen shows the login page. The JavaScript bridge validates input, contacts
 * the licensing server on port 8081, and stores or clears credentials. TimeKeeper expires a
 * licence whose end date has passed, or whose stored stamp lies ahead of the clock. Tests seed the
 * preferences directly, start the activity, and then check the web view URL, the scripts recorded
 * by RecordingWebView and the preferences.
 */
package com.dalnevo.readtome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import com.dalnevo.licensing.licensor.VerifyLicense;
import com.dalnevo.readtome.utility.EHJSInterface;
import com.dalnevo.readtome.utility.TimeKeeper;
import com.dalnevo.utilities.crypto.AESEncryptDecrypt;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The licence gate, login, stored credentials and licence, licence expiry. */
public class LicenceTest extends AppTest {

	/**
	 * The gate sends the user to this URL on the local page server, port 8080.
	 */
	private static final String LOGIN = "http://localhost:8080/loginScreen";
	/**
	 * 86,400,000 ms, used as an offset from now for end dates and stamps.
	 */
	private static final long DAY = 24 * 3600 * 1000L;

	private SharedPreferences prefs() {
		return context().getSharedPreferences(context().getString(R.string.app_namespace), Context.MODE_PRIVATE);
	}

	/** An arbitrary key that can never verify, with the end date (and stamp) TimeKeeper reads. */
	private void storeLicence(long endFromNow, String stamp) {
		// commit writes synchronously, so the values are in place before the activity or
		// TimeKeeper reads them.
		prefs().edit().putString("licenceKey", "not-a-real-licence-key").putString("aesKey", context().getString(R.string.value_aesKey))
				.putString("timerKeeper", stamp).commit();
		// The end date is stored AES-encrypted in the text form date() produces;
		// storeLicence(-DAY, ...) gives an end date one day in the past.
		String end = new AESEncryptDecrypt(context()).encryptAES(date(endFromNow));
		prefs().edit().putString("endDate", end).commit();
	}

	private static String date(long fromNow) {
		// The US locale keeps digits and separators fixed whatever the default locale is; date(0)
		// is the current time.
		return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).format(new Date(System.currentTimeMillis() + fromNow));
	}

	@Test
	public void expiredOrUnverifiableKeyShowsTheLoginPage() {
		// EXPIRED is the marker TimeKeeper writes on expiry, as the expiry test shows; with it
		// stored, the gate must show the login page.
		prefs().edit().putString("licenceKey", "EXPIRED").commit();
		assertEquals(LOGIN, start().getEHWebView().getUrl());
		// The first activity is torn down before start() builds another one for the next key.
		controller.pause().stop().destroy();

		prefs().edit().putString("licenceKey", "not-a-real-licence-key").commit();
		assertEquals(LOGIN, start().getEHWebView().getUrl());
		// Local verification rejects the arbitrary key, yet the key is left in the preferences
		// rather than cleared.
		assertFalse(new VerifyLicense(new WeakReference<>(app), "local").verifyLicenceLocally());
		assertEquals("not-a-real-licence-key", prefs().getString("licenceKey", null));
	}

	@Test
	public void loginChecksLinksRefusalNoInternetAndCancel() throws Exception {
		EHJSInterface bridge = new EHJSInterface(start(), app);
		assertTrue(bridge.isEmailValid("reader@example.com"));
		assertFalse(bridge.isEmailValid("reader@example"));
		assertTrue(bridge.isPasswordValid("secret"));
		assertFalse(bridge.isPasswordValid(""));
		assertEquals("http://localhost:8081/termsAndConditions", bridge.getLinkForLoginPage("termsAndConditions"));
		assertEquals("http://localhost:8081/forgotPassword", bridge.getLinkForLoginPage("forgotPassword"));
		// An unknown page name gives an empty link, not null.
		assertEquals("", bridge.getLinkForLoginPage("other"));

		// The licensing server refuses: wait dialog, its message, dialog dismissed, nothing stored.
		startStub();
		bridge.licenseRTM("reader@example.com", "secret");
		String shown = js("ReadToMeApp.waitDialog(\"show\")");
		String error = js("ReadToMeApp.displayErrorMessage(\"login_userPasswordError\",\"No licence is available for reader@example.com.\")");
		String dismissed = js("ReadToMeApp.waitDialog(\"dismiss\")");
		// js returns each script as recorded, so comparing indexes in RecordingWebView.urls checks
		// the order: dialog shown, then error, then dialog dismissed.
		assertTrue(RecordingWebView.urls.indexOf(shown) < RecordingWebView.urls.indexOf(error));
		assertTrue(RecordingWebView.urls.indexOf(error) < RecordingWebView.urls.indexOf(dismissed));
		assertEquals("", prefs().getString("licenceKey", ""));
		stub.stop();
		stub = null;

		// A login cancelled while the server is answering shows no message.
		CountDownLatch asked = new CountDownLatch(1);
		CountDownLatch answer = new CountDownLatch(1);
		// The stub was stopped and nulled first, so this hand-made server can bind the licensing
		// port.
		HttpServer slow = HttpServer.create(new InetSocketAddress("localhost", 8081), 0);
		slow.createContext("/licensing", ex -> {
			asked.countDown();
			try {
				// The handler blocks until the test releases it, so cancelLogin runs while the
				// request is still in flight.
				answer.await();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			byte[] reply = "{\"errorMsg\":{\"msgKey\":\"k\",\"value\":\"too late\"}}".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, reply.length);
			ex.getResponseBody().write(reply);
			ex.close();
		});
		slow.start();
		try {
			RecordingWebView.urls.clear();
			bridge.licenseRTM("reader@example.com", "secret");
			// Waits up to 20 seconds for the request to arrive; a false result means the login
			// never sent it.
			assertTrue(asked.await(20, TimeUnit.SECONDS));
			bridge.cancelLogin();
			answer.countDown();
			js("ReadToMeApp.waitDialog(\"dismiss\")");
			assertFalse(sent("displayErrorMessage"));
		} finally {
			// A second countDown is harmless, and it frees a blocked handler if an assertion
			// failed, so stop(0) does not hang.
			answer.countDown();
			slow.stop(0);
		}

		// With no active network, licenseRTM must tell the page noInternet instead of contacting
		// the server.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		bridge.licenseRTM("reader@example.com", "secret");
		js("ReadToMeApp.noInternet();");
	}

	@Test
	public void credentialsAreKeptAndLogOutNullifiesTheLicence() throws Exception {
		EHJSInterface bridge = new EHJSInterface(start(), app);
		bridge.saveCredentials("rtmLoginEmail", "reader@example.com", "rtmLoginPassword", "secret");
		assertEquals("reader@example.com", bridge.getCredentials("rtmLoginEmail"));
		assertEquals("secret", bridge.getCredentials("rtmLoginPassword"));
		KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		AESEncryptDecrypt crypto = new AESEncryptDecrypt(context());
		assertEquals("secret", crypto.decryptText(crypto.encryptText("secret", keys.getPublic()), keys.getPrivate()));

		storeLicence(DAY, date(0));
		assertEquals("not-a-real-licence-key", bridge.getLicenceKey());
		// Logging out stores empty strings for both the key and the timerKeeper stamp; it does not
		// remove them.
		bridge.nullifyLicence();
		assertEquals("", bridge.getLicenceKey());
		assertEquals("", prefs().getString("timerKeeper", null));
	}

	/** Runs the app's TimeKeeper once on the shown activity; stopped after the check. */
	private TimeKeeper timeKeeper() {
		// Holds the activity weakly; callers stop it after each check, so runs never overlap.
		TimeKeeper timeKeeper = new TimeKeeper(new WeakReference<>(app));
		timeKeeper.start();
		return timeKeeper;
	}

	@Test
	public void endDateReachedOrClockSetBackExpiresTheLicence() {
		start();
		// End date one day past and no stamp: the run must write EXPIRED.
		storeLicence(-DAY, "");
		TimeKeeper timeKeeper = timeKeeper();
		waitFor(() -> "EXPIRED".equals(prefs().getString("licenceKey", null)));
		timeKeeper.stop();
		assertEquals(LOGIN, restarted().getEHWebView().getUrl());

		// The stored stamp is ahead of the clock: it was set back.
		storeLicence(2 * DAY, date(DAY));
		timeKeeper = timeKeeper();
		waitFor(() -> "EXPIRED".equals(prefs().getString("licenceKey", null)));
		timeKeeper.stop();
		assertEquals(LOGIN, restarted().getEHWebView().getUrl());

		// Within the dates: only the stamp is stored.
		storeLicence(DAY, "");
		timeKeeper = timeKeeper();
		waitFor(() -> !prefs().getString("timerKeeper", "").isEmpty());
		timeKeeper.stop();
		assertEquals("not-a-real-licence-key", prefs().getString("licenceKey", null));
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
