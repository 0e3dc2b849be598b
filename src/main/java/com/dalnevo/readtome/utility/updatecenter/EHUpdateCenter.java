package com.dalnevo.readtome.utility.updatecenter;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.dalnevo.readtome.R;
import com.dalnevo.readtome.database.DatabaseUtility;
import com.dalnevo.readtome.ui.ReadToMe;
import com.dalnevo.readtome.utility.CustomStackTrace;
import com.dalnevo.readtome.utility.EHWebView;
import com.dalnevo.readtome.utility.Utility;
import com.dalnevo.utilities.HttpUtility;
import com.dalnevo.utilities.SharedPreferencesEditor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the update center for the update list, compares each listed component with the versions
 * installed on the device, and tells the web view what to show.
 */
public class EHUpdateCenter extends AsyncTask<Void, Void, Void> {

    private WeakReference<Context> ehWeakReference;
    private SharedPreferencesEditor sharedPreferencesEditor;
    private String finalUpdatesJSON;
    private boolean applyUpdates;
    /**
     * Never null: the two-argument constructor turns a null mode into "".
     */
    private String mode = "";

    public EHUpdateCenter(Context ehContext) {

        ehWeakReference = new WeakReference<>(ehContext);

        if (sharedPreferencesEditor == null) {
            sharedPreferencesEditor = new SharedPreferencesEditor(ehWeakReference.get(),
                    ehWeakReference.get().getString(R.string.app_namespace),
                    Context.MODE_PRIVATE);
        }

        applyUpdates = true;
        finalUpdatesJSON = "";
    }

    public EHUpdateCenter(Context ehContext, String mode) {

        ehWeakReference = new WeakReference<>(ehContext);

        if (sharedPreferencesEditor == null) {
            sharedPreferencesEditor = new SharedPreferencesEditor(ehWeakReference.get(),
                    ehWeakReference.get().getString(R.string.app_namespace),
                    Context.MODE_PRIVATE);
        }

        applyUpdates = true;
        finalUpdatesJSON = "";
        if( mode != null ) {
            this.mode = mode;
        } else {
            this.mode = "";
        }
    }

