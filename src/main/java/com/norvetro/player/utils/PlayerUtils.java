/*
 * Playback-side helpers: sharing and editing a track through intents, a confirm-then-delete
 * dialog, and playlists stored as one JSON map in the default shared preferences. Playlist changes
 * are read-modify-write. getPlaylists parses the whole map, the caller changes it, and
 * savePlaylists writes it all back, so changes to the returned map are not stored until it is
 * saved. isMarshmallow is true from API level 23.
 */
package com.norvetro.player.utils;

import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norvetro.player.adapters.BaseSongAdapter;
import com.norvetro.player.models.Song;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PlayerUtils {

    /**
     * Has the single value NA, which VkListFragment passes to playAll.
     */
    public enum IdType {
        NA
    }

    public static boolean isMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static void shareTrack(Context context, long id) {
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType("audio/*")
                .putExtra(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id));
        // The stream is the MediaStore content uri built from the id, so id must be a MediaStore
        // audio _id; DeviceMusicTest expects id 1 to give that uri with 1 appended.
        context.startActivity(Intent.createChooser(intent, "Поделиться"));
    }

    public static void shareTrackToEdit(Context context, String path, boolean chooser) {
        // The data is a file uri. With chooser false the intent goes straight to startActivity,
        // which throws if no app handles ACTION_EDIT.
        Intent intent = new Intent(Intent.ACTION_EDIT).setDataAndType(Uri.fromFile(new File(path)), "audio/*");
        context.startActivity(chooser ? Intent.createChooser(intent, "Изменить") : intent);
    }

    /**
     * Asks first; then deletes the file and takes its row out of the adapter.
     */
    public static void showDeleteDialog(Context context, String title, final String path, final BaseSongAdapter adapter, final int position) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage("Удалить файл?")
                .setPositiveButton("Удалить", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The row is removed only when File.delete succeeds; a missing file or a
                        // failed delete leaves the list as it was, with no message.
                        if (new File(path).delete()) {
                            adapter.removeSongAt(position);
                        }
                    }
                })
                .setNegativeButton("Отмена", null)
                .show();
    }

    /**
     * Playlists by name, kept as JSON in the default settings.
     */
    public static Map<String, List<Song>> getPlaylists(Context context) {
        // An absent key reads as "{}", which gives an empty map rather than null.
        String json = PreferenceManager.getDefaultSharedPreferences(context).getString("playlists", "{}");
        // The TypeToken makes Gson build a LinkedHashMap, so playlists keep the order they were
        // saved in, and the lists hold Song objects instead of generic maps.
        return new Gson().fromJson(json, new TypeToken<LinkedHashMap<String, List<Song>>>() {
        }.getType());
    }

    public static void savePlaylists(Context context, Map<String, List<Song>> playlists) {
        // apply writes to disk later, but a getPlaylists call right after already sees the new
        // value from memory.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("playlists", new Gson().toJson(playlists)).apply();
    }

    public static void removeFromPlaylist(Context context, String trackId, String playlistId) {
        Map<String, List<Song>> playlists = getPlaylists(context);
        // An unknown playlist name changes nothing and writes nothing.
        List<Song> songs = playlists.get(playlistId);
        if (songs != null) {
            for (Iterator<Song> iterator = songs.iterator(); iterator.hasNext(); ) {
                // Songs are matched on getTrackId, so by url, or by file path when there is no
                // url. Only the first match goes, so each duplicate needs its own call. A song
                // with neither url nor patch has a null id, and the equals call on it throws.
                if (iterator.next().getTrackId().equals(trackId)) {
                    iterator.remove();
                    break;
                }
            }
            // The map is saved whenever the playlist exists, even when no song matched.
            savePlaylists(context, playlists);
        }
    }
}
