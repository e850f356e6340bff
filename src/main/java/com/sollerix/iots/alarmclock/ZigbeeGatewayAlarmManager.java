/*
 * Manages the alarm clocks of a Zigbee sub-device by sending every command to the gateway module
 * given to the constructor; the target module only supplies its network address. Each request body
 * starts with allocateDefaultBuffer's header (a two-byte length, 0x13, 0x00 and the address), and
 * packT2 wraps it in an outer FD 09 header with its own length. Each reply must pass checkResponse
 * and differ from an empty-reply template built the same way. Its bytes from index 12 on then go
 * to the inherited unpackers. Countdown timers are not handled on this path.
 */
package com.sollerix.iots.alarmclock;

import android.content.Context;

import com.hf.lib.util.HexBin;
import com.sollerix.commons.utils.ByteTool;
import com.sollerix.iots.exception.HFIotsException;
import com.sollerix.iots.info.Module;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * 通过Zigbee网关管理子设备的闹钟
 */
public class ZigbeeGatewayAlarmManager extends AbstractAlarmManager {

    /**
     * 网关
     */
    private Module gateway;

    /**
     * Every message goes to this gateway; the field is not reassigned anywhere in this class.
     */
    public ZigbeeGatewayAlarmManager(Context context, Module gateway) {
        super(context);
        this.gateway = gateway;
    }

    @Override
    public List<AlarmClock> getAllAlarmClocks(Module module) throws HFIotsException {
        List<AlarmClock> alarmClocks = null;

        // The body is 00 05 13 00 A A 05, where A A is the two-byte address that these buffer
        // sizes leave room for. packT2 wraps it as FD 09 00 07 followed by the body.
        ByteBuffer buffer = allocateDefaultBuffer(module, 7);
        buffer.put((byte) 0x05);
        byte[] requestDatas = packT2(buffer.array());
        String respose = commandHelper.sendMessage(gateway, HexBin.bytesToString(requestDatas));

        // The empty-reply template body is 00 07 13 00 A A 00 05 00: status 00, command 05, and a
        // last byte that stays 0 from allocation.
        buffer = allocateDefaultBuffer(module, 9);
        buffer.put((byte) 0x00);
        buffer.put((byte) 0x05);
        if (respose.startsWith(HexBin.bytesToString(packT2(buffer.array())))) {
            alarmClocks = new ArrayList<>();
        } else {
            byte[] responseDatas = HexBin.stringToBytes(respose);
            // A reply that fails checkResponse, or has fewer than 6 bytes after the 12-byte
            // prefix, leaves the result null rather than an empty list.
            if (checkResponse(requestDatas, responseDatas)) {
                // Index 12 is past FD 09, the outer length, the inner length, 13 00, the address,
                // the status byte and the command.
                int start = 12;
                int length = responseDatas.length - start;
                if (length >= 6) {
                    byte[] newDatas = new byte[length];
                    System.arraycopy(responseDatas, start, newDatas, 0, newDatas.length);
                    try {
                        alarmClocks = unpackAlarmClocks(newDatas);
                    } catch (Exception e) {
                        e.printStackTrace();
                        throw new HFIotsException(HFIotsException.ERR_MODULE_RESPONSE_DATA, "unpackAlarmClocks error:" + e.getMessage());
                    }
                }
            }
        }

        return alarmClocks;
    }

    @Override
    public AlarmClock getAlarmClock(Module module, int id) throws HFIotsException {
        AlarmClock alarmClock = null;

        // The body is 00 06 13 00 A A 04 id. checkResponse runs before the empty check, so a
        // mismatched reply gives null.
        ByteBuffer buffer = allocateDefaultBuffer(module, 8);
        buffer.put((byte) 0x04);
        buffer.put((byte) id);
        byte[] requestDatas = packT2(buffer.array());
        String respose = commandHelper.sendMessage(gateway, HexBin.bytesToString(requestDatas));

        byte[] responseDatas = HexBin.stringToBytes(respose);
        if (!checkResponse(requestDatas, responseDatas)) {
            return null;
        }

        // The empty template for this id is status 00, command 04, the id, then FF.
        buffer = allocateDefaultBuffer(module, 10);
        buffer.put((byte) 0x00);
        buffer.put((byte) 0x04);
        buffer.put((byte) id);
        buffer.put((byte) 0xFF);
        // 不是空应答时才解析
        if (!respose.startsWith(HexBin.bytesToString(packT2(buffer.array())))) {
            // The slice from index 12 starts at the echoed id.
            int start = 12;
            byte[] datas = new byte[responseDatas.length - start];
            System.arraycopy(responseDatas, start, datas, 0, datas.length);
            try {
                alarmClock = unpackAlarmClock(datas);
            } catch (Exception e) {
                e.printStackTrace();
                throw new HFIotsException(HFIotsException.ERR_MODULE_RESPONSE_DATA, "unpackAlarmClock error:" + e.getMessage());
            }
        }

        return alarmClock;
    }

