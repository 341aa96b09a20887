package com.obdator.engine.common.license;

import android.content.Context;
import android.net.Uri;

import com.obdator.engine.common.CloudObjects.EulaResponse;
import com.obdator.engine.common.CloudObjects.StradaUrlCategory;
import com.obdator.engine.common.CloudObjects.UrlLookupResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the licence server ("Strada") client. There is no licence server here: every licence,
 * account and order operation is refused (keycode not recognised, code 4 = InvalidKeycode), whatever
 * keycode, date or setting is given. It has no account store, so it cannot say whether a password is right:
 * verifyAccount answers that the service is busy (CongestionException), and the app falls back to its stored hash. URL look-ups are answered from a small reputation table of its own:
 * hosts under malware.test are known bad (reputation 10), hosts under suspicious.test are
 * suspicious (reputation 30), hosts under casino.test are gambling sites (reputation 80, category 27, confidence 90),
 * every other host is clean (reputation 80, no category).
 */
public class StradaClient {
	private static final int REFUSED = 4;
	private static final String DEFAULT_HOST = "licence.invalid";
	private static String s_host = DEFAULT_HOST;
	private static final Map<String, int[]> REPUTATIONS = new HashMap<String, int[]>();

	static {
		// host suffix -> {reputation, category id (0 = none), confidence}
		REPUTATIONS.put("malware.test", new int[] {10, 0, 0});
		REPUTATIONS.put("suspicious.test", new int[] {30, 0, 0});
		REPUTATIONS.put("casino.test", new int[] {80, 27, 90}); // 27 = gambling in CategoryList
	}

	private final String m_keycode;

	public static class MissingKeycodeException extends Exception {
		public MissingKeycodeException(String message) {
			super(message);
		}
	}

	public static class NoConnectionException extends Exception {
		public NoConnectionException(String message) {
			super(message);
		}
	}

	public static class CongestionException extends Exception {
		public CongestionException(String message) {
			super(message);
		}
	}

	public static class AuthException extends Exception {
		public AuthException(String message) {
			super(message);
		}
	}

	private StradaClient(String keycode) {
		m_keycode = keycode;
	}

	public static StradaClient getInstance(Context context, String keycode, String user, String passwordHash, boolean useCache,
			boolean forceRefresh) throws MissingKeycodeException, NoConnectionException {
		if (keycode == null || keycode.length() == 0)
			throw new MissingKeycodeException("No keycode");
		return new StradaClient(keycode);
	}

	public static StradaClient createInstance(Context context, String keycode, String user, String passwordHash, boolean useCache,
			boolean forceRefresh, String account) throws MissingKeycodeException, NoConnectionException {
		return getInstance(context, keycode, user, passwordHash, useCache, forceRefresh);
	}

	public static String getBaseUrl() {
		return "https://" + s_host + "/";
	}

	public static void setHost(String host) {
		s_host = host == null ? DEFAULT_HOST : host;
	}

	private OperationResult refused() {
		return new OperationResult(REFUSED, "Keycode " + m_keycode + " is not recognised by the licence server");
	}

	public OperationResult offlineLicense(String userName, String passwordHash) throws CongestionException, AuthException {
		return refused();
	}

	public EulaResponse acceptEula(int eulaId) throws CongestionException, AuthException {
		final EulaResponse response = new EulaResponse();
		response.errorCode = REFUSED;
		response.errorMessage = "EULA " + eulaId + " not recorded: " + refused().message;
		return response;
	}

	public OperationResult changePassword(String userName, String oldPassword, String newPassword) throws CongestionException, AuthException {
		return refused();
	}

	public OperationResult createAccount(String email, String userPassword, String emailSha256, boolean autoRenew)
			throws CongestionException, AuthException {
		return refused();
	}

	public String getRenewUrl() throws CongestionException, AuthException {
		throw new AuthException(refused().message);
	}

	public OperationResult notifyOrder(String orderId, int orderStatus, String sku, long purchaseTime) throws CongestionException, AuthException {
		return refused();
	}

	public OperationResult verifyAccount(String userNameHash, String encodedPassword, boolean autoRenew) throws CongestionException, AuthException {
		throw new CongestionException("No account service for keycode " + m_keycode);
	}

	/** Looks up the keycode bought for a user identifier (phone number or device id): none is known here. */
	public static OperationResult lookupKeycode(String userIdentifier) {
		return new OperationResult(REFUSED, "No keycode is known for " + userIdentifier);
	}

	public UrlLookupResponse lookupUrl(String url) throws CongestionException, AuthException {
		String host = Uri.parse(url.contains("://") ? url : "http://" + url).getHost();
		host = host == null ? "" : host.toLowerCase(Locale.US);
		int[] entry = {80, 0, 0};
		for (Map.Entry<String, int[]> known : REPUTATIONS.entrySet()) {
			if (host.equals(known.getKey()) || host.endsWith("." + known.getKey()))
				entry = known.getValue();
		}
		final UrlLookupResponse response = new UrlLookupResponse();
		response.reputation = entry[0];
		response.a1cat = 0;
		response.cats = new ArrayList<StradaUrlCategory>();
		if (entry[1] != 0) {
			final StradaUrlCategory category = new StradaUrlCategory();
			category.catid = entry[1];
			category.conf = entry[2];
			response.cats.add(category);
		}
		return response;
	}
}
