/*
 * Inflates the Contact Us layout through the Fragment constructor and adds nothing else.
 */
package com.renmenia.making.fragment;

import androidx.fragment.app.Fragment;

import com.renmenia.R;

/**
 * The Contact Us screen.
 */
public class Fragment_Contact_Us extends Fragment {

    public Fragment_Contact_Us() {
        super(R.layout.xml_contact_us);
    }
}
