// Stand-in for the host's part (Robolectric, not rebuilt): its legacy Bitmap shadow copies pixels from
// a buffer only for 4-byte configs; this one also reads RGB_565 buffers (two bytes a pixel, low byte
// first), as Android does. The native graphics runtime that would do it has no Linux Arm build.
package cn.valririo.xundian.standin;

import android.graphics.Bitmap;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyBitmap;

@Implements(value = Bitmap.class, isInAndroidSdk = false)
public class ShadowRgb565Bitmap extends ShadowLegacyBitmap {
    @Implementation
    @Override
    protected void copyPixelsFromBuffer(Buffer source) {
        if (realBitmap.getConfig() != Bitmap.Config.RGB_565) {
            super.copyPixelsFromBuffer(source);
            return;
        }
        // Android also accepts ShortBuffer and IntBuffer sources; here any source that is not a
        // ByteBuffer throws ClassCastException.
        ByteBuffer bytes = (ByteBuffer) source;
        int[] colors = new int[realBitmap.getWidth() * realBitmap.getHeight()];
        for (int i = 0; i < colors.length; i++) {
            // A buffer that is too short throws BufferUnderflowException here; Android throws
            // RuntimeException before copying anything.
            int pixel = (bytes.get() & 0xff) | (bytes.get() & 0xff) << 8;
            int r = pixel >> 11 & 0x1f;
            int g = pixel >> 5 & 0x3f;
            int b = pixel & 0x1f;
            colors[i] = 0xff000000 | (r << 3 | r >> 2) << 16 | (g << 2 | g >> 4) << 8 | (b << 3 | b >> 2);
        }
        realBitmap.setPixels(colors, 0, realBitmap.getWidth(), 0, 0, realBitmap.getWidth(), realBitmap.getHeight());
    }
}
