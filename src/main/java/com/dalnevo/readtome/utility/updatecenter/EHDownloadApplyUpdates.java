/*
 * Downloads and applies a chosen subset of update entries from a JSON array on a background
 * thread, then reports the outcome to the web view through JavaScript. The constructor copies
 * every array entry into a map keyed by its position. doInBackground parses the comma-separated
 * index string and hands each selected entry, together with this task, to
 * Utility.downloadApplyUpdates; each success removes the entry from the map and is counted.
 * onPostExecute always calls showUpdates; if the count falls short of the array length, it calls
 * it again with the leftover entries and disables the download buttons.
 */
package com.dalnevo.readtome.utility.updatecenter;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.dalnevo.readtome.R;
import com.dalnevo.readtome.ui.ReadToMe;
import com.dalnevo.readtome.utility.CustomStackTrace;
import com.dalnevo.readtome.utility.EHWebView;
import com.dalnevo.readtome.utility.Utility;
import com.dalnevo.utilities.SharedPreferencesEditor;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EHDownloadApplyUpdates extends AsyncTask<Void, Void, Void> {

    /**
     * A weak reference does not keep the context alive, so any get() may return null;
     * onPostExecute checks for that, and doInBackground catches the resulting
     * NullPointerException.
     */
    private WeakReference<Context> ehWeakReference;
    private SharedPreferencesEditor sharedPreferencesEditor;
    private JSONArray updateJSONArray;
    private String updateIndicesString;
    /**
     * Holds every array entry until its download succeeds, so after doInBackground it holds the
     * failed entries and any entries whose index was never selected.
     */
    private HashMap<Integer, JSONObject> jsonObjectsRemaining;
    /**
     * Compared with the full array length, not with the number of selected indices. Example: with
     * 3 entries and indices "0,2" both succeeding, 2 ≠ 3, so entry 1 is reported as remaining.
     */
    private int nDownloadedSuccessfully;
    private long updateSizeBytes;
    private long bytesDownloaded;

    public EHDownloadApplyUpdates(Context ehContext, JSONArray jsonArray, String updateIndicesString) {

        ehWeakReference = new WeakReference<>(ehContext);

        if (sharedPreferencesEditor == null) {
            sharedPreferencesEditor = new SharedPreferencesEditor(ehWeakReference.get(),
                    ehWeakReference.get().getString(R.string.app_namespace),
                    Context.MODE_PRIVATE);
        }

        updateJSONArray = jsonArray;
        this.updateIndicesString = updateIndicesString;

        // Initialize the size.
        updateSizeBytes = 0;
        bytesDownloaded = 0;
        nDownloadedSuccessfully = 0;

        // Initialize the json objects remaining.
        jsonObjectsRemaining = new HashMap<>();
        try {
            // If getJSONObject throws partway through, the map keeps only the entries read before
            // the bad one.
            for( int i = 0 ; i < updateJSONArray.length() ; i++ ) {
                jsonObjectsRemaining.put(i, updateJSONArray.getJSONObject(i));
            }
        } catch (JSONException ex) {
            ex.printStackTrace(CustomStackTrace.getStackTraceWriter(ex));
        }
    }

    public void setDownloadSize(long size) {
        updateSizeBytes = size;
    }

    public long getDownloadSize() {
        return updateSizeBytes;
    }

    public long getBytesDownloaded() {
        return bytesDownloaded;
    }

    public void setBytesDownloaded(long bytes) {
        bytesDownloaded = bytes;
    }

    @Override
    protected Void doInBackground(Void... params) {

        try {

            String updatesFolderLocation = ehWeakReference.get().getApplicationContext().getFilesDir().getAbsolutePath() + File.separator + "updates";
            Log.v(this.toString(), "Updates folder path: " + updatesFolderLocation);

            File updatesDirectory = new File(updatesFolderLocation);
            if (!updatesDirectory.exists()) {
                Log.v(this.toString(), "Updates folder does not exist. Creating: " + updatesDirectory.mkdirs());
            }

            // "0,2" splits into ["0","2"]. Integer.valueOf rejects a part such as " 2" with a
            // NumberFormatException, which neither catch clause handles. An index outside the
            // array makes getJSONObject throw JSONException, which ends the loop and skips any
            // later indices.
            String[] updateIndicesArray = updateIndicesString.split(",");
            for( String indexString : updateIndicesArray ) {
                // Download and store locally.
                int updateJSonObjectIndex = Integer.valueOf(indexString);
                Log.v(this.toString(), "Downloading: " + updateJSONArray.getJSONObject(updateJSonObjectIndex).getString("componentName"));

                JSONObject jobj = updateJSONArray.getJSONObject(updateJSonObjectIndex);
                // A false return leaves the entry in the map and the counter unchanged.
                boolean success = Utility.downloadApplyUpdates(ehWeakReference.get(), this, jobj, updatesFolderLocation);
                if (success) {
                    Log.v(this.toString(), "Successfully downloaded.");
                    // The int is autoboxed to Integer, so it matches the map key rather than being
                    // treated as a position.
                    jsonObjectsRemaining.remove(updateJSonObjectIndex);
                    nDownloadedSuccessfully++;
                }
            }
        } catch (JSONException ex) {
            ex.printStackTrace(CustomStackTrace.getStackTraceWriter(ex));
        } catch(NullPointerException ex) {
            ex.printStackTrace(CustomStackTrace.getStackTraceWriter(ex));
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {

        // Pass control back to the javascript display function, unless the activity is gone.
        if (ehWeakReference.get() == null) {
            return;
        }
        // The cast requires the context to be a ReadToMe; any other Context throws
        // ClassCastException here.
        EHWebView ehWebView = ((ReadToMe)ehWeakReference.get()).getEHWebView();
        if (ehWebView != null) {
            final EHWebView ehWebViewFinal = ehWebView;
            ReadToMe mainActivity = (ReadToMe) ehWeakReference.get();
            // onPostExecute already runs on the main thread, so runOnUiThread runs the Runnable
            // immediately instead of posting it.
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // JavaScript methods must be called from the EHWebView's thread.
                    ehWebViewFinal.loadUrl("javascript:ReadToMeApp.showUpdates();");
                }
            });

            // Check if all items in the updateJSONArray have been downloaded successfully.
            if (nDownloadedSuccessfully == updateJSONArray.length()) {
                // All items have been downloaded successfully.
                Log.v(this.toString(), "All items successfully downloaded: " +
                        (jsonObjectsRemaining.size() == 0));
            } else {
                // Not all items have been downloaded successfully.
                Log.v(this.toString(), "Not all items successfully downloaded and applied.");
                Log.v(this.toString(), "Items remaining: " + jsonObjectsRemaining.size());

                // Tasks remaining.
                JSONArray remainingTasks = new JSONArray();
                // Builds the array in HashMap iteration order, which is not tied to the original
                // index order.
                for (Map.Entry<Integer, JSONObject> entry : jsonObjectsRemaining.entrySet()) {
                    Log.v(this.toString(), "Value: " + entry.getValue().toString());
                    remainingTasks = remainingTasks.put(entry.getValue());
                }
                final String jsonArrayString = remainingTasks.toString();
                Log.v(this.toString(), "JSON Array update string: " + jsonArrayString);
                // Runs after the parameterless showUpdates call above. The web view therefore
                // receives both calls, the second with the leftover array as a JavaScript string
                // literal.
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // JavaScript methods must be called from the EHWebView's thread.
                        ehWebViewFinal.loadUrl("javascript:ReadToMeApp.showUpdates(" + toJavaScriptString(jsonArrayString) + ");");
                        ehWebViewFinal.loadUrl("javascript:$(\".download_btn\").attr(\"disabled\", true);");
                    }
                });
            }
        } else {
            Log.e(this.toString(), "EHWebview not found.");
        }
    }

    private static String toJavaScriptString(String value) {
        StringBuilder sb = new StringBuilder(value.length() + 2);
        sb.append('\'');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            } else {
                String hex = Integer.toHexString(c);
                sb.append("\\u");
                // toHexString drops leading zeros, so 0x7b gives "7b", padded to "007b"; a char
                // never exceeds 0xFFFF, so there are never more than four digits.
                for (int p = hex.length(); p < 4; p++) {
                    sb.append('0');
                }
                sb.append(hex);
            }
        }
        sb.append('\'');
        return sb.toString();
    }
}
