/*
 * The common base of the song list adapters. Subclasses define how rows are replaced and removed.
 * playAll hands the list, position, source and shuffle flag to MusicPlayer and then redraws every
 * row. currentSong and navigateNowPlaying are not used here.
 */
package com.norvetro.player.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import com.norvetro.player.MusicPlayer;
import com.norvetro.player.models.Song;
import com.norvetro.player.utils.PlayerUtils;

import java.util.List;

public abstract class BaseSongAdapter<V extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<V> {

    /**
     * Plays the list from position, then redraws the rows so that the playing one shows.
     */
    public void playAll(final Activity context, final Song[] list, int position,
                        final long sourceId, final PlayerUtils.IdType sourceType,
                        final boolean forceShuffle, final Song currentSong, boolean navigateNowPlaying) {
        MusicPlayer.playAll(context, list, position, sourceId, sourceType, forceShuffle);
        // MusicPlayer.playAll has already set the new queue synchronously, so rebound rows see the
        // new current track.
        notifyDataSetChanged();
    }

    public abstract void updateDataSet(List<Song> list);

    public abstract void removeSongAt(int i);
}
