// Stand-in for Google Maps' SupportMapFragment: a support Fragment showing a plain light-coloured
// view in place of map tiles, with getMap() returning the GoogleMap bound to it (always, also
// before the view exists). A click on the view is a map tap at the camera target.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    public GoogleMap getMap() {
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(0xffe8e4d8);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                map.click();
            }
        });
        map.view = view;
        return view;
    }

    @Override
    public void onDestroyView() {
        map.view = null;
        super.onDestroyView();
    }
}
