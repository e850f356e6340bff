/*
 * Static helpers for building payloads: a buffer pre-filled with an FD09 header and two length
 * fields, and a device name cut to fit a 16-byte field.
 */
package com.sollerix.smartlight.controler.impl;

import com.sollerix.commons.utils.ByteTool;

import java.nio.ByteBuffer;

class Utils {

    public static ByteBuffer createT2ReqestBuffer(int capacity) {
        ByteBuffer contentBuffer = ByteBuffer.allocate(capacity);
        contentBuffer.put(new byte[]{(byte) 0xfd, 0x09});
        // The two fields hold capacity minus 4 and capacity minus 6, so a capacity of 10 writes 6
        // and then 4.
        contentBuffer.put(ByteTool.Int2Byte(contentBuffer.capacity() - 4));
        contentBuffer.put(ByteTool.Int2Byte(contentBuffer.capacity() - 6));
        return contentBuffer;
    }

    public static byte[] getNameBytesIn16Length(String name) {
        int MAX_LEN = 16;
        String tmp = name;
        byte[] nameBytes = new byte[0];
        if (null != name) {
            tmp = name.trim();
            // Drops one trailing character at a time until the default-charset encoding fits in 16
            // bytes; a null name gives an empty array.
            while ((nameBytes = tmp.getBytes()).length > MAX_LEN) {
                tmp = tmp.substring(0, tmp.length() - 1);
            }

        }
        return nameBytes;
    }
}
