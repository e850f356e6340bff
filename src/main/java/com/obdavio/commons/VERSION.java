/*
 * Holds two compile-time version constants, an integer level and a release string.
 */
package com.obdavio.commons;

public class VERSION {

    public static final int SDK_INT = 8;

    public static final String RELEASE = "0.5.8";
}
