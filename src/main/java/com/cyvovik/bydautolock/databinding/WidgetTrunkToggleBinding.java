/*
 * Binds the widget_trunk_toggle layout to typed references. inflate loads the layout detached,
 * adds it to the parent only when asked, then hands the root to bind, which resolves the icon,
 * label and spinner children by ID. The root LinearLayout is held twice: as the private root
 * returned by getRoot and as the public widgetRoot field.
 */
package com.cyvovik.bydautolock.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyvovik.bydautolock.R;

public final class WidgetTrunkToggleBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout widgetRoot;

  @NonNull
  public final ImageView widgetTrunkIcon;

  @NonNull
  public final TextView widgetTrunkLabel;

  @NonNull
  public final ProgressBar widgetTrunkSpinner;

  private WidgetTrunkToggleBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout widgetRoot, @NonNull ImageView widgetTrunkIcon,
      @NonNull TextView widgetTrunkLabel, @NonNull ProgressBar widgetTrunkSpinner) {
    this.rootView = rootView;
    this.widgetRoot = widgetRoot;
    this.widgetTrunkIcon = widgetTrunkIcon;
    this.widgetTrunkLabel = widgetTrunkLabel;
    this.widgetTrunkSpinner = widgetTrunkSpinner;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetTrunkToggleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetTrunkToggleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so layout params can be resolved, and attaching happens in the
    // addView below. A true attachToParent therefore needs a non-null parent.
    View root = inflater.inflate(R.layout.widget_trunk_toggle, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * id is set before each lookup. When a child is absent, the break leaves id naming that child,
   * and the code after the block turns it into a resource name for the exception. For example, a
   * missing label makes the message end with the full resource name of widget_trunk_label.
   */
  @NonNull
  public static WidgetTrunkToggleBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    missingId: {
      // The root's own type is checked only by this cast. Any root that is not a LinearLayout
      // throws ClassCastException before a child is looked up.
      LinearLayout widgetRoot = (LinearLayout) rootView;

      id = R.id.widget_trunk_icon;
      ImageView widgetTrunkIcon = ViewBindings.findChildViewById(rootView, id);
      if (widgetTrunkIcon == null) {
        break missingId;
      }

      id = R.id.widget_trunk_label;
      TextView widgetTrunkLabel = ViewBindings.findChildViewById(rootView, id);
      if (widgetTrunkLabel == null) {
        break missingId;
      }

      id = R.id.widget_trunk_spinner;
      ProgressBar widgetTrunkSpinner = ViewBindings.findChildViewById(rootView, id);
      if (widgetTrunkSpinner == null) {
        break missingId;
      }

      return new WidgetTrunkToggleBinding((LinearLayout) rootView, widgetRoot, widgetTrunkIcon,
          widgetTrunkLabel, widgetTrunkSpinner);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
