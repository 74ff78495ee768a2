/*
 * Serves a byte array, or its first length bytes, as content. Each getInputStream call returns a
 * new stream over the same array, so the content can be read more than once.
 */
package content;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;

public class BytesContent extends ContentSource implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private byte[] bytes;
	private int length;

	public BytesContent(byte[] bytes) {
		// This form uses the whole array; a null array throws NullPointerException here.
		this(bytes, bytes.length);
	}
	
	public BytesContent(byte[] bytes, int length) {
		this.bytes = bytes;
		this.length = length;
	}
	
	@Override
	public long getContentLength() {
		return length;
	}

	@Override
	public InputStream getInputStream() {
		return new ByteArrayInputStream(bytes, 0, length);
	}
}
