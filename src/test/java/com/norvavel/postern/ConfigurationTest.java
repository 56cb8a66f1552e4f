/*
 * Each test starts the app with an imported configuration and gathers every page's rows through
 * the drawer, then compares them with the expected text, with the rows before refused imports, and
 * with the rows after the app is rebuilt from its saved file.
 */
package com.norvavel.postern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** What the engine holds, as the pages show it: imported, refused, saved and read back. */
public class ConfigurationTest extends PosternTestBase {

    /** Every list page's rows and the DNS page's server, through the drawer. */
    private List<String> allPages(PosternMain main) {
        List<String> shown = new ArrayList<>();
        // Drawer entries 1, 2, 3 and 5 open the chain, group, rule and hosts lists, following
        // DRAWER_PAGES in PosternMain.
        int[][] pages = {{1, R.id.proxy_layout}, {2, R.id.proxy_group_layout}, {3, R.id.rule_layout},
                {5, R.id.hosts_layout}};
        for (int[] page : pages) {
            drawer(main, page[0]);
            shown.addAll(rows(page[1]));
        }
        // Entry 4 is the DNS page, read last as one line holding its server and its automatic
        // checkbox.
        drawer(main, 4);
        shown.add("dns " + text(R.id.dns_edit) + " auto " + ((CheckBox) view(R.id.dns_auto)).isChecked());
        return shown;
    }

    @Test
    public void anImportedFileShowsOnEveryPage() throws Exception {
        PosternMain main = startWithConfig(CONFIG);

        // Each list ends with its add button; the hosts list also shows its previous and next page
        // buttons.
        assertEquals(Arrays.asList(
                "Proxy 1: home | SOCKS5 - 198.51.100.10",
                "Proxy 2: ss | Shadowsocks - proxy.example.org",
                main.getString(R.string.addproxy),
                "Group 1: out | Proxy ...",
                "Rule 1: Proxy: 198.51.100.10:1080 | DOMAIN-SUFFIX - example.com ...",
                "Rule 2: Direct | IP-CIDR - 10.0.0.0/8",
                "Rule 3: Block | GEOIP - JP",
                "Rule 4: Block | Default",
                main.getString(R.string.addrule),
                "router.lan | 192.0.2.1",
                main.getString(R.string.prevpage), main.getString(R.string.nextpage), main.getString(R.string.addhosts),
                "dns 192.0.2.53 auto false"), allPages(main));
    }

    @Test
    public void aRefusedFileLeavesTheConfigurationAsItWas() throws Exception {
        PosternMain main = startWithConfig(CONFIG);
        List<String> before = allPages(main);
        // Refused for three reasons: a proxy line that does not parse, a file with no section, and
        // a rule naming a chain that does not exist.
        String[] refused = {
                "[Proxy]\nbroken line\n",
                "# no section at all\n",
                "[Rule]\nDOMAIN, a.example, PROXY, missing\n",
        };
        for (String config : refused) {
            // Cleared so the toast checked below comes from this import and not from an earlier
            // one.
            ShadowToast.reset();
            // An ACTION_VIEW intent reaches PosternMain.openFile, which hands the Uri to the
            // Import page.
            start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(writeFile(config))));
            // The import finishes off the calling thread, so the test waits for its toast.
            waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(main.getString(R.string.import_file_invalid), ShadowToast.getTextOfLatestToast());
            assertEquals(before, allPages(main));
        }
    }

    @Test
    public void theSavedConfigurationIsReadBackAtANewStart() throws Exception {
        PosternMain main = startWithConfig(CONFIG);
        List<String> before = allPages(main);
        assertTrue(new File(app().getFilesDir(), "postern.conf").exists());

        // Rebuilds the app's state as at a new start, which reads postern.conf.
        app().onCreate();
        assertEquals(before, allPages(start()));

        // What is read back is the file: without it a new start is empty.
        new File(app().getFilesDir(), "postern.conf").delete();
        app().onCreate();
        assertFalse(allPages(start()).contains(before.get(0)));
    }
}
