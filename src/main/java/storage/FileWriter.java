/*
 * Writes byte ranges through one FileOutputStream that lives from construction until close. After
 * a failed open or after close the stream is null, and write and close then quietly do nothing.
 */
package storage;

import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Appends raw bytes to a file (used to dump a received stream). Errors are only logged.
 */
public class FileWriter {
    private FileOutputStream out;

    public FileWriter(String path) {
        try {
            // Append mode keeps what earlier runs wrote to the same path; if opening fails, out
            // stays null.
            out = new FileOutputStream(path, true);
        } catch (IOException e) {
            Log.i("aaaa", "FileWriter open failed:" + e.toString());
        }
    }

    public void write(byte[] data, int offset, int length) {
        if (out == null) {
            return;
        }
        try {
            out.write(data, offset, length);
        } catch (IOException e) {
            Log.i("aaaa", "FileWriter write failed:" + e.toString());
        }
    }

    public void close() {
        if (out == null) {
            return;
        }
        try {
            out.close();
        } catch (IOException e) {
            Log.i("aaaa", "FileWriter close failed:" + e.toString());
        }
        // Nulling the stream even when close threw makes any later write or second close a no-op.
        out = null;
    }
}
