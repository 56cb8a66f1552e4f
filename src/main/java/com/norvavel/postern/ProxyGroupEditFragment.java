/*
 * Shows the proxy group currently marked for editing in the application, with its name read-only
 * and its options in a spinner set to the current selection. backPressed passes the group name and
 * the chosen spinner position to the native setproxygroup. It then reloads all groups from the
 * native side and saves the configuration. backPressed relies on rootView, so onCreateView must
 * have run first.
 */
package com.norvavel.postern;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

public class ProxyGroupEditFragment extends Fragment {

    /**
     * Kept from onCreateView so backPressed can find the spinner again.
     */
    private View rootView;

    public void backPressed() {

        PosternApp p = (PosternApp) getActivity().getApplicationContext();
        ProxyGroup editGroup = p.getCurrEditPG();

        int select;
        String pgname;
        Spinner s = (Spinner) rootView.findViewById(R.id.proxy_group_option_spinner);

        pgname = editGroup.getPgname();
        // Spinner entries were added in option order, so position i is option i of the group.
        select = s.getSelectedItemPosition();

        setproxygroup(pgname, select);

        ProxyGroupManager pgm = ProxyGroupManager.getProxyGroupManager();
        // The reload clears the manager and builds new group objects, so references held from
        // before, such as editGroup, are no longer in its list.
        pgm.refreshProxyGroup();

        p.saveConfiguration();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.proxy_group_edit_fragment, container, false);

        EditText et;
        Spinner s;

        et = (EditText) rootView.findViewById(R.id.proxy_group_name);
        s = (Spinner) rootView.findViewById(R.id.proxy_group_option_spinner);

        PosternApp p = (PosternApp) getActivity().getApplicationContext();
        ProxyGroup editGroup = p.getCurrEditPG();

        et.setText(editGroup.getPgname());
        // Disabled so only the selection can change; backPressed sends the stored name, not the
        // field's text.
        et.setEnabled(false);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        for (int i = 0; i < editGroup.getOptionCount(); i++) {

            ProxyGroupOption option = editGroup.getOption(i);

            // A proxy action appends its chain name, e.g. the proxy label then ": home" for chain
            // "home".
            String s1 = getActivity().getResources().getString(option.getStringID());
            // actions that go through a proxy chain show its name
            if (ProxyGroup.needProxy(option.action)) {
                s1 = s1 + ": ";
                s1 = s1 + option.pcname;
            }

            adapter.add(s1);
        }

        s.setAdapter(adapter);

        s.setSelection(editGroup.getSelect());

        return rootView;
    }

    private native int setproxygroup(String pgname, int select);
}
