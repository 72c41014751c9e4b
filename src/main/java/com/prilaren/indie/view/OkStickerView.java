/*
 * Wraps a content view in a movable sticker frame with a border, a cancel icon at top-left and a
 * rotate icon at bottom-right. onTouchEvent chooses a mode on each finger down and onMove applies
 * the drag, two-finger pinch or rotate-icon drag to position, rotation and layout-param size. Size
 * changes go through applyScale, which keeps width and height at the stored aspect, and
 * updateLayout then places icons, border and content from the layout params. The OperationListener
 * is told of taps, double taps, icon clicks, scaling and release and can veto a move. Touch points
 * are mapped through the view's own matrix so angles and distances follow its rotation.
 */
package com.prilaren.indie.view;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.MotionEventCompat;

import com.cerdillac.storyeffecteditor.R;
import com.prilaren.indie.media.animtext.AnimateTextView;
import com.prilaren.indie.util.ScreenUtil;

public class OkStickerView extends FrameLayout {

    /**
     * Pivot for rotation and scaling, refreshed by saveCenter before each gesture step.
     */
    private final float[] centerPoint;
    private final float[] touchPoint1;
    private final float[] touchPoint2;

    /**
     * Copy of the first mapped pointer from the previous event.
     */
    private final float[] lastTouchPoint;

    /**
     * Baselines for incremental gestures; each move step resets them, so a step applies only the
     * change since the previous event.
     */
    private float startDistance = 0f;
    private float startAngle = 0f;

    private final int touchSlop;

    /**
     * Screen position of the finger at down, used only to decide whether an up counts as a tap.
     */
    private float downRawX, downRawY;


    public interface OperationListener {
        void onCancelIconClick(OkStickerView stickerView);

        void onStickerScaled(OkStickerView stickerView, float factor);

        void onBorderVisibilityChanged(OkStickerView stickerView, boolean showBorder);

        boolean onStickerMoved(OkStickerView stickerView, float x, float y);

        void onStickerTap(OkStickerView stickerView);

        void onStickerDoubleTap(OkStickerView stickerView);

        void onStickerIconClick(OkStickerView stickerView);

        void onStickerRelease(OkStickerView stickerView);


    }

    /**
     * No-op listener whose onStickerMoved returns true, so moves are never vetoed.
     */
    public static class EmptyOperationListener implements OperationListener {

        @Override
        public void onCancelIconClick(OkStickerView stickerView) {

        }

        @Override
        public void onStickerScaled(OkStickerView stickerView, float factor) {

        }

        @Override
        public void onBorderVisibilityChanged(OkStickerView stickerView, boolean showBorder) {

        }

        @Override
        public boolean onStickerMoved(OkStickerView stickerView, float x, float y) {
            return true;
        }

        @Override
        public void onStickerTap(OkStickerView stickerView) {

        }

        @Override
        public void onStickerDoubleTap(OkStickerView stickerView) {

        }

        @Override
        public void onStickerIconClick(OkStickerView stickerView) {

        }

        @Override
        public void onStickerRelease(OkStickerView stickerView) {

        }
    }

    public interface TouchCallback {
        void onTouchDown();

        void onTouchUp();
    }

    /**
     * MODE_MOVE is the one-finger mode used for moving and tap detection. MODE_PINCH is the
     * two-finger mode, and MODE_ROTATE_ICON is a drag that started on the rotate icon. 0 means
     * idle.
     */
    private static final int MODE_MOVE = 1;
    private static final int MODE_PINCH = 2;
    private static final int MODE_ROTATE_ICON = 3;

    /**
     * The content area is inset by half an icon on every side, so each corner icon is centred on
     * the content's corner and the content area is the view size minus controlSize.
     */
    public static final int controlSize = ScreenUtil.dp2px(30.0f);
    public static final int controlOffset = controlSize / 2;

    /**
     * Besides the named modes, 4 marks an up already handled as a tap so that release is not
     * reported again.
     */
    private int touchMode = 0;

    private float touchOffsetX = 0;
    private float touchOffsetY = 0;
    private PointF lastPoint = new PointF();

