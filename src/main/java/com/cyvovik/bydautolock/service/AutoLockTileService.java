/*
 * Implements a Quick Settings tile that shows and toggles the auto-lock foreground service from
 * stored flags. While the tile is listening, it is shown active only when the service is enabled
 * and not paused. A click while paused sends the pause-toggle action to the service to resume it.
 * Otherwise TilePolicy chooses the target state, runs the start or stop callback, and returns an
 * outcome that is saved to storage and shown on the tile.
 */
package com.cyvovik.bydautolock.service;

import android.content.Intent;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import com.cyvovik.bydautolock.log.LogManager;
import com.cyvovik.bydautolock.storage.StorageManager;

public class AutoLockTileService extends TileService {
    @Override
    public void onStartListening() {
        super.onStartListening();
        StorageManager storageManager = new StorageManager(this);
        // Il tile è attivo solo con servizio abilitato e non in pausa.
        updateTileState(storageManager.isServiceEnabled() && !storageManager.isMasterPaused());
    }

    @Override
    public void onClick() {
        super.onClick();
        StorageManager storageManager = new StorageManager(this);

        // The three flags are captured before any change, so TilePolicy decides the outcome from
        // the prior state.
        boolean previousServiceEnabled = storageManager.isServiceEnabled();
        boolean previousAutoUnlockOnApproach = storageManager.isAutoUnlockOnApproach();
        boolean previousAutoLockOnDeparture = storageManager.isAutoLockOnDeparture();

        // In pausa il click riprende il servizio invece di accenderlo o spegnerlo.
        if (storageManager.isMasterPaused()) {
            LogManager.log("AutoLockService", "OBS|QS_TILE|CLICK|to=RESUME");
            Intent resumeIntent = new Intent(this, AutoLockForegroundService.class)
                    .setAction("com.cyvovik.bydautolock.action.WIDGET_PAUSE_TOGGLE");
            ServiceStartGuard.start(this, resumeIntent, "QS_TILE_RESUME");
            // Only the stored enabled flag is shown here; the pause flag is not read again after
            // sending the resume intent.
            updateTileState(storageManager.isServiceEnabled());
            return;
        }

        boolean targetEnabled = TilePolicy.targetEnabled(previousServiceEnabled);
        LogManager.log("AutoLockService", "OBS|QS_TILE|CLICK|to=" + (targetEnabled ? "ON" : "OFF"));
        Intent serviceIntent = new Intent(this, AutoLockForegroundService.class);
        TilePolicy.Outcome outcome = TilePolicy.execute(
                previousServiceEnabled,
                previousAutoUnlockOnApproach,
                previousAutoLockOnDeparture,
                () -> ServiceStartGuard.start(this, serviceIntent, "QS_TILE"),
                () -> stopService(serviceIntent));

        // All three flags are written from the outcome, so a rollback after a failed start is
        // saved as TilePolicy reports it.
        storageManager.setServiceEnabled(outcome.serviceEnabled);
        storageManager.setAutoUnlockOnApproach(outcome.autoUnlockOnApproach);
        storageManager.setAutoLockOnDeparture(outcome.autoLockOnDeparture);
        if (outcome.rolledBack) {
            LogManager.log("AutoLockService", "OBS|QS_TILE|ROLLBACK|reason=START_FAILED");
        }

        updateTileState(outcome.tileActive);
    }

    private void updateTileState(boolean active) {
        Tile tile = getQsTile();
        // getQsTile can return null when the tile is not bound, so the update is skipped.
        if (tile == null) {
            return;
        }
        tile.setState(active ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
        tile.updateTile();
    }
}
