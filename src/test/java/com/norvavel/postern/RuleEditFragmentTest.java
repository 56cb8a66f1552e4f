/*
 * Edits the rule list through its views. Long-press menus and row clicks open the edit page, the
 * test fills its spinners and target box, and save, delete or cancel return to the list, whose
 * rows are then compared. One test starts from CONFIG's five rules and inserts, changes and
 * deletes one rule. The other starts empty and checks that each refused rule gives a warning toast
 * and leaves the list unchanged.
 */
package com.norvavel.postern;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.Spinner;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** Rules page (5) and its edit page (6). */
public class RuleEditFragmentTest extends PosternTestBase {

    /**
     * Calls the popup's listener directly with the chosen item, which is what a tap on that item
     * would run.
     */
    private void longPressMenu(int row, int item) {
        ((ViewGroup) view(R.id.rule_layout)).getChildAt(row).performLongClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        idle();
    }

    /**
     * The Rule and RuleGroup constants are used as spinner positions; the test relies on this when
     * it reads the type spinner's selected position back.
     */
    private void fill(int type, String targets, int action) {
        ((Spinner) view(R.id.rule_type_spinner)).setSelection(type);
        type(R.id.target_edit, targets);
        ((Spinner) view(R.id.rule_action_spinner)).setSelection(action);
        idle();
    }

    @Test
    public void addChangeAndDeleteARuleGroup() throws Exception {
        PosternMain main = startWithConfig(CONFIG);
        drawer(main, 3);
        assertEquals(5, rows(R.id.rule_layout).size());

        // Inserting after row 0 makes the new rule row 1 and pushes CONFIG's second rule to row 2,
        // as the checks below show.
        longPressMenu(0, R.id.rule_insert_after);
        assertEquals(PageManager.PAGE_RULE_EDIT, pageNumber());
        fill(Rule.RULE_TYPE_DOMAIN, "a.example\nb.example", RuleGroup.TARGET_RULE_SMART);
        // The proxy spinner starts on home, the first proxy in CONFIG.
        assertEquals("home", ((Spinner) view(R.id.proxy_list_spinner)).getSelectedItem());
        click(R.id.save_rule);

        assertEquals(PageManager.PAGE_RULE_LIST, pageNumber());
        List<String> rows = rows(R.id.rule_layout);
        assertEquals(6, rows.size());
        // The row shows the chosen proxy's address and port, and the first target followed by
        // "..." when there are several.
        assertEquals("Rule 2: Smart: 198.51.100.10:1080 | DOMAIN - a.example ...", rows.get(1));
        assertEquals("Rule 3: Direct | IP-CIDR - 10.0.0.0/8", rows.get(2));

        clickRow(R.id.rule_layout, 1);
        assertEquals(Rule.RULE_TYPE_DOMAIN, ((Spinner) view(R.id.rule_type_spinner)).getSelectedItemPosition());
        assertEquals("a.example\nb.example", text(R.id.target_edit));
        fill(Rule.RULE_TYPE_GEOIP, "us", RuleGroup.TARGET_RULE_BLOCK);
        click(R.id.save_rule);
        rows = rows(R.id.rule_layout);
        assertEquals(6, rows.size());
        // The GEOIP target is shown upper-cased: us is listed as US, and the row count stays at 6.
        assertEquals("Rule 2: Block | GEOIP - US", rows.get(1));

        clickRow(R.id.rule_layout, 1);
        click(R.id.delete_rule);
        // Deletion happens only after the confirm dialog's positive button is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        rows = rows(R.id.rule_layout);
        assertEquals(5, rows.size());
        assertEquals("Rule 2: Direct | IP-CIDR - 10.0.0.0/8", rows.get(1));
    }

    @Test
    public void aRefusedRuleShowsItsWarningAndChangesNothing() {
        PosternMain main = start();
        drawer(main, 3);
        clickRow(R.id.rule_layout, 0);

        // An octet of 300 and a missing prefix length are both refused with the same warning.
        for (String targets : new String[] {"10.0.0.0/8\n300.1.2.3/8", "10.0.0.0/"}) {
            ShadowToast.reset();
            fill(Rule.RULE_TYPE_IPCIDR, targets, RuleGroup.TARGET_RULE_PTHRU);
            click(R.id.save_rule);
            assertEquals(main.getString(R.string.rule_warning), ShadowToast.getTextOfLatestToast());
        }

        fill(Rule.RULE_TYPE_DOMAIN, " ", RuleGroup.TARGET_RULE_PTHRU);
        click(R.id.save_rule);
        assertEquals(main.getString(R.string.rule_warning2), ShadowToast.getTextOfLatestToast());

        fill(Rule.RULE_TYPE_DOMAIN, "a.example", RuleGroup.TARGET_RULE_TUNNEL);
        click(R.id.save_rule);
        assertEquals(main.getString(R.string.rule_warning3), ShadowToast.getTextOfLatestToast());

        assertEquals(PageManager.PAGE_RULE_EDIT, pageNumber());
        click(R.id.cancel_rule);
        // Cancel saves nothing: the list still has the one row that a plain start shows.
        assertEquals(1, rows(R.id.rule_layout).size());
    }
}
