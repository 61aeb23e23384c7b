package com.cyvovik.bydautolock.service;

/** Applies the source-authority check, then the bias, before routing a GATT RSSI sample. */
public final class GattRssiInjectionGate {

    public interface CalibratedRssiSink {
        void onCalibratedRssi(int calibratedRssi);
    }

    private GattRssiInjectionGate() {
    }

    /** Returns true only when the sample was routed to the sink. */
    public static boolean route(
            ProximitySourceAuthority authority,
            long epoch,
            int rawRssi,
            int biasDb,
            CalibratedRssiSink sink) {
        // Rejected samples are dropped before the bias is applied. An accepted raw -70 with bias 5
        // reaches the sink as -65.
        if (!authority.acceptsGattSample(epoch)) {
            return false;
        }
        sink.onCalibratedRssi(rawRssi + biasDb);
        return true;
    }
}
