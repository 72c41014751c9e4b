/*
 * Builds an animated text view by reflection: the bean's viewName is appended to this package's
 * name, that class is loaded and its one-argument Context constructor is invoked. A null bean, or
 * any failure to find, construct or cast the class, yields a NoneTextView instead.
 */
package com.prilaren.indie.media.animtext;

import android.content.Context;
import android.util.Log;

import com.prilaren.indie.bean.AnimTextBean;

import java.lang.reflect.Constructor;

public class AnimTextViewLoader {


    public static AnimateTextView create(Context context, AnimTextBean animTextBean) {

        if (animTextBean == null) return new NoneTextView(context);

        String path = "com.prilaren.indie.media.animtext." + animTextBean.viewName;

        try {
            Class clazz = Class.forName(path);
            Constructor constructor;

            constructor = clazz.getConstructor(Context.class);
            return (AnimateTextView) constructor.newInstance(context);

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("AnimTextViewLoader", "createAnimateTextView: className=" + path);
            return new NoneTextView(context);
        }

    }


}
