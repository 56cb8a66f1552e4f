/*
 * Keeps one shared cache of the current page of hosts entries plus the paging offset and total
 * count, filled from native code. refreshHosts parses the byte buffer from enumhosts into Hosts
 * objects, and refreshHostsTotalCount reads gethostscount; the fragments read the cache
 * afterwards.
 */
package com.norvavel.postern;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

public class HostsManager {
    private HostsManager() {
        list = new ArrayList<Hosts>();
    }

    static private HostsManager instance;

    /**
     * The instance is created on the first call and reused for the life of the process.
     */
    static public HostsManager getHostsManager() {
        if (null == instance) {
            instance = new HostsManager();
        }

        return instance;
    }

    public void addHosts(Hosts h) {
        list.add(h);
    }

    public void clear() {
        list.clear();
    }

    public int getHostOffset() {
        return hostipOffset;
    }

    public Hosts getHosts(int index) {
        return list.get(index);
    }

    public int getHostsCount() {
        return list.size();
    }

    public int getHostsTotalCount() {
        return hostipTotalCount;
    }

    public void refreshHosts(int offset, int count) {
        byte[] data = enumhosts(offset, count);
        // A null buffer leaves the previous page in place.
        if (data == null) {
            Log.d("Dove", "enumhosts return null\n");
            return;
        }

        clear();

        int pos = 0;
        // Buffer layout: a 4-byte entry count, then for each entry a 4-byte size followed by that
        // many bytes of one Hosts record.
        int hostsCount = PosternUtils.ntohl(data, pos);
        pos += 4;
        for (int i = 0; i < hostsCount; i++) {
            int hostsStructSize = PosternUtils.ntohl(Arrays.copyOfRange(data, pos, pos+4), 0);
            pos += 4;
            Hosts h = Hosts.deserialize(Arrays.copyOfRange(data, pos, pos+hostsStructSize));
            pos += hostsStructSize;

            // Parsing stops at the first record Hosts.deserialize rejects; entries before it stay
            // in the list.
            if (h == null) {
                break;
            }
            Log.d("Dove", String.format("Hosts %s-->%s added\n", h.getDomain(), h.getIp().getHostAddress()));
            addHosts(h);
        }
    }

    public void refreshHostsTotalCount() {
        hostipTotalCount = gethostscount();
    }

    public void setHostOffset(int offset) {
        hostipOffset = offset;
    }

    private int hostipTotalCount;
    private int hostipOffset = 0;
    private ArrayList<Hosts> list;

    private native byte[] enumhosts(int offset, int count);
    private native int gethostscount();
}
