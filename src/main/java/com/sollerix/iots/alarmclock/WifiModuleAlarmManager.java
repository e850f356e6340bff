/*
 * Manages alarm clocks and a countdown timer on a Wi-Fi module by sending T2 hex messages through
 * commandHelper and reading the replies. Each read sends a fixed or id-formatted query and
 * compares the reply with an empty-reply template. Otherwise it checks the FD 02 header and
 * command byte, strips the 5-byte header and passes the rest to the inherited unpackers. Each
 * write builds a packet of FE 02, a two-byte length counting the bytes after it, a command and a
 * payload, and returns what commandHelper reports for an expected success string. The overridden
 * byte-level methods supply this module's alarm packet layouts and the slicing of an embedded fire
 * packet.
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
 * Wifi模块的闹钟管理
 */
public class WifiModuleAlarmManager extends AbstractAlarmManager {

    /**
     * T2协议报文:删除闹钟, 参数为闹钟ID*/
    private static final String T2_STRING_FORMAT_CONTENT_DEL_ALARM_CLOCK = "FE02000206%02X";

    /**
     * T2协议报文:删除闹钟成功应答, 参数为闹钟ID*/
    private static final String T2_STRING_FORMAT_CONTENT_DEL_ALARM_CLOCK_RESPONSE_OK = "FE02000306%02X01";

    /**
     * T2协议报文:查询某个闹钟, 参数为闹钟ID*/
    private static final String T2_STRING_FORMAT_CONTENT_GET_ALARM_CLOCK = "FD02000204%02X";

    /**
     * T2协议报文:查询某个闹钟的空应答, 参数为闹钟ID*/
    private static final String T2_STRING_FORMAT_CONTENT_GET_ALARM_CLOCK_RESPONSE_EMPTY = "FD02000304%02XFF";

    /**
     * T2协议报文:查询所有闹钟*/
    private static final String T2_STRING_FORMAT_CONTENT_GET_ALL_ALARM_CLOCK = "FD02000105";

    /**
     * T2协议报文:查询所有闹钟的空应答*/
    private static final String T2_STRING_FORMAT_CONTENT_GET_ALL_ALARM_CLOCK_EMPTY = "FD02000205FF";

    /**
     * T2协议报文:查询倒计时*/
    private static final String T2_STRING_FORMAT_CONTENT_GET_COUNT_DOWN_TIMER = "FD02000108";

    /**
     * T2协议报文:设置倒计时成功应答*/
    private static final String T2_STRING_FORMAT_CONTENT_SET_COUNT_DOWN_TIMER_SUCCESS = "FE0200020701";

    public WifiModuleAlarmManager(Context context) {
        super(context);
    }

    @Override
    public List<AlarmClock> getAllAlarmClocks(Module module) throws HFIotsException {
        List<AlarmClock> alarmClocks = null;

        String respose = commandHelper.sendMessage(module, T2_STRING_FORMAT_CONTENT_GET_ALL_ALARM_CLOCK);
        // A reply starting with FD 02 00 02 05 FF means the module holds no alarms, so an empty
        // list is returned and nothing is parsed.
        if (respose.startsWith(T2_STRING_FORMAT_CONTENT_GET_ALL_ALARM_CLOCK_EMPTY)) {
            alarmClocks = new ArrayList<>();
        } else {
            // FD02000205 010406011A191E010801111111 07011C4B1E010801000000 060C0723303A0106010A020000
            byte[] datas = HexBin.stringToBytes(respose);
            // A reply that is neither the empty template nor an FD 02 reply with command 05 leaves
            // alarmClocks null, so callers get null rather than an empty list.
            if (datas.length >= 5 && (datas[0] & 0xFF) == 0xFD && (datas[1] & 0xFF) == 0x02 && (datas[4] & 0xFF) == 0x05) {
                int start = 5;
                byte[] newDatas = new byte[datas.length - start];
                System.arraycopy(datas,start, newDatas, 0, newDatas.length);
                try {
                    alarmClocks = unpackAlarmClocks(newDatas);
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new HFIotsException(HFIotsException.ERR_MODULE_RESPONSE_DATA, "unpackAlarmClocks error:" + e.getMessage());
                }
            }

        }
        return alarmClocks;
    }

