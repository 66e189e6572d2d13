package de.garrinor.domain.token;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Arrays;

import lombok.Getter;
import lombok.Setter;

/**
 * Buffers what an export writes on one thread, so that another thread reads it back in parts;
 * an exception of the export is kept for the reader.
 */
public class StreamPartitioner {

	private final Buffer buffer = new Buffer();
	@Getter
	@Setter
	private volatile Exception exceptionState;

	public OutputStream getOutputStream() {
		return buffer;
	}

	/**
	 * The bytes written since the last part, at most maxSize of them; empty while none wait.
	 */
	public byte[] nextPart(int maxSize) {
		return buffer.take(maxSize);
	}

	private static class Buffer extends ByteArrayOutputStream {

		synchronized byte[] take(int maxSize) {
			int n = Math.min(maxSize, count);
			byte[] part = Arrays.copyOf(buf, n);
			System.arraycopy(buf, n, buf, 0, count - n);
			count -= n;
			return part;
		}
	}
}
