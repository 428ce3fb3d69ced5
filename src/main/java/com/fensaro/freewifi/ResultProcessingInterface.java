/*
 * Callbacks that report Wi-Fi scan results, list refreshes and connection progress.
 */
package com.fensaro.freewifi;

import android.net.wifi.ScanResult;

import java.util.ArrayList;

public interface ResultProcessingInterface {
    void notifyDataSetChanged();
    void scanCompleted(ArrayList<ScanResult> results);
    void isConnecting(boolean connecting);
}
