package com.fr.bi.cube.engine.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * md5工具
 */
public final class BIMD5Utils {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	private BIMD5Utils() {
	}

	/**
	 * A new MD5 digest on every call; every JVM provides MD5, so no checked exception is thrown.
	 */
	public static MessageDigest getMessageDigest() {
		try {
			return MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Lowercase hex, two characters per byte.
	 */
	public static String getMD5String(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(HEX[(b >> 4) & 0xf]).append(HEX[b & 0xf]);
		}
		return sb.toString();
	}
}
