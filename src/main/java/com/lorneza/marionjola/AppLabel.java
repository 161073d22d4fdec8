package com.lorneza.marionjola;

import android.content.Context;

/**
 * The app's name, as its manifest gives it.
 */
public class AppLabel {
    /**
     * This is 0 when the manifest gives its label as a literal string rather than a resource.
     */
    static int getLabelRes(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getLabel(Context context, int labelRes) {
        return context.getString(labelRes);
    }
}
