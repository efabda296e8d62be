/*
 * Stand-in for the Android port of the JH Labs curves (not served by any registry): hands on to
 * com.jhlabs:filters, whose Curve does the work.
 */
package com.jabistudio.androidjhlabs.filter;

public class Curve extends com.jhlabs.image.Curve {
}
