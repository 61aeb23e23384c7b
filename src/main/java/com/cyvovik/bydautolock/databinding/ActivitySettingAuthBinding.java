/*
 * Holds direct references to the views of the activity_setting_auth layout, so code can reach its
 * input fields, button, progress overlay and console text without repeated lookups. A caller
 * either inflates the layout through one of the two inflate methods or hands an already inflated
 * tree to bind. Both paths end in bind, which looks up each of the sixteen child views by id and
 * builds the object only after all of them are found. The fields are final and set once, so a
 * binding stays tied to the view tree it was built from, and every inflate call returns a new
 * binding.
 */
package com.cyvovik.bydautolock.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.cyvovik.bydautolock.R;

public final class ActivitySettingAuthBinding implements ViewBinding {
  /**
   * Kept private and returned by getRoot with its concrete ConstraintLayout type, so the caller
   * needs no cast.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Each public view field is non-null once an instance exists, because bind creates an instance
   * only after every lookup succeeds and the private constructor is called from nowhere else.
   */
  @NonNull
  public final MaterialButton btnTestConnection;

  @NonNull
  public final TextInputEditText etPassword;

  @NonNull
  public final TextInputEditText etPin;

  @NonNull
  public final TextInputEditText etUsername;

  @NonNull
  public final ConstraintLayout layoutProgressOverlay;

  @NonNull
  public final ProgressBar pbProgress;

  @NonNull
  public final ScrollView svConsole;

  @NonNull
  public final TextInputLayout tilPassword;

  @NonNull
  public final TextInputLayout tilPin;

  @NonNull
  public final TextInputLayout tilUsername;

  @NonNull
  public final TextView tvAuthTitle;

  @NonNull
  public final TextView tvConsoleHeader;

  @NonNull
  public final TextView tvConsoleText;

  @NonNull
  public final TextView tvProgressStatus;

  @NonNull
  public final TextView tvS21;

  @NonNull
  public final TextView tvS22;

