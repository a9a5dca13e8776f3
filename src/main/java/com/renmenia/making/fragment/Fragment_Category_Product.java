/*
 * Inflates the products layout through the Fragment constructor and does nothing else.
 */
package com.renmenia.making.fragment;

import androidx.fragment.app.Fragment;

import com.renmenia.R;

/**
 * The Products screen.
 */
public class Fragment_Category_Product extends Fragment {

    public Fragment_Category_Product() {
        super(R.layout.xml_products);
    }
}
