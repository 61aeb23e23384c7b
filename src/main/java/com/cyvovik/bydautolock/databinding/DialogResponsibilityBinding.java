/*
 * Wraps the dialog_responsibility layout and keeps only its LinearLayout root, with no child view
 * fields, so bind does no id lookups and cannot report a missing view.
 */
package com.cyvovik.bydautolock.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.cyvovik.bydautolock.R;

public final class DialogResponsibilityBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private DialogResponsibilityBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogResponsibilityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogResponsibilityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_responsibility, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogResponsibilityBinding bind(@NonNull View rootView) {
    // The only check bind performs, and it is needed because casting null succeeds silently and
    // would produce a binding with a null root.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a LinearLayout fails here with ClassCastException.
    return new DialogResponsibilityBinding((LinearLayout) rootView);
  }
}
