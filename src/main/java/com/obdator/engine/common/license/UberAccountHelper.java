/*
 * Registers the current license keycode with an account service over HTTP, with retries.
 * updateLicenseKey is the only entry point; it runs only when forced or when the stored pending
 * flag is set. updateKeyWithRetries then calls createUberUser until it succeeds, hits a final
 * error or runs out of time. createUberUser builds the JSON request with buildRequest, posts it,
 * and passes the reply to parseCreateAccountResponse. That method throws typed exceptions whose
 * messages carry the server's error text, and the retry loop classifies failures by that text. The
 * outcome is written back to the LicenseCallback as cleared or set pending state.
 */
package com.obdator.engine.common.license;

import android.content.Context;
import android.text.TextUtils;

import com.obdator.engine.common.LmExceptions.WRLicenseManagerLoginFailed;
import com.obdator.engine.common.LmExceptions.WRLicenseManagerNetworkError;
import com.obdator.engine.common.LmExceptions.WRLicenseManagerUnexpectedError;
import com.obdator.engine.common.Log2;
import com.obdator.engine.httplib.HttpClient;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

final class UberAccountHelper
{
	/**
	 * Builds a request of the form {transname, version "1.0", params {email, passwordHash,
	 * languagecode}}; callers add further fields into params.
	 */
	private JSONObject buildRequest(String transname, String email, String sha256pwd)
	{
		JSONObject post = new JSONObject();
		try
		{
			post.put("transname", transname);
			post.put("version", "1.0");
			final String languageCode;
			final String language = Locale.getDefault().toString();
			if (TextUtils.isEmpty(language))
			{
				languageCode = "en";
			}
			else
			{
				// Takes the first two characters of the default locale string, e.g. "en_US"
				// becomes "en"; an empty locale string gives "en".
				languageCode = language.substring(0, 2);
			}
			JSONObject params = new JSONObject();
			params.put("email", email);
			params.put("passwordHash", sha256pwd);
			params.put("languagecode", languageCode);
			post.put("params", params);
		}
		catch (JSONException e)
		{
			// Only logged, so the caller receives whatever fields were put before the failure.
			Log2.error("Error creating uber post object", e);
		}
		return post;
	}

	/**
	 * Returns normally only when response.status is "OK"; every other outcome throws.
	 */
	private void parseCreateAccountResponse(String responseString) throws WRLicenseManagerLoginFailed, WRLicenseManagerUnexpectedError
	{
		JSONObject jsonResponse;
		try
		{
			jsonResponse = new JSONObject(responseString);
		}
		catch (JSONException e)
		{
			// Any unparseable body, including an empty one, ends up here as
			// WRLicenseManagerUnexpectedError.
			Log2.error("Empty response in uber create account response", e);
			throw new WRLicenseManagerUnexpectedError("Empty response in create account");
		}

		JSONObject response;
		try
		{
			response = jsonResponse.getJSONObject("response");
		}
		catch (JSONException e)
		{
			response = null;
			Log2.debug("No response object in uber create account response");
		}
		String status;
		try
		{
			// A missing response object or status field both leave status empty, which selects the
			// later error-code branches.
			status = (response != null)? response.getString("status") : "";
		}
		catch (JSONException e)
		{
			status = "";
		}

		String errorCode = "";
		try
		{
			// Stays empty when there is no error object or no errordescription.
			errorCode = jsonResponse.getJSONObject("error").getString("errordescription");
		}
		catch (JSONException e)
		{
			// no error - ignore
		}

		// The branch order matters. An error description containing "URFM304" wins even when a
		// status is present, and otherwise a non-empty status is reported instead of the error
		// description. For example, status "FAIL" with description "X" throws
		// WRLicenseManagerUnexpectedError("FAIL").
		if (!status.equals("OK"))
		{
			if (errorCode.contains("URFM304"))
			{
				throw new WRLicenseManagerLoginFailed(errorCode);
			}
			else if (!status.equals(""))
			{
				Log2.warn("Invalid status from uber for create account: " + status);
				throw new WRLicenseManagerUnexpectedError(status);
			}
			else if (errorCode.equals("Invalid Encryption Key"))
			{
				Log2.debug("Invalid encryption key");
				throw new WRLicenseManagerLoginFailed(errorCode);
			}
			else if (!errorCode.equals(""))
			{
				Log2.debug("Error from uber portal creating account: " + errorCode);
				throw new WRLicenseManagerUnexpectedError(errorCode);
			}
			else
			{
				Log2.debug("Empty response uber portal creating account");
				throw new WRLicenseManagerUnexpectedError("Empty response creating account");
			}
		}
	}

