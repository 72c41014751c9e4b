/*
 * A dialog showing the full text of one CrashRecord. The text can be selected, and a back view
 * closes the dialog. The caller passes a record with setRecord and then calls show. The text is
 * applied in onStart, so a reused dialog shows the most recent record each time it opens.
 */
package com.prilaren.crash.acitivity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.prilaren.crash.bean.CrashRecord;
import com.prilaren.crashlib.R;

public class CrashLogDialog extends Dialog {

    private CrashRecord record;
    private TextView logView;

    public CrashLogDialog(@NonNull Context context) {
        this(context, 0);
    }

    public CrashLogDialog(@NonNull Context context, int themeResId) {
        super(context, R.style.Dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_crash_log);

        logView = findViewById(R.id.tv_crash_log);
        logView.setTextIsSelectable(true);
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashLogDialog.this.dismiss();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs on every show, and the first time it runs after onCreate, so logView is
        // always set by the time updateText uses it.
        updateText();
    }

    private void updateText() {
        // A null record leaves the text from the previous record on screen.
        if(record != null) {
            logView.setText(record.getText());
        }
    }

    /**
     * Returns the dialog so the caller can write setRecord(r).show() in one line.
     */
    public CrashLogDialog setRecord(CrashRecord record) {
        this.record = record;
        return this;
    }
}
