/*
 * Sends the stored Firebase registration token to a sync URL in the background, once per install,
 * and then records the registration as a user activity. doInBackground reads the token and a
 * persisted synced flag from shared preferences, cancels when there is no token, and skips the
 * request when the token was already synced or no connection is available. Otherwise it POSTs a
 * JSON body, and a response with a successMsg key sets both syncStatus and the persisted flag.
 * syncStatus is the only state carried into onPostExecute, which on success starts a thread to
 * save the activity. All resource and preference look-ups go through the weakly referenced
 * ReadToMe instance.
 */
package com.dalnevo.utilities.firebase;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.dalnevo.readtome.R;
import com.dalnevo.readtome.server.ReadToMeServer;
import com.dalnevo.readtome.ui.ReadToMe;
import com.dalnevo.readtome.utility.CustomStackTrace;
import com.dalnevo.readtome.utility.Utility;
import com.dalnevo.utilities.SharedPreferencesEditor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EHFirebaseTokenSync extends AsyncTask<Void, Void, Void> {

    private WeakReference<ReadToMe> readToMeWeakReference;

    private boolean syncStatus = false;

    private SharedPreferencesEditor sharedPreferencesEditor;

    /**
     * Creates the token sync task.
     *
     * @param readToMeWeakReference A weak reference to the ReadToMe object.
     */
    public EHFirebaseTokenSync(WeakReference<ReadToMe> readToMeWeakReference) {
        this.readToMeWeakReference = readToMeWeakReference;
        if (sharedPreferencesEditor == null) {
            // Opens the preferences namespace named by app_namespace in private mode; the
            // referenced ReadToMe must still exist here, since get() is dereferenced without a
            // null check.
            sharedPreferencesEditor = new SharedPreferencesEditor(this.readToMeWeakReference.get(), this.readToMeWeakReference.get().getString(R.string.app_namespace), Context.MODE_PRIVATE);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... voids) {

        HttpURLConnection urlConnection = null;

        // The flag is stored as a string: a missing key counts as not synced, and Boolean.valueOf
        // treats anything other than "true" (case-insensitive) as false.
        boolean isTokenSynced = this.sharedPreferencesEditor.getParameter(readToMeWeakReference.get().getString(R.string.firebaseTokenSynced)) != null ? Boolean.valueOf(this.sharedPreferencesEditor.getParameter(readToMeWeakReference.get().getString(R.string.firebaseTokenSynced))) : false;

        // The token is stored directly under firebaseRegistrationTokenKey.
        String token = this.sharedPreferencesEditor.getParameter(readToMeWeakReference.get().getString(R.string.firebaseRegistrationTokenKey));

        if (token == null || token.length() == 0) {
            if (!isCancelled()) {
                // Cancelling with no token means AsyncTask calls onCancelled instead of
                // onPostExecute, so no activity is logged.
                cancel(true);
            }
        } else if (!isTokenSynced && Utility.isInternetAvailable(readToMeWeakReference.get())) {
            try {
                URL url = new URL(readToMeWeakReference.get().getString(R.string.firebaseTokenSyncURL));

                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/json; utf-8");
                urlConnection.setRequestProperty("Accept", "application/json");
                // Enabling output is what lets getOutputStream send a request body with the POST.
                urlConnection.setDoOutput(true);

                JSONObject jsonParam = new JSONObject();
                jsonParam.put("appUserAgent", this.readToMeWeakReference.get().getString(R.string.appUserAgentString));
                jsonParam.put("firebaseToken", token);
                jsonParam.put("registrationType", "firebaseRegistrationToken");
                // schoolCode and serialString may be absent from preferences; org.json's put with
                // a null value removes the key, so the body then omits that field.
                jsonParam.put("schoolCode", this.sharedPreferencesEditor.getParameter(this.readToMeWeakReference.get().getString(R.string.schoolCode)));
                jsonParam.put("serialString", this.sharedPreferencesEditor.getParameter(this.readToMeWeakReference.get().getString(R.string.serialString)));

                OutputStream outputStream = urlConnection.getOutputStream();
                byte[] input = jsonParam.toString().getBytes("utf-8");
                outputStream.write(input, 0, input.length);
                outputStream.close();

                // This check runs after the body is already sent, so a late cancel only skips
                // reading the response and leaves the flag unset.
                if (isCancelled()) {
                    Log.v(toString(), "Cancelling ASYNC login task.");
                } else {
                    try {
                        BufferedReader br = new BufferedReader(
                                new InputStreamReader(urlConnection.getInputStream(), "utf-8"));
                        StringBuilder response = new StringBuilder();
                        String responseLine = null;
                        while ((responseLine = br.readLine()) != null) {
                            response.append(responseLine);
                        }
                        br.close();

                        // An empty or non-JSON body throws JSONException here, caught below, so
                        // syncStatus stays false and the next run retries.
                        JSONObject responseObject = new JSONObject(response.toString());

                        Log.v(toString(), "Response: " + response.toString());

                        // Only the presence of successMsg counts as success; its value is not
                        // inspected.
                        if (!response.toString().isEmpty() && responseObject.has("successMsg")) {
                            Log.v(toString(), "Saved successfully.");
                            this.syncStatus = true;
                            // Persisting "true" makes later runs skip the POST at the
                            // isTokenSynced check.
                            this.sharedPreferencesEditor.setParameter(this.readToMeWeakReference.get().getString(R.string.firebaseTokenSynced), "true");
                        }
                    } catch (IOException e) {
                        Log.e(toString(), "Error reading input stream.");
                        e.printStackTrace(CustomStackTrace.getStackTraceWriter(e));
                    }
                }
            } catch (MalformedURLException e) {
                e.printStackTrace(CustomStackTrace.getStackTraceWriter(e));
            } catch (IOException e) {
                e.printStackTrace(CustomStackTrace.getStackTraceWriter(e));
            } catch (JSONException e) {
                e.printStackTrace(CustomStackTrace.getStackTraceWriter(e));
            } finally {
                // Runs on every outcome of the request, including exceptions, so the connection is
                // released.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        Log.v(toString(), "Save token complete.");
        // syncStatus is true only when this run's POST succeeded; skipped or failed runs log
        // nothing further.
        if (this.syncStatus) {
            Log.v(toString(), "Token synced.");
            try {
                final Map<String, String> firebaseActivity = new HashMap<>();

                JSONObject jsonObject = new JSONObject();
                // The same single look-up under firebaseRegistrationTokenKey as in doInBackground.
                jsonObject.put("token", this.sharedPreferencesEditor.getParameter(this.readToMeWeakReference.get().getString(R.string.firebaseRegistrationTokenKey)));

                firebaseActivity.put("activity", "Firebase Token Registration");
                firebaseActivity.put("details", jsonObject.toString());

                // saveUserActivity is run on a new thread because onPostExecute runs on the main
                // thread; the map is final so the runnable can capture it.
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        ReadToMeServer.saveUserActivity(firebaseActivity);
                    }
                };
                Thread thread = new Thread(runnable);
                thread.start();
            } catch (JSONException e) {
                e.printStackTrace(CustomStackTrace.getStackTraceWriter(e));
            }
        }
    }
}
