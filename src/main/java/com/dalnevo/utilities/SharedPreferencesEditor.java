package com.dalnevo.utilities;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * This class can be used commonly by all activities to get SharedPreferences editor out, set values and get values out.
 */

public class SharedPreferencesEditor {
    private SharedPreferences sharedPreferences;

    public SharedPreferencesEditor(Context context, String namespace, int mode) {
        sharedPreferences = context.getSharedPreferences(namespace, mode);
    }

    /**
     * Gets a string parameter from the namespace.
     *
     * @return The stored value, or an empty string if none is set.
     */
    public String getParameter(String key) {
        return sharedPreferences.getString(key, "");
    }

    /**
     * Sets a parameter
     *
     * @param key   Key at which the value needs to be set.
     * @param value The actual value.
     */
    public void setParameter(String key, String value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public boolean contains(String key) {
        return sharedPreferences.contains(key);
    }
}
