/*
 * Mutable holder for one row of the Wi-Fi list. It combines a live ScanResult with saved details:
 * favourite and connection flags, distance text, last-connected time and name, coordinates and a
 * password. The constructor sets every field except unableToConnect and level, which start as
 * false and 0. Fields are package-private, so classes in this package can read them directly as
 * well as through the accessors.
 */
package com.fensaro.freewifi;

import android.net.wifi.ScanResult;

public class WifiClass {

    boolean isFavourite;
    ScanResult scanResult;
    boolean isInRange, isConnected;
    /**
     * Distance and last-connected time are kept as display strings, not as numbers.
     */
    String ssid, distance, lastConnected, lastConnectedName;
    double lat, longitude;
    boolean isProtected;
    boolean unableToConnect;
    int level;
    String password;


    public WifiClass(ScanResult scanResult, String ssid, boolean isFavourite, boolean isInRange, boolean isConnected, boolean isProtected, String distance, String lastConnected,
                     double lat, double longitude, String lastConnectedName, String password) {
        this.isFavourite = isFavourite;
        this.scanResult = scanResult;
        this.isInRange = isInRange;
        this.ssid = ssid;
        this.isConnected = isConnected;
        this.isProtected = isProtected;
        this.distance = distance;
        this.lastConnected = lastConnected;
        this.lat = lat;
        this.longitude = longitude;
        this.lastConnectedName = lastConnectedName;
        this.password = password;

    }


    /**
     * getIsProtected and isProtected return the same field.
     */
    public boolean getIsProtected() {
        return isProtected;
    }

    public String getSsid() {
        return ssid;
    }

    public boolean isInRange() {
        return isInRange;
    }

    public boolean isFavourite() {
        return isFavourite;
    }

    public ScanResult getScanResult() {
        return scanResult;
    }

    /**
     * setIsFavourite and setFavourite write the same field, as do setIsConnected and setConnected,
     * so either one of each pair can be used.
     */
    public void setIsFavourite(boolean isFavourite) {
        this.isFavourite = isFavourite;
    }

    public boolean isConnected() {
        return isConnected;
    }

    public void setIsConnected(boolean isConnected) {
        this.isConnected = isConnected;
    }

    public double getLat() {
        return lat;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getLastConnectedName() {
        return lastConnectedName;
    }

    public void setInRange(boolean inRange) {
        isInRange = inRange;
    }

    public void setFavourite(boolean favourite) {
        isFavourite = favourite;
    }

    public void setScanResult(ScanResult scanResult) {
        this.scanResult = scanResult;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public boolean isProtected() {
        return isProtected;
    }

    public void setProtected(boolean aProtected) {
        isProtected = aProtected;
    }

    public void setConnected(boolean connected) {
        isConnected = connected;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String getLastConnected() {
        return lastConnected;
    }

    public void setLastConnected(String lastConnected) {
        this.lastConnected = lastConnected;
    }
}
