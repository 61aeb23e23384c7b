/*
 * Binds the widget_ac_toggle layout: a LinearLayout root with an icon, a label and a ProgressBar
 * below it. bind looks up those three children by id and throws NullPointerException with the
 * resource name of the first one missing. On success it stores the root both as rootView and as
 * widgetRoot.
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

public final class WidgetAcToggleBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageView widgetAcIcon;

    @NonNull
    public final TextView widgetAcLabel;

    @NonNull
    public final ProgressBar widgetAcSpinner;

    /**
     * Set from the root cast in bind, not from a lookup, so it and getRoot() are the same
     * LinearLayout.
     */
    @NonNull
    public final LinearLayout widgetRoot;

    private WidgetAcToggleBinding(@NonNull LinearLayout rootView, @NonNull ImageView widgetAcIcon,
            @NonNull TextView widgetAcLabel, @NonNull ProgressBar widgetAcSpinner,
            @NonNull LinearLayout widgetRoot) {
        this.rootView = rootView;
        this.widgetAcIcon = widgetAcIcon;
        this.widgetAcLabel = widgetAcLabel;
        this.widgetAcSpinner = widgetAcSpinner;
        this.widgetRoot = widgetRoot;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static WidgetAcToggleBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static WidgetAcToggleBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent only supplies layout parameters here; attaching is done below and needs a
        // non-null parent.
        View root = inflater.inflate(R.layout.widget_ac_toggle, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static WidgetAcToggleBinding bind(@NonNull View rootView) {
        // The body of this method is generated in a way you would not otherwise write.
        int id;
        // A break out of this block skips the return and lands on the error path, with id left at
        // the failing lookup's value.
        missingId: {
            id = R.id.widget_ac_icon;
            ImageView widgetAcIcon = ViewBindings.findChildViewById(rootView, id);
            if (widgetAcIcon == null) {
                break missingId;
            }

            id = R.id.widget_ac_label;
            TextView widgetAcLabel = ViewBindings.findChildViewById(rootView, id);
            if (widgetAcLabel == null) {
                break missingId;
            }

            id = R.id.widget_ac_spinner;
            ProgressBar widgetAcSpinner = ViewBindings.findChildViewById(rootView, id);
            if (widgetAcSpinner == null) {
                break missingId;
            }

            // Only a cast, no search; a root that is not a LinearLayout throws ClassCastException
            // here, before the constructor call.
            LinearLayout widgetRoot = (LinearLayout) rootView;

            return new WidgetAcToggleBinding((LinearLayout) rootView, widgetAcIcon, widgetAcLabel,
                    widgetAcSpinner, widgetRoot);
        }
        // For example, when widget_ac_spinner is absent, the icon and label were found, id is
        // R.id.widget_ac_spinner, and the message ends with :id/widget_ac_spinner.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
