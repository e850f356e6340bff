package com.sollerix.iots;

import android.content.Context;

import java.net.InetAddress;

/**
 * Settings of the IoT library. The application sets every field, on the main thread, before the
 * first use of HFIotSystem.
 */
public class HFConfigration {

	/** 应用上下文 */
	public static Context appContex;

	/** 云服务地址 */
	public static String cloudServiceUrl;

	/** HTTP及UDP应答的超时时间(毫秒) */
	public static int defautTimeout;

	/** 配网版本，3时使用SmartLinkerV3 */
	public static int smtlkVer;

	/** 应用的访问密钥 */
	public static String accessKey;

	/** 模块的UDP端口 */
	public static int localUDPPort;

	/** 心跳的广播地址，由HeartBeat写入 */
	public static InetAddress broudcastIp;

	/** 心跳间隔(毫秒)，4个间隔内无应答的模块离线 */
	public static int pulseInterval;

	/** 接收模块报文的缓冲大小 */
	public static int macTMsgPacketSize;

	/** 模块报文的默认AES密钥(16个字符) */
	public static String defLocalKey;

	/** 配网的UDP端口 */
	public static int smartlinkPort;
}
