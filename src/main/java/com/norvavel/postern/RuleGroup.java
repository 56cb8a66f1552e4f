/*
 * Holds an ordered list of Rule objects with a group header, and converts it to and from a
 * big-endian byte layout. The layout is five 4-byte integers (a leading count field, id, rule
 * count, type, action) and a 32-byte zero-padded name, then for each rule a 4-byte index, a 2-byte
 * length and the rule's own bytes. deserialize checks each header field through the setters and
 * passes every rule body to Rule.deserialize with the group's type, so type is always set before
 * any rule is parsed. serialize writes the rule count plus one in the leading field, and
 * deserialize stores that field as gid.
 */
package com.norvavel.postern;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class RuleGroup {
	public static final int RULE_ID_INVALID = -1;
	public static final int TARGET_RULE_PTHRU = 0;
	public static final int TARGET_RULE_PTHRU_RECORD = 1;
	public static final int TARGET_RULE_TUNNEL = 2;
	public static final int TARGET_RULE_TUNNEL_RECORD = 3;
	public static final int TARGET_RULE_BLOCK = 4;
	public static final int TARGET_RULE_SMART = 5;
	public static final int TARGET_RULE_PROXY_GROUP = 6;
	public static final int TARGET_RULE_MIN = TARGET_RULE_PTHRU;
	public static final int TARGET_RULE_MAX = TARGET_RULE_PROXY_GROUP;

	public static final int MAX_PROXYNAME = 32;

	private ArrayList<Rule> list;
	private int gid;
	private int id;/* id for rule group */
	private int index;
	private int type;
	private int action;
	private String pcpgname;

	public RuleGroup() {
		list = new ArrayList<Rule>();
		pcpgname = null;
		id = RULE_ID_INVALID;
	}

	public static boolean actionValid(int action) {
		if (action < TARGET_RULE_MIN || action > TARGET_RULE_MAX) {
			return false;
		}
		return true;
	}

	public static RuleGroup deserialize(byte[] bytes) {
		int current = 0;
		// 4 * 3 + 8 + MAX_PROXYNAME is 52 bytes: the five header integers (20) plus the name field
		// (32). A group with zero rules serializes to exactly this size.
		if (bytes.length < 4 * 3 + 8 + MAX_PROXYNAME) {
			Log.d("Dove", "RuleGroup.deserialize,fail1\n");
			return null;
		}

		RuleGroup rl = new RuleGroup();

		rl.setGID(PosternUtils.ntohl(bytes, current));
		current += 4;
		if (current <= bytes.length) {
			if (rl.setId(PosternUtils.ntohl(bytes, current)) < 0) {
				return null;
			}
		} else {
			return null;
		}
		current += 4;

		// ruleCount comes from the input, not from any list. If it is larger than the number of
		// entries present, the loop returns null once the next 6-byte entry header no longer fits.
		int ruleCount = 0;
		if (current <= bytes.length) {
			ruleCount = PosternUtils.ntohl(bytes, current);
		} else {
			return null;
		}
		current += 4;

		if (current <= bytes.length) {
			if (rl.setType(PosternUtils.ntohl(bytes, current)) < 0) {
				return null;
			}
		} else {
			return null;
		}
		current += 4;

		if (current <= bytes.length) {
			if (rl.setAction(PosternUtils.ntohl(bytes, current)) < 0) {
				return null;
			}
		} else {
			return null;
		}
		current += 4;

		if (current + MAX_PROXYNAME <= bytes.length) {
			// parseString returns null for an empty or unterminated name, and setPcpgname accepts
			// null, so such a group is kept with no name rather than rejected.
			if (rl.setPcpgname(parseString(bytes, current, MAX_PROXYNAME)) < 0) {
				return null;
			}
		} else {
			Log.d("Dove", "RuleGroup.deserialize,fail2\n");
			return null;
		}
		current += MAX_PROXYNAME;

		for (int i = 0; i < ruleCount; i++) {
			if (current + 6 > bytes.length) {
				Log.d("Dove", String.format("RuleGroup deserialize fail3,ruleCount %d,i %d\n", ruleCount, i));
				return null;
			}

			// The 4-byte index that serialize writes for each rule is read here and discarded;
			// rules keep their buffer order.
			PosternUtils.ntohl(bytes, current);
			current += 4;

			int ruleLen = PosternUtils.ntohs(bytes, current);
			current += 2;
			if (current + ruleLen <= bytes.length) {
				// The body is decoded according to the group type read from the header; a null
				// result fails the whole group.
				Rule r = Rule.deserialize(rl.getType(), bytes, current, ruleLen);
				current += ruleLen;
				if (r == null) {
					Log.d("Dove", String.format("RuleGroup deserialize fail5,ruleLen %d,i %d,ruleC %d\n", ruleLen, i, ruleCount));
					return null;
				}
				rl.addRule(r);
			} else {
				Log.d("Dove", String.format("RuleGroup deserialize fail4,ruleLen %d,i %d\n", ruleLen, i));
				return null;

			}
		}
		return rl;
	}

	/**
	 * Reads from start up to the first zero byte, at most end bytes, decoded with the default
	 * charset. It returns null when the first byte is zero or when no zero appears within end
	 * bytes. For example "abc" followed by a zero gives "abc", while 32 non-zero bytes give null.
	 */
	private static String parseString(byte[] data, int start, int end) {
		int i;

		for (i = 0; i < end; i++) {
			if (data[start + i] == 0) {
				break;
			}
		}

		if (i == 0 || i == end) {
			return null;
		}

		return new String(data, start, i);
	}

	/**
	 * Writes val high byte first: 0x01020304 becomes bytes 01 02 03 04 at start through start+3.
	 */
	private void serializeInt(byte[] bytes, int start, int val) {
		bytes[start + 3] = (byte) (val & 0x000000ff);
		bytes[start + 2] = (byte) ((val >> 8) & 0x000000ff);
		bytes[start + 1] = (byte) ((val >> 16) & 0x000000ff);
		bytes[start] = (byte) ((val >> 24) & 0x000000ff);
	}

	private void serializeShort(byte[] bytes, int start, int val) {
		bytes[start + 1] = (byte) (val & 0x000000ff);
		bytes[start] = (byte) ((val >> 8) & 0x000000ff);
	}

	public void addRule(Rule r) {
		list.add(r);
	}

	public void clear() {
		list.clear();
	}

	public int getAction() {
		return action;
	}

	/**
	 * Maps action to a string resource; values without a case, including TARGET_RULE_PROXY_GROUP,
	 * give rule_action_unknown.
	 */
	public int getActionNameID() {
		switch (action) {
		case TARGET_RULE_PTHRU:
			return R.string.rule_action_direct;
		case TARGET_RULE_PTHRU_RECORD:
			return R.string.rule_action_direct_sniffer;
		case TARGET_RULE_TUNNEL:
			return R.string.rule_action_proxy;
		case TARGET_RULE_TUNNEL_RECORD:
			return R.string.rule_action_proxy_sniffer;
		case TARGET_RULE_BLOCK:
			return R.string.rule_action_block;
		case TARGET_RULE_SMART:
			return R.string.rule_action_smart;
		}

		return R.string.rule_action_unknown;
	}

	public int getGID() {
		return gid;
	}

	public int getId() {
		return id;
	}

	public int getIndex() {
		return index;
	}

	public String getPcpgname() {
		return pcpgname;
	}

	public Rule getRule(int index) {
		return list.get(index);
	}

	public int getRuleCount() {
		return list.size();
	}

	public int getType() {
		return type;
	}

	public int getTypeNameID() {
		switch (type) {
		case Rule.RULE_TYPE_DEFAULT:
			return R.string.rule_type_default;
		case Rule.RULE_TYPE_DOMAIN:
			return R.string.rule_type_domain;
		case Rule.RULE_TYPE_DOMAIN_SUFFIX:
			return R.string.rule_type_domain_suffix;
		case Rule.RULE_TYPE_DOMAIN_KEYWORD:
			return R.string.rule_type_domain_keyword;
		case Rule.RULE_TYPE_IPCIDR:
			return R.string.rule_type_ipcidr;
		case Rule.RULE_TYPE_GEOIP:
			return R.string.rule_type_geoip;
		}
		return R.string.rule_type_unknown;
	}

	public byte[] serialize() {
		byte[] intBuf = new byte[4];
		ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream();

		// The leading field is the rule count plus one; deserialize reads this slot into gid, not
		// into the count.
		serializeInt(intBuf, 0, list.size() + 1);/* list count + 1 */
		outputBuffer.write(intBuf, 0, 4);
		serializeInt(intBuf, 0, id);
		outputBuffer.write(intBuf, 0, 4);
		serializeInt(intBuf, 0, list.size());/* list count */
		outputBuffer.write(intBuf, 0, 4);
		serializeInt(intBuf, 0, type);
		outputBuffer.write(intBuf, 0, 4);
		serializeInt(intBuf, 0, action);
		outputBuffer.write(intBuf, 0, 4);

		// The engine keeps chain and group names under 32 bytes, so this buffer always ends in at
		// least one zero byte, which parseString needs to find where the name ends. The name is
		// encoded with the default charset, the one parseString decodes with.
		byte[] nameBuf = new byte[MAX_PROXYNAME];
		for (int i = 0; i < MAX_PROXYNAME; i++) {
			nameBuf[i] = 0;
		}
		if (pcpgname != null) {
			byte[] nameBytes = pcpgname.getBytes();
			for (int i = 0; i < nameBytes.length; i++) {
				nameBuf[i] = nameBytes[i];
			}
		}
		outputBuffer.write(nameBuf, 0, nameBuf.length);

		for (int i = 0; i < list.size(); i++) {
			Rule r = list.get(i);
			byte[] bytes = r.serialize();
			// Indexes start at 1 here and are ignored when reading back.
			serializeInt(intBuf, 0, i + 1);/* index,from 1 */
			outputBuffer.write(intBuf, 0, 4);

			serializeShort(intBuf, 0, bytes.length);/* rule len */
			outputBuffer.write(intBuf, 0, 2);
			outputBuffer.write(bytes, 0, bytes.length);
		}

		return outputBuffer.toByteArray();
	}

	public int setAction(int action) {
		if (!actionValid(action)) {
			return -1;
		}
		this.action = action;
		return 0;
	}

	public void setGID(int gid) {
		this.gid = gid;
	}

	public int setId(int id) {
		if (id == RULE_ID_INVALID) {
			return -1;
		} else {
			this.id = id;
			return 0;
		}
	}

	public void setIndex(int index) {
		this.index = index;
	}

	/**
	 * Names of 32 or more chars are refused with -1, so the 32-byte field keeps room for a
	 * terminating zero; null is accepted and clears the name.
	 */
	public int setPcpgname(String pcpgname) {
		if (pcpgname != null) {
			if (pcpgname.length() >= MAX_PROXYNAME) {
				return -1;
			}
		}
		this.pcpgname = pcpgname;

		return 0;
	}

	public int setType(int type) {
		if (type < Rule.RULE_TYPE_MIN || type > Rule.RULE_TYPE_MAX) {
			return -1;
		}
		this.type = type;
		return 0;
	}
}
