/*
 * Drives the new-proxy page (page 4) against a vendor API server started from files under
 * stubs/vendorapi on port 443. The server's keystore and password come from system properties.
 * Each test opens the page from the proxy list's last row, fills the form, taps request and waits
 * for the toast the answer brings, because the answer comes back on a background thread. Results
 * are read from the saved ProxyChain, the fields the page fills in, the alarm the lease schedules,
 * and the notification that alarm posts when it fires.
 */
package com.norvavel.postern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;

import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import com.norvavel.postern.share_preference.SharedPref;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import vendorapi.VendorApiServer;

/** Requesting a proxy on page 4, and the lease alarm, against the vendor API's stand-in. */
public class ProxyEditFragmentTest extends PosternTestBase {
    /**
     * Static and null-checked in startVendorApi, so the server is started by the first test and
     * reused by every later one.
     */
    private static VendorApiServer vendorApi;

    @Before
    public void startVendorApi() throws Exception {
        if (vendorApi == null) {
            vendorApi = VendorApiServer.start(Paths.get("stubs/vendorapi"),
                    Paths.get(System.getProperty("vendor.keystore")), System.getProperty("vendor.password"), 443);
        }
    }

    private PosternMain openNewProxyPage() {
        PosternMain main = start();
        ViewGroup list = view(R.id.proxy_layout);
        // The last child of the proxy list is the add row, so clicking it opens an empty edit
        // page, as the assertion checks.
        clickRow(R.id.proxy_layout, list.getChildCount() - 1);
        assertEquals(PageManager.PAGE_PROXY_CHAIN_EDIT, pageNumber());
        return main;
    }

    private void fill(String user, String password, String country, String city, String timeout) {
        type(R.id.username, user);
        type(R.id.password, password);
        type(R.id.country, country);
        type(R.id.city_code, city);
        type(R.id.timeout, timeout);
    }

    /**
     * The toast is reset first so that a toast left by an earlier step cannot end the wait early.
     */
    private void request(String expectedToast) throws InterruptedException {
        ShadowToast.reset();
        click(R.id.request_proxy);
        waitUntil(() -> expectedToast.equals(ShadowToast.getTextOfLatestToast()));
    }

    private void select(int spinnerId, int position) {
        ((Spinner) view(spinnerId)).setSelection(position);
        idle();
    }

    /** Fires the lease alarm as Android does when it is due. */
    private void fire(AlarmManager alarms) {
        // Fires only the earliest scheduled alarm, then runs the looper so the work the receiver
        // posted is done.
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        idle();
    }

