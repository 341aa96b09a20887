package com.obdator.security;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Security-related methods for verifying signed in-app purchase data.
 */
public class BillingSecurity {
    private static final String TAG = "WebrootSecurity";
    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    /**
     * Immutable fields parsed from one signed purchase JSON object.
     */
    public static class VerifiedPurchase {
        public final BillingConsts.PurchaseState purchaseState;
        public final String notificationId;
        public final String productId;
        public final String orderId;
        public final long purchaseTime;
        public final String developerPayload;
		public final String purchaseToken;

		public VerifiedPurchase(BillingConsts.PurchaseState purchaseState, String notificationId, String productId, String orderId,
        		long purchaseTime, String developerPayload, String purchaseToken) {
            this.purchaseState = purchaseState;
            this.notificationId = notificationId;
            this.productId = productId;
            this.orderId = orderId;
            this.purchaseTime = purchaseTime;
            this.developerPayload = developerPayload;
			this.purchaseToken = purchaseToken;
        }
    }

    /**
     * Generates a PublicKey instance from a string containing the
     * obfuscated, Base64-encoded public key.
     *
     * @param encodedPublicKey obfuscated Base64-encoded public key
     * @throws IllegalArgumentException if encodedPublicKey is invalid
     */
    public static PublicKey generatePublicKey(String encodedPublicKey) {
        try {
            // The steps undo the stored encoding in reverse order: Base64 text, a per-index XOR,
            // Crypto.decryptBytes, then a second Base64 decode into X.509 key bytes.
            byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
            byte[] xorKey = new byte[decodedKey.length];
            for (int i = 0; i < decodedKey.length; i++) {
            	// The cast binds before the multiply, so the mask is the byte value of i times
            	// two, truncated to 8 bits. For example, i = 3 gives 6; i = 130 gives (byte)130 =
            	// -126, times 2 = -252, low byte 0x04.
            	xorKey[i] = (byte)(decodedKey[i] ^ ((byte)i * 2));
            }
            
            String keyList = "Zy3jUougH!@f~ukW31`dGarb827wEwha!31`z";
            Crypto crypto = new Crypto(keyList);
            byte[] decryptedKey = crypto.decryptBytes(xorKey);
            
            // Malformed Base64 at either decode throws IllegalArgumentException, which passes out
            // of this method unchanged.
            byte[] finalKey = Base64.decode(decryptedKey, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
            return keyFactory.generatePublic(new X509EncodedKeySpec(finalKey));
        } catch (NoSuchAlgorithmException e) {
            // This should not happen, because the runtime should support this algorithm
        	throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            Log.e(TAG, "Invalid key specification.");
            throw new IllegalArgumentException(e);
        }
    }

	/**
	 * The build check picks one of two encoded keys. Both must be in the form generatePublicKey
	 * expects.
	 */
	public static String getPubKey(Context context) {
		String base64PublicKey;

		if (LicenseManager.isNECConsumerBinary(context)) {
			base64PublicKey =
				"SvXY8Xno1jvxig/CeBLQQ/VdYZj+FPPgJN9RkWIggA3ULDaJ3kgX4ZiImuQt7UIrHXv"
				+ "6QeZwkLxmlZ8KLP3m1zpBdckYE+FUJ9TzphIxWtFV4Mk5Q7WxovgxrU3WnwNzAt"
				+ "m2LePO/Sah4bgX+UA6C1gu+y91M+t2esvaizme6X6GLInO2Jytm8qUlK+F6IxR72qg6O/No5nFtvM5YeN" 
				+ "tJvXqY1/5LqWhXb16HaAjvfd68dUPTsDqEZ+26zyd6Uii/2Iac01s68E"
				+ "38phGitPVjTWo9sp2bL44AXzXu46NZdC+RIsP2b1ffl5vNDD3Bza5qRkBNE8rr0onWoeSrjnbk"
				+ "/MJuf8vNyN4YRehQ4cC5jXeH65jwwA1yhSGOzwOtxk+VZMH2oBiRqHi0iWrB6c4FgD8iz0Jda75Ow5F/YXZI5aR6oaKi"
				+ "RfjV+Jvq+ap/TivRuC7TBnUaAE+qGbpkVcZ3PBcFVq4XUElKJSqhwqoyP0pPCdKpremLhtybcPXULtuhw8x06fNh5KpABqQNdtWkw==";
		} else {
			base64PublicKey =
				"SvXY8Xno1jvxig/CeBLQQ/VdYZj+FPPgJN9RkWIggA2X7lSda6nUkqamD8OFgp+bB12/SKV"
				+ "NKzpCwQ3wb9/JsTQKgtqcJSf0zl6c0NrtumRMHGHYMMP08Ibq9c0ZEWkBoySksi9u8BRX5ZW"
				+ "27UvIaQfVdy/Fy6QvRSeBli+xHTrN6jnH7JuE3lJjoIOEMQ0eCLlYPjORY9s+5k5HsqlYDc73"
				+ "/76+ZQBgi1Tf42I0hau5VkkuCOP8gqrhtg75T7NEqcicgd8mE59IX5VRGsLz91XbNyY6C9iseQ"
				+ "Ey5ENaHtMXX0dTTs8d/VFESCY28C8xCw2l/l0kuCwaLd6pmlgOfr4cJtDJp4vB6q80hR1CHnsYr"
				+ "LTbjuXr2IC2U5XdzSAoO1ER32Y3Te4gmvSV+LCmTF+GaMcgIfeAudZHT+V7uaZxPLdKSuDf6KVU"
				+ "yXa1KBsq9Im7e0E0qg9unizxWgHox1bQU8iHjS1L6EFLGWbO4lcEQbipX+Nj6l1MAZCJ26yblUCwMhLTJPIIhH+BG2Ii3g==";
		}

		return base64PublicKey;
	}

    /**
     * Verifies that the signature from the server matches the computed
     * signature on the data.  Returns true if the data is correctly signed.
     *
     * @param publicKey public key associated with the developer account
     * @param signedData signed data from server
     * @param signature server signature
     * @return true if the data and signature match
     */
    public static boolean verify(PublicKey publicKey, String signedData, String signature) {
        Signature sig;
        try {
            sig = Signature.getInstance(SIGNATURE_ALGORITHM);
            sig.initVerify(publicKey);
            // getBytes uses the platform default charset, which is UTF-8 on Android. These bytes
            // must match exactly what was signed.
            sig.update(signedData.getBytes());
            if (!sig.verify(Base64.decode(signature, Base64.DEFAULT))) {
                Log.e(TAG, "Signature verification failed.");
                return false;
           }
            return true;
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "NoSuchAlgorithmException.");
        } catch (InvalidKeyException e) {
            Log.e(TAG, "Invalid key specification.");
        } catch (SignatureException e) {
            Log.e(TAG, "Signature exception.");
        } catch (Exception e) {
            Log.e(TAG, "Signature verification failed.", e);
        }
        // Every failure, including bad Base64 in the signature, yields false. This method does not
        // throw.
        return false;
    }

