/*
 * Shows a captured traffic trace as a list of buttons, either one per connection or one per data
 * record. getSnifferTrace reuses the trace cached on the application object, or pulls fresh bytes
 * from the native enumstrace and parses them with SnifferTrace.fromBytes. The view methods then
 * read that cached trace back from the app. snifferListWay records which list is on screen, so a
 * mode switch rebuilds buttons only when the mode changes or a refresh forces it. Clicking a
 * button stores the chosen connection or record on the app and opens page 9.
 */
package com.norvavel.postern;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

public class SnifferFragment extends Fragment {
	private View fragmentRootView;

	private final static int SNIFFER_LIST_NONE = 0;
	private final static int SNIFFER_LIST_RECORD = 1;
	private final static int SNIFFER_LIST_CONN = 2;
	private int snifferListWay;

	private native byte[] enumstrace();

	/**
	 * Returns the cached trace, parsing fresh bytes only when nothing is cached or forceRefresh is
	 * set. On any failure it returns null and leaves the cache unchanged.
	 */
	private SnifferTrace getSnifferTrace(boolean forceRefresh) {
		SnifferTrace trace;
		PosternApp app = (PosternApp) getActivity().getApplicationContext();
		trace = app.getCurrSnifferTrace();

		Log.d("Dove", "SnifferTrace.currSnifferTrace " + trace);
		if (trace == null || forceRefresh) {// null or force
			byte[] traceBytes = enumstrace();
			if (traceBytes == null) {
				Log.d("Dove", "SnifferTrace.enumstrace == null");
				return null;
			}
			trace = SnifferTrace.fromBytes(traceBytes);
			if (trace == null) {
				Log.d("Dove", "SnifferTrace.fromBytes failed");
				return null;
			}
		}
		app.setCurrSnifferTrace(trace);
		return trace;
	}

