/*
 * Manages the text-sticker editing panel of the edit screen. It lazily inflates the panel from a
 * ViewStub and keeps a single OkStickerView in textContainer that wraps an AnimateTextView. Font,
 * color and animation adapters share one horizontal recycler, and the tabs swap which adapter it
 * shows. Showing the panel opens a text input dialog; confirming the text creates or updates the
 * animated text view, whose font and color come from the current adapter selections. Playback
 * callbacks are posted to the main thread and turn the player time into an animation progress that
 * loops with the text animation's duration. Cancelling, or the sticker's cancel icon, discards the
 * text and puts a fresh empty sticker in place.
 */
package com.prilaren.indie.activity.panel;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.cerdillac.storyeffecteditor.R;
import com.prilaren.indie.activity.EditActivity;
import com.prilaren.indie.activity.VipActivity;
import com.prilaren.indie.adapter.AnimTextAdapter;
import com.prilaren.indie.adapter.AnimTextColorAdapter;
import com.prilaren.indie.adapter.AnimTextFontAdapter;
import com.prilaren.indie.bean.AnimTextBean;
import com.prilaren.indie.bean.AnimTextColor;
import com.prilaren.indie.bean.AnimTextFont;
import com.prilaren.indie.bean.MediaInfo;
import com.prilaren.indie.billing.AnalyticsHelper;
import com.prilaren.indie.billing.ConfigManager;
import com.prilaren.indie.dialog.TextInputDialog;
import com.prilaren.indie.media.MediaType2;
import com.prilaren.indie.media.animtext.AnimTextViewLoader;
import com.prilaren.indie.media.animtext.AnimateTextView;
import com.prilaren.indie.media.render.VideoPreviewer;
import com.prilaren.indie.util.FontUtil;
import com.prilaren.indie.util.KeyboardUtil;
import com.prilaren.indie.util.ScreenUtil;
import com.prilaren.indie.util.ThreadUtil;
import com.prilaren.indie.view.OkStickerView;
import com.prilaren.indie.view.SmartRecyclerView;
import com.prilaren.indie.view.SmoothLinearLayoutManager;

public class TextEditPanel {

    //views
    public FrameLayout textContainer;
    /**
     * Recreated by removeText, so textContainer always holds one sticker once the views exist. It
     * is hidden while the input dialog is open.
     */
    private OkStickerView stickerView;
    /**
     * Null until text is first applied and again after removeText or releaseNow; most methods
     * check this before touching it.
     */
    public AnimateTextView animTextView;
    private TextInputDialog inputDialog;

    private ConstraintLayout textPanel;
    private SmartRecyclerView textRecycler;
    private ImageView fontTab;
    private ImageView colorTab;
    private ImageView animTab;

    private AnimTextFontAdapter fontAdapter;
    private AnimTextColorAdapter colorAdapter;
    private AnimTextAdapter animAdapter;
    /**
     * selectedColor, selectedFont and selectedAnim are plain copies of the last adapter choices.
     * Only font and color are filled in initAdapters, and removeText sets all three back to null.
     */
    public AnimTextColor selectedColor;
    public AnimTextFont selectedFont;

    public AnimTextBean selectedAnim;
    public MediaInfo mediaInfo;

    /**
     * The last confirmed raw text, before wrapping. It is shown again the next time the input
     * dialog opens.
     */
    private String text = "";
    private EditActivity activity;
    public VideoPreviewer editController;



    public TextEditPanel(EditActivity activity) {
        this.activity = activity;
    }

    private void initViews() {
        // textPanel is non-null only after the stub has been inflated, so this keeps the stub from
        // being inflated a second time.
        if (textPanel != null) {
            return;
        }
        ((ViewStub) activity.findViewById(R.id.stub_panel_text)).inflate();
        textPanel = activity.findViewById(R.id.cl_text_panel);
        textRecycler = activity.findViewById(R.id.rv_text_list);
        fontTab = activity.findViewById(R.id.iv_text_font);
        colorTab = activity.findViewById(R.id.iv_text_color);
        animTab = activity.findViewById(R.id.iv_anim_text);
        textContainer = activity.findViewById(R.id.fl_text);
        // createSticker must come after textContainer is found, because it adds the sticker to
        // that container.
        createSticker();
        initAdapters();
        bindFontTab();
        bindColorTab();
        bindAnimTab();
    }

