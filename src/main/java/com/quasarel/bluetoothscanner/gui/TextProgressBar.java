/*
 * A ProgressBar that paints one line of text over its own drawing: onDraw lets the superclass draw
 * the bar first, then draws the stored text centered horizontally with the stored Paint. setText
 * and onDraw both lock the instance, and each setter calls drawableStateChanged after storing its
 * value.
 */
package com.quasarel.bluetoothscanner.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import kotlin.jvm.internal.Intrinsics;

public final class TextProgressBar extends ProgressBar {
    private String text;
    private Paint paint;
    private Rect textBounds;

    public TextProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(attrs, "attrs");
        this.text = "";
        // initPaint assigns paint itself and returns that same object, so this line stores it a
        // second time.
        this.paint = this.initPaint();
        this.textBounds = new Rect();
    }

    private Paint initPaint() {
        this.paint = new Paint();
        // setTextColor replaces the white.
        this.paint.setColor(Color.WHITE);
        this.paint.setAntiAlias(true);
        this.paint.setTextAlign(Paint.Align.CENTER);
        return this.paint;
    }

    public final String getText() {
        return this.text;
    }

    public final synchronized void setText(String text) {
        Intrinsics.checkNotNullParameter(text, "text");
        this.text = text;
        this.drawableStateChanged();
    }

    public final void setTextColor(int color) {
        this.paint.setColor(color);
        this.drawableStateChanged();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");

        super.onDraw(canvas);
        this.paint.getTextBounds(this.text, 0, this.text.length(), this.textBounds);
        // Text size and baseline both use 90% of the height; a 40 px tall bar gets 36 px text with
        // its baseline at y = 36.
        this.paint.setTextSize((float) (this.getHeight() * 0.9));
        // Integer division runs before the cast, so width 101 gives x = 50, not 50.5.
        float x = (float)(this.getWidth() / 2);
        float y = (float) (this.getHeight() * 0.9);
        canvas.drawText(this.text, x, y, this.paint);
    }
}
