package com.dalnevo.readtome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;
import android.os.Environment;

import com.dalnevo.readtome.database.DatabaseUtility;
import com.dalnevo.readtome.utility.EHJSInterface;
import com.dalnevo.readtome.utility.updatecenter.EHDownloadApplyUpdates;
import com.dalnevo.readtome.utility.updatecenter.EHUpdateCenter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** The update centre checks, lists, downloads, verifies and installs updates of the essential content. */
public class UpdateCenterTest extends AppTest {

	private static final String BAD_MD5 = "00000000000000000000000000000000";

	/** Essential content in place, room on the disk, and the reading screen loaded (EHUpdateCenter reads its TTS). */
	private EHJSInterface readingScreen() throws Exception {
		startStub();
		start();
		File db = context().getDatabasePath("righttoread.db");
		db.getParentFile().mkdirs();
		Files.copy(stubData("essential/righttoread.db").toPath(), db.toPath());
		File voice = new File(context().getFilesDir(), "voices/Deepa");
		// Only file entries are copied, each after its parent folders are made, because an entry
		// may sit in a subfolder that has no directory entry of its own.
		try (ZipFile zip = new ZipFile(stubData("essential/Deepa.zip"))) {
			for (ZipEntry entry : Collections.list(zip.entries())) {
				if (!entry.isDirectory()) {
					new File(voice, entry.getName()).getParentFile().mkdirs();
					Files.copy(zip.getInputStream(entry), new File(voice, entry.getName()).toPath());
				}
			}
		}
		// Free and available blocks are both nonzero here; the no-space case later registers zero
		// for both and then restores these figures.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
		app.loadReadToMe();
		return new EHJSInterface(app, app);
	}

	/** The update centre's whole list (the page sends back the list it was shown). */
	private JSONArray updateList() throws Exception {
		try (InputStream in = new URL(stub.baseUrl() + "/updateCenter/build?os=android").openStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("components");
		}
	}

	/**
	 * Gives -1 for an unknown name, so component() then fails in getJSONObject instead of
	 * returning null.
	 */
	private static int indexOf(JSONArray list, String name) throws Exception {
		for (int i = 0; i < list.length(); i++) {
			if (list.getJSONObject(i).getString("componentName").equals(name)) {
				return i;
			}
		}
		return -1;
	}

	private static JSONObject component(JSONArray list, String name) throws Exception {
		return list.getJSONObject(indexOf(list, name));
	}

