package com.dalnevo.readtome;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import com.dalnevo.readtome.database.DatabaseUtility;
import com.dalnevo.readtome.database.MisDatabaseUtility;
import com.dalnevo.readtome.ui.ReadToMe;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager10;
import org.robolectric.shadows.ShadowArscAssetManager14;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import stubserver.StubServer;

/** Starts the app as it joins itself, records what Java tells the page, and waits for its threads. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppTest.RecordingWebView.class, AppTest.DeviceAssetList.class})
public abstract class AppTest {

	/** Records every URL loaded; javascript: URLs run in the shown page, so they don't navigate. */
	@Implements(WebView.class)
	public static class RecordingWebView extends ShadowWebView {
		public static final List<String> urls = Collections.synchronizedList(new ArrayList<>());

		@Implementation
		protected void loadUrl(String url) {
			// A device's web view refuses calls from other threads.
			if (Looper.myLooper() != Looper.getMainLooper()) {
				throw new IllegalStateException("WebView called off the UI thread: " + url);
			}
			urls.add(url);
			if (!url.startsWith("javascript:")) {
				super.loadUrl(url);
			}
		}
	}

	/** A device lists one level of assets ("databases"), where the host lists every file path. */
	@Implements(value = AssetManager.class, isInAndroidSdk = false)
	public static class DeviceAssetList extends ShadowArscAssetManager14 {
		@Implementation
		protected static String[] nativeList(long ptr, String path) throws IOException {
			Set<String> names = new LinkedHashSet<>();
			for (String name : ShadowArscAssetManager10.nativeList(ptr, path)) {
				names.add(name.split("/")[0]);
			}
			return names.toArray(new String[0]);
		}
	}

	protected ActivityController<ReadToMe> controller;
	protected ReadToMe app;
	protected StubServer stub;

	@Before
	public void resetApp() throws Exception {
		// The app keeps these in statics, which outlive one test's application.
		setStatic(MisDatabaseUtility.class, "MISINSTANCE", null);
		setStatic(DatabaseUtility.class, "INSTANCE", null);
		setStatic(ReadToMe.class, "count", 0);
		RecordingWebView.urls.clear();
		// A device has an Android id; the host has none unless set.
		Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, "5c0ffee15bad1dea");
	}

	@After
	public void stopApp() throws Exception {
		if (controller != null && !controller.get().isDestroyed()) {
			controller.pause().stop().destroy();
		}
		// The app's tasks share one serial queue in this JVM, and their requests have no time-out:
		// one cut off by the stand-in's stop would wait for ever and hold the queue for later tests.
		CountDownLatch tasksDone = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(tasksDone::countDown);
		assertTrue("an app task is still running", tasksDone.await(20, TimeUnit.SECONDS));
		if (stub != null) {
			stub.stop();
		}
	}

	protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** What the collector does to a task's weak reference once its activity has been destroyed. */
	protected static void collected(Object task, String name) throws Exception {
		Field field = task.getClass().getDeclaredField(name);
		field.setAccessible(true);
		((WeakReference<?>) field.get(task)).clear();
	}

	protected Context context() {
		return RuntimeEnvironment.getApplication();
	}

	protected ReadToMe start() {
		controller = Robolectric.buildActivity(ReadToMe.class).setup();
		return app = controller.get();
	}

	/** The activity ReadToMe started last (refreshActivity), set up in its place. */
	protected ReadToMe restarted() {
		Intent next = waitFor(() -> shadowOf(app).getNextStartedActivity());
		controller.destroy();
		controller = Robolectric.buildActivity(ReadToMe.class, next).setup();
		return app = controller.get();
	}

	protected StubServer startStub() throws Exception {
		return stub = StubServer.start(StubServer.PORT, new File("target/stub-data"));
	}

	protected File stubData(String path) {
		return new File("target/stub-data", path);
	}

	/** Runs the main looper until the value is there. */
	protected static <T> T waitFor(Supplier<T> value) {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			T t = value.get();
			if (t != null && !Boolean.FALSE.equals(t)) {
				return t;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("timed out");
		return null;
	}

	/** The first script Java sent to the page that contains the text, once it has been sent. */
	protected static String js(String text) {
		return waitFor(() -> {
			synchronized (RecordingWebView.urls) {
				for (String url : RecordingWebView.urls) {
					if (url.startsWith("javascript:") && url.contains(text)) {
						return url;
					}
				}
			}
			return null;
		});
	}

	protected static boolean sent(String text) {
		synchronized (RecordingWebView.urls) {
			for (String url : RecordingWebView.urls) {
				if (url.contains(text)) {
					return true;
				}
			}
		}
		return false;
	}

	/** Room refuses the main thread. */
	protected static <T> T offMain(Callable<T> call) throws Exception {
		ExecutorService executor = Executors.newSingleThreadExecutor();
		try {
			return executor.submit(call).get();
		} finally {
			executor.shutdown();
		}
	}

	/** GET from the app's page server. */
	protected static String get(String path) throws Exception {
		return new String(getBytes(path), StandardCharsets.UTF_8);
	}

	protected static byte[] getBytes(String path) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:8080" + path).openConnection();
		try (InputStream in = connection.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toByteArray();
		} finally {
			connection.disconnect();
		}
	}

	protected static String type(String path) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:8080" + path).openConnection();
		try {
			return connection.getContentType();
		} finally {
			connection.disconnect();
		}
	}
}
