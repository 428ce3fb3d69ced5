/*
 * Empty fragment whose factory stores the given index under the FragmentType argument key.
 */
package com.fensaro.freewifi;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

public class MapFragment extends Fragment {
    
    public static MapFragment newInstance(int index) {
        Bundle args = new Bundle();
        args.putInt("FragmentType", index);
        MapFragment fragment = new MapFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
