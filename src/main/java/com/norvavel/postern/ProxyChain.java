/*
 * Groups proxies into a named chain with a 32-bit id and encodes it as four id bytes, a name
 * length byte that counts a trailing zero, the name with that zero, a proxy count byte, then each
 * proxy as a two-byte length followed by Proxy.toBytes output. fromBytes checks each length
 * against the buffer before slicing and hands each proxy slice to Proxy.fromBytes, returning null
 * as soon as any part is short or unparsable. pCount is kept in step with pList by addProxy and
 * delProxy and bounds getProxy.
 */
package com.norvavel.postern;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class ProxyChain {
	/**
	 * Reserved id, written as four 0xFF bytes.
	 */
	public final static int PC_ID_RSVD = -1;

	private int pID;
	private String pcname;
	private byte pCount = 0;
	private List<Proxy> pList = new ArrayList<Proxy>(8);

	public static ProxyChain fromBytes(byte[] bytes) {
		int pos, len;
		ProxyChain pc;
		Proxy proxy;
		byte pCount, i;

		if (bytes.length < 5)
			return null;

		pc = new ProxyChain();
		pc.pID = PosternUtils.ntohl(bytes, 0);

		// The local pCount first holds the name length: a name of home is stored as 5, the four
		// letters and a zero, so 4 bytes are read and pos moves to 10.
		pCount = bytes[4];
		pos = 5;
		/* pcname: the length byte counts the name's bytes and a trailing zero */
		if (pCount > 1 && pos + pCount <= bytes.length) {
			pc.setName(new String(bytes, pos, pCount - 1));
		} else {
			return null;
		}

		pos += pCount;
		if (pos + 1 > bytes.length)
			return null;
		pCount = bytes[pos++];

		for (i = 0; i < pCount; i++, pos += len) {
			if (pos >= bytes.length)
				return null;
			// Each proxy is prefixed by its length, high byte first, matching toBytes.
			len = ((bytes[pos] & 0xff) << 8) | (bytes[pos + 1] & 0xff); // 2-byte proxy length
			pos += 2;
			if (pos + len > bytes.length)
				return null;
			byte[] pbytes = new byte[len];
			for (int j = 0; j < len; j++)
				pbytes[j] = bytes[pos + j];
			proxy = Proxy.fromBytes(pbytes);
			if (proxy == null)
				return null;
			pc.addProxy(proxy);
		}
		return pc;
	}

	public void addProxy(Proxy proxy) {
		pList.add(proxy);
		pCount++;
	}

	public void delProxy(Proxy proxy) {
		pList.remove(proxy);
		pCount--;
	}

	public String getName() {
		return pcname;
	}

	public Proxy getProxy(int index) {
		if (index >= pCount)
			return null;
		else
			return pList.get(index);
	}

	public int getProxyChainId() {
		return pID;
	}

	public int setName(String name) {
		if (name.length() >= 32)
			return -1;
		pcname = name;
		return 0;
	}

	public void setProxyChainId(int _pid) {
		pID = _pid;
	}

	public byte[] toBytes() {
		int i;
		byte[] pbytes;
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		byte[] bytes = new byte[4];
		byte[] lbytes = new byte[2];

		if (pID != PC_ID_RSVD) {
			bytes[3] = (byte) (pID & 0xff);
			bytes[2] = (byte) ((pID >> 8) & 0xff);
			bytes[1] = (byte) ((pID >> 16) & 0xff);
			bytes[0] = (byte) ((pID >> 24) & 0xff);
		} else
			bytes[3] = bytes[2] = bytes[1] = bytes[0] = -1;
		outputStream.write(bytes, 0, bytes.length);
		/* Member: pcname, length | bytes */
		bytes = pcname.getBytes();
		// Name length counts the zero appended after the name bytes.
		outputStream.write(bytes.length + 1);
		byte[] sbytes = new byte[bytes.length + 1];
		for (i = 0; i < bytes.length; i++)
			sbytes[i] = bytes[i];
		sbytes[bytes.length] = 0;
		outputStream.write(sbytes, 0, sbytes.length);
		/* Member: Proxies, count | Proxy list */
		outputStream.write(pCount);
		for (i = 0; i < pList.size(); i++) {
			pbytes = pList.get(i).toBytes();
			lbytes[0] = (byte) ((pbytes.length >> 8) & 0xFF);
			lbytes[1] = (byte) (pbytes.length & 0xFF);
			outputStream.write(lbytes, 0, lbytes.length);
			outputStream.write(pbytes, 0, pbytes.length);
		}
		return outputStream.toByteArray();
	}
}
