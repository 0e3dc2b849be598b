/*
 * Computes MD5 digests as 32-character lowercase hex strings, for a string or for a file's
 * contents, and checks a file against an expected digest. checkMD5 validates its inputs, calls
 * calculateMD5 and compares the two strings. Both digest methods use the same zero-padded hex
 * formatting.
 */
package com.dalnevo.utilities.crypto;

import android.text.TextUtils;
import android.util.Log;

import com.dalnevo.readtome.utility.CustomStackTrace;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A class to simplify computation of MD5
 */
public class MD5 {

    private static final String TAG = "MD5";

    /**
     * Returns false rather than throwing for an empty expected digest, a null file or a digest
     * that could not be computed; the comparison ignores case, so an uppercase expected value
     * still matches.
     */
    public static boolean checkMD5(String updateMd5, File updateFile) {
        if (TextUtils.isEmpty(updateMd5) || updateFile == null) {
            Log.e(TAG, "MD5 string empty or updateFile null");
            return false;
        }

        String calculatedDigest = calculateMD5(updateFile);
        if (calculatedDigest == null) {
            Log.e(TAG, "calculatedDigest null");
            return false;
        }

        Log.v(TAG, "Calculated digest: " + calculatedDigest);
        Log.v(TAG, "Provided digest: " + updateMd5);

        return calculatedDigest.equalsIgnoreCase(updateMd5);
    }

    public static String getStringMD5(String str) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, which is UTF-8 on Android.
            md.update(str.getBytes());
            byte[] digest = md.digest();
            // BigInteger drops leading zero digits, so %32s left-pads with spaces that are then
            // turned into zeros; for example, a digest whose first byte is 0x00 yields 30 hex
            // digits and gains "00" in front.
            return String.format("%32s", new BigInteger(1, digest).toString(16)).replace(' ', '0');
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "Exception while getting digest", e);
            e.printStackTrace(CustomStackTrace.getStackTraceWriter(e));
        }

        return null;
    }

    public static String calculateMD5(File updateFile) {

        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "Exception while getting digest", e);
            e.printStackTrace(CustomStackTrace.getStackTraceWriter(e));
            return null;
        }

        InputStream is;
        try {
            is = new FileInputStream(updateFile);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Exception while getting FileInputStream", e);
            return null;
        }

        // The file is read in 8192-byte chunks, so memory use does not grow with file size; the
        // loop ends when read returns -1 at end of stream.
        byte[] buffer = new byte[8192];
        int read;
        try {
            while ((read = is.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            byte[] md5sum = digest.digest();
            return String.format("%32s", new BigInteger(1, md5sum).toString(16)).replace(' ', '0');
        } catch (IOException e) {
            // Read errors escape as an unchecked exception, unlike a missing file, which returns
            // null.
            throw new RuntimeException("Unable to process file for MD5", e);
        } finally {
            // Closes the stream on every path once it has been opened, including the rethrow
            // above.
            try {
                is.close();
            } catch (IOException e) {
                Log.e(TAG, "Exception on closing MD5 input stream", e);
            }
        }
    }
}
