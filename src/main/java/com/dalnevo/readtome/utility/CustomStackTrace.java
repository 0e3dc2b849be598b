package com.dalnevo.readtome.utility;

import com.dalnevo.readtome.server.ReadToMeServer;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

public final class CustomStackTrace 
{		
	/**
	 * Writes the exception's stack trace into a string, reports it to the server on a background thread
	 * and returns the writer holding it
	 * @param exception Exception
	 * @return PrintWriter
	 */
	public static final PrintWriter getStackTraceWriter(Exception exception)
	{
		Writer result = new StringWriter();
		PrintWriter printWriter = new PrintWriter(result);
		exception.printStackTrace(printWriter);
		// The report runs on its own thread so the caller never waits on the server. The trace is
		// printed into the writer before the thread starts.
		new Thread (new Runnable()
		{
			@Override
			public void run()
			{
				// A LinkedHashMap keeps "activity" ahead of "details" in insertion order.
				Map<String, String> params = new LinkedHashMap<String, String> ();
				params.put("activity", "Error");
				params.put("details", new CustomError(result.toString()).toString());
				ReadToMeServer.saveUserActivity(params);
			}
		}).start();
		return printWriter;
	}
}
