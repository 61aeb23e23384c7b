/*
 * Gives callers direct, typed access to the six buttons and seven text views of the
 * activity_setting_bluetooth layout, whose top-level view is a ScrollView. Both inflate methods
 * lead into bind, which resolves every child id in a fixed order. It builds the binding only when
 * all thirteen views are present; otherwise it throws an exception naming the first id that is
 * missing. Each binding keeps references to one view tree and never looks views up again after
 * construction.
 */
package com.cyvovik.bydautolock.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.cyvovik.bydautolock.R;

public final class ActivitySettingBluetoothBinding implements ViewBinding {
  /**
   * Typed as ScrollView because bind casts the root to that class; a tree whose top-level view is
   * anything else fails at that cast.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Every public field is set once in the constructor and is non-null, since bind constructs only
   * after all thirteen lookups succeed.
   */
  @NonNull
  public final MaterialButton btnClearAudioBt;

  @NonNull
  public final MaterialButton btnNextThreshold;

  @NonNull
  public final MaterialButton btnQrAuth;

  @NonNull
  public final MaterialButton btnSelectAudioBt;

  @NonNull
  public final MaterialButton btnSelectBleDevice;

  @NonNull
  public final MaterialButton btnSkipBle;

  @NonNull
  public final TextView tvAudioBtInfo;

  @NonNull
  public final TextView tvBtSubtitle;

  @NonNull
  public final TextView tvVehHint;

  @NonNull
  public final TextView tvVehMac;

  @NonNull
  public final TextView tvVehModel;

  @NonNull
  public final TextView tvVehPlate;

  @NonNull
  public final TextView tvVehVin;

  /**
   * Private, leaving bind as the single entry point; it stores the given references unchanged.
   */
  private ActivitySettingBluetoothBinding(@NonNull ScrollView rootView,
      @NonNull MaterialButton btnClearAudioBt, @NonNull MaterialButton btnNextThreshold,
      @NonNull MaterialButton btnQrAuth, @NonNull MaterialButton btnSelectAudioBt,
      @NonNull MaterialButton btnSelectBleDevice, @NonNull MaterialButton btnSkipBle,
      @NonNull TextView tvAudioBtInfo, @NonNull TextView tvBtSubtitle, @NonNull TextView tvVehHint,
      @NonNull TextView tvVehMac, @NonNull TextView tvVehModel, @NonNull TextView tvVehPlate,
      @NonNull TextView tvVehVin) {
    this.rootView = rootView;
    this.btnClearAudioBt = btnClearAudioBt;
    this.btnNextThreshold = btnNextThreshold;
    this.btnQrAuth = btnQrAuth;
    this.btnSelectAudioBt = btnSelectAudioBt;
    this.btnSelectBleDevice = btnSelectBleDevice;
    this.btnSkipBle = btnSkipBle;
    this.tvAudioBtInfo = tvAudioBtInfo;
    this.tvBtSubtitle = tvBtSubtitle;
    this.tvVehHint = tvVehHint;
    this.tvVehMac = tvVehMac;
    this.tvVehModel = tvVehModel;
    this.tvVehPlate = tvVehPlate;
    this.tvVehVin = tvVehVin;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingBluetoothBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and without attaching, so the caller places the returned root
    // itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingBluetoothBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false lets the root take layout params from parent without
    // being added yet; adding happens below if requested.
    View root = inflater.inflate(R.layout.activity_setting_bluetooth, parent, false);
    // A true attachToParent requires a non-null parent, because addView is then called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingBluetoothBinding bind(@NonNull View rootView) {
    // Each lookup keeps its id so a missing view can be reported by name.
    int id;
    // The block is left through break on the first failed lookup, carrying that id to the error
    // path. Order matters for the message: if btn_qr_auth and tv_veh_mac are both absent,
    // btn_qr_auth is reported because it is looked up third.
    missingId: {
      id = R.id.btn_clear_audio_bt;
      MaterialButton btnClearAudioBt = ViewBindings.findChildViewById(rootView, id);
      if (btnClearAudioBt == null) {
        break missingId;
      }

      id = R.id.btn_next_threshold;
      MaterialButton btnNextThreshold = ViewBindings.findChildViewById(rootView, id);
      if (btnNextThreshold == null) {
        break missingId;
      }

      id = R.id.btn_qr_auth;
      MaterialButton btnQrAuth = ViewBindings.findChildViewById(rootView, id);
      if (btnQrAuth == null) {
        break missingId;
      }

      id = R.id.btn_select_audio_bt;
      MaterialButton btnSelectAudioBt = ViewBindings.findChildViewById(rootView, id);
      if (btnSelectAudioBt == null) {
        break missingId;
      }

      id = R.id.btn_select_ble_device;
      MaterialButton btnSelectBleDevice = ViewBindings.findChildViewById(rootView, id);
      if (btnSelectBleDevice == null) {
        break missingId;
      }

      id = R.id.btn_skip_ble;
      MaterialButton btnSkipBle = ViewBindings.findChildViewById(rootView, id);
      if (btnSkipBle == null) {
        break missingId;
      }

      id = R.id.tv_audio_bt_info;
      TextView tvAudioBtInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvAudioBtInfo == null) {
        break missingId;
      }

      id = R.id.tv_bt_subtitle;
      TextView tvBtSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvBtSubtitle == null) {
        break missingId;
      }

      id = R.id.tv_veh_hint;
      TextView tvVehHint = ViewBindings.findChildViewById(rootView, id);
      if (tvVehHint == null) {
        break missingId;
      }

      id = R.id.tv_veh_mac;
      TextView tvVehMac = ViewBindings.findChildViewById(rootView, id);
      if (tvVehMac == null) {
        break missingId;
      }

      id = R.id.tv_veh_model;
      TextView tvVehModel = ViewBindings.findChildViewById(rootView, id);
      if (tvVehModel == null) {
        break missingId;
      }

      id = R.id.tv_veh_plate;
      TextView tvVehPlate = ViewBindings.findChildViewById(rootView, id);
      if (tvVehPlate == null) {
        break missingId;
      }

      id = R.id.tv_veh_vin;
      TextView tvVehVin = ViewBindings.findChildViewById(rootView, id);
      if (tvVehVin == null) {
        break missingId;
      }

      // Reached only when all thirteen views were found; the cast requires the root passed to bind
      // to be a ScrollView.
      return new ActivitySettingBluetoothBinding((ScrollView) rootView, btnClearAudioBt,
          btnNextThreshold, btnQrAuth, btnSelectAudioBt, btnSelectBleDevice, btnSkipBle,
          tvAudioBtInfo, tvBtSubtitle, tvVehHint, tvVehMac, tvVehModel, tvVehPlate, tvVehVin);
    }
    // getResourceName gives the full name for the message, for example
    // "com.cyvovik.bydautolock:id/tv_veh_vin".
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing stops any caller from getting a binding with null fields.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
