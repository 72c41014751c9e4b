/*
 * Collects text in a dialog that focuses its input field and opens the soft keyboard. Done passes
 * the current text, or an empty string when getText is null, to onTextConfirmed; cancel calls
 * onCancelled; both dismiss first and clear the field afterwards. showWithText reuses the dialog,
 * refilling the field and reopening the keyboard.
 */
package com.prilaren.indie.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.cerdillac.storyeffecteditor.R;
import com.prilaren.indie.util.KeyboardUtil;

public class TextInputDialog extends BaseDialog {

    private EditText inputView;
    private ImageView cancelView;
    private ImageView doneView;

    private TextInputListener listener;

    public TextInputDialog setListener(TextInputListener listener) {
        this.listener = listener;
        return this;
    }

    public TextInputDialog(@NonNull Context context) {
        super(context, R.style.Dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_text_input);
        // Back presses and outside touches therefore cannot close it; only the two icons or a
        // direct dismiss do.
        setCancelable(false);
        initViews();
    }

    private void initViews() {
        cancelView = findViewById(R.id.iv_cancel);
        doneView = findViewById(R.id.iv_done);
        inputView = findViewById(R.id.et_input);

        inputView.requestFocus();
        KeyboardUtil.showKeyboard(inputView);

        cancelView.setOnClickListener(this::onCancelClicked);
        doneView.setOnClickListener(this::onDoneClicked);
    }

    private void onCancelClicked(View view) {
        dismiss();
        if (listener != null) {
            listener.onCancelled();
        }
        // Cleared after the callback, so the next plain show starts empty.
        inputView.setText("");
    }

    private void onDoneClicked(View view) {
        dismiss();
        if (listener != null) {
            listener.onTextConfirmed(inputView.getText() != null ? inputView.getText().toString() : "");
        }
        inputView.setText("");
    }

    public void showWithText (String text) {
        super.show();
        // On the first call super.show() runs onCreate, so the field exists here after any show.
        if (inputView != null) {
            inputView.getText().clearSpans();
            inputView.setText(text);
            inputView.requestFocus();
            KeyboardUtil.showKeyboard(inputView);
        }
    }

    @Override
    public void dismiss() {
        // inputView is used without a null check, so dismiss must not run before onCreate.
        inputView.clearFocus();
        KeyboardUtil.hideKeyboard(inputView);
        super.dismiss();
    }

    public interface TextInputListener {
        void onTextConfirmed(String text);
        void onCancelled();
    }
}
