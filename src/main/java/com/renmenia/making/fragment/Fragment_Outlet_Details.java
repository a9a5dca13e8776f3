/*
 * Inflates the outlet details layout and fills it from the fragment arguments: the type text, plus
 * the pinned coordinates when Pin Location added them.
 */
package com.renmenia.making.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.renmenia.R;

/**
 * The Outlet Details screen. It shows the outlet type it is given and, from Pin Location, the
 * pinned latitude and longitude.
 */
public class Fragment_Outlet_Details extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.xml_outlet_details, container, false);
        TextView tv_type = view.findViewById(R.id.tv_type);
        TextView tv_latLng = view.findViewById(R.id.tv_latLng);
        Bundle bundle = getArguments();
        // Without arguments, both views keep the text from the layout.
        if (bundle != null) {
            // A missing type key shows an empty string.
            tv_type.setText(bundle.getString("type", ""));
            // Only latitude is checked. Pin Location always puts longitude with it, and a missing
            // longitude would read as 0.0.
            if (bundle.containsKey("latitude")) {
                tv_latLng.setText("Latitude: " + bundle.getDouble("latitude") + "\nLongitude: " + bundle.getDouble("longitude"));
            }
        }
        return view;
    }
}
