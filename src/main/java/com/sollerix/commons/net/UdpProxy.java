/*
 * Sends UDP datagrams from a new socket on an ephemeral local port, closing it in finally after
 * each call. send only transmits; sendReceive also waits for one reply and returns its bytes. A
 * SocketException maps to ERROR_CODE_SEND. Other I/O errors, including an unknown host, map to
 * ERROR_CODE_SEND in send and to ERROR_CODE_RECEIVE in sendReceive.
 */
package com.sollerix.commons.net;

import com.sollerix.commons.exception.HFException;
import com.sollerix.commons.utils.ByteTool;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * 发送UDP包 
 *
 */
public class UdpProxy {
    
    /**
     * 发送UDP包
     * @param targetHost
     * @param targetPort
     * @param data
     * @throws HFException 
     */
    public static void send(String targetHost, int targetPort, byte[] data) throws HFException {
        DatagramSocket ds = null;
        try {
            ds = new DatagramSocket();
        
            ds.send(new DatagramPacket(data, data.length,
                    InetAddress.getByName(targetHost),
                    targetPort));
        } catch (SocketException e) {
          throw new HFException(HFException.ERROR_CODE_SEND, e.getMessage());
        } catch (IOException e) {
          e.printStackTrace();
            throw new HFException(HFException.ERROR_CODE_SEND, e.getMessage());
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
    }

    public static byte[] sendReceive(String targetHost, int targetPort, byte[] data, int timeout) throws HFException {
        DatagramSocket ds = null;
        // A reply longer than 1024 bytes is cut to the buffer size.
        byte buff[] = new byte[1024];
        try {
            ds = new DatagramSocket();
            // timeout is in milliseconds, and 0 waits forever. When it expires, a
            // SocketTimeoutException is thrown; it is not a SocketException, so it maps to
            // ERROR_CODE_RECEIVE.
            ds.setSoTimeout(timeout);
            ds.send(new DatagramPacket(data, data.length,
                    InetAddress.getByName(targetHost),
                    targetPort));
            DatagramPacket recvpkg = new DatagramPacket(buff, buff.length);
            ds.receive(recvpkg);
            // Trims the buffer to the received length: a 200-byte reply yields a 200-byte array.
            return ByteTool.copyOfRange(buff, 0, recvpkg.getLength());
        } catch (SocketException e) {
            throw new HFException(HFException.ERROR_CODE_SEND, e.getMessage());
        } catch (IOException e) {
            throw new HFException(HFException.ERROR_CODE_RECEIVE, e.getMessage());
        }  finally {
            if (ds != null) {
                ds.close();
            }
        }
    }

}
