package com.obdator.security;

import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES in CBC mode with PKCS7 padding. The 16-byte key is the MD5 digest of the seed, and the IV is
 * fixed in the constructor. One Cipher instance is reinitialised on every call, and Cipher is not
 * thread-safe, so one Crypto must not be used from two threads at once.
 */
public class Crypto
{
	private static final String CIPHER_ALGORITHM = "AES";
	private static final String CIPHER_TRANSFORMATION = "AES/CBC/PKCS7Padding";
	private static final String MESSAGEDIGEST_ALGORITHM = "MD5";
	
	private Cipher aesCipher = null;
	private IvParameterSpec ivParameterSpec = null;
	private SecretKey secretKey = null;
	
	/**
	 * @param seedString to use for encryption/decryption.
	 * The AES key is the MD5 digest of this string.
	 */
	public Crypto(String seedString)
	{
		// MD5 gives 16 bytes, so this is an AES-128 key. If the digest fails, seed is null and
		// SecretKeySpec throws IllegalArgumentException.
		final byte[] seed = encodeDigest(seedString);
		try
		{
			// A failure here is only logged. The constructor goes on and aesCipher stays null.
			aesCipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
		}
		catch (NoSuchAlgorithmException e)
		{
			Log.e("No such algorithm AES", e);
		}
		catch (NoSuchPaddingException e)
		{
			Log.e("No such padding PKCS7", e);
		}
		
		secretKey = new SecretKeySpec(seed, CIPHER_ALGORITHM);
		
		// Every call uses this same IV. Data already stored decrypts only while these bytes stay
		// unchanged.
		final byte[] iv = new byte[] {32, 50, 24, 114, 127, 45, 81, 28, 84, 68, 48, 25, 66, 1, 49, 18};
		ivParameterSpec = new IvParameterSpec(iv);
	}
	
	/**
	 * Generates a digest byte array for the provided string using the MessageDigest algorithm.
	 * @param seed String to generate digest for.
	 * @return byte[] representing converted digest for original string.
	 */
	private byte[] encodeDigest(String seed)
	{
		byte[] digest = null;
		try
		{
			// A null seed throws NullPointerException here; it is not caught.
			digest = MessageDigest.getInstance(MESSAGEDIGEST_ALGORITHM).digest(seed.getBytes("UTF-8"));
		}
		catch (NoSuchAlgorithmException e)
		{
			Log.e("No such algorithm " + MESSAGEDIGEST_ALGORITHM, e);
		}
		catch (UnsupportedEncodingException e)
		{
			Log.e("Unsupported encoding " + MESSAGEDIGEST_ALGORITHM, e);
		}
		return digest;
	}
	
	/**
	 * Encrypts a byte[] full length.
	 * @param bytes byte[] to encrypt.
	 * @return byte[] representing encoded byte[].
	 * @throws RuntimeException if encryption fails.
	 */
	private byte[] encryptUnhandled(byte[] bytes)
	{
		byte[] ciphertext = null;		
		String extraMessage = "";
		try
		{
    		aesCipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParameterSpec);
    		ciphertext = aesCipher.doFinal(bytes);
		}
		catch (InvalidKeyException e)
		{
			extraMessage = "Invalid key";
			Log.e(extraMessage, e);
			ciphertext = null;
			throw new RuntimeException(extraMessage, e);
		}
		catch (InvalidAlgorithmParameterException e)
		{
			extraMessage = "Invalid algorithm AES";
			Log.e(extraMessage, e);
			ciphertext = null;
			throw new RuntimeException(extraMessage, e);
		}
		catch (IllegalBlockSizeException e)
		{
			extraMessage = "Illegal block size";
			Log.e(extraMessage, e);
			ciphertext = null;
			throw new RuntimeException(extraMessage, e);
		}
		catch (BadPaddingException e)
		{
			extraMessage = "Bad padding";
			Log.e(extraMessage, e);
			ciphertext = null;
			throw new RuntimeException(extraMessage, e);
		}
		catch (IllegalStateException e)
		{
			extraMessage = "Illegal State Exception encrypting";
			Log.e(extraMessage, e);
			ciphertext = null;
			throw new RuntimeException(extraMessage, e);
		}
		
