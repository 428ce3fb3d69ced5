package com.fensaro.freewifi;

import android.net.wifi.ScanResult;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A copy of a ScanResult that can travel through WorkManager as Base64 text, with what is shared
 * of the network: the signed-in user's name, when it was last connected, its address and, for a
 * protected network, its password.
 */
public class SerializableScanResult implements Serializable {
    private static final long serialVersionUID = 1L;
    public String SSID;
    public String BSSID;
    public int level;
    public boolean isProtected;
    public boolean fromMyWorker;
    public String passWord;
    public String name;
    public String lastConnected;
    public MyAddress address;

    public SerializableScanResult(ScanResult scanResult, boolean fromMyWorker, String password) {
        SSID = scanResult.SSID;
        BSSID = scanResult.BSSID;
        level = scanResult.level;
        String capabilities = scanResult.capabilities == null ? "" : scanResult.capabilities.toUpperCase();
        isProtected = capabilities.contains("WEP") || capabilities.contains("WPA");
        this.fromMyWorker = fromMyWorker;
        passWord = password;
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        name = user != null ? user.getDisplayName() : "";
    }

    /**
     * The children written under the network's node: its SSID, level, address, who last connected
     * and when, and the password of a protected network.
     */
    public Map<String, Object> getLastConnectedMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("SSID", SSID);
        map.put("BSSID", BSSID);
        map.put("level", level);
        map.put("name", name);
        if (address != null) {
            map.put("address", address);
        }
        if (lastConnected != null) {
            map.put("lastConnected", lastConnected);
        }
        if (isProtected && passWord != null && !passWord.isEmpty()) {
            map.put("passWord", passWord);
        }
        return map;
    }
}