	/**
	 * A failed fetch only shows the sniffer_fail toast. Otherwise the list is redrawn in the
	 * current mode, with the record view as the default, including on the first display after
	 * onCreateView.
	 */
	private void refreshSnifferTrace(boolean forceRefresh) {
		Log.d("Dove", "refreshSnifferTrace " + forceRefresh);
		if (getSnifferTrace(forceRefresh) == null) {
			Toast toast = Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.sniffer_fail), Toast.LENGTH_LONG);
			toast.show();
		} else {
			if (snifferListWay == SNIFFER_LIST_CONN) {
				setViewByConn(forceRefresh);
			} else {// default
				setViewByRecord(forceRefresh);
			}
		}
	}

	/**
	 * Printable ASCII is 0x20 to 0x7e; since byte is signed, values from 0x80 up are negative and
	 * fail the first test.
	 */
	private boolean bytePrintable(byte b) {
		if (b < 0x20 || b > 0x7e) {
			return false;
		}
		return true;
	}

	/**
	 * Shows at most the first 8 data bytes, with non-printables as '.', always followed by "
	 * ...". For example, data "GET / HTTP/1.1" gives "GET / HT  ...".
	 */
	private void setRecordBtnText2(RelativeLayoutButton button, SnifferTrace.SnifferRecord record) {
		int max = 8;
		String text = "";

		if (record.data_len <= max) {
			max = record.data_len;
		}

		/* convert into ascii */
		for (int i = 0; i < max; ++i) {
			if (bytePrintable(record.data[i]))
				text += (char) (record.data[i]);
			else
				text += ".";
		}
		text += "  ...";
		button.setText2(text);
	}

	/**
	 * Reads the trace already cached on the app, and changes nothing while no fetch has succeeded.
	 * The list is rebuilt only when forced or when the other list is on screen, so choosing the
	 * same menu item twice keeps the current buttons.
	 */
	private void setViewByConn(boolean force) {
		SnifferTrace trace;
		PosternApp app = (PosternApp) getActivity().getApplicationContext();
		trace = app.getCurrSnifferTrace();

		Log.d("Dove", "setViewByConn " + force + " " + snifferListWay);
		LinearLayout contentLayout = (LinearLayout) fragmentRootView.findViewById(R.id.sniffer_layout);

		if (trace != null && (force || snifferListWay != SNIFFER_LIST_CONN)) {
			contentLayout.removeAllViews();

			for (int i = 0; i < trace.conns.size(); ++i) {
				SnifferTrace.SnifferConn conn = trace.conns.get(i);

				RelativeLayoutButton button = new RelativeLayoutButton(getActivity());
				String buttonText = String.format("%s<---->%s",
						String.format("%s:%d", getActivity().getResources().getString(R.string.sniffer_local), conn.downPort),
						conn.addrType == SnifferTrace.SnifferConn.ADDR_DOMAIN ?
								String.format("%s:%d",conn.remoteDomain, conn.remotePort) :
								String.format("%s:%d", conn.remoteIp.getHostAddress(), conn.remotePort));

				// The connection is kept as the button tag so the click handler can hand that
				// exact object to the app before opening page 9.
				button.setTag(conn);
				button.setText1(buttonText);
				button.setImageRes(R.drawable.ic_sniffer_black);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						RelativeLayoutButton button = (RelativeLayoutButton) v;
						SnifferTrace.SnifferConn conn = (SnifferTrace.SnifferConn) button.getTag();
						PosternApp app = (PosternApp) getActivity().getApplicationContext();

						app.setCurrSnifferConn(conn);
						PageManager.getPageManager().setPage(getActivity(), PageManager.PAGE_SNIFFER_VIEW);
					}
				});
				contentLayout.addView(button);
			}

			snifferListWay = SNIFFER_LIST_CONN;
		}
	}

	private void setViewByRecord(boolean force) {
		SnifferTrace trace;
		PosternApp app = (PosternApp) getActivity().getApplicationContext();
		trace = app.getCurrSnifferTrace();

		Log.d("Dove", "setViewByRecord " + force + " " + snifferListWay);
		LinearLayout contentLayout = (LinearLayout) fragmentRootView.findViewById(R.id.sniffer_layout);

		if (trace != null && (force || snifferListWay != SNIFFER_LIST_RECORD)) {
			Log.d("Dove", "setViewByRecord size  " + trace.records.size());
			contentLayout.removeAllViews();

			for (int i = 0; i < trace.records.size(); ++i) {
				SnifferTrace.SnifferRecord record = trace.records.get(i);
				SnifferTrace.SnifferConn conn = record.conn;

				RelativeLayoutButton button = new RelativeLayoutButton(getActivity());

				String local = String.format("%s:%d", getActivity().getResources().getString(R.string.sniffer_local), conn.downPort);
				String remote = conn.addrType == SnifferTrace.SnifferConn.ADDR_DOMAIN ? String.format("%s:%d", conn.remoteDomain, conn.remotePort)
						: String.format("%s:%d", conn.remoteIp.getHostAddress(), conn.remotePort);

				String buttonText;
				// Uplink records read local-->remote and all other records remote-->local, so the
				// arrow follows the data direction.
				if (record.dir == SnifferTrace.SnifferRecord.VPROXY_DIR_UPLINK)
					buttonText = String.format("%s-->%s", local, remote);
				else
					buttonText = String.format("%s-->%s", remote, local);

				button.setTag(record);
				button.setText1(buttonText);
				button.setImageRes(R.drawable.ic_sniffer_black);
				setRecordBtnText2(button, record);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						RelativeLayoutButton button = (RelativeLayoutButton) v;
						SnifferTrace.SnifferRecord record = (SnifferTrace.SnifferRecord) button.getTag();
						PosternApp app = (PosternApp) getActivity().getApplicationContext();

						app.setCurrSnifferRecord(record);
						PageManager.getPageManager().setPage(getActivity(), PageManager.PAGE_SNIFFER_VIEW);
					}
				});

				contentLayout.addView(button);
			}

			snifferListWay = SNIFFER_LIST_RECORD;
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.sniffer_list, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		fragmentRootView = inflater.inflate(R.layout.sniffer_fragment, container, false);

		// Resetting to SNIFFER_LIST_NONE makes the first refresh always build a list, since
		// neither view method sees its own mode as already shown.
		snifferListWay = SNIFFER_LIST_NONE;
		refreshSnifferTrace(false);

		setHasOptionsMenu(true);
		return fragmentRootView;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Refresh parses the native trace again and redraws the current view; the two view items
		// only switch the layout over the cached trace.
		case R.id.sniffer_refresh:
			refreshSnifferTrace(true);
			return true;
		case R.id.sniffer_conn:
			setViewByConn(false);
			return true;
		case R.id.sniffer_record:
			setViewByRecord(false);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
};
