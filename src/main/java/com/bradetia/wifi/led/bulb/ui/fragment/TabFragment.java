package com.bradetia.wifi.led.bulb.ui.fragment;

import androidx.fragment.app.Fragment;

/**
 * An empty screen that MainActivity.loadFragment puts in the container.
 */
public class TabFragment extends Fragment {
}
