package com.norterix.watt;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * Holds one ZYITWattView; the view exists from onCreateView until onDestroyView.
 */
public class ZYITWattFragment extends Fragment {
    private ZYITWattView wattView;

    public ZYITWattFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        wattView = new ZYITWattView(requireActivity());
        return wattView;
    }

    @Override
    public void onDestroyView() {
        if (wattView != null) {
            wattView.dispose();
            wattView = null;
        }
        super.onDestroyView();
    }

    public ZYITWattView getWattView() {
        return wattView;
    }

    public Activity getLifecycleActivity() {
        return getActivity();
    }
}
