/*
 * Keeps a process-wide list of proxy chains, created lazily by getProxyChainManager and filled by
 * refreshProxyChain from the native enumpc buffer.
 */
package com.norvavel.postern;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

public class ProxyChainManager {
	private static ProxyChainManager instance;
	private ArrayList<ProxyChain> list = new ArrayList<ProxyChain>();

	private ProxyChainManager() {
	}

	private void addProxyChain(ProxyChain pc) {
		list.add(pc);
	}

	public static ProxyChainManager getProxyChainManager() {
		if (instance == null)
			instance = new ProxyChainManager();
		return instance;
	}

	public void clear() {
		list.clear();
	}

	public ProxyChain getProxyChain(int index) {
		return list.get(index);
	}

	/**
	 * Linear search returning the first chain whose name matches, or null.
	 */
	public ProxyChain getProxyChainByName(String cname) {
		for (int i = 0; i < getProxyChainCount(); i++) {
			ProxyChain pc = getProxyChain(i);
			if (pc.getName().equals(cname))
				return pc;
		}
		return null;
	}

	public int getProxyChainCount() {
		return list.size();
	}

	public void refreshProxyChain() {
		byte[] cbytes = enumpc();
		int count;
		ProxyChain pc;

		// A null buffer leaves the current list untouched.
		if (cbytes == null)
			return;

		clear();
		// Buffer layout is a four-byte chain count, then per chain a four-byte length and that
		// many ProxyChain bytes; a chain that fails to parse stops the refresh, keeping the chains
		// added before it.
		count = PosternUtils.ntohl(cbytes, 0);
		int pos = 4;
		for (int i = 0; i < count; i++) {
			int len = PosternUtils.ntohl(Arrays.copyOfRange(cbytes, pos, pos + 4), 0);
			pc = ProxyChain.fromBytes(Arrays.copyOfRange(cbytes, pos + 4, pos + 4 + len));
			if (pc == null)
				return;

			Log.d("Dove", String.format("ProxyChain %s added\n", pc.getName()));
			addProxyChain(pc);
			pos += len + 4;
		}
	}

	private native byte[] enumpc();
}
