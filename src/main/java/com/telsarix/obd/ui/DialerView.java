/*
 * Draws a dial made of a background bitmap, the current value as text, and a needle bitmap rotated
 * about the dial centre by angleOfDeviation + currentValue * scaleFactor. initialize must run
 * first: until both bitmaps exist, draw skips the custom painting. The text shows "NA" until
 * setCurrentValue is called.
 */
package com.telsarix.obd.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

public class DialerView extends View {

    private Paint paint;

    private float currentValue = 0;
    private float angleOfDeviation = -83;
    private float scaleFactor = 0;
    private String multiplierText = null;
    private boolean hasValue = false;

    private int screenWidth, screenHeight;
    private int dialSize;

    private Bitmap dialBitmap, needleBitmap;

    public DialerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

    }

    public DialerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DialerView(Context context) {
        super(context);
    }

    public void initialize(int backResource, int foreResource) {

        this.dialBitmap = BitmapFactory.decodeResource(getResources(), backResource);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        this.screenWidth = metrics.widthPixels;
        this.screenHeight = metrics.heightPixels;
        Resources r = getResources();
        // The dial is the screen width minus 150dp on each side of the square. For example, at
        // 1080px wide and density 3, 150dp is 450px, which gives a 630px dial.
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, r.getDisplayMetrics());
        dialSize = screenWidth - px;
        this.dialBitmap = Bitmap.createScaledBitmap(this.dialBitmap, dialSize, dialSize, false);
        this.needleBitmap = BitmapFactory.decodeResource(getResources(), foreResource);
        this.paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        int txtSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, r.getDisplayMetrics());
        paint.setTextSize(txtSize);
    }

    @Override
    public void draw(Canvas canvas) {

        if (dialBitmap != null && needleBitmap != null) {
            int w = this.needleBitmap.getWidth();
            int h = this.needleBitmap.getHeight();
            // Picks the needle's pivot inside its bitmap. For a 100px-wide needle, rounded is 78 /
            // 2 = 39 and n is 61, so the point 61px from the needle's left edge and h - 39 from
            // its top is drawn on the dial centre.
            int rounded = (int) (w * 0.787234);
            int m = h;
            int n = w;
            rounded = rounded / 2;
            m = m - rounded;
            n = n - rounded;
            int half = dialSize / 2;
            // The dial is drawn 35px down, which is why the rotation pivot below is half + 35.
            canvas.drawBitmap(this.dialBitmap, 0, 35, null);
            String displayText;
            // Whole values are shown without decimals, so 42.0 shows "42" and 3.14159 shows
            // "3.14". String.format uses the default locale.
            if (hasValue)
                displayText = (currentValue % 1 == 0) ? Integer.toString((int) currentValue) : String.format("%.2f", currentValue);
            else
                displayText = "NA";

            // The text position comes from screen height, not from dialSize.
            canvas.drawText(displayText, half - 40, screenHeight / 4 + 50, paint);
            // Saving and restoring the canvas confines the rotation to the needle.
            canvas.save(Canvas.MATRIX_SAVE_FLAG);
            // For example, with angleOfDeviation -83, scaleFactor 2 and value 50, the needle turns
            // to 17 degrees.
            canvas.rotate(angleOfDeviation + (this.currentValue * scaleFactor), half, half + 35);
            canvas.drawBitmap(this.needleBitmap, half - n, 35 + (half - m), null);
            canvas.restore();
        }
        // super.draw runs after the custom painting, so anything it paints, such as a background,
        // lands on top of the dial.
        super.draw(canvas);
    }

    public void setAngleOfDeviation(float angleOfDeviation) {
        this.angleOfDeviation = angleOfDeviation;
    }

    /**
     * Does not call invalidate, so the value shows on the next redraw.
     */
    public void setCurrentValue(float currentVal) {
        this.currentValue = currentVal;
        this.hasValue = true;
    }

    public void setMultiplierTextDisplay(String multiplierText) {
        this.multiplierText = multiplierText;
    }

    public void setScaleFactor(float scaleFact) {
        scaleFactor = scaleFact;
    }
}
