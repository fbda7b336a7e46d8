/*
 * Queries the phone's picture store on a new thread, turns each row into an AlbumBean and hands
 * the finished list to the caller on the main thread. The background thread keeps the query off
 * the UI. The main-thread post lets the callback update views directly.
 */
package app.codec;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;

import com.raltazo.acebell.bean.AlbumBean;

import java.util.ArrayList;
import java.util.List;

/** Reads the phone's own pictures (the media store) in the background for the photo picker. */
public class AlbumLoader {

    public interface AlbumLoadCallback {
        /** On the main thread: the phone's pictures, newest first, each unselected (2). */
        void onAlbumsLoaded(List<AlbumBean> albums);
    }

    public static void loadAlbums(final Activity activity, Bundle args, final AlbumLoadCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<AlbumBean> albums = new ArrayList<>();
                String[] cols = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATE_ADDED};
                // The sort order on date added, descending, gives the newest-first list.
                // Try-with-resources closes the cursor even when reading a row throws.
                try (Cursor c = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cols,
                        null, null, MediaStore.Images.Media.DATE_ADDED + " DESC")) {
                    // A null cursor, when no provider answered, leaves the list empty instead of
                    // failing.
                    while (c != null && c.moveToNext()) {
                        AlbumBean bean = new AlbumBean();
                        bean.setPath(c.getString(0));
                        bean.setName(c.getString(1));
                        // The store keeps date added in seconds, so it is scaled to milliseconds:
                        // 1700000000 becomes 1700000000000.
                        bean.setTime(c.getLong(2) * 1000L);
                        bean.setIsCheckOrVisi(2);
                        albums.add(bean);
                    }
                } catch (RuntimeException e) {
                    // A read failure is only logged. Rows read before the failure are still
                    // delivered.
                    Log.i("aaaa", "phone pictures not readable:" + e);
                }
                // The callback is always posted, even with an empty list, so a caller waiting for
                // pictures is never left hanging.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onAlbumsLoaded(albums);
                    }
                });
            }
        }, "album-loader").start();
    }
}
