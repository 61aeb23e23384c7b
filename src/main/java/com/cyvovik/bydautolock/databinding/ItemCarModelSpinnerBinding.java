/*
 * Gives typed access to the item_car_model_spinner layout, whose root view is a single TextView.
 * Both inflate overloads end in bind, which casts that root and stores the same object as both the
 * root and text1, so text set through text1 shows in the view that getRoot returns.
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

public final class ItemCarModelSpinnerBinding implements ViewBinding {
    @NonNull
    private final TextView rootView;

    @NonNull
    public final TextView text1;

    private ItemCarModelSpinnerBinding(@NonNull TextView rootView, @NonNull TextView text1) {
        this.rootView = rootView;
        this.text1 = text1;
    }

    @Override
    @NonNull
    public TextView getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemCarModelSpinnerBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemCarModelSpinnerBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater never attaches the view itself; when attachToParent is true the view is
        // added afterwards, and a null parent then throws NullPointerException at addView.
        View root = inflater.inflate(R.layout.item_car_model_spinner, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemCarModelSpinnerBinding bind(@NonNull View rootView) {
        if (rootView == null) {
            throw new java.lang.NullPointerException("rootView");
        }

        // A root that is not a TextView fails here with ClassCastException.
        TextView text1 = (TextView) rootView;

        return new ItemCarModelSpinnerBinding((TextView) rootView, text1);
    }
}