    private void initAdapters() {
        //font
        fontAdapter = new AnimTextFontAdapter();
        fontAdapter.setFonts(ConfigManager.getInstance().getAnimTextFonts());
        // Each adapter starts on position 0. selectedAnim is not set here and stays null until an
        // animation is picked.
        fontAdapter.setSelectedPosition(0);
        selectedFont = fontAdapter.getSelectedItem();
        fontAdapter.setVipListener(this::openFontVip);
        //color
        colorAdapter = new AnimTextColorAdapter();
        colorAdapter.setColors(ConfigManager.getInstance().getAnimTextColors());
        colorAdapter.setSelectedPosition(0);
        colorAdapter.setFirstItemMarginDp(5);
        selectedColor = colorAdapter.getSelectedItem();
        //anim
        animAdapter = new AnimTextAdapter();
        animAdapter.setData(ConfigManager.getInstance().getAnimTextBeans());
        animAdapter.setSelectedPosition(0);
        animAdapter.setVipListener(this::openAnimVip);

        textRecycler.setLayoutManager(new SmoothLinearLayoutManager(activity, SmoothLinearLayoutManager.HORIZONTAL, false));
        textRecycler.setHasFixedSize(true);
        SimpleItemAnimator animator = (SimpleItemAnimator) textRecycler.getItemAnimator();
        // The cast relies on the recycler's item animator being a SimpleItemAnimator. With change
        // animations off, a selection change redraws items in place.
        animator.setSupportsChangeAnimations(false);

        textRecycler.setAdapter(fontAdapter);

        bindFontCallback();
        bindColorCallback();
        bindAnimCallback();
    }

    private void openFontVip() {
        VipActivity.start(activity, 7);
        AnalyticsHelper.logEvent("内购_文字细节调整页字体进入");
    }

    private void openAnimVip() {
        VipActivity.start(activity, 8);
        AnalyticsHelper.logEvent("内购_文字细节调整页动效进入");
    }

    public void setPanelVisible(boolean visible) {
        if (visible) {
            initViews();
            showInputDialog();
            textPanel.setVisibility(View.VISIBLE);
            // mediaInfo has to be set before the panel is shown, since it is read here to hide the
            // animation tab for images.
            animTab.setVisibility(mediaInfo.mediaType != MediaType2.IMAGE ? View.VISIBLE : View.GONE);
            // Each time the panel is shown it opens on the font tab, through the same click
            // handler the tab uses.
            fontTab.callOnClick();
            AnalyticsHelper.logEvent("功能完成_文字进入");
        } else {
            if (textPanel != null) {
                textPanel.setVisibility(View.GONE);
                hideBorder();
            }

        }
    }

    private void showInputDialog() {
        if (inputDialog == null) {
            inputDialog = new TextInputDialog(activity);
        }
        // The listener is set again on every call, and the dialog always opens with the last
        // confirmed raw text.
        inputDialog.setListener(new TextInputDialog.TextInputListener() {
            @Override
            public void onCancelled() {
                // On cancel the text and the selections are dropped and the sticker is replaced,
                // then the activity's current menu is clicked again.
                removeText();
                setPanelVisible(false);
                activity.performCurrentMenuClick();
                KeyboardUtil.hideKeyboard(activity);
                setEditing(false);
            }

            @Override
            public void onTextConfirmed(String text) {
                TextEditPanel.this.text = text;
                // The raw text is kept in the field for the next dialog, while only the wrapped
                // copy goes to the view.
                applyText(wrapText(text));
                KeyboardUtil.hideKeyboard(activity);
                setEditing(false);
            }
        }).showWithText(text);
        setEditing(true);
    }

    private void setEditing(boolean editing) {
        // While editing, the sticker is hidden and the activity's menu is disabled; both are
        // restored together.
        if (stickerView != null) {
            stickerView.setVisibility(editing ? View.GONE : View.VISIBLE);
        }
        activity.setMenuEnabled(!editing);
    }

    // Inserts a line break every 25 characters where the text has none
    private String wrapText(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        if (text.length() <= 25) {
            return text;
        }
        StringBuilder sb = new StringBuilder(text);
        int nextBreakIndex = 0;
        // Trace for 60 characters with no newlines: it inserts a break at 25, moves past it to 26,
        // inserts at 51, then 77 goes past the end and the loop stops, leaving lines of 25, 25 and
        // 10. An existing newline within 25 characters of the current start is kept and the count
        // restarts just after it. A newline further away gets a break inserted before it first.
        while (true) {
            int breakIndex = sb.indexOf("\n", nextBreakIndex);
            if (breakIndex < 0 || breakIndex > nextBreakIndex + 25) {
                nextBreakIndex += 25;
                if (nextBreakIndex < sb.length()) {
                    sb.insert(nextBreakIndex, "\n");
                    nextBreakIndex++;
                    continue;
                }
            }
            if (breakIndex < 0) {
                break;
            }
            nextBreakIndex = breakIndex + 1;
        }
        return sb.toString();
    }

