/*
 * Bundles error details with fixed version fields and serializes all three to JSON through the
 * server's shared Gson instance.
 */
package com.dalnevo.readtome.utility;

import com.dalnevo.readtome.server.ReadToMeServer;

class CustomError 
{
	int versionCode = 59;
	String versionName = "1.17.13.20200316";
	String errorDetails;
	
	CustomError (String errorDetails)
	{
		this.errorDetails = errorDetails;
	}
	
	@Override
	public String toString()
	{
		return ReadToMeServer.gson.toJson(this);
	}
}
