// Stand-in for the car's BLE side (a device, not rebuilt), for tests only. It answers the app's
// GATT writes through Robolectric's Bluetooth shadows: it offers the key service when the app
// connects to the car's MAC, authenticates the phone with the key data the cloud stand-in issued
// for that vehicle (random exchange, then key proof), and applies lock, unlock and trunk to the
// same vehicle state the cloud stand-in keeps, replying with the door bits. Frames use the
// project's BydBleCodec stand-in. Link RSSI reads return the RSSI a test sets on the GATT shadow.
package com.cyvovik.bydautolock.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.cyvovik.bydautolock.service.GattSessionManager;
import com.cyvovik.bydblekeycontrol.blecodec.BydBleCodec;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Arrays;

public final class CarBleStandIn {

    private final CloudStandIn cloud;
    private final CloudStandIn.Vehicle vehicle;
    private final Handler main = new Handler(Looper.getMainLooper());

    /** Link state of the current connection. */
    private byte[] buffer = new byte[0];
    private byte[] phoneRandom;
    private byte[] carRandom;
    private byte[] sessionKey;

    private CarBleStandIn(CloudStandIn cloud, String vin) {
        this.cloud = cloud;
        this.vehicle = cloud.vehicle(vin);
    }

    /** Puts the car at its BLE MAC: from now on a GATT connect to it reaches this car. */
    public static CarBleStandIn start(CloudStandIn cloud, String vin) {
        CarBleStandIn car = new CarBleStandIn(cloud, vin);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(car.vehicle.bleMac);
        shadowOf(device).setGattConnectionInterceptor(car::onConnect);
        return car;
    }

    private void onConnect(BluetoothGatt gatt) {
        ShadowBluetoothGatt sg = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(GattSessionManager.SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(GattSessionManager.WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(GattSessionManager.NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(GattSessionManager.CCCD_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        sg.addDiscoverableService(service);
        sg.allowCharacteristicNotification(notify);
        BluetoothGattCallback app = sg.getGattCallback();
        buffer = new byte[0];
        sessionKey = null;
        sg.setGattCallback(new BluetoothGattCallback() {
            @Override public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(g, d, status);
            }

            @Override public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
                app.onReadRemoteRssi(g, rssi, status);
            }

            @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] chunk = c.getValue().clone();
                app.onCharacteristicWrite(g, c, status);
                onChunk(chunk, reply -> notifyApp(app, g, notify, reply));
            }
        });
        // The link comes up after connectGatt has returned, as on a phone.
        main.post(() -> sg.notifyConnection(vehicle.bleMac));
    }

    private interface Sender {
        void send(byte[] frame);
    }

    private void notifyApp(BluetoothGattCallback app, BluetoothGatt g, BluetoothGattCharacteristic notify, byte[] frame) {
        for (int i = 0; i < frame.length; i += 20) {
            byte[] chunk = Arrays.copyOfRange(frame, i, Math.min(i + 20, frame.length));
            main.post(() -> {
                notify.setValue(chunk);
                app.onCharacteristicChanged(g, notify, chunk);
            });
        }
    }