    private boolean shown(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void eachMissingOrBadFieldIsRefusedBeforeAnyRequest() {
        openNewProxyPage();
        // Each row gives user, password, country, city, timeout and the toast expected; each row
        // makes one field bad. For example, row 2 has an empty timeout and must get "please input
        // time".
        String[][] cases = {
                {"", "", "jp", "", "1", "please input username or userpass"},
                {"demo", "demo123", "jp", "", "", "please input time"},
                {"demo", "demo123", "jp", "", "ten", "time input err"},
                {"demo", "demo123", "", "", "1", "please input country code"},
        };
        // Fields are not cleared between rows, so each fill fully replaces the previous row's
        // values.
        for (String[] c : cases) {
            fill(c[0], c[1], c[2], c[3], c[4]);
            click(R.id.request_proxy);
            assertEquals(c[5], ShadowToast.getTextOfLatestToast());
        }

        // Position 1 of the accuracy spinner switches the page to a self IP field, which must then
        // be filled.
        select(R.id.spinner_ip_accurate, 1);
        type(R.id.edit_selfip, "");
        click(R.id.request_proxy);
        assertEquals("please input selfip", ShadowToast.getTextOfLatestToast());

        type(R.id.edit_selfip, "203.0.113.40");
        // Position 1 of the type spinner hides the self IP row, so the country becomes required
        // again. The last row of cases left the country empty, so it is refused.
        select(R.id.spinner_ip_type, 1);
        click(R.id.request_proxy);
        assertEquals("please input country code", ShadowToast.getTextOfLatestToast());

        // No dialog and no saved chain show that every refusal happened before a request went out.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(0, ProxyChainManager.getProxyChainManager().getProxyChainCount());
    }

    @Test
    public void aGoodRequestSavesTheProxyAndRunsTheLease() throws Exception {
        PosternMain main = openNewProxyPage();
        fill("demo", "demo123", "jp", "", "1");
        request("request ip succeed");

        // The page fills address and port from the answer, and the countdown text ends in seconds.
        assertEquals("203.0.113.40", text(R.id.address));
        assertEquals("1080", text(R.id.port));
        assertTrue(text(R.id.ip_time).endsWith("s"));
        AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(AlarmBroadCastReceiver.AlermActionRepeat, shadowOf(alarm.operation).getSavedIntent().getAction());
        // The countdown reads the wall clock: the lease is made to have started 61 s ago.
        ProxyEditFragment.ipTimeStart -= 61_000;
        // Running the looper one second lets the countdown tick once and find the lease expired.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("TimeOut", text(R.id.ip_time));

        drawer(main, 1);
        // Back on the list, the saved chain is named proxy and shows the address from the answer.
        assertEquals("Proxy 1: proxy | SOCKS5 - 203.0.113.40", rows(R.id.proxy_layout).get(0));
        clickRow(R.id.proxy_layout, 0);
        // Reopening the chain fills the form from what was saved with it.
        assertEquals("demo", text(R.id.username));
        assertEquals("jp", text(R.id.country));
        assertEquals("1", text(R.id.timeout));
    }

    @Test
    public void anAnswerAfterThePageWasLeftStillStartsTheLease() throws Exception {
        PosternMain main = openNewProxyPage();
        fill("demo", "demo123", "jp", "", "1");
        // performClick without idle, so the request is still in flight when the drawer leaves the
        // page.
        view(R.id.request_proxy).performClick();
        drawer(main, 1);
        // Only the answer sets the lease alarm and saves the timeout (leaving the page doesn't).
        ShadowAlarmManager alarms = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));
        // Both conditions are needed: the alarm and the saved timeout are each set by the answer.
        waitUntil(() -> alarms.peekNextScheduledAlarm() != null && "1".equals(SharedPref.getTimeOut(main)));
    }

    @Test
    public void anErrorAnswerShowsItsMessage() throws Exception {
        openNewProxyPage();
        fill("demo", "wrong", "jp", "", "1");
        request("unknown account");
        // An error answer saves no chain.
        assertEquals(0, ProxyChainManager.getProxyChainManager().getProxyChainCount());
    }

    @Test
    public void theSpinnersShowAndHideTheirRowsAndTheLinkOpens() {
        PosternMain main = openNewProxyPage();
        // By default the country and city rows show and the self IP row is hidden.
        assertTrue(shown(R.id.line_country_code) && shown(R.id.line_city_code) && !shown(R.id.line_selfip));

        select(R.id.spinner_ip_accurate, 1);
        assertTrue(shown(R.id.line_selfip) && !shown(R.id.line_country_code) && !shown(R.id.line_city_code));

        select(R.id.spinner_ip_type, 1);
        // Type 1 hides the accuracy spinner, the auto-get box and the self IP row, keeps country
        // but drops city, and relabels the timeout.
        assertTrue(!shown(R.id.spinner_ip_accurate) && !shown(R.id.cb_auto_get_ip) && !shown(R.id.line_selfip));
        assertTrue(shown(R.id.line_country_code) && !shown(R.id.line_city_code));
        assertEquals(main.getString(R.string.timeout2), text(R.id.tv_timeout));

        // The country code label opens the vendor's site with ACTION_VIEW.
        click(R.id.tv_ccode);
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.proxyvendor.example", browser.getDataString());
    }

    @Test
    public void theLeaseAlarmRenewsTheProxyOrWarns() throws Exception {
        PosternMain main = openNewProxyPage();
        fill("demo", "demo123", "us", "lax", "1");
        request("request ip succeed");
        AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager notifications = shadowOf(nm);

        // With the VPN off the alarm does nothing.
        fire(alarms);
        // The same notification id is read below for the warning, so its absence here shows the
        // alarm did nothing.
        assertNull(notifications.getNotification(10234));

        // With auto-get ticked, the lease's alarm asks for a new proxy and sets the next alarm.
        click(R.id.vpn_switch);
        // Robolectric only records the service start, so the service is built and started by hand
        // for the VPN to run.
        runStartedService();
        ((CheckBox) view(R.id.cb_auto_get_ip)).setChecked(true);
        drawer(main, 1);
        clickRow(R.id.proxy_layout, 0);
        request("request ip succeed");
        // Kept for an identity check: the wait ends only when a different chain object named proxy
        // has been saved.
        ProxyChain leased = ProxyChainManager.getProxyChainManager().getProxyChainByName("proxy");
        fire(alarms);
        waitUntil(() -> {
            ProxyChain renewed = ProxyChainManager.getProxyChainManager().getProxyChainByName("proxy");
            return renewed != null && renewed != leased;
        });
        // The renewed chain carries the second address the vendor API answers with.
        assertEquals("198.51.100.20", ProxyChainManager.getProxyChainManager().getProxyChainByName("proxy")
                .getProxy(0).getIp().getHostAddress());
        // A renewal schedules the next lease alarm.
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());

        // Without it, the alarm tells that the proxy is no longer valid.
        ((CheckBox) view(R.id.cb_auto_get_ip)).setChecked(false);
        drawer(main, 1);
        // With auto-get off, the same alarm posts the warning instead of renewing.
        fire(alarms);
        assertEquals("SOCKS5 Proxy Invalid",
                shadowOf(notifications.getNotification(10234)).getContentTitle());
    }
}
