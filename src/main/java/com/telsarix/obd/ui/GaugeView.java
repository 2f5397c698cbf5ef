/*
 * Draws a horizontal scale across the screen width minus 85dp. The width is split into
 * divisionCount equal gaps, each with a major tick, a number label and four minor ticks, and a
 * mark sits at the right end. The setters do not call invalidate, so changes show on the next
 * redraw.
 */
package com.telsarix.obd.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

public class GaugeView extends View {
    private int divisionCount = 6;
    private int startingValue = 0;

    @Override
    protected void onDraw(Canvas canvas) {

        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        float widthDiff = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 85, metrics);
        float width = metrics.widthPixels - widthDiff;
        Path path = new Path();
        // This mark sits at the right end of the scale width.
        path.addRect(width - 4, 0, width, 15, Path.Direction.CW);
        canvas.drawPath(path, paint);
        paint.setTextSize(20);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(20);
        float x = 0;
        float xOffset = 0;
        // For example, a 1000px width with 6 divisions gives 166.67px gaps and 41.67px minor
        // steps.
        float gap = width / (float) divisionCount;
        float innerGap = gap / 4;
        // Labels start at startingValue at the left edge. With 6 divisions starting at 2, labels 2
        // to 6 span only four gaps. The last label is drawn without a tick and ends the loop.
        for (int i = startingValue; i < divisionCount + 1; i++) {
            // The first tick at 0 runs rightward from x, so it is not cut off at the edge. The
            // others are centred on x.
            if (i == 0) {
                canvas.drawRect(x, 0, x + 4, 15, paint);
                canvas.drawText(String.valueOf(i), xOffset, 35, paint);
            } else if (i < divisionCount) {
                canvas.drawRect(x - 2, 0, x + 2, 15, paint);
                canvas.drawText(String.valueOf(i), xOffset, 35, paint);
            } else {
                canvas.drawText(String.valueOf(i), xOffset - 5, 35, paint);
                break;
            }
            // The fourth minor tick lands on the next major position, so x moves forward one full
            // gap per division.
            for (int j = 0; j < 4; j++) {
                x += innerGap;
                canvas.drawRect(x - 1.5f, 0, x + 1.5f, 10, paint);
            }
            // The next label starts 5px left of its tick.
            xOffset = x - 5;

        }

        super.onDraw(canvas);
    }

    public GaugeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public GaugeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GaugeView(Context context) {
        super(context);
    }

    // Number of divisions
    public void setNoOfDivision(int noOfDivision) {
        this.divisionCount = noOfDivision;
    }

    // Starting value
    public void setStartingVal(int startingVal) {
        this.startingValue = startingVal;
    }
}
