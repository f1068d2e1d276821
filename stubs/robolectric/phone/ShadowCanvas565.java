// Part of the Robolectric host: its legacy canvas draws only ARGB_8888 bitmaps, while a phone also
// draws RGB_565 ones (camera frames decoded for the face detector). Such a bitmap is drawn from an
// ARGB_8888 bitmap of its pixels.
package phone;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyCanvas;

@Implements(Canvas.class)
public class ShadowCanvas565 extends ShadowLegacyCanvas {
    @Override
    @Implementation
    protected void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
        // A real canvas draws RGB_565 bitmaps as they are.
        if (bitmap.getConfig() == Bitmap.Config.RGB_565) {
            int width = bitmap.getWidth(), height = bitmap.getHeight();
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        }
        super.drawBitmap(bitmap, left, top, paint);
    }
}
