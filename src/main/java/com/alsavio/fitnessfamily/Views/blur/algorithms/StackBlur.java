package com.alsavio.fitnessfamily.Views.blur.algorithms;

import android.graphics.Bitmap;

/**
 * Stack blur: a horizontal then a vertical pass of a triangle-weighted kernel (weights 1..r+1..1),
 * each kept as running sums so that the cost does not grow with the radius. Edges repeat the
 * border pixel.
 */
public class StackBlur {

    public Bitmap blur(int radius, Bitmap original) {
        int w = original.getWidth();
        int h = original.getHeight();
        int[] pixels = new int[w * h];
        original.getPixels(pixels, 0, w, 0, 0, w, h);
        if (radius > 0) {
            int[] line = new int[Math.max(w, h)];
            for (int y = 0; y < h; y++) {
                blurLine(pixels, y * w, 1, w, radius, line);
            }
            for (int x = 0; x < w; x++) {
                blurLine(pixels, x, w, h, radius, line);
            }
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    /**
     * Blurs the n pixels at start, start + step, ... in place, each ARGB channel on its own. With
     * sum the weighted sum at x, it moves on as sum += (p[x+1] + ... + p[x+r+1]) - (p[x-r] + ... + p[x]).
     */
    private static void blurLine(int[] pixels, int start, int step, int n, int radius, int[] line) {
        for (int i = 0; i < n; i++) {
            line[i] = pixels[start + i * step];
        }
        int divisor = (radius + 1) * (radius + 1);
        for (int shift = 0; shift < 32; shift += 8) {
            long sum = 0;
            long sumOut = 0;
            long sumIn = 0;
            for (int i = -radius; i <= radius; i++) {
                int value = channel(line, i, n, shift);
                sum += (radius + 1 - Math.abs(i)) * value;
                if (i <= 0) {
                    sumOut += value;
                }
            }
            for (int i = 1; i <= radius + 1; i++) {
                sumIn += channel(line, i, n, shift);
            }
            for (int x = 0; x < n; x++) {
                int index = start + x * step;
                int blurred = (int) (sum / divisor);
                pixels[index] = (pixels[index] & ~(0xff << shift)) | (blurred << shift);
                sum += sumIn - sumOut;
                sumOut += channel(line, x + 1, n, shift) - channel(line, x - radius, n, shift);
                sumIn += channel(line, x + radius + 2, n, shift) - channel(line, x + 1, n, shift);
            }
        }
    }

    private static int channel(int[] line, int i, int n, int shift) {
        return (line[Math.max(0, Math.min(n - 1, i))] >>> shift) & 0xff;
    }
}
