/*
 * Each test starts ReadToMe and, where needed, the stub server, and puts books or databases into
 * the app's storage. It then calls the app's page server over HTTP or the app's static methods,
 * and checks the replies and the MIS database rows they leave. Log rows are polled with waitFor
 * rather than read once.
 */
package com.dalnevo.readtome;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalnevo.readtome.database.MisDatabaseUtility;
import com.dalnevo.readtome.database.entities.MisUserActivity;
import com.dalnevo.readtome.server.ReadToMeServer;
import com.dalnevo.readtome.utility.CustomStackTrace;
import com.dalnevo.readtome.utility.Utility;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Reading a page, word features, workbook answers, the activity log and error reports. */
public class BookTest extends AppTest {

	/**
	 * Form-encodes a query value, so "Page Turned" becomes "Page+Turned" and a path's slashes
	 * become %2F.
	 */
	protected static String q(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	protected List<MisUserActivity> activities() throws Exception {
		return offMain(() -> MisDatabaseUtility.getMISDatabase(app).misUserActivityDAO().getAllMisData());
	}

	/** The first logged row of that activity whose details hold the text, once it is there. */
	protected MisUserActivity activity(String name, String text) {
		// A null result keeps waitFor polling; a DAO failure is rethrown and ends the test at
		// once.
		return waitFor(() -> {
			try {
				return activities().stream().filter(a -> name.equals(a.getActivity()) && a.getDetails().contains(text))
						.findFirst().orElse(null);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	@Test
	public void aPageIsReadWithItsImageAndLogged() throws Exception {
		startStub();
		start();
		File book = new File(context().getFilesDir(), "content/red-apple.eh");
		book.getParentFile().mkdirs();
		Files.copy(stubData("books/red-apple.eh").toPath(), book.toPath());
		// The pageInstruction value becomes the logged activity's name, and each request appends
		// its own pageNo.
		String read = "/readEhBooks?ehBookPath=" + q(book.getPath()) + "&chapterNo=1&voiceName=Deepa&speed=1&pageInstruction=" + q("Page Turned");

		JSONObject page = new JSONObject(get(read + "&pageNo=1"));
		assertEquals(1, page.getInt("pageNo"));
		assertEquals("Deepa", page.getString("voiceName"));
		assertTrue(page.getJSONArray("contentJson").length() > 0);
		assertTrue(page.getJSONArray("contentJson").getJSONObject(0).getString("word").length() > 0);
		// The image request spells its parameter ehbookPath, and it takes the page's imageData as
		// the path inside the book.
		String image = "/ehBookImage?ehbookPath=" + q(book.getPath()) + "&imagePath=" + q(page.getString("imageData"));
		assertEquals("image/png", type(image));
		assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(getBytes(image), 4));
		activity("Page Turned", "pageNo = 1");

		// Asking for page 9 must give a JSON object with an error key rather than a page.
		assertTrue(new JSONObject(get(read + "&pageNo=9")).has("error"));
	}

	@Test
	public void wordFeaturesComeFromTheWordFeaturesDatabase() throws Exception {
		startStub();
		start();
		File db = context().getDatabasePath("righttoread.db");
		db.getParentFile().mkdirs();
		// The word features are read from this copy of righttoread.db, so it must be in place
		// before the first request.
		Files.copy(stubData("essential/righttoread.db").toPath(), db.toPath());

		JSONObject meaning = new JSONObject(get("/wordFeatures?mode=dictionary&word=Apple&dictionarySource=wordnet&sourceLang=en"));
		assertEquals("apple", meaning.getString("dictionary_word"));
		assertTrue(meaning.getString("noun").contains("fruit"));
		assertEquals("{\"error\":\"Word not found.\"}", get("/wordFeatures?mode=dictionary&word=zebra&dictionarySource=wordnet&sourceLang=en"));
		assertEquals("manzana", new JSONObject(get("/wordFeatures?mode=translate&word=apple&language=es&target=Spanish")).getString("translation"));
		assertEquals("ap-ple", new JSONObject(get("/wordFeatures?mode=pronounce&word=apple&source=en")).getString("syllable"));
		// zebra, which the dictionary lookup does not find, comes back unsplit as its own
		// syllable.
		assertEquals("zebra", new JSONObject(get("/wordFeatures?mode=pronounce&word=zebra&source=en")).getString("syllable"));
		JSONArray pictures = new JSONArray(get("/wordFeatures?mode=pictureDictionary&word=fruit&pictureDictionarySource=rtm"));
		assertEquals("apple", pictures.getJSONObject(0).getString("keyWord"));
		assertTrue(pictures.getJSONObject(0).getString("imgData").startsWith("data:image/png;base64,"));
	}

	@Test
	public void theLastWorkbookAnswerOfAPageIsFetched() throws Exception {
		start();
		String save = "/saveWorkbookResponse?bookName=red-apple&pageNo=2&buttonEventType=save&systemPath=" + q("/books/red-apple")
				+ "&isGated=N&answerJson=";
		assertTrue(get(save + q("{\"q1\":\"a\"}")).contains("Success"));
		// Answers are ordered by their entry time, which counts whole seconds.
		Thread.sleep(1100);
		// The 1.1 s wait puts the second answer's entry time a second later, so that answer sorts
		// last.
		assertTrue(get(save + q("{\"q1\":\"b\"}")).contains("Success"));
		// The reply is a JSON string holding the answer's text, so nextValue returns that text
		// rather than an object.
		assertEquals("{\"q1\":\"b\"}", new JSONTokener(get("/fetchWorkBookData?bookName=red-apple&pageNo=2")).nextValue());
		// A page with no saved answer gives an object keyed "Error", with a capital E.
		assertTrue(new JSONObject(get("/fetchWorkBookData?bookName=red-apple&pageNo=3")).has("Error"));
	}

	@Test
	public void activitiesAndErrorsAreLoggedInTheMisDatabase() throws Exception {
		start();
		get("/saveUserActivity?activity=Opened&details=" + q("book red-apple"));
		// Empty text matches any details, so this takes the first Opened row.
		MisUserActivity row = activity("Opened", "");
		assertEquals("book red-apple", row.getDetails());
		assertEquals(Utility.getSessionId(), row.getSessionId());
		assertEquals(Utility.getAndroidOsInfo(), row.getOs());
		assertTrue(row.getOther().contains("TIME_ZONE"));
		Map<String, String> closed = new HashMap<>();
		closed.put("activity", "Closed");
		closed.put("details", "no other");
		// Even with other set to null, the saved row's other field still gains the time zone.
		closed.put("other", null);
		// Called off the main thread because it writes through Room.
		offMain(() -> ReadToMeServer.saveUserActivity(closed));
		assertTrue(activity("Closed", "no other").getOther().contains("TIME_ZONE"));

		// Building the stack trace also logs an Error activity whose details hold the exception's
		// toString.
		CustomStackTrace.getStackTraceWriter(new Exception("boom"));
		activity("Error", "java.lang.Exception: boom");
	}
}
