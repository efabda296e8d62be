/*
 * Stand-in for the Android port of the JH Labs curves filter (not served by any registry): hands
 * on to com.jhlabs:filters' CurvesFilter and adds the pixel-array form that Filter calls.
 */
package com.jabistudio.androidjhlabs.filter;

public class CurvesFilter extends com.jhlabs.image.CurvesFilter {

    /**
     * Runs the curves over each packed ARGB pixel of the array, in place, and returns the array.
     */
    public int[] filter(int[] argb, int width, int height) {
        initialize();
        for (int i = 0; i < width * height; i++) {
            argb[i] = filterRGB(i % width, i / width, argb[i]);
        }
        return argb;
    }
}
