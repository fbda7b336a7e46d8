/*
 * Stands in for the devices the app talks to: the doorbell gateway, its door stations and the
 * alarm host, and for the P2P service that reaches them (neither can be had here). The app's
 * P2P transport stand-in opens a plain TCP socket to this program instead.
 *
 * Wire format, all integers little-endian: every frame is [int cmd][int channel][int length] +
 * payload. HELLO cmd -1 (the app sends the DID in ASCII, answered by an empty HELLO); commands
 * cmd = command id with the payload ProtocolMessages / AVIOCTRLDEFs build, answered by the reply
 * id (normally id + 1); NOTIFY cmd -2 device to app, payload [int msgType] + data (0 ring,
 * 2 door-unit list changed); FRAME cmd -3 device to app, payload [int kind 0 video / 1 audio / 2 file]
 * [int width][int height] + bytes; TALK cmd -4 app to device, audio bytes.
 *
 * Any DID of 8 to 32 characters is accepted; each DID's state (password "888888" until changed, door code "1234" on
 * every door station until changed, door stations, the settings it was sent, a door station's kept per
 * door station) is kept in memory while the program runs. Its firmware update check (33046) compares
 * its version with the backend's firmware file for its chip, read where -Dacebell.server points.
 * Video is H.264 (QCIF, I_PCM macroblocks, a moving test pattern), audio 8 kHz 16-bit mono PCM as
 * an idle microphone gives.
 *
 * Run: java [-Dacebell.server=http://127.0.0.1:8480] DeviceStandIn.java [port]   (default 8600). Console lines:
 *   ring <DID>            a door station of that device rings (NOTIFY 0)
 *   hangup <DID>          the door station ends the call (command 0 with int 1)
 *   doors <DID> <n>       the device now has n door stations (NOTIFY 2)
 *   offline <DID> <n>     its door station n (1 = the first) goes offline (NOTIFY 2)
 *   announce <DID>        the device announces itself on UDP 8899 (to 127.0.0.1) as after Wi-Fi setup
 *   wifi <DID> <SSID>     a Wi-Fi network (WPA2) comes within the device's range
 *   sensor <DID> <ID> <NAME> <TYPE>  a sensor is paired with the alarm host (types: see Sensor)
 *   camera <DID> <ID> <IP> <PORT> <PASSWORD>   a camera is on that host's LAN (found by a search, 1298)
 *   doortype <DID> <t>    its door stations are of type t (100 and above: recordings on a timeline)
 *   recordings <DID>      prints the start times of the device's recordings
 *
 * Recordings: each device holds six it made itself (three of the day it was first seen, within the
 * last hours before, then a day and three days before it), each an H.264 file of a few seconds; the app lists them by month (1287) and day
 * (792), plays them (794: 795, 1290 size and length, 1292 stopped, 1297 resumed, 795 [7] at the end),
 * downloads them (33068: 33069 size, then the bytes as FRAME kind 2) and deletes a day (33152); 1113
 * lists them as record files (1120), downloaded the same way (1584: 1585 size; 1586 cancels, 1587).
 * The record plan is kept (1109/1110 read, 1111/1112 set).
 */
