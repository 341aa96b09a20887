/*
 * Implements the cloud license operations on top of StradaClient, keeping the application context,
 * credentials and LicenseCallback settings that initialize sets. initialize must run before any
 * other method, since every operation reads these fields. Each remote operation obtains a
 * StradaClient through getService or getServiceForAccount and makes one call. It then turns the
 * StradaClient exceptions into the WRLicenseManager exception family: missing keycode, no
 * connection, congestion, auth failure, and anything else as unexpected. checkLicense decides,
 * from the stored original and paid keycodes, which keycode to send, and sendKeyUpdate applies the
 * server's answer to settings through LicenseCheck.
 */
package com.obdator.engine.common.license;

import android.content.Context;

import com.obdator.engine.common.CloudObjects.EulaResponse;
import com.obdator.engine.common.CloudObjects.UrlLookupResponse;
import com.obdator.engine.common.LicenseService;
import com.obdator.engine.common.LmExceptions.WRLicenseManagerInvalidKeycode;
import com.obdator.engine.common.LmExceptions.WRLicenseManagerLicenseCheckAuthFailure;
import com.obdator.engine.common.LmExceptions.WRLicenseManagerLoginFailed;
import com.obdator.engine.common.LmExceptions.WRLicenseManagerNetworkError;
import com.obdator.engine.common.LmExceptions.WRLicenseManagerNetworkNotConnected;
import com.obdator.engine.common.LmExceptions.WRLicenseManagerUnexpectedError;
import com.obdator.engine.common.Log2;

import lombok.SneakyThrows;

import org.json.JSONObject;

public class UberCloudCommunicator extends com.obdator.engine.common.CloudCommunicator
{
	/**
	 * Uses the stored user name and password hash; useCache and forceRefresh go to
	 * StradaClient.getInstance unchanged.
	 */
	private StradaClient getService(String keycode, boolean useCache, boolean forceRefresh) throws StradaClient.MissingKeycodeException, StradaClient.NoConnectionException
	{
		return StradaClient.getInstance(appContext, keycode, userName, passwordHash, useCache, forceRefresh);
	}

	/**
	 * Goes through StradaClient.createInstance and adds an account argument; createAccount passes
	 * its cardid here.
	 */
	private StradaClient getServiceForAccount(String keycode, boolean useCache, boolean forceRefresh, String account) throws StradaClient.MissingKeycodeException, StradaClient.NoConnectionException
	{
		return StradaClient.createInstance(appContext, keycode, userName, passwordHash, useCache, forceRefresh, account);
	}

	/**
	 * SneakyThrows lets the checked WRLicenseManager exceptions leave this method without a throws
	 * clause.
	 */
	@SneakyThrows
	private void sendKeyUpdate(String keycode, final String userName, final String passwordHash)
	{
		try
		{
			final StradaClient service = getService(keycode, false, false);
			final OperationResult result = service.offlineLicense(userName, passwordHash);
			final LicenseCheck licenseCheck = new LicenseCheck(result);
			// LicenseCheck applies the offline license result for this keycode to settings.
			licenseCheck.checkLicense(keycode, settings);
		}
		catch (final StradaClient.MissingKeycodeException e)
		{
			throw new WRLicenseManagerInvalidKeycode(e);
		}
		catch (final StradaClient.NoConnectionException e)
		{
			throw new WRLicenseManagerNetworkNotConnected(e);
		}
		catch (final StradaClient.CongestionException e)
		{
			throw new WRLicenseManagerNetworkError(e);
		}
		catch (final StradaClient.AuthException e)
		{
			throw new WRLicenseManagerLicenseCheckAuthFailure(e);
		}
		catch (Exception e)
		{
			throw new WRLicenseManagerUnexpectedError(e);
		}
	}

    @Override
    protected EulaResponse EulaAccepted(int pEulaId) throws WRLicenseManagerInvalidKeycode, WRLicenseManagerLicenseCheckAuthFailure, WRLicenseManagerNetworkError, WRLicenseManagerUnexpectedError
    {
        try
        {
            final StradaClient service = getService(settings.getKeycode(), false, false);
            return service.acceptEula(pEulaId);
        }
        catch (final StradaClient.MissingKeycodeException e)
        {
            throw new WRLicenseManagerInvalidKeycode(e);
        }
        catch (final StradaClient.AuthException e)
        {
            throw new WRLicenseManagerLicenseCheckAuthFailure(e);
        }
        catch (final StradaClient.NoConnectionException e)
        {
            throw new WRLicenseManagerNetworkNotConnected(e);
        }
        catch (final StradaClient.CongestionException e)
        {
            throw new WRLicenseManagerNetworkError(e);
        }
        catch (Exception e)
        {
            throw new WRLicenseManagerUnexpectedError(e);
        }
    }

