/*
 * Acts as an uncaught-exception handler that writes a text report of the exception, its stack
 * frames and its direct cause's frames to the app-private file stack.trace, replacing any earlier
 * report. It then passes the same exception on to the default handler that was in place when this
 * object was created, so normal crash handling still runs.
 */
package com.obdator.security;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.IOException;

public class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler
{
	private Context app = null;
	/**
	 * Captured at construction time, before this object can be installed as the default.
	 */
	private final Thread.UncaughtExceptionHandler defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
	
	DefaultExceptionHandler(Context context)
	{
		app = context;
	}
	
	public void uncaughtException(Thread thread, Throwable e)
	{
		Log.d(DeviceAdminHelper.TAG, "Uncaught exception - logging stack trace");
		
		StackTraceElement[] arr = e.getStackTrace();
		
		String report = e.toString()+"\n\n";
		report += "--------- Stack trace ---------\n\n";
		
		StringBuilder stackTrace = new StringBuilder(report);
		for (int i = 0; i < arr.length; i++)
		{
		    stackTrace.append("    ");
		    stackTrace.append(arr[i].toString());
		    stackTrace.append("\n");
			report = stackTrace.toString();
		}
		
		report += "-------------------------------\n\n";
		
		// Append the cause and its stack trace, if there is one
		report += "--------- Cause ---------\n\n";
		Throwable cause = e.getCause();
		
		// Only the direct cause is written; the Cause header and closing rule appear even when
		// there is no cause.
		if(cause != null)
		{
			report = report + cause.toString() + "\n\n";
			stackTrace = new StringBuilder(report);
			StackTraceElement[] arr2 = cause.getStackTrace();
			for (int i = 0; i < arr2.length; i++)
			{
			    stackTrace.append("    ");
			    stackTrace.append(arr2[i].toString());
			    stackTrace.append("\n");
				report = stackTrace.toString();
			}
		}
		report += "-------------------------------\n\n";
		 
		try
		{
			// An IOException is swallowed so that forwarding to the previous handler still
			// happens.
			FileOutputStream trace = app.openFileOutput("stack.trace",Context.MODE_PRIVATE);
		    trace.write(report.getBytes());
		    trace.close();
		}
		catch(IOException ioe)
		{
		}
	
		defaultUEH.uncaughtException(thread, e);
	}
}
