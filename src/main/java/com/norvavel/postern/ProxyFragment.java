/*
 * Builds the proxy list screen from the shared proxy chain manager. One button is added per chain,
 * then an add button. Each chain button shows the chain's 1-based position and name, plus the type
 * and address of the chain's first proxy. Both kinds of button open the chain edit page after
 * setting the app's current edit chain. A chain button sets it to the tapped chain; the add button
 * sets it to null.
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

import java.net.InetAddress;

public class ProxyFragment extends Fragment {
    private void putPcIntoView(View rootView) {

        LinearLayout ll = (LinearLayout) rootView.findViewById(R.id.proxy_layout);

        ProxyChainManager pcm = ProxyChainManager.getProxyChainManager();

        for (int i = 0; i < pcm.getProxyChainCount(); i++) {

            ProxyChain pc = pcm.getProxyChain(i);

            Log.d("Dove", String.format("ProxyChain added, idx %d\n", pc.getProxyChainId()));

            // Only the first proxy of each chain feeds the subtitle, so the text does not reflect
            // proxies later in the chain.
            Proxy pxy = pc.getProxy(0);

            RelativeLayoutButton tb = new RelativeLayoutButton(getActivity());

            tb.setImageRes(R.drawable.ic_vpn_black);
            // The chain rides on the view's tag so the click listener can recover it from v in
            // onClick rather than from the loop variable.
            tb.setTag(pc);

            // For example, the chain at i = 0 named "work" shows the proxy label followed by "1:
            // work".
            tb.setText1(String.format("%s%d: %s",
                    getActivity().getResources().getString(R.string.proxy_string),
                    i + 1,
                    pc.getName()));

            // 1: domain name address, 2: IP address
            if (pxy.getAddrType() == Proxy.PROXY_ADDR_DOMAIN) {

                tb.setText2(String.format("%s - %s",
                        pxy.getTypeString(),
                        pxy.getDomain()
                ));

            } else if (pxy.getAddrType() == Proxy.PROXY_ADDR_IPV4) {

                // An IPv4 proxy is shown by its numeric address from getHostAddress; a domain
                // proxy shows the stored domain text instead.
                InetAddress ip = pxy.getIp();
                tb.setText2(String.format("%s - %s",
                        pxy.getTypeString(),
                        ip.getHostAddress()
                ));

            } else
                tb.setText2("Unknown");

            tb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PosternApp p = (PosternApp) getActivity().getApplicationContext();
                    // The edit page reads this chain back from the application object, so it must
                    // be set before setPage switches pages.
                    p.setCurrEditPC((ProxyChain) v.getTag());
                    PageManager pgm = PageManager.getPageManager();
                    pgm.setPage(getActivity(), PageManager.PAGE_PROXY_CHAIN_EDIT);

                }
            });

            ll.addView(tb);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.proxy_fragment, container, false);
        LinearLayout ll = (LinearLayout) rootView.findViewById(R.id.proxy_layout);
        // Chain buttons are appended before the add button, so the add button always sits last in
        // the layout.
        putPcIntoView(rootView);

        Button btAddProxy = new Button(getActivity());
        btAddProxy.setText(R.string.addproxy);

        btAddProxy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PosternApp p = (PosternApp) getActivity().getApplicationContext();
                p.setCurrEditPC(null);    //add a proxy chain
                PageManager pgm = PageManager.getPageManager();
                pgm.setPage(getActivity(), PageManager.PAGE_PROXY_CHAIN_EDIT);

            }
        });

        ll.addView(btAddProxy);

        return rootView;
    }
}