	@Override
	protected boolean changePassword(String username, String oldPassword, String newPassword) throws WRLicenseManagerNetworkError, WRLicenseManagerUnexpectedError
	{
		try
		{
			final StradaClient service = getService(settings.getKeycode(), false, false);
			final OperationResult result = service.changePassword(username, oldPassword, newPassword);
			// Only status 0 counts as success; any other status returns false instead of throwing.
			return result.status == 0;
		}
		catch (final StradaClient.NoConnectionException e)
		{
			throw new WRLicenseManagerNetworkNotConnected(e);
		}
		catch (final StradaClient.CongestionException e)
		{
			throw new WRLicenseManagerNetworkError(e);
		}
		catch (Exception e)
		{
			throw new WRLicenseManagerUnexpectedError(e);
		}
	}

	@Override
	protected void checkLicense(String keycode, String userName, String passwordHash, final long timeSinceLastCheck)
	{
		// Strips dashes so formatted keycodes compare equal to stored ones, e.g. "AB-CD-EF"
		// becomes "ABCDEF"; null becomes "".
		keycode = (keycode != null) ? keycode.replace("-", "") : "";

		// Check if the new keycode matches the existing (original) keycode
		final String originalKeycode = settings.getKeycode();
		if (keycode.equalsIgnoreCase(originalKeycode))
		{
			// Long.MAX_VALUE marks the recursive call below; once the keycode matches the stored
			// original, that call returns at once.
			if (timeSinceLastCheck == Long.MAX_VALUE)
				return;
			if (settings.isLicenseCheckedWithin(timeSinceLastCheck))
				return;
		}
		else
		{
			// Check if the new keycode matches the paid keycode
			final String paidKeycode = settings.getPaidKeycode();
			if (keycode.equalsIgnoreCase(paidKeycode))
			{
				// When the original keycode is known, it is checked instead of the paid one. With
				// no original, the paid keycode itself is sent.
				if (originalKeycode != null)
				{
					// license was checked recently so we don't need to do anything
					if (settings.isLicenseCheckedWithin(timeSinceLastCheck))
						return;
					// otherwise the original keycode is checked
					keycode = originalKeycode;
				}
			}
			else
			{
				// keycode specified is unknown
				settings.resetKeycodes();
			}
		}

		sendKeyUpdate(keycode, userName, passwordHash);
		// Repeats the matching after sendKeyUpdate has updated settings, this time with null
		// credentials and the Long.MAX_VALUE marker.
		checkLicense(keycode, null, null, Long.MAX_VALUE);
	}

	@Override
	protected JSONObject createAccount(String email, String userpassword, String email_sha256, boolean autorenew, String cardid) throws WRLicenseManagerInvalidKeycode, WRLicenseManagerLoginFailed, WRLicenseManagerNetworkError, WRLicenseManagerUnexpectedError
	{
		try
		{
			final StradaClient service = getServiceForAccount(settings.getKeycode(), false, false, cardid);
			final OperationResult result = service.createAccount(email, userpassword, email_sha256, autorenew);
			// Only status 0 is success; the returned JSON holds the status and the result message.
			if (result.status == 0)
			{
				return new JSONObject("{" +
						" \"status\":" + result.status +
						",\"message\":" + result.message +
				        "}");
			}
			Log2.debug("Error from strada/uber portal creating account: " + result.message);
			// A non-zero status whose message contains "URFM304" becomes a login failure; every
			// other non-zero status becomes WRLicenseManagerUnexpectedError with the status and
			// message.
			if (result.message.contains("URFM304"))
			{
				throw new WRLicenseManagerLoginFailed(result.message);
			}
			else
			{
				throw new WRLicenseManagerUnexpectedError("Unexpected: " + result.status + " " + result.message);
			}
		}
		catch (final StradaClient.MissingKeycodeException e)
		{
			throw new WRLicenseManagerInvalidKeycode(e);
		}
		catch (final StradaClient.NoConnectionException e)
		{
			throw new WRLicenseManagerNetworkNotConnected(e);
		}
		catch (final StradaClient.CongestionException e)
		{
			throw new WRLicenseManagerNetworkError(e);
		}
		catch (final StradaClient.AuthException e)
		{
			throw new WRLicenseManagerLoginFailed(e);
		}
		catch (WRLicenseManagerLoginFailed e)
		{
			// These two catches keep the exceptions thrown above from being rewrapped by the final
			// catch.
			throw e;
		}
		catch (WRLicenseManagerUnexpectedError e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new WRLicenseManagerUnexpectedError(e);
		}
	}

	@Override
	protected LicenseService getLicense()
	{
		return settings;
	}

