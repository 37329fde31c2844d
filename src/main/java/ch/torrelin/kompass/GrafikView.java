/*
 * Draws the recorded track in WegAufzeichnungsService.weg as an elevation profile, with cumulative
 * distance across and altitude up. onDraw first walks the track to find the altitude range and
 * total distance, and derives the scale factors from them. A second pass then draws blue line
 * segments, dropping a point where its neighbours lie closer together. Every altitude is corrected
 * by the geoid value of the first point.
 */
package ch.torrelin.kompass;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.util.AttributeSet;
import android.view.View;

import java.text.DecimalFormat;
import java.util.List;

public class GrafikView extends View {
    static final DecimalFormat f2 = new DecimalFormat("00");
    private Paint paint;

    public GrafikView(Context context) {
        super(context);
        init(null, 0);
    }

    public GrafikView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public GrafikView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();

        int contentWidth = getWidth() - paddingLeft - paddingRight;
        int contentHeight = getHeight() - paddingTop - paddingBottom;
        paint.setColor(Color.BLACK);
        // Text size, the top and bottom margin fh and the left and right margin f10 are each one
        // twenty-fifth of the content size.
        paint.setTextSize(contentWidth / 25.f);
        float fh = contentHeight / 25.f;
        float f10 = contentWidth / 25.f;

        canvas.drawText("Hoehenprofil", contentWidth / 50.0f, contentHeight / 25.f, paint);

        int imax = WegAufzeichnungsService.weg.size();
        if (imax > 0) {
            List<Location> locList = WegAufzeichnungsService.weg;
            Location loc = locList.get(0);
            // The correction is computed once, for the first point, and subtracted from every
            // altitude, which is then truncated to whole metres.
            int geoidkorr = MainActivity.geoidcorrection(loc.getLatitude(), loc.getLongitude());
            int altmin = (int) (loc.getAltitude() - geoidkorr), altmax = altmin;
            double dist = 0;
            for (int i = 1; i < imax; i++) {
                loc = locList.get(i);
                Location loc1 = locList.get(i - 1);
                int alt = (int) (loc.getAltitude() - geoidkorr);
                double d = loc.distanceTo(loc1);
                if (alt > altmax) altmax = alt;
                if (alt < altmin) altmin = alt;
                dist += d;
            }
            // Forcing a span of at least 10 keeps yfakt finite on flat tracks. For example, altmin
            // 400 and altmax 405 become 400 and 410. With contentHeight 500 and fh 20, yfakt is
            // (500-40)/10 = 46, so altitude 405 lands at y = 500-20-5*46 = 250.
            if (altmax < altmin + 10) altmax = altmin + 10;
            double yfakt = (contentHeight - 2 * fh) / (altmax - altmin);
            double xfakt = (contentWidth - 2 * f10) / dist;
            loc = locList.get(0);
            int alt0 = (int) (loc.getAltitude() - geoidkorr);
            // Canvas y grows downward, so higher altitudes get smaller y, and altmin sits fh above
            // the bottom edge.
            float y1 = (float) (contentHeight - fh - (alt0 - altmin) * yfakt), x1 = f10, x = x1;
            float y = y1;
            dist = 0.;
            paint.setColor(Color.BLUE);
            for (int i = 1; i < imax; i++) {
                int j = i;
                loc = locList.get(i);
                Location loc1 = locList.get(i - 1);
                int alt = (int) (loc.getAltitude() - geoidkorr);
                double d, d1;
                d = loc.distanceTo(loc1);
                if (i < imax - 1) {
                    // naechsten Punkt ueberspringen, wenn der Vorgaenger naeher am uebernaechsten liegt
                    Location loc2 = locList.get(i + 1);
                    d1 = loc1.distanceTo(loc2);
                    // When point i-1 is closer to point i+1 than to point i, point i is dropped
                    // and the segment runs straight to i+1, using that shorter distance.
                    if (d1 < d) {
                        j++;
                        d = d1;
                        alt = (int) (loc2.getAltitude() - geoidkorr); // the vertex is point i+1
                    }
                }
                dist += d;
                x = (float) (f10 + dist * xfakt);
                y = (float) (contentHeight - fh - (alt - altmin) * yfakt);
                canvas.drawLine(x1, y1, x, y, paint);
                x1 = x;
                y1 = y;
                // Setting i to j lets the loop increment continue past a dropped point, so the
                // next segment starts at the vertex just drawn.
                i = j;
            }
        }
    }
}
