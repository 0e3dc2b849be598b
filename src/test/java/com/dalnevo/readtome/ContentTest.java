/*
 * Each test starts ReadToMe against the stub server and drives the JavaScript bridge the way the
 * page would, through onBridge on a separate looper thread. It then waits with js for the scripts
 * Java sends back, and checks what landed in the app's files and databases. Free space and
 * connectivity are set per test through Robolectric shadows, so the order of those calls decides
 * which check a bridge call meets first.
 */
package com.dalnevo.readtome;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;

import com.dalnevo.readtome.utility.EHJSInterface;
import com.dalnevo.utilities.EHDownloadManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

/** Essential content, the catalogue and book download, the library and deleting books, the training video. */
public class ContentTest extends AppTest {

	/**
	 * Made on first use by onBridge and shared by later calls in the same test.
	 */
	private HandlerThread javaBridge;

	@After
	public void stopBridge() {
		if (javaBridge != null) {
			// quitSafely lets calls that are already posted finish before the thread stops.
			javaBridge.quitSafely();
		}
	}

	/** Runs a bridge call as the web view does: on its own looper thread, off the main thread. */
	protected void onBridge(Runnable call) throws Exception {
		if (javaBridge == null) {
			javaBridge = new HandlerThread("JavaBridge");
			javaBridge.start();
		}
		// A FutureTask makes get wait for the call and rethrow, on the test thread, any exception
		// the call threw.
		FutureTask<Void> task = new FutureTask<>(call, null);
		new Handler(javaBridge.getLooper()).post(task);
		task.get();
	}

	protected EHJSInterface bridge() {
		// The bridge is the object the activity registered on its web view under the name
		// ReadToMe.
		return (EHJSInterface) shadowOf(app.getEHWebView()).getJavascriptInterface("ReadToMe");
	}

