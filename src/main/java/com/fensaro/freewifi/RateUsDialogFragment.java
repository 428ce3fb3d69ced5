/*
 * Builds the rating prompt as an AlertDialog. "Rate Us" opens the app's store page, and "Maybe
 * Later" only closes the dialog.
 */
package com.fensaro.freewifi;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class RateUsDialogFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("If you like our app, please rate us")
                .setPositiveButton("Rate Us", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        final String appName = "com.fensaro.freewifi";
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+appName));
                        // The store page opens only if some installed app can handle the market
                        // link. Utility.setRate records the rating only in that case, so a device
                        // with no handler leaves it unset.
                        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                            startActivity(intent);
                            Utility.setRate(getActivity());
                        }
                    }
                })
                .setNegativeButton("Maybe Later", new DialogInterface.OnClickListener() {
                    // The AlertDialog dismisses itself when a button is pressed, so this handler
                    // needs no code.
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        return builder.create();
    }
}
