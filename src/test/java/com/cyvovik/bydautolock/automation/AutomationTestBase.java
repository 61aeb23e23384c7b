/*
 * Base for service tests that feed Robolectric's shadow scan callbacks, sensor listeners and
 * broadcasts, and that advance the main looper's clock instead of sleeping. carAndPhone enables
 * Bluetooth before each test, commits the car's MAC, turns on both automations and registers the
 * step, accelerometer and pressure sensors. A test must call startMonitoring before advertise,
 * because advertise asserts that a scan callback is registered. stopMonitoring destroys the kept
 * service after each test.
 */
package com.cyvovik.bydautolock.automation;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.cyvovik.bydautolock.service.AutoLockForegroundService;
import com.cyvovik.bydautolock.service.ServiceTestBase;

import org.junit.After;
import org.junit.Before;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Set;

/**
 * The service with the car's advertising, the phone's sensors and the car's audio Bluetooth
 * played by Robolectric's shadows. The app's clock follows the shadow clock, so dwell and grace
 * delays pass with idle() instead of real waits.
 */
@Config(instrumentedPackages = {"com.cyvovik.bydautolock.service", "com.cyvovik.bydautolock.decision",
        "com.cyvovik.bydautolock.core"})
public abstract class AutomationTestBase extends ServiceTestBase {
    // The car's advertising device and a separate device that the climate tests register as the
    // car's audio link.
    protected static final String CAR_MAC = "D0:11:22:33:44:55";
    protected static final String AUDIO_MAC = "A0:11:22:33:44:66";
    protected SensorManager sensorManager;
    protected Sensor stepSensor;
    protected Sensor accelerometer;

    @Before
    public void carAndPhone() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Committing the car's MAC is what makes scan results from CAR_MAC count as the car.
        storage.commitManualBleMac(CAR_MAC, "BYD");
        storage.setAutoUnlockOnApproach(true);
        storage.setAutoLockOnDeparture(true);
        sensorManager = app.getSystemService(SensorManager.class);
        stepSensor = ShadowSensor.newInstance(Sensor.TYPE_STEP_DETECTOR);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager).addSensor(stepSensor);
        shadowOf(sensorManager).addSensor(accelerometer);
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PRESSURE));
    }

    private AutoLockForegroundService service;

    protected AutoLockForegroundService startMonitoring() {
        // Keeps the started service so that stopMonitoring can destroy it.
        return service = deliver(new Intent(app, AutoLockForegroundService.class));
    }

    /** The scanner outlives the test; a service left scanning would take the next test's samples. */
    @After
    public void stopMonitoring() {
        if (service != null) service.onDestroy();
    }

    /** One advertising sample of the car, then a second passes. */
    protected void advertise(int rssi) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<ScanCallback> callbacks = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks();
        assertFalse("no scan running", callbacks.isEmpty());
        // No scan record is attached, so the sample carries only the device and its RSSI.
        ScanResult result = new ScanResult(adapter.getRemoteDevice(CAR_MAC), null, rssi, 0L);
        // Iterates over a copy, so a callback that stops or restarts the scan during delivery does
        // not change the set being looped over.
        for (ScanCallback cb : new ArrayList<>(callbacks)) cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        // Each sample is followed by one second of shadow time, so advertise(r, n) spans n
        // seconds. For example, advertise(-98, 12) advances 12 s.
        idle(1_000);
    }

    /** The first sample reads the car's status (PrefetchDecision on reacquire); waits for it. */
    protected void firstSample(int rssi) throws InterruptedException {
        advertise(rssi);
        // The static timestamp stays at 0 until a status read completes. Any positive value means
        // the read on reacquire has happened.
        waitUntil("status read on reacquire", () -> AutoLockForegroundService.sLastKnownStatusMs > 0L);
    }

    protected void advertise(int rssi, int count) {
        for (int i = 0; i < count; i++) advertise(rssi);
    }

    /** Steps half a second apart. */
    protected void walk(int steps) {
        // Each step is one detector event with value 1 followed by 500 ms, so walk(6) covers 3 s.
        for (int i = 0; i < steps; i++) {
            shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(stepSensor).setValues(new float[]{1f}).build(), stepSensor);
            idle(500);
        }
    }

    protected void audioBt(boolean connected) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(AUDIO_MAC);
        // The device travels as the intent's extra. The 100 ms idle that follows lets the
        // registered receiver handle the broadcast.
        app.sendBroadcast(new Intent(connected ? BluetoothDevice.ACTION_ACL_CONNECTED
                : BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        idle(100);
    }

    protected void idle(long ms) {
        // idleFor moves the shadow clock forward and runs every main-looper task that falls due in
        // that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