    /**
     * Returns null for the empty reply, a reply shorter than the 5-byte header, or when the header
     * is not FD 02 with command 04. Stripping the 5-byte header leaves a slice that starts at the
     * echoed id, as in the empty reply template.
     */
    @Override
    public AlarmClock getAlarmClock(Module module, int id) throws HFIotsException {
        AlarmClock alarmClock = null;
        // For id 7 this sends FD 02 00 02 04 07, and the empty reply checked below is FD 02 00 03
        // 04 07 FF.
        String respose = commandHelper.sendMessage(module, String.format(T2_STRING_FORMAT_CONTENT_GET_ALARM_CLOCK, id));

        byte[] datas = HexBin.stringToBytes(respose);
        // 查询闹钟的应答且不是空应答时才解析
        if ((datas.length >= 5 && (datas[0] & 0xFF) == 0xFD && (datas[1] & 0xFF) == 0x02 && (datas[4] & 0xFF) == 0x04)
                && !respose.startsWith(String.format(T2_STRING_FORMAT_CONTENT_GET_ALARM_CLOCK_RESPONSE_EMPTY, id))) {
            byte[] newDatas = new byte[datas.length - 5];
            System.arraycopy(datas, 5, newDatas, 0, newDatas.length);
            try {
                alarmClock = unpackAlarmClock(newDatas);
            } catch (Exception e) {
                e.printStackTrace();
                throw new HFIotsException(HFIotsException.ERR_MODULE_RESPONSE_DATA, "unpackAlarmClock error:" + e.getMessage());
            }
        }

        return alarmClock;
    }

    @Override
    public boolean deleteAlarmClock(Module module, int id) throws HFIotsException {
        // For id 3 the request is FE 02 00 02 06 03 and the expected reply is FE 02 00 03 06 03
        // 01; the boolean is whatever commandHelper reports for that expected reply.
        return commandHelper.sendMessage(module, String.format(T2_STRING_FORMAT_CONTENT_DEL_ALARM_CLOCK, id),
                String.format(T2_STRING_FORMAT_CONTENT_DEL_ALARM_CLOCK_RESPONSE_OK, id));
    }

    @Override
    public boolean setAlarmClock(Module module, AlarmClock alarmClock) throws HFIotsException {
        byte[] contents = packAlarm(module, alarmClock);
        // The expected reply is FE 02 00 03 03 id type. Bytes 0, 1, 4, 5 and 6 are copied from the
        // request, byte 3 gives a length of 3, and byte 2 stays 0 from allocation. The packed
        // request must therefore be at least 7 bytes, with command, id and type at 4, 5 and 6, as
        // the gen*TimerData layouts place them.
        byte[] responseContents = new byte[7];
        responseContents[0] = contents[0];
        responseContents[1] = contents[1];
        responseContents[3] = 0x03;
        responseContents[4] = contents[4];
        responseContents[5] = contents[5];
        responseContents[6] = contents[6];
        return commandHelper.sendMessage(module, HexBin.bytesToString(contents),
                HexBin.bytesToString(responseContents));
    }

    /**
     * module 为Wifi模块
     */
    @Override
    public CountDownTimer getCountDownTimer(Module module) throws HFIotsException {
        String respose = commandHelper.sendMessage(module, T2_STRING_FORMAT_CONTENT_GET_COUNT_DOWN_TIMER);
        CountDownTimer countDownTimer = null;
        // Sends FD 02 00 01 08. Any reply not starting with FD02 gives null.
        if (respose.startsWith("FD02")) {
            byte[] datas = HexBin.stringToBytes(respose);
            // The reply must hold at least 10 bytes and have command 08 at index 4, or null is
            // returned.
            if (datas == null || datas.length < 10 || datas[4] != 0x08) {
                return null;
            }
            countDownTimer = new CountDownTimer();
            countDownTimer.setEnabled((datas[5] == 0x01));
            // Bytes 6 to 9 are a big-endian count of seconds, scaled to milliseconds: 00 00 0E 10
            // is 3600 s, stored as 3,600,000.
            long triggerTime = ((datas[6] & 0xFF) << 24 | (datas[7] & 0xFF) << 16 | (datas[8] & 0xFF) << 8 | (datas[9] & 0xFF)) * 1000L;
            countDownTimer.setTriggerTime(triggerTime);
            // The length at bytes 2 and 3 counts every byte after it. Taking away the 6 bytes of
            // command, enabled flag and time leaves the begin contents that start at index 10. For
            // length 0x000B that is 5 bytes, copied only if the reply really reaches index 14;
            // otherwise begin contents stay unset.
            int newContentsLength = (((datas[2] & 0xFF) << 8 | (datas[3] & 0xFF)) - 6);
            if (datas.length >= newContentsLength + 10) {
                byte[] newContents = new byte[newContentsLength];
                System.arraycopy(datas, 10, newContents, 0, newContents.length);
                countDownTimer.setBeginContents(newContents);
            }
        }
        return countDownTimer;
    }

