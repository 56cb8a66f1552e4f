package com.norvavel.postern;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class RuleIpcidr extends Rule {
	private int mask;
	private InetAddress ip;

	public static Rule buildRuleFromString(final String ruleString) {
		RuleIpcidr r = null;

		String[] tmpStrings = ruleString.split("/", -1);
		String ipStr = tmpStrings[0];
		int mask = 0;

		// Without a "/" the mask is 0; more than one "/" is refused, as is a mask that is not a
		// number from 0 to 32.
		if (tmpStrings.length == 2) {
			try {
				mask = Integer.parseInt(tmpStrings[1]);
			} catch (NumberFormatException e) {
				return null;
			}
		} else if (tmpStrings.length >= 2) {
			return null;
		}

		if (!PosternUtils.validateIp(ipStr) || mask < 0 || mask > 32) {
			return null;
		}

		r = new RuleIpcidr();
		try {
			r.ip = InetAddress.getByName(ipStr);
		} catch (UnknownHostException e) {
			return null;
		}
		r.mask = mask;

		return r;
	}

	/**
	 * Needs len of at least 8; unlike buildRuleFromString, this path does not range-check the
	 * mask.
	 */
	public static Rule deserialize(byte[] buf, int start, int len) {
		if (len < 8) {
			return null;
		}

		RuleIpcidr r = new RuleIpcidr();
		byte[] tmp = new byte[4];
		tmp[0] = buf[start];
		tmp[1] = buf[start + 1];
		tmp[2] = buf[start + 2];
		tmp[3] = buf[start + 3];
		try {
			r.ip = InetAddress.getByAddress(tmp);
		} catch (UnknownHostException e) {
			return null;
		}

		r.mask = PosternUtils.ntohl(buf, start + 4);

		return r;
	}

	public RuleIpcidr() {
		ip = null;
		mask = 0;
	}

	@Override
	public byte[] serialize() {
		byte[] tmp = new byte[8];
		byte[] ipArr = ip.getAddress();

		tmp[0] = ipArr[0];
		tmp[1] = ipArr[1];
		tmp[2] = ipArr[2];
		tmp[3] = ipArr[3];

		tmp[4] = (byte) ((mask >> 24) & 0xff);
		tmp[5] = (byte) ((mask >> 16) & 0xff);
		tmp[6] = (byte) ((mask >> 8) & 0xff);
		tmp[7] = (byte) ((mask) & 0xff);
		return tmp;
	}

	@Override
	public String toString() {
		return String.format("%s/%d", ip.getHostAddress(), mask);
	}
};
