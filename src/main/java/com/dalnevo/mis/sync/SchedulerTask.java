/*
 * Timer job that runs one ServerConnector sync pass on each tick when Utility reports internet
 * access, and otherwise only logs.
 */
package com.dalnevo.mis.sync;

import android.util.Log;

import com.dalnevo.readtome.ui.ReadToMe;
import com.dalnevo.readtome.utility.Utility;

import java.util.Date;
import java.util.TimerTask;

//for sync call
public class SchedulerTask extends TimerTask {
	 ReadToMe readToMe;
	 ServerConnector serverConnector;
	public SchedulerTask(ReadToMe readToMe) {
		 this.readToMe=readToMe;
		 // One connector is built per task and reused on every run.
		 serverConnector=new ServerConnector(readToMe);
	}
	@Override
	public void run() {
	if(Utility.isInternetAvailable(readToMe)){
		Log.i("MISSYNC", new Date().toString()+" mis Sync call start");
			serverConnector.serverConnect();
		}else{
			Log.i("MISSYNC", new Date().toString()+" no internet");
	}
 }

}
