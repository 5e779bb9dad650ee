/*
 * Queries MediaStore for the rows it marks as music, sorted by title and optionally limited to
 * paths under one folder. Each row becomes a Song with an id and a file path but with a null url
 * and type. load gives the songs to the adapter, and FoldersFragment reuses getSongs to find the
 * folders.
 */
package com.norvetro.player.fragments;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.norvetro.player.models.Song;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's music, or only that of one folder.
 */
public class SongsFragment extends TopFragment {

    public static SongsFragment getFragment(String folder) {
        return withArgument(new SongsFragment(), folder);
    }

    @Override
    protected void load(String folder) {
        adapter.updateDataSet(getSongs(getActivity(), folder));
    }

    static List<Song> getSongs(Context context, String folder) {
        List<Song> songs = new ArrayList<>();
        String selection = MediaStore.Audio.Media.IS_MUSIC + " != 0";
        String[] selectionArgs = null;
        if (folder != null) {
            selection += " AND " + MediaStore.Audio.Media.DATA + " LIKE ?";
            // The folder is bound as an argument rather than joined into the SQL. For example,
            // "/s/Music" becomes "/s/Music/%", which matches files in that folder and in its
            // subfolders.
            selectionArgs = new String[]{folder + "/%"};
        }
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA},
                selection, selectionArgs, MediaStore.Audio.Media.TITLE);
        // A null cursor gives an empty list.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // The column indexes follow the projection above: 0 is the id, 1 the artist, 2 the
                // title and 3 the file path.
                Song song = new Song(cursor.getString(1), cursor.getString(2), null, null);
                song.setId(cursor.getLong(0));
                song.setPatch(cursor.getString(3));
                songs.add(song);
            }
            cursor.close();
        }
        return songs;
    }
}
