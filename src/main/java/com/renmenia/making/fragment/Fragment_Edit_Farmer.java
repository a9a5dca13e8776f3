/*
 * Inflates the Edit Farmer layout through the Fragment constructor and has no other logic.
 */
package com.renmenia.making.fragment;

import androidx.fragment.app.Fragment;

import com.renmenia.R;

/**
 * The Edit Farmer screen, opened from the Farmer row once punched in today.
 */
public class Fragment_Edit_Farmer extends Fragment {

    public Fragment_Edit_Farmer() {
        super(R.layout.xml_edit_farmer);
    }
}
