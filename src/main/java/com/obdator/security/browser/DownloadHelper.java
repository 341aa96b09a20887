/*
 * Hands a web download to the system DownloadManager. download builds a request that carries the
 * page's WebView cookies and takes its file name and title from contentDisposition, then enqueues
 * it and shows a start toast. A one-shot receiver shows a completion toast. Nothing happens when
 * the download service is unavailable.
 */
package com.obdator.security.browser;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.webkit.CookieManager;
import android.widget.Toast;

import com.obdator.security.Log;

public class DownloadHelper
{
	/**
	 * Downloads a file to the download directory in Downloads.
	 */
	public static void download(final Context context, final String url, final String useragent, final String contentDisposition, final String mimetype, final long contentLength)
	{
		DownloadManager dlMgr = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
		
		if (dlMgr != null)
		{
			final Uri downloadUri = Uri.parse(url);
			final DownloadManager.Request request = new DownloadManager.Request(downloadUri);

			request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
			request.setMimeType(mimetype);
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
			// Forwards the WebView's cookies for this URL, so the download manager's separate
			// request carries the same session.
			final String cookies = CookieManager.getInstance().getCookie(url);
			if(cookies != null && cookies.length() > 0) {
				request.addRequestHeader("Cookie", cookies);
			}

			try{
				// Throws IllegalStateException when the public Downloads directory cannot be used.
				// The request then keeps the system's default location and name.
				request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, contentDisposition);
			} catch(IllegalStateException e){
				Log.e("Failed to set target download location in external public directory.  The file will download to the default location with a system chosen name");
			}
			
			request.setTitle(contentDisposition);
			
			setVisibility(request);
			
			// Registered before enqueue so an early completion is not missed. The filter matches
			// any finished download, and the receiver unregisters itself on the first broadcast it
			// gets.
			context.registerReceiver(new BroadcastReceiver()
			{
				@Override
				public void onReceive(final Context context, final Intent intent)
				{
					context.unregisterReceiver(this);
					
					Toast.makeText(context, R.string.download_complete, Toast.LENGTH_LONG).show();
				}
			}, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
			
			dlMgr.enqueue(request);
			
			Toast.makeText(context, R.string.download_started, Toast.LENGTH_LONG).show();
		}
	}

	@SuppressLint("InlinedApi")
	private static void setVisibility(final DownloadManager.Request request) {
		// Also allows the media scanner to index the finished file.
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		request.allowScanningByMediaScanner();
	}
}
