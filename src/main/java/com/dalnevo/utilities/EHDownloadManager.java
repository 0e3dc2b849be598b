/*
 * Downloads a JSON manifest over HTTP and keeps it in shared preferences. It then downloads each
 * component the manifest lists on a background thread, and afterwards tells the activity whether
 * all content arrived. getDownloadJson fills the jsonString field and must run before execute(),
 * because doInBackground parses that field rather than fetching anything. Each entry of the
 * "components" array is handed, together with this task, to
 * Utility.downloadExtractEssentialContent. The activity is held only through a weak reference, and
 * onPostExecute either refreshes it or calls a JavaScript function in its web view.
 */
package com.dalnevo.utilities;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.dalnevo.readtome.R;
import com.dalnevo.readtome.ui.ReadToMe;
import com.dalnevo.readtome.utility.CustomStackTrace;
import com.dalnevo.readtome.utility.Utility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * EHDownloadManager is the base downloading element. Here we download the JSON, and then download the components it lists in the background.
 */

public class EHDownloadManager extends AsyncTask<Void, Void, Void> {

    /**
     * Raw manifest text, null until getDownloadJson succeeds, and the only input doInBackground
     * parses.
     */
    private String jsonString;
    private String jsonDownloadUrl;
    /**
     * Progress counters start at zero; this class only stores them and exposes them through the
     * public getters and setters below.
     */
    private long totalSize_bytes;
    private long bytesDownloaded;

    /**
     * Weak so that a running download does not keep the activity from being collected;
     * onPostExecute checks for null before using it.
     */
    private WeakReference<ReadToMe> readToMeReference;

    public EHDownloadManager(ReadToMe readToMe, String jsonDownloadUrl) {
        this.readToMeReference = new WeakReference<>(readToMe);
        this.jsonDownloadUrl = jsonDownloadUrl;
        this.totalSize_bytes = 0;
        this.bytesDownloaded = 0;
    }

    /**
     * Fetches the manifest and returns it. On HTTP 200 the body is stored and returned, and on any
     * other status null is returned. On a malformed URL or an I/O error the exception is logged
     * and the current jsonString is returned, which stays null unless an earlier call stored one.
     */
    public String getDownloadJson() {
        Log.v(this.toString(), "Starting download for JSON.");
        HttpURLConnection urlConnection = null;
        try {
            URL link = new URL(jsonDownloadUrl);
            urlConnection = (HttpURLConnection) link.openConnection();
            urlConnection.connect();
            if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // Read the file
                BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line = null;
                // readLine strips line terminators, so lines are joined with no separator; JSON
                // treats those breaks as insignificant whitespace, so parsing is unaffected.
                while ((line = br.readLine()) != null)
                    sb.append(line);
                br.close();
                jsonString = sb.toString();
                Log.v(this.toString(), "JSON: " + jsonString);
                // Persists the manifest in the app's private preferences under the key named by
                // the essentialContentJSON resource, replacing any earlier copy.
                new SharedPreferencesEditor(readToMeReference.get(), readToMeReference.get().getString(R.string.app_namespace), Activity.MODE_PRIVATE)
                        .setParameter(readToMeReference.get().getString(R.string.essentialContentJSON), jsonString);
                Log.v(this.toString(), "JSON received: " + jsonString);
            } else {
                Log.e(this.toString(), "Could not connect to website.");
                Log.e(this.toString(), "Response code: " + urlConnection.getResponseCode() + " and message: " + urlConnection.getResponseMessage());
                return null;
            }

        } catch (MalformedURLException e) {
            Log.e(this.toString(), "Malformed exception.");
            e.printStackTrace(CustomStackTrace.getStackTraceWriter(e));
        } catch (IOException e) {
            Log.e(this.toString(), "IOException in downloading JSON.");
            e.printStackTrace(CustomStackTrace.getStackTraceWriter(e));
        } finally {
            // Runs on every path, including the early null return for a non-200 status.
            if (urlConnection != null)
                urlConnection.disconnect();
        }
        return jsonString;
    }

    public void setDownloadSize(long sizeOfDownload) {
        this.totalSize_bytes = sizeOfDownload;
    }

    public long getDownloadSize() {
        return this.totalSize_bytes;
    }

    public long getBytesDownloaded() {
        return bytesDownloaded;
    }

    public void setBytesDownloaded(long bytesDownloaded) {
        this.bytesDownloaded = bytesDownloaded;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Runs off the UI thread and parses the manifest fetched earlier. A missing or malformed
     * "components" array throws JSONException, which is logged, so no component is downloaded but
     * onPostExecute still runs.
     */
    @Override
    protected Void doInBackground(Void... params) {
        // Parse the JSON.
        try {
            JSONObject jsonBlob = new JSONObject(jsonString);
            JSONArray componentsArray = jsonBlob.getJSONArray("components");
            Log.v(this.toString(), "Components array size: " + componentsArray.length());
            for (int i = 0; i < componentsArray.length(); i++) {
                JSONObject componentJSON = componentsArray.getJSONObject(i);
                // Cancellation is checked only between components, so a component already being
                // downloaded finishes before the loop stops.
                if (!isCancelled()) {
                    Utility.downloadExtractEssentialContent(readToMeReference, this, componentJSON);
                } else {
                    Log.v(this.toString(), "Cancelling ASYNC Task.");
                    break;
                }
            }
        } catch (JSONException e) {
            Log.e(this.toString(), "JSON Exception seen.");
            e.printStackTrace(CustomStackTrace.getStackTraceWriter(e));
        }
        return null;
    }

    /**
     * AsyncTask calls this on the UI thread only when the task was not cancelled, and calls
     * onCancelled instead otherwise; Utility.checkEssentialContent then decides between the two
     * outcomes.
     */
    @Override
    protected void onPostExecute(Void aVoid) {
        // The activity may have been destroyed while the download ran.
        if (readToMeReference.get() == null) {
            return;
        }
        // Go to next screen
        if (Utility.checkEssentialContent(readToMeReference)) {
            Log.v(readToMeReference.get().toString(), "Loading the normal rtm screen.");
            readToMeReference.get().refreshActivity();
        } else {
            Log.e(readToMeReference.get().toString(), "All content could not be downloaded.");
            // Calls downloadIncomplete in the page loaded in the activity's web view, so the
            // failure is reported to the page rather than to native UI.
            readToMeReference.get().getEHWebView().loadUrl("javascript:ReadToMeApp.downloadIncomplete()");
        }
    }
}
