/*
 * Looks through this machine's network interfaces for a hardware address and copies the first one
 * found into a caller's array.
 */
package com.ibm.fluidquery.sqlserverutil;

import java.net.NetworkInterface;
import java.util.Enumeration;

public final class MacAddressUtil {

	/**
	 * Copies the first 6-byte hardware address of this machine to dest at offset; leaves dest as
	 * it is when there is none.
	 */
	public static void fill(byte[] dest, int offset) {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements()) {
				byte[] mac = interfaces.nextElement().getHardwareAddress();
				// Interfaces with no address, or with one of another length, are passed over; the
				// first match in enumeration order wins.
				if (mac != null && mac.length == 6) {
					// A dest too short for offset plus 6 makes arraycopy throw before copying
					// anything, and the catch below leaves dest unchanged, as it does for any
					// other failure.
					System.arraycopy(mac, 0, dest, offset, 6);
					return;
				}
			}
		} catch (Exception e) {
		}
	}
}
