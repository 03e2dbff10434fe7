package com.taltelio.android.wp7bar.billing;

import android.text.TextUtils;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.taltelio.android.wp7bar.billing.BillingConstants.PurchaseState;

/**
 * Signature and nonce checks for purchase data.
 */
public final class PurchaseVerifier {

	/**
	 * A class to hold information from a purchase.
	 */
	public static final class PurchaseInfo {
		
		public PurchaseState purchaseState;
		public String notificationId;
		public String productId;
		public String developerPayload;
		public long purchaseTime;
		public String signature;

		public PurchaseInfo(
				final PurchaseState purchaseState,
				final String notificationId, 
				final String productId,
				final String developerPayload, 
				final long purchaseTime,
				final String signature) {
			
			this.purchaseState = purchaseState;
			this.notificationId = notificationId;
			this.productId = productId;
			this.developerPayload = developerPayload;
			this.purchaseTime = purchaseTime;
			this.signature = signature;
		}
	}

	private static final SecureRandom random;

	static {
		random = new SecureRandom();
	}

	private static HashSet<Long> nonces = new HashSet<Long>();

	public static long generateNonce() {
		
		final long nonce = random.nextLong();
		nonces.add(nonce);
		return nonce;
	}

	public static void removeNonce(final long nonce) {
		
		nonces.remove(nonce);
	}

	/**
	 * Verifies that the data was signed with the given signature, and returns the list of
	 * purchases.
	 *
	 * If a signature is given but cannot be verified, returns null.
	 * If the data cannot be parsed, returns null.
	 * If the nonce is unknown, returns null.
	 * If no signature is given, purchases in the purchased state are left out.
	 *
	 * @param signedData the signed JSON string.
	 * @param signature the signature for the data, signed with the private key.
	 */
	public static ArrayList<PurchaseInfo> parsePurchases(
			final String signedData, 
			final String signature)
	{
		if (signedData == null) return null;

		// Verify the signature on the raw data.
		boolean verified = 
				TextUtils.isEmpty(signature) 
				? false
				: verifySignature(generatePublicKey(BillingReceiver.onReceive("")), signedData, signature);
		if (!verified && !TextUtils.isEmpty(signature)) {
			return null;
		}

		long nonce = -1L;
		JSONArray orders = null;
		int count = 0;
		try {
			final JSONObject json = new JSONObject(signedData);
			nonce = json.optLong(BillingReceiver.onReceive(""));
			orders = json.optJSONArray(BillingReceiver.onReceive(""));
			if (orders != null) {
				count = orders.length();
			}
		} catch (final JSONException e) {
			return null;
		}

		if (!nonces.contains(nonce)) {
			new StringBuilder(BillingReceiver.onReceive("")).append(nonce);
			return null;
		}

		ArrayList<PurchaseInfo> purchases = new ArrayList<PurchaseInfo>();
		try {
			for (int i = 0; i < count; i++) {
				JSONObject element = orders.getJSONObject(i);
				PurchaseState purchaseState = 
						PurchaseState.fromIndex(
								element.getInt(
										BillingReceiver.onReceive("")));
				String productId = element.getString(
						BillingReceiver.onReceive(""));
				String packageName = element.getString(
						BillingReceiver.onReceive(""));
				long purchaseTime = element.getLong(
						BillingReceiver.onReceive(""));
				String developerPayload =
						element.optString(
								BillingReceiver.onReceive(""), 
								BillingReceiver.onReceive(""));
				String orderId = null;
				if (element.has(BillingReceiver.onReceive(""))) {
					orderId = 
							element.getString(
									BillingReceiver.onReceive(""));
				}

				String userId = 
						element.optString(
								BillingReceiver.onReceive(""), null);

				// Without a verified signature, purchased items are not trusted.
				if (purchaseState != PurchaseState.PURCHASED || verified) {
					PurchaseInfo info =
							new PurchaseInfo(
									purchaseState, 
									orderId, 
									productId, 
									developerPayload, 
									purchaseTime, 
									userId);
					purchases.add(info);
				}
			}
		}
		catch (final JSONException e) {
			return null;
		}
		removeNonce(nonce);
		return purchases;
	}

	private static PublicKey generatePublicKey(final String encodedPublicKey) {
		try {
			byte[] decodedKey = codec.PreferenceKeys.decode(encodedPublicKey);
			KeyFactory keyFactory = KeyFactory.getInstance(BillingReceiver.onReceive(""));
			return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
		} catch (final NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (final InvalidKeySpecException e) {
			throw new IllegalArgumentException(e);
		} catch (final codec.DecodingException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Verifies that the signature from the server matches the computed
	 * signature on the data. Returns true if the data is correctly signed.
	 *
	 * @param publicKey public key associated with the developer account
	 * @param signedData signed data from server
	 * @param signature server signature
	 * @return true if the data and signature match
	 */
	private static boolean verifySignature(
			final PublicKey publicKey, 
			final String signedData, 
			final String signature)
	{

		try {
			Signature sig = 
					Signature.getInstance(BillingReceiver.onReceive(""));
			sig.initVerify(publicKey);
			sig.update(signedData.getBytes());
			if (!sig.verify(codec.PreferenceKeys.decode(signature))) {
				return false;
			}
			return true;
		} catch (final NoSuchAlgorithmException e) {
		} catch (final InvalidKeyException e) {
		} catch (final SignatureException e) {
		} catch (final codec.DecodingException e) {
		}
		return false;
	}
}
