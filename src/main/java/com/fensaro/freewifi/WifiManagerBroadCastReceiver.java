/*
 * Turns Wi-Fi system broadcasts into calls on a ResultProcessingInterface listener and into
 * background upload work. On a scan-results broadcast it keeps only networks whose capabilities
 * mention neither WEP nor WPA. It serializes each one as a SerializableScanResult and
 * Base64-encodes it. The strings go into batches of at most ten, and each batch is enqueued as a
 * SaveSharedPrefsAndUploadWorker request, with coordinates when a location is known. The full scan
 * list then goes to scanCompleted. Supplicant and network state broadcasts become
 * notifyDataSetChanged and isConnecting calls, and a SecurityException ends handling silently.
 */
package com.fensaro.freewifi;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.util.Base64;
import android.util.Log;

import androidx.core.content.PermissionChecker;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

public class WifiManagerBroadCastReceiver extends BroadcastReceiver {
    WifiManager wifiManager;
    ResultProcessingInterface resultProcessingInterface;
    /**
     * Fixed at construction and copied into every serialized result and every work request's
     * input.
     */
    private final boolean fromMyWorker;
    /**
     * Kept between broadcasts: it is only reassigned while a location permission is granted, so
     * otherwise it holds the previous value, or null before any grant.
     */
    private Location location;

    public WifiManagerBroadCastReceiver(WifiManager wifiManager, ResultProcessingInterface resultProcessingInterface, boolean fromMyWorker) {
        this.wifiManager = wifiManager;
        this.resultProcessingInterface = resultProcessingInterface;
        this.fromMyWorker=fromMyWorker;

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Log.d("daman","workrequest call in onreceive"+fromMyWorker);
            // Either fine or coarse location permission is enough to refresh the location.
            if(PermissionChecker.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PermissionChecker.PERMISSION_GRANTED
                            || PermissionChecker.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PermissionChecker.PERMISSION_GRANTED) {
                location = Utility.getInstance().getLastKnownLocation();
            }

            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
                ArrayList<ScanResult> scanResultsList = (ArrayList<ScanResult>) wifiManager.getScanResults();
                wifiManager.getConnectionInfo();
                ArrayList<OneTimeWorkRequest> oneTimeWorkRequests=new ArrayList<OneTimeWorkRequest>();
                ArrayList<String[]> listWrapperSerializable=new ArrayList<String[]>();
                ScanResult scanResult;
                // Current batch of encoded results; count is the next free slot, from 0 to 9.
                String[] hotspotsArray=new String[10];
                int count=0;

                for (int i = 0; i < scanResultsList.size(); i++) {
                    try {
                        scanResult = scanResultsList.get(i);
                        String capabilities = scanResult.capabilities;
                        // Checking "WPA" also covers "WPA2", so only networks with neither WEP nor
                        // WPA in capabilities, such as "[ESS]", get past this check.
                        if (capabilities.toUpperCase().contains("WEP") || capabilities.toUpperCase().contains("WPA")
                                || capabilities.toUpperCase().contains("WPA2")) {
                            continue;
                        }
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        ObjectOutputStream oos = new ObjectOutputStream(bos);
                        SerializableScanResult serializableScanResult = new SerializableScanResult(scanResult,fromMyWorker,"");
                        oos.writeObject(serializableScanResult);
                        oos.flush();
                        byte [] data = bos.toByteArray();
                         hotspotsArray[count++] = Base64.encodeToString(data,Base64.DEFAULT);
                         // A full batch is stored by reference, so a fresh array is allocated
                         // rather than the stored one being reused.
                         if(count==10){
                             listWrapperSerializable.add(hotspotsArray);
                             hotspotsArray=new String[10];
                             count=0;
                         }
                    }    catch (Exception e)
                    {
                        // A failure on one network is printed and only that network is skipped;
                        // the loop continues.
                        System.out.println(e);
                    }
                }
                // Trims the partial last batch; for example, 23 open networks give batches of 10,
                // 10 and 3.
                if(count>0){
                    listWrapperSerializable.add(Arrays.copyOf(hotspotsArray,count));
                }
                for(int k=0;k<listWrapperSerializable.size();k++){
                    Data.Builder data = new Data.Builder();
                    data.putStringArray("ScanResults", listWrapperSerializable.get(k));
                    data.putBoolean("fromMyWorker",fromMyWorker);
                    // The coordinate keys are only present when a location was obtained, so the
                    // worker must handle their absence.
                    if(location!=null){
                        data.putDouble("logitude",location.getLongitude());
                        data.putDouble("latitude",location.getLatitude());
                    }
                    OneTimeWorkRequest myWorkRequest = new OneTimeWorkRequest.Builder(SaveSharedPrefsAndUploadWorker.class)
                            .setInputData(data.build())
                            .build();
                    oneTimeWorkRequests.add(myWorkRequest);
                }
                // When no open network was encoded, nothing is enqueued; otherwise all batches
                // start together as the first stage of one continuation.
                if(oneTimeWorkRequests.size()>0){
                    Log.d("daman","onetime workrequest started"+fromMyWorker+oneTimeWorkRequests.size());
                    WorkManager
                            .getInstance(context).beginWith(oneTimeWorkRequests).enqueue();

                }

                // The listener receives the whole scan, protected networks included, after the
                // upload work has been enqueued.
                resultProcessingInterface.scanCompleted(scanResultsList);

            } else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION
                    .equals(intent.getAction())) {
                SupplicantState supplicantState = intent
                        .getParcelableExtra(WifiManager.EXTRA_NEW_STATE);

                Log.d("FreeWifi", supplicantState.toString());
                if (SupplicantState.isValidState(supplicantState)) {
                    // Only a finished association or a disconnect asks the listener to refresh.
                    if (supplicantState == SupplicantState.COMPLETED
                            || supplicantState == SupplicantState.DISCONNECTED) {
                        resultProcessingInterface.notifyDataSetChanged();
                    }
                }

            } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent
                    .getAction())) {
                NetworkInfo networkInfo = intent
                        .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

                if (networkInfo != null
                        && networkInfo.getTypeName().equals("WIFI")) {
                    // Matches on the text of NetworkInfo.toString(); any other state, a non-WIFI
                    // type or missing info reports not connecting.
                    if (networkInfo.toString().contains("CONNECTING")) {
                        resultProcessingInterface.isConnecting(true);
                    } else {
                        resultProcessingInterface.isConnecting(false);
                    }
                } else {
                    resultProcessingInterface.isConnecting(false);
                }
            }
        }catch (SecurityException e){

        }

    }
}