	@Override
	protected String getLicenseRenewUrl(boolean forceRefresh) throws WRLicenseManagerInvalidKeycode, WRLicenseManagerNetworkError, WRLicenseManagerUnexpectedError
	{
		try
		{
			// forceRefresh is passed to StradaClient, while the cache is never used here.
			final StradaClient service = getService(settings.getKeycode(), false, forceRefresh);
			return service.getRenewUrl();
		}
		catch (final StradaClient.MissingKeycodeException e)
		{
			throw new WRLicenseManagerInvalidKeycode(e);
		}
		catch (final StradaClient.NoConnectionException e)
		{
			throw new WRLicenseManagerNetworkNotConnected(e);
		}
		catch (final StradaClient.CongestionException e)
		{
			throw new WRLicenseManagerNetworkError(e);
		}
		catch (Exception e)
		{
			throw new WRLicenseManagerUnexpectedError(e);
		}
	}

	@Override
	protected String getLicenseServer()
	{
		return StradaClient.getBaseUrl();
	}

	@Override
	protected void initialize(Context pContext, String userName, String passwordHash)
	{
		// Keeps only the application context, so the communicator does not hold the caller's
		// context.
		appContext = pContext.getApplicationContext();
		this.userName = userName;
		this.passwordHash = passwordHash;
		this.settings = LicenseCallback.getInstance(pContext);
	}

	@Override
	public OperationResult lookupKeycode(String userIdentifier)
	{
		return StradaClient.lookupKeycode(userIdentifier);
	}

	@Override
	public UrlLookupResponse lookupUrl(String mappedUrl)
	{
		try
		{
			String secureWeb_keycode = settings.getKeycode();
			final String packageName = appContext.getPackageName();

			// With no stored keycode, two specific package names use a fixed keycode; other apps
			// get null.
			if (secureWeb_keycode == null && (packageName.equals("com.example.secureweb") || packageName.equals("com.obdator.security.trial30")))
			{
				secureWeb_keycode = "INTERNAL_KEYCODE_PLACEHOLDER";
			}
			if (secureWeb_keycode != null && secureWeb_keycode.length() > 0)
			{
				// The only caller here that asks StradaClient for a cached instance.
				final StradaClient service = getService(secureWeb_keycode, true, false);
				return service.lookupUrl(mappedUrl);
			}

			return null;
		}
		catch (Exception e)
		{
			// Every failure, including network errors, is reported as null rather than thrown.
			return null;
		}
	}

	@Override
	protected boolean orderNotification(String keycode, int orderStatus, String cardinfo, long expirationdate) throws WRLicenseManagerNetworkError, WRLicenseManagerUnexpectedError
	{
		try
		{
			final StradaClient service = getService(settings.getKeycode(), false, false);
			final OperationResult result = service.notifyOrder(keycode, orderStatus, cardinfo, expirationdate);
			// Success here is status 1, unlike changePassword, createAccount and verifyAccount,
			// which treat 0 as success.
			return result.status == 1;
		}
		catch (final StradaClient.NoConnectionException e)
		{
			throw new WRLicenseManagerNetworkNotConnected(e);
		}
		catch (final StradaClient.CongestionException e)
		{
			throw new WRLicenseManagerNetworkError(e);
		}
		catch (Exception e)
		{
			throw new WRLicenseManagerUnexpectedError(e);
		}
	}

	@Override
	protected void setLicenseServer(String licenseServer)
	{
		StradaClient.setHost(licenseServer);
	}

	@Override
	protected void updateKeyOnUber(boolean usePoster)
	{
		// usePoster becomes updateLicenseKey's retryAfterException flag, so true forces an attempt
		// even when no update is pending.
		UberAccountHelper.updateLicenseKey(appContext, userName, settings, usePoster);
	}

	@Override
	@SneakyThrows
	protected boolean verifyAccount(String userNameHash, String encodedPasswdEtc, boolean autoRenew)
	{
		try
		{
			final StradaClient service = getService(settings.getKeycode(), false, false);
			final OperationResult result = service.verifyAccount(userNameHash, encodedPasswdEtc, autoRenew);
			// Returns true or throws; a non-zero status raises WRLicenseManagerLoginFailed with
			// the server message.
			if (result.status == 0)
			{
				return true;
			}
			Log2.debug("Error from strada/uber portal verifying account: " + result.message);
			throw new WRLicenseManagerLoginFailed(result.message);
		}
		catch (final StradaClient.NoConnectionException e)
		{
			throw new WRLicenseManagerNetworkNotConnected(e);
		}
		catch (final StradaClient.CongestionException e)
		{
			throw new WRLicenseManagerNetworkError(e);
		}
		catch (final StradaClient.AuthException e)
		{
			throw new WRLicenseManagerLoginFailed(e);
		}
		catch (WRLicenseManagerLoginFailed e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new WRLicenseManagerUnexpectedError(e);
		}
	}

	/**
	 * These fields are set only by initialize; getService reads the stored userName and
	 * passwordHash, not the method arguments.
	 */
	private Context appContext;
	private String userName;
	private String passwordHash;
	private LicenseCallback settings;
}
