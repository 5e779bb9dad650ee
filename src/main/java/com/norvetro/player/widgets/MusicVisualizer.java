/*
 * Animates by redrawing itself from onDraw every 150 ms, so there is no timer or thread. setColor
 * changes the one paint used for all three bars and redraws.
 */
package com.norvetro.player.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

/**
 * Three bars jumping to random heights while the view is shown.
 */
public class MusicVisualizer extends View {

    private final Paint paint = new Paint();
    private final Random random = new Random();

    public MusicVisualizer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float barWidth = getWidth() / 3f;
        for (int i = 0; i < 3; i++) {
            // Each bar fills its third of the width less 1 px on each side. Its top is a random
            // fraction of the height, so 0.25 on a 100 px view gives a bar 75 px tall.
            canvas.drawRect(i * barWidth + 1, getHeight() * random.nextFloat(), (i + 1) * barWidth - 1, getHeight(), paint);
        }
        // Once the view is not VISIBLE, no further redraw is queued and the animation stops.
        if (getVisibility() == VISIBLE) {
            postInvalidateDelayed(150);
        }
    }
}
