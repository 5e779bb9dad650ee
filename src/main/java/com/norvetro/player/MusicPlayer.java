/*
 * A static holder for one lazily created MediaPlayer, the queue array and the index of the current
 * song. playAll replaces the queue, prepares and starts playback synchronously, then sends
 * META_CHANGED so that started screens refresh their controls. The getters read queue[current].
 * All state is static and shared by every caller, and nothing in this class synchronizes access to
 * it.
 */
package com.norvetro.player;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.norvetro.player.models.Song;
import com.norvetro.player.utils.PlayerUtils;

import java.io.IOException;

/**
 * One player for the whole app and the queue it plays.
 */
public class MusicPlayer {

    /**
     * The action of the local broadcast sent after each playAll. BaseActivity listens for it while
     * it is started.
     */
    public static final String META_CHANGED = "com.norvetro.player.metachanged";

    private static MediaPlayer player;
    private static Song[] queue;
    /**
     * An index into queue. playAll sets it together with queue.
     */
    private static int current;

    /**
     * Plays songs[position], its file if it has one, else its url, and the next one when it ends.
     */
    public static void playAll(final Context context, final Song[] songs, final int position, final long sourceId,
                               final PlayerUtils.IdType sourceType, final boolean forceShuffle) {
        queue = songs;
        current = position;
        // position must be a valid index of songs.
        Song song = songs[position];
        if (player == null) {
            player = new MediaPlayer();
        }
        try {
            // reset returns the reused player to idle, so a new data source can be set even while
            // a song is playing.
            player.reset();
            // The local file path (getPatch) is preferred. The url is used when the path is null
            // or empty.
            player.setDataSource(TextUtils.isEmpty(song.getPatch()) ? song.getUrl() : song.getPatch());
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // The listener keeps this call's songs and position, so the chain follows the
                    // array passed here. For example, with 3 songs started at index 1, it plays 1,
                    // then 2, then stops.
                    if (position + 1 < songs.length) {
                        playAll(context, songs, position + 1, sourceId, sourceType, forceShuffle);
                    }
                }
            });
            // prepare blocks until the source is ready. For a url, this waits on the network on
            // the calling thread.
            player.prepare();
            player.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Sent even after an IOException, so the UI shows the new title although nothing plays.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(META_CHANGED));
    }

    public static void playOrPause() {
        if (isPlaying()) {
            player.pause();
        } else if (queue != null) {
            player.start();
        }
    }

    public static boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    public static String getTrackName() {
        return queue == null ? null : queue[current].getTitle();
    }

    public static String getCurrentAudioUrl() {
        return queue == null || queue[current].getUrl() == null ? "" : queue[current].getUrl();
    }

    public static String getTrackPatch() {
        return queue == null ? null : queue[current].getPatch();
    }
}
