/*
 * Lists every proxy group held by the shared group manager as a button. The button's title is the
 * group's 1-based position and name, and its subtitle summarizes the first option. Tapping a
 * button records that group as the application's current edit group and switches to the group edit
 * page, which reads it back from the application.
 */
package com.norvavel.postern;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class ProxyGroupFragment extends Fragment {

    private void putPgIntoView(View rootView) {

        LinearLayout ll = (LinearLayout) rootView.findViewById(R.id.proxy_group_layout);

        ProxyGroupManager pgm = ProxyGroupManager.getProxyGroupManager();

        for (int i = 0; i < pgm.getProxyGroupCount(); i++) {

            ProxyGroup pg = pgm.getProxyGroup(i);

            Log.d("Dove", String.format("ProxyGroup %s added\n", pg.getPgname()));

            RelativeLayoutButton tb = new RelativeLayoutButton(getActivity());

            tb.setImageRes(R.drawable.ic_proxy_group_black);
            // The group is stored as the tag so the shared listener can tell which button was
            // tapped.
            tb.setTag(pg);

            // For example, the group at i = 1 named "main" shows the group label followed by "2:
            // main".
            tb.setText1(String.format("%s%d: %s",
                    getActivity().getResources().getString(R.string.proxy_group_string),
                    i + 1,
                    pg.getPgname()));

            // The subtitle is empty with no options, the first option's label with one, and that
            // label plus " ..." when more options follow.
            String s = "";

            if (pg.getOptionCount() == 0)
                s = "";
            else if (pg.getOptionCount() == 1) {
                ProxyGroupOption option = pg.getOption(0);
                s = String.format("%s", getActivity().getResources().getString(option.getStringID()));
            } else {
                ProxyGroupOption option = pg.getOption(0);
                s = String.format("%s ...", getActivity().getResources().getString(option.getStringID()));
            }

            tb.setText2(s);

            tb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PosternApp p = (PosternApp) getActivity().getApplicationContext();
                    // The tag set earlier in this loop is read back from the clicked view, so each
                    // button opens its own group.
                    ProxyGroup proxyGroup = (ProxyGroup) ((RelativeLayoutButton) v).getTag();
                    p.setCurrEditPG(proxyGroup);
                    PageManager pgm = PageManager.getPageManager();
                    pgm.setPage(getActivity(), PageManager.PAGE_PROXY_GROUP_EDIT);
                }
            });

            ll.addView(tb);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.proxy_group_fragment, container, false);

        putPgIntoView(rootView);

        return rootView;
    }
}
