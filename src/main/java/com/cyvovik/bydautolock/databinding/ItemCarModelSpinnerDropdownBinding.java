/*
 * Binds the item_car_model_spinner_dropdown layout, whose root is one TextView, to a typed holder.
 * inflate loads the layout and hands it to bind, which looks up no ids and stores the root, cast
 * as TextView, in both rootView and text1, so the two are one view.
 */
package com.cyvovik.bydautolock.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.cyvovik.bydautolock.R;

public final class ItemCarModelSpinnerDropdownBinding implements ViewBinding {
    @NonNull
    private final TextView rootView;

    @NonNull
    public final TextView text1;

    private ItemCarModelSpinnerDropdownBinding(@NonNull TextView rootView,
            @NonNull TextView text1) {
        this.rootView = rootView;
        this.text1 = text1;
    }

    @Override
    @NonNull
    public TextView getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemCarModelSpinnerDropdownBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemCarModelSpinnerDropdownBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent while forcing attach to false lets the inflater use parent for layout
        // parameters without adding the view; adding happens only below and needs parent to be
        // non-null.
        View root = inflater.inflate(R.layout.item_car_model_spinner_dropdown, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemCarModelSpinnerDropdownBinding bind(@NonNull View rootView) {
        if (rootView == null) {
            throw new java.lang.NullPointerException("rootView");
        }

        TextView text1 = (TextView) rootView;

        return new ItemCarModelSpinnerDropdownBinding((TextView) rootView, text1);
    }
}