    private final float[] touchBuffer = new float[2];
    private final float[] scratchPoints = new float[2];

    private float rotationDegrees = 0f;

    protected View contentView;

    private View borderView;
    private boolean borderVisible = true;

    private ImageView cancelIcon;
    private ImageView rotateIcon;

    /**
     * Time of the previous up of any kind; an up within tapTimeoutMs of it becomes a double tap.
     */
    private long lastTapTime = 0;
    private int tapTimeoutMs = 200;

    private OperationListener operationListener;

    private TouchCallback touchCallback;

    /**
     * -1 means not captured yet; applyScale records the size at the first scale and uses it as the
     * base for scaleFactor.
     */
    private int initialWidth = -1;
    private int initialHeight = -1;

    private float scaleFactor = 1.0f;

    private boolean selectable = true;

    public boolean locked = false;

    public boolean dirty = false;

    private int stickerType;

    public OkStickerView(@NonNull Context context, int stickerType) {
        this(context, null, stickerType);
    }

    public OkStickerView(@NonNull Context context, @Nullable AttributeSet attrs, int stickerType) {
        this(context, attrs, 0, stickerType);
    }

    public OkStickerView(@NonNull Context context, @Nullable AttributeSet attrs,
                         int defStyleAttr, int stickerType) {
        super(context, attrs, defStyleAttr);

        centerPoint = new float[2];
        touchPoint1 = new float[2];
        touchPoint2 = new float[2];
        lastTouchPoint = new float[2];

        // Platform distance a finger may drift and still count as a tap.
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        this.context = context;
        this.stickerType = stickerType;
        // Border is added before the icons; layoutIcons also brings the icons to the front so
        // content added later cannot cover them.
        addBorder();
        addControlIcons();
    }

    public OkStickerView(@NonNull Context context) {
        this(context, 1);
    }

