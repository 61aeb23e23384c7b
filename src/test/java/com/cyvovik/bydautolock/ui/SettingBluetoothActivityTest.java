/*
 * Checks SettingBluetoothActivity after a sign-in made with SettingAuthActivityTest's helpers. The
 * tests cover the vehicle binding returned by the cloud, the MAC of a device picked from a live
 * BLE scan, and picking then clearing a bonded audio device. setUp registers the account and car
 * in CloudStandIn, grants scan and connect permissions and enables Robolectric's Bluetooth
 * adapter. Each test signs in before opening the screen.
 */
package com.cyvovik.bydautolock.ui;

import static com.cyvovik.bydautolock.ui.SettingAuthActivityTest.PASSWORD;
import static com.cyvovik.bydautolock.ui.SettingAuthActivityTest.PIN;
import static com.cyvovik.bydautolock.ui.SettingAuthActivityTest.USER;
import static com.cyvovik.bydautolock.ui.SettingAuthActivityTest.VIN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.cyvovik.bydautolock.OpenScreens;
import com.cyvovik.bydautolock.R;
import com.cyvovik.bydautolock.bydapi.BydServiceHolder;
import com.cyvovik.bydautolock.storage.StorageManager;
import com.cyvovik.bydautolock.stubs.CloudStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

/** The vehicle screen after sign-in: the binding from the cloud, a scanned BLE pick, audio Bluetooth. */
@RunWith(RobolectricTestRunner.class)
public class SettingBluetoothActivityTest {
    private CloudStandIn cloud;
    private CloudStandIn.Vehicle car;
    private StorageManager storage;
    /**
     * The adapter from the system Bluetooth service, enabled in setUp and used to inject scan
     * results and bonded devices.
     */
    private BluetoothAdapter adapter;

    @Before
    public void setUp() throws Exception {
        cloud = CloudStandIn.start();
        System.setProperty("bydautolock.api.url", cloud.url());
        cloud.addAccount(USER, PASSWORD, PIN);
        car = cloud.addVehicle(USER, VIN, "SEAL", "12가3456", "C4:7F:0E:12:34:56");
        storage = new StorageManager(RuntimeEnvironment.getApplication());
        BydServiceHolder.clear();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    @After
    public void tearDown() {
        OpenScreens.closeAll();
        cloud.close();
        BydServiceHolder.clear();
    }

    @Test
    public void showsTheBindingTheCloudReturned() {
        SettingAuthActivityTest.signIn(USER, PASSWORD, PIN);
        SettingBluetoothActivity screen = OpenScreens.open(SettingBluetoothActivity.class);

        // Each field matches what setUp registered for the car, read back after sign-in.
        assertEquals("SEAL", text(screen, R.id.tv_veh_model));
        assertEquals("12가3456", text(screen, R.id.tv_veh_plate));
        assertEquals(VIN, text(screen, R.id.tv_veh_vin));
        assertEquals("C4:7F:0E:12:34:56", text(screen, R.id.tv_veh_mac));
    }

    @Test
    public void pickingAScannedDeviceSavesItsMac() throws Exception {
        // Clearing the car's MAC before sign-in means the cloud returns none, so the scanned pick
        // below is the only MAC.
        car.bleMac = null;
        SettingAuthActivityTest.signIn(USER, PASSWORD, PIN);
        SettingBluetoothActivity screen = OpenScreens.open(SettingBluetoothActivity.class);
        screen.findViewById(R.id.btn_select_ble_device).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();

        // An advertisement from the car arrives after the list's 0.7 s redraw interval.
        Thread.sleep(750);
        // The test takes the first registered scan callback and feeds it one result, as the
        // scanner would: RSSI -55, no scan record and timestamp 0.
        shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next().onScanResult(
                ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                new ScanResult(device("D0:11:22:33:44:55", "BYD BLE3"), null, -55, 0L));
        // Running the main looper lets the picker list redraw with the reported device.
        shadowOf(Looper.getMainLooper()).idle();
        // Position 0 picks the device just reported.
        click(picker, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("D0:11:22:33:44:55", storage.getBleMacAddress());
        assertEquals("D0:11:22:33:44:55", storage.getDeviceMac());
        assertEquals("D0:11:22:33:44:55", text(screen, R.id.tv_veh_mac));
    }

    @Test
    public void pickingAndClearingAudioBluetoothUpdatesStorage() {
        SettingAuthActivityTest.signIn(USER, PASSWORD, PIN);
        // The bonded device is set before the screen opens, so it is available when the audio
        // picker is built.
        shadowOf(adapter).setBondedDevices(Collections.singleton(device("00:1A:7D:DA:71:13", "CAR AUDIO")));
        SettingBluetoothActivity screen = OpenScreens.open(SettingBluetoothActivity.class);

        screen.findViewById(R.id.btn_select_audio_bt).performClick();
        // The test expects the bonded device at position 1 of this picker.
        click((AlertDialog) ShadowDialog.getLatestDialog(), 1);
        assertEquals("00:1A:7D:DA:71:13", storage.getAudioBtMac());
        assertEquals("CAR AUDIO", storage.getAudioBtName());

        // Clearing removes both the stored MAC and the stored name.
        screen.findViewById(R.id.btn_clear_audio_bt).performClick();
        assertNull(storage.getAudioBtMac());
        assertNull(storage.getAudioBtName());
    }

    private static BluetoothDevice device(String address, String name) {
        // The name set on the device's shadow is what getName returns for this address.
        BluetoothDevice d = ShadowBluetoothDevice.newInstance(address);
        shadowOf(d).setName(name);
        return d;
    }

    private static void click(AlertDialog dialog, int position) {
        ListView list = dialog.getListView();
        // performItemClick needs the row's view, so one is built from the list's adapter for that
        // position.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(SettingBluetoothActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
