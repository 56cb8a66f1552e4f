/*
 * Drives the pages through drawer entries and button clicks, reading warnings from the latest
 * toast and stored results by reopening a page or restarting the app. A local HttpServer answers
 * URL imports with CONFIG; a latch holds the /slow.conf answer so an import can be caught while it
 * runs, and the @After method releases the latch and stops the server. The crash test puts a
 * recording handler under CrashHandler to see the exception handed on.
 */
package com.norvavel.postern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.norvavel.postern.crash.Crash;
import com.norvavel.postern.crash.CrashHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** DNS, hosts, proxy groups, proxies, About, crash reports and import. */
public class PagesTest extends PosternTestBase {
    /**
     * Null until serve runs; stopServer checks that.
     */
    private HttpServer server;
    /**
     * One count, released either by the test or by stopServer, so a handler thread waiting on it
     * is never left blocked.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    @After
    public void stopServer() {
        // Released before stopping so a handler still waiting on /slow.conf can return; counting
        // down a latch already at zero does nothing.
        release.countDown();
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves CONFIG at /ok.conf, and /slow.conf only once the test releases it. */
    private String serve(String path) throws Exception {
        // Port 0 lets the system pick a free port, which the returned URL reads back; backlog 0
        // takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path gets CONFIG; only /slow.conf waits first. An interrupt keeps its flag set and
        // the answer is still sent.
        server.createContext("/", exchange -> {
            try {
                if (exchange.getRequestURI().getPath().equals("/slow.conf")) {
                    release.await();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // The length sent is the UTF-8 byte count, which the body must match.
            byte[] body = CONFIG.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Entry 7 is the Import page; the wait ends only when the latest toast is the expected
     * message.
     */
    private void importFromUrl(PosternMain main, String url, int expected) throws InterruptedException {
        drawer(main, 7);
        type(R.id.url_input, url);
        click(R.id.import_url);
        String message = main.getString(expected);
        waitUntil(() -> message.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void dnsIsAutomaticOrAValidManualServer() {
        PosternMain main = start();
        drawer(main, 4);
        CheckBox auto = view(R.id.dns_auto);
        // On a fresh start DNS is automatic and the manual field cannot be edited.
        assertTrue(auto.isChecked());
        assertFalse(view(R.id.dns_edit).isEnabled());

        auto.performClick();
        assertTrue(view(R.id.dns_edit).isEnabled());
        // Both an empty address and one whose last number is 300 get ip_warning.
        for (String bad : new String[] {"", "192.0.2.300"}) {
            type(R.id.dns_edit, bad);
            click(R.id.save_dns);
            assertEquals(main.getString(R.string.ip_warning), ShadowToast.getTextOfLatestToast());
        }
        type(R.id.dns_edit, "192.0.2.53");
        click(R.id.save_dns);
        // Reopening the page shows what was stored, not what was typed.
        drawer(main, 4);
        assertFalse(((CheckBox) view(R.id.dns_auto)).isChecked());
        assertEquals("192.0.2.53", text(R.id.dns_edit));

        type(R.id.dns_edit, "192.0.2.54");
        // Cancel drops the typed change, so the stored server stays.
        click(R.id.cancel_dns);
        drawer(main, 4);
        assertEquals("192.0.2.53", text(R.id.dns_edit));
    }

    @Test
    public void hostsArePagedAddedChangedAndDeleted() throws Exception {
        StringBuilder hosts = new StringBuilder("[Host]\n");
        for (int i = 0; i < 20; i++) {
            hosts.append(String.format("h%02d.lan = 192.0.2.%d\n", i, i + 1));
        }
        PosternMain main = startWithConfig(hosts.toString());
        drawer(main, 5);
        // Twenty entries plus previous, next and add give 23 rows; all entries fit on one page, so
        // next (child 21) is disabled.
        assertEquals(23, rows(R.id.hosts_layout).size());
        assertFalse(((Button) ((android.view.ViewGroup) view(R.id.hosts_layout)).getChildAt(21)).isEnabled());

        // Row 22 is the add button.
        clickRow(R.id.hosts_layout, 22);
        // An empty domain gets domain_warning first; after that a three-part address gets
        // hostip_warning.
        type(R.id.host_edit, "");
        type(R.id.ip_edit, "192.0.2.99");
        click(R.id.save_hostip);
        assertEquals(main.getString(R.string.domain_warning), ShadowToast.getTextOfLatestToast());
        type(R.id.host_edit, "new.lan");
        type(R.id.ip_edit, "192.0.2");
        click(R.id.save_hostip);
        assertEquals(main.getString(R.string.hostip_warning), ShadowToast.getTextOfLatestToast());
        type(R.id.ip_edit, "192.0.2.99");
        click(R.id.save_hostip);

        // 21 entries: the next page holds the new one.
        List<String> rows = rows(R.id.hosts_layout);
        // After the add, child 20 is the previous button, disabled on the first page; row 21 is
        // next.
        assertFalse(((Button) ((android.view.ViewGroup) view(R.id.hosts_layout)).getChildAt(20)).isEnabled());
        clickRow(R.id.hosts_layout, 21);
        assertEquals("new.lan | 192.0.2.99", rows(R.id.hosts_layout).get(0));
        // The second page holds one entry plus three buttons, and its next button (child 2) is
        // disabled because it is the last page.
        assertFalse(((Button) ((android.view.ViewGroup) view(R.id.hosts_layout)).getChildAt(2)).isEnabled());

        clickRow(R.id.hosts_layout, 0);
        type(R.id.host_edit, "renamed.lan");
        click(R.id.save_hostip);
        assertEquals("renamed.lan | 192.0.2.99", rows(R.id.hosts_layout).get(0));
        // Editing keeps the list on the second page: one entry and three buttons.
        assertEquals(4, rows(R.id.hosts_layout).size());

        clickRow(R.id.hosts_layout, 0);
        click(R.id.delete_hostip);
        // Deleting the only entry of the second page leaves just the buttons there, with previous
        // first.
        assertEquals(main.getString(R.string.prevpage), rows(R.id.hosts_layout).get(0));
        clickRow(R.id.hosts_layout, 0);
        // Back on the first page, the same twenty entries are shown as before.
        assertEquals(rows.subList(0, 20), rows(R.id.hosts_layout).subList(0, 20));
    }

    @Test
    public void aProxyGroupsChoiceIsStored() throws Exception {
        PosternMain main = startWithConfig(CONFIG);
        drawer(main, 2);
        clickRow(R.id.proxy_group_layout, 0);
        // Editing an existing group locks its name.
        assertFalse(view(R.id.proxy_group_name).isEnabled());
        assertEquals("out", text(R.id.proxy_group_name));
        Spinner options = view(R.id.proxy_group_option_spinner);
        ArrayAdapter<?> adapter = (ArrayAdapter<?>) options.getAdapter();
        assertEquals("Proxy: home", adapter.getItem(0));
        assertEquals("Direct", adapter.getItem(1));
        // CONFIG stores Direct, the second option, for this group.
        assertEquals(1, options.getSelectedItemPosition());

        // Back is what stores the choice.
        options.setSelection(0);
        // On the group edit page, back calls ProxyGroupEditFragment.backPressed and then opens the
        // group list, as PosternMain.onBackPressed does.
        main.onBackPressed();
        // Runs pending main-looper work so the page change completes.
        idle();
        assertEquals(PageManager.PAGE_PROXY_GROUP_LIST, pageNumber());
        // Restarting reads the saved file, so the choice seen afterwards shows that back saved it.
        app().onCreate();
        main = start();
        drawer(main, 2);
        clickRow(R.id.proxy_group_layout, 0);
        assertEquals(0, ((Spinner) view(R.id.proxy_group_option_spinner)).getSelectedItemPosition());
    }

    @Test
    public void proxiesListTheirChainsAndOpenThem() throws Exception {
        PosternMain main = startWithConfig(CONFIG);
        drawer(main, 1);
        // Row 1 is the chain "ss"; row 2 is the add button, which opens the same edit page with an
        // empty address.
        clickRow(R.id.proxy_layout, 1);
        assertEquals(PageManager.PAGE_PROXY_CHAIN_EDIT, pageNumber());
        assertEquals("proxy.example.org", text(R.id.address));
        assertEquals("8388", text(R.id.port));

        drawer(main, 1);
        clickRow(R.id.proxy_layout, 2);
        assertEquals(PageManager.PAGE_PROXY_CHAIN_EDIT, pageNumber());
        assertEquals("", text(R.id.address));
    }

    @Test
    public void aboutsLinksOpenInABrowser() {
        PosternMain main = start();
        // Entry 8 shows the About dialog rather than a page.
        drawer(main, 8);
        Dialog about = ShadowDialog.getLatestDialog();
        about.findViewById(R.id.userguide_txt).performClick();
        assertEquals(main.getString(R.string.userguide_link), shadowOf(main).getNextStartedActivity().getDataString());
        about.findViewById(R.id.official_img).performClick();
        Intent official = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, official.getAction());
        assertEquals(main.getString(R.string.official), official.getDataString());
    }

    @Test
    public void anUncaughtExceptionIsReportedThenHandedOn() throws Exception {
        start();
        Throwable[] handedOn = new Throwable[1];
        // Set before Crash.init so CrashHandler keeps this recorder as the handler it hands on to.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn[0] = e);
        Crash.init(app());

        IllegalStateException crash = new IllegalStateException("boom");
        // The installed handler is called directly rather than throwing, so the test thread keeps
        // running.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Looper.getMainLooper().getThread(), crash);

        assertEquals(crash, handedOn[0]);
        // The last "Dove" log is the printed stack trace, whose first line is the exception's
        // toString.
        String report = ShadowLog.getLogsForTag("Dove").get(ShadowLog.getLogsForTag("Dove").size() - 1).msg;
        assertEquals("java.lang.IllegalStateException: boom", report.substring(0, report.indexOf("\n")));
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        // The report reaches ELKUtil, which builds its event with this device's UUID.
        waitUntil(() -> app().getSharedPreferences("device_id", 0).contains("device_id"));
    }

    @Test
    public void importFromAUrlOrAPickedDocument() throws Exception {
        PosternMain main = start();
        importFromUrl(main, serve("/ok.conf"), R.string.import_success);
        drawer(main, 1);
        assertEquals("Proxy 1: home | SOCKS5 - 198.51.100.10", rows(R.id.proxy_layout).get(0));

        // Nothing listens on port 1, so opening the URL fails.
        importFromUrl(main, "http://127.0.0.1:1/none.conf", R.string.import_url_open_fail);

        drawer(main, 7);
        click(R.id.import_local);
        // Local import starts an ACTION_OPEN_DOCUMENT picker for a result, which the test delivers
        // below.
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        StringBuilder large = new StringBuilder();
        // The padding grows past 2 MiB, 2,097,152 characters; every character is ASCII, so the
        // file has as many bytes.
        while (large.length() <= 2 * 1024 * 1024) {
            large.append("# padding padding padding padding padding padding padding padding\n");
        }
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(writeFile(large.toString()))));
        String tooLarge = main.getString(R.string.import_url_too_large);
        waitUntil(() -> tooLarge.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void backDuringAnImportCancelsIt() throws Exception {
        PosternMain main = start();
        drawer(main, 7);
        type(R.id.url_input, serve("/slow.conf"));
        click(R.id.import_url);
        // The URL field is disabled while the import is still running.
        assertFalse(view(R.id.url_input).isEnabled());

        // During an import, ImportFragment.backPressed returns false here, so the activity neither
        // finishes nor leaves the page.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        assertEquals(PageManager.PAGE_IMPORT, pageNumber());
        assertTrue(view(R.id.import_url).isEnabled());
        // Lets the server answer; the sleep and idle give any late result the chance to run, and
        // no toast and zero chains show it was dropped.
        release.countDown();
        Thread.sleep(300);
        idle();
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        assertEquals(0, ProxyChainManager.getProxyChainManager().getProxyChainCount());
    }
}
