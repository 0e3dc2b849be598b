/*
 * Sends a login POST off the UI thread, turns the server's JSON reply into a flat string map, and
 * reports the outcome to a WebView page through JavaScript calls. onPreExecute shows a wait
 * dialog, then doInBackground sends the request, joins the reply lines and passes the JSON to
 * parseErrorMessages or parseSuccessMessages, depending on whether it has "errorMsg" or
 * "schoolDetails". Both parsers fill messagesHashMap, which doInBackground reads to show error
 * text and onPostExecute reads to decide whether to start VerifyLicense. Transport failures cancel
 * the task and show a fixed message instead.
 */
package com.dalnevo.licensing.licensingui;

import android.os.AsyncTask;
import android.util.Log;

import com.dalnevo.licensing.licensor.VerifyLicense;
import com.dalnevo.readtome.R;
import com.dalnevo.readtome.ui.ReadToMe;
import com.dalnevo.readtome.utility.CustomStackTrace;
import com.dalnevo.utilities.HttpUtility;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostLoginDetails extends AsyncTask<Void, Integer, Void> {
	private String urlString;
	private Map<String, String> params;
	/**
	 * A weak reference does not by itself keep the activity reachable; every use dereferences it
	 * with get().
	 */
	private WeakReference<ReadToMe> readToMeWeakReference;
	/**
	 * One flat namespace for keys pulled from different nested objects of the reply, so a later
	 * key with the same name overwrites an earlier one.
	 */
	private HashMap<String, String> messagesHashMap;

	public PostLoginDetails(ReadToMe readToMe, String urlString,
			Map<String, String> params) {
		this.readToMeWeakReference = new WeakReference<ReadToMe>(readToMe);
		this.urlString = urlString;
		this.params = params;
		this.messagesHashMap = new HashMap<String, String>();
	}

	@Override
	protected void onPreExecute() {

		super.onPreExecute();
		// The wait dialog shown here is dismissed by onPostExecute, or by the cancelled and
		// failure paths, since those paths skip onPostExecute.
		readToMeWeakReference.get().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				readToMeWeakReference.get().getEHWebView()
						.loadUrl("javascript:ReadToMeApp.waitDialog(\"show\");");
			}

		});
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			// The reply is read from the same static utility right after the post, so the two
			// calls must stay in this order.
			HttpUtility.sendPostRequest(urlString, this.params);
			String[] jsonArray = HttpUtility.readMultipleLinesRespone();
			Log.v(this.toString(), "Length: " + jsonArray.length);
			// The lines are joined with no separator before parsing.
			StringBuilder jsonStringBuilder = new StringBuilder();
			for (String jsonInput : jsonArray) {
				jsonStringBuilder.append(jsonInput);
			}
			String jsonString = jsonStringBuilder.toString();
			Log.v(this.toString(), jsonString);
			// A cancelled AsyncTask does not run onPostExecute, so the dialog has to be dismissed
			// here.
			if (isCancelled()) {
				Log.v(this.toString(), "Cancelling ASYNC login task.");
				readToMeWeakReference.get().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						readToMeWeakReference
								.get()
								.getEHWebView()
								.loadUrl(
										"javascript:ReadToMeApp.waitDialog(\"dismiss\");");
					}

				});
				return null;
			}
			// Only one parser runs per task: a reply with both "errorMsg" and "schoolDetails" is
			// treated as an error.
			if (null != jsonString && !jsonString.isEmpty()) {
				try {
					JSONObject jsonObject = new JSONObject(jsonString);
					if (jsonObject.has("errorMsg")) {
						Log.e(this.toString(), "This is an error message JSON.");
						parseErrorMessages(jsonObject);
					} else if (jsonObject.has("schoolDetails")) {
						Log.v(this.toString(),
								"This is most likely success JSON.");
						parseSuccessMessages(jsonObject);
					} else {
						Log.e(this.toString(), "Some other JSON seen!");
					}
				} catch (JSONException e) {
					e.printStackTrace(CustomStackTrace.getStackTraceWriter(e));
				}
			} else {
				Log.e(this.toString(), this.readToMeWeakReference.get()
						.getString(R.string.nullInputJson));
			}
			// The shown text is "value" unless it is absent or the literal "null"; otherwise it is
			// the entry named by msgKey. Example: msgKey "k", k "Bad password", value "null" gives
			// "Bad password".
			if (null != this.messagesHashMap.get("errorMsg")) {
				final StringBuilder errorMessage = new StringBuilder();
				if (Boolean.parseBoolean(this.messagesHashMap.get("errorMsg"))) {
					Log.e(this.toString(), "Error message: "
							+ this.messagesHashMap.get(this.messagesHashMap
									.get("msgKey")));
					if (null != this.messagesHashMap.get("value")
							&& !this.messagesHashMap.get("value")
									.equalsIgnoreCase("null")) {
						Log.e(this.toString(), "Subordinate topic: "
								+ this.messagesHashMap.get("value"));
						errorMessage.append(this.messagesHashMap.get("value"));
					} else {
						errorMessage
								.append(this.messagesHashMap
										.get(this.messagesHashMap.get("msgKey")));
					}
					Log.v(this.toString(),
							"Value = " + this.messagesHashMap.get("value"));
					Log.v(this.toString(),
							"Error message: " + this.messagesHashMap
									.get(this.messagesHashMap.get("msgKey")));
					readToMeWeakReference.get().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Log.v(toString(),
									"Setting error message on UI."
											+ "javascript:ReadToMeApp.displayErrorMessage(\"login_userPasswordError\","
											+ errorMessage + ");");
							// The server text is quoted as a JavaScript string literal
							readToMeWeakReference
									.get()
									.getEHWebView()
									.loadUrl(
											"javascript:ReadToMeApp.displayErrorMessage(\"login_userPasswordError\","
													+ JSONObject.quote(errorMessage.toString()) + ");");
						}

					});
				}
			}
		} catch (SSLHandshakeException e) {
			// cancel(true) means onPostExecute will not run, so the dialog is dismissed and the
			// fixed clock message shown here.
			e.printStackTrace(CustomStackTrace.getStackTraceWriter(e));
			cancel(true);
			readToMeWeakReference.get().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					readToMeWeakReference
							.get()
							.getEHWebView()
							.loadUrl(
									"javascript:ReadToMeApp.waitDialog(\"dismiss\");");
					readToMeWeakReference
							.get()
							.getEHWebView()
							.loadUrl(
									"javascript:ReadToMeApp.displayErrorMessage(\"login_userPasswordError\", \"Please update your system clock.\");");
				}

			});

		}catch (Exception e) {
			// Any other failure, including a JSON or network error raised before parsing, ends the
			// same way with a generic message.
			e.printStackTrace(CustomStackTrace.getStackTraceWriter(e));
			cancel(true);
			readToMeWeakReference.get().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					readToMeWeakReference
							.get()
							.getEHWebView()
							.loadUrl(
									"javascript:ReadToMeApp.waitDialog(\"dismiss\");");
					readToMeWeakReference
							.get()
							.getEHWebView()
							.loadUrl(
									"javascript:ReadToMeApp.displayErrorMessage(\"login_userPasswordError\", \"Sorry! There seems to be a problem here. Please try again later.\");");
				}

			});

		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// Dismissal happens here for every run that was not cancelled, whatever the reply held.
		readToMeWeakReference.get().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				readToMeWeakReference.get().getEHWebView()
						.loadUrl("javascript:ReadToMeApp.waitDialog(\"dismiss\");");
			}

		});
		try {
			Log.v(this.toString(), String.valueOf(messagesHashMap == null));
			// VerifyLicense starts only when the success parser set successMsg to "true" and no
			// error flag was stored.
			if (null != messagesHashMap && null == messagesHashMap.get("errorMsg")
					&& null != messagesHashMap.get("successMsg") 
					&& messagesHashMap.get("successMsg").equalsIgnoreCase("true")) {
				new VerifyLicense(this.readToMeWeakReference, messagesHashMap,
						"server").execute();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("Error:", e.getMessage());
		}

	}

	/**
	 * Clears the map, then walks the top-level keys. schoolDetails sets successMsg to "true" and
	 * copies isUserAssociatedToSchool plus every field of each schoolData element.
	 * licenceInformation has its fields copied. A JSONException is caught per key, so the
	 * remaining keys are still processed. Example: {"schoolDetails":{"schoolData":[{"id":"7"}]}}
	 * leaves successMsg=true and id=7.
	 */
	private void parseSuccessMessages(JSONObject jsonObject) {
		this.messagesHashMap.clear();
		if (null != jsonObject) {
			Iterator<String> keys = jsonObject.keys();
			while (keys.hasNext()) {
				String key = (String) keys.next();
				try {
					if (key.equalsIgnoreCase("schoolDetails")) {
						Log.v(this.toString(), "Getting success message details.");
						JSONObject schoolDetailsObject = jsonObject
								.getJSONObject("schoolDetails");
						// successMsg is set before the details are read, so it stays "true" even
						// if a nested lookup then fails.
						messagesHashMap.put("successMsg", "true");
						Iterator<String> detailsKeys = schoolDetailsObject.keys();
						while (detailsKeys.hasNext()) {
							String detailsKey = detailsKeys.next();
							if (detailsKey.equalsIgnoreCase("isUserAssociatedToSchool")) {
								Log.v(this.toString(), "Is this user associated with a school? "+schoolDetailsObject.getString(detailsKey));
								messagesHashMap.put(detailsKey, schoolDetailsObject.getString(detailsKey));
							}else if (detailsKey.equalsIgnoreCase("schoolData")) {
								JSONArray jsonArray = schoolDetailsObject
										.getJSONArray(detailsKey);
								// On an empty array get(0) throws JSONException, which the catch
								// below logs for this key.
								if (jsonArray.get(0) != null) {
									for (int i = 0; i < jsonArray.length(); i++) {
										JSONObject dataJsonObject = jsonArray
												.getJSONObject(i);
										Iterator<String> errorsKeys = dataJsonObject
												.keys();
										while (errorsKeys.hasNext()) {
											String arrayKey = errorsKeys.next();
											String arrayValue = dataJsonObject
													.getString(arrayKey);
											messagesHashMap.put(arrayKey,
													arrayValue);
										}

									}
								} else {
									Log.e(this.toString(), "School Data JSON array is null.");
								}
							}

						}
					} else if (key.equalsIgnoreCase("licenceInformation")) {
						Log.v(this.toString(), "License info: "+jsonObject.getString(key));
						// Reading the value with getString and parsing it again accepts both a
						// nested object and a JSON-encoded string.
						JSONObject licenseInfoObject = new JSONObject(jsonObject
								.getString(key));
						Iterator<String> licenseKeys = licenseInfoObject.keys();
						while (licenseKeys.hasNext()) {
							String licenseKey = licenseKeys.next();
							Log.v(this.toString(), "In license information, key: "+licenseKey+" and value: "+licenseInfoObject.getString(licenseKey));
							messagesHashMap.put(licenseKey,
									licenseInfoObject.getString(licenseKey));

						}

					} else {
						Log.e(this.toString(), "Other key found."+key);
					}
				} catch (JSONException e) {
					Log.e(this.toString(), this.readToMeWeakReference.get().getString(
							R.string.genericJSONException));
					e.printStackTrace(CustomStackTrace.getStackTraceWriter(e));
				}
			}
			Log.v(this.toString(), "No more keys in json object.");
		}
	}
	
	public void throwException(){
		throw new RuntimeException();
	}

	/**
	 * Adds to the map without clearing it. It sets errorMsg to "true" and copies the errorMsg
	 * object's fields, then locale, then every field of each element in the minlength, maxlength
	 * and isValidEmail arrays under "errors". One try covers the whole walk, so the first
	 * JSONException stops everything after it. Example: {"errorMsg":{"msgKey":"k","k":"Bad"}}
	 * stores errorMsg=true, msgKey=k and k=Bad.
	 */
	private void parseErrorMessages(JSONObject jsonObject) {
		if (null != jsonObject) {
			try {
				if (jsonObject.has("errorMsg")) {
					Log.v(this.toString(), "Getting errorMsg details.");
					JSONObject errorMsgObject = jsonObject.getJSONObject("errorMsg");
					messagesHashMap.put("errorMsg", "true");
					Iterator<String> errorKeys = errorMsgObject.keys();
					while (errorKeys.hasNext()) {
						String key = errorKeys.next();
						messagesHashMap.put(key, errorMsgObject.getString(key));
						Log.v(this.toString(), "Key: " + key + " and value: "
								+ errorMsgObject.getString(key));
					}
				}
				if (jsonObject.has("locale")) {
					messagesHashMap
							.put("locale", jsonObject.getString("locale"));
					Log.v(this.toString(), "Locale: " + jsonObject.get("locale"));

				}
				if (jsonObject.has("errors")) {
					// From here jsonObject refers to the "errors" object, so the lookups inside
					// the loop read from it.
					jsonObject = jsonObject.getJSONObject("errors");
					Iterator<String> errorKeys = jsonObject.keys();
					while (errorKeys.hasNext()) {
						String key = errorKeys.next();
						// The length arrays and isValidEmail are flattened the same way: each
						// element's fields go straight into the map.
						if (key.equalsIgnoreCase("minlength")
								|| key.equalsIgnoreCase("maxlength")) {
							Log.v(this.toString(), "This is an array: " + key);
							JSONArray jsonArray = jsonObject.getJSONArray(key);
							// As with schoolData, an empty array makes get(0) throw, which ends
							// the whole parse in the outer catch.
							if (jsonArray.get(0) != null) {
								for (int i = 0; i < jsonArray.length(); i++) {
									JSONObject errorsJsonObject = jsonArray.getJSONObject(i);
									Iterator<String> errorsKeys = errorsJsonObject.keys();
									while (errorsKeys.hasNext()) {
										String arrayKey = errorsKeys.next();
										Log.v(this.toString(),
												"Putting into error map: "+ arrayKey+" value: "+errorsJsonObject.getString(arrayKey));
										this.messagesHashMap.put(arrayKey,errorsJsonObject.getString(arrayKey));
									}
								}
							} else {
								Log.e(this.toString(), "JSON array is empty.");
							}
						} else if (key.equalsIgnoreCase("isValidEmail")) {
							Log.v(this.toString(), "This is an array: " + key);
							JSONArray jsonArray = jsonObject.getJSONArray(key);
							if (jsonArray.get(0) != null) {
								for (int i = 0; i < jsonArray.length(); i++) {
									JSONObject errorsJsonObject = jsonArray
											.getJSONObject(i);
									Iterator<String> errorsKeys = errorsJsonObject
											.keys();
									while (errorsKeys.hasNext()) {
										String arrayKey = errorsKeys
												.next();
										Log.v(this.toString(),
												"Putting into error map: "
														+ arrayKey
														+ " value: "
														+ errorsJsonObject
																.getString(arrayKey));
										this.messagesHashMap.put(arrayKey,
												errorsJsonObject
														.getString(arrayKey));
									}
								}
							} else {
								Log.e(this.toString(), "JSON array is empty.");
							}
						} else {
							Log.v(this.toString(), "Some other key seen in error json.");
						}

						// For array values getString returns the array's JSON text, so this log
						// line does not throw for the branches above.
						Log.v(this.toString(), "Key: " + key + " Value: "
								+ jsonObject.getString(key));
					}
				}
			} catch (JSONException e) {
				Log.e(this.toString(), this.readToMeWeakReference.get().getString(
						R.string.genericJSONException));
				e.printStackTrace(CustomStackTrace.getStackTraceWriter(e));
			}
		} else {
			Log.e(this.toString(), "JSON Object is null.");
		}
	}

}
