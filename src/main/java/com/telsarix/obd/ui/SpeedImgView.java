/*
 * An image view that draws a needle over the speed dial background. The needle is rotated about
 * the view centre by -83 + speed * 1.0125 degrees, so 0 points to -83 degrees, 120 to 38.5 degrees
 * and the 250 maximum to 170.125 degrees. setCurentSpeed caps values above maxSpeed and triggers a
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

public class SpeedImgView extends AppCompatImageView {

    Bitmap needleBitmap;
    private int currentSpeed = 0;
    private int maxSpeed = 250;

    /**
     * For a view made in code; it loads the needle as the layout constructors do.
     */
    public SpeedImgView(Context context) {
        super(context);
        loadNeedle();
    }

    public SpeedImgView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadNeedle();
    }

    public SpeedImgView(Context context, AttributeSet attrs, int defStyleAttr) {

        super(context, attrs, defStyleAttr);
        loadNeedle();
    }

    private void loadNeedle() {
        Resources r = this.getResources();
        needleBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.niddle_2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        setBackgroundResource(R.drawable.dialer_speed);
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
        float angle = -83 + this.currentSpeed * 1.0125f; // degrees per speed unit
        canvas.rotate(angle, width / 2, height / 2);
        canvas.drawBitmap(needleBitmap, width / 2 - (w - rounded), height / 2 - (h - rounded), null);
        canvas.restore();
    }

    public void setCurentSpeed(int speed) {
        // Only the upper limit is capped. Negative values pass through and give angles below -83.
        if (speed > maxSpeed) {
            currentSpeed = maxSpeed;
        } else {
            currentSpeed = speed;
        }
        invalidate();
    }
}
