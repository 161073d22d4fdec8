package com.lorneza.marionjola;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service that the screens load their ads through: it shows no ad and
 * leaves the screens' ad layout empty.
 */
public class AdManager {
    static void attachTo(Activity activity, LinearLayout adLayout) {
    }

    static void refresh() {
    }
}
