/*
 * Keeps one Session per device id in a concurrent map and takes each through connect, a reader
 * loop, and then loss or close. A connect thread opens the P2PTransport and then stays on as the
 * reader, routing each frame by its command: media frames to video, audio, recording or download,
 * notices to the device's EventSource and the callback, and every other reply to the callback's
 * onResponse. Commands run in order on the session's single-thread writer, while talk audio is
 * written from its own thread. State that both the reader and the caller threads change
 * (transport, recorder, download, talk) is guarded by locking the Session object.
 */
package app.device;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.p2p.pppp_api.P2PTransport;

import app.listener.EventSource;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import app.event.EventCallback;
import playback.PlaybackEventListener;

/**
 * The app's connection to its devices (doorbell hosts). One session per DID: connect opens it on a
 * background thread, a reader thread per device takes the device's frames, and commands go out on
 * the device's own writer thread. Replies, notices and state changes reach the registered
 * DeviceCallback on the main thread; video frames go to the views attached to the device's
 * CameraInfo.
 *
 * Connection states: 0 disconnected, 1 connecting, 2 connected, 3 wrong password. Once the session
 * is up the callers send the login (16); its reply's first int decides: 0 logged in, else state 3.
 */
public class DeviceClient {
    private static final String TAG = "aaaa";
    /**
     * How long P2PTransport.open may try to reach the device before runSession gives up and
     * reports state 0.
     */
    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int CMD_LOGIN = 16;
    private static final int CMD_CAMERA_LIST_RESP = 33111;
    /** The host's channel list (its cameras), which it sends on its own: after the login and after a camera is added. */
    private static final int CMD_CHANNEL_LIST = 1096;
    private static final int CMD_DOWNLOAD_START_RESP = 33069;
    /** Reply to a record file download (1584): [int size in MB][int size in bytes]. */
    private static final int CMD_RECORD_DOWNLOAD_RESP = 1585;
    /** Reported (as a response id) when a recording's file ended by itself: the video size changed. */
    public static final int RECORD_FILE_ENDED = 122222;
    private static final int CMD_PLAY_RECORD_RESP = 795;
    /** First int of a 795 reply when the device has played the clip to its end. */
    private static final int PLAY_RECORD_END = 7;
    /** FRAME kind of the bytes of a file the device sends after its download reply (33069). */
    private static final int FRAME_FILE = 2;
    /**
     * Both played and captured audio use this rate with mono 16-bit PCM.
     */
    private static final int AUDIO_SAMPLE_RATE = 8000;
    /** Talk audio goes out in blocks of 320 samples (16-bit mono). */
    private static final int TALK_BLOCK_BYTES = 640;

    /** True while the live screen is open. */
    public static boolean liveViewActive = false;
    /** Received audio plays on the music stream (headset / Bluetooth) when true, else on the voice call stream. */
    public static boolean useBluetoothAudio = false;
    /** True between initialize() (or the first connect) and release(). */
    public static boolean initialized = false;

    private static DeviceClient instance;

    /**
     * Sessions by DID; an entry leaves only through removeDevice or release, while disconnect
     * keeps it so it can be connected again.
     */
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Read again inside each posted runnable, so the callback in place when the post runs is the
     * one called.
     */
    private volatile DeviceCallback callback;
    /** Per device, who takes its notices (ring, door list changed) and its channel list whatever screen holds the callback. */
    private final Map<String, EventSource> listeners = new ConcurrentHashMap<>();
    private Context context;
    private String clientId;

    /** Everything the client keeps for one device. */
    private static class Session {
        final String did;
        final CameraInfo camera;
        final ExecutorService writer;
        volatile String password;
        volatile int connectFlags;
        /**
         * Written by the connect thread, the reader, the writer thread and close; 0 disconnected,
         * 1 connecting, 2 connected, 3 wrong password.
         */
        volatile int state;
        /** 0 no session, 1 session up and login (16) not yet answered, 2 logged in. */
        volatile int loginStatus;
        volatile P2PTransport transport;
        volatile Thread reader;
        /**
         * Set by close and cleared by connect; while set, a failed or lost session reports no
         * state 0 and onNetworkChanged does not connect it again.
         */
        volatile boolean closing;
        // media switches
        volatile boolean liveOn;
        volatile boolean playbackOn;
        volatile boolean audioOn;
        volatile boolean speaking;
        /**
         * 1 hands video frames to the CameraInfo's views; any other value only records and counts
         * them.
         */
        volatile int mode;
        int streamCode;
        int isOnvif;
        int isEncrypt;
        byte streamFlag;
        int quality;
        AudioTrack audioTrack;
        Thread talkThread;
        Mp4Recorder recorder;
        FileOutputStream downloadStream;
        String downloadPath;
        int downloadSize;
        int downloadWritten;
        /**
         * Size from the latest download reply; setDownloadFile copies it into downloadSize when it
         * opens the file.
         */
        int lastDownloadSize;
        /** File bytes that came after the download reply and before setDownloadFile named the file. */
        ByteArrayOutputStream pendingDownload;
        volatile EventCallback downloadListener;
        // statistics for onUpdateFpsAndOnlines
        long statStart;
        int statFrames;
        long statBytes;

