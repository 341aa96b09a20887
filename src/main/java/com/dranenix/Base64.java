/*
 * Converts strings to and from Base64 using the standard alphabet and '=' padding, treating each
 * character as one ISO-8859-1 byte. encode reads bytes in groups of three and writes four
 * characters. decode reads characters in groups of four and rebuilds three bytes from each group.
 * It also checks that any padding matches where the data stopped, and returns null for malformed
 * text.
 */
package com.dranenix;

import java.io.UnsupportedEncodingException;

public final class Base64 {
	
	private static String BASE64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	/**
	 * converts a base 64 encoded string back to a plaintext string
	 * 
	 * @param input
	 *            the base64 string to decode
	 * 
	 * @return the plaintext string produced, null on error
	 * 
	 */
	public static String decode(String input) {
		// state is the position (1 to 4) within the current quad of characters; tmpdec gathers the
		// bytes that quad yields.
		int state = 1;
		byte[] tmpdec = new byte[3];
		int binary = 0;
		String output = "";

		int len = input.length();

		StringBuffer outputBuf = new StringBuffer(len);

		int i = 0;
		for (; i < len; i++) {
			if (input.charAt(i) >= 'A' && input.charAt(i) <= 'Z')
				binary = input.charAt(i) - 'A';
			else if (input.charAt(i) >= 'a' && input.charAt(i) <= 'z')
				binary = 26 + input.charAt(i) - 'a';
			else if (input.charAt(i) >= '0' && input.charAt(i) <= '9')
				binary = 52 + input.charAt(i) - '0';
			else if (input.charAt(i) == '+')
				binary = 62;
			else if (input.charAt(i) == '/')
				binary = 63;
			else if (input.charAt(i) == '=') {
				break;
			} else
				return null;

			// Example "TWE=": T=19 and W=22 give byte 0 = 19<<2 | 22>>>4 = 77 ('M'); E=4 completes
			// byte 1 = (22&0x0f)<<4 | 4>>>2 = 97 ('a').
			switch (state) {
			case 1:
				tmpdec[0] = (byte) (binary << 2);
				break;
			case 2:
				tmpdec[0] |= (byte) (binary >>> 4);
				tmpdec[1] = (byte) ((binary & 0x0f) << 4);
				break;
			case 3:
				tmpdec[1] |= (byte) (binary >>> 2);
				tmpdec[2] = (byte) ((binary & 0x03) << 6);
				break;
			case 4:
				tmpdec[2] |= (byte) binary;
				try {
					output = new String(tmpdec, 0, 3, "ISO-8859-1");
				} catch (UnsupportedEncodingException etest) {
					return "";
				}
				outputBuf.append(output);
				break;
			}

			if (state < 4)
				state++;
			else
				state = 1;

		}
		// Reached only when a '=' stopped the loop. State 3 means two sextets (one byte) were read
		// and needs '=='. State 4 means three sextets (two bytes) and needs one '='. States 1 and
		// 2 hold too few bits for a byte.
		if (i < input.length()) {
			switch (state) {
			case 1:
				return null;
			case 2:
				return null;
			case 3:
				try {
					output = new String(tmpdec, 0, 1, "ISO-8859-1");
				} catch (UnsupportedEncodingException etest) {
					return "";
				}
				outputBuf.append(output);
				if (input.charAt(i) == '=' && input.charAt(i + 1) == '=') {
					return outputBuf.toString();
				} else {
					return null;
				}
			case 4:
				try {
					output = new String(tmpdec, 0, 2, "ISO-8859-1");
				} catch (UnsupportedEncodingException etest) {
					return "";
				}
				outputBuf.append(output);
				if (input.charAt(i) == '=') {
					return outputBuf.toString();
				} else {
					return null;
				}
			}
		}
		// Unpadded input must end on a full quad.
		if (state == 1) {
			return outputBuf.toString();
		} else {
			return null;
		}
	}

	/**
	 * Encodes the plaintext into a base64 string
	 * 
	 * @param input
	 *            the plaintext string to encode
	 * 
	 * @return the base64 encoded string, empty on error
	 * 
	 */
	public static String encode(String input) {
		int state = 1;
		byte[] ibuf;
		int fill = 0;
		char[] obuf = new char[4];

		StringBuffer outputBuf = new StringBuffer();

		try {
			ibuf = input.getBytes("ISO-8859-1");
		} catch (UnsupportedEncodingException etest) {
			return "";
		}

		for (int i = 0; i < ibuf.length; i++) {
			// Maps the signed byte into 0..255, e.g. -1 becomes 127+128 = 255.
			int ch = ibuf[i] >= 0 ? ibuf[i] : (ibuf[i] & 0x7f) + 128;
			switch (state) {
			case 1:
				obuf[0] = BASE64.charAt(ch >>> 2);
				fill = (ch & 3);
				break;
			case 2:
				obuf[1] = BASE64.charAt(ch >>> 4 | fill << 4);
				fill = (ch & 0x0f);
				break;
			case 3:
				obuf[2] = BASE64.charAt(ch >>> 6 | fill << 2);
				obuf[3] = BASE64.charAt(ch & 0x3f);
				outputBuf.append(obuf);
				break;
			}

			if (state < 3)
				state++;
			else
				state = 1;
		}

		// Handles a partial last group. In state 2 one byte is left, so fill's 2 bits form one
		// more sextet and two '=' follow ("M" gives "TQ=="). In state 3 two bytes are left, and
		// one '=' follows.
		switch (state) {
		case 1:
			break;
		case 2:
			obuf[1] = BASE64.charAt(fill << 4);
			obuf[2] = '=';
			obuf[3] = '=';
			outputBuf.append(obuf);
			break;
		case 3:
			obuf[2] = BASE64.charAt(fill << 2);
			obuf[3] = '=';
			outputBuf.append(obuf);
			break;
		}

		return outputBuf.toString();
	}
}
