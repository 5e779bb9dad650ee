/*
 * Tests the screens that read the device's music (Songs, Folders and playlists) and the row menu's
 * share, edit, delete, search and playlist items. Every test but the last registers
 * MediaStoreAudio under the media authority and fills it with three songs whose files exist under
 * the app's files dir. It then starts the app on Songs. The checks go through RunningApp helpers
 * such as rows, screen, openMenu and settle, and through Robolectric shadows for dialogs and
 * started intents.
 */
package com.norvetro.player;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import com.norvetro.player.activities.MainActivity;
import com.norvetro.player.fragments.FoldersFragment;
import com.norvetro.player.utils.PlayerUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DeviceMusicTest extends RunningApp {

    /** MediaStore's audio table, the host's part. */
    public static class MediaStoreAudio extends ContentProvider {
        /**
         * create(null) gives a database held in memory, and each provider instance has its own, so
         * tests do not share songs.
         */
        final SQLiteDatabase db = SQLiteDatabase.create(null);

        @Override
        public boolean onCreate() {
            // Holds just the columns the tests fill; is_music is set to 1 on every row.
            db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, artist TEXT, title TEXT, _data TEXT, is_music INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The uri is ignored, so every MediaStore uri under this authority reads the one audio
            // table.
            return db.query("audio", projection, selection, selectionArgs, null, null, sortOrder);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * The write methods do nothing and report nothing changed; the tests write straight to db
         * instead.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /**
     * Two files share the rock folder and one is in pop, so Folders should list two entries, rock
     * first.
     */
    final File[] files = {new File(app.getFilesDir(), "rock/a.mp3"), new File(app.getFilesDir(), "rock/b.mp3"), new File(app.getFilesDir(), "pop/c.mp3")};

    /** Starts the app on a device with three songs in two folders, under Songs. */
    MainActivity startWithMusic() throws Exception {
        // setupContentProvider registers the provider under "media", the authority MediaStore uris
        // use, and returns the instance so its db can be filled directly.
        SQLiteDatabase db = Robolectric.setupContentProvider(MediaStoreAudio.class, "media").db;
        String[][] songs = {{"Ария", "Ангел"}, {"Кино", "Звезда"}, {"ДДТ", "Осень"}};
        for (int i = 0; i < files.length; i++) {
            // The files must really exist, because the delete test checks File.delete's outcome
            // and the file afterwards.
            files[i].getParentFile().mkdirs();
            files[i].createNewFile();
            // The ids i + 1 give 1 to 3, so the first row's share uri ends in 1.
            db.execSQL("INSERT INTO audio VALUES (?, ?, ?, ?, 1)", new Object[]{i + 1, songs[i][0], songs[i][1], files[i].getPath()});
        }
        // The table is filled before start and before Songs is chosen, so the screen's first query
        // sees all three rows.
        MainActivity activity = start();
        choose(activity, R.id.nav_songs);
        return activity;
    }

    @Test
    public void songsListTheDeviceMusicAndATapPlaysFromThatRow() throws Exception {
        MainActivity activity = startWithMusic();
        // Rows read as artist - title; here insert order and title order agree.
        assertEquals(Arrays.asList("Ария - Ангел", "Кино - Звезда", "ДДТ - Осень"), rows(screen(activity).getView()));
        // Clicks the second row, so playback must start at b.mp3 rather than at the first row's
        // file.
        list(screen(activity).getView()).getChildAt(1).performClick();
        assertEquals(files[1].getPath(), MusicPlayer.getTrackPatch());
    }

    @Test
    public void foldersOpenTheirSongsAndBackReturnsToThem() throws Exception {
        MainActivity activity = startWithMusic();
        choose(activity, R.id.nav_folders);
        ListView folders = (ListView) screen(activity).getView();
        // The folders are the files' parent paths, each listed once, rock before pop.
        assertEquals(Arrays.asList(files[0].getParent(), files[2].getParent()), Arrays.asList(folders.getItemAtPosition(0), folders.getItemAtPosition(1)));
        // Opening pop must list only its one song.
        shadowOf(folders).performItemClick(1);
        settle();
        assertEquals(Collections.singletonList("ДДТ - Осень"), rows(screen(activity).getView()));
        // Back from a folder's songs must return to the Folders screen, not leave it.
        activity.onBackPressed();
        settle();
        assertTrue(screen(activity) instanceof FoldersFragment);
    }

    @Test
    public void songsGoIntoNamedPlaylistsShowThereAndAreRemoved() throws Exception {
        MainActivity activity = startWithMusic();
        // The blank name goes first. The later check that only Любимое exists shows that the name
        // " " made no playlist.
        for (String name : new String[]{" ", "Любимое"}) {
            // Opens row 0's popup menu and fires the add-to-playlist item directly, as a tap
            // would.
            openMenu(activity, 0).performIdentifierAction(R.id.popup_add_playlist, 0);
            settle();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            // The name dialog's EditText is found by type. Its positive button then creates the
            // playlist with row 0's song in it.
            find(dialog.getWindow().getDecorView(), EditText.class).setText(name);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // Now that a playlist is saved, row 1's dialog lists the existing playlists, and picking
        // item 0 adds Звезда to Любимое.
        openMenu(activity, 1).performIdentifierAction(R.id.popup_add_playlist, 0);
        settle();
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        // A single key means the blank name was refused and adding to an existing playlist made no
        // new one.
        assertEquals(Collections.singleton("Любимое"), PlayerUtils.getPlaylists(app).keySet());

        choose(activity, R.id.nav_play_list);
        // Opens Любимое, whose songs show in the order they were added.
        shadowOf((ListView) screen(activity).getView()).performItemClick(0);
        settle();
        assertEquals(Arrays.asList("Ария - Ангел", "Кино - Звезда"), rows(screen(activity).getView()));
        // Inside a playlist the add item is hidden, and row 0's remove item takes Ангел out.
        assertFalse(openMenu(activity, 0).findItem(R.id.popup_add_playlist).isVisible());
        openMenu(activity, 0).performIdentifierAction(R.id.popup_remove_playlist, 0);
        // These checks read the stored preferences, so the removal must be saved, not just shown.
        assertEquals("Звезда", PlayerUtils.getPlaylists(app).get("Любимое").get(0).getTitle());
        assertEquals(1, PlayerUtils.getPlaylists(app).get("Любимое").size());
    }

    @Test
    public void shareEditAndDeleteActOnTheRowsFile() throws Exception {
        MainActivity activity = startWithMusic();
        openMenu(activity, 0).performIdentifierAction(R.id.popup_song_share, 0);
        // Share starts a chooser, and the real ACTION_SEND intent is its EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The stream is the MediaStore uri for _id 1, the row of Ария, not a file uri.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1), share.getParcelableExtra(Intent.EXTRA_STREAM));
        openMenu(activity, 0).performIdentifierAction(R.id.popup_edit, 0);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        // Edit uses a.mp3's file uri and no chooser, so the started intent is the edit intent
        // itself.
        assertEquals(Uri.fromFile(files[0]), edit.getData());
        // Delete asks first; the positive button deletes the file and drops the row.
        openMenu(activity, 0).performIdentifierAction(R.id.popup_song_delete, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(files[0].exists());
        // The table still holds a.mp3's row, yet the list must now show only two.
        assertEquals(Arrays.asList("Кино - Звезда", "ДДТ - Осень"), rows(screen(activity).getView()));
    }

    @Test
    public void byNameAndByArtistSearchForTheRowsSong() throws Exception {
        MainActivity activity = startWithMusic();
        // Both items on row 1 start an activity that carries the row's title or artist as query,
        // plus a type extra.
        openMenu(activity, 1).performIdentifierAction(R.id.popup_name, 0);
        Intent byName = shadowOf(activity).getNextStartedActivity();
        openMenu(activity, 1).performIdentifierAction(R.id.popup_artist, 0);
        Intent byArtist = shadowOf(activity).getNextStartedActivity();
        // Compared as one string: by name sends the title with type 0, and by artist sends the
        // artist with type 1. A -1 would mean the type extra was missing.
        assertEquals("Звезда 0 Кино 1", byName.getStringExtra("query") + " " + byName.getIntExtra("type", -1) + " "
                + byArtist.getStringExtra("query") + " " + byArtist.getIntExtra("type", -1));
    }

    @Test
    public void withNoMediaStoreCursorSongsStayEmpty() {
        // No provider is registered here, so the MediaStore query has no cursor, and Songs must
        // show an empty list rather than fail.
        MainActivity activity = start();
        choose(activity, R.id.nav_songs);
        assertEquals(0, list(screen(activity).getView()).getAdapter().getItemCount());
    }
}
