package es.valridor.lib.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Encryption {
	
	private static final String TAG = Encryption.class.getName();
	
	/**
	 * Algorithms used to sign requests.
	 */
	public enum Types {
		MD5;
	}
	
	/**
	 * MD5 of the UTF-8 bytes of the text, in lowercase hex (32 characters). Null if the
	 * digest is not available.
	 */
	public static String getMD5forString(String text) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			TLog.e(TAG, "MD5 not available", e);
		} catch (UnsupportedEncodingException e) {
			TLog.e(TAG, "UTF-8 not available", e);
		}
		return null;
	}
}
