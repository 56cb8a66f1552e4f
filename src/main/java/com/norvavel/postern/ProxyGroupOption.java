package com.norvavel.postern;

public class ProxyGroupOption {

    public int action;
    public String pcname;

    /**
     * Actions 0 and 1 share the direct label and 2 and 3 share the proxy label; any other value
     * gets the unknown label.
     */
    public int getStringID() {

        int ret = R.string.rule_action_unknown;

        switch (action) {
            case 0:
            case 1:
                ret = R.string.rule_action_direct;
                break;
            case 2:
            case 3:
                ret = R.string.rule_action_proxy;
                break;
            case 4:
                ret = R.string.rule_action_block;
                break;
            case 5:
                ret = R.string.rule_action_smart;
                break;
        }

        return ret;
    }

}
