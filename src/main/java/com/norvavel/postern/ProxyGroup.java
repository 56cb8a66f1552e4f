/*
 * Holds a named group of at most 16 options, each a rule action plus a proxy chain name when the
 * action needs a proxy, and the index of the selected option. serialize and deserialize convert
 * between the object and a big-endian byte layout. That layout is a 32-byte zero-padded name, the
 * option count, the selection, then 36 bytes per option. deserialize signals malformed input by
 * returning null. addOption, selectOption and setPgname return -1 to refuse a change and 0 on
 * success.
 */
package com.norvavel.postern;

import java.io.ByteArrayOutputStream;

public class ProxyGroup {

    /**
     * Size of the fixed options array; both addOption and deserialize refuse to go past it.
     */
    public final static int PROXY_GROUP_MAX_OPTIONS = 16;

    /**
     * Index into options of the chosen entry; it starts at 0 even while the group has no options.
     */
    private int currentSel;
    private int optionCount;
    private ProxyGroupOption options[];
    private String pgname;

    public ProxyGroup() {

        currentSel = 0;
        optionCount = 0;
        options = new ProxyGroupOption[PROXY_GROUP_MAX_OPTIONS];
        pgname = null;
    }

    // Layout: name (32 bytes), option count, selection, then per option
    // an action (4 bytes) followed by a proxy chain name (32 bytes).
    public static ProxyGroup deserialize(byte[] data) {

        // The fixed header is 40 bytes: the 32-byte name plus two 4-byte integers.
        if (data.length < 32 + 2 * 4)
            return null;

        String pgname = parseString(data, 0, 32);
        if (pgname == null)
            return null;

        ProxyGroup pg = new ProxyGroup();
        pg.setPgname(pgname);

        int optionCount = PosternUtils.ntohl(data, 32);

        if (optionCount > PROXY_GROUP_MAX_OPTIONS)
            return null;

        int select = PosternUtils.ntohl(data, 32 + 4);
        // The selection must name an existing option, so with a count of 0 every non-negative
        // selection is rejected here.
        if (select >= optionCount)
            return null;

        for (int i = 0; i < optionCount; i++) {

            // Option i needs bytes up to 40 + 36i + 36; for i = 0 that is 76 bytes, for i = 1 it
            // is 112.
            if (data.length < 32 + 2 * 4 + 36 * i + 32 + 4)
                return null;

            int action = PosternUtils.ntohl(data, 32 + 2 * 4 + 36 * i);
            if (!RuleGroup.actionValid(action))
                return null;
            String name = null;

            // The name field is read only for proxy actions; other options keep null and their 32
            // name bytes are skipped.
            if (needProxy(action)) {
                name = parseString(data, 32 + 3 * 4 + 36 * i, 32);
                if (name == null)
                    return null;
            }
            pg.addOption(action, name);
        }

        // Selection is applied after the options are added because selectOption refuses indexes
        // not below optionCount.
        pg.selectOption(select);

        return pg;
    }

    /**
     * Returns null when the text is empty or fills all len bytes with no terminating zero. The
     * bytes are decoded with the default charset, the one serialize encodes with.
     */
    private static String parseString(byte[] data, int offset, int len) {

        int strlen = 0;
        for (strlen = 0; strlen < len; strlen++)
            if (data[offset + strlen] == '\0')
                break;

        // A field with no zero in all len bytes is refused, so a 32-byte field carries at most 31
        // bytes of text.
        if (strlen == 0 || strlen == len)
            return null;

        return new String(data, offset, strlen);

    }

    public int addOption(int action, String pcname) {

        if (optionCount >= PROXY_GROUP_MAX_OPTIONS)
            return -1;

        String name;

        // For actions that need no proxy, the given chain name is dropped, so serialize writes
        // zeros for it.
        name = needProxy(action) ? pcname : null;

        ProxyGroupOption option = new ProxyGroupOption();

        option.action = action;
        option.pcname = name;
        options[optionCount] = option;
        optionCount ++;

        return 0;
    }

    /**
     * Slots at or past optionCount hold null.
     */
    public ProxyGroupOption getOption(int i) {

        return options[i];
    }

    public int getOptionCount() {

        return optionCount;
    }

    public String getPgname() {

        return pgname;
    }

    public int getSelect() {

        return currentSel;
    }

    public int selectOption(int option) {

        if (option >= optionCount)
            return -1;

        currentSel = option;

        return 0;

    }

    public byte[] serialize() {

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] oct4 = new byte[4];

        byte[] nameBuf = new byte[32];
        for (int i = 0; i < 32; i++)
            nameBuf[i] = 0;
        // The name bytes go into a zero-filled 32-byte buffer, so the unused tail serves as the
        // terminator parseString looks for.
        byte[] b = pgname.getBytes();
        for (int i = 0; i < b.length; i++)
            nameBuf[i] = b[i];
        bos.write(nameBuf, 0, 32);

        // Written most significant byte first, e.g. 3 becomes 00 00 00 03, the order deserialize
        // reads with ntohl.
        oct4[3] = (byte) ((optionCount) & 0xff);
        oct4[2] = (byte) ((optionCount >> 8) & 0xff);
        oct4[1] = (byte) ((optionCount >> 16) & 0xff);
        oct4[0] = (byte) ((optionCount >> 24) & 0xff);
        bos.write(oct4, 0, 4);

        oct4[3] = (byte) ((currentSel) & 0xff);
        oct4[2] = (byte) ((currentSel >> 8) & 0xff);
        oct4[1] = (byte) ((currentSel >> 16) & 0xff);
        oct4[0] = (byte) ((currentSel >> 24) & 0xff);
        bos.write(oct4, 0, 4);

        for (int i = 0; i < optionCount; i++) {

            ProxyGroupOption option = options[i];

            oct4[3] = (byte) ((option.action) & 0xff);
            oct4[2] = (byte) ((option.action >> 8) & 0xff);
            oct4[1] = (byte) ((option.action >> 16) & 0xff);
            oct4[0] = (byte) ((option.action >> 24) & 0xff);
            bos.write(oct4, 0, 4);

            byte[] b32 = new byte[32];
            for (int j = 0; j < 32; j++)
                b32[j] = 0;

            if (option.pcname != null) {
                byte[] b1 = option.pcname.getBytes();

                for (int j = 0; j < b1.length; j++)
                    b32[j] = b1[j];
            }
            bos.write(b32, 0, 32);
        }

        return bos.toByteArray();
    }

    public int setPgname(String pgname) {

        // Capping the name at 31 characters leaves room for a terminating zero in the 32-byte
        // field.
        if (pgname.length() >= 32)
            return -1;

        this.pgname = pgname;

        return 0;
    }

    public static boolean needProxy(int action) {

        // Tunnel, tunnel-record and smart are the actions that carry a proxy chain name.
        return action == RuleGroup.TARGET_RULE_TUNNEL || action == RuleGroup.TARGET_RULE_TUNNEL_RECORD
                || action == RuleGroup.TARGET_RULE_SMART;
    }
}
