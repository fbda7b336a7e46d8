// Stand-in for HuaweiApiAvailability of the Huawei HMS base SDK (com.huawei.hms.api, com.huawei.hms:base),
// which Maven Central does not serve. Only the members the app calls: it checks whether the HMS Core
// app is installed and recent enough, as the callers' "1 = not available" test expects. It offers no
// push service; see com.raltazo.acebell.hms.HmsPushReceiver.
package com.huawei.hms.api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

public class HuaweiApiAvailability {

    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;

    /** Package of the HMS Core app on Huawei phones. */
    private static final String HMS_PACKAGE = "com.huawei.hwid";

    private static final HuaweiApiAvailability INSTANCE = new HuaweiApiAvailability();

    public static HuaweiApiAvailability getInstance() {
        return INSTANCE;
    }

    /**
     * SUCCESS when HMS Core is installed at version minVersion or newer, SERVICE_VERSION_UPDATE_REQUIRED
     * when it is older, SERVICE_MISSING when it is not installed.
     */
    public int isHuaweiMobileServicesAvailable(Context context, int minVersion) {
        // Checks only installation and version; the HMS SDK also reports a disabled or invalid HMS
        // Core, with codes this stub never returns.
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(HMS_PACKAGE, 0);
            long version = Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
            return version >= minVersion ? SUCCESS : SERVICE_VERSION_UPDATE_REQUIRED;
        } catch (PackageManager.NameNotFoundException e) {
            return SERVICE_MISSING;
        }
    }
}