	/**
	 * Sends the "createuberuser" transaction using the account user name, password hash,
	 * encryption key and keycode taken from settings.
	 */
	private boolean createUberUser(String uniqueDeviceId, LicenseCallback settings) throws WRLicenseManagerLoginFailed, WRLicenseManagerNetworkError, WRLicenseManagerUnexpectedError
	{
		final String email = settings.getAccountUserName();
		final String passwordHash = settings.getPasswordHash();
		final String encKey = settings.getEncKey();

		final JSONObject postObject = buildRequest("createuberuser", email, passwordHash);
		final String keycode = settings.getKeycode();
		try
		{
			// Adds to the params object created by buildRequest; if that object is missing, the
			// JSONException becomes WRLicenseManagerUnexpectedError.
			postObject.getJSONObject("params").put("keycode", keycode);
			postObject.getJSONObject("params").put("uniqueDeviceId", uniqueDeviceId);
			postObject.getJSONObject("params").put("encKey", encKey);
		}
		catch (JSONException e)
		{
			Log2.error("Exception constructing WrSdkHttpClientJSON Object for uber post", e);
			e.printStackTrace();
			throw new WRLicenseManagerUnexpectedError(e.getLocalizedMessage());
		}

		Log2.debug("WrSdkHttpClientJSON uber post");

		Log2.debug("Starting account create");
		final HashMap<String, String> requestHeaders = new HashMap<String, String>();
		requestHeaders.put("Content-Type", "application/json; charset=UTF-8");
		requestHeaders.put("Connection", "close");
		try
		{
			final HttpClient httpClient = new HttpClient(30000, 30000);
			final HttpClient.Response httpResponse = httpClient.post("https://accounts.example/mobile.ashx", requestHeaders, postObject.toString());
			final String responseString = httpResponse.getBody();
			Log2.debug("response: "+ responseString);
			parseCreateAccountResponse(responseString);
			Log2.debug("Create account success");
			return true;
		}
		catch (HttpClient.RequestException e1)
		{
			e1.printStackTrace();
			Log2.error("Exception creating account: " + e1.getMessage(), e1);
			throw new WRLicenseManagerNetworkError(e1.getLocalizedMessage());
		}
		catch (WRLicenseManagerUnexpectedError e1)
		{
			// Rethrown as a new WRLicenseManagerUnexpectedError built from the caught exception's
			// localized message, so the server error text that updateKeyWithRetries inspects goes
			// along with it.
			e1.printStackTrace();
			Log2.error("Unexpected error creating account: " + e1.getMessage(), e1);
			throw new WRLicenseManagerUnexpectedError(e1.getLocalizedMessage());
		} catch (WRLicenseManagerLoginFailed e1) {
			// Passed through unchanged so the retry loop can tell bad credentials from other
			// failures.
			throw e1;
		}
		catch (Exception e1)
		{
			// Any other failure, including runtime exceptions from the HTTP call, is reported as a
			// network error.
			e1.printStackTrace();
			Log2.error("General Exception creating account: " + e1.getMessage(), e1);
			throw new WRLicenseManagerNetworkError(e1.getLocalizedMessage());
		}

	}

	/**
	 * Static and synchronized, so only one update runs at a time across all callers of this class.
	 * Nothing happens unless retryAfterException is true or settings says an update is pending.
	 */
	public static synchronized void updateLicenseKey(Context pContext, String uniqueDeviceId, LicenseCallback settings, boolean retryAfterException)
	{
        if (!retryAfterException && !settings.isUberUpdatePending())
            return;

		final UberAccountHelper uber = new UberAccountHelper();
		uber.updateKeyWithRetries(uniqueDeviceId, settings);
	}

