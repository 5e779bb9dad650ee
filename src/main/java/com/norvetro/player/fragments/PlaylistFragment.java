/*
 * Works in two modes, chosen by the argument. Without one, it lists the playlist names stored by
 * PlayerUtils. With a playlist name, it runs TopFragment's song list, using an adapter given the
 * playlist id and a load that reads the songs from the stored map instead of the network. folder
 * builds the second mode for the tapped name.
 */
package com.norvetro.player.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norvetro.player.adapters.SongsListAdapter;
import com.norvetro.player.utils.PlayerUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The playlists; a tap shows the songs of one, with the playlist's row menu.
 */
public class PlaylistFragment extends TopFragment {

    private List<String> names;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a name, super builds the list and calls createAdapter and load below.
        if (getArgument() != null) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        // The keys are copied each time the view is created. folder indexes this same copy.
        names = new ArrayList<>(PlayerUtils.getPlaylists(getActivity()).keySet());
        return createFolderList(names);
    }

    @Override
    protected SongsListAdapter createAdapter() {
        SongsListAdapter songsListAdapter = new SongsListAdapter((AppCompatActivity) getActivity(), true);
        // Receives the playlist name; createAdapter only runs through super, that is, in the named
        // mode.
        songsListAdapter.setPlaylistId(getArgument());
        return songsListAdapter;
    }

    @Override
    protected void load(String playlist) {
        // A name missing from the map hands null to updateDataSet.
        adapter.updateDataSet(PlayerUtils.getPlaylists(getActivity()).get(playlist));
    }

    @Override
    protected Fragment folder(int position) {
        return withArgument(new PlaylistFragment(), names.get(position));
    }
}
