package com.dalnevo.licensing.licensor;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.dalnevo.readtome.R;
import com.dalnevo.readtome.ui.ReadToMe;
import com.dalnevo.readtome.utility.CustomStackTrace;
import com.dalnevo.utilities.SharedPreferencesEditor;
import com.dalnevo.utilities.crypto.AESEncryptDecrypt;
import com.dalnevo.utilities.firebase.EHFirebaseTokenSync;
import com.dalnevo.utilities.firebase.notifications.EHFirebaseMessagingService;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A simple AsyncTask that generates a license key and compares it to the one passed to the caller.
 */
public class VerifyLicense extends AsyncTask <Void, Void, Void> {

    // Note: AsyncTask is a generic class. Its parameters are <Params, Progress, Result>.
    // None of them are used here, so all are Void.

    // Weak reference to the calling activity.
    private WeakReference<ReadToMe> readToMeWeakReference;

    // Holding sharedPreferencesEditor so we don't have to send it back and forth all the time.
    private SharedPreferencesEditor sharedPreferencesEditor;

    // Holding on the the hashmap that comes from the server and contains key pieces of information.
    private Map<String, String> messagesHashMap;

    // Keeping the mode so we know which method to run.
    private String mode;

    // Holding the verification status to match.
    private boolean verificationStatus;

    VerifyLicense(SharedPreferencesEditor sharedPreferencesEditor, Map<String, String> messagesHashMap, String mode) {
        this.sharedPreferencesEditor = sharedPreferencesEditor;

        // Keeping a copy of the map passed in.
        this.messagesHashMap = new HashMap<>(messagesHashMap);

        this.mode = mode;

        // Hold on and return false until proven otherwise...
        this.setVerificationStatus(false);
    }

    public VerifyLicense(WeakReference<ReadToMe> readToMeWeakReference, Map<String, String> messagesHashMap, String mode) {

        this.readToMeWeakReference = readToMeWeakReference;

        // Grab a reference to the preferences we use to store important values for the App.
        this.sharedPreferencesEditor = new SharedPreferencesEditor(
                this.readToMeWeakReference.get(),
                this.readToMeWeakReference.get().getString(R.string.app_namespace),
                Context.MODE_PRIVATE
        );

        // Keeping a copy of the map passed in.
        this.messagesHashMap = new HashMap<>(messagesHashMap);

        this.mode = mode;

        // Hold on and return false until proven otherwise...
        this.setVerificationStatus(false);

    }

    public VerifyLicense(WeakReference<ReadToMe> readToMeWeakReference, String mode) {

        this.readToMeWeakReference = readToMeWeakReference;

        // Grab a reference to the preferences we use to store important values for the App.
        this.sharedPreferencesEditor = new SharedPreferencesEditor(
                this.readToMeWeakReference.get(),
                this.readToMeWeakReference.get().getString(R.string.app_namespace),
                Context.MODE_PRIVATE
        );

        this.mode = mode;

        // Hold on and return false until proven otherwise...
        this.setVerificationStatus(false);

    }

    public VerifyLicense(String mode) {
        this.readToMeWeakReference = null;
        this.mode = mode;
        // Hold on and return false until proven otherwise...
        this.setVerificationStatus(false);

    }

    /**
     * Determines if the startDate and endDate are satisfied.
     * @param start start date to verify with.
     * @param end end date to verity with.
     * @return whether or not the dates were satisfied.
     */
    public boolean verifyDates(Date start, Date end) {
        Date now = Calendar.getInstance().getTime();
        return ((now.equals(start) || now.after(start)) && (now.equals(end) || now.before(end)));
    }