		return ciphertext;
	}
	
	/**
	 * Decrypts a byte[] full length.
	 * @param bytes byte[] to decrypt.
	 * @return String representing decoded byte[].
	 */
	public String decrypt(byte [] bytes)
	{
		String cipherText = null;
		byte[] ciphertext = decryptBytes(bytes);
		if(ciphertext != null)
		{
			// Uses the platform default charset, as encryptAsBase64(String) does when encoding, so
			// a round trip matches on the same platform.
			cipherText = new String(ciphertext);
		}
		return cipherText;
	}
	
	/**
	 * Decrypts a byte[] full length.
	 * @param bytes byte[] to decrypt.
	 * @return byte[] representing decoded byte[].
	 */
	public byte[] decryptBytes(byte [] bytes)
	{
		byte[] ciphertext = null;
		try
		{
			aesCipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);
		}
		catch (InvalidKeyException e)
		{
			Log.e("Invalid key", e);
			return null;
		}
		catch (InvalidAlgorithmParameterException e)
		{
			Log.e("Invalid algorithm AES", e);
			return null;
		}
		try
		{
			ciphertext = aesCipher.doFinal(bytes);
		}
		catch (IllegalBlockSizeException e)
		{
			Log.e("Illegal block size", e);
			return null;
		}
		catch (BadPaddingException e)
		{
			Log.e("Bad padding", e);
			return null;
		}
		catch (IllegalStateException e)
		{
			Log.e("Illegal State Exception decrypting", e);
			return null;
		}
		return ciphertext;
	}
	
	/**
	 * Decrypts a String full length.
	 * @param strData String to decrypt.
	 * @return byte[] representing decoded byte[].
	 */
	public byte[] decryptBytesFromBase64(String strData)
	{
		try
		{
			// Malformed Base64 throws IllegalArgumentException, which is turned into null here
			// like any decrypt failure.
			byte[] whole = Base64.decode(strData, Base64.DEFAULT);
			return decryptBytes(whole);
		}
		catch (Exception e)
		{
			return null;
		}
	}	
	
	/**
	 * Decrypts a String full length.
	 * @param strData String to decrypt.
	 * @return String representing decoded byte[].
	 */
	public String decryptFromBase64(String strData)
	{
		try
		{
			byte[] whole = Base64.decode(strData, Base64.DEFAULT);
			return decrypt(whole);
		}
		catch (Exception e)
		{
			return null;
		}
	}	
	
	/**
	 * Decrypts an InputStream and writes it to an OutputStream.
	 * @param is InputStream to decrypt.
	 * @param os OutputStream to receive decoded stream.
	 * The OutputStream is closed when the whole stream was written.
	 */
	public void decryptStream(InputStream is, OutputStream os)
	{
		try {
			aesCipher.init(Cipher.DECRYPT_MODE,
					secretKey,
					ivParameterSpec);
						
			CipherInputStream cipherInputStream = new CipherInputStream(
					is, aesCipher);
			
			byte[] buf = new byte[1024];
			int bytesRead;
			// The final padded block is processed only when read() reaches end of stream. os is
			// closed only after a full read, and is never closed.
			while ((bytesRead = cipherInputStream.read(buf)) >= 0) {
				os.write(buf, 0, bytesRead);
			}
			os.close();
		} catch (IOException e) {
			Log.e("IOException decrypting stream", e);
		} catch (InvalidKeyException e) {
			Log.e("InvalidKeyException decrypting stream", e);
		} catch (InvalidAlgorithmParameterException e) {
			Log.e("InvalidAlgorithmParameterException decrypting stream", e);
		}
	}

	@SuppressWarnings("rawtypes")
	public final HashMap<?, ?> decryptStreamToHashMap(InputStream is) {
		try {
			aesCipher.init(Cipher.DECRYPT_MODE,
					secretKey,
					ivParameterSpec);

			CipherInputStream cipherInputStream = new CipherInputStream(
					is, aesCipher);

			// XmlUtils is not part of the public SDK, so it is reached by reflection. Any failure,
			// including the method not being found, returns null.
			Class<?> xmlUtilsClass = Class.forName("com.android.internal.util.XmlUtils");
			final java.lang.reflect.Method readMapXmlMethod = xmlUtilsClass.getMethod("readMapXml", InputStream.class);

			return (HashMap)readMapXmlMethod.invoke(null, cipherInputStream);
		}
		catch (Exception e)
		{
			Log.e("Exception getting the hash map", e);
			return null;
		}
	}
	
	/**
	 * Encrypts a byte[] full length.
	 * @param data byte[] to encrypt.
	 * @return byte[] representing encoded byte[], or null on failure.
	 */
	public byte[] encrypt(byte[] data)
	{
		// Unlike encryptAsBase64, this turns every failure into null.
		byte[] ciphertext = null;
		
		try
		{
			ciphertext = encryptUnhandled(data);
		}
		catch (Exception e)
		{
			return null;
		}
		
		return ciphertext;
	}
	
	/**
	 * Encrypts a String full length.
	 * @param data String to encrypt.
	 * @return String representing encoded byte[].
	 */
	public String encryptAsBase64(String data)
	{
		byte[] bytes = data.getBytes();
		return encryptAsBase64(bytes);
	}	
		
	/**
	 * Encrypts a byte[] full length.
	 * @param data byte[] to encrypt.
	 * @return String representing encoded byte[].
	 */
	public String encryptAsBase64(byte[] data)
	{
		// no error checking
		byte[] encryptedBytes = encryptUnhandled(data);		
		String encryptedString = Base64.encodeToString(encryptedBytes, Base64.DEFAULT);

		return encryptedString;
	}
	
	/**
	 * Encrypts an InputStream and writes it to an OutputStream.
	 * @param is InputStream to encrypt.
	 * @param os OutputStream to receive encoded stream.
	 * The OutputStream is closed when the whole stream was written.
	 */
	public void encryptStream(InputStream is, OutputStream os)
	{
		try {
			aesCipher.init(Cipher.ENCRYPT_MODE,
					secretKey,
					ivParameterSpec);
						
			CipherOutputStream cipherOutputStream = new CipherOutputStream(
					os, aesCipher);
			
			byte[] buf = new byte[1024];
			int bytesRead;
			while ((bytesRead = is.read(buf)) >= 0) {
				cipherOutputStream.write(buf, 0, bytesRead);
			}
			// Closing the CipherOutputStream writes the final padded block and also closes os. is
			// stays open.
			cipherOutputStream.close();
		} catch (IOException e) {
			Log.e("IOException encrypting stream", e);
		} catch (InvalidKeyException e) {
			Log.e("InvalidKeyException encrypting stream", e);
		} catch (InvalidAlgorithmParameterException e) {
			Log.e("InvalidAlgorithmParameterException encrypting stream", e);
		}
	}
}
