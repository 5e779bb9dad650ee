/*
 * Switches the panel between three states by changing child visibility and the panel's height,
 * with no drag or animation. Every public method goes through setPanelState. While expanded, that
 * method also hides the first child so the panel can take the whole height. The layout needs at
 * least two children before any of these methods is called.
 */
package com.norvetro.player.slidinguppanel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * A vertical layout whose second child is the panel: hidden, collapsed under the content, or
 * expanded over the whole layout.
 */
public class SlidingUpPanelLayout extends LinearLayout {

    /**
     * Kept as a field because expanded and collapsed both leave the panel VISIBLE; whether the
     * panel is hidden is read from its visibility instead.
     */
    private boolean expanded;

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void setPanelState(int visibility, boolean expand) {
        expanded = expand;
        getChildAt(0).setVisibility(expand ? GONE : VISIBLE);
        getChildAt(1).setVisibility(visibility);
        // The existing layout params are changed in place, so the requestLayout below is what
        // makes the new height take effect.
        getChildAt(1).getLayoutParams().height = expand ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
        requestLayout();
    }

    public void hidePanel() {
        setPanelState(GONE, false);
    }

    /**
     * Showing always lands in the collapsed state, never the expanded one.
     */
    public void showPanel() {
        collapsePanel();
    }

    public void collapsePanel() {
        setPanelState(VISIBLE, false);
    }

    public void expandPanel() {
        setPanelState(VISIBLE, true);
    }

    public boolean isPanelHidden() {
        return getChildAt(1).getVisibility() == GONE;
    }

    public boolean isPanelExpanded() {
        return expanded;
    }
}
