/*
 * Callback with a single method, fired when a clip's playback ends.
 */
package playback;

/** End of a played-back record clip. */
public interface PlaybackEventListener {
    void onPlayFinished();
}
