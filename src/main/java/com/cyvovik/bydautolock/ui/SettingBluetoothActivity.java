/*
 * Shows the vehicle record saved in StorageManager, lets the user bind a bonded Bluetooth audio
 * device, and lets them register the vehicle's BLE MAC by picking from a live BLE scan. onCreate
 * sends users who cannot control a vehicle to SettingAuthActivity; otherwise it wires the buttons
 * and renders both sections, which onResume renders again. The BLE flow runs from
 * startBleDeviceScan, through scan callbacks posted to a main-looper handler and a throttled
 * renderBlePickList, to the selectBleDevice confirmation and commitPickedBleDevice, which may
 * refuse to replace a stored MAC. The scan maps, pick lists and dialog fields are shared by these
 * methods and are changed on the main looper; closing the picker or destroying the activity stops
 * the scan.
 */
package com.cyvovik.bydautolock.ui;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.cyvovik.bydautolock.BydAutoLockApplication;
import com.cyvovik.bydautolock.MainActivity;
import com.cyvovik.bydautolock.R;
import com.cyvovik.bydautolock.databinding.ActivitySettingBluetoothBinding;
import com.cyvovik.bydautolock.storage.StorageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingBluetoothActivity extends AppCompatActivity {
    private ActivitySettingBluetoothBinding binding;
    private StorageManager storageManager;
    private BluetoothAdapter bluetoothAdapter;

    /**
     * The two request codes let onRequestPermissionsResult tell the audio-picker request from the
     * scan request and resume the matching flow.
     */
    private static final int AUDIO_PERMISSION_REQUEST_CODE = 102;
    private static final int BLE_SCAN_PERMISSION_REQUEST_CODE = 103;

    // ━━━ BLE 기기 선택(MAC 수동 등록) 스캔 상태 ━━━
    private ScanCallback bleScanCallback;
    /**
     * Latest RSSI per address in the current scan, overwritten by each advertisement. Its key set
     * decides which rows the picker shows and in what order.
     */
    private final Map<String, Integer> bleSeenRssi = new HashMap<>();
    /**
     * Filled only when a non-blank name arrives, so an address keeps its last known name when
     * later advertisements carry none.
     */
    private final Map<String, String> bleSeenName = new HashMap<>();
    /**
     * Rebuilt together with blePickNames and the adapter rows in one pass, so a clicked row
     * position indexes both lists directly.
     */
    private final List<String> blePickAddrs = new ArrayList<>();   // 다이얼로그 표시 리스트 (인덱스 매칭)
    private final List<String> blePickNames = new ArrayList<>();
    private ArrayAdapter<String> blePickAdapter;
    private TextView blePickHeader;
    private AlertDialog blePickDialog;
    /**
     * Time of the last picker render, used with the 700 ms interval below: with a render at 10,000
     * ms, a result at 10,400 ms is stored but not drawn until a later result arrives at or after
     * 10,700 ms.
     */
    private long lastBlePickRenderMs = 0L;
    private static final long BLE_PICK_RENDER_INTERVAL_MS = 700L;
    /**
     * Scan callbacks post their updates here, so the maps and the adapter are changed on the main
     * thread; stopBleScan clears pending posts.
     */
    private final Handler bleScanHandler = new Handler(Looper.getMainLooper());
    /**
     * Set only after startScan succeeds and cleared by stopBleScan; it blocks a second scan and a
     * second picker while one is open.
     */
    private boolean bleScanning = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivitySettingBluetoothBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // The StorageManager comes from the application object, so every screen reads and writes
        // the same stored values.
        storageManager = ((BydAutoLockApplication) getApplication()).getStorageManager();

        // 로그인되지 않은 사용자 가드 — 인증 화면으로 이동
        if (!storageManager.canControlVehicle()) {
            Toast.makeText(this,
                    getString(R.string.toast_login_required),
                    Toast.LENGTH_SHORT).show();
            startActivity(new android.content.Intent(this, SettingAuthActivity.class));
            finish();
            return;
        }

        // If the service is missing, bluetoothAdapter stays null, and both pickers check for that
        // before use.
        BluetoothManager btManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (btManager != null) {
            bluetoothAdapter = btManager.getAdapter();
        }

        // 차량 정보 표시
        renderVehicleStatus();
        // 오디오 BT 섹션 UI 셋업
        setupAudioBtSelector();
        updateAudioBtUI();

        // The Next and Skip buttons behave the same way: they mark onboarding as skipped, open
        // MainActivity and close this screen.
        binding.btnNextThreshold.setOnClickListener(v -> {
            storageManager.setOnboardingSkipped(true);  // 온보딩 건너뜀 표시
            android.content.Intent intent = new android.content.Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        });

        binding.btnQrAuth.setOnClickListener(v -> {
            android.content.Intent intent = new android.content.Intent(this, SettingAuthActivity.class);
            startActivity(intent);
            finish();
        });

        binding.btnSkipBle.setOnClickListener(v -> {
            storageManager.setOnboardingSkipped(true);  // 온보딩 건너뜀 표시
            android.content.Intent intent = new android.content.Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        });

        // BLE 기기 선택으로 차량 MAC 수동 등록
        binding.btnSelectBleDevice.setOnClickListener(v -> startBleDeviceScan());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Renders both sections again so values saved while this screen was in the background, for
        // example after a re-login, are shown.
        renderVehicleStatus();
        updateAudioBtUI();
    }

    // ━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━
    // 차량 정보 — StorageManager 에 저장된 값으로 표시
    // ━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━
    private void renderVehicleStatus() {
        // Model and plate are read by key through WatchCredentialManager.vehicleField; the VIN
        // comes from resolveCommandVin.
        String modelOut = com.cyvovik.bydautolock.bydapi.WatchCredentialManager
                .vehicleField(storageManager, "modelNameOut");
        String plate    = com.cyvovik.bydautolock.bydapi.WatchCredentialManager
                .vehicleField(storageManager, "autoPlate");
        String vin      = storageManager.resolveCommandVin();
        String mac      = storageManager.getBleMacAddress();

        binding.tvVehModel.setText(isBlank(modelOut) ? "—" : modelOut);
        binding.tvVehPlate.setText(isBlank(plate)    ? "—" : plate);
        binding.tvVehVin.setText(isBlank(vin)        ? "—" : vin);
        // A blank MAC shows an 'unbound' label instead of the dash used for the other fields.
        binding.tvVehMac.setText(isBlank(mac)        ? "미확인 (바인딩 안 됨)" : mac);

        // 차량 등록 상태를 부제목에 반영
        String deviceMac = storageManager.getDeviceMac();
        // Registration is judged by getDeviceMac, a separate stored value from the BLE MAC shown
        // above.
        boolean isRegistered = !isBlank(deviceMac);
        binding.tvBtSubtitle.setText(isRegistered
                ? "차량이 등록되었습니다."
                : "차량 BLE 바인딩이 안 됐습니다. 다시 로그인하거나 아래에서 기기를 선택하세요.");

        // 부가 hint — 차량 BLE 바인딩 vs 디지털 키
        boolean hasMac = !isBlank(mac);
        boolean hasDk  = !isBlank(storageManager.getBleDk());
        // Hint priority: a missing MAC comes first, then a missing digital key; only when both are
        // present is the 'registered' hint shown.
        if (!hasMac) {
            binding.tvVehHint.setText("서버에서 BLE MAC을 받지 못했습니다. 아래에서 직접 선택하세요.");
        } else if (!hasDk) {
            binding.tvVehHint.setText("차량 BLE 디지털키를 아직 받지 못했습니다. 지금도 잠금·해제·공조·트렁크는 사용할 수 있고, 키가 들어오면 근접 자동 잠금·해제가 켜집니다.");
        } else {
            binding.tvVehHint.setText("서버에서 받은 차량 주소가 등록돼 있습니다. 차가 바뀌었다면 [다시 로그인]으로 새로 받아 주세요.");
        }

        // 재로그인 / 수동 BLE 선택 시나리오 분기
        binding.btnQrAuth.setText("다시 로그인");
        // Re-login is hidden only when both are true; for example, a stored deviceMac with a blank
        // BLE MAC still shows it.
        binding.btnQrAuth.setVisibility((isRegistered && hasMac) ? View.GONE : View.VISIBLE);
        // MAC 미확보 시에만 BLE 기기 선택 노출
        binding.btnSelectBleDevice.setVisibility(hasMac ? View.GONE : View.VISIBLE);
        binding.btnSelectBleDevice.setText("BLE 기기 직접 선택 (MAC 수동 등록)");
        // "다음" 버튼 항상 표시
        binding.btnNextThreshold.setVisibility(View.VISIBLE);

        // 차량 MAC 상태 관찰 로그
        boolean macMatched = !isBlank(deviceMac) && !isBlank(mac) && deviceMac.equalsIgnoreCase(mac);
        com.cyvovik.bydautolock.log.LogManager.log(
                "AutoLockService",
                "OBS|VEHICLE|MAC"
                        + "|deviceMac=" + (isBlank(deviceMac) ? "null" : deviceMac)
                        + "|bleMac="    + (isBlank(mac)    ? "null" : mac)
                        + "|match="     + macMatched
                        + "|src="       + safeSource(storageManager.getBleMacSource())
                        + "|carModel="  + safeModel(storageManager.getCarModel()));
    }

    /**
     * Whitespace-only strings count as blank, and so does null.
     */
    private static boolean isBlank(String s) { return s == null || s.trim().isEmpty(); }

    // ━━━ 오디오 BT 디바이스 선택 ━━━

    private void setupAudioBtSelector() {
        binding.btnSelectAudioBt.setOnClickListener(v -> showAudioBtPicker());
        // Clearing the audio device also turns autoAcOnUnlock off, the same as choosing the 'none'
        // entry in the picker.
        binding.btnClearAudioBt.setOnClickListener(v -> {
            storageManager.clearAudioBt();
            // 등록 해제 시 autoAcOnUnlock 도 OFF
            storageManager.setAutoAcOnUnlock(false);
            com.cyvovik.bydautolock.log.LogManager.log(
                    "AutoLockService", "오디오 BT 해제 · 억제기 OFF · 자동시동 OFF(옵션)");
            updateAudioBtUI();
            android.widget.Toast.makeText(this, "오디오 블루투스 해제됨",
                    android.widget.Toast.LENGTH_SHORT).show();
        });
    }

    // 시스템에 페어링된 BT 디바이스 목록에서 선택 (스캔 불필요)
    //   - 이름 필터 없이 전부 표시 → 사용자가 직접 식별
    @SuppressWarnings("MissingPermission")
    private void showAudioBtPicker() {
        // A null adapter means no Bluetooth service was found in onCreate; only a toast is shown.
        if (bluetoothAdapter == null) {
            android.widget.Toast.makeText(this, getString(R.string.toast_enable_bluetooth),
                    android.widget.Toast.LENGTH_SHORT).show();
            return;
        }
        // On Android 12 and later, reading bonded devices and their names needs BLUETOOTH_CONNECT.
        // The method returns after the request, and onRequestPermissionsResult calls it again if
        // the permission is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.BLUETOOTH_CONNECT},
                    AUDIO_PERMISSION_REQUEST_CODE);
            return;
        }
        java.util.Set<android.bluetooth.BluetoothDevice> bonded;
        // getBondedDevices can still throw SecurityException, so a failure becomes a toast instead
        // of a crash.
        try {
            bonded = bluetoothAdapter.getBondedDevices();
        } catch (SecurityException e) {
            android.widget.Toast.makeText(this,
                    getString(R.string.toast_permissions_required),
                    android.widget.Toast.LENGTH_SHORT).show();
            return;
        }
        if (bonded == null || bonded.isEmpty()) {
            android.widget.Toast.makeText(this,
                    "페어링된 블루투스 기기가 없습니다. 먼저 차량 오디오와 페어링하세요.",
                    android.widget.Toast.LENGTH_LONG).show();
            return;
        }

        // The set is copied into a list so dialog positions map to devices: label 0 is the 'none'
        // entry, so device i is at label i+1.
        java.util.List<android.bluetooth.BluetoothDevice> devices =
                new java.util.ArrayList<>(bonded);
        String[] labels = new String[devices.size() + 1];
        labels[0] = "선택 안 함 (미설정)";
        for (int i = 0; i < devices.size(); i++) {
            String n;
            // getName may throw without permission; the label then falls back to the no-name
            // placeholder plus the address.
            try { n = devices.get(i).getName(); } catch (SecurityException ignored) { n = null; }
            labels[i + 1] = (n != null ? n : "(이름 없음)") + "\n" + devices.get(i).getAddress();
        }

        new androidx.appcompat.app.AlertDialog.Builder(this, R.style.BydDialog)
                .setTitle("페어링된 차량 블루투스 선택")
                .setItems(labels, (dialog, which) -> {
                    // which is a label index; for example, which=3 selects devices.get(2).
                    if (which == 0) {
                        storageManager.clearAudioBt();
                        // 미설정 시 autoAcOnUnlock 도 OFF
                        storageManager.setAutoAcOnUnlock(false);
                        com.cyvovik.bydautolock.log.LogManager.log(
                                "AutoLockService", "오디오 BT 미선택(미설정) · 자동시동 OFF");
                        updateAudioBtUI();
                        android.widget.Toast.makeText(this, "오디오 블루투스 미설정",
                                android.widget.Toast.LENGTH_SHORT).show();
                        return;
                    }
                    android.bluetooth.BluetoothDevice selected = devices.get(which - 1);
                    String name;
                    try { name = selected.getName(); } catch (SecurityException ignored) { name = null; }
                    storageManager.setAudioBtMac(selected.getAddress());
                    // When the device has no name, the address is stored as its name, so the info
                    // line never shows a null name for a selected device.
                    storageManager.setAudioBtName(name != null ? name : selected.getAddress());
                    com.cyvovik.bydautolock.log.LogManager.log(
                            "AutoLockService", "오디오 BT 등록 · " + (name != null ? name : "?")
                                    + " (" + selected.getAddress() + ") · 관측 시작(옵션)");
                    updateAudioBtUI();
                    android.widget.Toast.makeText(this, "오디오 블루투스 등록됨",
                            android.widget.Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton("취소", null)
                .show();
    }

    private void updateAudioBtUI() {
        String mac = storageManager.getAudioBtMac();
        String name = storageManager.getAudioBtName();
        // Whether a device is set depends only on the MAC; a stored MAC with a null name still
        // shows the set state with a placeholder name.
        if (mac == null || mac.isEmpty()) {
            binding.tvAudioBtInfo.setText("오디오 BT 미설정 (옵션)");
            binding.btnSelectAudioBt.setText("페어링된 차량 블루투스 선택");
            binding.btnClearAudioBt.setVisibility(View.GONE);
        } else {
            binding.tvAudioBtInfo.setText(String.format("%s (%s)",
                    name != null ? name : "이름 없음", mac));
            binding.btnSelectAudioBt.setText("오디오 블루투스 변경");
            binding.btnClearAudioBt.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == AUDIO_PERMISSION_REQUEST_CODE) {
            // Each request asks for one permission, so only grantResults[0] is checked; an empty
            // array, such as after a cancelled request, counts as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showAudioBtPicker();
            } else {
                android.widget.Toast.makeText(this, getString(R.string.toast_permissions_required),
                        android.widget.Toast.LENGTH_SHORT).show();
            }
            return;
        }
        // BLE 기기 선택 스캔권한 콜백
        if (requestCode == BLE_SCAN_PERMISSION_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startBleDeviceScan();
            } else {
                android.widget.Toast.makeText(this, getString(R.string.toast_permissions_required),
                        android.widget.Toast.LENGTH_SHORT).show();
            }
        }
    }

    // ━━━ BLE 기기 선택 — 주변 BLE 스캔 후 차량 MAC 수동 등록 ━━━

    @SuppressWarnings("MissingPermission")
    private void startBleDeviceScan() {
        // Unlike the audio picker, scanning also needs the adapter to be enabled, because the LE
        // scanner is unavailable while Bluetooth is off.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            android.widget.Toast.makeText(this, getString(R.string.toast_enable_bluetooth),
                    android.widget.Toast.LENGTH_SHORT).show();
            return;
        }
        // While a picker is already scanning, further taps are ignored.
        if (bleScanning) return;
        // The scan permission is requested only on Android 12 and later; a grant calls this method
        // again through onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.BLUETOOTH_SCAN},
                    BLE_SCAN_PERMISSION_REQUEST_CODE);
            return;
        }
        // getBluetoothLeScanner returns null when Bluetooth is not on, so this is checked before
        // any state is reset.
        BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
        if (scanner == null) {
            android.widget.Toast.makeText(this,
                    "BLE 스캐너를 사용할 수 없어요. 블루투스를 켜고 다시 시도하세요.",
                    android.widget.Toast.LENGTH_SHORT).show();
            return;
        }

        // Results from any earlier scan are dropped, so the new picker starts with an empty list.
        bleSeenRssi.clear();
        bleSeenName.clear();
        blePickAddrs.clear();
        blePickNames.clear();

        bleScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                // The callback only reads values from the result; the map update and render are
                // posted to bleScanHandler.
                if (result == null || result.getDevice() == null) return;
                String addr = result.getDevice().getAddress();
                if (addr == null) return;
                String nm = null;
                try { nm = result.getDevice().getName(); } catch (SecurityException ignored) {}
                // If the device gives no name, the name from the advertisement's scan record is
                // used.
                if (nm == null && result.getScanRecord() != null) nm = result.getScanRecord().getDeviceName();
                // A blank name is treated as null, so it never replaces a known name in
                // bleSeenName.
                final String name = (nm != null && !nm.trim().isEmpty()) ? nm.trim() : null;
                final int rssi = result.getRssi();
                bleScanHandler.post(() -> {
                    bleSeenRssi.put(addr, rssi);
                    if (name != null) bleSeenName.put(addr, name);
                    renderBlePickList(false);
                });
            }
            @Override
            public void onScanFailed(int errorCode) {
                // On failure the scan is stopped and the picker is closed, and the platform error
                // code is shown to the user.
                bleScanHandler.post(() -> {
                    stopBleScan();
                    dismissBlePickDialog();
                    android.widget.Toast.makeText(SettingBluetoothActivity.this,
                            "BLE 스캔 실패(code " + errorCode + "). 다시 시도하세요.",
                            android.widget.Toast.LENGTH_SHORT).show();
                });
            }
        };

        // Low-latency mode finds nearby devices quickly while the picker is open.
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
        try {
            // 필터 없이 전체 BLE 광고 수신 — 이름으로 차량 후보를 강조하고 신호 강한 순으로 정렬
            scanner.startScan(null, settings, bleScanCallback);
        } catch (SecurityException e) {
            // The callback is cleared and bleScanning stays false, so stopBleScan has nothing to
            // stop and the user can try again.
            bleScanCallback = null;
            android.widget.Toast.makeText(this, getString(R.string.toast_permissions_required),
                    android.widget.Toast.LENGTH_SHORT).show();
            return;
        }
        bleScanning = true;

        // 헤더(경고 + 안내) — 픽커 제목으로 상시 표시
        blePickHeader = new TextView(this);
        // setPadding takes pixels, so the header's spacing depends on screen density.
        blePickHeader.setPadding(56, 44, 56, 16);
        blePickHeader.setTextSize(14f);

        // The adapter starts empty; renderBlePickList fills it from the maps.
        blePickAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        blePickDialog = new AlertDialog.Builder(this, R.style.BydDialog)
                .setCustomTitle(blePickHeader)
                .setAdapter(blePickAdapter, (d, which) -> selectBleDevice(which))
                .setNegativeButton("닫기", null)
                .create();
        // 픽커가 닫히면 BLE 스캔 중단
        blePickDialog.setOnDismissListener(dialog -> stopBleScan());
        blePickDialog.show();

        // 경고는 렌더 때마다 갱신되는 blePickHeader 에 통합 표시
        // 스캔은 사용자가 픽커를 닫을 때까지 계속 (자동 종료 없음).
        renderBlePickList(true);
    }

    /** 발견된 기기를 RSSI 내림차순으로 정렬해 어댑터에 반영 (force 가 아니면 간격 제한). */
    // 픽커 렌더 — 차량 후보(BYD/ATTO) 강조 + 카운트, header 에 경고 통합
    private void renderBlePickList(boolean force) {
        // Before the first scan there is no adapter, so there is nothing to render.
        if (blePickAdapter == null) return;
        long now = System.currentTimeMillis();
        // Unforced renders closer than BLE_PICK_RENDER_INTERVAL_MS to the last one are skipped;
        // the maps still hold the data.
        if (!force && now - lastBlePickRenderMs < BLE_PICK_RENDER_INTERVAL_MS) return;
        lastBlePickRenderMs = now;

        java.util.List<String> sorted = new ArrayList<>(bleSeenRssi.keySet());
        // Comparator b - a puts the higher RSSI first: for a=-45 and b=-70 it returns -25, so -45
        // dBm is listed above -70 dBm. dBm values are small, so the subtraction cannot overflow.
        Collections.sort(sorted, (a, b) -> bleSeenRssi.get(b) - bleSeenRssi.get(a)); // 신호 강한 순
        // Addresses, names and adapter rows are cleared and refilled in the same order, keeping
        // row positions aligned with both lists.
        blePickAddrs.clear();
        blePickNames.clear();
        blePickAdapter.clear();
        int vehicleCount = 0;
        for (String addr : sorted) {
            String nm = bleSeenName.get(addr);
            boolean likely = isLikelyVehicleName(nm);
            // vehicleCount decides whether the header shows the star note or the 'not seen yet'
            // note.
            if (likely) vehicleCount++;
            blePickAddrs.add(addr);
            blePickNames.add(nm != null ? nm : "(이름 없음)");
            blePickAdapter.add((likely ? "★ " : "") + (nm != null ? nm : "(이름 없음)")
                    + (likely ? "   ← 차량 후보" : "")
                    + "\n" + addr + "   " + bleSeenRssi.get(addr) + " dBm");
        }
        blePickAdapter.notifyDataSetChanged();
        if (blePickHeader != null) {
            blePickHeader.setText(
                    "차량 BLE 기기 선택   (검색 중 · " + sorted.size() + "개)\n\n"
                            + "⚠ 차량 BLE 외의 기기는 절대 등록하지 마세요\n"
                            + "   (이어폰·스마트워치·분실방지 태그 등을 등록하면\n"
                            + "    블루투스 키가 안 되고 네트워크로만 동작합니다)\n\n"
                            + "• 반드시 <차량>의 BLE를 고르세요 — 보통 이름에 'BYD'가 들어갑니다"
                            + (vehicleCount > 0 ? " (★ 표시)" : " (아직 안 보임)")
                            + "\n• 신호가 강한(가까운) 순으로 위에 올라옵니다\n"
                            + "• 검색은 닫을 때까지 계속됩니다 — 안 보이면 차 바로 옆에서 잠시 기다리세요");
        }
    }

    // 이름에 BYD / ATTO 가 포함된 기기는 차량 후보
    static boolean isLikelyVehicleName(String name) {
        if (name == null) return false;
        // Locale.US makes the uppercase result independent of the device language; for example,
        // 'byd ble3' becomes 'BYD BLE3' and matches.
        String n = name.toUpperCase(java.util.Locale.US);
        return n.contains("BYD") || n.contains("ATTO");
    }

    private void selectBleDevice(int which) {
        // A position outside the current lists is rejected with a 'list updated' toast.
        if (which < 0 || which >= blePickAddrs.size()) {
            android.widget.Toast.makeText(this, "목록이 갱신됐어요. 다시 선택해 주세요.",
                    android.widget.Toast.LENGTH_SHORT).show();
            return;
        }
        // Address and name are kept in locals, so the confirm buttons register the chosen entry
        // even if the lists change later.
        String picked = blePickAddrs.get(which);
        String pickedName = blePickNames.get(which);
        boolean vehicleName = isLikelyVehicleName(pickedName);
        // 차량 명칭이 아닌 기기(이어폰/스마트워치/태그 등) 등록은 경고 + "그래도 등록" 옵션
        AlertDialog.Builder b = new AlertDialog.Builder(this, R.style.BydDialog)
                .setTitle(vehicleName ? "이 기기를 차량으로 등록할까요?" : "⚠ 차량이 아닌 것 같습니다")
                .setMessage(pickedName + "\n" + picked + "\n\n"
                        + (vehicleName
                        ? "차량의 BLE가 맞는지 확인하세요."
                        : "이름에 'BYD'가 없습니다.\n\n"
                        + "★ 차량 BLE가 아닌 기기(이어폰·스마트워치·분실방지 태그 등)를 등록하면\n"
                        + "   블루투스 키가 동작하지 않고 네트워크로만 잠금/해제됩니다.\n"
                        + "   반드시 차량의 BLE(보통 이름에 'BYD')를 고르세요."))
                .setNegativeButton("취소", null);
        // A likely vehicle gets a positive Register button; any other device gets only a neutral
        // 'register anyway' button next to Cancel.
        if (vehicleName) {
            b.setPositiveButton("등록", (d, w) -> commitPickedBleDevice(picked, pickedName));
        } else {
            b.setNeutralButton("그래도 등록", (d, w) -> commitPickedBleDevice(picked, pickedName));
        }
        b.show();
    }

    /**
     * These helpers keep log fields from being empty; safeModel also replaces '|' so the model
     * name cannot split a field.
     */
    private static String safeSource(String s) { return isBlank(s) ? "unknown" : s; }
    private static String safeModel(String s)  { if (isBlank(s)) return "null"; return s.replace('|', '/'); }

    /**
     * BLE 스캔으로 고른 MAC 을 수동으로 등록.
     * manualPickMayOverwrite 가 거부하면 안내 다이얼로그만 띄우고,
     * 통과하면 저장 후 서비스 재기동 + UI 갱신.
     */
    private void commitPickedBleDevice(String addr, String name) {
        // Stopping first ends scanning even on the refusal path below; stopBleScan does nothing
        // when the scan has already stopped.
        stopBleScan();

        // 가드: 이미 등록된 MAC 을 수동 선택으로 덮어쓸 수 없으면 거부
        String currentMac = storageManager.getBleMacAddress();
        String currentSrc = storageManager.getBleMacSource();
        // manualPickMayOverwrite decides from the stored MAC, its source and the picked address.
        // On refusal, the attempt is logged, a re-login hint is shown and the status is redrawn,
        // and nothing is saved.
        if (!StorageManager.manualPickMayOverwrite(currentMac, currentSrc, addr)) {
            com.cyvovik.bydautolock.log.LogManager.log(
                    "AutoLockService",
                    "OBS|VEHICLE|MAC|source=manual-pick|REJECTED|reason=SERVER_MAC_WINS"
                            + "|picked=" + addr
                            + "|stored=" + (isBlank(currentMac) ? "null" : currentMac));
            // 재로그인으로 서버 값을 다시 받도록 안내
            new AlertDialog.Builder(this)
                    .setTitle("이미 등록된 차량이 있습니다")
                    .setMessage("서버에서 받은 차량 BLE 주소가 이미 등록돼 있어 수동 선택으로 바꾸지 않습니다.\n\n"
                            + "주변 BYD 차량은 모두 같은 이름(BYD BLE3)으로 보이기 때문에, 목록에서 고르면 다른 차가 등록될 수 있습니다.\n\n"
                            + "차량이 바뀌었거나 주소가 틀리다면 [계정 · 다시 로그인]으로 서버 값을 다시 받아 주세요.")
                    .setPositiveButton("확인", null)
                    .show();
            renderVehicleStatus();
            return;
        }

        // The MAC is saved before the service start is requested, so the start happens after the
        // new value is stored.
        storageManager.commitManualBleMac(addr, name);
        com.cyvovik.bydautolock.log.LogManager.log(
                "AutoLockService",
                "OBS|VEHICLE|MAC|source=manual-pick|mac=" + addr + "|name=" + name);
        // 서비스 재기동 후 UI 즉시 갱신
        reloadServiceForNewMac();
        renderVehicleStatus();
        android.widget.Toast.makeText(this,
                "차량 BLE 등록됨: " + addr + "\n서비스가 새 MAC으로 적용됩니다.",
                android.widget.Toast.LENGTH_LONG).show();
    }

    private void stopBleScan() {
        // The flag is cleared and pending posted updates are dropped, so no render runs after the
        // stop.
        bleScanning = false;
        bleScanHandler.removeCallbacksAndMessages(null);
        // Safe to call again, as from the dismiss listener, commit and onDestroy: once the
        // callback is null, stopScan is skipped.
        if (bluetoothAdapter != null && bleScanCallback != null) {
            try {
                BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
                if (scanner != null) scanner.stopScan(bleScanCallback);
            } catch (SecurityException ignored) {}
        }
        bleScanCallback = null;
    }

    private void dismissBlePickDialog() {
        if (blePickDialog != null) {
            // Any exception from dismiss is ignored, and the field is nulled so a later call does
            // nothing.
            try { blePickDialog.dismiss(); } catch (Exception ignored) {}
            blePickDialog = null;
        }
    }

    /**
     * 새 MAC 저장 후 서비스 재기동 — 서비스가 켜져 있을 때만.
     */
    private void reloadServiceForNewMac() {
        // Does nothing when the service setting is off; the new MAC is still saved.
        if (!storageManager.isServiceEnabled()) return;
        android.content.Intent i = new android.content.Intent(this,
                com.cyvovik.bydautolock.service.AutoLockForegroundService.class);
        // From Android 8.0 on, the service has to be started with startForegroundService.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            startForegroundService(i);
        } else {
            startService(i);
        }
    }

    @Override
    protected void onDestroy() {
        // The scan is stopped and the picker dismissed before the activity goes away, so no scan
        // or dialog outlives it.
        stopBleScan();
        dismissBlePickDialog();
        super.onDestroy();
    }

}
