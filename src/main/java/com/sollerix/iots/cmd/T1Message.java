/*
 * Frame made of a plain Head1 followed by a key-encrypted Head2. pack concatenates head1.pack()
 * and head2.pack(key) in that order. unpack splits the input at Head1.LENGTH and passes the
 * remainder to Head2.unpack with the same key, so both sides must use one key.
 */
package com.sollerix.iots.cmd;

import com.sollerix.commons.utils.ByteTool;
import com.sollerix.iots.exception.HFIotsException;

import java.nio.ByteBuffer;

public class T1Message {

    private Head1 head1;

    private Head2 head2;

    public Head1 getHead1() {
        return head1;
    }

    public void setHead1(Head1 head1) {
        this.head1 = head1;
    }

    public Head2 getHead2() {
        return head2;
    }

    public void setHead2(Head2 head2) {
        this.head2 = head2;
    }

    public byte[] pack(String key) throws HFIotsException {
        byte[] _head1 = this.head1.pack();
        byte[] _head2 = this.head2.pack(key);
        ByteBuffer bf = ByteBuffer.allocate(_head1.length + _head2.length);
        bf.put(_head1);
        bf.put(_head2);
        return bf.array();
    }

    public static T1Message unpack(byte[] t1, String key) throws HFIotsException {
        // Inputs under 16 bytes are rejected with code 12 before either header is parsed.
        if (t1.length < 16) {
            throw new HFIotsException(12, "unpack t1 msg err");
        }
        T1Message t1Message = new T1Message();
        t1Message.head1 = Head1.unpack(ByteTool.copyOfRange(t1, 0, Head1.LENGTH));
        // Head2 takes every byte after Head1, so its decrypted length sets the length of the t2
        // message.
        t1Message.head2 = Head2.unpack(ByteTool.copyOfRange(t1, Head1.LENGTH, t1.length), key);
        return t1Message;
    }
}