  /**
   * Private, so bind is the only way to create a binding; the constructor only stores the
   * references it is given and does no lookups or checks of its own.
   */
  private ActivitySettingAuthBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnTestConnection, @NonNull TextInputEditText etPassword,
      @NonNull TextInputEditText etPin, @NonNull TextInputEditText etUsername,
      @NonNull ConstraintLayout layoutProgressOverlay, @NonNull ProgressBar pbProgress,
      @NonNull ScrollView svConsole, @NonNull TextInputLayout tilPassword,
      @NonNull TextInputLayout tilPin, @NonNull TextInputLayout tilUsername,
      @NonNull TextView tvAuthTitle, @NonNull TextView tvConsoleHeader,
      @NonNull TextView tvConsoleText, @NonNull TextView tvProgressStatus, @NonNull TextView tvS21,
      @NonNull TextView tvS22) {
    this.rootView = rootView;
    this.btnTestConnection = btnTestConnection;
    this.etPassword = etPassword;
    this.etPin = etPin;
    this.etUsername = etUsername;
    this.layoutProgressOverlay = layoutProgressOverlay;
    this.pbProgress = pbProgress;
    this.svConsole = svConsole;
    this.tilPassword = tilPassword;
    this.tilPin = tilPin;
    this.tilUsername = tilUsername;
    this.tvAuthTitle = tvAuthTitle;
    this.tvConsoleHeader = tvConsoleHeader;
    this.tvConsoleText = tvConsoleText;
    this.tvProgressStatus = tvProgressStatus;
    this.tvS21 = tvS21;
    this.tvS22 = tvS22;
  }

  /**
   * Returns the same top-level view that bind received, so the fields point into whatever tree
   * this root is shown in.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the inflater has no container to derive layout params from and nothing is
   * attached; the caller decides where the returned root goes.
   */
  @NonNull
  public static ActivitySettingAuthBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingAuthBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach; the parent is still passed so the root view gets
    // layout params that suit that parent, and attaching is done separately below.
    View root = inflater.inflate(R.layout.activity_setting_auth, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach, so if a view is missing the exception is thrown with the root
    // already added to parent.
    return bind(root);
  }

  /**
   * Works on any already inflated tree of this layout; rootView must be a ConstraintLayout, or the
   * final cast throws ClassCastException once all lookups have passed.
   */
  @NonNull
  public static ActivitySettingAuthBinding bind(@NonNull View rootView) {
    // Each lookup keeps its id so a missing view can be reported by name.
    int id;
    // The labelled block lets any failed lookup jump straight to the error path below, with id
    // still holding the failing id. Lookups run in the listed order, so if both et_pin and
    // et_username are absent, et_pin is the one reported.
    missingId: {
      id = R.id.btn_test_connection;
      // The result is cast to the declared type on assignment, so a view with this id but a
      // different class fails with ClassCastException here instead of reaching the null check.
      MaterialButton btnTestConnection = ViewBindings.findChildViewById(rootView, id);
      if (btnTestConnection == null) {
        break missingId;
      }

      id = R.id.et_password;
      TextInputEditText etPassword = ViewBindings.findChildViewById(rootView, id);
      if (etPassword == null) {
        break missingId;
      }

      id = R.id.et_pin;
      TextInputEditText etPin = ViewBindings.findChildViewById(rootView, id);
      if (etPin == null) {
        break missingId;
      }

      id = R.id.et_username;
      TextInputEditText etUsername = ViewBindings.findChildViewById(rootView, id);
      if (etUsername == null) {
        break missingId;
      }

      id = R.id.layout_progress_overlay;
      ConstraintLayout layoutProgressOverlay = ViewBindings.findChildViewById(rootView, id);
      if (layoutProgressOverlay == null) {
        break missingId;
      }

      id = R.id.pb_progress;
      ProgressBar pbProgress = ViewBindings.findChildViewById(rootView, id);
      if (pbProgress == null) {
        break missingId;
      }

      id = R.id.sv_console;
      ScrollView svConsole = ViewBindings.findChildViewById(rootView, id);
      if (svConsole == null) {
        break missingId;
      }

      id = R.id.til_password;
      TextInputLayout tilPassword = ViewBindings.findChildViewById(rootView, id);
      if (tilPassword == null) {
        break missingId;
      }

      id = R.id.til_pin;
      TextInputLayout tilPin = ViewBindings.findChildViewById(rootView, id);
      if (tilPin == null) {
        break missingId;
      }

      id = R.id.til_username;
      TextInputLayout tilUsername = ViewBindings.findChildViewById(rootView, id);
      if (tilUsername == null) {
        break missingId;
      }

      id = R.id.tv_auth_title;
      TextView tvAuthTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvAuthTitle == null) {
        break missingId;
      }

      id = R.id.tv_console_header;
      TextView tvConsoleHeader = ViewBindings.findChildViewById(rootView, id);
      if (tvConsoleHeader == null) {
        break missingId;
      }

      id = R.id.tv_console_text;
      TextView tvConsoleText = ViewBindings.findChildViewById(rootView, id);
      if (tvConsoleText == null) {
        break missingId;
      }

      id = R.id.tv_progress_status;
      TextView tvProgressStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvProgressStatus == null) {
        break missingId;
      }

      id = R.id.tv_s2_1;
      TextView tvS21 = ViewBindings.findChildViewById(rootView, id);
      if (tvS21 == null) {
        break missingId;
      }

      id = R.id.tv_s2_2;
      TextView tvS22 = ViewBindings.findChildViewById(rootView, id);
      if (tvS22 == null) {
        break missingId;
      }

      // Reached only when all sixteen lookups found a view.
      return new ActivitySettingAuthBinding((ConstraintLayout) rootView, btnTestConnection,
          etPassword, etPin, etUsername, layoutProgressOverlay, pbProgress, svConsole, tilPassword,
          tilPin, tilUsername, tvAuthTitle, tvConsoleHeader, tvConsoleText, tvProgressStatus, tvS21,
          tvS22);
    }
    // Turns the numeric id into its full resource name for the message, for example
    // "com.cyvovik.bydautolock:id/et_pin".
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means callers never receive a binding with only some of
    // its fields filled.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
