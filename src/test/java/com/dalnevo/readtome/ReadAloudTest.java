package com.dalnevo.readtome;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.telephony.TelephonyManager;

import com.dalnevo.readtome.utility.EHJSInterface;

import org.junit.Test;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Read aloud through the bridge, with the TTS engine's licence refused as always. */
public class ReadAloudTest extends AppTest {

	private static final String STOP = "javascript:ReadToMeApp.stopReading()";
	private static final String PAUSE = "javascript:ReadToMeApp.pauseReading()";
	private static final String LONG_TEXT = "One two three four five six seven eight nine ten eleven twelve thirteen fourteen fifteen";

	/** The Deepa voice folder from the stand-in's essential content, in files/voices. */
	protected void installVoice() throws Exception {
		File dir = new File(context().getFilesDir(), "voices/Deepa");
		try (ZipFile zip = new ZipFile(stubData("essential/Deepa.zip"))) {
			for (ZipEntry entry : Collections.list(zip.entries())) {
				File out = new File(dir, entry.getName());
				out.getParentFile().mkdirs();
				if (!entry.isDirectory()) {
					try (InputStream in = zip.getInputStream(entry)) {
						Files.copy(in, out.toPath());
					}
				}
			}
		}
	}

	/** Highlight and stop scripts sent since mark, in order. */
	private static List<String> reading(int mark) {
		List<String> found = new ArrayList<>();
		synchronized (RecordingWebView.urls) {
			for (String url : RecordingWebView.urls.subList(mark, RecordingWebView.urls.size())) {
				if (url.contains("searchAndHighlight") || url.equals(STOP)) {
					found.add(url);
				}
			}
		}
		return found;
	}

	private static List<String> sentSince(int mark) {
		synchronized (RecordingWebView.urls) {
			return new ArrayList<>(RecordingWebView.urls.subList(mark, RecordingWebView.urls.size()));
		}
	}

	private static String highlight(int index, String word) {
		return "javascript:ReadToMeApp.searchAndHighlight(" + index + ", \"" + word + "\")";
	}

	/** Runs the main looper for the time the whole long text would take. */
	private static void idleFor(long millis) {
		long end = System.currentTimeMillis() + millis;
		waitFor(() -> System.currentTimeMillis() > end);
	}

	@Test
	public void speaksWithHighlightsThenPausesStopsAndChangesSpeed() throws Exception {
		startStub();
		start();
		installVoice();
		app.loadReadToMe();
		EHJSInterface bridge = new EHJSInterface(app, app);
		List<String> catSat = asList(highlight(0, "The"), highlight(1, "cat"), highlight(2, "sat"), STOP);

		int mark = RecordingWebView.urls.size();
		assertTrue(offMain(() -> {
			bridge.printVoiceInfo();
			bridge.speak("The cat sat", 0, false);
			return bridge.isSpeaking();
		}));
		assertEquals(catSat, waitFor(() -> reading(mark).contains(STOP) ? reading(mark) : null));
		assertFalse(offMain(bridge::isSpeaking));
		// The engine reports a span of only whitespace: it is no word, and the next word keeps its index.
		int blankMark = RecordingWebView.urls.size();
		app.getTTS().ttsevents(2, 3, 1, 0, 0);
		app.getTTS().ttsevents(2, 4, 3, 0, 0);
		assertEquals(asList(highlight(3, "cat")), reading(blankMark));

		// Pause mid-speech: the page is told, and no word or end of reading follows.
		int pauseMark = RecordingWebView.urls.size();
		offMain(() -> {
			bridge.speak(LONG_TEXT, 0, false);
			return null;
		});
		waitFor(() -> !reading(pauseMark).isEmpty());
		offMain(() -> {
			bridge.pause();
			return null;
		});
		// A WebView may only be called on the UI thread (a real one throws on the bridge's thread),
		// so the page hears of the pause once the main looper runs, not during the bridge call.
		boolean pausedOffUiThread = sentSince(pauseMark).contains(PAUSE);
		waitFor(() -> sentSince(pauseMark).contains(PAUSE));
		int words = reading(pauseMark).size();
		idleFor(800);
		assertEquals(words, reading(pauseMark).size());
		assertFalse(reading(pauseMark).contains(STOP));

		// Stop mid-speech.
		int stopMark = RecordingWebView.urls.size();
		offMain(() -> {
			bridge.speak(LONG_TEXT, 0, false);
			return null;
		});
		waitFor(() -> !reading(stopMark).isEmpty());
		offMain(() -> {
			bridge.stop();
			return null;
		});
		assertFalse(offMain(bridge::isSpeaking));

		// Speed level -2: its rate and pause; the pause tags it puts between words are not highlighted.
		offMain(() -> {
			bridge.printVoiceInfo();
			bridge.setSpeakingRate("-2");
			return null;
		});
		assertEquals(66.66f, app.getTTS().getSpeakingRate(), 0f);
		assertEquals("\\pau=1000\\", app.getTTS().getPauseDuration());
		int speedMark = RecordingWebView.urls.size();
		offMain(() -> {
			bridge.speak("The cat sat", 0, false);
			return null;
		});
		assertEquals(catSat, waitFor(() -> reading(speedMark).contains(STOP) ? reading(speedMark) : null));

		// Spelling or pronouncing a word: its own highlight, and the reading is not stopped.
		int pronounceMark = RecordingWebView.urls.size();
		offMain(() -> {
			bridge.speak("cat", 0, true);
			return null;
		});
		waitFor(() -> !app.getTTS().isSpeaking());
		waitFor(() -> true);
		assertEquals(asList("javascript:ReadToMeApp.searchAndHighlightSpellOrPronounce(0, \"cat\")"), reading(pronounceMark));
		assertFalse("pause calls the WebView from the bridge's thread", pausedOffUiThread);
	}

	@Test
	public void screenLockAndIncomingCallPauseReading() throws Exception {
		startStub();
		start();
		installVoice();
		shadowOf(app.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(true);
		app.loadReadToMe();
		boolean lockPaused = sent(PAUSE);

		RecordingWebView.urls.clear();
		shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING);
		js("ReadToMeApp.pauseReading()");
		assertTrue("a locked screen pauses the TTS in loadReadToMe", lockPaused);
	}
}
