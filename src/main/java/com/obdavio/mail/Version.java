/*
 * Holds the SDK version name and its integer version number.
 */
package com.obdavio.mail;

/**
 * SDK版本号和版本号. 
 *
 */
public final class Version {
   
    public static final String SDK = "1.0.1";
    
    public static final int SDK_INT = 2;
}
