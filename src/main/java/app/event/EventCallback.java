package app.event;

/** Progress of a record file download from a device. */
public interface EventCallback {
    /** size: bytes received since the last call. */
    default void onDownloadProgress(int size) {
    }

    /** process: 0 the file is complete, -1 the download failed; fileName: the saved file. */
    void onDownloadFinished(int process, String fileName);
}