    /**
     * Posts {"schoolCode": ..., "os": "android"} to the updateCenterURL resource and returns the
     * response's buildUpdateJsonUrl. Returns "" when offline or on any failure, and null when the
     * task was cancelled, so callers must handle both.
     */
    private String getUpdateJSONURL() {

        String updateJSONURL = "";

        if (Utility.isInternetAvailable(ehWeakReference.get())) {

            // Get a URL connection and set to POST.
            HttpURLConnection connection = null;
            try {

                String updateCenterURLPath = ehWeakReference.get().getString(R.string.updateCenterURL);

                // Set up variables and then connect.
                URL url = new URL(updateCenterURLPath);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json; utf-8");
                connection.setRequestProperty("Accept", "application/json");
                // Needed before getOutputStream can be used to send a request body.
                connection.setDoOutput(true);

                // Create the payload.
                JSONObject json = new JSONObject();
                json.put("schoolCode", sharedPreferencesEditor.getParameter(ehWeakReference.get().getString(R.string.schoolCode)));
                json.put("os", "android");

                // Send the payload.
                OutputStream os = connection.getOutputStream();
                byte[] input = json.toString().getBytes("utf-8");
                os.write(input, 0, input.length);
                os.close();

                // Cancellation is checked only here, after the body has been sent and before the
                // response is read.
                if (this.isCancelled()) {
                    Log.v(this.toString(), "Cancelling ASYNC login task.");
                    return null;
                }

                // Read the response.
                try {
                    BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
                    StringBuilder strBld = new StringBuilder();
                    String responseLine = null;
                    // readLine drops line breaks, so the lines are joined with nothing between
                    // them.
                    while ((responseLine = br.readLine()) != null) {
                        strBld.append(responseLine);
                    }
                    br.close();

                    // At this point, all the network I/O is done. The rest gets quicker.
                    JSONObject responseJSONObject = new JSONObject(strBld.toString());
                    Log.v(this.toString(), "Response: " + strBld.toString());
                    // An empty body never gets here: the parse above throws JSONException for it,
                    // caught below, and the URL stays "".
                    if (!strBld.toString().isEmpty() && responseJSONObject.has("buildUpdateJsonUrl")) {

                        // Extract the update url.
                        Log.v(this.toString(), "Success!");
                        updateJSONURL = responseJSONObject.getString("buildUpdateJsonUrl");
                        Log.v(this.toString(), "Update url: " + updateJSONURL);
                    }
                } catch (IOException ex) {
                    Log.e(this.toString(), "Error reading input stream.");
                    ex.printStackTrace(CustomStackTrace.getStackTraceWriter(ex));
                }
            } catch (MalformedURLException ex) {
                ex.printStackTrace(CustomStackTrace.getStackTraceWriter(ex));
            } catch (IOException ex) {
                // Possible network issue.
                ex.printStackTrace(CustomStackTrace.getStackTraceWriter(ex));
            } catch (JSONException e) {
                // Log error.
                e.printStackTrace(CustomStackTrace.getStackTraceWriter(e));
            } finally {
                // Runs on every path, including the early return on cancel.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        } else {
            Log.v(this.toString(), "TBD: No internet.");
        }

        return updateJSONURL;
    }

    /**
     * Lists installed versions as {"componentName", "componentVersion"} objects: "AndroidTTS" and
     * one per voice, only when the TTS reports a version, then "righttoread.db". On a
     * JSONException the entries added so far are returned. The context must be a ReadToMe.
     */
    private JSONArray getInternalVersionJSON() {

        JSONArray internalDBVersions = new JSONArray();
        try {
            String TTSVersion = null;
            if( ((ReadToMe)ehWeakReference.get()).getTTS().getTTSVersion() != null ) {
                JSONObject ttsJSON = new JSONObject();
                TTSVersion = ((ReadToMe) ehWeakReference.get()).getTTS().getTTSVersion();
                Log.v(this.toString(), "TTS Version: " + TTSVersion);
                ttsJSON.put("componentName", "AndroidTTS");
                ttsJSON.put("componentVersion", TTSVersion);

                // Store into the internal DB version.
                internalDBVersions.put(ttsJSON);

                // Get the voice version deatils.
                Map<String, String> versionMap = ((ReadToMe) ehWeakReference.get()).getTTS().getVoicesVersion();
                if (versionMap.size() > 0) {

                    for (Map.Entry<String, String> pair : versionMap.entrySet()) {

                        // A separate object per voice, so earlier entries are not overwritten.
                        JSONObject voiceJSON = new JSONObject();
                        voiceJSON.put("componentName", pair.getKey());
                        voiceJSON.put("componentVersion", pair.getValue());

                        // Save it in the internal database version.
                        internalDBVersions.put(voiceJSON);
                    }
                } else {
                    Log.v(this.toString(), "No entry found.");
                }

                int resultCode = ((ReadToMe) ehWeakReference.get()).getTTS().initTTS();
                Log.v(this.toString(), "Return code: " + resultCode);
            }

            // Get the version of the DB.
            JSONObject dbJSON = new JSONObject();
            dbJSON.put("componentName", "righttoread.db");

            String dbVersion = DatabaseUtility.
                    getDatabase(ehWeakReference.get()).
                    wordFeatureDBVersionDAO().getWordFeatureDBVersion().getVersion();
            // Removes every "v", so "v3.1" is sent as "3.1".
            dbVersion = dbVersion.replace("v", "");
            dbJSON.put("componentVersion", dbVersion);
            Log.v(this.toString(), "DB Version: " + dbVersion);

            // Store into the internal DB JSON.
            internalDBVersions.put(dbJSON);

            Log.v(this.toString(), "Internal json: " + internalDBVersions.toString());

        } catch (JSONException e) {
            e.printStackTrace(CustomStackTrace.getStackTraceWriter(e));
        }

        return internalDBVersions;
    }

    /**
     * Compares part by part, after removing every "v" and lowercase "i"; the first part that
     * differs decides. Example: internal "v1.2.3", fetched "1.3.0": 1 vs 1, then 3 > 2 gives true;
     * fetched "0.5" against internal "1.0" gives false. Only positions present in both strings are
     * compared, so internal "1.2" against fetched "1.2.1" gives false.
     */
    private boolean needToUpdate(String internalVersion, String fetchedVersion) {

        // remove v from the values.
        internalVersion = internalVersion.replace("v","");
        fetchedVersion = fetchedVersion.replace("v", "");

        Log.v(this.toString(), "Internal version string: " + internalVersion);
        Log.v(this.toString(), "update version string: " + fetchedVersion);

        // Create arrays.
        String[] internalVersionArray = internalVersion.split("\\.");
        String[] fetchedVersionArray = fetchedVersion.split("\\.");

        // lengths.
        if (fetchedVersionArray.length != internalVersionArray.length) {
            Log.e(this.toString(), "Internal and update version string lengths are unequal.");
        }

        // Iterate through the arrays.
        for( int partIndex = 0 ; partIndex < internalVersionArray.length ; partIndex++ ) {
            if (partIndex < fetchedVersionArray.length) {

                Log.v(this.toString(), "Internal Version component: " + internalVersionArray[partIndex]);
                Log.v(this.toString(), "Update version component: " + fetchedVersionArray[partIndex]);

                // Strip the internal-build marker "i" before comparing the components as numbers.
                if ( internalVersionArray[partIndex].toLowerCase().contains("i") ) {
                    // This is internal.
                    internalVersionArray[partIndex] = internalVersionArray[partIndex].replace("i", "");
                }

                if ( fetchedVersionArray[partIndex].toLowerCase().contains("i") ) {
                    // This is internal.
                    fetchedVersionArray[partIndex] = fetchedVersionArray[partIndex].replace("i", "");
                }

                // Each compared part must be an integer by now; otherwise Integer.valueOf throws
                // NumberFormatException.
                if (Integer.valueOf(fetchedVersionArray[partIndex]) > Integer.valueOf(internalVersionArray[partIndex])) {
                    Log.v(this.toString(), "This is greater. Will update.");
                    return true;
                } else if (Integer.valueOf(fetchedVersionArray[partIndex]) < Integer.valueOf(internalVersionArray[partIndex])) {
                    return false;
                }
            }
        }
        return false;
    }

    @Override
    protected Void doInBackground(Void... params) {

        try {

            // Trigger a check version sequence to the select version.
            if (Utility.isInternetAvailable(ehWeakReference.get())) {
                // Get the base URL path for the version check json.
                String baseJSONURL = getUpdateJSONURL();
                if (baseJSONURL == null || baseJSONURL.length() == 0) {
                    // No json found. This is an error case.
                    // TBD: Handle error case.
                    Log.e(this.toString(), "Update center url not found.");
                    // While the flag is false, onPostExecute calls showUpdates() with no argument.
                    applyUpdates = false;
                }
                Log.v(this.toString(), "Update url: " + baseJSONURL);
                Log.v(this.toString(), "Sending GET request.");

                // Use the HTTP utility to send the request.
                HttpUtility.sendPostRequest(baseJSONURL, null); // Null parameters.
                String[] responseArray = HttpUtility.readMultipleLinesRespone();

                StringBuilder strBld = new StringBuilder();
                for( String resp : responseArray ) {
                    strBld.append(resp);
                }
                String responseString = "";

                // If the response string is populated, read the components within it.
                if( strBld.length() > 0 ) {
                    Log.v(this.toString(), "Response: " + strBld.toString());
                    responseString = strBld.toString();
                }

                // Reading the responses.
                if (responseString != null && responseString.length() > 0) {

                    // Create a JSON object of that.
                    JSONObject responseJSON = new JSONObject(responseString);

                    // Get the internal versions of the components.
                    JSONArray internalJSONVersions = getInternalVersionJSON();

                    // Do a check on the minimum EH version allowed.
                    // Get the current version.
                    int currentVersion = 59;
                    // Together with currentVersion, the values checked against
                    // minimumRequirement.version: a plain number is compared with currentVersion,
                    // a dotted one with currentAppCode.
                    String currentAppCode = "1.17.13.20200316";
                    JSONObject currentVersionJSON = new JSONObject();
                    Log.v(this.toString(), "APK code number: " + currentVersion);

                    currentVersionJSON.put("apkVersion", currentVersion);
                    currentVersionJSON.put("components", internalJSONVersions);

                    // Create a json array of components allowed to be updated.
                    JSONArray objectsToUpdate = new JSONArray();

                    // From the received JSON, make a JSON object.
                    JSONObject receivedJSONObj = responseJSON;
                    // minimumRequirement is read as a string and parsed again as an object.
                    JSONObject minimumAcceptedReq = new JSONObject(receivedJSONObj.getString("minimumRequirement"));

                    // Check if the version is decimal.
                    if( minimumAcceptedReq.getString("version").contains(".")) {
                        // This contains the keyword versions.
                        Log.v(this.toString(), "This contains dot.");
                        // Updates stay on unless the minimum is newer than currentAppCode.
                        if( !needToUpdate(currentAppCode, minimumAcceptedReq.getString("version")) ) {
                            Log.v(this.toString(), "Will update based on EH version string.");
                        } else {
                            Log.e(this.toString(), "Will not update based on version strings.");
                            applyUpdates = false;
                        }

                    } else if (Integer.valueOf(minimumAcceptedReq.getString("version")) > currentVersion) {
                        // Reached when the plain minimum is above currentVersion. Example: with
                        // currentVersion 59, "59" keeps updates on and "60" turns them off.
                        Log.e(this.toString(), currentVersion + " is less than " + Integer.valueOf(minimumAcceptedReq.getString("version")));
                        applyUpdates = false;
                    } else {
                        // Continue.
                        Log.v(this.toString(), "Will update based on version string.");
                    }

                    // Fetch the components.
                    if (!receivedJSONObj.has("components")) {
                        Log.e(this.toString(), "No components found. Exiting...");
                        applyUpdates = false;
                    }
                    // getJSONArray throws JSONException when "components" is absent, so such a
                    // response ends in the catch below with finalUpdatesJSON still "".
                    JSONArray componentsJSONArr = receivedJSONObj.getJSONArray("components");
                    if( componentsJSONArr == null ) {
                        Log.e(this.toString(), "No components in update json array.");
                        applyUpdates = false;
                    }

                    // Go through each component.
                    for (int i = 0; i < componentsJSONArr.length(); i++) {

                        // Each component needs "mandatory", "componentName" and
                        // "componentVersion"; a missing key throws and abandons the whole check.
                        JSONObject jsonObject = componentsJSONArr.getJSONObject(i);
                        // The mandatory flag is only logged; the choice below depends on name and
                        // version alone. Only names containing "righttoread.db" or "deepa", in any
                        // case, can be offered; other components are skipped.
                        if (jsonObject.getBoolean("mandatory")) {
                            // This is mandatory.
                            Log.v(this.toString(), "This is mandatory.");
                        } else {
                            // Not mandatory.
                            Log.v(this.toString(), "This is not mandatory.");
                        }

                        // for each component in the fetched json response, find the same component in the
                        // internal json response.
                        if (jsonObject.getString("componentName").toLowerCase().contains("righttoread.db")) {
                            // This is righttoread.db. Find the same in the internal json version.
                            for( int j = 0 ; j < internalJSONVersions.length() ; j++ ) {
                                JSONObject internalComponentJSON = internalJSONVersions.getJSONObject(j);
                                if( internalComponentJSON.getString("componentName").toLowerCase().contains("righttoread.db") ) {
                                    Log.v(this.toString(), "Looking at the righttoread db.");
                                    if( needToUpdate(internalComponentJSON.getString("componentVersion"), jsonObject.getString("componentVersion"))) {
                                        // Add to the updatable components.
                                        Log.v(this.toString(), "Will update righttoread.db");
                                        objectsToUpdate.put(jsonObject);
                                    } else {
                                        Log.v(this.toString(), "Will not update righttoread.db");
                                    }
                                }
                            }
                        } else if (jsonObject.getString("componentName").toLowerCase().contains("deepa")) {
                            // This is deepa. Find the same in the internal json version.
                            if (jsonObject.getString("componentName").toLowerCase().contains("deepa")) {
                                // Item is voice deepa.
                                Log.v(this.toString(), "Deepa voice.");
                                for( int j = 0 ; j < internalJSONVersions.length() ; j++ ) {
                                    JSONObject internalComponentJSON = internalJSONVersions.getJSONObject(j);
                                    if (internalComponentJSON.getString("componentName").toLowerCase().contains("deepa")) {
                                        Log.v(this.toString(), "Check for Deepa voice.");
                                        if( needToUpdate(internalComponentJSON.getString("componentVersion"), jsonObject.getString("componentVersion"))) {
                                            // Add to the updatable components.
                                            Log.v(this.toString(), "Will update deepa voice.");
                                            objectsToUpdate.put(jsonObject);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Keep the objects to update for the webview, unless a check above turned updates off.
                    if( applyUpdates && objectsToUpdate.length() > 0 ) {
                        // Pass these components to the webview for communication to user and downloading.
                        Log.v(this.toString(), "Converting to string.");
                        applyUpdates = true;
                        finalUpdatesJSON = objectsToUpdate.toString();
                    }
                }

            } else {
                Log.e(this.toString(), "No internet.");
            }
        } catch (IOException ex) {
            // Any failure leaves finalUpdatesJSON as it was, normally "", so nothing is offered.
            ex.printStackTrace(CustomStackTrace.getStackTraceWriter(ex));
        } catch(JSONException ex) {
            ex.printStackTrace(CustomStackTrace.getStackTraceWriter(ex));
        } catch(NullPointerException ex) {
            ex.printStackTrace(CustomStackTrace.getStackTraceWriter(ex));
        }
        return null;
    }

    /**
     * Runs on the UI thread, so loadUrl is called directly. Outcomes: flag off, showUpdates();
     * nothing found, showUpdates() or, in check mode, nothing; updates found, showUpdates(list)
     * or, in check mode, the check button is restyled and relabelled. Any mode containing "check"
     * in any case counts as check mode.
     */
    @Override
    protected void onPostExecute(Void result) {

        // Pass control back to the javascript display function.
        if (finalUpdatesJSON != null && finalUpdatesJSON.length() > 0) {
            Log.v(this.toString(), "Final update json: " + finalUpdatesJSON);
        }
        if( ehWeakReference.get() == null ) {
            return;
        }
        // The context given to the constructor must be a ReadToMe.
        EHWebView ehWebView = ((ReadToMe) ehWeakReference.get()).getEHWebView();
        if (ehWebView != null) {
            // The quote escaping here only shapes the log line; the real call uses
            // toJavaScriptString.
            Log.v(this.toString(), "Passing control back to ehwebview." +
                    "javascript:ReadToMeApp.showUpdates(" + finalUpdatesJSON.replace("\"", "\\\"") + ");");
            // Call the javascript method.

            if( !applyUpdates ) {
                Log.v(this.toString(), "Not applying updates.");
                ehWebView.loadUrl("javascript:ReadToMeApp.showUpdates();");
            } else {
                if( finalUpdatesJSON == null || finalUpdatesJSON.length() == 0 ) {

                    // No updates to show.
                    if( mode.length() > 0 && mode.toLowerCase().contains("check") ) {
                        // Check mode. Don't do anything.
                        Log.v(this.toString(), "Check mode. No updates. not doing anything.");
                    } else {
                        Log.v(this.toString(), "No updates to show.");
                        ehWebView.loadUrl("javascript:ReadToMeApp.showUpdates();");
                    }
                } else {

                    // There are updates to show.
                    if( mode.length() > 0 && mode.toLowerCase().contains("check") ) {
                        // Color the update button.
                        Log.v(this.toString(), "Check mode. Color the button. Change the text.");
                        ehWebView.loadUrl("javascript:$(\".updateCheckBtn\").addClass(\"check-updateCheckBtn\");");
                        ehWebView.loadUrl("javascript:$(\".updateCheckBtn\").html(\"Updates Available\");");

                    } else {
                        Log.v(this.toString(), "Updates to show.");
                        ehWebView.loadUrl("javascript:ReadToMeApp.showUpdates(" + toJavaScriptString(finalUpdatesJSON) + ");");
                    }
                }
            }
        } else {
            Log.e(this.toString(), "EHWebview not found.");
        }
    }

    private static String toJavaScriptString(String value) {
        StringBuilder sb = new StringBuilder(value.length() + 2);
        sb.append('"');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            } else {
                String hex = Integer.toHexString(c);
                sb.append("\\u");
                for (int p = hex.length(); p < 4; p++) {
                    sb.append('0');
                }
                sb.append(hex);
            }
        }
        sb.append('"');
        return sb.toString();
    }
}
