/*
 * Holds one process-wide instance that wraps an Activity and is replaced on each init call;
 * getInstance returns null until init has run.
 */
package com.quavevel.enlight.controllers;

import android.app.Activity;

public class ActivityHolder {
    private static ActivityHolder instance;
    public static String token1 = "123";
    public static String token2 = "123";
    public static String token3 = "123";
    public static String token4 = "123";

    private Activity activity;
    private ActivityHolder(Activity activity) {this.activity = activity;}
    public static ActivityHolder getInstance() {return instance;}
    public static void init(Activity activity) {instance = new ActivityHolder(activity);}
}
