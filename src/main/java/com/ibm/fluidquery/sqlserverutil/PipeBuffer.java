/*
 * One array holds the unread bytes between readPos and writePos. read and skip move readPos
 * forward, write moves writePos forward, and reset empties the pipe by zeroing both.
 */
package com.ibm.fluidquery.sqlserverutil;

/**
 * A bounded byte pipe: write takes what fits and returns how much that was. Bytes already read
 * leave room at the front that flush reclaims, as write does by itself when autoCompact is set.
 */
public class PipeBuffer {

	private final byte[] data;
	private final boolean autoCompact;
	private int readPos;
	private int writePos;

	public PipeBuffer(int size, boolean autoCompact) {
		this.data = new byte[size];
		this.autoCompact = autoCompact;
	}

	public int available() {
		return writePos - readPos;
	}

	public int read(byte[] dest, int offset, int count) {
		int n = Math.min(count, available());
		System.arraycopy(data, readPos, dest, offset, n);
		readPos += n;
		return n;
	}

	public int write(byte[] src, int offset, int count) {
		if (autoCompact && count > data.length - writePos) {
			flush();
		}
		// Example: with size 8, writePos 6 and readPos 4, a write of 5 with autoCompact first
		// flushes, moving the 2 unread bytes to the front so writePos is 2; then 5 bytes fit and 5
		// is returned. Without autoCompact only 2 fit, and 2 is returned.
		int n = Math.min(count, data.length - writePos);
		System.arraycopy(src, offset, data, writePos, n);
		writePos += n;
		return n;
	}

	public void skip(int count) {
		readPos += Math.min(count, available());
	}

	public void reset() {
		readPos = writePos = 0;
	}

	public void flush() {
		// The unread bytes move to index 0, so afterwards writePos equals available() and readPos
		// is 0.
		System.arraycopy(data, readPos, data, 0, writePos - readPos);
		writePos -= readPos;
		readPos = 0;
	}
}
