/*
 * One entry of a proxy group: a rule action and, for proxy actions, the chain name. getStringID
 * maps the action to a display label resource, with both plain and record variants sharing a
 * label.
 */
package com.norvavel.postern;

public class ProxyGroupOption {

    public int action;
    public String pcname;

    public int getStringID() {

        // Actions not listed in the switch keep this unknown-action label.
        int ret = R.string.rule_action_unknown;

        switch (action) {
            case RuleGroup.TARGET_RULE_PTHRU:
            case RuleGroup.TARGET_RULE_PTHRU_RECORD:
                ret = R.string.rule_action_direct;
                break;
            case RuleGroup.TARGET_RULE_TUNNEL:
            case RuleGroup.TARGET_RULE_TUNNEL_RECORD:
                ret = R.string.rule_action_proxy;
                break;
            case RuleGroup.TARGET_RULE_BLOCK:
                ret = R.string.rule_action_block;
                break;
            case RuleGroup.TARGET_RULE_SMART:
                ret = R.string.rule_action_smart;
                break;
        }

        return ret;
    }

}
