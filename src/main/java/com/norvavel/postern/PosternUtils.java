package com.norvavel.postern;

import java.util.Random;

/**
 * Helpers shared by the pages and the parsers of the native buffers.
 */
public class PosternUtils {
	public static final Random random = new Random();

	/**
	 * A dotted IPv4 address: four numbers from 0 to 255.
	 */
	public static boolean validateIp(String ip) {
		return ip != null && ip.matches("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");
	}

	/**
	 * The big-endian int at offset.
	 */
	public static int ntohl(byte[] buf, int offset) {
		return ((buf[offset] & 0xff) << 24) | ((buf[offset + 1] & 0xff) << 16)
				| ((buf[offset + 2] & 0xff) << 8) | (buf[offset + 3] & 0xff);
	}

	/**
	 * The big-endian unsigned short at offset.
	 */
	public static int ntohs(byte[] buf, int offset) {
		return ((buf[offset] & 0xff) << 8) | (buf[offset + 1] & 0xff);
	}
}
