/*
 * Keeps a single process-wide list of proxy groups, created on the first call to
 * getProxyGroupManager. refreshProxyGroup rebuilds the list from the native enumpg buffer. That
 * buffer holds a 4-byte count, then for each group a 4-byte length and that many bytes in
 * ProxyGroup's serialized form.
 */
package com.norvavel.postern;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

public class ProxyGroupManager {

    private static ProxyGroupManager instance;
    private ArrayList<ProxyGroup> list;

    private ProxyGroupManager() {
        list = new ArrayList<>();
    }

    public static ProxyGroupManager getProxyGroupManager() {

        if (instance == null)
            instance = new ProxyGroupManager();

        return instance;
    }

    public void addProxyGroup(ProxyGroup pg) {
        list.add(pg);
    }

    public void clear() {
        list.clear();
    }

    public ProxyGroup getProxyGroup(int i) {
        return list.get(i);
    }


    public ProxyGroup getProxyGroupByName(String pgname) {

        for (int i = 0; i < getProxyGroupCount(); i++) {
            ProxyGroup pg = getProxyGroup(i);
            // Returns the first group whose name matches; null when none does.
            if (pg.getPgname().equals(pgname))
                return pg;

        }

        return null;
    }

    public int getProxyGroupCount() {
        return list.size();
    }

    public void refreshProxyGroup() {

        byte[] data = enumpg();

        // A null buffer leaves the current list as it was.
        if (data == null)
            return;

        // The list is emptied before parsing, so it holds only groups from this buffer afterwards.
        clear();

        int offset = 0;

        int count = PosternUtils.ntohl(data, offset);
        offset += 4;

        // each entry is a length prefix followed by a serialized group
        for (int i = 0; i < count; i++) {

            // For example, the first length sits at offset 4; if it is 76, that group spans bytes
            // 8 to 84 and the next length starts at 84.
            int arrLen = PosternUtils.ntohl(Arrays.copyOfRange(data, offset, offset + 4), 0);
            offset += 4;

            byte[] pgdata = Arrays.copyOfRange(data, offset, offset + arrLen);

            offset += arrLen;

            ProxyGroup pg = ProxyGroup.deserialize(pgdata);
            // Parsing stops at the first group that fails to decode; groups added before it stay
            // and later ones are dropped.
            if (pg == null)
                return;

            Log.d("Dove", String.format("ProxyGroup %s added\n", pg.getPgname()));

            this.addProxyGroup(pg);
        }

    }

    private native byte[] enumpg();
}
