/*
 * Binds the widget_unlock layout to typed references to its root LinearLayout, its icon and its
 * progress spinner. inflate loads the layout without attaching, adds it to the parent only when
 * asked, and passes the root to bind, which resolves both children by ID. getRoot and widgetRoot
 * return the same view.
 */
package com.cyvovik.bydautolock.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyvovik.bydautolock.R;

public final class WidgetUnlockBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout widgetRoot;

  @NonNull
  public final ImageView widgetUnlockIcon;

  @NonNull
  public final ProgressBar widgetUnlockSpinner;

  private WidgetUnlockBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout widgetRoot,
      @NonNull ImageView widgetUnlockIcon, @NonNull ProgressBar widgetUnlockSpinner) {
    this.rootView = rootView;
    this.widgetRoot = widgetRoot;
    this.widgetUnlockIcon = widgetUnlockIcon;
    this.widgetUnlockSpinner = widgetUnlockSpinner;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetUnlockBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetUnlockBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here, because attaching is done by the addView below.
    // So attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.widget_unlock, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetUnlockBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // id is updated before every lookup. When the icon or spinner is missing, the code after the
    // block turns the last tried ID into a resource name for the NullPointerException message.
    missingId: {
      // Only the root's own type is checked, by this cast. A root that is not a LinearLayout fails
      // with ClassCastException.
      LinearLayout widgetRoot = (LinearLayout) rootView;

      id = R.id.widget_unlock_icon;
      ImageView widgetUnlockIcon = ViewBindings.findChildViewById(rootView, id);
      if (widgetUnlockIcon == null) {
        break missingId;
      }

      id = R.id.widget_unlock_spinner;
      ProgressBar widgetUnlockSpinner = ViewBindings.findChildViewById(rootView, id);
      if (widgetUnlockSpinner == null) {
        break missingId;
      }

      return new WidgetUnlockBinding((LinearLayout) rootView, widgetRoot, widgetUnlockIcon,
          widgetUnlockSpinner);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
