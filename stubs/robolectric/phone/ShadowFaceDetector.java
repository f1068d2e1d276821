// Stand-in for the phone's face detector (android.media.FaceDetector's native part), which Robolectric
// lacks. The Java part keeps its checks of size and face count. A frame that holds both light and dark
// pixels (luminance under 128) has one face, at the centre of the dark pixels' bounding box, with an
// eye distance of a third of that box's width.
package phone;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.FaceDetector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@Implements(FaceDetector.class)
public class ShadowFaceDetector {
    private float midX;
    private float midY;
    private float eyesDist;
    private float confidence;

    @Implementation
    protected int fft_detect(Bitmap bitmap) {
        if (bitmap.getConfig() != Bitmap.Config.RGB_565) {
            throw new IllegalArgumentException("Only RGB_565 bitmaps are supported");
        }
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int left = width, top = height, right = -1, bottom = -1, dark = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = pixels[y * width + x];
                if (299 * Color.red(c) + 587 * Color.green(c) + 114 * Color.blue(c) < 128 * 1000) {
                    dark++;
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        if (dark == 0 || dark == pixels.length) {
            return 0;
        }
        midX = (left + right) / 2f;
        midY = (top + bottom) / 2f;
        eyesDist = (right - left + 1) / 3f;
        confidence = (float) dark / ((right - left + 1) * (bottom - top + 1));
        return 1;
    }

    @Implementation
    protected void fft_get_face(FaceDetector.Face face, int index) {
        ReflectionHelpers.setField(face, "mMidPointX", midX);
        ReflectionHelpers.setField(face, "mMidPointY", midY);
        ReflectionHelpers.setField(face, "mEyesDist", eyesDist);
        ReflectionHelpers.setField(face, "mConfidence", confidence);
    }
}