	/**
	 * Stops on success, on an unrecognized error (cancel), on bad credentials or network failure,
	 * on interruption, or once the deadline passes. All stops except cancel and success leave the
	 * update pending.
	 */
	private void updateKeyWithRetries(String uniqueDeviceId, LicenseCallback settings)
	{
		final long STRADA_TRY_MILLIS = 135000; // keep trying for up to 2 minutes 15 seconds
		final int INITIAL_TRY_MILLIS = 5000;
		final int MAX_TRY_MILLIS = 30000;
		// The deadline is fixed when the method starts. With instant requests and retryable errors
		// throughout, attempts run at about 0, 5, 15, 35, 65, 95 and 125 seconds; the wake-up at
		// 155 seconds is past 135, so the loop ends after seven attempts.
		final long MAX_TRY_TIME = new Date().getTime() + STRADA_TRY_MILLIS;

		int waitTimeMillis = INITIAL_TRY_MILLIS;
		boolean cancel = false;
		boolean shouldRetry = true;
		boolean success;
		boolean retryNeeded;
		do {
			success = false;
			retryNeeded = false;
			if (new Date().getTime() < MAX_TRY_TIME)
			{
				try
				{
					success = createUberUser(uniqueDeviceId, settings);
				}
				catch(WRLicenseManagerUnexpectedError e)
				{
					// These three codes in the error text make the loop sleep and try again.
					if (e.getMessage().contains("URFM102") || e.getMessage().contains("URFM029") || e.getMessage().contains("URFL044"))
					{
						retryNeeded = true;
					}
					else if (e.getMessage().contains("UBCU031"))
					{
						// This code ends the loop on the success path, so credentials are saved
						// and the pending flag is cleared.
						success = true; // counts as success
					}
					else
					{
						// Cancel skips setting the pending flag, so a later non-forced
						// updateLicenseKey call will not retry.
						cancel = true;
						Log2.error("License key update on Uber failed due to unrecognized error", e);
					}
				}
				catch(WRLicenseManagerLoginFailed e)
				{
					// Ends the loop without cancelling, so the key update stays pending for a
					// later run.
					shouldRetry = false;
					Log2.error("License key update on Uber failed due to invalid creds", e);
				}
				catch(WRLicenseManagerNetworkError e)
				{
					shouldRetry = false;
					Log2.error("License key update on Uber failed due to network failure", e);
				}
			}
			else
			{
				shouldRetry = false; // retry time expired
			}
			if (retryNeeded)
			{
				try
				{
					Log2.debug("Key update failed with unknown keycode, sleeping " + waitTimeMillis/1000 + " seconds and retrying");
					Thread.sleep(waitTimeMillis);
					// Doubles the wait after each retry and caps it at MAX_TRY_MILLIS: 5, 10, 20,
					// 30, 30 seconds.
					waitTimeMillis *= 2;
					if (waitTimeMillis >= MAX_TRY_MILLIS)
					{
						waitTimeMillis = MAX_TRY_MILLIS;
					}
					shouldRetry = true;
				}
				catch (InterruptedException e)
				{
					// An interrupted sleep ends the loop and leaves the update pending.
					shouldRetry = false;
				}
			}
		} while (shouldRetry && !cancel && !success);

		if (success)
		{
			try
			{
				// A failure to save the credentials is only logged; the pending flag is still
				// cleared below.
				settings.updateUserCredentials();
			}
			catch (JSONException e)
			{
				Log2.error("Exception saving user name and password", e);
			}
			settings.setUberUpdatePending(false);
		}
		else
		{
			if (!cancel)
			{
				Log2.warn("License key update on Uber failed - will retry later");
				settings.setUberUpdatePending(true);
			}
			else
			{
				Log2.warn("License key update on Uber failed - will NOT retry");
			}
		}
	}
}
