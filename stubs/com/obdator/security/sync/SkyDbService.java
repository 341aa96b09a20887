package com.obdator.security.sync;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

/*
 * Stand-in for the Sky DB sign-in service that SyncComm.authenticateViaSkyDb asks for a storage token.
 * It signs in whoever brings a keycode, a user name and a password hash: the token it gives carries the
 * user name (the online storage stand-in reads it back when a device registers); without a keycode or a
 * user it answers "E339" (no storage account for these credentials). It serves one region.
 */
final class SkyDbService {
	static final String REGION = "us";
	private static final String TOKEN_PREFIX = "WRSkyToken ";

	private SkyDbService() {
	}

	// {token, region} on success, {null, error code} when refused, null when nothing could be asked
	static String[] signIn(String keycode, String user, String pwdHash) {
		if (keycode == null || user == null || pwdHash == null) {
			return null;
		}
		if (keycode.trim().length() == 0 || user.trim().length() == 0 || pwdHash.length() == 0) {
			return new String[] { null, "E339" };
		}
		String proof = md5Hex(keycode + ":" + pwdHash);
		String token = TOKEN_PREFIX + Base64.getEncoder().encodeToString((user + ":" + proof).getBytes(StandardCharsets.UTF_8));
		return new String[] { token, REGION };
	}

	// the user a token was given to, or null for anything that is not one of our tokens
	static String userOfToken(String token) {
		if (token == null || !token.startsWith(TOKEN_PREFIX)) {
			return null;
		}
		try {
			String decoded = new String(Base64.getDecoder().decode(token.substring(TOKEN_PREFIX.length())), StandardCharsets.UTF_8);
			int colon = decoded.lastIndexOf(':');
			return colon > 0 ? decoded.substring(0, colon) : null;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	static String md5Hex(String text) {
		return md5Hex(text.getBytes(StandardCharsets.UTF_8));
	}

	static String md5Hex(byte[] data) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
