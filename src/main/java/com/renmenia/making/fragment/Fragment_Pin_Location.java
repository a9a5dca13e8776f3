/*
 * Reads the current location once from Act_Home's static locator and shows it. Pin then opens
 * Outlet Details with a copy of this fragment's arguments plus that location. The location is
 * taken only when the view is made, so a fix that arrives later shows only after the screen is
 * made again.
 */
package com.renmenia.making.fragment;

import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.renmenia.R;
import com.renmenia.making.activity.Act_Home;

/**
 * The Pin Location screen. It shows where the phone is now, and Pin opens Outlet Details with
 * the same arguments plus that latitude and longitude.
 */
public class Fragment_Pin_Location extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.xml_pin_location, container, false);
        TextView tv_location = view.findViewById(R.id.tv_location);
        // Act_Home's static locator must already exist. getLocation gives the newest fused fix, or
        // else a last known one, and may give null.
        final Location location = Act_Home.getLocationUsingGoogleApi.getLocation();
        if (location == null) {
            tv_location.setText("Your location is not found yet, please try again..!");
        } else {
            tv_location.setText("Latitude: " + location.getLatitude() + "\nLongitude: " + location.getLongitude());
        }
        view.findViewById(R.id.btnPin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no location, Pin does nothing.
                if (location == null) {
                    return;
                }
                // The arguments are copied so this fragment's own Bundle stays unchanged, and a
                // type passed to Pin Location reaches Outlet Details.
                Bundle bundle = getArguments() == null ? new Bundle() : new Bundle(getArguments());
                bundle.putDouble("latitude", location.getLatitude());
                bundle.putDouble("longitude", location.getLongitude());
                Fragment frg = new Fragment_Outlet_Details();
                frg.setArguments(bundle);
                final FragmentManager fragmentManager = getParentFragmentManager();
                final FragmentTransaction ft = fragmentManager.beginTransaction();
                // Every back stack entry is popped first, so Outlet Details sits on the frame's
                // base screen rather than on Pin Location. The pop and the commit are both queued,
                // and they run in that order.
                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                ft.replace(R.id.content_frame, frg);
                ft.addToBackStack(null);
                ft.commit();
            }
        });
        return view;
    }
}
