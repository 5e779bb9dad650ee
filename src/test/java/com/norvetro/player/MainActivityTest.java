/*
 * Drives MainActivity under Robolectric against the sites MockWebServer. It covers the start
 * screen, permissions, drawer navigation, genres from the tag page, files opened from outside, a
 * screen kept across a stop, search, playback with the quick-control panel, the cast mini
 * controller and a failing server. The checks read views, the action bar title, MusicPlayer's
 * static state and the intents Robolectric records. adapter is shared with DownloadTest to reach
 * the current screen's songs list.
 */
package com.norvetro.player;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.appthemeengine.Config;
import com.mpatric.mp3agic.ID3v24Tag;
import com.norvetro.player.activities.MainActivity;
import com.norvetro.player.adapters.SongsListAdapter;
import com.norvetro.player.fragments.SearchFragment;
import com.norvetro.player.fragments.TagsFragment;
import com.norvetro.player.fragments.TopTabsFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends RunningApp {

    static SongsListAdapter adapter(MainActivity activity) {
        // Expects the current screen's view to hold a RecyclerView backed by a SongsListAdapter; a
        // ClassCastException means another screen is showing.
        return (SongsListAdapter) list(screen(activity).getView()).getAdapter();
    }

    @Test
    public void startShowsTheTopListsOfBothSites() {
        // The start screen is the tabbed top, and the rows under fragment_container come from both
        // sites' lists.
        MainActivity activity = start();
        assertEquals("Топ", activity.getSupportActionBar().getTitle());
        assertTrue(screen(activity) instanceof TopTabsFragment);
        assertEquals(Arrays.asList("Кино - Группа крови", "Artik - 7 дней", "Ария - Беспечный ангел", "Zivert - Life"),
                rows(activity.findViewById(R.id.fragment_container)));
    }

    @Test
    public void refusedStoragePermissionsCloseTheActivity() {
        // With both storage permissions denied, start must ask for both, in this order, in one
        // request.
        shadowOf(app).denyPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        MainActivity activity = start();
        assertArrayEquals(new String[]{READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Code 1 is PermissionsHelper's request code; one grant and one denial count as refused,
        // so the activity finishes.
        activity.onRequestPermissionsResult(1, new String[]{READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE}, new int[]{0, PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
    }

    @Test
    public void eachDrawerItemTitlesTheToolbarAndShowsItsScreen() {
        MainActivity activity = start();
        // items and screens pair by index, and each expected class name is the screens entry plus
        // Fragment. All four minus entries after nav_minus_top open VkListFragment.
        int[] items = {R.id.nav_new, R.id.nav_radio, R.id.nav_top, R.id.nav_search, R.id.nav_minus_top, R.id.nav_minus_new,
                R.id.nav_minus, R.id.nav_minus_category, R.id.nav_minus_search, R.id.nav_songs, R.id.nav_folders,
                R.id.nav_play_list, R.id.nav_my_friends};
        String[] screens = {"Top", "RadioList", "TopTabs", "Search", "MinusTop", "VkList", "VkList", "VkList", "VkList",
                "Songs", "Folders", "Playlist", "FriendsFolder"};
        for (int i = 0; i < items.length; i++) {
            choose(activity, items[i]);
            MenuItem item = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(items[i]);
            // The toolbar title must equal the drawer item's own title.
            assertEquals(item.getTitle(), activity.getSupportActionBar().getTitle());
            assertEquals(screens[i] + "Fragment", screen(activity).getClass().getSimpleName());
        }
        // About and politic open dialogs over the current screen without replacing it, so the
        // FriendsFolder screen from the last loop item stays.
        choose(activity, R.id.nav_about);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        choose(activity, R.id.nav_politic);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("FriendsFolderFragment", screen(activity).getClass().getSimpleName());
    }

    @Test
    public void genresOfTheTagPageBecomeDrawerItemsThatShowTheirSongs() {
        MainActivity activity = start();
        NavigationView navigationView = activity.findViewById(R.id.nav_view);
        assertEquals(R.id.vk, navigationView.getMenu().findItem(R.id.nav_my_music).getGroupId());
        // The tag page's genre rock is added as item 0 in group3.
        MenuItem rock = navigationView.getMenu().findItem(0);
        assertEquals("rock", rock.getTitle());
        assertEquals(R.id.group3, rock.getGroupId());
        // Choosing id 0 checks the rock item, titles the toolbar and opens TagsFragment on its
        // songs.
        choose(activity, 0);
        assertTrue(screen(activity) instanceof TagsFragment);
        assertTrue(rock.isChecked());
        assertEquals("rock", activity.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("Ария - Беспечный ангел"), rows(screen(activity).getView()));
    }

    @Test
    public void anMp3OpenedFromOutsidePlaysWithItsTagsInThePanel() throws Exception {
        // The file is an ID3v24 tag followed by 20 repeated blocks, each 4 fixed bytes then 413
        // zeros; the title shown later must come from that tag.
        ID3v24Tag tag = new ID3v24Tag();
        tag.setArtist("Наутилус");
        tag.setTitle("Прогулки по воде");
        File file = new File(app.getFilesDir(), "song.mp3");
        FileOutputStream out = new FileOutputStream(file);
        out.write(tag.toBytes());
        for (int i = 0; i < 20; i++) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0x00});
            out.write(new byte[413]);
        }
        out.close();
        // ACTION_VIEW with a file uri must start playback at once and show the quick controls with
        // the tag's title.
        MainActivity activity = start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file), app, MainActivity.class));
        assertEquals("Прогулки по воде", MusicPlayer.getTrackName());
        assertTrue(MusicPlayer.isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.quickcontrols_container).getVisibility());
        assertEquals("Прогулки по воде", ((TextView) activity.findViewById(R.id.quick_title)).getText().toString());
        // For a content uri the app plays a file in the cache dir named after the uri's last
        // segment, 9 here.
        Uri uri = Uri.parse("content://files/9");
        shadowOf(app.getContentResolver()).registerInputStream(uri, new FileInputStream(file));
        start(new Intent(Intent.ACTION_VIEW, uri, app, MainActivity.class));
        assertEquals(new File(app.getCacheDir(), "9").getPath(), MusicPlayer.getTrackPatch());
    }

    @Test
    public void aScreenChosenJustBeforeLeavingTheAppShowsOnReturn() {
        // setup runs the activity through create, start and resume; showSearch then picks a screen
        // just before pause, save state and stop.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        controller.get().showSearch("Кино", 0);
        controller.pause().saveInstanceState(new Bundle()).stop();
        settle();
        // After restart and resume, the search screen chosen last must be showing, not the start
        // screen.
        controller.restart().resume();
        settle();
        assertTrue(screen(controller.get()) instanceof SearchFragment);
    }

    @Test
    public void theSearchFieldListsWhatItFindsAndAnEmptyOneSearchesNothing() {
        MainActivity activity = start();
        choose(activity, R.id.nav_search);
        // The search field is the first child of the screen's view.
        EditText field = (EditText) ((ViewGroup) screen(activity).getView()).getChildAt(0);
        // Comparing request counts shows that an empty field sends no request at all.
        int requests = sites.getRequestCount();
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
        assertEquals(requests, sites.getRequestCount());
        field.setText("Ария");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
        assertEquals(Arrays.asList("Ария - Беспечный ангел"), rows(screen(activity).getView()));

        // showSearchActivity starts a new MainActivity, and starting that intent must open search
        // with the query filled in and the Поиск title.
        MainActivity.showSearchActivity(activity, "Кино", 1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        activity = start(intent);
        assertEquals("Поиск", activity.getSupportActionBar().getTitle());
        assertEquals("Кино", ((EditText) ((ViewGroup) screen(activity).getView()).getChildAt(0)).getText().toString());
    }

    @Test
    public void tappingARowPlaysTheListFromItAndMarksIt() {
        MainActivity activity = start();
        // z1 is the start screen's first list, and its row 0 is Группа крови.
        RecyclerView z1 = list(screen(activity).getView());
        z1.getChildAt(0).performClick();
        settle();
        assertEquals("Группа крови", MusicPlayer.getTrackName());
        TextView title = z1.getChildAt(0).findViewById(R.id.song_title);
        // Only the playing row takes the accent colour under the dark_theme key and shows its
        // visualizer.
        assertEquals(Config.accentColor(activity, "dark_theme"), title.getCurrentTextColor());
        assertEquals(View.VISIBLE, z1.getChildAt(0).findViewById(R.id.visualizer).getVisibility());
        assertEquals(View.GONE, z1.getChildAt(1).findViewById(R.id.visualizer).getVisibility());
        SongsListAdapter adapter = (SongsListAdapter) z1.getAdapter();
        // Row 0's bubble is Г, the first letter of Группа крови, while row 1, whose title starts
        // with the digit 7, gives #.
        assertEquals("Г", adapter.getTextToShowInBubble(0));
        assertEquals("#", adapter.getTextToShowInBubble(1));
    }

    @Test
    public void thePanelShowsOncePlayingPlaysPausesExpandsAndBackCollapsesIt() {
        MainActivity activity = start();
        View panel = activity.findViewById(R.id.quickcontrols_container);
        // The panel stays GONE until something plays.
        assertEquals(View.GONE, panel.getVisibility());
        list(screen(activity).getView()).getChildAt(0).performClick();
        settle();
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("Группа крови", ((TextView) activity.findViewById(R.id.quick_title)).getText().toString());
        // Each click on play/pause flips MusicPlayer's playing state.
        activity.findViewById(R.id.quick_play_pause).performClick();
        assertFalse(MusicPlayer.isPlaying());
        activity.findViewById(R.id.quick_play_pause).performClick();
        assertTrue(MusicPlayer.isPlaying());
        // A click expands the panel and hides the toolbar; Back then collapses it instead of
        // finishing the activity.
        panel.performClick();
        assertFalse(activity.findViewById(R.id.toolbar).isShown());
        activity.onBackPressed();
        assertTrue(activity.findViewById(R.id.toolbar).isShown());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void theCastControllerAndTheQuickControlsSwapPlaces() {
        // A package named com.google.android.gms is installed before start, and the test then
        // checks that the cast mini controller and the quick controls replace each other.
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(playServices);
        MainActivity activity = start();
        activity.showCastMiniController();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.castMiniController).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.quickcontrols_container).getVisibility());
        activity.hideCastMiniController();
        assertEquals(View.GONE, activity.findViewById(R.id.castMiniController).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.quickcontrols_container).getVisibility());
    }

    @Test
    public void aPageThatFailsToLoadLeavesTheListEmpty() {
        // Every request gets status 500, so each list must load empty rather than fail.
        sites.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setResponseCode(500);
            }
        });
        MainActivity activity = start();
        assertEquals(0, rows(activity.findViewById(R.id.fragment_container)).size());
        // Both the visible rows and the current screen's adapter must be empty.
        assertEquals(0, adapter(activity).getItemCount());
    }
}
