/*
 * Draws a circular score gauge: a faint 250-degree track, a coloured arc over it whose length
 * follows the score, and centred text for the number, a fixed label and a state word. setScore
 * clamps and stores the values and requests a redraw. onDraw reads those values and sizes
 * everything from a radius of 36% of the smaller view side.
 */
package com.brasavio.diagnostic;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

final class ServiceScoreView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arc = new RectF();
    private int score;
    private String state = "HAZIR";
    private int color = Color.rgb(38, 230, 174);

    ServiceScoreView(Context context) {
        super(context);
    }

    void setScore(int score, String state, int color) {
        // Clamped to 0..100 so the arc never overshoots the track; a null state falls back to the
        // default label.
        this.score = Math.max(0, Math.min(100, score));
        this.state = state == null ? "HAZIR" : state;
        this.color = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        float cx = w / 2f;
        float cy = h * 0.43f;
        float radius = Math.min(w, h) * 0.36f;
        float stroke = radius * 0.075f;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(stroke);
        paint.setColor(Color.argb(70, 173, 241, 255));
        arc.set(cx - radius, cy - radius, cx + radius, cy + radius);
        // Angles run clockwise from the 3 o'clock position, so the track spans 145 to 395 degrees
        // and leaves a 110-degree gap at the bottom.
        canvas.drawArc(arc, 145f, 250f, false, paint);
        paint.setColor(color);
        paint.setShadowLayer(radius * 0.08f, 0f, 0f, Color.argb(190, Color.red(color), Color.green(color), Color.blue(color)));
        // The sweep scales with the score, so a score of 40 draws 100 of the 250 degrees.
        canvas.drawArc(arc, 145f, 250f * score / 100f, false, paint);
        // Cleared so the glow does not also apply to the text drawn next with the same Paint.
        paint.clearShadowLayer();
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setColor(color);
        paint.setTextSize(radius * 0.50f);
        canvas.drawText(String.valueOf(score), cx, cy + radius * 0.10f, paint);
        paint.setTextSize(radius * 0.12f);
        canvas.drawText("SERVIS SKORU", cx, cy + radius * 0.36f, paint);
        paint.setTextSize(radius * 0.17f);
        canvas.drawText(state, cx, cy + radius * 0.72f, paint);
    }
}
