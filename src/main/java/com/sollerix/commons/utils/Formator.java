package com.sollerix.commons.utils;

/**
 * The IoT library's formator, the same as com.obdavio.commons.util.Formator.
 */
public class Formator extends com.obdavio.commons.util.Formator {
}
