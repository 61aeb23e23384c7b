package com.cyvovik.bydautolock.service;

import com.cyvovik.bydblekeycontrol.blecodec.BydBleCodec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Joins GATT notification chunks into whole frames, decodes them (decrypting with the session
 * key) and hands each payload to the listeners.
 */
public final class WatchStyleBleFrameAssembler {

    public static final WatchStyleBleFrameAssembler INSTANCE = new WatchStyleBleFrameAssembler();

    @FunctionalInterface
    public interface BleFramePayloadListener {
        void onPayload(byte[] payload);
    }

    private final CopyOnWriteArrayList<BleFramePayloadListener> listeners = new CopyOnWriteArrayList<>();
    private byte[] buffer = new byte[0];

    private WatchStyleBleFrameAssembler() {}

    public void addListener(BleFramePayloadListener l) {
        listeners.addIfAbsent(l);
    }

    public void removeListener(BleFramePayloadListener l) {
        listeners.remove(l);
    }

    /** One notification from the car. */
    public void onNotification(byte[] chunk) {
        List<byte[]> payloads = new ArrayList<>();
        synchronized (this) {
            byte[] b = Arrays.copyOf(buffer, buffer.length + chunk.length);
            System.arraycopy(chunk, 0, b, buffer.length, chunk.length);
            while (b.length >= BydBleCodec.HEADER_LEN) {
                int len = BydBleCodec.frameLength(b);
                if (len < 0) {
                    // Not a frame head: drop bytes up to the next start byte.
                    int i = 1;
                    while (i < b.length && (b[i] & 0xFF) != BydBleCodec.SOF) i++;
                    b = Arrays.copyOfRange(b, i, b.length);
                    continue;
                }
                if (b.length < len) break;
                byte[] payload = BydBleCodec.decodeFrame(Arrays.copyOf(b, len));
                if (payload != null) payloads.add(payload);
                b = Arrays.copyOfRange(b, len, b.length);
            }
            buffer = b;
        }
        for (byte[] p : payloads) {
            for (BleFramePayloadListener l : listeners) l.onPayload(p);
        }
    }

    /** Drops a half-received frame (new link). */
    public synchronized void reset() {
        buffer = new byte[0];
    }
}
