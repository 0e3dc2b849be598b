/*
 * Checks the assets served by the local page server, and that each HTML page plus the shared
 * readtome.js agree with the Java side. For each PAGES entry it fetches the route, confirms a
 * marker text, and looks for definitions of the ReadToMeApp members that Java invokes. It also
 * looks for the bridge calls and route strings the page's controls use. Finally it checks that
 * every ReadToMe.name( call found matches a JavascriptInterface-annotated public method on the
 * bridge registered with the web view.
 */
package com.dalnevo.readtome;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.JavascriptInterface;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Static pages and files; the pages' ReadToMeApp functions and bridge calls against the Java side. */
public class PagesTest extends AppTest {

	/** Per page: the ReadToMeApp members Java sends while it is shown, then the bridge calls and routes its controls make. */
	private static final String[][][] PAGES = {
		{{"/loginScreen", "Log in"},
			{"waitDialog", "displayErrorMessage", "noInternet", "cancelLogin", "displayAlert"},
			{"isEmailValid", "isPasswordValid", "licenseRTM", "cancelLogin", "getLinkForLoginPage", "saveCredentials", "getCredentials"}},
		{{"/downloadAdditionalContent", "download_btn"},
			{"updateProgressBar", "activateInstallButton", "confirmCancelDownload", "setDisplayMessage", "clearTimeOuts",
				"cancelDownload", "displayAlert", "downloadIncomplete"},
			{"downloadExtractEssentialContent", "getBytesDownloaded", "confirmCancelDownload", "cancelDownload"}},
		{{"/readtome", "No book yet"},
			{"updateDownloadStatus", "internetNotAvailable", "displayAlert", "displayNoInternetAlertOnSubRTMPage",
				"checkForUpdates", "pauseReading", "stopReading"},
			{"downloadEhBook", "/getContent"}},
		{{"/readtome", "updateCheckBtn"},
			{"searchAndHighlight", "searchAndHighlightSpellOrPronounce", "stopReading", "pauseReading", "updateDownloadStatus",
				"internetNotAvailable", "removeBookFromList", "showUpdates", "checkForUpdates", "clearTimeOuts", "updateProgressBar",
				"displayAlert", "displayNoInternetAlertOnSubRTMPage", "variables"},
			{"speak", "pause", "stop", "setSpeakingRate", "downloadEhBook", "deleteEHBook", "checkForUpdates", "applyUpdates",
				"getUpdateBytesDownloaded", "cancelDownload", "setWindowFullScreen", "nullifyLicence", "refreshActivity",
				"/loadLibrary", "/readEhBooks", "/ehBookImage", "/wordFeatures", "/deleteContent", "/saveWorkbookResponse",
				"/fetchWorkBookData", "/getLastSyncEvent", "/getTrainingVideoURL", "/getContent"}},
	};

	@Test
	public void pagesAndFilesAreServedAndMatchTheJavaSide() throws Exception {
		startStub(); // generates the book used below
		start();
		assertEquals("application/javascript", type("/js?path=jquery.min.js"));
		assertTrue(get("/js?path=jquery.min.js").contains("jQuery"));
		String shared = get("/js?path=readtome.js");
		assertEquals("text/css", type("/css?path=readtome.css"));
		assertTrue(get("/css?path=readtome.css").contains("{"));
		assertEquals("image/png", type("/img?path=logo.png"));
		// Only the first four bytes are compared: the PNG signature starts with 0x89 followed by
		// PNG.
		assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(getBytes("/img?path=logo.png"), 4));

		// The object registered on the web view under the app name; its annotated public methods
		// are what pages may call.
		Object bridge = shadowOf(app.getEHWebView()).getJavascriptInterface(app.getString(R.string.app_name));
		for (String[][] page : PAGES) {
			// Copying a book into files/content switches /readtome from the no-book page to the
			// reading screen, so this entry must come after the no-book one.
			if (page[0][1].equals("updateCheckBtn")) { // a book downloaded: the reading screen instead of select_book_msg
				File content = new File(app.getFilesDir(), "content");
				content.mkdirs();
				Files.copy(stubData("books/red-apple.eh").toPath(), new File(content, "red-apple.eh").toPath());
			}
			String route = page[0][0];
			assertEquals(route, "text/html", type(route));
			String html = get(route);
			assertTrue(route, html.contains(page[0][1]));
			// Members may be defined in the page or in the shared script, so both are searched as
			// one text.
			String code = html + shared;
			for (String fn : page[1]) {
				// Matches name: function or name: {; the leading \b and the colon that must follow
				// keep a longer name from matching.
				assertTrue(route + " lacks ReadToMeApp." + fn, Pattern.compile("\\b" + fn + "\\s*:\\s*(function\\b|\\{)").matcher(code).find());
			}
			for (String call : page[2]) {
				// Entries starting with / are routes, searched as the start of a quoted string
				// (e.g. '/getContent); the others are searched as ReadToMe.name( calls.
				String text = call.startsWith("/") ? "'" + call : "ReadToMe." + call + "(";
				assertTrue(route + " never calls " + text, code.contains(text));
			}
			// Every bridge call a page makes is a method the bridge offers to pages.
			Matcher calls = Pattern.compile("\\bReadToMe\\.(\\w+)\\(").matcher(code);
			// Also catches calls not listed in PAGES; a name with no annotated method fails, with
			// the name as the message.
			while (calls.find()) {
				assertNotNull(calls.group(1), Arrays.stream(bridge.getClass().getMethods())
						.filter(m -> m.getName().equals(calls.group(1)) && m.isAnnotationPresent(JavascriptInterface.class))
						.findFirst().orElse(null));
			}
		}
	}
}
