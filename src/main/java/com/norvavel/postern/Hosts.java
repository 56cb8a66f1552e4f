/*
 * Holds one domain-to-address mapping and converts it to and from the byte record exchanged with
 * native code. A record read here is four address bytes, a length byte, then the domain bytes and
 * a 0 terminator counted by that length.
 */
package com.norvavel.postern;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class Hosts {
    private String domain = null;
    private InetAddress ip = null;

    static public Hosts deserialize(byte[] data) {
        if (data.length < 5) {
            return null;
        }

        byte[] ipb = {data[0], data[1], data[2], data[3]};

        Hosts hosts = new Hosts();
        try {
            hosts.setIp(InetAddress.getByAddress(ipb));

            // data[4] is read unsigned, so lengths up to 255 come through.
            int length = data[4] & 0xff;
            // Length 0 leaves no room for the terminator, and a length running past the array
            // means a truncated record; both yield null. For domain "ab" the record is 4 address
            // bytes, 3, 'a', 'b', 0, eight bytes in all, and length-1 = 2 characters are copied.
            if (length == 0 || data.length < (5 + length)) {
                return null;
            }

            char[] domainChars = new char[length-1];
            for (int i = 0; i < length-1; i++) {
                domainChars[i] = (char)data[5+i];
            }
            hosts.setDomain(new String(domainChars));
        } catch (UnknownHostException e) {
            return null;
        }

        return hosts;
    }

    public String getDomain() {
        return domain;
    }

    public InetAddress getIp() {
        return ip;
    }

    public byte[] serialize() {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        // Assumes ip and domain are set; the length byte counts the domain's bytes and the 0
        // terminator written after them.
        byte[] ipb = ip.getAddress();
        byteArrayOutputStream.write(ipb, 0, ipb.length);

        byte[] domainb = domain.getBytes();
        byte length = (byte)(domainb.length + 1);
        byteArrayOutputStream.write(length);
        byteArrayOutputStream.write(domainb, 0, domainb.length);

        byteArrayOutputStream.write(0);

        return byteArrayOutputStream.toByteArray();
    }

    public boolean setDomain(String domain) {
        // Domains of 256 characters or more are refused with false and the previous value stays.
        if (domain.length() >= 256) {
            return false;
        }

        this.domain = domain;
        return true;
    }

    public void setIp(InetAddress ip) {
        this.ip = ip;
    }
}
