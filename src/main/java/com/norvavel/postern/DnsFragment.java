/*
 * Shows and edits the DNS setting held by native code: whether DNS is automatic and which server
 * address to use. The view is filled from getdnsisauto and getdnsserver, the checkbox toggles
 * whether the address field can be edited, and Save writes both values back with setdns before
 * saving the app configuration and switching to page 2. Cancel switches to the same page without
 * writing anything.
 */
package com.norvavel.postern;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class DnsFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dns_fragment, container, false);
        fragmentRootView = rootView;

        // Initialize UI widgets
        CheckBox dnsAutoCheckbox = (CheckBox)rootView.findViewById(R.id.dns_auto);
        EditText dnsEditText = (EditText)rootView.findViewById(R.id.dns_edit);
        Button dnsSaveButton = (Button)rootView.findViewById(R.id.save_dns);
        Button dnsCancelButton = (Button)rootView.findViewById(R.id.cancel_dns);

        // Set DNS server address
        try {
            // getdnsserver returns raw address bytes; InetAddress.getByAddress accepts only 4 or
            // 16 of them, so any other length throws and the field is left empty.
            InetAddress addr = InetAddress.getByAddress(getdnsserver());
            dnsEditText.setText(addr.getHostAddress());
        } catch (UnknownHostException e) {
        }

        // Any nonzero auto flag counts as automatic, and then the address field is locked.
        if (getdnsisauto() != 0) {
            dnsAutoCheckbox.setChecked(true);
            dnsEditText.setEnabled(false);
        } else {
            dnsAutoCheckbox.setChecked(false);
            dnsEditText.setEnabled(true);
        }

        // Add widget event handlers
        dnsAutoCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Handlers look widgets up again through fragmentRootView, which onCreateView sets
                // before any handler can run.
                EditText dnsEditText = (EditText)fragmentRootView.findViewById(R.id.dns_edit);
                CheckBox dnsAutoCheckbox = (CheckBox)view;
                if (dnsAutoCheckbox.isChecked()) {
                    dnsEditText.setEnabled(false);
                } else {
                    dnsEditText.setEnabled(true);
                }
            }
        });

        dnsSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckBox dnsAutoCheckbox = (CheckBox)fragmentRootView.findViewById(R.id.dns_auto);
                EditText dnsEditText = (EditText)fragmentRootView.findViewById(R.id.dns_edit);

                String userInput = dnsEditText.getText().toString().trim();
                // The address is validated even when automatic DNS is checked, so an empty or
                // invalid field blocks saving in both modes.
                if (!PosternUtils.validateIp(userInput)) {
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.ip_warning), Toast.LENGTH_LONG).show();
                    return;
                }

                // setdns takes 1 for automatic and 0 for manual, matching how getdnsisauto is read
                // above; the typed address is passed either way.
                if (dnsAutoCheckbox.isChecked()) {
                    setdns(1, userInput);
                } else {
                    setdns(0, userInput);
                }

                ((PosternApp)getActivity().getApplicationContext()).saveConfiguration();

                PageManager.getPageManager().setPage(getActivity(), 2);
            }
        });

        dnsCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PageManager.getPageManager().setPage(getActivity(), 2);
            }
        });

        return rootView;
    }

    private native int setdns(int isAuto, String dns);
    private native int getdnsisauto();
    private native byte[] getdnsserver();

    private View fragmentRootView;
}
