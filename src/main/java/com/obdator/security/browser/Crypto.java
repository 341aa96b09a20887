/*
 * Wraps one AES/CBC/PKCS7Padding cipher whose key is the MD5 digest of a seed string and whose IV
 * is a fixed 16-byte constant. It encrypts and decrypts bytes, Strings, Base64 text and streams.
 * Every operation re-inits the single shared Cipher before using it, so one instance must not run
 * two operations at once. Encryption through encryptUnhandled turns cipher errors into
 * RuntimeException; encrypt and encryptStream instead return null or log. Decryption methods log
 * and return null, or just return.
 */
package com.obdator.security.browser;

import android.util.Base64;

import com.obdator.security.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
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

public class Crypto
{
    private static final String CIPHER_TRANSFORMATION =
        "AES/CBC/PKCS7Padding";

    private static final String CIPHER_ALGORITHM =
        "AES";

    private static final String MESSAGEDIGEST_ALGORITHM =
        "MD5";

    /**
     * These three fields are set once in the constructor and reused by every call; only the
     * cipher's mode changes per call.
     */
    private IvParameterSpec ivParameterSpec = null;
    private SecretKey secretKey = null;
    private Cipher aesCipher = null;

    public Crypto(String SeedValue)
    {
        // An MD5 digest is 16 bytes, so this gives an AES-128 key. If hashing fails, this is null
        // and the SecretKeySpec constructor below throws IllegalArgumentException.
        final byte[] keyBytes =
            encodeDigest(SeedValue);

        try
        {
            // If this fails, aesCipher stays null, and every later operation fails when it tries
            // to init the cipher.
            aesCipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
        }
        catch (NoSuchAlgorithmException nsae)
        {
            Log.e("No such algorithm " + CIPHER_ALGORITHM, nsae);
        }
        catch (NoSuchPaddingException nspe)
        {
            Log.e("No such padding PKCS7", nspe);
        }

        secretKey = new SecretKeySpec(keyBytes, CIPHER_ALGORITHM);
        ivParameterSpec = new IvParameterSpec(new byte[]
        {
            0x20, 0x32, 0x18, 0x72, 0x7F, 0x2D, 0x51, 0x1C,
            0x54, 0x44, 0x30, 0x19, 0x42, 0x01, 0x31, 0x12
        });
    }

    private byte[] encodeDigest(String string)
    {
        try
        {
            MessageDigest messageDigest =
                MessageDigest.getInstance(MESSAGEDIGEST_ALGORITHM);
            // The seed is hashed as UTF-8, so the same string gives the same key on any platform.
            return messageDigest.digest(string.getBytes("UTF-8"));
        }
        catch (NoSuchAlgorithmException e)
        {
            Log.e("No such algorithm " + MESSAGEDIGEST_ALGORITHM, e);
        }
        catch (UnsupportedEncodingException e)
        {
            Log.e("Unsupported encoding " + MESSAGEDIGEST_ALGORITHM, e);
        }
        return null;
    }

    /**
     * Re-initializing before each doFinal puts the cipher in encrypt mode even if a decrypt ran
     * last. Every checked failure is rethrown unchecked, so callers get an exception rather than
     * null.
     */
    private byte[] encryptUnhandled(byte[] bytes)
    {
        try
        {
            aesCipher.init(Cipher.ENCRYPT_MODE,
                           secretKey,
                           ivParameterSpec);
            return aesCipher.doFinal(bytes);
        }
        catch (InvalidKeyException ike)
        {
            Log.e("Invalid key", ike);
            throw new RuntimeException("Invalid key", ike);
        }
        catch (InvalidAlgorithmParameterException iape)
        {
            Log.e("Invalid algorithm " + CIPHER_ALGORITHM, iape);
            throw new RuntimeException("Invalid algorithm " + CIPHER_ALGORITHM, iape);
        }
        catch (IllegalBlockSizeException ibse)
        {
            Log.e("Illegal block size", ibse);
            throw new RuntimeException("Illegal block size", ibse);
        }
        catch (BadPaddingException bpe)
        {
            Log.e("Bad padding", bpe);
            throw new RuntimeException("Bad padding", bpe);
        }
        catch (IllegalStateException exdecrypt)
        {
            Log.e("Illegal State Exception encrypting", exdecrypt);
            throw new RuntimeException("Illegal State Exception encrypting", exdecrypt);
        }
    }

    public String decrypt(byte[] bytes)
    {
        byte[] decrypted = decryptBytes(bytes);
        // Bytes become text with the platform default charset, the same one
        // encryptAsBase64(String) uses to encode.
        return decrypted != null ? new String(decrypted) : null;
    }

