/*
 * Background work that files one connected network under its place in Firebase Realtime Database.
 * The constructor does all the preparation: it settles on a location, decodes the scan result
 * passed in the input data, and reverse-geocodes the location into country code, admin area and
 * postal code. doWork then merges the network's details into its node and bumps a count stored
 * beside them. Both writes use the path
 * networks/country/adminArea/postalCode/protected-or-free/BSSID, and the protected or free branch
 * depends on whether the network is protected.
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
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.List;
import java.util.Locale;

public class LastConnectedUpload extends Worker {
    private double longitude;
    private double latitude;
    private SerializableScanResult serializableScanResult;
    private MyAddress address;
    public LastConnectedUpload(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
        // A value of -1 marks a missing coordinate. If either value is -1 and a location
        // permission is granted, both are taken from the last known location. If that location is
        // null, the -1 values stay, and a real coordinate of exactly -1.0 is treated as missing
        // too.
        longitude = params.getInputData().getDouble("longitude",-1);
        latitude = params.getInputData().getDouble("latitude",-1);
        if(longitude==-1||latitude==-1)
            if (PermissionChecker.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED
                    || PermissionChecker.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                Location lastLocation = Utility.getInstance().getLastKnownLocation();
                if(lastLocation!=null){
                    longitude=lastLocation.getLongitude();
                    latitude=lastLocation.getLatitude();
                }
            }

        // The input must carry a scanResult string holding a Base64, Java-serialized
        // SerializableScanResult. If deserializing fails, the constructor returns with neither a
        // scan result nor an address, so doWork fails.
        byte [] scanResultBytes = Base64.decode(params.getInputData().getString("scanResult").getBytes(),Base64.DEFAULT);
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(scanResultBytes);
        try {
            ObjectInputStream objectInputStream = new ObjectInputStream(byteArrayInputStream);
            serializableScanResult = (SerializableScanResult) objectInputStream.readObject();
        } catch (IOException e) {
            e.printStackTrace();
        return;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return;
        }

        try {
            Geocoder geocoder = new Geocoder(context, Locale.getDefault());
            // Reverse geocoding blocks while it asks for a single result. The address is set only
            // when that result has a country code, an admin area and a postal code, because all
            // three become path segments. Otherwise, or after an IOException, the address stays
            // null.
            List<Address> addresses = geocoder.getFromLocation(latitude,
                    longitude, 1);
            if (addresses != null && !addresses.isEmpty() && addresses.get(0).getCountryCode() !=null && addresses.get(0).getAdminArea() !=null && addresses.get(0).getPostalCode() !=null) {
                address = new MyAddress(addresses.get(0));
                serializableScanResult.address = address;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @NonNull
    @Override
    public Result doWork() {
        // The data upload runs before the counter. Both are asynchronous database writes, so
        // success is returned without waiting for either. Without a decoded network or a place
        // there is nothing to file, and the work fails.
        if (serializableScanResult == null || address == null) {
            return Result.failure();
        }
        uploadLastConnected();
        incrementConnectionCount();
        return Result.success();
    }

    /**
     * Reads the count once and writes it back raised by one: a stored 4 becomes 5, and a missing
     * node is set to 1. The stored value must be a whole number, because it is cast to long. A
     * cancelled read leaves the count unchanged.
     */
    private void incrementConnectionCount(){
        if(serializableScanResult.isProtected){
            final String path="/networks/"+address.getmCountryCode()+"/"+address.getmAdminArea()+"/"+address.getmPostalCode()+"/protected/"+
                    serializableScanResult.BSSID +"/count";
            FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    if(dataSnapshot.exists()){
                        FirebaseDatabase.getInstance().getReference(path).setValue(((long)dataSnapshot.getValue())+1);
                    }else{
                        FirebaseDatabase.getInstance().getReference(path).setValue(1);
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });
        }else{
            // Same steps as the protected branch, under free instead.
            final String path="/networks/"+address.getmCountryCode()+"/"+address.getmAdminArea()+"/"+address.getmPostalCode()+"/free/"+
                    serializableScanResult.BSSID +"/count";
            FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    if(dataSnapshot.exists()){
                        FirebaseDatabase.getInstance().getReference(path).setValue(((long)dataSnapshot.getValue())+1);
                    }else{
                        FirebaseDatabase.getInstance().getReference(path).setValue(1);
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });
        }
    }

    /**
     * updateChildren merges only the map's keys into the network node, so other children such as
     * count are kept.
     */
    private void uploadLastConnected(){
        if(serializableScanResult.isProtected){
            FirebaseDatabase.getInstance().getReference().child("networks").
                    child(address.getmCountryCode()).child(address.getmAdminArea()).
                    child(address.getmPostalCode()).child("protected").child(serializableScanResult.BSSID).updateChildren(serializableScanResult.getLastConnectedMap());
        }else{
            FirebaseDatabase.getInstance().getReference().child("networks").
                            child(address.getmCountryCode()).child(address.getmAdminArea()).
                    child(address.getmPostalCode()).child("free").child(serializableScanResult.BSSID).updateChildren(serializableScanResult.getLastConnectedMap());
        }
    }
}
