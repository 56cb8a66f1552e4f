/*
 * Shows one page of hosts entries from HostsManager's cache, with buttons for the previous page,
 * the next page and adding an entry. Paging moves the shared offset by 20, reloads that page from
 * native code and asks PageManager for the list page again; tapping an entry or Add stores the
 * target in PosternApp, null for Add, before opening the edit page.
 */
package com.norvavel.postern;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

public class HostsFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.hosts_fragment, container, false);

        LinearLayout linearLayout = (LinearLayout)rootView.findViewById(R.id.hosts_layout);
        HostsManager hostsManager = HostsManager.getHostsManager();

        // Store root document view
        fragmentRootView = rootView;

        // refreshHostipView reads fragmentRootView, so the field has to be set first; it clears
        // the layout, so the paging buttons are appended after it.
        refreshHostipView();

        Button prevPageButton = new Button(getActivity());
        prevPageButton.setText(R.string.prevpage);
        prevPageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HostsManager hostsManager = HostsManager.getHostsManager();
                // The offset is clamped at 0: from offset 25 it goes to 5, from 15 to 0.
                int offset = 0;
                if (hostsManager.getHostOffset() >= 20) {
                    offset = hostsManager.getHostOffset()-20;
                }
                hostsManager.setHostOffset(offset);
                hostsManager.refreshHosts(offset, 20);

                PageManager.getPageManager().setPage(getActivity(), PageManager.PAGE_HOSTS_LIST);
            }
        });
        linearLayout.addView(prevPageButton);

        // Disabled on the first page, where the offset is 0.
        if (hostsManager.getHostOffset() == 0) {
            prevPageButton.setEnabled(false);
        }

        Button nextPageButton = new Button(getActivity());
        nextPageButton.setText(R.string.nextpage);
        nextPageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HostsManager hostsManager = HostsManager.getHostsManager();
                // The offset is not capped here; the button is only enabled while another page
                // exists.
                int offset = hostsManager.getHostOffset()+20;
                hostsManager.setHostOffset(offset);
                hostsManager.refreshHosts(offset, 20);

                PageManager.getPageManager().setPage(getActivity(), PageManager.PAGE_HOSTS_LIST);
            }
        });
        linearLayout.addView(nextPageButton);

        // Enabled only while entries remain past this page: with 45 entries, offset 20 gives 40 <
        // 45 and stays enabled, offset 40 gives 60 >= 45 and disables it.
        if ((hostsManager.getHostOffset()+20) >= hostsManager.getHostsTotalCount()) {
            nextPageButton.setEnabled(false);
        }

        Button addButton = new Button(getActivity());
        addButton.setText(R.string.addhosts);
        // Clearing the current entry makes HostsEditFragment open empty with Delete disabled.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((PosternApp)getActivity().getApplicationContext()).setCurrHosts(null);
                PageManager.getPageManager().setPage(getActivity(), PageManager.PAGE_HOSTS_EDIT);
            }
        });
        linearLayout.addView(addButton);

        return rootView;
    }
    
    private void refreshHostipView() {
        LinearLayout linearLayout = (LinearLayout)fragmentRootView.findViewById(R.id.hosts_layout);
        HostsManager hostsManager = HostsManager.getHostsManager();

        linearLayout.removeAllViews();
        // Builds one button per cached entry; the Hosts object rides in the view tag so the shared
        // click handler knows which entry was tapped.
        for (int i = 0; i < hostsManager.getHostsCount(); i++) {
            Hosts h = hostsManager.getHosts(i);

            Log.d("Dove", String.format("HostsIP added, %s --> %s\n", h.getDomain(), h.getIp().getHostAddress()));

            RelativeLayoutButton hostsButton = new RelativeLayoutButton(getActivity());
            hostsButton.setImageRes(R.drawable.ic_hosts_black);
            hostsButton.setTag(h);
            hostsButton.setText1(h.getDomain());
            hostsButton.setText2(h.getIp().getHostAddress());
            hostsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((PosternApp)getActivity().getApplicationContext()).setCurrHosts((Hosts)((RelativeLayoutButton)view).getTag());
                    PageManager.getPageManager().setPage(getActivity(), PageManager.PAGE_HOSTS_EDIT);
                }
            });

            linearLayout.addView(hostsButton);
        }
    }

    private View fragmentRootView;
}
