/*
 * Handles downloads started from a WebView. Non-attachment responses are offered to another app
 * that can view them; the rest are saved to the Download folder of external storage.
 * onDownloadStart checks the write permission and calls performDownload, which picks a file name.
 * Non-https URLs go to DownloadHelper, while https URLs are posted to the handler and fetched on a
 * new thread by onDownloadStartNoStream. That worker streams the body with the WebView cookies and
 * reports progress, failure or completion as notifications, whose work is posted back to the
 * handler.
 */
package com.obdator.security.browser;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;

import com.obdator.security.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WrDownloadManager implements DownloadListener
{
   private final Context mContext;
   private final Handler mHandler;
   /**
    * Id returned by the progress notification. It is written and read only inside runnables on the
    * handler, so each clear call sees the value set by the front-of-queue runnable posted before
    * it.
    */
   private int mNotificationRef;
   /**
    * When true, the copy loop stops, the partial file is deleted and the completion notification
    * is skipped. It is reset to false at the start of each download.
    */
   private boolean mStopDownload = false;

   WrDownloadManager (Context context, Handler handler)
   {
      mContext = context;
      mHandler = handler;
   }

   /**
    * Carries the download arguments onto the handler's thread and from there starts a new thread,
    * so the network and file work of onDownloadStartNoStream does not run on the handler's thread.
    */
   private class DownloadStartRunnable implements Runnable
   {
      private final String mUrl;
      private final String mUserAgent;
      private final String mFileName;
      private final String mMimeType;
      private final long mContentLength;

      DownloadStartRunnable (String url, String userAgent, String fileName,
                             String mimetype, long contentLength)
      {
         mUrl = url;
         mUserAgent = userAgent;
         mFileName = fileName;
         mMimeType = mimetype;
         mContentLength = contentLength;
      }

      @Override
      public void run()
      {
         Runnable r = new Runnable()
         {
            @Override
            public void run()
            {
               WrDownloadManager.this.onDownloadStartNoStream (
                    mUrl, mUserAgent, mFileName, mMimeType, mContentLength);
            }
         };
         new Thread (r).start();
      }
   }

   /**
    * Percent-encodes square brackets in the path; all other characters
    * are left unchanged.
    * @param path Path to encode.
    * @return Encoded version of the same path.
    */
   private static String encodePath (String path) {
      // Example: "/a[1].txt" becomes "/a%5b1%5d.txt", because toHexString gives lower-case hex. A
      // path without brackets is returned unchanged after one scan.
      char[] chars = path.toCharArray();

      boolean needed = false;
      for (char c : chars) {
         if (c == '[' || c == ']') {
            needed = true;
            break;
         }
      }
      if (!needed) {
         return path;
      }

      StringBuilder sb = new StringBuilder("");
      for (char c : chars) {
         if (c == '[' || c == ']') {
            sb.append('%');
            sb.append(Integer.toHexString(c));
         } else {
            sb.append(c);
         }
      }

      return sb.toString();
   }

   /**
    * Group 2 captures an optional opening quote, and the backreference requires the same quote at
    * the end, so group 3 is the bare name. Matching ignores case and must reach the end of the
    * header apart from trailing spaces.
    */
   private static final Pattern CONTENT_DISPOSITION_PATTERN =
         Pattern.compile ("(attachment|inline);\\s*filename\\s*=\\s*(\"?)([^\"]*)\\2\\s*$",
                          Pattern.CASE_INSENSITIVE);

   /**
    * Guesses canonical filename that a download would have, using
    * the URL and contentDisposition. File extension, if not defined,
    * is added based on the mimetype
    * @param url Url to the content
    * @param contentDisposition Content-disposition http header, if
    *                           present.
    * @param mimeType Mime-type of the content.
    */
   private static String guessFileName (String url, String contentDisposition, String mimeType)
   {
      // Example: attachment; filename="a b.pdf" yields "a b.pdf". A quoted name followed by
      // further parameters does not match, so URLUtil guesses the name instead.
      String filename = parseContentDisposition (contentDisposition);

      if (filename == null)
      {
         return URLUtil.guessFileName (url, contentDisposition, mimeType);
      }

      return filename;
   }

   private static String parseContentDisposition (String contentDisposition)
   {
      if (contentDisposition != null)
      {
         try
         {
            Matcher m = CONTENT_DISPOSITION_PATTERN.matcher (contentDisposition);
            // find is used rather than matches, so text before the disposition type is allowed.
            if (m.find())
            {
               return m.group (3);
            }
         }
         catch (IllegalStateException ex) {}
      }
      return null;
   }

   private void onDownloadStartNoStream (String url, String userAgent,
                                         String fileName, String mimetype,
                                         long contentLength)
   {
      // Local files are not downloaded.
      if (url.startsWith ("file://"))
      {
         return;
      }
      // Reset here so that a stop left over from an earlier download does not cancel this one.
      mStopDownload = false;

      // Use the Download folder only if external storage is mounted and writable.
      File root = Environment.getExternalStorageDirectory();
      File dir = null;
      if (Environment.getExternalStorageState().equals (Environment.MEDIA_MOUNTED))
      {
         // Writability is tested by finding or creating a probe file in the storage root. Only if
         // that succeeds is the Download folder chosen, and the probe is then removed. Any
         // exception leaves dir null.
         File file = new File (root.getPath() + "/secureWeb_tmp.log");
         try
         {
            if (file.exists() || file.createNewFile())
            {
               dir = new File (root.getAbsolutePath() + "/Download");
               file.delete(); // Delete the probe file again
            }
         }
         catch (Exception e)
         {
            // storage is not writable
         }
      }
      else
      {
         System.out.println ("No 2nd SD card ...");
      }

      if (dir != null && !dir.exists())
      {
         dir.mkdir();
      }

      // Show a progress notification while downloading.
      final Runnable r0 = new Runnable()
      {
         @Override
         public void run()
         {
            mNotificationRef =
                  SecureWebNotificationManager.setNotification (mContext,
                                                                R.drawable.icon_processing,
                                                                mContext.getString (R.string.browser_download_title),
                                                                String.format (mContext.getString (R.string.browser_download_body),
                                                                               fileName),
                                                                new Intent (mContext, ActivitySecureWebMain.class));
         }
      };
      // Posted at the front of the queue so that mNotificationRef is set before any clear runnable
      // that this method posts later.
      mHandler.postAtFrontOfQueue (r0);


      URL u;
      try
      {
         // Only the connection uses the bracket-escaped form; the cookie lookup and the error log
         // use the original url.
         u = new URL (encodePath (url));
      }
      catch (Exception ex)
      {
         // In cases where the URL could not be parsed, nothing will
         // be downloaded to disk, so remove the notifications.
         Log.e ("DownloadManager", "Could not parse url for download: " + url, ex);
         final Runnable r = new Runnable()
         {
            @Override
            public void run()
            {
               SecureWebNotificationManager.clearNotification (mContext, mNotificationRef);
            }
         };

         mHandler.post (r);
         return;
      }
      String cookie = CookieManager.getInstance().getCookie (url);
      HttpURLConnection conn = null;
      String targetName = fileName;
      // Null or empty names become "index.html", and any name ending in ".bin" is saved as
      // "index.txt"; for example, "data.bin" becomes "index.txt".
      if ((targetName == null) || (targetName.equals (""))) targetName = "index.html";
      if (targetName.endsWith (".bin"))
      {
         targetName = "index.txt";
      }
      // Keep only the last path segment so the file stays inside the download folder.
      targetName = new File (targetName).getName();

      // This check follows the URL parse, so an unparsable URL is handled first even without
      // storage. Both cases only clear the progress notification and return.
      if (dir == null)
      {
         // No writable storage, so nothing can be saved.
         final Runnable r = new Runnable()
         {
            @Override
            public void run()
            {
               SecureWebNotificationManager.clearNotification (mContext, mNotificationRef);
            }
         };
         mHandler.post (r);
         return;
      }

      File fDown = new File (dir.getAbsolutePath() + "/" + targetName);
      int val = 1;
      String name, ext;
      // Example: if "report.pdf" exists, "report-1.pdf" and then "report-2.pdf" are tried. Name
      // and extension are always split from targetName, so suffixes never stack, and a name
      // without a dot gets the counter at its end.
      while (fDown.exists())
      {
         int i = targetName.lastIndexOf ('.');
         if (i < 0)
         {
            name = targetName;
            ext = "";
         }
         else
         {
            name = targetName.substring (0, i);
            ext = targetName.substring (i);
         }
         fDown = new File (dir.getAbsolutePath() + "/" + name + "-" + val + ext);
         val++;
      }

      try
      {
         conn =
               (HttpURLConnection) u.openConnection();
         // Cookies the WebView holds for the original url are forwarded, so its session applies to
         // the download.
         if (cookie != null && !cookie.trim().equals (""))
         {
            conn.setRequestProperty ("Cookie", cookie);
         }
         conn.connect();
         InputStream input = conn.getInputStream();
         FileOutputStream fos;
         fos = new FileOutputStream (fDown);
         try
         {
            int length;
            byte[] buf = new byte[1024];
            // mStopDownload is checked before each read of up to 1024 bytes, so a stop ends the
            // transfer between chunks.
            while (!mStopDownload && (length = input.read (buf)) != -1)
            {
               fos.write (buf, 0, length);
            }
         }
         finally
         {
            // Closed in finally so the file handle is released even if a read or write throws;
            // that exception still reaches the outer catch.
            fos.close();
         }
         if (mStopDownload)
         {
            fDown.delete();
         }
      }
      catch (Exception ex)
      {
         // On any failure, the progress notification is replaced by a failure notification and the
         // partial file is deleted. The connection is still closed by the finally block.
         ex.printStackTrace();
         final Runnable r = new Runnable()
         {
            @Override
            public void run()
            {
               SecureWebNotificationManager.clearNotification (mContext, mNotificationRef);
               SecureWebNotificationManager.setNotification ( mContext,
                                                              R.drawable.icon_info,
                                                              mContext.getString (R.string.browser_download_title_failed),
                                                              String.format (mContext.getString (R.string.browser_download_body_failed),
                                                                             fileName),
                                                              new Intent (mContext, ActivitySecureWebMain.class));
            }
         };
         mHandler.post (r);
         fDown.delete();
         return;
      }
      finally
      {
         if (conn != null) conn.disconnect();
      }
      final File outputFile = fDown;
      final Runnable r2 = new Runnable()
      {
         @Override
         public void run()
         {
            // Skipped when the download was stopped, in which case the partial file has already
            // been deleted.
            if (!mStopDownload)
            {
               SecureWebNotificationManager.clearNotification (mContext, mNotificationRef);
               SecureWebNotificationManager.setNotification ( mContext,
                                                              R.drawable.icon_info,
                                                              mContext.getString (R.string.browser_download_title_complete),
                                                              outputFile.getAbsolutePath(),
                                                              new Intent (mContext, ActivitySecureWebMain.class));
            }
         }
      };
      mHandler.post (r2);
   }

   @Override
   public void onDownloadStart (String url, String userAgent,
                                String contentDisposition, String mimetype,
                                long contentLength)
   {
      // regionMatches compares the first 10 characters ignoring case, so "Attachment; ..." counts
      // as an attachment. A null header is treated as not an attachment.
      if ((contentDisposition == null) ||
          !contentDisposition.regionMatches (true, 0, "attachment", 0, 10))
      {

         // Not an attachment: let another app that handles this type
         // open the URL directly.
         Intent intent = new Intent (Intent.ACTION_VIEW);
         intent.setDataAndType (Uri.parse (url), mimetype);

         ResolveInfo info = mContext.getPackageManager().resolveActivity (intent,
               PackageManager.MATCH_DEFAULT_ONLY);
         if (info != null)
         {
            // Requires mContext to be an Activity. When the resolved activity is this same
            // activity, the viewer is skipped and the code falls through to saving the file.
            ComponentName myName = ((Activity)mContext).getComponentName();
            if (!(myName.getPackageName().equals (info.activityInfo.packageName) &&
                  myName.getClassName().equals (info.activityInfo.name)))
            {
               try
               {
                  mContext.startActivity (intent);
                  return;
               }
               catch (ActivityNotFoundException e)
               {
                  // ignore to fall through to "download to SD"
                  Log.d ("DownloadManager", "activity not found for " + mimetype
                       + " over " + Uri.parse (url).getScheme(), e);
               }
            }
         }
      }

      // mContext must be an ActivitySecureWebMain here. Below API 23, storage permission is
      // granted at install time, so the download starts directly.
      ActivitySecureWebMain webMain = (ActivitySecureWebMain)mContext;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && webMain.checkSelfPermission (Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
      {
         // All arguments go to the activity with the permission request, and this call starts no
         // download.
         webMain.requestWriteExternalStoragePermission (url, userAgent, contentDisposition, mimetype, contentLength);
      }
      else
      {
         performDownload (url, userAgent, contentDisposition, mimetype, contentLength);
      }
   }

   public void performDownload (String url, String userAgent, String contentDisposition,
                                String mimetype, long contentLength)
   {
      // Only the exact scheme "https" takes the handler route; every other scheme, such as http or
      // data, goes to DownloadHelper.
      boolean dataUrl = !Uri.parse (url).getScheme().equals ("https");

      // Computed before the branch, so both routes receive the same guessed name.
      String fileName = guessFileName (url, contentDisposition, mimetype);

      // Need to do the download outside of the UI thread.
      if (dataUrl)
      {
         DownloadHelper.download (mContext, url, userAgent, fileName, mimetype, contentLength);
      }
      else
      {
         mHandler.post (new DownloadStartRunnable (url, userAgent, fileName,
                                                   mimetype, contentLength));
      }
   }
}
