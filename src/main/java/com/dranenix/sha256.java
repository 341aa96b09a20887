package com.dranenix;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

// SHA-256 and PBKDF2-HMAC-SHA256 as lowercase hex; inputs are taken as ISO-8859-1 bytes.
public class sha256 {
	public static String hash(String s) {
		try {
			return hex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.ISO_8859_1)));
		} catch (Exception e) {
			return "";
		}
	}

	public static String pbkdf2(String password, String salt, int iterations, int keylen) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			byte[] pw = password.getBytes(StandardCharsets.ISO_8859_1);
			// an empty key is the same as a zero key of the block length, which the JDK accepts
			mac.init(new SecretKeySpec(pw.length == 0 ? new byte[64] : pw, "HmacSHA256"));
			byte[] s = salt.getBytes(StandardCharsets.ISO_8859_1);
			byte[] out = new byte[keylen];
			for (int block = 1, pos = 0; pos < keylen; block++) {
				mac.update(s);
				byte[] u = mac.doFinal(new byte[] { (byte) (block >>> 24), (byte) (block >>> 16), (byte) (block >>> 8), (byte) block });
				byte[] t = u.clone();
				for (int i = 1; i < iterations; i++) {
					u = mac.doFinal(u);
					for (int j = 0; j < t.length; j++)
						t[j] ^= u[j];
				}
				int n = Math.min(t.length, keylen - pos);
				System.arraycopy(t, 0, out, pos, n);
				pos += n;
			}
			return hex(out);
		} catch (Exception e) {
			return "";
		}
	}

	static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder(b.length * 2);
		for (byte x : b)
			sb.append(Character.forDigit((x >> 4) & 15, 16)).append(Character.forDigit(x & 15, 16));
		return sb.toString();
	}
}
