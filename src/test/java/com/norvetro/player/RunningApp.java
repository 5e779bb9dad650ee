/*
 * Base for Robolectric tests that run MainActivity against an in-process MockWebServer driven by
 * the Sites dispatcher. Before each test it starts the server and stores its address as the
 * "server" preference. It also grants storage permissions, gives every media source a fixed
 * duration and clears MusicPlayer's static queue. After each test it shuts the server down. A test
 * calls start to build the activity, then drives it with choose, openMenu and the view-tree
 * helpers. Each action is followed by settle, so posted work and network replies are processed
 * before anything is asserted.
 */
package com.norvetro.player;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvetro.player.activities.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockWebServer;
import sites.Sites;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app as a user has it: the Sites stand-in serving, storage permissions granted and a
 * decoder for the player (the host's part). Tests and AppStart start MainActivity through it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RunningApp {

    protected final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance for every test method, so each test gets its own server on its
     * own port.
     */
    protected final MockWebServer sites = new MockWebServer();

    @Before
    public void startSites() throws Exception {
        sites.setDispatcher(new Sites());
        sites.start();
        String server = sites.url("/").toString();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server", server.substring(0, server.length() - 1)).commit();
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        // Every data source reports a duration of 600000 ms (ten minutes) and a preparation delay
        // of 0 ms, so any url the app hands the player can be prepared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        // The player's queue outlives an activity, and here a test too.
        Field queue = MusicPlayer.class.getDeclaredField("queue");
        // set(null, null) on a static field ignores the first argument and stores null. If the
        // field is renamed, getDeclaredField throws and every test fails in setup.
        queue.setAccessible(true);
        queue.set(null, null);
    }

    @After
    public void stopSites() throws Exception {
        sites.shutdown();
    }

    protected MainActivity start(Intent intent) {
        // setup() takes the activity through create, start, resume and visible. The settle that
        // follows lets the first loads finish before the activity is returned.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    protected MainActivity start() {
        return start(new Intent(app, MainActivity.class));
    }

    /** Runs the main thread, delayed work included, while the network answers come in. */
    public static void settle() {
        // Fifteen rounds of 400 ms of main-looper time and 40 ms of real sleep give 6 s of
        // simulated time, including delayed posts. They also give about 600 ms of wall time for
        // the server and background threads to answer. Anything slower is not seen by the
        // following assertions.
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Picks a drawer item, as a tap on it does. */
    public static void choose(MainActivity activity, int id) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        // Settles so the fragment change and its loads complete before the caller inspects the
        // screen.
        settle();
    }

    public static Fragment screen(MainActivity activity) {
        // The fragment in the content container, or null if none has been added yet.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** The first view of that type under view. */
    public static <T extends View> T find(View view, Class<T> type) {
        // Depth-first, checking the view itself before its children. It returns null when nothing
        // matches. A plain View skips the loop because the instanceof test is part of its
        // condition.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public static RecyclerView list(View view) {
        return find(view, RecyclerView.class);
    }

    /** Opens the menu of a song row on screen. */
    public static Menu openMenu(MainActivity activity, int row) {
        // row indexes the RecyclerView's attached child views, not adapter positions. The menu is
        // whatever PopupMenu was shown last, so the click must open one.
        list(activity.findViewById(R.id.fragment_container)).getChildAt(row).findViewById(R.id.item_popup).performClick();
        return ShadowPopupMenu.getLatestPopupMenu().getMenu();
    }

    /** The song rows on screen under view, as "artist - title". */
    public static List<String> rows(View view) {
        List<String> rows = new ArrayList<>();
        // A RecyclerView is not searched further. Each of its children must hold song_artist and
        // song_title TextViews, so artist "ДДТ" and title "Осень" give "ДДТ - Осень". Other groups
        // are walked in child order, concatenating what their subtrees yield.
        if (view instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) view;
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                rows.add(((TextView) row.findViewById(R.id.song_artist)).getText() + " - " + ((TextView) row.findViewById(R.id.song_title)).getText());
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                rows.addAll(rows(((ViewGroup) view).getChildAt(i)));
            }
        }
        return rows;
    }
}