    /**
     * Verifies the signature of the purchase data and parses the purchase.
     * @param context the context used to select the public key
     * @param signedData the signed JSON string (signed, not encrypted)
     * @param signature the signature for the data, signed with the private key
     * @return list with the verified purchase, or null on failure
     */
    public static ArrayList<VerifiedPurchase> verifyPurchase(Context context, String signedData, String signature) {
        // Returns null for empty input, a bad signature or malformed JSON, and otherwise a list
        // with exactly one purchase. generatePublicKey can still throw IllegalArgumentException
        // for a bad stored key.
        if (android.text.TextUtils.isEmpty(signedData)) {
            Log.e(TAG, "data is null or empty");
            return null;
        }
        if (android.text.TextUtils.isEmpty(signature)) {
            Log.e(TAG, "signature is null or empty");
            return null;
        }
        
		boolean verified = verify(generatePublicKey(getPubKey(context)), signedData, signature);
		if (!verified) {
			Log.w(TAG, "signature does not match data.");
			return null;
		}

        ArrayList<VerifiedPurchase> purchases = new ArrayList<VerifiedPurchase>();
        JSONObject json;
        try {
            // Parse JSON containing a single transaction
            json = new JSONObject(signedData);

            // Parse in-app purchase data
            BillingConsts.PurchaseState purchaseState = BillingConsts.PurchaseState.valueOf(json.getInt("purchaseState"));
            // purchaseState, productId and purchaseTime are required. If one is missing, a
            // JSONException is thrown and the method returns null.
            String productId = json.getString("productId");
            long purchaseTime = json.getLong("purchaseTime");
            String orderId = json.optString("orderId", "");
            String notificationId = null;
            if (json.has("notificationId")) {
            	notificationId = json.getString("notificationId");
            }
            String developerPayload = json.optString("developerPayload", null);
            // "token" takes priority over "purchaseToken". With neither present, optString gives
            // an empty string, as it does for orderId, while a missing developerPayload stays
            // null.
            String purchaseToken = json.optString("token", json.optString("purchaseToken"));

            // Verify that in-app purchases data came from Google Play
            if (purchaseState == BillingConsts.PurchaseState.PURCHASED && !verified) {
            	// Fail resulting from a verification failure
            	Log.e("Failed to verify purchase.");
            	return null;
            }

            purchases.add(new VerifiedPurchase(purchaseState, notificationId, productId, orderId, purchaseTime,
                    developerPayload, purchaseToken));
        } catch (JSONException e) {
           Log.e(String.format("Invalid signed data! %s", signedData));
           return null;
        } 
        
        return purchases;
    }
}
