/*
 * Runs a scan batch through WorkManager. It takes the coordinates from the input data, falling
 * back to the last known location when either is missing and a location permission is held. It
 * geocodes them into a country, admin area and postal code. The Base64 entries under "ScanResults"
 * are deserialized back into SerializableScanResult objects, and Utility.createToBeUploadedMap
 * picks those to upload. Each picked network is then written under its BSSID with the address
 * attached. Each return reports success, including when nothing was written.
 */
package com.fensaro.freewifi;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.core.content.PermissionChecker;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.firebase.database.FirebaseDatabase;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Takes a batch of open networks from WifiManagerBroadCastReceiver, keeps those not yet recorded
 * in the uploaded preferences, and writes them under
 * networks/country/admin area/postal code/free/BSSID with the address of where they were seen.
 */
public class SaveSharedPrefsAndUploadWorker extends Worker {

    public SaveSharedPrefsAndUploadWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Data input = getInputData();
        // The receiver writes the longitude under "logitude".
        double longitude = input.getDouble("logitude", -1);
        double latitude = input.getDouble("latitude", -1);
        // A value of -1 marks a coordinate missing from the input. A last known location replaces
        // both only when one is available; otherwise geocode receives -1 and returns null.
        if (longitude == -1 || latitude == -1) {
            if (PermissionChecker.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED
                    || PermissionChecker.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                Location lastLocation = Utility.getInstance().getLastKnownLocation();
                if (lastLocation != null) {
                    longitude = lastLocation.getLongitude();
                    latitude = lastLocation.getLatitude();
                }
            }
        }
        MyAddress address = geocode(latitude, longitude);
        String[] scanResults = input.getStringArray("ScanResults");
        // Without a place the networks can't be filed, so they stay unrecorded for a later scan.
        if (address == null || scanResults == null) {
            return Result.success();
        }
        ArrayList<SerializableScanResult> visibleAPs = new ArrayList<>();
        // An entry that is null or fails to deserialize is skipped, so one bad entry does not drop
        // the rest of the batch.
        for (String encoded : scanResults) {
            if (encoded == null) {
                continue;
            }
            try {
                ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(encoded, Base64.DEFAULT)));
                visibleAPs.add((SerializableScanResult) in.readObject());
            } catch (IOException | ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        HashMap<String, SerializableScanResult> toBeUploaded = new HashMap<>();
        // Fills toBeUploaded from the decoded networks; only what ends up in this map is written
        // below.
        Utility.getInstance().createToBeUploadedMap(toBeUploaded, getApplicationContext(), visibleAPs);
        for (SerializableScanResult network : toBeUploaded.values()) {
            // Set before building the children, so the address is stored inside the node as well
            // as naming its path.
            network.address = address;
            FirebaseDatabase.getInstance().getReference().child("networks")
                    .child(address.getmCountryCode()).child(address.getmAdminArea())
                    .child(address.getmPostalCode()).child("free").child(network.BSSID)
                    .updateChildren(network.getLastConnectedMap());
        }
        return Result.success();
    }

    private MyAddress geocode(double latitude, double longitude) {
        if (longitude == -1 || latitude == -1) {
            return null;
        }
        try {
            List<Address> addresses = new Geocoder(getApplicationContext(), Locale.getDefault())
                    .getFromLocation(latitude, longitude, 1);
            // Only the first match is asked for. It is used only when country code, admin area and
            // postal code are all present, since each names a level of the database path;
            // otherwise the result is null.
            if (addresses != null && !addresses.isEmpty() && addresses.get(0).getCountryCode() != null
                    && addresses.get(0).getAdminArea() != null && addresses.get(0).getPostalCode() != null) {
                return new MyAddress(addresses.get(0));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
