/*
 * Gives typed access to the widget_pause layout: an icon and a label under a LinearLayout root.
 * inflate loads the layout and calls bind, which finds both children by id and raises
 * NullPointerException naming whichever is missing first. On success the root is stored as
 * rootView and again as widgetRoot.
 */
package com.cyvovik.bydautolock.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyvovik.bydautolock.R;

public final class WidgetPauseBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageView widgetPauseIcon;

    @NonNull
    public final TextView widgetPauseLabel;

    /**
     * Not found by id: bind assigns the root itself, so this equals getRoot().
     */
    @NonNull
    public final LinearLayout widgetRoot;

    private WidgetPauseBinding(@NonNull LinearLayout rootView, @NonNull ImageView widgetPauseIcon,
            @NonNull TextView widgetPauseLabel, @NonNull LinearLayout widgetRoot) {
        this.rootView = rootView;
        this.widgetPauseIcon = widgetPauseIcon;
        this.widgetPauseLabel = widgetPauseLabel;
        this.widgetRoot = widgetRoot;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static WidgetPauseBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static WidgetPauseBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // parent is given for layout parameters only; when attachToParent is true the view is
        // added below, which throws if parent is null.
        View root = inflater.inflate(R.layout.widget_pause, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static WidgetPauseBinding bind(@NonNull View rootView) {
        // The body of this method is generated in a way you would not otherwise write.
        int id;
        // Breaking out of this labelled block skips the return, leaving id at the value of the
        // failed lookup.
        missingId: {
            id = R.id.widget_pause_icon;
            ImageView widgetPauseIcon = ViewBindings.findChildViewById(rootView, id);
            if (widgetPauseIcon == null) {
                break missingId;
            }

            id = R.id.widget_pause_label;
            TextView widgetPauseLabel = ViewBindings.findChildViewById(rootView, id);
            if (widgetPauseLabel == null) {
                break missingId;
            }

            // A cast of the root, done after both lookups succeed; it never changes id.
            LinearLayout widgetRoot = (LinearLayout) rootView;

            return new WidgetPauseBinding((LinearLayout) rootView, widgetPauseIcon, widgetPauseLabel,
                    widgetRoot);
        }
        // If only widget_pause_label is absent, id is R.id.widget_pause_label and the exception
        // message ends with :id/widget_pause_label.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
