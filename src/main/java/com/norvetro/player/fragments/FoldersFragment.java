/*
 * Builds the folder list from the device's music. It calls SongsFragment.getSongs with no folder
 * and takes each song's parent directory once, in first-seen (title) order. A tap opens
 * SongsFragment limited to that folder. The list is cleared before it is rebuilt, so a re-created
 * view does not repeat entries.
 */
package com.norvetro.player.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norvetro.player.models.Song;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The folders that hold the device's music; a tap shows the songs of one.
 */
public class FoldersFragment extends TopFragment {

    private final List<String> folders = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        folders.clear();
        for (Song song : SongsFragment.getSongs(getActivity(), null)) {
            // The parent of the full path, for example "/s/Music" for "/s/Music/a.mp3". This is
            // the form that getSongs turns into its "folder/%" match.
            String folder = new File(song.getPatch()).getParent();
            if (!folders.contains(folder)) {
                folders.add(folder);
            }
        }
        return createFolderList(folders);
    }

    @Override
    protected Fragment folder(int position) {
        return SongsFragment.getFragment(folders.get(position));
    }
}
