/*
 * Collects written bytes like a ByteArrayOutputStream, then hands them over as an input stream
 * over the same array instead of a copy.
 */
package com.eh.rtm.book;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class ByteInOutStream extends ByteArrayOutputStream {

	public ByteInOutStream() {

	}
	
	/**
	 *   Method getInputStream returns ByteArrayInputStream
	 *   associated with the current instance.
	 *
	 */
	public ByteArrayInputStream getInputStream() {
		ByteArrayInputStream in =  new ByteArrayInputStream(buf, 0, count);
		// Dropping the buffer makes getInputStream the last call on this instance, because a later
		// write or toByteArray would meet a null array.
		buf = null;
		return in;
	}

	public ByteInOutStream(int size) {
		super(size);
	}

}
