/*
 * Shows one Wi-Fi scan result per row by its SSID, adding a localized connecting note under the
 * network that the caller marks with setConnecting.
 */
package quavero.appsshare;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import dev.funn.R;

import java.util.List;

public class ScanResultAdapter extends ArrayAdapter<ScanResult> {
    Context context;
    int layoutId;
    List<ScanResult> results;
    /**
     * Result currently being joined; null means no row shows the note.
     */
    ScanResult connecting;

    public ScanResultAdapter(Context context, int layoutId, List<ScanResult> results) {
        super(context, layoutId, results);
        connecting = null;
        this.context = context;
        this.results = results;
        this.layoutId = layoutId;
    }


    public ScanResult getConnecting() {
        return connecting;
    }

    /**
     * Only stores the value; the list must be redrawn for the note to move.
     */
    public void setConnecting(ScanResult connecting) {
        this.connecting = connecting;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(layoutId, parent, false);
        }


        TextView textView = (TextView) view.findViewById(R.id.textView);

        String ssid = results.get(position).SSID;
        // Matches by SSID, not by object, so every result sharing that name gets the note; the
        // text is rebuilt on each bind, so a recycled view never keeps an old note.
        if (connecting != null && connecting.SSID.equals(results.get(position).SSID)) {
            ssid += "\n" + context.getResources().getString(R.string.connecting);
        }

        textView.setText(ssid);

        return view;
    }


}
