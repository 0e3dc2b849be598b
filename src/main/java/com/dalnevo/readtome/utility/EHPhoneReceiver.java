/*
 * Phone-state listener that asks the ReadToMe page to pause reading when a call starts ringing. It
 * does this only if a text-to-speech engine exists; every other call state is only logged.
 */
package com.dalnevo.readtome.utility;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dalnevo.readtome.ui.ReadToMe;

public class EHPhoneReceiver extends PhoneStateListener
{
	private ReadToMe readToMe;
	
	public EHPhoneReceiver(ReadToMe readToMe)
	{
		this.readToMe = readToMe;
	}
	
	@Override
	public void onCallStateChanged(int state, String incomingNumber)
	{
		super.onCallStateChanged(state, incomingNumber);
		Log.v(this.toString(), "Incoming number: " + incomingNumber);
	    
		switch(state)
	    {
	    	//Incoming call
	        case TelephonyManager.CALL_STATE_RINGING:
	        	Log.d(this.toString(), "Receiving incoming call. Pausing tts.");
	        	if(readToMe.getTTS() != null)
	        	{
	        		EHWebView ehWebView = readToMe.getEHWebView();
		    		// The pause is requested through the page's ReadToMeApp script, not by calling
		    		// the engine from here.
		    		ehWebView.loadUrl("javascript:ReadToMeApp.pauseReading()");
	        	}
	        	break;
	        default:
	        	Log.v(this.toString(), "Something else.");
	    }
	}
}
