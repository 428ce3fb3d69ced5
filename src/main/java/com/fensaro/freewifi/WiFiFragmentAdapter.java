/*
 * Binds each network to a row with its name and status line and, for one out of range, its
 * distance and who last connected. A favourite change is written in three places (the database
 * helper, the WifiClass and the host's favouriteMap) before the host's pager is refreshed, so the
 * context must be a HomeActivity. Taps record in the app preferences whether the user connected or
 * disconnected, and which SSID. They then build a WifiConfiguration for the connection, asking for
 * a password when a protected network has none stored.
 */
package com.fensaro.freewifi;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Rows of networks for WiFiFragment: connected first, then those in range by signal, then the
 * rest. The star keeps a favourite in FreeWiFi.db and in the host's favourites; a tap connects
 * to the network, or disconnects from the connected one.
 */
public class WiFiFragmentAdapter extends RecyclerView.Adapter<WiFiFragmentAdapter.WifiViewHolder> {
    private final Context context;
    private final List<WifiClass> networks;
    private final ShowUndo showUndo;
    private final WiFiDBHelper wiFiDBHelper;

    public interface ShowUndo {
        void showUndoViaSnackBar(String ssid, WifiClass wifiClass);
    }

    /**
     * The list is a copy of the map's values, sorted once here, so later changes to the map are
     * not seen by this adapter.
     */
    public WiFiFragmentAdapter(Context context, Map<String, WifiClass> map, int fragmentType, ShowUndo showUndo, boolean firstTime) {
        this.context = context;
        this.showUndo = showUndo;
        this.wiFiDBHelper = new WiFiDBHelper(context);
        networks = new ArrayList<>(map.values());
        Collections.sort(networks, new Comparator<WifiClass>() {
            @Override
            public int compare(WifiClass a, WifiClass b) {
                if (a.isConnected() != b.isConnected()) {
                    return a.isConnected() ? -1 : 1;
                }
                if (a.isInRange() != b.isInRange()) {
                    return a.isInRange() ? -1 : 1;
                }
                // Among in-range networks with scan results, the stronger signal comes first. For
                // example, level -40 for a and -70 for b give -70 - (-40) = -30, so a sorts ahead.
                if (a.isInRange() && a.getScanResult() != null && b.getScanResult() != null) {
                    return b.getScanResult().level - a.getScanResult().level;
                }
                // Everything else, including in-range networks lacking a scan result, is ordered
                // by SSID ignoring case. String.valueOf turns a null SSID into the text "null"
                // instead of throwing.
                return String.valueOf(a.getSsid()).compareToIgnoreCase(String.valueOf(b.getSsid()));
            }
        });
    }

