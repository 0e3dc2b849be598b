/*
 * Periodically guards a time-limited licence kept in shared preferences. start() schedules one
 * task on a single-thread executor; the task runs immediately and then every interval, whose
 * length in seconds comes from a string resource. stop() shuts the executor down and clears the
 * started flag. Each run compares the current time with an encrypted end date and with the last
 * stored timestamp. If the time is at or past the end date, or earlier than the last stored time,
 * the licence value becomes the expired marker and the activity is refreshed; otherwise the
 * current timestamp is stored.
 */
package com.dalnevo.readtome.utility;

import android.util.Log;

import com.dalnevo.readtome.R;
import com.dalnevo.readtome.ui.ReadToMe;
import com.dalnevo.utilities.SharedPreferencesEditor;
import com.dalnevo.utilities.crypto.AESEncryptDecrypt;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class TimeKeeper
{
	/**
	 * Weak reference, so the scheduled task does not hold the activity in memory.
	 */
	private WeakReference<ReadToMe> readToMeWeakReference;
	/**
	 * Null until start() runs; each start() call creates a new executor.
	 */
	private ScheduledExecutorService scheduledExecutorService = null;
	private SharedPreferencesEditor sharedPreferencesEditor;
	/**
	 * Set by start() and cleared by stop(); it does not report whether a run is still in progress.
	 */
	private boolean isStarted = false;
	
	public TimeKeeper(WeakReference<ReadToMe> readToMeWeakReference)
	{
		this.readToMeWeakReference = readToMeWeakReference;
		// The constructor dereferences the activity at once, so it must be built while that
		// activity is alive.
		sharedPreferencesEditor = new SharedPreferencesEditor(this.readToMeWeakReference.get(), 
				this.readToMeWeakReference.get().getString(R.string.app_namespace), 0);
	}
	
	public void start()
	{
		isStarted = true;
		// A single thread runs the checks one at a time, so two checks never overlap.
		scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
		// The initial delay is zero and the period is the timeKeeperIntervalSecs resource parsed
		// with Long.valueOf, so a non-numeric value makes start() throw NumberFormatException.
		scheduledExecutorService.scheduleAtFixedRate(new Runnable() 
		{
	    	@Override
	    	public void run() 
	    	{
		    	try
				{
		    		String lastStoredTimeStamp = sharedPreferencesEditor.getParameter(readToMeWeakReference.get().getString(R.string.timerKeeper));
		    		Date lastStoredDate = null;
		    		// With no stored timestamp, the last date defaults to now; because currentDate
		    		// is read later, the clock-went-back branch cannot fire on the first run.
		    		if((lastStoredTimeStamp == null) || (lastStoredTimeStamp.isEmpty()))
		    		{
		    			Log.v(this.toString(), "No current date stored.");
		    			lastStoredDate = Calendar.getInstance().getTime();
		    		}
		    		else
		    		{
		    			// Timestamps are formatted and parsed with the same resource pattern in
		    			// Locale.US, so a stored string round-trips.
		    			lastStoredDate = new SimpleDateFormat(readToMeWeakReference.get().getString(R.string.dateFormat), Locale.US).parse(lastStoredTimeStamp);
		    		}
		    		Date currentDate = Calendar.getInstance().getTime();
		    		String currentTimeStamp = new SimpleDateFormat(readToMeWeakReference.get().getString(R.string.dateFormat), Locale.US).format(currentDate);
		    		AESEncryptDecrypt aesEncryptDecrypt = new AESEncryptDecrypt(readToMeWeakReference.get().getApplicationContext());
		    		String aesKey = sharedPreferencesEditor.getParameter(readToMeWeakReference.get().getString(R.string.key_aesKey));
		    		if((aesKey == null) || (aesKey.length() == 0))
		    		{
		    			sharedPreferencesEditor.setParameter(readToMeWeakReference.get().getString(R.string.key_aesKey), readToMeWeakReference.get().getString(R.string.value_aesKey));
		    		}
		    		aesKey = sharedPreferencesEditor.getParameter(readToMeWeakReference.get().getString(R.string.key_aesKey));
		    		// The end date is stored encrypted and must decrypt to the date pattern; a
		    		// failure here is caught below and skips the rest of this run.
		    		String decryptedEndDate = aesEncryptDecrypt.decryptAES(sharedPreferencesEditor.getParameter(readToMeWeakReference.get().getString(R.string.endDate)));
		    		Date endDate = new SimpleDateFormat(readToMeWeakReference.get().getString(R.string.dateFormat), Locale.US).parse(decryptedEndDate);
		    		
		    		// The end-date test comes first, so an ended period expires the licence even
		    		// if the clock also moved back; the stored timestamp is not updated in that
		    		// branch.
		    		if((currentDate.after(endDate)) || (currentDate.equals(endDate)))
		    		{
		    			// The licence is rewritten and the activity refreshed only when the value
		    			// is neither the expired marker nor empty, so later runs past the end date
		    			// change nothing.
		    			if(!sharedPreferencesEditor.getParameter(readToMeWeakReference.get().getString(R.string.licenceKey)).equalsIgnoreCase(readToMeWeakReference.get().getString(R.string.expiredLicenceString))
		    					&& !sharedPreferencesEditor.getParameter(readToMeWeakReference.get().getString(R.string.licenceKey)).isEmpty()
		    					&& sharedPreferencesEditor.getParameter(readToMeWeakReference.get().getString(R.string.licenceKey)) != null)
		    			{
		    				//Current time stamp is beyond end date. Expire licence.
		    				sharedPreferencesEditor.setParameter(readToMeWeakReference.get().getString(R.string.licenceKey), readToMeWeakReference.get().getString(R.string.expiredLicenceString));
		    				readToMeWeakReference.get().refreshActivity();
		    			}
		    		}
		    		else if((currentDate.after(lastStoredDate)) || (currentDate.equals(lastStoredDate)))
		    		{
		    			//Just store current time stamp
		    			sharedPreferencesEditor.setParameter(readToMeWeakReference.get().getString(R.string.timerKeeper), currentTimeStamp);
		    		}
		    		//Current time stamp is less than what's stored. OOPPS!!!
		    		else
		    		{
		    			//Expire licence ONLY IF IT HAS NOT already been expired
		    			Log.e(this.toString(), "Licence: " + sharedPreferencesEditor.getParameter(readToMeWeakReference.get().getString(R.string.licenceKey)).length());
		    			// Same guard as above; the stored timestamp keeps its later value, so
		    			// while the clock stays behind each run lands here but expires only once.
		    			if(!sharedPreferencesEditor.getParameter(readToMeWeakReference.get().getString(R.string.licenceKey)).equalsIgnoreCase(readToMeWeakReference.get().getString(R.string.expiredLicenceString))
		    					&& !(sharedPreferencesEditor.getParameter(readToMeWeakReference.get().getString(R.string.licenceKey))).isEmpty()
		    					&& sharedPreferencesEditor.getParameter(readToMeWeakReference.get().getString(R.string.licenceKey)) != null)
		    			{
		    				Log.wtf(this.toString(), "OOOPPPPSSSS!!! Licence expiry will be triggered!!!");
		    				Log.wtf(this.toString(), "Current time stamp: " + currentTimeStamp + " and last stored timestamp: " + lastStoredTimeStamp);
		    				sharedPreferencesEditor.setParameter(readToMeWeakReference.get().getString(R.string.licenceKey), readToMeWeakReference.get().getString(R.string.expiredLicenceString));
		    				readToMeWeakReference.get().refreshActivity();
		    			}
		    		}
				}
		    	catch(Exception e)
		    	{
		    		Log.e(this.toString(), "New exception caught.");
		    		e.printStackTrace();
		    		// The exception is logged, printed and reported to the server through
		    		// CustomStackTrace; catching it inside the task keeps later scheduled runs
		    		// alive.
		    		e.printStackTrace(CustomStackTrace.getStackTraceWriter(e));
		    	}
		    }
	    }, 0, Long.valueOf(readToMeWeakReference.get().getString(R.string.timeKeeperIntervalSecs)), TimeUnit.SECONDS);
	}
	
	public void stop()
	{
		if(scheduledExecutorService != null)
		{
			// shutdown() lets a run in progress finish but cancels future periodic runs.
			scheduledExecutorService.shutdown();
		}
		isStarted = false;
	}
	
	public boolean isStarted()
	{
		return isStarted;
	}
}
