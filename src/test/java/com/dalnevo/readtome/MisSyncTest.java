package com.dalnevo.readtome;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.dalnevo.mis.sync.SchedulerTask;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/** The scheduled MIS sync uploads the activity log to the MIS server and records the sync. */
public class MisSyncTest extends AppTest {

	/** The product key and serial as MisUtils.getProductKeyAndSerial reads them (both empty behind the gate). */
	private String productKeyAndSerial() {
		SharedPreferences prefs = context().getSharedPreferences(context().getString(R.string.app_namespace), 0);
		return prefs.getString("productKey", "") + "-" + prefs.getString("serialString", "");
	}

	/** One run of the task MisUtils.scheduler schedules, on a thread of its own as the Timer runs it. */
	private static void sync(SchedulerTask task) throws Exception {
		offMain(() -> {
			task.run();
			return null;
		});
	}

	private Set<Object> uploaded() {
		Set<Object> activities = new TreeSet<>();
		for (Map<String, Object> row : stub.misRowsFor(productKeyAndSerial()).values()) {
			activities.add(row.get("ACTIVITY"));
		}
		return activities;
	}

	private static String lastSyncDate() throws Exception {
		return new JSONObject(get("/getLastSyncEvent")).getString("dateStr");
	}

	@Test
	public void uploadsTheActivityLogAndRecordsTheSync() throws Exception {
		startStub();
		start();
		for (String activity : asList("A1", "A2", "A3")) {
			get("/saveUserActivity?activity=" + activity);
		}
		SchedulerTask task = new SchedulerTask(app);

		sync(task);
		File summary = new File(context().getFilesDir(), "MisSync/" + productKeyAndSerial() + ".txt");
		assertEquals(0, summary.length());
		assertTrue(summary.exists());
		assertTrue(uploaded().isEmpty());

		sync(task);
		// The first upload holds the first row (getRecordsFromNOnwards(-1, true)); later runs send the rest.
		assertEquals(new TreeSet<>(asList("A1")), uploaded());

		get("/saveUserActivity?activity=A4");
		sync(task);
		assertTrue(uploaded().containsAll(asList("A1", "A2", "A3", "A4")));
		assertTrue(lastSyncDate().length() > 0);
	}

	@Test
	public void serverDownUploadsNothingUntilItIsBack() throws Exception {
		start();
		get("/saveUserActivity?activity=A1");
		get("/saveUserActivity?activity=A2");
		SchedulerTask task = new SchedulerTask(app);
		sync(task);
		sync(task);
		assertEquals("", lastSyncDate());

		startStub();
		sync(task);
		assertTrue(uploaded().containsAll(asList("A1", "A2")));
		assertTrue(lastSyncDate().length() > 0);
	}
}
