/*
 * Hashes an entered password and compares it with a stored hash to set a process-wide logged-on
 * flag. getSHA1Hash formats the text into the salt pattern, digests its UTF-8 bytes with SHA-1 and
 * renders the digest as lowercase hex via convertToHex; checkUserLogOn compares that with the
 * Password preference. isUserLoggedOn consults the flag only while PasswordEnabled is set.
 */
package com.mirazo.BackupRestoreCommon;

import android.content.Context;

import com.mirazo.Common.AlertDialogHelper;
import com.mirazo.Common.CustomException;
import com.mirazo.Common.PreferenceHelper;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PasswordHelper {
	/**
	 * Static, so it is shared by every caller in the process, and it starts false whenever the
	 * class is loaded.
	 */
	private static boolean mLoggedIn = false;
	private static final String Salt = "Ytd6ZVFj0%svAEHY";

	public static boolean checkUserLogOn(final Context context, final String password) {
		try {
			final String encryptedPassword = getSHA1Hash(context, password);

			if (encryptedPassword.equals(PreferenceHelper.getStringPreference(context, PreferenceKeys.Password))) {
				mLoggedIn = true;
			}
			else {
				mLoggedIn = false;
				return false;
			}
		}
		catch (CustomException ce) {
			// getSHA1Hash has already shown an alert; the failure counts as a failed logon and
			// leaves the flag as it was.
			return false;
		}
		return true;
	}

	public static boolean isUserLoggedOn(final Context context) {
		if (PreferenceHelper.getBooleanPreference(context, PreferenceKeys.PasswordEnabled)) {
			return mLoggedIn;
		}
		else {
			return true;
		}
	}

	public static void logOut(final Context context) {
		mLoggedIn = false;
	}

	private static String convertToHex(final byte[] data) {
		final StringBuffer buf = new StringBuffer();
		for (int i = 0; i < data.length; i++) {
			int two_halfs = 0;
			// Runs twice per byte, high nibble first, and the mask drops the sign bits that
			// widening to int adds. Example: byte 0xA5 gives "a5", so a 20-byte digest gives 40
			// characters.
			do {
				int halfbyte;
				if (two_halfs == 0) {
					halfbyte = (data[i] >>> 4) & 0x0F;
				}
				else {
					halfbyte = data[i] & 0x0F;
				}
				if ((halfbyte >= 0) && (halfbyte <= 9)) {
					buf.append((char) ('0' + halfbyte));
				}
				else {
					buf.append((char) ('a' + (halfbyte - 10)));
				}
			} while (two_halfs++ < 1);
		}
		return buf.toString();
	}

	public static String getSHA1Hash(final Context context, String text) throws CustomException {
		MessageDigest md = null;

		try {
			md = MessageDigest.getInstance("SHA-1");
		}
		catch (NoSuchAlgorithmException e) {
			e.printStackTrace();

			final String errorMessage = context.getString(R.string.could_not_encrypt_password);
			AlertDialogHelper.DisplayMessage(context, errorMessage);
			throw new CustomException(errorMessage);
		}

		text = String.format(Salt, text);

		try {
			md.update(text.getBytes("UTF-8"));
		}
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();

			final String errorMessage = context.getString(R.string.could_not_encrypt_password);
			AlertDialogHelper.DisplayMessage(context, errorMessage);
			throw new CustomException(errorMessage);
		}

		final byte[] sha1hash = md.digest();
		return convertToHex(sha1hash);
	}
}
