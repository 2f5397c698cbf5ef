/*
 * An image view that draws a needle over the rpm dial background. The needle is rotated about the
 * view centre by -83 + rpm * 0.0151875 degrees, so 0 points to -83 degrees, 8000 to 38.5 degrees
 * and the 16000 maximum to 160 degrees. setCurentSpeed caps values above maxRpm and triggers a
 * redraw.
 */
package com.telsarix.obd.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.telsarix.obd.R;

public class RpmImgView extends AppCompatImageView {

    Bitmap needleBitmap;
    private int currentRpm = 0;
    private int maxRpm = 16000;

    /**
     * For a view made in code; it loads the needle as the layout constructors do.
     */
    public RpmImgView(Context context) {
        super(context);
        loadNeedle();
    }

    public RpmImgView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadNeedle();
    }

    public RpmImgView(Context context, AttributeSet attrs, int defStyleAttr) {

        super(context, attrs, defStyleAttr);
        loadNeedle();
    }

    private void loadNeedle() {
        Resources r = this.getResources();
        needleBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.niddle_2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        setBackgroundResource(R.drawable.rpm);
        canvas.save(Canvas.MATRIX_SAVE_FLAG);
        int width = this.getWidth();
        int height = this.getHeight();
        int w = needleBitmap.getWidth();
        int h = needleBitmap.getHeight();
        double needleWidth = w * 0.787234;
        int rounded = (int) (needleWidth);
        // For a 100px-wide needle, rounded is 39, so the point 61px from its left edge and h - 39
        // from its top sits on the view centre.
        rounded = rounded / 2;
        float angle = -83 + this.currentRpm * 0.0151875f; // degrees per rpm
        canvas.rotate(angle, width / 2, height / 2);
        canvas.drawBitmap(needleBitmap, width / 2 - (w - rounded), height / 2 - (h - rounded), null);
        canvas.restore();
    }

    public void setCurentSpeed(int speed) {
        // Only the upper limit is capped. Negative values pass through and give angles below -83.
        if (speed > this.maxRpm) {
            this.currentRpm = this.maxRpm;
        } else
            this.currentRpm = speed;
        this.invalidate();

    }

}
