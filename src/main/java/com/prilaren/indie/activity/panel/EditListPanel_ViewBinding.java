/*
 * Wires EditListPanel's view fields and two click handlers from a source view, and undoes that in
 * unbind. The constructor looks up each view by id and stores it in the target's fields;
 * findRequiredView throws if a view is missing or has the wrong type. The cancel and done buttons
 * call the panel through DebouncingOnClickListener, which ignores clicks that follow in quick
 * succession. unbind clears the fields and both listeners, and may be called only once.
 */
package com.prilaren.indie.activity.panel;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cerdillac.storyeffecteditor.R;
import com.prilaren.indie.view.SmartRecyclerView;

public class EditListPanel_ViewBinding implements Unbinder {
    private EditListPanel target;

    /**
     * Kept only so that unbind can remove the listener.
     */
    private View adjustCancelView;

    private View adjustDoneView;

    @UiThread
    public EditListPanel_ViewBinding(final EditListPanel target, View source) {
        this.target = target;

        View view;
        target.listPanel = Utils.findRequiredViewAsType(source, R.id.cl_list, "field 'listPanel'", ConstraintLayout.class);
        target.listRv = Utils.findRequiredViewAsType(source, R.id.rv_list, "field 'listRv'", SmartRecyclerView.class);
        target.categoriesRv = Utils.findRequiredViewAsType(source, R.id.rv_categories, "field 'categoriesRv'", SmartRecyclerView.class);
        target.overLayerPanel = Utils.findRequiredViewAsType(source, R.id.rl_overlayer, "field 'overLayerPanel'", RelativeLayout.class);
        target.adjustPanel = Utils.findRequiredViewAsType(source, R.id.cl_adjust_panel, "field 'adjustPanel'", ConstraintLayout.class);
        target.adjustSeekBarsPanel = Utils.findRequiredViewAsType(source, R.id.ll_seekBars_panel, "field 'adjustSeekBarsPanel'", LinearLayout.class);

        view = Utils.findRequiredView(source, R.id.iv_adjust_cancel, "method 'clickAdjustCancel'");
        adjustCancelView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.clickAdjustCancel();
            }
        });

        view = Utils.findRequiredView(source, R.id.iv_adjust_done, "method 'clickAdjustDone'");
        adjustDoneView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.clickAdjustDone();
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        EditListPanel target = this.target;
        // A second unbind throws instead of clearing fields that are already null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.listPanel = null;
        target.listRv = null;
        target.categoriesRv = null;
        target.overLayerPanel = null;
        target.adjustPanel = null;
        target.adjustSeekBarsPanel = null;

        // The listeners hold the target panel, so they are removed along with the view references.
        adjustCancelView.setOnClickListener(null);
        adjustCancelView = null;
        adjustDoneView.setOnClickListener(null);
        adjustDoneView = null;
    }
}
