/*
 * Binds the activity_setting_threshold layout, which has a LinearLayout root, to typed fields so
 * code can read and update its views directly. The layout's views include two seek bars, a
 * spinner, several text views, a FrameLayout and four views typed only as View. A caller inflates
 * through either inflate method or passes an existing tree to bind, and every path reaches bind.
 * bind checks all sixteen ids in order and creates the binding only when each is found. Otherwise
 * it throws an exception naming the first missing id, so the failure appears when the binding is
 * created, not later when a field is used.
 */
package com.cyvovik.bydautolock.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyvovik.bydautolock.R;

public final class ActivitySettingThresholdBinding implements ViewBinding {
  /**
   * Returned by getRoot as a LinearLayout, the class bind casts the root to.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Declared as TextView, so callers see only the TextView API through this field even if the
   * layout uses a subclass.
   */
  @NonNull
  public final TextView btnCancel;

  @NonNull
  public final TextView btnSave;

  @NonNull
  public final SeekBar sbLock;

  @NonNull
  public final SeekBar sbUnlock;

  @NonNull
  public final Spinner spinnerCarModel;

  @NonNull
  public final TextView tvHysteresisWarning;

  @NonNull
  public final TextView tvLiveRssi;

  @NonNull
  public final TextView tvLiveRssiBig;

  @NonNull
  public final TextView tvLockEffective;

  @NonNull
  public final TextView tvLockVal;

  @NonNull
  public final TextView tvUnlockVal;

  @NonNull
  public final FrameLayout zoneBar;

  /**
   * Typed as plain View, so a lookup of this id accepts any view class; only a missing id can fail
   * it.
   */
  @NonNull
  public final View zoneLk;

  @NonNull
  public final View zoneMd;

  @NonNull
  public final View zoneNeedle;

  @NonNull
  public final View zoneUn;

  /**
   * Private, so instances come only from bind with every reference already checked against null.
   */
  private ActivitySettingThresholdBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnCancel, @NonNull TextView btnSave, @NonNull SeekBar sbLock,
      @NonNull SeekBar sbUnlock, @NonNull Spinner spinnerCarModel,
      @NonNull TextView tvHysteresisWarning, @NonNull TextView tvLiveRssi,
      @NonNull TextView tvLiveRssiBig, @NonNull TextView tvLockEffective,
      @NonNull TextView tvLockVal, @NonNull TextView tvUnlockVal, @NonNull FrameLayout zoneBar,
      @NonNull View zoneLk, @NonNull View zoneMd, @NonNull View zoneNeedle, @NonNull View zoneUn) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnSave = btnSave;
    this.sbLock = sbLock;
    this.sbUnlock = sbUnlock;
    this.spinnerCarModel = spinnerCarModel;
    this.tvHysteresisWarning = tvHysteresisWarning;
    this.tvLiveRssi = tvLiveRssi;
    this.tvLiveRssiBig = tvLiveRssiBig;
    this.tvLockEffective = tvLockEffective;
    this.tvLockVal = tvLockVal;
    this.tvUnlockVal = tvUnlockVal;
    this.zoneBar = zoneBar;
    this.zoneLk = zoneLk;
    this.zoneMd = zoneMd;
    this.zoneNeedle = zoneNeedle;
    this.zoneUn = zoneUn;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingThresholdBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attach: the root gets no layout params from a container and the caller must
    // place it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingThresholdBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is never delegated to the inflater; parent is passed only so the root's layout params
    // fit it, and the optional add follows.
    View root = inflater.inflate(R.layout.activity_setting_threshold, parent, false);
    // parent must be non-null when attachToParent is true, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // Every inflate path ends in bind, so the same missing-view check applies however the layout
    // was created.
    return bind(root);
  }

  /**
   * rootView must be the top-level LinearLayout of this layout; any other root class fails the
   * cast once all lookups pass.
   */
  @NonNull
  public static ActivitySettingThresholdBinding bind(@NonNull View rootView) {
    // Each lookup keeps its id so a missing view can be reported by name.
    int id;
    // A failed lookup breaks out of this block with id still set to that lookup's id. Lookups
    // follow the listed order, so if sb_unlock and zone_bar are both missing, sb_unlock is the one
    // reported.
    missingId: {
      id = R.id.btn_cancel;
      TextView btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btn_save;
      TextView btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.sb_lock;
      SeekBar sbLock = ViewBindings.findChildViewById(rootView, id);
      if (sbLock == null) {
        break missingId;
      }

      id = R.id.sb_unlock;
      SeekBar sbUnlock = ViewBindings.findChildViewById(rootView, id);
      if (sbUnlock == null) {
        break missingId;
      }

      id = R.id.spinner_car_model;
      // Assigning to a Spinner casts the found view, so a view with this id but another class
      // throws ClassCastException here instead of breaking out of the block.
      Spinner spinnerCarModel = ViewBindings.findChildViewById(rootView, id);
      if (spinnerCarModel == null) {
        break missingId;
      }

      id = R.id.tv_hysteresis_warning;
      TextView tvHysteresisWarning = ViewBindings.findChildViewById(rootView, id);
      if (tvHysteresisWarning == null) {
        break missingId;
      }

      id = R.id.tv_live_rssi;
      TextView tvLiveRssi = ViewBindings.findChildViewById(rootView, id);
      if (tvLiveRssi == null) {
        break missingId;
      }

      id = R.id.tv_live_rssi_big;
      TextView tvLiveRssiBig = ViewBindings.findChildViewById(rootView, id);
      if (tvLiveRssiBig == null) {
        break missingId;
      }

      id = R.id.tv_lock_effective;
      TextView tvLockEffective = ViewBindings.findChildViewById(rootView, id);
      if (tvLockEffective == null) {
        break missingId;
      }

      id = R.id.tv_lock_val;
      TextView tvLockVal = ViewBindings.findChildViewById(rootView, id);
      if (tvLockVal == null) {
        break missingId;
      }

      id = R.id.tv_unlock_val;
      TextView tvUnlockVal = ViewBindings.findChildViewById(rootView, id);
      if (tvUnlockVal == null) {
        break missingId;
      }

      id = R.id.zone_bar;
      FrameLayout zoneBar = ViewBindings.findChildViewById(rootView, id);
      if (zoneBar == null) {
        break missingId;
      }

      id = R.id.zone_lk;
      View zoneLk = ViewBindings.findChildViewById(rootView, id);
      if (zoneLk == null) {
        break missingId;
      }

      id = R.id.zone_md;
      View zoneMd = ViewBindings.findChildViewById(rootView, id);
      if (zoneMd == null) {
        break missingId;
      }

      id = R.id.zone_needle;
      View zoneNeedle = ViewBindings.findChildViewById(rootView, id);
      if (zoneNeedle == null) {
        break missingId;
      }

      id = R.id.zone_un;
      View zoneUn = ViewBindings.findChildViewById(rootView, id);
      if (zoneUn == null) {
        break missingId;
      }

      // Reached only when all sixteen lookups returned a view.
      return new ActivitySettingThresholdBinding((LinearLayout) rootView, btnCancel, btnSave,
          sbLock, sbUnlock, spinnerCarModel, tvHysteresisWarning, tvLiveRssi, tvLiveRssiBig,
          tvLockEffective, tvLockVal, tvUnlockVal, zoneBar, zoneLk, zoneMd, zoneNeedle, zoneUn);
    }
    // For example, a missing sb_lock is reported as "com.cyvovik.bydautolock:id/sb_lock".
    String missingId = rootView.getResources().getResourceName(id);
    // The exception replaces a null return, so no caller ever holds a binding with unset fields.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