    private void bindFontTab() {
        fontTab.setOnClickListener(this::onFontTabClick);
    }

    private void onFontTabClick(View v) {
        resetTabs();
        fontTab.setSelected(true);
        // Old item views are cleared before the adapter is swapped, and then the list scrolls to
        // that adapter's kept selection.
        textRecycler.removeAllViews();
        textRecycler.setAdapter(fontAdapter);
        textRecycler.scrollToPosition(fontAdapter.getSelectedPosition());
    }

    private void bindColorTab() {
        colorTab.setOnClickListener(this::onColorTabClick);
    }

    private void onColorTabClick(View v) {
        resetTabs();
        colorTab.setSelected(true);
        textRecycler.removeAllViews();
        textRecycler.setAdapter(colorAdapter);
        textRecycler.scrollToPosition(colorAdapter.getSelectedPosition());
    }

    private void bindAnimTab() {
        animTab.setOnClickListener(v -> onAnimTabClick(v));
    }

    private void onAnimTabClick(View v) {
        resetTabs();
        // Going by its body, setAnimIconPlaying(true) stops the animation and shows the static
        // icon, so the selected animation tab looks still.
        setAnimIconPlaying(true);
        textRecycler.removeAllViews();
        textRecycler.setAdapter(animAdapter);
        textRecycler.scrollToPosition(animAdapter.getSelectedPosition());
    }

    private void resetTabs() {
        colorTab.setSelected(false);
        fontTab.setSelected(false);
        setAnimIconPlaying(false);
    }

    private void setAnimIconPlaying(boolean play) {
        // true stops any running AnimationDrawable and sets the static motion image. false loads
        // the animated resource if it is not already showing and starts it. The cast below relies
        // on that resource being an AnimationDrawable.
        if (play) {
            if (animTab.getDrawable() instanceof AnimationDrawable) {
                ((AnimationDrawable) animTab.getDrawable()).stop();
            }
            animTab.setImageResource(R.drawable.btn_motion);
        } else {
            if (!(animTab.getDrawable() instanceof AnimationDrawable)) {
                animTab.setImageResource(R.drawable.anim_anim_text_icon);
            }
            AnimationDrawable drawable = (AnimationDrawable) animTab.getDrawable();
            if (!drawable.isRunning()) {
                drawable.start();
            }
        }
    }

    public void onPlaybackUpdate(long playTime, long durationUs, long startTimeUs, long endTimeUs){
        if (animTextView == null) {
            return;
        }
        // Skips posting when there is no text yet, and applyProgress checks again on the main
        // thread, because the view may have been removed in between.
        ThreadUtil.runOnMainThread(() -> applyProgress(playTime, startTimeUs));
    }

    private void applyProgress(long playTime, long firstFramePlayTime) {
        if (this.animTextView == null) {
            return;
        }
        // The scaled duration is multiplied by 1000 to match the units of playTime. Example: a
        // duration of 2000 gives 2,000,000; a playTime 3,000,000 past the start leaves 1,000,000
        // after the modulo, so progress is 0.5.
        long animDuration = animTextView.getScaledDuration() * 1000L;
        float progress = ((playTime - firstFramePlayTime) % animDuration) * 1.0f / animDuration;
        animTextView.setProgress(progress);
    }

    public void onCanvasChanged() {
        postAdjustSticker();
    }

    private void postAdjustSticker() {
        ThreadUtil.runOnMainThread(this::adjustStickerPosition);
    }

    private void adjustStickerPosition() {
        if (stickerView == null || textPanel == null) {
            return;
        }
        int width = stickerView.getWidth();
        int height = stickerView.getHeight();
        // Centers the sticker using its current size. Example: in a 1080-wide container, a
        // 300-wide sticker gets x = 390.
        stickerView.setPositionXY((textContainer.getWidth() - width) / 2f, (textContainer.getHeight() - height) / 2f);
    }

