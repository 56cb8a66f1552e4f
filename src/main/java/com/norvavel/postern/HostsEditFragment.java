/*
 * Adds, replaces or deletes one hosts entry in native storage. The entry to edit comes from
 * PosternApp.getCurrHosts: null means a new entry, otherwise its domain and address prefill the
 * fields and Delete is enabled. Save and Delete each change the native table, then reload the
 * total count and the current page of 20 through HostsManager, save the app configuration and
 * return to the list page.
 */
package com.norvavel.postern;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class HostsEditFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.hosts_edit_fragment, container, false);
        fragmentRootView = rootView;

        Hosts h = ((PosternApp)getActivity().getApplicationContext()).getCurrHosts();

        // Initialize UI widgets
        Button saveButton = (Button)rootView.findViewById(R.id.save_hostip);
        Button cancelButton = (Button)rootView.findViewById(R.id.cancel_hostip);
        Button delButton = (Button)rootView.findViewById(R.id.delete_hostip);
        EditText host = (EditText)rootView.findViewById(R.id.host_edit);
        EditText ip = (EditText)rootView.findViewById(R.id.ip_edit);

        if (h != null) {
            delButton.setEnabled(true);
            host.setText(h.getDomain());
            ip.setText(h.getIp().getHostAddress());
        } else {
            // With no current entry Delete stays disabled, which keeps its handler from
            // dereferencing a null getCurrHosts.
            delButton.setEnabled(false);
        }

        // Add event handlers to widgets
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText editText = (EditText)fragmentRootView.findViewById(R.id.host_edit);
                String hostString = editText.getText().toString().trim();
                // The 1 to 255 character bound matches what Hosts.setDomain accepts.
                if (hostString.length() == 0 || hostString.length() >= 256) {
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.domain_warning), Toast.LENGTH_LONG).show();
                    return;
                }

                editText = (EditText)fragmentRootView.findViewById(R.id.ip_edit);
                String ipString = editText.getText().toString().trim();
                if (PosternUtils.validateIp(ipString)) {
                    PosternApp posternApp = (PosternApp)getActivity().getApplicationContext();
                    // When editing, the old entry is removed by its old domain before adding, so a
                    // changed domain replaces the entry instead of leaving both.
                    if (null != posternApp.getCurrHosts()) {
                        delhostip(posternApp.getCurrHosts().getDomain());
                    }

                    try {
                        // getByName turns the validated address text into the raw bytes addhostip
                        // takes; if it throws, addhostip is skipped.
                        addhostip(hostString, InetAddress.getByName(ipString).getAddress());
                    } catch (UnknownHostException e) {
                    }

                    HostsManager hostsManager = HostsManager.getHostsManager();
                    // The total count is refreshed before the page so the list's next-page check
                    // uses the new size; the page is reloaded at the current offset with 20
                    // entries, the same page size HostsFragment uses.
                    hostsManager.refreshHostsTotalCount();
                    hostsManager.refreshHosts(hostsManager.getHostOffset(), 20);

                    posternApp.saveConfiguration();

                    PageManager.getPageManager().setPage(getActivity(), PageManager.PAGE_HOSTS_LIST);
                } else {
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.hostip_warning), Toast.LENGTH_LONG).show();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PageManager.getPageManager().setPage(getActivity(), PageManager.PAGE_HOSTS_LIST);
            }
        });

        delButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PosternApp posternApp = (PosternApp)getActivity().getApplicationContext();
                // Deleting is keyed by domain only, the same key the save path uses to drop the
                // old entry.
                delhostip(posternApp.getCurrHosts().getDomain());

                HostsManager hostsManager = HostsManager.getHostsManager();
                hostsManager.refreshHostsTotalCount();
                hostsManager.refreshHosts(hostsManager.getHostOffset(), 20);

                posternApp.saveConfiguration();

                PageManager.getPageManager().setPage(getActivity(), PageManager.PAGE_HOSTS_LIST);
            }
        });

        return rootView;
    }

    private native int addhostip(String host, byte[] ip);
    private native int delhostip(String host);

    private View fragmentRootView;
}
