package org.slf4j.helpers;

import android.content.Context;

import cn.bralavo.yolescale.YoLeApp;

/** Gives code outside an Activity the application context. */
public final class Util {
    private Util() {}

    public static Context getAppContext() {
        return YoLeApp.instance;
    }
}
