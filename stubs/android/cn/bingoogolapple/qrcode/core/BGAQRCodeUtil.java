// Stand-in for BGAQRCodeUtil of BGAQRCode (cn.bingoogolapple.qrcode.core, cn.bingoogolapple:bga-qrcode-core),
// which Maven Central does not serve. Only the member the app calls (the QR code size of the Wi-Fi
// setup screen): dp to pixels.
package cn.bingoogolapple.qrcode.core;

import android.content.Context;
import android.util.TypedValue;

public class BGAQRCodeUtil {

    /** dpValue density-independent pixels in pixels of this screen. */
    public static int dp2px(Context context, float dpValue) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, context.getResources().getDisplayMetrics());
    }
}
