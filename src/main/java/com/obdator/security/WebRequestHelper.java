/*
 * Runs simple HTTP GET and POST calls off the main thread and hands the response body back to a
 * callback. A caller builds a WebRequestTaskParams with the URL, optional headers, request type
 * and JSON body. It then attaches an IWebRequestResponseHandler to a WebRequestTask and executes
 * the task. doInBackground picks the GET or POST helper by comparing the type string, and
 * onPostExecute passes the result on. Any HTTP failure is logged and becomes a null response
 * rather than an exception, so handlers must accept null. Static helpers also check connectivity
 * and URL-encode single values.
 */
package com.obdator.security;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.obdator.engine.httplib.HttpClient;
import com.obdator.engine.httplib.HttpClient.HttpIoException;
import com.obdator.engine.httplib.HttpClient.HttpProtocolException;
import com.obdator.engine.httplib.HttpClient.HttpResponseException;
import com.obdator.engine.httplib.HttpClient.HttpSecurityException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class WebRequestHelper
{
  private static final String RESPONSE_CHARACTER_ENCODING = "UTF-8";
  private static final String TAG                         = "WebRequestHelper";
  
  /**
   * Request types are matched with equals in doInBackground; any other string sends no request and
   * yields a null response.
   */
  public static final String GET_REQUEST  = "GET";
  public static final String POST_REQUEST = "POST";
  
  /**
   * Receives the response body on the main thread through onPostExecute, or null when the request
   * failed or its type was not recognised.
   */
  public interface IWebRequestResponseHandler
  {
    public void processResponse(String response);
  } // END: interface IWebRequestResponseHandler
  
  private WebRequestHelper()
  {
    // Not to be instantiated.
  } // END: WebRequestHelper()
  
  /**
   * True only when there is an active network that reports itself connected; a null NetworkInfo,
   * meaning no active network, gives false. It does not check that any particular host is
   * reachable.
   */
  public static boolean deviceHasNetworkConnection(Context context)
  {
      ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo networkInfo = conMgr.getActiveNetworkInfo();
      return (networkInfo != null && networkInfo.isConnected());
  }

  /**
   * Form-encodes one value as UTF-8, e.g. "a b&c" becomes "a+b%26c". UTF-8 is a charset every Java
   * platform must support, so the null return is not expected in practice.
   */
  public static String encodeUrlParameter(String parameter)
  {
    try
    {
      return URLEncoder.encode(parameter, RESPONSE_CHARACTER_ENCODING);
    }
    catch(UnsupportedEncodingException e)
    {
      Log.e(TAG, String.format("Unable to encode URL parameter.  Parameter: %s, Exception: %s", parameter, e.getMessage()));
      return null;
    }
  } // END: encodeUrlParameter()
  
  /**
   * Every HttpClient exception propagates so doInBackground can log them all in one place.
   */
  private static String issueGetRequest(String requestUrl, Map<String, String> headers) throws HttpResponseException, HttpIoException, HttpProtocolException, HttpSecurityException
  {
      return new HttpClient().get(requestUrl, headers).getResponseBody();
  } // END: issueGetRequest()

  private static String issuePostRequest(String requestUrl, Map<String, String> headers, String jsonString) throws HttpResponseException, HttpIoException, HttpProtocolException, HttpSecurityException
  {
    // The defaults go in first so that a caller header with the same key replaces them; for
    // example, passing Connection: keep-alive overrides close. Keys match exactly, so a
    // differently cased name is added alongside the default instead of replacing it.
    Map<String, String> requestHeaders = new HashMap<String, String>();
    
    String contentTypeKey = "Content-Type";
    String contentType = "application/json; charset=" + RESPONSE_CHARACTER_ENCODING;
    
    String connectionTypeKey = "Connection";
    String connectionType = "close";
    
    requestHeaders.put(contentTypeKey, contentType);
    requestHeaders.put(connectionTypeKey, connectionType);
    
    if (headers != null)
    {
    	for (Map.Entry<String, String> entry : headers.entrySet())
    	{
    		requestHeaders.put(entry.getKey(), entry.getValue());
    	} // END: for
    } // END: if
    
    return new HttpClient().post(requestUrl, requestHeaders, jsonString).getResponseBody();
  } // END: issuePostRequest()
  
  /**
   * Immutable bundle describing one request. mJson is read only for POST, and the POST path
   * tolerates a null mHeaders.
   */
  public static class WebRequestTaskParams
  {
	  private final String 				  mRequestUrl;
	  private final Map<String, String> mHeaders;
	  private final String 				  mRequestType;
	  private final String              mJson;
	  
	  public WebRequestTaskParams(String requestUrl, 
			                          Map<String, String> headers,
			                          String requestType,
			                          String json)
	  {
		  mRequestUrl  = requestUrl;
		  mHeaders 	   = headers;
		  mRequestType = requestType;
		  mJson        = json;
	  }
  } // END: WebRequestTaskParams Class
  
  /**
   * Only the first params element is used; further elements passed to execute are ignored.
   */
  public static class WebRequestTask extends AsyncTask<WebRequestTaskParams, Void, String>
  {
    /**
     * Read when the task finishes, so it must be set before then; if it is still null, the
     * response is discarded.
     */
    private IWebRequestResponseHandler mWebRequestResponseHandler = null;

    public void setWebRequestResponseHandler(IWebRequestResponseHandler webRequestResponseHandler)
    {
      mWebRequestResponseHandler = webRequestResponseHandler;
    } // END: setWebRequestResponseHandler()

    @Override
    protected String doInBackground(WebRequestTaskParams... requestTaskParams)
    {
      String response = null;
      
      // Reads element 0, so executing with no params throws ArrayIndexOutOfBoundsException.
      WebRequestTaskParams requestTaskParam = requestTaskParams[0];
      
      try
      {
    	// equals is called on mRequestType, so the type must be non-null; the catch below handles
    	// only the four HTTP exceptions.
    	if (requestTaskParam.mRequestType.equals(GET_REQUEST))
        {
          response = issueGetRequest(requestTaskParam.mRequestUrl, requestTaskParam.mHeaders);
        } // END: if
        else if (requestTaskParam.mRequestType.equals(POST_REQUEST))
        {
          response = issuePostRequest(requestTaskParam.mRequestUrl, requestTaskParam.mHeaders, requestTaskParam.mJson);
        } // END: else if
      }
      catch (HttpResponseException | HttpIoException | HttpProtocolException | HttpSecurityException e)
      {
        // Only the type and the message are logged; response stays null and is passed to the
        // handler as such.
        Log.e(TAG, String.format("Unable to execute web request. Request type: %s, Exception: %s", requestTaskParam.mRequestType, e.getMessage()));
      }
      
      return response;
    } // END: doInBackground()
    
    @Override
    protected void onPostExecute(String response)
    {
      // onPostExecute runs on the main thread, so the handler may touch UI directly.
      if (mWebRequestResponseHandler != null)
      {
        mWebRequestResponseHandler.processResponse(response);
      }
    } // END: onPostExecute()
  } // END: WebRequestTask class
} // END: WebRequestHelper class
