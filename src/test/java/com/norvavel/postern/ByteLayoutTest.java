/*
 * Each test builds an object, turns it into the byte layout the engine uses and reads it back,
 * checking that chosen fields survive the round trip, or checks that a layout with no name is
 * refused.
 */
package com.norvavel.postern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.InetAddress;

import org.junit.Test;

/** The byte layouts shared with the engine, written and read back. */
public class ByteLayoutTest extends PosternTestBase {

    @Test
    public void aHostsEntryKeepsItsWholeDomain() throws Exception {
        Hosts hosts = new Hosts();
        hosts.setDomain("router.lan");
        hosts.setIp(InetAddress.getByName("192.0.2.1"));
        assertEquals("router.lan", Hosts.deserialize(hosts.serialize()).getDomain());
    }

    @Test
    public void aProxyChainKeepsItsIdNameAndOtaFlag() {
        Proxy proxy = new Proxy();
        proxy.setDomain("proxy.example.org");
        proxy.setPort(8388);
        proxy.setType(Proxy.PROXY_TYPE_SHADOWSOCKS);
        proxy.setOta(true);
        ProxyChain chain = new ProxyChain();
        // 128 needs the high bit of a byte, so it checks that the id does not read back as a
        // negative number.
        chain.setProxyChainId(0x80);
        // A Cyrillic name checks that non-ASCII text keeps its characters through the bytes.
        chain.setName("прокси");
        chain.addProxy(proxy);

        ProxyChain read = ProxyChain.fromBytes(chain.toBytes());
        assertEquals(0x80, read.getProxyChainId());
        assertEquals("прокси", read.getName());
        // The flag reads back as the int 1, not as a boolean.
        assertEquals(1, read.getProxy(0).getOta());
    }

    @Test
    public void aProxyGroupWithoutANameIsRefused() {
        assertNull(ProxyGroup.deserialize(new byte[40]));
    }
}
