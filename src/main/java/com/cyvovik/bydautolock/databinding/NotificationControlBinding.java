/*
 * Holds typed references to the views of the notification_control layout: four FrameLayouts, four
 * ImageViews and four ProgressBars whose names share the suffixes ac, lock, trunk and unlock, plus
 * a source icon and a status TextView. inflate loads the layout and calls bind, which looks up
 * fourteen child views by id in a fixed order. bind throws NullPointerException naming the first
 * absent id, so an object it returns has no null fields. The root LinearLayout is kept twice, as
 * rootView and as notifRoot, and getRoot returns it.
 */
package com.cyvovik.bydautolock.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyvovik.bydautolock.R;

public final class NotificationControlBinding implements ViewBinding {
    /**
     * Same object as notifRoot.
     */
    @NonNull
    private final LinearLayout rootView;

    /**
     * The four btn fields are FrameLayouts found by btn_ac, btn_lock, btn_trunk and btn_unlock;
     * each suffix recurs in one icNotif ImageView and one pbNotif ProgressBar.
     */
    @NonNull
    public final FrameLayout btnAc;

    @NonNull
    public final FrameLayout btnLock;

    @NonNull
    public final FrameLayout btnTrunk;

    @NonNull
    public final FrameLayout btnUnlock;

    @NonNull
    public final ImageView icNotifAc;

    @NonNull
    public final ImageView icNotifLock;

    @NonNull
    public final ImageView icNotifTrunk;

    @NonNull
    public final ImageView icNotifUnlock;

    /**
     * Not a child lookup: bind sets this to rootView itself, so it equals getRoot().
     */
    @NonNull
    public final LinearLayout notifRoot;

    @NonNull
    public final ImageView notifSourceIcon;

    @NonNull
    public final TextView notifStatusLine;

    /**
     * One ProgressBar field per suffix ac, lock, trunk and unlock, each required by bind like
     * every other child.
     */
    @NonNull
    public final ProgressBar pbNotifAc;

    @NonNull
    public final ProgressBar pbNotifLock;

    @NonNull
    public final ProgressBar pbNotifTrunk;

    @NonNull
    public final ProgressBar pbNotifUnlock;

