package com.mireza.makeup;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.OutputStream;

/**
 * Test helper: the host has no JPEG encoder behind YuvImage (compressToJpeg writes nothing), so
 * this one turns the NV21 frame into colours and compresses them through Bitmap, as a device does.
 */
@Implements(YuvImage.class)
public class ShadowYuvImage {
    @RealObject
    private YuvImage real;

    @Implementation
    protected boolean compressToJpeg(Rect r, int quality, OutputStream out) {
        byte[] d = real.getYuvData();
        int w = real.getWidth(), size = w * real.getHeight();
        Bitmap b = Bitmap.createBitmap(r.width(), r.height(), Bitmap.Config.ARGB_8888);
        for (int y = r.top; y < r.bottom; y++)
            for (int x = r.left; x < r.right; x++) {
                int lum = d[y * w + x] & 0xFF, uv = size + (y / 2) * w + (x & ~1);
                int v = (d[uv] & 0xFF) - 128, u = (d[uv + 1] & 0xFF) - 128;
                b.setPixel(x - r.left, y - r.top, Color.rgb(clamp(lum + 1.402 * v),
                        clamp(lum - 0.344 * u - 0.714 * v), clamp(lum + 1.772 * u)));
            }
        return b.compress(Bitmap.CompressFormat.JPEG, quality, out);
    }

    private static int clamp(double c) {
        return (int) Math.max(0, Math.min(255, c));
    }
}
