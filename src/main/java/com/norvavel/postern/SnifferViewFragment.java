/*
 * Shows the bytes of one captured sniffer record or of a whole captured connection in a single
 * text view, as hex, as text, or as a hex dump with a text column. onCreateView asks the
 * application object which of the two was picked, saves it in record or conn, and notes the choice
 * in viewWhat. Each redraw goes through updateSnifferRecord or updateSnifferConn, which pick a
 * formatter by viewMethod. The options menu changes viewMethod and redraws, using rootView, which
 * onCreateView must have set first.
 */
package com.norvavel.postern;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class SnifferViewFragment extends Fragment {

    /**
     * VIEW_CONN and VIEW_RECORD are only ever compared with viewWhat, and the VIEW_HEX group only
     * with viewMethod, so the value 0 being shared by both groups never clashes.
     */
    private static final int VIEW_CONN = 1;
    private static final int VIEW_RECORD = 0;

    private static final int VIEW_HEX = 0;
    private static final int VIEW_ASCII = 1;
    private static final int VIEW_HEX_ASCII = 2;

    private View rootView;

    private SnifferTrace.SnifferConn conn = null;
    private SnifferTrace.SnifferRecord record = null;

    /**
     * Hex with a text column is what shows until a menu item changes it.
     */
    private int viewMethod = VIEW_HEX_ASCII;
    /**
     * Set once in onCreateView, and it decides which of record and conn is non-null and gets
     * redrawn.
     */
    private int viewWhat;

    public SnifferViewFragment() {}

    /**
     * Only the first data_len bytes are read. CR and LF are kept as they are so that text
     * protocols keep their line breaks, and every other unprintable byte becomes a dot.
     */
    private String recordAscii(SnifferTrace.SnifferRecord rec) {
        String asciiStr = "";
        for (int i = 0; i < rec.data_len; i++) {
            if (bytePrintable(rec.data[i]) ||
                    rec.data[i] == (byte) '\r' || rec.data[i] == (byte) '\n')
                asciiStr += (char) rec.data[i];
            else
                asciiStr += ".";
        }

        return asciiStr;
    }

    private String recordHex(SnifferTrace.SnifferRecord rec) {
        String hexStr = "";

        // One "%02x " cell per byte, so a negative byte such as -1 prints as "ff". A newline
        // follows every 16th byte and the last one, so data_len 20 gives a row of 16 cells and a
        // row of 4.
        for (int i = 0; i < rec.data_len; i++) {
            hexStr += String.format("%02x ", rec.data[i]);

            if ((i+1) % 16 == 0 || i == rec.data_len-1) {
                hexStr += "\n";
            }
        }

        return hexStr;
    }

    /**
     * The hex cells and the text for the same row are built side by side. CR and LF count as
     * unprintable here and become dots, so no stray line break can split a row.
     */
    private String recordHexAndAscii(SnifferTrace.SnifferRecord rec) {
        String out = "";
        String asciiStr = "";

        for (int i = 0; i < rec.data_len; i++) {
            out += String.format("%02x ", rec.data[i]);

            if (bytePrintable(rec.data[i]))
                asciiStr += (char) rec.data[i];
            else
                asciiStr += ".";

            // At the end of each 16-byte row, or at the final byte, the text is appended after six
            // spaces and reset for the next row. With data_len 20, the second row holds 4 cells
            // and 4 characters.
            if ((i+1) % 16 == 0 || i == rec.data_len-1) {

                out += "      ";
                out += asciiStr;
                out += "\n";
                asciiStr = "";
            }
        }

        return out;
    }

    private void updateSnifferConn() {
        // A viewMethod outside the three constants matches no case, so the view is left as it is.
        switch(viewMethod) {
            case VIEW_HEX:
                updateSnifferConnHex();
                break;
            case VIEW_ASCII:
                updateSnifferConnAscii();
                break;
            case VIEW_HEX_ASCII:
                updateSnifferConnHexAndAscii();
                break;
        }
    }

    private void updateSnifferConnAscii() {
        String str = "";
        TextView tv = rootView.findViewById(R.id.sniffer_packet);

        // Every record of the connection is printed in order, each one under a Send or Recv
        // heading taken from its dir. Any dir other than 0 counts as received.
        for (SnifferTrace.SnifferRecord rec : conn.records) {
            // direction 0 marks data sent
            if (rec.dir == SnifferTrace.SnifferRecord.VPROXY_DIR_UPLINK) {
                str += "Send:\n";
            } else
                str += "Recv:\n";

            str += recordAscii(rec);
        }
        tv.setText(str);
    }

    private void updateSnifferConnHex() {
        String str = "";
        TextView tv = rootView.findViewById(R.id.sniffer_packet);

        for (SnifferTrace.SnifferRecord rec : conn.records) {
            if (rec.dir == SnifferTrace.SnifferRecord.VPROXY_DIR_UPLINK) {
                str += "Send:\n";
            } else
                str += "Recv:\n";

            str += recordHex(rec);
        }
        tv.setText(str);
    }

    private void updateSnifferConnHexAndAscii() {
        String str = "";
        TextView tv = rootView.findViewById(R.id.sniffer_packet);

        for (SnifferTrace.SnifferRecord rec : conn.records) {
            if (rec.dir == SnifferTrace.SnifferRecord.VPROXY_DIR_UPLINK) {
                // The heading starts with an extra newline, so a blank line separates the blocks
                // of this wider layout.
                str += "\nSend:\n";
            } else
                str += "\nRecv:\n";

            str += recordHexAndAscii(rec);
        }
        tv.setText(str);
    }

    private void updateSnifferRecord() {
        switch(viewMethod) {
            case VIEW_HEX:
                updateSnifferRecordHex();
                break;
            case VIEW_ASCII:
                updateSnifferRecordAscii();
                break;
            case VIEW_HEX_ASCII:
                updateSnifferRecordHexAndAscii();
                break;
        }
    }

    /**
     * These redraws read record, which is only filled in when onCreateView took the single-record
     * branch.
     */
    private void updateSnifferRecordAscii() {
        TextView tv = rootView.findViewById(R.id.sniffer_packet);
        tv.setText(recordAscii(record));
    }

    private void updateSnifferRecordHex() {
        TextView tv = rootView.findViewById(R.id.sniffer_packet);
        tv.setText(recordHex(record));
    }

    private void updateSnifferRecordHexAndAscii() {
        TextView tv = rootView.findViewById(R.id.sniffer_packet);
        tv.setText(recordHexAndAscii(record));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu's items are the view_hex, view_ascii and view_hex_ascii ids handled in
        // onOptionsItemSelected.
        inflater.inflate(R.menu.sniffer_view, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.sniffer_view, container, false);
        // The selection is shared through the application object, so the screen that opens this
        // fragment must have stored it there first.
        PosternApp app = (PosternApp) getActivity().getApplicationContext();

        // rootView has to be set before the first update call, since every formatter looks up the
        // text view through it.
        rootView = view;

        if (app.getIsSnifferRecord()) {
            record = app.getCurrSnifferRecord();
            viewWhat = VIEW_RECORD;
            updateSnifferRecord();
        } else {
            conn = app.getCurrSnifferConn();
            viewWhat = VIEW_CONN;
            updateSnifferConn();
        }

        // Without this the fragment would never get onCreateOptionsMenu, and the format could not
        // be changed.
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.view_hex:
                viewMethod = VIEW_HEX;
                break;
            case R.id.view_ascii:
                viewMethod = VIEW_ASCII;
                break;
            case R.id.view_hex_ascii:
                viewMethod = VIEW_HEX_ASCII;
                break;
            default:
                // Ids that are not handled here go to the superclass, and no redraw happens.
                return super.onOptionsItemSelected(item);
        }

        // The redraw follows the record-or-connection choice made in onCreateView, not anything
        // picked in the menu.
        if (viewWhat == VIEW_RECORD)
            updateSnifferRecord();
        else
            updateSnifferConn();

        return true;
    }

    /**
     * Accepts only 0x20 to 0x7e. Java bytes are signed, so bytes from 0x80 to 0xff are negative
     * and always fail this test.
     */
    private boolean bytePrintable(byte c) {
        return c >= 0x20 && c <= 0x7e;
    }
}
