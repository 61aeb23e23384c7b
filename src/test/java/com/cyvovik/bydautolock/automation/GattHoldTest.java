/*
 * Sets the car's MAC, grants BLUETOOTH_CONNECT and adopts a key. It then checks that near
 * advertising makes the service open a GATT link and keep it. While held, the link's RSSI replaces
 * the advertised value in the service state, and a widget unlock goes over BLE. When the link
 * reports far, it is closed and a departure lock follows. The two commands, unlock and lock, are
 * the only ones expected.
 */
package com.cyvovik.bydautolock.automation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;

import com.cyvovik.bydautolock.service.AutoLockForegroundService;
import com.cyvovik.bydautolock.stubs.CarBleStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** With a key, the car's advertising near opens a held GATT link whose RSSI then drives proximity. */
@RunWith(RobolectricTestRunner.class)
public class GattHoldTest extends AutomationTestBase {

    @Before
    public void keyForTheCar() throws Exception {
        car.bleMac = CAR_MAC;
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // The key is adopted and the car's BLE side started for this VIN before monitoring begins.
        adoptKey();
        CarBleStandIn.start(cloud, VIN);
    }

    @Test
    public void heldLinkRssiDrivesProximityAndIsReleasedOnDeparture() throws Exception {
        car.locked = false;
        startMonitoring();
        firstSample(-60);
        advertise(-60, 2);
        List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(CAR_MAC))
                .getBluetoothGatts();
        waitUntil("hold link", () -> !gatts.isEmpty() && shadowOf(gatts.get(0)).isConnected());
        BluetoothGatt gatt = gatts.get(0);
        // The link reports -52 while advertising stays at -60. Seeing -52 as rawRssi shows that
        // the link's reading is the one used.
        shadowOf(gatt).setRssi(-52);
        advertise(-60, 3);
        assertEquals(Integer.valueOf(-52), AutoLockForegroundService.getCurrentState().rawRssi);

        command("WIDGET_UNLOCK", "home_widget");
        waitUntil("unlock over the held link", () -> !storage.isUiBusy("UNLOCK"));
        assertTrue(AutoLockForegroundService.sRecentControlViaBle);
        // Twenty more near seconds must leave the link open.
        advertise(-60, 20);
        assertFalse("held while near", shadowOf(gatt).isClosed());

        // The link says far while the advertising still says near: the link decides.
        shadowOf(gatt).setRssi(-97);
        advertise(-60, 5);
        assertEquals("FAR", AutoLockForegroundService.getCurrentState().proximityState);
        // The phone walks on and the advertising fades too.
        idle(8_000);
        assertTrue("released on departure", shadowOf(gatt).isClosed());
        waitUntil("departure lock", () -> car.locked && !storage.isUiBusy("LOCK"));
        assertFalse("a parked car not heard lately goes REST", AutoLockForegroundService.sRecentControlViaBle);
        idle(5_000);
        // The two commands are the widget unlock and the departure lock. The extra 5 s shows that
        // nothing more is sent.
        assertEquals(2, car.commandsApplied);
    }
}
