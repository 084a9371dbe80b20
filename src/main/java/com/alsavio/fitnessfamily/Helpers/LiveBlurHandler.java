/*
 * Produces a blurred background: the wrapper view is drawn into a downsampled bitmap, and the part
 * under blurredView is cropped out, blurred with StackBlur at radius 6 and set as blurredView's
 * background. updateBlurViewIfNeeded draws at 1/50 scale only while isUpdated is false, whereas
 * updateBlurView and showBlur redraw on every call at the sample they pass. isWorking skips a new
 * draw while one is in progress, and the fades only animate blurredView's alpha.
 */
package com.alsavio.fitnessfamily.Helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.support.v8.renderscript.RenderScript;
import android.view.View;

import com.alsavio.fitnessfamily.Views.blur.algorithms.StackBlur;

import java.util.concurrent.atomic.AtomicBoolean;

public class LiveBlurHandler {
    private RenderScript renderScript;
    private static final int IN_SAMPLE_SIZE = 50;
    private static final int RADIUS = 6;

    static {
        System.loadLibrary("RSSupport");
    }

    private Bitmap dest;
    private View view;
    private View blurredView;
    private Context mCtx;

    private AtomicBoolean isWorking = new AtomicBoolean(false);
    public boolean isUpdated = false;

    public LiveBlurHandler(Context ctx, View wrapper, View blurredView) {
        this.view = wrapper;
        this.blurredView = blurredView;
        mCtx = ctx;
        renderScript = RenderScript.create(ctx);
    }


    private View getView() {
        return view;
    }


    public boolean updateBlurViewIfNeeded() {
        return updateBlur(false, IN_SAMPLE_SIZE);
    }

    public boolean updateBlurView(int sample) {
        return updateBlur(true, sample);
    }

    /**
     * needed forces a redraw even after isUpdated was set; every early exit and every exception
     * returns false.
     */
    private boolean updateBlur(boolean needed, int sample) {

        boolean result = false;
        if (!isUpdated || needed) {

            try {
                // A zero-sized blurredView is skipped because the crop would ask
                // Bitmap.createBitmap for a zero-width or zero-height bitmap.
                if (getView() == null || isWorking.get()
                        || blurredView.getWidth() == 0 || blurredView.getHeight() ==0)
                    return result;

                isWorking.compareAndSet(false, true);
                dest = drawViewToBitmap(dest, view, sample);
                blurredView.setBackgroundDrawable(
                        new BitmapDrawable(mCtx.getResources(), BlurUtil
                                .blur(renderScript, mCtx, crop(dest.copy(dest.getConfig(), true),
                                        blurredView, sample), RADIUS)));

                // Reached only on success; if the draw or blur throws, the catch clears isWorking
                // so that later calls draw again.
                isWorking.compareAndSet(true, false);
                isUpdated = true;
                result = true;
            } catch (Exception e) {
                isWorking.set(false);
                android.util.Log.e("", "Could not create blur view", e);
            }
        }
        return result;
    }

    private Bitmap drawViewToBitmap(Bitmap dest, View wrapperView, int downSampling) {
        // Example: a 1080x1920 view with downSampling 50 gives scale 0.02 and a 22x38 bitmap (21.6
        // and 38.4 rounded). dest is reused while that size stays the same, and the canvas scale
        // makes the full view fit it.
        float scale = (float) 1 / (float) downSampling;
        int viewWidth = wrapperView.getWidth();
        int viewHeight = wrapperView.getHeight();

        int bmpWidth = Math.round(viewWidth * scale);
        int bmpHeight = Math.round(viewHeight * scale);

        if (dest == null || dest.getWidth() != bmpWidth || dest.getHeight() != bmpHeight) {
            dest = Bitmap.createBitmap(bmpWidth,
                    bmpHeight, Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(dest);
        if (downSampling > 1) {
            canvas.scale(scale, scale);
        }

        wrapperView.draw(canvas);

        return dest;
    }

    private Bitmap crop(Bitmap srcBmp, View canvasView, int downsampling) {
        float scale = (float) 1 / (float) downsampling;
        // blurredView's x and y are relative to its parent and are scaled the same way; for
        // example, x 100 and y 400 with a 1080x300 view at sample 8 crop a 135x37 region from (12,
        // 50).
        return Bitmap.createBitmap(srcBmp, (int) Math.floor(canvasView.getX() * scale),
                (int) Math.floor(canvasView.getY() * scale), (int) Math.floor(canvasView.getWidth() * scale),
                (int) Math.floor(canvasView.getHeight() * scale));
    }

    public static class BlurUtil {

        public static Bitmap blur(RenderScript rs, Context ctx, Bitmap bitmap, int radius) {
            return new StackBlur().blur(radius, bitmap);
        }

    }

    public void setAlpha(float alpha) {
        blurredView.setAlpha(alpha);
    }


    public void showBlur() {
        updateBlurView(8);
        blurredView.animate().alpha(1).setDuration(500).start();

    }

    public void hideBlur() {
        blurredView.animate().alpha(0).setDuration(500).start();
    }

    public float getAlpha() {
        return blurredView.getAlpha();
    }
}
