/*
 * Checks a cold start the way the host launches the app. The package's launcher activity is built,
 * the intent it starts next is caught, and that intent builds the main screen, which is kept in
 * the shared controller and app fields. The test then checks the launcher class, the copied
 * database, the layout, the login URL and the served login page.
 */
package com.dalnevo.readtome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.dalnevo.readtome.ui.ReadToMe;
import com.dalnevo.readtome.ui.SplashScreen;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The launcher copies the MIS database, opens the main screen, and the page server is up. */
public class LaunchTest extends AppTest {

	/** Starts the manifest's launcher and follows it to the main screen, as the host does. */
	protected ReadToMe launch() throws Exception {
		// Resolving the launcher through the package manager, rather than naming SplashScreen,
		// exercises the manifest entry itself; the test then asserts which class it is.
		Intent launcher = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
		ActivityController<? extends Activity> splash = Robolectric.buildActivity(
				Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup();
		// The splash screen starts the next screen later, so waitFor polls until Robolectric
		// records a started intent; that intent, extras included, builds ReadToMe.
		Intent next = waitFor(() -> shadowOf(splash.get()).getNextStartedActivity());
		controller = Robolectric.buildActivity(ReadToMe.class, next).setup();
		return app = controller.get();
	}

	@Test
	public void launcherCopiesTheMisDatabaseAndOpensTheLoginPage() throws Exception {
		// The file must be absent first, so the later length check proves the launch copied it.
		assertFalse(context().getDatabasePath("mis.db").exists());
		launch();
		assertEquals(SplashScreen.class.getName(), context().getPackageManager()
				.getLaunchIntentForPackage(context().getPackageName()).getComponent().getClassName());
		assertTrue(context().getDatabasePath("mis.db").length() > 0);
		assertNotNull(app.findViewById(R.id.readToMeLayout));
		assertEquals("http://localhost:8080/loginScreen", app.getEHWebView().getUrl());
		assertTrue(get("/loginScreen").contains("licenseRTM"));
	}
}