        Session(String did) {
            this.did = did;
            this.camera = new CameraInfo(did);
            // One writer thread per device runs its commands in the order sendCommand queued them.
            this.writer = Executors.newSingleThreadExecutor();
        }
    }

    /**
     * Synchronized, so two threads asking at once get the same lazily created instance.
     */
    public static synchronized DeviceClient getInstance() {
        if (instance == null) {
            instance = new DeviceClient();
        }
        return instance;
    }

    private DeviceClient() {
    }

    // ---------------------------------------------------------------- lifecycle

    public void init(Context ctx) {
        if (ctx != null) {
            // Keeps the application context when there is one, so the client does not hold on to
            // the caller's own context.
            context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        }
    }

    /** Gives the client its context and the app's client identifier. */
    public void configure(Context ctx, String clientId) {
        init(ctx);
        this.clientId = clientId;
        Log.i(TAG, "DeviceClient configure clientId:" + clientId);
    }

    public void initialize() {
        initialized = true;
    }

    /** Starts the client: the added devices whose session is down (not closed on purpose) are connected again. */
    public void start() {
        initialized = true;
        // Network state 0 is not 3, so this runs the reconnect pass of onNetworkChanged over every
        // known session.
        onNetworkChanged(0);
    }

    /** Disconnects every device and forgets them all; stream and talk stop too. */
    public void release() {
        // Media is stopped before close so open recordings and downloads are finished (downloads
        // reported as -1); shutting the writer ends its thread once queued commands have run.
        for (Session s : sessions.values()) {
            stopMedia(s);
            close(s);
            s.writer.shutdown();
        }
        sessions.clear();
        listeners.clear();
        // With initialized false, onNetworkChanged does nothing until start, initialize or connect
        // sets it again.
        initialized = false;
    }

    /**
     * The phone's network changed (0 wifi, 1 type 9, 2 mobile, 3 none). When a network is there,
     * the devices whose session dropped (not closed on purpose) are connected again.
     */
    public void onNetworkChanged(int state) {
        Log.i(TAG, "network changed:" + state);
        if (state == 3 || !initialized) {
            return;
        }
        for (Session s : sessions.values()) {
            // Only sessions that were given a password are retried; connect gets null so the
            // stored password is kept, and closing leaves out devices disconnected on purpose.
            if (s.state == 0 && !s.closing && s.password != null) {
                connect(s.did, null);
            }
        }
    }

    // ---------------------------------------------------------------- devices

    /** Adds the device (no connection yet) and returns its record; an existing record is returned as it is. */
    public CameraInfo addDevice(String did) {
        if (did == null) {
            return null;
        }
        // An existing session is kept as it is, so adding a device twice returns the same
        // CameraInfo and keeps its connection.
        Session s = sessions.get(did);
        if (s == null) {
            s = new Session(did);
            sessions.put(did, s);
        }
        return s.camera;
    }

    public void removeDevice(String did) {
        // Removed from the map first, so later lookups by this DID already miss while its media
        // and transport are being shut.
        Session s = did == null ? null : sessions.remove(did);
        if (s != null) {
            stopMedia(s);
            close(s);
            s.writer.shutdown();
        }
    }

    /** The device's record, or null when the device has not been added. */
    public CameraInfo getCameraInfo(String did) {
        Session s = did == null ? null : sessions.get(did);
        return s == null ? null : s.camera;
    }

    /** Connection flags used when the device connects (126: every way, LAN and servers). */
    public void setConnectMode(String did, int flags) {
        Session s = sessionOf(did);
        if (s != null) {
            s.connectFlags = flags;
        }
    }

