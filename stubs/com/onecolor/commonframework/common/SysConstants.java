/*
 * Stand-in for SysConstants of the outside library com.onecolor.commonframework, which is not
 * served: a small replacement holding only the flag the app reads and sets.
 */
package com.onecolor.commonframework.common;

public class SysConstants {
    /**
     * True for the published build, which CcApplication decides from the app label.
     */
    public static boolean isPub = false;
}
