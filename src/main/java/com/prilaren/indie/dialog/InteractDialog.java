/*
 * Shows a message dialog in one of two button modes. Builder-style setters store the content,
 * title, button texts, panel size and listener, and bindData copies them into the views on every
 * onStart, so values set after the dialog starts appear only on the next start. In inactive mode
 * the single done button and its background are hidden and the active/inactive pair carry the
 * texts; otherwise the done button is shown. Each button dismisses the dialog and then calls the
 * matching listener method.
 */
package com.prilaren.indie.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.cerdillac.storyeffecteditor.R;

public class InteractDialog extends BaseDialog {
    private TextView tipContentView;
    private TextView doneView;
    private TextView inactiveView;
    private TextView activeView;
    private ImageView titleIconView;
    private TextView titleView;
    private ImageView titleImageView;
    private ConstraintLayout panelView;

    private boolean inactiveMode;

    private SpannableString contentText;
    private boolean imageTitle;
    private int imageTitleRes;
    private String titleText;
    private String activeText;
    private String inactiveText;
    private String doneText;

    private InteractListener listener;

    /**
     * A value of -1 means no icon; bindData shows the icon only for resource ids above zero.
     */
    private int titleIconRes = -1;

    private int panelWidth;
    private int panelHeight;

    public InteractDialog(@NonNull Context context) {
        this(context, 0);
    }

    public InteractDialog(@NonNull Context context, int themeResId) {
        super(context, R.style.Dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_interact);
        setupViews();
    }

    private void setupViews() {
        tipContentView = findViewById(R.id.tv_tip_content);
        doneView = findViewById(R.id.tv_done);
        // This lets clickable spans in the content text react to taps.
        tipContentView.setMovementMethod(LinkMovementMethod.getInstance());
        inactiveView = findViewById(R.id.tv_inactive);
        activeView = findViewById(R.id.tv_active);
        titleImageView = findViewById(R.id.iv_image_title);
        titleView = findViewById(R.id.tv_title);
        titleIconView = findViewById(R.id.iv_text_title_icon);
        panelView = findViewById(R.id.cl_panel);
        // Back presses and outside touches no longer cancel the dialog, so onCancel runs only when
        // cancel() is called explicitly.
        setCancelable(false);

        bindListeners();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binding happens on each start rather than once in onCreate, so setter changes made
        // between shows are applied.
        bindData();
    }

    private void bindData() {
        tipContentView.setText(contentText);
        if (inactiveMode) {
            doneView.setVisibility(View.GONE);
            findViewById(R.id.done_bg).setVisibility(View.GONE);
            inactiveView.setText(inactiveText);
            activeView.setText(activeText);
        } else {
            doneView.setVisibility(View.VISIBLE);
            doneView.setText(doneText);
            findViewById(R.id.done_bg).setVisibility(View.VISIBLE);
        }
        // The title branch below overrides this icon visibility. An image title or an empty title
        // hides the icon view, and a non-empty text title makes it visible.
        if (titleIconRes > 0) {
            titleIconView.setVisibility(View.VISIBLE);
            titleIconView.setImageResource(titleIconRes);
        } else {
            titleIconView.setVisibility(View.GONE);
        }
        // An image title takes precedence over a text title. With neither, the whole title row is
        // hidden.
        if (imageTitle) {
            titleView.setVisibility(View.GONE);
            titleIconView.setVisibility(View.GONE);
            titleImageView.setVisibility(View.VISIBLE);
            titleImageView.setImageResource(imageTitleRes);
        } else if (!TextUtils.isEmpty(titleText)) {
            titleView.setVisibility(View.VISIBLE);
            titleIconView.setVisibility(View.VISIBLE);
            titleImageView.setVisibility(View.GONE);
            titleView.setText(titleText);
        } else {
            titleView.setVisibility(View.GONE);
            titleIconView.setVisibility(View.GONE);
            titleImageView.setVisibility(View.GONE);
        }

        // The product is positive only when both sizes are nonzero with the same sign. For
        // example, setPanelSize(600, 0) gives 0 and leaves the layout size unchanged, while two
        // negative values such as -1 and -1 give 1 and are applied.
        if (panelWidth * panelHeight > 0) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) panelView.getLayoutParams();
            layoutParams.width = panelWidth;
            layoutParams.height = panelHeight;
            panelView.setLayoutParams(layoutParams);
        }
    }

    public InteractDialog setImageTitle(boolean b) {
        imageTitle = b;
        return this;
    }

    public InteractDialog setPanelSize(int width, int height) {
        panelWidth = width;
        panelHeight = height;
        return this;
    }

    public InteractDialog setInactiveMode(boolean b) {
        inactiveMode = b;
        return this;
    }

    public InteractDialog setContent(String text) {
        // The text is wrapped so that the movement method set in setupViews can act on it.
        contentText = new SpannableString(text);
        return this;
    }

    public InteractDialog setTitle(String text) {
        titleText = text;
        return this;
    }

    private void bindListeners() {
        doneView.setOnClickListener(this::onDoneClick);

        inactiveView.setOnClickListener(this::onInactiveClick);
        activeView.setOnClickListener(this::onActiveClick);
        setOnCancelListener(this::onCancel);
    }

    /**
     * Each click handler dismisses first, so the listener runs after the dialog has started
     * closing.
     */
    private void onDoneClick(View v) {
        dismiss();
        if (listener != null) {
            listener.onConfirm();
        }
    }

    private void onInactiveClick(View v) {
        dismiss();
        if (listener != null) {
            listener.onInactive();
        }
    }

    private void onActiveClick(View v) {
        dismiss();
        if (listener != null) {
            listener.onActive();
        }
    }

    /**
     * This is reached only through cancel(), not through the button handlers.
     */
    private void onCancel(DialogInterface dialog) {
        if (listener != null) {
            listener.onCancel();
        }
    }

    public InteractDialog setActiveText(String text) {
        activeText = text;
        return this;
    }

    public InteractDialog setInactiveText(String text) {
        inactiveText = text;
        return this;
    }

    public InteractDialog setListener(InteractListener listener) {
        this.listener = listener;
        return this;
    }

    public interface InteractListener {
        void onConfirm();

        void onActive();

        void onInactive();

        void onCancel();
    }
}
