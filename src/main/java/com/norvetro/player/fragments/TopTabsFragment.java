/*
 * Puts a TabLayout above a ViewPager in a vertical layout. Pages come from getTab and titles from
 * getTitles, so subclasses change the tabs by overriding both. The pages are built with the child
 * fragment manager because they are nested in this fragment.
 */
package com.norvetro.player.fragments;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Tabs of song screens: the top lists of z1 and muzofond.
 */
public class TopTabsFragment extends Fragment {

    protected String[] getTitles() {
        return new String[]{"Z1", "Muzofond"};
    }

    protected Fragment getTab(int position) {
        return TopFragment.getFragment(position == 0 ? "https://z1.fm/top" : "https://muzofond.fm/top");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        TabLayout tabLayout = new TabLayout(getActivity());
        ViewPager viewPager = new ViewPager(getActivity());
        // FragmentPagerAdapter tags its pages by the container id, so the pager needs one. A
        // generated id keeps each instance unique.
        viewPager.setId(View.generateViewId());
        viewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Called only when the pager has no fragment yet for that position. After that the
                // existing page is reused.
                return getTab(position);
            }

            @Override
            public int getCount() {
                // getTitles is called afresh each time, so its length must match the positions
                // that getTab handles.
                return getTitles().length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getTitles()[position];
            }
        });
        tabLayout.setupWithViewPager(viewPager);
        layout.addView(tabLayout);
        layout.addView(viewPager);
        return layout;
    }
}
