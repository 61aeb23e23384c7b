/*
 * Gives typed access to the views of the activity_feedback layout. inflate builds the view tree,
 * optionally adds it to a parent, and hands the root to bind. bind looks up each child by id in a
 * fixed order and builds an instance only after every lookup succeeds. Otherwise it throws
 * NullPointerException naming the first id it could not find. The root is cast to LinearLayout, so
 * a layout with a root of another type fails with ClassCastException instead.
 */
package com.cyvovik.bydautolock.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.cyvovik.bydautolock.R;

/**
 * Holds the views of the feedback screen layout. Every field is assigned once and is non-null,
 * because bind() builds no instance unless all of them are found.
 */
public final class ActivityFeedbackBinding implements ViewBinding {
  /**
   * Returned by getRoot. It is the same object as layoutFeedbackRoot, since both come from casting
   * the view passed to bind.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnFeedbackBack;

  @NonNull
  public final MaterialButton btnFeedbackSend;

  @NonNull
  public final EditText etFeedback;

  @NonNull
  public final LinearLayout layoutFeedbackContent;

  @NonNull
  public final LinearLayout layoutFeedbackRoot;

  @NonNull
  public final ScrollView svFeedback;

  @NonNull
  public final TextView tvFeedbackDesc;

  @NonNull
  public final TextView tvFeedbackGuide;

  @NonNull
  public final TextView tvFeedbackNote;

  @NonNull
  public final TextView tvFeedbackPromise;

  private ActivityFeedbackBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton btnFeedbackBack, @NonNull MaterialButton btnFeedbackSend,
      @NonNull EditText etFeedback, @NonNull LinearLayout layoutFeedbackContent,
      @NonNull LinearLayout layoutFeedbackRoot, @NonNull ScrollView svFeedback,
      @NonNull TextView tvFeedbackDesc, @NonNull TextView tvFeedbackGuide,
      @NonNull TextView tvFeedbackNote, @NonNull TextView tvFeedbackPromise) {
    this.rootView = rootView;
    this.btnFeedbackBack = btnFeedbackBack;
    this.btnFeedbackSend = btnFeedbackSend;
    this.etFeedback = etFeedback;
    this.layoutFeedbackContent = layoutFeedbackContent;
    this.layoutFeedbackRoot = layoutFeedbackRoot;
    this.svFeedback = svFeedback;
    this.tvFeedbackDesc = tvFeedbackDesc;
    this.tvFeedbackGuide = tvFeedbackGuide;
    this.tvFeedbackNote = tvFeedbackNote;
    this.tvFeedbackPromise = tvFeedbackPromise;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFeedbackBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the view is never attached, and the root's XML layout params are not resolved
    // against any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFeedbackBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach set to false and adds the view afterwards. That way bind always gets
    // the layout's own root, not the parent that inflating with attach true would return.
    View root = inflater.inflate(R.layout.activity_feedback, parent, false);
    // When attachToParent is true the parent must be non-null, or addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFeedbackBinding bind(@NonNull View rootView) {
    // Leaves the block with the ID of the first view that is missing.
    int id;
    missingId: {
      // Each lookup sets id before searching, so a break leaves id on the view that was just
      // looked for.
      id = R.id.btn_feedback_back;
      ImageButton btnFeedbackBack = ViewBindings.findChildViewById(rootView, id);
      if (btnFeedbackBack == null) {
        break missingId;
      }

      id = R.id.btn_feedback_send;
      MaterialButton btnFeedbackSend = ViewBindings.findChildViewById(rootView, id);
      if (btnFeedbackSend == null) {
        break missingId;
      }

      id = R.id.et_feedback;
      EditText etFeedback = ViewBindings.findChildViewById(rootView, id);
      if (etFeedback == null) {
        break missingId;
      }

      id = R.id.layout_feedback_content;
      LinearLayout layoutFeedbackContent = ViewBindings.findChildViewById(rootView, id);
      if (layoutFeedbackContent == null) {
        break missingId;
      }

      // The root itself carries layout_feedback_root, so it is taken by cast rather than looked
      // up by id.
      LinearLayout layoutFeedbackRoot = (LinearLayout) rootView;

      id = R.id.sv_feedback;
      ScrollView svFeedback = ViewBindings.findChildViewById(rootView, id);
      if (svFeedback == null) {
        break missingId;
      }

      id = R.id.tv_feedback_desc;
      TextView tvFeedbackDesc = ViewBindings.findChildViewById(rootView, id);
      if (tvFeedbackDesc == null) {
        break missingId;
      }

      id = R.id.tv_feedback_guide;
      TextView tvFeedbackGuide = ViewBindings.findChildViewById(rootView, id);
      if (tvFeedbackGuide == null) {
        break missingId;
      }

      id = R.id.tv_feedback_note;
      TextView tvFeedbackNote = ViewBindings.findChildViewById(rootView, id);
      if (tvFeedbackNote == null) {
        break missingId;
      }

      id = R.id.tv_feedback_promise;
      TextView tvFeedbackPromise = ViewBindings.findChildViewById(rootView, id);
      if (tvFeedbackPromise == null) {
        break missingId;
      }

      // Reached only when every lookup returned a non-null view. The root is passed twice, once as
      // rootView and once as layoutFeedbackRoot.
      return new ActivityFeedbackBinding((LinearLayout) rootView, btnFeedbackBack,
          btnFeedbackSend, etFeedback, layoutFeedbackContent, layoutFeedbackRoot, svFeedback,
          tvFeedbackDesc, tvFeedbackGuide, tvFeedbackNote, tvFeedbackPromise);
    }
    // Turns the numeric id into its resource name for the message. If sv_feedback is absent, for
    // example, the message names sv_feedback and the four text views after it are never searched.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
