/*
 * Builds the rule list screen by fetching the encoded rule groups from native code, decoding them
 * into RuleGroup objects kept in rgList in order, and adding one button per group plus a final add
 * button. Tapping a rule opens the edit page for that group. Long-pressing a rule highlights it
 * and shows a menu to insert a new rule before or after it, or to delete it. New rules are placed
 * by passing PosternApp the id of the rule they should follow before switching to the edit page.
 * The currBtn and currColor fields carry the highlighted button and its former color from the long
 * press to the menu's dismissal.
 */
package com.norvavel.postern;

import android.app.Fragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import java.util.ArrayList;
import java.util.Arrays;

public class RuleFragment extends Fragment {
    /**
     * Groups in decode order; each group's index from setIndex equals its position here, which
     * insert-before relies on to find the preceding rule.
     */
    private ArrayList<RuleGroup> rgList = new ArrayList<RuleGroup>();
    /**
     * Button highlighted by the last long press and its earlier background color, restored when
     * its popup menu is dismissed.
     */
    private RelativeLayoutButton currBtn = null;
    private int currColor = Color.WHITE;

    /**
     * The label is one-based, so ruleno 0 shows as rule 1. Tunnel, tunnel-record and smart actions
     * show the first proxy of the chain named by the group, or an unknown-proxy text when no chain
     * has that name. Pass-through actions show direct, and any other action shows block.
     */
    private String generateBtnText1(RuleGroup rg, int ruleno) {
        String action = null;
        String ruleStr = String.format("%s%d", getActivity().getResources().getString(R.string.rule_string), ruleno+1);
        if(rg.getAction() == RuleGroup.TARGET_RULE_TUNNEL ||
                rg.getAction() == RuleGroup.TARGET_RULE_TUNNEL_RECORD) {
            ProxyChain pc = ProxyChainManager.getProxyChainManager().getProxyChainByName(rg.getPcpgname());
            if(pc != null) {
                Proxy p = pc.getProxy(0);
                action = String.format("%s: %s", getActivity().getResources().getString(R.string.rule_action_proxy),
                        p.getHostPortString());
            } else {
                action = getActivity().getResources().getString(R.string.rule_unknown_proxy);
            }
        } else if(rg.getAction() == RuleGroup.TARGET_RULE_PTHRU ||
                rg.getAction() == RuleGroup.TARGET_RULE_PTHRU_RECORD) {
            action = getActivity().getResources().getString(R.string.rule_action_direct);
        } else if(rg.getAction() == RuleGroup.TARGET_RULE_SMART) {
            ProxyChain pc = ProxyChainManager.getProxyChainManager().getProxyChainByName(rg.getPcpgname());
            if(pc != null) {
                Proxy p = pc.getProxy(0);
                action = String.format("%s: %s", getActivity().getResources().getString(R.string.rule_action_smart),
                        p.getHostPortString());
            } else {
                action = getActivity().getResources().getString(R.string.rule_unknown_proxy);
            }
        } else {
            action = getActivity().getResources().getString(R.string.rule_action_block);
        }
        return String.format("%s: %s", ruleStr, action);

    }

