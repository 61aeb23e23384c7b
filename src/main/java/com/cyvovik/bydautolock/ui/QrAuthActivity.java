/*
 * Runs the QR onboarding screen, switching one ViewFlipper through the tutorial, entry, QR, status
 * and done pages. start() checks the Bluetooth permission and the lifecycle state, then creates a
 * relay and a flow manager. Both are kept in static fields so the flow survives the activity being
 * recreated. The flow reports to the relay, which forwards to whichever instance is attached. A
 * recreated instance re-attaches and has missed events replayed, and only a real exit or cancel
 * tears the flow down. Flow errors arrive as "kind: detail" strings, which showError maps to text
 * and buttons.
 */
package com.cyvovik.bydautolock.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvovik.bydautolock.MainActivity;
import com.cyvovik.bydautolock.R;
import com.cyvovik.bydautolock.bydapi.WatchBleKeyFlowManager;
import com.cyvovik.bydautolock.databinding.ActivityQrAuthBinding;
import com.cyvovik.bydautolock.log.LogManager;
import com.cyvovik.bydautolock.model.WatchBlueToothKeyStatInfo;
import com.cyvovik.bydautolock.storage.StorageManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * QR sign-in: a short tutorial, then a QR the official app scans and approves; the key is issued
 * and saved and the BLE session is brought to READY. The flow outlives a rotation: the new
 * instance re-attaches to it through the relay, which replays what it missed.
 */
public class QrAuthActivity extends AppCompatActivity implements WatchBleKeyFlowManager.FlowListener {

    private static final String TAG = "QrAuth";

    /**
     * These are child indices of qrAuthFlipper, so their order must match the flipper's children
     * in the layout.
     */
    private static final int PAGE_TUTORIAL = 0;
    private static final int PAGE_ENTRY = 1;
    private static final int PAGE_QR = 2;
    private static final int PAGE_STATUS = 3;
    private static final int PAGE_DONE = 4;

    /**
     * The length sets the caption's total and decides when Next moves on to the entry page.
     */
    private static final int[] TUTORIAL = {R.drawable.tut_1, R.drawable.tut_2, R.drawable.tut_3, R.drawable.tut_4};
    /**
     * Width and height requested from the QR encoder.
     */
    private static final int QR_SIZE_PX = 480;
    /**
     * Matched in onRequestPermissionsResult to restart the flow after a grant.
     */
    private static final int REQ_BT_CONNECT = 41;
    /**
     * Local error kinds that showError handles alongside the flow's own kinds.
     */
    private static final String ERR_RENDER = "render";
    private static final String ERR_PERMISSION = "permission_required";

    /** One flow per onboarding, kept across a rotation. */
    private static WatchBleKeyFlowManager sFlow;
    /**
     * The flow's listener, created together with sFlow; activities attach and detach on it rather
     * than being the listener themselves.
     */
    private static QrFlowListenerRelay sRelay;

    /**
     * Decides per instance whether to rebind or start fresh, whether a start is skipped, and
     * whether a destroy or cancel tears down.
     */
    private final QrOnboardingLifecycleState lifecycle = new QrOnboardingLifecycleState();
    private ActivityQrAuthBinding binding;
    private StorageManager storage;
    /**
     * Index into TUTORIAL of the image shown.
     */
    private int tutorialPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityQrAuthBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        storage = new StorageManager(this);

        binding.qrTutBack.setOnClickListener(v -> finish());
        binding.qrTutPrev.setOnClickListener(v -> showTutorial(tutorialPage - 1));
        binding.qrTutNext.setOnClickListener(v -> {
            if (tutorialPage + 1 < TUTORIAL.length) showTutorial(tutorialPage + 1);
            else showPage(PAGE_ENTRY);
        });
        binding.qrGenButton.setOnClickListener(v -> start());
        // The flow is cancelled before leaving, so it does not keep running behind the account
        // screen.
        binding.qrAuthAccountBackupButton.setOnClickListener(v -> {
            cancel();
            startActivity(new Intent(this, SettingAuthActivity.class));
            finish();
        });
        binding.qrAuthCancelButton.setOnClickListener(v -> {
            cancel();
            showPage(PAGE_ENTRY);
        });
        binding.qrBack3.setOnClickListener(v -> {
            cancel();
            showPage(PAGE_ENTRY);
        });
        binding.qrBack4.setOnClickListener(v -> finish());
        binding.qrAuthRetryButton.setOnClickListener(v -> {
            cancel();
            start();
        });
        // A grant is handled in onRequestPermissionsResult, which calls start() again.
        binding.qrAuthAllowButton.setOnClickListener(v -> requestPermissions(
                new String[] {Manifest.permission.BLUETOOTH_CONNECT}, REQ_BT_CONNECT));
        binding.qrSaveLaunchButton.setOnClickListener(v -> {
            startActivity(new Intent(this, SettingThresholdActivity.class));
            finish();
        });
        binding.qrAuthHomeButton.setOnClickListener(v -> {
            // CLEAR_TOP returns to an existing MainActivity instance in the task and closes the
            // screens above it.
            startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
        });

