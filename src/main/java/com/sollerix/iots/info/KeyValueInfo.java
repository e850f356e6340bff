/*
 * Plain holder for one key/value string pair, used by IRemoteManager's key-value calls.
 */
package com.sollerix.iots.info;

public class KeyValueInfo {

    public String key;
    public String value;

}