	/** The JSON in the showUpdates script, whose string argument has every other character as \\uXXXX. */
	private static String showUpdatesArgument(String script) {
		// start lands on the argument's opening quote, and charAt(start) tells whether that quote
		// is ' or ". The argument runs from the next character up to the next quote of the same
		// kind.
		int start = script.indexOf("showUpdates(") + "showUpdates(".length();
		Matcher m = Pattern.compile("\\\\u([0-9a-f]{4})").matcher(script.substring(start + 1, script.indexOf(script.charAt(start), start + 1)));
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			// quoteReplacement is needed because a decoded '$' or '\' would otherwise be read as a
			// group reference or an escape.
			m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1), 16))));
		}
		return m.appendTail(sb).toString();
	}

	/**
	 * indices is a comma-separated list of positions in list, such as "0,1". The list is passed as
	 * its JSON text.
	 */
	private void applyUpdates(EHJSInterface bridge, JSONArray list, String indices) throws Exception {
		offMain(() -> {
			bridge.applyUpdates(list.toString(), indices);
			return null;
		});
	}

	private String dbVersion() throws Exception {
		return offMain(() -> DatabaseUtility.getDatabase(context()).wordFeatureDBVersionDAO().getWordFeatureDBVersion().getVersion());
	}

	/**
	 * Copied under the list's lock, this gives a snapshot of what was recorded after mark, which
	 * is the size the caller noted before its call.
	 */
	private List<String> sentSince(int mark) {
		synchronized (RecordingWebView.urls) {
			return new ArrayList<>(RecordingWebView.urls.subList(mark, RecordingWebView.urls.size()));
		}
	}

	@Test
	public void checksListsAndAppliesUpdates() throws Exception {
		EHJSInterface bridge = readingScreen();
		offMain(() -> {
			// A "check" run is followed by the script that marks the update button.
			bridge.checkForUpdates("check");
			return null;
		});
		js("javascript:$(\".updateCheckBtn\").addClass(\"check-updateCheckBtn\");");

		offMain(() -> {
			// A "list" run sends the offered list, quoted and escaped, to showUpdates.
			bridge.checkForUpdates("list");
			return null;
		});
		JSONArray offered = new JSONArray(showUpdatesArgument(js("ReadToMeApp.showUpdates(\"")));
		assertEquals("v1.1", component(offered, "righttoread.db").getString("componentVersion"));

		// The voice is offered only when TTS lists its voice folder, which it does once its engine
		// licence is accepted; here it is refused, so both components are taken from the update centre.
		JSONArray all = updateList();
		// Positions 0 and 1 are the two update files. Their combined size is the total the
		// progress bar is expected to start with.
		long total = all.getJSONObject(0).getLong("sizeBytes") + all.getJSONObject(1).getLong("sizeBytes");
		applyUpdates(bridge, all, "0,1");
		js("javascript:ReadToMeApp.updateProgressBar(0, 0, " + total + ");");
		js("javascript:ReadToMeApp.showUpdates();");
		// A failed install sends the list back in single quotes (see the wrong-md5 case). Here
		// only the empty showUpdates call may come.
		assertFalse(sent("ReadToMeApp.showUpdates('"));
		assertEquals("v1.1", dbVersion());
		Properties voice = new Properties();
		try (InputStream in = new FileInputStream(new File(context().getFilesDir(), "voices/Deepa/voice.properties"))) {
			voice.load(in);
		}
		// The voice is only counted as updated when the unpacked voice.properties carries the
		// version from the update zip.
		assertEquals("1.1", voice.getProperty("version"));
	}

	/** What a list check shows while the stand-in asks for that minimum app version (the app is 59). */
	private String listedWithMinimum(EHJSInterface bridge, String minimum) throws Exception {
		File props = stubData("updates/update.properties");
		Files.writeString(props.toPath(), Files.readString(props.toPath()).replaceAll("minimumVersion=.*", "minimumVersion=" + minimum));
		// The mark is taken before the check so that an earlier showUpdates script is not taken
		// for this one.
		int mark = RecordingWebView.urls.size();
		offMain(() -> {
			bridge.checkForUpdates("list");
			return null;
		});
		return waitFor(() -> sentSince(mark).stream().filter(url -> url.contains("ReadToMeApp.showUpdates(")).findFirst().orElse(null));
	}

	@Test
	public void onlyAnAppAtTheMinimumIsOfferedNewerComponents() throws Exception {
		EHJSInterface bridge = readingScreen();
		String none = "javascript:ReadToMeApp.showUpdates();";
		assertEquals(none, listedWithMinimum(bridge, "60"));
		assertNotEquals(none, listedWithMinimum(bridge, "59"));
		assertNotEquals(none, listedWithMinimum(bridge, "1.17.13.20200316"));
		assertEquals(none, listedWithMinimum(bridge, "1.18.0.0"));
		// v1.1 is older than an installed v2.0, though its later part is greater.
		offMain(() -> {
			// The installed version is raised by plain SQL so that the offered v1.1 is no longer
			// newer, even with a minimum the app meets.
			DatabaseUtility.getDatabase(context()).getOpenHelper().getWritableDatabase().execSQL("UPDATE version SET VERSION = ?", new Object[] {"v2.0"});
			return null;
		});
		assertEquals(none, listedWithMinimum(bridge, "50"));

		// The activity is destroyed while the tasks run: they end without it.
		EHUpdateCenter check = new EHUpdateCenter(app, "check");
		EHDownloadApplyUpdates apply = new EHDownloadApplyUpdates(app, updateList(), "0");
		collected(check, "ehWeakReference");
		collected(apply, "ehWeakReference");
		// Both tasks start only after collected has run on their ehWeakReference fields. The test
		// then only needs both to reach FINISHED.
		check.execute();
		apply.execute();
		waitFor(() -> check.getStatus() == AsyncTask.Status.FINISHED && apply.getStatus() == AsyncTask.Status.FINISHED);
	}

	@Test
	public void wrongMd5NoSpaceAndCancelInstallNothing() throws Exception {
		EHJSInterface bridge = readingScreen();

		JSONArray wrongMd5 = updateList();
		// Only the database entry's checksum is changed. Just that entry's index is applied, so
		// the voice is not involved.
		component(wrongMd5, "righttoread.db").put("md5", BAD_MD5);
		applyUpdates(bridge, wrongMd5, String.valueOf(indexOf(wrongMd5, "righttoread.db")));
		JSONArray back = new JSONArray(showUpdatesArgument(js("ReadToMeApp.showUpdates('")));
		assertEquals(BAD_MD5, component(back, "righttoread.db").getString("md5"));
		assertEquals("v1.0", dbVersion());

		// Zero free and available blocks should stop the install before any download, with the
		// notEnoughSpace alert.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 0, 0);
		applyUpdates(bridge, updateList(), "0,1");
		// The expected script is matched without its closing parenthesis.
		js("ReadToMeApp.displayAlert(\"warning\", \"" + context().getString(R.string.notEnoughSpace) + "\"");

		// Cancelled once started, before its download has run.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
		List<Runnable> started = new ArrayList<>();
		// New tasks are queued in started instead of run, so cancelDownload reaches the bridge
		// before the download has done anything. Running the queue afterwards lets the cancelled
		// task end.
		ShadowPausedAsyncTask.overrideExecutor(started::add);
		int mark = RecordingWebView.urls.size();
		applyUpdates(bridge, updateList(), "0,1");
		offMain(() -> {
			bridge.cancelDownload();
			return null;
		});
		started.forEach(Runnable::run);
		js("$(\"#updateHintText\").text(\"Error! ReadToMe could not be updated successfully. Please try again.\")");
		waitFor(() -> true);
		assertFalse(sentSince(mark).contains("javascript:ReadToMeApp.showUpdates();"));
		assertEquals("v1.0", dbVersion());
		// After the cancel, the close button of the update popup must be enabled again. The
		// database stays at v1.0, and no success call is sent.
		assertTrue(sentSince(mark).contains("javascript:$(\"#closeupdateCenterPopup\").attr(\"disabled\", false);"));
	}
}
