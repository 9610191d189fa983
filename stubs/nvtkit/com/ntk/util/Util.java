/*
 * Stand-in for the camera maker's live-view SDK (a renderer tied to the device), not a rebuild:
 * the live-view links that the app hands it.
 */
package com.ntk.util;

public class Util {
    public static String movie_url = "";
    public static String photo_url = "";
}
