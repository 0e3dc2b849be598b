/*
 * Builds a license key as the decimal CRC32 of the lowercased school code, the serial string and
 * the start and end dates as "yyyy/MM/dd HH:mm:ss" text, joined in that order. The end date is
 * either derived by adding whole months to the start date or passed in directly.
 * generateLicenseKey reads only the instance fields, so the constructor, setters or a wrapper
 * overload must fill them first. It leaves the key null when the current time falls outside the
 * start–end range. A separate legacy method hashes lowercased names, serial and caller-supplied
 * date strings with no date check.
 */
package com.dalnevo.licensing.licensor;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.zip.CRC32;

public class LicenseGenerator  {

    private String schoolCode;
    private String serialString;
    /**
     * Null after a failed date check, otherwise decimal digits of an unsigned 32-bit CRC, from 0
     * to 4294967295.
     */
    private String licenseKey;
    /**
     * These strings, not the Date objects, are what gets hashed, so any difference in formatting
     * yields a different key.
     */
    private String startDateString;
    private Date startDate;
    private String endDateString;
    private Date endDate;
    /**
     * Kept as text; Float.valueOf parses it and the cast truncates, so "6.9" adds 6 months, while
     * non-numeric text throws NumberFormatException.
     */
    private String durationMonths;

    public LicenseGenerator() {}

    public LicenseGenerator(String schoolCode, String serialString, Date startDate, String durationMonths) {
        // Lowercasing makes "ABC" and "abc" hash identically; a null code throws
        // NullPointerException here.
        this.schoolCode = schoolCode.toLowerCase(); // Just to be safe, uniformly lowercase.
        this.serialString = serialString;
        this.startDate = startDate;
        this.startDateString = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).format(this.startDate);
        this.durationMonths = durationMonths;
        // Calendar clamps the day, so a start on the 31st plus one month lands on the last day of
        // a shorter month.
        this.endDate = getEndDate(this.startDate, Float.valueOf(this.durationMonths));
        this.endDateString = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).format(this.endDate);
    }

    public String generateLicenseKey() {
        // The check uses the device clock, so the same inputs produce a key only while the license
        // period is current.
        if(!verifyDates(this.startDate, this.endDate)) {
            this.licenseKey = null;
        } else {
            // The strings are formatted only when empty, so a string already present from the
            // constructor is reused as is.
            if (startDateString == null || startDateString.length() == 0)
                startDateString = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).format(this.startDate);
            if (endDateString == null || endDateString.length() == 0)
                endDateString = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).format(this.endDate);

            // No separators are used, so the field order is part of the key.
            String licencekeyFullString = this.schoolCode +
                    this.serialString +
                    this.startDateString +
                    this.endDateString;
            Log.v(this.toString(), "Licence key input string: " + licencekeyFullString);
            CRC32 crc32JavaImplementation = new CRC32();
            crc32JavaImplementation.update(licencekeyFullString.getBytes());
            // CRC32.getValue returns the unsigned value as a long, so the key never has a minus
            // sign.
            this.licenseKey = String.valueOf(crc32JavaImplementation.getValue());
            Log.v(this.toString(), "License key is: " + licenseKey);
        }
        return this.licenseKey;
    }

    public String generateLicenseKey(String schoolCode, String serialString, Date startDate, String durationMonths) {
        this.setSchoolCode(schoolCode);
        this.setSerialString(serialString);
        this.setStartDate(startDate);
        this.setDurationMonths(durationMonths);
        // The end date must be set before generateLicenseKey, which validates and hashes it.
        this.endDate = getEndDate(startDate, Float.valueOf(durationMonths));
        this.generateLicenseKey();
        this.licenseKey = this.getLicenseKey();
        return this.licenseKey;
    }

    public String generateLicenseKeyWithEndDate(String schoolCode, String serialString, Date startDate, Date endDate) {
        this.setSchoolCode(schoolCode);
        this.setSerialString(serialString);
        this.setStartDate(startDate);
        // The end date is used exactly as given; durationMonths keeps whatever value it had.
        this.endDate = endDate;
        this.generateLicenseKey();
        this.licenseKey = this.getLicenseKey();
        return this.licenseKey;
    }

    /**
     * Names are lowercased but the date strings are hashed exactly as passed; the result also
     * overwrites licenseKey.
     */
    public String generateOldLicenseKey (String fName, String lName, String serialString, String sDate, String eDate) {
        Log.v(this.toString(), "First name: " + fName);
        Log.v(this.toString(), "Last name: " + lName);
        Log.v(this.toString(), "Serial string: " + serialString);
        Log.v(this.toString(), "Start date: " + sDate);
        Log.v(this.toString(), "End date: " + eDate);
        StringBuilder fullString = new StringBuilder(fName.toLowerCase());
        fullString.append(lName.toLowerCase());
        fullString.append(serialString);
        fullString.append(sDate);
        fullString.append(eDate);
        Log.v(this.toString(), "Full string: " + fullString.toString());
        CRC32 crc32JavaImplementation = new CRC32();
        crc32JavaImplementation.update(fullString.toString().getBytes());
        this.licenseKey = String.valueOf(crc32JavaImplementation.getValue());
        Log.v(this.toString(), "License key: " + this.licenseKey);
        return licenseKey;
    }

    /**
     * Uses the default time zone; a negative duration moves the date backwards.
     */
    private Date getEndDate(Date startDate, float duration) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startDate);
        calendar.add(Calendar.MONTH, (int)duration);
        return calendar.getTime();
    }

    /**
     * Both bounds are inclusive: the range holds when now equals start, equals end, or lies
     * between them.
     */
    public boolean verifyDates(Date start, Date end) {
        Date now = Calendar.getInstance().getTime();
        // The current time has to lie between the start and end dates.
        return ((now.equals(start) || now.after(start)) && (now.equals(end) || now.before(end)));
    }

    public String getSchoolCode() { return this.schoolCode; }

    public String getSerialString() { return this.serialString; }

    public String getStartDate() { return this.startDateString; }

    public String getLicenseDuration() { return this.durationMonths; }

    public String getEndDate() { return this.endDateString; }

    public String getLicenseKey() { return this.licenseKey; }

    public void setSchoolCode(String schoolCode) { this.schoolCode = schoolCode.toLowerCase(); }

    public void setSerialString(String serialString) { this.serialString = serialString; }

    public void setStartDate(Date startDate) { this.startDate = startDate; }

    public void setDurationMonths(String durationMonths) { this.durationMonths = durationMonths; }
}
