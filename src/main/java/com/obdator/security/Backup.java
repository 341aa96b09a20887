/*
 * Writes the vCard of each contact in the contacts provider into one file, concatenated in cursor
 * order, and returns how many were written. exportContactsToFile owns the output stream,
 * extractVCards walks the contacts cursor, and extractData copies one contact's vCard per row. A
 * contact that fails is logged and skipped.
 */
package com.obdator.security;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class Backup
{
  public static int exportContactsToFile (Context context, String path)
  {
    int count = 0;
    try
    {
      // false truncates any existing file at path.
      FileOutputStream fileStream = new FileOutputStream (path, false);
      try
      {
        count = extractVCards (context.getApplicationContext(), fileStream);
      }
      finally
      {
        try
        {
          fileStream.close();
        }
        catch (IOException e)
        {
        }
        // count stays 0 when nothing was exported or extraction threw, so an empty or partial file
        // is removed.
        if (count == 0)
          new File (path).delete();
      }
    }
    catch (Exception e)
    {
      Log.e ("WebrootSecurity", "Contacts export failed due to exception ", e);
    }
    return count;
  }

  private static boolean extractData (Context context, Cursor cursor, FileOutputStream fileStream)
  {
    boolean status = false;
    int lookupKeyIndex = cursor.getColumnIndex (ContactsContract.Contacts.LOOKUP_KEY);
    String currentLookupKey = cursor.getString (lookupKeyIndex);
    // Appending the lookup key to the vCard URI addresses the vCard of a single contact.
    Uri currentContactUri = Uri.withAppendedPath (ContactsContract.Contacts.CONTENT_VCARD_URI, currentLookupKey);
    AssetFileDescriptor assetFileDescriptor;
    try
    {
      assetFileDescriptor = context.getContentResolver().openAssetFileDescriptor (currentContactUri, "r");
      FileInputStream inputStream = assetFileDescriptor.createInputStream();

      byte[] buffer = new byte[1024];
      int len;
      // Copies in 1 KB chunks until read returns no more bytes.
      while ((len = inputStream.read (buffer)) > 0)
        fileStream.write (buffer, 0, len);

      // Reached only on success; an exception skips this close and the contact counts as failed.
      assetFileDescriptor.close();
      status = true;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    return status;
  }

  private static int extractVCards (Context context, FileOutputStream fileStream)
  {
    int count = 0;

    Cursor cursor = context.getContentResolver().query (ContactsContract.Contacts.CONTENT_URI, null, null, null, null);

    if (cursor != null)
      try
      {
        int ctr = 0;
        // ctr numbers every row for logging; count counts only the successful ones.
        for (; cursor.moveToNext(); ctr++)
        {
          Log.v ("WebrootSecurity", "Extracting contact #" + (ctr + 1));

          if (extractData (context, cursor, fileStream))
          {
            ++count;
          }
          else
          {
            Log.v ("WebrootSecurity", "extraction failed");
          }
        }

        Log.d ("WebrootSecurity", "Successfully exported " + count + " contacts");
      }
      finally
      {
        cursor.close();
      }
    return count;
  }

  private static final String TAG = "WebrootSecurity";
}
