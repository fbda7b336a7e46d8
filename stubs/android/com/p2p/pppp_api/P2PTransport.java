/*
 * Stands in for the P2P SDK's session transport (the vendor P2P library, which cannot be had here).
 * Instead of a P2P session it opens a plain TCP socket to the device stand-in at the address in the
 * Java system property "acebell.device" ("host:port"). Unset, every connection fails.
 *
 * Wire format, all integers little-endian:
 *   frame   = [int cmd][int channel][int length] + length payload bytes
 *   HELLO   cmd -1: the client sends the DID in ASCII, the device answers with an empty HELLO if
 *           it accepts that DID, else it closes the socket.
 *   command cmd = command id, payload = the command's struct bytes; replies likewise.
 *   NOTIFY  cmd -2 (device to app): payload = [int msgType] + data.
 *   FRAME   cmd -3 (device to app): payload = [int kind (0 video, 1 audio)][int width][int height]
 *           + frame bytes.
 *   TALK    cmd -4 (app to device): payload = audio bytes.
 */
package com.p2p.pppp_api;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class P2PTransport implements Closeable {
    public static final int CMD_HELLO = -1;
    public static final int CMD_NOTIFY = -2;
    public static final int CMD_FRAME = -3;
    public static final int CMD_TALK = -4;

    /** Largest payload accepted from the device; anything bigger is taken as a broken stream. */
    private static final int MAX_PAYLOAD = 16 * 1024 * 1024;

    public static class Frame {
        public final int cmd;
        public final int channel;
        public final byte[] payload;

        Frame(int cmd, int channel, byte[] payload) {
            this.cmd = cmd;
            this.channel = channel;
            this.payload = payload;
        }
    }

    private final Socket socket;
    private final DataInputStream in;
    private final OutputStream out;

    private P2PTransport(Socket socket) throws IOException {
        this.socket = socket;
        this.in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        this.out = new BufferedOutputStream(socket.getOutputStream());
    }

    /**
     * Opens a session to the device with this DID: connects, sends HELLO and waits for the
     * device's HELLO. Throws when the address is unset or bad, the device is unreachable, or it
     * refuses the DID.
     */
    public static P2PTransport open(String did, int timeoutMs) throws IOException {
        String address = System.getProperty("acebell.device");
        if (address == null || address.trim().isEmpty()) {
            throw new IOException("acebell.device not set");
        }
        address = address.trim();
        int colon = address.lastIndexOf(':');
        if (colon <= 0) {
            throw new IOException("acebell.device must be host:port, got " + address);
        }
        String host = address.substring(0, colon);
        int port;
        try {
            port = Integer.parseInt(address.substring(colon + 1));
        } catch (NumberFormatException e) {
            throw new IOException("bad port in acebell.device: " + address);
        }
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), timeoutMs);
            socket.setTcpNoDelay(true);
            P2PTransport transport = new P2PTransport(socket);
            transport.write(CMD_HELLO, 0, did.getBytes(StandardCharsets.US_ASCII));
            socket.setSoTimeout(timeoutMs);
            Frame hello = transport.read();
            if (hello.cmd != CMD_HELLO) {
                throw new IOException("device answered " + hello.cmd + " instead of HELLO");
            }
            socket.setSoTimeout(0);
            return transport;
        } catch (IOException e) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            throw e;
        }
    }

    public synchronized void write(int cmd, int channel, byte[] payload) throws IOException {
        int length = payload == null ? 0 : payload.length;
        byte[] header = new byte[12];
        putInt(header, 0, cmd);
        putInt(header, 4, channel);
        putInt(header, 8, length);
        out.write(header);
        if (length > 0) {
            out.write(payload);
        }
        out.flush();
    }

    /** Blocks until a whole frame has arrived; throws at end of stream or on a broken header. */
    public Frame read() throws IOException {
        byte[] header = new byte[12];
        in.readFully(header);
        int cmd = getInt(header, 0);
        int channel = getInt(header, 4);
        int length = getInt(header, 8);
        if (length < 0 || length > MAX_PAYLOAD) {
            throw new IOException("bad frame length " + length);
        }
        byte[] payload = new byte[length];
        in.readFully(payload);
        return new Frame(cmd, channel, payload);
    }

    public boolean isClosed() {
        return socket.isClosed();
    }

    @Override
    public void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    public static void putInt(byte[] b, int off, int v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
        b[off + 2] = (byte) (v >> 16);
        b[off + 3] = (byte) (v >> 24);
    }

    public static int getInt(byte[] b, int off) {
        return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8 | (b[off + 2] & 0xff) << 16 | (b[off + 3] & 0xff) << 24;
    }
}