    public byte[] decryptBytes(byte[] bytes)
    {
        try
        {
            aesCipher.init(Cipher.DECRYPT_MODE,
                           secretKey,
                           ivParameterSpec);
        }
        catch (InvalidKeyException ike)
        {
            Log.e("Invalid key", ike);
            return null;
        }
        catch (InvalidAlgorithmParameterException iape)
        {
            Log.e("Invalid algorithm " + CIPHER_ALGORITHM, iape);
            return null;
        }

        // Init and doFinal are in separate try blocks, so an init failure returns before any data
        // is processed.
        try
        {
            return aesCipher.doFinal(bytes);
        }
        catch (IllegalBlockSizeException ibse)
        {
            Log.e("Illegal block size", ibse);
        }
        catch (BadPaddingException bpe)
        {
            Log.e("Bad padding", bpe);
        }
        catch (IllegalStateException exdecrypt)
        {
            Log.e("Illegal State Exception decrypting", exdecrypt);
        }
        return null;
    }

    public byte[] decryptBytesFromBase64(String string)
    {
        // Base64.decode throws IllegalArgumentException on malformed input, and that exception is
        // not caught here.
        return decryptBytes(Base64.decode(string, Base64.DEFAULT));
    }

    public String decryptFromBase64(String string)
    {
        return decrypt(Base64.decode(string, Base64.DEFAULT));
    }

    public void decryptStream(InputStream inputStream, OutputStream outputStream)
    {
        try
        {
            // An init failure leaves both streams untouched and unclosed.
            aesCipher.init(Cipher.DECRYPT_MODE,
                           secretKey,
                           ivParameterSpec);
        }
        catch (InvalidKeyException ike)
        {
            Log.e("InvalidKeyException decrypting stream", ike);
            return;
        }
        catch (InvalidAlgorithmParameterException iape)
        {
            Log.e("InvalidAlgorithmParameterException decrypting stream", iape);
            return;
        }

        try
        {
            CipherInputStream cipherInputStream = new CipherInputStream(
                inputStream,
                aesCipher);

            byte[] bytes = new byte[1024];
            int count;
            // read returns -1 only at end of stream; decrypted bytes are copied in chunks of up to
            // 1024.
            while ((count = cipherInputStream.read(bytes)) >= 0)
                outputStream.write(bytes, 0, count);
            // Only the output stream is closed, and only on success; the input stream is left for
            // the caller.
            outputStream.close();
        }
        catch (IOException ioe)
        {
            Log.e("IOException decrypting stream", ioe);
            return;
        }
    }

    public final HashMap<?, ?> decryptStreamToHashMap(InputStream inputStream)
    {
        try
        {
            aesCipher.init(Cipher.DECRYPT_MODE,
                           secretKey,
                           ivParameterSpec);
            CipherInputStream cipherInputStream = new CipherInputStream(inputStream,
                                                                        aesCipher);
            // The platform's XmlUtils.readMapXml is looked up by reflection and invoked statically
            // with a null receiver on the decrypted stream. Any failure, including a missing class
            // or method, returns null.
            Class<?> cl = Class.forName("com.android.internal.util.XmlUtils");
            Method method = cl.getMethod("readMapXml", InputStream.class);
            return (HashMap<?, ?>) method.invoke(null, cipherInputStream);
        }
        catch (Exception e)
        {
            Log.e("Exception getting the hash map", e);
            return null;
        }
    }

    public byte[] encrypt(byte[] bytes)
    {
        try
        {
            // Unlike encryptAsBase64, this turns every failure from encryptUnhandled into a null
            // result.
            return encryptUnhandled(bytes);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public String encryptAsBase64(byte[] bytes)
    {
        // RuntimeExceptions from encryptUnhandled pass straight through to the caller.
        return Base64.encodeToString(encryptUnhandled(bytes),
                                     Base64.DEFAULT);
    }

    public void encryptStream(InputStream inputStream, OutputStream outputStream)
    {
        try
        {
            aesCipher.init(Cipher.ENCRYPT_MODE,
                           secretKey,
                           ivParameterSpec);
            // Closing the CipherOutputStream writes the final padded block and also closes
            // outputStream.
            CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream,
                                                                           aesCipher);

            byte[] bytes = new byte[1024];
            int count;
            while ((count = inputStream.read(bytes)) >= 0)
                cipherOutputStream.write(bytes, 0, count);
            cipherOutputStream.close();
        }
        catch (IOException ioe)
        {
            Log.e("IOException encrypting stream", ioe);
            return;
        }
        catch (InvalidKeyException ike)
        {
            Log.e("InvalidKeyException encrypting stream", ike);
            return;
        }
        catch (InvalidAlgorithmParameterException iape)
        {
            Log.e("InvalidAlgorithmParameterException encrypting stream", iape);
            return;
        }
    }

    public String encryptAsBase64(String string)
    {
        // The string is encoded with the platform default charset, matching decrypt.
        return encryptAsBase64(string.getBytes());
    }

}
