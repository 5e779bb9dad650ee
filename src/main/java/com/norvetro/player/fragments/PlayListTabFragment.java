/*
 * Reuses TopTabsFragment's pager with two tabs, saved playlists first and VK music second.
 * getTitles and getTab must agree in count and order.
 */
package com.norvetro.player.fragments;

import android.support.v4.app.Fragment;

import com.norvetro.player.fragments.vk.VkListFragment;

/**
 * The playlists and the VK music, as tabs.
 */
public class PlayListTabFragment extends TopTabsFragment {

    @Override
    protected String[] getTitles() {
        return new String[]{"Плейлисты", "Музыка VK"};
    }

    @Override
    protected Fragment getTab(int position) {
        return position == 0 ? new PlaylistFragment() : new VkListFragment();
    }
}
