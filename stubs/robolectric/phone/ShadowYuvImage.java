// Stand-in for the phone's JPEG encoder of camera frames (YuvImage's native part), which writes
// nothing under Robolectric: it writes the Y (luminance) plane of the rectangle as a grey JPEG.
package phone;

import java.awt.image.BufferedImage;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(YuvImage.class)
public class ShadowYuvImage {
    /**
     * The format and tempStorage arguments are ignored, and only plane 0 is read through
     * offsets[0] and strides[0], whereas the platform encoder writes a colour JPEG.
     */
    @Implementation
    protected static boolean nativeCompressToJpeg(byte[] yuv, int format, int width, int height, int[] offsets,
            int[] strides, int quality, OutputStream stream, byte[] tempStorage) {
        BufferedImage grey = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                grey.getRaster().setSample(x, y, 0, yuv[offsets[0] + y * strides[0] + x] & 0xff);
            }
        }
        try {
            ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(quality / 100f);
            ImageOutputStream out = ImageIO.createImageOutputStream(stream);
            writer.setOutput(out);
            writer.write(null, new IIOImage(grey, null, null), param);
            out.flush();
            writer.dispose();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
