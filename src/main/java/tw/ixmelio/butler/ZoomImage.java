/*
 * Shows a bitmap fitted and centred in the view, zoomed by pinch between 1x and 5x and panned by
 * one finger while zoomed. The scale listener changes the scale and clears the pan offset.
 * onTouchEvent passes every event to the detector before handling moves itself. onDraw combines
 * the fit factor, scale and offset on each redraw.
 */
package tw.ixmelio.butler;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

public final class ZoomImage extends View {
    private final Bitmap bitmap;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final ScaleGestureDetector detector;

    private float scale = 1;
    private float x, y, dx, dy;

    ZoomImage(Context context, Bitmap bitmap) {
        super(context);
        this.bitmap = bitmap;
        setContentDescription("圖片預覽，可雙指縮放");
        detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the product to 1..5: for example, 4 times a factor of 1.5 gives 6, which
                // is held at 5.
                scale = Math.max(1, Math.min(5, scale * detector.getScaleFactor()));
                if (scale == 1) {
                    // Back at fit size, the image is re-centred.
                    dx = dy = 0;
                }
                invalidate();
                return true;
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The fit factor keeps the whole bitmap visible: a 1000x500 bitmap in a 500x500 view gives
        // min(0.5, 1) = 0.5.
        final var f = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        canvas.save();
        canvas.translate(getWidth() / 2.0F + dx, getHeight() / 2.0F + dy);
        canvas.scale(f * scale, f * scale);
        // The bitmap is drawn centred on the origin, so zoom grows about the view centre shifted
        // by the pan.
        canvas.drawBitmap(bitmap, -bitmap.getWidth() / 2.0F, -bitmap.getHeight() / 2.0F, paint);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        detector.onTouchEvent(event);
        // Moves during a pinch do not pan, since the detector is already using them to scale.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Only the touch point is recorded below.
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !detector.isInProgress()) {
            if (scale > 1) {
                dx += event.getX() - x;
                dy += event.getY() - y;
                invalidate();
            }
        } else {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                // Each lift of the last finger reports a click.
                performClick();
            } else if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
                // The finger that stays goes on panning from where it is now.
                final var i = event.getActionIndex() == 0 ? 1 : 0;
                x = event.getX(i);
                y = event.getY(i);
            }
            return true;
        }
        // Updated on every down and pan move, even unzoomed, so each pan adds only the shift since
        // the previous event.
        x = event.getX();
        y = event.getY();
        return true;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }
}
