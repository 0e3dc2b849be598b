/*
 * Covers push messaging. Once the main screen loads, the registration token is stored in
 * preferences and synced to the stub server under the serial. The general topic subscription is
 * logged in the MIS activity table. The messaging service turns incoming messages into posted
 * notifications. Helpers read the database through offMain, poll the notification manager for a
 * title, and build data maps from alternating keys and values.
 */
package com.dalnevo.readtome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;

import com.dalnevo.readtome.database.MisDatabaseUtility;
import com.dalnevo.readtome.database.entities.MisUserActivity;
import com.dalnevo.readtome.ui.ReadToMe;
import com.dalnevo.utilities.firebase.notifications.EHFirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.Map;

/** The push token is kept and synced, the topic subscribed, and messages become notifications. */
public class PushTest extends AppTest {

	private SharedPreferences prefs() {
		return context().getSharedPreferences(context().getString(R.string.app_namespace), 0);
	}

	/**
	 * Counts activity rows of type Firebase Topic Registration whose details name the topic; the
	 * test expects exactly 2.
	 */
	private long topicRecords() throws Exception {
		return offMain(() -> {
			long n = 0;
			for (MisUserActivity row : MisDatabaseUtility.getMISDatabase(context()).misUserActivityDAO().getAllMisData()) {
				if ("Firebase Topic Registration".equals(row.getActivity()) && row.getDetails().contains("RightToReadGeneral")) {
					n++;
				}
			}
			return n;
		});
	}

	/** The posted notification with this title, once it is there. */
	private Notification notification(String title) {
		// Polls the posted notifications; returning null keeps waitFor waiting until one has this
		// title.
		return waitFor(() -> {
			NotificationManager manager = context().getSystemService(NotificationManager.class);
			for (Notification n : shadowOf(manager).getAllNotifications()) {
				if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) {
					return n;
				}
			}
			return null;
		});
	}

	private static Map<String, String> data(String... keysAndValues) {
		Map<String, String> data = new HashMap<>();
		// Arguments pair up as key, then value; an odd count throws ArrayIndexOutOfBoundsException
		// on the last key.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			data.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return data;
	}

	@Test
	public void tokenIsKeptAndSyncedAndTheTopicSubscribed() throws Exception {
		startStub();
		start();
		app.loadReadToMe();
		String token = prefs().getString("firebaseRegistrationToken", "");
		assertFalse(token.isEmpty());
		// The sync runs asynchronously and marks itself done with the string true.
		waitFor(() -> "true".equals(prefs().getString("firebaseTokenSynced", "")));
		assertEquals(token, stub.tokenFor(prefs().getString("serialString", "")));
		// One record when subscribing, one more when the subscription has succeeded.
		waitFor(() -> {
			try {
				// The lambda cannot throw the checked exception of the database read, so it is
				// rethrown unchecked.
				return topicRecords() == 2;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	@Test
	public void messagesBecomeNotifications() throws Exception {
		startStub();
		start();
		EHFirebaseMessagingService service = Robolectric.buildService(EHFirebaseMessagingService.class).create().get();

		// A notification payload only: the title and body come from it.
		service.onMessageReceived(new RemoteMessage("Title", "Body", null));
		assertEquals("Body", notification("Title").extras.getString(Notification.EXTRA_TEXT));

		service.onMessageReceived(new RemoteMessage(null, null, data("title", "Data title", "body", "Data body")));
		Notification dataOnly = notification("Data title");
		assertEquals("Data body", dataOnly.extras.getString(Notification.EXTRA_TEXT));
		// A data-only message without goToURL posts a notification with no content intent.
		assertEquals(null, dataOnly.contentIntent);

		String url = stub.baseUrl() + "/termsAndConditions";
		service.onMessageReceived(new RemoteMessage("Open", "Tap to open", data("goToURL", url)));
		// getSavedIntent exposes the intent inside the PendingIntent: it opens ReadToMe with the
		// URL as the goToURL extra.
		Intent tap = shadowOf(notification("Open").contentIntent).getSavedIntent();
		assertEquals(ReadToMe.class.getName(), tap.getComponent().getClassName());
		assertEquals(url, tap.getStringExtra("goToURL"));

		service.onMessageReceived(new RemoteMessage("Picture", "With a picture",
				data("imageURL", stub.baseUrl() + "/files/images/notification.png")));
		Notification picture = notification("Picture");
		// An imageURL served by the stub makes the notification use BigPictureStyle, with the
		// picture in its extras.
		assertTrue(picture.extras.getString(Notification.EXTRA_TEMPLATE).endsWith("BigPictureStyle"));
		assertNotNull(picture.extras.get(Notification.EXTRA_PICTURE));
	}
}
