/*
 * Gives the ViewPager the fragments from the supplied list and takes tab titles from a fixed
 * array, matching them by position.
 */
package com.zallenix.bluetoothmeter.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * 充值页面的 ViewPager 适配器：按金额购买、按水量购买
 */
public class RechargerPagerAdapter extends FragmentPagerAdapter {

    private static final String[] TITLES = {"按金额购买", "按水量购买"};
    private List<Fragment> mList;

    public RechargerPagerAdapter(FragmentManager fm, List<Fragment> list) {
        super(fm);
        mList = list;
    }

    @Override
    public Fragment getItem(int position) {
        return mList.get(position);
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // TITLES has two entries, so the list must hold at most two fragments in title order;
        // position 2 or higher would throw.
        return TITLES[position];
    }
}
