/*
 * Parses a big-endian trace blob into connections and data records. The blob starts with connNum
 * and recordNum, followed by connNum length-prefixed connection entries and then recordNum
 * length-prefixed record entries. Records name their connection by its zero-based position in
 * conns, so all connections are parsed first. Each record is linked both into the trace's list and
 * into its connection's list. Any malformed entry makes fromBytes return null, never a partial
 * trace.
 */
package com.norvavel.postern;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;

public class SnifferTrace {
	public static class SnifferRecord {
		public SnifferConn conn;

		public final static int VPROXY_DIR_UPLINK = 0;
		public final static int VPROXY_DIR_DOWNLINK = 1;

		public int dir;
		public int data_len;
		byte[] data;
	}

	public static class SnifferConn {
		public final static int ADDR_INVALID = 3;
		public final static int ADDR_IPV4 = 1;
		public final static int ADDR_DOMAIN = 2;

		public ArrayList<SnifferRecord> records;
		public int totalLen;
		public int protocol;
		public int state;
		public InetAddress downIp;
		public int downPort;
		public int addrType;
		public String remoteDomain;
		public InetAddress remoteIp;
		public int remotePort;

		public SnifferConn() {
			addrType = ADDR_INVALID;
			records = new ArrayList<SnifferRecord>();
			remoteDomain = null;
			remoteIp = null;
		}
	};

	public ArrayList<SnifferConn> conns;
	public ArrayList<SnifferRecord> records;

	private static final int FOUR_BYTE = 4;
	/**
	 * Counts only the fixed fields, 4+4+6+4+4+2 = 24, so an entry shorter than this cannot hold a
	 * connection even with an empty address.
	 */
	private static final int SERI_CONN_FIXED_HDR = 24;// protocol(4),state(4),downlink(6),addrtype(4),addrlen(4),remoteport(2)
	private static final int SERI_CONN_HDR = 280;// protocol(4),state(4),downlink(6),addrtype(4),addrlen(4),addr(256),remoteport(2)
	private static final int SERI_RECORD_HDR = 12;// connindex(4),dir(4),datalen(4)
	private static final int SERI_TRACE_HDR = 8;// connNum(4),recordNum(4)

	public SnifferTrace() {
		conns = new ArrayList<SnifferConn>();
		records = new ArrayList<SnifferRecord>();
	}

	/**
	 * Copies four bytes in buffer order and builds an IPv4 address from them.
	 */
	private static InetAddress getIpAddressFromBuf(byte[] buffer, int start) {
		byte[] leAddr = new byte[4];
		leAddr[0] = buffer[start];
		start += 1;
		leAddr[1] = buffer[start];
		start += 1;
		leAddr[2] = buffer[start];
		start += 1;
		leAddr[3] = buffer[start];
		InetAddress ip = null;
		try {
			ip = InetAddress.getByAddress(leAddr);
		} catch (UnknownHostException e) {
			return null;
		}
		return ip;
	}

	/* strLen includes the trailing terminator, which is not copied */
	private static String getStringFromBuf(byte[] buf, int start, int strLen) {
		int i;
		// For strLen 4 over the bytes 'a', 'b', 'c', 0 the result is "abc"; each byte becomes one
		// char.
		char[] tmpString = new char[strLen - 1];
		byte ch;

		for (i = 0; i < strLen - 1; i++) {
			ch = buf[start + i];
			tmpString[i] = (char) ch;
		}
		return new String(tmpString);
	}

