/*
 * A source of bytes read into a caller's array, which may fail with TdsException.
 */
package com.ibm.fluidquery.sqlserverutil;

public interface UtilDataProvider {

	int readBytes(byte[] dest, int offset, int count) throws TdsException;
}
