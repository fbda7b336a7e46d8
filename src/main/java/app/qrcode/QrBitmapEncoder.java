/*
 * Turns a string into a square QR code bitmap in one static call. zxing builds a module matrix at
 * the requested size, with the "UTF-8" character set and a one-module margin. Each matrix cell
 * then becomes one ARGB pixel: the given color where the module is set and white elsewhere. Any
 * encoding or argument failure is logged and turned into a null result, so callers must handle
 * null.
 */
package app.qrcode;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.EnumMap;
import java.util.Map;

/** Draws a QR code (zxing) as a square bitmap. */
public class QrBitmapEncoder {

    /** The QR code of content, size x size pixels, in color on white; null if it cannot be encoded. */
    public static Bitmap encode(String content, int size, int color) {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, 1);
        try {
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints);
            // The pixels are stored row by row, so for size 200 the cell (x 3, y 5) lands at
            // 5*200+3 = 1003.
            int[] pixels = new int[size * size];
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    pixels[y * size + x] = matrix.get(x, y) ? color : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, size, 0, 0, size, size);
            return bitmap;
        } catch (WriterException | IllegalArgumentException e) {
            Log.i("aaaa", "qr encode failed: " + e.getMessage());
            return null;
        }
    }
}
