/*
 * Checks PosternMain through the helpers of PosternTestBase. Each test starts the activity, taps
 * the drawer or rows, and lets the main looper run. It then reads the current page number and
 * fragment from PageManager's singleton. The Back and import tests first hand CONFIG to the app as
 * a file, which leaves the Import page current and fills ProxyChainManager.
 */
package com.norvavel.postern;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The start, the drawer, Back and a file handed to the app. */
public class PosternMainTest extends PosternTestBase {

    @Test
    public void startShowsTheProxiesPageAndTheDrawer() {
        PosternMain main = start();

        assertEquals(PageManager.PAGE_PROXY_CHAIN_LIST, pageNumber());
        assertTrue(page() instanceof ProxyFragment);
        // With no proxies saved, the proxy list shows only its add button.
        assertEquals(Arrays.asList(main.getString(R.string.addproxy)), rows(R.id.proxy_layout));
        ListView drawer = main.findViewById(R.id.left_drawer);
        assertEquals(9, drawer.getAdapter().getCount());
        assertEquals(main.getString(R.string.vpn_on), drawerTitle(main, 0));
        assertEquals(PosternApp.POSTERN_S_HAS_INIT, app().getState());
    }

    @Test
    public void eachDrawerEntryOpensItsPageOrDialog() {
        PosternMain main = start();
        Class<?>[] pages = {null, ProxyFragment.class, ProxyGroupFragment.class, RuleFragment.class,
                DnsFragment.class, HostsFragment.class, SnifferFragment.class, ImportFragment.class};
        // numbers[i] is the page that drawer entry i opens, paired with pages[i]; for example,
        // entry 2 must give page 10 and ProxyGroupFragment. The loop starts at 1, so entry 0, the
        // VPN switch, is not tapped here.
        int[] numbers = {0, 3, 10, 5, 7, 12, 8, 1};

        for (int entry = 1; entry < pages.length; entry++) {
            drawer(main, entry);
            assertEquals(numbers[entry], pageNumber());
            assertEquals(pages[entry], page().getClass());
        }

        // Entry 8, one past the arrays, opens the user guide as a dialog rather than a page.
        drawer(main, 8);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.userguide_txt).isShown());
    }

    @Test
    public void backGoesToTheParentPage() throws Exception {
        PosternMain main = startWithConfig(CONFIG);

        drawer(main, 3);
        // Row 0 exists only because CONFIG was imported, so the rule and hosts lists have entries
        // to open.
        clickRow(R.id.rule_layout, 0);
        assertEquals(PageManager.PAGE_RULE_EDIT, pageNumber());
        main.onBackPressed();
        idle();
        assertEquals(PageManager.PAGE_RULE_LIST, pageNumber());

        drawer(main, 5);
        clickRow(R.id.hosts_layout, 0);
        assertEquals(PageManager.PAGE_HOSTS_EDIT, pageNumber());
        main.onBackPressed();
        idle();
        assertEquals(PageManager.PAGE_HOSTS_LIST, pageNumber());

        // On Import with no import running, Back leaves the app.
        drawer(main, 7);
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void aFileHandedToTheAppIsImported() throws Exception {
        startWithConfig(CONFIG);

        assertEquals(PageManager.PAGE_IMPORT, pageNumber());
        // Chains keep the order of CONFIG's [Proxy] section: home at index 0, then ss.
        assertArrayEquals(new String[] {"home", "ss"}, new String[] {
                ProxyChainManager.getProxyChainManager().getProxyChain(0).getName(),
                ProxyChainManager.getProxyChainManager().getProxyChain(1).getName()});
    }
}