package acebell.stubs;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class DeviceStandIn {
    static final int HELLO = -1, NOTIFY = -2, FRAME = -3, TALK = -4;
    static final int WIDTH = 176, HEIGHT = 144, FPS = 5;
    /** Login reply int at 4: 2 tells the app this device uses the newer push. */
    static final int PUSH_MODE = 2;
    static final int ENTRY_SIZE = 48;
    /** The door code a door station opens for until one is set for it (33100). */
    static final String FACTORY_DOOR_CODE = "1234";

    /** Set command id -> reply id of the get whose answer it changes. */
    static final Map<Integer, Integer> SET_TO_GET = new HashMap<>();
    /** Get command id -> the device's factory answer until a set arrives. */
    static final Map<Integer, byte[]> GET_DEFAULTS = new HashMap<>();
    static {
        SET_TO_GET.put(804, 807);      // motion sensitivity: [int ch][int sensitivity]
        SET_TO_GET.put(33290, 33289);  // doorbell volume: [byte ch][byte volume 0-2]
        SET_TO_GET.put(33156, 33155);  // speak mode: [int ch][int mode]
        SET_TO_GET.put(33282, 33281);  // push switches: [byte alarm][byte calling][byte ch]
        SET_TO_GET.put(33286, 33285);  // gateway tone: [byte visible][byte calling][byte ch]
        SET_TO_GET.put(33050, 33049);  // volume: [int index 0-3][int 0]
        GET_DEFAULTS.put(806, ints(0, 50));
        GET_DEFAULTS.put(33288, new byte[]{0, 1, 0, 0});
        GET_DEFAULTS.put(33154, ints(0, 0));
        GET_DEFAULTS.put(33280, new byte[]{1, 1, 0, 0});
        GET_DEFAULTS.put(33284, new byte[]{1, 1, 0, 0});
        GET_DEFAULTS.put(33048, ints(2, 0));
    }

    /** Command id -> the payload byte naming the door station whose setting it sets or gets (the others are the device's). */
    static final Map<Integer, Integer> DOOR_AT = Map.of(804, 0, 806, 0, 33290, 0, 33288, 0, 33156, 0, 33154, 0,
            33282, 2, 33280, 2, 33286, 2, 33284, 2);

    /** Where a setting is kept: under its get's reply id, per door station for those of a door station (door 0: the reply id). */
    static int settingKey(int replyId, int cmd, byte[] p) {
        Integer at = DOOR_AT.get(cmd);
        return at == null || p.length <= at ? replyId : replyId + ((p[at] & 0xff) << 16);
    }

    /** Time zone, get 928 -> 929 / set 944 -> 945: [int size 268][int supported 1][int GMT offset minutes][256 name]. */
    static {
        SET_TO_GET.put(944, 929);
        ByteBuffer tz = le(268).putInt(268).putInt(1).putInt(0);
        tz.put("GMT+00:00".getBytes(StandardCharsets.US_ASCII));
        GET_DEFAULTS.put(928, tz.array());
    }

    /** What one device (DID) holds. */
    static class Device {
        final String did;
        String password = "888888";
        final List<byte[]> doorNames = new CopyOnWriteArrayList<>();
        /** The settings it was sent, by settingKey. */
        final Map<Integer, byte[]> settings = new ConcurrentHashMap<>();
        byte[] hostName;
        byte[] wifi;
        /** Door station (channel) -> the code its door opens for (unlock 33076); FACTORY_DOOR_CODE when absent. */
        final Map<Integer, String> doorCode = new ConcurrentHashMap<>();
        /** Talk audio bytes heard from the app, and calls it rejected (start talk 6 with the reject flag). */
        final AtomicLong talkBytes = new AtomicLong();
        final AtomicInteger rejectedCalls = new AtomicInteger();
        /** The push and cloud-service ids the app last sent (1310): push id, message notify id, voice notify id. */
        String cloudIds;
        // host settings: push kind told at login, door-station type (100 and up: the newer kind),
        // Wi-Fi networks within range, reboots asked for, TF card (8 GB) space in use
        boolean newPush = true;
        int doorType;
        /** Door stations (index) that are offline. */
        final java.util.Set<Integer> offlineDoors = ConcurrentHashMap.newKeySet();
        final List<String> networksInRange = new CopyOnWriteArrayList<>();
        int reboots;
        int cardUsedMb = 1024;
        /** Its firmware version V<FW_CHIP>.0.<fwMinor>.<fwBuild>; an upgrade (33046) installs a newer one. */
        short fwMinor = FW_MINOR;
        int fwBuild = FW_BUILD;
        /** The record plan: [int mode 0 off / 1 always / 2 by plan][int quality 0 SD / 1 HD] + 7 x 48 half-hour flags. */
        byte[] recordPlan = le(8 + 336).putInt(1).putInt(1).array();
        /** The recordings this device made (see Recording), oldest first. */
        final List<Recording> recordings = new CopyOnWriteArrayList<>();

        Device(String did) {
            this.did = did;
            setDoors(1);
            makeRecordings(LocalDateTime.now().withNano(0));
        }

        /**
         * Six recordings before now: three today, 120, 40 and 10 minutes before (early in the day no earlier than a
         * quarter, a half and three quarters of the time since midnight, so they stay within today), two a day
         * before, one three days before.
         */
        void makeRecordings(LocalDateTime now) {
            long[] minutesBefore = {3 * 24 * 60 + 120, 24 * 60 + 180, 24 * 60 + 60, 120, 40, 10};
            int[] seconds = {4, 6, 4, 5, 4, 6};
            LocalDateTime midnight = now.toLocalDate().atStartOfDay();
            long today = java.time.Duration.between(midnight, now).getSeconds();
            for (int i = 0; i < minutesBefore.length; i++) {
                LocalDateTime t = now.minusMinutes(minutesBefore[i]);
                LocalDateTime earliest = midnight.plusSeconds(today * (i - 2) / 4);
                if (i >= 3 && t.isBefore(earliest)) t = earliest;
                String path = String.format("/mnt/sd/record/%1$tY%1$tm%1$td/%1$tH%1$tM%1$tS.h264", t);
                recordings.add(new Recording(t, i % 3, seconds[i], path));
            }
        }

        /** 1288: [int 0] + 32 bytes, byte d-1 set when day d of that month has a recording. */
        byte[] monthFlags(int year, int month) {
            byte[] out = new byte[4 + 32];
            for (Recording r : recordings) {
                if (r.time.getYear() == year && r.time.getMonthValue() == month) out[4 + r.time.getDayOfMonth() - 1] = 1;
            }
            return out;
        }

        /** 793: [int ch][int total][int count][byte 0][byte end 1][2] + 80-byte SAvEvent2 per recording from start to end. */
        byte[] eventList(int ch, LocalDateTime start, LocalDateTime end) {
            List<Recording> found = new ArrayList<>();
            for (Recording r : recordings) {
                if (start != null && end != null && !r.time.isBefore(start) && !r.time.isAfter(end)) found.add(r);
            }
            ByteBuffer b = le(16 + 80 * found.size());
            b.putInt(ch).putInt(found.size()).putInt(found.size()).put((byte) 0).put((byte) 1).putShort((short) 0);
            for (Recording r : found) {
                b.put(timeDay(r.time)).put((byte) r.type).put((byte) 0).put((byte) ch).put((byte) 0).putInt(r.seconds);
                b.put(fixed(r.path.getBytes(StandardCharsets.US_ASCII), 64));
            }
            return b.array();
        }

        /**
         * 1120: the recordings from start to end as record files: [int ch][int found 0/1][byte 0][byte end 1]
         * [byte count][byte 0] + per file [int start, seconds since 1970][byte mode 0 event][3].
         */
        byte[] recordFiles(int ch, LocalDateTime start, LocalDateTime end) {
            List<Recording> found = new ArrayList<>();
            for (Recording r : recordings) {
                if (start != null && end != null && !r.time.isBefore(start) && !r.time.isAfter(end)) found.add(r);
            }
            ByteBuffer b = le(12 + 8 * found.size());
            b.putInt(ch).putInt(found.isEmpty() ? 0 : 1).put((byte) 0).put((byte) 1).put((byte) found.size()).put((byte) 0);
            for (Recording r : found) {
                b.putInt((int) r.time.atZone(java.time.ZoneId.systemDefault()).toEpochSecond()).putInt(0);
            }
            return b.array();
        }

        /** The recording with that file path, else the one starting at that time. */
        Recording find(LocalDateTime time, String path) {
            for (Recording r : recordings) if (r.path.equals(path)) return r;
            for (Recording r : recordings) if (r.time.equals(time)) return r;
            return null;
        }

        int deleteDay(LocalDate day) {
            int n = 0;
            for (Recording r : recordings) {
                if (r.time.toLocalDate().equals(day) && recordings.remove(r)) n++;
            }
            return n;
        }

        void setDoors(int n) {
            while (doorNames.size() > n) doorNames.remove(doorNames.size() - 1);
            while (doorNames.size() < n) doorNames.add(fixed(("Door station " + (doorNames.size() + 1)).getBytes(StandardCharsets.UTF_8), 24));
        }

        /** [int count] + per door station: [int index][int online 1 / offline 0][int type][int index][32 name]. */
        byte[] doorList(int prefixInts) {
            int n = doorNames.size();
            ByteBuffer b = le(4 * prefixInts + 4 + n * ENTRY_SIZE);
            b.position(4 * prefixInts);
            b.putInt(n);
            for (int i = 0; i < n; i++) {
                b.putInt(i).putInt(offlineDoors.contains(i) ? 0 : 1).putInt(doorType).putInt(i);
                b.put(fixed(doorNames.get(i), 32));
            }
            return b.array();
        }
    }

    /**
     * One recording on the device's card: its start, event type (0 call, 1 motion, 2 alarm), length in
     * seconds and file path. The file is the H.264 stream the device made: FPS frames per second.
     */
    static class Recording {
        final LocalDateTime time;
        final int type, seconds;
        final String path;

        Recording(LocalDateTime time, int type, int seconds, String path) {
            this.time = time;
            this.type = type;
            this.seconds = seconds;
            this.path = path;
        }

        int frames() {
            return seconds * FPS;
        }

        byte[] frame(int i) {
            return H264.frame(WIDTH, HEIGHT, time.getSecond() + i);
        }

        byte[] file() {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            for (int i = 0; i < frames(); i++) o.writeBytes(frame(i));
            return o.toByteArray();
        }
    }

    /** One app connection to one device. */
    class Session implements Runnable {
        final Socket socket;
        final OutputStream out;
        Device device;
        boolean loggedIn;
        ScheduledFuture<?> video, audio, playback;
        Future<?> download;
        Recording playing;
        int playFrame;
        boolean paused;
        int frameNo;
        /** Size of the video asked for last: quality 1 (HD) twice the other one's. */
        int width = WIDTH, height = HEIGHT;

        Session(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        synchronized void send(int cmd, int channel, byte[] payload) {
            try {
                out.write(le(12).putInt(cmd).putInt(channel).putInt(payload.length).array());
                out.write(payload);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        public void run() {
            try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
                byte[] head = new byte[12];
                while (true) {
                    in.readFully(head);
                    ByteBuffer h = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
                    int cmd = h.getInt(), channel = h.getInt(), len = h.getInt();
                    if (len < 0 || len > (1 << 20)) break;
                    byte[] payload = new byte[len];
                    in.readFully(payload);
                    if (device == null) {
                        String did = new String(payload, StandardCharsets.US_ASCII).trim();
                        if (cmd != HELLO || did.length() < 8 || did.length() > 32) {
                            log("refused connection, first frame cmd " + cmd);
                            break;
                        }
                        device = devices.computeIfAbsent(did, Device::new);
                        sessions.add(this);
                        log(did + ": session opened");
                        send(HELLO, 0, new byte[0]);
                    } else if (cmd == TALK) {
                        device.talkBytes.addAndGet(len);
                    } else if (cmd >= 0) {
                        handle(cmd, channel, payload);
                    }
                }
            } catch (IOException ignored) {
                // connection ended
            }
            close();
        }

        void handle(int cmd, int channel, byte[] p) {
            Device d = device;
            if (cmd == 16) {
                String given = cString(p, 0, Math.min(64, p.length));
                loggedIn = given.equals(d.password);
                log(d.did + ": login " + (loggedIn ? "ok" : "wrong password"));
                send(16, channel, ints(loggedIn ? 0 : -1, d.newPush ? PUSH_MODE : 0));
                if (loggedIn) {
                    send(33087, 0, ints(100, 4)); // power %, signal level
                    sendChannelList(this, d);
                }
                return;
            }
            if (!loggedIn) {
                log(d.did + ": command " + cmd + " before login ignored");
                return;
            }
            if (handleCamerasAndOldHost(this, d, cmd, channel, p)) {
                return;
            }
            Integer getReply = SET_TO_GET.get(cmd);
            if (getReply != null) {
                d.settings.put(settingKey(getReply, cmd, p), p.clone());
                send(cmd + 1, channel, ints(0));
                return;
            }
            if (GET_DEFAULTS.containsKey(cmd)) {
                byte[] kept = d.settings.get(settingKey(cmd + 1, cmd, p));
                send(cmd + 1, channel, kept != null ? kept : GET_DEFAULTS.get(cmd));
                return;
            }
            if (handleSensor(this, d, cmd, channel, p)) {
                return;
            }
            switch (cmd) {
                case 33110: // door-station list
                    send(33111, channel, d.doorList(0));
                    break;
                case 1: // start video: [int quality][int mediaType][int channel]
                    synchronized (this) {
                        int q = readInt(p, 0);
                        width = q == 1 ? 2 * WIDTH : WIDTH;
                        height = q == 1 ? 2 * HEIGHT : HEIGHT;
                    }
                    send(2, channel, le(20).putInt(0).putInt(width).putInt(height).array());
                    startVideo();
                    break;
                case 3: // stop video
                    stopVideo();
                    break;
                case 4: // start audio
                    startAudio();
                    break;
                case 5: // stop audio
                    stopAudio();
                    break;
                case 6: // start talk: [int index][int format][int 320][byte reject]
                    if (p.length > 12 && p[12] == 1) {
                        d.rejectedCalls.incrementAndGet();
                        log(d.did + ": call rejected");
                    }
                    send(6, channel, ints(0));
                    break;
                case 7: // stop talk
                    log(d.did + ": talk stopped, " + d.talkBytes.get() + " audio bytes heard");
                    send(7, channel, ints(0));
                    break;
                case 33076: { // unlock: [int ch][int len][16 pin]...; opens only for that door's code
                    int door = readInt(p, 0);
                    boolean ok = d.doorCode.getOrDefault(door, FACTORY_DOOR_CODE).equals(cString(p, 8, 16));
                    log(d.did + ": door " + door + (ok ? " unlocked" : " stays locked, wrong code"));
                    send(33077, channel, ints(ok ? 0 : -1));
                    break;
                }
                case 33100: // set lock PIN: [int ch][int len][16 pin]
                    d.doorCode.put(readInt(p, 0), cString(p, 8, 16));
                    send(33101, channel, ints(0));
                    break;
                case 896: // format storage: [int storage][byte result 0]; the card is empty afterwards
                    d.cardUsedMb = 0;
                    send(897, channel, le(8).putInt(readInt(p, 0)).array());
                    break;
                case 33114: { // rename door station: [int ch][24 name]
                    int ch = readInt(p, 0);
                    byte[] name = fixed(slice(p, 4, 24), 24);
                    if (ch >= 0 && ch < d.doorNames.size()) d.doorNames.set(ch, name);
                    send(33115, channel, name);
                    break;
                }
                case 1105: // host name; a device that was never named has none to report
                    if (d.hostName != null) send(1106, channel, d.hostName);
                    break;
                case 1107: // rename host: 24-byte name
                    d.hostName = fixed(p, 24);
                    send(1108, channel, d.hostName);
                    break;
                case 33044: // reboot
                    d.reboots++;
                    log(d.did + ": reboot");
                    send(33045, channel, ints(0));
                    break;
                case 33106: { // host system info, answered with the device block and the system block
                    // 33041: [16 model][16 vendor][int build][int 0][int card MB][int free MB][short chip][short][short][short]
                    ByteBuffer b = le(56);
                    b.put(fixed("STANDIN-GW".getBytes(StandardCharsets.US_ASCII), 16));
                    b.put(fixed("acebell stand-in".getBytes(StandardCharsets.US_ASCII), 16));
                    b.putInt(d.fwBuild).putInt(0).putInt(CARD_MB).putInt(CARD_MB - d.cardUsedMb);
                    b.putShort(FW_CHIP).putShort((short) 0).putShort(d.fwMinor).putShort((short) 0);
                    send(33041, channel, b.array());
                    // 33107: [24 used][16 mode][24 version][24 model (shown as the version)][int 0][int minutes running]
                    String version = "V" + FW_CHIP + ".0." + d.fwMinor + "." + d.fwBuild;
                    ByteBuffer sys = le(96);
                    sys.put(fixed((d.cardUsedMb + "M").getBytes(StandardCharsets.US_ASCII), 24));
                    sys.put(fixed("STANDIN-GW".getBytes(StandardCharsets.US_ASCII), 16));
                    sys.put(fixed(version.getBytes(StandardCharsets.US_ASCII), 24));
                    sys.put(fixed(version.getBytes(StandardCharsets.US_ASCII), 24));
                    sys.putInt(0).putInt((int) ((System.currentTimeMillis() - started) / 60000));
                    send(33107, channel, sys.array());
                    break;
                }
                case 33112: { // door-station info of channel [int ch]: [int power][16 mode][24 version]
                    int door = readInt(p, 0);
                    ByteBuffer b = le(44);
                    b.putInt(Math.max(10, 100 - 10 * door)).put(fixed("door station".getBytes(StandardCharsets.US_ASCII), 16));
                    b.put(fixed(("1.0." + door).getBytes(StandardCharsets.US_ASCII), 24));
                    send(33113, channel, b.array());
                    break;
                }
                case 33046: { // [int 0 check / 1 upgrade][byte 0 gateway / 1 door station][byte ch]
                    // a check of the gateway answers 1 when the backend has a newer firmware, else 0; an upgrade of
                    // the gateway to it starts (0), any other -1 (the door stations have no firmware file: 0, -1)
                    int[] newer = p.length > 4 && p[4] == 0 ? newerFirmware(d) : null;
                    boolean upgrade = readInt(p, 0) == 1, start = upgrade && newer != null;
                    if (start) {
                        d.fwMinor = (short) newer[0];
                        d.fwBuild = newer[1];
                        log(d.did + ": upgrading to firmware V" + FW_CHIP + ".0." + d.fwMinor + "." + d.fwBuild);
                    }
                    send(33047, channel, ints(upgrade ? (start ? 0 : -1) : (newer != null ? 1 : 0)));
                    break;
                }
                case 832: { // Wi-Fi list: the networks in range, the one it was given marked connected
                    List<String> seen = new java.util.ArrayList<>(d.networksInRange);
                    String joined = d.wifi == null ? null : cString(d.wifi, 0, 32);
                    if (joined != null && !seen.contains(joined)) seen.add(joined);
                    ByteBuffer b = le(4 + 36 * seen.size()).putInt(seen.size());
                    for (String ssid : seen) {
                        boolean on = ssid.equals(joined);
                        b.put(fixed(ssid.getBytes(StandardCharsets.UTF_8), 32));
                        b.put(on ? d.wifi[64] : (byte) 1).put(on ? d.wifi[65] : (byte) 4).put((byte) 80).put((byte) (on ? 1 : 0));
                    }
                    send(833, channel, b.array());
                    break;
                }
                case 834: // set Wi-Fi: [32 ssid][32 password][mode][enctype]
                    d.wifi = fixed(p, 76);
                    send(835, channel, ints(0));
                    break;
                case 792: // event list: [int ch][STimeDay start][STimeDay end][byte event][byte status]
                    send(793, channel, d.eventList(readInt(p, 0), timeDay(p, 4), timeDay(p, 12)));
                    break;
                case 1287: // month flags: [int 1][int year][int month][int ch] -> [int 0] + one byte per day
                    send(1288, channel, d.monthFlags(readInt(p, 4), readInt(p, 8)));
                    break;
                case 794: // playback control: [int ch][int command][int param][STimeDay at 12][path 24-88]
                    playControl(channel, readInt(p, 4), readInt(p, 8), d.find(timeDay(p, 12), cString(p, 24, 64)));
                    break;
                case 1109: // record plan of a channel: [int target]
                    send(1110, channel, d.recordPlan);
                    break;
                case 1111: // set the record plan: [int target] + the plan as 1110 answers it
                    d.recordPlan = fixed(slice(p, 4, 8 + 336), 8 + 336);
                    log(d.did + ": record mode " + readInt(d.recordPlan, 0) + ", quality " + readInt(d.recordPlan, 4));
                    send(1112, channel, ints(0));
                    break;
                case 1113: // record files of a time range: [int ch][GMT STimeDay start][GMT STimeDay end][int mask]
                    send(1120, channel, d.recordFiles(readInt(p, 0), fromGmt(timeDay(p, 4)), fromGmt(timeDay(p, 12))));
                    break;
                case 33068: { // download: [int ch][utctime 4-12][camindex at 12][path 16-80] -> size, then the bytes
                    Recording r = d.find(timeDay(p, 4), cString(p, 16, 64));
                    if (r == null) {
                        send(33069, channel, ints(-1));
                    } else {
                        startDownload(channel, r, 33069);
                    }
                    break;
                }
                case 33070: // stop download
                    stopDownload();
                    send(33071, channel, ints(0));
                    break;
                case 1584: { // download a record file: [int ch][GMT STimeDay of its start] -> 1585 size, then the bytes
                    Recording r = d.find(fromGmt(timeDay(p, 4)), "");
                    if (r == null) {
                        send(1585, channel, ints(0, 0));
                    } else {
                        startDownload(channel, r, 1585);
                    }
                    break;
                }
                case 1586: // cancel the record file download
                    stopDownload();
                    send(1587, channel, ints(0));
                    break;
                case 33152: { // delete a day's recordings: [byte ch][0][short year][byte month][byte day]
                    int n = d.deleteDay(LocalDate.of(readShort(p, 2), p[4], p[5]));
                    log(d.did + ": " + n + " recording(s) of " + readShort(p, 2) + "-" + p[4] + "-" + p[5] + " deleted");
                    send(33153, channel, ints(0));
                    break;
                }
                case 1310: // push / cloud ids: three 64-byte texts (push id, message notify id, voice notify id)
                    d.cloudIds = cString(p, 0, 64) + "|" + cString(p, 64, 64) + "|" + cString(p, 128, 64);
                    log(d.did + ": cloud ids " + d.cloudIds);
                    send(1311, channel, ints(0));
                    break;
                default:
                    log(d.did + ": command " + cmd + " not handled");
            }
        }

        /**
         * 794 commands: 16 start at param seconds, 0 pause/resume, 1 stop, 6 seek to param seconds; the end is 795 [7].
         * Each 795 reply: [int command][int result][int 0].
         */
        synchronized void playControl(int channel, int command, int param, Recording r) {
            switch (command) {
                case 16:
                    stopPlayback();
                    if (r == null) {
                        send(795, channel, ints(16, -1, 0));
                        return;
                    }
                    playing = r;
                    playFrame = Math.max(0, param) * FPS;
                    paused = false;
                    log(device.did + ": playing " + r.path + " from " + param + " s");
                    send(795, channel, ints(16, 0, 0));
                    send(1290, channel, ints(0, WIDTH, HEIGHT, 0, r.seconds));
                    playback = timer.scheduleAtFixedRate(() -> playNext(channel), 0, 1000 / FPS, TimeUnit.MILLISECONDS);
                    break;
                case 0:
                    paused = !paused;
                    send(795, channel, ints(0, 0, 0));
                    if (!paused) send(1297, channel, ints(0));
                    break;
                case 1:
                    stopPlayback();
                    send(795, channel, ints(1, 0, 0));
                    send(1292, channel, ints(0));
                    break;
                case 6:
                    playFrame = Math.max(0, param) * FPS;
                    send(795, channel, ints(6, 0, 0));
                    break;
                default:
                    send(795, channel, ints(command, 0, 0));
            }
        }

        synchronized void playNext(int channel) {
            if (playing == null || paused) return;
            if (playFrame >= playing.frames()) {
                log(device.did + ": end of " + playing.path);
                stopPlayback();
                send(795, channel, ints(7, 0, 0));
                return;
            }
            send(FRAME, 0, frame(0, playing.frame(playFrame++)));
        }

        synchronized void stopPlayback() {
            if (playback != null) playback.cancel(false);
            playback = null;
            playing = null;
        }

        /**
         * The reply (33069 [int size]; 1585 [int size in MB, rounded up][int size]), then the file as FRAME kind 2
         * chunks of 64 KiB.
         */
        synchronized void startDownload(int channel, Recording r, int reply) {
            stopDownload();
            byte[] file = r.file();
            send(reply, channel, reply == 33069 ? ints(file.length) : ints((file.length + (1 << 20) - 1) >> 20, file.length));
            log(device.did + ": sending " + r.path + ", " + file.length + " bytes");
            download = timer.submit(() -> {
                for (int off = 0; off < file.length && !Thread.currentThread().isInterrupted(); off += 65536) {
                    send(FRAME, 0, frame(2, slice(file, off, Math.min(65536, file.length - off))));
                }
            });
        }

        synchronized void stopDownload() {
            if (download != null) download.cancel(true);
            download = null;
        }

        synchronized void startVideo() {
            if (video == null) {
                video = timer.scheduleAtFixedRate(() -> videoFrame(),
                        0, 1000 / FPS, TimeUnit.MILLISECONDS);
            }
        }

        /** One video FRAME: [int 0][int width][int height] + an H.264 access unit of that size. */
        void videoFrame() {
            int w, h;
            synchronized (this) {
                w = width;
                h = height;
            }
            byte[] au = H264.frame(w, h, frameNo++);
            send(FRAME, 0, le(12 + au.length).putInt(0).putInt(w).putInt(h).put(au).array());
        }

        synchronized void stopVideo() {
            if (video != null) video.cancel(false);
            video = null;
        }

        synchronized void startAudio() {
            if (audio == null) {
                byte[] silence = new byte[8000 * 2 / FPS];
                audio = timer.scheduleAtFixedRate(() -> send(FRAME, 0, frame(1, silence)), 0, 1000 / FPS, TimeUnit.MILLISECONDS);
            }
        }

        synchronized void stopAudio() {
            if (audio != null) audio.cancel(false);
            audio = null;
        }

        void close() {
            stopVideo();
            stopAudio();
            stopPlayback();
            stopDownload();
            if (sessions.remove(this) && device != null) log(device.did + ": session closed");
            try {
                socket.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }

    // ---- alarm host: sensors, their links and the sockets' timed schedules ----

    /** A sensor the alarm host knows: as the app reads it from the sensor lists. */
    public static class Sensor {
        public final byte[] id;
        public byte[] name;
        /** The list it is in: 5 (1033), 7 (1043), 6 (1047), 0 (1061), 13 sockets (1075), 14 sirens (1079). */
        public final int type;
        public int signal = 5, battery = 100;
        /** 1 on / available, 0 off / unavailable. */
        public int sw = 1;
        /** Linked camera as the app sends it (channel + 1, 0 none), its preset, linked socket / siren ids, socket on/off. */
        public int linkCamera, camPreset, socketActivated, sensitivity;
        public byte[] linkSocket = new byte[20], linkAlarm = new byte[20];
        public final List<Schedule> schedules = new CopyOnWriteArrayList<>();

        Sensor(byte[] id, byte[] name, int type) {
            this.id = fixed(id, 12);
            this.name = fixed(name, 20);
            this.type = type;
        }

        public String idText() {
            return cString(id, 0, 12);
        }

        public String nameText() {
            return cString(name, 0, 20);
        }
    }

    /** A socket's timed schedule: switch it on (1) or off (0) at time on the set days (Monday first), or once when none is set. */
    public static class Schedule {
        public int id, on, time;
        /** Seconds of the day for a repeating schedule, a timestamp in seconds for a one-off one. */
        public final boolean[] days = new boolean[7];
        public boolean enabled;
    }

    /** Sensor list command -> [reply id, record size, sensor type]. */
    static final int[][] SENSOR_LISTS = {{1033, 1040, 96, 5}, {1043, 1044, 100, 7}, {1047, 1048, 100, 6},
            {1061, 1062, 44, 0}, {1075, 1076, 92, 13}, {1079, 1080, 44, 14}};
    /** Link settings command -> [reply id, sensor type, payload has sensitivity 1/0]. */
    static final int[][] SENSOR_LINKS = {{1041, 1042, 5, 0}, {1045, 1046, 7, 1}, {1049, 1056, 6, 1}, {1063, 1064, 0, 0}};

    final Map<String, List<Sensor>> sensors = new ConcurrentHashMap<>();

    /** The sensors of a device, in the order they were added. */
    public List<Sensor> sensors(String did) {
        return sensors.computeIfAbsent(did, k -> new CopyOnWriteArrayList<>());
    }

    /** The device's sensor with that id, null if it has none. */
    public Sensor sensor(String did, String id) {
        for (Sensor s : sensors(did)) {
            if (s.idText().equals(id)) return s;
        }
        return null;
    }

    /** A sensor is paired with the device (as its own pairing button does), null if the id is taken or the type has no list. */
    public Sensor addSensor(String did, String id, String name, int type) {
        return addSensor(did, id.getBytes(StandardCharsets.UTF_8), name.getBytes(StandardCharsets.UTF_8), type);
    }

    Sensor addSensor(String did, byte[] id, byte[] name, int type) {
        String idText = cString(id, 0, 12);
        boolean listed = false;
        for (int[] l : SENSOR_LISTS) listed |= l[3] == type;
        if (idText.isEmpty() || !listed || sensor(did, idText) != null) return null;
        Sensor s = new Sensor(id, name, type);
        sensors(did).add(s);
        log(did + ": sensor " + idText + " (type " + type + ") added");
        return s;
    }

    /** Answers the sensor commands; false for any other command. */
    boolean handleSensor(Session session, Device d, int cmd, int channel, byte[] p) {
        for (int[] l : SENSOR_LISTS) {
            if (cmd == l[0]) {
                session.send(l[1], channel, sensorList(d.did, l[3], l[2]));
                return true;
            }
        }
        for (int[] l : SENSOR_LINKS) {
            if (cmd == l[0]) {
                // [12 id][20 name][int camera][int preset][20 socket][int socket on][20 siren] (+ [int sensitivity])
                Sensor s = sensor(d.did, cString(p, 0, 12));
                if (s != null) {
                    s.name = slice(p, 12, 20);
                    s.linkCamera = readInt(p, 32);
                    s.camPreset = readInt(p, 36);
                    s.linkSocket = slice(p, 40, 20);
                    s.socketActivated = readInt(p, 60);
                    s.linkAlarm = slice(p, 64, 20);
                    if (l[3] == 1) s.sensitivity = readInt(p, 84);
                }
                session.send(l[1], channel, ints(s != null ? 0 : -1));
                return true;
            }
        }
        Sensor s = p.length >= 12 ? sensor(d.did, cString(p, 0, 12)) : null;
        switch (cmd) {
            case 1283: // add: [12 id][20 name][int type]
                session.send(1284, channel, ints(addSensor(d.did, slice(p, 0, 12), slice(p, 12, 20), readInt(p, 32)) != null ? 0 : -1));
                return true;
            case 1285: // delete: [12 id][int type]
                if (s != null) sensors(d.did).remove(s);
                session.send(1286, channel, ints(s != null ? 0 : -1));
                return true;
            case 1093: // switch: [12 id][int on][int type]
                if (s != null) s.sw = readInt(p, 12);
                session.send(1094, channel, ints(s != null ? 0 : -1));
                return true;
            case 1077: // rename a socket: [12 id][20 name]
            case 1081: // rename a siren
                if (s != null) s.name = slice(p, 12, 20);
                session.send(cmd + 1, channel, ints(s != null ? 0 : -1));
                return true;
            case 1578: { // a socket's schedules: [12 id] -> [int count] + [int id][int on][int time][7 days][enabled]
                List<Schedule> list = s != null ? s.schedules : List.of();
                ByteBuffer b = le(4 + 20 * list.size()).putInt(list.size());
                for (Schedule t : list) {
                    b.putInt(t.id).putInt(t.on).putInt(t.time);
                    for (boolean day : t.days) b.put((byte) (day ? 1 : 0));
                    b.put((byte) (t.enabled ? 1 : 0));
                }
                session.send(1579, channel, b.array());
                return true;
            }
            case 1580: { // set a schedule: [12 id][int id][int on][int time][7 days][enabled]; an unknown id adds one
                if (s != null) {
                    Schedule t = null;
                    int next = 1;
                    for (Schedule old : s.schedules) {
                        if (old.id == readInt(p, 12)) t = old;
                        next = Math.max(next, old.id + 1);
                    }
                    if (t == null) {
                        t = new Schedule();
                        t.id = next;
                        s.schedules.add(t);
                    }
                    t.on = readInt(p, 16);
                    byte[] q = slice(p, 24, 8);
                    boolean repeating = false;
                    for (int i = 0; i < 7; i++) {
                        t.days[i] = q[i] == 1 || q[i] == '1';
                        repeating |= t.days[i];
                    }
                    t.enabled = q[7] == 1 || q[7] == '1';
                    // the app sends a time stamp; a repeating schedule keeps its time of day (the device's clock)
                    t.time = repeating ? java.time.Instant.ofEpochSecond(readInt(p, 20)).atZone(java.time.ZoneId.systemDefault())
                            .toLocalTime().toSecondOfDay() : readInt(p, 20);
                    log(d.did + ": schedule " + t.id + " of sensor " + s.idText() + " set");
                }
                session.send(1581, channel, ints(s != null ? 0 : -1));
                return true;
            }
            case 1582: { // delete a schedule: [12 id][int schedule id]
                boolean removed = s != null && s.schedules.removeIf(t -> t.id == readInt(p, 12));
                session.send(1583, channel, ints(removed ? 0 : -1));
                return true;
            }
            default:
                return false;
        }
    }

    /**
     * [int count] + one record per sensor of that type: [12 id][20 name][int signal][int battery]([int switch])
     * and, in the longer records, [int camera][int preset][20 socket][int socket on][20 siren]([int sensitivity]).
     * Every list goes with each 4-byte word in the other byte order, as the app reads it.
     */
    byte[] sensorList(String did, int type, int size) {
        List<Sensor> list = new java.util.ArrayList<>();
        for (Sensor s : sensors(did)) if (s.type == type) list.add(s);
        ByteBuffer b = le(4 + size * list.size()).putInt(list.size());
        for (Sensor s : list) {
            int start = b.position();
            b.put(s.id).put(s.name).putInt(s.signal).putInt(s.battery);
            if (type != 13) b.putInt(s.sw);
            if (size > 44) {
                b.putInt(s.linkCamera).putInt(s.camPreset).put(fixed(s.linkSocket, 20)).putInt(s.socketActivated).put(fixed(s.linkAlarm, 20));
            }
            if (size == 100) b.putInt(s.sensitivity);
            b.position(start + size);
        }
        byte[] out = b.array();
        for (int i = 0; i + 4 <= out.length; i += 4) {
            byte b0 = out[i], b1 = out[i + 1];
            out[i] = out[i + 3];
            out[i + 1] = out[i + 2];
            out[i + 2] = b1;
            out[i + 3] = b0;
        }
        return out;
    }

    /** A small H.264 encoder: SPS, PPS and one IDR slice of I_PCM macroblocks per frame. */
    static class H264 {
        static class Bits {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            int cur, n;

            void u(int v, int bits) {
                for (int i = bits - 1; i >= 0; i--) {
                    cur = (cur << 1) | ((v >>> i) & 1);
                    if (++n == 8) { out.write(cur); cur = 0; n = 0; }
                }
            }

            void ue(int v) {
                int x = v + 1, len = 32 - Integer.numberOfLeadingZeros(x);
                u(0, len - 1);
                u(x, len);
            }

            void align() { while (n != 0) u(0, 1); }

            byte[] trailing() { u(1, 1); align(); return out.toByteArray(); }
        }

        static void nal(ByteArrayOutputStream o, int header, byte[] rbsp) {
            o.write(0); o.write(0); o.write(0); o.write(1); o.write(header);
            int zeros = 0;
            for (byte b : rbsp) {
                if (zeros >= 2 && (b & 0xff) <= 3) { o.write(3); zeros = 0; }
                o.write(b);
                zeros = b == 0 ? zeros + 1 : 0;
            }
        }

        static byte[] frame(int w, int h, int no) {
            int mbw = w / 16, mbh = h / 16;
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            Bits sps = new Bits();
            sps.u(66, 8); sps.u(0xC0, 8); sps.u(30, 8); sps.ue(0); // baseline, level 3.0, id 0
            sps.ue(0); sps.ue(2); sps.ue(1); sps.u(0, 1);            // frame_num 4 bits, poc type 2, 1 ref
            sps.ue(mbw - 1); sps.ue(mbh - 1); sps.u(1, 1); sps.u(1, 1); sps.u(0, 1); sps.u(0, 1);
            nal(o, 0x67, sps.trailing());
            Bits pps = new Bits();
            pps.ue(0); pps.ue(0); pps.u(0, 1); pps.u(0, 1); pps.ue(0); pps.ue(0); pps.ue(0);
            pps.u(0, 1); pps.u(0, 2); pps.ue(0); pps.ue(0); pps.ue(0); pps.u(0, 1); pps.u(0, 1); pps.u(0, 1);
            nal(o, 0x68, pps.trailing());
            Bits s = new Bits();
            s.ue(0); s.ue(7); s.ue(0); s.u(0, 4); s.ue(no & 1); // first mb, I slice, pps 0, frame_num, idr id
            s.u(0, 1); s.u(0, 1); s.ue(0);                      // ref marking, qp delta 0
            int bar = (no * 8) % w;
            for (int my = 0; my < mbh; my++) {
                for (int mx = 0; mx < mbw; mx++) {
                    s.ue(25); // I_PCM
                    s.align();
                    for (int y = 0; y < 16; y++) {
                        for (int x = 0; x < 16; x++) {
                            int px = mx * 16 + x, py = my * 16 + y;
                            boolean onBar = px >= bar && px < bar + 16;
                            s.u(onBar ? 235 : 32 + (px + py) * 160 / (w + h), 8);
                        }
                    }
                    for (int i = 0; i < 128; i++) s.u(i < 64 ? 110 : 140, 8);
                }
            }
            nal(o, 0x65, s.trailing());
            return o.toByteArray();
        }
    }

    /**
     * The backend's firmware file of the device's chip (GET /avsversion/GKW/Chip<NNNN>/AvsVersion.html, text such as
     * "GKW-1.0.0.2", where "acebell.server" points) as {minor, build} when it is newer than the device's, else null.
     */
    static int[] newerFirmware(Device d) {
        String base = System.getProperty("acebell.server");
        if (base == null) return null;
        try (java.io.InputStream in = new java.net.URL(base + String.format("/avsversion/GKW/Chip%04d/AvsVersion.html", FW_CHIP)).openStream()) {
            String[] v = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim().split("-")[1].split("\\.");
            int minor = Integer.parseInt(v[2]), build = Integer.parseInt(v[3]);
            return minor > d.fwMinor || minor == d.fwMinor && build > d.fwBuild ? new int[]{minor, build} : null;
        } catch (IOException | RuntimeException e) {
            return null; // no file for the chip, or not of that form
        }
    }

    /** Firmware every device here starts with: chip 1, version 1.0.0.1. */
    static final short FW_CHIP = 1, FW_MINOR = 0;
    static final int FW_BUILD = 1, CARD_MB = 8192;
    final long started = System.currentTimeMillis();

    final ServerSocket server;
    final Map<String, Device> devices = new ConcurrentHashMap<>();
    final List<Session> sessions = new CopyOnWriteArrayList<>();
    final ScheduledExecutorService timer = Executors.newScheduledThreadPool(2, r -> {
        Thread t = new Thread(r, "device-stand-in-timer");
        t.setDaemon(true);
        return t;
    });

    private DeviceStandIn(int port) throws IOException {
        server = new ServerSocket(port);
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Session s = new Session(server.accept());
                    Thread st = new Thread(s, "device-stand-in-session");
                    st.setDaemon(true);
                    st.start();
                } catch (IOException e) {
                    // server closed
                }
            }
        }, "device-stand-in");
        t.setDaemon(true);
        t.start();
    }

    /** Listens on the port (0 = any free one; see getPort) until stop(). */
    public static DeviceStandIn start(int port) throws IOException {
        return new DeviceStandIn(port);
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException ignored) {
            // already closed
        }
        for (Session s : sessions) s.close();
        timer.shutdownNow();
    }

    /** Talk audio bytes the device has heard from the app so far. */
    public long talkBytes(String did) {
        Device d = devices.get(did);
        return d == null ? 0 : d.talkBytes.get();
    }

    /** How many calls the app has rejected. */
    public int rejectedCalls(String did) {
        Device d = devices.get(did);
        return d == null ? 0 : d.rejectedCalls.get();
    }

    /** True while some session of the device sends video or sound. */
    public boolean streaming(String did) {
        for (Session s : sessions) {
            synchronized (s) {
                if (s.device != null && s.device.did.equals(did) && (s.video != null || s.audio != null)) return true;
            }
        }
        return false;
    }

    /** The door station ends the call: command 0 with int 1 to every session of that DID. */
    public void hangUp(String did) {
        int n = 0;
        for (Session s : sessions) {
            if (s.device != null && s.device.did.equals(did)) { s.send(0, 0, ints(1)); n++; }
        }
        log(did + ": hung up, told " + n + " session(s)");
    }

    /** The ids the app last sent to DID with command 1310 as "pushid|notify a|notify b", null if none. */
    public String cloudIds(String did) {
        Device d = devices.get(did);
        return d == null ? null : d.cloudIds;
    }

    /** A door station of the device rings: NOTIFY 0 on door 0 to every session of that DID. */
    public void ring(String did) {
        notifyAll(did, 0, ints(0));
    }

    /** The device now has n door stations: NOTIFY 2, [int 2][int 0][int n][48-byte entries]. */
    public void setDoors(String did, int n) {
        Device d = devices.computeIfAbsent(did, Device::new);
        d.setDoors(Math.max(0, n));
        byte[] data = d.doorList(2);
        data[0] = 2;
        notifyAll(did, 2, data);
    }

    /** Door station n (1 = the first) of the device goes offline; NOTIFY 2 follows. */
    void doorOffline(String did, int n) {
        Device d = devices.computeIfAbsent(did, Device::new);
        d.offlineDoors.add(n - 1);
        setDoors(did, d.doorNames.size());
    }

    /** Start times of the recordings the device holds now, oldest first. */
    public List<LocalDateTime> recordings(String did) {
        List<LocalDateTime> out = new ArrayList<>();
        for (Recording r : devices.computeIfAbsent(did, Device::new).recordings) out.add(r.time);
        return out;
    }

    /**
     * "iotcare_lan DID iotcare_lan" on UDP 8899, as a device does once it has joined the Wi-Fi; a real
     * device broadcasts it, this one sends it to 127.0.0.1 only (this machine).
     */
    public void announce(String did) throws IOException {
        byte[] msg = ("iotcare_lan " + did + " iotcare_lan").getBytes(StandardCharsets.US_ASCII);
        try (DatagramSocket u = new DatagramSocket()) {
            u.send(new DatagramPacket(msg, msg.length, InetAddress.getByName("127.0.0.1"), 8899));
        }
        log(did + ": announced on UDP 8899");
    }

    // ---------------------------------------------------------------- host settings: what a device keeps

    /** The door stations of the device are of this type (100 and up: the newer kind); NOTIFY 2 follows. */
    public void setDoorType(String did, int type) {
        Device d = devices.computeIfAbsent(did, Device::new);
        d.doorType = type;
        setDoors(did, d.doorNames.size());
    }

    /** From the next login on the device tells the app it uses the older push (mappings on the push server). */
    public void useOlderPush(String did) {
        devices.computeIfAbsent(did, Device::new).newPush = false;
    }

    /** A Wi-Fi network (WPA2) comes within the device's range. */
    public void wifiInRange(String did, String ssid) {
        devices.computeIfAbsent(did, Device::new).networksInRange.add(ssid);
    }

    /** The name the device was given (1107), null if none. */
    public String hostName(String did) {
        Device d = devices.get(did);
        return d == null || d.hostName == null ? null : cString(d.hostName, 0, 24);
    }

    public String password(String did) {
        Device d = devices.get(did);
        return d == null ? null : d.password;
    }

    /** The Wi-Fi network the device was told to join (834): "ssid/password", null if none. */
    public String wifi(String did) {
        Device d = devices.get(did);
        return d == null || d.wifi == null ? null : cString(d.wifi, 0, 32) + "/" + cString(d.wifi, 32, 32);
    }

    /** What the device answers to the get whose reply id is given (its factory value until a set came; door station 0's for a door station's setting). */
    public byte[] setting(String did, int replyId) {
        Device d = devices.get(did);
        byte[] kept = d == null ? null : d.settings.get(replyId);
        return kept != null ? kept : GET_DEFAULTS.get(replyId - 1);
    }

    public int reboots(String did) {
        Device d = devices.get(did);
        return d == null ? 0 : d.reboots;
    }

    /** MB in use on the device's TF card (formatting empties it). */
    public int cardUsedMb(String did) {
        Device d = devices.get(did);
        return d == null ? 0 : d.cardUsedMb;
    }

    private void notifyAll(String did, int channel, byte[] payload) {
        int n = 0;
        for (Session s : sessions) {
            if (s.device != null && s.device.did.equals(did)) { s.send(NOTIFY, channel, payload); n++; }
        }
        log(did + ": notify type " + readInt(payload, 0) + " sent to " + n + " session(s)");
    }

    // ---------------------------------------------------------------- cameras of an NVR host, older host screen

    static {
        SET_TO_GET.put(33090, 33089);  // PIR sensitivity: [int level 0-3][int 0]
        SET_TO_GET.put(33098, 33097);  // light: [int on][int 0]
        GET_DEFAULTS.put(33088, ints(2, 0));
        GET_DEFAULTS.put(33096, ints(0, 0));
        GET_DEFAULTS.put(33092, ints(15, 0)); // record settings: [int seconds][int quality 0 QVGA / 1 HD]
    }

    /** A camera: one on the host's LAN, or one added to the host as a channel. */
    static class Camera {
        int channel;
        String id, ip, name, password;
        int port;
    }

    /** Per DID: the cameras added to the host, by channel. */
    final Map<String, List<Camera>> hostCameras = new ConcurrentHashMap<>();
    /** Per DID: the cameras on the host's LAN that a search (1298) finds. */
    final Map<String, List<Camera>> lanCameras = new ConcurrentHashMap<>();

    /** A camera with this ID, address, port and password is now on the LAN of the host did. */
    public void putLanCamera(String did, String id, String ip, int port, String password) {
        Camera c = new Camera();
        c.id = id;
        c.ip = ip;
        c.port = port;
        c.password = password;
        lanCameras.computeIfAbsent(did, k -> new CopyOnWriteArrayList<>()).add(c);
        log(did + ": camera " + id + " on the LAN at " + ip + ":" + port);
    }

    /** "channel id name password" of each camera added to the host did. */
    public List<String> hostCameras(String did) {
        List<String> out = new java.util.ArrayList<>();
        for (Camera c : hostCameras.getOrDefault(did, List.of())) {
            out.add(c.channel + " " + c.id + " " + c.name + " " + c.password);
        }
        return out;
    }

    /** The door code (lock PIN) set on the device's door station 0, null until one is set (FACTORY_DOOR_CODE opens it till then). */
    public String doorCode(String did) {
        Device d = devices.get(did);
        return d == null ? null : d.doorCode.get(0);
    }

    static Camera cameraAt(List<Camera> list, int channel) {
        for (Camera c : list) {
            if (c.channel == channel) return c;
        }
        return null;
    }

    /** 1096, sent by the host on its own: [int count] + 92-byte channels [int ch][32 name][32 camera id][20 ip][index][0][short port]. */
    void sendChannelList(Session s, Device d) {
        List<Camera> list = hostCameras.getOrDefault(d.did, List.of());
        if (list.isEmpty()) return;
        ByteBuffer b = le(4 + 92 * list.size()).putInt(list.size());
        for (Camera c : list) {
            b.putInt(c.channel).put(fixed(c.name.getBytes(StandardCharsets.UTF_8), 32)).put(fixed(c.id.getBytes(StandardCharsets.UTF_8), 32));
            b.put(fixed(c.ip.getBytes(StandardCharsets.US_ASCII), 20)).put((byte) c.channel).put((byte) 0).putShort((short) c.port);
        }
        s.send(1096, 0, b.array());
    }

    /** The commands of the camera screens (NVR host) and of the older host settings screen; false: not one of them. */
    boolean handleCamerasAndOldHost(Session s, Device d, int cmd, int channel, byte[] p) {
        List<Camera> added = hostCameras.computeIfAbsent(d.did, k -> new CopyOnWriteArrayList<>());
        switch (cmd) {
            case 1298: { // LAN search: [int ch] -> [int count] + 56-byte [32 id][20 ip][int port]
                List<Camera> lan = lanCameras.getOrDefault(d.did, List.of());
                ByteBuffer b = le(4 + 56 * lan.size()).putInt(lan.size());
                for (Camera c : lan) {
                    b.put(fixed(c.id.getBytes(StandardCharsets.UTF_8), 32)).put(fixed(c.ip.getBytes(StandardCharsets.US_ASCII), 20)).putInt(c.port);
                }
                s.send(1299, channel, b.array());
                return true;
            }
            case 1097: { // add a camera: [int index][32 id][20 ip][int port][32 name][64 password] -> 1104 [int result]
                String id = cString(p, 4, 32), ip = cString(p, 36, 20), name = cString(p, 60, 32), pwd = cString(p, 92, 64);
                Camera found = null;
                for (Camera c : lanCameras.getOrDefault(d.did, List.of())) {
                    if (!id.isEmpty() ? c.id.equalsIgnoreCase(id) : c.ip.equals(ip)) found = c;
                }
                int result; // 0 added, 1 wrong camera password, 2 camera not reachable, 3 added already
                if (found == null) result = 2;
                else if (!found.password.equals(pwd)) result = 1;
                else {
                    result = 0;
                    for (Camera c : added) {
                        if (c.id.equalsIgnoreCase(found.id)) result = 3;
                    }
                }
                if (result == 0) {
                    Camera c = new Camera();
                    c.channel = readInt(p, 0);
                    c.id = found.id;
                    c.ip = found.ip;
                    c.port = found.port;
                    c.name = name;
                    c.password = pwd;
                    added.removeIf(old -> old.channel == c.channel);
                    added.add(c);
                }
                log(d.did + ": add camera " + (id.isEmpty() ? ip : id) + " result " + result);
                s.send(1104, channel, ints(result));
                if (result == 0) {
                    for (Session other : sessions) {
                        if (other.device == d) sendChannelList(other, d);
                    }
                }
                return true;
            }
            case 1105: { // with [int ch][32 name]: rename that camera -> 1106 [int result]; 4 bytes: the host's name (below)
                if (p.length < 36) return false;
                Camera c = cameraAt(added, readInt(p, 0));
                if (c != null) c.name = cString(p, 4, 32);
                s.send(1106, channel, ints(c != null ? 0 : -1));
                return true;
            }
            case 1281: { // camera password: [int ch][64 password] -> 1282 [int result]
                Camera c = cameraAt(added, readInt(p, 0));
                if (c != null) c.password = cString(p, 4, 64);
                s.send(1282, channel, ints(c != null ? 0 : -1));
                return true;
            }
            case 33094: { // record settings: [int seconds][int quality], -1 keeps the one kept
                byte[] kept = d.settings.getOrDefault(33093, GET_DEFAULTS.get(33092));
                int seconds = readInt(p, 0) == -1 ? readInt(kept, 0) : readInt(p, 0);
                int quality = readInt(p, 4) == -1 ? readInt(kept, 4) : readInt(p, 4);
                d.settings.put(33093, ints(seconds, quality));
                s.send(33095, channel, ints(0));
                return true;
            }
            case 818: { // set password, from either host settings screen: [32 old][32 new] -> 819 [int result]
                boolean ok = cString(p, 0, 32).equals(d.password);
                if (ok) d.password = cString(p, 32, 32);
                log(d.did + ": password change " + (ok ? "done" : "refused"));
                s.send(819, channel, ints(ok ? 0 : -1));
                return true;
            }
            case 33044: { // [int 0 reboot / 1 factory settings]: factory settings forget what was set
                if (readInt(p, 0) != 1) return false;
                d.settings.clear();
                d.doorCode.clear();
                d.hostName = null;
                d.password = "888888";
                added.clear();
                log(d.did + ": back to factory settings");
                s.send(33045, channel, ints(0));
                return true;
            }
            default:
                return false;
        }
    }

    static byte[] frame(int kind, byte[] data) {
        return le(12 + data.length).putInt(kind).putInt(kind == 0 ? WIDTH : 0).putInt(kind == 0 ? HEIGHT : 0).put(data).array();
    }

    static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    static byte[] ints(int... values) {
        ByteBuffer b = le(4 * values.length);
        for (int v : values) b.putInt(v);
        return b.array();
    }

    static int readShort(byte[] p, int off) {
        return p.length >= off + 2 ? ByteBuffer.wrap(p, off, 2).order(ByteOrder.LITTLE_ENDIAN).getShort() : 0;
    }

    /** STimeDay: [short year][month][day][weekday 1 Sunday-7][hour][minute][second]; null when it holds no valid time. */
    static LocalDateTime timeDay(byte[] p, int off) {
        try {
            return LocalDateTime.of(readShort(p, off), p[off + 2], p[off + 3], p[off + 5], p[off + 6], p[off + 7]);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** A GMT time as the local time it is. */
    static LocalDateTime fromGmt(LocalDateTime gmt) {
        return gmt == null ? null : gmt.atOffset(java.time.ZoneOffset.UTC).atZoneSameInstant(java.time.ZoneId.systemDefault()).toLocalDateTime();
    }

    static byte[] timeDay(LocalDateTime t) {
        return le(8).putShort((short) t.getYear()).put((byte) t.getMonthValue()).put((byte) t.getDayOfMonth())
                .put((byte) (t.getDayOfWeek().getValue() % 7 + 1)).put((byte) t.getHour()).put((byte) t.getMinute())
                .put((byte) t.getSecond()).array();
    }

    static int readInt(byte[] p, int off) {
        return p.length >= off + 4 ? ByteBuffer.wrap(p, off, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() : 0;
    }

    static byte[] fixed(byte[] src, int size) {
        byte[] out = new byte[size];
        System.arraycopy(src, 0, out, 0, Math.min(size, src.length));
        return out;
    }

    static byte[] slice(byte[] src, int off, int len) {
        byte[] out = new byte[len];
        if (off < src.length) System.arraycopy(src, off, out, 0, Math.min(len, src.length - off));
        return out;
    }

    static String cString(byte[] p, int off, int max) {
        byte[] s = slice(p, off, max);
        int end = 0;
        while (end < s.length && s[end] != 0) end++;
        return new String(s, 0, end, StandardCharsets.UTF_8);
    }

    static void log(String line) {
        System.out.println("[device] " + line);
    }

    /** Does one console line (see the top of this file), as typed on the console of the stand-alone program. */
    public void command(String line) {
        String[] w = line.trim().split("\\s+");
        try {
            if (w.length == 2 && w[0].equals("ring")) ring(w[1]);
            else if (w.length == 2 && w[0].equals("hangup")) hangUp(w[1]);
            else if (w.length == 3 && w[0].equals("doors")) setDoors(w[1], Integer.parseInt(w[2]));
            else if (w.length == 3 && w[0].equals("offline")) doorOffline(w[1], Integer.parseInt(w[2]));
            else if (w.length == 3 && w[0].equals("doortype")) setDoorType(w[1], Integer.parseInt(w[2]));
            else if (w.length == 2 && w[0].equals("recordings")) log(w[1] + ": recordings " + recordings(w[1]));
            else if (w.length == 2 && w[0].equals("announce")) announce(w[1]);
            else if (w.length == 3 && w[0].equals("wifi")) wifiInRange(w[1], w[2]);
            else if (w.length == 5 && w[0].equals("sensor")) addSensor(w[1], w[2], w[3], Integer.parseInt(w[4]));
            else if (w.length == 6 && w[0].equals("camera")) putLanCamera(w[1], w[2], w[3], Integer.parseInt(w[4]), w[5]);
            else if (!line.trim().isEmpty()) log("commands: ring <DID> | hangup <DID> | doors <DID> <n> | offline <DID> <n> | doortype <DID> <type> | recordings <DID> | announce <DID> | wifi <DID> <SSID> | sensor <DID> <ID> <NAME> <TYPE> | camera <DID> <ID> <IP> <PORT> <PASSWORD>");
        } catch (RuntimeException | IOException e) {
            log("failed: " + e);
        }
    }

    public static void main(String[] args) throws IOException {
        DeviceStandIn d = start(args.length > 0 ? Integer.parseInt(args[0]) : 8600);
        log("listening on port " + d.getPort());
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = console.readLine()) != null) {
            d.command(line);
        }
        // stdin closed (e.g. started in the background): keep serving until killed
        try {
            Thread.currentThread().join();
        } catch (InterruptedException e) {
            d.stop();
        }
    }
}
