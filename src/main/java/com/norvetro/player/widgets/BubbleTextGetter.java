/*
 * Gives the short text a list shows in its scroll bubble for a position; SongsListAdapter
 * implements it.
 */
package com.norvetro.player.widgets;

public interface BubbleTextGetter {

    String getTextToShowInBubble(int pos);
}
