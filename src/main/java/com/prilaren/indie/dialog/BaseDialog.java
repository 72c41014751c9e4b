package com.prilaren.indie.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.cerdillac.storyeffecteditor.R;
import com.prilaren.indie.util.KeyboardUtil;

public class BaseDialog extends Dialog {
    public BaseDialog(@NonNull Context context) {
        this(context, R.style.Dialog);
    }

    public BaseDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }


    /**
     * Shows the window as not focusable, applies the system UI setup to the decor view,
     * then makes the window focusable again.
     */
    @Override
    public void show() {
        try {
            // The window appears without focus first.
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            );

            super.show();

            // Focus is restored only after the decor view has the system UI setup applied.
            KeyboardUtil.hideSystemUi(getWindow().getDecorView());

            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        } catch (Exception e) {
            // A failed show, for example over a finished activity, is only logged. If super.show()
            // or hideSystemUi throws, the not-focusable flag stays set.
            e.printStackTrace();
        }
    }
}
