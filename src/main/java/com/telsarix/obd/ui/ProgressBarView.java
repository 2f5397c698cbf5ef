/*
 * Draws a row of rectangular segments laid out by buildSegments, each one white or in the
 * R.color.select colour set by setLitSegments. buildSegments must run before setLitSegments,
 * because the paints are null until then. Each segment's top edge rises a little more than the
 * previous one, while all bottoms stay on the same line.
 */
package com.telsarix.obd.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.telsarix.obd.R;

public class ProgressBarView extends View {
    /**
     * The default of 16 is replaced by width / 16 in buildSegments.
     */
    public int segmentCount = 16;
    private int lastSegment = segmentCount - 1;
    private Path[] segmentPaths = null;
    private Paint[] segmentPaints = null;

    /**
     * With the defaults 16 and 15, this gives 64 + 56 + 4 = 124.
     */
    private int getCenterHorizontalLeftLen() {
        // Uses this bar's counts, which buildSegments sets from its width.
        return segmentCount / 2 * 8 + lastSegment / 2 * 8 + 4;
    }

    public ProgressBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ProgressBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProgressBarView(Context context) {
        super(context);
    }

    /**
     * Segments below lit get the select colour and the rest stay white. lit <= 0 leaves all of
     * them white, and lit >= segmentCount lights all of them.
     */
    public void setLitSegments(int lit) {
        for (int i = 0; i < segmentCount; ++i) {
            if (i < lit) {
                segmentPaints[i].setColor(getContext().getResources().getColor(R.color.select));
            } else {
                segmentPaints[i].setColor(Color.WHITE);
            }
        }
        this.invalidate();
    }

    /**
     * Set the location and the width of the control.
     *
     * @param pos   The screen location of the view where it will be drawn.
     * @param width The width of the view.
     */
    public void buildSegments(int[] pos, int width) {
        float x1 = pos[0];
        float y1 = pos[1];
        double r, delta;
        // r is the slope, in radians of atan2, that each segment's top rises by per 8px step.
        r = Math.atan2(210, width) - 0.0035;

        // Each segment takes 16px: 8px of bar and an 8px gap. So a 320px width gives 20 segments
        // spanning the whole width.
        segmentCount = width / 16;
        lastSegment = segmentCount + 1;
        delta = 0.0005;
        float width0 = 8.0f;
        float height1 = 10.0f;
        float x2, y3;
        // With 20 segments midCount is 5, which splits the row into quarters for the growth rates
        // below.
        int midCount = segmentCount / 4;
        // The arrays are allocated again when a later call with a wider width needs more segments.
        if (segmentPaths == null || segmentPaths.length < segmentCount)
            segmentPaths = new Path[segmentCount];
        if (segmentPaints == null || segmentPaints.length < segmentCount)
            segmentPaints = new Paint[segmentCount];
        for (int i = 0; i < segmentCount; ++i) {
            x2 = x1 + width0;
            y3 = pos[1];
            // The first top is 10px above pos[1], and each later top rises by 8 * r. All bottoms
            // stay at pos[1].
            if (i == 0)
                y1 = y1 - height1;
            Path path = new Path();
            path.addRect(x1, y1, x2, y3, Path.Direction.CW);
            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            x1 = x2 + width0;
            y1 = (float) (y1 - width0 * r);
            // The slope's growth step is 0.0005, then 0.001, then 0.002 in the later quarters.
            // Boundary indices such as midCount * 2 keep the previous step.
            if (i > midCount && i < midCount * 2) {
                delta = 0.0005;
            } else if (i > midCount * 2 && i < midCount * 3) {
                delta = 0.001;
            } else if (i > midCount * 3)
                delta = 0.002;
            // Adding delta * i makes the slope grow faster along the row. At i = 0 it does not
            // change.
            r = r + delta * i;
            System.out.println("Angle " + r);
            segmentPaints[i] = paint;
            segmentPaths[i] = path;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (segmentPaths != null && segmentPaints != null) {
            // Only the first segmentCount entries are drawn, because the arrays can be longer
            // after an earlier, wider build.
            for (int i = 0; i < segmentCount; ++i)
                canvas.drawPath(segmentPaths[i], segmentPaints[i]);
        }

        super.onDraw(canvas);
    }
}