    /**
     * Convenience method that receives two string arguments representing start and end dates, and
     * parses it and handles exception thrown and passes it on to the method above that operates on
     * Date values.
     * @param sDate start date string.
     * @param eDate end date string.
     * @return whether the dates were satisfied.
     */
    public boolean verifyDates(String sDate, String eDate) {
        Date start, end;
        boolean toReturn = false;

        try {
            start = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).parse(sDate);
            end = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).parse(eDate);
            toReturn = verifyDates(start, end);
        } catch (ParseException e) {
            Log.e(this.toString(), "Parse exception.");
            e.printStackTrace();
        }
        return toReturn;
    }

    public boolean getVerificationStatus() { return verificationStatus; }

    private void setVerificationStatus(boolean status) { verificationStatus = status; }

    /**
     * Method to verify the licensing computations locally.
     * @return status of computation.
     */
    public boolean verifyLicenceLocally() {

        Log.v(this.toString(), "Verifying the license locally.");

        // This is used for storing and retrieving values to and from SharedPreferences.
        AESEncryptDecrypt aesEncryptDecrypt = new AESEncryptDecrypt(this.readToMeWeakReference.get().getApplicationContext());

        // This is the AES key stored in the SharedPreferences.
        String aesKey = this.sharedPreferencesEditor.getParameter(
                this.readToMeWeakReference.get().getString(R.string.key_aesKey)
        );

        // This little block just makes sure we have the AES key parameter set to something.
        if (aesKey == null || aesKey.length() == 0) {
            this.sharedPreferencesEditor.setParameter(
                    this.readToMeWeakReference.get().getString(R.string.key_aesKey),
                    this.readToMeWeakReference.get().getString(R.string.value_aesKey)
            );
        }

        // Retrieving the AES key.
        aesKey = this.sharedPreferencesEditor.getParameter(
                this.readToMeWeakReference.get().getString(R.string.key_aesKey)
        );

        // Retrieving the licence key from SharedPreferences for comparison.
        String licenseKeyToVerify = this.sharedPreferencesEditor.getParameter(
                this.readToMeWeakReference.get().getString(R.string.licenceKey)
        );

        // Retrieving the serial string from SharedPreferences to reproduce the computation.
        String serialString = this.sharedPreferencesEditor.getParameter(
                this.readToMeWeakReference.get().getString(R.string.serialString)
        );

        String generatedLicenseKey = "";
        try {
            // Decrypting and recreating the dates as they were saved in an encrypted state.
            String sDateEncrypted = this.sharedPreferencesEditor.getParameter(this.readToMeWeakReference.get().getString(R.string.startDate));
            String eDateEncrypted = this.sharedPreferencesEditor.getParameter(this.readToMeWeakReference.get().getString(R.string.endDate));
            String sDateDecrypted = aesEncryptDecrypt.decryptAES(sDateEncrypted);
            String eDateDecrypted = aesEncryptDecrypt.decryptAES(eDateEncrypted);
            Date sDate = new SimpleDateFormat(this.readToMeWeakReference.get().getString(R.string.dateFormat), Locale.US).parse(sDateDecrypted);
            Date eDate = new SimpleDateFormat(this.readToMeWeakReference.get().getString(R.string.dateFormat), Locale.US).parse(eDateDecrypted);
            // Re-creating the license key for comparison.
            LicenseGenerator licenseGenerator = new LicenseGenerator();
            generatedLicenseKey = licenseGenerator.generateLicenseKeyWithEndDate(
                    // Retrieving the school code from SharedPreferences for computation.
                    this.sharedPreferencesEditor.getParameter(this.readToMeWeakReference.get().getString(R.string.schoolCode)),
                    serialString, sDate, eDate);
        } catch (ParseException e) {
            e.printStackTrace(CustomStackTrace.getStackTraceWriter(e));
        }

        Log.v(this.toString(), "Generated license key: " + generatedLicenseKey);

        // If the license keys match set the status to true.
        // Otherwise, log the failure and set it to false.
        if (generatedLicenseKey != null) {
            if (generatedLicenseKey.equalsIgnoreCase(licenseKeyToVerify)) {
                Log.v(this.toString(), "licenses match.");
                setVerificationStatus(true);
            } else {
                Log.e(this.toString(), "Licenses do not match.");
                setVerificationStatus(false);
            }
        } else {
            Log.e(this.toString(), this.readToMeWeakReference.get().getString(R.string.licenceKeyDatesDoNotMatch));
            setVerificationStatus(false);
        }
        return getVerificationStatus();
    }

    /**
     * The methot that is run on the main UI thread before background processing.
     * Not doing anything here.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * This is the method that runs on the background thread.
     * @param voids an array of objects of type void.
     * @return always null.
     */
    @Override
    protected Void doInBackground(Void... voids) {

        // This is used for storing and retrieving values to and from SharedPreferences.
        AESEncryptDecrypt aesEncryptDecrypt = new AESEncryptDecrypt(this.readToMeWeakReference.get().getApplicationContext());

        // This is the AES key stored in the SharedPreferences.
        String aesKey = this.sharedPreferencesEditor.getParameter(
                this.readToMeWeakReference.get().getString(R.string.key_aesKey)
        );

        // This little block just makes sure we have the AES key parameter set to something.
        if (aesKey == null || aesKey.length() == 0) {
            this.sharedPreferencesEditor.setParameter(
                    this.readToMeWeakReference.get().getString(R.string.key_aesKey),
                    this.readToMeWeakReference.get().getString(R.string.value_aesKey)
            );
        }

        // Retrieving the AES key.
        aesKey = this.sharedPreferencesEditor.getParameter(
                this.readToMeWeakReference.get().getString(R.string.key_aesKey)
        );

        if (this.mode.equalsIgnoreCase("server")) {
            // In server mode...

            // Grabbing the license key that the server sent back.
            String licenseKeyToVerify = messagesHashMap.get(
                    this.readToMeWeakReference.get().getString(R.string.licenceKey)
            );

            // Generating this device's serial string.
            SerialStringGenerator serialStringGenerator =
                    new SerialStringGenerator(this.readToMeWeakReference.get().getContentResolver());
            String serialString = serialStringGenerator.generateSerialString();
            Log.v(this.toString(), "Serial String: " + serialString);
            Log.v(this.toString(), "Server returned license key: " + licenseKeyToVerify);
            // Re-creating the license key for comparison.
            String generatedLicenseKey = "";
            try {
                Date sDate = new SimpleDateFormat(this.readToMeWeakReference.get().getString(R.string.dateFormat), Locale.US)
                        .parse(messagesHashMap.get(this.readToMeWeakReference.get().getString(R.string.startDate)));
                Date eDate = new SimpleDateFormat(this.readToMeWeakReference.get().getString(R.string.dateFormat), Locale.US)
                        .parse(messagesHashMap.get(this.readToMeWeakReference.get().getString(R.string.endDate)));
                // Re-creating the license key for comparison.
                LicenseGenerator licenseGenerator = new LicenseGenerator();
                generatedLicenseKey = licenseGenerator.generateLicenseKeyWithEndDate(
                        messagesHashMap.get(this.readToMeWeakReference.get().getString(R.string.schoolCode)),
                        serialString, sDate, eDate);
            } catch (ParseException e) {
                e.printStackTrace(CustomStackTrace.getStackTraceWriter(e));
            }

            Log.v(this.toString(), "Generated license key: " + generatedLicenseKey);

            if (generatedLicenseKey != null) {
                if (generatedLicenseKey.equalsIgnoreCase(licenseKeyToVerify)) {

                    // Encrypting the dates before saving them to preferences.
                    String sDateEncrypted = aesEncryptDecrypt.encryptAES(messagesHashMap.get(this.readToMeWeakReference.get().getString(R.string.startDate)));
                    String eDateEncypted = aesEncryptDecrypt.encryptAES(messagesHashMap.get(this.readToMeWeakReference.get().getString(R.string.endDate)));

                    // Saving the license key sent from the caller, unencrypted.
                    Log.v(this.toString(), "Setting licence key:" + messagesHashMap.get(this.readToMeWeakReference.get().getString(R.string.licenceKey)));
                    this.sharedPreferencesEditor.setParameter(
                            this.readToMeWeakReference.get().getString(R.string.key_aesKey),
                            this.readToMeWeakReference.get().getString(R.string.value_aesKey)
                    );
                    this.sharedPreferencesEditor.setParameter(
                            this.readToMeWeakReference.get().getString(R.string.licenceKey),
                            messagesHashMap.get(this.readToMeWeakReference.get().getString(R.string.licenceKey))
                    );
                    this.sharedPreferencesEditor.setParameter(
                            this.readToMeWeakReference.get().getString(R.string.schoolCode),
                            messagesHashMap.get(this.readToMeWeakReference.get().getString(R.string.schoolCode))
                    );
                    this.sharedPreferencesEditor.setParameter(
                            this.readToMeWeakReference.get().getString(R.string.serialString),
                            serialString
                    );
                    this.sharedPreferencesEditor.setParameter(
                            this.readToMeWeakReference.get().getString(R.string.productKey),
                            messagesHashMap.get(this.readToMeWeakReference.get().getString(R.string.schoolCode))
                    );
                    this.sharedPreferencesEditor.setParameter(
                            this.readToMeWeakReference.get().getString(R.string.startDate),
                            sDateEncrypted
                    );
                    this.sharedPreferencesEditor.setParameter(
                            this.readToMeWeakReference.get().getString(R.string.endDate),
                            eDateEncypted
                    );
                    this.sharedPreferencesEditor.setParameter(
                            this.readToMeWeakReference.get().getString(R.string.timerKeeper),
                            messagesHashMap.get(this.readToMeWeakReference.get().getString(R.string.startDate))
                    );
                    setVerificationStatus(true);
                } else {
                    Log.e(this.toString(), this.readToMeWeakReference.get().getString(R.string.licensesDoNotMatch));
                    setVerificationStatus(false);
                }
            } else {
                Log.e(this.toString(), this.readToMeWeakReference.get().getString(R.string.licenceKeyDatesDoNotMatch));
                setVerificationStatus(false);
            }
        } else if(this.mode.equalsIgnoreCase("local")) {
            // In local mode...
            verifyLicenceLocally();
        }
        return null;
    }

    /**
     * Method invoked when the code entered in doInBackground has finished executing.
     * The result comes from the verification status set in the background thread.
     * @param aVoid result value from doInBackground which doesn't exist.
     */
    @Override
    protected void onPostExecute(Void aVoid) {

        // In either case the activity is refreshed; on success a Firebase token
        // is generated first if none is stored yet.
        if (getVerificationStatus()) {
            Log.v(this.toString(), "Licence verified. Going to RTM.");

            // If no Firebase registration token is stored, generate one and sync it.
            SharedPreferencesEditor sharedPreferencesEditor = new SharedPreferencesEditor(
                    this.readToMeWeakReference.get(),
                    this.readToMeWeakReference.get().getString(R.string.app_namespace),
                    Context.MODE_PRIVATE
            );
            String firebaseToken = sharedPreferencesEditor.getParameter("firebaseRegistrationToken");
            if (firebaseToken == null || firebaseToken.length() == 0) {
                Log.v(this.toString(), "Generating firebase token.");
                // Add the token to Shared Preferences and sync it.
                EHFirebaseMessagingService ehFirebaseMessagingService = new EHFirebaseMessagingService();
                ehFirebaseMessagingService.subscribeToFirebaseTopics();
                ehFirebaseMessagingService.addFirebaseTokenToSharedPreferences(this.readToMeWeakReference.get());
                new EHFirebaseTokenSync(this.readToMeWeakReference).execute();
            }

            this.readToMeWeakReference.get().refreshActivity();

        } else {
            Log.e(this.toString(), "Licence not verified. Going back to login screen.");

            // Verification had failed, go back to login screen.
            this.readToMeWeakReference.get().refreshActivity();

        }
    }
}
