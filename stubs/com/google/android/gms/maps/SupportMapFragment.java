// Stand-in for Google Maps' SupportMapFragment: the maps library is served only for androidx, not for
// the support Fragment this app uses, so this support Fragment shows the map its GoogleMap draws.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

    private final GoogleMap mMap = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return mMap.createView(inflater.getContext());
    }

    public GoogleMap getMap() {
        return mMap;
    }
}
