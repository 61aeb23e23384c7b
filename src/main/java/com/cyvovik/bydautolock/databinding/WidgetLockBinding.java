/*
 * Wraps the widget_lock layout, a LinearLayout root with a lock icon and a ProgressBar, in a
 * ViewBinding. The two inflate overloads load the layout and delegate to bind, which requires both
 * children and reports the first absent one by resource name in a NullPointerException. The root
 * is exposed through getRoot and again through widgetRoot.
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

public final class WidgetLockBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageView widgetLockIcon;

    @NonNull
    public final ProgressBar widgetLockSpinner;

    /**
     * bind passes the cast root for this argument as well, so it is identical to rootView.
     */
    @NonNull
    public final LinearLayout widgetRoot;

    private WidgetLockBinding(@NonNull LinearLayout rootView, @NonNull ImageView widgetLockIcon,
            @NonNull ProgressBar widgetLockSpinner, @NonNull LinearLayout widgetRoot) {
        this.rootView = rootView;
        this.widgetLockIcon = widgetLockIcon;
        this.widgetLockSpinner = widgetLockSpinner;
        this.widgetRoot = widgetRoot;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static WidgetLockBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static WidgetLockBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Attaching is never left to the inflater; a true attachToParent with a null parent fails
        // at addView.
        View root = inflater.inflate(R.layout.widget_lock, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static WidgetLockBinding bind(@NonNull View rootView) {
        // The body of this method is generated in a way you would not otherwise write.
        int id;
        // id is reassigned before each search, so the error path after the block knows which
        // lookup failed.
        missingId: {
            id = R.id.widget_lock_icon;
            ImageView widgetLockIcon = ViewBindings.findChildViewById(rootView, id);
            if (widgetLockIcon == null) {
                break missingId;
            }

            id = R.id.widget_lock_spinner;
            ProgressBar widgetLockSpinner = ViewBindings.findChildViewById(rootView, id);
            if (widgetLockSpinner == null) {
                break missingId;
            }

            // The first and last arguments are the same cast root; the cast throws
            // ClassCastException if the layout root is not a LinearLayout.
            return new WidgetLockBinding((LinearLayout) rootView, widgetLockIcon, widgetLockSpinner,
                    (LinearLayout) rootView);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
