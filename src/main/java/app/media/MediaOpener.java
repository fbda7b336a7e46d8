/*
 * Builds an ACTION_SEND chooser for one saved file and exposes the file through a content URI with
 * a read grant; failures are only logged.
 */
package app.media;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;

/** Hands a saved picture or video to the phone's share sheet. */
public class MediaOpener {

    /** The system share intent for the file: a picture as image/*, anything else as video/*. */
    public static void share(Context context, String path) {
        if (path == null) {
            return;
        }
        String lower = path.toLowerCase();
        boolean picture = lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg");
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType(picture ? "image/*" : "video/*");
        // Without this grant the receiving app could not open the content URI.
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            // a file the app saved, handed on through the app's FileProvider (res/xml/shared_files)
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(path));
            send.putExtra(Intent.EXTRA_STREAM, uri);
            context.startActivity(Intent.createChooser(send, null));
        } catch (ActivityNotFoundException | IllegalArgumentException e) {
            Log.i("aaaa", "cannot share " + path + ": " + e);
        }
    }
}
