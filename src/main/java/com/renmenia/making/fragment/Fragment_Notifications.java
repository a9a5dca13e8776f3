/*
 * Inflates the notifications layout through the Fragment constructor and does nothing else.
 */
package com.renmenia.making.fragment;

import androidx.fragment.app.Fragment;

import com.renmenia.R;

/**
 * The Notifications screen.
 */
public class Fragment_Notifications extends Fragment {

    public Fragment_Notifications() {
        super(R.layout.xml_notifications);
    }
}
