// Stand-in for CaptureActivity of the QR-scanner library the app starts by class name
// (com.google.zxing.activity.CaptureActivity), which no package registry serves; the camera it reads
// is a device that can't be had here. The camera's place is taken by a picture: the image file named
// by the Java system property "acebell.camera" (what the camera sees). The QR code in it is read with
// zxing core and handed back as the extra "RESULT" with RESULT_OK, as the callers read it; with no
// picture, or no code in it, the screen closes with RESULT_CANCELED.
package com.google.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

public class CaptureActivity extends Activity {

    /** The setting naming the picture in front of the camera. */
    public static final String CAMERA_PROPERTY = "acebell.camera";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String text = read(System.getProperty(CAMERA_PROPERTY));
        if (text == null) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putExtra("RESULT", text));
        }
        finish();
    }

    /** The text of the QR code in the picture at path; null when there is no picture or no code in it. */
    private static String read(String path) {
        Bitmap picture = path == null ? null : BitmapFactory.decodeFile(path);
        if (picture == null) {
            Log.i("capture", "no picture in front of the camera (" + CAMERA_PROPERTY + "=" + path + ")");
            return null;
        }
        int width = picture.getWidth();
        int height = picture.getHeight();
        int[] pixels = new int[width * height];
        picture.getPixels(pixels, 0, width, 0, 0, width, height);
        try {
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)))).getText();
        } catch (ReaderException e) {
            Log.i("capture", "no QR code in " + path);
            return null;
        }
    }
}
