/*
 * Binds the views of the main activity's layout, R.layout.activity_main, to typed final fields so
 * callers reach each widget without their own lookups. inflate builds the view tree from that
 * layout and hands its root to bind. bind looks up each required id under the root in a fixed
 * order, stops at the first id with no view and throws with that id's resource name, and otherwise
 * passes every view to the private constructor. The root must be a DrawerLayout; it is stored both
 * as the value getRoot returns and as the drawerLayout field. A binding only holds references and
 * keeps no other state.
 */
package com.cyvovik.bydautolock.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.slider.RangeSlider;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.cyvovik.bydautolock.R;

/**
 * Meets ViewBinding's getRoot contract by returning the DrawerLayout root. Because the constructor
 * is private, instances come only from bind, directly or through inflate, so every field below is
 * non-null whenever a binding exists.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * Root of the bound tree, exposed only through getRoot. bind stores this same DrawerLayout in
   * drawerLayout as well, so the two always refer to one object.
   */
  @NonNull
  private final DrawerLayout rootView;

  @NonNull
  public final TextView badgeNews;

  /**
   * The field type fixes what the layout may hold at this id: a LinearLayout or a subclass. Any
   * other widget type passes bind's null check and then fails its cast with a ClassCastException.
   */
  @NonNull
  public final LinearLayout badgeVehicleState;

  /**
   * btnAcToggle and btnAutoStartToggle are SwitchMaterial switches, so despite the btn prefix they
   * are compound buttons with a checked state.
   */
  @NonNull
  public final SwitchMaterial btnAcToggle;

  @NonNull
  public final SwitchMaterial btnAutoStartToggle;

  /**
   * The btn fields mix MaterialButton and ImageButton. Changing one widget's type in the layout
   * means changing its field type, its constructor parameter and its local variable in bind
   * together.
   */
  @NonNull
  public final MaterialButton btnConnectBle;

  @NonNull
  public final ImageButton btnFeedback;

  @NonNull
  public final MaterialButton btnFixBattery;

  @NonNull
  public final ImageButton btnHvacProbe;

  @NonNull
  public final MaterialButton btnManualLock;

  @NonNull
  public final MaterialButton btnManualUnlock;

  @NonNull
  public final MaterialButton btnMasterPause;

  @NonNull
  public final ImageButton btnMenu;

  @NonNull
  public final ImageButton btnNews;

  @NonNull
  public final ImageButton btnSettingsAuth;

  @NonNull
  public final ImageButton btnSettingsBluetooth;

  @NonNull
  public final ImageButton btnShareLogs;

  @NonNull
  public final MaterialButton btnTrunkToggle;

  @NonNull
  public final ImageButton btnUpdateDismiss;

  @NonNull
  public final MaterialButton btnUpdateView;

  @NonNull
  public final ImageButton btnViewLogs;

  @NonNull
  public final LinearLayout cardOperatingRange;

  @NonNull
  public final CheckBox cbAutoAc;

  @NonNull
  public final CheckBox cbAutoAcOff;

  /**
   * Despite the cb prefix shared with the two CheckBox fields above, cbAutoLock, cbAutoUnlock and
   * cbShakeToLock are SwitchCompat widgets. bind's lookups for their ids are typed to match.
   */
  @NonNull
  public final SwitchCompat cbAutoLock;

  @NonNull
  public final SwitchCompat cbAutoUnlock;

  @NonNull
  public final SwitchCompat cbShakeToLock;

  /**
   * Typed as plain View, so any widget at divider_hvac_probe binds here. Only View methods are
   * available without a cast.
   */
  @NonNull
  public final View dividerHvacProbe;

  @NonNull
  public final View dotMenu;

  /**
   * Not looked up by id. bind assigns it the root itself after a cast, so it always equals
   * getRoot() and requires the layout's root element to be a DrawerLayout.
   */
  @NonNull
  public final DrawerLayout drawerLayout;

  /**
   * An ImageButton despite the iv prefix; the lookup for iv_vehicle_refresh is typed ImageButton,
   * while ivVehicleRing below is an ImageView.
   */
  @NonNull
  public final ImageButton ivVehicleRefresh;

  @NonNull
  public final ImageView ivVehicleRing;

  @NonNull
  public final LinearLayout layoutBatteryWarning;

  @NonNull
  public final LinearLayout layoutBleWarning;

  @NonNull
  public final LinearLayout layoutSensorRows;

  @NonNull
  public final LinearLayout layoutTelemetryCard;

  @NonNull
  public final LinearLayout layoutUpdateBanner;

  @NonNull
  public final LinearLayout layoutVehicleCard;

  /**
   * Four ProgressBar fields. Any ProgressBar subclass in the layout binds, since the cast in bind
   * accepts subclasses.
   */
  @NonNull
  public final ProgressBar pbAcBusy;

  @NonNull
  public final ProgressBar pbLockBusy;

  @NonNull
  public final ProgressBar pbRssiStrength;

  @NonNull
  public final ProgressBar pbTrunkBusy;

  /**
   * A Material RangeSlider, so unlike a SeekBar it can hold more than one thumb value.
   */
  @NonNull
  public final RangeSlider rangeOperating;

  @NonNull
  public final LinearLayout rowFeedback;

  @NonNull
  public final LinearLayout rowHvacProbe;

  @NonNull
  public final LinearLayout rowNews;

  @NonNull
  public final LinearLayout rowSettingsAuth;

  @NonNull
  public final LinearLayout rowSettingsBluetooth;

  @NonNull
  public final LinearLayout rowShareLogs;

  @NonNull
  public final LinearLayout rowViewLogs;

  @NonNull
  public final SeekBar seekAcTemp;

  /**
   * slideKnob and slideUnlock are FrameLayout containers, and slideLabel is the TextView bound
   * from slide_label.
   */
  @NonNull
  public final FrameLayout slideKnob;

  @NonNull
  public final TextView slideLabel;

  @NonNull
  public final FrameLayout slideUnlock;

  /**
   * The four Spinner fields are bound like any other view. Whatever adapter or selection they show
   * is set up outside this class.
   */
  @NonNull
  public final Spinner spAcCycleMode;

  @NonNull
  public final Spinner spAcTemp;

  @NonNull
  public final Spinner spAcWind;

  @NonNull
  public final Spinner spSelectedVin;

  /**
   * A ScrollView wrapping console output. tvConsoleText is a separate field, so both are available
   * without walking the tree.
   */
  @NonNull
  public final ScrollView svConsole;

  @NonNull
  public final TextView themeDark;

  @NonNull
  public final TextView themeLight;

  @NonNull
  public final TextView themeSys;

  @NonNull
  public final TextView tvAcLabel;

  @NonNull
  public final TextView tvAcStatus;

  @NonNull
  public final TextView tvAcTempVal;

  @NonNull
  public final TextView tvAuthRow;

  @NonNull
  public final TextView tvBanner;

  @NonNull
  public final TextView tvConsoleText;

  @NonNull
  public final TextView tvLastApiCall;

  @NonNull
  public final TextView tvProximityState;

  @NonNull
  public final TextView tvRangeHint;

  @NonNull
  public final TextView tvRangeVal;

  @NonNull
  public final TextView tvRawRssi;

  @NonNull
  public final TextView tvServiceDesc;

  @NonNull
  public final TextView tvSmoothedRssi;

  @NonNull
  public final TextView tvUpdateBanner;

  @NonNull
  public final TextView tvVehicleMeta;

  @NonNull
  public final TextView tvVehicleState;

  @NonNull
  public final TextView tvVersion;

  @NonNull
  public final FrameLayout zoneBar;

  /**
   * Typed as plain View, like dotMenu and dividerHvacProbe, so only a missing id, not a wrong
   * type, can stop its binding.
   */
  @NonNull
  public final View zoneNeedle;

  private ActivityMainBinding(@NonNull DrawerLayout rootView, @NonNull TextView badgeNews,
      @NonNull LinearLayout badgeVehicleState, @NonNull SwitchMaterial btnAcToggle,
      @NonNull SwitchMaterial btnAutoStartToggle, @NonNull MaterialButton btnConnectBle,
      @NonNull ImageButton btnFeedback, @NonNull MaterialButton btnFixBattery,
      @NonNull ImageButton btnHvacProbe, @NonNull MaterialButton btnManualLock,
      @NonNull MaterialButton btnManualUnlock, @NonNull MaterialButton btnMasterPause,
      @NonNull ImageButton btnMenu, @NonNull ImageButton btnNews,
      @NonNull ImageButton btnSettingsAuth, @NonNull ImageButton btnSettingsBluetooth,
      @NonNull ImageButton btnShareLogs, @NonNull MaterialButton btnTrunkToggle,
      @NonNull ImageButton btnUpdateDismiss, @NonNull MaterialButton btnUpdateView,
      @NonNull ImageButton btnViewLogs, @NonNull LinearLayout cardOperatingRange,
      @NonNull CheckBox cbAutoAc, @NonNull CheckBox cbAutoAcOff, @NonNull SwitchCompat cbAutoLock,
      @NonNull SwitchCompat cbAutoUnlock, @NonNull SwitchCompat cbShakeToLock,
      @NonNull View dividerHvacProbe, @NonNull View dotMenu, @NonNull DrawerLayout drawerLayout,
      @NonNull ImageButton ivVehicleRefresh, @NonNull ImageView ivVehicleRing,
      @NonNull LinearLayout layoutBatteryWarning, @NonNull LinearLayout layoutBleWarning,
      @NonNull LinearLayout layoutSensorRows, @NonNull LinearLayout layoutTelemetryCard,
      @NonNull LinearLayout layoutUpdateBanner, @NonNull LinearLayout layoutVehicleCard,
      @NonNull ProgressBar pbAcBusy, @NonNull ProgressBar pbLockBusy,
      @NonNull ProgressBar pbRssiStrength, @NonNull ProgressBar pbTrunkBusy,
      @NonNull RangeSlider rangeOperating, @NonNull LinearLayout rowFeedback,
      @NonNull LinearLayout rowHvacProbe, @NonNull LinearLayout rowNews,
      @NonNull LinearLayout rowSettingsAuth, @NonNull LinearLayout rowSettingsBluetooth,
      @NonNull LinearLayout rowShareLogs, @NonNull LinearLayout rowViewLogs,
      @NonNull SeekBar seekAcTemp, @NonNull FrameLayout slideKnob, @NonNull TextView slideLabel,
      @NonNull FrameLayout slideUnlock, @NonNull Spinner spAcCycleMode, @NonNull Spinner spAcTemp,
      @NonNull Spinner spAcWind, @NonNull Spinner spSelectedVin, @NonNull ScrollView svConsole,
      @NonNull TextView themeDark, @NonNull TextView themeLight, @NonNull TextView themeSys,
      @NonNull TextView tvAcLabel, @NonNull TextView tvAcStatus, @NonNull TextView tvAcTempVal,
      @NonNull TextView tvAuthRow, @NonNull TextView tvBanner, @NonNull TextView tvConsoleText,
      @NonNull TextView tvLastApiCall, @NonNull TextView tvProximityState,
      @NonNull TextView tvRangeHint, @NonNull TextView tvRangeVal, @NonNull TextView tvRawRssi,
      @NonNull TextView tvServiceDesc, @NonNull TextView tvSmoothedRssi,
      @NonNull TextView tvUpdateBanner, @NonNull TextView tvVehicleMeta,
      @NonNull TextView tvVehicleState, @NonNull TextView tvVersion, @NonNull FrameLayout zoneBar,
      @NonNull View zoneNeedle) {
    this.rootView = rootView;
    this.badgeNews = badgeNews;
    this.badgeVehicleState = badgeVehicleState;
    this.btnAcToggle = btnAcToggle;
    this.btnAutoStartToggle = btnAutoStartToggle;
    this.btnConnectBle = btnConnectBle;
    this.btnFeedback = btnFeedback;
    this.btnFixBattery = btnFixBattery;
    this.btnHvacProbe = btnHvacProbe;
    this.btnManualLock = btnManualLock;
    this.btnManualUnlock = btnManualUnlock;
    this.btnMasterPause = btnMasterPause;
    this.btnMenu = btnMenu;
    this.btnNews = btnNews;
    this.btnSettingsAuth = btnSettingsAuth;
    this.btnSettingsBluetooth = btnSettingsBluetooth;
    this.btnShareLogs = btnShareLogs;
    this.btnTrunkToggle = btnTrunkToggle;
    this.btnUpdateDismiss = btnUpdateDismiss;
    this.btnUpdateView = btnUpdateView;
    this.btnViewLogs = btnViewLogs;
    this.cardOperatingRange = cardOperatingRange;
    this.cbAutoAc = cbAutoAc;
    this.cbAutoAcOff = cbAutoAcOff;
    this.cbAutoLock = cbAutoLock;
    this.cbAutoUnlock = cbAutoUnlock;
    this.cbShakeToLock = cbShakeToLock;
    this.dividerHvacProbe = dividerHvacProbe;
    this.dotMenu = dotMenu;
    // Receives the same object as rootView, because bind passes its DrawerLayout cast of the root
    // for both arguments.
    this.drawerLayout = drawerLayout;
    this.ivVehicleRefresh = ivVehicleRefresh;
    this.ivVehicleRing = ivVehicleRing;
    this.layoutBatteryWarning = layoutBatteryWarning;
    this.layoutBleWarning = layoutBleWarning;
    this.layoutSensorRows = layoutSensorRows;
    this.layoutTelemetryCard = layoutTelemetryCard;
    this.layoutUpdateBanner = layoutUpdateBanner;
    this.layoutVehicleCard = layoutVehicleCard;
    this.pbAcBusy = pbAcBusy;
    this.pbLockBusy = pbLockBusy;
    this.pbRssiStrength = pbRssiStrength;
    this.pbTrunkBusy = pbTrunkBusy;
    this.rangeOperating = rangeOperating;
    this.rowFeedback = rowFeedback;
    this.rowHvacProbe = rowHvacProbe;
    this.rowNews = rowNews;
    this.rowSettingsAuth = rowSettingsAuth;
    this.rowSettingsBluetooth = rowSettingsBluetooth;
    this.rowShareLogs = rowShareLogs;
    this.rowViewLogs = rowViewLogs;
    this.seekAcTemp = seekAcTemp;
    this.slideKnob = slideKnob;
    this.slideLabel = slideLabel;
    this.slideUnlock = slideUnlock;
    this.spAcCycleMode = spAcCycleMode;
    this.spAcTemp = spAcTemp;
    this.spAcWind = spAcWind;
    this.spSelectedVin = spSelectedVin;
    this.svConsole = svConsole;
    this.themeDark = themeDark;
    this.themeLight = themeLight;
    this.themeSys = themeSys;
    this.tvAcLabel = tvAcLabel;
    this.tvAcStatus = tvAcStatus;
    this.tvAcTempVal = tvAcTempVal;
    this.tvAuthRow = tvAuthRow;
    this.tvBanner = tvBanner;
    this.tvConsoleText = tvConsoleText;
    this.tvLastApiCall = tvLastApiCall;
    this.tvProximityState = tvProximityState;
    this.tvRangeHint = tvRangeHint;
    this.tvRangeVal = tvRangeVal;
    this.tvRawRssi = tvRawRssi;
    this.tvServiceDesc = tvServiceDesc;
    this.tvSmoothedRssi = tvSmoothedRssi;
    this.tvUpdateBanner = tvUpdateBanner;
    this.tvVehicleMeta = tvVehicleMeta;
    this.tvVehicleState = tvVehicleState;
    this.tvVersion = tvVersion;
    this.zoneBar = zoneBar;
    this.zoneNeedle = zoneNeedle;
  }

  /**
   * Narrows ViewBinding's View return type to DrawerLayout, so callers can use drawer methods on
   * the root without a cast.
   */
  @Override
  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and without attaching. With LayoutInflater this means the root
   * element's layout attributes are not turned into LayoutParams, and the caller decides where the
   * returned root goes.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When parent is given, LayoutInflater uses it only to build the root's LayoutParams, because
   * the inflate call below always passes false for attaching.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here and attaching by hand below makes the result the layout's own root in
    // both cases. Passing attachToParent through would make inflate return the parent instead.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // A true attachToParent needs a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // Attaching happens before bind, so if bind throws, the root has already been added to parent.
    return bind(root);
  }

  /**
   * Works on any inflated tree whose root is a DrawerLayout, not only one built by inflate.
   * Lookups run in alphabetical order of field name, and the first absent id ends the search. The
   * exception therefore reports only that id, even if later ids are also absent.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so that after a break it still holds the id whose lookup
    // just returned null. The code after the block turns that id into a name.
    int id;
    // A labeled block used as a forward jump. Each break skips to the throw at the end, while a
    // full pass returns from inside the block and never reaches it. The label shares its name with
    // the String variable after the block, which Java allows because labels have their own
    // namespace.
    missingId: {
      // Setting id before each lookup, and not after, is what lets the message after the block
      // name the view that was not found.
      id = R.id.badge_news;
      // findChildViewById looks for the id below rootView and returns null when no view matches.
      // Its generic result takes the type of the variable it is assigned to, so a view of another
      // type throws ClassCastException here instead of giving null.
      TextView badgeNews = ViewBindings.findChildViewById(rootView, id);
      // Example: if the layout lacks badge_news, this break fires first, id keeps R.id.badge_news,
      // and the message ends with that id's full resource name, of the form package:id/badge_news.
      if (badgeNews == null) {
        break missingId;
      }

      id = R.id.badge_vehicle_state;
      LinearLayout badgeVehicleState = ViewBindings.findChildViewById(rootView, id);
      if (badgeVehicleState == null) {
        break missingId;
      }

      id = R.id.btn_ac_toggle;
      SwitchMaterial btnAcToggle = ViewBindings.findChildViewById(rootView, id);
      if (btnAcToggle == null) {
        break missingId;
      }

      id = R.id.btn_auto_start_toggle;
      SwitchMaterial btnAutoStartToggle = ViewBindings.findChildViewById(rootView, id);
      if (btnAutoStartToggle == null) {
        break missingId;
      }

      id = R.id.btn_connect_ble;
      MaterialButton btnConnectBle = ViewBindings.findChildViewById(rootView, id);
      if (btnConnectBle == null) {
        break missingId;
      }

      id = R.id.btn_feedback;
      ImageButton btnFeedback = ViewBindings.findChildViewById(rootView, id);
      if (btnFeedback == null) {
        break missingId;
      }

      id = R.id.btn_fix_battery;
      MaterialButton btnFixBattery = ViewBindings.findChildViewById(rootView, id);
      if (btnFixBattery == null) {
        break missingId;
      }

      id = R.id.btn_hvac_probe;
      ImageButton btnHvacProbe = ViewBindings.findChildViewById(rootView, id);
      if (btnHvacProbe == null) {
        break missingId;
      }

      id = R.id.btn_manual_lock;
      MaterialButton btnManualLock = ViewBindings.findChildViewById(rootView, id);
      if (btnManualLock == null) {
        break missingId;
      }

      id = R.id.btn_manual_unlock;
      MaterialButton btnManualUnlock = ViewBindings.findChildViewById(rootView, id);
      if (btnManualUnlock == null) {
        break missingId;
      }

      id = R.id.btn_master_pause;
      MaterialButton btnMasterPause = ViewBindings.findChildViewById(rootView, id);
      if (btnMasterPause == null) {
        break missingId;
      }

      id = R.id.btn_menu;
      ImageButton btnMenu = ViewBindings.findChildViewById(rootView, id);
      if (btnMenu == null) {
        break missingId;
      }

      id = R.id.btn_news;
      ImageButton btnNews = ViewBindings.findChildViewById(rootView, id);
      if (btnNews == null) {
        break missingId;
      }

      id = R.id.btn_settings_auth;
      ImageButton btnSettingsAuth = ViewBindings.findChildViewById(rootView, id);
      if (btnSettingsAuth == null) {
        break missingId;
      }

      id = R.id.btn_settings_bluetooth;
      ImageButton btnSettingsBluetooth = ViewBindings.findChildViewById(rootView, id);
      if (btnSettingsBluetooth == null) {
        break missingId;
      }

      id = R.id.btn_share_logs;
      ImageButton btnShareLogs = ViewBindings.findChildViewById(rootView, id);
      if (btnShareLogs == null) {
        break missingId;
      }

      id = R.id.btn_trunk_toggle;
      MaterialButton btnTrunkToggle = ViewBindings.findChildViewById(rootView, id);
      if (btnTrunkToggle == null) {
        break missingId;
      }

      id = R.id.btn_update_dismiss;
      ImageButton btnUpdateDismiss = ViewBindings.findChildViewById(rootView, id);
      if (btnUpdateDismiss == null) {
        break missingId;
      }

      id = R.id.btn_update_view;
      MaterialButton btnUpdateView = ViewBindings.findChildViewById(rootView, id);
      if (btnUpdateView == null) {
        break missingId;
      }

      id = R.id.btn_view_logs;
      ImageButton btnViewLogs = ViewBindings.findChildViewById(rootView, id);
      if (btnViewLogs == null) {
        break missingId;
      }

      id = R.id.card_operating_range;
      LinearLayout cardOperatingRange = ViewBindings.findChildViewById(rootView, id);
      if (cardOperatingRange == null) {
        break missingId;
      }

      id = R.id.cb_auto_ac;
      CheckBox cbAutoAc = ViewBindings.findChildViewById(rootView, id);
      if (cbAutoAc == null) {
        break missingId;
      }

      id = R.id.cb_auto_ac_off;
      CheckBox cbAutoAcOff = ViewBindings.findChildViewById(rootView, id);
      if (cbAutoAcOff == null) {
        break missingId;
      }

      id = R.id.cb_auto_lock;
      // Typed SwitchCompat to match the cbAutoLock field. A CheckBox at cb_auto_lock in the layout
      // would throw ClassCastException here.
      SwitchCompat cbAutoLock = ViewBindings.findChildViewById(rootView, id);
      if (cbAutoLock == null) {
        break missingId;
      }

      id = R.id.cb_auto_unlock;
      SwitchCompat cbAutoUnlock = ViewBindings.findChildViewById(rootView, id);
      if (cbAutoUnlock == null) {
        break missingId;
      }

      id = R.id.cb_shake_to_lock;
      SwitchCompat cbShakeToLock = ViewBindings.findChildViewById(rootView, id);
      if (cbShakeToLock == null) {
        break missingId;
      }

      id = R.id.divider_hvac_probe;
      // Typed as View, so this lookup can fail only by returning null, never through a cast.
      View dividerHvacProbe = ViewBindings.findChildViewById(rootView, id);
      if (dividerHvacProbe == null) {
        break missingId;
      }

      id = R.id.dot_menu;
      View dotMenu = ViewBindings.findChildViewById(rootView, id);
      if (dotMenu == null) {
        break missingId;
      }

      // The root is cast rather than searched for, because findChildViewById looks below rootView.
      // A root that is not a DrawerLayout throws ClassCastException here, after the lookups above
      // have succeeded but before those below run.
      DrawerLayout drawerLayout = (DrawerLayout) rootView;

      // The ImageButton type here must match the ivVehicleRefresh field; an ImageView at this id
      // would fail the cast even though the name suggests one.
      id = R.id.iv_vehicle_refresh;
      ImageButton ivVehicleRefresh = ViewBindings.findChildViewById(rootView, id);
      if (ivVehicleRefresh == null) {
        break missingId;
      }

      id = R.id.iv_vehicle_ring;
      ImageView ivVehicleRing = ViewBindings.findChildViewById(rootView, id);
      if (ivVehicleRing == null) {
        break missingId;
      }

      id = R.id.layout_battery_warning;
      LinearLayout layoutBatteryWarning = ViewBindings.findChildViewById(rootView, id);
      if (layoutBatteryWarning == null) {
        break missingId;
      }

      id = R.id.layout_ble_warning;
      LinearLayout layoutBleWarning = ViewBindings.findChildViewById(rootView, id);
      if (layoutBleWarning == null) {
        break missingId;
      }

      id = R.id.layout_sensor_rows;
      LinearLayout layoutSensorRows = ViewBindings.findChildViewById(rootView, id);
      if (layoutSensorRows == null) {
        break missingId;
      }

      id = R.id.layout_telemetry_card;
      LinearLayout layoutTelemetryCard = ViewBindings.findChildViewById(rootView, id);
      if (layoutTelemetryCard == null) {
        break missingId;
      }

      id = R.id.layout_update_banner;
      LinearLayout layoutUpdateBanner = ViewBindings.findChildViewById(rootView, id);
      if (layoutUpdateBanner == null) {
        break missingId;
      }

      id = R.id.layout_vehicle_card;
      LinearLayout layoutVehicleCard = ViewBindings.findChildViewById(rootView, id);
      if (layoutVehicleCard == null) {
        break missingId;
      }

      id = R.id.pb_ac_busy;
      ProgressBar pbAcBusy = ViewBindings.findChildViewById(rootView, id);
      if (pbAcBusy == null) {
        break missingId;
      }

      id = R.id.pb_lock_busy;
      ProgressBar pbLockBusy = ViewBindings.findChildViewById(rootView, id);
      if (pbLockBusy == null) {
        break missingId;
      }

      id = R.id.pb_rssi_strength;
      ProgressBar pbRssiStrength = ViewBindings.findChildViewById(rootView, id);
      if (pbRssiStrength == null) {
        break missingId;
      }

      id = R.id.pb_trunk_busy;
      ProgressBar pbTrunkBusy = ViewBindings.findChildViewById(rootView, id);
      if (pbTrunkBusy == null) {
        break missingId;
      }

      id = R.id.range_operating;
      // RangeSlider comes from the Material library, so the layout must use that class or a
      // subclass at range_operating.
      RangeSlider rangeOperating = ViewBindings.findChildViewById(rootView, id);
      if (rangeOperating == null) {
        break missingId;
      }

      id = R.id.row_feedback;
      LinearLayout rowFeedback = ViewBindings.findChildViewById(rootView, id);
      if (rowFeedback == null) {
        break missingId;
      }

      id = R.id.row_hvac_probe;
      LinearLayout rowHvacProbe = ViewBindings.findChildViewById(rootView, id);
      if (rowHvacProbe == null) {
        break missingId;
      }

      id = R.id.row_news;
      LinearLayout rowNews = ViewBindings.findChildViewById(rootView, id);
      if (rowNews == null) {
        break missingId;
      }

      id = R.id.row_settings_auth;
      LinearLayout rowSettingsAuth = ViewBindings.findChildViewById(rootView, id);
      if (rowSettingsAuth == null) {
        break missingId;
      }

      id = R.id.row_settings_bluetooth;
      LinearLayout rowSettingsBluetooth = ViewBindings.findChildViewById(rootView, id);
      if (rowSettingsBluetooth == null) {
        break missingId;
      }

      id = R.id.row_share_logs;
      LinearLayout rowShareLogs = ViewBindings.findChildViewById(rootView, id);
      if (rowShareLogs == null) {
        break missingId;
      }

      id = R.id.row_view_logs;
      LinearLayout rowViewLogs = ViewBindings.findChildViewById(rootView, id);
      if (rowViewLogs == null) {
        break missingId;
      }

      id = R.id.seek_ac_temp;
      SeekBar seekAcTemp = ViewBindings.findChildViewById(rootView, id);
      if (seekAcTemp == null) {
        break missingId;
      }

      id = R.id.slide_knob;
      FrameLayout slideKnob = ViewBindings.findChildViewById(rootView, id);
      if (slideKnob == null) {
        break missingId;
      }

      id = R.id.slide_label;
      TextView slideLabel = ViewBindings.findChildViewById(rootView, id);
      if (slideLabel == null) {
        break missingId;
      }

      id = R.id.slide_unlock;
      FrameLayout slideUnlock = ViewBindings.findChildViewById(rootView, id);
      if (slideUnlock == null) {
        break missingId;
      }

      id = R.id.sp_ac_cycle_mode;
      Spinner spAcCycleMode = ViewBindings.findChildViewById(rootView, id);
      if (spAcCycleMode == null) {
        break missingId;
      }

      id = R.id.sp_ac_temp;
      Spinner spAcTemp = ViewBindings.findChildViewById(rootView, id);
      if (spAcTemp == null) {
        break missingId;
      }

      id = R.id.sp_ac_wind;
      Spinner spAcWind = ViewBindings.findChildViewById(rootView, id);
      if (spAcWind == null) {
        break missingId;
      }

      // Matched by class, so a Spinner subclass in the layout binds, but any other adapter view
      // fails the cast.
      id = R.id.sp_selected_vin;
      Spinner spSelectedVin = ViewBindings.findChildViewById(rootView, id);
      if (spSelectedVin == null) {
        break missingId;
      }

      id = R.id.sv_console;
      ScrollView svConsole = ViewBindings.findChildViewById(rootView, id);
      if (svConsole == null) {
        break missingId;
      }

      id = R.id.theme_dark;
      TextView themeDark = ViewBindings.findChildViewById(rootView, id);
      if (themeDark == null) {
        break missingId;
      }

      id = R.id.theme_light;
      TextView themeLight = ViewBindings.findChildViewById(rootView, id);
      if (themeLight == null) {
        break missingId;
      }

      id = R.id.theme_sys;
      TextView themeSys = ViewBindings.findChildViewById(rootView, id);
      if (themeSys == null) {
        break missingId;
      }

      id = R.id.tv_ac_label;
      TextView tvAcLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvAcLabel == null) {
        break missingId;
      }

      id = R.id.tv_ac_status;
      TextView tvAcStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvAcStatus == null) {
        break missingId;
      }

      id = R.id.tv_ac_temp_val;
      TextView tvAcTempVal = ViewBindings.findChildViewById(rootView, id);
      if (tvAcTempVal == null) {
        break missingId;
      }

      id = R.id.tv_auth_row;
      TextView tvAuthRow = ViewBindings.findChildViewById(rootView, id);
      if (tvAuthRow == null) {
        break missingId;
      }

      id = R.id.tv_banner;
      TextView tvBanner = ViewBindings.findChildViewById(rootView, id);
      if (tvBanner == null) {
        break missingId;
      }

      id = R.id.tv_console_text;
      TextView tvConsoleText = ViewBindings.findChildViewById(rootView, id);
      if (tvConsoleText == null) {
        break missingId;
      }

      id = R.id.tv_last_api_call;
      TextView tvLastApiCall = ViewBindings.findChildViewById(rootView, id);
      if (tvLastApiCall == null) {
        break missingId;
      }

      id = R.id.tv_proximity_state;
      TextView tvProximityState = ViewBindings.findChildViewById(rootView, id);
      if (tvProximityState == null) {
        break missingId;
      }

      id = R.id.tv_range_hint;
      TextView tvRangeHint = ViewBindings.findChildViewById(rootView, id);
      if (tvRangeHint == null) {
        break missingId;
      }

      id = R.id.tv_range_val;
      TextView tvRangeVal = ViewBindings.findChildViewById(rootView, id);
      if (tvRangeVal == null) {
        break missingId;
      }

      id = R.id.tv_raw_rssi;
      TextView tvRawRssi = ViewBindings.findChildViewById(rootView, id);
      if (tvRawRssi == null) {
        break missingId;
      }

      id = R.id.tv_service_desc;
      TextView tvServiceDesc = ViewBindings.findChildViewById(rootView, id);
      if (tvServiceDesc == null) {
        break missingId;
      }

      id = R.id.tv_smoothed_rssi;
      TextView tvSmoothedRssi = ViewBindings.findChildViewById(rootView, id);
      if (tvSmoothedRssi == null) {
        break missingId;
      }

      id = R.id.tv_update_banner;
      TextView tvUpdateBanner = ViewBindings.findChildViewById(rootView, id);
      if (tvUpdateBanner == null) {
        break missingId;
      }

      id = R.id.tv_vehicle_meta;
      TextView tvVehicleMeta = ViewBindings.findChildViewById(rootView, id);
      if (tvVehicleMeta == null) {
        break missingId;
      }

      id = R.id.tv_vehicle_state;
      TextView tvVehicleState = ViewBindings.findChildViewById(rootView, id);
      if (tvVehicleState == null) {
        break missingId;
      }

      id = R.id.tv_version;
      TextView tvVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvVersion == null) {
        break missingId;
      }

      id = R.id.zone_bar;
      FrameLayout zoneBar = ViewBindings.findChildViewById(rootView, id);
      if (zoneBar == null) {
        break missingId;
      }

      // The last lookup. Once it passes, every field has a value, and the constructor call below
      // cannot see null.
      id = R.id.zone_needle;
      View zoneNeedle = ViewBindings.findChildViewById(rootView, id);
      if (zoneNeedle == null) {
        break missingId;
      }

      // Reached only when every lookup has succeeded. Arguments follow the constructor's parameter
      // order, and many share a type, so two swapped TextView arguments would still compile and
      // bind each field to the other's view. rootView is cast again here and is the same object as
      // drawerLayout.
      return new ActivityMainBinding((DrawerLayout) rootView, badgeNews, badgeVehicleState,
          btnAcToggle, btnAutoStartToggle, btnConnectBle, btnFeedback, btnFixBattery, btnHvacProbe,
          btnManualLock, btnManualUnlock, btnMasterPause, btnMenu, btnNews, btnSettingsAuth,
          btnSettingsBluetooth, btnShareLogs, btnTrunkToggle, btnUpdateDismiss, btnUpdateView,
          btnViewLogs, cardOperatingRange, cbAutoAc, cbAutoAcOff, cbAutoLock, cbAutoUnlock,
          cbShakeToLock, dividerHvacProbe, dotMenu, drawerLayout, ivVehicleRefresh, ivVehicleRing,
          layoutBatteryWarning, layoutBleWarning, layoutSensorRows, layoutTelemetryCard,
          layoutUpdateBanner, layoutVehicleCard, pbAcBusy, pbLockBusy, pbRssiStrength, pbTrunkBusy,
          rangeOperating, rowFeedback, rowHvacProbe, rowNews, rowSettingsAuth, rowSettingsBluetooth,
          rowShareLogs, rowViewLogs, seekAcTemp, slideKnob, slideLabel, slideUnlock, spAcCycleMode,
          spAcTemp, spAcWind, spSelectedVin, svConsole, themeDark, themeLight, themeSys, tvAcLabel,
          tvAcStatus, tvAcTempVal, tvAuthRow, tvBanner, tvConsoleText, tvLastApiCall,
          tvProximityState, tvRangeHint, tvRangeVal, tvRawRssi, tvServiceDesc, tvSmoothedRssi,
          tvUpdateBanner, tvVehicleMeta, tvVehicleState, tvVersion, zoneBar, zoneNeedle);
    }
    // Reached only through a break, so id is the first required id that had no view.
    // getResourceName turns it into the full package:type/entry name, so the message can be read
    // without looking up the number.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view raises NullPointerException, while a wrong widget type or a wrong root raises
    // ClassCastException earlier, so a caller can tell the two failures apart.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