    @Override
    public boolean setCountDownTimer(Module module, CountDownTimer countDownTimer) throws HFIotsException {
        // Ten fixed bytes: FE 02, a two-byte length, command 07, the enabled flag and four time
        // bytes. Begin contents, if any, follow them.
        int contentLength = 10;
        if (countDownTimer.getBeginContents() != null) {
            contentLength += countDownTimer.getBeginContents().length;
        }
        ByteBuffer buffer = ByteBuffer.allocate(contentLength);
        buffer.put((byte) 0xFE);
        buffer.put((byte) 0x02);
        // The length field counts the bytes after itself, so with 3 content bytes the buffer is 13
        // bytes and the field holds 9.
        buffer.put(ByteTool.Int2Byte(contentLength - 4));
        buffer.put((byte) 0x07);
        buffer.put((byte) (countDownTimer.isEnabled() ? 0x01 : 0x00));
        // Milliseconds become whole seconds, written big-endian from the low 32 bits: 90,000 ms is
        // 90 s, sent as 00 00 00 5A.
        long time = countDownTimer.getTriggerTime() / 1000;
        buffer.put((byte) ((0xFF000000L & time) >> 24));
        buffer.put((byte) ((0x00FF0000L & time) >> 16));
        buffer.put((byte) ((0x0000FF00L & time) >> 8));
        buffer.put((byte) (0x000000FFL & time));
        if (countDownTimer.getBeginContents() != null) {
            buffer.put(countDownTimer.getBeginContents());
        }
        // Success is judged against the fixed reply FE 02 00 02 07 01, whatever contents were
        // sent.
        return commandHelper.sendMessage(module, HexBin.bytesToString(buffer.array()), T2_STRING_FORMAT_CONTENT_SET_COUNT_DOWN_TIMER_SUCCESS);
    }

    /**
     * 生成单次定时器数据段
     */
    @Override
    byte[] genOneshotTimerData(Module module, AlarmClock alarmClock) {
        // Begin contents are preferred, and end contents are used only when begin contents are
        // empty, so a one-shot packet carries a single action.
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
        // The weekly layout is FE 02, a two-byte length, 03, id, type, week flag, hour and minute,
        // which makes 10 bytes. The dated layout swaps the week flag for month and day, which
        // makes 11. The chosen contents follow either layout.
        length += alarmClock.isWeekable() ? 10 : 11;
        ByteBuffer buffer = ByteBuffer.allocate(length);
        buffer.put((byte) 0xFE);
        buffer.put((byte) 0x02);
        buffer.put(ByteTool.Int2Byte(length - 4));
        buffer.put((byte) 0x03);
        buffer.put((byte) alarmClock.getId());
        int type = alarmClock.getType();
        // The top bit marks a disabled alarm: type 1 is sent as 0x01 when enabled and 0x81 when
        // disabled.
        type |= alarmClock.isEnabled() ? 0 : 0x80;
        buffer.put((byte) type);
        String date = null, time = null;
        // Reference comparison takes the date and time from the side whose contents were chosen.
        // When neither side has contents, contents is null and the side whose getter returns null
        // wins, begin first. If neither getter returns null, date and time stay null.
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
        // Type 4 needs 7 header bytes plus a week flag and two hour/minute pairs, 12 in all. Any
        // other type needs month, day, hour and minute for both ends, 15 in all.
        int length = alarmClock.getType() == 4 ? 12 : 15;

        if (alarmClock.getBeginContents() != null) {
            length += alarmClock.getBeginContents().length;
        }
        if (alarmClock.getEndContents() != null) {
            length += alarmClock.getEndContents().length;
        }
        ByteBuffer buffer = ByteBuffer.allocate(length);
        buffer.put((byte) 0xFE);
        buffer.put((byte) 0x02);
        buffer.put(ByteTool.Int2Byte(length - 4));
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
        // Both actions are appended back to back, begin first, with no separator; the length field
        // counts both.
        if (alarmClock.getBeginContents() != null) {
            buffer.put(alarmClock.getBeginContents());
        }
        if (alarmClock.getEndContents() != null) {
            buffer.put(alarmClock.getEndContents());
        }
        return buffer.array();
    }

    /**
     * Reads the T2 length field at start+2 and start+3 and returns the whole packet, so length
     * 0x0005 gives 9 bytes. If datas is too short, the failed copy is thrown on, so the alarm
     * cannot be unpacked.
     */
    @Override
    byte[] unpackFireContents(byte[] datas, int start) {
        int length = ((datas[start + 2] & 0xFF) << 8) | (datas[start + 3] & 0xFF);
        length += 4; //加上4字节T2的包头, 返回完整包
        byte[] results = new byte[length];
        try {
            System.arraycopy(datas, start, results, 0, length);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        return results;
    }
}
