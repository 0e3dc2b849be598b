/*
 * Derives a device-bound serial string: the hardware serial, the ANDROID_ID secure setting and an
 * android_id value read from a content provider are concatenated and reduced to a decimal CRC32.
 * Each source becomes empty when unavailable or when it matches one of the listed fixed values, so
 * a missing part drops out rather than breaking the hash. Every generateSerialString call re-reads
 * all three sources and caches the result for getSerialString. The ContentResolver passed in
 * serves both the settings lookup and the provider query.
 */
package com.dalnevo.licensing.licensor;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.util.zip.CRC32;

public class SerialStringGenerator {

    /**
     * getSerialNumber writes this field, while generateSerialString works on local copies of the
     * same name.
     */
    private String serialNumber;
    private String secureID;
    private String gsfID;
    private String serialString;
    private ContentResolver contentResolver;

    public SerialStringGenerator(ContentResolver contentResolver) {
        this.contentResolver = contentResolver;
        serialNumber = "";
        secureID = "";
        gsfID = "";
    }

    public String generateSerialString() {
        serialString = "";

        String serialNumber = getSerialNumber();
        String secureID = getSecureID();
        String gsfID = getGSFID();
        // An empty part contributes nothing, so the hash still depends on the remaining sources in
        // this fixed order.
        String fullSerialString = serialNumber + secureID + gsfID;
        CRC32 crc32JavaImplementation = new CRC32();
        crc32JavaImplementation.update(fullSerialString.getBytes());
        // Decimal text of the unsigned CRC value, between 1 and 10 digits.
        serialString = String.valueOf(crc32JavaImplementation.getValue());
        Log.v(this.toString(), "Serial string is CRC 32 of: " + serialString);

        return serialString;
    }

    @SuppressLint("MissingPermission")
    @SuppressWarnings("ConstantConditions")
    private String getSerialNumber() {

        // Setting the default serial number to empty to keep consistency.
        serialNumber = "";

        // Going forward, the following just attempts to get a hardware serial number.

        // Build.SERIAL is deprecated in API 26; from there on it has to be Build.getSerial().

        if(Build.VERSION.SDK_INT >=  Build.VERSION_CODES.O) {
            // Build.getSerial needs a phone-state permission; without it a SecurityException is
            // caught and null triggers the fallback below.
            try {
                serialNumber = android.os.Build.getSerial();
            } catch (SecurityException e) {
                Log.e(this.toString(), "Security exception in getting serial number.");
                serialNumber = null;
            }
        }

        // Covers both older API levels and a refused getSerial call.
        if(Build.VERSION.SDK_INT <  Build.VERSION_CODES.O || serialNumber == null) {
            serialNumber = android.os.Build.SERIAL;
        }
        Log.v(this.toString(), "Serial number: " + serialNumber);

        // Attempt to change "UNKNOWN" to empty to try to keep consistency in serial string generation
        // by some devices.
        if (serialNumber.equalsIgnoreCase("UNKNOWN") || serialNumber.equalsIgnoreCase("0123456789ABCDEF")) {
            // These fixed values, matched case-insensitively, are replaced by empty so that they
            // add nothing to the hash.
            Log.v(this.toString(), "Serial number: " + serialNumber);
            Log.v(this.toString(), "Setting to empty.");
            serialNumber = "";
        }
        return serialNumber;
    }

    private String getSecureID() {
        String secureID;
        // The returned ID is compared against one fixed value and blanked when it matches.
        secureID = Settings.Secure.getString(this.contentResolver, Settings.Secure.ANDROID_ID);
        Log.v(this.toString(), "Secure ID = " + secureID);
        if (secureID.equalsIgnoreCase("9774d56d682e549c")) {
            Log.v(this.toString(), "Cannot set secure ID to this. Setting to empty.");
            secureID = "";
        }
        return secureID;
    }

    @SuppressLint("NewApi")
    private String getGSFID() {
        final Uri URI = Uri.parse("content://com.google.android.gsf.gservices");
        final String ID_KEY = "android_id";

        String params[] = {ID_KEY};
        // The key goes in as a selection argument with a null projection; the value is then read
        // from column 1.
        Cursor c = this.contentResolver.query(URI, null, null, params, null);

        if (c != null) {
            // A cursor with no row or fewer than two columns is closed here, and its closed state
            // tells the next block to leave the ID empty.
            if (!c.moveToFirst() || c.getColumnCount() < 2) {
                if (!c.isClosed()) {
                    c.close();
                }
            }
        }

        String gsfID = "";
        try {
            // A cursor closed above has no usable row; the ID stays empty then.
            if (c != null && !c.isClosed()) {
                // The value is parsed as a decimal long and re-rendered in hex, e.g. "255" becomes
                // "ff".
                gsfID = Long.toHexString(Long.parseLong(c.getString(1)));
                if (!c.isClosed()) {
                    c.close();
                }
                Log.v(this.toString(), "GSF ID = " + gsfID);
            }
        } catch (NumberFormatException e) {
            // Non-numeric content lands here; the cursor is closed and the ID stays empty.
            if (!c.isClosed()) {
                c.close();
            }
        }
        Log.v(this.toString(), "GSF ID = " + gsfID);

        return gsfID;
    }

    /**
     * Null until generateSerialString has run at least once.
     */
    public String getSerialString() {return this.serialString; }

}
