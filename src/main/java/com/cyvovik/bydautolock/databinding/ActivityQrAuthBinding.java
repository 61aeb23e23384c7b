/*
 * Holds a reference to every view in the activity_qr_auth layout, whose root is a ViewFlipper.
 * Both inflate overloads inflate that layout and pass the root to bind, which also accepts a view
 * inflated elsewhere. bind finds each required child by ID in a fixed order and throws on the
 * first one it cannot find. The flipper is not searched for: bind takes it from the root view
 * itself. As a result, getRoot and the qrAuthFlipper field refer to the same object.
 */
package com.cyvovik.bydautolock.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.cyvovik.bydautolock.R;

/**
 * Instances come only from bind, because the constructor is private, so every public field is set
 * before a caller can read it.
 */
public final class ActivityQrAuthBinding implements ViewBinding {
  /**
   * Declared as ViewFlipper because bind casts its argument to that type; binding a view of
   * another type fails with ClassCastException.
   */
  @NonNull
  private final ViewFlipper rootView;

  @NonNull
  public final MaterialButton qrAuthAccountBackupButton;

  @NonNull
  public final MaterialButton qrAuthAllowButton;

  @NonNull
  public final MaterialButton qrAuthCancelButton;

  /**
   * Same object as rootView: bind assigns it from the root instead of looking it up, so calls made
   * through either reference act on one flipper.
   */
  @NonNull
  public final ViewFlipper qrAuthFlipper;

  @NonNull
  public final TextView qrAuthHint;

  @NonNull
  public final MaterialButton qrAuthHomeButton;

  @NonNull
  public final ImageView qrAuthImage;

  @NonNull
  public final ProgressBar qrAuthProgress;

  @NonNull
  public final MaterialButton qrAuthRetryButton;

  @NonNull
  public final TextView qrAuthStatus;

  @NonNull
  public final ProgressBar qrAuthWaitSpin;

  @NonNull
  public final TextView qrBack3;

  @NonNull
  public final TextView qrBack4;

  @NonNull
  public final MaterialButton qrGenButton;

  @NonNull
  public final MaterialButton qrSaveLaunchButton;

  @NonNull
  public final TextView qrTutBack;

  @NonNull
  public final TextView qrTutBadge;

  @NonNull
  public final TextView qrTutCaption;

  @NonNull
  public final LinearLayout qrTutDots;

  @NonNull
  public final ImageView qrTutImage;

  @NonNull
  public final TextView qrTutNext;

  @NonNull
  public final TextView qrTutPrev;

  @NonNull
  public final TextView qrValidity;

  /**
   * Copies each argument into its field unchanged; the parameter order here must match the
   * argument order in bind's final call, since many adjacent parameters share a type and a swap
   * would still compile.
   */
  private ActivityQrAuthBinding(@NonNull ViewFlipper rootView,
      @NonNull MaterialButton qrAuthAccountBackupButton,
      @NonNull MaterialButton qrAuthAllowButton, @NonNull MaterialButton qrAuthCancelButton,
      @NonNull ViewFlipper qrAuthFlipper, @NonNull TextView qrAuthHint,
      @NonNull MaterialButton qrAuthHomeButton, @NonNull ImageView qrAuthImage,
      @NonNull ProgressBar qrAuthProgress, @NonNull MaterialButton qrAuthRetryButton,
      @NonNull TextView qrAuthStatus, @NonNull ProgressBar qrAuthWaitSpin, @NonNull TextView qrBack3,
      @NonNull TextView qrBack4, @NonNull MaterialButton qrGenButton,
      @NonNull MaterialButton qrSaveLaunchButton, @NonNull TextView qrTutBack,
      @NonNull TextView qrTutBadge, @NonNull TextView qrTutCaption, @NonNull LinearLayout qrTutDots,
      @NonNull ImageView qrTutImage, @NonNull TextView qrTutNext, @NonNull TextView qrTutPrev,
      @NonNull TextView qrValidity) {
    this.rootView = rootView;
    this.qrAuthAccountBackupButton = qrAuthAccountBackupButton;
    this.qrAuthAllowButton = qrAuthAllowButton;
    this.qrAuthCancelButton = qrAuthCancelButton;
    this.qrAuthFlipper = qrAuthFlipper;
    this.qrAuthHint = qrAuthHint;
    this.qrAuthHomeButton = qrAuthHomeButton;
    this.qrAuthImage = qrAuthImage;
    this.qrAuthProgress = qrAuthProgress;
    this.qrAuthRetryButton = qrAuthRetryButton;
    this.qrAuthStatus = qrAuthStatus;
    this.qrAuthWaitSpin = qrAuthWaitSpin;
    this.qrBack3 = qrBack3;
    this.qrBack4 = qrBack4;
    this.qrGenButton = qrGenButton;
    this.qrSaveLaunchButton = qrSaveLaunchButton;
    this.qrTutBack = qrTutBack;
    this.qrTutBadge = qrTutBadge;
    this.qrTutCaption = qrTutCaption;
    this.qrTutDots = qrTutDots;
    this.qrTutImage = qrTutImage;
    this.qrTutNext = qrTutNext;
    this.qrTutPrev = qrTutPrev;
    this.qrValidity = qrValidity;
  }

