/*
 * Hex and hashing helpers. Byte arrays become uppercase hex, strings and files are digested with
 * SHA-256 or MD5 and returned as lowercase hex, and hex text converts back to bytes. Salted
 * hashing runs hashLowerConcat twice; each round lowercases its input, appends the salt and
 * applies SHA-256. A missing digest algorithm is rethrown as a RuntimeException, while several
 * helpers return null on empty or unreadable input.
 */
package app.device;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

public final class HashUtil {

    private static final Pattern hexPattern = Pattern.compile("^[0-9a-fA-F]+$");

    public static String toHex(byte[] data) {
        if (PermissionChecker.isEmptyBytes(data))
            return null;

        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            // Each byte gives two characters, high nibble first. Masking before the shift avoids
            // sign extension: byte 0xAB (-85) gives 'A' then 'B'.
            sb.append(HEX_DIGITS.charAt((b & 0xF0) >> 4));
            sb.append(HEX_DIGITS.charAt((b & 0x0F)));
        }
        return sb.toString();
    }

    private static final String HEX_DIGITS = "0123456789ABCDEF";
    /**
     * 4096 shifted left by 3 gives a 32768-byte read buffer.
     */
    private static final int BUFFER_SIZE = 4096 << 3;

    private static String digestStream(InputStream inputData, MessageDigest digest) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int bytesRead;
        do {
            bytesRead = inputData.read(buffer);
            // read can return 0 bytes without being at the end of the stream, so only -1 ends the
            // loop.
            if (bytesRead > 0) {
                digest.update(buffer, 0, bytesRead);
            }
        } while (bytesRead != -1);

        return toHex(digest.digest());
    }

    // Hashes the value together with the salt twice
    public static String saltedHash(String passwordHash, String salt) {
        String hash = null;
        try {
            hash = hashLowerConcat(passwordHash, salt);
            // The second round hashes the first round's hex output plus the same salt. A null from
            // either round makes the result null.
            hash = hashLowerConcat(hash, salt);
        } catch (Exception ignore) {
            hash = null;
        }

        return hash;
    }

    public static String hashLowerConcat(String hash, String salt) {
        if (hash == null || salt == null) return null;

        // Only the hash part is lowercased; the salt is appended unchanged.
        return sha256(hash.toLowerCase() + salt);
    }

    private static String digestFile(String path, String algorithm) {
        String hash = null;

        FileInputStream fis = null;

        // An IOException while opening or reading leaves hash as null, and the finally block still
        // closes the stream.
        try {
            fis = new FileInputStream(path);
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            hash = digestStream(fis, digest);

        } catch (IOException ignore) {
        } catch (NoSuchAlgorithmException nsaex) {
            throw new RuntimeException("This should never happen: " + nsaex.getMessage());
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception ignored) {
                }
            }
        }

        return hash;
    }

    public static String md5File(String path) {
        final String MD5 = "MD5";
        if (PermissionChecker.isExistingFile(path)) {
            String hashedString = digestFile(path, MD5);
            // digestFile returns uppercase hex, so the result is lowercased here. A null from a
            // read failure passes through unchanged.
            return hashedString != null ? hashedString.toLowerCase() : null;
        } else {
            return null;
        }
    }

    private static String digestString(String stringToEncodeOrDecode, String algorithm) {
        String hash = null;
        try {
            MessageDigest dig = MessageDigest.getInstance(algorithm);
            // getBytes() uses the platform default charset, so the digest of non-ASCII text
            // depends on that charset.
            byte[] encodedString = dig.digest(stringToEncodeOrDecode.getBytes());
            hash = toHex(encodedString);
        } catch (NoSuchAlgorithmException ex) {
            throw new RuntimeException("This should never happen: " + ex.getMessage());
        } catch (NullPointerException ignore) {
        }
        return hash;
    }

    public static String sha256(String stringToEncodeOrDecode) {
        final String SHA_256 = "SHA-256";

        if (PermissionChecker.isNullOrEmpty(stringToEncodeOrDecode)) return null;

        String hashedString = digestString(stringToEncodeOrDecode, SHA_256);
        return hashedString.toLowerCase();
    }

    public static byte[] fromHex(String hex) {
        try {
            int len = hex.length();
            // Two hex characters make one byte, so "0aFF" gives {0x0A, (byte)0xFF}. A pair that is
            // not hex ends in the NumberFormatException handler, which returns null.
            byte[] data = new byte[len / 2];
            for (int i = 0; i < len; i += 2) {
                data[i / 2] = (byte) Integer.parseInt(hex.substring(i, i + 2), 16);
            }
            return data;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static String xorWithKey(String input) {
        char[] key = {'X', 'X', 'X', 'X'};
        StringBuilder output = new StringBuilder();

        for (int i = 0; i < input.length(); i++) {
            // Each char is XORed with the key char at the same position modulo the key length, so
            // applying the method twice returns the original text.
            output.append((char) (input.charAt(i) ^ key[i % key.length]));
        }

        return output.toString();
    }
}
