/*
 * The mini player's play/pause control. Play() shows the playing state, a pause glyph of two
 * bars; Pause() shows the paused state, a play triangle. A click is handled by its listener.
 */
package com.lorrolor.music;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class PlayPauseView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private boolean playing = false;

    public PlayPauseView(Context context) {
        this(context, null);
    }

    public PlayPauseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        setClickable(true);
    }

    public void Play() {
        playing = true;
        invalidate();
    }

    public void Pause() {
        playing = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        if (playing) {
            canvas.drawRect(w * 0.25f, h * 0.2f, w * 0.43f, h * 0.8f, paint);
            canvas.drawRect(w * 0.57f, h * 0.2f, w * 0.75f, h * 0.8f, paint);
        } else {
            path.reset();
            path.moveTo(w * 0.3f, h * 0.2f);
            path.lineTo(w * 0.8f, h * 0.5f);
            path.lineTo(w * 0.3f, h * 0.8f);
            path.close();
            canvas.drawPath(path, paint);
        }
    }
}
