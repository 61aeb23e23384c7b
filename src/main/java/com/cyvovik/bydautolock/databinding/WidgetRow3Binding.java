/*
 * Binds the widget_row3 layout: a LinearLayout root containing three cell LinearLayouts, icons and
 * ProgressBars for the suffixes ac, lock and unlock, and a label for ac. inflate loads the layout
 * and passes it to bind, which looks up ten children by id in a fixed order. bind throws
 * NullPointerException with the resource name of the first missing id. The root itself fills both
 * rootView and widgetRowRoot.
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

public final class WidgetRow3Binding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    /**
     * The three widgetCell fields are LinearLayouts found by widget_cell_ac, widget_cell_lock and
     * widget_cell_unlock; only the ac suffix also has a TextView label among the fields.
     */
    @NonNull
    public final LinearLayout widgetCellAc;

    @NonNull
    public final LinearLayout widgetCellLock;

    @NonNull
    public final LinearLayout widgetCellUnlock;

    @NonNull
    public final ImageView widgetRowAcIcon;

    @NonNull
    public final TextView widgetRowAcLabel;

    /**
     * The ProgressBars widgetRowAcSpinner, widgetRowLockSpinner and widgetRowUnlockSpinner match
     * the three icon fields, one per suffix.
     */
    @NonNull
    public final ProgressBar widgetRowAcSpinner;

    @NonNull
    public final ImageView widgetRowLockIcon;

    @NonNull
    public final ProgressBar widgetRowLockSpinner;

    /**
     * Assigned the cast root in bind, so it is the same object getRoot() returns.
     */
    @NonNull
    public final LinearLayout widgetRowRoot;

    @NonNull
    public final ImageView widgetRowUnlockIcon;

    @NonNull
    public final ProgressBar widgetRowUnlockSpinner;

    private WidgetRow3Binding(@NonNull LinearLayout rootView, @NonNull LinearLayout widgetCellAc,
            @NonNull LinearLayout widgetCellLock, @NonNull LinearLayout widgetCellUnlock,
            @NonNull ImageView widgetRowAcIcon, @NonNull TextView widgetRowAcLabel,
            @NonNull ProgressBar widgetRowAcSpinner, @NonNull ImageView widgetRowLockIcon,
            @NonNull ProgressBar widgetRowLockSpinner, @NonNull LinearLayout widgetRowRoot,
            @NonNull ImageView widgetRowUnlockIcon, @NonNull ProgressBar widgetRowUnlockSpinner) {
        this.rootView = rootView;
        this.widgetCellAc = widgetCellAc;
        this.widgetCellLock = widgetCellLock;
        this.widgetCellUnlock = widgetCellUnlock;
        this.widgetRowAcIcon = widgetRowAcIcon;
        this.widgetRowAcLabel = widgetRowAcLabel;
        this.widgetRowAcSpinner = widgetRowAcSpinner;
        this.widgetRowLockIcon = widgetRowLockIcon;
        this.widgetRowLockSpinner = widgetRowLockSpinner;
        this.widgetRowRoot = widgetRowRoot;
        this.widgetRowUnlockIcon = widgetRowUnlockIcon;
        this.widgetRowUnlockSpinner = widgetRowUnlockSpinner;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static WidgetRow3Binding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static WidgetRow3Binding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The root is inflated unattached even with a parent; a true attachToParent then needs a
        // non-null parent for addView.
        View root = inflater.inflate(R.layout.widget_row3, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static WidgetRow3Binding bind(@NonNull View rootView) {
        // The body of this method is generated in a way you would not otherwise write.
        int id;
        // Each id assignment precedes its search, so a break leaves id on the absent view; views
        // already found are dropped and nothing partial is returned.
        missingId: {
            id = R.id.widget_cell_ac;
            // The generic return is cast to LinearLayout on assignment, so a view of another class
            // under widget_cell_ac fails with ClassCastException, not with the missing-id error.
            LinearLayout widgetCellAc = ViewBindings.findChildViewById(rootView, id);
            if (widgetCellAc == null) {
                break missingId;
            }

            id = R.id.widget_cell_lock;
            LinearLayout widgetCellLock = ViewBindings.findChildViewById(rootView, id);
            if (widgetCellLock == null) {
                break missingId;
            }

            id = R.id.widget_cell_unlock;
            LinearLayout widgetCellUnlock = ViewBindings.findChildViewById(rootView, id);
            if (widgetCellUnlock == null) {
                break missingId;
            }

            id = R.id.widget_row_ac_icon;
            ImageView widgetRowAcIcon = ViewBindings.findChildViewById(rootView, id);
            if (widgetRowAcIcon == null) {
                break missingId;
            }

            id = R.id.widget_row_ac_label;
            TextView widgetRowAcLabel = ViewBindings.findChildViewById(rootView, id);
            if (widgetRowAcLabel == null) {
                break missingId;
            }

            id = R.id.widget_row_ac_spinner;
            ProgressBar widgetRowAcSpinner = ViewBindings.findChildViewById(rootView, id);
            if (widgetRowAcSpinner == null) {
                break missingId;
            }

            id = R.id.widget_row_lock_icon;
            ImageView widgetRowLockIcon = ViewBindings.findChildViewById(rootView, id);
            if (widgetRowLockIcon == null) {
                break missingId;
            }

            id = R.id.widget_row_lock_spinner;
            ProgressBar widgetRowLockSpinner = ViewBindings.findChildViewById(rootView, id);
            if (widgetRowLockSpinner == null) {
                break missingId;
            }

            // Sits between the lock and unlock lookups in field order; it casts instead of
            // searching and does not update id.
            LinearLayout widgetRowRoot = (LinearLayout) rootView;

            id = R.id.widget_row_unlock_icon;
            ImageView widgetRowUnlockIcon = ViewBindings.findChildViewById(rootView, id);
            if (widgetRowUnlockIcon == null) {
                break missingId;
            }

            id = R.id.widget_row_unlock_spinner;
            ProgressBar widgetRowUnlockSpinner = ViewBindings.findChildViewById(rootView, id);
            if (widgetRowUnlockSpinner == null) {
                break missingId;
            }

            // Reached only if all ten lookups returned non-null, so every field of the new binding
            // is set.
            return new WidgetRow3Binding((LinearLayout) rootView, widgetCellAc, widgetCellLock,
                    widgetCellUnlock, widgetRowAcIcon, widgetRowAcLabel, widgetRowAcSpinner,
                    widgetRowLockIcon, widgetRowLockSpinner, widgetRowRoot,
                    widgetRowUnlockIcon, widgetRowUnlockSpinner);
        }
        // Example: with every view present except widget_row_unlock_icon, the eight earlier
        // lookups pass, id holds R.id.widget_row_unlock_icon, and the message is the fixed prefix
        // followed by the full resource name ending in :id/widget_row_unlock_icon.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