    private void createSticker() {
        stickerView = new OkStickerView(textContainer.getContext());
        // The sticker starts at 0 by 0; onAfterLayout sets its real size once the text has been
        // laid out.
        textContainer.addView(stickerView, new FrameLayout.LayoutParams(0,0));

        stickerView.setShowBorderAndIcon(false);
        stickerView.setOperationListener(new OkStickerView.EmptyOperationListener() {
            // 30dp in pixels: the least part of the sticker that has to stay inside the container.
            private final int margin = ScreenUtil.dp2px(30.0F);

            @Override
            public void onCancelIconClick(OkStickerView canvasView) {
                // The cancel icon also resets all three adapters to position 0 and then clears the
                // activity's menu selection.
                removeText();
                resetIndexes();
                setPanelVisible(false);
                activity.callClickMenu(null);
            }

            @Override
            public void onStickerTap(OkStickerView canvasView) {
                // A tap reopens the input dialog only while the panel is on screen.
                if (textPanel != null && textPanel.isShown()) {
                    showInputDialog();
                }
            }

            // Rejects moves that would push the sticker too far out of the container
            @Override
            public boolean onStickerMoved(OkStickerView canvasView, float offsetX, float offsetY) {
                // A move is refused when less than margin pixels of the sticker would stay inside
                // on the left or top, or when its top-left corner would come within margin of the
                // right edge, or within margin plus 10 pixels of the bottom edge.
                if (offsetX + canvasView.getWidth() < margin) {
                    return false;
                }
                if (offsetY + canvasView.getHeight() < margin) {
                    return false;
                }
                if (offsetY > textContainer.getHeight() - margin - 10) {
                    return false;
                }
                if (offsetX >textContainer.getWidth() - margin ) {
                    return false;
                }
                return true;
            }
        });
    }

    private void resetIndexes() {
        fontAdapter.setSelectedPosition(0);
        colorAdapter.setSelectedPosition(0);
        animAdapter.setSelectedPosition(0);
    }

    public void hideBorder() {
        setBorderHidden(true);
    }

    private void setBorderHidden(boolean hide) {
        if (stickerView == null) {
            return;
        }

        // Border, icons and the selected state are always switched together.
        stickerView.setShowBorderAndIcon(!hide);

        stickerView.setSelect(!hide);
    }

    private void removeText() {
        if (this.animTextView != null) {
            this.animTextView.stopAnimation();
        }
        selectedColor = null;
        selectedAnim = null;
        selectedFont = null;
        animTextView = null;
        // The old sticker is taken out and createSticker adds an empty one, so a later applyText
        // always finds a sticker.
        if (stickerView != null) {
            textContainer.removeView(stickerView);
        }
        createSticker();
    }

    private void applyText(String text) {
        // The first text applied creates the view with a null animation bean, through the same
        // path an animation choice takes.
        if (this.animTextView == null) {
            applyAnimText(null);
        }
        if (TextUtils.isEmpty(text)) {
            // Empty text shows the placeholder string instead of nothing.
            text = activity.getResources().getString(R.string.click_edit_text);
        }
        animTextView.setText(text);
        stickerView.updateLayout();
        setBorderHidden(false);
    }

    private void applyAnimText(AnimTextBean anim) {
        if (stickerView == null) {
            return;
        }
        // -1 means no color yet. As an ARGB int that is opaque white, so a current white text
        // color also counts as unset and is replaced by the color adapter's selection.
        int color = -1;
        Typeface typeface = null;
        String text = activity.getResources().getString(R.string.click_edit_text);

        // When switching animations, the old view's text, color and font carry over to the new
        // view, and the adapters are only read for whichever value is missing.
        if (animTextView != null) {
            this.animTextView.stopAnimation();
            text = animTextView.getText();
            color = animTextView.getTextColor();
            typeface = animTextView.getFont();
        }

        if (color == -1) {
            AnimTextColor animTextColor = colorAdapter.getSelectedItem();
            if (animTextColor != null) {
                color = Color.parseColor(animTextColor.colorStr);
            }
        }

        if (typeface == null) {
            AnimTextFont font = fontAdapter.getSelectedItem();
            if (font != null) {
                typeface = FontUtil.loadTypeface(font.getFontPath());
            }
        }

        // The old content is removed before the new view is created, so the sticker only ever
        // wraps one text view.
        stickerView.removeContent();
        animTextView = AnimTextViewLoader.create(textContainer.getContext(), anim);
        animTextView.setText(text);
        animTextView.setTextColor(color);
        animTextView.setFont(typeface);
        // The layout listener has to be bound before setContentView so the first layout can size
        // the sticker.
        bindLayoutListener(animTextView);
        stickerView.setContentView(animTextView);
        setBorderHidden(false);
    }

