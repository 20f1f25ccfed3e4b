// Stand-in for the Maps API's SupportMapFragment: a plain view holding one GoogleMap;
// clicking the view taps the map at the camera target.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;

    public GoogleMap getMap() {
        // Builds the map on first call, even before onCreateView, unlike the Maps API, which gives
        // null until the view exists.
        if (map == null) {
            map = new GoogleMap(getActivity());
        }
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new FrameLayout(getActivity());
        view.setBackgroundColor(Color.rgb(229, 227, 223));
        view.setOnClickListener(v -> getMap().tap());
        return view;
    }

    // support-v4 r7 wraps the view above; the wrapper (which gets the layout's id) taps too.
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        view.setOnClickListener(v -> getMap().tap());
    }

    // The map's view is gone, so "my location" stops, as with the real map.
    @Override
    public void onDestroy() {
        if (map != null) {
            map.setMyLocationEnabled(false);
        }
        super.onDestroy();
    }
}
