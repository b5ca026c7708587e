/*
 * Abstract FragmentPagerAdapter that passes the FragmentManager to its superclass; getItem and
 * getCount come from subclasses.
 */
package com.qf.mayijingbang.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pager adapter over a list of fragments; its caller supplies getItem and getCount.
 */
public abstract class FragmentAdapter extends FragmentPagerAdapter {

    public FragmentAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
    }
}
