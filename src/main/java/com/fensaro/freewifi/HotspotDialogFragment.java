/*
 * Shows a title-less dialog with hotspot name and password fields, sized to the full screen width,
 * with the name prefilled with the app name. OK and Cancel both only dismiss the dialog, so
 * nothing entered here is read or applied. The show-password box only changes the password field's
 * input type.
 */
package com.fensaro.freewifi;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

public class HotspotDialogFragment extends DialogFragment {

    private EditText hotspotName;
    private CheckBox showPassword;
    private EditText passwordEditText;
    private TextView okButton;
    private TextView cancelButton;

    /**
     * Ignores a null manager and skips showing when a fragment with the same tag is already added,
     * so repeated calls do not stack copies of the dialog.
     */
    @Override
    public void show(FragmentManager fm, String tag){
        if(fm==null)return;
        if(fm.findFragmentByTag(tag)!=null && fm.findFragmentByTag(tag).isAdded()){
            return;
        }
        super.show(fm, tag);
    }

    public static HotspotDialogFragment newInstance() {
        Bundle args = new Bundle();
        HotspotDialogFragment fragment = new HotspotDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The style is set in onCreate, before the dialog is built, which removes the title bar
        // while keeping the current theme.
        setStyle(DialogFragment.STYLE_NO_TITLE, getTheme());
    }

    @Override
    public void onResume() {
        // By onResume the dialog and its window exist, so the width can be set to fill the screen
        // and the height to wrap the content.
        android.view.WindowManager.LayoutParams params=getDialog().getWindow().getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        getDialog().getWindow().setAttributes(params);
        super.onResume();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.hotspot_details_layout, container, false);
        okButton = view.findViewById(R.id.ok_button);
        cancelButton = view.findViewById(R.id.cancel_button);
        showPassword = view.findViewById(R.id.show_password_check_box);
        passwordEditText = view.findViewById(R.id.password_text);
        hotspotName = view.findViewById(R.id.hotspot_name);

        // When checked, only the password variation flag is used. When unchecked, TYPE_CLASS_TEXT
        // is added to it.
        showPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    passwordEditText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }else{
                    passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // The prefill runs on every view creation and replaces any name kept from before.
        hotspotName.setText(getString(R.string.app_name));
        return view;
    }
}