    private NotificationControlBinding(@NonNull LinearLayout rootView, @NonNull FrameLayout btnAc,
            @NonNull FrameLayout btnLock, @NonNull FrameLayout btnTrunk,
            @NonNull FrameLayout btnUnlock, @NonNull ImageView icNotifAc,
            @NonNull ImageView icNotifLock, @NonNull ImageView icNotifTrunk,
            @NonNull ImageView icNotifUnlock, @NonNull LinearLayout notifRoot,
            @NonNull ImageView notifSourceIcon, @NonNull TextView notifStatusLine,
            @NonNull ProgressBar pbNotifAc, @NonNull ProgressBar pbNotifLock,
            @NonNull ProgressBar pbNotifTrunk, @NonNull ProgressBar pbNotifUnlock) {
        this.rootView = rootView;
        this.btnAc = btnAc;
        this.btnLock = btnLock;
        this.btnTrunk = btnTrunk;
        this.btnUnlock = btnUnlock;
        this.icNotifAc = icNotifAc;
        this.icNotifLock = icNotifLock;
        this.icNotifTrunk = icNotifTrunk;
        this.icNotifUnlock = icNotifUnlock;
        this.notifRoot = notifRoot;
        this.notifSourceIcon = notifSourceIcon;
        this.notifStatusLine = notifStatusLine;
        this.pbNotifAc = pbNotifAc;
        this.pbNotifLock = pbNotifLock;
        this.pbNotifTrunk = pbNotifTrunk;
        this.pbNotifUnlock = pbNotifUnlock;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static NotificationControlBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static NotificationControlBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // With attachToParent true, a null parent makes addView throw; with false, the returned
        // root is unattached and the caller must add it.
        View root = inflater.inflate(R.layout.notification_control, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static NotificationControlBinding bind(@NonNull View rootView) {
        // The body of this method is generated in a way you would not otherwise write.
        int id;
        // Lookups run in field order; id is overwritten before each one, so after a break it names
        // the view that was absent, and the views found before it are discarded.
        missingId: {
            id = R.id.btn_ac;
            // findChildViewById returns a generically typed view; assigning it to FrameLayout
            // casts it, so a view of another class under btn_ac throws ClassCastException rather
            // than reaching the missing-id path.
            FrameLayout btnAc = ViewBindings.findChildViewById(rootView, id);
            if (btnAc == null) {
                break missingId;
            }

            id = R.id.btn_lock;
            FrameLayout btnLock = ViewBindings.findChildViewById(rootView, id);
            if (btnLock == null) {
                break missingId;
            }

            id = R.id.btn_trunk;
            FrameLayout btnTrunk = ViewBindings.findChildViewById(rootView, id);
            if (btnTrunk == null) {
                break missingId;
            }

            id = R.id.btn_unlock;
            FrameLayout btnUnlock = ViewBindings.findChildViewById(rootView, id);
            if (btnUnlock == null) {
                break missingId;
            }

            id = R.id.ic_notif_ac;
            ImageView icNotifAc = ViewBindings.findChildViewById(rootView, id);
            if (icNotifAc == null) {
                break missingId;
            }

            id = R.id.ic_notif_lock;
            ImageView icNotifLock = ViewBindings.findChildViewById(rootView, id);
            if (icNotifLock == null) {
                break missingId;
            }

            id = R.id.ic_notif_trunk;
            ImageView icNotifTrunk = ViewBindings.findChildViewById(rootView, id);
            if (icNotifTrunk == null) {
                break missingId;
            }

            id = R.id.ic_notif_unlock;
            ImageView icNotifUnlock = ViewBindings.findChildViewById(rootView, id);
            if (icNotifUnlock == null) {
                break missingId;
            }

            // It sits among the lookups in field order but casts the root rather than searching,
            // so it never updates id and can only fail by ClassCastException.
            LinearLayout notifRoot = (LinearLayout) rootView;

            id = R.id.notif_source_icon;
            ImageView notifSourceIcon = ViewBindings.findChildViewById(rootView, id);
            if (notifSourceIcon == null) {
                break missingId;
            }

            id = R.id.notif_status_line;
            TextView notifStatusLine = ViewBindings.findChildViewById(rootView, id);
            if (notifStatusLine == null) {
                break missingId;
            }

            id = R.id.pb_notif_ac;
            ProgressBar pbNotifAc = ViewBindings.findChildViewById(rootView, id);
            if (pbNotifAc == null) {
                break missingId;
            }

            id = R.id.pb_notif_lock;
            ProgressBar pbNotifLock = ViewBindings.findChildViewById(rootView, id);
            if (pbNotifLock == null) {
                break missingId;
            }

            id = R.id.pb_notif_trunk;
            ProgressBar pbNotifTrunk = ViewBindings.findChildViewById(rootView, id);
            if (pbNotifTrunk == null) {
                break missingId;
            }

            id = R.id.pb_notif_unlock;
            ProgressBar pbNotifUnlock = ViewBindings.findChildViewById(rootView, id);
            if (pbNotifUnlock == null) {
                break missingId;
            }

            // Reached only when all fourteen lookups succeeded; the root cast here yields the same
            // object as notifRoot.
            return new NotificationControlBinding((LinearLayout) rootView, btnAc, btnLock, btnTrunk,
                    btnUnlock, icNotifAc, icNotifLock, icNotifTrunk, icNotifUnlock,
                    notifRoot, notifSourceIcon, notifStatusLine, pbNotifAc, pbNotifLock, pbNotifTrunk, pbNotifUnlock);
        }
        // If every view up to pb_notif_lock exists but pb_notif_trunk does not, the twelve earlier
        // lookups pass, id holds R.id.pb_notif_trunk, and the message ends in :id/pb_notif_trunk.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
