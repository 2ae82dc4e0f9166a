/*
 * Computes the MD5 of a string's UTF-8 bytes and renders it as lowercase hex.
 */
package com.lornelor.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5摘要。
 */
public class MD5 {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	private MD5() {
	}

	/**
	 * @return 字符串UTF-8字节的MD5摘要，32位小写十六进制；null按空串计算
	 */
	public static String hash(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest((s == null ? "" : s).getBytes(StandardCharsets.UTF_8));
			char[] cs = new char[d.length * 2];
			for (int i = 0; i < d.length; i++) {
				// Each byte gives two characters, high nibble first; masking with 0xF drops sign
				// bits, e.g. byte -1 gives "ff".
				cs[i * 2] = HEX[(d[i] >> 4) & 0xF];
				cs[i * 2 + 1] = HEX[d[i] & 0xF];
			}
			return new String(cs);
		} catch (NoSuchAlgorithmException e) {
			// MD5 is a required algorithm on every Java platform, so this is not expected to
			// happen.
			throw new IllegalStateException(e);
		}
	}
}
