package com.dalnevo.readtome;

import android.os.Environment;

import org.junit.Test;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Runs the app in its host: mvn -q test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false -Dapp.seconds=120
 * Starts the launcher, follows it to ReadToMe, keeps it (and its page server) running and prints
 * each URL its web view loads.
 */
public class AppHost extends LaunchTest {

	@Test
	public void run() throws Exception {
		// The host's data partition: 4 GB free (Robolectric reports none unless told).
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 20, 1 << 20);
		launch();
		long end = System.currentTimeMillis() + 1000 * Long.getLong("app.seconds", 60);
		int printed = 0;
		while (System.currentTimeMillis() < end) {
			waitFor(() -> true);
			while (printed < RecordingWebView.urls.size()) {
				System.out.println("web view: " + RecordingWebView.urls.get(printed++));
			}
			Thread.sleep(200);
		}
	}
}
