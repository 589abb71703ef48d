/*
 * Converts strings, file bytes and bitmaps to and from AES/CBC ciphertext wrapped in Base64. Five
 * of the seven public methods read the key and IV as Base64 strings from the default
 * SharedPreferences under "key" and "iv" plus GlobalValues.appGuid; when both are empty they apply
 * only the Base64 layers or none at all. The two chooser methods use a fixed key and IV written in
 * the code instead. Every path goes through the private encrypt, which pads with PKCS5, or
 * decrypt, which applies no padding; both fit the IV to 16 bytes and return null on any exception.
 */
package com.raldevia.utilities;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import com.raldevia.codebase.GlobalValues;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptionUtils {
	
	/**
	 * The key bytes must be 16, 24 or 32 long for AES, or init throws and the catch below yields
	 * null.
	 */
	private static byte[] encrypt(byte[] data, byte[] encryptionKeyBytes, byte[] ivStringBytes) {

		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

			SecretKeySpec secretKeySpec = new SecretKeySpec(encryptionKeyBytes,
					"AES");

			// iv data could be longer than needed so copy only 16 bytes
			byte[] finalIV = new byte[16];
			// An IV shorter than 16 bytes leaves the rest zero: a 10-byte IV gives bytes 10 to 15
			// as 0, while a 20-byte IV keeps only its first 16.
			System.arraycopy(ivStringBytes, 0, finalIV, 0,
					ivStringBytes.length > 16 ? 16 : ivStringBytes.length);

			IvParameterSpec ivps = new IvParameterSpec(finalIV);

			cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivps);
			// PKCS5 always pads up to the next block of 16, so 5 input bytes give 16 output bytes
			// and 16 give 32.
			return cipher.doFinal(data);
		} catch (Exception e) {
			e.printStackTrace();
			// Callers treat null as a failed operation rather than catching exceptions themselves.
			return null;
		}
	}

	private static byte[] decrypt(byte[] data, byte[] encryptionKeyBytes,
			byte[] ivStringBytes) {

		try {
			// With no padding, input must be a whole number of 16-byte blocks or doFinal throws
			// and null is returned; the PKCS5 padding bytes added by encrypt stay on the end of
			// the result.
			Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");

			SecretKeySpec secretKeySpec = new SecretKeySpec(encryptionKeyBytes,
					"AES");

			// iv data could be longer than needed so copy only 16 bytes
			byte[] finalIV = new byte[16];
			System.arraycopy(ivStringBytes, 0, finalIV, 0,
					ivStringBytes.length > 16 ? 16 : ivStringBytes.length);

			IvParameterSpec ivps = new IvParameterSpec(finalIV);

			cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivps);
			return cipher.doFinal(data);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static String decryptBase64String(String encodedBase64String)
			throws UnsupportedEncodingException {
		// Starts as the input so that the branches that skip decryption return it unchanged.
		String finalString = encodedBase64String;
		String encryptionDecryptionKey, ivs;
		byte[] data, keyData, ivData, decryptedData;

		SharedPreferences settings = android.preference.PreferenceManager
				.getDefaultSharedPreferences(GlobalValues.getContext());
		encryptionDecryptionKey = settings.getString("key"
				+ GlobalValues.appGuid, null);
		ivs = settings.getString("iv" + GlobalValues.appGuid, null);

		// When both preferences are missing the outer test fails and the input is returned as
		// given.
		if ((encryptionDecryptionKey != null) || (ivs != null)) {

			if (encryptionDecryptionKey != null && ivs != null) {
				
				// Only when both are empty is the input passed through; if just one is empty,
				// decryption still runs.
				if (!(encryptionDecryptionKey.equals("") && ivs
						.equals(""))) {
					data = Base64.decode(encodedBase64String, Base64.DEFAULT);
					keyData = Base64.decode(encryptionDecryptionKey,
							Base64.DEFAULT);
					ivData = Base64.decode(ivs, Base64.DEFAULT);

					decryptedData = decrypt(data, keyData, ivData);

					if (decryptedData != null) {
						finalString = new String(decryptedData, "UTF-8");
					} else if (decryptedData == null) {
						finalString = "";
					}
					// PKCS5 padding bytes have values 1 to 16, all below space, so trim strips the
					// padding that decrypt left in place.
					finalString = finalString.trim();
				} else {
					
					finalString = (encodedBase64String != null) ? 
							(encodedBase64String) : null;
				}
			} else {
				// One of key or IV is stored and the other is missing, so no result is produced.
				Log.e("EncryptionUtils", "key and iv from sharedprefs is null");
				finalString = null;
			}
		}
		return finalString;
	}

	public static String decryptChooserString(String encodedBase64String)
			throws UnsupportedEncodingException {
		String finalString = null, encryptionDecryptionKey, ivs;
		byte[] data, keyData, ivData, decryptedData;

		// Fixed values independent of the preferences; they must stay identical to those in
		// encryptChooserString for the round trip to work.
		encryptionDecryptionKey = "Q/EZHZQUvujPABmdbwsuIw==";
		ivs = "7SS126+3BCn9N/QG8f+M0w==";

		data = Base64.decode(encodedBase64String, Base64.DEFAULT);
		keyData = Base64.decode(encryptionDecryptionKey, Base64.DEFAULT);
		ivData = Base64.decode(ivs, Base64.DEFAULT);

		decryptedData = decrypt(data, keyData, ivData);

		if (decryptedData != null) {
			finalString = new String(decryptedData, "UTF-8");
		} else if (decryptedData == null) {
			finalString = "";
		}
		// Same trim as above removes the leftover padding bytes.
		finalString = finalString.trim();
		return finalString;
	}

	/**
	 * Expects Base64 of ciphertext whose plaintext is itself Base64 text, so it decodes, decrypts,
	 * then decodes again; returns null when keys are missing or decryption fails.
	 */
	public static byte[] decryptBase64EncryptedFile(byte[] byteArray) {

		byte[] base64EncodedEncryptedArray = null;

		byte[] encryptedData = null, key = null, iv = null;
		String encryptionDecryptionKey, ivs;
		SharedPreferences settings = android.preference.PreferenceManager
				.getDefaultSharedPreferences(GlobalValues.getContext());
		encryptionDecryptionKey = settings.getString("key"
				+ GlobalValues.appGuid, null);
		ivs = settings.getString("iv" + GlobalValues.appGuid, null);

		// Both stored and empty means the file was never encrypted, so a single Base64 decode is
		// enough.
		if (encryptionDecryptionKey != null && ivs != null
				&& encryptionDecryptionKey.length() == 0 && ivs.length() == 0) {
			// not encrypted, only base64 decode
			base64EncodedEncryptedArray = Base64.decode(byteArray, Base64.DEFAULT);

		} else if (encryptionDecryptionKey != ""
				&& encryptionDecryptionKey != null && ivs != "" && ivs != null) {

			try {
				encryptedData = Base64.decode(byteArray, Base64.DEFAULT);
				key = Base64.decode(encryptionDecryptionKey, Base64.DEFAULT);
				iv = Base64.decode(ivs, Base64.DEFAULT);
			} catch (Exception e) {
				// A failed decode leaves the arrays null, and decrypt's catch-all then turns the
				// bad input into a null result.
				Log.e("EncryptionUtils", "Error creating data - " + e.toString());
				e.printStackTrace();
			}

			byte[] base64EncryptedFile = null;

			try {
				base64EncryptedFile = decrypt(encryptedData, key, iv);
			} catch (Exception e) {
				Log.e("EncryptionUtils", "Error decrypting data" + e.toString());
				e.printStackTrace();
			}

			// Without this check a failed decrypt would be passed to Base64.decode; the method
			// returns null instead.
			if (base64EncryptedFile != null)
				base64EncodedEncryptedArray = Base64.decode(base64EncryptedFile,
						Base64.DEFAULT);
		} else {
			// Reached when either preference is missing, so the method returns null.
			Log.w("EncryptionUtils", "key and iv from shared prefs is null");
		}

		return base64EncodedEncryptedArray;
	}

	/**
	 * Reverses encryptBitmap: in plaintext mode the string is Base64-decoded twice, otherwise
	 * decoded, decrypted, then decoded again, before the PNG bytes are turned into a Bitmap.
	 */
	public static Bitmap decryptToBitmap(String imageBytesString) {

		byte[] byteArray, encryptedData = null, key = null, iv = null;
		String encryptionDecryptionKey, ivs;

		SharedPreferences settings = android.preference.PreferenceManager
				.getDefaultSharedPreferences(GlobalValues.getContext());
		encryptionDecryptionKey = settings.getString("key"
				+ GlobalValues.appGuid, null);
		ivs = settings.getString("iv" + GlobalValues.appGuid, null);

		Bitmap bitmap = null;

		if (encryptionDecryptionKey != null && ivs != null
				&& encryptionDecryptionKey.length() == 0 && ivs.length() == 0) {
			byteArray = Base64.decode(imageBytesString, Base64.DEFAULT);
			// The second decode matches the two Base64 encodes applied by encryptBitmap when no
			// key is set.
			byteArray = Base64.decode(byteArray, Base64.DEFAULT);
			try {
				bitmap = BitmapFactory.decodeByteArray(byteArray,
						0, byteArray.length);
			} catch (Exception e) {
				e.printStackTrace();
				
				bitmap = null;
			}
			return bitmap;

		} else if (encryptionDecryptionKey != ""
				&& encryptionDecryptionKey != null && ivs != "" && ivs != null) {

			try {
				encryptedData = Base64.decode(imageBytesString.getBytes(),
						Base64.DEFAULT);
				key = Base64.decode(encryptionDecryptionKey, Base64.DEFAULT);
				iv = Base64.decode(ivs, Base64.DEFAULT);
			} catch (Exception e) {
				Log.e("EncryptionUtils", "Error creating data - " + e.toString());
				e.printStackTrace();
			}

			byte[] base64EncryptedBytes = null;

			try {
				base64EncryptedBytes = decrypt(encryptedData, key, iv);
			} catch (Exception e) {
				Log.e("EncryptionUtils", "Error decrypting data - " + e.toString());
				e.printStackTrace();
			}

			if (base64EncryptedBytes == null)
				return null;
			byte[] decryptedData = Base64.decode(base64EncryptedBytes,
					Base64.DEFAULT);

			// BitmapFactory returns null rather than throwing when the bytes are not a valid
			// image.
			bitmap = BitmapFactory.decodeByteArray(decryptedData,
					0, decryptedData.length);

			return bitmap;
		} else {
			Log.w("EncryptionUtils", "key and iv from shared prefs is null");
			return null;
		}
	}

	/**
	 * Compresses the bitmap to PNG, Base64-encodes it, encrypts that text when a key is stored,
	 * and Base64-encodes the result; the empty-string defaults below make missing and empty
	 * preferences both count as plaintext mode.
	 */
	public static byte[] encryptBitmap(Bitmap bitmap) {

		ByteArrayOutputStream stream;
		byte[] byteArray, imageEncryptedBase64, base64EncodedEncryptedArrayEncoded = null, encryptedData = null, key = null, iv = null;

		String encryptionDecryptionKey, ivs;

		SharedPreferences settings = android.preference.PreferenceManager
				.getDefaultSharedPreferences(GlobalValues.getContext());
		encryptionDecryptionKey = settings.getString("key"
				+ GlobalValues.appGuid, "");
		ivs = settings.getString("iv" + GlobalValues.appGuid, "");

		if (encryptionDecryptionKey.length() == 0 && ivs.length() == 0) {

			stream = new ByteArrayOutputStream();
			// PNG is lossless, so the quality value 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
			byteArray = stream.toByteArray();

			// not encrypted, base64 encoded twice
			imageEncryptedBase64 = Base64.encode(byteArray, Base64.DEFAULT);

			base64EncodedEncryptedArrayEncoded = Base64.encode(
					imageEncryptedBase64, Base64.DEFAULT);

		} else if (encryptionDecryptionKey != ""
				&& encryptionDecryptionKey != null && ivs != "" && ivs != null) {

			stream = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
			byteArray = stream.toByteArray();

			// The plaintext handed to encrypt is Base64 text, which is why decryptToBitmap decodes
			// again after decrypting.
			imageEncryptedBase64 = Base64.encode(byteArray, Base64.DEFAULT);

			key = Base64.decode(encryptionDecryptionKey, Base64.DEFAULT);
			iv = Base64.decode(ivs, Base64.DEFAULT);

			try {
				encryptedData = encrypt(imageEncryptedBase64, key, iv);
			} catch (Exception e) {
				Log.e("EncryptionUtils", "Error encrypting data - " + e.toString());
				e.printStackTrace();
			}

			base64EncodedEncryptedArrayEncoded = Base64.encode(encryptedData,
					Base64.DEFAULT);

		} else {
			Log.w("EncryptionUtils", "key and iv from shared prefs is null");
		}

		return base64EncodedEncryptedArrayEncoded;
	}

	/**
	 * Returns the text unchanged in plaintext mode, which decryptBase64String also passes through
	 * unchanged, and returns null when only one of key or IV is stored.
	 */
	public static String encryptString(String text) {

		byte[] textBytes, encryptedData = null, key = null, iv = null;
		String encryptionDecryptionKey, ivs;

		SharedPreferences settings = android.preference.PreferenceManager
				.getDefaultSharedPreferences(GlobalValues.getContext());
		encryptionDecryptionKey = settings.getString("key"
				+ GlobalValues.appGuid, null);
		ivs = settings.getString("iv" + GlobalValues.appGuid, null);

		if (encryptionDecryptionKey != null && ivs != null
				&& encryptionDecryptionKey.length() == 0 && ivs.length() == 0) {

			return text;

		} else if (encryptionDecryptionKey != null && ivs != null) {

			// Android's default charset is UTF-8, matching the charset that decryptBase64String
			// uses to rebuild the string.
			textBytes = text.getBytes();
			key = Base64.decode(encryptionDecryptionKey, Base64.DEFAULT);
			iv = Base64.decode(ivs, Base64.DEFAULT);

			try {
				encryptedData = encrypt(textBytes, key, iv);
			} catch (Exception e) {
				Log.e("EncryptionUtils", "Error encrypting data - " + e.toString());
				e.printStackTrace();
			}

			// DEFAULT inserts line breaks every 76 characters and a trailing newline, which
			// Base64.decode accepts on the way back.
			return Base64.encodeToString(encryptedData, Base64.DEFAULT);

		} else {
			Log.w("EncryptionUtils", "key and iv from shared prefs is null");
			return null;
		}
	}

	/**
	 * Pairs with decryptChooserString, using the same fixed key and IV so that values stored with
	 * one can be read by the other.
	 */
	public static String encryptChooserString(String text) {

		byte[] textBytes, encryptedData = null, key = null, iv = null;
		String encryptionDecryptionKey, ivs;

		encryptionDecryptionKey = "Q/EZHZQUvujPABmdbwsuIw==";
		ivs = "7SS126+3BCn9N/QG8f+M0w==";

		textBytes = text.getBytes();
		key = Base64.decode(encryptionDecryptionKey, Base64.DEFAULT);
		iv = Base64.decode(ivs, Base64.DEFAULT);

		try {
			encryptedData = encrypt(textBytes, key, iv);
		} catch (Exception e) {
			Log.e("EncryptionUtils", "Error encrypting data - " + e.toString());
			e.printStackTrace();
		}

		return Base64.encodeToString(encryptedData, Base64.DEFAULT);
	}
}
