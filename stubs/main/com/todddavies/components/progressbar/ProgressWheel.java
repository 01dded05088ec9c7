/*
 * Stand-in for the ProgressWheel view library, which no registry serves: only the setters that
 * AppDialogView calls, drawing the rim circle and the progress arc.
 */
package com.todddavies.components.progressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

public class ProgressWheel extends View {

    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int barLength;
    private int progress;

    public ProgressWheel(Context context) {
        super(context);
        rimPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStyle(Paint.Style.STROKE);
    }

    public void setBarLength(int barLength) {
        this.barLength = barLength;
    }

    public void setBarColor(int color) {
        barPaint.setColor(color);
    }

    public void setBarWidth(int width) {
        barPaint.setStrokeWidth(width);
    }

    public void setRimWidth(int width) {
        rimPaint.setStrokeWidth(width);
    }

    public void setRimColor(int color) {
        rimPaint.setColor(color);
    }

    /**
     * @param progress the arc's sweep in degrees, 0 to 360
     */
    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = Math.max(rimPaint.getStrokeWidth(), barPaint.getStrokeWidth());
        RectF bounds = new RectF(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(bounds, 0, 360, false, rimPaint);
        // The arc is never shorter than the bar length, so a fresh wheel still shows its start.
        canvas.drawArc(bounds, -90, Math.max(progress, barLength), false, barPaint);
    }
}
