/*
 * Small UI helpers. getATEKey always returns "dark_theme" and ignores its context;
 * MainActivityTest reads the accent colour under that key. showAbout and showPolitic each open an
 * alert built from a title and a message string resource.
 */
package com.norvetro.player.utils;

import android.app.Activity;
import android.content.Context;
import android.support.v7.app.AlertDialog;

import com.norvetro.player.R;

public class Helpers {

    public static String getATEKey(Context context) {
        return "dark_theme";
    }

    public static void showAbout(Activity activity) {
        showDialog(activity, R.string.about, R.string.about_text);
    }

    public static void showPolitic(Activity activity) {
        showDialog(activity, R.string.politic, R.string.politic_text);
    }

    /**
     * A null positive listener means OK only closes the dialog.
     */
    private static void showDialog(Activity activity, int title, int message) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
