/*
 * Makes sure the MIS database file exists before ReadToMe starts. If the file is absent at its
 * database path, an AsyncTask copies it from the assets databases folder in the background and
 * launches ReadToMe from onPostExecute; otherwise ReadToMe launches at once. In both cases the
 * splash activity finishes, so Back does not return to it.
 */
package com.dalnevo.readtome.ui;

import android.content.Intent;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.dalnevo.readtome.R;
import com.dalnevo.readtome.utility.Utility;

import java.io.File;
import java.io.IOException;

public class SplashScreen extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Copy the MIS database from the assets folder if it does not exist.

        String dbPath = getDatabasePath(getString(R.string.misDBName)) + "";
        // getDatabasePath gives a File, and concatenating it with an empty string turns it into
        // its path text.
        File dbFile = new File(dbPath);
        if (!dbFile.exists()) {
            Log.e(android.content.ContentValues.TAG, "MIS DB does not exist. Start copying.");
            new MISDatabaseCopy().execute();
        } else {
            Log.d(this.toString(), "Launching RTM.");

            // Start the main activity.
            startActivity(new Intent(SplashScreen.this, ReadToMe.class));
            finish();
        }
    }

    /**
     * The copy runs off the main thread; onPostExecute runs on the main thread afterwards, even if
     * the copy failed, because an IOException is only printed.
     */
    private class MISDatabaseCopy extends AsyncTask<Void,Void,Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Void... voids) {
            AssetManager assetManager = getAssets();
            String[] files;
            try {
                // Lists the top-level asset names; the copy happens only if one of them equals
                // databases (ignoring case), and the source is then that folder plus the misDBName
                // file name.
                files = assetManager.list("");
                for (String assetFile : files) {
                    Log.v(this.toString(), "Assets folder: " + assetFile);
                    if (assetFile.equalsIgnoreCase("databases")) {
                        // Source of database file.
                        Log.v(this.toString(), "Source: " + assetFile);
                        String dest = getDatabasePath(getString(R.string.misDBName)).getAbsolutePath();
                        String srcPath = assetFile + File.separator + getString(R.string.misDBName);
                        Log.v(this.toString(), "Source: " + srcPath);
                        // Copy database file.
                        Log.v(this.toString(), "Destination: " + dest);
                        Utility.copyMISDatabase(SplashScreen.this, srcPath, dest);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            Log.d(this.toString(), "Launching RTM after copying database.");
            // Start the main activity.
            startActivity(new Intent(SplashScreen.this, ReadToMe.class));
            finish();
        }
    }
}
