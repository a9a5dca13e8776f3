/*
 * Inflates the expense master layout through the Fragment constructor and does nothing else.
 */
package com.renmenia.making.fragment;

import androidx.fragment.app.Fragment;

import com.renmenia.R;

/**
 * The Expenses Master screen.
 */
public class Fragment_Expense_Master extends Fragment {

    public Fragment_Expense_Master() {
        super(R.layout.xml_expense_master);
    }
}