    @NonNull
    @Override
    public WifiViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new WifiViewHolder(LayoutInflater.from(context).inflate(R.layout.wifi_row, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull WifiViewHolder holder, int position) {
        final WifiClass wifiClass = networks.get(position);
        holder.ssid.setText(wifiClass.getSsid());
        String status = context.getString(wifiClass.isProtected() ? R.string.protected_network : R.string.open_network);
        if (wifiClass.isConnected()) {
            status += " · " + context.getString(R.string.connected);
        }
        holder.status.setText(status);
        String details = "";
        // An in-range network shows only the in-range note. Out of range, the distance and
        // last-connected details each appear only when non-empty, joined by a newline when both
        // are present.
        if (wifiClass.isInRange()) {
            details = context.getString(R.string.in_range);
        } else {
            if (!TextUtils.isEmpty(wifiClass.getDistance())) {
                details = context.getString(R.string.distance_km, wifiClass.getDistance());
            }
            if (!TextUtils.isEmpty(wifiClass.getLastConnected())) {
                details += (details.isEmpty() ? "" : "\n")
                        + context.getString(R.string.last_connected_by, wifiClass.getLastConnected(), wifiClass.getLastConnectedName());
            }
        }
        holder.details.setText(details);
        holder.star.setText(wifiClass.isFavourite() ? "★" : "☆");
        holder.star.setTextColor(context.getResources().getColor(wifiClass.isFavourite() ? R.color.gold : R.color.star_off));
        // Listeners are set on every bind because recycled holders still carry the listeners of
        // the network they showed before.
        holder.star.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFavourite(wifiClass);
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNetworkTapped(wifiClass);
            }
        });
    }

    @Override
    public int getItemCount() {
        return networks.size();
    }

    /**
     * Only a removal passes the SSID and the network to showUndo, so the caller can put the
     * favourite back.
     */
    private void toggleFavourite(WifiClass wifiClass) {
        String ssid = wifiClass.getSsid();
        HomeActivity host = (HomeActivity) context;
        if (wifiClass.isFavourite()) {
            wiFiDBHelper.removeFavourite(ssid);
            wifiClass.setIsFavourite(false);
            host.favouriteMap.remove(ssid);
            showUndo.showUndoViaSnackBar(ssid, wifiClass);
        } else {
            wiFiDBHelper.insertFavourite(ssid);
            wifiClass.setIsFavourite(true);
            host.favouriteMap.put(ssid, wifiClass);
        }
        host.wiFiPagerAdapter.notifyDataSetChanged();
    }

    private void onNetworkTapped(final WifiClass wifiClass) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        SharedPreferences.Editor editor = Utility.getPreferences(context).edit();
        // A connected network is dropped with disconnect, and the flags record that a tap did it.
        // commit writes the flags synchronously, so they are stored before this method returns.
        if (wifiClass.isConnected()) {
            wifiManager.disconnect();
            editor.putBoolean("isDisconnectedByTap", true).putBoolean("isConnectedByTap", false)
                    .putString("connectedSSID", wifiClass.getSsid()).commit();
            wifiClass.setIsConnected(false);
            notifyDataSetChanged();
            Toast.makeText(context, context.getString(R.string.disconnected_from, wifiClass.getSsid()), Toast.LENGTH_SHORT).show();
            return;
        }
        // Without a scan result there is nothing in range to join, and connect needs the scan
        // result's capabilities for a protected network.
        if (wifiClass.getScanResult() == null) {
            return;
        }
        // Only an open network records the by-tap flags here.
        if (!wifiClass.isProtected()) {
            editor.putBoolean("isConnectedByTap", true).putBoolean("isDisconnectedByTap", false)
                    .putString("connectedSSID", wifiClass.getSsid()).commit();
            connect(wifiManager, wifiClass, null);
        } else if (!TextUtils.isEmpty(wifiClass.password)) {
            connect(wifiManager, wifiClass, wifiClass.password);
        } else {
            askPassword(wifiManager, wifiClass);
        }
    }

    private void askPassword(final WifiManager wifiManager, final WifiClass wifiClass) {
        final EditText passwordText = new EditText(context);
        passwordText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.enter_password, wifiClass.getSsid()))
                .setView(passwordText)
                .setPositiveButton(R.string.connect, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String password = passwordText.getText().toString();
                        // The last-connected upload runs only when enableNetwork accepts the new
                        // network, and it uses the last known location and the typed password. A
                        // failed upload is only printed.
                        if (connect(wifiManager, wifiClass, password)) {
                            try {
                                Utility.uploadLastConnected(wifiClass.getScanResult(), Utility.getInstance().getLastKnownLocation(), password);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /** Adds the network, open without a password, and switches to it. */
    private boolean connect(WifiManager wifiManager, WifiClass wifiClass, String password) {
        // The SSID and keys are wrapped in double quotes, as WifiConfiguration expects for text
        // values. A WEP key goes in slot 0 and is the one transmitted; any other password is set
        // as a pre-shared key.
        WifiConfiguration conf = new WifiConfiguration();
        conf.SSID = "\"" + wifiClass.getSsid() + "\"";
        if (password == null) {
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else if (wifiClass.getScanResult().capabilities.toUpperCase().contains("WEP")) {
            conf.wepKeys[0] = "\"" + password + "\"";
            conf.wepTxKeyIndex = 0;
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            conf.preSharedKey = "\"" + password + "\"";
        }
        // addNetwork returns -1 when the system refuses the configuration. The returned result
        // comes from enableNetwork, not from whether the connection later succeeds, and the toast
        // shows either way.
        int networkId = wifiManager.addNetwork(conf);
        wifiManager.disconnect();
        boolean enabled = wifiManager.enableNetwork(networkId, true);
        wifiManager.reconnect();
        Toast.makeText(context, context.getString(R.string.connecting_to, wifiClass.getSsid()), Toast.LENGTH_SHORT).show();
        return enabled;
    }

    /**
     * Looks up the four row views once per holder, so binding only sets text and listeners.
     */
    static class WifiViewHolder extends RecyclerView.ViewHolder {
        final TextView ssid;
        final TextView status;
        final TextView details;
        final TextView star;

        WifiViewHolder(View itemView) {
            super(itemView);
            ssid = itemView.findViewById(R.id.ssid);
            status = itemView.findViewById(R.id.status);
            details = itemView.findViewById(R.id.details);
            star = itemView.findViewById(R.id.favourite_star);
        }
    }
}