	/** 4 GB free on the storage Utility measures. */
	protected static void plentyOfSpace() {
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 20, 1 << 20);
	}

	protected void noInternet() {
		// The connectivity check sees a null active network as no internet.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	@Test
	public void essentialContentIsDownloadedInstalledAndTheActivityRefreshed() throws Exception {
		startStub();
		start();
		plentyOfSpace();
		EHJSInterface bridge = bridge();
		long total = 0;
		// The expected progress total is the sum of every file the stub serves as essential
		// content.
		for (File component : stubData("essential").listFiles()) {
			total += component.length();
		}
		onBridge(bridge::downloadExtractEssentialContent);
		// A progress report of 0, 0 and this total must be sent.
		js("javascript:ReadToMeApp.updateProgressBar(0, 0, " + total + ");");
		// The install ends by starting a fresh ReadToMe, which restarted waits for and sets up.
		restarted();
		assertEquals(total, bridge.getBytesDownloaded());
		assertArrayEquals(Files.readAllBytes(stubData("essential/righttoread.db").toPath()),
				Files.readAllBytes(context().getDatabasePath("righttoread.db").toPath()));
		assertTrue(new File(context().getFilesDir(), "voices/Deepa/voice.properties").isFile());
		assertFalse(sent("downloadIncomplete"));

		// The activity is destroyed while the download runs: the task ends without it.
		EHDownloadManager download = new EHDownloadManager(app, context().getString(R.string.ESSENTIALCONTENT_DOWNLOAD_URL));
		// Fetched off the main thread before the reference is cleared, so only the task's own run
		// meets the lost activity.
		offMain(download::getDownloadJson);
		collected(download, "readToMeReference");
		download.execute();
		waitFor(() -> download.getStatus() == AsyncTask.Status.FINISHED);
	}

	@Test
	public void essentialContentNeedsInternetAndSpace() throws Exception {
		startStub();
		start();
		// With no download running, confirming a cancel only reactivates the install button.
		onBridge(bridge()::confirmCancelDownload);
		js("javascript:ReadToMeApp.activateInstallButton();");
		// Space is not set up yet, and Robolectric reports none, so the space warning comes back.
		onBridge(bridge()::downloadExtractEssentialContent);
		js("javascript:ReadToMeApp.displayAlert(\"warning\", \"Not enough space\", ");
		noInternet();
		// Space is still missing, yet this call must send the internet warning.
		onBridge(bridge()::downloadExtractEssentialContent);
		js("javascript:ReadToMeApp.displayAlert(\"warning\", \"No internet\", ");
		assertFalse(sent("updateProgressBar"));
	}

	@Test
	public void cancellingTheEssentialDownloadResetsThePage() throws Exception {
		startStub();
		start();
		plentyOfSpace();
		// The task waits in the queue until the user has cancelled it.
		List<Runnable> queued = new ArrayList<>();
		// Tasks are held in this list instead of running, so the cancel happens before the
		// download starts.
		ShadowPausedAsyncTask.overrideExecutor(queued::add);
		onBridge(bridge()::downloadExtractEssentialContent);
		js("ReadToMeApp.updateProgressBar(");
		onBridge(bridge()::confirmCancelDownload);
		js("javascript:ReadToMeApp.confirmCancelDownload(\"Cancel download\", ");
		onBridge(bridge()::cancelDownload);
		js("javascript:ReadToMeApp.activateInstallButton();");
		js("javascript:$(\".progress-bar\").css(\"width\", \"0%\");");
		js("javascript:$(\".percentage\").text(\"0%\");");
		// Running the held task after the cancel must neither restart the activity nor install
		// anything.
		queued.forEach(Runnable::run);
		waitFor(() -> true);
		assertEquals(null, shadowOf(app).getNextStartedActivity());
		assertFalse(sent("downloadIncomplete"));
		assertFalse(context().getDatabasePath("righttoread.db").exists());
		assertFalse(new File(context().getFilesDir(), "voices/Deepa").exists());
	}

	@Test
	public void aCatalogueBookIsDownloadedIntoTheLibrary() throws Exception {
		startStub();
		start();
		plentyOfSpace();
		JSONArray catalogue = new JSONArray(get("/getContent"));
		// The stub's catalogue has two entries, and the second one is red-apple.
		assertEquals(2, catalogue.length());
		JSONObject book = catalogue.getJSONObject(1);
		assertEquals("red-apple", book.getString("id"));
		assertEquals("The Red Apple", book.getString("filedisplayname"));
		// The catalogue entry goes to the bridge as JSON text.
		onBridge(() -> bridge().downloadEhBook(book.toString()));
		js("javascript:ReadToMeApp.updateDownloadStatus('red-apple',true)");
		assertArrayEquals(Files.readAllBytes(stubData("books/red-apple.eh").toPath()),
				Files.readAllBytes(new File(context().getFilesDir(), "content/red-apple.eh").toPath()));
	}

	@Test
	public void aBookDownloadNeedsInternetSpaceAndAWorkingAddress() throws Exception {
		startStub();
		start();
		// A tiny book at an address the stub doesn't serve: the first call fails only on space,
		// the second on the address.
		String bad = "{\"id\":\"bad\",\"filedisplayname\":\"Bad\",\"filesize\":0.01,\"url\":\"http://localhost:8081/files/books/none.eh\"}";
		onBridge(() -> bridge().downloadEhBook(bad));
		js("javascript:ReadToMeApp.displayAlert(\"warning\", \"There is not enough space to download this book.\", ");
		plentyOfSpace();
		onBridge(() -> bridge().downloadEhBook(bad));
		js("javascript:ReadToMeApp.updateDownloadStatus('bad',false)");
		// The content folder exists but is empty, so nothing from the failed download was kept.
		assertArrayEquals(new String[0], new File(context().getFilesDir(), "content").list());
		noInternet();
		// Without internet, even a working address is refused before any file is written.
		onBridge(() -> bridge().downloadEhBook(bad.replace("none", "red-apple")));
		js("javascript:ReadToMeApp.internetNotAvailable()");
		assertArrayEquals(new String[0], new File(context().getFilesDir(), "content").list());
	}

	@Test
	public void theLibraryListsBooksAndDeletesOnlyBooksInIt() throws Exception {
		startStub();
		start();
		File content = new File(context().getFilesDir(), "content");
		content.mkdirs();
		for (String id : new String[] {"red-apple", "little-boat"}) {
			Files.copy(stubData("books/" + id + ".eh").toPath(), new File(content, id + ".eh").toPath());
		}
		JSONArray library = new JSONArray(get("/loadLibrary"));
		assertEquals(2, library.length());
		// little-boat is listed first, though it was copied second.
		assertEquals("little-boat", library.getJSONObject(0).getString("id"));
		assertEquals("The Little Boat", library.getJSONObject(0).getString("title"));
		assertEquals("red-apple", library.getJSONObject(1).getString("id"));
		assertEquals("The Red Apple", library.getJSONObject(1).getString("title"));
		JSONObject delete = new JSONObject(get("/deleteContent"));
		assertTrue(delete.getString("htmlContent").contains("deleteContentBooks"));
		// The delete page carries the same list as /loadLibrary.
		assertEquals(library.toString(), new JSONArray(delete.getString("jsonData")).toString());

		File outside = new File(context().getFilesDir(), "x.eh");
		Files.copy(stubData("books/red-apple.eh").toPath(), outside.toPath());
		// "../x" would name files/x.eh outside the content folder; it must be left alone and not
		// reported as removed.
		onBridge(() -> bridge().deleteEHBook(new String[] {"../x", "red-apple"}));
		js("javascript:ReadToMeApp.removeBookFromList('red-apple')");
		assertFalse(new File(content, "red-apple.eh").exists());
		assertTrue(new File(content, "little-boat.eh").exists());
		assertTrue(outside.exists());
		assertFalse(sent("removeBookFromList('../x')"));
	}

	@Test
	public void theTrainingVideoAddressComesFromTheServer() throws Exception {
		startStub();
		start();
		// The reply body is the bare URL, not JSON.
		assertEquals("http://localhost:8081/files/video/training.mp4", get("/getTrainingVideoURL"));
	}
}
