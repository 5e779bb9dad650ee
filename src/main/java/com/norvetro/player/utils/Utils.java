/*
 * Static helpers for the app flavour, the device's network address, image-loading options and the
 * download location. isVk and isMinus each look for a substring in the package name, so both can
 * be true at once, or both false.
 */
package com.norvetro.player.utils;

import android.content.Context;
import android.os.Environment;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class Utils {

    public static boolean isVk(Context context) {
        return context.getPackageName().contains("vk");
    }

    public static boolean isMinus(Context context) {
        return context.getPackageName().contains("minus");
    }

    /**
     * The first address of this device that is not a loopback one, or "" when there is none.
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            // Interfaces and their addresses are walked in the order the system lists them, and
            // the first match wins, so with several networks the result depends on that order.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    // With useIPv4 false, every address that is not IPv4 is accepted, that is IPv6
                    // ones, and their text can carry a scope suffix after a percent sign.
                    if (!address.isLoopbackAddress() && (address instanceof Inet4Address) == useIPv4) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            // A SocketException ends the search, and "" is returned just as when nothing is found.
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The one placeholder is used for loading, for an empty uri and for failure. Images are cached
     * in memory; disk caching is not switched on here.
     */
    public static DisplayImageOptions getOptions(int placeholder) {
        return new DisplayImageOptions.Builder()
                .showImageOnLoading(placeholder)
                .showImageForEmptyUri(placeholder)
                .showImageOnFail(placeholder)
                .cacheInMemory(true)
                .build();
    }

    /**
     * Where a downloaded song is kept: TITLE.mp3 in the public Music folder.
     */
    public static File getTrackFile(Context context, String title) {
        // The title is used as given, so a title containing a slash points into a sub-folder and
        // two songs with the same title share one file. Nothing here creates the folder.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), title + ".mp3");
    }
}
