/*
 * Wraps the item_log layout, a LinearLayout root holding tag, timestamp and message TextViews and
 * an indicator view, in a ViewBinding. inflate loads the layout and passes it to bind, which looks
 * up each of the four children by id. It throws NullPointerException naming the first id it cannot
 * find, so a binding it returns has every field non-null.
 */
package com.cyvovik.bydautolock.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyvovik.bydautolock.R;

public final class ItemLogBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView tvLogMessage;

    @NonNull
    public final TextView tvLogTag;

    @NonNull
    public final TextView tvLogTimestamp;

    /**
     * Typed as plain View, so any view class carrying view_tag_indicator is accepted.
     */
    @NonNull
    public final View viewTagIndicator;

    private ItemLogBinding(@NonNull LinearLayout rootView, @NonNull TextView tvLogMessage,
            @NonNull TextView tvLogTag, @NonNull TextView tvLogTimestamp,
            @NonNull View viewTagIndicator) {
        this.rootView = rootView;
        this.tvLogMessage = tvLogMessage;
        this.tvLogTag = tvLogTag;
        this.tvLogTimestamp = tvLogTimestamp;
        this.viewTagIndicator = viewTagIndicator;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemLogBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemLogBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // When attachToParent is true but parent is null, the addView call below throws
        // NullPointerException.
        View root = inflater.inflate(R.layout.item_log, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemLogBinding bind(@NonNull View rootView) {
        // The body of this method is generated in a way you would not otherwise write.
        int id;
        // Each lookup stores its id before searching, so when a lookup returns null the break
        // leaves id holding the missing one for the error message.
        missingId: {
            id = R.id.tv_log_message;
            TextView tvLogMessage = ViewBindings.findChildViewById(rootView, id);
            if (tvLogMessage == null) {
                break missingId;
            }

            id = R.id.tv_log_tag;
            TextView tvLogTag = ViewBindings.findChildViewById(rootView, id);
            if (tvLogTag == null) {
                break missingId;
            }

            id = R.id.tv_log_timestamp;
            TextView tvLogTimestamp = ViewBindings.findChildViewById(rootView, id);
            if (tvLogTimestamp == null) {
                break missingId;
            }

            id = R.id.view_tag_indicator;
            View viewTagIndicator = ViewBindings.findChildViewById(rootView, id);
            if (viewTagIndicator == null) {
                break missingId;
            }

            // The cast requires the layout's root to be a LinearLayout; otherwise a
            // ClassCastException is thrown instead of the missing-id error.
            return new ItemLogBinding((LinearLayout) rootView, tvLogMessage, tvLogTag,
                    tvLogTimestamp, viewTagIndicator);
        }
        // Turns the numeric id into its full resource name, for example one ending in
        // :id/tv_log_tag if that child were absent.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
