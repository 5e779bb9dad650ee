/*
 * Asserts nothing. It starts the app through RunningApp and prints the toolbar title, each drawer
 * item's title and each row under fragment_container, one per line with a prefix, to be read by
 * eye.
 */
package com.norvetro.player;

import android.support.design.widget.NavigationView;
import android.view.Menu;

import com.norvetro.player.activities.MainActivity;

import org.junit.Test;

/**
 * Starts the app under Robolectric with the Sites stand-in serving, and prints its first screen:
 * mvn -B test -Dtest=AppStart
 */
public class AppStart extends RunningApp {

    @Test
    public void printFirstScreen() {
        MainActivity activity = start();
        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("Drawer: " + menu.getItem(i).getTitle());
        }
        // On the start screen these rows come from both top lists, as MainActivityTest expects.
        for (String row : rows(activity.findViewById(R.id.fragment_container))) {
            System.out.println("Row: " + row);
        }
    }
}
