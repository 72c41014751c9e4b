// Stand-in for the NotchFit library (com.wcl.notchfit), which no Maven registry serves: it treats
// every device as one without a notch and reports a notch height of 0 at once.
package com.wcl.notchfit;

import android.app.Activity;

import com.wcl.notchfit.args.NotchProperty;
import com.wcl.notchfit.core.OnNotchCallBack;

public class NotchFit {

    public static void fit(Activity activity, OnNotchCallBack callBack) {
        if (callBack != null) {
            callBack.onNotchReady(new NotchProperty(0));
        }
    }
}