    public OkStickerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 1);
    }

    protected Context context;
    private float aspect;

    public void setContentView(View contentView) {
        if (this.contentView != null) {
            removeView(this.contentView);
        }
        this.contentView = contentView;
        // The aspect is taken from this view's layout params, which must already be set when
        // content is attached.
        aspect = (float) getLayoutParams().width / (float) getLayoutParams().height;
        // Content that already has a parent is stored but not added or laid out.
        if (contentView != null && contentView.getParent() == null) {
            addView(contentView);
            updateLayout();
        }
    }

    public void removeContent() {
        if (this.contentView == null) {
            return;
        }
        // The reference stays set, so getContentView still returns the removed view.
        removeView(contentView);
    }

    public View getContentView() {
        return contentView;
    }

    public float getRotationDegrees() {
        return rotationDegrees;
    }

    public PointF getOriginalPoint() {
        // Top-left corner of the content area, one controlOffset inside the frame.
        return new PointF(getX() + controlOffset, getY() + controlOffset);
    }

    public float getContentW() {
        return getWidth() - controlSize;
    }

    public float getContentH() {
        return getHeight() - controlSize;
    }

    public void setShowBorderAndIcon(boolean showBorder) {
        if (operationListener != null) {
            operationListener.onBorderVisibilityChanged(this, showBorder);
        }

        // Showing the controls also forces full opacity; hiding them leaves alpha unchanged.
        if (showBorder) {
            setAlpha(1f);
        }

        borderVisible = showBorder;
        // INVISIBLE keeps the icons' space, so layout does not shift when they hide.
        int visibility = showBorder ? VISIBLE : INVISIBLE;
        cancelIcon.setVisibility(visibility);
        borderView.setVisibility(visibility);
        rotateIcon.setVisibility(visibility);
    }

    public void setOperationListener(OperationListener listener) {
        this.operationListener = listener;
    }

    public void setTouchCallback(TouchCallback callback) {
        this.touchCallback = callback;
    }

    private void addControlIcons() {
        cancelIcon = new ImageView(context);
        rotateIcon = new ImageView(context);

        cancelIcon.setScaleType(ImageView.ScaleType.CENTER);
        rotateIcon.setScaleType(ImageView.ScaleType.CENTER);

        LayoutParams layoutParams = new LayoutParams(controlSize, controlSize);
        cancelIcon.setLayoutParams(layoutParams);
        rotateIcon.setLayoutParams(layoutParams);

        cancelIcon.setImageDrawable(getResources().getDrawable(R.drawable.bottom_edit_cancel));
        rotateIcon.setImageDrawable(getResources().getDrawable(R.drawable.bottom_edit_rotate));

        addView(cancelIcon);
        addView(rotateIcon);
    }

    private void addBorder() {
        borderView = new View(context);
        borderView.setBackground(getResources().getDrawable(R.drawable.sticker_rect));
        addView(borderView);
    }

    private void layoutContent(int viewWidth, int viewHeight) {
        View view = contentView;
        if (view == null) {
            return;
        }

        int contentWidth = viewWidth - controlSize;
        int contentHeight = viewHeight - controlSize;

        // Animated text keeps its own size: it is centred and scaled uniformly by the smaller fit
        // ratio so it fits inside the content area without distortion.
        if (view instanceof AnimateTextView) {
            AnimateTextView animateTextView = (AnimateTextView) view;
            view.setX((viewWidth - animateTextView.getViewWidth()) / 2.0f);
            view.setY((viewHeight - animateTextView.getViewHeight()) / 2.0f);

            float scaleW = contentWidth / animateTextView.getViewWidth();
            float scaleH = contentHeight / animateTextView.getViewHeight();
            view.setScaleX(Math.min(scaleH, scaleW));
            view.setScaleY(Math.min(scaleH, scaleW));
            return;
        }

        // Other content is resized through its layout params to fill the area inside the icon
        // inset.
        FrameLayout.LayoutParams contentLP = (FrameLayout.LayoutParams) view.getLayoutParams();
        if (contentLP == null) {
            contentLP = new FrameLayout.LayoutParams(0, 0);
        }
        contentLP.width = contentWidth;
        contentLP.height = contentHeight;

        view.setLayoutParams(contentLP);
        view.setX(controlOffset);
        view.setY(controlOffset);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets unselectable stickers pass touches to views beneath.
        if (!selectable) {
            return false;
        }

        touchPoint1[0] = event.getX();
        touchPoint1[1] = event.getY();

        // Maps the pointer through the view's rotation and scale so distances and angles use the
        // same space as centerPoint.
        getMatrix().mapPoints(touchPoint1);

        if (event.getPointerCount() >= 2) {
            touchPoint2[0] = event.getX(1);
            touchPoint2[1] = event.getY(1);
            getMatrix().mapPoints(touchPoint2);
        }

        switch (MotionEventCompat.getActionMasked(event)) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates are used for dragging because local coordinates shift as
                // the view itself moves.
                rawStartX = event.getRawX();
                rawStartY = event.getRawY();
                viewStartX = getX();
                viewStartY = getY();
                downRawX = event.getRawX();
                downRawY = event.getRawY();

                saveCenter();
                touchMode = MODE_MOVE;

                // A down on the rotate icon takes its baseline from the sticker centre, so
                // dragging the icon rotates and scales about the centre.
                if (isTouchingView(event, rotateIcon)) {
                    touchMode = MODE_ROTATE_ICON;
                    startDistance = distanceBetween(centerPoint, touchPoint1);
                    startAngle = angleBetween(centerPoint, touchPoint1);
                } else {
                    touchMode = MODE_MOVE;
                }

                if (touchCallback != null) {
                    touchCallback.onTouchDown();
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger replaces any one-finger mode, with the baselines taken between
                // the two fingers.
                touchMode = MODE_PINCH;
                startDistance = distanceBetween(touchPoint1, touchPoint2);
                startAngle = angleBetween(touchPoint1, touchPoint2);
                break;
            case MotionEvent.ACTION_MOVE:
                // No dragging while the controls are hidden; the move is left unconsumed.
                if (!borderVisible) {
                    return false;
                }

                onMove(event);
                invalidate();
                break;
            case MotionEvent.ACTION_CANCEL:
                if (touchCallback != null) {
                    touchCallback.onTouchUp();
                }
                if (operationListener != null) {
                    operationListener.onStickerRelease(this);
                }
                break;
            case MotionEvent.ACTION_UP:
                long current = System.currentTimeMillis();
                // a tap: the finger stayed within the touch slop since going down
                if ((touchMode == MODE_MOVE || touchMode == MODE_ROTATE_ICON) && Math.abs(event.getRawX() - downRawX) < touchSlop && Math.abs(event.getRawY() - downRawY) < touchSlop) {
                    touchMode = 4;
                    // A tap on the cancel icon only reports the click when controls are visible,
                    // and sends no release.
                    if (!isTouchingView(event, cancelIcon)) {
                        if (isTouchingView(event, rotateIcon)) {
                            if (operationListener != null) {
                                operationListener.onStickerIconClick(this);
                            }
                        } else {
                            // Double tap when the previous up was under tapTimeoutMs ago;
                            // lastTapTime is set on every up, drags included.
                            if (current - lastTapTime < tapTimeoutMs) {
                                if (operationListener != null) {
                                    operationListener.onStickerDoubleTap(this);
                                }
                            } else {
                                if (operationListener != null) {
                                    operationListener.onStickerTap(this);
                                }
                            }
                        }

                        if (operationListener != null) {
                            operationListener.onStickerRelease(this);
                        }
                    } else {
                        if (operationListener != null && borderVisible) {
                            operationListener.onCancelIconClick(this);
                        }
                    }
                }

                lastTapTime = current;

                if (touchCallback != null) {
                    touchCallback.onTouchUp();
                }
                // Skipped for taps, which already reported release in their own branch or report
                // none for the cancel icon.
                if (touchMode != 4 && operationListener != null) {
                    operationListener.onStickerRelease(this);
                }
                touchMode = 0;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                touchMode = 0;
                if (operationListener != null) {
                    operationListener.onStickerRelease(this);
                }
                break;
        }

        lastTouchPoint[0] = touchPoint1[0];
        lastTouchPoint[1] = touchPoint1[1];
        return true;
    }

    private float rawStartX;
    private float rawStartY;

    private float viewStartX;
    private float viewStartY;


    private boolean moveAllowed;

    protected void onMove(MotionEvent event) {
        switch (touchMode) {
            case MODE_MOVE:

                // New position is the start position plus the finger's screen delta, e.g. start x
                // 50, down at raw 300, now at 340 gives 90.
                float newX = viewStartX + (event.getRawX() - rawStartX);
                float newY = viewStartY + (event.getRawY() - rawStartY);
                moveAllowed = true;
                if (operationListener != null) {
                    // The listener may refuse the position, in which case the sticker stays where
                    // it is.
                    moveAllowed = operationListener.onStickerMoved(this, newX, newY);
                }

                if (!moveAllowed) {
                    return;
                }
                saveCenter();
                setX(newX);
                setY(newY);
                updateLayout();
                break;
            case MODE_PINCH:
                saveCenter();

                float distance = OkStickerView.this.distanceBetween(touchPoint1, touchPoint2);
                float angle = angleBetween(touchPoint1, touchPoint2);

                // For a pinch the pivot is the midpoint of the two fingers rather than the sticker
                // centre.
                centerPoint[0] = (touchPoint1[0] / 2f) + (touchPoint2[0] / 2f);
                centerPoint[1] = (touchPoint1[1] / 2f) + (touchPoint2[1] / 2f);

                // Rotation grows by the angle change since the last event; a jump across ±180 adds
                // about ±360, which looks the same.
                setRotation(getRotation() + (angle - startAngle));
                // Scale is the ratio of finger distances, e.g. 100 px to 120 px scales by 1.2.
                applyScale(distance / startDistance);

                updateLayout();
                startAngle = angle;
                startDistance = distance;
                break;
            case MODE_ROTATE_ICON:
                saveCenter();
                float newDistance2 = distanceBetween(centerPoint, touchPoint1);
                float newAngle2 = angleBetween(centerPoint, touchPoint1);

                setRotation(getRotation() + (newAngle2 - startAngle));
                applyScale(newDistance2 / startDistance);
                updateLayout();

                startAngle = newAngle2;
                startDistance = newDistance2;
                break;
        }
    }

    private void saveCenter() {
        // Centre from layout-param size, with integer halves, then mapped through the view's
        // matrix.
        centerPoint[0] = getLayoutParams().width / 2;
        centerPoint[1] = getLayoutParams().height / 2;

        getMatrix().mapPoints(centerPoint);
    }

    private void applyScale(float scale) {
        if (operationListener != null) {
            // The listener hears of the factor before it is applied.
            operationListener.onStickerScaled(this, scale);
        }
        if (initialWidth < 0 || initialHeight < 0) {
            initialWidth = getLayoutParams().width;
            initialHeight = getLayoutParams().height;
        }

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();

        // Keeps the pivot fixed while scaling: e.g. pivot 200, x 100, factor 1.2 gives 200 -
        // 100*1.2 = 80.
        setX(centerPoint[0] - (centerPoint[0] - getX()) * scale);
        setY(centerPoint[1] - (centerPoint[1] - getY()) * scale);

        params.width = (int) (params.width * scale);
        //保持比例
        params.height = (int) (params.width / aspect);

        // Width over captured width rounded to a whole number, e.g. 300 over 200 is 1.5 and stores
        // 2.
        scaleFactor = Math.round((1.0f * params.width) / initialWidth);
    }

    public float getScaleFactor() {
        return scaleFactor;
    }

    public void setAspect(float aspect) {
        this.aspect = aspect;
    }

    public void updateLayout() {
        // Sizes come from layout params, not the measured size, so children can be placed right
        // after a change before the next layout pass.
        int width = getLayoutParams().width;
        int height = getLayoutParams().height;

        layoutIcons(width, height);
        layoutBorder(width, height);
        layoutContent(width, height);
    }

    private void layoutIcons(int width, int height) {
        cancelIcon.setX(0);
        cancelIcon.setY(0);

        rotateIcon.setX(width - controlSize);
        rotateIcon.setY(height - controlSize);

        bringChildToFront(cancelIcon);
        bringChildToFront(rotateIcon);
    }

    private void layoutBorder(int width, int height) {
        FrameLayout.LayoutParams borderLP = (FrameLayout.LayoutParams) borderView.getLayoutParams();
        if (borderLP == null) {
            borderLP = new FrameLayout.LayoutParams(0, 0);
        }

        // Border is 10 px larger than the content area and shifted up-left by 5 px, leaving a 5 px
        // margin on each side.
        borderLP.width = width - controlSize + 10;
        borderLP.height = height - controlSize + 10;
        borderView.setLayoutParams(borderLP);
        borderView.setX(controlOffset - 5);
        borderView.setY(controlOffset - 5);
    }
    public void setPositionXY(float x, float y) {
        setX(x);
        setY(y);
    }
    private boolean isTouchingView(MotionEvent event, View view) {
        float xStart = view.getX();
        float xEnd = view.getX() + view.getWidth();

        float yStart = view.getY();
        float yEnd = view.getY() + view.getHeight();

        // Uses the first pointer in local coordinates, with inclusive edges.
        float touchX = event.getX(0);
        float touchY = event.getY(0);

        return (touchX >= xStart && touchX <= xEnd) && (touchY >= yStart && touchY <= yEnd);
    }

    private float angleBetween(float[] point1, float[] center) {
        double dx = point1[0] - center[0];
        double dy = point1[1] - center[1];
        // Direction from the second argument to the first in degrees, in -180..180.
        return (float) Math.toDegrees(Math.atan2(dy, dx));
    }

    private float distanceBetween(float[] point1, float[] point2) {
        double dx = point1[0] - point2[0];
        double dy = point1[1] - point2[1];
        return (float) Math.sqrt((dx * dx) + (dy * dy));
    }

    public int getType() {
        return stickerType;
    }

    public void setSelect(boolean selectable) {
        this.selectable = selectable;
    }
}
