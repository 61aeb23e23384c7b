/*
 * Feedback screen that edits a message and hands it to the shared FeedbackUploader, showing upload
 * progress on the send button. The activity registers as the uploader's listener in onStart and
 * unregisters in onDestroy, and each callback returns early once the activity is destroyed. Layout
 * changes of the scroll view re-run fitInput so the input grows to fill the spare viewport height.
 */
package com.cyvovik.bydautolock.ui;

import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvovik.bydautolock.R;
import com.cyvovik.bydautolock.databinding.ActivityFeedbackBinding;
import com.cyvovik.bydautolock.feedback.FeedbackText;
import com.cyvovik.bydautolock.feedback.FeedbackUploader;

public class FeedbackActivity extends AppCompatActivity
        implements FeedbackUploader.Listener {

    private ActivityFeedbackBinding binding;
    private FeedbackUploader uploader;
    private String example;
    /**
     * Last min height given to the input, in pixels; -1 means none has been set yet.
     */
    private int appliedInputMin = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityFeedbackBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        uploader = FeedbackUploader.get(this);
        example = getString(R.string.feedback_example);

        binding.btnFeedbackBack.setOnClickListener(v -> finish());
        binding.etFeedback.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(FeedbackText.MAX_CHARS)});
        // The example hint shows only while the field is unfocused and blank.
        binding.etFeedback.setOnFocusChangeListener((v, hasFocus) ->
                binding.etFeedback.setHint(FeedbackHint.onFocusChange(
                        hasFocus, binding.etFeedback.getText(), example)));
        View.OnClickListener unfocus = v -> clearInputFocus();
        binding.layoutFeedbackRoot.setOnClickListener(unfocus);
        binding.tvFeedbackGuide.setOnClickListener(unfocus);
        binding.tvFeedbackNote.setOnClickListener(unfocus);
        binding.tvFeedbackDesc.setOnClickListener(unfocus);
        binding.tvFeedbackPromise.setOnClickListener(unfocus);
        binding.layoutFeedbackContent.setOnClickListener(unfocus);
        // Posting defers fitInput until after the current layout pass, when the new sizes can be
        // read.
        binding.svFeedback.addOnLayoutChangeListener(
                (v, l, t, r, b, ol, ot, or, ob) ->
                        binding.svFeedback.post(this::fitInput));
        // A saved draft is restored only on a fresh start with an empty field, so a recreated
        // activity keeps its own restored text; the hint is cleared because the field may not have
        // focus.
        if (savedInstanceState == null && binding.etFeedback.length() == 0) {
            String draft = uploader.resumableMessage();
            if (draft != null && !draft.isEmpty()) {
                binding.etFeedback.setText(draft);
                binding.etFeedback.setHint("");
            }
        }
        binding.btnFeedbackSend.setOnClickListener(v -> onSend());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The button is re-rendered on start so it matches an upload that ran while the screen was
        // away.
        uploader.setListener(this);
        renderButton(uploader.isRunning(), uploader.percent());
    }

    @Override
    protected void onDestroy() {
        uploader.clearListener(this);
        super.onDestroy();
    }

    private void onSend() {
        if (uploader.isRunning()) {
            Toast.makeText(this, R.string.feedback_err_busy, Toast.LENGTH_SHORT).show();
            return;
        }
        CharSequence content = binding.etFeedback.getText();
        String raw = content == null ? "" : content.toString();
        // prepare returning null means there is nothing to send, reported as empty.
        String body = FeedbackText.prepare(raw);
        if (body == null) {
            Toast.makeText(this, R.string.feedback_err_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        clearInputFocus();
        // start can still refuse after the isRunning check, so busy is reported again.
        if (!uploader.start(body)) {
            Toast.makeText(this, R.string.feedback_err_busy, Toast.LENGTH_SHORT).show();
            return;
        }
        renderButton(true, 0);
    }

    private void fitInput() {
        if (isDestroyed()) {
            return;
        }
        EditText et = binding.etFeedback;
        int scrollH = binding.svFeedback.getHeight()
                - binding.svFeedback.getPaddingTop()
                - binding.svFeedback.getPaddingBottom();
        int minH = et.getLineHeight() * FeedbackHint.MIN_LINES
                + et.getCompoundPaddingTop() + et.getCompoundPaddingBottom();
        int target = FeedbackHint.inputHeight(scrollH,
                binding.layoutFeedbackContent.getHeight(),
                et.getHeight(), minH);
        // Changes of 2 px or less are ignored, which stops each min height change from triggering
        // another layout pass and another update; a zero viewport height is also skipped.
        if (scrollH <= 0 || Math.abs(target - appliedInputMin) <= 2) {
            return;
        }
        appliedInputMin = target;
        et.setMinHeight(target);
    }

    private void clearInputFocus() {
        if (binding.etFeedback.hasFocus()) {
            binding.layoutFeedbackRoot.requestFocus();
        }
        InputMethodManager imm =
                (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(binding.etFeedback.getWindowToken(), 0);
        }
    }

    private void renderButton(boolean running, int percent) {
        binding.btnFeedbackSend.setEnabled(!running);
        binding.etFeedback.setEnabled(!running);
        // Progress is clamped to 0 to 100 before formatting.
        binding.btnFeedbackSend.setText(running
                ? getString(R.string.feedback_btn_sending,
                        Math.max(0, Math.min(100, percent)))
                : getString(R.string.feedback_btn_send));
    }

    @Override
    public void onProgress(int percent) {
        if (isDestroyed()) return;
        renderButton(true, percent);
    }

    @Override
    public void onFinished(boolean success) {
        if (isDestroyed()) {
            return;
        }
        // On success the field is emptied before the screen closes; on failure the button and
        // field are enabled again.
        if (success) {
            binding.etFeedback.setText("");
            finish();
        } else {
            renderButton(false, 0);
        }
    }
}
