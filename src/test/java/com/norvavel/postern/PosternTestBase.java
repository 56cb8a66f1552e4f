package com.norvavel.postern;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/**
 * Drives the app as a user would: Robolectric starts PosternApp and PosternMain, the tests tap the
 * drawer and the pages' views, and the main looper runs what the taps posted. All test classes
 * share one Robolectric configuration, as the engine's library can be loaded once per JVM.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PosternTestBase {
    static final String CONFIG = String.join("\n",
            "# sample configuration",
            "[General]",
            "dns-server = 192.0.2.53",
            "[Proxy]",
            "home = socks5, 198.51.100.10, 1080, user, secret",
            "ss = shadowsocks, proxy.example.org, 8388, aes-256-cfb, pass",
            "[Proxy Group]",
            "out = PROXY home, *DIRECT",
            "[Rule]",
            "DOMAIN-SUFFIX, example.com example.net, PROXY, home",
            "IP-CIDR, 10.0.0.0/8, DIRECT",
            "GEOIP, JP, GROUP, out",
            "FINAL, REJECT",
            "[Host]",
            "router.lan = 192.0.2.1",
            "");

    PosternApp app() {
        return (PosternApp) RuntimeEnvironment.getApplication();
    }

    PosternMain start() {
        return start(null);
    }

    PosternMain start(Intent intent) {
        PosternMain main = Robolectric.buildActivity(PosternMain.class, intent).setup().get();
        idle();
        return main;
    }

    /** Hands a configuration file to the app, as a file manager's "open with" does. */
    PosternMain startWithConfig(String config) throws Exception {
        PosternMain main = start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(writeFile(config))));
        waitUntil(() -> app().getString(R.string.import_success).equals(ShadowToast.getTextOfLatestToast()));
        return main;
    }

    File writeFile(String text) throws Exception {
        File file = File.createTempFile("postern", ".conf");
        file.deleteOnExit();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Runs the main looper until what a background thread started has come back. */
    void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    void drawer(PosternMain main, int entry) {
        ListView list = main.findViewById(R.id.left_drawer);
        list.performItemClick(null, entry, entry);
        idle();
    }

    String drawerTitle(PosternMain main, int entry) {
        return (String) ((ListView) main.findViewById(R.id.left_drawer)).getAdapter().getItem(entry);
    }

    int pageNumber() {
        return PageManager.getPageManager().getPage();
    }

    Fragment page() {
        return PageManager.getPageManager().getFragment();
    }

    @SuppressWarnings("unchecked")
    <T extends View> T view(int id) {
        return (T) page().getView().findViewById(id);
    }

    void click(int id) {
        view(id).performClick();
        idle();
    }

    void type(int id, String text) {
        ((TextView) view(id)).setText(text);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** The rows a list page shows: "big text | small text" of each entry, then its buttons' texts. */
    List<String> rows(int layoutId) {
        ViewGroup layout = view(layoutId);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child instanceof RelativeLayoutButton) {
                rows.add(((TextView) child.findViewById(R.id.rl_button_text_big)).getText() + " | "
                        + ((TextView) child.findViewById(R.id.rl_button_text_small)).getText());
            } else {
                rows.add(((TextView) child).getText().toString());
            }
        }
        return rows;
    }

    void clickRow(int layoutId, int index) {
        ((ViewGroup) view(layoutId)).getChildAt(index).performClick();
        idle();
    }

    /** Does what Android does with the service that the app asked to start. */
    ServiceController<PosternVpnService> runStartedService() {
        Intent intent = shadowOf(app()).getNextStartedService();
        return Robolectric.buildService(PosternVpnService.class, intent).create().startCommand(0, 1);
    }
}
