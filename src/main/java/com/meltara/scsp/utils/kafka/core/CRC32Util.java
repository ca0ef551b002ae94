/*
 * Computes the CRC-32 of a byte array as an unsigned value held in a long.
 */
package com.meltara.scsp.utils.kafka.core;

import java.util.zip.CRC32;

public class CRC32Util {

	public static long calcCrc32(byte[] bytes) {
		CRC32 crc32 = new CRC32();
		crc32.update(bytes);
		return crc32.getValue();
	}
}
