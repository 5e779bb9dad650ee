/*
 * Tests downloads from the row menu. Picking Download starts DownloadService with an intent, and
 * the tests run that intent by hand through onHandleIntent. They then check the file in the music
 * folder and the row's new state. Sites supplies the song table and the audio bytes each file must
 * hold.
 */
package com.norvetro.player;

import android.content.Intent;
import android.view.Menu;
import android.view.View;

import com.norvetro.player.activities.MainActivity;
import com.norvetro.player.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;

import okhttp3.Headers;

import sites.Sites;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DownloadTest extends RunningApp {

    /** Picks Download in the menu of the first row on screen; returns the service it starts. */
    Intent download(MainActivity activity) {
        openMenu(activity, 0).performIdentifierAction(R.id.popup_download, 0);
        settle();
        // getNextStartedService takes the intent off Robolectric's list, so each call sees only
        // the service started since the last one; null means none was started.
        return shadowOf(app).getNextStartedService();
    }

    static void run(Intent service) {
        // The service is built and created, then onHandleIntent runs directly on the test thread,
        // so the file is written before run returns.
        Robolectric.buildService(DownloadService.class, service).create().get().onHandleIntent(service);
    }

    @Test
    public void rowsOfEachSiteDownloadToTheMusicFolderAndShowIt() throws Exception {
        MainActivity activity = start();
        // 0 is the id of the first genre item the tag page adds to the drawer, rock, as
        // MainActivityTest shows.
        int[] screens = {R.id.nav_radio, R.id.nav_minus_top, 0};
        // Each entry indexes Sites.SONGS for the first row of the matching screen; column 3 is
        // what the file is named by.
        int[] songs = {0, 4, 2};
        for (int i = 0; i < screens.length; i++) {
            choose(activity, screens[i]);
            run(download(activity));
            File file = Utils.getTrackFile(app, Sites.SONGS[songs[i]][3]);
            // The written file must match the site's audio for that song byte for byte.
            assertArrayEquals(Sites.audio(songs[i]), Files.readAllBytes(file.toPath()));
            View row = list(activity.findViewById(R.id.fragment_container)).getChildAt(0);
            // After the download the row shows its download mark, and the menu drops Download in
            // favour of share, delete and edit.
            assertEquals(View.VISIBLE, row.findViewById(R.id.item_download).getVisibility());
            Menu menu = openMenu(activity, 0);
            assertFalse(menu.findItem(R.id.popup_download).isVisible());
            assertTrue(menu.findItem(R.id.popup_song_share).isVisible() && menu.findItem(R.id.popup_song_delete).isVisible()
                    && menu.findItem(R.id.popup_edit).isVisible());
        }
    }

    @Test
    public void aFileAskedForWithoutItsCookieIsRefusedAndNotWritten() {
        MainActivity activity = start();
        choose(activity, R.id.nav_new);
        Intent service = download(activity);
        // Without the cookie extra the site refuses the file, and nothing may be written to the
        // music folder.
        service.removeExtra("cookie");
        run(service);
        assertFalse(Utils.getTrackFile(app, Sites.SONGS[0][3]).exists());
        // With empty headers on the adapter, picking Download must start no service at all.
        MainActivityTest.adapter(activity).setHeaders(Headers.of());
        assertNull(download(activity));
    }
}
