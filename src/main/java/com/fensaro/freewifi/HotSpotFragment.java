/*
 * Lets the user name a device hotspot, choose open or password-protected, and turn it on or off
 * through ApManager. Once the view exists, the form is prefilled from the device's current hotspot
 * configuration. Pressing OK starts a chain: showPermissionsDialog checks the system
 * write-settings grant. If the grant is missing, it sends the user to the settings screen and runs
 * again when that screen returns. Once writing is allowed, it calls enableHotspot, and on older
 * Android versions it calls it at once. A single ProgressDialog is shared by every step and closed
 * by timed Handler posts, each guarded against a detached fragment.
 */
package com.fensaro.freewifi;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdView;

import java.lang.reflect.InvocationTargetException;

public class HotSpotFragment extends Fragment {

    private CheckBox openHotspotCheckBox;
    private EditText hotspotName;
    private CheckBox showPassword;
    private EditText passwordEditText;
    private TextView okButton;
    private TextView cancelButton;
    /**
     * The dialog currently on screen. showProgress replaces it and hideProgress closes it, so at
     * most one is tracked at a time.
     */
    ProgressDialog progressBar;
    /**
     * Set in onAttach and used by every listener and ApManager call, so none of them can run
     * before attachment.
     */
    private Context context;
    /**
     * Request code used both for the write-settings screen and for permission results, and each
     * handler checks it before acting.
     */
    private static final int WRITE_SETTINGS_REQUEST = 7;
    /**
     * The host activity, cast in onAttach. It receives the view's window token in onViewCreated.
     */
    private WiFiFragment.GetMapInterface getMapInterface;

    /**
     * Retaining the instance keeps this fragment and its fields across configuration changes of
     * the host activity instead of recreating it.
     */
    public HotSpotFragment() {
        setRetainInstance(true);
    }

