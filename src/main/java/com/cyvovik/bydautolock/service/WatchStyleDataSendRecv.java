package com.cyvovik.bydautolock.service;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.Arrays;

/**
 * Writes frames to the car's write characteristic, one chunk per GATT write, one frame after
 * another. All queue work runs on the main thread; results are reported per frame.
 */
public final class WatchStyleDataSendRecv {

    public static final WatchStyleDataSendRecv INSTANCE = new WatchStyleDataSendRecv();

    public interface OnWriteResultListener {
        void onWriteEnqueued();
        void onWriteSuccess();
        void onWriteFailed();
    }

    /** Writes one chunk; false when the write could not be started. */
    public interface ChunkWriter {
        boolean write(byte[] chunk);
    }

    /** ATT payload of the default MTU. */
    static final int CHUNK_SIZE = 20;

    private static final class Pending {
        final byte[] frame;
        final OnWriteResultListener listener;
        int offset;
        Pending(byte[] frame, OnWriteResultListener listener) {
            this.frame = frame;
            this.listener = listener;
        }
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final ArrayDeque<Pending> queue = new ArrayDeque<>();
    private ChunkWriter writer;
    private Pending current;

    private WatchStyleDataSendRecv() {}

    public void sendFrameData(byte[] frame, OnWriteResultListener l) {
        if (frame == null) {
            l.onWriteFailed();
            return;
        }
        l.onWriteEnqueued();
        main.post(() -> {
            if (writer == null) {
                l.onWriteFailed();
                return;
            }
            queue.add(new Pending(frame, l));
            pump();
        });
    }

    /** The session's link is up (main thread). */
    void attach(ChunkWriter w) {
        writer = w;
    }

    /** The link is gone: every queued frame fails (main thread). */
    void detach() {
        writer = null;
        Pending p = current;
        current = null;
        if (p != null) p.listener.onWriteFailed();
        while (!queue.isEmpty()) queue.poll().listener.onWriteFailed();
    }

    /** GATT write result of the last chunk (main thread). */
    void onChunkWritten(boolean ok) {
        Pending p = current;
        if (p == null) return;
        if (!ok) {
            current = null;
            p.listener.onWriteFailed();
        } else if (p.offset >= p.frame.length) {
            current = null;
            p.listener.onWriteSuccess();
        } else {
            writeNextChunk(p);
            return;
        }
        pump();
    }

    private void pump() {
        if (current != null || writer == null || queue.isEmpty()) return;
        current = queue.poll();
        writeNextChunk(current);
    }

    private void writeNextChunk(Pending p) {
        int end = Math.min(p.offset + CHUNK_SIZE, p.frame.length);
        byte[] chunk = Arrays.copyOfRange(p.frame, p.offset, end);
        p.offset = end;
        if (!writer.write(chunk)) {
            current = null;
            p.listener.onWriteFailed();
            pump();
        }
    }
}
