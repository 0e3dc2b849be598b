/*
 * Activity that shows the read_to_me layout and logs the launching intent's data URI, if one is
 * present; it takes no other action on the URI.
 */
package com.dalnevo.readtome.ui;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.dalnevo.readtome.R;

public class EHDeepLinkHandler extends AppCompatActivity {

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.read_to_me);

		Log.d(this.toString(), "Inside EHDeepLinkHandler.");

		// getData is null when the intent carries no URI, and in that case nothing is logged.
		Uri data = this.getIntent().getData();

		if (data != null) {
			Log.d(this.toString(), "URI: " + data.toString());
		}
	}
}
