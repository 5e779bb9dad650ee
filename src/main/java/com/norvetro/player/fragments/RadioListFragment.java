/*
 * A song list screen for a page URL, loaded like TopFragment since nothing is overridden.
 */
package com.norvetro.player.fragments;

public class RadioListFragment extends TopFragment {

    public static RadioListFragment getFragment(String url) {
        return withArgument(new RadioListFragment(), url);
    }
}