    private void onChunk(byte[] chunk, Sender out) {
        byte[] b = Arrays.copyOf(buffer, buffer.length + chunk.length);
        System.arraycopy(chunk, 0, b, buffer.length, chunk.length);
        int len = BydBleCodec.frameLength(b);
        if (len < 0) {
            buffer = new byte[0];
            return;
        }
        if (b.length < len) {
            buffer = b;
            return;
        }
        buffer = Arrays.copyOfRange(b, len, b.length);
        byte[] frame = Arrays.copyOf(b, len);
        byte[] p = BydBleCodec.decodeFrame(frame, sessionKey);
        if (p == null) {
            // Encrypted under no or another session: the car asks for a new auth.
            out.send(notAuthedReject());
            return;
        }
        int type = p[0] & 0xFF;
        if (type == BydBleCodec.TYPE_RANDOM) {
            long keyNo = ((p[2] & 0xFFL) << 24) | ((p[3] & 0xFFL) << 16) | ((p[4] & 0xFFL) << 8) | (p[5] & 0xFFL);
            phoneRandom = Arrays.copyOfRange(p, 6, 22);
            carRandom = BydBleCodec.randomBytes(16);
            boolean known = vehicle.keyNo != null && vehicle.keyNo == keyNo;
            byte[] r = new byte[19];
            r[0] = (byte) BydBleCodec.TYPE_RANDOM;
            r[1] = (byte) BydBleCodec.DIR_RESPONSE;
            r[2] = (byte) (known ? 0 : 1);
            System.arraycopy(carRandom, 0, r, 3, 16);
            out.send(BydBleCodec.encodeFrame(r, null));
        } else if (type == BydBleCodec.TYPE_KEY_AUTH) {
            byte[] expected = BydBleCodec.authProof(vehicle.dkey, vehicle.blePassword, phoneRandom, carRandom);
            boolean pass = Arrays.equals(expected, Arrays.copyOfRange(p, 2, 18));
            sessionKey = pass ? BydBleCodec.deriveSessionKey(vehicle.dkey, vehicle.blePassword, phoneRandom, carRandom) : null;
            out.send(BydBleCodec.encodeFrame(new byte[] {(byte) BydBleCodec.TYPE_KEY_AUTH,
                    (byte) BydBleCodec.DIR_RESPONSE, (byte) (pass ? 0 : 1)}, null));
        } else if (sessionKey == null) {
            out.send(notAuthedReject());
        } else if (type == BydBleCodec.TYPE_CONTROL_REQUEST) {
            out.send(BydBleCodec.encodeFrame(control(p[2] & 0xFF), sessionKey));
        } else if (type == BydBleCodec.TYPE_AUTO_STATE_REQUEST) {
            out.send(BydBleCodec.encodeFrame(new byte[] {(byte) BydBleCodec.TYPE_ACK,
                    (byte) BydBleCodec.CMD_ACK, 0, 0, 0, 0, 0, 0}, sessionKey));
            if (p[2] == 1) {
                out.send(BydBleCodec.encodeFrame(new byte[] {(byte) BydBleCodec.TYPE_AUTO_STATE,
                        (byte) BydBleCodec.CMD_AUTO_STATE, 1, (byte) vehicle.powerGear, (byte) doorBits()}, sessionKey));
            }
        }
    }

    /** The reply to a frame that needs an authenticated session the link does not have. */
    private static byte[] notAuthedReject() {
        return BydBleCodec.encodeFrame(new byte[] {(byte) BydBleCodec.TYPE_CONTROL_REJECT,
                (byte) BydBleCodec.CMD_CONTROL, (byte) BydBleCodec.REJECT_NOT_AUTHED, 0}, null);
    }

    /** Applies a control code to the vehicle state; the reply carries the door bits after it. */
    private byte[] control(int code) {
        int result = 0;
        synchronized (cloud) {
            switch (code) {
                case BydBleCodec.CONTROL_LOCK:
                    // Like the cloud: no lock with a door or the trunk open.
                    if (doorBits() != 0) result = 1;
                    else vehicle.locked = true;
                    break;
                case BydBleCodec.CONTROL_UNLOCK:
                    vehicle.locked = false;
                    break;
                case BydBleCodec.CONTROL_TRUNK:
                    vehicle.trunkOpen = !vehicle.trunkOpen;
                    break;
                default:
                    return new byte[] {(byte) BydBleCodec.TYPE_CONTROL_REJECT, (byte) BydBleCodec.CMD_CONTROL,
                            (byte) BydBleCodec.REJECT_NOT_ROUTED, (byte) code};
            }
            if (result == 0) vehicle.commandsApplied++;
        }
        return new byte[] {(byte) BydBleCodec.TYPE_CONTROL_RESPONSE, (byte) BydBleCodec.CMD_CONTROL,
                (byte) code, (byte) result, (byte) doorBits()};
    }

    private int doorBits() {
        return (vehicle.doors & 0x0F) | (vehicle.trunkOpen ? 0x10 : 0);
    }
}