	private static SnifferConn parseSnifferConn(byte[] buf, int start, int totalLen) {
		int addrLen = 0;
		int tmpStart = start;

		if (totalLen < SERI_CONN_FIXED_HDR) {
			return null;
		}

		SnifferConn conn = new SnifferConn();
		conn.protocol = PosternUtils.ntohl(buf, tmpStart);
		tmpStart += FOUR_BYTE;

		conn.state = PosternUtils.ntohl(buf, tmpStart);
		tmpStart += FOUR_BYTE;

		conn.downIp = getIpAddressFromBuf(buf, tmpStart);
		tmpStart += FOUR_BYTE;
		if (conn.downIp == null) {
			return null;
		}

		conn.downPort = PosternUtils.ntohs(buf, tmpStart);
		tmpStart += 2;

		conn.addrType = PosternUtils.ntohl(buf, tmpStart);
		tmpStart += FOUR_BYTE;

		if (conn.addrType != SnifferConn.ADDR_DOMAIN && conn.addrType != SnifferConn.ADDR_IPV4) {
			return null;
		}

		addrLen = PosternUtils.ntohl(buf, tmpStart);
		tmpStart += FOUR_BYTE;
		if (conn.addrType == SnifferConn.ADDR_DOMAIN) {
			conn.remoteDomain = getStringFromBuf(buf, tmpStart, addrLen);

		} else {
			// An IPv4 address reads only four bytes, but the offset below still advances by
			// addrLen.
			conn.remoteIp = getIpAddressFromBuf(buf, tmpStart);
			if (conn.remoteIp == null) {
				return null;
			}
		}
		tmpStart += addrLen;

		// Checks that the 2-byte remote port fits in the entry. For an IPv4 address with addrLen 4
		// the port sits at offset 26, so totalLen must be at least 28.
		if (tmpStart - start + 2 > totalLen) {
			return null;
		}
		conn.remotePort = PosternUtils.ntohs(buf, tmpStart);

		return conn;
	}

	private static SnifferRecord parseSnifferRecord(SnifferTrace trace, byte[] buf, int start, int totalLen) {
		int tmpStart = start;

		if (totalLen < SERI_RECORD_HDR) {
			return null;
		}

		int connIndex = PosternUtils.ntohl(buf, tmpStart);
		tmpStart += FOUR_BYTE;

		// The index must name a connection already parsed, which is why fromBytes reads all
		// connections before any record.
		if (connIndex < 0 || connIndex >= trace.conns.size()) {
			return null;
		}

		SnifferRecord record = new SnifferRecord();
		record.conn = trace.conns.get(connIndex);

		record.dir = PosternUtils.ntohl(buf, tmpStart);
		tmpStart += FOUR_BYTE;
		if (record.dir != SnifferRecord.VPROXY_DIR_UPLINK && record.dir != SnifferRecord.VPROXY_DIR_DOWNLINK) {
			return null;
		}

		record.data_len = PosternUtils.ntohl(buf, tmpStart);
		tmpStart += FOUR_BYTE;
		// The data must fit after the 12-byte header: with totalLen 20, data_len may be at most 8.
		if (record.data_len + tmpStart - start > totalLen) {
			return null;
		}

		record.data = Arrays.copyOfRange(buf, tmpStart, record.data_len + tmpStart);

		return record;
	}

	public static SnifferTrace fromBytes(byte[] buf) {
		if (buf.length < SERI_TRACE_HDR) {
			return null;
		}

		int connNum = PosternUtils.ntohl(buf, 0);
		int recordNum = PosternUtils.ntohl(buf, 4);
		int start = SERI_TRACE_HDR;
		SnifferTrace trace = new SnifferTrace();

		for (int i = 0; i < connNum; ++i) {
			int tmpStart = start;

			if (tmpStart + FOUR_BYTE > buf.length) {
				return null;
			}

			int connLen = PosternUtils.ntohl(buf, start);
			tmpStart += FOUR_BYTE;
			if (tmpStart + connLen > buf.length) {
				return null;
			}
			SnifferConn conn = parseSnifferConn(buf, tmpStart, connLen);
			if (conn == null) {
				return null;
			}
			trace.conns.add(conn);

			// The offset advances by the declared entry length, not by what the parser read, so
			// extra bytes inside an entry are skipped.
			start += FOUR_BYTE + connLen;
		}

		for (int i = 0; i < recordNum; ++i) {
			int tmpStart = start;

			if (tmpStart + FOUR_BYTE > buf.length) {
				return null;
			}

			int recordLen = PosternUtils.ntohl(buf, start);
			tmpStart += FOUR_BYTE;
			if (tmpStart + recordLen > buf.length) {
				return null;
			}
			SnifferRecord record = parseSnifferRecord(trace, buf, tmpStart, recordLen);
			if (record == null) {
				return null;
			}
			trace.records.add(record);
			// The trace list and the connection's list hold the same record object.
			record.conn.records.add(record);

			start += FOUR_BYTE + recordLen;
		}

		return trace;
	}
};