    /**
     * Opens the session (state 1, then 2 when the device accepts the DID, 0 when it can't be
     * reached). The password is kept; the login command itself is sent by the callers when they
     * see state 2 with getLoginStatus 1.
     */
    public void connect(final String did, String pw) {
        if (did == null) {
            return;
        }
        initialized = true;
        addDevice(did);
        // Read back from the map because addDevice returns the CameraInfo, not the Session; null
        // here only if the device was removed in between.
        final Session s = sessions.get(did);
        if (s == null) {
            return;
        }
        // A null password keeps the one stored earlier, which is how onNetworkChanged reconnects.
        if (pw != null) {
            s.password = pw;
        }
        // The check and the switch to state 1 happen under the session lock, so two connect calls
        // at once start only one session thread.
        synchronized (s) {
            // Already connecting: the running attempt will report its own result.
            if (s.state == 1) {
                return;
            }
            if (s.transport != null && !s.transport.isClosed()) {
                if (s.state == 3) {
                    // Session still up after a refused login: report it connected again so the
                    // callers send the login (16) with the password they now have.
                    s.state = 2;
                    s.loginStatus = 1;
                    reportStatus(s, 2);
                }
                return;
            }
            // Clears an earlier disconnect's closing flag, so this attempt's failures and losses
            // are reported again.
            s.closing = false;
            s.state = 1;
        }
        reportStatus(s, 1);
        // This thread first opens the transport and then stays on as the session's reader until it
        // ends.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                runSession(s);
            }
        }, "device-" + did);
        t.setDaemon(true);
        s.reader = t;
        t.start();
    }

    /** Closes the session; the device stays added. No status is reported for a disconnect asked for. */
    public void disconnect(String did) {
        Session s = did == null ? null : sessions.get(did);
        if (s != null) {
            stopMedia(s);
            close(s);
        }
    }

    /**
     * Like disconnect for every device; all stay added and can be connected again.
     */
    public void disconnectAll() {
        for (Session s : sessions.values()) {
            stopMedia(s);
            close(s);
        }
    }

    /** Stops every stream, audio, talk, recording and download; sessions stay open. */
    public void stopAll() {
        for (Session s : sessions.values()) {
            stopMedia(s);
        }
    }

    /** 0 no session, 1 session up but the login (16) not answered yet, 2 logged in. */
    public int getLoginStatus(String did) {
        Session s = did == null ? null : sessions.get(did);
        return s == null ? 0 : s.loginStatus;
    }

    /** How the session reached the device: 0 direct, -1 no session. */
    public int getConnMode(String did) {
        Session s = did == null ? null : sessions.get(did);
        // Any open transport counts as direct; this code never returns any other mode.
        return s != null && s.transport != null && !s.transport.isClosed() ? 0 : -1;
    }

    public void setCallback(DeviceCallback cb) {
        callback = cb;
    }

    /** The device's notices, and its channel list (1096) when listener is a DeviceCallback, go to listener (null: to nobody), beside the callback. */
    public void setListener(String did, EventSource listener) {
        if (did == null) {
            return;
        }
        if (listener == null) {
            listeners.remove(did);
        } else {
            listeners.put(did, listener);
        }
    }

    /** 1 while the session to the device is open (logged in or not), else 0. */
    public int getConnectMode(String did) {
        // Maps getConnMode's 0 to 1 and its -1 to 0.
        return getConnMode(did) == 0 ? 1 : 0;
    }

    /** Sends the command on the device's writer thread; the callback's onRequestSent follows. */
    public void sendCommand(final CommandRequest req) {
        if (req == null) {
            return;
        }
        final Session s = sessions.get(req.did);
        if (s == null) {
            Log.i(TAG, "sendCommand no device:" + req.did + " cmd:" + req.command);
            return;
        }
        // Marked here, before the write is queued, so getLoginStatus reads 1 until handleFrame
        // takes the login reply.
        if (req.command == CMD_LOGIN) {
            s.loginStatus = 1;
        }
        s.writer.execute(new Runnable() {
            @Override
            public void run() {
                // The transport is read when the writer runs, not when the command was queued, so
                // a command queued before the session is up is dropped if it is still not up by
                // then.
                P2PTransport t = s.transport;
                if (t == null) {
                    Log.i(TAG, "sendCommand not connected:" + req.did + " cmd:" + req.command);
                    return;
                }
                try {
                    t.write(req.command, req.channel, req.data);
                    final DeviceEvent event = new DeviceEvent(s.did, s.state, new ResponseData(req.command, req.channel, req.data));
                    // Reports with the session state at the time of the write; onRequestSent is
                    // not called when the write fails or there is no session.
                    notifyCallback(cb -> cb.onRequestSent(event));
                } catch (IOException e) {
                    Log.i(TAG, "sendCommand failed:" + req.did + " cmd:" + req.command + " " + e);
                    // A failed write ends the session just as a failed read does; lost ignores it
                    // if t is no longer the session's transport.
                    lost(s, t);
                }
            }
        });
    }

    // ---------------------------------------------------------------- media

    /** 1: the device's video is drawn in the views set on its CameraInfo; 0: the views are let go. */
    public void setMode(String did, int mode) {
        Session s = sessionOf(did);
        if (s != null) {
            s.mode = mode;
            // Mode 0 lets go of both views, so the CameraInfo no longer holds them.
            if (mode == 0) {
                s.camera.setGlView(null);
                s.camera.setGlView265(null);
            }
        }
    }

    /** Keeps the parameters of the live stream that is about to be asked for (start video, 1). */
    public void setStreamParams(String did, int streamCode, int isOnvif, int isEncrypt, byte streamFlag, int quality) {
        Session s = sessionOf(did);
        if (s != null) {
            s.streamCode = streamCode;
            s.isOnvif = isOnvif;
            s.isEncrypt = isEncrypt;
            s.streamFlag = streamFlag;
            s.quality = quality;
        }
    }

    /** Live video frames are taken (drawn, recorded) while on. */
    public void setLiveState(String did, boolean on, byte videoFlag, byte audioFlag) {
        Session s = sessionOf(did);
        if (s != null) {
            s.liveOn = on;
            // statStart 0 restarts the fps and bitrate window in countFrame, so the new stream's
            // numbers leave out the old one's frames.
            s.statStart = 0;
        }
    }

    /** Playback (recorded file) video frames are taken while on. */
    public void setStreamActive(String did, boolean on, int channel) {
        Session s = sessionOf(did);
        if (s != null) {
            s.playbackOn = on;
            s.statStart = 0;
        }
    }

    /** Received audio frames are played while on. */
    public void setAudioEnabled(String did, boolean on) {
        Session s = sessionOf(did);
        if (s == null) {
            return;
        }
        s.audioOn = on;
        // Turning audio off also releases the AudioTrack; the first audio frame after it is turned
        // on again creates a new one with the stream type useBluetoothAudio then gives.
        if (!on) {
            closeAudioTrack(s);
        }
    }

    /** While on, the microphone is read and sent to the device (talk). */
    public void setSpeaking(String did, boolean on) {
        final Session s = sessionOf(did);
        if (s == null) {
            return;
        }
        synchronized (s) {
            // Asking for the state it already has does nothing, so a second on never starts a
            // second talk thread.
            if (on == s.speaking) {
                return;
            }
            s.speaking = on;
            if (!on) {
                // Clearing talkThread is what stops the running talk loop, which checks before
                // each block that it is still the session's talk thread.
                s.talkThread = null;
                return;
            }
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    talk(s);
                }
            }, "talk-" + did);
            t.setDaemon(true);
            s.talkThread = t;
            t.start();
        }
    }

    /**
     * On: the live video frames received from now on are recorded into the .mp4 at path (see
     * Mp4Recorder); the callback's onInitMp4Res says whether the file could be opened. Off: the
     * file is finished. When the video size changes the file ends and the callback gets a
     * response RECORD_FILE_ENDED, after which the screen starts the next file.
     */
    public void setRecording(String did, boolean on, String path, int width, int height) {
        final Session s = sessionOf(did);
        if (s == null) {
            return;
        }
        synchronized (s) {
            // Any file being recorded is finished first, so on while already recording starts a
            // new file.
            closeRecording(s);
            if (!on) {
                return;
            }
            int result;
            try {
                s.recorder = new Mp4Recorder(path, width, height);
                s.camera.setVideoSize(width, height);
                result = 1;
                Log.i(TAG, "record start:" + path + " " + width + "x" + height);
            } catch (IOException | RuntimeException e) {
                Log.i(TAG, "record open failed:" + path + " " + e);
                result = 0;
            }
            final int res = result;
            // Posted while the lock is held, but the callback itself runs later on the main
            // thread.
            notifyCallback(cb -> cb.onInitMp4Res(res));
        }
    }

    /**
     * On: the file the device sends after its download reply (33069, first int = size; 1585, second
     * int = size) is written to path; progress and the end go to the device's download listener. Off: the download is dropped.
     */
    public void setDownloadFile(String did, boolean on, String path) {
        Session s = sessionOf(did);
        if (s == null) {
            return;
        }
        synchronized (s) {
            // An open file is closed here without reporting an end to the listener.
            closeDownload(s);
            if (!on || path == null) {
                // Off also drops the bytes buffered since the download reply.
                s.pendingDownload = null;
                return;
            }
            try {
                s.downloadStream = new FileOutputStream(path);
                s.downloadPath = path;
                // The expected size is the one from the latest download reply; with 0 the file is
                // closed only by off or by stopMedia.
                s.downloadSize = s.lastDownloadSize;
                s.downloadWritten = 0;
                ByteArrayOutputStream pending = s.pendingDownload;
                s.pendingDownload = null;
                // Bytes that arrived before the file was named are written first, so the file
                // starts at the first byte the device sent; they can already complete the
                // download.
                if (pending != null && pending.size() > 0) {
                    writeDownload(s, pending.toByteArray(), 0, pending.size());
                }
            } catch (IOException e) {
                Log.i(TAG, "download open failed:" + path + " " + e);
                // The listener gets -1 with the path when the file cannot be created.
                finishDownload(s, -1, path);
            }
        }
    }

    /** Takes the progress and the end of the device's downloads (setDownloadFile); null stops telling. */
    public void setDownloadListener(String did, EventCallback listener) {
        Session s = sessionOf(did);
        if (s != null) {
            s.downloadListener = listener;
        }
    }

    // ---------------------------------------------------------------- internals

    private Session sessionOf(String did) {
        return did == null ? null : sessions.get(did);
    }

    /** Hands something to the registered callback, on the main thread. */
    private void notifyCallback(final Consumer<DeviceCallback> action) {
        // Every callback call goes through the main looper in the order posted; a null callback at
        // run time drops the call.
        mainHandler.post(() -> {
            DeviceCallback cb = callback;
            if (cb != null) {
                action.accept(cb);
            }
        });
    }

    private void reportStatus(final Session s, final int status) {
        // Status events carry no ResponseData.
        final DeviceEvent event = new DeviceEvent(s.did, status, null);
        notifyCallback(cb -> cb.onConnectionStatus(event));
    }

    private void runSession(Session s) {
        P2PTransport t;
        try {
            // Blocks this thread until the device is reached or the timeout passes.
            t = P2PTransport.open(s.did, CONNECT_TIMEOUT_MS);
        } catch (IOException e) {
            Log.i(TAG, "connect failed:" + s.did + " " + e.getMessage());
            s.state = 0;
            s.loginStatus = 0;
            // A failed attempt after disconnect was asked for stays silent.
            if (!s.closing) {
                reportStatus(s, 0);
            }
            return;
        }
        synchronized (s) {
            // A disconnect during the open, or another transport already open for this device,
            // means the new transport is not kept and is closed here.
            if (s.closing || (s.transport != null && !s.transport.isClosed())) {
                t.close();
                // Only a closing session is set back to 0; if another transport is open, the state
                // it set is left alone.
                if (s.closing) {
                    s.state = 0;
                }
                return;
            }
            s.transport = t;
            s.state = 2;
            // Session up and login not yet answered: callers see state 2 with getLoginStatus 1 and
            // send the login.
            s.loginStatus = 1;
        }
        Log.i(TAG, "connected:" + s.did);
        reportStatus(s, 2);
        try {
            // Reads until the transport throws; each frame is handled on this thread in arrival
            // order.
            while (true) {
                P2PTransport.Frame f = t.read();
                handleFrame(s, f);
            }
        } catch (IOException e) {
            Log.i(TAG, "session ended:" + s.did + " " + e.getMessage());
        }
        // If close cleared the transport first, lost finds a different transport and returns
        // without reporting.
        lost(s, t);
    }

    /** The session on t has ended; reports 0 unless it was closed on purpose. */
    private void lost(Session s, P2PTransport t) {
        boolean report;
        synchronized (s) {
            // Only the session's current transport may be torn down, so a stale reader or writer
            // ending after a reconnect or close changes nothing.
            if (s.transport != t) {
                return;
            }
            t.close();
            s.transport = null;
            s.state = 0;
            s.loginStatus = 0;
            // A loss after close (closing set) is not reported.
            report = !s.closing;
        }
        // Streams, talk, recording and download end with the session; an open download is reported
        // as -1.
        stopMedia(s);
        if (report) {
            reportStatus(s, 0);
        }
    }

    private void close(Session s) {
        P2PTransport t;
        synchronized (s) {
            // closing is set and the transport cleared under the lock, so the checks in runSession
            // and lost see the disconnect; the transport itself is closed after the lock is left.
            s.closing = true;
            t = s.transport;
            s.transport = null;
            s.state = 0;
            s.loginStatus = 0;
        }
        if (t != null) {
            t.close();
        }
    }

    private void handleFrame(final Session s, P2PTransport.Frame f) {
        switch (f.cmd) {
            case P2PTransport.CMD_FRAME:
                handleMedia(s, f);
                return;
            case P2PTransport.CMD_NOTIFY: {
                // A payload shorter than 4 bytes gives msgType -1.
                final int msgType = f.payload.length >= 4 ? P2PTransport.getInt(f.payload, 0) : -1;
                final int channel = f.channel;
                final byte[] data = f.payload;
                final DeviceEvent event = new DeviceEvent(s.did, s.state, new ResponseData(msgType, channel, data));
                Log.i(TAG, "notify did:" + s.did + " type:" + msgType + " ch:" + channel);
                // The device's EventSource is looked up when the post runs, so a listener set or
                // removed in between is the one that counts.
                mainHandler.post(() -> {
                    EventSource listener = listeners.get(s.did);
                    if (listener != null) {
                        listener.onNotify(s.did, msgType, channel, data);
                    }
                });
                notifyCallback(cb -> cb.onDeviceEvent(event));
                return;
            }
            // Hello frames are dropped here and reach no callback.
            case P2PTransport.CMD_HELLO:
                return;
            default:
                break;
        }
        final byte[] data = f.payload;
        // Login result 0 marks the session logged in with no status event, since the reply itself
        // reaches onResponse; any other value, or a reply under 4 bytes (-1), becomes state 3 and
        // is reported.
        if (f.cmd == CMD_LOGIN) {
            int result = data.length >= 4 ? P2PTransport.getInt(data, 0) : -1;
            if (result == 0) {
                s.loginStatus = 2;
                s.state = 2;
            } else {
                s.loginStatus = 1;
                s.state = 3;
                reportStatus(s, 3);
            }
        } else if ((f.cmd == CMD_DOWNLOAD_START_RESP && data.length >= 4) || (f.cmd == CMD_RECORD_DOWNLOAD_RESP && data.length >= 8)) {
            s.lastDownloadSize = P2PTransport.getInt(data, f.cmd == CMD_DOWNLOAD_START_RESP ? 0 : 4);
            synchronized (s) {
                // A positive size starts a buffer for file frames that may arrive before
                // setDownloadFile; a size of 0 or less buffers nothing.
                s.pendingDownload = s.lastDownloadSize > 0 ? new ByteArrayOutputStream() : null;
            }
        }
        // Worked out here on the reader thread, so the posted runnable only has to call.
        final boolean playEnded = f.cmd == CMD_PLAY_RECORD_RESP && data.length >= 4
                && P2PTransport.getInt(data, 0) == PLAY_RECORD_END;
        final ArrayList<DeviceInfo> cameras = f.cmd == CMD_CAMERA_LIST_RESP ? parseCameraList(s.did, data) : null;
        // Built after the login branch, so a login reply carries the state that branch has just
        // set.
        final DeviceEvent event = new DeviceEvent(s.did, s.state, new ResponseData(f.cmd, f.channel, data));
        notifyCallback(cb -> {
            cb.onResponse(event);
            if (cameras != null) {
                cb.onDeviceList(cameras);
            }
            if (playEnded && cb instanceof PlaybackEventListener) {
                ((PlaybackEventListener) cb).onPlayFinished();
            }
        });
        if (f.cmd == CMD_CHANNEL_LIST) {
            // the device list keeps the host's cameras (HostFragment, the device's listener), also while another screen is open
            mainHandler.post(() -> {
                EventSource listener = listeners.get(s.did);
                // Skipped when the listener is the registered callback itself, which already got
                // this event through notifyCallback above.
                if (listener instanceof DeviceCallback && listener != callback) {
                    ((DeviceCallback) listener).onResponse(event);
                }
            });
        }
    }

    /**
     * Reads a 4-byte count, then 48-byte records of four ints followed by a name in the last 32
     * bytes, ending at its first zero or after all 32. The loop stops at count or at the first
     * record that does not fully fit: 100 bytes with count 3 give 2 entries (4 + 48 * 2 = 100
     * fits, 4 + 48 * 3 = 148 does not). A count of 0 or less gives an empty list.
     */
    private static ArrayList<DeviceInfo> parseCameraList(String did, byte[] data) {
        ArrayList<DeviceInfo> list = new ArrayList<>();
        if (data.length < 4) {
            return list;
        }
        int count = P2PTransport.getInt(data, 0);
        for (int i = 0; i < count && 4 + 48 * (i + 1) <= data.length; i++) {
            int off = 4 + 48 * i;
            int[] values = new int[4];
            for (int k = 0; k < 4; k++) {
                values[k] = P2PTransport.getInt(data, off + 4 * k);
            }
            int end = off + 16;
            while (end < off + 48 && data[end] != 0) {
                end++;
            }
            String name = new String(data, off + 16, end - off - 16, StandardCharsets.UTF_8);
            // Each entry also gets its record's index i.
            list.add(new DeviceInfo(did, i, values, name));
        }
        return list;
    }

    private void handleMedia(final Session s, P2PTransport.Frame f) {
        byte[] p = f.payload;
        // Every media frame starts with a 12-byte header of three ints (kind, width, height);
        // shorter frames are dropped.
        if (p.length < 12) {
            return;
        }
        int kind = P2PTransport.getInt(p, 0);
        int width = P2PTransport.getInt(p, 4);
        int height = P2PTransport.getInt(p, 8);
        int len = p.length - 12;
        // File bytes go to the open download, else into the buffer started by the download reply,
        // else nowhere.
        if (kind == FRAME_FILE) {
            synchronized (s) {
                if (s.downloadStream != null) {
                    writeDownload(s, p, 12, len);
                } else if (s.pendingDownload != null) {
                    s.pendingDownload.write(p, 12, len);
                }
            }
            return;
        }
        // Kind 1 is audio, played only while audio is on; every other kind is taken as video.
        if (kind == 1) {
            if (s.audioOn) {
                playAudio(s, p, 12, len);
            }
            return;
        }
        if (!s.liveOn && !s.playbackOn) {
            return;
        }
        // Copied out without the header, for both the recorder and the views.
        byte[] frame = new byte[len];
        System.arraycopy(p, 12, frame, 0, len);
        synchronized (s) {
            // A size the open recorder does not fit ends that file and tells the screen with
            // RECORD_FILE_ENDED; this frame is not recorded, since recorder is now null.
            if (s.recorder != null && !s.recorder.fits(width, height)) {
                closeRecording(s);
                final DeviceEvent ended = new DeviceEvent(s.did, s.state, new ResponseData(RECORD_FILE_ENDED, f.channel, new byte[0]));
                notifyCallback(cb -> cb.onResponse(ended));
            }
            if (s.recorder != null) {
                try {
                    // Timestamp in microseconds from the monotonic clock.
                    s.recorder.write(frame, System.nanoTime() / 1000);
                } catch (RuntimeException e) {
                    Log.i(TAG, "record write failed:" + s.recorder.path + " " + e);
                    // A write error ends the recording without telling the callback.
                    closeRecording(s);
                }
            }
        }
        if (s.mode == 1) {
            s.camera.deliverVideo(frame, width, height);
        }
        // Frames are counted in the statistics even when mode is not 1 and nothing is drawn.
        countFrame(s, len, height);
    }

    /**
     * Counts frames and bytes over windows of at least one second, then reports and opens a new
     * window. For example, 25 frames and 130000 bytes over 1040 ms give 25 * 1000 / 1040 = 24 fps
     * and 130000 * 8 / 1040 = 1000 kbit/s, since bits per millisecond are kbit/s.
     */
    private void countFrame(Session s, int len, final int height) {
        long now = System.currentTimeMillis();
        // statStart 0 (new session or a stream switched) opens a fresh window with this frame.
        if (s.statStart == 0) {
            s.statStart = now;
            s.statFrames = 0;
            s.statBytes = 0;
        }
        s.statFrames++;
        s.statBytes += len;
        if (now - s.statStart >= 1000) {
            final int fps = (int) (s.statFrames * 1000L / (now - s.statStart));
            final int kbps = (int) (s.statBytes * 8L / (now - s.statStart));
            s.statStart = now;
            s.statFrames = 0;
            s.statBytes = 0;
            // The height of the window's last frame is reported as the resolution.
            notifyCallback(cb -> cb.onUpdateFpsAndOnlines(height, fps, kbps));
        }
    }

    /**
     * Runs with the session lock held, called from handleMedia and setDownloadFile.
     */
    private void writeDownload(final Session s, byte[] p, int off, int len) {
        try {
            s.downloadStream.write(p, off, len);
        } catch (IOException e) {
            Log.i(TAG, "download write failed:" + s.downloadPath + " " + e);
            String path = s.downloadPath;
            closeDownload(s);
            finishDownload(s, -1, path);
            return;
        }
        s.downloadWritten += len;
        final int written = len;
        // Progress reports this chunk's length, not the running total.
        notifyDownload(s, l -> l.onDownloadProgress(written));
        // Ends the download once at least the announced size is written; with size 0 it never ends
        // here.
        if (s.downloadSize > 0 && s.downloadWritten >= s.downloadSize) {
            String path = s.downloadPath;
            closeDownload(s);
            finishDownload(s, 0, path);
        }
    }

    private void finishDownload(Session s, final int result, final String path) {
        notifyDownload(s, l -> l.onDownloadFinished(result, path));
    }

    /** Hands a download's progress or end to the device's download listener, on the main thread. */
    private void notifyDownload(final Session s, final Consumer<EventCallback> action) {
        mainHandler.post(() -> {
            EventCallback l = s.downloadListener;
            if (l != null) {
                action.accept(l);
            }
        });
    }

    /**
     * Closes only; reporting the end is left to the callers.
     */
    private void closeDownload(Session s) {
        if (s.downloadStream != null) {
            try {
                s.downloadStream.close();
            } catch (IOException ignored) {
            }
            s.downloadStream = null;
        }
    }

    private void closeRecording(Session s) {
        if (s.recorder != null) {
            // stop returns the number of frames written, which is only logged.
            int frames = s.recorder.stop();
            Log.i(TAG, "record stop:" + s.recorder.path + " frames:" + frames);
            s.recorder = null;
        }
    }

    private void playAudio(Session s, byte[] p, int off, int len) {
        try {
            // The track is made on the first audio frame after audio is turned on; its stream type
            // is fixed then, so a change to useBluetoothAudio applies only to the next track.
            if (s.audioTrack == null) {
                int streamType = useBluetoothAudio ? AudioManager.STREAM_MUSIC : AudioManager.STREAM_VOICE_CALL;
                int min = AudioTrack.getMinBufferSize(AUDIO_SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
                s.audioTrack = new AudioTrack(streamType, AUDIO_SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, Math.max(min, 4096), AudioTrack.MODE_STREAM);
                s.audioTrack.play();
            }
            s.audioTrack.write(p, off, len);
        } catch (RuntimeException e) {
            Log.i(TAG, "audio play failed:" + e);
            closeAudioTrack(s);
            // After a failure, audio stays off until setAudioEnabled turns it on again.
            s.audioOn = false;
        }
    }

    private void closeAudioTrack(Session s) {
        // Detached first so the next audio frame creates a fresh track instead of writing to the
        // released one.
        AudioTrack track = s.audioTrack;
        s.audioTrack = null;
        if (track != null) {
            try {
                track.stop();
                track.release();
            } catch (RuntimeException ignored) {
            }
        }
    }

    private void talk(Session s) {
        AudioRecord recorder = null;
        try {
            int min = AudioRecord.getMinBufferSize(AUDIO_SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // Buffer of at least four blocks (4 * 640 = 2560 bytes), or the platform minimum if
            // larger.
            recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, AUDIO_SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(min, TALK_BLOCK_BYTES * 4));
            recorder.startRecording();
            byte[] block = new byte[TALK_BLOCK_BYTES];
            // Stops when speaking is turned off or when another talk thread has replaced this one.
            while (s.speaking && s.talkThread == Thread.currentThread()) {
                int n = recorder.read(block, 0, block.length);
                if (n <= 0) {
                    break;
                }
                // The transport is read again for each block, so talk ends once the session drops.
                P2PTransport t = s.transport;
                if (t == null) {
                    break;
                }
                // Only the n bytes read are sent.
                byte[] out = new byte[n];
                System.arraycopy(block, 0, out, 0, n);
                // Written straight from this thread rather than through the session's writer.
                t.write(P2PTransport.CMD_TALK, 0, out);
            }
        } catch (IOException | RuntimeException e) {
            Log.i(TAG, "talk ended:" + s.did + " " + e);
        } finally {
            if (recorder != null) {
                try {
                    recorder.stop();
                    recorder.release();
                } catch (RuntimeException ignored) {
                }
            }
            synchronized (s) {
                // Only a thread that is still the session's talk thread clears the flags, so a
                // talk started again in the meantime keeps running.
                if (s.talkThread == Thread.currentThread()) {
                    s.speaking = false;
                    s.talkThread = null;
                }
            }
        }
    }

    private void stopMedia(Session s) {
        // The stream flags are volatile and set without the lock; the rest is changed under it, as
        // handleMedia does.
        s.liveOn = false;
        s.playbackOn = false;
        s.audioOn = false;
        synchronized (s) {
            s.speaking = false;
            s.talkThread = null;
            closeRecording(s);
            if (s.downloadStream != null) {
                String path = s.downloadPath;
                closeDownload(s);
                // An open download is reported to the listener as failed (-1).
                finishDownload(s, -1, path);
            }
        }
        closeAudioTrack(s);
    }
}
