package com.fensaro.freewifi;

import android.location.Address;

import java.io.Serializable;

/**
 * The parts of a geocoded address that name a network's place in the realtime database, and its
 * coordinates, which are stored as mLatitude and mLongitude.
 */
public class MyAddress implements Serializable {
    private static final long serialVersionUID = 1L;
    public double mLatitude;
    public double mLongitude;
    private final String mCountryCode;
    private final String mAdminArea;
    private final String mPostalCode;

    public MyAddress(Address address) {
        mLatitude = address.getLatitude();
        mLongitude = address.getLongitude();
        mCountryCode = address.getCountryCode();
        mAdminArea = address.getAdminArea();
        mPostalCode = address.getPostalCode();
    }

    public String getmCountryCode() {
        return mCountryCode;
    }

    public String getmAdminArea() {
        return mAdminArea;
    }

    public String getmPostalCode() {
        return mPostalCode;
    }
}
