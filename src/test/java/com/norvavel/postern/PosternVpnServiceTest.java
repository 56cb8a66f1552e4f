package com.norvavel.postern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.CheckBox;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import tunnel.ShadowTunnelBuilder;

/** VPN on and off, the sniffer on the tunnel's traffic, and the network change broadcast. */
public class PosternVpnServiceTest extends PosternTestBase {

    /** An IPv4 packet from 192.0.2.10:sport to 198.51.100.7:dport carrying payload. */
    private static byte[] packet(int protocol, int sport, int dport, String payload) {
        int l4 = protocol == 6 ? 20 : 8;
        ByteBuffer p = ByteBuffer.allocate(20 + l4 + payload.length());
        p.put((byte) 0x45).put((byte) 0).putShort((short) p.capacity()).putInt(0)
                .put((byte) 64).put((byte) protocol).putShort((short) 0)
                .put(new byte[] {(byte) 192, 0, 2, 10}).put(new byte[] {(byte) 198, 51, 100, 7})
                .putShort((short) sport).putShort((short) dport);
        if (protocol == 6) {
            p.putInt(1).putInt(0).put((byte) 0x50).put((byte) 0x18).putShort((short) 8192).putInt(0);
        } else {
            p.putShort((short) (8 + payload.length())).putShort((short) 0);
        }
        return p.put(payload.getBytes()).array();
    }

    @Test
    public void vpnOnAndOffFromThePageAndTheDrawer() {
        PosternMain main = start();
        clickRow(R.id.proxy_layout, 0);

        Intent consent = new Intent("consent");
        ShadowVpnService.setPrepareResult(consent);
        click(R.id.vpn_switch);
        assertFalse(view(R.id.vpn_switch).isEnabled());
        ShadowVpnService.setPrepareResult(null);
        shadowOf(main).receiveResult(consent, Activity.RESULT_OK, null);
        ServiceController<PosternVpnService> service = runStartedService();
        idle();

        assertEquals(PosternApp.VPN_S_STARTED, app().getVpnState());
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(main.getString(R.string.notify_title), shadowOf(notification).getContentTitle());
        assertEquals("Connected", shadowOf(notification).getContentText());
        assertEquals(main.getString(R.string.vpn_off), text(R.id.vpn_switch));
        assertTrue(view(R.id.vpn_switch).isEnabled());
        assertEquals(main.getString(R.string.vpn_off), drawerTitle(main, 0));

        // A second start while running changes nothing.
        java.io.File tunnel = ShadowTunnelBuilder.getTunnel();
        service.startCommand(0, 2);
        assertEquals(tunnel, ShadowTunnelBuilder.getTunnel());
        assertTrue(service.get().isVpnRunning());

        click(R.id.vpn_switch);
        assertEquals(PosternApp.VPN_S_STOPPED, app().getVpnState());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertEquals(main.getString(R.string.vpn_on), text(R.id.vpn_switch));
        assertEquals(main.getString(R.string.vpn_on), drawerTitle(main, 0));

        drawer(main, 0);
        assertEquals(PosternApp.VPN_S_STARTED, app().getVpnState());
        assertEquals(main.getString(R.string.vpn_off), drawerTitle(main, 0));
        drawer(main, 0);
        assertEquals(PosternApp.VPN_S_STOPPED, app().getVpnState());
        assertFalse(service.get().isVpnRunning());
    }

    @Test
    public void theSnifferShowsTheTunnelsTraffic() throws Exception {
        PosternMain main = start();
        drawer(main, 0);
        runStartedService();
        drawer(main, 6);
        assertEquals(Arrays.asList(), rows(R.id.sniffer_layout));
        assertEquals(null, ShadowToast.getTextOfLatestToast());

        try (FileOutputStream tun = new FileOutputStream(ShadowTunnelBuilder.getTunnel())) {
            tun.write(packet(6, 40000, 80, "GET / HTTP/1.1\r\n"));
            tun.write(packet(6, 40000, 80, ""));
            tun.write(packet(17, 5353, 53, "\u0001query"));
        }
        waitUntil(() -> {
            shadowOf(main).clickMenuItem(R.id.sniffer_refresh);
            return rows(R.id.sniffer_layout).size() == 2;
        });
        assertEquals(Arrays.asList("Local:40000-->198.51.100.7:80 | GET / HT  ...",
                "Local:5353-->198.51.100.7:53 | .query  ..."), rows(R.id.sniffer_layout));

        shadowOf(main).clickMenuItem(R.id.sniffer_conn);
        assertEquals("Local:40000<---->198.51.100.7:80 | ", rows(R.id.sniffer_layout).get(0));
        clickRow(R.id.sniffer_layout, 0);
        assertEquals(PageManager.PAGE_SNIFFER_VIEW, pageNumber());
        assertTrue(text(R.id.sniffer_packet).startsWith("\nSend:\n47 45 54 20 2f "));
        shadowOf(main).clickMenuItem(R.id.view_ascii);
        assertEquals("Send:\nGET / HTTP/1.1\r\n", text(R.id.sniffer_packet));
        shadowOf(main).clickMenuItem(R.id.view_hex);
        assertTrue(text(R.id.sniffer_packet).endsWith("0d 0a \n"));
        main.onBackPressed();
        idle();
        assertEquals(PageManager.PAGE_SNIFFER, pageNumber());
    }

    @Test
    public void aNetworkChangePushesTheDnsServer() {
        PosternMain main = start();
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();

        drawer(main, 4);
        assertTrue(((CheckBox) view(R.id.dns_auto)).isChecked());
        assertFalse(view(R.id.dns_edit).isEnabled());
        assertEquals("8.8.8.8", text(R.id.dns_edit));

        // The system's own server, once it has one, is the one pushed.
        ShadowSystemProperties.override("net.dns1", "192.0.2.77");
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        drawer(main, 4);
        assertEquals("192.0.2.77", text(R.id.dns_edit));
    }
}
