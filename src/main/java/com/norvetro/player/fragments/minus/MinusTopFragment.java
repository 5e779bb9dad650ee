/*
 * Builds the minus top screen as a TopFragment, passing it the page url through withArgument.
 */
package com.norvetro.player.fragments.minus;

import com.norvetro.player.fragments.TopFragment;

public class MinusTopFragment extends TopFragment {

    public static MinusTopFragment getFragment(String url) {
        return withArgument(new MinusTopFragment(), url);
    }
}
