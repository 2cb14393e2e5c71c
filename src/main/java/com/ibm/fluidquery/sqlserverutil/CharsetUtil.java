/*
 * Encodes characters with a charset that is named at run time.
 */
package com.ibm.fluidquery.sqlserverutil;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

public final class CharsetUtil {

	/**
	 * An unknown name and an illegal name both end as UnsupportedEncodingException; unmappable
	 * characters become the charset's replacement bytes, as Charset.encode does.
	 */
	public static byte[] encode(String charset, char[] chars) throws UnsupportedEncodingException {
		Charset cs;
		try {
			cs = Charset.forName(charset);
		} catch (IllegalArgumentException e) {
			throw new UnsupportedEncodingException(charset);
		}
		ByteBuffer bytes = cs.encode(CharBuffer.wrap(chars));
		// The array takes only the encoded bytes, not the buffer's spare capacity.
		byte[] result = new byte[bytes.remaining()];
		bytes.get(result);
		return result;
	}
}
