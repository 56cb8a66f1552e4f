/*
 * Holds one proxy's settings and converts them to and from a compact byte record. toBytes writes
 * the address type, a length byte, the IPv4 or domain bytes, a two-byte port high byte first, the
 * proxy type byte, then three length-prefixed strings for username, password and encryption, and
 * last a four-byte OTA value low byte first; fromBytes walks the same layout with a running
 * position. The setters bound string lengths and the port and report failure with -1 or false, and
 * setDomain and setIp also record which address kind is held, which getHostPortString and toBytes
 * branch on.
 */
package com.norvavel.postern;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class Proxy {
	/**
	 * Proxy type codes, stored in one byte of the record; fromBytes rejects values from
	 * PROXY_TYPE_INVALID up.
	 */
	public final static int PROXY_TYPE_SSH2 = 0;
	public final static int PROXY_TYPE_SHADOWSOCKS = 1;
	public final static int PROXY_TYPE_SOCKS5 = 2;
	public final static int PROXY_TYPE_HTTPS = 3;
	public final static int PROXY_TYPE_GFWPRESS = 4;
	public final static int PROXY_TYPE_INVALID = 5;

	/**
	 * Address kind codes, written as the record's first byte; fromBytes accepts only DOMAIN and
	 * IPV4, and toBytes refuses INVALID and IPV6.
	 */
	public final static byte PROXY_ADDR_DOMAIN = 1;
	public final static byte PROXY_ADDR_IPV4 = 2;
	public final static byte PROXY_ADDR_IPV6 = 3;
	public final static byte PROXY_ADDR_INVALID = 4;

	private final static int PROXY_DOMAIN_MAX = 255;
	private final static int PROXY_ENCRYPTION_MAX = 255;
	private final static int PROXY_USERNAME_MAX = 255;
	private final static int PROXY_PASSWORD_MAX = 255;

	/**
	 * Stays INVALID until setDomain or setIp succeeds, so toBytes returns null for a fresh Proxy.
	 */
	private byte addrType = PROXY_ADDR_INVALID;
	private String domain;
	private InetAddress ip;
	private int port;
	private int type;
	private String username;
	private String password;
	private String encryption;
	private int ota;

	public static Proxy fromBytes(byte[] bytes) {
		byte type;
		int pos, len;
		int encryptionLen, passwordLen, usernameLen;
		Proxy proxy = new Proxy();

		// Any first byte other than 1 or 2 ends in null, here or at the final else below.
		if ((type = bytes[0]) >= PROXY_ADDR_INVALID)
			return null;
		pos = 1;
		if (type == PROXY_ADDR_IPV4) {
			try {
				// The pre-increments skip index 1, the length byte toBytes writes as 4, and read
				// the address from indexes 2 to 5, leaving pos at 5.
				proxy.setIp(
						InetAddress.getByAddress(new byte[] { bytes[++pos], bytes[++pos], bytes[++pos], bytes[++pos] }));
			} catch (UnknownHostException e) {
			}
		} else if (type == PROXY_ADDR_DOMAIN) {
			// For a domain, index 1 holds its byte length and the name starts at index 2; adding
			// len leaves pos on the last name byte, so the ++pos reads below land on the port.
			len = bytes[pos] & 0xff;
			proxy.setDomain(getStringFromBuf(bytes, pos + 1, len));
			pos += len;
		} else
			return null;
		// Port is high byte first, e.g. 0x04 0x38 gives 1080; a decoded 65535 fails setPort's
		// range check and port stays 0.
		proxy.setPort(((bytes[++pos] & 0xff) << 8) | (bytes[++pos] & 0xff));

		if (bytes[++pos] >= PROXY_TYPE_INVALID)
			return null;
		proxy.setType(bytes[pos]);
		// Length bytes are read unsigned, so stored lengths up to 255 come through.
		usernameLen = bytes[++pos] & 0xff;
		if (usernameLen > 0)
			proxy.setUsername(getStringFromBuf(bytes, pos + 1, usernameLen));
		// Skipping the length byte plus the string puts pos on the next length byte; a zero length
		// leaves the field null.
		pos += usernameLen + 1;
		passwordLen = bytes[pos] & 0xff;
		if (passwordLen > 0)
			proxy.setPassword(getStringFromBuf(bytes, pos + 1, passwordLen));
		pos += passwordLen + 1;
		encryptionLen = bytes[pos] & 0xff;
		if (encryptionLen > 0)
			proxy.setEncryption(getStringFromBuf(bytes, pos + 1, encryptionLen));
		pos += encryptionLen + 1;
		/* OTA flag: 4 bytes, low byte first as toBytes writes them, only the lowest bit counts */
		proxy.setOta((((bytes[pos + 3] << 24) | (bytes[pos + 2] << 16) | (bytes[pos + 1] << 8) | (bytes[pos]))
				& 0x01) == 0x01);
		return proxy;
	}

	/**
	 * The bytes are decoded with the default charset, the one toBytes encodes with.
	 */
	private static String getStringFromBuf(byte[] buf, int pos, int len) {
		return new String(buf, pos, len);
	}

	public byte getAddrType() {
		return addrType;
	}

	public String getDomain() {
		return domain;
	}

	public String getEncryption() {
		return encryption;
	}

	/**
	 * IPv4 addresses are shown in dotted form via getHostAddress; any other address kind yields
	 * the literal Unknown.
	 */
	public String getHostPortString() {
		if (getAddrType() == PROXY_ADDR_DOMAIN)
			return String.format("%s:%d", getDomain(), getPort());
		else if (getAddrType() == PROXY_ADDR_IPV4)
			return String.format("%s:%d", getIp().getHostAddress(), getPort());
		else
			return "Unknown";
	}

	public InetAddress getIp() {
		return ip;
	}

	public int getOta() {
		return ota;
	}

	public String getPassword() {
		return password;
	}

	public int getPort() {
		return port;
	}

	public int getType() {
		return type;
	}

	public String getTypeString() {
		switch (type) {
		case PROXY_TYPE_SHADOWSOCKS:
			return "Shadowsocks";
		case PROXY_TYPE_SOCKS5:
			return "SOCKS5";
		case PROXY_TYPE_SSH2:
			return "SSH2";
		case PROXY_TYPE_HTTPS:
			return "HTTPS";
		case PROXY_TYPE_GFWPRESS:
			return "GFW.press";
		default:
			return null;
		}
	}

	public String getUsername() {
		return username;
	}

	/**
	 * Switches the address kind to DOMAIN, so a later setIp overrides it and the reverse.
	 */
	public int setDomain(String _domain) {
		if (_domain.length() > PROXY_DOMAIN_MAX)
			return -1;
		domain = _domain;
		addrType = PROXY_ADDR_DOMAIN;
		return 0;
	}

	public int setEncryption(String _encryption) {
		if (_encryption.length() > PROXY_ENCRYPTION_MAX)
			return -1;
		encryption = _encryption;
		return 0;
	}

	public void setIp(InetAddress _ip) {
		ip = _ip;
		addrType = PROXY_ADDR_IPV4;
	}

	/**
	 * The text is parsed only after PosternUtils.validateIp accepts it; ip and addrType change
	 * only when parsing succeeds, otherwise the previous address is kept.
	 */
	public boolean setIp(String ipstr) {
		if (!PosternUtils.validateIp(ipstr))
			return false;

		try {
			ip = InetAddress.getByName(ipstr);
			addrType = PROXY_ADDR_IPV4;
		} catch (UnknownHostException e) {
			return false;
		}
		return true;
	}

	/**
	 * Stored as 1 or 0 so toBytes can write it as a four-byte integer.
	 */
	public void setOta(boolean _ota) {
		if (_ota)
			ota = 1;
		else
			ota = 0;
	}

	public int setPassword(String _password) {
		if (_password.length() > PROXY_PASSWORD_MAX)
			return -1;
		password = _password;
		return 0;
	}

	public int setPort(int _port) {
		// Accepts 0 to 65534; 65535 and negatives return -1 and leave the port unchanged.
		if (_port < 0 || _port >= 65535)
			return -1;
		port = _port;
		return 0;
	}

	public void setType(int _type) {
		type = _type;
	}

	public int setUsername(String _username) {
		if (_username.length() > PROXY_USERNAME_MAX)
			return -1;
		username = _username;
		return 0;
	}

	public byte[] toBytes() {
		byte len;

		if (addrType == PROXY_ADDR_INVALID || addrType == PROXY_ADDR_IPV6)
			return null;

		if (addrType == PROXY_ADDR_IPV4)
			len = 4;
		else
			len = (byte) domain.getBytes().length;

		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		outputStream.write(addrType);
		outputStream.write(len);
		if (addrType == PROXY_ADDR_IPV4) {
			byte[] bytes = ip.getAddress();
			outputStream.write(bytes, 0, bytes.length);
		} else {
			byte[] bytes = domain.getBytes();
			outputStream.write(bytes, 0, bytes.length);
		}
		byte[] bytes = new byte[2];
		bytes[0] = (byte) ((port >> 8) & 0xFF);
		bytes[1] = (byte) (port & 0xFF);
		outputStream.write(bytes, 0, bytes.length);
		outputStream.write(type);
		// A null field is written as a single zero length byte, which fromBytes turns back into
		// null.
		if (username != null) {
			bytes = username.getBytes();
			outputStream.write((byte) bytes.length);
			outputStream.write(bytes, 0, bytes.length);
		} else {
			outputStream.write(0);
		}
		if (password != null) {
			bytes = password.getBytes();
			outputStream.write((byte) bytes.length);
			outputStream.write(bytes, 0, bytes.length);
		} else {
			outputStream.write(0);
		}
		if (encryption != null) {
			bytes = encryption.getBytes();
			outputStream.write((byte) bytes.length);
			outputStream.write(bytes, 0, bytes.length);
		} else {
			outputStream.write(0);
		}
		bytes = new byte[4];
		// OTA goes out low byte first, the order fromBytes reassembles it in.
		bytes[0] = (byte) (ota & 0xFF);
		bytes[1] = (byte) ((ota >> 8) & 0xFF);
		bytes[2] = (byte) ((ota >> 16) & 0xFF);
		bytes[3] = (byte) ((ota >> 24) & 0xFF);
		outputStream.write(bytes, 0, bytes.length);
		return outputStream.toByteArray();
	}
}
