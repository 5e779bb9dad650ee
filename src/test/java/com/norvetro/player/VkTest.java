/*
 * Exercises the VK parts of the app against the VK API served by Sites: signing in through
 * LoginActivity's WebView, signing out, and being signed out when the network address changes. It
 * also covers playing and downloading songs from a user's VK music, opening a friend's music, and
 * the app's behaviour when the token is rejected. startSignedIn writes the same preferences a
 * sign-in leaves, so tests can begin already signed in. header reads the two name views that the
 * VK profile answer fills.
 */
package com.norvetro.player;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.norvetro.player.activities.LoginActivity;
import com.norvetro.player.activities.MainActivity;
import com.norvetro.player.fragments.FriendsFolderFragment;
import com.norvetro.player.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.nio.file.Files;
import java.util.Arrays;

import sites.Sites;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VkTest extends RunningApp {

    /**
     * The default preferences, where the tests plant sign-in state and read back what sign-in and
     * sign-out leave.
     */
    final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);

    MainActivity startSignedIn() {
        preferences.edit().putString("vk_token", Sites.TOKEN).putBoolean("login", true).putString("ip", Utils.getIPAddress(true)).commit();
        return start();
    }

    static String header(MainActivity activity) {
        // First and last name joined by a space. With nobody signed in both are empty, so the
        // result is " ", which the tests compare against.
        return ((TextView) activity.findViewById(R.id.user_first)).getText() + " " + ((TextView) activity.findViewById(R.id.user_last)).getText();
    }

    @Test
    public void signingInStoresTheTokenAndTheMenuThenOffersSigningOut() {
        MainActivity activity = start();
        assertEquals(" ", header(activity));
        assertEquals("Вход", shadowOf(activity).getOptionsMenu().getItem(0).getTitle());
        // Clicks the options item with id -2, shown while signed out. The next line expects it to
        // have started LoginActivity.
        shadowOf(activity).clickMenuItem(-2);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        WebView webView = find(login.findViewById(android.R.id.content), WebView.class);
        // Pretends the WebView landed on the OAuth result page with the token and user_id=1 in the
        // fragment. LoginActivity must then store token, user "1", the login flag and the current
        // address, and finish.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://oauth.vk.com/blank.html#access_token=" + Sites.TOKEN + "&user_id=1");
        assertTrue(login.isFinishing());
        assertEquals(Sites.TOKEN + " 1 true " + Utils.getIPAddress(true), preferences.getString("vk_token", null) + " "
                + preferences.getString("vk_user", null) + " " + preferences.getBoolean("login", false) + " " + preferences.getString("ip", null));
        // Opens MainActivity from the intent LoginActivity started. Its profile request now
        // carries the token, so the header shows USERS[0]'s name.
        activity = start(shadowOf(login).getNextStartedActivity());
        assertEquals("Выход", shadowOf(activity).getOptionsMenu().getItem(0).getTitle());
        assertEquals("Анна Иванова", header(activity));
    }

    @Test
    public void signingOutClearsTheKeysCookiesHeaderAndMenu() {
        MainActivity activity = startSignedIn();
        // A cookie planted for vk.com, so the test can check that signing out removes it.
        CookieManager.getInstance().setCookie("https://vk.com", "remixsid=1");
        // Id -3 is the item shown while signed in. Besides clearing state, it must start
        // LoginActivity again, as checked last.
        shadowOf(activity).clickMenuItem(-3);
        settle();
        assertFalse(preferences.contains("vk_token") || preferences.contains("vk_user") || preferences.contains("login"));
        assertNull(CookieManager.getInstance().getCookie("https://vk.com"));
        assertEquals(" ", header(activity));
        assertEquals("Вход", shadowOf(activity).getOptionsMenu().getItem(0).getTitle());
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aNetworkChangeToAnotherAddressSignsOut() {
        MainActivity activity = startSignedIn();
        preferences.edit().putString("ip", Utils.getIPAddress(true) + "9").commit();
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();
        assertFalse(preferences.contains("vk_token"));
    }

    @Test
    public void vkMusicRowsPlayOrDownloadEachByItsUrl() throws Exception {
        MainActivity activity = startSignedIn();
        choose(activity, R.id.nav_my_music);
        // Owner 1's songs in catalogue order, SONGS[5] to SONGS[7].
        assertEquals(Arrays.asList("ДДТ - Осень", "Би-2 - Полковник", "Сплин - Выхода нет"), rows(screen(activity).getView()));
        RecyclerView list = list(screen(activity).getView());
        // Row 0's url is empty, because its scheme in Sites is "", so clicking it plays nothing
        // and the track name stays null. Rows 2 and 1 have https and http urls. Clicking them out
        // of order shows that each row plays its own song rather than one picked by position.
        list.getChildAt(0).performClick();
        assertNull(MusicPlayer.getTrackName());
        list.getChildAt(2).performClick();
        assertEquals("Выхода нет", MusicPlayer.getTrackName());
        list.getChildAt(1).performClick();
        assertEquals("Полковник", MusicPlayer.getTrackName());
        // Rows 1 and 2 are SONGS[6] and SONGS[7] (5 + row). The download service the menu starts
        // is run directly. The saved file must match the bytes Sites served, and the row's
        // download mark must become visible.
        for (int row = 1; row <= 2; row++) {
            openMenu(activity, row).performIdentifierAction(R.id.popup_download, 0);
            DownloadTest.run(shadowOf(app).getNextStartedService());
            assertArrayEquals(Sites.audio(5 + row), Files.readAllBytes(Utils.getTrackFile(app, Sites.SONGS[5 + row][3]).toPath()));
            assertEquals(View.VISIBLE, list.getChildAt(row).findViewById(R.id.item_download).getVisibility());
        }
        // Binds position 0's song, with its empty url, to the third row's view. The click must
        // then use the newly bound song: nothing plays, so the name stays "Полковник" instead of
        // becoming "Выхода нет".
        list.getAdapter().bindViewHolder(list.getChildViewHolder(list.getChildAt(2)), 0);
        list.getChildAt(2).performClick();
        assertEquals("Полковник", MusicPlayer.getTrackName());
    }

    @Test
    public void friendsOpenTheirMusicAndBackReturnsToThem() {
        MainActivity activity = startSignedIn();
        choose(activity, R.id.nav_my_friends);
        // The friends screen's root is a ListView whose items are "first last" strings built from
        // USERS[1].
        ListView friends = (ListView) screen(activity).getView();
        assertEquals("Пётр Смирнов", friends.getItemAtPosition(0));
        // Friend 0 has id 2, and Sites lists only Lumen - Гореть for owner 2.
        shadowOf(friends).performItemClick(0);
        settle();
        assertEquals(Arrays.asList("Lumen - Гореть"), rows(screen(activity).getView()));
        // Back must return to the friends list rather than leave the screen.
        activity.onBackPressed();
        settle();
        assertTrue(screen(activity) instanceof FriendsFolderFragment);
    }

    @Test
    public void aBadTokenLeavesTheHeaderAndListsEmpty() {
        // "expired" is not Sites.TOKEN, so every VK call gets an error answer. With no login flag
        // set, the header stays empty.
        preferences.edit().putString("vk_token", "expired").commit();
        MainActivity activity = start();
        choose(activity, R.id.nav_my_music);
        assertEquals(0, list(screen(activity).getView()).getAdapter().getItemCount());
        choose(activity, R.id.nav_my_friends);
        assertEquals(0, ((ListView) screen(activity).getView()).getCount());
        assertEquals(" ", header(activity));
    }
}
