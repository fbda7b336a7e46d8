package com.ixrelor.ipcam.lib.intface;

/**
 * Live-stream state that the device client reports to the screen showing the stream.
 */
public interface RealLiveInfoInterface {
    /** Result of starting a local MP4 recording: 1 started, anything else failed. */
    void onInitMp4Res(int result);

    /** Periodic stream figures: resolution code, frames per second and data rate (kbit/s). */
    void onUpdateFpsAndOnlines(int videoResolution, int fps, int videoDataRate);
}
