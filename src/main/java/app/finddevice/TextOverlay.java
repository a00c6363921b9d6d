/*
 * Map overlay that draws one fixed line of text at the centre of the map view, in a colour chosen
 * at construction.
 */
package app.finddevice;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.osmdroid.views.overlay.Overlay;

import org.osmdroid.views.MapView;

public final class TextOverlay extends Overlay {
    private final String text;
    private final int color;
    private final Paint paint;

    public TextOverlay (String text, int color) {

        this.text = text;
        this.color = color;
        Paint paint = new Paint();
        paint.setColor(this.color);
        paint.setTextSize(40.0F);
        // Centre alignment makes the x given to drawText the middle of the text.
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setAntiAlias(true);
        paint.setShadowLayer(4.0F, 2.0F, 2.0F, Color.BLACK);
        this.paint = paint;
    }

    @Override
    public void draw (Canvas canvas, MapView mapView, boolean shadow) {

        // Returning on the shadow pass means the text is drawn only on the normal pass.
        if (shadow) return;

        float x = mapView.getWidth() / 2.0F;
        // y is the text baseline, so the text sits just above the vertical centre.
        float y = mapView.getHeight() / 2.0F;
        canvas.drawText(text, x, y, this.paint);
    }
}