  @Override
  @NonNull
  public ViewFlipper getRoot() {
    // Returns the flipper given to bind, the same instance held in qrAuthFlipper.
    return rootView;
  }

  @NonNull
  public static ActivityQrAuthBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root is created without container layout params and is not
    // attached; the caller attaches it, for example through setContentView.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityQrAuthBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the call returns the ViewFlipper root that bind casts; with true it
    // would return parent, and the cast in bind would fail unless parent were itself a
    // ViewFlipper.
    View root = inflater.inflate(R.layout.activity_qr_auth, parent, false);
    if (attachToParent) {
      // Added only after inflation, which places the root as the last child of parent.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Each lookup must succeed before the next runs; the first missing view stops the chain, and its
   * ID goes into the thrown message.
   */
  @NonNull
  public static ActivityQrAuthBinding bind(@NonNull View rootView) {
    // Leaves the block with the ID of the first view that is missing.
    int id;
    // Leaving this block through break skips the constructor call, so control reaches the error
    // code below only when a view is absent.
    missingId: {
      // The lookup order decides which ID is reported when several views are missing: if both
      // qrAuthHint and qrValidity are absent, the message names qrAuthHint.
      id = R.id.qrAuthAccountBackupButton;
      MaterialButton qrAuthAccountBackupButton = ViewBindings.findChildViewById(rootView, id);
      if (qrAuthAccountBackupButton == null) {
        break missingId;
      }

      id = R.id.qrAuthAllowButton;
      MaterialButton qrAuthAllowButton = ViewBindings.findChildViewById(rootView, id);
      if (qrAuthAllowButton == null) {
        break missingId;
      }

      id = R.id.qrAuthCancelButton;
      MaterialButton qrAuthCancelButton = ViewBindings.findChildViewById(rootView, id);
      if (qrAuthCancelButton == null) {
        break missingId;
      }

      // No lookup and no null check: the flipper is the root itself, so this step cannot fail
      // apart from the cast.
      ViewFlipper qrAuthFlipper = (ViewFlipper) rootView;

      // id still holds qrAuthCancelButton's ID from the previous lookup until this line replaces
      // it, so a missing qrAuthHint is reported under its own ID.
      id = R.id.qrAuthHint;
      TextView qrAuthHint = ViewBindings.findChildViewById(rootView, id);
      if (qrAuthHint == null) {
        break missingId;
      }

      id = R.id.qrAuthHomeButton;
      MaterialButton qrAuthHomeButton = ViewBindings.findChildViewById(rootView, id);
      if (qrAuthHomeButton == null) {
        break missingId;
      }

      id = R.id.qrAuthImage;
      ImageView qrAuthImage = ViewBindings.findChildViewById(rootView, id);
      if (qrAuthImage == null) {
        break missingId;
      }

      id = R.id.qrAuthProgress;
      ProgressBar qrAuthProgress = ViewBindings.findChildViewById(rootView, id);
      if (qrAuthProgress == null) {
        break missingId;
      }

      id = R.id.qrAuthRetryButton;
      MaterialButton qrAuthRetryButton = ViewBindings.findChildViewById(rootView, id);
      if (qrAuthRetryButton == null) {
        break missingId;
      }

      id = R.id.qrAuthStatus;
      TextView qrAuthStatus = ViewBindings.findChildViewById(rootView, id);
      if (qrAuthStatus == null) {
        break missingId;
      }

      id = R.id.qrAuthWaitSpin;
      ProgressBar qrAuthWaitSpin = ViewBindings.findChildViewById(rootView, id);
      if (qrAuthWaitSpin == null) {
        break missingId;
      }

      id = R.id.qrBack3;
      TextView qrBack3 = ViewBindings.findChildViewById(rootView, id);
      if (qrBack3 == null) {
        break missingId;
      }

      id = R.id.qrBack4;
      TextView qrBack4 = ViewBindings.findChildViewById(rootView, id);
      if (qrBack4 == null) {
        break missingId;
      }

      id = R.id.qrGenButton;
      MaterialButton qrGenButton = ViewBindings.findChildViewById(rootView, id);
      if (qrGenButton == null) {
        break missingId;
      }

      id = R.id.qrSaveLaunchButton;
      MaterialButton qrSaveLaunchButton = ViewBindings.findChildViewById(rootView, id);
      if (qrSaveLaunchButton == null) {
        break missingId;
      }

      id = R.id.qrTutBack;
      TextView qrTutBack = ViewBindings.findChildViewById(rootView, id);
      if (qrTutBack == null) {
        break missingId;
      }

      id = R.id.qrTutBadge;
      TextView qrTutBadge = ViewBindings.findChildViewById(rootView, id);
      if (qrTutBadge == null) {
        break missingId;
      }

      id = R.id.qrTutCaption;
      TextView qrTutCaption = ViewBindings.findChildViewById(rootView, id);
      if (qrTutCaption == null) {
        break missingId;
      }

      // The dots container is bound as a LinearLayout only; any children inside it are not bound
      // here and must be found or added through this reference.
      id = R.id.qrTutDots;
      LinearLayout qrTutDots = ViewBindings.findChildViewById(rootView, id);
      if (qrTutDots == null) {
        break missingId;
      }

      id = R.id.qrTutImage;
      ImageView qrTutImage = ViewBindings.findChildViewById(rootView, id);
      if (qrTutImage == null) {
        break missingId;
      }

      id = R.id.qrTutNext;
      TextView qrTutNext = ViewBindings.findChildViewById(rootView, id);
      if (qrTutNext == null) {
        break missingId;
      }

      id = R.id.qrTutPrev;
      TextView qrTutPrev = ViewBindings.findChildViewById(rootView, id);
      if (qrTutPrev == null) {
        break missingId;
      }

      // The last required view; once it is found, every field the constructor needs is available.
      id = R.id.qrValidity;
      TextView qrValidity = ViewBindings.findChildViewById(rootView, id);
      if (qrValidity == null) {
        break missingId;
      }

      // The root is passed twice, once as rootView and once as qrAuthFlipper, matching the two
      // fields that share it.
      return new ActivityQrAuthBinding((ViewFlipper) rootView, qrAuthAccountBackupButton,
          qrAuthAllowButton, qrAuthCancelButton, qrAuthFlipper, qrAuthHint, qrAuthHomeButton,
          qrAuthImage, qrAuthProgress, qrAuthRetryButton, qrAuthStatus, qrAuthWaitSpin, qrBack3,
          qrBack4, qrGenButton, qrSaveLaunchButton, qrTutBack, qrTutBadge, qrTutCaption, qrTutDots,
          qrTutImage, qrTutNext, qrTutPrev, qrValidity);
    }
    // Turns the failing numeric ID into its full resource name, such as
    // com.cyvovik.bydautolock:id/qrAuthHint, so the error names the view.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here, instead of returning null, keeps the NonNull contract of bind and of both
    // inflate overloads.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
