/*
 * Supplies a ViewPager with WaterFragment pages from a replaceable list. Because it extends
 * FragmentStatePagerAdapter, pages that leave the screen are destroyed with their state saved.
 */
package com.zallenix.bluetoothmeter.adapter;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.zallenix.bluetoothmeter.fragment.WaterFragment;

import java.util.List;

/**
 * DeviceViewpagerAdapter
 *
 */

public class DeviceViewpagerAdapter extends FragmentStatePagerAdapter {
    private List<WaterFragment> mFragments;

    public DeviceViewpagerAdapter(FragmentManager fm,List<WaterFragment> fragments) {
        super(fm);
        mFragments = fragments;
    }

    @Override
    public WaterFragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size() ;
    }

    public void setFragments(List<WaterFragment> list){
        // Only replaces the reference; the pager redraws after notifyDataSetChanged, when
        // getItemPosition makes it rebuild every page.
        mFragments = list;
    }

    /**
     * PagerAdapter的notifyChange问题
     * return POSITION_NONE 防止报错且更新viewpager的ui
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
