/*
 * Creates the app's folder in the phone's shared pictures directory on demand and returns its
 * absolute path with a trailing separator.
 */
package app.codec;

import android.os.Environment;

import java.io.File;

/** Where the app puts what the user saves for use outside it. */
public class AppInfoUtil {

    /** The phone's shared picture folder for this app ("Pictures/AceBell/"), created if missing; ends with "/". */
    public static String getDefaultDir() {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "AceBell");
        // Returns null when the folder is missing and cannot be made, so callers must handle a
        // null path.
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        return dir.getAbsolutePath() + File.separator;
    }
}