    /**
     * Shows the type name alone when the group has no rules or is the default type. With one rule
     * it appends that rule, and with more it appends the first rule followed by "...".
     */
    private String generateBtnText2(RuleGroup rg) {
        if(rg.getRuleCount() == 0 || rg.getType() == Rule.RULE_TYPE_DEFAULT) {
            return getActivity().getResources().getString(rg.getTypeNameID());
        } else if(rg.getRuleCount() == 1) {
            Rule r = rg.getRule(0);
            return String.format("%s - %s", getActivity().getResources().getString(rg.getTypeNameID()), r.toString());
        } else {
            Rule r = rg.getRule(0);
            return String.format("%s - %s ...", getActivity().getResources().getString(rg.getTypeNameID()), r.toString());
        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.rule_fragment, container, false);

        LinearLayout l = (LinearLayout)v.findViewById(R.id.rule_layout);

        int i, rgCount;

        // Buffer layout is a four-byte group count, then for each group a four-byte length
        // followed by that many bytes.
        byte b[] = enumrulegroup();
        // On failure the count is zero, so the loop never runs and b is never read, leaving only
        // the add button.
        if(b == null) {
            Log.d("Dove", "enumrulegroup() failed\n");
            rgCount = 0;
            i = 0;
        } else {
            rgCount = PosternUtils.ntohl(b, 0);
            i = 4;
        }

        // Example: at i=4 with a length field of 10, rglen becomes 8, the group occupies bytes 8
        // to 17, and i moves to 18 for the next length field.
        for(int ruleno=0; ruleno<rgCount; ruleno++) {
            int rglen;
            byte rgb[] = Arrays.copyOfRange(b, i, rglen=i+4);
            i = PosternUtils.ntohl(rgb, 0) + rglen;
            RuleGroup rg = RuleGroup.deserialize(Arrays.copyOfRange(b, rglen, i));
            // A decode failure stops the loop because every later offset depends on this group's
            // length; groups already added stay listed.
            if(rg == null) {
                Log.d("Dove", String.format("RuleGroup.deserialize() failed, i=%d,rgCount=%d\n", i, ruleno));
                break;
            }
            Log.d("Dove", "rule pcpgname: "+rg.getPcpgname());
            Log.d("Dove", "rule id: "+rg.getId());
            rg.setIndex(ruleno);
            rgList.add(rg);
            RelativeLayoutButton btn = new RelativeLayoutButton(getActivity());
            String text1 = generateBtnText1(rg, ruleno);
            String text2 = generateBtnText2(rg);

            btn.setImageRes(R.drawable.ic_rule_black);
            // The group is kept as the view's tag, so each listener reads it back from the clicked
            // view.
            btn.setTag(rg);
            btn.setText1(text1);
            btn.setText2(text2);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RelativeLayoutButton btn = (RelativeLayoutButton)v;
                    RuleGroup rg = (RuleGroup)btn.getTag();
                    PosternApp app = (PosternApp)getActivity().getApplicationContext();
                    app.setCurrEditRule(rg);
                    app.setRuleEdit(PosternApp.RULE_EDIT_S_EDIT, rg.getId());
                    PageManager.getPageManager().setPage(getActivity(), PageManager.PAGE_RULE_EDIT);
                }
            });
            btn.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    RelativeLayoutButton btn = (RelativeLayoutButton)v;
                    PosternApp app = (PosternApp)getActivity().getApplicationContext();
                    RuleGroup rg = (RuleGroup)btn.getTag();
                    // Stored on the app because the menu listener reads the selected group back
                    // from there.
                    app.setCurrEditRule(rg);
                    currBtn = btn;
                    // Zero, which is transparent, is what gets restored when the background is not
                    // a plain color.
                    currColor = 0;
                    Drawable bg = btn.getBackground();
                    if(bg instanceof ColorDrawable) {
                        currColor = ((ColorDrawable)bg).getColor();
                    }
                    btn.setBackgroundColor(Color.parseColor("#FFC0C0C0"));

                    PopupMenu pm = new PopupMenu(getActivity(), v);
                    pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            PosternApp app = (PosternApp)getActivity().getApplicationContext();
                            RuleGroup rg = app.getCurrEditRule();
                            switch (item.getItemId()) {
                                case R.id.rule_insert_before:
                                    int index = rg.getIndex();
                                    // Uses -1 when the selected rule is first and has no preceding
                                    // rule.
                                    int prevRuleID = (index==0)?-1:rgList.get(index-1).getId();
                                    // Clears the current rule and passes new-rule state with the
                                    // id of the rule the new one should follow.
                                    app.setCurrEditRule(null);
                                    app.setRuleEdit(PosternApp.RULE_EDIT_S_NEW, prevRuleID);
                                    PageManager.getPageManager().setPage(getActivity(), PageManager.PAGE_RULE_EDIT);
                                    break;
                                case R.id.rule_insert_after:
                                    app.setCurrEditRule(null);
                                    app.setRuleEdit(PosternApp.RULE_EDIT_S_NEW, rg.getId());
                                    PageManager.getPageManager().setPage(getActivity(), PageManager.PAGE_RULE_EDIT);
                                    break;
                                case R.id.rule_delete:
                                    // Deletes in native code, saves the configuration, then
                                    // switches to the rule list page.
                                    ruledel(rg.getId());
                                    app.saveConfiguration();
                                    PageManager.getPageManager().setPage(getActivity(), PageManager.PAGE_RULE_LIST);
                                    break;
                            }

                            return false;
                        }
                    });
                    pm.setOnDismissListener(new PopupMenu.OnDismissListener() {
                        @Override
                        public void onDismiss(PopupMenu menu) {
                            Log.d("Dove", "Menu Dismissed");

                            // Puts back the background saved at the long press.
                            currBtn.setBackgroundColor(currColor);
                        }
                    });
                    pm.getMenuInflater().inflate(R.menu.rule_view, pm.getMenu());
                    pm.show();

                    return true;
                }
            });
            l.addView(btn);


        }

        Button addBtn = new Button(getActivity());
        addBtn.setText(R.string.addrule);
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PosternApp app = (PosternApp)getActivity().getApplicationContext();
                // Appending passes the last rule's id, or -1 when the list is empty.
                int prevRuleID = rgList.isEmpty()? -1 : rgList.get(rgList.size()-1).getId();
                app.setCurrEditRule(null);
                app.setRuleEdit(PosternApp.RULE_EDIT_S_NEW, prevRuleID);
                PageManager.getPageManager().setPage(getActivity(), PageManager.PAGE_RULE_EDIT);
            }
        });
        l.addView(addBtn);

        return v;
    }


    /**
     * enumrulegroup returns the encoded buffer described above, with null handled as failure;
     * ruledel removes the group with the given id.
     */
    private native byte[] enumrulegroup();
    public static native int ruledel(int ruleid);
}
