package app.event;

/** Progress of a record file download from a device. */
public interface EventCallback {
    /** size: bytes received since the last call. */
    default void onDownloadProgress(int size) {
    }

    /** process: final state of the download; fileName: the saved file. */
    void onDownloadFinished(int process, String fileName);
}
