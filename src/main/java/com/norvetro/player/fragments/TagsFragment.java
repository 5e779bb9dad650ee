/*
 * A song list screen for a page URL, loaded like TopFragment since nothing is overridden.
 */
package com.norvetro.player.fragments;

public class TagsFragment extends TopFragment {

    public static TagsFragment getFragment(String url) {
        return withArgument(new TagsFragment(), url);
    }
}
