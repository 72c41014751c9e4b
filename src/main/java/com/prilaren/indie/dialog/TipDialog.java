/*
 * Shows a configurable message with a title, a title postfix, body text, an optional icon and an
 * ok label, all set through chainable setters that only store values. onStart copies the stored
 * values into the views each time the dialog is shown, so setters called between shows take effect
 * on the next show. Pressing ok dismisses and then calls the listener, and cancelling calls the
 * same listener method, so clickButton runs for either exit.
 */
package com.prilaren.indie.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.cerdillac.storyeffecteditor.R;

public class TipDialog extends BaseDialog {

    private LinearLayout panel;
    private TextView titleView;
    private TextView titlePostfixView;
    private TextView tipView;
    private TextView okView;
    private ImageView iconView;

    private TipListener listener;

    /**
     * While null, the title view keeps its layout text.
     */
    private SpannableString titleSpan = null;
    private String titlePostfix = "";
    private String tip = "";
    private String okText = "Ok";

    /**
     * -1 means no icon and hides the icon view; any other value is shown as an image resource.
     */
    private int iconRes = -1;

    private int width = 0;
    private int height = 0;


    public TipDialog(@NonNull Context context, int themeResId) {
        super(context, R.style.Dialog);
    }

    public TipDialog(@NonNull Context context) {
        this(context, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_tip);
        initViews();
    }

    private void initViews() {
        panel = findViewById(R.id.ll_panel);
        titleView = findViewById(R.id.tv_tip_title);
        titlePostfixView = findViewById(R.id.tv_title_postfix);
        tipView = findViewById(R.id.tv_tip);
        okView = findViewById(R.id.tv_ok);
        iconView = findViewById(R.id.iv_title_icon);

        setOnCancelListener(this::onCancelled);
        okView.setOnClickListener(this::onOkClicked);
    }

    private void onCancelled(DialogInterface dialog) {
        // No dismiss here because cancelling already closes the dialog.
        if (listener != null) {
            listener.clickButton();
        }
    }

    private void onOkClicked(View view) {
        dismiss();
        if (listener != null) {
            listener.clickButton();
        }
    }

    private void updateViews() {
        if (titleSpan != null) {
            this.titleView.setText(titleSpan);
        }
        tipView.setText(tip);
        okView.setText(okText);

        titlePostfixView.setText(titlePostfix);

        if (iconRes != -1) {
            iconView.setImageResource(iconRes);
            iconView.setVisibility(View.VISIBLE);
        } else {
            iconView.setVisibility(View.GONE);
        }

        // Both values must be positive: width 300 and height 200 give 60000 and resize the panel,
        // width 300 and height 0 give 0 and keep the layout size, and -300 by -200 gives a
        // positive product but fails width > 0.
        if (width * height > 0 && width > 0) {
            // The cast requires the panel's parent to be a LinearLayout.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) panel.getLayoutParams();
            params.width = width;
            params.height = height;
            panel.setLayoutParams(params);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        updateViews();
    }

    public TipDialog setListener(TipListener listener) {
        this.listener = listener;
        return this;
    }

    public TipDialog setOkText(String okText) {
        this.okText = okText;
        return this;
    }

    public TipDialog setTitle (String title) {
        // Both title setters end in the one stored span, so updateViews has a single title path.
        return setTitleSpan(new SpannableString(title));
    }

    public TipDialog setTitleSpan(SpannableString titleSpan) {
        this.titleSpan = titleSpan;
        return this;
    }

    public TipDialog setTip (String tip) {
        this.tip = tip;
        return this;
    }

    /**
     * 自定义尺寸，每个数值大于0生效
     */
    public TipDialog setSize(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    public interface TipListener {
        void clickButton();
    }
}
