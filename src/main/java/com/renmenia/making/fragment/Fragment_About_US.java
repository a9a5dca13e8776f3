/*
 * Inflates the About Us layout through the Fragment constructor and adds nothing else.
 */
package com.renmenia.making.fragment;

import androidx.fragment.app.Fragment;

import com.renmenia.R;

/**
 * The About Us screen.
 */
public class Fragment_About_US extends Fragment {

    public Fragment_About_US() {
        super(R.layout.xml_about_us);
    }
}
