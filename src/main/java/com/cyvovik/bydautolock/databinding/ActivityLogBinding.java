/*
 * Holds a reference to every view in the activity_log layout, so callers reach each one through a
 * field instead of repeated lookups. Both inflate overloads build the layout and pass its root to
 * bind, and bind can also wrap a view inflated elsewhere. bind finds each required child by ID in
 * a fixed order and builds the instance only when all of them exist. All fields are final and set
 * once in the private constructor, so a bound instance always has every view.
 */
package com.cyvovik.bydautolock.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.cyvovik.bydautolock.R;

/**
 * The only way to get an instance is bind, directly or through inflate, so a caller never holds
 * one with a view left unset.
 */
public final class ActivityLogBinding implements ViewBinding {
  /**
   * Typed as ConstraintLayout because bind casts the view it receives, so a layout whose root is a
   * different type fails there with ClassCastException.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton btnLogBack;

  @NonNull
  public final ImageButton btnLogClear;

  @NonNull
  public final ImageButton btnLogCopy;

  @NonNull
  public final ImageButton btnLogShare;

  @NonNull
  public final ChipGroup cgFilterTags;

  @NonNull
  public final Chip chipFilterAction;

  @NonNull
  public final Chip chipFilterAll;

  @NonNull
  public final Chip chipFilterNetwork;

  @NonNull
  public final Chip chipFilterSignal;

  @NonNull
  public final Chip chipFilterSystem;

  @NonNull
  public final EditText etSearchLogs;

  @NonNull
  public final LinearLayout layoutHeader;

  @NonNull
  public final LinearLayout layoutSearch;

  @NonNull
  public final RecyclerView rvSystemLogs;

  @NonNull
  public final HorizontalScrollView svFilterChips;

  @NonNull
  public final TextView tvEmptyLogs;

  /**
   * Stores each argument unchanged and does no checks of its own, since bind has already stopped
   * on any view that was not found.
   */
  private ActivityLogBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton btnLogBack, @NonNull ImageButton btnLogClear,
      @NonNull ImageButton btnLogCopy, @NonNull ImageButton btnLogShare,
      @NonNull ChipGroup cgFilterTags, @NonNull Chip chipFilterAction, @NonNull Chip chipFilterAll,
      @NonNull Chip chipFilterNetwork, @NonNull Chip chipFilterSignal, @NonNull Chip chipFilterSystem,
      @NonNull EditText etSearchLogs, @NonNull LinearLayout layoutHeader,
      @NonNull LinearLayout layoutSearch, @NonNull RecyclerView rvSystemLogs,
      @NonNull HorizontalScrollView svFilterChips, @NonNull TextView tvEmptyLogs) {
    this.rootView = rootView;
    this.btnLogBack = btnLogBack;
    this.btnLogClear = btnLogClear;
    this.btnLogCopy = btnLogCopy;
    this.btnLogShare = btnLogShare;
    this.cgFilterTags = cgFilterTags;
    this.chipFilterAction = chipFilterAction;
    this.chipFilterAll = chipFilterAll;
    this.chipFilterNetwork = chipFilterNetwork;
    this.chipFilterSignal = chipFilterSignal;
    this.chipFilterSystem = chipFilterSystem;
    this.etSearchLogs = etSearchLogs;
    this.layoutHeader = layoutHeader;
    this.layoutSearch = layoutSearch;
    this.rvSystemLogs = rvSystemLogs;
    this.svFilterChips = svFilterChips;
    this.tvEmptyLogs = tvEmptyLogs;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the exact view given to bind: either the freshly inflated activity_log root or the
    // view a caller bound directly.
    return rootView;
  }

  @NonNull
  public static ActivityLogBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the root gets no layout params from a container and stays detached; the
    // caller attaches it, for example by passing getRoot() to setContentView.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater build layout params from parent
    // while still returning the layout's own root; with true it would return parent instead, and
    // bind would search the wrong view.
    View root = inflater.inflate(R.layout.activity_log, parent, false);
    if (attachToParent) {
      // Attaching happens only after inflation and appends the root as the last child of parent.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Every view is required: the first ID that cannot be found stops the lookup and throws, so the
   * result is never partly filled.
   */
  @NonNull
  public static ActivityLogBinding bind(@NonNull View rootView) {
    // Leaves the block with the ID of the first view that is missing.
    int id;
    // Each successful lookup falls through to the next; break skips the return, leaving id holding
    // the ID that just failed.
    missingId: {
      // The lookup order decides which ID is reported when several are absent: if both
      // btn_log_clear and tv_empty_logs are missing, the message names btn_log_clear.
      id = R.id.btn_log_back;
      ImageButton btnLogBack = ViewBindings.findChildViewById(rootView, id);
      if (btnLogBack == null) {
        break missingId;
      }

      id = R.id.btn_log_clear;
      ImageButton btnLogClear = ViewBindings.findChildViewById(rootView, id);
      if (btnLogClear == null) {
        break missingId;
      }

      id = R.id.btn_log_copy;
      ImageButton btnLogCopy = ViewBindings.findChildViewById(rootView, id);
      if (btnLogCopy == null) {
        break missingId;
      }

      id = R.id.btn_log_share;
      ImageButton btnLogShare = ViewBindings.findChildViewById(rootView, id);
      if (btnLogShare == null) {
        break missingId;
      }

      id = R.id.cg_filter_tags;
      ChipGroup cgFilterTags = ViewBindings.findChildViewById(rootView, id);
      if (cgFilterTags == null) {
        break missingId;
      }

      id = R.id.chip_filter_action;
      Chip chipFilterAction = ViewBindings.findChildViewById(rootView, id);
      if (chipFilterAction == null) {
        break missingId;
      }

      id = R.id.chip_filter_all;
      Chip chipFilterAll = ViewBindings.findChildViewById(rootView, id);
      if (chipFilterAll == null) {
        break missingId;
      }

      id = R.id.chip_filter_network;
      Chip chipFilterNetwork = ViewBindings.findChildViewById(rootView, id);
      if (chipFilterNetwork == null) {
        break missingId;
      }

      id = R.id.chip_filter_signal;
      Chip chipFilterSignal = ViewBindings.findChildViewById(rootView, id);
      if (chipFilterSignal == null) {
        break missingId;
      }

      id = R.id.chip_filter_system;
      Chip chipFilterSystem = ViewBindings.findChildViewById(rootView, id);
      if (chipFilterSystem == null) {
        break missingId;
      }

      id = R.id.et_search_logs;
      EditText etSearchLogs = ViewBindings.findChildViewById(rootView, id);
      if (etSearchLogs == null) {
        break missingId;
      }

      id = R.id.layout_header;
      LinearLayout layoutHeader = ViewBindings.findChildViewById(rootView, id);
      if (layoutHeader == null) {
        break missingId;
      }

      id = R.id.layout_search;
      LinearLayout layoutSearch = ViewBindings.findChildViewById(rootView, id);
      if (layoutSearch == null) {
        break missingId;
      }

      id = R.id.rv_system_logs;
      RecyclerView rvSystemLogs = ViewBindings.findChildViewById(rootView, id);
      if (rvSystemLogs == null) {
        break missingId;
      }

      id = R.id.sv_filter_chips;
      HorizontalScrollView svFilterChips = ViewBindings.findChildViewById(rootView, id);
      if (svFilterChips == null) {
        break missingId;
      }

      id = R.id.tv_empty_logs;
      TextView tvEmptyLogs = ViewBindings.findChildViewById(rootView, id);
      if (tvEmptyLogs == null) {
        break missingId;
      }

      // The root is not looked up by ID; it is cast and kept as the value getRoot returns.
      return new ActivityLogBinding((ConstraintLayout) rootView, btnLogBack, btnLogClear,
          btnLogCopy, btnLogShare, cgFilterTags, chipFilterAction, chipFilterAll, chipFilterNetwork,
          chipFilterSignal, chipFilterSystem, etSearchLogs, layoutHeader, layoutSearch, rvSystemLogs,
          svFilterChips, tvEmptyLogs);
    }
    // Turns the numeric ID into its full resource name in package:type/entry form, such as
    // com.cyvovik.bydautolock:id/btn_log_back, so the error names the view rather than an integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null keeps the NonNull promise on bind and on both inflate
    // overloads.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
