/*
 * Inflates the gallery layout through the Fragment constructor and adds nothing else.
 */
package com.renmenia.making.fragment;

import androidx.fragment.app.Fragment;

import com.renmenia.R;

/**
 * The Gallery screen.
 */
public class Fragment_Gallery extends Fragment {

    public Fragment_Gallery() {
        super(R.layout.xml_gallery);
    }
}
