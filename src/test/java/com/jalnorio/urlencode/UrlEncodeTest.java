package com.jalnorio.urlencode;

import static org.junit.Assert.assertEquals;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class UrlEncodeTest {

	private static String encode(byte[] b, int len) {
		// The output is read as ASCII, so non-ASCII output would not match.
		return new String(UrlEncode.urlEncode(b, len, 0), StandardCharsets.US_ASCII);
	}

	/** Encodes as a form field does: the same text as URLEncoder for UTF-8 bytes, only the first len bytes. */
	@Test
	public void encodesLikeAFormField() throws Exception {
		String text = "{\"title\":\"第1章 a+b=c&d\",\"x\":[~*._-]/%\n}";
		byte[] b = text.getBytes(StandardCharsets.UTF_8);
		assertEquals(URLEncoder.encode(text, "UTF-8"), encode(b, b.length));
		// len 4 stops before 'z'; the space becomes '+', and the lone byte 0xff is escaped as it
		// stands.
		assertEquals("a+b%FF", encode(new byte[] { 'a', ' ', 'b', (byte) 0xff, 'z' }, 4));
		// No input bytes give an empty string.
		assertEquals("", encode(new byte[0], 0));
	}
}