        // Treated as a rotation only when saved state exists and both statics are set; otherwise
        // the tutorial starts from its first page.
        boolean rotation = savedInstanceState != null && sFlow != null && sRelay != null;
        if (lifecycle.onCreate(rotation) == QrOnboardingLifecycleState.CreateAction.REBIND_EXISTING) {
            // This instance becomes the relay's live target, then gets the events it missed while
            // detached.
            sRelay.attach(this);
            sRelay.replayInto(this);
        } else {
            showTutorial(0);
        }
    }

    @Override
    protected void onDestroy() {
        // On a configuration change the lifecycle says not to clean up, so the flow keeps running
        // and only this instance detaches.
        if (lifecycle.onDestroy(isChangingConfigurations()) == QrOnboardingLifecycleState.TeardownDecision.CLEANUP) {
            teardown();
        } else if (sRelay != null) {
            sRelay.detach();
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denial or empty result does nothing, so the permission error page with its Allow
        // button stays up.
        if (requestCode == REQ_BT_CONNECT && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            start();
        }
    }

    private void start() {
        // The key ends in a BLE session, which needs the connect permission first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            // Only Android 12 and later have this runtime permission, so older versions skip
            // straight to the lifecycle check.
            showError(ERR_PERMISSION, null);
            return;
        }
        // A second start while one is running is dropped, for example a double tap on the generate
        // button.
        if (lifecycle.requestStart() == QrOnboardingLifecycleState.StartDecision.ALREADY_RUNNING_SKIP) return;
        LogManager.log(TAG, "OBS|QR|START");
        // A new relay per flow; the previous pair was cleared by teardown through cancel or
        // destroy.
        sRelay = new QrFlowListenerRelay();
        sRelay.attach(this);
        sFlow = new WatchBleKeyFlowManager(this, sRelay);
        // Storage is handed over so the flow can save the issued key.
        sFlow.startQrFlow(storage);
    }

    private void cancel() {
        // Tears down only when the lifecycle state allows it.
        if (lifecycle.requestCancel() == QrOnboardingLifecycleState.TeardownDecision.CLEANUP) teardown();
    }

    /**
     * Works only on the static fields. It detaches, stops the flow, then nulls both fields so the
     * next start or onCreate finds nothing to rebind.
     */
    private static void teardown() {
        if (sRelay != null) sRelay.detach();
        if (sFlow != null) sFlow.stop();
        sFlow = null;
        sRelay = null;
    }

    // ── Flow callbacks (main thread) ─────────────────────────────────────

    @Override
    public void onStateChanged(WatchBleKeyFlowManager.FlowState state, String message) {
        switch (state) {
            case CREATING_QR:
                showStatus(R.string.qr_auth_status_creating, R.string.qr_auth_hint_creating);
                break;
            case WAITING_APPROVAL:
                showStatus(R.string.qr_auth_status_permission, R.string.qr_auth_hint_permission);
                break;
            case PROVISIONING:
                showStatus(R.string.qr_auth_status_provisioning, R.string.qr_auth_hint_provisioning);
                break;
            case CONNECTING:
            case AUTHENTICATING:
                // Both BLE phases share one status text and reuse the provisioning hint.
                showStatus(R.string.qr_auth_status_connecting, R.string.qr_auth_hint_provisioning);
                break;
            default:
                // WAITING_SCAN shows the QR; READY is followed by onFlowComplete; ERROR by onFlowError.
        }
    }

    @Override
    public void onQrCodeReady(String uuid) {
        Bitmap qr;
        try {
            // The encoded content is the flow's prefix followed by the uuid.
            qr = render(WatchBleKeyFlowManager.QR_PREFIX + uuid);
        } catch (WriterException | IllegalArgumentException e) {
            // A failed render goes through showError as the local render kind, with the exception
            // text as detail.
            showError(ERR_RENDER, e.getMessage());
            return;
        }
        binding.qrAuthImage.setImageBitmap(qr);
        binding.qrValidity.setText(R.string.qr_auth_hint_waiting_scan);
        showPage(PAGE_QR);
    }

    @Override
    public void onBleKeyReady(WatchBlueToothKeyStatInfo bleKey) {
        // Only logs whether a key came back; the page change comes from onFlowComplete.
        LogManager.log(TAG, "OBS|QR|KEY|present=" + (bleKey != null));
    }

    @Override
    public void onFlowComplete(String message) {
        showPage(PAGE_DONE);
        // Saving without a vehicle still shows the done page, plus a long toast.
        if (WatchBleKeyFlowManager.COMPLETE_SAVED_NO_VEHICLE.equals(message)) {
            Toast.makeText(this, R.string.qr_auth_hint_saved_no_vehicle, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onFlowError(WatchBleKeyFlowManager.FlowState state, String message) {
        // Split at the first colon: "x: timed out" gives kind "x" and detail "timed out". The
        // detail is trimmed but the kind is not. A null message gives a null kind and detail,
        // which shows the generic text.
        int colon = message == null ? -1 : message.indexOf(':');
        showError(colon < 0 ? message : message.substring(0, colon),
                colon < 0 ? null : message.substring(colon + 1).trim());
    }

    // ── Views ────────────────────────────────────────────────────────────

    private void showPage(int page) {
        binding.qrAuthFlipper.setDisplayedChild(page);
    }

    private void showTutorial(int page) {
        // Only the lower bound is clamped; the Next handler keeps the page below TUTORIAL.length.
        tutorialPage = Math.max(0, page);
        binding.qrTutImage.setImageResource(TUTORIAL[tutorialPage]);
        binding.qrTutCaption.setText((tutorialPage + 1) + " / " + TUTORIAL.length);
        // INVISIBLE keeps the button's space, so the layout does not shift on the first page.
        binding.qrTutPrev.setVisibility(tutorialPage == 0 ? View.INVISIBLE : View.VISIBLE);
        showPage(PAGE_TUTORIAL);
    }

    /**
     * Status pages show progress and hide both action buttons.
     */
    private void showStatus(int status, int hint) {
        binding.qrAuthProgress.setVisibility(View.VISIBLE);
        binding.qrAuthStatus.setText(status);
        binding.qrAuthHint.setText(hint);
        binding.qrAuthAllowButton.setVisibility(View.GONE);
        binding.qrAuthRetryButton.setVisibility(View.GONE);
        showPage(PAGE_STATUS);
    }

    private void showError(String kind, String detail) {
        int text;
        // Any kind not listed, including null, falls through to the generic text.
        if (WatchBleKeyFlowManager.ERR_QR_EXPIRED.equals(kind)) text = R.string.qr_auth_error_qr_expired;
        else if (WatchBleKeyFlowManager.ERR_NO_DKEY.equals(kind)) text = R.string.qr_auth_error_no_dkey;
        else if (WatchBleKeyFlowManager.ERR_BLE.equals(kind)) text = R.string.qr_auth_error_ble;
        else if (WatchBleKeyFlowManager.ERR_SERVER.equals(kind)) text = R.string.qr_auth_error_server;
        else if (ERR_RENDER.equals(kind)) text = R.string.qr_auth_error_render;
        else if (ERR_PERMISSION.equals(kind)) text = R.string.qr_auth_error_permission_required;
        else text = R.string.qr_auth_error_generic;
        LogManager.log(TAG, "OBS|QR|ERROR|kind=" + kind);
        binding.qrAuthProgress.setVisibility(View.GONE);
        binding.qrAuthStatus.setText(text);
        // With no detail the hint is cleared instead of showing a bare label.
        binding.qrAuthHint.setText(detail == null ? "" : getString(R.string.qr_auth_error_detail) + ": " + detail);
        // A permission error shows Allow instead of Retry; every other error shows Retry.
        binding.qrAuthAllowButton.setVisibility(ERR_PERMISSION.equals(kind) ? View.VISIBLE : View.GONE);
        binding.qrAuthRetryButton.setVisibility(ERR_PERMISSION.equals(kind) ? View.GONE : View.VISIBLE);
        showPage(PAGE_STATUS);
    }

    private static Bitmap render(String content) throws WriterException {
        BitMatrix m = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, QR_SIZE_PX, QR_SIZE_PX);
        // The matrix's own size is used rather than QR_SIZE_PX, so the pixel array always matches
        // what the encoder returned.
        int w = m.getWidth();
        int h = m.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            // Pixels are stored row by row, at index y * w + x.
            for (int x = 0; x < w; x++) pixels[y * w + x] = m.get(x, y) ? Color.BLACK : Color.WHITE;
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }
}
