/*
 * Speaks the gateway's FD09 hex protocol to one cloned gateway module. Each operation builds a
 * request, either by formatting a hex template or by filling a ByteBuffer from
 * Utils.createT2ReqestBuffer. It sends the request through the inherited sendMessage calls and
 * then decodes the reply. Replies share one frame: FD09, a two-byte length, a second two-byte
 * length, then a command code at byte 6 followed by its payload. Device lists are walked with the
 * static type-to-state-length table, because each device record is 44 fixed bytes plus a state
 * block whose size depends on its type. Addresses and group IDs are four-character strings
 * validated by checkNetworkAddress.
 */
package com.sollerix.smartlight.controler.impl;

import android.text.TextUtils;
import android.util.SparseIntArray;

import com.hf.lib.util.HexBin;
import com.sollerix.iots.cmd.AsyncMessageCallback;
import com.sollerix.iots.exception.HFIotsException;
import com.sollerix.smartlight.controler.IGatewayController;
import com.sollerix.smartlight.controler.IModuleGroupController;
import com.sollerix.smartlight.controler.ModuleGroup;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Zigbee网关控制器，为了其他控制器方便使用。
 */
public class ZigbeeGatewayController extends BaseWifiController implements
        IGatewayController, IModuleGroupController {

    /** zigbee控制联网最大时长 */
    public static final int TIME_OUT = 60;
    /** 一个Zigbee组最多允许多少个Zigbee设备加入 */
    public static final int ZIGBEE_DEVICE_IN_GROUP_MAX_COUNTS = 16;
    /** 一次最多获取多少个Zigbee组 */
    public static final int ZIGBEE_GROUP_MAX_COUNTS = 8;
    /** Zigbee组的名称最大允许多少个字节 */
    public static final int ZIGBEE_GROUP_NAME_MAX_BYTES = 16;

    /** 开关状态数据长度 */
    static final int ZIGBEE_DEVICE_STATES_LENGTH_SWITCHER = 1;
    /** LED单色灯状态数据长度 */
    static final int ZIGBEE_DEVICE_STATES_LENGTH_LEVEL = 2;
    /** LED双色灯状态数据长度 */
    static final int ZIGBEE_DEVICE_STATES_LENGTH_CT = 4;
    /** LED RGB灯状态数据长度 */
    static final int ZIGBEE_DEVICE_STATES_LENGTH_RGB = 6;
    /** LED RGBW灯状态数据长度 */
    static final int ZIGBEE_DEVICE_STATES_LENGTH_RGBW = 7;
    /** LED RGB+CT灯状态数据长度 */
    static final int ZIGBEE_DEVICE_STATES_LENGTH_RGB_CT = 9;

    /** Zigbee的开关属性 */
    static final byte ATTRIBUTE_SWITCH_ONOFF = (byte) 0x0;
    /** Zigbee的亮度属性 */
    static final byte ATTRIBUTE_LEVEL = (byte) 0x01;
    /** Zigbee的色温属性 */
    static final byte ATTRIBUTE_CT = (byte) 0x02;
    /** Zigbee的彩色属性 */
    static final byte ATTRIBUTE_COLOR_XY = (byte) 0x03;
    /** Zigbee的彩温属性 */
    static final byte ATTRIBUTE_COLOR_LEVEL = (byte) 0x04;

    /** 单个Zigbee设备在Zigbee网关的默认数据长度 */
    public static final int ZIGBEE_DEVICE_DATAS_LENGTH = 44;

    /** 获取所有设备 */
    private static final String T2_STRING_FORMAT_CONTENT_GET_ALL_MODULES = "FD09" + "0004" + "0002" + "1000";
    /** 允许设备加入 */
    private static final String T2_STRING_FORMAT_CONTENT_PERMIT_JOIN_REQUEST = "FD09" + "0005" + "0003" + "01" + "%02X" + "%02X";
    /** 允许加入的结果 */
    private static final String T2_STRING_FORMAT_CONTENT_PERMIT_JOIN_RESPONSE = "FD09" + "0005" + "0003" + "01" + "%02X" + "00";
    /** 获取单个设备 */
    private static final String T2_STRING_FORMAT_CONTENT_GET_MODULE = "FD09" + "000C" + "000A" + "1001" + "%s";

    /** 删除设备 */
    private static final String T2_STRING_FORMAT_CONTENT_DELETE_MODULE_REQUEST = "FD09" + "0005" + "0003" + "02" + "%S";
    /** 删除设备结果 */
    private static final String T2_STRING_FORMAT_CONTENT_DELETE_MODULE_RESPONSE = "FD090004000202" + "00";
    /** 设置设备属性 */
    private static final String T2_STRING_FORMAT_CONTENT_SET_ATTRIBUTE_REQUEST = "FD09" + "%04X" + "%04X" + "11" + "%02X" + "%s";

    /** 删除设备组 */
    private static final String T2_STRING_FORMAT_CONTENT_DELETE_GROUP_REQUEST = "FD09" + "0005" + "0003" + "04" + "%S";
    /** 删除设备组结果 */
    private static final String T2_STRING_FORMAT_CONTENT_DELETE_GROUP_RESPONSE = "FD09" + "0006" + "0004" + "04" + "%S" + "00";
    /** 删除所有组 */
    private static final String T2_STRING_FORMAT_CONTENT_DELETE_ALL_GROUPS_REQUEST = "FD09" + "0003" + "0001" + "09";
    /** 删除所有组结果 */
    private static final String T2_STRING_FORMAT_CONTENT_DELETE_ALL_GROUPS_RESPONSE = "FD09" + "0004" + "0002" + "09" + "00";
    /** 获取组下的Zigbee设备 */
    private static final String T2_STRING_FORMAT_CONTENT_GET_GROUP_MEMBERS_REQUEST = "FD09" + "0005" + "0003" + "07" + "%s";
    /** 获取组下的Zigbee设备结果：指令头 + 长度 + 命令码 + 组ID + 数量 + 设备MAC... */
    private static final String T2_STRING_FORMAT_CONTENT_GET_GROUP_MEMBERS_RESPONSE = "FD09([0-9]|[a-f]|[A-F]){8}07%s([0-9]|[a-f]|[A-F]){2,}";

    /** 创建或设置Zigbee组的结果 */
    private static final String T2_STRING_FORMAT_CONTENT_SET_GROUP_RESPONSE = "FD090006000421([0-9]|[a-f]|[A-F]){4}0[0-2].{0,}";

    /** 获取设备固件版本 */
    private static final String T2_STRING_FORMAT_CONTENT_GET_MODULE_FIRMWARE_VERSION_REQUEST = "FD09" + "0005" + "0003" + "14" + "%S";
    /**
     * Matches FD09, the two length fields, code 0x14, the address as embedded by %s, a 00 status
     * and at least one more byte; byte 10 of the decoded reply then holds the version length.
     */
    private static final String T2_STRING_FORMAT_CONTENT_GET_MODULE_FIRMWARE_VERSION_RESPONSE = "FD09([0-9]|[a-f]|[A-F]){8}14%s00([0-9]|[a-f]|[A-F]){2}.{0,}";

    /** 设备状态数据对应接口, key为设备类型，value为对应的设备状态数据实体的大小 */
    static final SparseIntArray ZIGBEE_DEVICE_STATES_LENGTH_TABLE = new SparseIntArray();// key和value均为整型的映射，其实内部是用两个int[]数组维护

    static {
        // Keys are the values genZigbeeModuleType builds, 0x30000 ORed with the type byte;
        // SparseIntArray.get returns 0 for a type missing here, so such a device is given no state
        // bytes.
        ZIGBEE_DEVICE_STATES_LENGTH_TABLE.put(0x30001, ZIGBEE_DEVICE_STATES_LENGTH_SWITCHER);
        ZIGBEE_DEVICE_STATES_LENGTH_TABLE.put(0x30002, ZIGBEE_DEVICE_STATES_LENGTH_CT);
        ZIGBEE_DEVICE_STATES_LENGTH_TABLE.put(0x30004, ZIGBEE_DEVICE_STATES_LENGTH_LEVEL);
        ZIGBEE_DEVICE_STATES_LENGTH_TABLE.put(0x30008, ZIGBEE_DEVICE_STATES_LENGTH_RGB);
        ZIGBEE_DEVICE_STATES_LENGTH_TABLE.put(0x30010, ZIGBEE_DEVICE_STATES_LENGTH_RGBW);
        ZIGBEE_DEVICE_STATES_LENGTH_TABLE.put(0x30020, ZIGBEE_DEVICE_STATES_LENGTH_RGB_CT);
    }

    /** Zigbee网关 */
    private com.sollerix.iots.info.Module gateway;

    /**
     * 构造器
     * 
     * @param gatewayInfo
     */
    public ZigbeeGatewayController(com.sollerix.iots.info.Module gatewayInfo) {
        super();
        // Every command is sent to the clone stored here rather than to the caller's object.
        this.gateway = gatewayInfo.clone();
    }

    @Override
    public List<com.sollerix.iots.info.Module> getAllModules() throws HFIotsException {
        return getModules(T2_STRING_FORMAT_CONTENT_GET_ALL_MODULES);
    }

    @Override
    public boolean permitJoin(Object... params) throws HFIotsException {
        int extAddress = 0; // 加入类型
        int addTime = TIME_OUT;// 表示加入时间

        /** 处理参数 */
        for (int i = 0; i < params.length; i++) {
            if ((params[i] instanceof Integer) == false) {
                throw new IllegalArgumentException("following parameters not supported:" + params[i]);
            }

            if (i == 0) {
                extAddress = Integer.class.cast(params[i]);
            }

            if (i == 1) {
                addTime = Integer.class.cast(params[i]);
            }
        }

        /** 组成请求命令 */
        String request = String.format(T2_STRING_FORMAT_CONTENT_PERMIT_JOIN_REQUEST, extAddress, addTime);
        // With the defaults 0 and 60 the request is FD090005000301003C and the expected reply is
        // FD0900050003010000.
        String response = String.format(T2_STRING_FORMAT_CONTENT_PERMIT_JOIN_RESPONSE, extAddress);

        // The three-argument sendMessage is handed the expected reply string, and its boolean
        // result is returned unchanged.
        return sendMessage(gateway, request, response);
    }

    @Override
    public com.sollerix.iots.info.Module getModule(String mac) throws HFIotsException {
        // A MAC must have at least 16 characters after trimming, the hex form of the 8 MAC bytes
        // that decodeModule reads; trimming puts the same text into both the request and the
        // comparison.
        if (TextUtils.isEmpty(mac) || mac.trim().length() < 16) {
            throw new IllegalArgumentException("Arguments mac is invalid: " + mac);
        }
        mac = mac.trim();
        // The reply may hold several records, so the list is filtered by case-insensitive MAC;
        // null comes back if decoding fails or nothing matches.
        List<com.sollerix.iots.info.Module> modules = getModules(String.format(T2_STRING_FORMAT_CONTENT_GET_MODULE, mac));
        if (modules != null) {
            for (com.sollerix.iots.info.Module module : modules) {
                if (module.getMac().trim().equalsIgnoreCase(mac)) {
                    return module;
                }
            }
        }
        return null;
    }

    @Override
    public boolean deleteModule(String networkAddress) throws HFIotsException {
        checkNetworkAddress(networkAddress);
        // %S upper-cases the address inside the request, and the reply must equal the fixed
        // success frame ending in status 00.
        String request = String.format(T2_STRING_FORMAT_CONTENT_DELETE_MODULE_REQUEST, networkAddress);
        return sendMessage(gateway, request, T2_STRING_FORMAT_CONTENT_DELETE_MODULE_RESPONSE);
    }

    @Override
    public List<ModuleGroup> getAllModuleGroups() throws HFIotsException {
        return getModuleGroups(null);
    }

    /**
     * 获取指定的设备组，可以指定，也可以全部获取 <br>
     * 0x22：获取组信息 <br>
     * ... + Command Identifier(1 byte) + Number of groups(1 byte) + {[Group ID(2 byte) | Group Name(16 byte)] | ...}
     * 
     * @param groupIds 需要获取的组列表，如果为null则获取所有
     * @return 设备组列表，获取失败时返回null
     * @throws HFIotsException
     */
    @Override
    public List<ModuleGroup> getModuleGroups(List<String> groupIds) throws HFIotsException {
        /** 检测参数 */
        if (groupIds == null) {
            // null means all groups: the empty list sends a count of 0 and no IDs.
            groupIds = Collections.emptyList();
        } else if (groupIds.isEmpty() == false) {
            for (String groupId : groupIds) {// 逐个检测
                checkNetworkAddress(groupId);
            }
        }
        /** 检查数量是否支持一次获取这么多 */
        if (groupIds.size() > ZIGBEE_GROUP_MAX_COUNTS) {
            throw new HFIotsException(HFIotsException.ERR_INVALID_PARAMS, "It cannot support getting  more than " + ZIGBEE_GROUP_MAX_COUNTS + " module groups in one time");
        }

        /** 表示请求命令符中关于使用组ID数量的字节数据长度 */
        final int ONE_DATA_LENGTH = 1;
        /** T2请求头长度：FD09 + 两个长度字段 */
        final int T2_HEAD_LENGTH = 6;
        /** 实际T2请求的长度 */
        int dataLength = T2_HEAD_LENGTH + (ONE_DATA_LENGTH + ONE_DATA_LENGTH) + 2 * groupIds.size();

        /** 请求命令 */
        ByteBuffer request = Utils.createT2ReqestBuffer(dataLength);
        // The payload is 0x22, the ID count and two bytes per ID, so with two IDs dataLength is 6
        // + 2 + 4 = 12.
        request.put((byte) 0x22);
        request.put((byte) groupIds.size());
        for (String groupId : groupIds) {
            request.put(HexBin.stringToBytes(groupId));
        }

        /** 发送命令并获取响应 */
        String response = sendMessage(gateway, HexBin.bytesToString(request.array()), true);
        if (TextUtils.isEmpty(response) == false) {// 不为空
            byte[] responses = HexBin.stringToBytes(response);
            byte[] groupNameBytes = new byte[ZIGBEE_GROUP_NAME_MAX_BYTES];
            int responsesStartIndex = 0;

            // checkResponse verifies the FD09 header and the declared length, and byte 6 must be
            // the 0x22 code; byte 7 is the group count and records begin at byte 8.
            if (checkResponse(responses) && (responses[6] & 0xFF) == 0x22) {// 确认是获取组信息的响应
                responsesStartIndex = 7 + ONE_DATA_LENGTH;// 7 + 1

                /** 组数数量 */
                int groupCounts = responses[7] & 0xFF;
                /** 如果长度够才转换 */
                if (responses.length >= (responsesStartIndex + groupCounts * (2 + groupNameBytes.length))) {

                    // Each record is 2 ID bytes plus 16 name bytes, so two groups need 8 + 2 * 18
                    // = 44 bytes; a shorter reply falls through to null.
                    List<ModuleGroup> moduleGroups = new ArrayList<ModuleGroup>();
                    byte[] groupIdBytes = new byte[2];
                    // The request buffer is reused to wrap a copy of the reply, so the records can
                    // be read one after another from byte 8.
                    request = ByteBuffer.allocate(responses.length);
                    request.put(responses);
                    ((Buffer) request).position(responsesStartIndex);

                    for (int i = 0; i < groupCounts; i++) {
                        request.get(groupIdBytes, 0, groupIdBytes.length);
                        request.get(groupNameBytes, 0, groupNameBytes.length);
                        ModuleGroup group = new ModuleGroup();
                        group.setId(HexBin.bytesToString(groupIdBytes));
                        // The platform default charset is used, and trim drops zero padding
                        // because String.trim treats it as whitespace.
                        group.setName(new String(groupNameBytes).trim());
                        moduleGroups.add(group);
                    }

                    // An empty list comes back when the gateway reports zero groups, and null on
                    // any decoding failure.
                    return moduleGroups;
                }
            }
        }

        return null;
    }

    /**
     * 获取指定的组 <br>
     * 获取指定组下的Zigbee设备
     * 
     * @param groupId 设备组ID
     * @return
     * @throws HFIotsException
     */
    @Override
    public ModuleGroup getModuleGroup(String groupId) throws HFIotsException {
        // Queries just this ID, then asks for its members in a second request; a null groupId is
        // rejected by the address check inside getModuleGroups.
        List<String> groupIds = new ArrayList<String>();
        groupIds.add(groupId);
        List<ModuleGroup> moduleGroups = getModuleGroups(groupIds);
        if (moduleGroups != null && moduleGroups.isEmpty() == false) {
            for (ModuleGroup group : moduleGroups) {
                if (groupId.equalsIgnoreCase(group.getId())) {
                    // getGroupMembers returns modules holding only a MAC, or null when its reply
                    // does not match.
                    group.addModules(getGroupMembers(groupId));// 尝试获取Zigbee设备组的Zigbees
                    return group;
                }
            }
        }
        return null;
    }// getModuleGroup

    /**
     * 删除Zigbee组
     * 
     * @param groupId
     * @return
     * @throws HFIotsException
     */
    @Override
    public boolean deleteModuleGroup(String groupId) throws HFIotsException {
        checkNetworkAddress(groupId);
        // %S upper-cases the ID in both the request and the expected reply, which must end with
        // status 00.
        String request = String.format(T2_STRING_FORMAT_CONTENT_DELETE_GROUP_REQUEST, groupId);
        String response = String.format(T2_STRING_FORMAT_CONTENT_DELETE_GROUP_RESPONSE, groupId);
        return sendMessage(gateway, request, response);
    }

    @Override
    public boolean deleteAllModuleGroups() throws HFIotsException {
        // Both frames are fixed: command 0x09 with no arguments, counted as success only when the
        // reply ends in status 00.
        return sendMessage(gateway, T2_STRING_FORMAT_CONTENT_DELETE_ALL_GROUPS_REQUEST, T2_STRING_FORMAT_CONTENT_DELETE_ALL_GROUPS_RESPONSE);
    }

    /**
     * 设置设备组，包括增加和修改操作
     * 
     * @param group
     * @return true表示设置成功。<br>
     *         false表示设备组地址范围内没有空闲的设备组可以创建，或者设置不成功
     * @exception HFIotsException
     */
    @Override
    public boolean setModuleGroup(ModuleGroup group) throws HFIotsException {
        if (group == null) {
            throw new NullPointerException("moduleGroup is null");
        }

        /** 检测 */
        checkNetworkAddress(group.getId());// 新组使用0000
        // The name bytes from Utils are copied into a zero-filled 16-byte field, and their real
        // length goes in a separate byte; the copy relies on Utils returning no more than 16
        // bytes.
        byte[] groupNameBytes = Utils.getNameBytesIn16Length(group.getName());
        byte[] groupNameBytes16 = new byte[ZIGBEE_GROUP_NAME_MAX_BYTES];
        System.arraycopy(groupNameBytes, 0, groupNameBytes16, 0, groupNameBytes.length);

        List<String> addresses = new ArrayList<String>();
        if (group.getModules() != null) {
            for (com.sollerix.iots.info.Module module : group.getModules()) {
                // Each member needs a four-character network address, and more than 16 members are
                // rejected before anything is sent.
                checkNetworkAddress(module.getNetworkAddress());
                addresses.add(module.getNetworkAddress());
            }
        }

        /** 检测数量是否支持 */
        if (addresses.size() > ZIGBEE_DEVICE_IN_GROUP_MAX_COUNTS) {
            throw new HFIotsException(HFIotsException.ERR_INVALID_PARAMS, "It cannot support more than " + ZIGBEE_DEVICE_IN_GROUP_MAX_COUNTS + " module in one group");
        }

        /** 表示请求命令符中关于设备组ID的字节数据长度 */
        final int GROUP_ID_DATA_LENGTH = 2;
        /** 表示请求命令符中操作数量，也是组名、Zigbee地址的问题 */
        final int ONE_DATA_LENGTH = 1;
        /** T2请求头长度：FD09 + 两个长度字段 */
        final int T2_HEAD_LENGTH = 6;
        /** 实际T2请求的长度 */
        int dataLength = T2_HEAD_LENGTH + ONE_DATA_LENGTH + GROUP_ID_DATA_LENGTH + 1 + groupNameBytes16.length + 1 + GROUP_ID_DATA_LENGTH * addresses.size();

        /** 请求设置 */
        ByteBuffer request = Utils.createT2ReqestBuffer(dataLength);
        // After the header the layout is 0x21, 2 ID bytes, the name length, 16 name bytes, the
        // member count and 2 bytes per member; three members give 6 + 1 + 2 + 1 + 16 + 1 + 6 = 33
        // bytes.
        request.put((byte) 0x21);// 设备组控制命令
        request.put(HexBin.stringToBytes(group.getId()));// 设备组ID
        request.put((byte) groupNameBytes.length);// 实际的组名长度
        request.put(groupNameBytes16);// 组名
        request.put((byte) addresses.size());// Zigbee数量
        for (String address : addresses) {
            request.put(HexBin.stringToBytes(address));// 加入到设备组的Zigbee设备ID
        }

        /** 发送并获取响应 */
        String response = sendMessage(gateway, HexBin.bytesToString(request.array()), true);
        if (response != null) {
            // The reply must be FD090006000421, a four-hex-digit group ID and a status from 00 to
            // 02; anything else returns false.
            boolean matchResponse = Pattern.compile(T2_STRING_FORMAT_CONTENT_SET_GROUP_RESPONSE).matcher(response).matches();
            if (matchResponse) {
                byte[] responses = HexBin.stringToBytes(response);
                // In the decoded bytes the group ID sits at 7 and 8 and the status at 9.
                int responseOffset = 7;// 响应中组ID的位置
                int responseCode = responses[responseOffset + GROUP_ID_DATA_LENGTH] & 0xFF;
                if (responseCode == 0) {
                    if (TextUtils.isEmpty(group.getId()) || ModuleGroup.EMPTY_ID.equals(group.getId())) {// 新组，使用网关分配的组ID
                        // The group object is changed in place, so the caller reads the
                        // gateway-allocated ID from the object it passed in.
                        group.setId(HexBin.bytesToString(new byte[] { responses[responseOffset], responses[responseOffset + 1] }));
                        return true;// 已更改对象 
                    } else {// 修改已有的组
                        return true;
                    }
                } else if (responseCode == 1) {// 设备组范围内已无空闲的组可以创建
                    return false;
                } else if (responseCode == 2) {
                    // Status 2 is reported as an exception rather than as false.
                    throw new HFIotsException(HFIotsException.ERR_OUT_OF_GROUPS_BOUND);
                }
            }
        }

        return false;
    }

    @Override
    public boolean setModuleGroupName(String groupId, String groupName) throws HFIotsException {
        if (groupName == null) {
            // A null name is sent as an empty one under group attribute 0x05.
            groupName = "";
        }
        return setModuleGroupAttribute(groupId, new byte[] { 0x05 }, Utils.getNameBytesIn16Length(groupName));
    }

    @Override
    public boolean setModuleGroupAttribute(String groupId, byte[] attribute, byte[] values) throws HFIotsException {
        // Only the first attribute byte is used, and this path always flags the write as a group
        // write.
        return setAttribute(groupId, attribute[0], values, true);
    }

    /**
     * 发送属性设置命令
     * 
     * @param id 网络地址或者设备组地址
     * @param attribute 属性
     * @param values 属性值
     * @param isGroup 是否是组
     * @return
     * @throws HFIotsException
     */
    boolean setAttribute(String id, byte attribute, byte[] values, boolean isGroup) throws HFIotsException {
        /** 发送和结果判断 */
        String request = genAttributeCommands(id, attribute, values, isGroup);
        // Success needs a reply of more than 9 bytes with command 0x11 at byte 6, status 0 at byte
        // 7 and byte 8 echoing the group flag; every other reply, including null, gives false.
        String response = sendMessage(gateway, request, true);
        if (response != null) {
            byte[] responses = HexBin.stringToBytes(response);
            if (responses.length > 9) {
                if (responses[6] == 0x11// 属性值控制命令
                        && responses[7] == 0x00// 状态为0
                        && responses[8] == (isGroup ? 0x01 : 0x00)) {// 是否设备组
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 异步设备属性设置，支持回调
     * 
     * @param id 网络地址或者设备组地址
     * @param attribute 属性
     * @param values 属性值
     * @param isGroup 是否是组
     * @param callback
     * @throws HFIotsException
     */
    void setAttributeAsync(String id, byte attribute, byte[] values, boolean isGroup, AsyncMessageCallback callback) throws HFIotsException {
        String request = genAttributeCommands(id, attribute, values, isGroup);
        // The hex request is turned back into bytes for sending, and any reply reaches only the
        // callback, which may be null.
        sendMessageAsync(gateway, HexBin.stringToBytes(request), callback);
    }

    /**
     * 生成请求命令
     * 
     * @param id 网络地址或者设备组地址
     * @param attribute 属性
     * @param values 属性值
     * @param isGroup 是否是组
     * @return
     */
    private String genAttributeCommands(String id, byte attribute, byte[] values, boolean isGroup) {
        // Both the synchronous and the asynchronous path throw IllegalArgumentException here for a
        // bad address or empty values, before anything is sent.
        checkNetworkAddress(id);
        if (values == null || values.length == 0) {
            throw new IllegalArgumentException("Argument value is empty");
        }

        // For a two-byte value dataLen is 7 and t2Length is 9.
        int dataLen = values.length + 5;// 命令 + 是否属于组 + 地址(2字节) + 属性 + 属性值
        int t2Length = dataLen + 2;// 加上长度字段

        // 发送命令
        String request = new StringBuilder()
                .append(id)
                .append(String.format("%02X", attribute & 0xFF))
                .append(HexBin.bytesToString(values))
                .toString();
        // With id 1234, attribute 0x02 and values 0x12 0x34 the frame reads
        // FD090009000711001234021234; the id is inserted as given, without case change.
        request = String.format(T2_STRING_FORMAT_CONTENT_SET_ATTRIBUTE_REQUEST, t2Length, dataLen, isGroup ? 0x01 : 0x00,
                request);

        return request;
    }

    /**
     * Zgbee的数据检测
     * 
     * @param datas
     * @return
     */
    private boolean checkResponse(byte[] datas) {
        // A frame is accepted only if it starts FD 09, has more than 4 bytes, and the big-endian
        // length in bytes 2 and 3 fits in what follows; a 12-byte frame declaring 8 passes, and
        // one declaring 9 fails.
        return (datas != null && datas.length > 4 && (datas[0] & 0xFF) == 0xFD && (datas[1] & 0xFF) == 0x09) // 确保是相关命令
                && (((datas[2] & 0xFF) << 8)
                | (datas[3] & 0xFF)) <= (datas.length - 4);// 确保长度够
    }

    /**
     * 执行子一般命令即可获取Zigbee设备实体
     * 
     * @param command
     * @return
     * @throws HFIotsException
     */
    private List<com.sollerix.iots.info.Module> getModules(String command) throws HFIotsException {
        /** 发送指令并转数据缓存 */
        String response = sendMessage(gateway, command, true);
        // After decoding, both length fields are checked against the real array size before the
        // inner payload, which starts at byte 6, is copied out.
        if (!TextUtils.isEmpty(response) && response.startsWith(RESPONSE_PREFIX_FD09) && response.length() >= 4) {
            byte[] t2datas = HexBin.stringToBytes(response);// 反向转换
            int t2DataLength = ((t2datas[2] & 0xFF) << 8) | (t2datas[3] & 0xFF);
            if (t2datas.length - 4 >= t2DataLength) {
                int length = ((t2datas[4] & 0xFF) << 8) | (t2datas[5] & 0xFF);
                if (t2datas.length - 4 - 2 >= length) {
                    byte[] datas = new byte[length];
                    System.arraycopy(t2datas, 6, datas, 0, length);
                    // Payload byte 0 is 0x10 for a device list and byte 1 is the record count;
                    // records start at payload offset 2.
                    if ((datas[0] & 0xFF) == 0x10) {// 成功获取Zigbee设备
                        List<com.sollerix.iots.info.Module> list = new ArrayList<com.sollerix.iots.info.Module>();
                        int counts = datas[1] & 0xFF;
                        int offset = 2;
                        for (int i = 0; i < counts; i++) {
                            com.sollerix.iots.info.Module device = decodeModule(datas, offset);
                            if (device != null) {
                                // Each decoded device is tagged with the gateway's MAC.
                                device.setGateway(gateway.getMac());
                                list.add(device);
                                // Records vary in size: a type with 4 state bytes takes 44 + 4 =
                                // 48 bytes, so the next record starts 48 bytes further on; a null
                                // record leaves the offset where it was.
                                offset += ZIGBEE_DEVICE_STATES_LENGTH_TABLE.get(device.getType()) + ZIGBEE_DEVICE_DATAS_LENGTH;
                            }
                        }
                        return list;
                    }
                }
            }
        }

        // null covers an empty or malformed reply and any payload code other than 0x10.
        return null;
    }

    /**
     * 解析Zigbee的设备数据实体
     * 
     * @param datas
     * @return
     */
    private com.sollerix.iots.info.Module decodeModule(byte[] datas, int offset) {
        // The fixed part is 1 type byte, 8 MAC bytes, 2 address bytes, 1 online byte and 32 name
        // bytes, 44 in all; the data must extend past it, and the state block is checked
        // separately below.
        if (datas.length > offset + ZIGBEE_DEVICE_DATAS_LENGTH) {// 是否够默认的设备信息长度
            int i = 0 + offset;
            com.sollerix.iots.info.Module device = new com.sollerix.iots.info.Module();

            device.setType(genZigbeeModuleType(datas[i]));
            i++;

            byte[] macBytes = new byte[8];
            System.arraycopy(datas, i, macBytes, 0, 8);
            device.setMac(HexBin.bytesToString(macBytes));
            i += 8;

            device.setNetworkAddress(HexBin.bytesToString(new byte[] { datas[i], datas[i + 1] }));
            i += 2;

            // The byte is compared as signed, so only 0x01 to 0x7F count as online.
            device.setOnline(datas[i] > 0);
            i += 1;

            // The platform default charset is used, and trim also strips zero padding.
            device.setName(new String(datas, i, 32).trim());// 去掉名称两端的空白和补位
            i += 32;

            // The state length comes from the type table; a type with no entry gives 0 and an
            // empty state.
            int stateLength = ZIGBEE_DEVICE_STATES_LENGTH_TABLE.get(device.getType());
            if (datas.length < i + stateLength) {
                return null;
            }
            int[] nums = new int[stateLength];
            int length = nums.length;
            for (int j = 0; j < length; j++) {
                nums[j] = datas[i] & 0xFF;
                i++;
            }
            // The state is stored as text, for example a 2-byte state 0x01 0xC8 becomes "[1,
            // 200]".
            device.setStateArrayString(Arrays.toString(nums));
            return device;
        } else {
            return null;
        }
    }

    /**
     * 生成Zigbee模块的类型
     * 
     * @param data
     * @return
     */
    private int genZigbeeModuleType(byte data) {
        // The byte is masked as unsigned, so 0x02 gives 0x30002, the key the state-length table
        // uses.
        return (0x30000 | (data & 0xFF));
    }

    /**
     * 检测网络地址
     * 
     * @param netAddress
     */
    private void checkNetworkAddress(String netAddress) {
        if (TextUtils.isEmpty(netAddress)) {
            throw new IllegalArgumentException("Argument networkAddress is empty");
        }

        // Only emptiness and a length of four characters are checked here, matching the hex form
        // of a 2-byte address.
        if (netAddress.length() != ("0000").length()) {
            throw new IllegalArgumentException("Argument networkAddress is invalid: " + netAddress);
        }
    }

    /**
     * 获取设备组下的Zigbee设备
     * 
     * @param groupId
     * @return
     * @throws HFIotsException
     */
    @Override
    public List<com.sollerix.iots.info.Module> getGroupMembers(String groupId) throws HFIotsException {
        checkNetworkAddress(groupId);
        String request = String.format(T2_STRING_FORMAT_CONTENT_GET_GROUP_MEMBERS_REQUEST, groupId);
        // The pattern needs FD09, eight hex digits for the two length fields, code 07, the group
        // ID as given and at least two more hex digits.
        String responseMatches = String.format(T2_STRING_FORMAT_CONTENT_GET_GROUP_MEMBERS_RESPONSE, groupId);
        String response = sendMessage(gateway, request, true);

        // The ID is embedded as given, so the match ignores case to accept the gateway's echo.
        if (response != null && Pattern.compile(responseMatches, Pattern.CASE_INSENSITIVE).matcher(response).matches()) {
            byte[] datas = HexBin.stringToBytes(response);
            // Bytes 7 and 8 hold the echoed group ID, so the member count is at byte 9 and the
            // 8-byte MACs follow from byte 10.
            int responseOffset = 9;// 设备数量的位置

            int counts = datas[responseOffset] & 0xFF;
            responseOffset += 1;
            int macLength = 8;
            byte[] mac = new byte[macLength];
            List<com.sollerix.iots.info.Module> devices = new ArrayList<com.sollerix.iots.info.Module>();
            // The loop stops at the reported count or when the next MAC would overrun the reply;
            // for example, a count of 3 in a 30-byte reply yields two MACs, from bytes 10 and 18.
            for (int i = 0; i < counts && responseOffset + macLength <= datas.length; i++) {
                System.arraycopy(datas, responseOffset, mac, 0, mac.length);
                String id = HexBin.bytesToString(mac);
                com.sollerix.iots.info.Module device = new com.sollerix.iots.info.Module();
                // Only the MAC is set on these modules here.
                device.setMac(id);
                devices.add(device);

                responseOffset += macLength;// 计算下一个
            }
            return devices;
        }

        return null;
    }

    /**
     * 获取版本号
     * 
     * @param networkAddress
     * @return
     * @throws HFIotsException
     */
    String getModuleFirmwareVersion(String networkAddress) throws HFIotsException {
        checkNetworkAddress(networkAddress);

        String request = String.format(T2_STRING_FORMAT_CONTENT_GET_MODULE_FIRMWARE_VERSION_REQUEST, networkAddress);
        String responseMatches = String.format(T2_STRING_FORMAT_CONTENT_GET_MODULE_FIRMWARE_VERSION_RESPONSE, networkAddress);

        // The address is upper-cased in the request by %S but embedded as given in the pattern,
        // so the match ignores case.
        String response = messageSender.sendMessage(gateway, request);

        if (response != null && Pattern.compile(responseMatches, Pattern.CASE_INSENSITIVE).matcher(response).matches()) {
            byte[] datas = HexBin.stringToBytes(response);
            // Byte 9 is the 00 status the pattern matched, byte 10 is the version length, and the
            // characters start at byte 11; a length of 5 reads bytes 11 to 15.
            int responseOffset = 10;// 版本号长度的位置
            int length = datas[responseOffset] & 0xFF;
            responseOffset += 1;
            if (datas.length >= responseOffset + length) {
                StringBuffer buffer = new StringBuffer();
                for (int i = responseOffset; i < responseOffset + length; i++) {
                    // Each byte is widened to a char as unsigned, one character per byte, and
                    // surrounding whitespace is trimmed afterwards.
                    char c = (char) (datas[i] & 0xFF);
                    buffer.append(c);
                }
                return buffer.toString().trim();
            }
        }

        // null is returned when the reply is missing, does not match, or is shorter than its
        // declared version length.
        return null;
    }

}