    private void bindLayoutListener(AnimateTextView animTextView) {
        animTextView.setLayoutListener(new AnimateTextView.OnLayoutListener() {
            @Override
            public void onBeforeLayout(AnimateTextView view, int maxTextWidth, int maxTextHeight) {

            }

            @Override
            public void onAfterLayout(AnimateTextView view, int textWidth, int textHeight) {
                if (stickerView == null) {
                    return;
                }
                // The sticker is sized to the text times its scale factor, plus room for its
                // controls. Example: text 200 by 80 at scale 1.5 becomes 300 by 120 before
                // controlSize is added.
                float scaleFactor = stickerView.getScaleFactor();
                int width = (int) (textWidth * scaleFactor);
                int height = (int) (textHeight * scaleFactor);
                float positionX = stickerView.getX();
                float positionY = stickerView.getY();
                // The first layout, or one with a zero-size sticker, centers it and sets locked.
                // Later layouts keep the user's position.
                if (!stickerView.locked || stickerView.getWidth()*stickerView.getHeight() == 0) {
                    positionX = (textContainer.getWidth() - width) / 2f;
                    positionY = (textContainer.getHeight() - height) / 2f;
                    stickerView.locked = true;
                }
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) stickerView.getLayoutParams();
                layoutParams.width = width + OkStickerView.controlSize;
                layoutParams.height = height+ OkStickerView.controlSize;
                stickerView.setLayoutParams(layoutParams);
                // The aspect ratio includes the control margin because it is taken from the layout
                // params.
                stickerView.setAspect(layoutParams.width  * 1f / layoutParams.height);
                stickerView.setPositionXY(positionX,positionY);
                stickerView.updateLayout();
            }
        });
    }

    private void bindFontCallback() {
        fontAdapter.setOnSelectListener((position, item) -> onFontSelected(position, item));
    }

    private void onFontSelected(int position, AnimTextFont item) {
        selectedFont = item;
        textRecycler.scrollToCenter(position);
        // The selected font is always stored, but it is applied now only if the text view exists;
        // otherwise applyAnimText reads it later from the adapter.
        if (animTextView != null) {
            Typeface typeface = FontUtil.loadTypeface(item.getFontPath());
            animTextView.setFont(typeface);
            stickerView.updateLayout();
        }
    }

    private void bindAnimCallback() {
        animAdapter.setOnSelectListener((position, item) -> onAnimSelected(position, item));
    }

    private void onAnimSelected(int position, AnimTextBean item) {
        textRecycler.scrollToCenter(position);
        selectedAnim = item;
        // Choosing an animation builds a new text view, carrying over the current text, color and
        // font.
        applyAnimText(item);
    }

    private void bindColorCallback() {
        colorAdapter.setOnSelectListener((position, item) -> onColorSelected(position, item));
    }

    private void onColorSelected(int position, AnimTextColor item) {
        selectedColor = item;
        textRecycler.scrollToCenter(position);
        if (animTextView != null) {
            // colorStr goes through Color.parseColor, which throws on a string it cannot parse.
            animTextView.setTextColor(Color.parseColor(item.colorStr));
        }
    }

    /**
     * Only the animation and font adapters are redrawn here; the color adapter is left as it is.
     */
    public void refreshAdapters() {
        if (animAdapter != null) {
            animAdapter.notifyDataSetChanged();
        }
        if (fontAdapter != null) {
            fontAdapter.notifyDataSetChanged();
        }
    }

    public void schedulePlaybackUpdate(long playTime, long durationUs, long startTimeUs, long endTimeUs) {
        if (animTextView == null) {
            return;
        }
        // Works out progress the same way onPlaybackUpdate does, looping with the animation's
        // scaled duration.
        ThreadUtil.runOnMainThread(() -> seekAnimText(playTime, startTimeUs));
    }

    private void seekAnimText(long playTime, long firstFramePlayTime) {
        if (animTextView == null) {
            return;
        }
        long animDuration = animTextView.getScaledDuration() * 1000L;
        float progress = ((playTime - firstFramePlayTime) % animDuration) * 1.0f / animDuration;
        animTextView.setProgress(progress);
    }
    public boolean hasText() {
        // True once any text view exists, even if it only shows the placeholder.
        return animTextView != null;
    }

    public void onDestroy() {

    }

    public void releaseAsync() {
        // Posted to the main thread because it removes views and stops the animation.
        ThreadUtil.runOnMainThread(() -> releaseNow());
    }

    private void releaseNow() {
        if (animAdapter != null) {
            // The sticker is detached and not recreated, and animTextView is cleared, so hasText
            // returns false afterwards.
            animAdapter.releaseAll();
        }
        if (stickerView != null && textContainer != null) {
            textContainer.removeView(stickerView);
        }
        if (animTextView != null) {
            animTextView.stopAnimation();
            animTextView = null;
        }
    }
}