    @Override
    public boolean deleteAlarmClock(Module module, int id) throws HFIotsException {
        // For id 3 the body is 00 06 13 00 A A 06 03. Success is the reply body 00 08 13 00 A A 00
        // 06 03 01, with status 00 and result 01, wrapped by packT2.
        ByteBuffer buffer = allocateDefaultBuffer(module, 8);
        buffer.put((byte) 0x06);
        buffer.put((byte) id);
        byte[] requestDatas = packT2(buffer.array());

        buffer = allocateDefaultBuffer(module, 10);
        buffer.put((byte) 0x00);
        buffer.put((byte) 0x06);
        buffer.put((byte) id);
        buffer.put((byte) 0x01);
        return commandHelper.sendMessage(gateway, HexBin.bytesToString(requestDatas),
                HexBin.bytesToString(packT2(buffer.array())));
    }

    @Override
    public boolean setAlarmClock(Module module, AlarmClock alarmClock) throws HFIotsException {
        byte[] contents = packAlarm(module, alarmClock);
        byte[] address = ByteTool.hexStringToBytes(module.getNetworkAddress());
        // The expected reply, before wrapping, is: length 8, 0x13, 0x00, two address bytes, status
        // 00, command 03, then request bytes 7 and 8. In the layouts built below, those two bytes
        // are the id and the type byte. Only address[0] and address[1] are read, so the network
        // address must decode to at least two bytes.
        byte[] responseContents = new byte[10];
        responseContents[1] = 0x08;
        // codeGroup
        responseContents[2] = 0x13;
        responseContents[4] = address[0];
        responseContents[5] = address[1];
        responseContents[7] = 0x03;
        responseContents[8] = contents[7];
        responseContents[9] = contents[8];
        return commandHelper.sendMessage(gateway, HexBin.bytesToString(packT2(contents)),
                HexBin.bytesToString(packT2(responseContents)));
    }

    @Override
    public CountDownTimer getCountDownTimer(Module module) throws HFIotsException {
        // This path has no countdown timer, so this always returns null.
        return null;
    }

    @Override
    public boolean setCountDownTimer(Module module, CountDownTimer countDownTimer) throws HFIotsException {
        // Always reports failure, and nothing is sent.
        return false;
    }


    /**
     * 生成单次定时器数据段
     */
    @Override
    byte[] genOneshotTimerData(Module module, AlarmClock alarmClock) {
        // Begin contents are preferred, and end contents are used only when begin contents are
        // empty.
        byte[] contents = null;
        if (!isByteArrayEmpty(alarmClock.getBeginContents())) {
            contents = alarmClock.getBeginContents();
        } else if (!isByteArrayEmpty(alarmClock.getEndContents())) {
            contents = alarmClock.getEndContents();
        }

        int length = 0;
        if (contents != null) {
            length = contents.length;
        }
        // The weekly body is the 6-byte default header plus 03, id, type, week flag, hour and
        // minute, 12 bytes. The dated body swaps the week flag for month and day, 13 bytes.
        length += alarmClock.isWeekable() ? 12 : 13;
        ByteBuffer buffer = allocateDefaultBuffer(module, length);
        buffer.put((byte) 0x03);
        buffer.put((byte) alarmClock.getId());
        int type = alarmClock.getType();
        // The top bit marks a disabled alarm, so type 1 disabled is sent as 0x81.
        type |= alarmClock.isEnabled() ? 0 : 0x80;
        buffer.put((byte) type);
        String date = null, time = null;
        // Reference comparison takes the date and time from the side whose contents were chosen.
        // When both sides are empty, the side whose getter returns null wins, begin first.
        if (contents == alarmClock.getBeginContents()) {
            date = alarmClock.getBeginDate();
            time = alarmClock.getBeginTime();
        } else if (contents == alarmClock.getEndContents()) {
            date = alarmClock.getEndDate();
            time = alarmClock.getEndTime();
        }
        if (alarmClock.isWeekable()) {
            buffer.put(genWeekFlag(alarmClock));
            buffer.put(genHour(time));
            buffer.put(genMinute(time));
        } else {
            buffer.put(genMonth(date));
            buffer.put(genDay(date));
            buffer.put(genHour(time));
            buffer.put(genMinute(time));
        }
        if (contents != null) {
            buffer.put(contents);
        }
        return buffer.array();
    }

