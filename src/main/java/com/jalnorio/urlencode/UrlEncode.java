package com.jalnorio.urlencode;

import java.io.ByteArrayOutputStream;

/**
 * URL-encodes bytes the way a form field is encoded: letters, digits and ".-*_" stay, a space
 * becomes "+", every other byte becomes "%XX".
 */
public class UrlEncode {
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/** Encodes the first len bytes of data; flag 0 is the only mode. */
	public static byte[] urlEncode(byte[] data, int len, int flag) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(len * 3);
		for (int i = 0; i < len; i++) {
			// Masking turns negative bytes into 128..255, so b >> 4 stays within 0..15; byte -1
			// becomes 255 and is written as "%FF".
			int b = data[i] & 0xff;
			if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
					|| b == '.' || b == '-' || b == '*' || b == '_') {
				out.write(b);
			} else if (b == ' ') {
				out.write('+');
			} else {
				out.write('%');
				out.write(HEX[b >> 4]);
				out.write(HEX[b & 0xf]);
			}
		}
		return out.toByteArray();
	}
}
