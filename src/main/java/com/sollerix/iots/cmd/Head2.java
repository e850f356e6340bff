/*
 * Holds the encrypted second header of a frame and converts it to and from bytes. unpack
 * AES-decrypts with the key's bytes and reads a fixed 8-byte header followed by the variable t2
 * message. pack rebuilds the same layout and encrypts it. Any failure in either direction is
 * rethrown as an HFIotsException with ERR_AES.
 */
package com.sollerix.iots.cmd;

import com.hf.lib.util.AES;
import com.sollerix.commons.utils.ByteTool;
import com.sollerix.iots.exception.HFIotsException;

import java.nio.ByteBuffer;

public class Head2 {

    private byte version;
    private byte reserved;
    private byte[] serialNumber;
    private byte[] factoryId;
    private byte[] deviceType;

    private byte[] t2Message;

    public byte getVersion() {
        return version;
    }

    public void setVersion(byte version) {
        this.version = version;
    }

    public byte getReserved() {
        return reserved;
    }

    public void setReserved(byte reserved) {
        this.reserved = reserved;
    }

    public byte[] getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(byte[] serialNumber) {
        this.serialNumber = serialNumber;
    }

    public byte[] getFactoryId() {
        return factoryId;
    }

    public void setFactoryId(byte[] factoryId) {
        this.factoryId = factoryId;
    }

    public byte[] getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(byte[] deviceType) {
        this.deviceType = deviceType;
    }

    public byte[] getT2Message() {
        return t2Message;
    }

    public void setT2Message(byte[] t2Message) {
        this.t2Message = t2Message;
    }

    public static Head2 unpack(byte[] head2, String key) throws HFIotsException {
        try {
            // key.getBytes() uses the platform default charset, so both sides must encode the key
            // the same way for decryption to match.
            byte[] data = AES.decrypt(head2, key.getBytes());
            Head2 _head2 = new Head2();
            // Plaintext layout: byte 0 is version and byte 1 is reserved. The ranges 2–4, 4–6 and
            // 6–8 hold serial number, factory id and device type. Everything from offset 8 to the
            // end is the t2 message.
            _head2.version = data[0];
            _head2.reserved = data[1];
            _head2.serialNumber = ByteTool.copyOfRange(data, 2, 4);
            _head2.factoryId = ByteTool.copyOfRange(data, 4, 6);
            _head2.deviceType = ByteTool.copyOfRange(data, 6, 8);
            _head2.t2Message = ByteTool.copyOfRange(data, 8, data.length);
            return _head2;
        } catch (Exception e) {
            throw new HFIotsException(HFIotsException.ERR_AES, e.getMessage());
        }
    }

    public byte[] pack(String key) throws HFIotsException {
        try {
            // The 8 extra bytes assume each of the three id arrays is 2 bytes. A longer array
            // overflows the buffer and ends as ERR_AES; a shorter one leaves trailing zero bytes.
            // For example, a 10-byte t2 message gives an 18-byte plaintext.
            ByteBuffer bf = ByteBuffer.allocate(8 + this.t2Message.length);
            bf.put(version);
            bf.put(reserved);
            bf.put(serialNumber);
            bf.put(factoryId);
            bf.put(deviceType);
            bf.put(t2Message);
            // array() returns the whole backing array, which the puts fill exactly when the field
            // sizes match.
            return AES.encrypt(bf.array(), key.getBytes());
        } catch (Exception e) {
            throw new HFIotsException(HFIotsException.ERR_AES, e.getMessage());
        }
    }

}
