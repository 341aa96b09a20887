/*
 * Sets up process-wide logging when the application starts, then cancels any notifications the app
 * has posted. The debuggable flag of the installed app picks the setup. In a debuggable build, a
 * sink that forwards everything to the Android log is used with the verbose level. Otherwise the
 * inner limited sink is used with the error level. The SDK logger and the app's Log are always
 * configured together, so their levels agree.
 */
package com.obdator.security.browser;

import android.app.Application;
import android.app.NotificationManager;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import app.logging.AndroidLogSink;
import app.logging.NullLogSink;

import com.obdator.engine.common.SdkLogger;
import com.obdator.security.Log;

public class WrApplication extends Application
{
   /**
    * Runs only on API 23 and later, where getSystemService accepts a class. A NullPointerException
    * from cancelAll is logged at debug level and otherwise ignored, so startup continues.
    */
   private void clearNotifications()
   {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      {
         NotificationManager notificationManager = getSystemService (NotificationManager.class);
         if (notificationManager != null)
         {
            try
            {
               notificationManager.cancelAll();
            }
            catch (NullPointerException ex)
            {
               Log.d ("Cannot cancel all notifications");
            }
         }
      }
   }

   @Override
   public void onCreate()
   {
      super.onCreate();

      // Full logging in debuggable builds, errors and asserts only otherwise.
      boolean isDebug = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
      if (isDebug)
      {
         SdkLogger.getInstance().configure (new AndroidLogSink(), null);
         Log.setLoggingLevel (Log.LoggingLevel.VERBOSE);
      }
      else
      {
         SdkLogger.getInstance().configure (new LimitedLogger(), null);
         Log.setLoggingLevel (Log.LoggingLevel.ERROR);
      }
      clearNotifications();
   }

   /**
    * Forwards only assert and error messages, with or without a throwable, to the Android log.
    * Every level it does not override keeps the NullLogSink behaviour.
    */
   private class LimitedLogger extends NullLogSink
   {
      @Override
      public void logAssert (String pTag, String pMsg)
      {
         android.util.Log.wtf (pTag, pMsg);
      }

      @Override
      public void logError (String tag, String msg)
      {
         android.util.Log.e (tag, msg);
      }

      @Override
      public void logAssert (String pTag, String pMsg, Throwable pThr)
      {
         android.util.Log.wtf (pTag, pMsg, pThr);
      }

      @Override
      public void logError (String tag, String msg, Throwable tr)
      {
         android.util.Log.e (tag, msg, tr);
      }
   }
}
