package com.fensaro.freewifi;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Hotspot helpers over WifiManager's hidden hotspot methods, reached by reflection. Where the
 * system lacks one, the reflection exception goes to the caller; isApOn and configApState then
 * report off and change nothing.
 */
public class ApManager {

    private static WifiManager wifiManager(Context context) {
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public static boolean isApOn(Context context) {
        try {
            Method method = WifiManager.class.getDeclaredMethod("isWifiApEnabled");
            method.setAccessible(true);
            return (Boolean) method.invoke(wifiManager(context));
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }

    public static WifiConfiguration getNetConfig(Context context) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        Method method = WifiManager.class.getMethod("getWifiApConfiguration");
        return (WifiConfiguration) method.invoke(wifiManager(context));
    }

    /** Switches the hotspot on with the configuration, or off; Wi-Fi goes off before it goes on. */
    public static boolean configApState(Context context, WifiConfiguration wifiConfiguration, boolean enable) {
        try {
            setApEnabled(context, wifiConfiguration, enable);
            return true;
        } catch (ReflectiveOperationException | RuntimeException e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Stores an open configuration with this name and switches the hotspot on with it. */
    public static void setOpenConfiguration(Context context, String ssid, View view) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        WifiConfiguration wifiConfiguration = new WifiConfiguration();
        wifiConfiguration.SSID = ssid;
        wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        applyConfiguration(context, wifiConfiguration, view);
    }

    /** Stores the configuration as WPA2 with its key and switches the hotspot on with it. */
    public static void setSecureConfiguration(Context context, WifiConfiguration wifiConfiguration, View view) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        wifiConfiguration.allowedKeyManagement.clear();
        wifiConfiguration.allowedKeyManagement.set(4); // WPA2_PSK, hidden in WifiConfiguration.KeyMgmt
        wifiConfiguration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
        applyConfiguration(context, wifiConfiguration, view);
    }

    public static void toggleHotspot(Context context) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        setApEnabled(context, getNetConfig(context), !isApOn(context));
    }

    private static void applyConfiguration(Context context, WifiConfiguration wifiConfiguration, View view) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        Method method = WifiManager.class.getMethod("setWifiApConfiguration", WifiConfiguration.class);
        method.invoke(wifiManager(context), wifiConfiguration);
        setApEnabled(context, wifiConfiguration, true);
        Snackbar.make(view, context.getString(R.string.hotspot_on, wifiConfiguration.SSID), Snackbar.LENGTH_SHORT).show();
    }

    private static void setApEnabled(Context context, WifiConfiguration wifiConfiguration, boolean enable) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        Method method = WifiManager.class.getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
        WifiManager wifiManager = wifiManager(context);
        if (enable && wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(false);
        }
        method.invoke(wifiManager, wifiConfiguration, enable);
    }
}