    /**
     * 生成周期定时器数据段
     */
    @Override
    byte[] genPeriodTimerData(Module module, AlarmClock alarmClock) {
        // Type 4 uses 6 header bytes, then command, id and type, then a week flag and two
        // hour/minute pairs, 14 in all. Other types use two month/day/hour/minute groups, 17 in
        // all.
        int length = alarmClock.getType() == 4 ? 14 : 17;

        if (alarmClock.getBeginContents() != null) {
            length += alarmClock.getBeginContents().length;
        }
        if (alarmClock.getEndContents() != null) {
            length += alarmClock.getEndContents().length;
        }
        ByteBuffer buffer = allocateDefaultBuffer(module, length);
        buffer.put((byte) 0x03);
        buffer.put((byte) alarmClock.getId());
        int type = alarmClock.getType();
        type |= alarmClock.isEnabled() ? 0 : 0x80;
        buffer.put((byte) type);

        if (alarmClock.getType() == 4) {
            buffer.put(genWeekFlag(alarmClock));
            buffer.put(genHour(alarmClock.getBeginTime()));
            buffer.put(genMinute(alarmClock.getBeginTime()));
            buffer.put(genHour(alarmClock.getEndTime()));
            buffer.put(genMinute(alarmClock.getEndTime()));
        } else {
            buffer.put(genMonth(alarmClock.getBeginDate()));
            buffer.put(genDay(alarmClock.getBeginDate()));
            buffer.put(genHour(alarmClock.getBeginTime()));
            buffer.put(genMinute(alarmClock.getBeginTime()));
            buffer.put(genMonth(alarmClock.getEndDate()));
            buffer.put(genDay(alarmClock.getEndDate()));
            buffer.put(genHour(alarmClock.getEndTime()));
            buffer.put(genMinute(alarmClock.getEndTime()));
        }
        // Both actions are appended back to back, begin first, with no separator between them.
        if (alarmClock.getBeginContents() != null) {
            buffer.put(alarmClock.getBeginContents());
        }
        if (alarmClock.getEndContents() != null) {
            buffer.put(alarmClock.getEndContents());
        }
        return buffer.array();
    }

    private byte[] packT2(byte[] t2) {
        // The outer frame is FD 09, a length equal to the body size, then the body, so a 7-byte
        // body becomes 11 bytes starting FD 09 00 07.
        ByteBuffer buffer = ByteBuffer.allocate(t2.length + 4);
        buffer.put((byte) 0xFD);
        buffer.put((byte) 0x09);
        buffer.put(ByteTool.Int2Byte(t2.length));
        buffer.put(t2);
        return buffer.array();
    }

    @Override
    byte[] unpackFireContents(byte[] datas, int start) {
        // Fire contents here are always five bytes. If datas is too short, arraycopy throws before
        // copying anything, and that is thrown on, so the alarm cannot be unpacked.
        int length = 5;
        byte[] results = new byte[length];
        try {
            System.arraycopy(datas, start, results, 0, length);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        return results;
    }

    /**
     * 检查子设备返回的内容
     */
    private boolean checkResponse(byte[] allRequestDatas, byte[] allResponseDatas) {
        boolean result = false;
        // The reply must be strictly longer than the request. Requests here are at least 11 bytes,
        // so this also guarantees that indexes 10 and request.length exist.
        if (allResponseDatas == null || allResponseDatas.length <= allRequestDatas.length) {
            return result;
        }
        // Index 10 is the reply's status byte and must be 00.
        if ((allResponseDatas[0] & 0xFF) != 0xFD || (allResponseDatas[1] & 0xFF) != 0x09 || allResponseDatas[10] != 0x00) {
            return result;
        }

        // Indexes 6 to 9 hold the inner header's 0x13, 0x00 and address bytes, so the reply must
        // echo the request's group byte and address.
        int[] indexes = new int[]{
                0,
                1, 6, 7, 8, 9 // 命令组和命令
        };


        // 比较请求与应答的关键字段
        for (int i = 0; i < indexes.length; i++) {
            if (allRequestDatas[indexes[i]] != allResponseDatas[indexes[i]]) {
                return result;
            }
        }

        // The reply inserts a status byte at index 10, so reply index request.length lines up with
        // the request's last byte. For getAllAlarmClocks both are command 05; for getAlarmClock
        // both are the id. Only these two bytes are compared; no checksum is computed.
        byte requestT2Xor = allRequestDatas[allRequestDatas.length - 1];
        byte responseT2Xor = allResponseDatas[allRequestDatas.length];
        if (requestT2Xor == responseT2Xor) {
            result = true;
        }

        return result;
    }

    private ByteBuffer allocateDefaultBuffer(Module module, int length) {
        ByteBuffer buffer = ByteBuffer.allocate(length);
        // The length field is length - 2, so it counts the bytes after itself. The callers' fixed
        // sizes leave room for exactly a two-byte address, and a longer address overflows the
        // buffer and throws.
        buffer.put(ByteTool.Int2Byte(length - 2));
        buffer.put((byte) 0x13);
        buffer.put((byte) 0x00);
        buffer.put(HexBin.stringToBytes(module.getNetworkAddress()));
        return buffer;
    }

}