    /**
     * Stores the given index in the arguments bundle under the FragmentType key.
     */
    public static HotSpotFragment newInstance(int index) {
        Bundle args = new Bundle();
        args.putInt("FragmentType", index);
        HotSpotFragment fragment = new HotSpotFragment();
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Return point from the settings page opened by gotoWriteSettingsPermissions. The result code
     * is ignored and the grant is checked again, so a user who declined is shown the prompt again.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            showPermissionsDialog();
        }
    }

    /**
     * Expects grantResults to hold at least one entry for this request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            // Any result but PERMISSION_GRANTED sends the user to the write-settings prompt.
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                gotoWriteSettingsPermissions();
            } else {
                enableHotspot();
            }
        }
    }

    /**
     * The context is stored before super.onAttach. A host that does not implement GetMapInterface
     * fails here with a message naming it.
     */
    @Override
    public void onAttach(Context context) {
        this.context = context;
        try {
            getMapInterface = (WiFiFragment.GetMapInterface) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement GetMapInterface");
        }
        super.onAttach(context);
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.hotspot_fragment_layout, null);

        // Banner Ad
        LinearLayout adLayout = view.findViewById(R.id.adView);
        AdView bannerAd = new AdView(getActivity());
        AdManager.getInstance().loadAdView(getActivity(), bannerAd, "ca-app-pub-0000000000000000/0000000000");
        adLayout.addView(bannerAd);

        okButton = view.findViewById(R.id.ok_button);
        cancelButton = view.findViewById(R.id.cancel_button);
        showPassword = view.findViewById(R.id.show_password_check_box);
        passwordEditText = view.findViewById(R.id.password_text);
        hotspotName = view.findViewById(R.id.hotspot_name);
        openHotspotCheckBox = view.findViewById(R.id.open_hotspot);
        // Checking Open clears and disables the password field. Unchecking re-enables it and
        // refills it with the key of the current hotspot configuration, when that key is set.
        openHotspotCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    passwordEditText.setText("");
                    passwordEditText.setEnabled(false);
                } else {
                    passwordEditText.setEnabled(true);
                    try {
                        // getNetConfig can throw reflection exceptions. Each one is only logged,
                        // and the field stays enabled with whatever text it had.
                        WifiConfiguration wifiConfig = ApManager.getNetConfig(context);
                        if (wifiConfig != null && wifiConfig.preSharedKey != null && !wifiConfig.preSharedKey.isEmpty()) {
                            passwordEditText.setText(wifiConfig.preSharedKey);
                            openHotspotCheckBox.setChecked(false);
                        }
                    } catch (NoSuchMethodException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // When checked, the field gets only the password variation flag, without TYPE_CLASS_TEXT.
        // When unchecked, TYPE_CLASS_TEXT is combined with the password variation.
        showPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    passwordEditText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            }
        });
        // Cancel turns the hotspot off only if it is on. It then shows a progress dialog that
        // closes 2000 ms later, without checking whether the hotspot actually went off.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ApManager.isApOn(context)) {
                    ApManager.configApState(context, null, false);
                    showProgress(getString(R.string.disabling_hotspot));
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hideProgress();
                        }
                    }, 2000L);
                } else {
                    Toast.makeText(context, R.string.hotspot_already_off, Toast.LENGTH_SHORT).show();
                }

            }
        });
        // When the hotspot is already on, OK only shows a warning. Otherwise an Open selection
        // blanks the password so that enableHotspot takes the open path, and the permission chain
        // starts.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ApManager.isApOn(context)) {
                    Toast.makeText(context, R.string.hotspot_already_on, Toast.LENGTH_SHORT).show();
                } else {
                    if (openHotspotCheckBox.isChecked()) {
                        passwordEditText.setText("");
                    }
                    showPermissionsDialog();
                }
                // This 5000 ms close is posted after either branch. It also covers a progress
                // dialog opened by enableHotspot along the way.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                    }
                }, 5000L);

            }
        });
        return view;
    }

    public void onViewCreated(View view, @Nullable Bundle bundle) {
        super.onViewCreated(view, bundle);
        // Without a host interface the prefill is skipped entirely.
        if (getMapInterface == null) {
            return;
        }
        getMapInterface.setWindowToken(view.getWindowToken());
        try {
            WifiConfiguration wifiConfig = ApManager.getNetConfig(context);
            // When there is no current configuration, the form keeps its layout defaults.
            if (wifiConfig == null) {
                return;
            }
            // A missing or empty key means the hotspot is open. Checking the box also fires its
            // listener, which clears and disables the password field.
            if (wifiConfig.preSharedKey == null || wifiConfig.preSharedKey.isEmpty()) {
                openHotspotCheckBox.setChecked(true);
            } else {
                passwordEditText.setText(wifiConfig.preSharedKey);
                openHotspotCheckBox.setChecked(false);
            }
            hotspotName.setText(wifiConfig.SSID);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * On Android 6.0 and later, writing system settings needs a user grant, checked with canWrite.
     */
    private void showPermissionsDialog() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(context)) {
                gotoWriteSettingsPermissions();
            } else {
                enableHotspot();
            }
        } else {
            enableHotspot();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Shows a prompt the user cannot cancel by tapping outside it. OK opens this package's system
     * write-settings page using WRITE_SETTINGS_REQUEST, so onActivityResult runs the check again.
     * Cancel just closes the prompt, and the hotspot stays as it was.
     */
    private void gotoWriteSettingsPermissions() {
        AlertDialog.Builder ad = new AlertDialog.Builder(context).setCancelable(false)
                .setMessage(context.getString(R.string.write_settings_enable_ask_message));
        ad.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + context.getPackageName()));
                startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
            }
        })
                .setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Requires a non-blank name. A password that is blank after trimming starts an open hotspot
     * using only the name. Any other password must have at least 8 characters, counted untrimmed,
     * and is stored as preSharedKey on the current or a new configuration. For example, "abc 1234"
     * has 8 characters and passes, while "1234567" shows the minimum-length toast and changes
     * nothing.
     */
    private void enableHotspot() {
        if (!hotspotName.getText().toString().trim().isEmpty()) {
            try {
                WifiConfiguration wifiConfiguration = ApManager.getNetConfig(context);
                if (wifiConfiguration == null) {
                    wifiConfiguration = new WifiConfiguration();
                }
                // The SSID set on the configuration is used only by the secure path, because the
                // open path passes the name directly.
                wifiConfiguration.SSID = hotspotName.getText().toString();
                if (passwordEditText.getText().toString().trim().isEmpty()) {
                    showProgress(getString(R.string.enabling_hotspot));
                    ApManager.setOpenConfiguration(context, hotspotName.getText().toString(), okButton);
                }
                else {
                    if (passwordEditText.getText().toString().length() >= 8) {
                        showProgress(getString(R.string.enabling_hotspot));
                        showEnableHotspotProgress();
                        wifiConfiguration.preSharedKey = passwordEditText.getText().toString();
                        ApManager.setSecureConfiguration(context, wifiConfiguration, okButton);
                        // Closes the progress dialog 5000 ms later, whatever the outcome.
                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                hideProgress();
                            }
                        }, 5000L);
                    } else {
                        Toast.makeText(context, R.string.password_min_eight_chars, Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(context, R.string.enter_hotspot_name, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Dismisses only when the fragment is added, a dialog is showing and the activity exists and
     * is not finishing. This way a timer that fires after the user leaves the screen does nothing.
     */
    private void hideProgress() {
        if (isAdded() && progressBar != null && progressBar.isShowing() && getActivity() != null) {
            if (!getActivity().isFinishing())
                progressBar.dismiss();
        }
    }

    /**
     * Closes any earlier dialog first, then opens a non-cancelable one with an empty title, which
     * becomes the tracked dialog.
     */
    private void showProgress(String message) {

        hideProgress();
        progressBar = ProgressDialog.show(context,
                "",
                message,
                false);
        progressBar.setCancelable(false);
    }

    private void showEnableHotspotProgress() {

    }

}
